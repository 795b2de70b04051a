/*
 * Builds a settings tab where the user picks an event type from a combo box and edits that type's
 * notification settings: enable flags, alarm email addresses and phone numbers, email subject and
 * message template. The constructor loads all event type parameters over RmiConnection into a
 * list, mirrors each entry into a combo box item keyed by its id, and builds fields for the first
 * entry. When all fields validate, a blur on any field copies the field values into the matching
 * list entry. Changing the selection refreshes the items from that list and rebuilds the field
 * layout with the new type's values. OK validates and sends the whole list back over
 * RmiConnection, and Cancel closes the enclosing window.
 */
package torvoLia.notificationSettingsTabs;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import connect.RmiConnection;

import entity.configuratorDB.EventNotificationParameters;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import validation.EmailSequenceValidator;
import validation.MessageTemplateValidator;
import validation.PhoneNumberSequenceValidator;

public class EventNotificationSettingsTab extends VerticalLayout {
    /**
     * Base caption read once from the bundle; setCharactersNumber builds the template caption from
     * it plus the running character count.
     */
    private String messageTemplateCaption = null;

    private static final Logger logger = Logger.getLogger(EventNotificationSettingsTab.class);
    private ResourceBundle bundle;

    /**
     * Item ids and the "id" property both hold the parameter id. The other properties hold a
     * snapshot of that type's values, which updateComboboxValues refreshes from the list.
     */
    private ComboBox cbEventTypes;
    private CheckBox emailNotificationEnabled;
    private CheckBox smsNotificationEnabled;
    private TextField alarmEmailAddresses;
    private TextField alarmPhoneNumbers;
    private TextField emailSubject;
    private TextArea messageTemplate;

    private VerticalLayout topLayout;
    private VerticalLayout fieldLayout;
    private HorizontalLayout buttonLayout;
    private Button btSave;
    private Button btCancel;

    /**
     * Window that holds this tab; the Cancel button closes it.
     */
    private Window parent;
    /**
     * Shared edit state with one entry per event type. loadEventTypes fills it, the blur listener
     * updates it, and Save sends it as a whole. It stays null when loading fails.
     */
    private List<EventNotificationParameters> eventNotificationParameters;

    // region blur listener

    // While all fields are valid, the edited values are stored in the list and the
    // event type selection stays enabled; otherwise the selection is locked.
    private FieldEvents.BlurListener fieldBlurListener = new FieldEvents.BlurListener() {
        @Override
        public void blur(FieldEvents.BlurEvent event) {
            // getEventTypeParameters returns a fresh object built from the combo box item. Its
            // values must therefore be copied into the list entry with the same id for Save to
            // send them.
            if (fieldsAreValid()) {
                // Enabled again once the list holds the current field values, so switching types
                // no longer loses edits.
                cbEventTypes.setEnabled(true);
                EventNotificationParameters eventTypeParameters = getEventTypeParameters();
                EventNotificationParameters destination =
                        getEventNotificationParameterFromListById(eventTypeParameters.getId());
                copyEventNotificationParametersValues(eventTypeParameters, destination);
            } else {
                // Locking the selection keeps invalid text on screen. A switch would run
                // setInitialValues, which reloads the fields from values where these edits were
                // never stored.
                cbEventTypes.setEnabled(false);
            }
        }
    };

    /**
     * Copies every value except the id, so the destination keeps its identity in the list.
     */
    private void copyEventNotificationParametersValues(EventNotificationParameters source,
                                                       EventNotificationParameters destination) {
        destination.setName(source.getName());
        destination.setTranslatedName(source.getTranslatedName());
        destination.setEmailSubject(source.getEmailSubject());
        destination.setMessageTemplate(source.getMessageTemplate());
        destination.setAlarmPhoneNumbers(source.getAlarmPhoneNumbers());
        destination.setAlarmEmailAddresses(source.getAlarmEmailAddresses());
        destination.setEmailNotificationEnabled(source.getEmailNotificationEnabled());
        destination.setSmsNotificationEnabled(source.getSmsNotificationEnabled());
    }

    /**
     * Runs the validators of each field that exists and returns false if any throws. All four are
     * tried even after one fails. A field that exists but is not shown for the current type is
     * still checked, and the checkboxes are not validated.
     */
    private boolean fieldsAreValid() {
        boolean allFieldsAreValid = true;
        if (alarmEmailAddresses != null) {
            try {
                alarmEmailAddresses.validate();
            } catch (Validator.InvalidValueException e) {
                allFieldsAreValid = false;
            }
        }
        if (alarmPhoneNumbers != null) {
            try {
                alarmPhoneNumbers.validate();
            } catch (Validator.InvalidValueException e) {
                allFieldsAreValid = false;
            }
        }
        if (emailSubject != null) {
            try {
                emailSubject.validate();
            } catch (Validator.InvalidValueException e) {
                allFieldsAreValid = false;
            }
        }
        if (messageTemplate != null) {
            try {
                messageTemplate.validate();
            } catch (Validator.InvalidValueException e) {
                allFieldsAreValid = false;
            }
        }
        return allFieldsAreValid;
    }

    // endregion

    public EventNotificationSettingsTab(Window parent, ResourceBundle bundle) {
        this.bundle = bundle;
        this.parent = parent;

        // Read before any field exists because setCharactersNumber uses it on every count update.
        messageTemplateCaption = bundle.getString("NotificationSettings.messageTemplate");

        setWidth(100, Sizeable.Unit.PERCENTAGE);
        setHeight("-1px");
        // Top margin only.
        setMargin(new MarginInfo(true, false, false, false));
        setSpacing(true);

        loadEventTypes();
        // Without the event types (loading failed and was reported) the tab stays empty.
        if (eventNotificationParameters == null) {
            return;
        }
        // The order is required. The combo box must hold a selection before createAndAddFields and
        // setInitialValues read the selected item. The fields must also exist before
        // setInitialValues fills them.
        addEventTypesComboBox();

        createAndAddFields();

        addButtonLayout();

        setInitialValues();
    }

    /**
     * Fetches all event type parameters and attaches translated names. On RemoteException or
     * SQLException the error is logged and shown, and the list keeps its previous value, which is
     * null when called from the constructor.
     */
    private void loadEventTypes() {
        RmiConnection rService = RmiConnection.getInstance();
        try {
            eventNotificationParameters = rService.getAllEventTypeParameters();
            eventNotificationParameters = addTranslatedNames(eventNotificationParameters);
        } catch (RemoteException | SQLException e) {
            logger.error("", e);
            Notification.show(bundle.getString("Common.errorLoadingData"), Notification.Type.ERROR_MESSAGE);
        }
    }

    /**
     * Sets each entry's translated name from the bundle key "Common." followed by its name, so a
     * name X is read from "Common.X". Entries are changed in place and the same list is returned.
     * A missing key makes ResourceBundle.getString throw MissingResourceException, which neither
     * this method nor loadEventTypes catches.
     */
    private List<EventNotificationParameters> addTranslatedNames(List<EventNotificationParameters> params) {
        for (EventNotificationParameters param : params) {
            String translatedName = bundle.getString("Common." + param.getName());
            param.setTranslatedName(translatedName);
        }

        return params;
    }

    /**
     * Builds the top layout holding the event type combo box. Each item's caption is taken from
     * its translatedName property.
     */
    private void addEventTypesComboBox() {
        topLayout = new VerticalLayout();
        {//topLayout
            topLayout.setImmediate(false);
            topLayout.setWidth("310px");
            topLayout.setHeight("-1px");
            topLayout.setMargin(false);
            topLayout.setSpacing(true);
            addComponent(topLayout);
            setComponentAlignment(topLayout, Alignment.MIDDLE_CENTER);

            cbEventTypes = new ComboBox(bundle.getString("NotificationSettings.eventType") + ":");
            // Text input and null selection are off, so the combo box always holds one of the item
            // ids; getSelectedEventNotificationParameter relies on that.
            cbEventTypes.setTextInputAllowed(false);
            cbEventTypes.setNullSelectionAllowed(false);
            cbEventTypes.setItemCaptionMode(AbstractSelect.ItemCaptionMode.PROPERTY);
            cbEventTypes.setItemCaptionPropertyId("translatedName");
            cbEventTypes.setWidth("310px");
            cbEventTypes.setHeight("-1px");

            // These properties mirror the entity fields so that
            // getSelectedEventNotificationParameter can rebuild an entity from an item.
            cbEventTypes.addContainerProperty("id", Integer.class, null);
            cbEventTypes.addContainerProperty("name", String.class, null);
            cbEventTypes.addContainerProperty("translatedName", String.class, null);
            cbEventTypes.addContainerProperty("emailSubject", String.class, null);
            cbEventTypes.addContainerProperty("messageTemplate", String.class, null);
            cbEventTypes.addContainerProperty("alarmPhoneNumbers", String.class, null);
            cbEventTypes.addContainerProperty("alarmEmailAddresses", String.class, null);
            cbEventTypes.addContainerProperty("emailNotificationEnabled", Boolean.class, null);
            cbEventTypes.addContainerProperty("smsNotificationEnabled", Boolean.class, null);

            fillComboboxWithValues();
            // Selects the first list entry, so the list needs at least one entry. This runs before
            // the value change listener is added, so it does not trigger recreateLayout while the
            // fields do not exist yet.
            cbEventTypes.setValue(eventNotificationParameters.get(0).getId());

            topLayout.addComponent(cbEventTypes);
            topLayout.setComponentAlignment(cbEventTypes, Alignment.MIDDLE_CENTER);

            // On a selection change the items are first refreshed from the list, so the newly
            // selected item carries edits stored by the blur listener. Only then is the layout
            // rebuilt and filled from that item.
            cbEventTypes.addValueChangeListener(new Property.ValueChangeListener() {
                public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
                    updateComboboxValues();
                    recreateLayout();
                }
            });
        }//topLayout
    }

    /**
     * Adds one item per list entry, with the entry's id as item id, and copies all nine values
     * into its properties.
     */
    private void fillComboboxWithValues() {
        for (EventNotificationParameters eventNotificationParameter: eventNotificationParameters) {
            Item item = cbEventTypes.addItem(eventNotificationParameter.getId());

            item.getItemProperty("id").setValue(eventNotificationParameter.getId());
            item.getItemProperty("name").setValue(eventNotificationParameter.getName());
            item.getItemProperty("translatedName").setValue(eventNotificationParameter.getTranslatedName());
            item.getItemProperty("emailSubject").setValue(eventNotificationParameter.getEmailSubject());
            item.getItemProperty("messageTemplate").setValue(eventNotificationParameter.getMessageTemplate());
            item.getItemProperty("alarmPhoneNumbers").setValue(eventNotificationParameter.getAlarmPhoneNumbers());
            item.getItemProperty("alarmEmailAddresses").setValue(eventNotificationParameter.getAlarmEmailAddresses());
            item.getItemProperty("emailNotificationEnabled").setValue(eventNotificationParameter.getEmailNotificationEnabled());
            item.getItemProperty("smsNotificationEnabled").setValue(eventNotificationParameter.getSmsNotificationEnabled());
        }
    }

    /**
     * Copies the six editable values of each list entry back into its item, matched through the
     * "id" property. Name and translated name are left unchanged. An item without a matching entry
     * is only logged.
     */
    private void updateComboboxValues() {
        Collection<?> itemIds = cbEventTypes.getItemIds();
        for (Object itemId : itemIds) {
            Item item = cbEventTypes.getItem(itemId);
            // The cast unboxes the Integer that fillComboboxWithValues stored in "id".
            int id = (int) item.getItemProperty("id").getValue();
            EventNotificationParameters param = getEventNotificationParameterFromListById(id);
            if (param != null) {
                item.getItemProperty("emailSubject").setValue(param.getEmailSubject());
                item.getItemProperty("messageTemplate").setValue(param.getMessageTemplate());
                item.getItemProperty("alarmPhoneNumbers").setValue(param.getAlarmPhoneNumbers());
                item.getItemProperty("alarmEmailAddresses").setValue(param.getAlarmEmailAddresses());
                item.getItemProperty("emailNotificationEnabled").setValue(param.getEmailNotificationEnabled());
                item.getItemProperty("smsNotificationEnabled").setValue(param.getSmsNotificationEnabled());
            } else {
                logger.error("Cannot find eventType in list. Event type id => " + id);
            }
        }
    }

    /**
     * Linear search that returns the first entry with this id, or null if none matches.
     */
    private EventNotificationParameters getEventNotificationParameterFromListById(int id) {
        for (EventNotificationParameters eventNotificationParamater : eventNotificationParameters) {
            if (eventNotificationParamater.getId() == id) {
                return eventNotificationParamater;
            }
        }
        return null;
    }

    /**
     * When fieldLayout exists, its components are removed and re-added to match the newly selected
     * type, and the button layout is added again after it. addButtonLayout finds buttonLayout
     * already built, so no second set of click listeners is attached. setInitialValues then loads
     * the selected type's values.
     */
    private void recreateLayout() {
        if (fieldLayout != null) {
            clearFieldLayout();
            addExistingFields();
            addButtonLayout();
        }
        setInitialValues();
    }

    /**
     * Re-adds fields for the selected type. The subject and template fields always exist from
     * createAndAddFields and are reused with their listeners and validators. The checkboxes and
     * the address and phone fields are created here only when the first selected type did not
     * create them.
     */
    private void addExistingFields() {
        if (fieldLayout == null) {
            fieldLayout = new VerticalLayout();
            fieldLayout.setImmediate(false);
            fieldLayout.setWidth("310px");
            fieldLayout.setHeight("-1px");
            fieldLayout.setMargin(false);
            fieldLayout.setSpacing(true);
        }

        // These checkboxes may already exist from createAndAddFields, which gave them the blur
        // listener. In that case none is added here.
        if (emailNotificationEnabled == null) {
            emailNotificationEnabled = new CheckBox();
            emailNotificationEnabled.setCaption(bundle.getString("NotificationSettings.emailNotificationsEnabled"));
            emailNotificationEnabled.setImmediate(true);
            emailNotificationEnabled.setValue(true);
            emailNotificationEnabled.addBlurListener(fieldBlurListener);
        }

        if (smsNotificationEnabled == null) {
            smsNotificationEnabled = new CheckBox();
            smsNotificationEnabled.setCaption(bundle.getString("NotificationSettings.smsNotificationsEnabled"));
            smsNotificationEnabled.setImmediate(true);
            smsNotificationEnabled.setValue(true);
            smsNotificationEnabled.addBlurListener(fieldBlurListener);
        }

        // An existing field keeps its validator and blur listener, so nothing is attached twice
        // across type changes.
        if (alarmEmailAddresses == null) {
            alarmEmailAddresses = new TextField();
            alarmEmailAddresses.setCaption(bundle.getString("NotificationSettings.alarmEmailAddresses") + ":");
            alarmEmailAddresses.setImmediate(true);
            alarmEmailAddresses.setWidth("310px");
            alarmEmailAddresses.setHeight("-1px");
            alarmEmailAddresses.setNullRepresentation("");
            alarmEmailAddresses.addValidator(new EmailSequenceValidator(bundle, false));
            alarmEmailAddresses.addBlurListener(fieldBlurListener);
        }

        if (alarmPhoneNumbers == null) {
            alarmPhoneNumbers = new TextField();
            alarmPhoneNumbers.setCaption(bundle.getString("NotificationSettings.SmsPhoneNumbers") + ":");
            alarmPhoneNumbers.setImmediate(true);
            alarmPhoneNumbers.setWidth("310px");
            alarmPhoneNumbers.setHeight("-1px");
            alarmPhoneNumbers.setNullRepresentation("");
            alarmPhoneNumbers.addValidator(new PhoneNumberSequenceValidator(bundle, false));
            alarmPhoneNumbers.addBlurListener(fieldBlurListener);
        }

        // Local copy of the selected type; it shadows the list field of the same name.
        EventNotificationParameters eventNotificationParameters = getSelectedEventNotificationParameter();
        // For other types these components stay in memory but are not placed in the layout.
        if (hasEmailAddressAndPhoneNumberFields(eventNotificationParameters)) {
            VerticalLayout checkboxLayout = new VerticalLayout();
            checkboxLayout.setWidth(250, Sizeable.Unit.PIXELS);
            checkboxLayout.setHeight(null);
            checkboxLayout.setSpacing(true);

            checkboxLayout.addComponent(emailNotificationEnabled);
            checkboxLayout.setComponentAlignment(emailNotificationEnabled, Alignment.MIDDLE_LEFT);

            checkboxLayout.addComponent(smsNotificationEnabled);
            checkboxLayout.setComponentAlignment(smsNotificationEnabled, Alignment.MIDDLE_LEFT);

            fieldLayout.addComponent(checkboxLayout);
            fieldLayout.setComponentAlignment(checkboxLayout, Alignment.MIDDLE_CENTER);

            fieldLayout.addComponent(alarmEmailAddresses);
            fieldLayout.setComponentAlignment(alarmEmailAddresses, Alignment.MIDDLE_CENTER);

            fieldLayout.addComponent(alarmPhoneNumbers);
            fieldLayout.setComponentAlignment(alarmPhoneNumbers, Alignment.MIDDLE_CENTER);
        }

        fieldLayout.addComponent(emailSubject);
        fieldLayout.setComponentAlignment(emailSubject, Alignment.MIDDLE_CENTER);

        fieldLayout.addComponent(messageTemplate);
        fieldLayout.setComponentAlignment(messageTemplate, Alignment.MIDDLE_CENTER);

        addComponent(fieldLayout);
        setComponentAlignment(fieldLayout, Alignment.MIDDLE_CENTER);
    }

    /**
     * Creates fieldLayout and the fields for the type selected at construction, wiring validators
     * and the blur listener. The checkboxes and the address and phone fields are created only for
     * ids 41 and 72; otherwise they stay null until addExistingFields needs them.
     */
    private void createAndAddFields() {
        if (fieldLayout == null) {
            fieldLayout = new VerticalLayout();
            fieldLayout.setImmediate(false);
            fieldLayout.setWidth("310px");
            fieldLayout.setHeight("-1px");
            fieldLayout.setMargin(false);
            fieldLayout.setSpacing(true);
        }

        EventNotificationParameters eventNotificationParameters = getSelectedEventNotificationParameter();
        logger.info(eventNotificationParameters);

        if (hasEmailAddressAndPhoneNumberFields(eventNotificationParameters)) {
            VerticalLayout checkboxLayout = new VerticalLayout();
            checkboxLayout.setWidth(310, Sizeable.Unit.PIXELS);
            checkboxLayout.setHeight(null);
            checkboxLayout.setSpacing(true);

            emailNotificationEnabled = new CheckBox();
            emailNotificationEnabled.setCaption(bundle.getString("NotificationSettings.emailNotificationsEnabled"));
            emailNotificationEnabled.setImmediate(true);
            // Starts checked; setInitialValues overwrites it with the stored value right after
            // construction.
            emailNotificationEnabled.setValue(true);
            emailNotificationEnabled.addBlurListener(fieldBlurListener);
            checkboxLayout.addComponent(emailNotificationEnabled);
            checkboxLayout.setComponentAlignment(emailNotificationEnabled, Alignment.MIDDLE_LEFT);

            smsNotificationEnabled = new CheckBox();
            smsNotificationEnabled.setCaption(bundle.getString("NotificationSettings.smsNotificationsEnabled"));
            smsNotificationEnabled.setImmediate(true);
            smsNotificationEnabled.setValue(true);
            smsNotificationEnabled.addBlurListener(fieldBlurListener);
            checkboxLayout.addComponent(smsNotificationEnabled);
            checkboxLayout.setComponentAlignment(smsNotificationEnabled, Alignment.MIDDLE_LEFT);
            fieldLayout.addComponent(checkboxLayout);
            fieldLayout.setComponentAlignment(checkboxLayout, Alignment.MIDDLE_CENTER);

            alarmEmailAddresses = new TextField();
            alarmEmailAddresses.setCaption(bundle.getString("NotificationSettings.alarmEmailAddresses") + ":");
            alarmEmailAddresses.setImmediate(true);
            alarmEmailAddresses.setWidth("310px");
            alarmEmailAddresses.setHeight("-1px");
            alarmEmailAddresses.setNullRepresentation("");
            alarmEmailAddresses.addValidator(new EmailSequenceValidator(bundle, false));
            alarmEmailAddresses.addBlurListener(fieldBlurListener);
            fieldLayout.addComponent(alarmEmailAddresses);
            fieldLayout.setComponentAlignment(alarmEmailAddresses, Alignment.MIDDLE_CENTER);

            alarmPhoneNumbers = new TextField();
            alarmPhoneNumbers.setCaption(bundle.getString("NotificationSettings.SmsPhoneNumbers") + ":");
            alarmPhoneNumbers.setImmediate(true);
            alarmPhoneNumbers.setWidth("310px");
            alarmPhoneNumbers.setHeight("-1px");
            alarmPhoneNumbers.setNullRepresentation("");
            alarmPhoneNumbers.addValidator(new PhoneNumberSequenceValidator(bundle, false));
            alarmPhoneNumbers.addBlurListener(fieldBlurListener);
            fieldLayout.addComponent(alarmPhoneNumbers);
            fieldLayout.setComponentAlignment(alarmPhoneNumbers, Alignment.MIDDLE_CENTER);
        }

        // No validator is added to the subject field here.
        emailSubject = new TextField();
        emailSubject.setCaption(bundle.getString("NotificationSettings.emailSubject") + ":");
        emailSubject.setImmediate(true);
        emailSubject.setWidth("310px");
        emailSubject.setHeight("-1px");
        emailSubject.setNullRepresentation("");
        emailSubject.addBlurListener(fieldBlurListener);
        fieldLayout.addComponent(emailSubject);
        fieldLayout.setComponentAlignment(emailSubject, Alignment.MIDDLE_CENTER);

        messageTemplate = new TextArea();
        messageTemplate.setCaption(bundle.getString("NotificationSettings.messageTemplate") + ":");
        messageTemplate.setImmediate(true);
        messageTemplate.setWidth("310px");
        messageTemplate.setHeight("-1px");
        messageTemplate.setNullRepresentation("");
        messageTemplate.addValidator(new MessageTemplateValidator(bundle));
        // Starting limit; setCharactersNumber lowers it when placeholders are present.
        messageTemplate.setMaxLength(160);
        // EAGER mode sends text change events while typing, so the counter in the caption updates
        // without waiting for a blur.
        messageTemplate.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
        messageTemplate.setNullRepresentation("");
        messageTemplate.addBlurListener(fieldBlurListener);
        messageTemplate.addTextChangeListener(new FieldEvents.TextChangeListener() {
            @Override
            public void textChange(FieldEvents.TextChangeEvent event) {
                // The event carries the text being typed, which the field's value does not hold
                // yet during typing.
                String text = event.getText();
                setCharactersNumber(messageTemplate, messageTemplateCaption, text);
            }
        });
        fieldLayout.addComponent(messageTemplate);
        fieldLayout.setComponentAlignment(messageTemplate, Alignment.MIDDLE_CENTER);

        addComponent(fieldLayout);
        setComponentAlignment(fieldLayout, Alignment.MIDDLE_CENTER);
    }

    /**
     * Only event types with id 41 or 72 show the enable checkboxes and the address and phone
     * fields; every other id shows only subject and template.
     */
    private boolean hasEmailAddressAndPhoneNumberFields(EventNotificationParameters params) {
        return  (params.getId() == 41 || params.getId() == 72);
    }

    /**
     * Removes the fields from fieldLayout but keeps the field objects, their values and their
     * listeners.
     */
    private void clearFieldLayout() {
        fieldLayout.removeAllComponents();
    }

    // region messageTemplate helper methods

    private void setCharactersNumber(TextArea textArea, String textAreaDefaultCaption, String text) {
        // The caption arrives as a parameter copy, so stripping the colon does not change
        // messageTemplateCaption.
        textAreaDefaultCaption = textAreaDefaultCaption.replace(":", "");
        // Each placeholder occurrence adds its extra length to the count and takes the same amount
        // off the raw limit. For example, "Hi <area>" is 9 characters with one <area>, so the
        // count becomes 9 + 44 = 53 and the limit 160 - 44 = 116. A raw text of 116 characters
        // then counts 116 + 44 = 160.
        int maxTextLength = 160;
        int currentTextLength = text.length();
        // Placeholders are replaced by longer text when sent, so their extra length is counted here
        if (text.contains("<studentName>")) {
            int numberOfStudentNameOccurencesInMessage = numberOfOccurrences(text, "<studentName>");
            currentTextLength = currentTextLength + 37 * numberOfStudentNameOccurencesInMessage;
            maxTextLength = maxTextLength - 37 * numberOfStudentNameOccurencesInMessage;
        }

        if (text.contains("<area>")) {
            int numberOfAreaOccurencesInMessage = numberOfOccurrences(text, "<area>");
            currentTextLength =  currentTextLength + 44 * numberOfAreaOccurencesInMessage;
            maxTextLength = maxTextLength - 44 * numberOfAreaOccurencesInMessage;
        }

        // Limits the raw characters the field accepts to the counted space left.
        textArea.setMaxLength(maxTextLength);

        // The caption shows the counted length against the fixed 160, as in "<caption> 53/160:"
        // for the example above.
        textArea.setCaption(
                textAreaDefaultCaption + " " + currentTextLength + "/" + 160 + ":");
    }

    /**
     * Counts matches by restarting the search one character past each match, so overlapping
     * matches would also count. For "a<area>b<area>" it finds 2.
     */
    private int numberOfOccurrences(String bigString, String littleString) {
        int index = bigString.indexOf(littleString);
        int occurrences = 0;
        while(index != -1) {
            occurrences++;
            bigString = bigString.substring(index + 1);
            index = bigString.indexOf(littleString);
        }
        return occurrences;
    }

    // endregion

    private void addButtonLayout() {
        // The buttons and their listeners are built only on the first call. Later calls from
        // recreateLayout only add the existing layout to the tab again.
        if (buttonLayout == null) {
            buttonLayout = new HorizontalLayout();
            buttonLayout.setImmediate(false);
            buttonLayout.setWidth("310px");
            buttonLayout.setHeight("-1px");
            buttonLayout.setMargin(new MarginInfo(true, false, true, false));

            btSave = new Button();
            btSave.setCaption(bundle.getString("Common.ok"));
            btSave.setImmediate(true);
            btSave.setWidth(100, Sizeable.Unit.PIXELS);
            btSave.setHeight("-1px");
            buttonLayout.addComponent(btSave);
            buttonLayout.setComponentAlignment(btSave, Alignment.TOP_LEFT);

            btCancel = new Button();
            btCancel.setCaption(bundle.getString("Common.cancel"));
            btCancel.setImmediate(true);
            btCancel.setWidth(100, Sizeable.Unit.PIXELS);
            btCancel.setHeight("-1px");
            buttonLayout.addComponent(btCancel);
            buttonLayout.setComponentAlignment(btCancel, Alignment.TOP_RIGHT);

            btSave.addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // validateMessageTemplatesTabFields stops at the first invalid field. Any
                    // failure shows one warning, and nothing is sent.
                    boolean allFieldsAreValid = true;
                    try {
                        validateMessageTemplatesTabFields();
                    } catch (Validator.InvalidValueException e) {
                        allFieldsAreValid = false;
                    }
                    if (!allFieldsAreValid) {
                        Notification.show(bundle.getString("AddControllerWindow.InvalidData"),
                                Notification.Type.WARNING_MESSAGE);
                        return;
                    }

                    RmiConnection rService = RmiConnection.getInstance();
                    try {
                        // Sends the whole list, which holds every type's values as last copied in
                        // by the blur listener, not only the selected type.
                        rService.updateEventNotificationParameters(eventNotificationParameters);
                        Notification.show(bundle.getString("NotificationSettings.changedSuccessfully"));
                    } catch (RemoteException | SQLException e) {
                        Notification.show(
                                bundle.getString("Common.serverError") + ". " +
                                        bundle.getString("Common.cannotUpdate"),
                                Notification.Type.ERROR_MESSAGE
                        );
                        logger.error("", e);
                    }
                }
            });

            btCancel.addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // Closes the window without sending anything; edits remain only in the
                    // in-memory list.
                    parent.close();
                }
            });
        }

        addComponent(buttonLayout);
        setComponentAlignment(buttonLayout, Alignment.MIDDLE_CENTER);
    }

    /**
     * Starts from a fresh copy of the selected item and overwrites it with the field values.
     * Address, phone and enable values are read only for ids 41 and 72, so for other types the
     * item's stored values pass through unchanged.
     */
    private EventNotificationParameters getEventTypeParameters() {
        EventNotificationParameters parameters = getSelectedEventNotificationParameter();

        if (hasEmailAddressAndPhoneNumberFields(parameters)) {
            parameters.setEmailNotificationEnabled(emailNotificationEnabled.getValue());
            parameters.setSmsNotificationEnabled(smsNotificationEnabled.getValue());
            parameters.setAlarmEmailAddresses(alarmEmailAddresses.getValue());
            parameters.setAlarmPhoneNumbers(alarmPhoneNumbers.getValue());
        }

        parameters.setEmailSubject(emailSubject.getValue());
        parameters.setMessageTemplate(messageTemplate.getValue());

        return parameters;
    }

    /**
     * Fills the visible fields from the selected combo box item. It then refreshes the template
     * counter, which also resets the template's max length for the placeholders it holds.
     */
    private void setInitialValues() {
        EventNotificationParameters eventNotificationParameters = getSelectedEventNotificationParameter();

        if (hasEmailAddressAndPhoneNumberFields(eventNotificationParameters)) {
            emailNotificationEnabled.setValue(eventNotificationParameters.getEmailNotificationEnabled());
            smsNotificationEnabled.setValue(eventNotificationParameters.getSmsNotificationEnabled());
            alarmEmailAddresses.setValue(eventNotificationParameters.getAlarmEmailAddresses());
            alarmPhoneNumbers.setValue(eventNotificationParameters.getAlarmPhoneNumbers());
        }
        emailSubject.setValue(eventNotificationParameters.getEmailSubject());
        messageTemplate.setValue(eventNotificationParameters.getMessageTemplate());
        setCharactersNumber(messageTemplate, messageTemplateCaption, messageTemplate.getValue());
    }

    /**
     * Throws InvalidValueException from the first failing field. Address and phone fields are
     * checked whenever they exist, even if the current type does not show them. Subject and
     * template always exist once the constructor has finished.
     */
    private void validateMessageTemplatesTabFields() throws Validator.InvalidValueException {
        if (alarmEmailAddresses != null) {
            alarmEmailAddresses.validate();
        }
        if (alarmPhoneNumbers != null) {
            alarmPhoneNumbers.validate();
        }
        emailSubject.validate();
        messageTemplate.validate();
    }

    /**
     * selectAll marks the focused field's whole text, so typing replaces it.
     */
    public void setFocus() {
        // Focus goes to the address field when the first selected type created it. Otherwise it
        // goes to the subject field, which is missing only when the event types failed to load.
        if (alarmEmailAddresses != null) {
            alarmEmailAddresses.focus();
            alarmEmailAddresses.selectAll();
        } else if (emailSubject != null) {
            emailSubject.focus();
            emailSubject.selectAll();
        }
    }

    /**
     * Builds a new entity from the selected item's properties on each call, so changing the result
     * affects neither the item nor the list. The casts match the property types declared in
     * addEventTypesComboBox.
     */
    private EventNotificationParameters getSelectedEventNotificationParameter() {
        Object value = cbEventTypes.getValue();
        Item item = cbEventTypes.getItem(value);

        Object id = item.getItemProperty("id").getValue();
        Object name = item.getItemProperty("name").getValue();
        Object translatedName = item.getItemProperty("translatedName").getValue();
        Object emailSubject = item.getItemProperty("emailSubject").getValue();
        Object messageTemplate = item.getItemProperty("messageTemplate").getValue();
        Object alarmPhoneNumbers = item.getItemProperty("alarmPhoneNumbers").getValue();
        Object alarmEmailAddresses = item.getItemProperty("alarmEmailAddresses").getValue();
        Object emailNotificationEnabled = item.getItemProperty("emailNotificationEnabled").getValue();
        Object smsNotificationEnabled = item.getItemProperty("smsNotificationEnabled").getValue();

        EventNotificationParameters param = new EventNotificationParameters();

        param.setId((int) id);
        param.setName((String) name);
        param.setTranslatedName((String) translatedName);
        param.setEmailSubject((String) emailSubject);
        param.setMessageTemplate((String) messageTemplate);
        param.setAlarmPhoneNumbers((String) alarmPhoneNumbers);
        param.setAlarmEmailAddresses((String) alarmEmailAddresses);
        param.setEmailNotificationEnabled((Boolean) emailNotificationEnabled);
        param.setSmsNotificationEnabled((Boolean) smsNotificationEnabled);
        return param;
    }
}

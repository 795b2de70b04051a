/*
 * Builds the General settings column: a caption, a language combo box and a checkbox for
 * initializing the fire alarm in all area controllers, whose value is read from and written to the
 * remote service through RmiConnection. The constructor sizes the layout, builds the components,
 * loads the checkbox value and then fills the language list, in that order, because the later
 * steps use components the first one creates. Picking a language reloads the resource bundle and
 * passes it to MainPage, to the owning GeneralSettingsTab and finally to this layout's own
 * captions. The checkbox value is sent back by saveData, which the owning tab calls when OK is
 * pressed.
 */
package torvoLia.softwareSettingsTabs;

import com.vaadin.data.Property;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import connect.RmiConnection;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ui.view.MainPage;

public class GeneralSettingsLayout extends VerticalLayout {
	private static final Logger logger = Logger.getLogger(GeneralSettingsLayout.class);
	private static final int FIELD_WIDTH = 240;

	private ResourceBundle bundle;
	private GeneralSettingsTab parent;
	private MainPage mainPage;
	
	private Label layoutCaption;
	private VerticalLayout mainLayout;
	private VerticalLayout fieldLayout;
	private ComboBox cbLang;
	private CheckBox initFireAlarmOnAllControllers;

	/**
	 * An entry is preselected only when it equals the UI locale exactly, in both language and
	 * country, so a plain "de" locale with no country matches nothing and leaves the box empty.
	 */
	private final Locale[] locales = new Locale[] {
			new Locale("en", "US"),
			new Locale("de", "DE"),
			new Locale("fr", "FR"),
			new Locale("cs", "CZ"),
			new Locale("pl", "PL"),
			new Locale("ru", "RU"),
			new Locale("uk", "UA")
	};
	
	public GeneralSettingsLayout(ResourceBundle bundle, GeneralSettingsTab parent, MainPage mainPage) {
		this.bundle = bundle;
		this.parent = parent;
		this.mainPage = mainPage;
		
		setWidth(100.0f, Unit.PERCENTAGE);
		setHeight(100.0f, Unit.PERCENTAGE);
		setMargin(new MarginInfo(false, false, true, false));
		setSpacing(true);

		buildMainLayout();
		setInitialValues();
		initLanguageCombobox();
	}
	
	private void initLanguageCombobox() {
		cbLang.setCaption(bundle.getString("Common.language") + ":");
		cbLang.setInvalidAllowed(false);
		cbLang.setNullSelectionAllowed(false);
		
		Locale locale = UI.getCurrent().getLocale();
		for (int i = 0; i < locales.length; i++) {
			cbLang.addItem(locales[i]);
			cbLang.setItemCaption(locales[i], locales[i].getDisplayName(Locale.ENGLISH));
			// Preselection runs before the listener below is attached, so setting the initial
			// value does not trigger changeLanguage.
			if (locales[i].equals(locale)) cbLang.setValue(locales[i]);
		}
		
		// change of language must refresh the software settings window (selected locale)
		cbLang.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
            	// With null selection disabled the user cannot clear the box, so the value here is
            	// one of the listed locales.
            	Locale locale = (Locale) cbLang.getValue();
            	changeLanguage(locale);
            }
        });
		
	}
	
	/**
	 * Order matters: MainPage gets the locale first, then the tab relabels the window, the
	 * database column and the buttons with the new bundle, and only then this layout relabels
	 * itself, because the tab's refresh does not touch this layout.
	 */
	private void changeLanguage(Locale locale) {
		// No fallback to the JVM's default locale, so that en_US gets the base (English) bundle.
		bundle = ResourceBundle.getBundle("bundle", locale,
				ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
		mainPage.setLang(locale);
		parent.refreshLanguage(bundle);
		refreshLanguage();
	}
	
	public void refreshLanguage() {
		cbLang.setCaption(bundle.getString("Common.language") + ":");
		initFireAlarmOnAllControllers.setCaption(bundle.getString("GeneralSettings.initFireAlarmOnAllControllers"));
		
		layoutCaption.setValue(bundle.getString("GeneralSettings.caption"));
	}
	
	
	private void buildMainLayout() {
		// common part: create layout
		mainLayout = new VerticalLayout();
		mainLayout.setImmediate(false);
		mainLayout.setWidth(100, Unit.PERCENTAGE);
		mainLayout.setHeight("-1px");
		mainLayout.setMargin(false);
		mainLayout.setSpacing(true);
		
		fieldLayout = new VerticalLayout();
		fieldLayout.setImmediate(false);
		fieldLayout.setWidth(100, Unit.PERCENTAGE);
		fieldLayout.setHeight("-1px");
		fieldLayout.setMargin(false);
		fieldLayout.setSpacing(true);
		
		layoutCaption = new Label(bundle.getString("GeneralSettings.caption"));
		layoutCaption.setWidth(FIELD_WIDTH, Unit.PIXELS);
		layoutCaption.setHeight(null);
		layoutCaption.addStyleName("settings-column-caption");
		mainLayout.addComponent(layoutCaption);
		mainLayout.setComponentAlignment(layoutCaption, Alignment.TOP_CENTER);

		cbLang = new ComboBox();
		cbLang.setTextInputAllowed(false);
		cbLang.setImmediate(true);
		cbLang.setWidth(FIELD_WIDTH, Unit.PIXELS);
		cbLang.setHeight("-1px");
		fieldLayout.addComponent(cbLang);
		fieldLayout.setComponentAlignment(cbLang, Alignment.TOP_CENTER);

		VerticalLayout checkboxLayout = new VerticalLayout();
		checkboxLayout.addStyleName("ac-init-fire-alarm-checkbox");
		checkboxLayout.setWidth(FIELD_WIDTH, Unit.PIXELS);
		checkboxLayout.setHeight(null);
		checkboxLayout.setSpacing(true);
		checkboxLayout.setMargin(new MarginInfo(true, false, false, false));

		initFireAlarmOnAllControllers = new CheckBox();
		initFireAlarmOnAllControllers.addStyleName("ac-multiline-checkbox");
		initFireAlarmOnAllControllers.setCaption(bundle.getString("GeneralSettings.initFireAlarmOnAllControllers"));
		initFireAlarmOnAllControllers.setImmediate(true);
		initFireAlarmOnAllControllers.setWidth(FIELD_WIDTH, Unit.PIXELS);
		// The caption is rendered as HTML, so markup in the bundle text is interpreted rather than
		// shown literally.
		initFireAlarmOnAllControllers.setCaptionAsHtml(true);
		checkboxLayout.addComponent(initFireAlarmOnAllControllers);
		checkboxLayout.setComponentAlignment(initFireAlarmOnAllControllers, Alignment.MIDDLE_LEFT);
		fieldLayout.addComponent(checkboxLayout);
		fieldLayout.setComponentAlignment(checkboxLayout, Alignment.MIDDLE_CENTER);
		// These run after the constructor has set the height to 100%, so the final height is
		// undefined ("-1px" in Vaadin) and the layout grows with its content.
		this.setWidth(100.0f, Unit.PERCENTAGE);
		this.setHeight("-1px");	
		
		
		mainLayout.addComponent(fieldLayout);
		mainLayout.setComponentAlignment(fieldLayout, Alignment.TOP_CENTER);
		
		addComponent(mainLayout);
		this.setComponentAlignment(mainLayout, Alignment.TOP_CENTER);

	}
	
	/**
	 * On a RemoteException the checkbox keeps its unchecked default, and the error is logged and
	 * shown using the bundle passed to the constructor.
	 */
	private void setInitialValues() {
		RmiConnection rService = RmiConnection.getInstance();
		try {
			initFireAlarmOnAllControllers.setValue(rService.mustInitializeFireAlarmInAllAreaControllers());
		} catch (RemoteException e) {
			logger.error("", e);
			Notification.show(bundle.getString("Common.errorLoadingData"), Notification.Type.ERROR_MESSAGE);
		}
	}
	
	/**
	 * RemoteException and SQLException are not caught here, so the caller decides whether the
	 * window stays open.
	 */
	public void saveData() throws RemoteException, SQLException {
		RmiConnection rService = RmiConnection.getInstance();
		rService.setMustInitializeFireAlarmInAllAreaControllers(initFireAlarmOnAllControllers.getValue());
	}
	
}

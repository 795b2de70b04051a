/*
 * Lets the user pick which doors send notifications, using a two-column select whose right column
 * holds the doors with notifications on. The constructor builds the label, the select and an
 * OK/Cancel row, then queues setInitialValues. That method loads all doors over RMI and preselects
 * those whose flag is set. Saving marks every selected door as enabled and sends only that set to
 * the server through RmiConnection. Cancel closes the enclosing window passed in by the caller.
 */
package torvoLia.notificationSettingsTabs;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import connect.RmiConnection;

import entity.desktopApplicationDB.TDoor;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Logger;

public class DoorsTab extends VerticalLayout {  
    
    private static final Logger logger = Logger.getLogger(DoorsTab.class);
    
    private ResourceBundle bundle;
    
    private TwinColSelect tcSelectedDoors;
    
    private HorizontalLayout buttonLayout;
    private Button btSave;
    private Button btCancel;
    
    private Window parent;
            
    public DoorsTab(Window parent, ResourceBundle bundle){
            
        this.bundle = bundle;
        this.parent = parent;
        
        setWidth(100.0f, Unit.PERCENTAGE);
        setHeight("-1px");     
        // MarginInfo is top, right, bottom, left, so this layout has no bottom margin; the button
        // row supplies its own.
        setMargin(new MarginInfo(true, true, false, true));
        setSpacing(true);
        
        Label infoLabel = new Label(bundle.getString("NotificationSettings.doorTabInfo") + ":");
        infoLabel.setWidth(100.0f, Unit.PERCENTAGE);
        infoLabel.setStyleName("doors-info-label");
        
        addComponent(infoLabel);
        setComponentAlignment(infoLabel, Alignment.MIDDLE_CENTER);
        
        tcSelectedDoors = new TwinColSelect();
        tcSelectedDoors.setImmediate(true);
        // Only doors from the loaded container can be chosen; typed-in new entries are not
        // accepted.
        tcSelectedDoors.setNewItemsAllowed(false);
        // Each door is shown by its doorName bean property, which the BeanItemContainer set in
        // setInitialValues exposes.
        tcSelectedDoors.setItemCaptionPropertyId("doorName");
        
        tcSelectedDoors.setLeftColumnCaption(bundle.getString("NotificationSettings.doorSelection.leftColumnCaption"));
        tcSelectedDoors.setRightColumnCaption(bundle.getString("NotificationSettings.doorSelection.rightColumnCaption"));
        
        tcSelectedDoors.setWidth(100.0f, Unit.PERCENTAGE);
        addComponent(tcSelectedDoors);
        setComponentAlignment(tcSelectedDoors, Alignment.MIDDLE_CENTER);
        
        buildButtonLayout();
        addComponent(buttonLayout);
        setComponentAlignment(buttonLayout, Alignment.MIDDLE_CENTER);
        
        btSave.addClickListener(new Button.ClickListener() { 
            @Override
            public void buttonClick(Button.ClickEvent event) {
                
                // If the RMI call throws RemoteException, the error is logged and shown, and the
                // tab stays open.
                Set<TDoor> doors = getSelectedDoorsFromList();
                
                try {
                    
                    RmiConnection rService = RmiConnection.getInstance();
                    // Only the selected doors are sent. A door moved back to the left column is
                    // not in the set, so this method does not change its flag.
                    rService.saveSelectedDoors(doors);

                    // The success message is shown only when the call returns without a
                    // RemoteException.
                    Notification.show(bundle.getString("NotificationSettings.changedSuccessfully"));
                    
		} catch (RemoteException e) {
                    logger.error("", e); 
                    Notification.show(bundle.getString("Common.serverError") + ". " + bundle.getString("Common.cannotUpdate"), Notification.Type.ERROR_MESSAGE);
                }
                
            }
        });
        
        btCancel.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Closes the window passed to the constructor, which holds this tab; nothing is
                // saved.
                parent.close();
            }
        });

        // Doors are loaded over RMI on a separate thread, so the constructor returns without
        // waiting for the server. The select is filled under the session lock (UI.access).
        final UI ui = UI.getCurrent();
        new Thread(new Runnable() { 
            @Override
            public void run() {
                // setInitialValues runs inside ui.access, so the container and the selection are
                // set while the session is locked.
                ui.access(() -> setInitialValues());
            }
        }).start();
                
    }
    
    private Set<TDoor> getSelectedDoorsFromList() {
        
        // With multiple selection the value is a Set of the selected item ids, here the TDoor
        // beans themselves. A null or non-Set value leaves the result empty.
        Object value = tcSelectedDoors.getValue();
        
        Set<TDoor> selectedDoors = new HashSet<>();
        
        if (value != null && value instanceof Set) {
            // The copy is a new set holding the same TDoor objects, so the flag set below also
            // changes the beans shown in the select. Example: with doors A and C in the right
            // column, the set holds A and C, and both get notifications enabled.
            selectedDoors = new HashSet<>((Set) value);
            
            for (TDoor door : selectedDoors) {
                door.setNotificationsEnabled(true);
            }
        }
        
        return selectedDoors;
        
    }
    
    private HorizontalLayout buildButtonLayout() {
        
        buttonLayout = new HorizontalLayout();
        buttonLayout.setImmediate(false);
        // The 310 pixel row holds two 100 pixel buttons, one aligned left and one right, which
        // leaves a gap between them.
        buttonLayout.setWidth("310px");
        buttonLayout.setHeight("-1px");
        buttonLayout.setMargin(new MarginInfo(true, false, true, false));
        
        btSave = new Button();
        btSave.setCaption(bundle.getString("Common.ok"));
        btSave.setImmediate(true);
        btSave.setWidth(100.0f, Unit.PIXELS);
        btSave.setHeight("-1px");
        buttonLayout.addComponent(btSave);
        buttonLayout.setComponentAlignment(btSave, Alignment.TOP_LEFT);
        
        btCancel = new Button();
        btCancel.setCaption(bundle.getString("Common.cancel"));
        btCancel.setImmediate(true);
        btCancel.setWidth(100.0f, Unit.PIXELS);
        btCancel.setHeight("-1px");
        buttonLayout.addComponent(btCancel);
        buttonLayout.setComponentAlignment(btCancel, Alignment.TOP_RIGHT);
        
        return buttonLayout;
        
    }
    
    private void setInitialValues() {
        
        RmiConnection rService = RmiConnection.getInstance();
        
        try {
            
            // Without a database configured there is nothing to load, so the user gets a warning
            // and the select stays empty.
            if (!rService.entityManagerFactoryCreated()) {
                Notification.show(bundle.getString("Common.databaseNotSpecified"), Notification.Type.WARNING_MESSAGE);
                return;
            }
            
            List<TDoor> doorList = rService.getDoors();
            
            // A null list leaves the select empty and shows no message.
            if (doorList == null) {
                return;
            }

            BeanItemContainer<TDoor> container = new BeanItemContainer<>(TDoor.class, doorList);
            // The container is set first so that the preselected doors are already among the
            // select's items when setValue runs.
            tcSelectedDoors.setContainerDataSource(container);

            // Example: if doors A and B are loaded and only A has notifications enabled, A starts
            // in the right column and B in the left.
            Set<TDoor> selectedDoors = new HashSet<>();
            for (TDoor door : doorList) {
                if (door.isNotificationsEnabled()) {
                    selectedDoors.add(door);
                }
            }

            tcSelectedDoors.setValue(selectedDoors);

        } catch (RemoteException ex) {
            // A loading error is logged and shown as an error notification; the tab stays open and
            // may show no doors.
            logger.error("", ex);
            Notification.show(bundle.getString("Common.errorLoadingData"), Notification.Type.ERROR_MESSAGE);
        }
        
    }
    
}

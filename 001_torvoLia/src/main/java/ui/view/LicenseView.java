/*
 * Shows the server ID fetched over RMI and a field for entering a license key. The ID is filled in
 * at the end of the constructor and also handed to a clipboard helper, whose Copy button is added
 * only for a fixed set of browsers. Pressing Enter in the key field or clicking Validate sends the
 * key to the server. If the server rejects the key or the call fails, an error label is shown. If
 * the key is accepted, the user is sent to the login route.
 */
package ui.view;

import com.vaadin.annotations.Theme;
import com.vaadin.event.LayoutEvents;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutListener;
import com.vaadin.jsclipboard.JSClipboard;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.server.WebBrowser;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import connect.RmiConnection;

import java.rmi.RemoteException;

import licensing.CipherGenerationException;

import org.apache.log4j.Logger;

@Theme("my1")
public class LicenseView extends CustomComponent implements View {

	private static final long serialVersionUID = 3L;
	/**
	 * Same string that LoginUI uses as the route for this view.
	 */
	public static final String NAME = "license-validation";

    private final TextField computerId;
    private final TextField licenseKey;
    private VerticalLayout fields = null;
    private VerticalLayout viewLayout = null;
    private Button validateLicense;
    private HorizontalLayout computerIdLayout;
    private JSClipboard clipboard;
    private Button copyIdButton;
    /**
     * Created on the first rejected key and then kept, so repeated failures never add a second
     * label; nothing in this class removes it.
     */
    private Label incorrectCredentials;
    /**
     * Given a fixed 20 px height, so the error label fits into space that is already reserved.
     */
    private HorizontalLayout errorMessageLayout;
    
	/**
	 * Holds the ID returned by the server; it stays null when the fetch fails.
	 */
	private String initialComputerId;
	
	private static final Logger logger = Logger.getLogger(LicenseView.class);
	
	//Constructor
    public LicenseView() {
    	
    	setSizeFull();
    	setCaption("\u0421onfigurator ACM");
    	
        // HTML content is needed for the img tag; the path is relative to the my1 theme folder.
        Label logoLabel = new Label("<img src=\"./VAADIN/themes/my1/img/Logo.png\"/>", ContentMode.HTML);
        logoLabel.addStyleName("ac-login-logo");

        Label loginTip = new Label("Please, type server license key below:");
        loginTip.setWidth(305, Sizeable.Unit.PIXELS);
        
        errorMessageLayout = new HorizontalLayout();
        errorMessageLayout.setWidth("305px");
        errorMessageLayout.setHeight(20, Sizeable.Unit.PIXELS);

        computerIdLayout = new HorizontalLayout();
        computerIdLayout.setSizeUndefined();
        computerIdLayout.setImmediate(true);
        computerIdLayout.setSpacing(true);
        
        HorizontalLayout computerIdWrapper = new HorizontalLayout();
        computerIdWrapper.setSizeUndefined();
        computerIdWrapper.setImmediate(true);
        computerIdWrapper.setSpacing(true);
        
        computerId = new TextField("Server ID:");
        computerId.setWidth("305px");
        computerId.addStyleName("ac-computer-id");
        computerId.setImmediate(true);
        computerId.addStyleName("computer-id");
        computerIdWrapper.addStyleName("computer-id-wrapper");
        
        //select computerId text field content if double-clicked 
        computerIdWrapper.addLayoutClickListener(new LayoutEvents.LayoutClickListener() {
            @Override
            public void layoutClick(LayoutEvents.LayoutClickEvent layoutClickEvent) {
                // Select all text if double-clicked
                if (layoutClickEvent.isDoubleClick()) {
                    Component child = layoutClickEvent.getChildComponent();
                    if (child instanceof TextField) {
                        // The selectAll call is made on a new thread about 50 ms after the click,
                        // not inside the click handler.
                        new Thread(new Runnable(){
							@Override
							public void run() {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								computerId.selectAll();
							}
                        }).start();
                    }
                }
            }
        });
        
        copyIdButton = new Button("Copy");
        copyIdButton.setImmediate(true);
        
        clipboard = new JSClipboard();
        // The button becomes the copy trigger; the text it copies is supplied later by setText in
        // setComputerIdValue.
        clipboard.apply(copyIdButton);
        
        // Interface to be called on success.
        clipboard.addSuccessListener(new JSClipboard.SuccessListener() {
            public void onSuccess() {
                Notification.show("Server ID has been copied to clipboard");
            }
        });

        // Interface to be called on error.
        clipboard.addErrorListener(new JSClipboard.ErrorListener() {
            public void onError() {
                Notification.show("Failed to copy server ID to clipboard", Notification.Type.ERROR_MESSAGE);
            }
        });

        computerIdWrapper.addComponent(computerId);
        computerIdWrapper.setComponentAlignment(computerId, Alignment.MIDDLE_CENTER);
        computerIdLayout.addComponent(computerIdWrapper);
        computerIdLayout.setComponentAlignment(computerIdWrapper, Alignment.BOTTOM_LEFT);
        
        //if clipboard is not supported by the browser, the button is not displayed
        if(clipboardSupported())
        {
        	computerIdLayout.addComponent(copyIdButton);
        	computerIdLayout.setComponentAlignment(copyIdButton, Alignment.BOTTOM_RIGHT);
        }
        
        //Shortcut Listener
        ShortcutListener enterListener = new ShortcutListener ("Shortcut Name", ShortcutAction.KeyCode.ENTER, null) { 
             @Override
             public void handleAction(Object sender, Object target) { 
                 clickProcessing();
             } 
         };
         
        //licenseKey field
        licenseKey = new TextField("License key:");
        licenseKey.setWidth("305px");
        licenseKey.addStyleName("ac-login-licenseKey-field");
        licenseKey.setRequired(false);
        licenseKey.setValue("");
        licenseKey.setNullRepresentation("");
        licenseKey.addShortcutListener(enterListener);
        
        VerticalLayout validateLicenseWrapper = new VerticalLayout();
        validateLicenseWrapper.setWidth(305, Sizeable.Unit.PIXELS);
        
        validateLicense = new Button("Validate");
        validateLicense.addStyleName("ac-login-button");
        validateLicense.setWidth(100, Sizeable.Unit.PIXELS);
        validateLicense.setHeight(30, Sizeable.Unit.PIXELS);
        validateLicense.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                clickProcessing();
            }
        });
        validateLicenseWrapper.addComponent(validateLicense);
        validateLicenseWrapper.setComponentAlignment(validateLicense, Alignment.MIDDLE_CENTER);
        
        // The order gives a top-to-bottom stack of logo, tip, ID row, key field and error row,
        // with the button appended after them.
        fields = new VerticalLayout(logoLabel, loginTip, computerIdLayout, licenseKey, errorMessageLayout);
        fields.setSpacing(true);
        // The arguments are top, right, bottom and left, so the left margin is off.
        fields.setMargin(new MarginInfo(true, true, true, false));
        fields.setSizeUndefined();
        fields.setStyleName("license-field-layout");
        
        fields.addComponent(validateLicenseWrapper);
        fields.setComponentAlignment(validateLicenseWrapper, Alignment.MIDDLE_LEFT);

        // The style depends on whether the Copy button was added, which changes the width of the
        // ID row.
        if(clipboardSupported())
        	fields.addStyleName("left-padding");
        else
        	fields.addStyleName("no-side-padding");
        
        viewLayout = new VerticalLayout(fields);
        viewLayout.setSizeFull();
        viewLayout.setComponentAlignment(fields, Alignment.TOP_CENTER);
        viewLayout.setStyleName("strong");
        viewLayout.setMargin(false);
        
        VerticalLayout footerLayout = new VerticalLayout();
        footerLayout.setSizeUndefined();
        footerLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        footerLayout.setMargin(false);
        footerLayout.addStyleName("footer-field-layout");
        
        Label footerComponent = new Label("<span class='ac-footer-text'>If you have any further questions contact us at <a class='ac-href' href='mailto:support@vendor.example'>support@vendor.example</a></span>", ContentMode.HTML);
        footerComponent.addStyleName("ac-footer-label");
        footerLayout.addComponent(footerComponent);
        footerLayout.setComponentAlignment(footerComponent, Alignment.MIDDLE_CENTER);
        
        viewLayout.addComponent(footerLayout);
        // With a 19:1 ratio, the form gets 95% of the height left after fixed sizes and the footer
        // gets 5%.
        viewLayout.setExpandRatio(fields, 19f);
        viewLayout.setExpandRatio(footerLayout, 1f);
        setCompositionRoot(viewLayout);
        
        // Must run last, because it writes to both computerId and clipboard, which are created
        // above.
        setComputerIdValue();
    }
    
    private void setComputerIdValue()
    {
    	RmiConnection rService = RmiConnection.getInstance();
    	
    	try {
			// If getServerId throws, setValue is skipped and the field keeps whatever value it
			// had.
			initialComputerId = rService.getServerId();
			computerId.setValue(initialComputerId);
		} catch (RemoteException | CipherGenerationException e) {
			logger.error("", e);
		}
    	
    	// Placed after the try block so the clipboard is set even when the fetch failed; it then
    	// receives the field's current value.
    	clipboard.setText(computerId.getValue());
    }
    
    @Override
    public void enter(ViewChangeListener.ViewChangeEvent event) {
        // Runs each time the navigator shows this view, not only the first time.
        computerId.focus();
    }
    
    /**
     * Shared by the Enter shortcut and the Validate button. The key text is passed to
     * enterLicenseKey; if that throws a RemoteException, keyIsValid stays false and the outcome is
     * the same as a rejected key.
     */
    private void clickProcessing()
    {
    	UI.getCurrent().getNavigator().navigateTo("login");
    	String licenseKey = this.licenseKey.getValue();
    	RmiConnection rService = RmiConnection.getInstance();
    	
    	boolean keyIsValid = false;
    	try {
			keyIsValid = rService.enterLicenseKey(licenseKey);
		} catch (RemoteException e) {
			logger.error("", e);
		}
    	
    	if(keyIsValid)
    		UI.getCurrent().getNavigator().navigateTo("login");
    	else
    	{	
    		// Lazily created, so a second wrong key leaves the single existing label in place.
    		if(incorrectCredentials == null)
    		{
	    		incorrectCredentials = new Label("<span class=\"error-label\">License key is not valid<span>", ContentMode.HTML);
	    		errorMessageLayout.addComponentAsFirst(incorrectCredentials);
    		}
    	}
    }
    
    private boolean clipboardSupported()
    {
    	// Relies on Page.getCurrent(), so it must be called while a request is being handled, as
    	// happens when the view is built during UI init.
    	WebBrowser webBrowser = Page.getCurrent().getWebBrowser();
    	return webBrowser.isChrome() || webBrowser.isFirefox() || webBrowser.isOpera() || webBrowser.isIE() || webBrowser.isEdge();
    }
}

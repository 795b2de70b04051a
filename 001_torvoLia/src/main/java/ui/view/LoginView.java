/*
 * Builds the login form and checks the user name and password with the server over RMI. Enter in
 * either field or a click on Login triggers the check. A non-null Role from the server stores
 * "user" and "role" in the session and navigates to the main route, where the LoginUI guard lets
 * the user through. A failed check shows a single error label, clears the password and refocuses
 * it. The footer adds a serial number taken from the license when the server supplies one.
 */
package ui.view;

import com.vaadin.annotations.Theme;
import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutListener;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import connect.RmiConnection;

import entity.configuratorDB.Role;

import java.rmi.RemoteException;

import org.apache.log4j.Logger;

@Theme("my1")
public class LoginView extends CustomComponent implements View {

	private static final long serialVersionUID = 1L;
	/**
	 * Same string that LoginUI uses as the route for this view.
	 */
	public static final String NAME = "login";

    private final TextField user;
    private final PasswordField password;
    private VerticalLayout fields = null;
    private VerticalLayout viewLayout = null;
    private Button loginButton;
	/**
	 * Stays null until the first failed login, so only one error label is ever added.
	 */
	private Label incorrectCredentials = null;
	/**
	 * Given a fixed 20 px height, so the error label goes into space that is already reserved.
	 */
	private HorizontalLayout errorMessageLayout;
	
	private static final Logger logger = Logger.getLogger(LoginView.class);
	
	/**
     * Custom password validator
     */
    private static final class PasswordValidator extends
            AbstractValidator<String> {

        public PasswordValidator() {
            super("The password provided is not valid");
        }

        @Override
        protected boolean isValidValue(String value) {
            //
            // Password must be at least 5 characters long and contain at least
            // one number
            //
            if (value != null
                    && (value.length() < 5 || !value.matches(".*\\d.*"))) {
                return false;
            }
            return true;
        }

        @Override
        public Class<String> getType() {
            return String.class;
        }
    }
	
	//Constructor
    public LoginView() {
    	
    	setSizeFull();
    	
        Label logoLabel = new Label("<img src=\"./VAADIN/themes/my1/img/Logo.png\"/>", ContentMode.HTML);
        logoLabel.addStyleName("ac-login-logo");

        Label loginTip = new Label("<p>Please login to access the application</p>", ContentMode.HTML);
        loginTip.setWidth(305, Sizeable.Unit.PIXELS);
        
        errorMessageLayout = new HorizontalLayout();
        errorMessageLayout.setWidth("305px");
        errorMessageLayout.setHeight(20, Sizeable.Unit.PIXELS);

        //User field
        user = new TextField("User:");
        user.setWidth("305px");
        user.setRequired(false);
        user.setInputPrompt("Your Login (eg. admin)");
        user.setInvalidAllowed(false);
        
        //Shortcut Listener
        ShortcutListener enterListener = new ShortcutListener ("Shortcut Name", ShortcutAction.KeyCode.ENTER, null) { 
             @Override
             public void handleAction(Object sender, Object target) { 
                 clickProcessing();
             } 
         };
         
        // The same listener instance is attached to both fields, so Enter in either one submits
        // the form.
        user.addShortcutListener(enterListener);
        
        //Password field
        password = new PasswordField("Password:");
        password.setWidth("305px");
        password.addStyleName("ac-login-password-field");
        password.setRequired(false);
        password.setValue("");
        // Because null is shown as an empty string, setValue(null) after a failed login displays a
        // blank field.
        password.setNullRepresentation("");
        password.addShortcutListener(enterListener);
        
        loginButton = new Button("Login");
        loginButton.addStyleName("ac-login-button");
        loginButton.setWidth(75, Sizeable.Unit.PIXELS);
        loginButton.setHeight(30, Sizeable.Unit.PIXELS);
        loginButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                clickProcessing();
            }
        });
        
        fields = new VerticalLayout(logoLabel, loginTip, user, password, errorMessageLayout);
        fields.setSpacing(true);
        // The arguments are top, right, bottom and left, so the form has no left margin.
        fields.setMargin(new MarginInfo(true, true, true, false));
        fields.setSizeUndefined();
        fields.setStyleName("login-field-layout");
        
        fields.addComponent(loginButton);
        fields.setComponentAlignment(loginButton, Alignment.MIDDLE_CENTER);
        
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
        
        //add uuid into footer
        try
        {
        	RmiConnection rService = RmiConnection.getInstance();
        	// Asked for while the view is being constructed; the serial label is added only when
        	// the returned value is non-empty.
        	String uuid = rService.getUuidFromLicenseKey();
        	
        	if(!uuid.equals(""))
        	{
		        Label uuidLabel = new Label("Serial No: " + uuid);
		        uuidLabel.addStyleName("ac-uuid-label");
		        uuidLabel.addStyleName("ac-footer-text");
		    
		        footerLayout.addComponent(uuidLabel);
		        footerLayout.setComponentAlignment(uuidLabel, Alignment.MIDDLE_RIGHT);
        	}
        }
        catch(RemoteException e)
        {
        	//no connection to RMI server
        }
        
        viewLayout.addComponent(footerLayout);
        // With a 19:1 ratio, the form takes 95% of the height left over and the footer takes 5%.
        viewLayout.setExpandRatio(fields, 19f);
        viewLayout.setExpandRatio(footerLayout, 1f);
        setCompositionRoot(viewLayout);
    }
    
    @Override
    public void enter(ViewChangeListener.ViewChangeEvent event) {

        // Focuses the user name field each time the navigator shows this view.
        user.focus();
    }
   
    
    private void clickProcessing()
    {
        // isValid applies the fields' own validation; when it fails, nothing is sent to the server
        // and no message appears.
        if (user.isValid() && password.isValid())
        {
            String username = user.getValue();
            String password = this.password.getValue();

            RmiConnection rService = RmiConnection.getInstance();
            Role userRole = null;
            try {
            	userRole = rService.getUserRole(username,password);
			} catch (Exception e) {
				logger.error("", e);
			}

            // Validate username and password with database
            if (userRole != null) {
            	// LoginUI's guard treats a non-null "user" attribute as logged in, so the
            	// navigation to "" that follows is allowed through to MainPage.
            	getSession().setAttribute("user", username);
            	getSession().setAttribute("role", userRole.getName());
                getUI().getNavigator().navigateTo("");
            } else {
            	
            	// Created on the first failure only; later failures reuse the label already shown.
            	if(incorrectCredentials == null)
            	{
	            	incorrectCredentials = new Label("<span class=\"error-label\">Incorrect login or password!<span>", ContentMode.HTML);
	            	errorMessageLayout.addComponentAsFirst(incorrectCredentials);
            	}
                // Clears only the password and moves focus to it, so the user keeps the typed name
                // and can retype the password right away.
                this.password.setValue(null);
                this.password.focus();
            }
        }
    }
}

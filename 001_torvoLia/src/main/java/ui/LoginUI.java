/*
 * Builds the UI for each browser session, registers three views with a navigator, and installs a
 * guard that runs before every view change. The guard first asks the server over RMI whether the
 * license is valid and, if not, clears the session and sends everything to the license screen.
 * With a valid license it keeps users who are not logged in on the login view and logged-in users
 * on the main page. Server broadcasts are passed to the single MainPage instance under the UI
 * lock, and a one-second poll carries those changes to the browser.
 */
package ui;

import com.vaadin.annotations.Theme;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.UI;

import connect.RmiConnection;
import connect.RmiEventBroadcaster;

import java.rmi.RemoteException;

import org.apache.log4j.Logger;

import ui.view.LicenseView;
import ui.view.LoginView;
import ui.view.MainPage;

@Theme("my1")
public class LoginUI extends UI implements RmiEventBroadcaster.BroadcastListener {

	protected static final Logger logger = Logger.getLogger(LoginUI.class);
	
    /**
     * Poll period in milliseconds: changes made inside access() from broadcaster threads reach the
     * browser on the next poll, so about one second later at most.
     */
    private static final int POLLING_INTERVAL = 1000;
    private MainPage myPage;

    @Override
    protected void init(VaadinRequest request) {
    	
    	setPollInterval(POLLING_INTERVAL);
        // Paired with unregister in detach, so a closed UI stops receiving broadcasts.
        RmiEventBroadcaster.register(this);
        
    	// The UI serves as both owner and display container; the navigator attaches itself, which
    	// is why getNavigator() returns it below.
    	new Navigator(this, this);
        getNavigator().addView("login", LoginView.class);

        // Kept in a field and registered as an instance, so the page that is shown is the same
        // object that receiveBroadcast updates.
        myPage = new MainPage();
        getNavigator().addView("", myPage);
        
        final LicenseView licenseView = new LicenseView();
        getNavigator().addView("license-validation", licenseView);
        
        getNavigator().addViewChangeListener(new ViewChangeListener() {
		    @Override
		    public boolean beforeViewChange(ViewChangeEvent event) {
		        // Check if a user has logged in
		    	boolean isLoggedIn = getSession().getAttribute("user") != null;
		    	View newView = event.getNewView();
		    	
		    	// The license is checked before login state on every view change, so an invalid
		    	// license overrides an active session; each check makes an RMI call.
		    	if(!licenseValid())
		    	{
		    		// Clearing both attributes logs the user out, so after the license is fixed
		    		// they must log in again.
		    		getSession().setAttribute("user", null);
		            getSession().setAttribute("role", null);
		    		if(isLicenseView(newView))
		    			return true;
		    		else
		    		{
		    			// The nested navigateTo passes through this listener again and is allowed
		    			// because it targets LicenseView; returning false cancels the original
		    			// request. For example, a logged-in user asking for "" with an invalid
		    			// license ends up on license-validation with an empty session.
		    			getNavigator().navigateTo("license-validation");
		    			return false;
		    		}
		    	}

		        if (!isLoggedIn) {
		           
		            if(isLoginView(newView))
		            	return true;
		            else {
		                getNavigator().navigateTo("login");
		                return false;
		            }
		            
		        } else{
		        	// Logged-in users may only see MainPage: a request for login or
		        	// license-validation is redirected to "".
		        	if (!isMainView(newView)) {
		               
		        		getNavigator().navigateTo("");
		                return false;

		            }
		        }
		        return true;
		    }

		    @Override
		    public void afterViewChange(ViewChangeEvent event) {
		    }
		});
    }

    private boolean isLoginView(View view) {
        return view instanceof LoginView;
    }
    
    private boolean isMainView(View view) {
        return view instanceof MainPage;
    }
    
    private boolean isLicenseView(View view) {
        return view instanceof LicenseView;
    }
    
    private boolean licenseValid()
    {
    	RmiConnection rService = RmiConnection.getInstance();
    	
    	boolean licenseValid = false;
		try {
			// A RemoteException counts as an invalid license, so losing the server connection
			// locks every session onto the license view.
			licenseValid = rService.isLicenseValid();
		} catch (RemoteException e) {
			licenseValid = false;
			logger.error("", e);
		}
		
		return licenseValid;
    }

    @Override
    public void detach() {
        RmiEventBroadcaster.unregister(this);
        super.detach();
    }
    
    @Override
    public void receiveBroadcast(final Object event) {
    	// Skips scheduling work when the main page was never created.
    	if(myPage == null)
    		return;
    	
        // The broadcaster calls this from its own thread; access() runs the update while holding
        // this session's lock.
        getUI().access(new Runnable() {
            @Override
            public void run() {
            	if(myPage != null)
            		myPage.handleServerEvent(event);
            }
        });
    }

}

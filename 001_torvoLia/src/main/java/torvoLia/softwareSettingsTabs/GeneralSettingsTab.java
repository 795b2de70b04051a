/*
 * Assembles the General tab of the software settings window: the general settings column on the
 * left, the database settings column on the right, and OK and Cancel buttons underneath. OK asks
 * the general column to save and closes the window only if that succeeds; a remote or SQL failure
 * shows an error and leaves the window open, while Cancel closes it without saving. The tab keeps
 * the current resource bundle. When the general column reports a language change through
 * refreshLanguage, the tab passes the new bundle on to the window and the database column and
 * relabels its buttons. Button listeners are attached in the constructor after buildMainLayout,
 * because that is where the buttons are created.
 */
package torvoLia.softwareSettingsTabs;

import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import connect.RmiConnection;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ResourceBundle;

import torvoLia.SoftwareSettingsWindow;

import org.apache.log4j.Logger;

import ui.view.MainPage;

public class GeneralSettingsTab extends VerticalLayout {
	private static final Logger logger = Logger.getLogger(GeneralSettingsTab.class);
	private ResourceBundle bundle;
	private SoftwareSettingsWindow parent;
	private MainPage mainPage;
	
	private VerticalLayout mainLayout;
	private VerticalLayout fieldLayout;
	
	private HorizontalLayout buttonLayout;
	private GeneralSettingsLayout generalSettingsLayout;
	private DatabaseSettingsLayout databaseSettingsLayout;
	private VerticalLayout generalSettingsTabLayout;
	private VerticalLayout controllersTabLayout;
	private VerticalLayout databaseSettingsTabLayout;
	private Button btCancel;
	private Button btSave;
	
	public GeneralSettingsTab(ResourceBundle bundle, SoftwareSettingsWindow parent, MainPage mainPage) {
		this.bundle = bundle;
		this.parent = parent;
		this.mainPage = mainPage;
		
		setWidth(100.0f, Unit.PERCENTAGE);
		setHeight(100.0f, Unit.PERCENTAGE);
		setMargin(false);
		setSpacing(true);

		buildMainLayout();
		setInitialValues();
		
		btSave.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
				try {
					generalSettingsLayout.saveData();
					// Closing runs only after saveData returns, so a failed save skips it and the
					// user's choices stay on screen.
					parent.close();
				} catch (RemoteException e) {
					// The bundle is read through GeneralSettingsTab.this so the message uses the
					// field that refreshLanguage updates, not the constructor parameter of the
					// same name, which still holds the first language.
					Notification.show(GeneralSettingsTab.this.bundle.getString("Common.serverError") + ". " + GeneralSettingsTab.this.bundle.getString("Common.cannotUpdate"), Notification.Type.ERROR_MESSAGE);
					logger.error("", e);
				} catch (SQLException e) {
					Notification.show(GeneralSettingsTab.this.bundle.getString("Common.serverError") + ". " + GeneralSettingsTab.this.bundle.getString("Common.cannotUpdate"), Notification.Type.ERROR_MESSAGE);
					logger.error("", e);
				}
            }
        });

        btCancel.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
				parent.close();
            }
        });

	}
	
	/**
	 * Negates the remote flag; a RemoteException goes to the caller instead of being handled here.
	 */
	private boolean entityManagerFactoryNotYetCreated() throws RemoteException {
		RmiConnection rService = RmiConnection.getInstance();
		return !rService.entityManagerFactoryCreated();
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
		fieldLayout.setMargin(new MarginInfo(true, true, false, true));
		fieldLayout.setSpacing(true);
		
		HorizontalLayout generalSettings = new HorizontalLayout();
		generalSettings.setImmediate(false);
		generalSettings.setWidth(100, Unit.PERCENTAGE);
		generalSettings.setHeight("-1px");
		generalSettings.setMargin(false);
		generalSettings.setSpacing(true);

		// Passing this lets the general column call refreshLanguage when the user picks a
		// language. That call touches btSave and btCancel, which only buildButtonLayout below
		// creates, but it comes from a value-change listener and so fires after construction.
		generalSettingsLayout = new GeneralSettingsLayout(bundle, this, mainPage);

		generalSettingsTabLayout = new VerticalLayout();
		generalSettingsTabLayout.addComponent(generalSettingsLayout);
		generalSettingsTabLayout.setComponentAlignment(generalSettingsLayout, Alignment.MIDDLE_LEFT);
		generalSettingsTabLayout.setWidth(100.0f, Unit.PERCENTAGE);
		
		databaseSettingsLayout = new DatabaseSettingsLayout(bundle, parent);
		
		databaseSettingsTabLayout = new VerticalLayout();
		databaseSettingsTabLayout.addComponent(databaseSettingsLayout);
		// Both columns sit in one horizontal row, the general column aligned left and the database
		// column aligned right within its cell.
		databaseSettingsTabLayout.setComponentAlignment(databaseSettingsLayout, Alignment.MIDDLE_RIGHT);
		databaseSettingsTabLayout.setWidth(100.0f, Unit.PERCENTAGE);
		
		generalSettings.addComponent(generalSettingsTabLayout);
		generalSettings.addComponent(databaseSettingsTabLayout);

		fieldLayout.addComponent(generalSettings);
		fieldLayout.setComponentAlignment(generalSettings, Alignment.TOP_CENTER);
		// This repeats the size the constructor already set, so the tab still fills its container.
		this.setWidth(100.0f, Unit.PERCENTAGE);
		this.setHeight(100.0f, Unit.PERCENTAGE);	
		
		mainLayout.addComponent(fieldLayout);
		mainLayout.setComponentAlignment(fieldLayout, Alignment.TOP_CENTER);
		
		buttonLayout = buildButtonLayout();
		mainLayout.addComponent(buttonLayout);
		mainLayout.setComponentAlignment(buttonLayout, Alignment.TOP_CENTER);
		
		addComponent(mainLayout);
		this.setComponentAlignment(mainLayout, Alignment.MIDDLE_CENTER);

	}
	
	/**
	 * The new layout is stored in the field and also returned, and the caller assigns the same
	 * object again. Both buttons are 100px wide in a 300px row, with OK pinned left and Cancel
	 * right in their cells.
	 */
	private HorizontalLayout buildButtonLayout() {
		buttonLayout = new HorizontalLayout();
		buttonLayout.setImmediate(false);
		buttonLayout.setWidth(300, Unit.PIXELS);
		buttonLayout.setHeight("-1px");
		buttonLayout.setMargin(new MarginInfo(true, false, true, false));
		buttonLayout.setSpacing(true);

		btSave = new Button();
		btSave.setCaption(bundle.getString("Common.ok"));
		btSave.setImmediate(true);
		btSave.setWidth(100, Unit.PIXELS);
		btSave.setHeight("-1px");
		buttonLayout.addComponent(btSave);
		buttonLayout.setComponentAlignment(btSave, Alignment.TOP_LEFT);
		
		btCancel = new Button();
		btCancel.setCaption(bundle.getString("Common.cancel"));
		btCancel.setImmediate(true);
		btCancel.setWidth(100, Unit.PIXELS);
		btCancel.setHeight("-1px");
		buttonLayout.addComponent(btCancel);
		buttonLayout.setComponentAlignment(btCancel, Alignment.TOP_RIGHT);

		return buttonLayout;
	}
	
	/**
	 * The returned flag is not kept. A RemoteException is logged and shown as a load error, and
	 * construction continues.
	 */
	private void setInitialValues() {
		RmiConnection rService = RmiConnection.getInstance();
		try {
			rService.entityManagerFactoryCreated();
		} catch (RemoteException e) {
			logger.error("", e);
			Notification.show(bundle.getString("Common.errorLoadingData"), Notification.Type.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Keeps the passed bundle for later messages. Refreshes the window, then the database layout,
	 * then the buttons.
	 */
	public void refreshLanguage(ResourceBundle bundle) {
		this.bundle = bundle;
		// The general column is not refreshed here, because its changeLanguage relabels it after
		// this method returns.
		parent.refreshLanguage(bundle);
		this.databaseSettingsLayout.refreshLanguage(bundle);
		
		btSave.setCaption(bundle.getString("Common.ok"));
		btCancel.setCaption(bundle.getString("Common.cancel"));
	}
		
}

/*
 * Builds a settings tab that shows the controllers table above a single Add button. The
 * constructor builds the layout, registers the table with the main page, and then wires the Add
 * button. The Add button opens a window, and that window's own add button refreshes this table and
 * asks the main page to refresh its controllers tables. The other public methods refresh the
 * table, unregister it from the main page, or switch the caption language.
 */
package torvoLia.softwareSettingsTabs;

import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.rmi.RemoteException;
import java.util.ResourceBundle;

import torvoLia.AddControllerWindow;
import torvoLia.SoftwareSettingsWindow;

import org.apache.log4j.Logger;

import table.ControllersTable;

import ui.view.MainPage;

/**
 * Záložka s tabuľkou ovládačov v okne nastavení softvéru
 * 
 */
@SuppressWarnings("serial")
public class ControllersTab extends VerticalLayout {
	
	/**
	 * Used only to log a RemoteException thrown while loading the initial values in the
	 * constructor.
	 */
	private static final Logger logger = Logger.getLogger(ControllersTab.class);
	
	private ResourceBundle bundle;
	private SoftwareSettingsWindow parent;
	private MainPage mainPage;
	
	/*
	 * Layouty
	 */
	private VerticalLayout mainLayout;
	private VerticalLayout fieldLayout;
	private HorizontalLayout buttonLayout;
	private Button btCancel;
	private Button btSave;
	private Button btAdd;
	/**
	 * Stays null until buildMainLayout creates it, which is why refreshControllersTable checks for
	 * null.
	 */
	private ControllersTable tbControllers = null;
	
	
	/**
	 * Záložka s tabuľkou ovládačov
	 * @param bundle - výber aktuálneho jazyka
	 */
	public ControllersTab(final ResourceBundle bundle, SoftwareSettingsWindow parent, MainPage mainPage){
		
		this.bundle = bundle;
		this.parent = parent;
		this.mainPage = mainPage;
		
		setWidth(100f, Unit.PERCENTAGE);
		setHeight(null);
		setMargin(false);
		setSpacing(true);
		
		// Must run before the click listener is attached below, because it creates btAdd;
		// attaching first would dereference a null button.
		buildMainLayout();
	    
		// A loading failure is logged and shown as an error notification, but the tab is still
		// built and shown.
		try {
			
			setInitialValues();
			
		} catch (RemoteException e) {
			
			logger.error("", e);
			Notification.show(bundle.getString("Common.errorLoadingData"), Notification.Type.ERROR_MESSAGE);
		}
		
	    addComponent(mainLayout);
	    setComponentAlignment(mainLayout, Alignment.MIDDLE_CENTER);
	    
	    btAdd.addClickListener(new Button.ClickListener() {

			@Override
			public void buttonClick(Button.ClickEvent event) {
				
				AddControllerWindow addControllerWindow = new AddControllerWindow(bundle);
				UI.getCurrent().addWindow(addControllerWindow);
				
				// Each click on this tab's Add button creates a new window with its own listener.
				// After that window's add button is clicked, both this table and the main page's
				// controllers tables are refreshed.
				addControllerWindow.btAdd.addClickListener(new Button.ClickListener() {

					@Override
					public void buttonClick(Button.ClickEvent event) {
						
						tbControllers.refresh();
						mainPage.refreshControllersTables();
					}
				});
			
			}
		});
	}
	
	/**
	 * Hlavné layoutové rozloženie záložky
	 * @return hlavné layoutové rozloženie
	 */
	private VerticalLayout buildMainLayout() {
		
		// common part: create layout
		mainLayout = new VerticalLayout();
		mainLayout.setImmediate(false);
		mainLayout.setWidth(100.0f, Unit.PERCENTAGE);
		// In Vaadin a size of -1px means undefined, so the layout's height follows its content.
		mainLayout.setHeight("-1px");
		mainLayout.setMargin(true);
		mainLayout.setSpacing(true);

		// field layout
		fieldLayout = new VerticalLayout();
		fieldLayout.setImmediate(false);
		fieldLayout.setWidth(100.0f, Unit.PERCENTAGE);
		fieldLayout.setHeight("-1px");
		fieldLayout.setMargin(false);
		fieldLayout.setSpacing(true);
		
		tbControllers = new ControllersTable(bundle, mainPage);
		tbControllers.addStyleName("ac-table");
		tbControllers.setImmediate(false);
		tbControllers.setWidth("100.0%");
		tbControllers.setHeight(400f, Unit.PIXELS);
		fieldLayout.addComponent(tbControllers);
		fieldLayout.setExpandRatio(tbControllers, 1.0f);
		fieldLayout.setComponentAlignment(tbControllers, Alignment.MIDDLE_CENTER);
		// Registers the table with the main page so it can be refreshed from elsewhere;
		// removeControllersTabFromTabList undoes this registration.
		mainPage.addControllersTableToList(tbControllers);
		
		setWidth(100f, Unit.PERCENTAGE);
		setHeight("-1px");
		
		mainLayout.addComponent(fieldLayout);
		mainLayout.setComponentAlignment(fieldLayout, Alignment.TOP_CENTER);
		
		// buttons bar
		buttonLayout = buildButtonLayout();
		mainLayout.addComponent(buttonLayout);
		mainLayout.setComponentAlignment(buttonLayout, Alignment.TOP_LEFT);
		
		return mainLayout;
	}
	
	/**
	 * Tlačidlá
	 */
	private HorizontalLayout buildButtonLayout() {

		buttonLayout = new HorizontalLayout();
		buttonLayout.setImmediate(false);
		buttonLayout.setWidth("-1px");
		buttonLayout.setHeight("-1px");
		// The margin is on the top side only, which separates the button bar from the table above
		// it.
		buttonLayout.setMargin(new MarginInfo(true, false, false, false));

		// tlačidlo pridať
		btAdd = new Button();
		btAdd.setCaption(bundle.getString("MainPage.btAdd.caption"));
		btAdd.setImmediate(true);
		btAdd.setWidth("100px");
		btAdd.setHeight("-1px");
		buttonLayout.addComponent(btAdd);
		buttonLayout.setComponentAlignment(btAdd, Alignment.MIDDLE_LEFT);

		return buttonLayout;
	}
	
	
	private void setInitialValues() throws RemoteException {
	}

	/**
	 * The guard covers calls made before buildMainLayout has created the table.
	 */
	public void refreshControllersTable() {
		
		if (tbControllers != null)
			tbControllers.refresh();
	}
	
	public void removeControllersTabFromTabList() {
		
		mainPage.removeControllersTableFromList(tbControllers);
	}
	
	/**
	 * Only the Add button's caption is re-read here; the stored bundle is replaced so that later
	 * lookups in this class use the new language.
	 */
	public void refreshLanguage(ResourceBundle bundle) {
		
		this.bundle = bundle;
		btAdd.setCaption(this.bundle.getString("MainPage.btAdd.caption"));
	}
}

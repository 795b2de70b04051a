/*
 * Builds a modal, fixed-size settings window around a tab sheet with a general settings tab first
 * and a controllers tab second. Each tab component sits inside its own full-size vertical layout.
 * The constructor stores the bundle and main page before building anything, because every tab and
 * caption reads them. The wrapping layouts are kept as fields for two reasons: refreshLanguage can
 * find each tab again by its component, and the controllers tab can be swapped inside its layout
 * without touching the tab sheet.
 */
package torvoLia;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ResourceBundle;

import torvoLia.softwareSettingsTabs.ControllersTab;
import torvoLia.softwareSettingsTabs.GeneralSettingsTab;

import org.apache.log4j.Logger;

import ui.view.MainPage;

public class SoftwareSettingsWindow extends Window {  
    
    private static final Logger logger = Logger.getLogger(SoftwareSettingsWindow.class);
    
    private MainPage mainPage;
    
    private VerticalLayout mainLayout;
    private VerticalLayout fieldLayout;
    
    private TabSheet tabSheet;    
    
    private ControllersTab controllersTab;
    private VerticalLayout generalSettingsTabLayout;
    private VerticalLayout controllersTabLayout;
    
    private ResourceBundle bundle;
	
    public SoftwareSettingsWindow (ResourceBundle bundle, MainPage mainPage) {
        
        // The super call must come first, so the caption is read from the parameter before the
        // field is assigned.
        super(bundle.getString("SoftwareSettings.caption"));
        this.bundle = bundle;
        this.mainPage = mainPage;
        
        center();
        setModal(true);
        setResizable(false);
        
        // buildMainLayout fills the mainLayout field as a side effect, and setContent then uses
        // that field.
        buildMainLayout();
        setContent(mainLayout);
    }
    
    //------- Main Layout --------------------------------------------------------------------------------------------------------------------------------------
    private VerticalLayout buildMainLayout() {

        mainLayout = new VerticalLayout();
        mainLayout.setImmediate(false);
        mainLayout.setWidth(100.0f, Unit.PERCENTAGE);
        // A height of "-1px" means undefined, so the layout grows to fit the tab sheet instead of
        // filling the window.
        mainLayout.setHeight("-1px");
        mainLayout.setMargin(true);
        mainLayout.setSpacing(true);
        
        fieldLayout = new VerticalLayout();
        fieldLayout.setImmediate(false);
        fieldLayout.setWidth(100.0f, Unit.PERCENTAGE);
        fieldLayout.setHeight("-1px");
        fieldLayout.setMargin(false);
        fieldLayout.setSpacing(true);
        
        // The window gets a fixed 1000 pixel width and an undefined height, so its height follows
        // the content.
        setWidth(1000.0f, Unit.PIXELS);  
        setHeight("-1px");
       
        buildTabSheet();       
        fieldLayout.addComponent(tabSheet);
        fieldLayout.setComponentAlignment(tabSheet, Alignment.TOP_CENTER);
        
        mainLayout.addComponent(fieldLayout);
        mainLayout.setComponentAlignment(fieldLayout, Alignment.TOP_CENTER);
        
        return mainLayout;
        
    } 
    
    //------- TabSheet --------------------------------------------------------------
    private void buildTabSheet() {
        
        tabSheet = new TabSheet();
        tabSheet.setWidth(100.0f, Unit.PERCENTAGE);
        tabSheet.addStyleName("ac-custom-tabsheet");
        
        // Tabs appear in the order they are added, so the general settings tab comes first and is
        // selected when the window opens.
        addDatabaseSettingsToTabSheet();
        addControllersTabToTabSheet();
        
    }

    private void addControllersTabToTabSheet() {

        // The reference is kept in a field because refreshControllersTable and
        // removeControllersTabFromTabList forward to it.
        controllersTab = new ControllersTab (bundle, this, mainPage);
        
        controllersTabLayout = new VerticalLayout();
        controllersTabLayout.setHeight(100.0f, Unit.PERCENTAGE);
        controllersTabLayout.setWidth(100.0f, Unit.PERCENTAGE);
        controllersTabLayout.addComponent(controllersTab);
        controllersTabLayout.setComponentAlignment(controllersTab, Alignment.MIDDLE_CENTER);
        
        tabSheet.addTab(controllersTabLayout, bundle.getString("SoftwareSettings.controllers.caption"));
        
    }    
    
    private void addDatabaseSettingsToTabSheet() {
        
        GeneralSettingsTab generalSettings = new GeneralSettingsTab (bundle, this, mainPage);
        
        generalSettingsTabLayout = new VerticalLayout();
        generalSettingsTabLayout.setHeight(100.0f, Unit.PERCENTAGE);
        generalSettingsTabLayout.setWidth(100.0f, Unit.PERCENTAGE);
        generalSettingsTabLayout.addComponent(generalSettings);
        generalSettingsTabLayout.setComponentAlignment(generalSettings, Alignment.MIDDLE_CENTER);
        
        tabSheet.addTab(generalSettingsTabLayout, bundle.getString("GeneralSettings.caption"));  
        
    }

    public void refreshControllersTable() {
        if (controllersTab != null) {
            controllersTab.refreshControllersTable();
        }
    }
    
    public void removeControllersTabFromTabList() {
        controllersTab.removeControllersTabFromTabList();
    }
    
    public void refreshLanguage(ResourceBundle bundle) {
        
        this.bundle = bundle;
        
        setCaption(bundle.getString("SoftwareSettings.caption"));
        
        // getTab finds a tab by the layout that was passed to addTab, which is why those layouts
        // are stored in fields.
        TabSheet.Tab generalSettingsTab = tabSheet.getTab(generalSettingsTabLayout);
        generalSettingsTab.setCaption(bundle.getString("GeneralSettings.caption"));
        
        // This local variable shadows the controllersTab field; the field itself is replaced in
        // recreateControllersTab.
        TabSheet.Tab controllersTab = tabSheet.getTab(controllersTabLayout);
        controllersTab.setCaption(bundle.getString("SoftwareSettings.controllers.caption"));
        // Only the controllers tab content is rebuilt with the new bundle; the general settings
        // tab keeps its component and gets just a new caption.
        recreateControllersTab();

        
    }

    private void recreateControllersTab() {
        
        // The new instance replaces the field, so later refresh calls reach the rebuilt tab. The
        // old one is removed from the wrapping layout, and the tab sheet entry and its caption
        // stay in place.
        controllersTab = new ControllersTab (bundle, this, mainPage);
        
        controllersTabLayout.removeAllComponents();
        controllersTabLayout.addComponent(controllersTab);
        controllersTabLayout.setComponentAlignment(controllersTab, Alignment.MIDDLE_CENTER);
        
    }
    
}

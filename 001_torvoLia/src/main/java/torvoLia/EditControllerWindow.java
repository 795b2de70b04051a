/*
 * Shows a modal dialog for editing an existing controller's name, IP address, port and virtual
 * port. The four fields are bound to ObjectProperty values seeded from the constructor arguments;
 * the IP and port fields get validators, and both port fields get a plain integer converter.
 * During construction the dialog asks the remote RmiConnection service whether the database is
 * reachable and whether the controller exists in the desktop application's database. The name
 * field is enabled only when the controller does exist there. On OK, the fields are validated, a
 * ControllerInfo is built from the properties, the controller is optionally renamed, and then it
 * is saved remotely; errors appear as notifications and leave the window open.
 */
package torvoLia;

import com.vaadin.data.util.ObjectProperty;
import com.vaadin.data.util.converter.StringToIntegerConverter;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import connect.RmiConnection;

import dataType.ControllerInfo;

import exception.DuplicateControllerException;
import exception.VirtualPortDuplicateException;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import validation.IpValidator;
import validation.PortValidator;

public class EditControllerWindow extends Window {

    /**
     - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    Fields
     - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
    private static final Logger logger = Logger.getLogger(EditControllerWindow.class);
    /**
     VerticalLayout mainLayout;
     */
    private VerticalLayout mainLayout;
    /**
     HorizontalLayout buttonLayout;
     */
    private HorizontalLayout buttonLayout;

    /**
     Button btCancel;
     */
    private Button btCancel;
    /**
     Button btSave;
     */
    private Button btSave;
    /**
     TextField tfName;
     */
    private TextField tfName;
    /**
     TextField tfPortV;
     */
    private TextField tfPortV;
    /**
     TextField tfPort;
     */
    private TextField tfPort;
    /**
     TextField tfIp;
     */
    private TextField tfIp;

    /**
     * getData reads the edited values from these properties rather than from the text fields, so
     * every field must stay bound to its property.
     */
    private ObjectProperty<String> nameProperty = null;
    private ObjectProperty<String> ipProperty = null;
    private ObjectProperty<Integer> portProperty = null;
    private ObjectProperty<Integer> portVProperty = null;

    /**
     * This id is not shown in any field; getData copies it unchanged into the ControllerInfo it
     * builds.
     */
    int id = 0;
    private ResourceBundle bundle;

    /**
    -----------------------------------------------------------------------------
    Constructors
    -----------------------------------------------------------------------------
    */
    public EditControllerWindow(int id, String name, String ip, int port, int portV, ResourceBundle bundle) {
        this.id = id;
        this.bundle = bundle;

        setModal(true);
        setResizable(false);

        // Build Main layout
        ipProperty = new ObjectProperty<>(ip);
        nameProperty = new ObjectProperty<>(name);
        portProperty = new ObjectProperty<>(port);
        portVProperty = new ObjectProperty<>(portV);
        center();
        // buildMainLayout creates every field and button, so it must precede the validator,
        // converter and listener setup that follows.
        buildMainLayout();
        setContent(mainLayout);

        tfIp.addValidator(new IpValidator(bundle));
        tfIp.setImmediate(true);
        tfIp.setPropertyDataSource(ipProperty);
        tfName.setImmediate(true);
        tfName.setPropertyDataSource(nameProperty);
        tfPort.setPropertyDataSource(portProperty);

        // Grouping is turned off so that a port such as 8080 is shown and parsed as "8080",
        // without the locale's grouping separator. The same converter instance is shared by both
        // port fields.
        StringToIntegerConverter plainIntegerConverter = new StringToIntegerConverter() {
            @Override
            protected NumberFormat getFormat(Locale locale) {
                NumberFormat format = super.getFormat(locale);
                format.setGroupingUsed(false);
                return format;
            }
        };

        tfPort.setConverter(plainIntegerConverter);
        // Text that cannot be parsed as an integer shows this bundle message instead of the
        // converter's default error.
        tfPort.setConversionError(bundle.getString("Validation.invalidPort"));

        tfPort.addValidator(new PortValidator(bundle));
        tfPort.setImmediate(true);
        tfPort.setLocale(new Locale("ru", "RU"));
        // A null port value is displayed as an empty field.
        tfPort.setNullRepresentation("");
        tfPortV.setPropertyDataSource(portVProperty);

        tfPortV.setConverter(plainIntegerConverter);
        tfPortV.setConversionError(bundle.getString("Validation.invalidPort"));

        tfPortV.addValidator(new PortValidator(bundle));
        tfPortV.setImmediate(true);
        tfPortV.setLocale(new Locale("ru", "RU"));
        tfPortV.setNullRepresentation("");

        btCancel.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                close();
            }
        });

        setLang();

        // A failed remote call also counts as "not connected". This only raises a warning, and the
        // dialog still opens.
        if (!databaseConnected()) {
            Notification.show(bundle.getString("Common.databaseNotSpecified"), Notification.Type.WARNING_MESSAGE);
        }

        // The lookup uses the virtual port value. If the controller is absent, the name is locked
        // and focus moves to the IP field instead.
        if (controllerExistsInDesktopApplicationDB()) { // контроллер существует в БД десктопного приложения
            tfName.focus();
            tfName.selectAll();
        } else {
            tfName.setEnabled(false);

            tfIp.focus();
            tfIp.selectAll();
        }

    }//constructor

    /*
     * Проверяет, существует ли контроллер в БД десктопного приложения
     */
    private boolean controllerExistsInDesktopApplicationDB() {
        RmiConnection rService = RmiConnection.getInstance();
        try {
            // A RemoteException is treated as "not found", which disables editing of the name.
            return rService.controllerExistsInDesktopApplicationDB(portVProperty.getValue());
        } catch (RemoteException e) {
            return false;
        }
    }

    /*
     * Проверяет, есть ли соединение с БД десктопного приложения
     */
    private boolean databaseConnected() {
        RmiConnection rService = RmiConnection.getInstance();
        try {
            // Returns true only when the remote service reports that its entity manager factory
            // has been created.
            if (rService.entityManagerFactoryCreated())
                return true;
            else
                return false;
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * The fields are checked in the order IP, port, virtual port, and the first failure throws and
     * is turned into false. The name field is never validated.
     */
    public boolean validate() {
        try {
            tfIp.validate();
            tfPort.validate();
            tfPortV.validate();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public ControllerInfo getData() {
        ControllerInfo c = new ControllerInfo(ipProperty.getValue(), portProperty.getValue(), portVProperty.getValue());
        c.id = id;
        return c;
    }

    /**
     * Returns the raw field text, which may be null or blank; the save handler trims it before
     * use.
     */
    public String getControllerName() {
        return tfName.getValue();
    }

    public void setLang() {
        setCaption(bundle.getString("EditWindow.caption"));
    }

    private VerticalLayout buildMainLayout() {
        // common part: create layout
        mainLayout = new VerticalLayout();
        mainLayout.setWidth(100, Unit.PERCENTAGE);
        mainLayout.setHeight("-1px");
        mainLayout.setMargin(true);
        mainLayout.setSpacing(true);

        // top-level component properties
        setWidth("300px");
        setHeight("-1px");

        // tfName
        tfName = new TextField();
        // The caption reuses the employee list table's name key from the bundle.
        tfName.setCaption(bundle.getString("EmployeeListWindow.table.name") + ":");
        tfName.setWidth(100, Unit.PERCENTAGE);
        tfName.setHeight("-1px");
        mainLayout.addComponent(tfName);
        mainLayout.setComponentAlignment(tfName, Alignment.TOP_CENTER);

        // tfIp
        tfIp = new TextField();
        tfIp.setCaption(bundle.getString("Common.IPAddress") + ":");
        tfIp.setWidth(100, Unit.PERCENTAGE);
        tfIp.setHeight("-1px");
        mainLayout.addComponent(tfIp);
        mainLayout.setComponentAlignment(tfIp, Alignment.TOP_CENTER);

        // tfPort
        tfPort = new TextField();
        tfPort.setCaption(bundle.getString("Common.ControllerPort") + ":");
        tfPort.setWidth(100, Unit.PERCENTAGE);
        tfPort.setHeight("-1px");
        mainLayout.addComponent(tfPort);
        mainLayout.setComponentAlignment(tfPort, Alignment.TOP_CENTER);

        // tfPortV
        tfPortV = new TextField();
        tfPortV.setCaption(bundle.getString("EditWindow.tfPortV.caption") + ":");
        tfPortV.setWidth(100, Unit.PERCENTAGE);
        tfPortV.setHeight("-1px");
        mainLayout.addComponent(tfPortV);
        mainLayout.setComponentAlignment(tfPortV, Alignment.TOP_CENTER);


        // buttonLayout
        buttonLayout = buildButtonLayout();
        mainLayout.addComponent(buttonLayout);
        mainLayout.setComponentAlignment(buttonLayout, Alignment.TOP_CENTER);

        return mainLayout;
    }

    private HorizontalLayout buildButtonLayout() {
        // common part: create layout
        buttonLayout = new HorizontalLayout();
        buttonLayout.setImmediate(false);
        buttonLayout.setWidth(100, Unit.PERCENTAGE);
        buttonLayout.setHeight("-1px");
        // Only a top margin is set, which separates the buttons from the last text field.
        buttonLayout.setMargin(new MarginInfo(true, false, false, false));

        // btSave
        btSave = new Button();
        btSave.setCaption(bundle.getString("Common.ok"));
        btSave.setImmediate(true);
        btSave.setWidth(100, Unit.PIXELS);
        btSave.setHeight("-1px");
        buttonLayout.addComponent(btSave);
        buttonLayout.setComponentAlignment(btSave, Alignment.TOP_LEFT);

        // btCancel
        btCancel = new Button();
        btCancel.setCaption(bundle.getString("Common.cancel"));
        btCancel.setImmediate(true);
        btCancel.setWidth(100, Unit.PIXELS);
        btCancel.setHeight("-1px");
        buttonLayout.addComponent(btCancel);
        buttonLayout.setComponentAlignment(btCancel, Alignment.TOP_RIGHT);

        btSave.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Invalid input stops the handler before any remote call is made, and the window
                // stays open.
                if (!validate()) {
                    Notification.show("Invalid data", Notification.Type.WARNING_MESSAGE);
                    return;
                }

                try {
                    RmiConnection rService = RmiConnection.getInstance();
                    ControllerInfo controller = getData();
                    String newControllerName = getControllerName();

                    // A null name becomes an empty string so that trim cannot throw. A name of
                    // only spaces, such as "  ", trims to "" and skips the rename.
                    if (newControllerName == null) {
                        newControllerName = "";
                    }

                    newControllerName = newControllerName.trim();

                    if (!newControllerName.equals("")) {
                        // The rename runs before editController. If the rename throws, the edit is
                        // not attempted.
                        rService.changeControllerName(controller, newControllerName);
                    }

                    rService.editController(controller);
                    // The window is reached here and closed only when both remote calls succeed;
                    // any caught exception leaves it open for correction.
                    close();

                } catch (RemoteException | SQLException e) {
                    // Remote and SQL failures share a single "server error, cannot update"
                    // message.
                    Notification.show(bundle.getString("Common.serverError") + ". " + bundle.getString("Common.cannotUpdate"), Notification.Type.ERROR_MESSAGE);
                } catch (DuplicateControllerException e) {
                    // Duplicate controllers and duplicate virtual ports each get their own
                    // warning, reusing the add-controller window's bundle keys.
                    Notification.show(bundle.getString("AddControllerWindow.duplicateController"), Notification.Type.WARNING_MESSAGE);
                } catch (VirtualPortDuplicateException e) {
                    Notification.show(bundle.getString("AddControllerWindow.virtualPortDuplicate"), Notification.Type.WARNING_MESSAGE);
                }
            }
        });

        return buttonLayout;
    }

}

/*
 * Shows every controller fetched over RMI as a table row with name, address, ports, a status icon
 * and the connected count, plus generated edit and delete buttons for each row. Column ids are
 * localized bundle strings, so initString must run before any container or column call, and
 * refreshLanguage rebuilds them. Each refresh builds a fresh container and swaps it in, and a
 * failed fetch leaves the old rows in place. Deleting a row calls the server, then reloads this
 * table and asks the main page to refresh its controller tables.
 */
package table;

import com.vaadin.data.util.IndexedContainer;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Table;
import com.vaadin.ui.UI;

import connect.RmiConnection;

import dataType.ControllerInfo;

import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.Vector;

import torvoLia.ConfirmWindow;
import torvoLia.EditControllerWindow;

import org.apache.log4j.Logger;

import ui.view.MainPage;

public class ControllersTable extends Table implements Refreshable {


    protected static final Logger logger = Logger.getLogger(ControllersTable.class);

    /**
     * Page that owns this table. It is asked to refresh its controller tables after a delete and
     * at the end of setup, so it must be non-null.
     */
    private MainPage mainPage;

    /**
     * Localized text used both as the container property id and as the column header. If two keys
     * translate to the same text, the ids collide. ID is filled in and read by the buttons but
     * never made visible.
     */
    private String ID;
    private String NAME;
    private String IP;
    private String PORT;
    private String PORTV;
    private String STATUS;
    private String ACMCONNECTED;

    /**
     * Ids of the two generated button columns, also localized, which get no header text.
     */
    private String BUTTON_DELETE;
    private String BUTTON_EDIT;

    /**
     * Notification shown after a successful delete.
     */
    private String M_CONTROLLER_REMOVED;

    /**
     * Data property ids in container order. The button ids stay out because those cells come from
     * generators, not from the container.
     */
    private String[] fieldNames;

    /**
     * Last result of refreshDataInContainer. It becomes null after a failed fetch, while the table
     * keeps showing its previous data source.
     */
    private IndexedContainer controllerContainer = null;

    /**
     * The button listeners read this again at click time, so their dialogs and errors use whatever
     * bundle refreshLanguage last set.
     */
    private ResourceBundle bundle;


    /**
     * Order matters: initString needs the bundle, and initControllerTable needs the column ids
     * that initString sets.
     */
    public ControllersTable(ResourceBundle bundle, MainPage mainPage) {
        this.bundle = bundle;
        this.mainPage = mainPage;
        addStyleName("ac-table");
        initString();
        initControllerTable();
    }

    /**
     * ResourceBundle.getString throws MissingResourceException for an absent key, which fails
     * construction or a language switch.
     */
    private void initString() {
        ID = bundle.getString("TableControllers.ID");
        NAME = bundle.getString("EmployeeListWindow.table.name");
        IP = bundle.getString("Common.IPAddress");
        PORT = bundle.getString("Common.ControllerPort");
        PORTV = bundle.getString("TableControllers.PORTV");
        STATUS = bundle.getString("TableControllers.STATUS");
        ACMCONNECTED = bundle.getString("TableControllers.ACMCONNECTED");

        BUTTON_DELETE = bundle.getString("TableControllers.BUTTON_DELETE");
        BUTTON_EDIT = bundle.getString("TableControllers.BUTTON_EDIT");

        M_CONTROLLER_REMOVED = bundle.getString("TableControllers.M_CONTROLLER_REMOVED");

        fieldNames = new String[]{ID, NAME, IP, PORT, PORTV, STATUS, ACMCONNECTED};
    }

    @Override
    public void refresh() {
        // Runs on every refresh, so it overrides the true that is set at the start of
        // initControllerTable.
        setColumnCollapsingAllowed(false);
        controllerContainer = refreshDataInContainer();
        // A failed fetch returns here, leaving the columns, the page length and the current data
        // source untouched.
        if(controllerContainer == null) {
            return;
        }

        for(String s: fieldNames) {
            addContainerProperty(s, String.class, null);
        }
        setContainerDataSource(controllerContainer);
        // Page length equals the row count, so every controller shows without scrolling; five
        // controllers give a length of 5.
        setPageLength(size());

        setSelectable(false);

        // The two button columns come last.
        setVisibleColumns(new Object[]{NAME, IP, PORT, PORTV, STATUS, ACMCONNECTED, BUTTON_EDIT, BUTTON_DELETE});
    }

    /**
     * Builds a new container on each call instead of editing the shown one, so the visible table
     * is swapped only once loading has finished. Returns null only when the server fetch fails.
     */
    private IndexedContainer refreshDataInContainer() {
        RmiConnection rService = RmiConnection.getInstance();

        IndexedContainer ic = new IndexedContainer();
        for (String p : fieldNames) {
            // STATUS is declared as Label first. The String add that follows finds the id already
            // present and does not replace it, so status cells hold StatusLabel components.
            if(p.equals(STATUS)) {
                ic.addContainerProperty(p, Label.class, "");
            }
            ic.addContainerProperty(p, String.class, "");
        }
        Vector<ControllerInfo> v = new Vector<>();
        try {
            v = rService.getAllControllersFromCoreWithNames();
        } catch (Exception e) {
            logger.error("", e);
            return null;
        }

        // An empty result yields an empty container, which still replaces the old rows.
        for (ControllerInfo c : v) {
            Object id = ic.addItem();

            // Errors are caught per row. The item stays in the container with any property not yet
            // set left at its empty-string default, and later rows still load.
            try {
                Label statusLabel = new StatusLabel(c.getConnectionStatus());

                // Numbers are stored as text. The button listeners parse ID, PORT and PORTV back
                // with Integer.parseInt, so these must stay decimal strings.
                ic.getContainerProperty(id, ID).setValue(Integer.toString(c.id));
                ic.getContainerProperty(id, NAME).setValue(c.name);
                ic.getContainerProperty(id, IP).setValue(c.ip);
                ic.getContainerProperty(id, PORT).setValue(Integer.toString(c.port));
                ic.getContainerProperty(id, PORTV).setValue(Integer.toString(c.portVirtual));
                ic.getContainerProperty(id, STATUS).setValue(statusLabel);
                ic.getContainerProperty(id, ACMCONNECTED).setValue(Integer.toString(c.numVConn));
            } catch (Exception e) {
                logger.error("", e);
            }
        }
        return ic;
    }

    /**
     * Generated columns must be registered before refresh. Its setVisibleColumns names BUTTON_EDIT
     * and BUTTON_DELETE, and Vaadin rejects ids that are neither container properties nor
     * generated columns.
     */
    private void initControllerTable() {
        setColumnCollapsingAllowed(true);

        // Each cell gets its own button whose listeners capture itemId, so a click acts on that
        // row's item.
        addGeneratedColumn(BUTTON_DELETE, new ColumnGenerator() {
            @Override
            public Object generateCell(final Table source, final Object itemId, Object columnId) {
                Button button = new Button();
                button.setStyleName("ac-button-custom");
                button.addStyleName("delete-button");
                button.addClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        // The dialog is only added to the UI. Nothing happens unless its yes
                        // button is clicked, since no listener is attached to the no button.
                        ConfirmWindow dialog = new ConfirmWindow(bundle.getString("TableControllers.DialogYesNoWindow.Name"), bundle.getString("TableControllers.deleteDialog.message"),
                                bundle.getString("TableControllers.DialogYesNoWindow.Yes"),
                                bundle.getString("TableControllers.DialogYesNoWindow.No"));
                        UI.getCurrent().addWindow(dialog);
                        dialog.btYes.addClickListener(new Button.ClickListener() {
                            @Override
                            public void buttonClick(Button.ClickEvent event) {
                                RmiConnection rService = RmiConnection.getInstance();
                                try {
                                    // The controller id comes from the hidden ID property of this
                                    // row; for example, "12" parses to 12.
                                    rService.removeController(Integer.parseInt(getItem(itemId).getItemProperty(ID).getValue().toString()));
                                    Notification.show(M_CONTROLLER_REMOVED);
                                } catch (Exception e) {
                                    logger.error("", e);
                                    Notification.show(
                                            bundle.getString("Common.serverError") + ". " +
                                            bundle.getString("Common.cannotRemoveController"),
                                            Notification.Type.ERROR_MESSAGE);
                                }
                                // Runs whether or not the removal succeeded, so the rows reflect
                                // the server's current list either way.
                                refresh();
                                mainPage.refreshControllersTables();
                            }
                        });
                    }
                });
                return button;
            }
        });

        addGeneratedColumn(BUTTON_EDIT, new ColumnGenerator() {
            @Override
            public Object generateCell(final Table source, final Object itemId, Object columnId) {
                Button button = new Button();
                button.setStyleName("ac-button-custom");
                button.addStyleName("settings-button");
                button.addClickListener(new Button.ClickListener() {
                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        // Values are read at click time from the row as last loaded. A row left
                        // with empty values by a failed load makes parseInt throw
                        // NumberFormatException below.
                        String name =       getItem(itemId).getItemProperty(NAME).getValue().toString();
                        String ip =         getItem(itemId).getItemProperty(IP).getValue().toString();
                        int id =            Integer.parseInt(getItem(itemId).getItemProperty(ID).getValue().toString());
                        int port =          Integer.parseInt(getItem(itemId).getItemProperty(PORT).getValue().toString());
                        int portV =         Integer.parseInt(getItem(itemId).getItemProperty(PORTV).getValue().toString());

                        EditControllerWindow window = new EditControllerWindow(id, name, ip, port, portV, bundle);
                        UI.getCurrent().addWindow(window);
                    }
                });
                return button;
            }
        });

        refresh();

        setColumnAlignment(BUTTON_EDIT, Table.Align.CENTER);
        setColumnAlignment(BUTTON_DELETE, Table.Align.CENTER);
        setColumnAlignment(STATUS, Table.Align.CENTER);
        setColumnWidth(BUTTON_EDIT, 60);
        setColumnWidth(BUTTON_DELETE, 60);
        // Explicit mode makes the headers come from those set below per column id, so they also
        // hold when the first load failed and the table has no data columns yet. The button
        // columns get none, so they have no titles.
        setColumnHeaderMode(Table.ColumnHeaderMode.EXPLICIT);
        for (String s : new String[] {NAME, IP, PORT, PORTV, STATUS, ACMCONNECTED}) {
            setColumnHeader(s, s);
        }
        // Called last, so the main page is refreshed with this table already fully set up.
        mainPage.refreshControllersTables();

    }


    /**
     * Adds the localized ids to the superclass check, so two tables stop being equal once one of
     * them switches language.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ControllersTable that = (ControllersTable) o;

        if (ID != null ? !ID.equals(that.ID) : that.ID != null) return false;
        if (NAME != null ? !NAME.equals(that.NAME) : that.NAME != null) return false;
        if (IP != null ? !IP.equals(that.IP) : that.IP != null) return false;
        if (PORT != null ? !PORT.equals(that.PORT) : that.PORT != null) return false;
        if (PORTV != null ? !PORTV.equals(that.PORTV) : that.PORTV != null) return false;
        if (STATUS != null ? !STATUS.equals(that.STATUS) : that.STATUS != null) return false;
        if (ACMCONNECTED != null ? !ACMCONNECTED.equals(that.ACMCONNECTED) : that.ACMCONNECTED != null) return false;
        if (BUTTON_DELETE != null ? !BUTTON_DELETE.equals(that.BUTTON_DELETE) : that.BUTTON_DELETE != null)
            return false;
        if (BUTTON_EDIT != null ? !BUTTON_EDIT.equals(that.BUTTON_EDIT) : that.BUTTON_EDIT != null) return false;
        if (M_CONTROLLER_REMOVED != null ? !M_CONTROLLER_REMOVED.equals(that.M_CONTROLLER_REMOVED) : that.M_CONTROLLER_REMOVED != null)
            return false;
        return Arrays.equals(fieldNames, that.fieldNames);

    }

    /**
     * Combines the same fields as equals. The value changes whenever refreshLanguage rebuilds the
     * strings, so a table should not sit in a hashed collection across a switch.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (ID != null ? ID.hashCode() : 0);
        result = 31 * result + (NAME != null ? NAME.hashCode() : 0);
        result = 31 * result + (IP != null ? IP.hashCode() : 0);
        result = 31 * result + (PORT != null ? PORT.hashCode() : 0);
        result = 31 * result + (PORTV != null ? PORTV.hashCode() : 0);
        result = 31 * result + (STATUS != null ? STATUS.hashCode() : 0);
        result = 31 * result + (ACMCONNECTED != null ? ACMCONNECTED.hashCode() : 0);
        result = 31 * result + (BUTTON_DELETE != null ? BUTTON_DELETE.hashCode() : 0);
        result = 31 * result + (BUTTON_EDIT != null ? BUTTON_EDIT.hashCode() : 0);
        result = 31 * result + (M_CONTROLLER_REMOVED != null ? M_CONTROLLER_REMOVED.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(fieldNames);
        return result;
    }


    /**
     * Column ids change with the language, so the strings are rebuilt before the container is
     * reloaded under the new ids. The button generators move to the new button ids, and the
     * headers are set for the new data column ids.
     */
    public void refreshLanguage(ResourceBundle bundle) {
        this.bundle = bundle;
        // Generators are found and removed under the old ids, so this must happen before
        // initString replaces them.
        ColumnGenerator delete = getColumnGenerator(BUTTON_DELETE);
        ColumnGenerator edit = getColumnGenerator(BUTTON_EDIT);
        removeGeneratedColumn(BUTTON_DELETE);
        removeGeneratedColumn(BUTTON_EDIT);
        initString();
        // The same generator objects are reused. Their listeners read the id fields at click time,
        // so they pick up the new ID and NAME.
        addGeneratedColumn(BUTTON_DELETE, delete);
        addGeneratedColumn(BUTTON_EDIT, edit);
        // Installs a container keyed by the new ids and sets the visible columns to them.
        refresh();
        // Header mode is already explicit from initControllerTable, so only the headers for the
        // new ids need setting.
        for (String s : new String[] {NAME, IP, PORT, PORTV, STATUS, ACMCONNECTED}) {
            setColumnHeader(s, s);
        }
    }
}

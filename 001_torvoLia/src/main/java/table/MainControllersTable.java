/*
 * Read-only variant of the controllers table: it fetches every controller over RMI and shows name,
 * address, ports, a status icon and the connected count, without buttons. Column ids are localized
 * bundle strings that initString sets before the first refresh. Each refresh builds a new
 * container and swaps it in, and a failed fetch keeps the rows already shown.
 */
package table;

import com.vaadin.data.util.IndexedContainer;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

import connect.RmiConnection;

import dataType.ControllerInfo;

import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MainControllersTable extends Table implements Refreshable {


    protected static final Logger logger = Logger.getLogger(MainControllersTable.class);

    /**
     * Localized text serving as both property id and header. ID exists as a property but is never
     * set here, so it keeps its empty-string default and is not shown.
     */
    private String ID;
    private String NAME;
    private String IP;
    private String PORT;
    private String PORTV;
    private String STATUS;
    private String ACMCONNECTED;

    private String[] fieldNames;

    /**
     * Becomes null after a failed fetch, while the table keeps its previous data source.
     */
    private IndexedContainer controllerContainer = null;

    private ResourceBundle bundle;


    /**
     * The bundle must be set before initString, whose ids initControllerTable then uses.
     */
    public MainControllersTable(ResourceBundle bundle) {
        this.bundle = bundle;
        addStyleName("ac-table");
        initString();
        initControllerTable();
    }

    private void initString() {
        ID = bundle.getString("TableControllers.ID");
        NAME = bundle.getString("EmployeeListWindow.table.name");
        IP = bundle.getString("Common.IPAddress");
        PORT = bundle.getString("Common.ControllerPort");
        PORTV = bundle.getString("TableControllers.PORTV");
        STATUS = bundle.getString("TableControllers.STATUS");
        ACMCONNECTED = bundle.getString("TableControllers.ACMCONNECTED");

        fieldNames = new String[]{ID, NAME, IP, PORT, PORTV, STATUS, ACMCONNECTED};
    }

    @Override
    public void refresh() {
        // Collapsing stays off for this table; no call here ever turns it on.
        setColumnCollapsingAllowed(false);
        controllerContainer = refreshDataInContainer();
        if(controllerContainer == null) {
            return;
        }

        for(String s: fieldNames) {
            addContainerProperty(s, String.class, null);
        }
        setContainerDataSource(controllerContainer);
        // One page line per controller, so all rows show without scrolling.
        setPageLength(size());

        setSelectable(false);

        // Only container properties are listed, so no generated columns need to exist before the
        // first refresh.
        setVisibleColumns(new Object[]{NAME, IP, PORT, PORTV, STATUS, ACMCONNECTED});
    }

    /**
     * Returns null only when the server fetch fails. An empty list gives an empty container that
     * still replaces the old rows.
     */
    private IndexedContainer refreshDataInContainer() {
        RmiConnection rService = RmiConnection.getInstance();

        IndexedContainer ic = new IndexedContainer();
        for (String p : fieldNames) {
            // The String add after the Label add finds STATUS already present and leaves it typed
            // as Label.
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

        for(ControllerInfo c: v) {
            Object id = ic.addItem();
            // Built outside the try, so an exception from StatusLabel leaves this method and
            // refresh instead of being logged per row.
            Label statusLabel = new StatusLabel(c.getConnectionStatus());
            // Property errors are logged per row. The item stays with any unset properties at
            // their empty-string default.
            try {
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

    private void initControllerTable() {
        refresh();

        setColumnAlignment(STATUS, Table.Align.CENTER);
        // Fixed width for the status icon column. Headers are set per column id, so they also hold
        // when the first load failed and the table has no columns yet.
        setColumnWidth(STATUS, 150);
        setColumnHeaderMode(Table.ColumnHeaderMode.EXPLICIT);
        for (String s : new String[] {NAME, IP, PORT, PORTV, STATUS, ACMCONNECTED}) {
            setColumnHeader(s, s);
        }

    }


    /**
     * Same pattern as ControllersTable, applied to this table's localized ids.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        MainControllersTable that = (MainControllersTable) o;

        if (ID != null ? !ID.equals(that.ID) : that.ID != null) return false;
        if (NAME != null ? !NAME.equals(that.NAME) : that.NAME != null) return false;
        if (IP != null ? !IP.equals(that.IP) : that.IP != null) return false;
        if (PORT != null ? !PORT.equals(that.PORT) : that.PORT != null) return false;
        if (PORTV != null ? !PORTV.equals(that.PORTV) : that.PORTV != null) return false;
        if (STATUS != null ? !STATUS.equals(that.STATUS) : that.STATUS != null) return false;
        if (ACMCONNECTED != null ? !ACMCONNECTED.equals(that.ACMCONNECTED) : that.ACMCONNECTED != null) return false;
        return Arrays.equals(fieldNames, that.fieldNames);

    }

    /**
     * Mirrors equals, so the value changes whenever the ids change.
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
        result = 31 * result + Arrays.hashCode(fieldNames);
        return result;
    }

}

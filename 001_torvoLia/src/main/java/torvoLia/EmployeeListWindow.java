/*
 * Shows a modal window with a filterable tree table of departments and their employees, loaded
 * over a remote connection. The constructor builds the container and the table first, then a
 * background thread fills the container inside UI.access. Root departments seed a depth-first
 * recursion in which buildDepartmentHierarchy, addLowerLevelDepartments and addEmployees call one
 * another. Employees with no department are appended last as root-level leaves. Every employee row
 * holds a button that opens a settings window for that employee.
 */
package torvoLia;

import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomTable;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import connect.RmiConnection;

import entity.desktopApplicationDB.TDeptA;
import entity.desktopApplicationDB.TEmployee;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.tepi.filtertable.FilterTreeTable;

import tableFilter.EmployeeListFilterDecorator;
import tableFilter.EmployeeListFilterGenerator;

@SuppressWarnings("serial")
public class EmployeeListWindow extends Window {
	private static final Logger logger = Logger.getLogger(EmployeeListWindow.class);
	private VerticalLayout mainLayout;
	public Button btSave;
	public FilterTreeTable table;
	/**
	 * Column property ids are localized bundle strings, so the container and the table must look
	 * them up with the same keys to match.
	 */
	private HierarchicalContainer container;
	private ResourceBundle bundle;


	public EmployeeListWindow(ResourceBundle bundle) {
		super(bundle.getString("Common.students"));
		this.bundle = bundle;
		center();
		setModal(true);
		setResizable(false);
		setLocale(new Locale("fi", "FI"));
		setWidth(850, Sizeable.Unit.PIXELS);
		setHeight(500, Sizeable.Unit.PIXELS);

		mainLayout = new VerticalLayout();
		mainLayout.setMargin(true);
		mainLayout.setSizeFull();
		// The container must be assigned before buildFilterTreeTable runs, because that method
		// reads this field as the table's data source.
		container = buildDepartmentContainer();
		table = buildFilterTreeTable();
		mainLayout.addComponent(table);

		setContent(mainLayout);
		
		// Data is loaded on a separate thread, so the constructor returns without waiting for the
		// remote calls. It fills the table under the session lock (UI.access), as Vaadin requires.
		final UI ui = UI.getCurrent();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ui.access(() -> setInitialValues());
				
			}
		}).start();
	}

	/**
	 * Returns early with a warning when no entity manager factory exists, and silently when
	 * departments is null; in both cases employees without a department are not added either.
	 */
	private void setInitialValues() {
		final RmiConnection rService = RmiConnection.getInstance();
		try {
			if(!rService.entityManagerFactoryCreated()){
				Notification.show(bundle.getString("Common.databaseNotSpecified"), Notification.Type.WARNING_MESSAGE);
				return;
			}
			List<TDeptA> departments = rService.getDepartments();
			
			if(departments == null){
				return;
			}
			// Only departments with no upper level start a recursion, and their sub-departments
			// are reached through buildDepartmentHierarchy.
			for (TDeptA department : departments) {
				if (department.getUpperLevelDepartment() == null) {
					Object upperDeptItemID = this.container.addItem();
					// Each root department is shown expanded, while deeper levels keep the table's
					// default collapse state.
					this.table.setCollapsed(upperDeptItemID, false);
					buildDepartmentHierarchy(department, upperDeptItemID);
				}
			}
			addEmployeesWithoutDepartment(rService);
		} catch (RemoteException e) {
			// A remote failure is only logged, so rows added before the exception stay in the
			// table.
			logger.error("", e);
		}

	}

	/**
	 * Adds each employee as an item with no parent, so they appear at root level after all
	 * departments; an empty list adds nothing.
	 */
	private void addEmployeesWithoutDepartment(final RmiConnection rService)
			throws RemoteException {
		List<TEmployee> employeesWithoutDepartment = rService
				.getEmployeesWithoutDepartment();
		if (employeesWithoutDepartment.size() > 0) {
			for (final TEmployee employee : employeesWithoutDepartment) {
				Object employeeID = this.container.addItem();
				Button btn = new Button();
				btn.setStyleName("ac-button-custom");
				btn.addStyleName("edit-button");
				btn.addStyleName("employee-list-button");
				btn.setEnabled(true);
				btn.setImmediate(true);
				btn.setVisible(true);
				// The listener captures this loop's employee, so each button opens settings for
				// its own row.
				btn.addClickListener(new Button.ClickListener() {

					@Override
					public void buttonClick(Button.ClickEvent clickEvent) {
						EmployeeSettingsWindow esw = new EmployeeSettingsWindow(bundle, employee);
						UI.getCurrent().addWindow(esw);
					}
				});
				container.getContainerProperty(employeeID,
						bundle.getString("EmployeeListWindow.table.name")).setValue(employee.getName());
				container.getContainerProperty(employeeID,
						bundle.getString("EmployeeListWindow.table.surname")).setValue(
						employee.getSurname());
				container.getContainerProperty(employeeID,
						bundle.getString("EmployeeListWindow.table.cardNumber")).setValue(
						employee.getCardNumber());
				container.getContainerProperty(employeeID,
						bundle.getString("Common.settings")).setValue(btn);
				// Marking the row as a leaf stops the tree from showing an expand toggle for it.
				container.setChildrenAllowed(employeeID, false);
			}
		}
	}

	private HierarchicalContainer buildDepartmentContainer() {
		HierarchicalContainer container = new HierarchicalContainer();
		container.addContainerProperty(bundle.getString("EmployeeListWindow.table.name"),
				String.class, null);
		container.addContainerProperty(bundle.getString("EmployeeListWindow.table.surname"),
				String.class, null);
		container.addContainerProperty(bundle.getString("EmployeeListWindow.table.cardNumber"),
				String.class, null);
		container.addContainerProperty(bundle.getString("Common.settings"), Button.class,
				null);

		return container;
	}

	/**
	 * Rows cannot be selected, and the filter bar gives each visible column a filter field except
	 * settings.
	 */
	private FilterTreeTable buildFilterTreeTable() {
		FilterTreeTable filterTable = new FilterTreeTable();
		filterTable.setSizeFull();
		filterTable
				.setFilterDecorator(new EmployeeListFilterDecorator(bundle));
		filterTable.setFilterGenerator(new EmployeeListFilterGenerator());
		filterTable.setFilterBarVisible(true);
		filterTable.setSelectable(false);
		filterTable.setImmediate(true);
		filterTable.setMultiSelect(false);
		filterTable.setColumnCollapsingAllowed(false);
		filterTable.setContainerDataSource(container);
		filterTable.setVisibleColumns((Object[]) new String[] {
				bundle.getString("EmployeeListWindow.table.name"),
				bundle.getString("EmployeeListWindow.table.surname"),
				bundle.getString("EmployeeListWindow.table.cardNumber"),
				bundle.getString("Common.settings") });
		filterTable
				.setColumnHeaderMode(CustomTable.ColumnHeaderMode.EXPLICIT);
		// The headers are listed in the same order as the visible columns, so the settings column
		// gets an empty header.
		filterTable.setColumnHeaders(new String[] {
				bundle.getString("EmployeeListWindow.table.name"),
				bundle.getString("EmployeeListWindow.table.surname"),
				bundle.getString("EmployeeListWindow.table.cardNumber"), "" });
		filterTable.setFilterFieldVisible(bundle.getString("Common.settings"), false);
		filterTable.setColumnAlignment(bundle.getString("Common.settings"), CustomTable.Align.CENTER);
		filterTable.addStyleName("employees-table");

		return filterTable;
	}

	/**
	 * Fills a department row, which sets only the name column, and then recurses into its children
	 * depth first. For example, a root A with sub-department B holding employee E adds A, then B,
	 * then E under B, and finally links B under A.
	 */
	private void buildDepartmentHierarchy(TDeptA department,
			Object upperDeptItemID) {
		this.container.getContainerProperty(upperDeptItemID,
				bundle.getString("EmployeeListWindow.table.name")).setValue(
				department.getDeptName());
		List<TDeptA> lowerLevelDepartments = department
				.getLowerLevelDepartments();
		List<TEmployee> employees = department.getEmployees();

		// Children must be allowed before setParent is called for this item, because
		// HierarchicalContainer rejects a parent that does not allow children. A department with
		// no sub-departments and no employees becomes a leaf.
		if (lowerLevelDepartments.size() <= 0 && employees.size() <= 0) {
			this.container.setChildrenAllowed(upperDeptItemID, false);
		} else {
			this.container.setChildrenAllowed(upperDeptItemID, true);
		}

		addLowerLevelDepartments(lowerLevelDepartments, upperDeptItemID);
		addEmployees(employees, upperDeptItemID);
	}

	private void addLowerLevelDepartments(
			List<TDeptA> lowerLevelDepartments, Object upperDeptItemID) {
		if (lowerLevelDepartments.size() > 0) {
			for (TDeptA lowerLevelDepartment : lowerLevelDepartments) {
				Object lowerDeptItemID = this.container.addItem();

				buildDepartmentHierarchy(lowerLevelDepartment, lowerDeptItemID);
				// The parent link is set after the child's own subtree has been built, so each
				// child is complete before it is attached.
				this.container.setParent(lowerDeptItemID, upperDeptItemID);
			}
		}
	}

	private void addEmployees(List<TEmployee> employees,
			Object upperDeptItemID) {
		if (employees.size() > 0) {
			for (final TEmployee employee : employees) {
				Object employeeID = this.container.addItem();
				// This builds the same button and rows as addEmployeesWithoutDepartment, except
				// that each row is placed under the given department.
				Button btn = new Button();
				btn.setEnabled(true);
				btn.setImmediate(true);
				btn.setVisible(true);
				btn.setStyleName("ac-button-custom");
				btn.addStyleName("edit-button");
				btn.addStyleName("employee-list-button");
				btn.addClickListener(new Button.ClickListener() {

					@Override
					public void buttonClick(Button.ClickEvent clickEvent) {
						EmployeeSettingsWindow esw =
								 new EmployeeSettingsWindow(bundle, employee);
						UI.getCurrent().addWindow(esw);
					}
				});

				container.getContainerProperty(employeeID,
						bundle.getString("EmployeeListWindow.table.name")).setValue(employee.getName());
				container.getContainerProperty(employeeID,
						bundle.getString("EmployeeListWindow.table.surname")).setValue(
						employee.getSurname());
				container.getContainerProperty(employeeID,
						bundle.getString("EmployeeListWindow.table.cardNumber")).setValue(
						employee.getCardNumber());
				container.getContainerProperty(employeeID,
						bundle.getString("Common.settings")).setValue(btn);
				container.setChildrenAllowed(employeeID, false);
				// The department item already allows children, because buildDepartmentHierarchy
				// sets that before it calls this method.
				container.setParent(employeeID, upperDeptItemID);
			}
		}
	}
}

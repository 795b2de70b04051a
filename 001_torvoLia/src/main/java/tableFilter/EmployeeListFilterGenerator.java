package tableFilter;

import org.tepi.filtertable.FilterGenerator;

/**
 * Filter generator of the employee list in EmployeeListWindow; the table's default filters apply.
 */
@SuppressWarnings("serial")
public class EmployeeListFilterGenerator implements FilterGenerator {
}

package tableFilter;

import java.util.ResourceBundle;

import org.tepi.filtertable.FilterDecorator;

/**
 * Filter bar decorator of the employee list in EmployeeListWindow. It keeps the window's bundle for
 * the filter captions.
 */
@SuppressWarnings("serial")
public class EmployeeListFilterDecorator implements FilterDecorator {

	private final ResourceBundle bundle;

	public EmployeeListFilterDecorator(ResourceBundle bundle) {
		this.bundle = bundle;
	}
}

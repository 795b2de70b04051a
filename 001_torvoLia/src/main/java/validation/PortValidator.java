/*
 * Checks a port number from 1 to 65535, given as an Integer or a decimal string.
 */
package validation;

import java.util.ResourceBundle;

public class PortValidator extends GenericValidator {
	
	public PortValidator(ResourceBundle bundle) {
		super(bundle);
	}
	
	public PortValidator(ResourceBundle bundle, boolean portRequired) {
		super(bundle, portRequired);
	}

	@Override
	public void validate(Object value) throws InvalidValueException {
		
		// Only null counts as absent; an empty string still goes on to parsing.
		if(valueRequired && value == null) {
			throwInvalidValueException(bundle.getString("Validation.invalidPort"));
		} else if(!valueRequired && value == null) {
			return;
		}
		
		if(!(value instanceof Integer) && !(value instanceof String)) {
			throw new IllegalArgumentException();
		}
		
		try {
			int val;
			
			if(value instanceof Integer) {
				val = (Integer)value;
			} else {
				// Integer.valueOf rejects text such as "" or " 80" with NumberFormatException,
				// which the catch turns into the invalid-port message.
				val = Integer.valueOf((String)value);
			}
			if(val < 1 || val > 65535) {
				throwInvalidValueException(bundle.getString("Validation.invalidPort"));
			}
		} catch(NumberFormatException e) {
			throwInvalidValueException(bundle.getString("Validation.invalidPort"));
		}

	}

}

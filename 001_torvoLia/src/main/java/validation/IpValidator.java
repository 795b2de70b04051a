/*
 * Accepts a host given as a DNS name or an IP address, as judged by the Parser checks, or the
 * literal "localhost".
 */
package validation;

import java.util.ResourceBundle;

public class IpValidator extends GenericValidator {

	public IpValidator(ResourceBundle bundle) {
		super(bundle);
	}
	
	public IpValidator(ResourceBundle bundle, boolean valueRequired) {
		super(bundle, valueRequired);
	}

	@Override
	public void validate(Object value) throws InvalidValueException {
		
		// A null or non-String value matches no branch and fails with the invalid-address message.
		if((value instanceof String && Parser.validateNameDns((String) value)) || (value instanceof String && Parser.validateIP((String) value)) 
				|| (value instanceof String && ((String)value).equals("localhost"))) {
			// correct value
		} else {
			throwInvalidValueException(bundle.getString("Validation.invalidIPAddress"));
		}
	}

}

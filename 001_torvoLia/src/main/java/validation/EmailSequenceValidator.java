package validation;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * EmailSequenceValidator can handle a sequence of e-mail addresses 
 * separated by commas (without the word "Bcc" or "Cc"). 
 *
 */
public class EmailSequenceValidator extends GenericValidator {

	/**
	 * Not used by the validation below.
	 */
	private static final Logger logger = Logger.getLogger(EmailSequenceValidator.class);
	
	public EmailSequenceValidator(ResourceBundle bundle) {
		super(bundle);
	}
	
	public EmailSequenceValidator(ResourceBundle bundle, 
					boolean valueRequired) {
		super(bundle, valueRequired);
	}
	
	@Override
	/**
	 * Raises InvalidValueException and sets a message
	 * if the e-mail address is incorrect.
	 */
	public void validate(Object value) throws InvalidValueException {
		
		if(value == null) {
			value = "";
		}
		
		if(!(value instanceof String)) {
			throw new IllegalArgumentException();
		}
		
		String stringValue = (String)value;
		
		// Blank input counts as absent; when a value is not required it passes without checking
		// any address.
		if(stringValue.trim().equals("") && !valueRequired) {
			return;
		} else if(stringValue.trim().equals("") && valueRequired) {
			throwInvalidValueException(bundle.getString("Validation.fieldCannotBeEmpty"));
		}
		
		List<String> addresses = Arrays.asList(((String) value).split(","));
		
		for(String address : addresses) {
			
			address = address.trim();
			
			boolean emailIsValid = org.apache.commons.validator.routines.EmailValidator.getInstance().isValid(address);
			if(!emailIsValid) {
				// Stops at the first invalid address, so one message covers the whole sequence.
				throwInvalidValueException(bundle.getString("Validation.invalidEmail"));
			}
		}

	}

}

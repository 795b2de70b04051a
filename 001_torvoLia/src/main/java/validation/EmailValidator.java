/*
 * Checks that a value is one e-mail address, using the Apache Commons Validator e-mail routine and
 * messages from the resource bundle.
 */
package validation;

import java.util.ResourceBundle;

public class EmailValidator extends GenericValidator {

	public EmailValidator(ResourceBundle bundle) {
		super(bundle);
	}
	
	public EmailValidator(ResourceBundle bundle, boolean valueRequired) {
		super(bundle, valueRequired);
	}
	
	@Override
	/**
	 * Raises InvalidValueException and sets a message
	 * if the e-mail address is incorrect.
	 */
	public void validate(Object value) throws InvalidValueException {
		
		if(!valueRequired && value == null) {
			return;
		}
		
		if(!(value instanceof String)) {
			throw new IllegalArgumentException();
		}
		
		String emailString = (String) value;

		boolean emailIsValid = org.apache.commons.validator.routines.EmailValidator.getInstance().isValid(emailString);
		// An empty string is left to the required-field check below, so it gets the empty-field
		// message when required and passes when not.
		if(!emailIsValid && !emailString.isEmpty()) {
			throwInvalidValueException(bundle.getString("Validation.invalidEmail"));
		}
		
		if(emailString.isEmpty() && valueRequired) {
			throwInvalidValueException(bundle.getString("Validation.fieldCannotBeEmpty"));
		}
		

	}

}

/*
 * Checks a single phone number in international form, with messages from the resource bundle.
 */
package validation;

import java.util.ResourceBundle;

public class PhoneNumberValidator extends GenericValidator {
	
	/**
	 * A plus sign, then 6 to 20 digits each optionally followed by one space, then a final digit:
	 * 7 to 21 digits in all, so "+420 123 456 789" passes but a double space fails.
	 */
	public static final String INTERNATIONAL_PHONE_NUMBER_REGEXP = "^\\+(?:[0-9] ?){6,20}[0-9]$";
	
	public PhoneNumberValidator(ResourceBundle bundle) {
		super(bundle);
	}
	
	public PhoneNumberValidator(ResourceBundle bundle, boolean valueRequired) {
		super(bundle, valueRequired);
	}

	@Override
	public void validate(Object value) throws InvalidValueException {
		
		if(valueRequired && (value == null || value.equals(""))) {
			throwInvalidValueException(bundle.getString("Validation.invalidPhoneNumber"));
		} else if(!valueRequired && (value == null || value.equals(""))) {
			return;
		}
		
		if(!(value instanceof String)) {
			throw new IllegalArgumentException();
		}
		
		String number = (String)value;
		
		if(!number.matches(INTERNATIONAL_PHONE_NUMBER_REGEXP)) {
			throwInvalidValueException(bundle.getString("Validation.invalidPhoneNumber"));
		}
		
	}

}

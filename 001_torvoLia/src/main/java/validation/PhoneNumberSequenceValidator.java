package validation;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

/**
 * PhoneNumberSequenceValidator can handle multiple phone numbers 
 * separated by commas (without the word "Bcc" or "Cc"). 
 *
 */
public class PhoneNumberSequenceValidator extends GenericValidator {
	
	/**
	 * A "+" then 7 to 21 digits, single spaces allowed only between digits: "+123 456 7" matches.
	 */
	public static final String INTERNATIONAL_PHONE_NUMBER_REGEXP = "^\\+(?:[0-9] ?){6,20}[0-9]$";
	
	public PhoneNumberSequenceValidator(ResourceBundle bundle) {
		super(bundle);
	}
	
	/**
	 * valueRequired says whether a blank value fails.
	 */
	public PhoneNumberSequenceValidator(ResourceBundle bundle, 
					boolean valueRequired) {
		super(bundle, valueRequired);
	}
	
	@Override
	/**
	 * Raises InvalidValueException and sets a message
	 * if the phone number is incorrect.
	 */
	public void validate(Object value) throws InvalidValueException {
		
		if(value == null) {
			value = "";
		}
		
		if(!(value instanceof String)) {
			throw new IllegalArgumentException();
		}
		
		String stringValue = (String)value;
		
		if(stringValue.trim().equals("") && !valueRequired) {
			return;
		} else if(stringValue.trim().equals("") && valueRequired) {
			throwInvalidValueException(bundle.getString("Validation.invalidPhoneNumber"));
		}
		
		// Trailing commas add no entries; an empty middle entry fails the pattern.
		List<String> numbers = Arrays.asList(((String) value).split(","));
		
		for(String number : numbers) {
			
			number = number.trim();
			// Once spaces are removed, the pattern's optional spaces never apply.
			number = number.replaceAll(" ", "");
			number = number.replaceAll(" ", "");

			if(!number.matches(INTERNATIONAL_PHONE_NUMBER_REGEXP)) {
				throwInvalidValueException(bundle.getString("Validation.invalidPhoneNumber"));
			}
		}

	}

}

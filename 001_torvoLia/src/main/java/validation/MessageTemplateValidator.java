/*
 * Checks a message template: every character must come from a fixed set, and the length may be at
 * most 79 characters.
 */
package validation;

import java.util.ResourceBundle;

public class MessageTemplateValidator extends GenericValidator {

	public MessageTemplateValidator(ResourceBundle bundle) {
		super(bundle);
	}
	
	public MessageTemplateValidator(ResourceBundle bundle, boolean valueRequired) {
		super(bundle, valueRequired);
	}
	
	/**
	 * Anchored at both ends with a star, so the whole string must consist of listed characters,
	 * and an empty string matches.
	 */
	public static final String GSM_CHARACTERS_REGEX = "^[<>A-Za-z0-9 \\r\\n@£$¥èéùìòÇØøÅåΔ_"
			+ "ΦΓΛΩΠΨΣΘΞÆæßÉ!\"#$%&amp;'()*+,\\-./:;&lt;=&gt;?¡ÄÖÑÜ§¿äöñüà^{}\\\\\\[~\\]|€]*$";
	
	@Override
	/**
	 * Raises InvalidValueException and sets a message
	 * if the message template is incorrect.
	 */
	public void validate(Object value) throws InvalidValueException {
		
		if(!(value instanceof String)) {
			throw new IllegalArgumentException();
		}
		
		String template = (String) value;
		
		if(!template.matches(GSM_CHARACTERS_REGEX)) {
			throwInvalidValueException(bundle.getString("Validation.messageTemplate.invalidCharacters"));
		}
		
		// Runs after the character check, so a long template with a bad character gets the
		// character message.
		if(template.length() > 79) {
			throwInvalidValueException(bundle.getString("Validation.messageTemplatesLength"));
		}

	}

}

/*
 * Base for the field validators: holds the resource bundle that supplies translated messages and
 * the required flag that subclasses read in validate.
 */
package validation;

import com.vaadin.data.Validator;

import java.util.ResourceBundle;

public abstract class GenericValidator implements Validator {

	/**
	 * Resource bundle enabling internationalization
	 */
	protected ResourceBundle bundle;
	
	/**
	 * If value of the validated field is required.
	 */
	protected boolean valueRequired;
	
	/**
	 * Without an explicit flag the field counts as required.
	 */
	public GenericValidator(ResourceBundle bundle) {
		this.bundle = bundle;
		this.valueRequired = true;
	}
	
	public GenericValidator(ResourceBundle bundle, boolean valueRequired) {
		this.bundle = bundle;
		this.valueRequired = valueRequired;
	}
	
	/**
	 * Subclasses call this with a bundle message to fail validation.
	 */
	protected void throwInvalidValueException(String message) throws InvalidValueException {
		throw new InvalidValueException(message);
	}

}

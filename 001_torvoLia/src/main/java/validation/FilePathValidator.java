/*
 * Rejects a string path that Commons IO cannot normalize, for example "../a", where a double-dot
 * step climbs above the start.
 */
package validation;

import java.util.ResourceBundle;

import org.apache.commons.io.FilenameUtils;

public class FilePathValidator extends GenericValidator {

	public FilePathValidator(ResourceBundle bundle) {
		super(bundle);
	}
	
	public void validate(Object value) throws InvalidValueException {
		String path = (String)value;
		if(FilenameUtils.normalize(path) == null) {
			throwInvalidValueException(bundle.getString("Validation.invalidFilePath"));
		}		
	}
	

}

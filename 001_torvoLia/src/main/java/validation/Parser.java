package validation;

import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * Checks for host addresses typed into the settings forms.
 */
public class Parser {

	/**
	 * Labels of 1 to 63 letters, digits and inner hyphens, joined by dots; 253 characters at most.
	 */
	private static final String DNS_NAME_REGEX =
			"^(?=.{1,253}$)[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*$";

	/**
	 * True for a dotted IPv4 address such as 192.168.0.10.
	 */
	public static boolean validateIP(String ip) {
		return InetAddressValidator.getInstance().isValidInet4Address(ip);
	}

	/**
	 * True for a host name such as "server1" or "db.example.com". Digits and dots alone are an
	 * address, not a name, so "300.1.1.1" is refused here and left to validateIP.
	 */
	public static boolean validateNameDns(String name) {
		return name.matches(DNS_NAME_REGEX) && !name.matches("[0-9.]+");
	}
}

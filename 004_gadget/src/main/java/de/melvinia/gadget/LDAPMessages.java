/*
 * Defines the string codes that report the outcome of an LDAP connection attempt: success, general
 * connection failure, invalid credentials, unknown host or unreachable host.
 */
package de.melvinia.gadget;

public class LDAPMessages {
	
	public static final String SUCCESS_LDAP_CONNECTION = "SUCCESS_LDAP_CONNECTION";
	public static final String ERROR_LDAP_CONNECTION = "ERROR_LDAP_CONNECTION";
	public static final String ERROR_INVALID_CREDENTIALS = "ERROR_INVALID_CREDENTIALS";
	public static final String ERROR_UNKNOWN_HOST = "ERROR_UNKNOWN_HOST";
	public static final String ERROR_HOST_UNREACHABLE = "ERROR_HOST_UNREACHABLE";


}

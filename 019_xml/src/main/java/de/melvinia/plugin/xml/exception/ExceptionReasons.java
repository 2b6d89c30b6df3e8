/*
 * Lists the reasons an XMLException can carry, each paired with a fixed English message.
 * XMLException puts this message first, followed by a colon, a space and either a parameter or the
 * message of a cause. Each constant sets its text once in the constructor, and the text cannot
 * change afterwards because the field is final.
 */
package de.melvinia.plugin.xml.exception;

/**
 * Reasons of an XMLException with their messages.
 */
public enum ExceptionReasons {
    ERROR_DOCUMENT_CANNOT_BE_PARSED("The document cannot be parsed"),
    ERROR_GIVEN_FILE_NOTNULL("The given file must not be null"),
    ERROR_GIVEN_INCLUDE_NOTNULL("The given include path must not be empty"),
    ERROR_GIVEN_XML_FILE("The given XML file is missing or cannot be read"),
    ERROR_ILLEGAL_ADD_DEFAULT("A default XML cannot be added"),
    ERROR_ILLEGAL_ADD_NOT_ELEMENT("Only an Element can be the root of an XML"),
    ERROR_KNODES_SAME_NAME("None or several nodes found for the name"),
    ERROR_MISSINGPARAMETER_NOTNULL("Missing parameter, must not be null or empty"),
    ERROR_PARSING("Error while parsing the XML"),
    ERROR_SIMULATED_NULLPOINTER("The XML is a default XML"),
    ERROR_TRANSFORMEREXCEPTION("Error while transforming the XML"),
    ERROR_TRANSFORMERFACTORYCONFIGURATIONERROR("The stylesheet cannot be compiled"),
    ERROR_UNABLE_TO_GET_XML_PAGE_ERROR("Unable to get the page, no pagesize set"),
    ERROR_URI_SYNTAX_ERROR("Missing or invalid URI");

    private final String detail;

    ExceptionReasons(String detail) {
	this.detail = detail;
    }

    /**
     * Returns the text that both XMLException constructors use as the start of the exception
     * message.
     */
    public String detail() {
	return detail;
    }
}

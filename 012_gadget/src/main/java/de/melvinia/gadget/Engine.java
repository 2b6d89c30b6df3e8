/*
 * Represents one PolicyEngine node in the system graph database, keyed by its engine id. The
 * constructor queries the node's name, version, description, url, state and status and fills the
 * fields through init, throwing ERROR_NO_ENGINE when nothing matches. The setters for state,
 * status and version change the local field first and then write the value back through
 * updateField, so the field holds the new value even when the write fails. escape prepares every
 * value placed inside a single-quoted literal, and the STATE_ and STATUS_ constants are the string
 * values used for state and status.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Engine
{
	private static Logger log = LogManager.getLogger(Gadget.NAME);

	private XML xml = null;

	// States of PolicyEngine
	static final String STATE_RUNNING = "running";
	static final String STATE_ERROR = "error";
	static final String STATE_SHUTDOWN = "shutdown";
	static final String STATE_DOWN = "down";
	static final String STATE_STARTUP = "startup";
	static final String STATE_RESTART = "restart";
	
	// Status of PolicyEngine
	static final String STATUS_DISABLED = "disabled";
	static final String STATUS_ACTIVE = "active";

	private String engineid = null;
	private String name = null;
	private String description = null;	
	private String url = null;
	private String state = null;
	private String status = null;
	private String version = null;
		
	// properties
	public XML getXML()
	{
		return xml;
	}

	public String getEngineid()
	{
		return engineid;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}	
	
	public String getUrl()
	{
		return url;
	}	
	
	public String getState()
	{
		return state;
	}
		
	public String getStatus()
	{
		return status;
	}	

	public String getVersion()
	{
		return version;
	}

	// methods
	public Boolean setState(String state)
	{
		this.state = state;
		return updateField("state", this.state);
	}
		
	public Boolean setStatus(String status)
	{
		this.status = status;
		return updateField("status", this.status);
	}

	public Boolean setVersion(String version)
	{
		this.version = version;
		return updateField("version", this.version);
	}

	/**
	 * Engine constructor.
	 * 
	 * @throws Exception if this Engine is not present in daccord database
	 */
	public Engine(String engineid) throws Exception
	{
		this.engineid = engineid;
		XML xmlData = null;
		// The id is escaped so a quote in it cannot end the literal: o'x becomes o\'x.
		String statement = "MATCH (pe:PolicyEngine{engineid: '" + escape(engineid) + "'}) ";
		statement += "RETURN pe.name as name, pe.version as version,";
		statement += "pe.description as description,pe.url as url,pe.state as state,pe.status as status;";

		log.debug("startup()...statement: " + statement);
		try
		{
			xmlData = PolicyEngine.systemdb.getXML(statement, "nodes", "node");
		}
		catch (GraphException e)
		{
			log.error("startup()...[ERROR]: ", e);
		}
		// A GraphException logged above leaves xmlData null, so a database failure also ends in
		// ERROR_NO_ENGINE.
		if (xmlData == null || !xmlData.hasNodes())
			throw new Exception("ERROR_NO_ENGINE");
		else
		{
			xml = xmlData.findNode("node");
			init();
		}		
	}

	private void init()
	{
		name = xml.getValue("name");
		description = xml.getValue("description");
		url = xml.getValue("url");		
		state = xml.getValue("state");
		status = xml.getValue("status");
		version = xml.getValue("version");
	}
	
	/**
	 * The field name goes into the statement as a property name without escaping; the three
	 * setters pass the fixed names state, status and version.
	 */
	private Boolean updateField(String field, String value)
	{
		Boolean success = true;
		String statement = "MATCH (pe:PolicyEngine{engineid: '" + escape(engineid) + "'}) ";
		statement += "SET pe." + field + " = '" + escape(value) + "'";

		try
		{
			PolicyEngine.systemdb.getXML(statement, "nodes", "node");
		}
		catch (GraphException e)
		{
			success = false;
		}
		// Only a GraphException gives false; the returned XML is not inspected, so a statement
		// that matched no node still reports true.
		return success;
	}

	// escapes a value for use inside a single-quoted Cypher string literal (or MariaDB string literal)
	static String escape(String value)
	{
		if (value == null)
			return null;
		// Backslashes are doubled before quotes are escaped so the added backslashes are not
		// doubled again: a\'b becomes a\\\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
		
}

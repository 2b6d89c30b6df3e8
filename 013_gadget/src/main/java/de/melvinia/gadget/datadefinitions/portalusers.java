/*
 * Maps the portalusers table for the database plugin. Column names are string constants wrapped in
 * static Field objects, and all() builds a Table with all seven columns. Equality filters cover
 * portalid, userid, username and userpassword. Callers combine a Table from all() with these
 * Filters, and every call builds a new Table or Filter over the same shared Fields.
 */
package de.melvinia.gadget.datadefinitions;

import de.melvinia.plugin.database.Field;
import de.melvinia.plugin.database.Filter;
import de.melvinia.plugin.database.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class portalusers
{
	static Logger log = LoggerFactory.getLogger(portalusers.class);
	// Table: portalusers
	
	// table fields:
	public static final String userid = "userid";
	public static final String portalid = "portalid";
	public static final String username = "username";
	public static final String userpassword = "userpassword";
	public static final String surname = "surname";
	public static final String givenname = "givenname";
	public static final String grantedauthorizations = "grantedauthorizations";

	// table fields as Field
	public static Field field_userid = new Field(userid);
	public static Field field_portalid = new Field(portalid);
	public static Field field_username = new Field(username);
	/**
	 * This Field is among those all() adds, so any query built from all() selects userpassword
	 * along with the other columns.
	 */
	public static Field field_userpassword = new Field(userpassword);
	public static Field field_surname = new Field(surname);
	public static Field field_givenname = new Field(givenname);
	public static Field field_grantedauthorizations = new Field(grantedauthorizations);

	/**
	* Returns Table object with all fields of table 'portalusers'.
	*/
	public static Table all()
	{
		// getSimpleName() yields "portalusers", which serves as the SQL table name.
		Table table = new Table(portalusers.class.getSimpleName()); // Table name = Name of table (=class)

		table.addField(field_userid);
		table.addField(field_portalid);
		table.addField(field_username);
		table.addField(field_userpassword);
		table.addField(field_surname);
		table.addField(field_givenname);
		table.addField(field_grantedauthorizations);
		
		return table;
	}
	
	/**
	* Returns Filter portalid equal 'portalid'
	*/
	public static Filter filter_portalid_equal(String portalid)
	{
		// Qualifying with the class name changes nothing, because portalusers.field_portalid is
		// the same static Field the unqualified name refers to.
		Filter filter = new Filter(portalusers.field_portalid, Filter.expression_EQUAL, portalid, "string");
		return filter;
	}

	/**
	* Returns Filter userid equal 'userid'
	*/
	public static Filter filter_userid_equal(String userid)
	{
		Filter filter = new Filter(portalusers.field_userid, Filter.expression_EQUAL, userid, "string");
		return filter;
	}

	/**
	* Returns Filter username equal 'username'
	*/
	public static Filter filter_username_equal(String username)
	{
		// The username is matched by equality with the "string" type tag and is not changed here.
		Filter filter = new Filter(field_username, Filter.expression_EQUAL, username, "string");
		return filter;
	}

	/**
	* Returns Filter userpassword equal 'userpassword'
	*/
	public static Filter filter_userpassword_equal(String userpassword)
	{
		// The argument is compared as given, so a row matches only when its stored userpassword
		// equals this exact string under the database's comparison rules.
		Filter filter = new Filter(field_userpassword, Filter.expression_EQUAL, userpassword, "string");
		return filter;
	}

}

// Stands in for the system Active Directory extension's user data helper: the users
// (:ActiveDirectoryDomain)-[:OWNS_ACCOUNT]->(:Account:ActiveDirectoryUser) of the domains in the system database.
package de.melvinia.plugin.daccord.extensions.activedirectory.dac;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.xml.XML;

public class DACActiveDirectoryUserDataHelper {

	private static final Logger log = LogManager.getLogger(DACActiveDirectoryUserDataHelper.class);

	private final DACSession dacsession;

	public DACActiveDirectoryUserDataHelper(DACSession dacsession) {
		this.dacsession = dacsession;
	}

	private Graph db() {
		return dacsession.dacconnection().dacsystemdb().db();
	}

	/** the uniqueid of the domain user connected (IS_CONNECTED_TO) to the user with this uniqueid, null when none */
	public String getUserByConnecteduserid(String connecteduserid) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("uniqueid", connecteduserid);
		try {
			return db().getString("MATCH (:ActiveDirectoryDomain)-[:OWNS_ACCOUNT]->(u:ActiveDirectoryUser)-[:IS_CONNECTED_TO]-(:Account {uniqueid:$uniqueid}) "
					+ "RETURN u.uniqueid AS uniqueid LIMIT 1", "uniqueid", p);
		} catch (Exception e) {
			log.error("getUserByConnecteduserid()...[ERROR]: " + e.getMessage());
			return null;
		}
	}

	/** <userdetails><user><uniqueid/><name/><status/>...</user></userdetails> of the domain user */
	public XML getDetails(String uniqueid) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("uniqueid", uniqueid);
		try {
			return db().getXML("MATCH (d:ActiveDirectoryDomain)-[:OWNS_ACCOUNT]->(u:ActiveDirectoryUser {uniqueid:$uniqueid}) RETURN u.uniqueid AS uniqueid, "
					+ "u.name AS name, u.status AS status, d.systemid AS systemid", "userdetails", "user", p);
		} catch (Exception e) {
			log.error("getDetails()...[ERROR]: " + e.getMessage());
			return new XML("userdetails");
		}
	}
}

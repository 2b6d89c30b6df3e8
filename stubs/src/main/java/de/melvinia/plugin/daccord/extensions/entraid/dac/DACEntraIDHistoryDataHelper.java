// Stands in for the system Entra ID extension's history data helper: the history of the Entra ID objects, read from
// the table "history" of the history database (rows the collector engine writes: objecttype NODE for an object's own
// changes with the object in sourceobjectuniqueid, RELATION for memberships, objectcode = the node or relation name).
package de.melvinia.plugin.daccord.extensions.entraid.dac;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACHistoryDatabase;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.xml.XML;

public class DACEntraIDHistoryDataHelper extends DACEntraIDDataHelper {

	private static final Logger log = LogManager.getLogger(DACEntraIDHistoryDataHelper.class);

	private static final String COLUMNS = "select id, datetime, systemid, systemname, eventtype, objecttype, objectcode, sourceobjectuniqueid, "
			+ "sourceobjectname, targetobjectuniqueid, targetobjectname, data from history ";

	public DACEntraIDHistoryDataHelper(DACSession dacsession) {
		super(dacsession);
	}

	public XML getHistoryUserData(String uniqueid, String days, String systemid) {
		return objectHistory("historyuserdata", "NODE", "sourceobjectuniqueid", uniqueid, null, days, systemid);
	}

	public XML getHistoryUserDataByObjectcode(String uniqueid, String objectcode, String days, String systemid) {
		return objectHistory("historyuserdata", null, "sourceobjectuniqueid", uniqueid, objectcode, days, systemid);
	}

	/** the memberships the user gained or lost */
	public XML getHistoryUserMembershipData(String uniqueid, String days, String systemid) {
		return objectHistory("historyusermembershipdata", "RELATION", "sourceobjectuniqueid", uniqueid, null, days, systemid);
	}

	public XML getHistoryGroupData(String uniqueid, String days, String systemid) {
		return objectHistory("historygroupdata", "NODE", "sourceobjectuniqueid", uniqueid, null, days, systemid);
	}

	public XML getHistoryGroupDataByObjectcode(String uniqueid, String objectcode, String days, String systemid) {
		return objectHistory("historygroupdata", null, "sourceobjectuniqueid", uniqueid, objectcode, days, systemid);
	}

	/** the members the group gained or lost */
	public XML getHistoryGroupMembershipData(String uniqueid, String days, String systemid) {
		return objectHistory("historygroupmembershipdata", "RELATION", "targetobjectuniqueid", uniqueid, null, days, systemid);
	}

	public XML getHistoryRoleData(String uniqueid, String days, String systemid) {
		return objectHistory("historyroledata", "NODE", "sourceobjectuniqueid", uniqueid, null, days, systemid);
	}

	public XML getHistoryRoleDataByObjectcode(String uniqueid, String objectcode, String days, String systemid) {
		return objectHistory("historyroledata", null, "sourceobjectuniqueid", uniqueid, objectcode, days, systemid);
	}

	public XML getHistoryLicenseplanData(String uniqueid, String days, String systemid) {
		return objectHistory("historylicenseplandata", "NODE", "sourceobjectuniqueid", uniqueid, null, days, systemid);
	}

	public XML getHistoryLicenseplanDataByObjectcode(String uniqueid, String objectcode, String days, String systemid) {
		return objectHistory("historylicenseplandata", null, "sourceobjectuniqueid", uniqueid, objectcode, days, systemid);
	}

	/** the rows of one object (in column) of the system, newest first; days: only of the last days; objecttype, objectcode: when given */
	private XML objectHistory(String root, String objecttype, String column, String uniqueid, String objectcode, String days, String systemid) {
		List<Object> values = new ArrayList<Object>();
		StringBuilder where = new StringBuilder("where " + column + " = ? and systemid = ?");
		values.add(uniqueid);
		values.add(systemid);
		if (notEmpty(objecttype)) { where.append(" and objecttype = ?"); values.add(objecttype); }
		if (notEmpty(objectcode)) { where.append(" and objectcode = ?"); values.add(objectcode); }
		if (notEmpty(days)) { where.append(" and datetime >= ?"); values.add(since(days)); }
		return query(COLUMNS + where + " order by datetime desc, id desc", root, values);
	}

	private static Timestamp since(String days) {
		try {
			return Timestamp.valueOf(LocalDateTime.now().minusDays(Long.parseLong(days.trim())));
		} catch (NumberFormatException e) {
			throw new DACException("ERROR_INVALID_DAYS: " + days);
		}
	}

	/**
	 * one page of the history of the Entra ID tenants (systemid null or empty: of all of them): searchstring in the names and
	 * ids of the objects, eventtype and objectcode exact, startdate/enddate (yyyy-MM-dd) as bounds of the day;
	 * <history><count/><page/><pagesize/><entry>..</entry>..</history>
	 */
	public XML filterHistory(String systemid, String searchstring, String eventtype, String objectcode, String startdate, String enddate,
			String pagesize, String page) {
		List<Object> values = new ArrayList<Object>();
		List<String> systems = notEmpty(systemid) ? List.of(systemid)
				: xml("MATCH (t:EntraIDTenant) RETURN t.systemid AS systemid", "systems", "system", params()).findNodes("system").stream()
						.map(s -> s.getValue("systemid")).toList();
		StringBuilder where = new StringBuilder("where systemid in (" + String.join(",", systems.stream().map(s -> "?").toList()) + ")");
		if (systems.isEmpty()) where = new StringBuilder("where 1 = 0");
		values.addAll(systems);
		if (notEmpty(searchstring)) {
			where.append(" and (sourceobjectname like ? or targetobjectname like ? or sourceobjectuniqueid like ? or targetobjectuniqueid like ?)");
			for (int i = 0; i < 4; i++) values.add("%" + searchstring + "%");
		}
		if (notEmpty(eventtype)) { where.append(" and eventtype = ?"); values.add(eventtype); }
		if (notEmpty(objectcode)) { where.append(" and objectcode = ?"); values.add(objectcode); }
		if (notEmpty(startdate)) { where.append(" and date(datetime) >= ?"); values.add(startdate); }
		if (notEmpty(enddate)) { where.append(" and date(datetime) <= ?"); values.add(enddate); }
		int size = number(pagesize, 10);
		int number = Math.max(number(page, 1), 1);
		XML history = new XML("history");
		history.appendNode("count", query("select count(*) as count from history " + where, "counts", values).getFirstChild().getValue("count"));
		history.appendNode("page", String.valueOf(number));
		history.appendNode("pagesize", String.valueOf(size));
		values.add(size);
		values.add((number - 1) * size);
		query(COLUMNS + where + " order by datetime desc, id desc limit ? offset ?", "history", values).getElementStream()
				.forEach(e -> history.appendXML(new XML(e)));
		return history;
	}

	private static int number(String s, int otherwise) {
		try {
			return notEmpty(s) ? Integer.parseInt(s.trim()) : otherwise;
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** the rows of the query (values bound to the ?) as <root><entry><column>value</column>..</entry>..</root> */
	private XML query(String query, String root, List<Object> values) {
		DACHistoryDatabase historydb = dacsession.dacconnection().dachistorydb();
		if (historydb == null || historydb.db() == null) {
			throw new DACException(historydb == null ? "ERROR_HISTORYDB_NOCONNECTION" : historydb.statusmessage());
		}
		XML xml = new XML(root);
		try {
			Connection c = historydb.db().getConnection();
			try (PreparedStatement s = c.prepareStatement(query)) {
				for (int i = 0; i < values.size(); i++) s.setObject(i + 1, values.get(i));
				try (ResultSet r = s.executeQuery()) {
					ResultSetMetaData m = r.getMetaData();
					while (r.next()) {
						XML row = new XML("entry");
						for (int i = 1; i <= m.getColumnCount(); i++) row.appendNode(m.getColumnLabel(i), r.getString(i));
						xml.appendXML(row);
					}
				}
			}
		} catch (Exception e) {
			log.error("query()...[ERROR]: " + e.getMessage());
			throw new DACException("ERROR_HISTORYDB_QUERY: " + e.getMessage());
		}
		return xml;
	}
}

// Stands in for the system plugin's DACHistoryDataHelper: reads the history -- history event nodes
// of the system database (labels such as NodeCollectionHistoryEvent, properties eventuniqueid,
// eventtype, datetime "yyyy-MM-dd HH:mm:ss", systemid, objectlabel, objectglobaluniqueid, objecttype,
// name, historycategorylevel1..3, actioninitiator*) and the rows of the history database's table "history".
package de.melvinia.plugin.daccord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.xml.XML;

public class DACHistoryDataHelper {

	private static final Logger log = LogManager.getLogger(DACHistoryDataHelper.class);

	private static final String EVENT_COLUMNS = "e.eventuniqueid AS eventuniqueid, e.eventtype AS eventtype, e.datetime AS datetime, "
			+ "e.systemid AS systemid, e.objectlabel AS objectlabel, e.objectglobaluniqueid AS objectglobaluniqueid, e.objecttype AS objecttype, "
			+ "e.name AS name, e.historycategorylevel1 AS historycategorylevel1, e.historycategorylevel2 AS historycategorylevel2, "
			+ "e.historycategorylevel3 AS historycategorylevel3, e.actioninitiatorname AS actioninitiatorname";

	private final DACSession dacsession;

	public DACHistoryDataHelper(DACSession dacsession) {
		this.dacsession = dacsession;
	}

	private Graph db() {
		return dacsession.dacconnection().dacsystemdb().db();
	}

	private XML xml(String statement, String root, String node, Map<String, Object> params) {
		try {
			return db().getXML(statement, root, node, params);
		} catch (Exception e) {
			log.error("xml()...[ERROR]: " + e.getMessage());
			return new XML(root);
		}
	}

	/* ---------------------------------------------------------------- filters of history events */

	/** a WHERE clause (with its parameters) for the time window, categories and labels of history events */
	private static String where(Map<String, Object> p, List<String> eventlabels, String days, String startdate, String enddate,
			String cat1, String cat2, String cat3) {
		StringBuilder w = new StringBuilder("WHERE any(l IN labels(e) WHERE l IN $eventlabels)");
		p.put("eventlabels", eventlabels == null ? List.of() : eventlabels);
		if (notEmpty(days)) {
			w.append(" AND e.datetime >= $from");
			p.put("from", LocalDateTime.now().minusDays(Long.parseLong(days.trim())).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		}
		if (notEmpty(startdate)) { w.append(" AND e.datetime >= $startdate"); p.put("startdate", startdate); }
		if (notEmpty(enddate)) { w.append(" AND substring(e.datetime, 0, 10) <= $enddate"); p.put("enddate", enddate); }
		String[] cats = { cat1, cat2, cat3 };
		for (int i = 0; i < 3; i++) {
			if (notEmpty(cats[i])) { w.append(" AND e.historycategorylevel" + (i + 1) + " = $cat" + (i + 1)); p.put("cat" + (i + 1), cats[i]); }
		}
		return w.toString();
	}

	private static boolean notEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	private static String name(String s) {
		return s.replaceAll("[^A-Za-z0-9_]", "");
	}

	private XML filterHistory(String objectlabel, String managerglobaluniqueid, String managerrelationtype, String systemid,
			String startdate, String enddate, String cat1, String cat2, String cat3, String name, String eventtype, int pagesize, int page,
			String sortfield, String sorttype, String sortdirection, String customproperties, List<String> eventlabels) {
		Map<String, Object> p = new HashMap<String, Object>();
		String match = "MATCH (e) ";
		if (notEmpty(managerglobaluniqueid)) {
			// only events of objects the manager is related to (by managerrelationtype when given)
			match = "MATCH (m:Person {globaluniqueid:$manager})-[r]->(o:`" + name(objectlabel) + "`) "
					+ (notEmpty(managerrelationtype) ? "WHERE type(r) = $relationtype " : "")
					+ "MATCH (e) WHERE e.objectglobaluniqueid = o.globaluniqueid WITH DISTINCT e ";
			p.put("manager", managerglobaluniqueid);
			p.put("relationtype", managerrelationtype);
		}
		StringBuilder w = new StringBuilder(where(p, eventlabels, null, startdate, enddate, cat1, cat2, cat3));
		w.append(" AND e.objectlabel = $objectlabel");
		p.put("objectlabel", objectlabel);
		if (notEmpty(systemid)) { w.append(" AND e.systemid = $systemid"); p.put("systemid", systemid); }
		if (notEmpty(name)) { w.append(" AND toLower(e.name) CONTAINS $name"); p.put("name", name.toLowerCase()); }
		if (notEmpty(eventtype)) { w.append(" AND e.eventtype = $eventtype"); p.put("eventtype", eventtype); }
		String columns = EVENT_COLUMNS;
		if (notEmpty(customproperties)) {
			for (String c : customproperties.split("[,;]")) if (!name(c).isEmpty()) columns += ", e.`" + name(c) + "` AS `" + name(c) + "`";
		}
		String sort = notEmpty(sortfield) ? "e.`" + name(sortfield) + "`" : "e.datetime";
		if ("namelow".equals(sortfield)) sort = "toLower(e.name)";
		if ("number".equalsIgnoreCase(sorttype)) sort = "toFloat(" + sort + ")";
		String direction = "ascending".equalsIgnoreCase(sortdirection) || "asc".equalsIgnoreCase(sortdirection) ? "ASC" : "DESC";
		int size = pagesize > 0 ? pagesize : 10;
		p.put("skip", (long) Math.max(page - 1, 0) * size);
		p.put("limit", (long) size);
		XML history = new XML("history");
		try {
			history.appendNode("count", db().getString(match + w + " RETURN count(e) AS count", "count", p));
		} catch (Exception e) {
			log.error("filterHistory()...[ERROR]: " + e.getMessage());
			history.appendNode("count", "0");
		}
		history.appendNode("page", String.valueOf(page));
		history.appendNode("pagesize", String.valueOf(size));
		history.appendXML(xml(match + w + " RETURN " + columns + " ORDER BY " + sort + " " + direction + " SKIP $skip LIMIT $limit",
				"events", "event", p));
		return history;
	}

	public XML filterHistoryForAccount(String managerglobaluniqueid, String managerrelationtype, String systemid, String startdate,
			String enddate, String historycategorylevel1, String historycategorylevel2, String historycategorylevel3, String name,
			String eventtype, int pagesize, int page, String sortfield, String sorttype, String sortdirection, String customproperties,
			List<String> eventlabels, String view) {
		return filterHistory("Account", managerglobaluniqueid, managerrelationtype, systemid, startdate, enddate, historycategorylevel1,
				historycategorylevel2, historycategorylevel3, name, eventtype, pagesize, page, sortfield, sorttype, sortdirection,
				customproperties, eventlabels);
	}

	public XML filterHistoryForSecurityObject(String managerglobaluniqueid, String managerrelationtype, String systemid, String startdate,
			String enddate, String historycategorylevel1, String historycategorylevel2, String historycategorylevel3, String name,
			String eventtype, int pagesize, int page, String sortfield, String sorttype, String sortdirection, String customproperties,
			List<String> eventlabels, String view) {
		return filterHistory("SecurityObject", managerglobaluniqueid, managerrelationtype, systemid, startdate, enddate, historycategorylevel1,
				historycategorylevel2, historycategorylevel3, name, eventtype, pagesize, page, sortfield, sorttype, sortdirection,
				customproperties, eventlabels);
	}

	/** the events of one object (label, and its property idproperty = idvalue) in time order */
	public XML getHistoryTimelineForLabelObject(String label, String idproperty, String idvalue, String days, String eventobjecttype,
			String startdate, String enddate, String historycategorylevel1, String historycategorylevel2, List<String> eventlabels) {
		Map<String, Object> p = new HashMap<String, Object>();
		String w = where(p, eventlabels, days, startdate, enddate, historycategorylevel1, historycategorylevel2, null);
		p.put("label", label);
		p.put("id", idvalue);
		p.put("objecttype", eventobjecttype);
		return xml("MATCH (o:`" + name(label) + "` {`" + name(idproperty) + "`:$id}) MATCH (e) " + w
				+ " AND e.objectglobaluniqueid = o.globaluniqueid AND ($objecttype IS NULL OR $objecttype = '' OR e.objecttype = $objecttype) "
				+ "RETURN " + EVENT_COLUMNS + " ORDER BY e.datetime", "timeline", "event", p);
	}

	/** one event with the timeline of its object; the time window starts at startdatecustom when given */
	public XML getHistoryEntryWithTimeline(String label, String eventuniqueid, String objectglobaluniqueid, String days,
			String eventobjecttype, String startdate, String enddate, String startdatecustom, String historycategorylevel1,
			String historycategorylevel2, List<String> eventlabels, String language) {
		XML xml = new XML("historyentry");
		xml.appendXML(getHistoryEventdetails(eventuniqueid, language));
		xml.appendXML(getHistoryTimelineForLabelObject(label, "globaluniqueid", objectglobaluniqueid, notEmpty(startdatecustom) ? null : days,
				eventobjecttype, notEmpty(startdatecustom) ? startdatecustom : startdate, enddate, historycategorylevel1, historycategorylevel2,
				eventlabels));
		return xml;
	}

	/** all properties of an event */
	public XML getHistoryEventdetails(String eventuniqueid, String language) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("id", eventuniqueid);
		return xml("MATCH (e {eventuniqueid:$id}) UNWIND keys(e) AS k RETURN k AS name, toString(e[k]) AS value ORDER BY name",
				"eventdetails", "property", p);
	}

	/** the person or account that caused an event */
	public XML getHistoryEntryActionInitiatorDetails(String eventuniqueid, String languagecode) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("id", eventuniqueid);
		return xml("MATCH (e {eventuniqueid:$id}) OPTIONAL MATCH (i) WHERE e.actioninitiatorobjecttype IN labels(i) "
				+ "AND i[coalesce(e.actioninitiatoruniqueidpropertyname, 'globaluniqueid')] = e.actioninitiatoruniqueid "
				+ "RETURN e.actioninitiatorname AS name, e.actioninitiatorobjecttype AS objecttype, e.actioninitiatoruniqueid AS uniqueid, "
				+ "i.surname AS surname, i.givenname AS givenname, i.mail AS mail LIMIT 1", "actioninitiators", "actioninitiator", p);
	}

	/** the number of events per event type of objects with this label in the last days */
	public XML getHistoryCountsForLabel(String label, String days) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("label", label);
		p.put("from", LocalDateTime.now().minusDays(Long.parseLong(days.trim())).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		return xml("MATCH (e) WHERE e.objectlabel = $label AND e.eventuniqueid IS NOT NULL AND e.datetime >= $from "
				+ "RETURN e.eventtype AS eventtype, count(e) AS count ORDER BY eventtype", "historycounts", "historycount", p);
	}

	/* ---------------------------------------------------------------- rows of the history database */

	/** one row of the table "history" */
	public XML getHistoryDetailsById(String id) {
		XML xml = new XML("historydetails");
		xml.appendXML(sql(dacsession, "select * from history where id = ?", "rows", "history", id));
		return xml;
	}

	/** rows of a query on the history database (values bound to the ?) as <root><node><column>value</column>..</node>..</root> */
	static XML sql(DACSession dacsession, String query, String root, String node, Object... values) {
		XML xml = new XML(root);
		DACHistoryDatabase historydb = dacsession.dacconnection().dachistorydb();
		boolean own = historydb == null || historydb.db() == null;
		if (own) historydb = dacsession.dacsystem().historydb();
		try {
			if (historydb.db() == null) throw new DACException(historydb.statusmessage());
			Connection c = historydb.db().getConnection();
			try (PreparedStatement s = c.prepareStatement(query)) {
				for (int i = 0; i < values.length; i++) s.setObject(i + 1, values[i]);
				try (ResultSet r = s.executeQuery()) {
					ResultSetMetaData m = r.getMetaData();
					List<String> columns = new ArrayList<String>();
					for (int i = 1; i <= m.getColumnCount(); i++) columns.add(m.getColumnLabel(i));
					while (r.next()) {
						XML row = new XML(node);
						for (String col : columns) row.appendNode(col, r.getString(col));
						xml.appendXML(row);
					}
				}
			}
		} catch (Exception e) {
			log.error("sql()...[ERROR]: " + e.getMessage());
		} finally {
			if (own) historydb.destroy();
		}
		return xml;
	}
}

// Part of the replacement of the system plugin: policy and report packages. A package directory
// <importdirectory>/<category>/<name>/ holds <kind>package.xml (root <kind>package, one child per
// property, e.g. version, type) and the items <items>/*.xml (root <item>, one child per property, the
// item id in <itemid>, else the file name). Installed: (:Kindpackage {kindpackageid, category, name, ...})
// <-[:BELONGS_TO]-(:Item {itemid, status})-[:BELONGS_TO]->(engine). An empty category, name or type filter means all.
package de.melvinia.plugin.daccord;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.xml.XML;

class DACPackages {

	private static final Logger log = LogManager.getLogger(DACPackages.class);

	private final DACSession dacsession;
	private final String label;     // Policypackage
	private final String kind;      // policypackage
	private final String itemlabel; // Policy
	private final String item;      // policy
	private final String engineid;

	DACPackages(DACSession dacsession, String label, String kind, String itemlabel, String item, String engineid) {
		this.dacsession = dacsession;
		this.label = label;
		this.kind = kind;
		this.itemlabel = itemlabel;
		this.item = item;
		this.engineid = engineid;
	}

	private Graph db() {
		return dacsession.dacconnection().dacsystemdb().db();
	}

	private String items() {
		return item.endsWith("y") ? item.substring(0, item.length() - 1) + "ies" : item + "s";
	}

	private static Map<String, Object> properties(XML xml) {
		Map<String, Object> values = new HashMap<String, Object>();
		xml.getElementStream().filter(e -> e.elements().isEmpty()).forEach(e -> values.put(e.getName(), e.getText()));
		return values;
	}

	/** the package definition of the directory, an empty element when there is none */
	XML definition(String importdirectory, String category, String name) {
		File file = new File(new File(new File(importdirectory, category == null ? "" : category), name == null ? "" : name), kind + ".xml");
		XML xml = file.isFile() ? XML.readFromFile(file) : null;
		if (xml == null || !xml.hasNodes()) return new XML(kind);
		setValueOrAppend(xml, "category", category);
		setValueOrAppend(xml, "name", name);
		return xml;
	}

	private boolean setValueOrAppend(XML xml, String name, String value) {
		if (xml.getValue(name) == null) xml.appendNode(name, value);
		return true;
	}

	/** null for an empty filter, which means all */
	private static String all(String filter) {
		return filter == null || filter.isEmpty() ? null : filter;
	}

	/** creates the installed package from its definition, with the id it gives, else the next free number; none without definition */
	XML create(String importdirectory, String category, String name) {
		XML def = definition(importdirectory, category, name);
		if (!def.hasNodes()) throw new DACException("ERROR_" + kind.toUpperCase() + "_NOTFOUND");
		Map<String, Object> values = properties(def);
		values.put("category", category);
		values.put("name", name);
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("values", values);
		try {
			return db().getXML("OPTIONAL MATCH (o:" + label + ") WITH coalesce($values." + kind + "id, toString(coalesce(max(toInteger(o." + kind + "id)), 0) + 1)) AS id "
					+ "CREATE (pp:" + label + ") SET pp += $values, pp." + kind + "id = id "
					+ "RETURN pp." + kind + "id AS " + kind + "id, pp.category AS category, pp.name AS name, pp.version AS version", kind + "s", kind, p)
					.getFirstChild();
		} catch (Exception e) {
			log.error("create()...[ERROR]: " + e.getMessage());
			return new XML(kind);
		}
	}

	/** sets the properties of the definition on the installed packages of category and name */
	Boolean update(String importdirectory, String category, String name) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("values", properties(definition(importdirectory, category, name)));
		p.put("category", category);
		p.put("name", name);
		return run("MATCH (pp:" + label + " {category:$category, name:$name}) SET pp += $values", p);
	}

	Boolean delete(String packageid) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("id", packageid);
		return run("MATCH (pp:" + label + " {" + kind + "id:$id}) OPTIONAL MATCH (i:" + itemlabel + ")-[:BELONGS_TO]->(pp) DETACH DELETE i, pp", p);
	}

	/** the installed packages (null filters are left out) */
	XML installed(String packageid, String category, String name, String type, String integrationpackageid) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("id", packageid);
		p.put("category", all(category));
		p.put("name", all(name));
		p.put("type", all(type));
		p.put("ip", integrationpackageid);
		try {
			XML rows = db().getXML("MATCH (pp:" + label + ") WHERE ($id IS NULL OR pp." + kind + "id = $id) AND ($category IS NULL OR pp.category = $category) "
					+ "AND ($name IS NULL OR pp.name = $name) AND ($type IS NULL OR pp.type = $type) "
					+ "AND ($ip IS NULL OR pp.integrationpackageid = $ip) UNWIND keys(pp) AS k "
					+ "RETURN pp." + kind + "id AS id, k AS name, toString(pp[k]) AS value ORDER BY id", "rows", "row", p);
			XML packages = new XML(kind + "s");
			Map<String, XML> byid = new java.util.LinkedHashMap<String, XML>();
			rows.getElementStream().forEach(e -> {
				XML row = new XML(e);
				byid.computeIfAbsent(row.getValue("id"), k -> new XML(kind)).appendNode(row.getValue("name"), row.getValue("value"));
			});
			byid.values().forEach(packages::appendXML);
			return packages;
		} catch (Exception e) {
			log.error("installed()...[ERROR]: " + e.getMessage());
			return new XML(kind + "s");
		}
	}

	/** the installed packages, each with an <update> holding the directory's definition when its version differs */
	XML installedWithUpdates(String importdirectory, String packageid, String category, String name, String type, String integrationpackageid) {
		XML packages = installed(packageid, category, name, type, integrationpackageid);
		XML result = new XML(kind + "s");
		packages.getElementStream().forEach(e -> {
			XML pp = new XML(e);
			XML def = definition(importdirectory, pp.getValue("category"), pp.getValue("name"));
			if (def.hasNodes() && def.getValue("version") != null && !def.getValue("version").equals(pp.getValue("version"))) {
				XML update = new XML("update");
				update.appendXML(def);
				pp.appendXML(update);
			}
			result.appendXML(pp);
		});
		return result;
	}

	/** the package definitions of the directories (<dir>/<category>/<name>/) that are not installed */
	XML installable(List<String> importdirectories, String category, String name, String type) {
		XML result = new XML(kind + "s");
		for (String dir : importdirectories) {
			String[] categories = all(category) != null ? new String[] { category } : new File(dir).list((d, f) -> new File(d, f).isDirectory());
			for (String c : categories == null ? new String[0] : categories) {
				File[] names = new File(dir, c).listFiles(File::isDirectory);
				if (names == null) continue;
				for (File n : names) {
					if (all(name) != null && !name.equals(n.getName())) continue;
					XML def = definition(dir, c, n.getName());
					if (!def.hasNodes() || (all(type) != null && !type.equals(def.getValue("type")))) continue;
					if (installed(null, c, n.getName(), null, null).hasNodes()) continue;
					setValueOrAppend(def, "importdirectory", dir);
					result.appendXML(def);
				}
			}
		}
		return result;
	}

	/** the item definitions of a package directory, each as property map */
	private List<Map<String, Object>> itemDefinitions(String importdirectory, String category, String name, String onlyid) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		File[] files = new File(new File(new File(importdirectory, category), name), items()).listFiles((d, f) -> f.endsWith(".xml"));
		if (files == null) return list;
		java.util.Arrays.sort(files);
		for (File f : files) {
			Map<String, Object> values = properties(XML.readFromFile(f));
			values.putIfAbsent(item + "id", f.getName().replaceAll("\\.xml$", ""));
			if (onlyid == null || onlyid.equals(values.get(item + "id"))) list.add(values);
		}
		return list;
	}

	/** creates the items of the package directory (only the one with onlyid when given) on this engine, in the package parameters' packageid */
	XML importItems(String importdirectory, String category, String name, String onlyid, Map<String, Object> parameters) {
		XML result = new XML(items());
		for (Map<String, Object> values : itemDefinitions(importdirectory, category, name, onlyid)) {
			Map<String, Object> p = new HashMap<String, Object>();
			p.put("values", values);
			p.put("id", values.get(item + "id"));
			p.put("engineid", engineid);
			p.put("packageid", parameters == null ? null : parameters.get(kind + "id"));
			if (run("MATCH (e:" + label.replace("package", "Engine") + " {engineid:$engineid}) MERGE (i:" + itemlabel + " {" + item + "id:$id}) "
					+ "SET i += $values, i.status = coalesce(i.status, 'imported') MERGE (i)-[:BELONGS_TO]->(e) "
					+ "WITH i OPTIONAL MATCH (pp:" + label + " {" + kind + "id:$packageid}) FOREACH (x IN CASE WHEN pp IS NULL THEN [] ELSE [pp] END | "
					+ "MERGE (i)-[:BELONGS_TO]->(x))", p)) {
				XML x = new XML(item);
				x.appendNode(item + "id", String.valueOf(values.get(item + "id")));
				result.appendXML(x);
			}
		}
		return result;
	}

	/** sets the definitions of the directory on the items the engine has */
	Boolean updateItems(String importdirectory, String category, String name, Map<String, Object> parameters) {
		boolean success = true;
		for (Map<String, Object> values : itemDefinitions(importdirectory, category, name, null)) {
			Map<String, Object> p = new HashMap<String, Object>();
			p.put("values", values);
			p.put("id", values.get(item + "id"));
			success &= run("MATCH (i:" + itemlabel + " {" + item + "id:$id}) SET i += $values", p);
		}
		return success;
	}

	Boolean schedule(String packageid) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("id", packageid);
		return run("MATCH (i:" + itemlabel + ")-[:BELONGS_TO]->(:" + label + " {" + kind + "id:$id}) SET i.status = 'scheduled'", p);
	}

	private Boolean run(String statement, Map<String, Object> p) {
		try {
			db().execute(statement, p);
			return true;
		} catch (Exception e) {
			log.error("run()...[ERROR]: " + e.getMessage());
			return false;
		}
	}
}

package de.melvinia.gadget;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

public class DataHelper {
	/**
	 * Get the number of filtered dataareas the given permission has access to
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @param name Name of the dataarea
	 * @param applicationname Application to which the data area belongs
	 * @return XML of the dataarea count
	 */
	public static XML filterDataareasForPermissionCount(GadgetLogger log, String globaluniqueid, String name, String applicationname) {
		// The count methods return the first child of the result XML, which is the single count
		// row. On a GraphException they log it and return null, so callers must handle null.
		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "})-[r:HAS_ACCESS]->(d:Dataarea) \r\n" + 
									 "MATCH (d)-[:PART_OF]->(app:Application) \r\n";
			// WHERE follows the second MATCH, so it can refer to both d and app. Only the first
			// filter present opens with WHERE, and the application filter switches to AND when a
			// name filter was already added. Both filters lowercase the stored value only, so
			// matching depends on what QueryParameters.addParameter does with the given value.
			if (name != null && !name.equals("")) statementfilter +=  " WHERE tolower(d.name) contains " + queryParameters.addParameter("name", name, "d")+ "\r\n";
			// Repeats the name check from the previous line, so exactly one WHERE keyword is
			// emitted. With name="" and applicationname="x" the clause becomes WHERE
			// tolower(app.name) contains ...
			if (applicationname != null && !applicationname.equals("")) statementfilter += (name != null && !name.equals("") ? "AND " : "WHERE ") + "tolower(app.name) contains " + queryParameters.addParameter("applicationname", applicationname, "app") + "\r\n";
			statementfilter += "RETURN count(DISTINCT d) as dataareacountfilter";

			//Get the dataarea count
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareacounts", "dataareacountfilter", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterDataareasForPermissionCount...[ERROR]: " + e);
		}
		return null;
	}
	
	/**
	 * Get a filtered list of dataareas the given permission has access to
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @param name Name of the dataarea
	 * @return XML of dataareas
	 */
	public static XML filterDataareasForPermissionSod(GadgetLogger log, String globaluniqueid, String name, String showall) {
		// Passing null for applicationname skips the application filter entirely.
		return filterDataareasForPermissionSod(log, globaluniqueid, name, showall, null);
	}
	
	/**
	 * Get a filtered list of dataareas the given permission has access to
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @param name Name of the dataarea
	 * @param applicationname Application to which the data area belongs
	 * @return XML of dataareas
	 */
	public static XML filterDataareasForPermissionSod(GadgetLogger log, String globaluniqueid, String name, String showall, String applicationname) {
		log.debug("filterDataareasForPermissionSod...[Datahelper]...running");
		// On a GraphException the error is printed and logged, and null is returned instead of an
		// empty list.
		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "})-[r:HAS_ACCESS]->(d:Dataarea) \r\n" + 
									 "MATCH (d)-[:PART_OF]->(app:Application) \r\n";
			// Same WHERE/AND chaining as in filterDataareasForPermissionCount. The list and its
			// count must keep identical filters so the displayed total matches the rows.
			if (name != null && !name.equals("")) statementfilter +=  " WHERE tolower(d.name) contains " + queryParameters.addParameter("name", name, "d")+ "\r\n";
			if (applicationname != null && !applicationname.equals("")) statementfilter += (name != null && !name.equals("") ? "AND " : "WHERE ") + "tolower(app.name) contains " + queryParameters.addParameter("applicationname", applicationname, "app") + "\r\n";
			// A dataarea in several applications yields one row per application from the first
			// MATCH. WITH DISTINCT d, r collapses these rows, and the OPTIONAL MATCH then lists
			// every application of the area, not only those that passed the application filter.
			statementfilter += "WITH DISTINCT d, r \r\n" + 
							   "OPTIONAL MATCH (d)-[:PART_OF]->(allApp:Application) \r\n" + 
							   "WITH d, r, count(DISTINCT allApp) as applicationcount, collect(DISTINCT allApp.name) as applicationnameslist \r\n" + 
							   "RETURN d.dataareaid as dataareaid, d.name as name, d.description as description, d.criticalityconfidentiality as criticalityconfidentiality, d.criticalityintegrity as criticalityintegrity, d.criticalityavailability as criticalityavailability, applicationcount, reduce(joined = '', n IN applicationnameslist | CASE WHEN joined = '' THEN n ELSE joined + ', ' + n END) as applicationnames, r.scoperead as scoperead, r.scopewrite as scopewrite \r\n" +
							   "ORDER BY name";
			// Only the string "true" in any case shows all rows. Null or any other value appends
			// limit 10 after ORDER BY, so the first ten by name are returned.
			if (showall == null || !showall.equalsIgnoreCase("true")) statementfilter += " limit 10";
			
			log.debug("filterDataareasForPermissionSod...[statement]: " + statementfilter);

			//Get the dataareas
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareas", "dataarea", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterDataareasForPermissionSod...[ERROR]: " + e);
		}
		return null;
	}
	
	/**
	 * Get the number of dataareas the given permission has access to
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @return XML of the dataarea count
	 */
	public static XML filterDataareasForPermissionSodCount(GadgetLogger log, String globaluniqueid) {
		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			// This count does not require a PART_OF application, unlike the filtered counts.
			// Dataareas without an application are counted here but not in the filtered variant.
			String statementfilter = "MATCH(so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "})-[r:HAS_ACCESS]->(d:Dataarea) \r\n" + 
									 "RETURN count(DISTINCT d) as dataareacount";
			
			//Get the dataarea count
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareacounts", "dataareacount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterDataareasForPermissionSodCount...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Get the number of filtered dataareas the given permission has access to
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @param name Name of the dataarea
	 * @return XML of the dataarea count
	 */
	public static XML filterDataareasForPermissionSodCount(GadgetLogger log, String globaluniqueid, String name) {
		// Passing null for applicationname skips the application filter.
		return filterDataareasForPermissionSodCount(log, globaluniqueid, name, null);
	}
	
	/**
	 * Get the number of filtered dataareas the given permission has access to
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @param name Name of the dataarea
	 * @param applicationname Application to which the data area belongs
	 * @return XML of the dataarea count
	 */
	public static XML filterDataareasForPermissionSodCount(GadgetLogger log, String globaluniqueid, String name, String applicationname) {
		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			// The filtered count needs at least one PART_OF application, so with empty filters it
			// can be lower than the unfiltered count.
			String statementfilter = "MATCH(so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "})-[r:HAS_ACCESS]->(d:Dataarea) \r\n" + 
									 "MATCH (d)-[:PART_OF]->(app:Application) \r\n";
			if (name != null && !name.equals("")) statementfilter +=  " WHERE tolower(d.name) contains " + queryParameters.addParameter("name", name, "d")+ "\r\n";
			if (applicationname != null && !applicationname.equals("")) statementfilter += (name != null && !name.equals("") ? "AND " : "WHERE ") + "tolower(app.name) contains " + queryParameters.addParameter("applicationname", applicationname, "app") + "\r\n";
			// count(DISTINCT d) keeps an area in several matching applications from being counted
			// more than once.
			statementfilter += "RETURN count(DISTINCT d) as dataareacountfilter";

			//Get the dataarea count
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareacounts", "dataareacountfilter", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterDataareasForPermissionCount...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Get a filtered list of Functionalareas to the given permission
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @param name Name of the functional area
	 * @return XML of functinal areas
	 */
	public static XML filterFunctionalareasForPermission(GadgetLogger log, String globaluniqueid, String name, String showall) {
		// Passing null for applicationname skips the application filter.
		return filterFunctionalareasForPermission(log, globaluniqueid, name, showall, null);
	}
	
	/**
	 * Get a filtered list of Functionalareas to the given permission
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @param name Name of the functional area
	 * @param applicationname Application to which the functional area belongs
	 * @return XML of functinal areas
	 */
	public static XML filterFunctionalareasForPermission(GadgetLogger log, String globaluniqueid, String name, String showall, String applicationname) {
		log.debug("filterFunctionalareasForPermission...[Datahelper]...running");
		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "})-[r:ASSIGNED_TO]->(d:Functionalarea) \r\n" + 
									 "MATCH (d)-[:PART_OF]->(app:Application) \r\n";
			if (name != null && !name.equals("")) statementfilter +=  " WHERE tolower(d.name) contains " + queryParameters.addParameter("name", name, "d")+ "\r\n";
			if (applicationname != null && !applicationname.equals("")) statementfilter += (name != null && !name.equals("") ? "AND " : "WHERE ") + "tolower(app.name) contains " + queryParameters.addParameter("applicationname", applicationname, "app") + "\r\n";
			// Collapses the per-application rows of the first MATCH before the full application
			// list is collected, as for dataareas.
			statementfilter += "WITH DISTINCT d, r \r\n" + 
							   "OPTIONAL MATCH (d)-[:PART_OF]->(allApp:Application) \r\n" + 
							   "WITH d, r, count(DISTINCT allApp) as applicationcount, collect(DISTINCT allApp.name) as applicationnameslist \r\n" + 
							   "RETURN d.functionalareaid as functionalareaid, d.name as name, d.description as description, applicationcount, reduce(joined = '', n IN applicationnameslist | CASE WHEN joined = '' THEN n ELSE joined + ', ' + n END) as applicationnames, r.scoperead as scoperead, r.scopewrite as scopewrite \r\n" + 
							   "ORDER BY name";
			// Only "true" in any case disables the ten-row limit, and null keeps the limit.
			if (showall == null || !showall.equalsIgnoreCase("true")) statementfilter += " limit 10";
			
			log.debug("filterFunctionalareasForPermission...[statement]: " + statementfilter);

			//Get the functional areas
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "functionalareas", "functionalarea", queryParameters.getQueryParameters());
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterFunctionalareasForPermission...[ERROR]: " + e);
		}
		return null;
	}
	
	/**
	 * Get the number of functionalareas to the given permission
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @return XML of functionalareas
	 */
	public static XML filterFunctionalareasForPermissionCount(GadgetLogger log, String globaluniqueid) {
		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			// As with the dataarea count, functional areas without an application are included
			// here but not in the filtered count.
			String statementfilter = "MATCH(so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "})-[r:ASSIGNED_TO]->(d:Functionalarea) \r\n" + 
									 "RETURN count(DISTINCT d) as functionalareacount";
			
			//Get the functional area count
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "functionalareacounts", "functionalareacount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterFunctionalareasForPermissionCount...[ERROR]: " + e);
		}
		return null;
	}
	
	/**
	 * Get the number of filtered functionalareas connected to the given permission
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @param name Name of the functional area
	 * @return XML of functinal areas
	 */
	public static XML filterFunctionalareasForPermissionCount(GadgetLogger log, String globaluniqueid, String name) {
		// Passing null for applicationname skips the application filter.
		return filterFunctionalareasForPermissionCount(log, globaluniqueid, name, null);
	}
	
	/**
	 * Get the number of filtered functionalareas connected to the given permission
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @param name Name of the functional area
	 * @param applicationname Application to which the functional area belongs
	 * @return XML of functinal areas
	 */
	public static XML filterFunctionalareasForPermissionCount(GadgetLogger log, String globaluniqueid, String name, String applicationname) {
		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "})-[r:ASSIGNED_TO]->(d:Functionalarea) \r\n" + 
									 "MATCH (d)-[:PART_OF]->(app:Application) \r\n";
			if (name != null && !name.equals("")) statementfilter +=  " WHERE tolower(d.name) contains " + queryParameters.addParameter("name", name, "d")+ "\r\n";
			if (applicationname != null && !applicationname.equals("")) statementfilter += (name != null && !name.equals("") ? "AND " : "WHERE ") + "tolower(app.name) contains " + queryParameters.addParameter("applicationname", applicationname, "app") + "\r\n";
			statementfilter += "RETURN count(DISTINCT d) as functionalareacountfilter";

			//Get the functional area count
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "functionalareacounts", "functionalareacountfilter", queryParameters.getQueryParameters()).getFirstChild();
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterFunctionalareasForPermissionCount...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Build a literal string array to be added to a Cypher query
	 * @param ids Array of dataarea IDs
	 * @return String formated for Cypher query
	 */
	private static String buildDataareaIdArrayLiteral(String[] ids) {
		// Builds a Cypher list literal such as ['a','b'] that is pasted directly into the query
		// text. Null and empty ids are skipped, so {"x", "", null, "y"} gives ['x','y'] and an
		// empty array gives []. The ids array itself must not be null, because the for-each loop
		// would throw a NullPointerException.
		String array = "[";
		// Tracks whether a comma separator is needed, so the literal never starts with a comma.
		Boolean first = true;
		for (String id : ids) 
			if (id != null && !id.equals("")) {
				//Escape the id so it stays inside the quoted Cypher literal
				String escaped = id.replace("\\", "\\\\").replace("'", "\\'");
				if (first) {
					array += "'" + escaped + "'";
					first = false;
				}
				else array += ",'" + escaped + "'";
			}
			
		array += "]";
		return array;
	}

	/**
	 * Gets a list of dataareas that are eligible to be added to the given permission
	 * Eligebla, means dataarea does not already exist in permission and is part of the application which owns the permission.
	 * @param globaluniqueid Globaluniqueid of the permission
	 * @param name Name of the dataarea
	 * @param showall whether to show all dataareas (true) or limited to 10 (not true)
	 * @param addedDataareaIds array of dataarea ids that the user added but have not been saved yet
	 * @param removedDataareaIds array of dataarea ids taht the user removed but have not been saved yet
	 * @return XML of dataareas to display in the list
	 */
	public static XML getEligibleDataareasForPermission(GadgetLogger log, String globaluniqueid, String name, String applicationname, String showall, String[] addedDataareaIds, String[] removedDataareaIds) {
		log.debug("getEligibleDataareasForPermission...[Datahelper]...running");

		//Format the dataareaIds for the Cypher Query
		String addedDataareaArray = buildDataareaIdArrayLiteral(addedDataareaIds);
		String removedDataareaArray = buildDataareaIdArrayLiteral(removedDataareaIds);

		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH (so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "}) \r\n" + 
									 "MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
									 "MATCH (d:Dataarea)-[:PART_OF]->(app) \r\n" + 
									 "WHERE (NOT (so)-[:HAS_ACCESS]->(d) OR d.dataareaid IN " + removedDataareaArray + ") \r\n" + 
									 "AND NOT d.dataareaid IN " + addedDataareaArray + " \r\n";
			if (name != null && !name.equals("")) statementfilter += "AND tolower(d.name) contains " + queryParameters.addParameter("name", name, "d") + "\r\n";
			statementfilter += "WITH DISTINCT d \r\n" +
							   "OPTIONAL MATCH (d)-[:PART_OF]->(allApp:Application) \r\n" + 
							   "WITH d, count(DISTINCT allApp) as applicationcount, collect(DISTINCT allApp.name) as applicationnameslist \r\n";
			// This filter runs after the collect, so it matches any application the area is part
			// of, not only the application that owns the permission.
			if (applicationname != null && !applicationname.equals("")) statementfilter += "WHERE any(n IN applicationnameslist WHERE tolower(n) contains " + queryParameters.addParameter("applicationname", applicationname, "d") + ") \r\n";
			statementfilter += "RETURN d.dataareaid as dataareaid, d.name as name, d.description as description, applicationcount, reduce(joined = '', n IN applicationnameslist | CASE WHEN joined = '' THEN n ELSE joined + ', ' + n END) as applicationnames ORDER BY d.name";
			// Ordering is by d.name, so the limit keeps the first ten eligible areas
			// alphabetically.
			if (showall == null || !showall.equalsIgnoreCase("true")) statementfilter += " limit 10";
			
			log.debug("getEligibleDataareasForPermission...[statement]: " + statementfilter);

			//Get the dataareas
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareas", "dataarea", queryParameters.getQueryParameters());
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getEligibleDataareasForPermission...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Get the number of dataareas that are eligible to be added to the given permission
	 * @param globaluniqueid 
	 * @param addedDataareaIds
	 * @param removedDataareaIds
	 * @return XML of the dataarea count
	 */
	public static XML getEligibleDataareasForPermissionCount(GadgetLogger log, String globaluniqueid, String[] addedDataareaIds, String[] removedDataareaIds) {
		//Format the dataareaIds for the Cypher Query
		String addedDataareaArray = buildDataareaIdArrayLiteral(addedDataareaIds);
		String removedDataareaArray = buildDataareaIdArrayLiteral(removedDataareaIds);

		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			// Without a name or application filter, this counts every eligible area of the owning
			// application, which is why the element is named dataareacount rather than
			// dataareacountfilter.
			String statementfilter = "MATCH (so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "}) \r\n" + 
									 "MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
									 "MATCH (d:Dataarea)-[:PART_OF]->(app) \r\n" + 
									 "WHERE (NOT (so)-[:HAS_ACCESS]->(d) OR d.dataareaid IN " + removedDataareaArray + ") \r\n" + 
									 "AND NOT d.dataareaid IN " + addedDataareaArray + " \r\n" +
									 "RETURN count(DISTINCT d) as dataareacount";
			
			//Get the dataarea count
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareacounts", "dataareacount", queryParameters.getQueryParameters()).getFirstChild();
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getEligibleDataareasForPermissionCount...[ERROR]: " + e);
		}
		return null;
	}

	/**
	 * Get the number of filtered dataareas that are eligible to be added to the given permission
	 * @param globaluniqueid
	 * @param name
	 * @param applicationname
	 * @param addedDataareaIds
	 * @param removedDataareaIds
	 * @return XML of the dataarea count
	 */
	public static XML getEligibleDataareasForPermissionCount(GadgetLogger log, String globaluniqueid, String name, String applicationname, String[] addedDataareaIds, String[] removedDataareaIds) {
		//Format the dataareaIds for the Cypher Query
		String addedDataareaArray = buildDataareaIdArrayLiteral(addedDataareaIds);
		String removedDataareaArray = buildDataareaIdArrayLiteral(removedDataareaIds);

		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH (so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "}) \r\n" + 
									 "MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
									 "MATCH (d:Dataarea)-[:PART_OF]->(app) \r\n" + 
									 "WHERE (NOT (so)-[:HAS_ACCESS]->(d) OR d.dataareaid IN " + removedDataareaArray + ") \r\n" + 
									 "AND NOT d.dataareaid IN " + addedDataareaArray + " \r\n";
			if (name != null && !name.equals("")) statementfilter += "AND tolower(d.name) contains " + queryParameters.addParameter("name", name, "d") + "\r\n";
			statementfilter += "WITH DISTINCT d \r\n" +
							   "OPTIONAL MATCH (d)-[:PART_OF]->(allApp:Application) \r\n" + 
							   "WITH d, collect(DISTINCT allApp.name) as applicationnameslist \r\n";
			// Applied after aggregation, as in getEligibleDataareasForPermission, so this count
			// and the list are filtered the same way.
			if (applicationname != null && !applicationname.equals("")) statementfilter += "WHERE any(n IN applicationnameslist WHERE tolower(n) contains " + queryParameters.addParameter("applicationname", applicationname, "d") + ") \r\n";
			statementfilter += "RETURN count(DISTINCT d) as dataareacountfilter";
			
			//Get the dataarea count
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareacounts", "dataareacountfilter", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getEligibleDataareasForPermissionCount...[ERROR]: " + e);
		}
		return null;
	}
	
	/**
	 * Build a literal string array to be added to a Cypher query
	 * @param ids Array of functionalarea IDs
	 * @return String formated for Cypher query
	 */
	private static String buildFunctionalareaIdArrayLiteral(String[] ids) {
		// Same as buildDataareaIdArrayLiteral, including the escape order, skipping null or empty
		// ids, and [] for no ids. The ids array must not be null.
		String array = "[";
		Boolean first = true;
		for (String id : ids) 
			if (id != null && !id.equals("")) {
				//Escape the id so it stays inside the quoted Cypher literal
				String escaped = id.replace("\\", "\\\\").replace("'", "\\'");
				if (first) {
					array += "'" + escaped + "'";
					first = false;
				}
				else array += ",'" + escaped + "'";
			}
			
		array += "]";
		return array;
	}

	/**
	 * Gets a list of functionalareas that are eligible to be assigned to the given permission,
	 * taking into account the unsaved additions and removals of the user.
	 * @return XML of functional areas
	 */
	public static XML getEligibleFunctionalareasForPermission(GadgetLogger log, String globaluniqueid, String name, String applicationname, String showall, String[] addedFunctionalareaIds, String[] removedFunctionalareaIds) {
		log.debug("getEligibleFunctionalareasForPermission...[Datahelper]...running");

		//Format the functionalareaIds for the Cypher Query
		String addedFunctionalareaArray = buildFunctionalareaIdArrayLiteral(addedFunctionalareaIds);
		String removedFunctionalareaArray = buildFunctionalareaIdArrayLiteral(removedFunctionalareaIds);

		try {
			//Prepare the query statement
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH (so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+ "}) \r\n" + 
									 "MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
									 "MATCH (d:Functionalarea)-[:PART_OF]->(app) \r\n" + 
									 "WHERE (NOT (so)-[:ASSIGNED_TO]->(d) OR d.functionalareaid IN " + removedFunctionalareaArray + ") \r\n" + 
									 "AND NOT d.functionalareaid IN " + addedFunctionalareaArray + " \r\n";
			if (name != null && !name.equals("")) statementfilter += "AND tolower(d.name) contains " + queryParameters.addParameter("name", name, "d") + "\r\n";
			statementfilter += "WITH DISTINCT d \r\n" +
							   "OPTIONAL MATCH (d)-[:PART_OF]->(allApp:Application) \r\n" + 
							   "WITH d, count(DISTINCT allApp) as applicationcount, collect(DISTINCT allApp.name) as applicationnameslist \r\n";
			// Matches against all application names of the functional area, not only the owning
			// application.
			if (applicationname != null && !applicationname.equals("")) statementfilter += "WHERE any(n IN applicationnameslist WHERE tolower(n) contains " + queryParameters.addParameter("applicationname", applicationname, "d") + ") \r\n";
			statementfilter += "RETURN d.functionalareaid as functionalareaid, d.name as name, d.description as description, applicationcount, reduce(joined = '', n IN applicationnameslist | CASE WHEN joined = '' THEN n ELSE joined + ', ' + n END) as applicationnames ORDER BY d.name";
			if (showall == null || !showall.equalsIgnoreCase("true")) statementfilter += " limit 10";
			
			log.debug("getEligibleFunctionalareasForPermission...[statement]: " + statementfilter);

			//Get the functional areas
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "functionalareas", "functionalarea", queryParameters.getQueryParameters());
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getEligibleFunctionalareasForPermission...[ERROR]: " + e);
		}
		return null;
	}
}

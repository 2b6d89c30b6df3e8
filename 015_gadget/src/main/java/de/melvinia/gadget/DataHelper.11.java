package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.Metadata;
import de.melvinia.plugin.neo4j.actionobject.ActionInitiatorObject;
import de.melvinia.plugin.neo4j.actionobject.ActionObject;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.util.ArrayList;
import java.util.List;

public class DataHelper {

	/* ***************************************************** */
	/* BEGIN Eligible functional areas for selected permissions */
	/* ***************************************************** */
	
	// Get the number of eligible functional areas that are not yet assigned to a specific permission
	// Search for functional areas that are not assigned to the permission or those that would be removed. Exclude the ones that would be added!
	public static XML getEligibleFunctionalareasForPermissionCount(GadgetLogger log, String globaluniqueid, String[] addedFunctionalareaIds, String[] removedFunctionalareaIds) {
		
		String addedFunctionalareaArray = buildFunctionalareaIdArrayLiteral(addedFunctionalareaIds);
		
		String removedFunctionalareaArray = buildFunctionalareaIdArrayLiteral(removedFunctionalareaIds);	
		
		try {

			QueryParameters queryParameters = new QueryParameters();
			
			String statementfilter = "MATCH (so:SecurityObject {globaluniqueid: "+queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+"}) \r\n" + 
			"MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
			"MATCH (d:Functionalarea)-[:PART_OF]->(app) \r\n" + 
			"WHERE (NOT (so)-[:ASSIGNED_TO]->(d) OR d.functionalareaid IN "+removedFunctionalareaArray+") \r\n" + 
			"AND NOT d.functionalareaid IN "+addedFunctionalareaArray+" \r\n" + 
			"RETURN count(DISTINCT d) as functionalareacount";
			
			// The count query returns one row, so its first child holds the count.
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,"functionalareacounts", "functionalareacount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getEligibleFunctionalareasForPermissionCount...[ERROR]: " + e);
		}
		// Null means the query failed; callers must handle it.
		return null;
	}
	
	// Get the number of eligible functional areas that are not yet assigned to a specific permission.
	// The search is filtered.
	// Search for functional areas that are not assigned to the permission or those that would be removed. Exclude the ones that would be added!
	public static XML getEligibleFunctionalareasForPermissionCount(GadgetLogger log, String globaluniqueid, 
		String name,
		String applicationname,		
		String[] addedFunctionalareaIds, String[] removedFunctionalareaIds) {

		String addedFunctionalareaArray = buildFunctionalareaIdArrayLiteral(addedFunctionalareaIds);
		
		String removedFunctionalareaArray = buildFunctionalareaIdArrayLiteral(removedFunctionalareaIds);	
		
		try {
			QueryParameters queryParameters = new QueryParameters();
			
			String statementfilter = "MATCH (so:SecurityObject {globaluniqueid: "+queryParameters.addParameter("globaluniqueid", globaluniqueid, "so")+"}) \r\n" + 
			"MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
			"MATCH (d:Functionalarea)-[:PART_OF]->(app) \r\n" + 
			"WHERE (NOT (so)-[:ASSIGNED_TO]->(d) OR d.functionalareaid IN "+removedFunctionalareaArray+") \r\n" + 
			"AND NOT d.functionalareaid IN "+addedFunctionalareaArray+" \r\n" + 
			"";
			
			if (name!=null && !name.equals("")) {		
				statementfilter += "AND tolower(d.name) contains "+queryParameters.addParameter("name", name, "d")+"" + "\r\n";
			}						
			
			// Deduplicate d before collecting application names. Otherwise one functional area
			// reached through several paths would repeat in the list.
			statementfilter += "WITH DISTINCT d \r\n" + 
			"OPTIONAL MATCH (d)-[:PART_OF]->(allApp:Application) \r\n" + 
			"WITH d, collect(DISTINCT allApp.name) as applicationnameslist \r\n" 
			;
			
			// Filter application
			if (applicationname!=null && !applicationname.equals("")) {
				// This filter sits after the aggregation, so it tests the area's full list of
				// application names, not only the permission's own application. It matches if any
				// name contains the text.
				statementfilter += "WHERE any(n IN applicationnameslist WHERE tolower(n) contains "+queryParameters.addParameter("applicationname", applicationname, "d")+") \r\n";
			}
			
			statementfilter += "RETURN count(DISTINCT d) as functionalareacountfilter";	
			
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,"functionalareacounts", "functionalareacountfilter", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getEligibleFunctionalareasForPermissionCount...[ERROR]: " + e);
		}
		return null;
	}

	/* ***************************************************** */
	/* END Eligible functional areas for selected permissions */
	/* ***************************************************** */


	/* ***************************************************** */
	/* BEGIN Functional area operation calls */
	/* ***************************************************** */

	// Method to save the data areas for a permission based on a details view
	public static boolean savePermissionDataareas(GadgetLogger log, String dataareasString, String uniqueid, String systemid, 
		String actioninitiatoruniqueid,
		String actioninitiatorname,
		String actioninitiatoruniqueidpropertyname,
		String actioninitiatorobjecttype) {

		QueryParameters queryParameters = new QueryParameters();

		ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);

		Metadata metadata = new Metadata(new ActionObject[] {actionInitiatorObject});

		List<String> addDataareaStatements = new ArrayList<String>();
		List<String> editDataareaStatements = new ArrayList<String>();
		
		String dataareaCollection_delete = "";
		
		boolean delete = false;
		boolean edit = false;
		boolean add = false;

		// A null or empty input runs no statement and still reports success.
		if (dataareasString!=null) {
			if (!dataareasString.isEmpty()) {
				String[] dataareas = dataareasString.split(";");

				for (String dataareaitem : dataareas) {
					// Every item needs four comma-separated fields: id, scoperead, scopewrite and
					// operation, as in "D1,true,false,add". Fewer fields throw
					// ArrayIndexOutOfBoundsException. String.split drops trailing empty fields, so
					// "D1,,," also fails, while "D1,,,delete" gives empty scopes.
					String[] dataarea = dataareaitem.split(",");
					String dataareaid = dataarea[0];
					String scoperead = dataarea[1];
				
					String scopewrite = dataarea[2];					
					String operation = dataarea[3];

					// The operation is matched case-insensitively. Any value other than add, edit
					// or delete is ignored without error.
					if (operation!=null && operation.equalsIgnoreCase("add")) {
						add = true;

						String statement_dataarea_add = "MATCH (so:SecurityObject{uniqueid: '"+escapeCypherStringLiteral(uniqueid)+"'})<-[:OWNS_SECURITYOBJECT]-(app:Application{systemid: '"+escapeCypherStringLiteral(systemid)+"'}) \r\n" + 
						"MATCH (d_add:Dataarea {dataareaid: '"+escapeCypherStringLiteral(dataareaid)+"'}) \r\n" + 
						"MERGE (d_add)<-[r_add:HAS_ACCESS]-(so) \r\n" + 
						"SET r_add.scoperead = '"+escapeCypherStringLiteral(scoperead)+"', r_add.scopewrite = '"+escapeCypherStringLiteral(scopewrite)+"' \r\n" +
						"REMOVE so.dataarea_assignment \r\n";

						addDataareaStatements.add(statement_dataarea_add);

					} else if (operation!=null && operation.equalsIgnoreCase("edit")) {
						edit = true;
						
						String statement_dataarea_edit = "MATCH (so:SecurityObject{uniqueid: '"+escapeCypherStringLiteral(uniqueid)+"'})<-[:OWNS_SECURITYOBJECT]-(app:Application{systemid: '"+escapeCypherStringLiteral(systemid)+"'}) \r\n" + 
						"OPTIONAL MATCH (so)-[r_edit:HAS_ACCESS]->(d_edit:Dataarea {dataareaid: '"+escapeCypherStringLiteral(dataareaid)+"'}) \r\n" + 							
						"SET r_edit.scoperead = '"+escapeCypherStringLiteral(scoperead)+"', r_edit.scopewrite = '"+escapeCypherStringLiteral(scopewrite)+"'";

						editDataareaStatements.add(statement_dataarea_edit);

					} else if (operation!=null && operation.equalsIgnoreCase("delete")) {
						delete = true;	
						
						// Delete conditions are joined with OR so one statement removes all of
						// them. For ids D1 and D2 the clause is d_delete.dataareaid = 'D1' OR
						// d_delete.dataareaid = 'D2'.
						dataareaCollection_delete = dataareaCollection_delete + (dataareaCollection_delete.equals("")?"":" OR ");
						dataareaCollection_delete = dataareaCollection_delete + "d_delete.dataareaid = '"+escapeCypherStringLiteral(dataareaid)+"'";
						
					}
				}

				// Delete relationships in bulk, not individually.
				String statement_dataareas_delete = "MATCH (so:SecurityObject{uniqueid: '"+escapeCypherStringLiteral(uniqueid)+"'})<-[:OWNS_SECURITYOBJECT]-(app:Application{systemid: '"+escapeCypherStringLiteral(systemid)+"'}) \r\n" + 
				"OPTIONAL MATCH (so)-[r_delete:HAS_ACCESS]->(d_delete:Dataarea) \r\n" + 
				"WHERE "+dataareaCollection_delete+" \r\n" + 
				"DELETE r_delete \r\n";

				// Deletes run first, then adds, then edits. An item deleted and re-added in the
				// same call therefore ends up assigned. Statements that ran before a
				// GraphException are not undone here.
				try { 
					// This statement is always built but runs only when at least one delete item
					// was seen. With no deletes its WHERE clause would be empty and the statement
					// would not be valid Cypher.
					if (delete) {
						Governance.dacconnection.dacsystemdb().db().execute(statement_dataareas_delete, queryParameters.getQueryParameters(), metadata);
					}
					
					if (add) {
						for (String addStatement : addDataareaStatements) {
							Governance.dacconnection.dacsystemdb().db().execute(addStatement, queryParameters.getQueryParameters(), metadata);
						}
					} 
				
					if (edit) {
						for (String editStatement : editDataareaStatements) {
							Governance.dacconnection.dacsystemdb().db().execute(editStatement, queryParameters.getQueryParameters(), metadata);
						}
					}

				} catch (GraphException e) {
					e.printStackTrace();
					// Failure is reported only through the return value; the exception is not
					// logged through log.
					return false;
				}
			}
		}

		return true;
	}

	// Method to save the functional areas for a permission based on a details view
	public static boolean savePermissionFunctionalareas(GadgetLogger log, String functionalareasString, String uniqueid, String systemid, 
		String actioninitiatoruniqueid,
		String actioninitiatorname,
		String actioninitiatoruniqueidpropertyname,
		String actioninitiatorobjecttype) {

		QueryParameters queryParameters = new QueryParameters();

		ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);

		Metadata metadata = new Metadata(new ActionObject[] {actionInitiatorObject});

		List<String> addFunctionalareaStatements = new ArrayList<String>();
		List<String> editFunctionalareaStatements = new ArrayList<String>();
		
		String functionalareaCollection_delete = "";
		
		boolean delete = false;
		boolean edit = false;
		boolean add = false;

		if (functionalareasString!=null) {
			if (!functionalareasString.isEmpty()) {
				String[] functionalareas = functionalareasString.split(";");

				for (String functionalareaitem : functionalareas) {
					// Each item has the same four-field layout as in savePermissionDataareas: id,
					// scoperead, scopewrite, operation. Missing fields throw
					// ArrayIndexOutOfBoundsException.
					String[] functionalarea = functionalareaitem.split(",");
					String functionalareaid = functionalarea[0];
					String scoperead = functionalarea[1];
				
					String scopewrite = functionalarea[2];					
					String operation = functionalarea[3];

					if (operation!=null && operation.equalsIgnoreCase("add")) {
						add = true;
						
						String statement_functionalarea_add = "MATCH (so:SecurityObject{uniqueid: '"+escapeCypherStringLiteral(uniqueid)+"'})<-[:OWNS_SECURITYOBJECT]-(app:Application{systemid: '"+escapeCypherStringLiteral(systemid)+"'}) \r\n" + 
						"MATCH (d_add:Functionalarea {functionalareaid: '"+escapeCypherStringLiteral(functionalareaid)+"'}) \r\n" + 
						"MERGE (d_add)<-[r_add:ASSIGNED_TO]-(so) \r\n" + 
						"SET r_add.scoperead = '"+escapeCypherStringLiteral(scoperead)+"', r_add.scopewrite = '"+escapeCypherStringLiteral(scopewrite)+"' \r\n" +
						"REMOVE so.functionalarea_assignment \r\n";

						addFunctionalareaStatements.add(statement_functionalarea_add);

					} else if (operation!=null && operation.equalsIgnoreCase("edit")) {
						edit = true;
						
						String statement_functionalarea_edit = "MATCH (so:SecurityObject{uniqueid: '"+escapeCypherStringLiteral(uniqueid)+"'})<-[:OWNS_SECURITYOBJECT]-(app:Application{systemid: '"+escapeCypherStringLiteral(systemid)+"'}) \r\n" + 
						"OPTIONAL MATCH (so)-[r_edit:ASSIGNED_TO]->(d_edit:Functionalarea {functionalareaid: '"+escapeCypherStringLiteral(functionalareaid)+"'}) \r\n" + 							
						"SET r_edit.scoperead = '"+escapeCypherStringLiteral(scoperead)+"', r_edit.scopewrite = '"+escapeCypherStringLiteral(scopewrite)+"'";

						editFunctionalareaStatements.add(statement_functionalarea_edit);

					} else if (operation!=null && operation.equalsIgnoreCase("delete")) {
						delete = true;	
						
						functionalareaCollection_delete = functionalareaCollection_delete + (functionalareaCollection_delete.equals("")?"":" OR ");
						functionalareaCollection_delete = functionalareaCollection_delete + "d_delete.functionalareaid = '"+escapeCypherStringLiteral(functionalareaid)+"'";
						
					}
				}

				// Delete relationships in bulk, not individually.
				String statement_functionalareas_delete = "MATCH (so:SecurityObject{uniqueid: '"+escapeCypherStringLiteral(uniqueid)+"'})<-[:OWNS_SECURITYOBJECT]-(app:Application{systemid: '"+escapeCypherStringLiteral(systemid)+"'}) \r\n" + 
				"OPTIONAL MATCH (so)-[r_delete:ASSIGNED_TO]->(d_delete:Functionalarea) \r\n" + 
				"WHERE "+functionalareaCollection_delete+" \r\n" + 
				"DELETE r_delete \r\n";

				try { 
					// Deletes run only when at least one delete item exists, since an empty OR
					// list would leave a bare WHERE. The order is delete, add, edit.
					if (delete) {
						Governance.dacconnection.dacsystemdb().db().execute(statement_functionalareas_delete, queryParameters.getQueryParameters(), metadata);
					}
					
					if (add) {
						for (String addStatement : addFunctionalareaStatements) {
							Governance.dacconnection.dacsystemdb().db().execute(addStatement, queryParameters.getQueryParameters(), metadata);
						}
					} 
				
					if (edit) {
						for (String editStatement : editFunctionalareaStatements) {
							Governance.dacconnection.dacsystemdb().db().execute(editStatement, queryParameters.getQueryParameters(), metadata);
						}
					}

				} catch (GraphException e) {
					e.printStackTrace();
					return false;
				}
			}
		}

		return true;
	}

	/* ***************************************************** */
	/* END Functional area operation calls */
	/* ***************************************************** */


	/* ***************************************************** */
	/* BEGIN Data areas for selected permissions */
	/* ***************************************************** */

	public static XML getDataareasForSelectedPermissions(GadgetLogger log, String[] permissionids, String name) {
		
		log.debug("getDataareasForSelectedPermissions...[Datahelper]...running");
		
		// This builds a Cypher list literal of escaped ids; ids a and b give ['a','b']. An empty
		// array gives [], which matches no permission, and a null array throws
		// NullPointerException.
		String permissionsarray = "[";			
		Boolean first = true;
		for (String id: permissionids) {
			

			if (first) {
				
				permissionsarray = permissionsarray + "'" + escapeCypherStringLiteral(id) + "'";
				first = false;
			} else {
				permissionsarray = permissionsarray + ",'" + escapeCypherStringLiteral(id) + "'";
			}
			
		}
		permissionsarray = permissionsarray + "]";

		try {

			QueryParameters queryParameters = new QueryParameters();
			
			String statementfilter = "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN " + permissionsarray + "\r\n" + 
			"MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
			"MATCH (d:Dataarea)-[:PART_OF]->(app) \r\n";

			if (name!=null && !name.equals("")) {		
				statementfilter += "WHERE tolower(d.name) contains "+queryParameters.addParameter("name", name, "d")+"" + "\r\n";
			}			
			// matchcount is the number of selected permissions whose application contains the data
			// area. It equals the number of selected ids when all of them share it.
			statementfilter += "RETURN d.dataareaid as dataareaid, d.name as name, d.description as description, d.criticalityconfidentiality as criticalityconfidentiality, d.criticalityintegrity as criticalityintegrity, d.criticalityavailability as criticalityavailability, count(DISTINCT so) as matchcount ORDER BY d.name";
			log.debug("getDataareasForSelectedPermissions...[statement]: " + statementfilter);
			
			// The whole result list is returned here, not just its first child as the count
			// methods do.
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,"dataareas", "dataarea", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getDataareasForSelectedPermissions...[ERROR]: " + e);
		}
		return null;
	}
	
	// Get the number of data areas that are assigned to the selected permissions
	public static XML getDataareasForSelectedPermissionsCount(GadgetLogger log, String[] permissionids) {

		String permissionsarray = "[";			
		Boolean first = true;
		for (String id: permissionids) {
			if (first) {
				permissionsarray = permissionsarray + "'" + escapeCypherStringLiteral(id) + "'";
				first = false;
			} else {
				permissionsarray = permissionsarray + ",'" + escapeCypherStringLiteral(id) + "'";
			}		
		}
		permissionsarray = permissionsarray + "]";
		
		try {

			QueryParameters queryParameters = new QueryParameters();
			
			// DISTINCT counts each data area once even when several selected permissions lead to
			// it.
			String statementfilter = "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN " + permissionsarray + "\r\n" + 
			"MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
			"MATCH (d:Dataarea)-[:PART_OF]->(app) \r\n" + 
			"RETURN count(DISTINCT d) as dataareacount";
			
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,"dataareacounts", "dataareacount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getDataareasForSelectedPermissionsCount...[ERROR]: " + e);
		}
		return null;
	}
	
	// Get the number of data areas that are assigned to the selected permissions.
	// The search is filtered.
	public static XML getDataareasForSelectedPermissionsCount(GadgetLogger log, String[] permissionids, String name) {

		String permissionsarray = "[";			
		Boolean first = true;
		for (String id: permissionids) {
			if (first) {
				permissionsarray = permissionsarray + "'" + escapeCypherStringLiteral(id) + "'";
				first = false;
			} else {
				permissionsarray = permissionsarray + ",'" + escapeCypherStringLiteral(id) + "'";
			}		
		}
		permissionsarray = permissionsarray + "]";

		try {
			QueryParameters queryParameters = new QueryParameters();
			
			String statementfilter = "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN " + permissionsarray + "\r\n" + 
			"MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
			"MATCH (d:Dataarea)-[:PART_OF]->(app) \r\n" ;
			
			if (name!=null && !name.equals("")) {	
				// The optional name filter must come before RETURN so that the filtered count
				// matches the filtered list.
				statementfilter += "WHERE tolower(d.name) contains "+queryParameters.addParameter("name", name, "d")+ "\r\n";						 	
			}
			
			statementfilter += "RETURN count(DISTINCT d) as dataareacountfilter";
			
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,"dataareacounts", "dataareacountfilter", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getDataareasForSelectedPermissionsCount...[ERROR]: " + e);
		}
		return null;
	}

	/* ***************************************************** */
	/* END Data areas for selected permissions */
	/* ***************************************************** */


	/* ***************************************************** */
	/* BEGIN Functional areas for selected permissions */
	/* ***************************************************** */

	public static XML getFunctionalareasForSelectedPermissions(GadgetLogger log, String[] permissionids, String name) {
		
		log.debug("getFunctionalareasForSelectedPermissions...[Datahelper]...running");
		
		String permissionsarray = "[";			
		Boolean first = true;
		for (String id: permissionids) {
			

			if (first) {
				
				permissionsarray = permissionsarray + "'" + escapeCypherStringLiteral(id) + "'";
				first = false;
			} else {
				permissionsarray = permissionsarray + ",'" + escapeCypherStringLiteral(id) + "'";
			}
			
		}
		permissionsarray = permissionsarray + "]";
		
		try {
			QueryParameters queryParameters = new QueryParameters();
			
			String statementfilter = "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN " + permissionsarray + "\r\n" + 
			"MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
			"MATCH (d:Functionalarea)-[:PART_OF]->(app) \r\n" ;

			if (name!=null && !name.equals("")) {		
				statementfilter += "WHERE tolower(d.name) contains "+queryParameters.addParameter("name", name, "d")+ "\r\n";
			}
	
			// matchcount is computed before the OPTIONAL MATCH. Otherwise it would be multiplied
			// by the number of applications the area belongs to.
			statementfilter += "WITH DISTINCT d, count(DISTINCT so) as matchcount \r\n" + 
			"OPTIONAL MATCH (d)-[:PART_OF]->(allApp:Application) \r\n" + 
			"WITH d, matchcount, count(DISTINCT allApp) as applicationcount, collect(DISTINCT allApp.name) as applicationnameslist \r\n" + 
			"RETURN d.functionalareaid as functionalareaid, d.name as name, d.description as description, applicationcount, reduce(joined = '', n IN applicationnameslist | CASE WHEN joined = '' THEN n ELSE joined + ', ' + n END) as applicationnames, matchcount ORDER BY d.name";
			log.debug("getFunctionalareasForSelectedPermissions...[statement]: " + statementfilter);
			
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,"functionalareas", "functionalarea", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getFunctionalareasForSelectedPermissions...[ERROR]: " + e);
		}
		return null;
	}
	
	// Get the number of functional areas that are assigned to the selected permissions
	public static XML getFunctionalareasForSelectedPermissionsCount(GadgetLogger log, String[] permissionids) {
		
		// This builds the same escaped list literal as the other methods; an empty id array yields
		// [] and a count of zero.
		String permissionsarray = "[";			
		Boolean first = true;
		for (String id: permissionids) {
			if (first) {
				permissionsarray = permissionsarray + "'" + escapeCypherStringLiteral(id) + "'";
				first = false;
			} else {
				permissionsarray = permissionsarray + ",'" + escapeCypherStringLiteral(id) + "'";
			}				
		}
		permissionsarray = permissionsarray + "]";
		
		try {
			QueryParameters queryParameters = new QueryParameters();
			
			String statementfilter = "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN " + permissionsarray + "\r\n" + 
			"MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
			"MATCH (d:Functionalarea)-[:PART_OF]->(app) \r\n" + 
			"RETURN count(DISTINCT d) as functionalareacount";
			
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,"functionalareacounts", "functionalareacount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getFunctionalareasForSelectedPermissionsCount...[ERROR]: " + e);
		}
		return null;
	}


	// Get the number of functional areas that are assigned to the selected permissions.
	// The search is filtered.
	public static XML getFunctionalareasForSelectedPermissionsCount(GadgetLogger log, String[] permissionids, String name) {

		String permissionsarray = "[";			
		Boolean first = true;
		for (String id: permissionids) {
			if (first) {
				permissionsarray = permissionsarray + "'" + escapeCypherStringLiteral(id) + "'";
				first = false;
			} else {
				permissionsarray = permissionsarray + ",'" + escapeCypherStringLiteral(id) + "'";
			}		
		}
		permissionsarray = permissionsarray + "]";

		try {
			QueryParameters queryParameters = new QueryParameters();
			
			String statementfilter = "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN " + permissionsarray + "\r\n" + 
			"MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) \r\n" + 
			"MATCH (d:Functionalarea)-[:PART_OF]->(app) \r\n" ;
			
			if (name!=null && !name.equals("")) {	
				// This uses the same name filter as getFunctionalareasForSelectedPermissions, so
				// the filtered count matches that list.
				statementfilter += "WHERE tolower(d.name) contains "+queryParameters.addParameter("name", name, "d")+ "\r\n";						 	
			}
			
			statementfilter += "RETURN count(DISTINCT d) as functionalareacountfilter";
			
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,"functionalareacounts", "functionalareacountfilter", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getFunctionalareasForSelectedPermissionsCount...[ERROR]: " + e);
		}
		return null;
	}
	/* ***************************************************** */
	/* END Functional areas for selected permissions */
	/* ***************************************************** */

	// Escapes a value for use inside a single-quoted Cypher string literal; null stays null
	private static String escapeCypherStringLiteral(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes must be doubled before quotes are escaped. Otherwise the backslash added in
		// front of a quote would itself be doubled and the quote would close the literal again.
		// For example, O'Neil becomes O\'Neil, and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
}

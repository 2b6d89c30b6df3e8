package de.melvinia.gadget;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.util.ArrayList;
import java.util.List;
import org.neo4j.driver.Record;

public class DataHelper {

	
	public static boolean editFunctionalareaPermission(GadgetLogger log, String functionalareaid, String permissionsString){
		
		
		QueryParameters queryParameters = new QueryParameters();

		List<String> addPermissionStatements = new ArrayList<String>();
		List<String> editPermissionStatements = new ArrayList<String>();
		String permissionCollection_delete = "";
		boolean delete = false;
		boolean edit = false;
		boolean add = false;
		
		
		// Each entry: uniqueid,scoperead,scopewrite,operation,systemid
		if(permissionsString != null && !permissionsString.isEmpty()) {
			String[] permissions = permissionsString.split(";");
			int index = 0;
			for(String permission_string: permissions){
				String[] permission = permission_string.split(",");
				String uniqueid = permission[0];
				String scoperead = permission[1];
				String scopewrite = permission[2];
				String operation = permission[3];
				String systemid = permission[4];
				String uniqueidParameter = queryParameters.addParameter("uniqueid" + index, uniqueid, "so");
				String systemidParameter = queryParameters.addParameter("systemid" + index, systemid, "app");
				String scopereadParameter = queryParameters.addParameter("scoperead" + index, scoperead, "r");
				String scopewriteParameter = queryParameters.addParameter("scopewrite" + index, scopewrite, "r");
				index++;
				
				if(operation != null && operation.equalsIgnoreCase("add")) {
					add = true;
					String statement_permission_add = "MATCH (d:Functionalarea{functionalareaid: "+queryParameters.addParameter("functionalareaid", functionalareaid, "d")+"}) \r\n" + 
							"OPTIONAL MATCH (so_add:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n" + 
							"WHERE (so_add.uniqueid = "+uniqueidParameter+" AND app.systemid = "+ systemidParameter + ") \r\n" +
							"CREATE (d)<-[:ASSIGNED_TO{scoperead: "+scopereadParameter+", scopewrite: "+ scopewriteParameter +"}]-(so_add) \r\n";
					addPermissionStatements.add(statement_permission_add);
					
				}else if (operation != null && operation.equalsIgnoreCase("edit")) {
					edit = true;
					String statement_permission_edit = "MATCH (d:Functionalarea{functionalareaid: "+queryParameters.addParameter("functionalareaid", functionalareaid, "d")+"}) \r\n" + 
							"OPTIONAL MATCH (d)<-[r_edit:ASSIGNED_TO]-(so_edit:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n" + 
							"WHERE (so_edit.uniqueid = "+uniqueidParameter+" AND app.systemid = "+ systemidParameter + ") \r\n" +
							"SET r_edit.scoperead = "+scopereadParameter+", r_edit.scopewrite = "+ scopewriteParameter;
					editPermissionStatements.add(statement_permission_edit);
					
				}else if(operation != null && operation.equalsIgnoreCase("delete")) {
					delete = true;
					permissionCollection_delete = permissionCollection_delete + (permissionCollection_delete.equals("") ? "" : " OR " );
					permissionCollection_delete = permissionCollection_delete +"(so_delete.uniqueid = "+uniqueidParameter+" AND app.systemid = "+systemidParameter+")";
				}
				
			}
			String statement_permissions_delete = "MATCH (d:Functionalarea{functionalareaid: "+queryParameters.addParameter("functionalareaid", functionalareaid, "d")+"}) \r\n" + 
					"OPTIONAL MATCH (d)<-[r_delete:ASSIGNED_TO]-(so_delete:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n" + 
					"WHERE "+permissionCollection_delete+" \r\n" + 
					"DELETE r_delete \r\n";
			
			try {
				if(delete) {
					Governance.dacconnection.dacsystemdb().db().execute( statement_permissions_delete, queryParameters.getQueryParameters());
				}
			
				if(add) {
					for(String s: addPermissionStatements) {
						Governance.dacconnection.dacsystemdb().db().execute(s, queryParameters.getQueryParameters());
					}
				}
				if(edit) {
					for(String s: editPermissionStatements) {
						Governance.dacconnection.dacsystemdb().db().execute(s, queryParameters.getQueryParameters());
					}
				}

			} catch (GraphException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	
	public static String getFunctionalareaId() {

		try {
			String s = Governance.dacconnection.dacsystemdb().db().getString("Match (f:Functionalarea) Return Count(f) as count", "count");
			return ""+(Integer.valueOf(s) +1);
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}

	}
	
	
	
	public static XML getConflicts(GadgetLogger log, String functionalareaid) {
		log.debug("getConflicts...[Datahelper]...running");
		//Based on the functionalareaid string select all accumulated conflicts on this string
		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter ="match(f:Functionalarea{functionalareaid: "+queryParameters.addParameter("functionalareaid", functionalareaid, "f")+"})-[]-(d:Functionalarea) \r\n"
					+ "return \r\n"
					+ "d.name as name, d.functionalareaid as functionalareaid, \r\n"
					+ "d.description as description; \r\n";

			log.debug("getConflicts...[statement]: " + statementfilter);

				XML certificationconfigurations = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,
						"conflicts", "conflict", queryParameters.getQueryParameters());
				return certificationconfigurations;
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getConflicts...[ERROR]: " + e);
			return null;
		}

	}


	public static XML getConflicts(GadgetLogger log, String functionalareaid, String functionalName, String showall) {
		log.debug("getConflicts...[Datahelper]...running");
		log.debug("getConflicts parameter functionalareaid "+functionalareaid);
		//Based on the functionalareaid string select all accumulated conflicts on this string
		try {
			QueryParameters queryParameters = new QueryParameters();
			
			String functionalarea = "";
			String contains = "";
			String functionalarea_return = "";
			
			if (functionalareaid.equals("")) {
				functionalarea = "";
			}else {
				functionalarea = "(d:Functionalarea {functionalareaid:"+queryParameters.addParameter("functionalareaid", functionalareaid, "d")+"})-[r:IN_CONFLICT]-";
			}
			
			if(!functionalName.equals("")) {
				contains = " WHERE tolower(s.name) contains "+queryParameters.addParameter("name", functionalName, "s")+" ";
			}
			boolean isShowall = showall != null && showall.equalsIgnoreCase("true");
			// Query all data (no filter)
			String statementAll = "Match " + functionalarea + "(s:Functionalarea) "
					+ "OPTIONAL MATCH (s)<-[:ASSIGNED_TO]-(so:SecurityObject) "
					+ "RETURN s.name as name, s.functionalareaid as functionalareaid, count(so) as permissioncount";
			// Same query with optional filter
			String statementfilter = "Match " + functionalarea + "(s:Functionalarea) " + contains
					+ " OPTIONAL MATCH (s)<-[:ASSIGNED_TO]-(so:SecurityObject) RETURN s.name as name, s.functionalareaid as functionalareaid, count(so) as permissioncount";
			// Append limit for rows only
			String statementRows = statementfilter + (isShowall ? "" : " LIMIT 10");

			log.debug("getConflicts...[statementAll]: " + statementAll);
			log.debug("getConflicts...[statementfilter]: " + statementfilter);

			// Get full set to compute total conflict count
			XML xmlAll = Governance.dacconnection.dacsystemdb().db().getXML(statementAll, "conflicts", "conflict",
					queryParameters.getQueryParameters());

			// Get filtered set to compute filtered conflict count
			XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "conflicts", "conflict",
					queryParameters.getQueryParameters());

			long countTotal = xmlAll.countNodesByXpath("//conflicts/conflict");
			long countFilter = xml.countNodesByXpath("//conflicts/conflict");
			
			if(countFilter == 0) {
				// Build result with full count
				XML xmlFiltered = new XML("conflicts");
				xmlFiltered.appendNode("conflictcount", Long.toString(countTotal));
				xmlFiltered.appendNode("conflictcountfilter", Long.toString(countFilter));
				return xmlFiltered;
			}else {
				// Get filtered rows only (limited if not showall)
				XML xmlRows = Governance.dacconnection.dacsystemdb().db().getXML(statementRows, "conflicts",
					"conflict", queryParameters.getQueryParameters());
				// Filter rows locally by name
				XML xmlFiltered = xmlRows.findNodes("//conflicts/conflict[contains(lower-case(name), '" + functionalName + "')]", 
					"conflicts");
				xmlFiltered.appendNode("conflictcount", Long.toString(countTotal));
				xmlFiltered.appendNode("conflictcountfilter", Long.toString(countFilter));
				return xmlFiltered;
			}
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getConflicts...[ERROR]: " + e);
			return null;
		}

	}

	
	/**
	 * Check for open conflicts.
	 */
	
	public static XML filterFunctionalareasForFunctionalarea(GadgetLogger log, String functionalareaid, String name, String addedPermissions, String showall){
		
		
		log.debug("At least at the start");
		
		log.debug("functionalareadid: "+functionalareaid);
		log.debug("name: "+name);
		log.debug("addedPermissions: "+addedPermissions);

		QueryParameters queryParameters = new QueryParameters();

		XML xml = new XML("permissionCollection");
		
		
		// Step 1 search for all optional conflicts anyway
		if(functionalareaid != null && !functionalareaid.isEmpty()) {
			// Remove all "fixed" conflicting permissions (edit, delete are removed as options)
			// and find the name, the uniqueid and how many permissions are assigned
			String statement = "MATCH (d:Functionalarea{functionalareaid:"+queryParameters.addParameter("functionalareaid", functionalareaid, "d")+"})-[r:IN_CONFLICT]-(f:Functionalarea)";
			// Step 1
			if(addedPermissions != null && !addedPermissions.isEmpty()) {
				String whereClause = "";
				int excludedIndex = 0;
				String[] permissions = addedPermissions.split(";");

				for(String s: permissions){
					String[] permission = s.split(",");
					String operation = permission[1];
					String uniqueid = permission[0];
					if(operation != null && (operation.equalsIgnoreCase("delete") || operation.equalsIgnoreCase("edit"))) {
						whereClause = whereClause + (whereClause.equals("") ? "WHERE " : " AND ");
						whereClause = whereClause + "NOT (f.functionalareaid = "+queryParameters.addParameter("excludedid" + excludedIndex, uniqueid, "f")+") ";
						excludedIndex++;
					}
				}
				statement = statement + whereClause;
			}
			// Step 2
			statement = statement + "OPTIONAL MATCH (f)<-[:ASSIGNED_TO]-(so:SecurityObject) RETURN f.functionalareaid as functionalareaid, f.name as name, count(so) as permissioncount, r.criticality as criticality ORDER BY name";
		

			try {

				log.debug("Statement filterFunctionalareasForFunctionalarea In first: " + statement);
				xml.appendXML(Governance.dacconnection.dacsystemdb().db().getXML(statement, "conflicts", "conflict", queryParameters.getQueryParameters()));
				
			} catch (GraphException e) {
				e.printStackTrace();

			}
			
		}
		// Go to Step 2 in case new permissions have been added and see if they introduce new conflicts.
		if(addedPermissions != null && !addedPermissions.isEmpty()) {
			
			// Part 1: check if we have new permissions at all
			boolean onlydelete = true;
			String whereClause = "";
			int addedIndex = 0;
			String[] permissions = addedPermissions.split(";");
						
			for(String s: permissions){
				String[] permission = s.split(",");
				String operation = permission[1];
				String uniqueid = permission[0];
				if(operation != null && !operation.equalsIgnoreCase("delete")) {
					onlydelete = false;
					whereClause = whereClause + (whereClause.equals("") ? "WHERE " : " OR ");
					whereClause = whereClause + "(f.functionalareaid = "+queryParameters.addParameter("addedid" + addedIndex, uniqueid, "f")+") ";
					addedIndex++;
				}
				
			}
			if(!onlydelete) {
				// Build subsequent search
				String statement = "MATCH (f:Functionalarea) \r\n"
						+ whereClause
						+ "OPTIONAL MATCH (f)<-[:ASSIGNED_TO]-(so:SecurityObject) RETURN f.functionalareaid as functionalareaid, f.name as name, count(so) as permissioncount ORDER BY name"; 
				
				
				try {
					log.debug("Statement filterFunctionalareasForFunctionalarea: " + statement);
					xml.appendXML(Governance.dacconnection.dacsystemdb().db().getXML(statement, "conflicts", "conflict", queryParameters.getQueryParameters()));
	
				} catch (GraphException e) {
					e.printStackTrace();
	
				}

			}
		}
		
		
		log.debug("After both: " + addedPermissions);
		
		long countTotal = xml.countNodesByXpath(
				"//conflicts/conflict");
		long countFilter = xml.countNodesByXpath(
				"//conflicts/conflict[contains(lower-case(name), '" + name + "')]");

		String limitPredicate = (showall != null && showall.equalsIgnoreCase("true")) ? "" : "[position() <= 10]";
		if(countFilter == 0) {
			// Build result with full count
			XML xmlFiltered = new XML("conflicts");
			xmlFiltered.appendNode("conflictcount", Long.toString(countTotal));
			xmlFiltered.appendNode("conflictcountfilter", Long.toString(countFilter));
			return xmlFiltered;
		}else {
			XML xmlFiltered = xml.findNodes(
					"//conflicts/conflict[contains(lower-case(name), '" + name + "')]" + limitPredicate,
					"conflicts");
			xmlFiltered.appendNode("conflictcount", Long.toString(countTotal));
			xmlFiltered.appendNode("conflictcountfilter", Long.toString(countFilter));
			return xmlFiltered;
		}
	}
	
	
	public static XML filterRemainingFunctionalareasForFunctionalarea(GadgetLogger log, String functionalareaid, String name, String addedPermissions, String existingPermissions, String showall){
		
		QueryParameters queryParameters = new QueryParameters();
		String where_clause = "";
		
		String statement = "MATCH (f:Functionalarea) ";
		
		
		//Prepare name as filter if one is added
		if(name != null && !name.equals("")) {
			where_clause = " WHERE (tolower(f.name) contains "+queryParameters.addParameter("name", name, "f")+")\r\n";
		}
		
		int excludedIndex = 0;
		//Lets use the added permissions to clear out potentially conflicting added permissions
		if(addedPermissions != null && !addedPermissions.equals("")) {
			String[] permissions = addedPermissions.split(";");
			for(String permission_string: permissions){
				String[] permission = permission_string.split(",");
				String operation = permission[1];
				String uniqueid = permission[0];
				if(operation != null && !operation.equalsIgnoreCase("delete")) {
					where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
					where_clause = where_clause + "NOT (f.functionalareaid = "+queryParameters.addParameter("excludedid" + excludedIndex, uniqueid, "f")+") ";	
					excludedIndex++;
				}
			}
		}
		if(existingPermissions != null && !existingPermissions.equals("")) {
			String[] permissions = existingPermissions.split(";");
			for(String permission_string: permissions){
				String[] permission = permission_string.split(",");
				String uniqueid = permission[0];				
					where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
					where_clause = where_clause + "NOT (f.functionalareaid = "+queryParameters.addParameter("excludedid" + excludedIndex, uniqueid, "f")+") ";	
					excludedIndex++;
			}
		}
		//Validate that the already connected requesting object never shows
		if(functionalareaid != null && !functionalareaid.equals("")) {
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + "NOT (f.functionalareaid = "+queryParameters.addParameter("functionalareaid", functionalareaid, "f")+") ";	
		}
		
		
		
		statement = statement + where_clause + "" + 
				"OPTIONAL MATCH (f)<-[:ASSIGNED_TO]-(so:SecurityObject) RETURN f.functionalareaid as functionalareaid, f.name as name, count(so) as permissioncount ORDER BY  name";
		if(showall == null || !showall.equalsIgnoreCase("true")) {
			statement = statement + " limit 10";
		}
		XML xml;
			try {
				xml = Governance.dacconnection.dacsystemdb().db().getXML(statement, "conflicts", "conflict", queryParameters.getQueryParameters());
	            return xml;
			} catch (GraphException e) {
				e.printStackTrace();
				return null;
			}
	}
	
public static XML filterRemainingFunctionalareasForFunctionalareaCount(GadgetLogger log, String functionalareaid, String addedPermissions, String existingPermissions){
		
		QueryParameters queryParameters = new QueryParameters();
		String where_clause = "";
		
		String statement = "MATCH (f:Functionalarea) ";
		
		
		int excludedIndex = 0;
		//Lets use the added permissions to clear out potentially conflicting added permissions
		if(addedPermissions != null && !addedPermissions.equals("")) {
			String[] permissions = addedPermissions.split(";");
			for(String permission_string: permissions){
				String[] permission = permission_string.split(",");
				String operation = permission[1];
				String uniqueid = permission[0];
				if(operation != null && !operation.equalsIgnoreCase("delete")) {
					where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
					where_clause = where_clause + "NOT (f.functionalareaid = "+queryParameters.addParameter("excludedid" + excludedIndex, uniqueid, "f")+") ";	
					excludedIndex++;
				}
			}
		}
		if(existingPermissions != null && !existingPermissions.equals("")) {
			String[] permissions = existingPermissions.split(";");
			for(String permission_string: permissions){
				String[] permission = permission_string.split(",");
				String uniqueid = permission[0];				
					where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
					where_clause = where_clause + "NOT (f.functionalareaid = "+queryParameters.addParameter("excludedid" + excludedIndex, uniqueid, "f")+") ";	
					excludedIndex++;
			}
		}
		//Validate that the already connected requesting object never shows
		if(functionalareaid != null && !functionalareaid.equals("")) {
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + "NOT (f.functionalareaid = "+queryParameters.addParameter("functionalareaid", functionalareaid, "f")+") ";	
		}
		
		
		
		statement = statement + where_clause + "RETURN count(f) as conflictcount";
		XML xml;
			try {
				xml = Governance.dacconnection.dacsystemdb().db().getXML(statement, "conflictcounts", "conflictcount", queryParameters.getQueryParameters());
	            return xml.getFirstChild();
			} catch (GraphException e) {
				e.printStackTrace();
				return null;
			}
	}

    public static XML filterRemainingFunctionalareasForFunctionalareaCount(GadgetLogger log, String functionalareaid, String name, String addedPermissions, String existingPermissions){

        QueryParameters queryParameters = new QueryParameters();
        String where_clause = "";

        String statement = "MATCH (f:Functionalarea) ";


        //Prepare name as filter if one is added
        if(name != null && !name.equals("")) {
            where_clause = " WHERE (tolower(f.name) contains "+queryParameters.addParameter("name", name, "f")+")\r\n";
        }

        int excludedIndex = 0;
        //Lets use the added permissions to clear out potentially conflicting added permissions
        if(addedPermissions != null && !addedPermissions.equals("")) {
            String[] permissions = addedPermissions.split(";");
            for(String permission_string: permissions){
                String[] permission = permission_string.split(",");
                String operation = permission[1];
                String uniqueid = permission[0];
                if(operation != null && !operation.equalsIgnoreCase("delete")) {
                    where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
                    where_clause = where_clause + "NOT (f.functionalareaid = "+queryParameters.addParameter("excludedid" + excludedIndex, uniqueid, "f")+") ";
                    excludedIndex++;
                }
            }
        }
        if(existingPermissions != null && !existingPermissions.equals("")) {
            String[] permissions = existingPermissions.split(";");
            for(String permission_string: permissions){
                String[] permission = permission_string.split(",");
                String uniqueid = permission[0];
                where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
                where_clause = where_clause + "NOT (f.functionalareaid = "+queryParameters.addParameter("excludedid" + excludedIndex, uniqueid, "f")+") ";
                excludedIndex++;
            }
        }
        //Validate that the already connected requesting object never shows
        if(functionalareaid != null && !functionalareaid.equals("")) {
            where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
            where_clause = where_clause + "NOT (f.functionalareaid = "+queryParameters.addParameter("functionalareaid", functionalareaid, "f")+") ";
        }

        statement = statement + where_clause + "RETURN count(f) as conflictcountfilter";
        XML xml;
        try {
            xml = Governance.dacconnection.dacsystemdb().db().getXML(statement, "conflictcounts", "conflictcount", queryParameters.getQueryParameters());
            return xml.getFirstChild();
        } catch (GraphException e) {
            e.printStackTrace();
            return null;
        }
    }

	public static boolean deleteFunctionalarea(GadgetLogger log, String functionalareaid){
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (f:Functionalarea {functionalareaid: "+queryParameters.addParameter("functionalareaid", functionalareaid, "f") +"}) DETACH DELETE f";
		log.debug("Deleti "+functionalareaid);
		log.debug(statement);
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
			return true;
		} catch (GraphException e) {
			log.error("deleteFunctionalarea...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}
		
	}
    
    public static boolean startCertifications() {
        String statement = "MATCH(c:Certification) WHERE date(c.startdate) <= date() and c.status = 'open' \r\n" +
                "SET c.status = 'running' \r\n" +
                "RETURN c.certificationid as certificationid, c.mailonstart as mailonstart";
        try {
            List<Record> certifications = Governance.dacconnection.dacsystemdb().db().execute(statement);
            for(Record certification: certifications) {
                String certificationId = certification.get("certificationid").asString();
                String mailOnStart = certification.get("mailonstart").asString();
				if(mailOnStart.equalsIgnoreCase("true")) {
					sendMailOnStart(certificationId);
				}
            }
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return true;
    }

    public static boolean endCertifications() {
        String statement = "MATCH(c:Certification) WHERE date(c.validitydate) <= date() and c.status = 'running' \r\n" +
                "SET c.status = 'finished' \r\n" +
                "RETURN c.certificationid as certificationid";
        try {
            Governance.dacconnection.dacsystemdb().db().execute(statement);
        } catch (GraphException e) {
            e.printStackTrace();
        }
        return true;
    }
    
    public static void processFirstReminderEmails() {
        String statement = "MATCH(c:Certification{status:'running'})-[:OWNS_CERTIFICATIONREQUEST]->" +
        "(cr:CertificationRequest)<-[:IS_CERTIFIER]-(p:Person)\r\n" +
        "WHERE \r\n" +
        "    (\r\n" +
        "        (cr.status IN ['open', 'reset'] AND duration.inDays(date(), date(coalesce(c.timeperioddate, cr.timeperioddate))).days <= toInteger(c.thresholdwarning))\r\n" +
        "        OR (cr.status IN ['certified', 'declined'] AND duration.inDays(date(), date(cr.validitydate)).days <= toInteger(c.thresholdwarning))\r\n" +
        "    ) \r\n" +
        "    AND NOT coalesce(cr.mailsend, '') IN ['overdue', 'critical', 'medium']\r\n" +
        "    AND c.mailonfirstreminder = 'true'\r\n" +
        "SET cr.mailsend = 'medium'\r\n" +
        "RETURN DISTINCT c.certificationid as certificationid, c.type as certificationtype, c.mailonfirstreminder as mailonfirstreminder, p.globaluniqueid as certifierid";
        try {
            List<Record> firstReminderCertifications = Governance.dacconnection.dacsystemdb().db().execute(statement, 10L);
            for(Record certification: firstReminderCertifications) {
                String certificationid = certification.get("certificationid").asString();
                String certificationtype = certification.get("certificationtype").asString();
                String certifierid = certification.get("certifierid").asString();
                String mailOnFirstReminder = certification.get("mailonfirstreminder").asString();
                if(mailOnFirstReminder.equalsIgnoreCase("true")) {
                	prepareMail(certificationid, certificationtype, certifierid, "firstreminder");
                }
            }
        } catch (GraphException e) {
            e.printStackTrace();
        }
    }


}

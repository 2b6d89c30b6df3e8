package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.Metadata;
import de.melvinia.plugin.neo4j.actionobject.ActionInitiatorObject;
import de.melvinia.plugin.neo4j.actionobject.ActionObject;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers that build Cypher statements with named parameters for data areas, functional areas and
 * their links to applications, security objects and responsible persons. Every method returns
 * false on a GraphException instead of throwing.
 */
public class DataHelper {

	/**
	 * Creates or updates a data area together with its application links, permissions and
	 * responsible person. The statements run one by one, so a failure part way leaves the earlier
	 * writes in place.
	 */
	public static boolean addDataarea(
										GadgetLogger log,
										String name,
										String description,
										String responsible,
										String confidentiality,
										String integrity,
										String availability,
										String applications,
										String permissionsString,
										String mainoperation,
										String dataareaid,
										String actioninitiatoruniqueid,
									    String actioninitiatorname,
									    String actioninitiatoruniqueidpropertyname,
									    String actioninitiatorobjecttype
			
			) {	      
			
			log.debug("addDataarea...[Datahelper]...running");
			
			// A missing id gets a generated one, so the same value can be used for the node and
			// for every relationship statement below.
			if (dataareaid == null || dataareaid.isEmpty())
			{
				dataareaid = getDataareaId();
			}
			
			try {
				QueryParameters queryParameters = new QueryParameters();
				String operation = ""; //defines if permission gets added or deleted
				   
				String dataareaidParam = queryParameters.addParameter("dataareaid", dataareaid,"d");
				String nameParam = queryParameters.addParameter("name", name,"d");
				String descriptionParam = queryParameters.addParameter("description", description,"d");
				String confidentialityParam = queryParameters.addParameter("confidentiality", confidentiality,"d");
				String integrityParam = queryParameters.addParameter("integrity", integrity,"d");
				String availabilityParam = queryParameters.addParameter("availability", availability,"d");
				   
				String statement_dataarea = "Create (d:Dataarea {name:"+ nameParam +", dataareaid:"+ dataareaidParam +",description:"+descriptionParam+",criticalityconfidentiality:"+confidentialityParam+",criticalityintegrity:"+integrityParam+", criticalityavailability:"+availabilityParam+"});";
				
				// Any mainoperation other than "add" turns the create into an update of the
				// existing node, and "edit" then clears the statement entirely. So the update form
				// is used only for values that are neither "add" nor "edit". A null mainoperation
				// throws NullPointerException before the try block's handler can help, since it is
				// not a GraphException.
				if (!mainoperation.equals("add"))
				{
					statement_dataarea = "Match (d:Dataarea {dataareaid:"+ dataareaidParam +"}) SET d.name = "+nameParam+",d.description = "+descriptionParam+",d.criticalityconfidentiality = "+confidentialityParam+",d.criticalityintegrity = "+integrityParam+",d.criticalityavailability = "+availabilityParam+" ";
				}

				if (mainoperation.contentEquals("edit"))
				{
					// With "edit" an empty statement string is still passed to execute below,
					// ahead of the application and permission statements.
					statement_dataarea = "";
				}
				
				List<String> statementApps = new ArrayList<String>(); 
				List<String> statementPermission = new ArrayList<String>(); 
				
				if (applications != null && !applications.isEmpty())
				{
					
					String[] apps = applications.split(";");
					int appIndex = 0;
			    	for (String s : apps)
			    	{			            	    
			            String[] app = s.split(",");
			            // Each ';'-separated application entry needs at least one ','-separated
			            // field, its systemid; the numbered parameter name keeps entries apart in
			            // the shared parameter map.
			            statementApps.add("Match (a:Application {systemid:"+queryParameters.addParameter("appsystemid"+appIndex, app[0],"a")+"}) "
			        			+ "Match (d:Dataarea {dataareaid: "+dataareaidParam+"}) "
			    				+ "CREATE (a)<-[:PART_OF]-(d)");
			            appIndex++;
			    	}
				}
				
				if (permissionsString != null && !permissionsString.isEmpty())
				{					
			    	String[] permissions = permissionsString.split(";");
			    	int permissionIndex = 0;
			    	for (String s : permissions)
			    	{			            	    
			            // Permission entries need five fields in the order uniqueid, scoperead,
			            // scopewrite, operation, systemid. Only "add" (case-sensitive) creates;
			            // every other value produces the Delete form.
			            String[] permission = s.split(",");
			            
			            if(permission[3].equals("add"))
			            	operation = "Create";
			            else
			            	operation = "Delete";
			            
			            statementPermission.add("Match (a:Application {systemid:"+queryParameters.addParameter("permsystemid"+permissionIndex, permission[4],"a")+"})-[:OWNS_SECURITYOBJECT]->(s:SecurityObject {uniqueid:"+queryParameters.addParameter("permuniqueid"+permissionIndex, permission[0],"s")+"}) "
			        			+ "Match (d:Dataarea {dataareaid: "+dataareaidParam+"}) "
			    				+ operation + " (s)-[:HAS_ACCESS {scoperead:"+queryParameters.addParameter("permscoperead"+permissionIndex, permission[1],"s")+",scopewrite:"+queryParameters.addParameter("permscopewrite"+permissionIndex, permission[2],"s")+"}]->(d)"); 
			            permissionIndex++;
			    	}
				}
		        
		        log.debug("addDataarea...[statement]: "+statement_dataarea);	
				
				// Order matters: the data area node has to exist before the PART_OF and HAS_ACCESS
				// statements can MATCH it.
				Governance.dacconnection.dacsystemdb().db().execute( statement_dataarea, queryParameters.getQueryParameters() );
				
				for (String s : statementApps)
				{			
					Governance.dacconnection.dacsystemdb().db().execute( s, queryParameters.getQueryParameters() );
				}
				
				//Generate Neo4j-Relationship for the Permissions
				for (String s : statementPermission)
				{			
					Governance.dacconnection.dacsystemdb().db().execute( s, queryParameters.getQueryParameters() );  
				}
		        
		        // The responsible relationship uses its own parameter set, so its names can repeat
		        // "dataareaid" without clashing with the main map. If no Person matches the
		        // responsible id, nothing is created but true is still returned.
		        QueryParameters queryParametersRelation = new QueryParameters();
		        String statement_responsible = "MATCH (d:Dataarea {dataareaid: "+queryParametersRelation.addParameter("dataareaid", dataareaid,"d")+"}) "
		        							+"MATCH(p:Person {globaluniqueid: "+queryParametersRelation.addParameter("globaluniqueid", responsible,"p")+"}) "
		        							+"CREATE (d)<-[rel:IS_DATAAREARESPONSIBLE]-(p) " +
			        						"set rel.actioninitiatoruniqueid = "+queryParametersRelation.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid,"rel") + ", \r\n" +
			        						"rel.actioninitiatorobjecttype = "+queryParametersRelation.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype,"rel") + ", \r\n" +
			        						"rel.actioninitiatorname = "+queryParametersRelation.addParameter("actioninitiatorname", actioninitiatorname,"rel") + ", \r\n" +
			        						"rel.actioninitiatoruniqueidpropertyname = "+queryParametersRelation.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname,"rel") + ";";
				
				try
				{
					Governance.dacconnection.dacsystemdb().db().execute( statement_responsible, queryParametersRelation.getQueryParameters() );
					return true;
				}
				catch (GraphException  e)
				{
					log.error("addDataarea...[ERROR]: "+e);
					e.printStackTrace();
					return false;
				}
		        
		}
		catch (GraphException e)
		{
			e.printStackTrace();
			log.error("addDataarea...[ERROR]: "+e);
			return false;
		}
	}
	

	/**
	 * Updates the general properties of a data area, then replaces the responsible person only
	 * when the given id differs from the stored one.
	 */
	public static boolean saveDataareaGeneral(
			GadgetLogger log,
			String name,
			String description,
			String responsible,
			String confidentiality,
			String integrity,
			String availability,
			String dataareaid,
			String actioninitiatoruniqueid,
		    String actioninitiatorname,
		    String actioninitiatoruniqueidpropertyname,
		    String actioninitiatorobjecttype
			
			) 
	{
		
		QueryParameters queryParameters = new QueryParameters();

		String statement_dataarea = "MATCH (d:Dataarea{dataareaid: "+queryParameters.addParameter("dataareaid", dataareaid,"d")+"}) \r\n" +
									"SET "
									+"d.name = "+queryParameters.addParameter("name", name,"d")+", "
									+"d.description = "+queryParameters.addParameter("description", description,"d")+", "
									+"d.criticalityconfidentiality = "+queryParameters.addParameter("confidentiality", confidentiality,"d")+", "
									+"d.criticalityintegrity = "+queryParameters.addParameter("integrity", integrity,"d")+", "
									+"d.criticalityavailability = "+queryParameters.addParameter("availability", availability,"d") ;
	
		try {
			log.debug("saveDataareaGeneral...[statement_dataarea]: "+statement_dataarea);	
			
			Governance.dacconnection.dacsystemdb().db().execute( statement_dataarea, queryParameters.getQueryParameters() );
		}
		catch (GraphException e) {
			e.printStackTrace();
			return false;
		}
		
		QueryParameters queryParametersRelation = new QueryParameters();
	
        String statement_responsible;
        
		try {
			/*Check if the person connected via the relationship is the same as the one in the save request*/
			
			statement_responsible = "MATCH (d:Dataarea {dataareaid: "+queryParametersRelation.addParameter("dataareaid", dataareaid,"d")+"})"
					+"<-[:IS_DATAAREARESPONSIBLE]-(p:Person) return p.globaluniqueid as globaluniqueid;";
			
			String globaluniqueidperson = Governance.dacconnection.dacsystemdb().db().getString( statement_responsible, queryParametersRelation.getQueryParameters(),"globaluniqueid");
			
			log.error("saveDataareaGeneral...[globaluniqueidperson]: "+globaluniqueidperson);
			log.error("saveDataareaGeneral...[responsible]: "+responsible);
			
			// A null responsible keeps the current relationship. The comparison ignores case, so
			// ids that differ only in case count as the same person and nothing is rewritten.
			if (responsible == null || responsible.equalsIgnoreCase(globaluniqueidperson))
			{
				return true;
			}
			
			QueryParameters queryParametersNewRelation = new QueryParameters();
			
			List<String> lstatement = new ArrayList<String>();
			
			/*delete old relationship*/
			statement_responsible = "MATCH (d:Dataarea {dataareaid: "+queryParametersNewRelation.addParameter("dataareaid", dataareaid,"c")+"})"
					+"<-[rel:IS_DATAAREARESPONSIBLE]-(p:Person {globaluniqueid: "+queryParametersNewRelation.addParameter("globaluniqueidperson", globaluniqueidperson,"p")+"}) DELETE rel;";
			
			lstatement.add(statement_responsible);
			
			/*create new relationship*/
			statement_responsible = "MATCH (d:Dataarea {dataareaid: "+queryParametersNewRelation.addParameter("dataareaid2", dataareaid,"d")+"}) "
					+"MATCH(p:Person {globaluniqueid: "+queryParametersNewRelation.addParameter("globaluniqueid2", responsible,"p")+"}) "
					+"CREATE (d)<-[rel:IS_DATAAREARESPONSIBLE]-(p) " +
					"set rel.actioninitiatoruniqueid = "+queryParametersNewRelation.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid,"rel") + ", \r\n" +
					"rel.actioninitiatorobjecttype = "+queryParametersNewRelation.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype,"rel") + ", \r\n" +
					"rel.actioninitiatorname = "+queryParametersNewRelation.addParameter("actioninitiatorname", actioninitiatorname,"rel") + ", \r\n" +
					"rel.actioninitiatoruniqueidpropertyname = "+queryParametersNewRelation.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname,"rel") + ";";
			
			lstatement.add(statement_responsible);
			
			ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
    		
			try
			{
				boolean success = Governance.dacconnection.dacsystemdb().db().execute( lstatement, queryParametersNewRelation.getQueryParameters(), new Metadata(new ActionObject[]{actionInitiatorObject})  );
				if(success)
					return true;
				else
					return false;
			}
			catch (GraphException  e)
			{
				e.printStackTrace();
				return false;
			}
		}
		catch (GraphException  e)
		{
			log.error("saveDataareaGeneral...[ERROR]: "+e);
			e.printStackTrace();
			return false;
		}				
	}
	
	/**
	 * if no functional area should be assigned to the securityobject, you can set it via this query
	 */
	public static boolean setPermissionsNoFunctionalarea(
										GadgetLogger log,
										String[] globaluniqueids,
										String actioninitiatoruniqueid,
									    String actioninitiatorname,
									    String actioninitiatoruniqueidpropertyname,
									    String actioninitiatorobjecttype
			
			) {	      
			
			log.debug("setPermissionsNoFunctionalarea...[Datahelper]...running");
			
			QueryParameters queryParameters = new QueryParameters();
			String permissionsarray = "[";
			Boolean first = true;
			int idIndex = 0;
			
			/*Transform the id list into the format for the neo4j query*/
			for(String id : globaluniqueids)
			{
				String idParam = queryParameters.addParameter("globaluniqueid" + idIndex, id, "so");
				idIndex++;
				if (first)
				{
					permissionsarray += idParam; //first string - no preceding comma
					first = false;
				}
				else
				{
					permissionsarray += "," + idParam; //for every additional string add a preceding comma
				}
			}
			
			permissionsarray += "]";
		
			try {
				
				ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
				Metadata metadata = new Metadata(new ActionObject[]{actionInitiatorObject});
				
				// An empty globaluniqueids array yields "[]", so the MATCH finds no SecurityObject
				// and the statement changes nothing. The OPTIONAL MATCH lets objects without an
				// ASSIGNED_TO relationship still get the 'notrequired' flag, because DELETE of a
				// null r does nothing.
				String statement = 	"MATCH (so:SecurityObject) WHERE so.globaluniqueid IN "+permissionsarray+"\r\n" +                   
									"OPTIONAL MATCH (so)-[r:ASSIGNED_TO]->(:Functionalarea) \r\n"+
									"DELETE r \r\n"+
									"SET so.functionalarea_assignment = 'notrequired'";
		       
		        log.debug("setPermissionsNoFunctionalarea...[statement]: "+statement);	
				
		        Governance.dacconnection.dacsystemdb().db().execute( statement, queryParameters.getQueryParameters(), metadata );
		}
		catch (GraphException e)
		{
			e.printStackTrace();
			log.error("setPermissionsNoFunctionalarea...[ERROR]: "+e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Adds and removes PART_OF links between a data area and applications. Entries look like
	 * "systemid,operation"; anything other than "delete" counts as an add. A null or empty string
	 * does nothing and returns true.
	 */
	public static boolean saveDataareaApplication(
			GadgetLogger log,
			String applications,
			String dataareaid,
			String actioninitiatoruniqueid,
		    String actioninitiatorname,
		    String actioninitiatoruniqueidpropertyname,
		    String actioninitiatorobjecttype
			) {
				
				QueryParameters queryParameters = new QueryParameters();
				
				/*process Applications*/
				if (applications != null && !applications.isEmpty())
				{
					
					String[] apps = applications.split(";");
					String appCollection_delete = "";
					String appCollection_add = "";
					int appIndex = 0;
					
					for (String s : apps)
			    	{			            	    
			            // An entry without a comma makes app[1] throw
			            // ArrayIndexOutOfBoundsException.
			            String[] app = s.split(",");
			            String systemid = app[0];
			            String operation = app[1];
			            if (operation != null && operation.equalsIgnoreCase("delete"))
			            {
				            appCollection_delete += ((appCollection_delete.equals(""))?"":",");
				            appCollection_delete += queryParameters.addParameter("systemid_delete"+appIndex, systemid,"app_delete");
			            }
			            else
			            {
			            	appCollection_add += ((appCollection_add.equals(""))?"":",");
			            	appCollection_add += queryParameters.addParameter("systemid_add"+appIndex, systemid,"app_add");
			            }  		            
			            appIndex++;
			    	}
					
					/*delete old applications*/
					if (appCollection_delete != null && !appCollection_delete.equals(""))
					{
						// Removing an application also removes the HAS_ACCESS links from that
						// application's security objects to this data area, so no permission
						// outlives its application link.
						String statement_applications_delete = "MATCH (d:Dataarea{dataareaid: "+queryParameters.addParameter("dataareaid", dataareaid,"d")+"}) \r\n" +
							"OPTIONAL MATCH (d)-[r1_delete:PART_OF]->(app_delete:Application) " +
							"WHERE app_delete.systemid IN [" + appCollection_delete + "] \r\n"+
							"OPTIONAL MATCH (app_delete)-[:OWNS_SECURITYOBJECT]->(so_delete:SecurityObject)-[r2_delete:HAS_ACCESS]->(d) \r\n" +
							"DELETE r1_delete, r2_delete";
						try
						{
							log.debug("saveDataareaApplication...[statement_applications_delete]: "+statement_applications_delete);	
					        Governance.dacconnection.dacsystemdb().db().execute( statement_applications_delete, queryParameters.getQueryParameters() );
						}
						catch (GraphException e)
						{
							e.printStackTrace(); 
							return false;
						}	
					}	
					
					/*add new applications*/
					if (appCollection_add != null && !appCollection_add.equals(""))
					{
						// MERGE keeps re-adding an existing application from creating a second
						// PART_OF relationship.
						String statement_applications_add = "MATCH (d:Dataarea{dataareaid: "+queryParameters.addParameter("dataareaid", dataareaid,"d")+"}) \r\n"+
								"OPTIONAL MATCH (app_add:Application) " +
								"WHERE app_add.systemid IN [" + appCollection_add + "] \r\n"+	
								"MERGE (d)-[:PART_OF]->(app_add) ";
						
						try
						{
							log.debug("saveDataareaApplication...[statement_applications_add]: "+statement_applications_add);	
					        Governance.dacconnection.dacsystemdb().db().execute( statement_applications_add, queryParameters.getQueryParameters() );
						}
						catch (GraphException e)
						{
							e.printStackTrace(); 
							return false;
						}	
					}	
				}
				
				return true;
	}
	
	/**
	 * Applies per-entry permission changes to the HAS_ACCESS relationships of a data area. Adding
	 * a permission also clears the security object's dataarea_assignment flag.
	 */
	public static boolean saveDataareaPermissions(
			GadgetLogger log,
			String permissionsString,
			String dataareaid,
			String actioninitiatoruniqueid,
		    String actioninitiatorname,
		    String actioninitiatoruniqueidpropertyname,
		    String actioninitiatorobjecttype
			) 
	{
		
		
		QueryParameters queryParameters = new QueryParameters();
		ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		Metadata metadata = new Metadata(new ActionObject[]{actionInitiatorObject});
		
		/*process Permissions*/
		List<String> addPermissionStatements = new ArrayList<String>();
		List<String> editPermissionStatements = new ArrayList<String>();
		String permissionCollection_delete = "";
		boolean delete = false, edit = false, add = false;
		
		if (permissionsString != null && !permissionsString.isEmpty())
		{
			
			String[] permissions = permissionsString.split(";");
			int permissionIndex = 0;
			for (String s : permissions)
	    	{			            	    
	            // Each ';'-separated entry must hold at least five ','-separated fields: uniqueid,
	            // scoperead, scopewrite, operation, systemid. Fewer fields throws
	            // ArrayIndexOutOfBoundsException, which is not caught here. An operation other
	            // than add, edit or delete is skipped.
	            String[] permission = s.split(",");
	            String uniqueid = permission[0];
	            String scoperead = permission[1];
	            String scopewrite = permission[2];
	            String operation = permission[3];
	            String systemid = permission[4];
	            if (operation != null && operation.equalsIgnoreCase("add"))
	            {
	            	add = true;
	            	// The "dataareaid" parameter is added again for every add and edit entry and
	            	// once more for the delete statement under the same name with the same value.
	            	// Each add, edit and delete entry gets its own numbered names, so all
	            	// statements can share one parameter map.
	            	String statement_permission_add = "MATCH (d:Dataarea{dataareaid: "+queryParameters.addParameter("dataareaid", dataareaid,"d")+"}) \r\n"+
                            		"OPTIONAL MATCH (so_add:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n" +
                            		"WHERE (so_add.uniqueid = " + queryParameters.addParameter("uniqueid"+permissionIndex, uniqueid,"so_add") + " AND app.systemid = " + queryParameters.addParameter("systemid"+permissionIndex, systemid,"app") + ") \r\n" +                        
                            		"CREATE (d)<-[:HAS_ACCESS{scoperead: " + queryParameters.addParameter("scoperead"+permissionIndex, scoperead,"so_add") + ", scopewrite: " + queryParameters.addParameter("scopewrite"+permissionIndex, scopewrite,"so_add") + "}]-(so_add) \r\n" +
                            		"REMOVE so_add.dataarea_assignment \r\n";	  
	            	addPermissionStatements.add(statement_permission_add);  
	            }
	            else if (operation != null && operation.equalsIgnoreCase("edit"))
	            {
	            	edit = true;
	            	String statement_permission_edit = "MATCH (d:Dataarea{dataareaid: "+queryParameters.addParameter("dataareaid", dataareaid,"d")+"}) \r\n"+
                            		"OPTIONAL MATCH (d)<-[r_edit:HAS_ACCESS]-(so_edit:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n" +
                            		"WHERE (so_edit.uniqueid = " + queryParameters.addParameter("uniqueid"+permissionIndex, uniqueid,"so_edit") + " AND app.systemid = " + queryParameters.addParameter("systemid"+permissionIndex, systemid,"app") + ") \r\n" +                                      
                            		"SET r_edit.scoperead = " + queryParameters.addParameter("scoperead"+permissionIndex, scoperead,"r_edit") + ", r_edit.scopewrite = " + queryParameters.addParameter("scopewrite"+permissionIndex, scopewrite,"r_edit");	
	            	editPermissionStatements.add(statement_permission_edit);
	            }
	            else if (operation != null && operation.equalsIgnoreCase("delete"))
	            {
	            	delete = true;
	            	permissionCollection_delete += ((permissionCollection_delete.equals(""))?"":" OR ");
	            	permissionCollection_delete += "(so_delete.uniqueid = " + queryParameters.addParameter("uniqueid"+permissionIndex, uniqueid,"so_delete") + " AND app.systemid = " + queryParameters.addParameter("systemid"+permissionIndex, systemid,"app") + ")";
	            }
	            permissionIndex++;
	    	}
			
			// This statement is built even when no entry asks for a delete; in that case the WHERE
			// clause would be empty, so it must only run while the delete flag is set, as checked
			// below.
			String statement_permissions_delete = "MATCH (d:Dataarea{dataareaid: "+queryParameters.addParameter("dataareaid", dataareaid,"d")+"}) \r\n" +
                    "OPTIONAL MATCH (d)<-[r_delete:HAS_ACCESS]-(so_delete:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n" +
                    "WHERE " + permissionCollection_delete + " \r\n" +
                    "DELETE r_delete \r\n";
			
			try
			{
				// Deletes run before adds and adds before edits. An edit for an entry removed in
				// the same call therefore matches nothing, and an edit can reach a relationship
				// added in this same call.
				if (delete)
					Governance.dacconnection.dacsystemdb().db().execute( statement_permissions_delete, queryParameters.getQueryParameters(), metadata );
				if (add)
					for (String s : addPermissionStatements)
					{
						Governance.dacconnection.dacsystemdb().db().execute( s, queryParameters.getQueryParameters(), metadata );
					}
				if (edit)
					for (String s : editPermissionStatements)
					{
						Governance.dacconnection.dacsystemdb().db().execute( s, queryParameters.getQueryParameters(), metadata );	
					}
			}
			catch (GraphException e)
			{
				e.printStackTrace(); 
				return false;
			}			
		}	
		
		return true;
	}
	
	/**
	 * Like saveDataareaPermissions, but for ASSIGNED_TO links to a functional area. Adding a link
	 * clears the functionalarea_assignment flag that setPermissionsNoFunctionalarea sets.
	 */
	public static boolean saveFunctionalareaPermissions(
			GadgetLogger log,
			String permissionsString,
			String functionalareaid,
			String actioninitiatoruniqueid,
		    String actioninitiatorname,
		    String actioninitiatoruniqueidpropertyname,
		    String actioninitiatorobjecttype
			
			) 
	{
		
		QueryParameters queryParameters = new QueryParameters();
		ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		Metadata metadata = new Metadata(new ActionObject[]{actionInitiatorObject});
		
		/*process Permissions*/
		List<String> addPermissionStatements = new ArrayList<String>();
		String permissionCollection_delete = "";
		boolean delete = false, add = false;
		
		if (permissionsString != null && !permissionsString.isEmpty())
		{
			
			String[] permissions = permissionsString.split(";");
			int permissionIndex = 0;
			for (String s : permissions)
	    	{			            	    
	            // Entries here have three fields: uniqueid, operation, systemid. Only add and
	            // delete are handled; any other operation is ignored.
	            String[] permission = s.split(",");
	            String uniqueid = permission[0];
	            String operation = permission[1];
	            String systemid = permission[2];
	            if (operation != null && operation.equalsIgnoreCase("add"))
	            {
	            	add = true;
	            	String statement_permission_add = "MATCH (d:Functionalarea{functionalareaid: "+queryParameters.addParameter("functionalareaid", functionalareaid,"d")+"}) \r\n"+
                            		"OPTIONAL MATCH (so_add:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n" +
                            		"WHERE (so_add.uniqueid = " + queryParameters.addParameter("uniqueid"+permissionIndex, uniqueid,"so_add") + " AND app.systemid = " + queryParameters.addParameter("systemid"+permissionIndex, systemid,"app") + ") \r\n" +                        
                            		"CREATE (d)<-[:ASSIGNED_TO]-(so_add) \r\n" +
                            		"REMOVE so_add.functionalarea_assignment \r\n";	  
	            	addPermissionStatements.add(statement_permission_add);  
	            }
	            else if (operation != null && operation.equalsIgnoreCase("delete"))
	            {
	            	delete = true;
	            	permissionCollection_delete += ((permissionCollection_delete.equals(""))?"":" OR ");
	            	permissionCollection_delete += "(so_delete.uniqueid = " + queryParameters.addParameter("uniqueid"+permissionIndex, uniqueid,"so_delete") + " AND app.systemid = " + queryParameters.addParameter("systemid"+permissionIndex, systemid,"app") + ")";	            	
	            }
	            permissionIndex++;
	    	}
			
			// As with data areas, this statement is only valid when at least one delete entry
			// filled the WHERE clause, so it runs only under the delete flag.
			String statement_permissions_delete = "MATCH (d:Functionalarea{functionalareaid: "+queryParameters.addParameter("functionalareaid", functionalareaid,"d")+"}) \r\n" +
                    "OPTIONAL MATCH (d)<-[r_delete:ASSIGNED_TO]-(so_delete:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n" +
                    "WHERE " + permissionCollection_delete + " \r\n" +
                    "DELETE r_delete \r\n";
			
			try
			{
				if (delete)
					Governance.dacconnection.dacsystemdb().db().execute( statement_permissions_delete, queryParameters.getQueryParameters(), metadata );
				if (add)
					for (String s : addPermissionStatements)
					{
						Governance.dacconnection.dacsystemdb().db().execute( s, queryParameters.getQueryParameters(), metadata );
					}
			}
			catch (GraphException e)
			{
				e.printStackTrace(); 
				return false;
			}			
		}	
		
		
		return true;
	}

}

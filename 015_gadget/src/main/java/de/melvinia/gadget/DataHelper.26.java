package de.melvinia.gadget;
import de.melvinia.plugin.neo4j.Metadata;
import de.melvinia.plugin.neo4j.actionobject.ActionInitiatorObject;
import de.melvinia.plugin.neo4j.actionobject.ActionObject;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import java.util.ArrayList;
import java.util.List;

public class DataHelper {


	public static boolean addFunctionalarea(GadgetLogger log, String name, String description, String responsible, String applications,
        String permissionsString, String mainoperation, String functionalareaid,
        String functionalareasString, String actioninitiatoruniqueid, String actioninitiatorname,
        String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {


    log.debug("addFunctionalarea...[Datahelper]...running");
    // Without a given id a new one is generated, so the create branch and every later match refer
    // to the same functionalareaid.
    if (functionalareaid == null || functionalareaid.isEmpty()) {
			functionalareaid = getFunctionalareaId();
		}

    try {
			// All statements from this point on share one parameter set, so each parameter name
			// must be unique; the index suffixes below keep it that way.
			QueryParameters queryParameters = new QueryParameters(); 
      String operation = "";
			
			String functionalareaidParameter = queryParameters.addParameter("functionalareaid", functionalareaid, "d");
			String nameParameter = queryParameters.addParameter("name", name, "d");
			String descriptionParameter = queryParameters.addParameter("description", description, "d");
			String statement_functionalarea = "Create (d:Functionalarea {name:"+nameParameter+", functionalareaid:"+functionalareaidParameter+",description:"+descriptionParameter+"});";
			// Any mainoperation other than "add" turns the create into a match-and-set on the
			// existing node, so a non-"add" call expects the node to exist already.
			if(!mainoperation.equals("add")){
				statement_functionalarea = "Match (d:Functionalarea {functionalareaid:"+functionalareaidParameter+"}) SET d.name = "+nameParameter+",d.description = "+descriptionParameter+" ";
			}
			// For "edit" the base statement text is left empty, so name and description are not
			// written here.
			if(mainoperation.contentEquals("edit")){
				statement_functionalarea = "";
			}
			
			
			List<String> statementApps = new ArrayList<String>();
			if(applications != null && !applications.isEmpty()){
				// The applications string is a ";"-separated list of ","-separated entries, and
				// only field 0 (systemid) is read here. "S1,x;S2,y" gives parameters systemid0 and
				// systemid1 and two PART_OF creations.
				String[] apps = applications.split(";");
				int appIndex = 0;
				for(String s:apps) {
					
					String[]app = s.split(",");
					// CREATE, not MERGE, so running this again for a pair that is already linked
					// adds a second PART_OF relation.
					statementApps.add("Match (a:Application {systemid:"+queryParameters.addParameter("systemid" + appIndex, app[0], "a")+"}) Match (d:Functionalarea {functionalareaid: "+functionalareaidParameter+"}) CREATE (a)<-[:PART_OF]-(d)");
					appIndex++;
		        }
			}
			
			List<String> statementPermissionDelete = new ArrayList<String>();
			List<String> statementPermissionCreate = new ArrayList<String>();
		   if(permissionsString != null && !permissionsString.isEmpty())
		   {
			   // Each permission entry reads uniqueid,scoperead,scopewrite,operation,systemid, and
			   // fields 0 to 4 must all be present or indexing throws. For example
			   // "U7,true,false,edit,S1" binds permissionsystemid0=S1, permissionuniqueid0=U7,
			   // scoperead0=true and scopewrite0=false.
			   String[] permissions = permissionsString.split(";");
			   int permissionIndex = 0;
			   for(String s:permissions) {
					
					String[]permission = s.split(",");
					String permissionOperation = permission[3];
					// Entries whose operation is none of delete, edit or add add no parameters,
					// but they still advance the index.
					if(permissionOperation.equals("delete") || permissionOperation.equals("edit") || permissionOperation.equals("add")) {
						String systemidParameter = queryParameters.addParameter("permissionsystemid" + permissionIndex, permission[4], "a");
						String uniqueidParameter = queryParameters.addParameter("permissionuniqueid" + permissionIndex, permission[0], "s");
						// "edit" goes into both lists: the old ASSIGNED_TO is removed and then
						// recreated with the new scopes. This only works because all deletes run
						// before all creates.
						if(permissionOperation.equals("delete") || permissionOperation.equals("edit")) {
							statementPermissionDelete.add("Match (a:Application {systemid:"+systemidParameter+"})-[:OWNS_SECURITYOBJECT]->(s:SecurityObject {uniqueid:"+uniqueidParameter+"}) Match (d:Functionalarea {functionalareaid: "+functionalareaidParameter+"}) Match (s)-[r:ASSIGNED_TO]->(d) Delete r");
						}
						if(permissionOperation.equals("add") || permissionOperation.equals("edit")) {
							statementPermissionCreate.add("Match (a:Application {systemid:"+systemidParameter+"})-[:OWNS_SECURITYOBJECT]->(s:SecurityObject {uniqueid:"+uniqueidParameter+"}) Match (d:Functionalarea {functionalareaid: "+functionalareaidParameter+"}) Create (s)-[:ASSIGNED_TO {scoperead:"+queryParameters.addParameter("scoperead" + permissionIndex, permission[1], "r")+",scopewrite:"+queryParameters.addParameter("scopewrite" + permissionIndex, permission[2], "r")+"}]->(d)");
						}
					}
					// The index counts every entry, not only the ones used, so parameter suffixes
					// stay aligned with the entry's position.
					permissionIndex++;
				}
		   }
			
			
		   List<String> statementFunctionalarea = new ArrayList<String>();
		    if(functionalareasString != null && !functionalareasString.isEmpty()){
				// Each conflict entry reads id,operation[,criticality]. Any operation other than
				// "delete" means add or update, and a missing third field means no criticality is
				// set.
				String[] functionalareas = functionalareasString.split(";");
				int conflictIndex = 0;
				for(String s:functionalareas) {
					
					String[] functionalarea = s.split(",");
					
					boolean isDelete = functionalarea[1].equalsIgnoreCase("delete");
					String criticality = functionalarea.length > 2 ? functionalarea[2] : ""; 

					String matchPrefix = "Match (f:Functionalarea {functionalareaid:" + queryParameters.addParameter("conflictid" + conflictIndex, functionalarea[0], "f") + "}) "
							+ "Match (d:Functionalarea {functionalareaid: " + functionalareaidParameter + "}) ";

					if(isDelete)
						statementFunctionalarea.add(matchPrefix + "MATCH (f)-[r:IN_CONFLICT]-(d) DELETE r");
					else {
						// MERGE on an undirected pattern reuses an existing IN_CONFLICT in either
						// direction instead of adding a duplicate.
						String statement_functionalarea_conflict = matchPrefix + "MERGE (f)-[r:IN_CONFLICT]-(d)";
								
						if(criticality != null && !criticality.isEmpty())
							statement_functionalarea_conflict += " SET r.criticality = " + queryParameters.addParameter("criticality" + conflictIndex, criticality, "r");

						statementFunctionalarea.add(statement_functionalarea_conflict);
					}
					conflictIndex++;
		        }
			}
		    
		    
			log.debug("addFunctionalarea...[statement]: " + statement_functionalarea);
		    // The execution order is base node, application links, permission deletes, permission
		    // creates, then conflicts. The node must exist before the later statements can match
		    // it.
		    Governance.dacconnection.dacsystemdb().db().execute(statement_functionalarea, queryParameters.getQueryParameters());


			for(String s:statementApps) {
				Governance.dacconnection.dacsystemdb().db().execute(s, queryParameters.getQueryParameters());
	        }
			
			for(String s:statementPermissionDelete) {
				Governance.dacconnection.dacsystemdb().db().execute(s, queryParameters.getQueryParameters());
	        }
			
			for(String s:statementPermissionCreate) {
				Governance.dacconnection.dacsystemdb().db().execute(s, queryParameters.getQueryParameters());
	        }
			
			 
			for(String s:statementFunctionalarea) {
          log.debug(s);
					Governance.dacconnection.dacsystemdb().db().execute(s, queryParameters.getQueryParameters());
        }
			
		  // With no responsible person given, the method stops here after the structural changes
		  // succeed.
		  if(responsible == null ||responsible.equals("") )
				return true;
		  
		  // checking existing relation between functionalarea and person
		  QueryParameters queryParametersRelation = new QueryParameters();
		  // The lookup uses its own parameter set, separate from the statements above.
		  String statement_responsible = "MATCH (d:Functionalarea {functionalareaid: " + queryParametersRelation.
                                              addParameter("functionalareaid", functionalareaid, "d") +
                                              "})<-[:IS_FUNCTIONALAREARESPONSIBLE]-(p:Person) return p.globaluniqueid as globaluniqueid;";
      String globaluniqueidperson = "";
      globaluniqueidperson = Governance.dacconnection.dacsystemdb().db().
                                getString(statement_responsible,
                                  queryParametersRelation.getQueryParameters(),
                                  "globaluniqueid");
      log.debug("addFunctionalarea...[globaluniqueidperson]: " + globaluniqueidperson);
      log.debug("addFunctionalarea...[responsible]: " + responsible);
      
      // If the requested person already holds the responsible relation, nothing is rewritten. The
      // comparison ignores case.
      if (responsible.equalsIgnoreCase(globaluniqueidperson))
        return true;

      // creating relation to the correct person
      QueryParameters queryParametersNewRelation = new QueryParameters();
      List<String> lstatement = new ArrayList<String>();
      // The old responsible relation is deleted only when a previous person was found. The delete
      // is added first so it runs before the new relation is created.
      if (globaluniqueidperson != null && !globaluniqueidperson.isEmpty()) {
        lstatement.add("MATCH (d:Functionalarea {functionalareaid: " + queryParametersNewRelation.
                                              addParameter("functionalareaid", functionalareaid, "c") +
                                              "})<-[rel:IS_FUNCTIONALAREARESPONSIBLE]-(p:Person {globaluniqueid: "+
                                              queryParametersNewRelation.
                                              addParameter("globaluniqueidperson", globaluniqueidperson, "p") +
                                                "}) DELETE rel;");
      }
      // Parameter names end in "2" so they do not collide with the delete statement's names in the
      // same parameter set.
      lstatement.add("MATCH (d:Functionalarea {functionalareaid: " +
                    queryParametersNewRelation.
                    addParameter("functionalareaid2", functionalareaid, "d") +
                    "}) MATCH(p:Person {globaluniqueid: " +
                    queryParametersNewRelation.
                    addParameter("globaluniqueid2", responsible, "p") +
                    "}) CREATE (d)<-[rel:IS_FUNCTIONALAREARESPONSIBLE]-(p) set rel.actioninitiatoruniqueid = " +
                    queryParametersNewRelation.
                    addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "rel") +
                    ", \r\nrel.actioninitiatorobjecttype = " +
                    queryParametersNewRelation.
                    addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "rel") +
                    ", \r\nrel.actioninitiatorname = " +
                    queryParametersNewRelation.
                    addParameter("actioninitiatorname", actioninitiatorname, "rel") +
                    ", \r\nrel.actioninitiatoruniqueidpropertyname = " +
                    queryParametersNewRelation.
                    addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "rel") +
                    ";");
      // The initiator data is written both onto the relation and into the metadata passed with the
      // batch execution.
      ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid,
                                                                              actioninitiatorname,
                                                                              actioninitiatoruniqueidpropertyname,
                                                                              actioninitiatorobjecttype);

		  // Returns true only when the batch reports success. A false result falls through to the
		  // final return false.
		  boolean successResponsible= Governance.dacconnection.dacsystemdb().db().execute(lstatement, queryParametersNewRelation.getQueryParameters(), new Metadata(new ActionObject[]{actionInitiatorObject}));
		  if(successResponsible)
			  return true; 
		
    } catch (GraphException e) 
	  {
				// Any graph error in the steps above returns false. Statements that already ran
				// are not reversed here.
				e.printStackTrace();
        log.error("addFunctionalarea...[ERROR]: " + e);
				return false;
		}
		  
		return false;	
	} 	


  /**
   * Updates name and description, then moves the responsible relation if it differs. Returns false
   * on any graph error or when the batch does not report success.
   */
  public static boolean editFunctionalareaBase(GadgetLogger log, String functionalareaid, String name, String description, String responsible, 
      String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname,
      String actioninitiatorobjecttype) {
    QueryParameters queryParameters = new QueryParameters(); 
    String statement_functionalarea = "MATCH (d:Functionalarea{functionalareaid: "+queryParameters.addParameter("functionalareaid", functionalareaid, "d")+"}) \r\n"
          + "SET d.name = "+queryParameters.addParameter("name", name, "d")+", d.description = "+queryParameters.addParameter("description", description, "d");
        
    try{
      log.debug("editFunctionalareaBase...[statement_functionalarea]: " + statement_functionalarea);
      Governance.dacconnection.dacsystemdb().db().execute(statement_functionalarea, queryParameters.getQueryParameters());
    } catch(GraphException e){
      e.printStackTrace();
      return false;
    }
    
    // checking existing relation between functionalarea and person
    QueryParameters queryParametersRelation = new QueryParameters();
    try {
      String statement_responsible = "MATCH (d:Functionalarea {functionalareaid: " + queryParametersRelation.
                                                addParameter("functionalareaid", functionalareaid, "d") +
                                                "})<-[:IS_FUNCTIONALAREARESPONSIBLE]-(p:Person) return p.globaluniqueid as globaluniqueid;";
      String globaluniqueidperson = "";
      globaluniqueidperson = Governance.dacconnection.dacsystemdb().db().
                                  getString(statement_responsible,
                                    queryParametersRelation.getQueryParameters(),
                                    "globaluniqueid");
      log.debug("editFunctionalareaBase...[globaluniqueidperson]: " + globaluniqueidperson);
      log.debug("editFunctionalareaBase...[responsible]: " + responsible);
      // A null responsible leaves the current relation untouched, and so does a case-insensitive
      // match with the current person.
      if (responsible == null || responsible.equalsIgnoreCase(globaluniqueidperson))
        return true;


      // creating relation to the correct person
      QueryParameters queryParametersNewRelation = new QueryParameters();
      List<String> lstatement = new ArrayList<String>();
      // The delete is always queued, even when no current person was found. In that case the match
      // finds no relation and deletes nothing.
      statement_responsible = "MATCH (d:Functionalarea {functionalareaid: " + queryParametersNewRelation.
                                              addParameter("functionalareaid", functionalareaid, "c") +
                                              "})<-[rel:IS_FUNCTIONALAREARESPONSIBLE]-(p:Person {globaluniqueid: "+
                                              queryParametersNewRelation.
                                              addParameter("globaluniqueidperson", globaluniqueidperson, "p") +
                                                "}) DELETE rel;";
      lstatement.add(statement_responsible);
      statement_responsible = "MATCH (d:Functionalarea {functionalareaid: " +
                    queryParametersNewRelation.
                    addParameter("functionalareaid2", functionalareaid, "d") +
                    "}) MATCH(p:Person {globaluniqueid: " +
                    queryParametersNewRelation.
                    addParameter("globaluniqueid2", responsible, "p") +
                    "}) CREATE (d)<-[rel:IS_FUNCTIONALAREARESPONSIBLE]-(p) set rel.actioninitiatoruniqueid = " +
                    queryParametersNewRelation.
                    addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "rel") +
                    ", \r\nrel.actioninitiatorobjecttype = " +
                    queryParametersNewRelation.
                    addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "rel") +
                    ", \r\nrel.actioninitiatorname = " +
                    queryParametersNewRelation.
                    addParameter("actioninitiatorname", actioninitiatorname, "rel") +
                    ", \r\nrel.actioninitiatoruniqueidpropertyname = " +
                    queryParametersNewRelation.
                    addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "rel") +
                    ";";
      lstatement.add(statement_responsible);
      ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid,
                                                                            actioninitiatorname,
                                                                            actioninitiatoruniqueidpropertyname,
                                                                            actioninitiatorobjecttype);

      // This inner catch returns false before the outer catch would log, so batch failures are not
      // sent to the log.
      try {
        boolean success = Governance.dacconnection.dacsystemdb().db().execute(lstatement,
                                                                    queryParametersNewRelation.getQueryParameters(),
                                                                    new Metadata(new ActionObject[]{actionInitiatorObject}));
        if(success)
          return true; 
      
      } catch (GraphException e) {
        e.printStackTrace();
        return false;
      }
    } catch (GraphException e) 
    {
        log.error("editFunctionalareaBase...[ERROR]: " + e);
        e.printStackTrace();
        return false;
    }
        
    return false; 
  }

/**
 * Entries read systemid,operation. A "delete" entry removes the application link and the
 * permissions taken from that application; every other operation adds the link. A null or empty
 * string changes nothing and returns true.
 */
public static boolean editFunctionalareaApplication(GadgetLogger log, String functionalareaid, String applications)
		{
			QueryParameters queryParameters = new QueryParameters();
			
			 if(applications != null && !applications.isEmpty()){
			   String[] apps = applications.split(";");
			   
			   String appCollection_delete = "";
			   String appCollection_add = "";
			   int appIndex = 0;
			   
			   for(String s:apps) {
					
					// Each entry needs at least two fields, or app[1] throws.
					String[]app = s.split(",");
					String systemid = app[0];
					String operation = app[1];
					 if(operation != null && operation.equalsIgnoreCase("delete")) {
						 // The collections are comma-joined parameter placeholders, dropped into
						 // an IN [...] list. For example "S1,delete;S2,add" puts systemid0 into
						 // the delete list and systemid1 into the add list.
						 appCollection_delete += (appCollection_delete.equals("") ? "" : ",") + queryParameters.addParameter("systemid" + appIndex, systemid, "app_delete");
					}     
					else
						appCollection_add += (appCollection_add.equals("")?"":",") + queryParameters.addParameter("systemid" + appIndex, systemid, "app_add");
					appIndex++;
			    }
				
			    if(appCollection_delete != null && !appCollection_delete.equals("")){
			    	// delete relation PART_OF
			    	String statement_applications_delete = "MATCH (d:Functionalarea{functionalareaid: " + queryParameters.addParameter("functionalareaid", functionalareaid, "d") + "}) \r\n"
			    			+ "OPTIONAL MATCH (d)-[r_delete:PART_OF]->(app_delete:Application) WHERE app_delete.systemid IN ["+appCollection_delete+"] \r\n"
			    			+ "DELETE r_delete ";
			    	
			    	try{
				    	log.debug("editFunctionalarea...[statement_applications_delete]: " + statement_applications_delete);
				    	Governance.dacconnection.dacsystemdb().db().execute(statement_applications_delete, queryParameters.getQueryParameters());
				    } catch(GraphException e){
				    	e.printStackTrace();
				    	return false;
				    }
			    	
			    	// delete permission relation
			    	String statement_permissions_cascade_delete = "MATCH (d:Functionalarea{functionalareaid: " + queryParameters.addParameter("functionalareaid", functionalareaid, "d") + "}) \r\n"
			    			+ "OPTIONAL MATCH (d)<-[r_permission_delete:ASSIGNED_TO]-(so_delete:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app_permission_delete:Application) WHERE app_permission_delete.systemid IN ["+appCollection_delete+"] \r\n"
			    			+ "DELETE r_permission_delete ";
			    	
			    	try{
				    	log.debug("editFunctionalarea...[statement_permissions_cascade_delete]: " + statement_permissions_cascade_delete);
				    	Governance.dacconnection.dacsystemdb().db().execute(statement_permissions_cascade_delete, queryParameters.getQueryParameters());
				    } catch(GraphException e){
				    	e.printStackTrace();
				    	return false;
				    }		    	
			    }
			    
			    if(appCollection_add != null && !appCollection_add.equals("")){
			    	String statement_applications_add = "MATCH (d:Functionalarea{functionalareaid: " + queryParameters.addParameter("functionalareaid", functionalareaid, "d") + "}) \r\n"
			    			+ "OPTIONAL MATCH (app_add:Application) WHERE app_add.systemid IN ["+appCollection_add+"] \r\n"
			    			+ "MERGE (d)-[:PART_OF]->(app_add) ";
			    	
			    	try{
				    	log.debug("editFunctionalarea...[statement_applications_add]: " + statement_applications_add);
				    	Governance.dacconnection.dacsystemdb().db().execute(statement_applications_add, queryParameters.getQueryParameters());
				    } catch(GraphException e){
				    	e.printStackTrace();
				    	return false;
				    }
			    }		    
			  }
			    
		  return true;
		}


/**
 * Entries read id,operation[,criticality]. All deletes run as one statement before the adds, and
 * each add runs as its own statement.
 */
public static boolean editFunctionalareaConflicts(GadgetLogger log, String functionalareaid, String functionalareas)
		{
			QueryParameters queryParameters = new QueryParameters();
			
			 if(functionalareas != null && !functionalareas.isEmpty()){
			   String[] fareas = functionalareas.split(";");
			   
			   String functionalareaCollection_delete = "";
			    List<String[]> functionalareas_add = new ArrayList<>();
			   int deleteIndex = 0;
			   
			   for(String s:fareas) {
			     
			      String[] functionalarea = s.split(",");
			      String id = functionalarea[0];
			      String operation = functionalarea[1];
			      String criticality = functionalarea.length > 2 ? functionalarea[2] : "";
			      if(operation != null && operation.equalsIgnoreCase("delete")) {
			         functionalareaCollection_delete += (functionalareaCollection_delete.equals("") ? "" : ",") + queryParameters.addParameter("deleteid" + deleteIndex, id, "functionalarea_delete");
			         // Only delete entries consume the index, so the deleteid suffixes are dense:
			         // deleteid0, deleteid1 and so on.
			         deleteIndex++;
			      }     
			      else
			        functionalareas_add.add(new String[] {id, criticality});
			   }
			    
			    if(functionalareaCollection_delete != null && !functionalareaCollection_delete.equals("")){
			      // delete relation IN_CONFLICT
			      String statement_functionalareas_delete = "MATCH (d:Functionalarea{functionalareaid: " + queryParameters.addParameter("functionalareaid", functionalareaid, "d") + "}) \r\n"
			          + "OPTIONAL MATCH (d)-[r_delete:IN_CONFLICT]-(functionalarea_delete:Functionalarea) WHERE functionalarea_delete.functionalareaid IN ["+functionalareaCollection_delete+"] \r\n"
			          + "DELETE r_delete ";
			      
			      try{
			          log.debug("editFunctionalareaConflicts...[statement_functionalareas_delete]: " + statement_functionalareas_delete);
			          Governance.dacconnection.dacsystemdb().db().execute(statement_functionalareas_delete, queryParameters.getQueryParameters());
			      } catch(GraphException e){
			          e.printStackTrace();
			          return false;
			      }               
			    }
			    
			    for (String[] functionalarea_add : functionalareas_add) {
              String id = functionalarea_add[0];
              String criticality = functionalarea_add[1];
              
              // Every add reuses the parameter names functionalareaid, conflictid and criticality
              // in the shared set, so each statement depends on addParameter returning the current
              // value's placeholder for that name.
              String statement_functionalarea_add = "MATCH (d:Functionalarea{functionalareaid: " + queryParameters.addParameter("functionalareaid", functionalareaid, "d") +
                                                    "}) \r\nOPTIONAL MATCH (functionalarea_add:Functionalarea{functionalareaid: "+
                                                    queryParameters.addParameter("conflictid", id, "fa")+
                                                    "}) \r\nMERGE (d)-[r:IN_CONFLICT]-(functionalarea_add) ";

              // A blank criticality leaves any existing value on a merged relation unchanged.
              if(criticality != null && !criticality.isEmpty())
                statement_functionalarea_add += "SET r.criticality = " +
                                                queryParameters.addParameter("criticality", criticality, "r");
              
              try{
                  log.debug("editFunctionalareaConflicts...[statement_functionalarea_add]: " + statement_functionalarea_add);
                  Governance.dacconnection.dacsystemdb().db().execute(statement_functionalarea_add, queryParameters.getQueryParameters());
              } catch(GraphException e){
                  e.printStackTrace();
                  return false;
              }  
            }                 
			  }
			    
		  return true;
		}


}

/*
 * Keeps CertificationRequest nodes in the graph in step with change events about SecurityObject
 * nodes and their relations. execute takes one batch of events, sorts each event by entity type,
 * event type, relation name and the labels on its ends, and passes it to one of the handler
 * methods. The handlers read the running Certification configurations, turn their rule filters
 * into Cypher through RuleEngine, and then create, link or delete requests and IS_CERTIFIER links
 * through the database connection held on Governance. Two certification types are handled:
 * account-to-permission assignments, keyed by an Account and a SecurityObject, and excessive
 * rights, keyed by a Person and a SecurityObject that no role of the configured role model grants.
 * The instance keeps no state between calls, and every query builds its own QueryParameters.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.kafka.KafkaConsumerTask;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.rules.RuleEngine;
import de.melvinia.plugin.rules.RuleException;
import de.melvinia.plugin.xml.XML;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Consumer task whose entry point is execute. The other methods are the handlers it dispatches to;
 * the two static ones and the date helper need no instance.
 */
public class SecurityObjectConsumerTask extends KafkaConsumerTask {
	
	/**
	 * Checks every event against three independent conditions, not an if-else chain. A relation
	 * whose source and target both carry the SecurityObject label therefore runs through both
	 * relation blocks. Within each block, only the listed relation names and event types lead to a
	 * write; every other matching event is only logged.
	 */
	public void execute(Object events) {	 
		// An empty call does nothing.
		if(events == null) { return; }		
		// Compares the full runtime class name without regard to case, so only exact
		// EventCollectionDTO instances get past here. Subclasses and any other payload return
		// silently, which also means the cast on the next line cannot fail.
		if(!events.getClass().getName().equalsIgnoreCase("de.melvinia.plugin.daccordevent.EventCollectionDTO")) { return; }
		
		EventCollectionDTO ecEvents = (EventCollectionDTO) events;
		// Walks every event in every set of the map; the events are handled in the map's iteration
		// order.
		for(Map.Entry<String, Set<EventDTO>> eventMap : ecEvents.getEventMap().entrySet()) {
			for(EventDTO event : eventMap.getValue()) {
				
				//SecurityObject (nur Anlegen und Ändern sind relevant)
				if(event.getEntityType() == EventDTO.EntityType.NODE
				   && event.getType() != EventDTO.EventType.DELETE_NODE
				   && event.getSourcenodeLabels().contains("SecurityObject")) {
					// Node branch: a created or changed SecurityObject can move into or out of a
					// rule filter, so every running certification of both types is checked again
					// for this one object.
					Gadget.log.debug("SecurityObjectConsumerTask()...received event: ######################################");
					Gadget.log.debug("SecurityObjectConsumerTask()...stream: "+ecEvents.getStreamname());
					Gadget.log.debug("SecurityObjectConsumerTask()...type: "+String.valueOf(event.getType()));
					Gadget.log.debug("SecurityObjectConsumerTask()...labels: "+String.valueOf(event.getLabels()));
					Gadget.log.debug("SecurityObjectConsumerTask()...datetime: "+String.valueOf(event.getDatetime()));
					Gadget.log.debug("SecurityObjectConsumerTask()...eventuniqueid: "+event.getEventUniqueid());
					Gadget.log.debug("SecurityObjectConsumerTask()...sourcenodeuniqueid: "+event.getSourcenodeUniqueid());
					Gadget.log.debug("SecurityObjectConsumerTask()...sourcenodename: "+event.getSourcenodeName());
					//Apply Certification Filter for SecurityObject Objects
					applySecurityObjectCertificationFilter(event.getSourcenodeUniqueid());
				}
				
				//SecurityObject 
				if(event.getEntityType() == EventDTO.EntityType.RELATION
				   && (event.getSourcenodeLabels().contains("SecurityObject"))) {
					// Relation branch with the SecurityObject at the source end. Only the deletion
					// of a HAS_CERTIFICATIONREQUEST link acts; the target of that link is the
					// request, and its clean-up is left to DataHelper.
					Gadget.log.debug("SecurityObjectConsumerTask()...received event: ######################################");
					Gadget.log.debug("SecurityObjectConsumerTask()...stream: "+ecEvents.getStreamname());
					Gadget.log.debug("SecurityObjectConsumerTask()...type: "+String.valueOf(event.getType()));
					Gadget.log.debug("SecurityObjectConsumerTask()...labels: "+String.valueOf(event.getLabels()));
					Gadget.log.debug("SecurityObjectConsumerTask()...datetime: "+String.valueOf(event.getDatetime()));
					Gadget.log.debug("SecurityObjectConsumerTask()...eventuniqueid: "+event.getEventUniqueid());
					Gadget.log.debug("SecurityObjectConsumerTask()...eventname: "+event.getEventName());
					Gadget.log.debug("SecurityObjectConsumerTask()...sourcenodeuniqueid: "+event.getSourcenodeUniqueid());
					Gadget.log.debug("SecurityObjectConsumerTask()...sourcenodename: "+event.getSourcenodeName());
					Gadget.log.debug("SecurityObjectConsumerTask()...targetnodeuniqueid: "+event.getTargetnodeUniqueid());
					Gadget.log.debug("SecurityObjectConsumerTask()...targetnodename: "+event.getTargetnodeName());	
					if(event.getEventName().equals("HAS_CERTIFICATIONREQUEST") 
					   && event.getType() == EventDTO.EventType.DELETE_RELATION) {
						DataHelper.removeCertificationRequest(event.getTargetnodeUniqueid());
					}
				}								
				
				if(event.getEntityType() == EventDTO.EntityType.RELATION
				   && event.getTargetnodeLabels().contains("SecurityObject")) {
					// Relation branch with the SecurityObject at the target end. The source is the
					// Person for IS_SECURITYOBJECTRESPONSIBLE and the Account for HAS_PERMISSION,
					// which matches the argument order each handler expects.
					Gadget.log.debug("SecurityObjectConsumerTask()...received event: ######################################");
					Gadget.log.debug("SecurityObjectConsumerTask()...stream: "+ecEvents.getStreamname());
					Gadget.log.debug("SecurityObjectConsumerTask()...type: "+String.valueOf(event.getType()));
					Gadget.log.debug("SecurityObjectConsumerTask()...labels: "+String.valueOf(event.getLabels()));
					Gadget.log.debug("SecurityObjectConsumerTask()...datetime: "+String.valueOf(event.getDatetime()));
					Gadget.log.debug("SecurityObjectConsumerTask()...eventuniqueid: "+event.getEventUniqueid());
					Gadget.log.debug("SecurityObjectConsumerTask()...eventname: "+event.getEventName());
					Gadget.log.debug("SecurityObjectConsumerTask()...sourcenodeuniqueid: "+event.getSourcenodeUniqueid());
					Gadget.log.debug("SecurityObjectConsumerTask()...sourcenodename: "+event.getSourcenodeName());
					Gadget.log.debug("SecurityObjectConsumerTask()...targetnodeuniqueid: "+event.getTargetnodeUniqueid());
					Gadget.log.debug("SecurityObjectConsumerTask()...targetnodename: "+event.getTargetnodeName());		
					//Remove SecurityObject responsible as certifier
					if(event.getEventName().equals("IS_SECURITYOBJECTRESPONSIBLE") 
					   && event.getType() == EventDTO.EventType.DELETE_RELATION) {
						// The person stopped being responsible for the object, so their certifier
						// links on its open requests are removed.
						removeCertifierOnUnassignment(event.getSourcenodeUniqueid(), event.getTargetnodeUniqueid());
					}
					else if(event.getEventName().equals("IS_SECURITYOBJECTRESPONSIBLE") 
							   && event.getType() == EventDTO.EventType.CREATE_RELATION) {
						// The new responsible person becomes a certifier on existing requests of
						// the object.
						addCertifierOnAssignment(event.getSourcenodeUniqueid(), event.getTargetnodeUniqueid());
					}		
					//Set missing CertificationRequest for the new Account-SecurityObject-Assignment if it matches the configuration filters
					else if(event.getEventName().equals("HAS_PERMISSION") 
							   && event.getType() == EventDTO.EventType.CREATE_RELATION) {
							// processPermissionAssignment checks only this single
							// account-permission pair. handleExcessiveRightsEvent then checks the
							// persons behind the account again, because a new permission may not
							// be covered by any of their roles.
							processPermissionAssignment(event.getSourcenodeUniqueid(), event.getTargetnodeUniqueid());
							//Exkurs: Excessive Rights CERT
							handleExcessiveRightsEvent(event.getSourcenodeUniqueid(), event.getTargetnodeUniqueid());
					}
					else if(event.getEventName().equals("HAS_PERMISSION") 
					   && event.getType() == EventDTO.EventType.DELETE_RELATION) {
						// Deletes the assignment requests of this pair. The excessive-rights check
						// runs as well, because losing the permission can end an excessive right.
						processPermissionRemoval(event.getSourcenodeUniqueid(), event.getTargetnodeUniqueid());
						//Exkurs: Excessive Rights CERT
						handleExcessiveRightsEvent(event.getSourcenodeUniqueid(), event.getTargetnodeUniqueid());
					}
					
				}									
				
			}
		}	
		
	}
	
	/**
	 * Looks up the running certifications of both types once and, for each, compares the object's
	 * current filter result with the requests that already exist. The actual work is done in the
	 * two test methods, which catch their own graph and rule errors.
	 */
	public void applySecurityObjectCertificationFilter(String globaluniqueid) {
		
		QueryParameters queryParameters = new QueryParameters();
		// A certification counts as running when its status is 'running', it has started on or
		// before today, and it has no end date or ends after today. Each row carries the filters,
		// the certifier settings, the first period and the role model id.
		String statement = "MATCH(c:Certification) WHERE (c.type = 'ACCOUNT2PERMISSIONASSIGNMENTS' OR c.type = 'PERSON2EXCESSIVERIGHTS') and date(c.startdate) <= date() and c.status = 'running' AND (c.timeperioddate IS NULL OR date(c.timeperioddate) > date()) \r\n"
					+ "RETURN c.certificationid as certificationid, c.type as certificationtype, c.filter1 as filter1, c.filter2 as filter2, c.firstcertifier as firstcertifier, c.secondcertifier as secondcertifier, c.firstcertifieruniqueid as firstcertifieruniqueid, c.secondcertifieruniqueid as secondcertifieruniqueid, c.firstcertificationperiod as firstcertificationperiod, c.rolemodelid as rolemodelid"; 
		
		try {
			// Each result row becomes a config element, and its column aliases become the child
			// values read with getValue below.
			XML configs = Governance.dacconnection.dacsystemdb().db().getXML(statement, "configs", "config", queryParameters.getQueryParameters());
			configs.getElementStream().forEach(p -> {
						
				XML test = new XML(p);	
				String certificationtype =  test.getValue("certificationtype");
				// The type is checked against null first, so a row without a type goes to neither
				// test.
				if(certificationtype != null && certificationtype.equals("ACCOUNT2PERMISSIONASSIGNMENTS")) {
					testForAccount2Permissionassignments(globaluniqueid, test);
				}
				else if(certificationtype != null && certificationtype.equals("PERSON2EXCESSIVERIGHTS")) {
					testForPerson2ExcessiveRights(globaluniqueid, test);
				}
	 		});
			
		} catch (GraphException e) {
			// Reached only when the configuration query itself fails. Errors inside the per-config
			// tests are handled within those methods.
			Gadget.log.error("applySecurityObjectCertificationFilter...[ERROR]: "+e);
			e.printStackTrace();
		}			
		
	}
	
	/**
	 * Reconciles, for one SecurityObject and one ACCOUNT2PERMISSIONASSIGNMENTS certification, the
	 * set of matching accounts with the existing requests. When accounts match and the object has
	 * no request of this certification, it creates one request per matching account. When nothing
	 * matches but requests exist, it deletes all of them. When both are true or both are false,
	 * nothing is written.
	 */
	public void  testForAccount2Permissionassignments(String globaluniqueid, XML xml) {
			
		String certificationid = xml.getValue("certificationid");
		String certificationtype = xml.getValue("certificationtype");
		String filter1 = xml.getValue("filter1");
		String filter2 = xml.getValue("filter2");
		String firstcertifier = xml.getValue("firstcertifier");
		// A missing second certifier becomes an empty string, so the equalsIgnoreCase chain
		// further down simply matches no branch.
		String secondcertifier = Objects.toString(xml.getValue("secondcertifier"), "");
		String firstcertifierUniqueid = xml.getValue("firstcertifieruniqueid");
		String secondcertifierUniqueid = xml.getValue("secondcertifieruniqueid");
		String firstcertificationperiod = xml.getValue("firstcertificationperiod");
		
		Gadget.log.debug("testForAccount2Permissionassignments...[certificationid]: "+certificationid);
		Gadget.log.debug("testForAccount2Permissionassignments...[filter1]: "+filter1);
		Gadget.log.debug("testForAccount2Permissionassignments...[filter2]: "+filter2);
		Gadget.log.debug("testForAccount2Permissionassignments...[firstcertifier]: "+firstcertifier);
		Gadget.log.debug("testForAccount2Permissionassignments...[secondcertifier]: "+secondcertifier);
		Gadget.log.debug("testForAccount2Permissionassignments...[firstcertifierUniqueid]: "+firstcertifierUniqueid);
		Gadget.log.debug("testForAccount2Permissionassignments...[secondcertifierUniqueid]: "+secondcertifierUniqueid);
		Gadget.log.debug("testForAccount2Permissionassignments...[firstcertificationperiod]: "+firstcertificationperiod);
		
		//Variablen setzen, welche das aktuelle Datum enthalten
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Today is formatted as yyyy-MM-dd, the format addTimeToDate parses. That method returns
		// null when the certification has no first period.
		String today = sdf.format(Calendar.getInstance().getTime());
		
		//firstcertificationdate
		final String firstcertificationdate = addTimeToDate(today, firstcertificationperiod);
		
		boolean matchesFilter = false;
		boolean hasRequest = false;
		try {
			
			QueryParameters queryParametersfilter = new QueryParameters();
				
			// filter1 is applied to the account alias and filter2 to the permission alias. With
			// both set, the result is "WHERE <filter1> AND <filter2>"; with only filter2 it is
			// "WHERE <filter2>"; with neither there is no WHERE, and every account holding the
			// permission matches.
			String whereCondition = "";			
			if(filter1 != null && !filter1.isEmpty()) {
				RuleEngine	engine = new RuleEngine(filter1);		
				whereCondition = "WHERE "+engine.getCypherStatementFilter("account");					
			}		
			
			if(filter2 != null && !filter2.isEmpty()) {
				RuleEngine	engine = new RuleEngine(filter2);		
				whereCondition += (whereCondition.equals("") ? "WHERE " : " AND ")+engine.getCypherStatementFilter("permission");					
			}		
					
			// Returns one row per filtered account holding this object through HAS_PERMISSION,
			// together with the ids of the account responsibles, object responsibles and
			// application responsibles. These lists are collected over the optional matches, so an
			// id can repeat and a missing role gives an empty list. Both cases are harmless,
			// because the lists are only used in an IN test.
			String statementfilter = "MATCH(permission:SecurityObject {globaluniqueid:"+ queryParametersfilter.addParameter("globaluniqueid", globaluniqueid, "permission") +"})<-[:HAS_PERMISSION]-(account:Account) "+whereCondition + "\r\n"
									+ "OPTIONAL MATCH(account)<-[:IS_ACCOUNTRESPONSIBLE]-(acc_m:Person) \r\n"
									+ "OPTIONAL MATCH(permission)<-[:IS_SECURITYOBJECTRESPONSIBLE]-(so_m:Person) \r\n"
									+ "OPTIONAL MATCH(permission)<-[:OWNS_SECURITYOBJECT]-(:Application)<-[:IS_APPLICATIONRESPONSIBLE]-(app_m:Person) \r\n"
									+ "RETURN DISTINCT permission.globaluniqueid as globaluniqueid, account.globaluniqueid as accountglobaluniqueid, collect(acc_m.globaluniqueid) as accountmanagerglobaluniqueid, collect(so_m.globaluniqueid) as permissionmanagerglobaluniqueid, collect(app_m.globaluniqueid) as applicationresponsibleglobaluniqueid";
		    
			
			
			XML relations = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "relations", "relation", queryParametersfilter.getQueryParameters());
			//FALL: Es müssen CertificationRequests mit Filterbedingungen erstellt werden!
			long countFilter =  (relations == null ? 0 : relations.countNodesByXpath("//relation"));
			if(countFilter > 0) {
				matchesFilter = true;
			}
			
			QueryParameters queryParametersrelation = new QueryParameters();
			// Counts the requests that this certification owns on the object, for any account.
			// Because of this, a single existing request is enough to set hasRequest.
			String statementrelation = "MATCH(permission:SecurityObject{globaluniqueid:"+ (queryParametersrelation.addParameter("globaluniqueid", globaluniqueid, "permission")) +"})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid:"+ (queryParametersrelation.addParameter("certificationid", certificationid, "c"))+"}) \r\nRETURN cr";
			long countRelation = Governance.dacconnection.dacsystemdb().db().getCount(statementrelation, queryParametersrelation.getQueryParameters());
		    
			if(countRelation > 0) {
				hasRequest = true;
			}
			// relations cannot be null inside this branch, because matchesFilter is set only when
			// at least one row was counted.
			if(matchesFilter && !hasRequest) {	
				Gadget.log.debug("add missing certificationrequests for the SecurityObject");				
				
				// Each row is one account. Its statements and parameters are built and executed
				// separately, so a failure on one row does not stop the next.
				relations.getElementStream().forEach(q -> {
					XML relation = new XML(q);	
					
					final String accountuniqueid = relation.getValue("accountglobaluniqueid");
					List<XML> accountmanageruniqueidList = relation.findNodesByXPath("accountmanagerglobaluniqueids/accountmanagerglobaluniqueid");
					List<XML> permissionmanageruniqueidList = relation.findNodesByXPath("permissionmanagerglobaluniqueids/permissionmanagerglobaluniqueid");
					List<XML> applicationresponsibleuniqueidList = relation.findNodesByXPath("applicationresponsibleglobaluniqueids/applicationresponsibleglobaluniqueid");
					
					Gadget.log.debug("testForAccount2Permissionassignments...[firstcertificationdate]: "+firstcertificationdate);
					Gadget.log.debug("testForAccount2Permissionassignments...[accountuniqueid]: "+accountuniqueid);	
					
					/**
					* Anlegen eines Certification_Requests für jedes Account2Permissionassignment
					*/
					//Neue ID für den Certification_Request generieren
					String certificationrequestid = UUID.randomUUID().toString();
					Gadget.log.debug("testForAccount2Permissionassignments...[certificationrequestid]: "+certificationrequestid);
			
					// All statements of this row share this one parameter map. Values that differ
					// therefore need different keys: firstcertifierid0.. versus
					// secondcertifierid0.., and uniqueid3 versus uniqueid4.
					// certificationrequestid3 is added several times, but always with this row's
					// id.
					QueryParameters queryParametersRequest = new QueryParameters();
					
					List<String> lstatement = new ArrayList<String>();
							
					//Erstellt den CertificationRequest
					String statementlist = "CREATE (c:CertificationRequest { certificationrequestid : "+queryParametersRequest.addParameter("certificationrequestid", certificationrequestid, "c") 
																																								+ ", status : "+queryParametersRequest.addParameter("status", "open", "c") 
																																								+ ", certificationtype : "+queryParametersRequest.addParameter("certificationtype", certificationtype, "c") 
																																								+ ", timeperioddate : "+queryParametersRequest.addParameter("firstcertificationdate", firstcertificationdate, "c")
																																								+ " });";
					lstatement.add(statementlist);
					
					//Verbindet die Certification mit dem Certification_Request
					statementlist = 	"MATCH (c:Certification {certificationid: "+(queryParametersRequest.addParameter("certificationid2", certificationid, "c"))+"}) "
									+ 	"MATCH(cr:CertificationRequest {certificationrequestid: "+(queryParametersRequest.addParameter("certificationrequestid2", certificationrequestid, "cr")) +"}) "
									+	"MERGE (c)-[:OWNS_CERTIFICATIONREQUEST]->(cr);";
					lstatement.add(statementlist);
					
					//Verbindet die SecurityObject und den Account mit dem CertificationRequest
					statementlist = 	"MATCH (permission:SecurityObject {globaluniqueid: "+(queryParametersRequest.addParameter("globaluniqueid2", globaluniqueid, "permission"))
									+ 	"})<-[:HAS_PERMISSION]-(acc:Account {globaluniqueid: "+(queryParametersRequest.addParameter("accountuniqueid", accountuniqueid, "acc"))+"}) "
									+ 	"MATCH(cr:CertificationRequest {certificationrequestid: "+(queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr"))+"}) "
									+	"MERGE (permission)-[:HAS_CERTIFICATIONREQUEST]->(cr) "
									+	"MERGE (acc)-[:HAS_CERTIFICATIONREQUEST]->(cr);";
					lstatement.add(statementlist);
					
					//Linked den Certifier mit dem CertificationRequest
					if(firstcertifier.equalsIgnoreCase("accountresponsible")) {
						// For example, with two account responsibles, parameters firstcertifierid0
						// and firstcertifierid1 are added and a two-element Cypher list is
						// returned. With none, the list is empty and the IN test matches no
						// person.
						String managerarray = toParameterList(queryParametersRequest, "firstcertifierid", accountmanageruniqueidList);
						statementlist = 	"MATCH (person:Person) "
										+	"WHERE person.globaluniqueid IN "+managerarray+" "
										+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr"))+"}) "
										+	"CREATE (person)-[:IS_CERTIFIER]->(cr);";
												
							lstatement.add(statementlist);		
					}
					else if(firstcertifier.equalsIgnoreCase("permissionresponsible")) {
						String managerarray = toParameterList(queryParametersRequest, "firstcertifierid", permissionmanageruniqueidList);
						statementlist = 	"MATCH (person:Person) "
										+	"WHERE person.globaluniqueid IN "+managerarray+" "
										+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr"))+"}) "
										+	"CREATE (person)-[:IS_CERTIFIER]->(cr);";
												
							lstatement.add(statementlist);										
					}
					else if(firstcertifier.equalsIgnoreCase("applicationitresponsible")) {
						String responsiblearray = toParameterList(queryParametersRequest, "firstcertifierid", applicationresponsibleuniqueidList);
							
						statementlist = 	"MATCH (person:Person) "
										+	"WHERE person.globaluniqueid IN "+responsiblearray+" "
										+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr"))+"}) "
										+	"CREATE (person)-[:IS_CERTIFIER]->(cr);";
												
							lstatement.add(statementlist);									
					}
					else if(firstcertifier.equalsIgnoreCase("custom")) {		
						// The stored custom certifier id is matched directly. If no such person
						// exists, the request gets no first certifier.
						statementlist = 	"MATCH (person:Person {globaluniqueid: "+(queryParametersRequest.addParameter("uniqueid3", firstcertifierUniqueid, "person"))+"}) "
										+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr"))+"}) "
										+	"CREATE (person)-[:IS_CERTIFIER]->(cr);";
												
							lstatement.add(statementlist);						
					}
					
					// The second certifier takes the same options. Its keys (the secondcertifierid
					// prefix, uniqueid4, certificationrequestid4) keep its values apart from those
					// of the first certifier in the shared map.
					if(secondcertifier.equalsIgnoreCase("accountresponsible")) {
						String managerarray = toParameterList(queryParametersRequest, "secondcertifierid", accountmanageruniqueidList);

						statementlist = 	"MATCH (person:Person) "
										+	"WHERE person.globaluniqueid IN "+managerarray+" "
										+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr"))+"}) "
										+	"CREATE (person)-[:IS_CERTIFIER]->(cr);";
												
							lstatement.add(statementlist);			
																		
					}
					else if(secondcertifier.equalsIgnoreCase("permissionresponsible")) {
						String managerarray = toParameterList(queryParametersRequest, "secondcertifierid", permissionmanageruniqueidList);
						
						statementlist = 	"MATCH (person:Person) "
										+	"WHERE person.globaluniqueid IN "+managerarray+" "
										+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr"))+"}) "
										+	"CREATE (person)-[:IS_CERTIFIER]->(cr);";
												
							lstatement.add(statementlist);							
					}
					else if(secondcertifier.equalsIgnoreCase("applicationitresponsible")) {
						String responsiblearray = toParameterList(queryParametersRequest, "secondcertifierid", applicationresponsibleuniqueidList);
						
						statementlist = 	"MATCH (person:Person) "
										+	"WHERE person.globaluniqueid IN "+responsiblearray+" "
										+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr"))+"}) "
										+	"CREATE (person)-[:IS_CERTIFIER]->(cr);";
												
							lstatement.add(statementlist);		
					}
					else if(secondcertifier.equalsIgnoreCase("custom")) {		
						statementlist = 	"MATCH (person:Person {globaluniqueid: "+(queryParametersRequest.addParameter("uniqueid4", secondcertifierUniqueid, "person"))+"}) "
										+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid4", certificationrequestid, "cr"))+"}) "
										+	"CREATE (person)-[:IS_CERTIFIER]->(cr);";
												
							lstatement.add(statementlist);									
					}
					try {			
					 	Gadget.log.debug("testForAccount2Permissionassignments...[lstatement]: "+lstatement);
					 	Gadget.log.debug("testForAccount2Permissionassignments...[queryParametersRequest.getQueryParameters()]: "+String.valueOf(queryParametersRequest.getQueryParameters()));
				    	// The statements run in list order, so the request exists before the
				    	// statements that match it by id. A GraphException is only printed, and
				    	// the loop continues with the next account.
				    	Governance.dacconnection.dacsystemdb().db().execute(lstatement, queryParametersRequest.getQueryParameters());
					
					} catch (GraphException e1) {					
						e1.printStackTrace();
					}
				});
			}
			else if(!matchesFilter && hasRequest) {	
				// Nothing passes the filters any more, so all requests that this certification
				// owns on the object are removed.
				Gadget.log.debug("remove the certificationrequests for the SecurityObject");
				
				QueryParameters queryParametersDelete = new QueryParameters();
				// DETACH DELETE also removes each request's links to the account, the
				// certification and the certifiers.
				String statementDelete = 	"MATCH(permission:SecurityObject{globaluniqueid:"+(queryParametersDelete.addParameter("globaluniqueid", globaluniqueid, "permission"))+"})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid:"+(queryParametersDelete.addParameter("certificationid", certificationid, "c"))+"}) \r\n"
										+ 	"DETACH DELETE cr";
				Governance.dacconnection.dacsystemdb().db().execute(statementDelete, queryParametersDelete.getQueryParameters());	
			}
			
					
		} catch (GraphException | RuleException e ) {
			// A RuleException from an unparsable filter ends this certification's check before
			// anything is written. Other certifications are still checked, because each one gets
			// its own call.
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Reconciles, for one SecurityObject and one PERSON2EXCESSIVERIGHTS certification, the persons
	 * whose right to the object is not covered by the role model with the existing requests. It
	 * follows the same create-or-delete rule as the account variant. Each request is tied to a
	 * person and the object instead of an account.
	 */
	public void testForPerson2ExcessiveRights(String globaluniqueid, XML xml) {
		
		String certificationid = xml.getValue("certificationid");
		String certificationtype = xml.getValue("certificationtype");
		String filter1 = xml.getValue("filter1");
		String filter2 = xml.getValue("filter2");
		String firstcertifier = xml.getValue("firstcertifier");
		String secondcertifier = Objects.toString(xml.getValue("secondcertifier"), "");
		String firstcertifierUniqueid = xml.getValue("firstcertifieruniqueid");
		String secondcertifierUniqueid = xml.getValue("secondcertifieruniqueid");
		String firstcertificationperiod = xml.getValue("firstcertificationperiod");
		// rolemodelid names the systemid of the Application whose roles count as covering a right.
		String rolemodelid = xml.getValue("rolemodelid");

			Gadget.log.debug("testForPerson2ExcessiveRights...testForPerson2ExcessiveRights");
			Gadget.log.debug("testForPerson2ExcessiveRights...[certificationid]: "+certificationid);
			Gadget.log.debug("testForPerson2ExcessiveRights...[filter1]: "+filter1);
			Gadget.log.debug("testForPerson2ExcessiveRights...[filter2]: "+filter2);
			Gadget.log.debug("testForPerson2ExcessiveRights...[firstcertifier]: "+firstcertifier);
			Gadget.log.debug("testForPerson2ExcessiveRights...[secondcertifier]: "+secondcertifier);
			Gadget.log.debug("testForPerson2ExcessiveRights...[firstcertifierUniqueid]: "+firstcertifierUniqueid);
			Gadget.log.debug("testForPerson2ExcessiveRights...[secondcertifierUniqueid]: "+secondcertifierUniqueid);
			Gadget.log.debug("testForPerson2ExcessiveRights...[firstcertificationperiod]: "+firstcertificationperiod);
			Gadget.log.debug("testForPerson2ExcessiveRights...[rolemodelid]: "+rolemodelid);
		
		//Variablen setzen, welche das aktuelle Datum enthalten
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Same date computation as in the account variant; the result is null when no period is
		// configured.
		String today = sdf.format(Calendar.getInstance().getTime());
		
		//firstcertificationdate
		final String firstcertificationdate = addTimeToDate(today, firstcertificationperiod);
		
		boolean matchesFilter = false;
		boolean hasRequest = false;
		try {
			
			QueryParameters queryParametersfilter = new QueryParameters();
			
			// Both filters are appended as " AND ..." after the WHERE NOT line of the query.
			// filter1 applies to the person alias and filter2 to the permission alias, and an
			// empty filter adds only a blank line.
			String cypherfilter_person = "";			
			if(filter1 != null && !filter1.isEmpty()) {
				RuleEngine	engine = new RuleEngine(filter1);		
				cypherfilter_person = " AND "+engine.getCypherStatementFilter("person");					
			}		

			String cypherfilter_permission = "";	
			if(filter2 != null && !filter2.isEmpty()) {
				RuleEngine	engine = new RuleEngine(filter2);		
				cypherfilter_permission = " AND "+engine.getCypherStatementFilter("permission");					
			}	
			
			// Finds each person who reaches the object through one of their accounts and collects
			// every object granted by their roles in the role model. These are the direct roles
			// plus sub-roles reached through one or more CONTAINS_ROLE hops. Example: if the roles
			// grant objects X and Y and the event concerns X, the person is dropped; if they grant
			// only Y, or the person has no role, the list does not contain X and the person is
			// kept as excessive. The rolemodelid parameter is added twice under the same key with
			// the same value.
			String statementfilter = 
					"MATCH (permission:SecurityObject {globaluniqueid: "+queryParametersfilter.addParameter("globaluniqueid", globaluniqueid, "permission")+"})\r\n" + 
					"MATCH (permission)<-[:HAS_PERMISSION]-(:Account)<-[:HAS_SECURITYPRINCIPAL]-(person:Person)\r\n" + 
					"OPTIONAL MATCH (person)-[:HAS_ROLE]->(r:Role)<-[:OWNS_ROLE]-(:Application{systemid: "+queryParametersfilter.addParameter("rolemodelid", rolemodelid, "rolemodel")+"}) \r\n" + 
					"OPTIONAL MATCH (r)-[:CONTAINS_PERMISSION]->(pm:SecurityObject)\r\n" + 
					"WITH person, permission, COLLECT(DISTINCT pm.globaluniqueid) AS directrolerights\r\n" + 
					"OPTIONAL MATCH (person)-[:HAS_ROLE]->(r:Role)-[:CONTAINS_ROLE*]->(rsub:Role)<-[:OWNS_ROLE]-(:Application{systemid: "+queryParametersfilter.addParameter("rolemodelid", rolemodelid, "rolemodel")+"}) \r\n" + 
					"OPTIONAL MATCH (rsub)-[:CONTAINS_PERMISSION]->(pm2:SecurityObject)\r\n" + 
					"WITH person, permission, directrolerights,\r\n" + 
					"\tapoc.coll.toSet(\r\n" + 
					"\t\tdirectrolerights + COLLECT(DISTINCT pm2.globaluniqueid)\r\n" + 
					"\t) AS allrolerights\r\n" + 
					"WHERE NOT permission.globaluniqueid IN allrolerights\r\n" + 
					cypherfilter_person+"\r\n"+
					cypherfilter_permission+"\r\n"+
					"OPTIONAL MATCH (manager:Person)-[:IS_PERSONMANAGER]->(person)\r\n" + 
					"OPTIONAL MATCH (responsible:Person)-[:IS_SECURITYOBJECTRESPONSIBLE]->(permission)\r\n" + 
					"RETURN\r\n" + 
					"  permission.globaluniqueid AS excessivepermission_globaluniqueid,\r\n" + 
					"  person.globaluniqueid AS person_globaluniqueid,\r\n" + 
					"  head(collect(DISTINCT manager.globaluniqueid)) AS personmanagerglobaluniqueid,\r\n" + 
					"  collect(DISTINCT responsible.globaluniqueid) AS permissionmanagerglobaluniqueid";
		    
			
			XML relations = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "relations", "relation", queryParametersfilter.getQueryParameters());
			//FALL: Es müssen CertificationRequests mit Filterbedingungen erstellt werden!
			long countFilter =  (relations == null ? 0 : relations.countNodesByXpath("//relation"));
			if(countFilter > 0) {
				matchesFilter = true;
			}
			
			QueryParameters queryParametersrelation = new QueryParameters();
			// Existing requests are counted per object and certification, not per person. One
			// request is therefore enough to block creation for every other person.
			String statementrelation = "MATCH(permission:SecurityObject{globaluniqueid:"+ (queryParametersrelation.addParameter("globaluniqueid", globaluniqueid, "permission")) +"})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid:"+ (queryParametersrelation.addParameter("certificationid", certificationid, "c"))+"}) \r\nRETURN cr";
			long countRelation = Governance.dacconnection.dacsystemdb().db().getCount(statementrelation, queryParametersrelation.getQueryParameters());
		    
			if(countRelation > 0) {
				hasRequest = true;
			}
			if(matchesFilter && !hasRequest) {	
				Gadget.log.debug("add missing certificationrequests for the Person");

				
				// Rows are grouped by person, so a person with several managers yields one row and
				// one request.
				relations.getElementStream().forEach(q -> {
					XML relation = new XML(q);	
					
					// personuniqueid and permissionuniqueid key the new request. The first manager
					// id is read from the row here.
					final String personuniqueid = relation.getValue("person_globaluniqueid");
					final String permissionuniqueid = relation.getValue("excessivepermission_globaluniqueid");
					final String personmanageruniqueid = relation.getValue("personmanagerglobaluniqueid");
					List<XML> permissionmanagerglobaluniqueidList = relation.findNodesByXPath("permissionmanagerglobaluniqueids/permissionmanagerglobaluniqueid");
		
					Gadget.log.debug("checkPerson2RoleAssignmentCertificationConfiguration...[firstcertificationdate]: "+firstcertificationdate);
					Gadget.log.debug("checkPerson2RoleAssignmentCertificationConfiguration...[personuniqueid]: "+personuniqueid);	
					Gadget.log.debug("checkPerson2RoleAssignmentCertificationConfiguration...[permissionuniqueid]: "+permissionuniqueid);	
					Gadget.log.debug("checkPerson2RoleAssignmentCertificationConfiguration...[personmanageruniqueid]: "+personmanageruniqueid);	
					
					/**
					* Anlegen eines Certification_Requests für jede Person mit einem überzähligen Recht am SecurityObject
					*/
					//Neue ID für den Certification_Request generieren
					String certificationrequestid = UUID.randomUUID().toString();
					// A new id per person links the request to the statements that follow.
					Gadget.log.debug("testForPerson2ExcessiveRights...[certificationrequestid]: "+certificationrequestid);
			
					// One map per person, shared by all of this person's statements; certifier
					// keys must differ between the first and second slot.
					QueryParameters queryParametersRequest = new QueryParameters();
					
					List<String> lstatement = new ArrayList<String>();
							
					//Erstellt den CertificationRequest
					String statementlist = "CREATE (c:CertificationRequest { certificationrequestid : "+queryParametersRequest.addParameter("certificationrequestid", certificationrequestid, "c") 
																																								+ ", status : "+queryParametersRequest.addParameter("status", "open", "c") 
																																								+ ", certificationtype : "+queryParametersRequest.addParameter("certificationtype", certificationtype, "c") 
																																								+ ", timeperioddate : "+queryParametersRequest.addParameter("firstcertificationdate", firstcertificationdate, "c")
																																								+ " });";
					lstatement.add(statementlist);
					
					//Verbindet die Certification mit dem Certification_Request
					statementlist = 	"MATCH (c:Certification {certificationid: "+(queryParametersRequest.addParameter("certificationid2", certificationid, "c"))+"}) "
									+ 	"MATCH(cr:CertificationRequest {certificationrequestid: "+(queryParametersRequest.addParameter("certificationrequestid2", certificationrequestid, "cr")) +"}) "
									+	"MERGE (c)-[:OWNS_CERTIFICATIONREQUEST]->(cr);";
					lstatement.add(statementlist);
					
					//Verbindet die Person und das SecurityObject mit dem CertificationRequest
					statementlist = 	"MATCH (person:Person {globaluniqueid: "+(queryParametersRequest.addParameter("personuniqueid", personuniqueid, "person"))+"}) "
									+ 	"MATCH (permission:SecurityObject {globaluniqueid: "+(queryParametersRequest.addParameter("permissionuniqueid", permissionuniqueid, "permission"))+"}) "									
									+ 	"MATCH(cr:CertificationRequest {certificationrequestid: "+(queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr"))+"}) "
									+	"MERGE (person)-[:HAS_CERTIFICATIONREQUEST]->(cr) "
									+	"MERGE (permission)-[:HAS_CERTIFICATIONREQUEST]->(cr);";
					lstatement.add(statementlist);
					
					//Linked den Certifier mit dem CertificationRequest
					if(firstcertifier.equalsIgnoreCase("personresponsible")) {
							
						// "personresponsible" links every manager of the person. If the person
						// has no manager, the MATCH finds nobody and no certifier is added.
						statementlist = 	"MATCH (p:Person {globaluniqueid: "+(queryParametersRequest.addParameter("personuniqueid2", personuniqueid, "p"))+"})<-[:IS_PERSONMANAGER]-(person:Person) "
										+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr"))+"}) "
										+	"CREATE (person)-[:IS_CERTIFIER]->(cr);";
												
							lstatement.add(statementlist);					
					}
					else if(firstcertifier.equalsIgnoreCase("permissionresponsible")) {
						// Object responsibles come from the collected list. An empty list gives
						// "[]", and the request then has no certifier from this rule.
						String responsiblearray = toParameterList(queryParametersRequest, "firstcertifierid", permissionmanagerglobaluniqueidList);
							
						statementlist = 	"MATCH (person:Person) "
										+	"WHERE person.globaluniqueid IN "+responsiblearray+" "
										+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr"))+"}) "
										+	"CREATE (person)-[:IS_CERTIFIER]->(cr);";
												
							lstatement.add(statementlist);									
					}
					else if(firstcertifier.equalsIgnoreCase("custom")) {		
						// This reuses the key personuniqueid2, which the personresponsible branch
						// also uses. The branches exclude each other, so only one value is bound.
						statementlist = 	"MATCH (person:Person {globaluniqueid: "+(queryParametersRequest.addParameter("personuniqueid2", firstcertifierUniqueid, "person"))+"}) "
										+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr"))+"}) "
										+	"CREATE (person)-[:IS_CERTIFIER]->(cr);";
												
							lstatement.add(statementlist);						
					}
					
					// The second certifier has no applicationitresponsible option here. Its keys
					// (personuniqueid3, the secondcertifierid prefix, uniqueid4,
					// certificationrequestid4) do not collide with those of the first slot.
					if(secondcertifier.equalsIgnoreCase("personresponsible")) {

						statementlist = 	"MATCH (p:Person {globaluniqueid: "+(queryParametersRequest.addParameter("personuniqueid3", personuniqueid, "p"))+"})<-[:IS_PERSONMANAGER]-(person:Person) "
										+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid4", certificationrequestid, "cr"))+"}) "
										+	"CREATE (person)-[:IS_CERTIFIER]->(cr);";
																						
							lstatement.add(statementlist);						
						
					}
					else if(secondcertifier.equalsIgnoreCase("permissionresponsible")) {
						String responsiblearray = toParameterList(queryParametersRequest, "secondcertifierid", permissionmanagerglobaluniqueidList);
						
						statementlist = 	"MATCH (person:Person) "
										+	"WHERE person.globaluniqueid IN "+responsiblearray+" "
										+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid4", certificationrequestid, "cr"))+"}) "
										+	"CREATE (person)-[:IS_CERTIFIER]->(cr);";
												
							lstatement.add(statementlist);							
					}else if(secondcertifier.equalsIgnoreCase("custom")) {		
						statementlist = 	"MATCH (person:Person {globaluniqueid: "+(queryParametersRequest.addParameter("uniqueid4", secondcertifierUniqueid, "person"))+"}) "
										+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid4", certificationrequestid, "cr"))+"}) "
										+	"CREATE (person)-[:IS_CERTIFIER]->(cr);";
												
							lstatement.add(statementlist);									
					}
					try {			
					 	Gadget.log.debug("testForPerson2ExcessiveRights...[lstatement]: "+lstatement);
					 	Gadget.log.debug("testForPerson2ExcessiveRights...[queryParametersRequest.getQueryParameters()]: "+String.valueOf(queryParametersRequest.getQueryParameters()));
				    	// As in the account variant, a failed statement list is printed and the
				    	// next person is processed.
				    	Governance.dacconnection.dacsystemdb().db().execute(lstatement, queryParametersRequest.getQueryParameters());
					
					} catch (GraphException e1) {					
						e1.printStackTrace();
					}
				});
			}
			else if(!matchesFilter && hasRequest) {	
				Gadget.log.debug("remove the certificationrequests for the Person");
			
				QueryParameters queryParametersDelete = new QueryParameters();
				// Deletes every request of this certification on the object, whatever person it is
				// linked to, including the links of those requests.
				String statementDelete = 	"MATCH(so:SecurityObject{globaluniqueid:"+(queryParametersDelete.addParameter("globaluniqueid", globaluniqueid, "so"))+"})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid:"+(queryParametersDelete.addParameter("certificationid", certificationid, "c"))+"}) \r\n"
										+ 	"DETACH DELETE cr";
				Governance.dacconnection.dacsystemdb().db().execute(statementDelete, queryParametersDelete.getQueryParameters());	
			}
			
					
		} catch (GraphException | RuleException e ) {
			// A rule or graph error ends the check for this certification only.
			e.printStackTrace();
		}
			
	}
	
	/**
	 * Removes only the IS_CERTIFIER links of this person on requests for this SecurityObject. The
	 * owning certification must name permissionresponsible as a certifier, and the person must not
	 * be its custom certifier. A missing custom certifier id never matches the person.
	 */
	public void removeCertifierOnUnassignment(String globaluniqueidappresponsible, String globaluniqueidpermission) {
		
		Gadget.log.debug("removeCertifierOnUnassignment");
		
		QueryParameters queryParameters = new QueryParameters();
		// The person id is bound three times under different keys: once to find the person, and
		// twice to compare with the stored custom ids. coalesce turns a missing id into an empty
		// string, so the comparison stays true. Only the relationship r is deleted; the request
		// and its other certifiers remain.
		String statement = "MATCH(resp:Person{globaluniqueid:"+(queryParameters.addParameter("globaluniqueidappresponsible", globaluniqueidappresponsible, "resp"))+"})-[r:IS_CERTIFIER]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(so:SecurityObject{globaluniqueid:"+(queryParameters.addParameter("globaluniqueidpermission", globaluniqueidpermission, "so"))+"})\r\n"
						+ "MATCH(cr)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification)\r\n"
						+ "WHERE (c.firstcertifier = 'permissionresponsible' OR c.secondcertifier = 'permissionresponsible') AND (coalesce(c.firstcertifieruniqueid, '') <> "+(queryParameters.addParameter("globaluniqueidappresponsible2", globaluniqueidappresponsible, "resp"))+" AND coalesce(c.secondcertifieruniqueid, '') <> "+(queryParameters.addParameter("globaluniqueidappresponsible3", globaluniqueidappresponsible, "resp"))+")\r\n"
						+ "DELETE r";
		try {
			// A GraphException is printed, and nothing else is undone.
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Makes the person a certifier on every request of the object whose certification names
	 * permissionresponsible in either slot, whatever the certification type or status. MERGE
	 * leaves a single link even if the event arrives twice or the link already exists. If the
	 * person or the requests cannot be found, nothing is written.
	 */
	public void addCertifierOnAssignment(String globaluniqueidappresponsible, String globaluniqueidpermission) {
		
		Gadget.log.debug("addCertifierOnAssignment");
		
		QueryParameters queryParameters = new QueryParameters();
		// The person is matched first. If no Person has the id, the query produces no rows and
		// MERGE never runs.
		String statement = "MATCH(resp:Person{globaluniqueid:"+(queryParameters.addParameter("globaluniqueidappresponsible", globaluniqueidappresponsible, "resp"))+"}) \r\n"
						+ "MATCH(so:SecurityObject{globaluniqueid:"+(queryParameters.addParameter("globaluniqueidpermission", globaluniqueidpermission, "sp"))+"})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification) \r\n"
						+ "WHERE c.firstcertifier = 'permissionresponsible' OR c.secondcertifier = 'permissionresponsible' \r\n"
						+ "MERGE(resp)-[:IS_CERTIFIER]->(cr)";
		try {
			// Failures are only printed; requests that were already linked stay as they are.
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Handles a single new account-permission assignment for each running
	 * ACCOUNT2PERMISSIONASSIGNMENTS certification. It creates one request when the pair passes the
	 * filters and has no request of that certification yet. It never deletes; removal is handled
	 * by processPermissionRemoval.
	 */
	public void processPermissionAssignment(String globaluniqueidaccount, String globaluniqueidpermission) {
		
		QueryParameters queryParameters = new QueryParameters();
		//Alle relevanten Certification Filter ermitteln
		String statement = "MATCH(c:Certification) WHERE (c.type = 'ACCOUNT2PERMISSIONASSIGNMENTS') and date(c.startdate) <= date() and c.status = 'running' \r\n" + 
							"AND (c.timeperioddate IS NULL OR date(c.timeperioddate) > date()) \r\n" + 
							"RETURN c.certificationid as certificationid, c.type as certificationtype, c.filter1 as filter1, c.filter2 as filter2, c.firstcertifier as firstcertifier, c.secondcertifier as secondcertifier, c.firstcertifieruniqueid as firstcertifieruniqueid, c.secondcertifieruniqueid as secondcertifieruniqueid, c.firstcertificationperiod as firstcertificationperiod"; 
		
		try {
				
			XML configs = Governance.dacconnection.dacsystemdb().db().getXML(statement, "configs", "config", queryParameters.getQueryParameters());
			// Every certification gets its own try block, so a bad filter or failed query skips
			// only that certification.
			configs.getElementStream().forEach(p -> {
						
				XML test = new XML(p);	
				String certificationid =  test.getValue("certificationid");
				String certificationtype =  test.getValue("certificationtype");
				String filter1 = test.getValue("filter1");
				String filter2 = test.getValue("filter2");
				String firstcertifier = test.getValue("firstcertifier");
				String secondcertifier = Objects.toString(test.getValue("secondcertifier"), "");
				String firstcertifierUniqueid = test.getValue("firstcertifieruniqueid");
				String secondcertifierUniqueid = test.getValue("secondcertifieruniqueid");
				String firstcertificationperiod = test.getValue("firstcertificationperiod");
				
				Gadget.log.debug("processPermissionAssignment...[certificationid]: "+certificationid);
				Gadget.log.debug("processPermissionAssignment...[filter1]: "+filter1);
				Gadget.log.debug("processPermissionAssignment...[filter2]: "+filter2);
				Gadget.log.debug("processPermissionAssignment...[firstcertifier]: "+firstcertifier);
				Gadget.log.debug("processPermissionAssignment...[secondcertifier]: "+secondcertifier);
				Gadget.log.debug("processPermissionAssignment...[firstcertifierUniqueid]: "+firstcertifierUniqueid);
				Gadget.log.debug("processPermissionAssignment...[secondcertifierUniqueid]: "+secondcertifierUniqueid);
				Gadget.log.debug("processPermissionAssignment...[firstcertificationperiod]: "+firstcertificationperiod);
				
				//Variablen setzen, welche das aktuelle Datum enthalten
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// The first period is added to today, as in the bulk methods.
				String today = sdf.format(Calendar.getInstance().getTime());
				
				//firstcertificationdate
				final String firstcertificationdate = addTimeToDate(today, firstcertificationperiod);
				
				
				try {
					
					QueryParameters queryParametersfilter = new QueryParameters();
					// An empty filter becomes the literal true, so the expression is always valid
					// Cypher. For example, with no filter1 and a permission filter F, it becomes
					// "(F AND true)".
					String cypherfilter_account = "";	
					if(filter1 != null && !filter1.isEmpty()) {
						RuleEngine	engine = new RuleEngine(filter1);		
						cypherfilter_account = engine.getCypherStatementFilter("acc");	
					}else {
						cypherfilter_account =  "true";
					}
					
					String cypherfilter_permission = "";
					if(filter2 != null && !filter2.isEmpty()) {
						RuleEngine	engine = new RuleEngine(filter2);		
						cypherfilter_permission = engine.getCypherStatementFilter("permission");					
					}else {
						cypherfilter_permission =  "true";
					}
					
					// Produces one row with matchesFilter and requestExists. The OPTIONAL MATCH
					// keeps the row when no request exists (cr is null). If the account no longer
					// holds the permission, the first MATCH fails and no row is returned.
					String statementfilter = "MATCH(permission:SecurityObject{globaluniqueid:"+queryParametersfilter.addParameter("permissionid", globaluniqueidpermission, "permission")+"})<-[:HAS_PERMISSION]-(acc:Account{globaluniqueid: "+queryParametersfilter.addParameter("accountid", globaluniqueidaccount, "acc")+"}) \r\n"
											+ "WITH acc, permission, ("+cypherfilter_permission+" AND "+cypherfilter_account+") AS matchesFilter \r\n"
											+ "OPTIONAL MATCH \r\n"
											+ "\t(permission)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(acc), \r\n"
											+ "\t(cr)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid: "+queryParametersfilter.addParameter("certificationid", certificationid, "c")+"})\r\n"
											+ "WITH matchesFilter, cr \r\n"
											+ "RETURN matchesFilter, cr IS NOT NULL AS requestExists";
		
					XML relations = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "relations", "relation", queryParametersfilter.getQueryParameters());
					
					if (relations != null) {
					    // Only the first row is read. Several existing requests give several rows,
					    // all with requestExists true, so this is enough. A missing value parses
					    // as false, so nothing gets created.
					    boolean matchesFilter = Boolean.parseBoolean(relations.getFirstChild().getValue("matchesFilter"));
					    boolean requestExists = Boolean.parseBoolean(relations.getFirstChild().getValue("requestExists"));
					    
					    // A request is created only when the filters pass and no request of this
					    // certification links both ends; otherwise nothing is written.
					    if (matchesFilter && !requestExists) {
					    	Gadget.log.debug("add a missing certificationrequest");
					    	/**
							* Anlegen eines Certification_Requests für das Account2Permissionassignment
							*/
							//Neue ID für den Certification_Request generieren
							String certificationrequestid = UUID.randomUUID().toString();
							Gadget.log.debug("processPermissionAssignment...[certificationrequestid]: "+certificationrequestid);
					
							// As in the bulk variant, one parameter map is shared by all
							// statements of this request.
							QueryParameters queryParametersRequest = new QueryParameters();
							
							List<String> lstatement = new ArrayList<String>();
							
							//Erstellt den CertificationRequest
							String statementlist = "CREATE (c:CertificationRequest { certificationrequestid : "+queryParametersRequest.addParameter("certificationrequestid", certificationrequestid, "c") 
																																										+ ", status : "+queryParametersRequest.addParameter("status", "open", "c")  
																																										+ ", certificationtype : "+queryParametersRequest.addParameter("certificationtype", certificationtype, "c")   
																																										+ ", timeperioddate : "+queryParametersRequest.addParameter("firstcertificationdate", firstcertificationdate, "c") 
																																										+ " });";
							lstatement.add(statementlist);
							
							//Verbindet die Certification mit dem Certification_Request
							statementlist = 	"MATCH (c:Certification {certificationid: "+(queryParametersRequest.addParameter("certificationid2", certificationid, "c"))+"}) "
											+ 	"MATCH(cr:CertificationRequest {certificationrequestid: "+(queryParametersRequest.addParameter("certificationrequestid2", certificationrequestid, "cr")) +"}) "
											+	"MERGE (c)-[:OWNS_CERTIFICATIONREQUEST]->(cr);";
							lstatement.add(statementlist);
							
							//Verbindet die SecurityObject und den Account mit dem CertificationRequest
							statementlist = 	"MATCH (permission:SecurityObject {globaluniqueid: "+(queryParametersRequest.addParameter("globaluniqueid2", globaluniqueidpermission, "permission"))+"})"
											+ 	"<-[:HAS_PERMISSION]-(acc:Account {globaluniqueid: "+(queryParametersRequest.addParameter("accountuniqueid", globaluniqueidaccount, "acc"))+"}) "									
											+ 	"MATCH(cr:CertificationRequest {certificationrequestid: "+(queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr"))+"}) "
											+	"MERGE (permission)-[:HAS_CERTIFICATIONREQUEST]->(cr) "
											+	"MERGE (acc)-[:HAS_CERTIFICATIONREQUEST]->(cr);";
							lstatement.add(statementlist);
							
							//Linked den Certifier mit dem CertificationRequest
							if(firstcertifier.equalsIgnoreCase("accountresponsible")) {
							
								// Here certifiers are found by walking the graph at write time
								// instead of from collected lists. MERGE links every account
								// responsible once; if there are none, no certifier is added.
								statementlist = 	"MATCH (account:Account {globaluniqueid: "+(queryParametersRequest.addParameter("globaluniqueid3", globaluniqueidaccount, "account"))+"})"
												+ 	"<-[:IS_ACCOUNTRESPONSIBLE]-(manager:Person) "									
												+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr"))+"}) "
												+	"MERGE (manager)-[:IS_CERTIFIER]->(cr);";
												
									lstatement.add(statementlist);														
							}
							else if(firstcertifier.equalsIgnoreCase("permissionresponsible")) {
								// Every person responsible for the object is linked.
								statementlist = 	"MATCH (permission:SecurityObject {globaluniqueid: "+(queryParametersRequest.addParameter("globaluniqueid3", globaluniqueidpermission, "permission"))+"})"
												+ 	"<-[:IS_SECURITYOBJECTRESPONSIBLE]-(manager:Person) "									
												+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr"))+"}) "
												+	"MERGE (manager)-[:IS_CERTIFIER]->(cr);";
												
									lstatement.add(statementlist);										
							}
							else if(firstcertifier.equalsIgnoreCase("applicationitresponsible")) {
								// Every responsible of each application that owns the object is
								// linked.
								statementlist = 	"MATCH (permission:SecurityObject {globaluniqueid: "+(queryParametersRequest.addParameter("globaluniqueid3", globaluniqueidpermission, "permission"))+"})"
												+ 	"<-[:OWNS_SECURITYOBJECT]-(:Application)<-[:IS_APPLICATIONRESPONSIBLE]-(manager:Person) "									
												+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr"))+"}) "
												+	"MERGE (manager)-[:IS_CERTIFIER]->(cr);";
												
									lstatement.add(statementlist);								
							}
							else if(firstcertifier.equalsIgnoreCase("custom")) {		
								// The stored custom id is matched directly. A missing person means
								// there is no certifier for this slot.
								statementlist = 	"MATCH (person:Person {globaluniqueid: "+(queryParametersRequest.addParameter("uniqueid3", firstcertifierUniqueid, "person"))+"}) "
												+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr"))+"}) "
												+	"MERGE (person)-[:IS_CERTIFIER]->(cr);";
												
									lstatement.add(statementlist);							
							}
							
							// The second slot uses the key globaluniqueid4 for its match, but
							// shares certificationrequestid3 with the first slot; both are bound
							// to the same request id.
							if(secondcertifier.equalsIgnoreCase("accountresponsible")) {
								statementlist = 	"MATCH (account:Account {globaluniqueid: "+(queryParametersRequest.addParameter("globaluniqueid4", globaluniqueidaccount, "account"))+"})"
												+ 	"<-[:IS_ACCOUNTRESPONSIBLE]-(manager:Person) "									
												+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr"))+"}) "
												+	"MERGE (manager)-[:IS_CERTIFIER]->(cr);";
												
									lstatement.add(statementlist);					
							}
							else if(secondcertifier.equalsIgnoreCase("permissionresponsible")) {
								statementlist = 	"MATCH (permission:SecurityObject {globaluniqueid: "+(queryParametersRequest.addParameter("globaluniqueid4", globaluniqueidpermission, "permission"))+"})"
												+ 	"<-[:IS_SECURITYOBJECTRESPONSIBLE]-(manager:Person) "									
												+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr"))+"}) "
												+	"MERGE (manager)-[:IS_CERTIFIER]->(cr);";
												
									lstatement.add(statementlist);						
							}
							else if(secondcertifier.equalsIgnoreCase("applicationitresponsible")) {
								statementlist = 	"MATCH (permission:SecurityObject {globaluniqueid: "+(queryParametersRequest.addParameter("globaluniqueid4", globaluniqueidpermission, "permission"))+"})"
												+ 	"<-[:OWNS_SECURITYOBJECT]-(:Application)<-[:IS_APPLICATIONRESPONSIBLE]-(manager:Person) "									
												+	"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr"))+"}) "
												+	"MERGE (manager)-[:IS_CERTIFIER]->(cr);";
												
									lstatement.add(statementlist);								
							}
							else if(secondcertifier.equalsIgnoreCase("custom")) {
								// The custom second certifier uses uniqueid4 and
								// certificationrequestid4, so it cannot overwrite the first slot's
								// custom id.
								statementlist = 	"MATCH (person:Person {globaluniqueid: "+(queryParametersRequest.addParameter("uniqueid4", secondcertifierUniqueid, "person"))+"}) "
										+			"MATCH(cr:CertificationRequest {certificationrequestid: "+ (queryParametersRequest.addParameter("certificationrequestid4", certificationrequestid, "cr"))+"}) "
										+			"MERGE (person)-[:IS_CERTIFIER]->(cr);";
																		
								lstatement.add(statementlist);																
							}
							try {			
							 	Gadget.log.debug("processPermissionAssignment...[lstatement]: "+lstatement);
							 	Gadget.log.debug("processPermissionAssignment...[queryParametersRequest.getQueryParameters()]: "+String.valueOf(queryParametersRequest.getQueryParameters()));
						    	// The statements run in list order: create, then link the
						    	// certification, then link the account and object, then link the
						    	// certifiers.
						    	Governance.dacconnection.dacsystemdb().db().execute(lstatement, queryParametersRequest.getQueryParameters());
							
							} catch (GraphException e1) {					
								e1.printStackTrace();
							}
						}
							
					}
					
				} catch (GraphException | RuleException e1) {
					// Ends work on this certification only; the loop goes on with the next one.
					e1.printStackTrace();
				}
			});
		 
		}catch (GraphException e) {
			// Reached only when the configuration query fails; in that case no certification is
			// processed.
			Gadget.log.error("processPermissionAssignment...[ERROR]: "+e);
			e.printStackTrace();
		}
					
	}
	
	/**
	 * Deletes the assignment requests that link this account and this object, for every
	 * ACCOUNT2PERMISSIONASSIGNMENTS certification, whatever its status.
	 */
	public void processPermissionRemoval(String globaluniqueidaccount, String globaluniqueidpermission) {
		Gadget.log.debug("processPermissionRemoval");
		QueryParameters queryParameters = new QueryParameters();
		// The match goes through the two request links rather than HAS_PERMISSION, because the
		// event reports that relation as deleted. DETACH DELETE also removes the certifier and
		// ownership links.
		String statement = "MATCH(so:SecurityObject{globaluniqueid: "+(queryParameters.addParameter("permissionid", globaluniqueidpermission, "so"))+"})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(acc:Account {globaluniqueid: "+(queryParameters.addParameter("accountid", globaluniqueidaccount, "acc"))+"}) \r\n"
					+ "MATCH(cr)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification) WHERE c.type = 'ACCOUNT2PERMISSIONASSIGNMENTS'\r\n"
					+ "DETACH DELETE cr";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}
		
	}
	
	//Excessiveeventundhelperfunktionen--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public static void handleExcessiveRightsEvent(String accountglobaluniqueid, String permissionglobaluniqueid) {
		// The affected person-object pairs are computed once and shared by all certifications. If
		// that query fails, null is passed on to DataHelper.
		XML affectedObjects = getAffectedPersonSecurityObjectsByAccountPermissionChange(accountglobaluniqueid, permissionglobaluniqueid);		
		
		QueryParameters queryParameters = new QueryParameters();
		// Selects only running PERSON2EXCESSIVERIGHTS certifications, with the same date and
		// status rules as elsewhere.
		String statement = "MATCH(c:Certification) WHERE (c.type = 'PERSON2EXCESSIVERIGHTS') and date(c.startdate) <= date() and c.status = 'running' AND (c.timeperioddate IS NULL OR date(c.timeperioddate) > date()) \r\n" + 
							"RETURN c.certificationid as certificationid, c.type as certificationtype, c.filter1 as filter1, c.filter2 as filter2, c.firstcertifier as firstcertifier, c.secondcertifier as secondcertifier, c.firstcertifieruniqueid as firstcertifieruniqueid, c.secondcertifieruniqueid as secondcertifieruniqueid, c.firstcertificationperiod as firstcertificationperiod, c.rolemodelid as rolemodelid"; 
		
		try {
				
			XML configs = Governance.dacconnection.dacsystemdb().db().getXML(statement, "configs", "config", queryParameters.getQueryParameters());
			configs.getElementStream().forEach(p -> {
						
				XML test = new XML(p);	
				String certificationid =  test.getValue("certificationid");
				String rolemodelid =  test.getValue("rolemodelid");
				String filter1 = test.getValue("filter1");
				String filter2 = test.getValue("filter2");
				
				// For each certification, DataHelper decides which pairs are excessive under its
				// role model and filters, then creates or removes the requests using the full
				// config row.
				XML excessiveRightsData = DataHelper.getPersonSecurityObjectExcessiveRightsStatus(affectedObjects, certificationid, rolemodelid, filter1, filter2);		
	 			DataHelper.processCertificationRequestsForExcessiveRights(excessiveRightsData, test);
	 		});
			
		} catch (GraphException e) {
			// Only the configuration query is covered here. Errors thrown inside DataHelper leave
			// this loop unless DataHelper handles them itself.
			Gadget.log.error("applyAccountCertificationFilter...[ERROR]: "+e);
			e.printStackTrace();
		}		
		
	}
	
	/**
	 * Ermittelt eine Liste aller Personen mit Ihren SO Assignments, für die eine Veränderung des Assignments zweier Objekte zueinander relevant ist
	 * (Es wird nur die direkte Eventable Beziehung betrachtet)
	 */
	public static XML getAffectedPersonSecurityObjectsByAccountPermissionChange(String accountglobaluniqueid, String permissionglobaluniqueid) {
		
		QueryParameters queryParameters = new QueryParameters();
		// The object and the account are matched separately, and HAS_PERMISSION is not required,
		// so the query still works after the permission has been deleted. Each person behind the
		// account is paired with the object. DISTINCT keeps one row per person, and if either node
		// or the person is missing, the result has no rows.
		String statement = 	  "MATCH (so:SecurityObject {globaluniqueid:"+(queryParameters.addParameter("permissionglobaluniqueid", permissionglobaluniqueid, "so"))+"})\r\n"
				+ "MATCH (acc:Account {globaluniqueid:"+(queryParameters.addParameter("accountglobaluniqueid", accountglobaluniqueid, "acc"))+"})<-[:HAS_SECURITYPRINCIPAL]-(p:Person)\r\n"
				+ "RETURN DISTINCT p.globaluniqueid as personglobaluniqueid, so.globaluniqueid as permissionglobaluniqueid";
		try {
			return Governance.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			Gadget.log.error("applyAccountCertificationFilter...[ERROR]: "+e);
			e.printStackTrace();
			// null tells the caller the lookup failed, as distinct from an empty result.
			return null;
		}
		
	}
	
	//Sonstiges--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private static String toParameterList(QueryParameters queryParameters, String prefix, List<XML> ids) {
		// Builds a Cypher list from parameter placeholders and adds one parameter per id, named
		// prefix plus index. For example, prefix secondcertifierid with ids A and B adds
		// secondcertifierid0=A and secondcertifierid1=B and returns a two-element list.
		StringBuilder list = new StringBuilder("[");
		int i = 0;
		for(XML xmlId : ids) {
			if(i > 0) {
				list.append(",");
			}
			// Each id is the text content of its XML node, and every parameter is bound to the
			// person alias.
			list.append(queryParameters.addParameter(prefix + i, xmlId.getText(), "person"));
			i++;
		}
		// With no ids the result is "[]", so the IN test in the caller matches nobody.
		return list.append("]").toString();
	}
	
	/**
	 * Adds a period such as "3M", "2W" or "10D" to a yyyy-MM-dd date and returns the new date in
	 * the same format. For example, "2W" leaves the number 2 after the letter is removed, and the
	 * date moves forward by 14 days.
	 */
	public static String addTimeToDate(String date, String toadd) {
		
	
		// A missing date or period gives null instead of an error; the callers then store null as
		// the request's period date.
		if(date == null || date.isEmpty() || toadd == null || toadd.isEmpty()) {
			return null;
		}
		
		// Parsing and formatting use the same pattern, so the output can be passed back in.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Datum im Format "yyyy-MM-dd" zu java.util.Date konvertieren
            Date utilDate = sdf.parse(date);

            // Datum zu einem java.util.Calendar konvertieren
            Calendar cal = Calendar.getInstance();
            cal.setTime(utilDate);
            
            // Je nach Einheit (M = Monate, W = Wochen, D = Tage) die angegebene Anzahl hinzufügen
            if (toadd.contains("M")) {
            	// The unit letters are tested in the order M, W, D, and each check looks for the
            	// letter anywhere in the string. Adding months clamps to the end of a shorter
            	// month, so day 31 plus "1M" lands on the last day of a 30-day month. A minus sign
            	// after removing the letter goes back in time.
            	cal.add(Calendar.MONTH, Integer.parseInt(toadd.replace("M", "")));
            } else if (toadd.contains("W")) {
            	// Weeks are added as whole seven-day steps through the week-of-year field.
            	cal.add(Calendar.WEEK_OF_YEAR, Integer.parseInt(toadd.replace("W", "")));
            } else if (toadd.contains("D")) {
            	// Days roll over into the following months and years as needed.
            	cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(toadd.replace("D", "")));
            } else {
            	// A period with none of the three capital letters, such as lower-case "3m", ends
            	// up here. This exception and a NumberFormatException from a non-numeric count are
            	// not caught in this method or by its callers in this class, so they propagate out
            	// of execute.
            	throw new IllegalArgumentException("Invalid format: " + toadd);
            }
            
            // Neues, aktualisiertes Datum zurück in ein String konvertieren
            Date updatedDate = cal.getTime();
            // The result is formatted with the same pattern, in the default time zone of the
            // Calendar.
            String formattedDate = sdf.format(updatedDate);
            
            return formattedDate;
            
        } catch (ParseException e) {
            // Only a date that cannot be parsed is caught here; the method then falls through and
            // returns null.
            e.printStackTrace();
        }
		
		// Reached only after a ParseException.
		return null;     
		
	}
	
}

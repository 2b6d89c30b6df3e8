/*
 * Keeps certification requests, vulnerabilities and their certifier and handler links in the graph
 * database in line with Person data, driven by change events handed to execute. Node events for a
 * Person that is created or changed run three steps in turn. The person is checked against each
 * running certification and, through a type-specific test method, gets a request created or
 * removed. The person is then checked against each active vulnerability configuration in the same
 * way. Finally, finished requests of continuous PERSONS certifications are reopened. Relation
 * events from a Person move certifier and handler links when an IS_PERSONMANAGER link is created
 * or deleted, and remove requests or vulnerabilities whose person link was deleted. The class
 * holds no state of its own: every method builds its own Cypher statements and parameter map and
 * works only on the database reached through Governance.dacconnection.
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
 * Has no instance fields, so method calls share nothing but the graph itself. Each method builds a
 * fresh QueryParameters, and each statement list runs with the one map that was built alongside
 * it.
 */
public class PersonConsumerTask extends KafkaConsumerTask{
	//potentially handle changes to person

	@Override
	public void execute(Object events) {
		
		// Set only on the accepted path below. Anything that is not an EventCollectionDTO makes
		// execute return without logging.
		EventCollectionDTO ecEvents;
		
		// Compares the exact runtime class name, ignoring case, rather than using instanceof. A
		// subclass of EventCollectionDTO reports its own class name, so it is rejected here just
		// like null.
		if((events==null) || (!events.getClass().getName().equalsIgnoreCase("de.melvinia.plugin.daccordevent.EventCollectionDTO"))) {
			return;
		}
		else {
			
			ecEvents=(EventCollectionDTO)events;
			// The map's keys are never read. Every event in every set is handled, in the order the
			// map and sets iterate.
			Map<String, Set<EventDTO>> eventMap=ecEvents.getEventMap();
			
			for ( Map.Entry<String, Set<EventDTO>> eventMap2 : eventMap.entrySet() ) {
				
				Set<EventDTO> eventSet=eventMap2.getValue();
				
				for(EventDTO event:eventSet) {
					// Only creation or update of a node whose source labels include Person gets
					// here; DELETE_NODE is skipped. The order of the three calls matters for
					// reopening: the filter checks run first, so a request they just created
					// already has status open, and one they deleted is gone before the reopen
					// query runs.
					if((event.getEntityType()==EventDTO.EntityType.NODE) && (event.getType()!=EventDTO.EventType.DELETE_NODE) && (event.getSourcenodeLabels().contains("Person"))) {
						
						Gadget.log.debug("PersonConsumerTask()...received event: ######################################");
						Gadget.log.debug("PersonConsumerTask()...stream: "+ecEvents.getStreamname());
						Gadget.log.debug("PersonConsumerTask()...type: "+event.getType());
						Gadget.log.debug("PersonConsumerTask()...labels: "+event.getLabels());
						Gadget.log.debug("PersonConsumerTask()...datetime: "+event.getDatetime());
						Gadget.log.debug("PersonConsumerTask()...eventuniqueid: "+event.getEventUniqueid());
						Gadget.log.debug("PersonConsumerTask()...sourcenodeuniqueid: "+event.getSourcenodeUniqueid());
						Gadget.log.debug("PersonConsumerTask()...sourcenodename: "+event.getSourcenodeName());
						
						//test if the person matches a filter of an active certification that is for Persons
						applyPersonCertificationFilter(event.getSourcenodeUniqueid());
						//test if the person matches a filter of an active vulnerability that is for Persons
						applyPersonVulnerabilityFilter(event.getSourcenodeUniqueid());
						//test if a certification for this person exists and set the status to open if it is done
						reopenContinuousCertificationRequests(event.getSourcenodeUniqueid());
					}
					// Only relation events whose source node is a Person get here. An event has a
					// single entity type, so at most one of the two blocks runs per event, even
					// though both are plain ifs.
					if((event.getEntityType()==EventDTO.EntityType.RELATION) && (event.getSourcenodeLabels().contains("Person"))) {

						Gadget.log.debug("PersonConsumerTask()...received event: ######################################");
						Gadget.log.debug("PersonConsumerTask()...stream: "+ecEvents.getStreamname());
						Gadget.log.debug("PersonConsumerTask()...type: "+event.getType());
						Gadget.log.debug("PersonConsumerTask()...labels: "+event.getLabels());
						Gadget.log.debug("PersonConsumerTask()...datetime: "+event.getDatetime());
						Gadget.log.debug("PersonConsumerTask()...eventuniqueid: "+event.getEventUniqueid());
						Gadget.log.debug("PersonConsumerTask()...eventname: "+event.getEventName());
						Gadget.log.debug("PersonConsumerTask()...sourcenodeuniqueid: "+event.getSourcenodeUniqueid());
						Gadget.log.debug("PersonConsumerTask()...sourcenodename: "+event.getSourcenodeName());
						Gadget.log.debug("PersonConsumerTask()...targetnodeuniqueid: "+event.getTargetnodeUniqueid());
						Gadget.log.debug("PersonConsumerTask()...targetnodename: "+event.getTargetnodeName());

						//Remove certifier and handler assignments if a person is unassigned as persmanager
						if((event.getEventName().equals("IS_PERSONMANAGER")) && (event.getType()==EventDTO.EventType.DELETE_RELATION)) {
							
							// The source of an IS_PERSONMANAGER relation is the manager and the
							// target is the managed person, as in the
							// (manager)-[:IS_PERSONMANAGER]->(person) pattern the queries use. So
							// the source id goes in as the manager and the target id as the
							// person.
							removeCertifierOnUnassignment(event.getSourcenodeUniqueid(),event.getTargetnodeUniqueid());
							removeHandlerOnUnassignment(event.getSourcenodeUniqueid(),event.getTargetnodeUniqueid());
							
						}
						//Add certifier and handler assignments if a person is assigned as persmanager
						else if((event.getEventName().equals("IS_PERSONMANAGER")) && (event.getType()==EventDTO.EventType.CREATE_RELATION)) {
							
							addCertifierOnAssignment(event.getSourcenodeUniqueid(),event.getTargetnodeUniqueid());
							addHandlerOnAssignment(event.getSourcenodeUniqueid(),event.getTargetnodeUniqueid());
							
						}
						
						
						
						// Only DELETE_RELATION events for these two relation names remove the
						// target node, a request or a vulnerability, through DataHelper. Any other
						// relation name or event type only gets the debug logging above.
						if((event.getEventName().equals("HAS_CERTIFICATIONREQUEST")) && (event.getType()==EventDTO.EventType.DELETE_RELATION)) {
							//remove the unlinked certificationrequest
							DataHelper.removeCertificationRequest(event.getTargetnodeUniqueid());
							
						}
						else if((event.getEventName().equals("HAS_VULNERABILITY")) && (event.getType()==EventDTO.EventType.DELETE_RELATION)) {
							//remove the unlinked vulnerability
							DataHelper.removeVulnerability(event.getTargetnodeUniqueid());
							
						}
					}
				}
			}
			
			return;
		}

	}

	/**
	 * Checks the person against all running person related certifications.
	 */
	public void applyPersonCertificationFilter(String globaluniqueid) {
		

		//active certifications to check
		QueryParameters queryParameters = new QueryParameters();
		// Selects certifications of the three person-related types that are running, have a start
		// date on or before today, and either have no end (timeperioddate null) or end after
		// today. date() in Cypher compares whole calendar days. Certifications of any other type
		// are never checked on a person event.
		String statement="MATCH(c:Certification) "
				+ "WHERE (c.type = 'PERSONS' OR c.type = 'PERSON2ROLEASSIGNMENTS' OR c.type = 'PERSON2EXCESSIVERIGHTS') and date(c.startdate) <= date() and c.status = 'running' \r\n"
				+ "AND (c.timeperioddate IS NULL OR date(c.timeperioddate) > date()) \r\n"
				+ "RETURN c.certificationid as certificationid, "
				+ "c.type as certificationtype, "
				+ "c.filter1 as filter1, "
				+ "c.filter2 as filter2, "
				+ "c.firstcertifier as firstcertifier, "
				+ "c.secondcertifier as secondcertifier, "
				+ "c.firstcertifieruniqueid as firstcertifieruniqueid, "
				+ "c.secondcertifieruniqueid as secondcertifieruniqueid, "
				+ "c.firstcertificationperiod as firstcertificationperiod, "
				+ "c.rolemodelid as rolemodelid";
		
		try {
			// Only this query can raise the GraphException caught below. The test methods called
			// in the lambda catch their own checked exceptions, and the lambda could not throw a
			// checked one anyway.
			XML configs =  Governance.dacconnection.dacsystemdb().db().getXML(statement, "configs", "config", queryParameters.getQueryParameters());

			configs.getElementStream().forEach(p -> {
				XML test=new XML(p);

				// The type picks the test method. Anything other than the two specialised types,
				// including a null type, goes to testForPerson; given the query above, that means
				// PERSONS.
				String certificationtype=test.getValue("certificationtype");
				
				//test the filters for a matching person (no certificationrequest but should have one?)
				if((certificationtype!=null) && certificationtype.equals("PERSON2ROLEASSIGNMENTS")) {
					testForPerson2Roleassignments(globaluniqueid, test);
				}
				else if((certificationtype!=null) && certificationtype.equals("PERSON2EXCESSIVERIGHTS")) {
					testForPerson2ExcessiveRights(globaluniqueid, test);
				}
				else {
					testForPerson(globaluniqueid, test);
				}
				
				
			});
			
		} catch (GraphException e) {
			Gadget.log.error("applyPersonCertificationFilter...[ERROR]: "+e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles a PERSONS certification, with at most one request per person and certification. The
	 * person is tested against filter1, and the code then looks for a request that this
	 * certification already owns. It then either creates an open request with a due date and
	 * certifier links, or deletes the request the person should no longer have.
	 */
	public void testForPerson(String globaluniqueid, XML xml) {
		String certificationid=xml.getValue("certificationid");
		String certificationtype=xml.getValue("certificationtype");
		String filter1=xml.getValue("filter1");
		String firstcertifier=xml.getValue("firstcertifier");
		// Defaulted to an empty string, so a missing second certifier matches none of the branches
		// below and no second certifier is linked.
		String secondcertifier=Objects.toString(xml.getValue("secondcertifier"), "");
		String firstcertifierUniqueid=xml.getValue("firstcertifieruniqueid");
		String secondcertifierUniqueid=xml.getValue("secondcertifieruniqueid");
		String firstcertificationperiod=xml.getValue("firstcertificationperiod");
		
		
		Gadget.log.debug("testForPerson...testForPerson");
		Gadget.log.debug("testForPerson...[certificationid]: "+certificationid);
		Gadget.log.debug("testForPerson...[filter1]: "+filter1);
		Gadget.log.debug("testForPerson...[firstcertifier]: "+firstcertifier);
		Gadget.log.debug("testForPerson...[secondcertifier]: "+secondcertifier);
		Gadget.log.debug("testForPerson...[firstcertifierUniqueid]: "+firstcertifierUniqueid);
		Gadget.log.debug("testForPerson...[secondcertifierUniqueid]: "+secondcertifierUniqueid);
		Gadget.log.debug("testForPerson...[firstcertificationperiod]: "+firstcertificationperiod);
		
		//system date
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Today is formatted as yyyy-MM-dd in the default time zone, and the period from the
		// certification is added to it. For example, a period of 2W gives a due date 14 days from
		// today. A null or empty period gives a null due date, which is then passed as the
		// request's timeperioddate.
		String today = sdf.format(Calendar.getInstance().getTime());  
		String firstcertificationdate=addTimeToDate(today, firstcertificationperiod);
		
		boolean matchesFilter = false;
		boolean hasRequest = false;

		try {
			//Does the person match the filter?

			QueryParameters queryParametersfilter = new QueryParameters();
			String whereCondition = "";
			// A null, empty or whitespace-only filter adds no WHERE clause, so the person counts
			// as matching whenever a Person node with this id exists. Otherwise RuleEngine turns
			// the filter into a Cypher predicate over the variable person.
			if ((filter1 != null) && (!filter1.isBlank())) {
				RuleEngine engine = new RuleEngine(filter1);
				whereCondition = "WHERE " + engine.getCypherStatementFilter("person")+"\r\n";
			}

			// The OPTIONAL MATCH keeps the person's row even when there is no manager, so having a
			// manager is not part of matching. Only the number of rows is used below; the manager
			// column is not read.
			String statementfilter = "MATCH(person:Person{globaluniqueid:" + queryParametersfilter.addParameter("globaluniqueid", globaluniqueid, "person") + "}) " + "\r\n" + whereCondition
					+ "OPTIONAL MATCH(person)<-[:IS_PERSONMANAGER]-(man:Person)"+
					" \r\nRETURN DISTINCT person.globaluniqueid as globaluniqueid, man.globaluniqueid as managerglobaluniqueid";

			XML persons = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons", "person", queryParametersfilter.getQueryParameters());

			// A null result is treated as zero rows, that is, no match.
			long countFilter = (persons == null) ? 0L : persons.countNodesByXpath("//person");

			if (countFilter > 0L) {
				matchesFilter = true;
			}
			
			//is there already a request?
			QueryParameters queryParametersrelation = new QueryParameters();
			// Only a request that is linked from this person and owned by this exact certification
			// counts. Requests from other certifications do not count.
			String statementrelation="MATCH(person:Person{globaluniqueid:"+queryParametersrelation.addParameter("globaluniqueid",globaluniqueid,"person")+"})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid:"+queryParametersrelation.addParameter("certificationid",certificationid,"c")+"}) \r\n"
					+"RETURN cr";
			
			long countRelation = Governance.dacconnection.dacsystemdb().db().getCount(statementrelation,queryParametersrelation.getQueryParameters());
			if(countRelation>0) {
				hasRequest=true;
			}
		
			

			// Of the four outcomes, only two act. A match without a request creates one, and a
			// request without a match deletes it. When both hold or neither holds, nothing
			// changes, so an existing request is never duplicated or altered here.
			if (matchesFilter && !hasRequest) {
				//the person should have a certificationrequest but has none
				//add a missing request
				Gadget.log.debug("add a missing certificationrequest for the person");
				
				// The random id ties the statements below together: each later statement finds the
				// new request node by it.
				String certificationrequestid = UUID.randomUUID().toString();
				
				Gadget.log.debug("testForPerson...[certificationrequestid]: "+certificationrequestid);
				
				//create a certificationrequest for a person
				QueryParameters queryParametersRequest = new QueryParameters();
				List<String> lstatement=new ArrayList<String>();
				// All statements run in order as one list with the single parameter map of
				// queryParametersRequest. This is why the parameter names carry suffixes such as
				// 2, 3 and 4, so that different values do not overwrite each other. The key
				// certificationrequestid3 is used by several statements, but it always holds the
				// same id.
				String statementlist="CREATE (c:CertificationRequest { "+
						"certificationrequestid : "+queryParametersRequest.addParameter("certificationrequestid", certificationrequestid, "c")+", "+
						"status : "+queryParametersRequest.addParameter("status", "open", "c")+", "+
						"certificationtype : "+queryParametersRequest.addParameter("certificationtype", certificationtype, "c")+", "+
						"timeperioddate : "+queryParametersRequest.addParameter("firstcertificationdate", firstcertificationdate, "c")+
						" });";

				lstatement.add(statementlist);

				//link the request to the certification
				statementlist="MATCH (c:Certification {certificationid: "+queryParametersRequest.addParameter("certificationid2", certificationid, "c")+"}) "
						+ "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid2", certificationrequestid, "cr")+"}) "
								+ "MERGE (c)-[:OWNS_CERTIFICATIONREQUEST]->(cr);";
				lstatement.add(statementlist);
				
				//link the person to the certificationrequest
				statementlist="MATCH (person:Person {globaluniqueid: "+queryParametersRequest.addParameter("globaluniqueid2", globaluniqueid, "person")+"}) "
						+ "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")+"}) "
								+ "MERGE (person)-[:HAS_CERTIFICATIONREQUEST]->(cr);";
				lstatement.add(statementlist);
				
				//set the person's manager or a custom person as 1st certifier
				if(firstcertifier.equalsIgnoreCase("personresponsible")) {
					statementlist="MATCH (person:Person {globaluniqueid: "+queryParametersRequest.addParameter("globaluniqueid3", globaluniqueid, "person")+"})<-[:IS_PERSONMANAGER]-(manager:Person) "
							+ "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")+"}) "
									+ "MERGE (manager)-[:IS_CERTIFIER]->(cr);";
					lstatement.add(statementlist);
				}
				else if(firstcertifier.equalsIgnoreCase("custom")) {
					statementlist="MATCH (person:Person {globaluniqueid: "+queryParametersRequest.addParameter("uniqueid3", firstcertifierUniqueid, "person")+"}) "
							+ "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")+"}) "
									+ "MERGE (person)-[:IS_CERTIFIER]->(cr);";
					lstatement.add(statementlist);
				}
				
				//set the person's manager or a custom person as 2nd certifier
				if(secondcertifier.equalsIgnoreCase("personresponsible")) {
					statementlist="MATCH (person:Person {globaluniqueid: "+queryParametersRequest.addParameter("globaluniqueid4", globaluniqueid, "person")+"})<-[:IS_PERSONMANAGER]-(manager:Person) "
							+ "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")+"}) "
									+ "MERGE (manager)-[:IS_CERTIFIER]->(cr);";
					lstatement.add(statementlist);
				}
				else if(secondcertifier.equalsIgnoreCase("custom")) {
					statementlist="MATCH (person:Person {globaluniqueid: "+queryParametersRequest.addParameter("uniqueid4", secondcertifierUniqueid, "person")+"}) "
							+ "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid4", certificationrequestid, "cr")+"}) "
									+ "MERGE (person)-[:IS_CERTIFIER]->(cr);";
					lstatement.add(statementlist);
				}
				
				
				try {
					Gadget.log.debug("testForPerson...[lstatement]: "+lstatement);
					Gadget.log.debug("testForPerson...[queryParametersRequest.getQueryParameters()]: "+queryParametersRequest.getQueryParameters());
					// A failure is printed and swallowed, so the method returns normally whether
					// or not the request was written.
					Governance.dacconnection.dacsystemdb().db().execute(lstatement, queryParametersRequest.getQueryParameters());
				} catch (GraphException e) {
					e.printStackTrace();
				}
			}
			else if(!matchesFilter && hasRequest) {
				//the person should not have a certificationrequest but has one?!
				//remove the existing request
				
				Gadget.log.debug("remove a certificationrequest for the person");
				QueryParameters queryParametersDelete = new QueryParameters();
				// DETACH DELETE removes the request together with all of its relationships,
				// including the certifier, owner and person links. Only requests owned by this
				// certification are affected.
				String statementDelete="MATCH(person:Person{globaluniqueid:"+queryParametersDelete.addParameter("globaluniqueid",globaluniqueid,"person")+"})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification) \r\n"+
						"WHERE c.certificationid = "+queryParametersDelete.addParameter("certificationid",certificationid,"c")+"\r\n"+
				"DETACH DELETE cr";
				Governance.dacconnection.dacsystemdb().db().execute(statementDelete,queryParametersDelete.getQueryParameters());
				
			}
			


		} catch (GraphException | RuleException e) {
			// A RuleException from translating the filter ends the check before anything is
			// created or deleted.
			e.printStackTrace();
		}	
		

	}
	
	/**
	 * Handles a PERSON2ROLEASSIGNMENTS certification, with one request per role the person holds.
	 * filter1 tests the person and filter2 tests the role. Requests are created only when the
	 * person has none from this certification, and all of them are deleted when no role assignment
	 * passes the filters.
	 */
	public void testForPerson2Roleassignments(String globaluniqueid, XML xml) {
		String certificationid=xml.getValue("certificationid");
		String certificationtype=xml.getValue("certificationtype");
		String filter1=xml.getValue("filter1");
		String filter2=xml.getValue("filter2");
		String firstcertifier=xml.getValue("firstcertifier");
		String secondcertifier=Objects.toString(xml.getValue("secondcertifier"), "");
		String firstcertifierUniqueid=xml.getValue("firstcertifieruniqueid");
		String secondcertifierUniqueid=xml.getValue("secondcertifieruniqueid");
		String firstcertificationperiod=xml.getValue("firstcertificationperiod");
		
		
		Gadget.log.debug("testForPerson2Roleassignments...testForPerson2Roleassignments");
		Gadget.log.debug("testForPerson2Roleassignments...[certificationid]: "+certificationid);
		Gadget.log.debug("testForPerson2Roleassignments...[filter1]: "+filter1);
		Gadget.log.debug("testForPerson2Roleassignments...[filter2]: "+filter2);
		Gadget.log.debug("testForPerson2Roleassignments...[firstcertifier]: "+firstcertifier);
		Gadget.log.debug("testForPerson2Roleassignments...[secondcertifier]: "+secondcertifier);
		Gadget.log.debug("testForPerson2Roleassignments...[firstcertifierUniqueid]: "+firstcertifierUniqueid);
		Gadget.log.debug("testForPerson2Roleassignments...[secondcertifierUniqueid]: "+secondcertifierUniqueid);
		Gadget.log.debug("testForPerson2Roleassignments...[firstcertificationperiod]: "+firstcertificationperiod);
		
		//system date
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String today = sdf.format(Calendar.getInstance().getTime());  
		String firstcertificationdate=addTimeToDate(today, firstcertificationperiod);
		
		boolean matchesFilter = false;
		boolean hasRequest = false;

		try {
			//Does the person match the filter?

			QueryParameters queryParametersfilter = new QueryParameters();
			String whereCondition = "";
			if ((filter1 != null) && (!filter1.isEmpty())) {
				RuleEngine engine = new RuleEngine(filter1);
				whereCondition = "WHERE " + engine.getCypherStatementFilter("person");
			}
			if ((filter2 != null) && (!filter2.isEmpty())) {
				RuleEngine engine = new RuleEngine(filter2);
				// Joins the two filters with AND. With both set the clause is WHERE <person
				// filter> AND <role filter>; with only filter2 set it is WHERE <role filter>.
				// Unlike testForPerson, a whitespace-only filter is not treated as absent here.
				whereCondition += (whereCondition.equals("")?"WHERE ":" AND ");
				whereCondition += engine.getCypherStatementFilter("role");
			}

			// The aggregations make person and role id the grouping keys, so each role held by the
			// person gives one row. Each row carries only the first of the person's managers and
			// the full list of the role's IS_ROLERESPONSIBLE persons. A person with no HAS_ROLE
			// link gives no rows and so never matches, whatever filter1 says.
			String statementfilter = 
					  "MATCH(role:Role)<-[:HAS_ROLE]-(person:Person {globaluniqueid: "+queryParametersfilter.addParameter("globaluniqueid", globaluniqueid, "person")+"}) "+whereCondition+"\r\n"
				    + "OPTIONAL MATCH(person)<-[:IS_PERSONMANAGER]-(p_m:Person) \r\n"
					+ "OPTIONAL MATCH(role)<-[:IS_ROLERESPONSIBLE]-(role_m:Person) \r\n"
	                + "RETURN DISTINCT person.globaluniqueid as globaluniqueid, role.globaluniqueid as roleglobaluniqueid, head(collect(DISTINCT p_m.globaluniqueid)) as managerglobaluniqueid, collect(DISTINCT role_m.globaluniqueid) as rolemanagerglobaluniqueid";


			XML relations = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "relations", "relation", queryParametersfilter.getQueryParameters());

			long countFilter = (relations == null) ? 0L : relations.countNodesByXpath("//relation");

			if (countFilter > 0L) {
				matchesFilter = true;
			}
			
			//is there already a request?
			QueryParameters queryParametersrelation = new QueryParameters();
			// hasRequest becomes true as soon as any request from this certification exists for
			// the person. After that no request is created here, even for a role assignment that
			// has none yet.
			String statementrelation="MATCH(person:Person{globaluniqueid:"+queryParametersrelation.addParameter("globaluniqueid",globaluniqueid,"person")+"})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid:"+queryParametersrelation.addParameter("certificationid",certificationid,"c")+"}) \r\n"
					+"RETURN cr";
			
			long countRelation = Governance.dacconnection.dacsystemdb().db().getCount(statementrelation,queryParametersrelation.getQueryParameters());
			if(countRelation>0) {
				hasRequest=true;
			}
		
			

			if (matchesFilter && !hasRequest) {
				//the person should have certificationrequests for all role assignments but has none
				//add a missing request for every role assignment
				Gadget.log.debug("add missing certificationrequests for the Person");
				
				// Each role row gets its own request id, parameter map and statement list, and
				// these run separately. A failed write is printed, and the next row still runs.
				relations.getElementStream().forEach(q -> {
					XML relation=new XML(q);
					String roleglobaluniqueid = relation.getValue("roleglobaluniqueid");
					String manageruniqueid = relation.getValue("managerglobaluniqueid");
					// The collected list column is read back as child elements under a plural
					// wrapper element, which is what this path selects.
					List<XML> rolemanagerglobaluniqueidList = relation.findNodesByXPath("rolemanagerglobaluniqueids/rolemanagerglobaluniqueid");
					
					Gadget.log.debug("testForPerson2Roleassignments...[firstcertificationdate]: "+firstcertificationdate);
					Gadget.log.debug("testForPerson2Roleassignments...[roleglobaluniqueid]: "+roleglobaluniqueid);
					Gadget.log.debug("testForPerson2Roleassignments...[manageruniqueid]: "+manageruniqueid);
					
					
					String certificationrequestid = UUID.randomUUID().toString();
					
					Gadget.log.debug("testForPerson2Roleassignments...[certificationrequestid]: "+certificationrequestid);
					
					//create a certificationrequest for a person
					QueryParameters queryParametersRequest = new QueryParameters();
					List<String> lstatement=new ArrayList<String>();
					String statementlist="CREATE (c:CertificationRequest { "+
							"certificationrequestid : "+queryParametersRequest.addParameter("certificationrequestid", certificationrequestid, "c")+", "+
							"status : "+queryParametersRequest.addParameter("status", "open", "c")+", "+
							"certificationtype : "+queryParametersRequest.addParameter("certificationtype", certificationtype, "c")+", "+
							"timeperioddate : "+queryParametersRequest.addParameter("firstcertificationdate", firstcertificationdate, "c")+
							" });";

					lstatement.add(statementlist);

					//link the request to the certification
					statementlist="MATCH (c:Certification {certificationid: "+queryParametersRequest.addParameter("certificationid2", certificationid, "c")+"}) "
							+ "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid2", certificationrequestid, "cr")+"}) "
									+ "MERGE (c)-[:OWNS_CERTIFICATIONREQUEST]->(cr);";
					lstatement.add(statementlist);
					
					//link the Person and the role to the certificationrequest
					statementlist="MATCH (role:Role {globaluniqueid: "+queryParametersRequest.addParameter("roleglobaluniqueid", roleglobaluniqueid, "role")+"})"
							            + "<-[:HAS_ROLE]-"
							            + "(person:Person {globaluniqueid: "+queryParametersRequest.addParameter("globaluniqueid2", globaluniqueid, "person")+"})"
							            + " MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")+"}) "
							            + "MERGE (role)-[:HAS_CERTIFICATIONREQUEST]->(cr)"
							            + " MERGE (person)-[:HAS_CERTIFICATIONREQUEST]->(cr);";
					lstatement.add(statementlist);
					
					//set the 1st certifier
					if(firstcertifier.equalsIgnoreCase("personresponsible")) {
						// Every IS_PERSONMANAGER of the person becomes a certifier. If the
						// person has no manager, the MATCH finds nothing and no
						// certifier is linked.
						statementlist="MATCH (p:Person {globaluniqueid: "+queryParametersRequest.addParameter("uniqueid3", globaluniqueid, "p")+"})<-[:IS_PERSONMANAGER]-(person:Person) "
								+ "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")+"}) "
										+ "CREATE (person)-[:IS_CERTIFIER]->(cr);";
						lstatement.add(statementlist);
					}
					else if(firstcertifier.equalsIgnoreCase("roleresponsible")) {
						
						//build a cypher list literal of the role responsibles
						String responsiblearray = "[";
						for(XML xmlId : rolemanagerglobaluniqueidList) {
							String id = String.valueOf(xmlId.getText()).replace("\\", "\\\\").replace("'", "\\'");
							responsiblearray += (responsiblearray.equals("[")?"'"+id+"'":",'"+id+"'");
						}
						responsiblearray+="]";
						
						// Every Person whose id is in the list becomes a certifier. When the role
						// has no responsible persons, no first certifier is linked.
						statementlist="MATCH (person:Person) "
								+ "WHERE person.globaluniqueid IN "+responsiblearray+" "				
				                + "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")+"}) "
				                + "CREATE (person)-[:IS_CERTIFIER]->(cr);";
						lstatement.add(statementlist);
					}
					else if(firstcertifier.equalsIgnoreCase("custom")) {
						statementlist="MATCH (person:Person {globaluniqueid: "+queryParametersRequest.addParameter("uniqueid3", firstcertifierUniqueid, "person")+"}) "
								+ "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")+"}) "
										+ "CREATE (person)-[:IS_CERTIFIER]->(cr);";
						lstatement.add(statementlist);
					}
					
					//set the 2nd certifier
					if(secondcertifier.equalsIgnoreCase("personresponsible")) {
						statementlist="MATCH (p:Person {globaluniqueid: "+queryParametersRequest.addParameter("uniqueid4", globaluniqueid, "p")+"})<-[:IS_PERSONMANAGER]-(person:Person) "
								+ "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid4", certificationrequestid, "cr")+"}) "
										+ "CREATE (person)-[:IS_CERTIFIER]->(cr);";
						lstatement.add(statementlist);
					}
					else if(secondcertifier.equalsIgnoreCase("roleresponsible")) {
						
						//build a cypher list literal of the role responsibles
						String responsiblearray = "[";
						for(XML xmlId : rolemanagerglobaluniqueidList) {
							String id = String.valueOf(xmlId.getText()).replace("\\", "\\\\").replace("'", "\\'");
							responsiblearray += (responsiblearray.equals("[")?"'"+id+"'":",'"+id+"'");
						}
						responsiblearray+="]";
						
						statementlist="MATCH (person:Person) "
								+ "WHERE person.globaluniqueid IN "+responsiblearray+" "				
				                + "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")+"}) "
				                + "CREATE (person)-[:IS_CERTIFIER]->(cr);";
						lstatement.add(statementlist);
					}
					else if(secondcertifier.equalsIgnoreCase("custom")) {
						statementlist="MATCH (person:Person {globaluniqueid: "+queryParametersRequest.addParameter("uniqueid4", secondcertifierUniqueid, "person")+"}) "
								+ "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid4", certificationrequestid, "cr")+"}) "
										+ "CREATE (person)-[:IS_CERTIFIER]->(cr);";
						lstatement.add(statementlist);
					}
					
					
					try {
						Gadget.log.debug("testForPerson2Roleassignments...[lstatement]: "+lstatement);
						Gadget.log.debug("testForPerson2Roleassignments...[queryParametersRequest.getQueryParameters()]: "+queryParametersRequest.getQueryParameters());
						Governance.dacconnection.dacsystemdb().db().execute(lstatement, queryParametersRequest.getQueryParameters());
					} catch (GraphException e) {
						e.printStackTrace();
					}
					
				});
			}
			else if(!matchesFilter && hasRequest) {
				//the person should not have a certificationrequest but has one?!
				//remove the existing request
				
				Gadget.log.debug("remove the certificationrequests for the Person");
				QueryParameters queryParametersDelete = new QueryParameters();
				// Deletes every request from this certification that is linked from the person,
				// which covers all roles at once, together with their relationships.
				String statementDelete="MATCH(person:Person{globaluniqueid:"+queryParametersDelete.addParameter("globaluniqueid",globaluniqueid,"person")+"})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid:"+queryParametersDelete.addParameter("certificationid",certificationid,"c")+"}) \r\n"+
				"DETACH DELETE cr";
				Governance.dacconnection.dacsystemdb().db().execute(statementDelete,queryParametersDelete.getQueryParameters());
				
			}
			


		} catch (GraphException | RuleException e) {
			e.printStackTrace();
		}	
		
		

	}
	
	
	/**
	 * Handles a PERSON2EXCESSIVERIGHTS certification, with one request per permission the person
	 * holds through an account but not through any role of the chosen role model. filter1 tests
	 * the person and filter2 tests the excessive security object. The create and delete rules are
	 * the same as in the other two test methods.
	 */
	public void testForPerson2ExcessiveRights(String globaluniqueid, XML xml) {
		String certificationid=xml.getValue("certificationid");
		String certificationtype=xml.getValue("certificationtype");
		String filter1=xml.getValue("filter1");
		String filter2=xml.getValue("filter2");
		String firstcertifier=xml.getValue("firstcertifier");
		String secondcertifier=Objects.toString(xml.getValue("secondcertifier"), "");
		String firstcertifierUniqueid=xml.getValue("firstcertifieruniqueid");
		String secondcertifierUniqueid=xml.getValue("secondcertifieruniqueid");
		String firstcertificationperiod=xml.getValue("firstcertificationperiod");
		// Used as the systemid of the Application whose roles define which rights are expected.
		String rolemodelid=xml.getValue("rolemodelid");
		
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
		
		//system date
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String today = sdf.format(Calendar.getInstance().getTime());  
		String firstcertificationdate=addTimeToDate(today, firstcertificationperiod);
		
		boolean matchesFilter = false;
		boolean hasRequest = false;

		try {
			//Does the person match the filter?

			QueryParameters queryParametersfilter = new QueryParameters();
			String whereCondition = "";
			if ((filter1 != null) && (!filter1.isEmpty())) {
				RuleEngine engine = new RuleEngine(filter1);
				whereCondition = "WHERE " + engine.getCypherStatementFilter("person");
			}
			if ((filter2 != null) && (!filter2.isEmpty())) {
				RuleEngine engine = new RuleEngine(filter2);
				whereCondition += (whereCondition.equals("")?"WHERE ":" AND ");
				// filter2 is written against excessive_securityobject, a variable that exists only
				// after the WITH that picks it. That is why the condition is placed there in the
				// statement below, and not right after the first MATCH.
				whereCondition += engine.getCypherStatementFilter("excessive_securityobject");
			}
			// directrolerights are the permissions of the person's roles owned by the rolemodel
			// application. The second OPTIONAL MATCH adds permissions of sub-roles reached through
			// CONTAINS_ROLE*, and it requires only the sub-role, not the top role, to belong to
			// that application. apoc.coll.toSet merges both into allrolerights without duplicates.
			// Account permissions not in that set are excessive. The size check drops the person
			// when there are none, and UNWIND gives one row per excessive permission.
			String statementfilter = 
					"MATCH (person:Person {globaluniqueid: "+queryParametersfilter.addParameter("globaluniqueid", globaluniqueid, "person")+"})\r\n"
					+"WITH person\r\n"
					+"OPTIONAL MATCH (person)-[:HAS_ROLE]->(r:Role)<-[:OWNS_ROLE]-(:Application{systemid: "+queryParametersfilter.addParameter("rolemodelid", rolemodelid, "rolemodel")+"}) \r\n"
					+"OPTIONAL MATCH (r)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\n"
			        +"WITH person, COLLECT(DISTINCT pm.globaluniqueid) AS directrolerights\r\n"
			        +"OPTIONAL MATCH (person)-[:HAS_ROLE]->(r:Role)-[:CONTAINS_ROLE*]->(rsub:Role)<-[:OWNS_ROLE]-(:Application{systemid: "+queryParametersfilter.addParameter("rolemodelid", rolemodelid, "rolemodel")+"}) \r\n"
			        +"OPTIONAL MATCH (rsub)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\n"
			        +"WITH person, directrolerights, apoc.coll.toSet(COLLECT(DISTINCT pm.globaluniqueid) + directrolerights) AS allrolerights\r\n"
			       //-- Alle Berechtigungen, die der Benutzer persönlich hat
			       +"OPTIONAL MATCH (person)-[:HAS_SECURITYPRINCIPAL]->(a:Account)-[:HAS_PERMISSION]->(s:SecurityObject) \r\n"
			        +"WITH person, allrolerights, COLLECT(DISTINCT s) AS assigneduserrights_objects, COLLECT(DISTINCT s.globaluniqueid) AS assigneduserrights\r\n"
			       //-- Excessive permissions: Rechte, die der Benutzer hat, aber nicht über seine Rolle haben sollte
			       +"WITH \r\n"
			       +"  person, \r\n"
			       +"  allrolerights,\r\n"
			        +"  assigneduserrights_objects,\r\n"
			        +"  [ globaluniqueid IN assigneduserrights WHERE NOT globaluniqueid IN allrolerights ] AS excessivepermissions\r\n"
			        +"WHERE size(excessivepermissions) > 0\r\n"
			        +"UNWIND excessivepermissions AS excessive_uniqueid\r\n"
			        +"WITH person, excessive_uniqueid, \r\n"
			             //-- SecurityObject anhand der UniqueID holen
			        +"     [s IN assigneduserrights_objects WHERE s.globaluniqueid = excessive_uniqueid][0] AS excessive_securityobject\r\n"
			        +whereCondition+"\r\n"
					+"OPTIONAL MATCH (manager:Person)-[:IS_PERSONMANAGER]->(person)\r\n"
					//-- Personen finden, die Sicherheitsobjekt-Responsible sind
			        +"OPTIONAL MATCH (responsible:Person)-[:IS_SECURITYOBJECTRESPONSIBLE]->(excessive_securityobject)\r\n"
			        +"RETURN \r\n"
			        +"  person.globaluniqueid AS person_globaluniqueid,\r\n"
			        +"  excessive_uniqueid AS excessivepermission_globaluniqueid,\r\n"
			        +"  head(collect(DISTINCT manager.globaluniqueid)) AS personmanagerglobaluniqueid,\r\n"
			        +"  collect(responsible.globaluniqueid) as permissionmanagerglobaluniqueid";


			XML relations = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "relations", "relation", queryParametersfilter.getQueryParameters());

			// Zero rows means no excessive permission passed the filters, which also covers a
			// person with no accounts or no extra rights.
			long countFilter = (relations == null) ? 0L : relations.countNodesByXpath("//relation");

			if (countFilter > 0L) {
				matchesFilter = true;
			}
			
			//is there already a request?
			QueryParameters queryParametersrelation = new QueryParameters();
			// As with role assignments, any existing request from this certification for the
			// person blocks creating requests for newly found excessive permissions.
			String statementrelation="MATCH(person:Person{globaluniqueid:"+queryParametersrelation.addParameter("globaluniqueid",globaluniqueid,"person")+"})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid:"+queryParametersrelation.addParameter("certificationid",certificationid,"c")+"}) \r\n"
					+"RETURN cr";
			
			long countRelation = Governance.dacconnection.dacsystemdb().db().getCount(statementrelation,queryParametersrelation.getQueryParameters());
			if(countRelation>0) {
				hasRequest=true;
			}
		
			

			if (matchesFilter && !hasRequest) {
				//the person should have certificationrequests for all excessive permissions but has none
				//add a missing request for every excessive permission
				Gadget.log.debug("add missing certificationrequests for the Person");
				
				// One request is created per excessive permission row. For example, if the roles
				// grant A and B directly and C through a sub-role, and the accounts hold B, D and
				// E, then D and E are excessive, giving two rows and two requests.
				relations.getElementStream().forEach(q -> {
					XML relation=new XML(q);
					String personuniqueid = relation.getValue("person_globaluniqueid");
					String permissionuniqueid = relation.getValue("excessivepermission_globaluniqueid");
					String personmanageruniqueid = relation.getValue("personmanagerglobaluniqueid");
					// Lists the persons linked to the permission by IS_SECURITYOBJECTRESPONSIBLE.
					// They are read back as child elements under a plural wrapper, as for role
					// responsibles.
					List<XML> permissionmanagerglobaluniqueidList = relation.findNodesByXPath("permissionmanagerglobaluniqueids/permissionmanagerglobaluniqueid");
					
					Gadget.log.debug("checkPerson2RoleAssignmentCertificationConfiguration...[firstcertificationdate]: "+firstcertificationdate);
					Gadget.log.debug("checkPerson2RoleAssignmentCertificationConfiguration...[personuniqueid]: "+personuniqueid);
					Gadget.log.debug("checkPerson2RoleAssignmentCertificationConfiguration...[permissionuniqueid]: "+permissionuniqueid);
					Gadget.log.debug("checkPerson2RoleAssignmentCertificationConfiguration...[personmanageruniqueid]: "+personmanageruniqueid);
					
					
					String certificationrequestid = UUID.randomUUID().toString();
					
					Gadget.log.debug("testForPerson2ExcessiveRights...[certificationrequestid]: "+certificationrequestid);
					
					//create a certificationrequest for a permission
					QueryParameters queryParametersRequest = new QueryParameters();
					List<String> lstatement=new ArrayList<String>();
					String statementlist="CREATE (c:CertificationRequest { "+
							"certificationrequestid : "+queryParametersRequest.addParameter("certificationrequestid", certificationrequestid, "c")+", "+
							"status : "+queryParametersRequest.addParameter("status", "open", "c")+", "+
							"certificationtype : "+queryParametersRequest.addParameter("certificationtype", certificationtype, "c")+", "+
							"timeperioddate : "+queryParametersRequest.addParameter("firstcertificationdate", firstcertificationdate, "c")+
							" });";

					lstatement.add(statementlist);

					//link the request to the certification
					statementlist="MATCH (c:Certification {certificationid: "+queryParametersRequest.addParameter("certificationid2", certificationid, "c")+"}) "
							+ "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid2", certificationrequestid, "cr")+"}) "
									+ "MERGE (c)-[:OWNS_CERTIFICATIONREQUEST]->(cr);";
					lstatement.add(statementlist);
					
					//link the Person and the permission to the certificationrequest
					statementlist="MATCH (person:Person {globaluniqueid: "+queryParametersRequest.addParameter("personuniqueid", personuniqueid, "person")+"}) "
				            + "MATCH (permission:SecurityObject {globaluniqueid: "+queryParametersRequest.addParameter("permissionuniqueid", permissionuniqueid, "permission")+"}) "
				            + "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")+"}) "
				            + "MERGE (person)-[:HAS_CERTIFICATIONREQUEST]->(cr) "
				            + "MERGE (permission)-[:HAS_CERTIFICATIONREQUEST]->(cr);";
					lstatement.add(statementlist);
					
					//set the 1st certifier
					if(firstcertifier.equalsIgnoreCase("personresponsible")) {
						statementlist="MATCH (p:Person {globaluniqueid: "+queryParametersRequest.addParameter("personuniqueid2", personuniqueid, "p")+"})<-[:IS_PERSONMANAGER]-(person:Person) "
								+ "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")+"}) "
										+ "CREATE (person)-[:IS_CERTIFIER]->(cr);";
						lstatement.add(statementlist);
					}
					else if(firstcertifier.equalsIgnoreCase("permissionresponsible")) {
						
						//build a cypher list literal of the permission responsibles
						String responsiblearray = "[";
						for(XML xmlId : permissionmanagerglobaluniqueidList) {
							String id = String.valueOf(xmlId.getText()).replace("\\", "\\\\").replace("'", "\\'");
							responsiblearray += (responsiblearray.equals("[")?"'"+id+"'":",'"+id+"'");
						}
						responsiblearray+="]";
						
						statementlist="MATCH (person:Person) "
								+ "WHERE person.globaluniqueid IN "+responsiblearray+" "				
				                + "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")+"}) "
				                + "CREATE (person)-[:IS_CERTIFIER]->(cr);";
						lstatement.add(statementlist);
					}
					else if(firstcertifier.equalsIgnoreCase("custom")) {
						statementlist="MATCH (person:Person {globaluniqueid: "+queryParametersRequest.addParameter("personuniqueid2", firstcertifierUniqueid, "person")+"}) "
								+ "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr")+"}) "
										+ "CREATE (person)-[:IS_CERTIFIER]->(cr);";
						lstatement.add(statementlist);
					}
					
					//set the 2nd certifier
					if(secondcertifier.equalsIgnoreCase("personresponsible")) {
						statementlist="MATCH (p:Person {globaluniqueid: "+queryParametersRequest.addParameter("personuniqueid3", personuniqueid, "p")+"})<-[:IS_PERSONMANAGER]-(person:Person) "
								+ "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid4", certificationrequestid, "cr")+"}) "
										+ "CREATE (person)-[:IS_CERTIFIER]->(cr);";
						lstatement.add(statementlist);
					}
					else if(secondcertifier.equalsIgnoreCase("permissionresponsible")) {
						
						//build a cypher list literal of the permission responsibles
						String responsiblearray = "[";
						for(XML xmlId : permissionmanagerglobaluniqueidList) {
							String id = String.valueOf(xmlId.getText()).replace("\\", "\\\\").replace("'", "\\'");
							responsiblearray += (responsiblearray.equals("[")?"'"+id+"'":",'"+id+"'");
						}
						responsiblearray+="]";
						
						statementlist="MATCH (person:Person) "
								+ "WHERE person.globaluniqueid IN "+responsiblearray+" "				
				                + "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid4", certificationrequestid, "cr")+"}) "
				                + "CREATE (person)-[:IS_CERTIFIER]->(cr);";
						lstatement.add(statementlist);
					}
					else if(secondcertifier.equalsIgnoreCase("custom")) {
						statementlist="MATCH (person:Person {globaluniqueid: "+queryParametersRequest.addParameter("uniqueid4", secondcertifierUniqueid, "person")+"}) "
								+ "MATCH(cr:CertificationRequest {certificationrequestid: "+queryParametersRequest.addParameter("certificationrequestid4", certificationrequestid, "cr")+"}) "
										+ "CREATE (person)-[:IS_CERTIFIER]->(cr);";
						lstatement.add(statementlist);
					}
					
					
					try {
						Gadget.log.debug("testForPerson2ExcessiveRights...[lstatement]: "+lstatement);
						Gadget.log.debug("testForPerson2ExcessiveRights...[queryParametersRequest.getQueryParameters()]: "+queryParametersRequest.getQueryParameters());
						Governance.dacconnection.dacsystemdb().db().execute(lstatement, queryParametersRequest.getQueryParameters());
					} catch (GraphException e) {
						e.printStackTrace();
					}
					
				});
			}
			else if(!matchesFilter && hasRequest) {
				//the person should not have a certificationrequest but has one?!
				//remove the existing request
				
				Gadget.log.debug("remove the certificationrequests for the Person");
				QueryParameters queryParametersDelete = new QueryParameters();
				// Deletes every request from this certification that is linked from the person,
				// one per excessive permission, together with their relationships.
				String statementDelete="MATCH(person:Person{globaluniqueid:"+queryParametersDelete.addParameter("globaluniqueid",globaluniqueid,"person")+"})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid:"+queryParametersDelete.addParameter("certificationid",certificationid,"c")+"}) \r\n"+
				"DETACH DELETE cr";
				Governance.dacconnection.dacsystemdb().db().execute(statementDelete,queryParametersDelete.getQueryParameters());
				
			}
			


		} catch (GraphException | RuleException e) {
			e.printStackTrace();
		}	
		

	}
	
	/**
	 * When a manager stops managing a person, this removes the manager's IS_CERTIFIER links to
	 * that person's requests. It does so only for certifications where either slot is
	 * personresponsible and the manager is not the configured custom certifier in either slot. For
	 * example, with firstcertifier personresponsible, secondcertifier custom and
	 * secondcertifieruniqueid equal to the manager, the link is kept.
	 */
	public void removeCertifierOnUnassignment(String globaluniqueidmanager, String globaluniqueidperson) {
		Gadget.log.debug("removeCertifierOnUnassignment");
		QueryParameters queryParameters = new QueryParameters();
		String statement="MATCH(man:Person{globaluniqueid:"+queryParameters.addParameter("globaluniqueidmanager",globaluniqueidmanager,"man")+"})-[r:IS_CERTIFIER]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(p:Person{globaluniqueid:"+queryParameters.addParameter("globaluniqueidperson",globaluniqueidperson,"p")+"})\r\n"+
				         "MATCH(cr)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification)\r\n"+
						 "WHERE (c.firstcertifier = 'personresponsible' OR c.secondcertifier = 'personresponsible') AND "
				         + "(coalesce(c.firstcertifieruniqueid, '') <> "+queryParameters.addParameter("globaluniqueidmanager2",globaluniqueidmanager,"man")+" AND coalesce(c.secondcertifieruniqueid, '') <> "+queryParameters.addParameter("globaluniqueidmanager3",globaluniqueidmanager,"man")+")\r\n"+
						 "DELETE r";
		
		
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When a person gets a manager, the manager becomes certifier of all the person's requests
	 * whose certification uses personresponsible in either slot, whatever each request's status.
	 * MERGE means an existing link is not duplicated.
	 */
	public void addCertifierOnAssignment(String globaluniqueidmanager, String globaluniqueidperson) {
		Gadget.log.debug("addCertifierOnAssignment");
		QueryParameters queryParameters = new QueryParameters();
		String statement="MATCH(man:Person{globaluniqueid:"+queryParameters.addParameter("globaluniqueidmanager",globaluniqueidmanager,"man")+"}) \r\n"+
                "MATCH(p:Person{globaluniqueid:"+queryParameters.addParameter("globaluniqueidperson",globaluniqueidperson,"p")+"})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification) \r\n"+
				"WHERE c.firstcertifier = 'personresponsible' OR c.secondcertifier = 'personresponsible' \r\n"+ 
				"MERGE(man)-[:IS_CERTIFIER]->(cr)";	
		
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets requests back to open, but only for continuously running PERSONS certifications and
	 * only when their status is certified or declined. execute calls this on every create or
	 * update of the person, so any change to the person reopens them.
	 */
	public void reopenContinuousCertificationRequests(String globaluniqueid) {

		QueryParameters queryParameters = new QueryParameters();
		String statement="MATCH(p:Person{globaluniqueid: "+queryParameters.addParameter("globaluniqueid", globaluniqueid, "p")+"})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-["+
				         ":OWNS_CERTIFICATIONREQUEST]-(c:Certification{kind:'continuously',type:'PERSONS'})\r\n"+
						 "WHERE cr.status IN [\'certified\', \'declined\'] \r\n"+
				         "SET cr.status = 'open'\r\n";
		
		
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks the person against all active vulnerability configurations.
	 */
	public void applyPersonVulnerabilityFilter(String globaluniqueid) {
		

		//active vulnerability configurations to check
		QueryParameters queryParameters = new QueryParameters();
		// Only configurations with status active are checked. Each returns its filter and the rule
		// for its single handler slot.
		String statement="MATCH(vc:VulnerabilityConfiguration) "
				+ "WHERE vc.status = 'active' "
				+ "RETURN vc.vulnerabilityconfigurationid as vulnerabilityconfigurationid, vc.filter as filter, vc.firsthandler as firsthandler, vc.firsthandleruniqueid as firsthandleruniqueid";
		
		try {
			XML configs =  Governance.dacconnection.dacsystemdb().db().getXML(statement, "configs", "config", queryParameters.getQueryParameters());

			configs.getElementStream().forEach(p -> {
				XML test=new XML(p);

				String vulnerabilityconfigurationid=test.getValue("vulnerabilityconfigurationid");
				String filter=test.getValue("filter");
				String firsthandler=test.getValue("firsthandler");
				String firsthandlerUniqueid=test.getValue("firsthandleruniqueid");
				
				Gadget.log.debug("applyPersonVulnerabilityFilter...[vulnerabilityconfigurationid]: "+vulnerabilityconfigurationid);
				Gadget.log.debug("applyPersonVulnerabilityFilter...[filter]: "+filter);
				Gadget.log.debug("applyPersonVulnerabilityFilter...[firsthandler]: "+firsthandler);
				Gadget.log.debug("applyPersonVulnerabilityFilter...[firsthandlerUniqueid]: "+firsthandlerUniqueid);

				boolean matchesFilter = false;
				boolean hasRequest = false;

				
				// This try is inside the lambda, so a failing filter or query for one
				// configuration is printed and the rest of the configurations are still checked.
				try {
					//Does the person match the filter?
					QueryParameters queryParametersfilter = new QueryParameters();
					// There is no blank check here: the translated filter always goes after WHERE,
					// so each active configuration is expected to have a filter.
					RuleEngine engine = new RuleEngine(filter);
					String cypherfilter = engine.getCypherStatementFilter("person");

					String statementfilter = "MATCH(person:Person{globaluniqueid:"+queryParametersfilter.addParameter("globaluniqueid",globaluniqueid,"person")+"}) \r\n"+
					                         "WHERE "+cypherfilter+"\r\n"+
					                         "RETURN person";

					long countFilter = Governance.dacconnection.dacsystemdb().db().getCount(statementfilter,queryParametersfilter.getQueryParameters());
					
					if(countFilter>0) {
						matchesFilter=true;
					}
					
					QueryParameters queryParametersrelation = new QueryParameters();
					// Only a vulnerability owned by this configuration and linked from this person
					// counts as existing.
					String statementrelation="MATCH(person:Person{globaluniqueid:"+queryParametersrelation.addParameter("globaluniqueid",globaluniqueid,"person")+"})-[:HAS_VULNERABILITY]->(v:Vulnerability)<-["+
					                         ":OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) \r\n"+
							                 "WHERE vc.vulnerabilityconfigurationid = "+queryParametersrelation.addParameter("vulnerabilityconfigurationid",vulnerabilityconfigurationid,"vc")+"\r\n"+
							                 "RETURN v";
				
					long countRelation = Governance.dacconnection.dacsystemdb().db().getCount(statementrelation,queryParametersrelation.getQueryParameters());
					if(countRelation>0) {
						hasRequest=true;
					}
					
					
					// As with certifications, only a match without a vulnerability, or a
					// vulnerability without a match, leads to a write.
					if(matchesFilter && !hasRequest) {
						//the person should have a vulnerability for this configuration but has none
						//add a missing vulnerability
						Gadget.log.debug("add a missing vulnerability for the person");
						
						String vulnerabilityid = UUID.randomUUID().toString();
						
						Gadget.log.debug("applyPersonVulnerabilityFilter...[vulnerabilityid]: "+vulnerabilityid);
						
						//system date
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// Records the creation time to the second, in the default time zone.
						String created = dateFormat.format(Calendar.getInstance().getTime());
						
						Gadget.log.debug("applyPersonVulnerabilityFilter...[created]: "+created);
						
						
						//create a vulnerability for a person
						QueryParameters queryParametersRequest = new QueryParameters();
						List<String> lstatement=new ArrayList<String>();
						// A new vulnerability starts with status new, not the open status that
						// certification requests use.
						String statementlist="CREATE (v:Vulnerability { "+
								"vulnerabilityid : "+queryParametersRequest.addParameter("vulnerabilityid", vulnerabilityid, "v")+", "+
								"status : "+queryParametersRequest.addParameter("status", "new", "v")+", "+
								"created : "+queryParametersRequest.addParameter("created", created, "v")+
								"});";

						lstatement.add(statementlist);

						//link the vulnerability to the configuration
						statementlist="MATCH (vc:VulnerabilityConfiguration {vulnerabilityconfigurationid: "+queryParametersRequest.addParameter("vulnerabilityconfigurationid2", vulnerabilityconfigurationid, "vc")+"}) "
								+ "MATCH(v:Vulnerability {vulnerabilityid: "+queryParametersRequest.addParameter("vulnerabilityid2", vulnerabilityid, "v")+"}) "
										+ "MERGE (vc)-[:OWNS_VULNERABILITY]->(v);";
						lstatement.add(statementlist);
						
						statementlist="MATCH (person:Person {globaluniqueid: "+queryParametersRequest.addParameter("globaluniqueid2", globaluniqueid, "person")+"}) "
								+ "MATCH(v:Vulnerability {vulnerabilityid: "+queryParametersRequest.addParameter("vulnerabilityid3", vulnerabilityid, "v")+"}) "
										+ "MERGE (person)-[:HAS_VULNERABILITY]->(v);";
						lstatement.add(statementlist);

						
						//first handler
						if("personresponsible".equalsIgnoreCase(firsthandler)) {
							statementlist="MATCH (person:Person {globaluniqueid: "+queryParametersRequest.addParameter("globaluniqueid3", globaluniqueid, "person")+"})<-[:IS_PERSONMANAGER]-(manager:Person) "
									+ "MATCH(v:Vulnerability {vulnerabilityid: "+queryParametersRequest.addParameter("vulnerabilityid3", vulnerabilityid, "v")+"}) "
											+ "MERGE (manager)-[:IS_HANDLER]->(v);";
							lstatement.add(statementlist);
						}
						else if("custom".equalsIgnoreCase(firsthandler)) {
							statementlist="MATCH (person:Person {globaluniqueid: "+queryParametersRequest.addParameter("uniqueid3", firsthandlerUniqueid, "person")+"}) "
									+ "MATCH(v:Vulnerability {vulnerabilityid: "+queryParametersRequest.addParameter("vulnerabilityid3", vulnerabilityid, "v")+"}) "
											+ "MERGE (person)-[:IS_HANDLER]->(v);";
							lstatement.add(statementlist);
						}
						
						
						try {
							Gadget.log.debug("applyPersonVulnerabilityFilter...[lstatement]: "+lstatement);
							Gadget.log.debug("applyPersonVulnerabilityFilter...[queryParametersRequest.getQueryParameters()]: "+queryParametersRequest.getQueryParameters());
							Governance.dacconnection.dacsystemdb().db().execute(lstatement, queryParametersRequest.getQueryParameters());
						} catch (GraphException e) {
							e.printStackTrace();
						}
						
					}
					else if(!matchesFilter && hasRequest) {
						//the person should not have a vulnerability but has one?!
						//remove the existing vulnerability
						Gadget.log.debug("remove a vulnerability for the person");
						QueryParameters queryParametersDelete = new QueryParameters();
						// DETACH DELETE also removes the vulnerability's handler, owner and person
						// links.
						String statementDelete="MATCH(person:Person{globaluniqueid:"+queryParametersDelete.addParameter("globaluniqueid",globaluniqueid,"person")+"})-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) \r\n"+
								"WHERE vc.vulnerabilityconfigurationid = "+queryParametersDelete.addParameter("vulnerabilityconfigurationid",vulnerabilityconfigurationid,"vc")+"\r\n"+
						"DETACH DELETE v";
						Governance.dacconnection.dacsystemdb().db().execute(statementDelete, queryParametersDelete.getQueryParameters());
						
					}
			
					
				} catch (GraphException | RuleException e) {
					e.printStackTrace();
				}
			});
			
		} catch (GraphException e) {
			Gadget.log.error("applyPersonVulnerabilityFilter...[ERROR]: "+e);
			e.printStackTrace();
		}
	}
	
	/**
	 * This mirrors removeCertifierOnUnassignment for vulnerability handlers. A null
	 * firsthandleruniqueid does not keep the link.
	 */
	public void removeHandlerOnUnassignment(String globaluniqueidmanager, String globaluniqueidperson) {
		Gadget.log.debug("removeHandlerOnUnassignment");
		QueryParameters queryParameters = new QueryParameters();
		// Only configurations whose firsthandler is personresponsible are considered, and the link
		// is kept when the former manager is the configured firsthandleruniqueid.
		String statement="MATCH(man:Person{globaluniqueid:"+queryParameters.addParameter("globaluniqueidmanager",globaluniqueidmanager,"man")+"})-[r:IS_HANDLER]->(v:Vulnerability)<-[:HAS_VULNERABILITY]-(p:Person{globaluniqueid:"+queryParameters.addParameter("globaluniqueidperson",globaluniqueidperson,"p")+"})\r\n"+
				         "MATCH(v)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration)\r\n"+
						 "WHERE (vc.firsthandler = 'personresponsible') AND "
				         + "(coalesce(vc.firsthandleruniqueid, '') <> "+queryParameters.addParameter("globaluniqueidmanager2",globaluniqueidmanager,"man")+")\r\n"+
						 "DELETE r";
		
		
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}
	}
	
	public void addHandlerOnAssignment(String globaluniqueidmanager, String globaluniqueidperson) {
		Gadget.log.debug("addHandlerOnAssignment");
		QueryParameters queryParameters = new QueryParameters();
		// Gives the new manager an IS_HANDLER link to each of the person's vulnerabilities whose
		// configuration uses personresponsible. MERGE means an existing link is not duplicated.
		String statement="MATCH(man:Person{globaluniqueid:"+queryParameters.addParameter("globaluniqueidmanager",globaluniqueidmanager,"man")+"}) \r\n"+
                "MATCH(p:Person{globaluniqueid:"+queryParameters.addParameter("globaluniqueidperson",globaluniqueidperson,"p")+"})-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) \r\n"+
				"WHERE vc.firsthandler = 'personresponsible'\r\n"+ 
				"MERGE(man)-[:IS_HANDLER]->(v)";	
		
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a period such as 3M, 2W or 10D to a yyyy-MM-dd date and returns the result in the same
	 * format. If either argument is null or empty, it returns null. A negative amount such as -1M
	 * moves the date back.
	 */
	public static String addTimeToDate(String date, String toadd) {
        if((date==null) || (date.isEmpty()) || (toadd==null) || (toadd.isEmpty())) {
        	return null;
        }
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	try{
        	Date utilDate = sdf.parse(date); 
    	    Calendar cal = Calendar.getInstance();
    	    cal.setTime(utilDate);
    	    // M is checked first, then W, then D, so any text containing M counts as months. After
    	    // removing that letter, the rest must parse as an int. For example, 1M2D becomes 12D
    	    // and throws NumberFormatException, which is not caught here, since only
    	    // ParseException is.
    	    if(toadd.contains("M")) {
    	        cal.add(Calendar.MONTH, Integer.parseInt(toadd.replace("M", "")));
    	    }
    	    else if(toadd.contains("W")) {
    	    	// Adding n weeks moves the date forward 7n days. Adding months keeps the day of
    	    	// month where possible; for example, day 31 plus 1M lands on the last day of a
    	    	// shorter month.
    	    	cal.add(Calendar.WEEK_OF_YEAR, Integer.parseInt(toadd.replace("W", "")));
    	    }
    	    else if(toadd.contains("D")) {
    	    	cal.add(Calendar.DATE, Integer.parseInt(toadd.replace("D", "")));
		    }
    	    else {
    	    	// A period with none of the three letters, such as 5Y, throws. None of the callers
    	    	// catch this, so it passes out of the test method and through the forEach, ends
    	    	// applyPersonCertificationFilter, whose catch handles only GraphException, and
    	    	// then leaves execute.
    	    	throw new IllegalArgumentException("Invalid format: " + toadd);
    	    }
    	    
    	    Date updatedDate = cal.getTime();
    	    String formattedDate = sdf.format(updatedDate);
    	    return formattedDate;
    	    
        } catch (ParseException e) {
            // A date that does not parse gives a null result. The callers always pass today's date
            // formatted with this same pattern.
            e.printStackTrace();
            return null;
        }
        

	}

}

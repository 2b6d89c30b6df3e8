/*
 * Listens to graph change events and keeps certification requests in step with Role changes.
 * execute keeps only events that touch a Role node and sends them to handlers by entity type,
 * relation name and event type. Person-to-role certifications go through Cypher queries written
 * here. The role-model filter is delegated to a session-bound governance helper, and
 * excessive-rights handling passes the affected person and security-object pairs to DataHelper.
 * There are no instance fields; every handler reads the shared static Governance.dacconnection and
 * logs through Gadget.log. A graph query failure is caught inside each handler, so later events in
 * the same batch still run.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.governance.base.DACActionGovernance;
import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.daccordevent.EventDTO.EntityType;
import de.melvinia.plugin.daccordevent.EventDTO.EventType;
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
import java.util.Set;
import java.util.UUID;

/**
 * Stateless consumer: the handlers share nothing between calls except the static connection and
 * logger. The excessive-rights helpers are static and need no instance.
 */
public class RoleConsumerTask extends KafkaConsumerTask
{
	/**
	 * Takes the untyped batch from the consumer base class and does nothing unless it is an event
	 * collection. Each event is tested against three independent blocks rather than an if/else
	 * chain. A relation between two Role nodes can therefore pass both the source-Role and the
	 * target-Role block. A CONTAINS_ROLE event is one: the second block runs the excessive-rights
	 * check, and the third block finds no matching name and does nothing more.
	 */
	public void execute(Object events)
	{
		// The check compares the runtime class name as text, ignoring case, not with instanceof.
		// An instance of a subclass has a different name and is skipped without any log.
		if (events != null && events.getClass().getName().equalsIgnoreCase("de.melvinia.plugin.daccordevent.EventCollectionDTO"))
		{
			EventCollectionDTO ecEvents = (EventCollectionDTO) events;
			// Events arrive grouped under map keys, and every group is processed. The map key
			// itself is not used.
			for (Map.Entry<String, Set<EventDTO>> eventMap : ecEvents.getEventMap().entrySet())
			{
				for (EventDTO event : eventMap.getValue())
				{
					// Creations and updates of a Role node re-evaluate its certifications, but
					// deletions are skipped. Both filters look the role up by its id in the graph.
					if (event.getEntityType() == EntityType.NODE && event.getType() != EventType.DELETE_NODE && event.getSourcenodeLabels().contains("Role"))
					{
						Gadget.log.debug("RoleConsumerTask()...received event: ######################################");
						Gadget.log.debug("RoleConsumerTask()...stream: " + ecEvents.getStreamname());
						Gadget.log.debug("RoleConsumerTask()...type: " + String.valueOf(event.getType()));
						Gadget.log.debug("RoleConsumerTask()...labels: " + String.valueOf(event.getLabels()));
						Gadget.log.debug("RoleConsumerTask()...datetime: " + String.valueOf(event.getDatetime()));
						Gadget.log.debug("RoleConsumerTask()...eventuniqueid: " + event.getEventUniqueid());
						Gadget.log.debug("RoleConsumerTask()...sourcenodeuniqueid: " + event.getSourcenodeUniqueid());
						Gadget.log.debug("RoleConsumerTask()...sourcenodename: " + event.getSourcenodeName());

						// Runs the person-to-role filter defined in this class first, then the
						// role-model filter held by the governance helper. Both receive the same
						// role id.
						applyRoleCertificationFilter(event.getSourcenodeUniqueid());
						applyRolemodelCertificationFilter(event.getSourcenodeUniqueid());
					}

					// Relations that start at a Role. Here the target is a certification request,
					// a permission or a contained role.
					if (event.getEntityType() == EntityType.RELATION && event.getSourcenodeLabels().contains("Role"))
					{
						Gadget.log.debug("RoleConsumerTask()...received event: ######################################");
						Gadget.log.debug("RoleConsumerTask()...stream: " + ecEvents.getStreamname());
						Gadget.log.debug("RoleConsumerTask()...type: " + String.valueOf(event.getType()));
						Gadget.log.debug("RoleConsumerTask()...labels: " + String.valueOf(event.getLabels()));
						Gadget.log.debug("RoleConsumerTask()...datetime: " + String.valueOf(event.getDatetime()));
						Gadget.log.debug("RoleConsumerTask()...eventuniqueid: " + event.getEventUniqueid());
						Gadget.log.debug("RoleConsumerTask()...eventname: " + event.getEventName());
						Gadget.log.debug("RoleConsumerTask()...sourcenodeuniqueid: " + event.getSourcenodeUniqueid());
						Gadget.log.debug("RoleConsumerTask()...sourcenodename: " + event.getSourcenodeName());
						Gadget.log.debug("RoleConsumerTask()...targetnodeuniqueid: " + event.getTargetnodeUniqueid());
						Gadget.log.debug("RoleConsumerTask()...targetnodename: " + event.getTargetnodeName());

						// Only the deletion of the role-to-request link drops the request. The
						// target id of this relation is the request node.
						if (event.getEventName().equals("HAS_CERTIFICATIONREQUEST") && event.getType() == EventType.DELETE_RELATION)
						{
							DataHelper.removeCertificationRequest(event.getTargetnodeUniqueid());
						} else if (event.getEventName().equals("CONTAINS_PERMISSION"))
						{
							handleExcessiveRightsEvent(event.getSourcenodeUniqueid(), event.getTargetnodeUniqueid(), event.getEventName());
						} else if (event.getEventName().equals("CONTAINS_ROLE"))
						{
							handleExcessiveRightsEvent(event.getSourcenodeUniqueid(), event.getTargetnodeUniqueid(), event.getEventName());
						}
					}

					// Relations that end at a Role. For the names handled below, the source is the
					// person who holds the role or is responsible for it.
					if (event.getEntityType() == EntityType.RELATION && event.getTargetnodeLabels().contains("Role"))
					{
						Gadget.log.debug("RoleConsumerTask()...received event: ######################################");
						Gadget.log.debug("RoleConsumerTask()...stream: " + ecEvents.getStreamname());
						Gadget.log.debug("RoleConsumerTask()...type: " + String.valueOf(event.getType()));
						Gadget.log.debug("RoleConsumerTask()...labels: " + String.valueOf(event.getLabels()));
						Gadget.log.debug("RoleConsumerTask()...datetime: " + String.valueOf(event.getDatetime()));
						Gadget.log.debug("RoleConsumerTask()...eventuniqueid: " + event.getEventUniqueid());
						Gadget.log.debug("RoleConsumerTask()...eventname: " + event.getEventName());
						Gadget.log.debug("RoleConsumerTask()...sourcenodeuniqueid: " + event.getSourcenodeUniqueid());
						Gadget.log.debug("RoleConsumerTask()...sourcenodename: " + event.getSourcenodeName());
						Gadget.log.debug("RoleConsumerTask()...targetnodeuniqueid: " + event.getTargetnodeUniqueid());
						Gadget.log.debug("RoleConsumerTask()...targetnodename: " + event.getTargetnodeName());

						if (event.getEventName().equals("IS_ROLERESPONSIBLE") && event.getType() == EventType.DELETE_RELATION)
						{
							// Argument order is responsible person first, then role, which matches
							// the parameter order of removeCertifierOnUnassignment.
							removeCertifierOnUnassignment(event.getSourcenodeUniqueid(), event.getTargetnodeUniqueid());
						} else if (event.getEventName().equals("IS_ROLERESPONSIBLE") && event.getType() == EventType.CREATE_RELATION)
						{
							addCertifierOnAssignment(event.getSourcenodeUniqueid(), event.getTargetnodeUniqueid());
						} else if (event.getEventName().equals("HAS_ROLE") && event.getType() == EventType.CREATE_RELATION)
						{
							// A new assignment feeds two certification kinds. The person-to-role
							// request is created first, then excessive rights are recomputed for
							// the same person and role.
							processRoleAssignment(event.getSourcenodeUniqueid(), event.getTargetnodeUniqueid());
							handleExcessiveRightsEvent(event.getSourcenodeUniqueid(), event.getTargetnodeUniqueid(), event.getEventName());
						} else if (event.getEventName().equals("HAS_ROLE") && event.getType() == EventType.DELETE_RELATION)
						{
							// The person-to-role request is deleted before excessive rights are
							// recomputed. Both calls use the same source and target as the create
							// case.
							processRoleRemoval(event.getSourcenodeUniqueid(), event.getTargetnodeUniqueid());
							handleExcessiveRightsEvent(event.getSourcenodeUniqueid(), event.getTargetnodeUniqueid(), event.getEventName());
						}
					}
				}
			}

			return;
		}
	}

	/**
	 * For each running PERSON2ROLEASSIGNMENTS certification, compares "does any holder of this
	 * role pass the filters" with "does this role already have a request for this certification".
	 * If holders match and no request exists, one request is created per matching person. If no
	 * holder matches but requests exist, all of the role's requests for that certification are
	 * deleted. When both or neither hold, nothing changes. So a role that already has at least one
	 * request gets no new ones from this method, even for a newly matching person.
	 */
	public void applyRoleCertificationFilter(String globaluniqueid)
	{
		QueryParameters queryParameters = new QueryParameters();
		// Running means status 'running', a start date on or before today, and either no end date
		// or an end date strictly after today. A certification ending today is therefore excluded.
		String statement = "MATCH(c:Certification) " + 
						   "WHERE (c.type = 'PERSON2ROLEASSIGNMENTS') and date(c.startdate) <= date() and c.status = 'running' \r\n" + 
						   "AND (c.timeperioddate IS NULL OR date(c.timeperioddate) > date()) \r\n" + 
						   "RETURN c.certificationid as certificationid, c.type as certificationtype, c.filter1 as filter1, c.filter2 as filter2, c.firstcertifier as firstcertifier, c.secondcertifier as secondcertifier, " + 
						   "c.firstcertifieruniqueid as firstcertifieruniqueid, c.secondcertifieruniqueid as secondcertifieruniqueid, c.firstcertificationperiod as firstcertificationperiod";
		try
		{
			// Each result row becomes a "config" element. The lambda must catch checked exceptions
			// itself, so each certification has its own inner try, and one failing certification
			// does not stop the others.
			XML configs = Governance.dacconnection.dacsystemdb().db().getXML(statement, "configs", "config", queryParameters.getQueryParameters());
			configs.getElementStream().forEach(p -> {
				XML test = new XML(p);
				String certificationid = test.getValue("certificationid");
				String certificationtype = test.getValue("certificationtype");
				String filter1 = test.getValue("filter1");
				String filter2 = test.getValue("filter2");
				String firstcertifier = test.getValue("firstcertifier");
				String secondcertifier = test.getValue("secondcertifier");
				String firstcertifierUniqueid = test.getValue("firstcertifieruniqueid");
				String secondcertifierUniqueid = test.getValue("secondcertifieruniqueid");
				String firstcertificationperiod = test.getValue("firstcertificationperiod");

				Gadget.log.debug("applyRoleCertificationFilter...[certificationid]: " + certificationid);
				Gadget.log.debug("applyRoleCertificationFilter...[filter1]: " + filter1);
				Gadget.log.debug("applyRoleCertificationFilter...[filter2]: " + filter2);
				Gadget.log.debug("applyRoleCertificationFilter...[firstcertifier]: " + firstcertifier);
				Gadget.log.debug("applyRoleCertificationFilter...[secondcertifier]: " + secondcertifier);
				Gadget.log.debug("applyRoleCertificationFilter...[firstcertifierUniqueid]: " + firstcertifierUniqueid);
				Gadget.log.debug("applyRoleCertificationFilter...[secondcertifierUniqueid]: " + secondcertifierUniqueid);
				Gadget.log.debug("applyRoleCertificationFilter...[firstcertificationperiod]: " + firstcertificationperiod);
				
				// The due date for new requests is today plus the configured period. With period
				// "3M" it is three months from today as yyyy-MM-dd. It is null when the period is
				// missing or empty.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String today = sdf.format(Calendar.getInstance().getTime());
				String firstcertificationdate = addTimeToDate(today, firstcertificationperiod);

				boolean matchesFilter = false;
				boolean hasRequest = false;
				try
				{
					QueryParameters queryParametersfilter = new QueryParameters();

					// Combines the optional filters. filter1 only gives "WHERE <person filter>".
					// filter1 and filter2 give "WHERE <person filter> AND <role filter>". filter2
					// only starts with WHERE. With neither, every holder of the role matches.
					String whereCondition = "";				
					if (filter1 != null && !filter1.isEmpty())
					{
						RuleEngine engine = new RuleEngine(filter1);
						whereCondition = "WHERE " + engine.getCypherStatementFilter("person");
					}

					if (filter2 != null && !filter2.isEmpty())
					{
						RuleEngine engine = new RuleEngine(filter2);
						// The ternary decides whether the role filter opens the clause or is
						// joined with AND. The person filter, if present, was always written
						// first.
						whereCondition += (whereCondition.equals("") ? "WHERE " : " AND ") + engine.getCypherStatementFilter("role");
					}

					// One row per distinct person. All role responsibles are collected into a single
					// list per row.
					String statementfilter = "MATCH(role:Role {globaluniqueid:" + queryParametersfilter.addParameter("globaluniqueid", globaluniqueid, "role") + "})<-[:HAS_ROLE]-(person:Person) "
											  + whereCondition + "\r\n"
											  + "OPTIONAL MATCH(person)<-[:IS_PERSONMANAGER]-(p_m:Person) \r\n"
											  + "OPTIONAL MATCH(role)<-[:IS_ROLERESPONSIBLE]-(role_m:Person) \r\n"
											  + "RETURN DISTINCT role.globaluniqueid as globaluniqueid, person.globaluniqueid as personglobaluniqueid, head(collect(DISTINCT p_m.globaluniqueid)) as personmanagerglobaluniqueid, collect(DISTINCT role_m.globaluniqueid) as rolemanagerglobaluniqueid";

					// Query results become one "relation" element per distinct person. This same
					// result is iterated again below to create the requests.
					XML relations = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "relations", "relation", queryParametersfilter.getQueryParameters());					
					// A null result counts as zero rows, which means no holder passes the filters.
					long countFilter = relations == null ? 0 : relations.countNodesByXpath("//relation");
					if (countFilter > 0)
					{
						matchesFilter = true;
					}
					
					QueryParameters queryParametersrelation = new QueryParameters();
					// Counts requests that are linked to this role and owned by this
					// certification, across all persons. A single existing request is enough to
					// set hasRequest.
					String statementrelation = "MATCH(role:Role{globaluniqueid:" + queryParametersrelation.addParameter("globaluniqueid", globaluniqueid, "role") + "})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid:" + queryParametersrelation.addParameter("certificationid", certificationid, "c") + "}) \r\n" + 
											   "RETURN cr";
					
					long countRelation = Governance.dacconnection.dacsystemdb().db().getCount(statementrelation, queryParametersrelation.getQueryParameters());
					if (countRelation > 0)
					{
						hasRequest = true;
					}

					// Create branch: holders match but the role has no request yet for this
					// certification.
					if (matchesFilter == true && hasRequest == false)
					{
						Gadget.log.debug("add missing certificationrequests for the Role");
						// One request per returned row, that is, per person of this role.
						relations.getElementStream().forEach(q -> {
							// One iteration per returned row, each a distinct person holding the
							// role. Every row gets its own request id and its own statement list.
							XML relation = new XML(q);
							String personglobaluniqueid = relation.getValue("personglobaluniqueid");
							String personmanagerglobaluniqueid = relation.getValue("personmanagerglobaluniqueid");
							// The role responsibles collected by the query arrive as nested
							// elements. The list is empty when the role has no IS_ROLERESPONSIBLE
							// person.
							List<XML> rolemanagerglobaluniqueidList = relation.findNodesByXPath("rolemanagerglobaluniqueids/rolemanagerglobaluniqueid");
							
							Gadget.log.debug("applyRoleCertificationFilter...[firstcertificationdate]: " + firstcertificationdate);
							Gadget.log.debug("applyRoleCertificationFilter...[personglobaluniqueid]: " + personglobaluniqueid);
							Gadget.log.debug("applyRoleCertificationFilter...[personmanagerglobaluniqueid]: " + personmanagerglobaluniqueid);
							
							// A fresh random id is the only key that ties the statements below to
							// the node the first statement creates.
							String certificationrequestid = UUID.randomUUID().toString();
							Gadget.log.debug("applyRoleCertificationFilter...[certificationrequestid]: " + certificationrequestid);

							// All statements in the list share one parameter map. A name that
							// appears more than once here, such as certificationrequestid3, always
							// carries the same value.
							QueryParameters queryParametersRequest = new QueryParameters();						
							List<String> lstatement = new ArrayList<String>();

							// Creates the request with status open. timeperioddate is the computed
							// due date and can be null.
							String statementlist = "CREATE (c:CertificationRequest { certificationrequestid : " + queryParametersRequest.addParameter("certificationrequestid", certificationrequestid, "c") + ", status : " + queryParametersRequest.addParameter("status", "open", "c") + ", certificationtype : " + queryParametersRequest.addParameter("certificationtype", certificationtype, "c") + ", timeperioddate : " + queryParametersRequest.addParameter("firstcertificationdate", firstcertificationdate, "c") + " });";					
							lstatement.add(statementlist);
							
							// Links the certification to its new request. The MATCH finds the
							// request created by the previous statement through its id.
							statementlist = "MATCH (c:Certification {certificationid: " + queryParametersRequest.addParameter("certificationid2", certificationid, "c") + "}) " + 
											"MATCH(cr:CertificationRequest {certificationrequestid: " + queryParametersRequest.addParameter("certificationrequestid2", certificationrequestid, "cr") + "}) " + 
											"MERGE (c)-[:OWNS_CERTIFICATIONREQUEST]->(cr);";
							lstatement.add(statementlist);
							
							// Links both role and person to the request. The MATCH requires the
							// person to still hold the role; if the assignment is gone, this
							// statement links nothing.
							statementlist = "MATCH (role:Role {globaluniqueid: " + queryParametersRequest.addParameter("globaluniqueid2", globaluniqueid, "role") + "})<-[:HAS_ROLE]-(person:Person {globaluniqueid: " + queryParametersRequest.addParameter("personglobaluniqueid", personglobaluniqueid, "person") + "}) " + 
											"MATCH(cr:CertificationRequest {certificationrequestid: " + queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr") + "}) " + 
											"MERGE (role)-[:HAS_CERTIFICATIONREQUEST]->(cr) " + 
											"MERGE (person)-[:HAS_CERTIFICATIONREQUEST]->(cr);";
							lstatement.add(statementlist);
							
							/// add first certifier
							if (firstcertifier.equalsIgnoreCase("personresponsible"))
							{
								statementlist = "MATCH (p:Person {globaluniqueid: " + queryParametersRequest.addParameter("uniqueid3", personglobaluniqueid, "p") + "})<-[:IS_PERSONMANAGER]-(person:Person) " +
												"MATCH(cr:CertificationRequest {certificationrequestid: " + queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr") + "}) " + 
												"CREATE (person)-[:IS_CERTIFIER]->(cr);";
								lstatement.add(statementlist);
							} else if (firstcertifier.equalsIgnoreCase("roleresponsible"))
							{
								// Builds a Cypher list literal of the responsible ids. For ids a
								// and b'c the result is ['a','b\'c']. An empty list gives [],
								// which matches no person.
								String responsiblearray = "[";
								for (XML xmlId : rolemanagerglobaluniqueidList)
								{
									String id = xmlId.getText();
									// escape for use inside a single-quoted Cypher literal
									if (id != null)
										id = id.replace("\\", "\\\\").replace("'", "\\'");
									responsiblearray += responsiblearray.equals("[") ? "'" + id + "'" : ",'" + id + "'"  ;
								}
								responsiblearray += "]";

								statementlist = "MATCH (person:Person) WHERE person.globaluniqueid IN " + responsiblearray + " " +
												"MATCH(cr:CertificationRequest {certificationrequestid: " + queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr") + "}) " + 
												"CREATE (person)-[:IS_CERTIFIER]->(cr);";
								lstatement.add(statementlist);
							} else if (firstcertifier.equalsIgnoreCase("custom"))
							{
								statementlist = "MATCH (person:Person {globaluniqueid: " + queryParametersRequest.addParameter("uniqueid3", firstcertifierUniqueid, "person") + "}) " +
												"MATCH(cr:CertificationRequest {certificationrequestid: " + queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr") + "}) " + 
												"CREATE (person)-[:IS_CERTIFIER]->(cr);";
								lstatement.add(statementlist);
							}
							
							/// add second certifier
							if ("personresponsible".equalsIgnoreCase(secondcertifier))
							{
								statementlist = "MATCH (p:Person {globaluniqueid: " + queryParametersRequest.addParameter("uniqueid4", personglobaluniqueid, "p") + "})<-[:IS_PERSONMANAGER]-(person:Person) " +
												"MATCH(cr:CertificationRequest {certificationrequestid: " + queryParametersRequest.addParameter("certificationrequestid4", certificationrequestid, "cr") + "}) " + 
												"CREATE (person)-[:IS_CERTIFIER]->(cr);";
								lstatement.add(statementlist);
							} else if ("roleresponsible".equalsIgnoreCase(secondcertifier))
							{
								// Same list literal as for the first certifier, built again from
								// the same role responsibles.
								String responsiblearray = "[";
								for (XML xmlId : rolemanagerglobaluniqueidList)
								{
									String id = xmlId.getText();
									// escape for use inside a single-quoted Cypher literal
									if (id != null)
										id = id.replace("\\", "\\\\").replace("'", "\\'");
									responsiblearray += responsiblearray.equals("[") ? "'" + id + "'" : ",'" + id + "'"  ;
								}
								responsiblearray += "]";

								statementlist = "MATCH (person:Person) WHERE person.globaluniqueid IN " + responsiblearray + " " +
												"MATCH(cr:CertificationRequest {certificationrequestid: " + queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr") + "}) " + 
												"CREATE (person)-[:IS_CERTIFIER]->(cr);";
								lstatement.add(statementlist);
							} else if ("custom".equalsIgnoreCase(secondcertifier))
							{
								statementlist = "MATCH (person:Person {globaluniqueid: " + queryParametersRequest.addParameter("uniqueid4", secondcertifierUniqueid, "person") + "}) " +
												"MATCH(cr:CertificationRequest {certificationrequestid: " + queryParametersRequest.addParameter("certificationrequestid4", certificationrequestid, "cr") + "}) " + 
												"CREATE (person)-[:IS_CERTIFIER]->(cr);";
								lstatement.add(statementlist);
							}
							
							// The whole list runs in one call with the shared parameters. A
							// failure is printed and the loop goes on to the next person.
							try
							{
								Gadget.log.debug("applyRoleCertificationFilter...[lstatement]: " + lstatement);
								Gadget.log.debug("applyRoleCertificationFilter...[queryParametersRequest.getQueryParameters()]: " + queryParametersRequest.getQueryParameters());
								Governance.dacconnection.dacsystemdb().db().execute(lstatement, queryParametersRequest.getQueryParameters());
								
							} catch (GraphException e2)
							{
								e2.printStackTrace();
							}		
						});
					} else if (matchesFilter == false && hasRequest == true)
					{
						Gadget.log.debug("remove the certificationrequests for the Role");
						QueryParameters queryParametersDelete = new QueryParameters();
						// DETACH DELETE removes each matched request together with all of its
						// relationships, including the IS_CERTIFIER and person links.
						String statementDelete = "MATCH(role:Role{globaluniqueid:" + queryParametersDelete.addParameter("globaluniqueid", globaluniqueid, "role") + "})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid:" + queryParametersDelete.addParameter("certificationid", certificationid, "c") + "}) \r\n" + 
											   "DETACH DELETE cr";
			
						Governance.dacconnection.dacsystemdb().db().execute(statementDelete, queryParametersDelete.getQueryParameters());						
					}
				} catch (GraphException | RuleException e1)
				{
					e1.printStackTrace();
				}
			});
		} catch (GraphException e)
		{
			Gadget.log.error("applyRoleCertificationFilter...[ERROR]: " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes the role to the governance certification helper through a new session. The session
	 * uses the configured system session token. Any exception is logged and swallowed, so execute
	 * always moves on to the next event.
	 */
	public void applyRolemodelCertificationFilter(String globaluniqueid)
	{
		try
		{
			DACSession dacsession = new DACSession(Governance.dacconnection, Governance.dacsystemid, Gadget.gdConfig.getParameter("systemsessiontoken", "system"));
			DACActionGovernance dacaction = new DACActionGovernance(dacsession);
			dacaction.getGovernanceCertificationDataHelper().applyRolemodelCertificationFilter(globaluniqueid);									
		} catch (Exception e)
		{
			Gadget.log.error("applyRolemodelCertificationFilter...[ERROR]: " + e);
			e.printStackTrace();
		}		
	}
		
	/**
	 * Removes the departing responsible's IS_CERTIFIER edges from this role's requests. Only
	 * certifications that use "roleresponsible" in either slot are affected. If the person is also
	 * that certification's configured custom certifier in either slot, the edge is kept. coalesce
	 * turns a missing custom id into '', which never equals the person's id. The requests
	 * themselves are not deleted.
	 */
	public void removeCertifierOnUnassignment(String globaluniqueidroleresponsible, String globaluniqueidrole) 
	{
		Gadget.log.debug("removeCertifierOnUnassignment");
		
		QueryParameters queryParameters = new QueryParameters();
		// The responsible's id is bound under two names for the same value, which are used again
		// in the WHERE clause below.
		String statement = "MATCH(resp:Person{globaluniqueid:" + queryParameters.addParameter("globaluniqueidroleresponsible",  globaluniqueidroleresponsible, "resp") + "})-[r:IS_CERTIFIER]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(role:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueidrole",  globaluniqueidrole, "role") + "})\r\n" +
						   "MATCH(cr)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification)\r\n" +
						   "WHERE (c.firstcertifier = 'roleresponsible' OR c.secondcertifier = 'roleresponsible') AND (coalesce(c.firstcertifieruniqueid, '') <> " + queryParameters.addParameter("globaluniqueidroleresponsible2", globaluniqueidroleresponsible, "resp") + " AND coalesce(c.secondcertifieruniqueid, '') <> " + queryParameters.addParameter("globaluniqueidroleresponsible",  globaluniqueidroleresponsible, "resp") + ")\r\n" +
						   "DELETE r";
		
		try
		{
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
			
		} catch (GraphException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Makes a newly assigned responsible a certifier on every request of the role whose
	 * certification uses "roleresponsible" in either slot. The certification's status and dates
	 * are not checked. MERGE keeps a repeated event from adding a second edge.
	 */
	public void addCertifierOnAssignment(String globaluniqueidroleresponsible, String globaluniqueidrole) 
	{
		Gadget.log.debug("addCertifierOnAssignment");
		
		QueryParameters queryParameters = new QueryParameters();		
		String statement = "MATCH(resp:Person{globaluniqueid:" + queryParameters.addParameter("globaluniqueidroleresponsible",  globaluniqueidroleresponsible, "resp") + "}) \r\n" +
						   "MATCH(role:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueidrole",  globaluniqueidrole, "role") + "})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification) \r\n" + 
						   "WHERE c.firstcertifier = 'roleresponsible' OR c.secondcertifier = 'roleresponsible' \r\n" +
						   "MERGE(resp)-[:IS_CERTIFIER]->(cr)";
		
		try
		{
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
						
		} catch (GraphException e)
		{
			e.printStackTrace();
			
		}
	}
	
	/**
	 * Handles one new person-to-role assignment. For each running PERSON2ROLEASSIGNMENTS
	 * certification it checks whether this pair passes the filters and already has a request. If
	 * it passes and has none, it creates one. The role must be owned by the Application whose
	 * systemid equals the certification's rolemodelid. This method only adds requests; removal is
	 * done by processRoleRemoval.
	 */
	public void processRoleAssignment(String globaluniqueidperson, String globaluniqueidrole)
	{
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH(c:Certification) WHERE c.type = 'PERSON2ROLEASSIGNMENTS' and date(c.startdate) <= date() and c.status = 'running' " +
						   "AND (c.timeperioddate IS NULL OR date(c.timeperioddate) > date()) \r\n" +
						   "RETURN c.certificationid as certificationid, c.type as certificationtype, c.filter1 as filter1, c.filter2 as filter2, c.firstcertifier as firstcertifier, " +
						   "c.secondcertifier as secondcertifier, c.firstcertifieruniqueid as firstcertifieruniqueid, c.secondcertifieruniqueid as secondcertifieruniqueid, " +
						   "c.firstcertificationperiod as firstcertificationperiod, c.rolemodelid as rolemodelid";
		try
		{
			XML configs = Governance.dacconnection.dacsystemdb().db().getXML(statement, "configs", "config", queryParameters.getQueryParameters());
			configs.getElementStream().forEach(p -> {
				XML test = new XML(p);
				String certificationid = test.getValue("certificationid");
				String certificationtype = test.getValue("certificationtype");
				String filter1 = test.getValue("filter1");
				String filter2 = test.getValue("filter2");
				String firstcertifier = test.getValue("firstcertifier");
				String secondcertifier = test.getValue("secondcertifier");
				String firstcertifierUniqueid = test.getValue("firstcertifieruniqueid");
				String secondcertifierUniqueid = test.getValue("secondcertifieruniqueid");
				String firstcertificationperiod = test.getValue("firstcertificationperiod");
				String rolemodelid = test.getValue("rolemodelid");

				Gadget.log.debug("processRoleAssignment...[certificationid]: " + certificationid);
				Gadget.log.debug("processRoleAssignment...[filter1]: " + filter1);
				Gadget.log.debug("processRoleAssignment...[filter2]: " + filter2);
				Gadget.log.debug("processRoleAssignment...[firstcertifier]: " + firstcertifier);
				Gadget.log.debug("processRoleAssignment...[secondcertifier]: " + secondcertifier);
				Gadget.log.debug("processRoleAssignment...[firstcertifierUniqueid]: " + firstcertifierUniqueid);
				Gadget.log.debug("processRoleAssignment...[secondcertifierUniqueid]: " + secondcertifierUniqueid);
				Gadget.log.debug("processRoleAssignment...[firstcertificationperiod]: " + firstcertificationperiod);
				Gadget.log.debug("processRoleAssignment...[rolemodelid]: " + rolemodelid);
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String today = sdf.format(Calendar.getInstance().getTime());
				String firstcertificationdate = addTimeToDate(today, firstcertificationperiod);
				
				try
				{					
					QueryParameters queryParametersfilter = new QueryParameters();
					
					// The filters are built as boolean Cypher expressions, and a missing filter
					// becomes "true". For example, filter1 set and filter2 empty gives "(<person
					// filter> AND true)".
					String cypherfilter_person = "";
					if (filter1 != null && !filter1.isEmpty())
					{
						RuleEngine engine = new RuleEngine(filter1);
						cypherfilter_person = engine.getCypherStatementFilter("person");
					}
					else
					{
						cypherfilter_person = "true";
					}
					
					String cypherfilter_role = "";
					if (filter2 != null && !filter2.isEmpty())
					{
						RuleEngine engine = new RuleEngine(filter2);
						cypherfilter_role = engine.getCypherStatementFilter("role");
					}
					else
					{
						cypherfilter_role = "true";
					}
					
					// The filter expression is evaluated in a WITH, not used as a WHERE, so the
					// pair still returns a row when it does not match. The OPTIONAL MATCH then
					// reports whether a request shared by this role and person exists for this
					// certification.
					String statementfilter = "MATCH(rolemodel:Application{systemid: " + queryParametersfilter.addParameter("rolemodelid", rolemodelid, "rolemodel") + " })-[:OWNS_ROLE]->(role:Role{globaluniqueid:" + queryParametersfilter.addParameter("globaluniqueidrole", globaluniqueidrole, "role") + "})" +
											 "<-[:HAS_ROLE]-(person:Person{globaluniqueid: " + queryParametersfilter.addParameter("globaluniqueidperson", globaluniqueidperson, "person") + "}) \r\n" +
											 "WITH person, role, (" + cypherfilter_person + " AND " + cypherfilter_role + ") AS matchesFilter \r\n" + 
											 "OPTIONAL MATCH \r\n" + 
											 "\t(role)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(person), \r\n" +
											 "\t(cr)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid: " + queryParametersfilter.addParameter("certificationid", certificationid, "c") + "})\r\n" +
											 "WITH matchesFilter, cr \r\n" + 
											 "RETURN matchesFilter, cr IS NOT NULL AS requestExists";
			
					// Only the first returned row is read. When several requests exist, every row
					// reports requestExists true anyway.
					XML relations = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "relations", "relation", queryParametersfilter.getQueryParameters());					
					if (relations != null)
					{						
						// parseBoolean gives true only for the text "true", ignoring case. A
						// missing value counts as false.
						boolean matchesFilter = Boolean.parseBoolean(relations.getFirstChild().getValue("matchesFilter"));
						boolean requestExists = Boolean.parseBoolean(relations.getFirstChild().getValue("requestExists"));
						
						if (matchesFilter == true && requestExists == false)
						{
							Gadget.log.debug("add a missing certificationrequest");	
							
							// A random id ties the statements below to the request node created
							// first.
							String certificationrequestid = UUID.randomUUID().toString();
							Gadget.log.debug("processRoleAssignment...[certificationrequestid]: " + certificationrequestid);
							
							QueryParameters queryParametersRequest = new QueryParameters();
							List<String> lstatement = new ArrayList<String>();

							// Same request shape as in applyRoleCertificationFilter: status open
							// and a due date that may be null.
							String statementlist = "CREATE (c:CertificationRequest { certificationrequestid : " + queryParametersRequest.addParameter("certificationrequestid", certificationrequestid, "c") + ", status : " + queryParametersRequest.addParameter("status", "open", "c") + ", certificationtype : " + queryParametersRequest.addParameter("certificationtype", certificationtype, "c") + ", timeperioddate : " + queryParametersRequest.addParameter("firstcertificationdate", firstcertificationdate, "c") + " });";					
							lstatement.add(statementlist);
							
							statementlist = "MATCH (c:Certification {certificationid: " + queryParametersRequest.addParameter("certificationid2", certificationid, "c") + "}) " + 
											"MATCH(cr:CertificationRequest {certificationrequestid: " + queryParametersRequest.addParameter("certificationrequestid2", certificationrequestid, "cr") + "}) " + 
											"MERGE (c)-[:OWNS_CERTIFICATIONREQUEST]->(cr);";
							lstatement.add(statementlist);
							
							// Links role and person to the request, but only if the person still
							// holds the role when the statements run.
							statementlist = "MATCH (role:Role {globaluniqueid: " + queryParametersRequest.addParameter("globaluniqueid2", globaluniqueidrole, "role") + "})<-[:HAS_ROLE]-(person:Person {globaluniqueid: " + queryParametersRequest.addParameter("globaluniqueidperson", globaluniqueidperson, "person") + "}) " + 
											"MATCH(cr:CertificationRequest {certificationrequestid: " + queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr") + "}) " + 
											"MERGE (role)-[:HAS_CERTIFICATIONREQUEST]->(cr) " + 
											"MERGE (person)-[:HAS_CERTIFICATIONREQUEST]->(cr);";
							lstatement.add(statementlist);
							
							/// add first certifier
							if (firstcertifier.equalsIgnoreCase("personresponsible"))
							{								
								statementlist = "MATCH (person:Person {globaluniqueid: " + queryParametersRequest.addParameter("globaluniqueid3", globaluniqueidperson, "person") + "})<-[:IS_PERSONMANAGER]-(manager:Person) " +
												"MATCH(cr:CertificationRequest {certificationrequestid: " + queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr") + "}) " + 
												"MERGE (manager)-[:IS_CERTIFIER]->(cr);";
								lstatement.add(statementlist);
							} else if (firstcertifier.equalsIgnoreCase("applicationitresponsible"))
							{
								// Every person responsible for any Application that owns the role
								// becomes a certifier.
								statementlist = "MATCH (role:Role {globaluniqueid: " + queryParametersRequest.addParameter("globaluniqueid3", globaluniqueidrole, "role") + "})<-[:OWNS_ROLE]-(:Application)<-[:IS_APPLICATIONRESPONSIBLE]-(manager:Person) " + 
												"MATCH(cr:CertificationRequest {certificationrequestid: " + queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr") + "}) " + 
												"MERGE (manager)-[:IS_CERTIFIER]->(cr);";
								lstatement.add(statementlist);
							} else if (firstcertifier.equalsIgnoreCase("custom"))
							{
								statementlist = "MATCH (person:Person {globaluniqueid: " + queryParametersRequest.addParameter("uniqueid3", firstcertifierUniqueid, "person") + "}) " +
												"MATCH(cr:CertificationRequest {certificationrequestid: " + queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr") + "}) " + 
												"MERGE (person)-[:IS_CERTIFIER]->(cr);";
								lstatement.add(statementlist);
							}
							
							/// add second certifier
							if ("personresponsible".equalsIgnoreCase(secondcertifier))
							{
								statementlist = "MATCH (person:Person {globaluniqueid: " + queryParametersRequest.addParameter("globaluniqueid4", globaluniqueidperson, "person") + "})<-[:IS_PERSONMANAGER]-(manager:Person) " +
												"MATCH(cr:CertificationRequest {certificationrequestid: " + queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr") + "}) " + 
												"MERGE (manager)-[:IS_CERTIFIER]->(cr);";
								lstatement.add(statementlist);
							} else if ("applicationitresponsible".equalsIgnoreCase(secondcertifier))
							{
								statementlist = "MATCH (role:Role {globaluniqueid: " + queryParametersRequest.addParameter("globaluniqueid4", globaluniqueidrole, "role") + "})<-[:OWNS_ROLE]-(:Application)<-[:IS_APPLICATIONRESPONSIBLE]-(manager:Person) " + 
												"MATCH(cr:CertificationRequest {certificationrequestid: " + queryParametersRequest.addParameter("certificationrequestid3", certificationrequestid, "cr") + "}) " + 
												"MERGE (manager)-[:IS_CERTIFIER]->(cr);";
								lstatement.add(statementlist);
							} else if ("custom".equalsIgnoreCase(secondcertifier))
							{
								statementlist = "MATCH (person:Person {globaluniqueid: " + queryParametersRequest.addParameter("uniqueid4", secondcertifierUniqueid, "person") + "}) " +
												"MATCH(cr:CertificationRequest {certificationrequestid: " + queryParametersRequest.addParameter("certificationrequestid4", certificationrequestid, "cr") + "}) " + 
												"MERGE (person)-[:IS_CERTIFIER]->(cr);";
								lstatement.add(statementlist);
							}
							
							try
							{
								Gadget.log.debug("processRoleAssignment...[lstatement]: " + lstatement);
								Gadget.log.debug("processRoleAssignment...[queryParametersRequest.getQueryParameters()]: " + queryParametersRequest.getQueryParameters());
								// All statements run with one parameter map. A failure is printed
								// and the next certification is still processed.
								Governance.dacconnection.dacsystemdb().db().execute(lstatement, queryParametersRequest.getQueryParameters());
								
							} catch (GraphException e2)
							{
								e2.printStackTrace();
							}							
						}	
					}
				} catch (GraphException | RuleException e1)
				{
					e1.printStackTrace();
				}
			});
		} catch (GraphException e)
		{
			Gadget.log.error("processRoleAssignment...[ERROR]: " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes every request shared by this role and person that is owned by a
	 * PERSON2ROLEASSIGNMENTS certification, whatever its status. DETACH DELETE also removes the
	 * requests' certifier and ownership edges.
	 */
	public void processRoleRemoval(String globaluniqueidperson, String globaluniqueidrole)
	{
		Gadget.log.debug("processRoleRemoval");		
		
		QueryParameters queryParameters = new QueryParameters();		
		String statement = "MATCH(role:Role{globaluniqueid: " + queryParameters.addParameter("globaluniqueidrole",  globaluniqueidrole, "role") + "})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)" +
						   "<-[:HAS_CERTIFICATIONREQUEST]-(person:Person {globaluniqueid: " + queryParameters.addParameter("globaluniqueidperson", globaluniqueidperson, "person") + "}) \r\n" +
						   "MATCH(cr)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {type: 'PERSON2ROLEASSIGNMENTS'}) \r\n" +
						   "DETACH DELETE cr";
		
		try
		{
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());			
		} catch (GraphException e)
		{
			e.printStackTrace();
		}		
	}

	/**
	 * The affected pairs are computed once, before the loop, and reused for every running
	 * PERSON2EXCESSIVERIGHTS certification. Each certification's id, role-model id and filters,
	 * together with the pairs, go to DataHelper, and its result and the config row are passed on
	 * for request processing. affectedObjects may be null, for an unknown event name or a failed
	 * query, and is passed on as is.
	 */
	public static void handleExcessiveRightsEvent(String sourceglobaluniqueid, String targetglobaluniqueid, String eventname)
	{
		XML affectedObjects = getAffectedObjects(eventname, sourceglobaluniqueid, targetglobaluniqueid);

		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH(c:Certification) WHERE (c.type = 'PERSON2EXCESSIVERIGHTS') and date(c.startdate) <= date() and c.status = 'running' " + 
						   "AND (c.timeperioddate IS NULL OR date(c.timeperioddate) > date()) \r\n" + 
						   "RETURN c.certificationid as certificationid, c.type as certificationtype, c.filter1 as filter1, c.filter2 as filter2, c.firstcertifier as firstcertifier, " + 
						   "c.secondcertifier as secondcertifier, c.firstcertifieruniqueid as firstcertifieruniqueid, c.secondcertifieruniqueid as secondcertifieruniqueid, " +
						   "c.firstcertificationperiod as firstcertificationperiod, c.rolemodelid as rolemodelid";
		try
		{
			XML configs = Governance.dacconnection.dacsystemdb().db().getXML(statement, "configs", "config", queryParameters.getQueryParameters());
			configs.getElementStream().forEach(p -> {
				XML test = new XML(p);
				String certificationid = test.getValue("certificationid");
				String rolemodelid = test.getValue("rolemodelid");
				String filter1 = test.getValue("filter1");
				String filter2 = test.getValue("filter2");
				
                XML excessiveRightsData = DataHelper.getPersonSecurityObjectExcessiveRightsStatus(affectedObjects, certificationid, rolemodelid, filter1, filter2);
                DataHelper.processCertificationRequestsForExcessiveRights(excessiveRightsData, test);
			});
		} catch (GraphException e)
		{
			Gadget.log.error("applyAccountCertificationFilter...[ERROR]: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the pair query by relation name. Source and target are read as person and role, role
	 * and permission, or parent and child role. Any other name returns null.
	 */
	public static XML getAffectedObjects(String eventname, String sourceglobaluniqueid, String targetglobaluniqueid)
	{
		if (eventname.equals("HAS_ROLE"))
		{
			return getAffectedPersonSecurityObjectsByPersonRoleChange(sourceglobaluniqueid, targetglobaluniqueid);
		} else if (eventname.equals("CONTAINS_PERMISSION"))
		{
			return getAffectedPersonSecurityObjectsByRolePermissionChange(sourceglobaluniqueid, targetglobaluniqueid);
		} else if (eventname.equals("CONTAINS_ROLE"))
		{
			return getAffectedPersonSecurityObjectsByRoleRoleChange(sourceglobaluniqueid, targetglobaluniqueid);
		}
		
		return null;
	}

	/**
	 * Returns the given person paired with every security object the role grants, directly or
	 * through any depth of contained roles. For example, role R grants P1 and contains S, which
	 * grants P1 and P2; the rows are (person,P1) and (person,P2). The person does not need to hold
	 * the role in the graph, so a deletion event still yields pairs.
	 */
	public static XML getAffectedPersonSecurityObjectsByPersonRoleChange(String personglobaluniqueid, String roleglobaluniqueid)
	{
		QueryParameters queryParameters = new QueryParameters();

		String statement = "MATCH (person:Person {globaluniqueid:" + queryParameters.addParameter("personglobaluniqueid", personglobaluniqueid, "person") + "})\r\n" +
						"MATCH (r:Role {globaluniqueid:" + queryParameters.addParameter("roleglobaluniqueid", roleglobaluniqueid, "r") + "})\r\n" +
						"OPTIONAL MATCH (r)-[:CONTAINS_PERMISSION]->(so:SecurityObject)\r\n" +
						"OPTIONAL MATCH (r)-[:CONTAINS_ROLE*]->(rsub:Role)\r\n" +
						"OPTIONAL MATCH (rsub)-[:CONTAINS_PERMISSION]->(so2:SecurityObject)\r\n" +
						"WITH person, collect(so) + collect(so2) AS sos UNWIND sos AS so WITH DISTINCT person, so\r\n" +
						"WHERE so IS NOT NULL\r\n" +
						"RETURN\r\n" +
						"person.globaluniqueid AS personglobaluniqueid,\r\n" +
						"so.globaluniqueid AS permissionglobaluniqueid";
		try
		{
			return Governance.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object", queryParameters.getQueryParameters());
		} catch (GraphException e)
		{
			Gadget.log.error("getAffectedPersonSecurityObjectsByPersonRoleChange...[ERROR]: " + e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Pairs the one permission with every person who holds the role or any role that contains it
	 * at any depth. The *0.. range includes the role itself. The CONTAINS_PERMISSION link need not
	 * exist, so deletions are covered as well.
	 */
	public static XML getAffectedPersonSecurityObjectsByRolePermissionChange(String roleglobaluniqueid, String permissionglobaluniqueid)
	{
		QueryParameters queryParameters = new QueryParameters();

		String statement = "MATCH (r:Role {globaluniqueid:" + queryParameters.addParameter("roleglobaluniqueid", roleglobaluniqueid, "r") + "})\r\n" +
						"MATCH (so:SecurityObject {globaluniqueid:" + queryParameters.addParameter("permissionglobaluniqueid", permissionglobaluniqueid, "so") + "})\r\n" +
						"MATCH (affectedRole:Role)-[:CONTAINS_ROLE*0..]->(r)\r\n" +
						"MATCH (person:Person)-[:HAS_ROLE]->(affectedRole)\r\n" +
						"RETURN DISTINCT\r\n" +
						"person.globaluniqueid AS personglobaluniqueid,\r\n" +
						"so.globaluniqueid AS permissionglobaluniqueid";
		try
		{
			return Governance.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object", queryParameters.getQueryParameters());
		} catch (GraphException e)
		{
			Gadget.log.error("getAffectedPersonSecurityObjectsByRolePermissionChange...[ERROR]: " + e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Every person holding the parent or any role above it is paired with every security object of
	 * the child and of the child's nested roles. The parent-child link itself is not required by
	 * the query.
	 */
	public static XML getAffectedPersonSecurityObjectsByRoleRoleChange(String parentglobaluniqueid, String childglobaluniqueid)
	{
		QueryParameters queryParameters = new QueryParameters();

		String statement = "MATCH (parent:Role {globaluniqueid:" + queryParameters.addParameter("parentglobaluniqueid", parentglobaluniqueid, "parent") + "})\r\n" +
						"MATCH (child:Role {globaluniqueid:" + queryParameters.addParameter("childglobaluniqueid", childglobaluniqueid, "child") + "})\r\n" +
						"MATCH (affectedRole:Role)-[:CONTAINS_ROLE*0..]->(parent)\r\n" +
						"MATCH (person:Person)-[:HAS_ROLE]->(affectedRole)\r\n" +
						"OPTIONAL MATCH (child)-[:CONTAINS_PERMISSION]->(so:SecurityObject)\r\n" +
						"OPTIONAL MATCH (child)-[:CONTAINS_ROLE*]->(sub:Role)\r\n" +
						"OPTIONAL MATCH (sub)-[:CONTAINS_PERMISSION]->(so2:SecurityObject)\r\n" +
						"WITH person, collect(so) + collect(so2) AS sos UNWIND sos AS so WITH DISTINCT person, so\r\n" +
						"WHERE so IS NOT NULL\r\n" +
						"RETURN DISTINCT\r\n" +
						"person.globaluniqueid AS personglobaluniqueid,\r\n" +
						"so.globaluniqueid AS permissionglobaluniqueid";
		try
		{
			return Governance.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object", queryParameters.getQueryParameters());
		} catch (GraphException e)
		{
			Gadget.log.error("getAffectedPersonSecurityObjectsByRoleRoleChange...[ERROR]: " + e);
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Adds a period written as a number plus unit, "<n>M", "<n>W" or "<n>D", to a yyyy-MM-dd date.
	 * For example, "2W" adds 14 days. A missing or empty input returns null, and so does an
	 * unparseable date. A text without M, W or D throws IllegalArgumentException.
	 */
	public static String addTimeToDate(String date, String toadd)
    {		
		if (date == null || date.isEmpty() || toadd == null || toadd.isEmpty())
			return null;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    try
	    {
	        Date utilDate = sdf.parse(date);
	        Calendar cal = Calendar.getInstance(); 
			cal.setTime(utilDate);
			// Units are checked in the order M, W, D by containment, so the first unit letter
			// found in that order decides. Calendar.add clamps the day, so the 31st plus "1M"
			// lands on the last day of a shorter next month.
			if (toadd.contains("M"))
			{
				// Every M is removed before parsing, so "12M" adds 12 months. A sign is accepted,
				// so "-1M" goes back one month. A non-numeric remainder throws
				// NumberFormatException, which is not caught here.
				cal.add(Calendar.MONTH, Integer.parseInt(toadd.replace("M", "")));
			}
			else if (toadd.contains("W"))
			{
				cal.add(Calendar.WEEK_OF_YEAR, Integer.parseInt(toadd.replace("W", "")));
			}
			else if (toadd.contains("D"))
			{
				cal.add(Calendar.DATE, Integer.parseInt(toadd.replace("D", "")));
			}
			else throw new IllegalArgumentException("Invalid format: " + toadd);
	        Date updatedDate = cal.getTime();	        
	        String formattedDate = sdf.format(updatedDate);
	        return formattedDate;

	     } catch (ParseException e)
	     {
	        e.printStackTrace();
	        return null;
	     }	
	}
}

/*
 * Keeps certification requests in the graph database in step with changes to Account nodes and
 * their relations, driven by change events that arrive through a Kafka consumer task. execute
 * sorts each event by entity type, labels and relation name, and hands the account or person ids
 * to one handler per case. The handlers re-check which running certifications an account falls
 * under and create or delete certification requests, reopen continuous ones, add or remove
 * certifier links, or delegate excessive-rights checks to DataHelper. Every statement runs through
 * Governance.dacconnection.dacsystemdb().db(), with values bound through a QueryParameters built
 * fresh for that statement. Graph errors are logged or printed inside each handler rather than
 * passed back to execute.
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
 * Consumer task whose only entry point is execute; the other public methods are the handlers it
 * dispatches to, and all of them work only on the graph database, not on any instance state.
 */
public class AccountConsumerTask extends KafkaConsumerTask {

	/**
	 * Accepts the raw consumed object and ignores anything that is not exactly an
	 * EventCollectionDTO. The check compares getClass().getName() rather than using instanceof, so
	 * a subclass of EventCollectionDTO would also be dropped. Each event in every set of the
	 * collection is then tested against three independent conditions, so one event can trigger
	 * more than one handler.
	 */
	public void execute(Object events) {

		if(events == null || !events.getClass()
				.getName()
				.equalsIgnoreCase("de.melvinia.plugin.daccordevent.EventCollectionDTO")) {
			// Null and foreign payloads end processing silently, without logging.
			return;
		}
		// The cast cannot fail here because the class name was matched just above.
		EventCollectionDTO ecEvents = (EventCollectionDTO) events;

		// The map key is not used for dispatch; every set of events is processed the same way,
		// whatever stream or key it came under.
		for (Map.Entry<String, Set<EventDTO>> eventMap : ecEvents.getEventMap()
				.entrySet()) {

			for (EventDTO event : eventMap.getValue()) {
				// Node events on an Account, except deletions, re-evaluate the account. The other
				// two conditions require RELATION, so a node event reaches only this block.
				if(event.getEntityType() == EventDTO.EntityType.NODE && event.getType() != EventDTO.EventType.DELETE_NODE
						&& event.getSourcenodeLabels().contains("Account")) {
					// The debug lines only trace the event; they have no effect on the outcome.
					Gadget.log.debug("AccountConsumerTask()...received event: ######################################");
					Gadget.log.debug("AccountConsumerTask()...stream: " + ecEvents.getStreamname());
					Gadget.log.debug("AccountConsumerTask()...type: " + String.valueOf(event.getType()));
					Gadget.log.debug("AccountConsumerTask()...labels: " + String.valueOf(event.getLabels()));
					Gadget.log.debug("AccountConsumerTask()...datetime: " + String.valueOf(event.getDatetime()));
					Gadget.log.debug("AccountConsumerTask()...eventuniqueid: " + event.getEventUniqueid());
					Gadget.log.debug("AccountConsumerTask()...sourcenodeuniqueid: " + event.getSourcenodeUniqueid());
					Gadget.log.debug("AccountConsumerTask()...sourcenodename: " + event.getSourcenodeName());

					// Runs before the reopen step. Requests created here start with status 'open',
					// and requests deleted here no longer exist, so the reopen step only changes
					// older requests that were already 'certified' or 'declined'.
					applyAccountCertificationFilter(event.getSourcenodeUniqueid());
					reopenContinuousCertificationRequests(event.getSourcenodeUniqueid());
				}
				// Relation events that start at an Account. A relation whose source and target are
				// both Accounts passes this test and the next one.
				if(event.getEntityType() == EventDTO.EntityType.RELATION
						&& event.getSourcenodeLabels().contains("Account")) {
					Gadget.log.debug("AccountConsumerTask()...received event: ######################################");
					Gadget.log.debug("AccountConsumerTask()...stream: " + ecEvents.getStreamname());
					Gadget.log.debug("AccountConsumerTask()...type: " + String.valueOf(event.getType()));
					Gadget.log.debug("AccountConsumerTask()...labels: " + String.valueOf(event.getLabels()));
					Gadget.log.debug("AccountConsumerTask()...datetime: " + String.valueOf(event.getDatetime()));
					Gadget.log.debug("AccountConsumerTask()...eventuniqueid: " + event.getEventUniqueid());

					Gadget.log.debug("AccountConsumerTask()...eventname: " + event.getEventName());
					Gadget.log.debug("AccountConsumerTask()...sourcenodeuniqueid: " + event.getSourcenodeUniqueid());
					Gadget.log.debug("AccountConsumerTask()...sourcenodename: " + event.getSourcenodeName());
					Gadget.log.debug("AccountConsumerTask()...targetnodeuniqueid: " + event.getTargetnodeUniqueid());
					Gadget.log.debug("AccountConsumerTask()...targetnodename: " + event.getTargetnodeName());

					// Only the removal of an account's HAS_CERTIFICATIONREQUEST relation is acted
					// on. The target uniqueid, which is the request end of the relation, is passed
					// to DataHelper.
					if(event.getEventName().equals("HAS_CERTIFICATIONREQUEST")
							&& event.getType() == EventDTO.EventType.DELETE_RELATION) {
						DataHelper.removeCertificationRequest(event.getTargetnodeUniqueid());
					}
				}
				// Relation events that end at an Account. Here the source is the person side and
				// the target is the account.
				if(event.getEntityType() == EventDTO.EntityType.RELATION
						&& event.getTargetnodeLabels().contains("Account")) {
					Gadget.log.debug("AccountConsumerTask()...received event: ######################################");
					Gadget.log.debug("AccountConsumerTask()...stream: " + ecEvents.getStreamname());
					Gadget.log.debug("AccountConsumerTask()...type: " + String.valueOf(event.getType()));
					Gadget.log.debug("AccountConsumerTask()...labels: " + String.valueOf(event.getLabels()));
					Gadget.log.debug("AccountConsumerTask()...datetime: " + String.valueOf(event.getDatetime()));
					Gadget.log.debug("AccountConsumerTask()...eventuniqueid: " + event.getEventUniqueid());

					Gadget.log.debug("AccountConsumerTask()...eventname: " + event.getEventName());
					Gadget.log.debug("AccountConsumerTask()...sourcenodeuniqueid: " + event.getSourcenodeUniqueid());
					Gadget.log.debug("AccountConsumerTask()...sourcenodename: " + event.getSourcenodeName());
					Gadget.log.debug("AccountConsumerTask()...targetnodeuniqueid: " + event.getTargetnodeUniqueid());
					Gadget.log.debug("AccountConsumerTask()...targetnodename: " + event.getTargetnodeName());

					// HAS_SECURITYPRINCIPAL is handled for every event type, so both creation and
					// deletion trigger the excessive-rights check. The source id is passed as the
					// person and the target id as the account.
					if(event.getEventName().equals("HAS_SECURITYPRINCIPAL")) {
						handleExcessiveRightsEvent(event.getSourcenodeUniqueid(),
								event.getTargetnodeUniqueid());
					} else if(event.getEventName().equals("IS_ACCOUNTRESPONSIBLE")
							&& event.getType() == EventDTO.EventType.DELETE_RELATION) {
						// Unassigning an account responsible removes that person's certifier links
						// on the account's requests.
						removeCertifierOnUnassignment(event.getSourcenodeUniqueid(),
								event.getTargetnodeUniqueid());
					} else if(event.getEventName().equals("IS_ACCOUNTRESPONSIBLE")
							&& event.getType() == EventDTO.EventType.CREATE_RELATION) {
						// Assigning an account responsible adds that person as certifier on the
						// account's qualifying requests. Other relation names and types fall
						// through with no action.
						addCertifierOnAssignment(event.getSourcenodeUniqueid(),
								event.getTargetnodeUniqueid());
					}
				}
			}
		}
	}

	/**
	 * Loads every running account-type certification and re-evaluates the given account against
	 * each one. ACCOUNT2PERMISSIONASSIGNMENTS rows go to the per-permission check, and all other
	 * rows go to testForAccount.
	 */
	public void applyAccountCertificationFilter(String globaluniqueid) {
		QueryParameters queryParameters = new QueryParameters();
		// date() is the database's current date. A certification that starts today counts as
		// running, and one whose timeperioddate is today is already excluded. The statement takes
		// no parameters, so queryParameters stays empty.
		String statement = "MATCH(c:Certification) WHERE (c.type = 'ACCOUNTS' OR c.type = 'ACCOUNT2PERMISSIONASSIGNMENTS') "
				+ "and date(c.startdate) <= date() and c.status = 'running' "
				+ "AND (c.timeperioddate IS NULL OR date(c.timeperioddate) > date()) \r\n"
				+ "RETURN c.certificationid as certificationid, c.type as certificationtype, c.filter1 as filter1, "
				+ "c.filter2 as filter2, c.firstcertifier as firstcertifier, c.secondcertifier as secondcertifier, "
				+ "c.firstcertifieruniqueid as firstcertifieruniqueid, c.secondcertifieruniqueid as secondcertifieruniqueid, "
				+ "c.firstcertificationperiod as firstcertificationperiod";
		try {
			// getXML wraps the result rows in a "configs" root, one "config" element per row, with
			// the RETURN aliases as child values.
			XML configs = Governance.dacconnection.dacsystemdb()
					.db()
					.getXML(statement,
							"configs",
							"config",
							queryParameters.getQueryParameters());
			// Each certification is handled independently, so the account can gain or lose
			// requests in several certifications from one event.
			configs.getElementStream().forEach(p -> {
				XML test = new XML(p);
				String certificationtype = test.getValue("certificationtype");
				// The query only returns the two types, so the else branch in effect receives the
				// ACCOUNTS certifications.
				if(certificationtype != null
						&& certificationtype.equals("ACCOUNT2PERMISSIONASSIGNMENTS")) {
					testForAccount2Permissionassignments(globaluniqueid, test);
				} else {
					testForAccount(globaluniqueid, test);
				}
			});
		} catch(GraphException e) {
			// If the certification query fails, no certification is evaluated for this event.
			Gadget.log.error("applyAccountCertificationFilter...[ERROR]: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Settles the account's requests for one ACCOUNTS certification from two facts: whether the
	 * account passes filter1 (matchesFilter) and whether this certification already owns a request
	 * for it (hasRequest). If it matches and has no request, one request is created together with
	 * its certifier links. If it has a request but no longer matches, the request is deleted. In
	 * the other two cases nothing is changed.
	 */
	public void testForAccount(String globaluniqueid, XML xml) {
		String certificationid = xml.getValue("certificationid");
		String certificationtype = xml.getValue("certificationtype");
		String filter1 = xml.getValue("filter1");
		String firstcertifier = xml.getValue("firstcertifier");
		// secondcertifier defaults to an empty string, so a certification without a second
		// certifier simply matches none of the second-certifier branches below.
		String secondcertifier = Objects.toString(xml.getValue("secondcertifier"), "");
		String firstcertifierUniqueid = xml.getValue("firstcertifieruniqueid");
		String secondcertifierUniqueid = xml.getValue("secondcertifieruniqueid");
		String firstcertificationperiod = xml.getValue("firstcertificationperiod");

		Gadget.log.debug("testForAccount...[certificationid]: " + certificationid);
		Gadget.log.debug("testForAccount...[filter1]: " + filter1);
		Gadget.log.debug("testForAccount...[firstcertifier]: " + firstcertifier);
		Gadget.log.debug("testForAccount...[secondcertifier]: " + secondcertifier);
		Gadget.log.debug("testForAccount...[firstcertifierUniqueid]: " + firstcertifierUniqueid);
		Gadget.log.debug("testForAccount...[secondcertifierUniqueid]: " + secondcertifierUniqueid);
		Gadget.log.debug("testForAccount...[firstcertificationperiod]: " + firstcertificationperiod);

		// Today is formatted in the JVM's default time zone as yyyy-MM-dd, then the first
		// certification period is added. For example, a period of "2W" gives the date fourteen
		// days from today. A missing period yields null.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String today = sdf.format(Calendar.getInstance()
				.getTime());
		String firstcertificationdate = addTimeToDate(today, firstcertificationperiod);
		boolean matchesFilter = false;
		boolean hasRequest = false;
		try {
			QueryParameters queryParametersfilter = new QueryParameters();
			String whereCondition = "";

			// A blank filter leaves no WHERE clause, so any existing account with this id matches.
			// Otherwise RuleEngine translates the rule into a Cypher condition on the variable
			// "account".
			if(filter1 != null && !filter1.isBlank()) {
				RuleEngine engine = new RuleEngine(filter1);
				whereCondition = "WHERE "
						+ engine.getCypherStatementFilter("account")
						+ "\r\n";
			}
			// The WHERE sits directly after the first MATCH, so it decides whether the account row
			// exists at all. The OPTIONAL MATCHes then keep that row even when no responsible
			// persons are found. collect skips nulls, so the id lists may be empty. Grouping on
			// the account id gives at most one row.
			String statementfilter = "MATCH(account:Account{globaluniqueid:"
					+ queryParametersfilter.addParameter("globaluniqueid", globaluniqueid, "account")
					+ "}) \r\n" + whereCondition
					+ "OPTIONAL MATCH(account)<-[:IS_ACCOUNTRESPONSIBLE]-(acc_m:Person) \r\n"
					+ "OPTIONAL MATCH(account)<-[:OWNS_ACCOUNT]-(:Application)<-[:IS_APPLICATIONRESPONSIBLE]-(app_m:Person) \r\n"
					+ "RETURN DISTINCT account.globaluniqueid as globaluniqueid, collect(acc_m.globaluniqueid) as accountmanagerglobaluniqueid, collect(app_m.globaluniqueid) as applicationresponsibleglobaluniqueid";

			XML accounts = Governance.dacconnection.dacsystemdb()
					.db()
					.getXML(statementfilter,
							"accounts",
							"account",
							queryParametersfilter.getQueryParameters());

			// Zero rows means that either no such account exists or it fails the filter.
			long countFilter = accounts == null ? 0 : accounts.countNodesByXpath("//account");
			if(countFilter > 0) {
				matchesFilter = true;
			}

			QueryParameters queryParametersrelation = new QueryParameters();

			// Looks for a request that links this account to this particular certification.
			// Requests belonging to other certifications are not counted.
			String statementrelation = "MATCH(account:Account{globaluniqueid:"
					+ queryParametersrelation.addParameter("globaluniqueid",
							globaluniqueid,
							"account")
					+ "})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid:"
					+ queryParametersrelation.addParameter("certificationid", certificationid, "c")
					+ "}) \r\n" + "RETURN cr";

			long countRelation = Governance.dacconnection.dacsystemdb()
					.db()
					.getCount(statementrelation, queryParametersrelation.getQueryParameters());

			if(countRelation > 0) {
				hasRequest = true;
			}
			// The create branch. Together with the delete branch below, this covers the four
			// cases: match with no request creates; no match with a request deletes; match with a
			// request, or no match and no request, changes nothing.
			if(matchesFilter && !hasRequest) {
				Gadget.log.debug("add missing certificationrequests for the Account");
				// Reads the collected responsible-person ids from the single account row. Both
				// lists are read even if the certifier rules below use neither.
				List<XML> accountmanageruniqueidList = accounts
						.findNodesByXPath("account/accountmanagerglobaluniqueids/accountmanagerglobaluniqueid");
				List<XML> applicationresponsibleuniqueidList = accounts
						.findNodesByXPath("account/applicationresponsibleglobaluniqueids/applicationresponsibleglobaluniqueid");

				// A fresh UUID identifies the new request. Every later statement in the batch
				// finds the request node again by this id.
				String certificationrequestid = UUID.randomUUID()
						.toString();
				Gadget.log.debug("testForAccount...[certificationrequestid]: "
						+ certificationrequestid);
				QueryParameters queryParametersRequest = new QueryParameters();
				// All statements are sent in one execute call and share one parameter map. The
				// numbered suffixes keep most keys apart; where a key such as
				// certificationrequestid3 is added more than once, it always carries the same
				// request id.
				List<String> lstatement = new ArrayList<>();
				String statementlist = "";
				// The new request starts with status 'open' and stores the certification type and
				// the computed due date.
				statementlist = "CREATE (c:CertificationRequest { "
						+ "certificationrequestid : "
						+ queryParametersRequest.addParameter("certificationrequestid",
								certificationrequestid,
								"c")
						+ ", status : "
						+ queryParametersRequest.addParameter("status", "open", "c")
						+ ", certificationtype : "
						+ queryParametersRequest.addParameter("certificationtype",
								certificationtype,
								"c")
						+ ", timeperioddate : "
						+ queryParametersRequest.addParameter("firstcertificationdate",
								firstcertificationdate,
								"c")
						+ " });";
				lstatement.add(statementlist);

				// MERGE ties the request to its owning certification; because it runs again only
				// for a freshly created request node, this yields one OWNS_CERTIFICATIONREQUEST
				// link.
				statementlist = "MATCH (c:Certification {certificationid: "
						+ queryParametersRequest.addParameter("certificationid2", certificationid, "c")
						+ "}) " + "MATCH(cr:CertificationRequest {certificationrequestid: "
						+ queryParametersRequest.addParameter("certificationrequestid2",
								certificationrequestid,
								"cr")
						+ "}) " + "MERGE (c)-[:OWNS_CERTIFICATIONREQUEST]->(cr);";
				lstatement.add(statementlist);

				// Links the account to the request, so that later hasRequest checks find it.
				statementlist = "MATCH (account:Account {globaluniqueid: "
						+ queryParametersRequest.addParameter("globaluniqueid2", globaluniqueid, "account")
						+ "}) " + "MATCH(cr:CertificationRequest {certificationrequestid: "
						+ queryParametersRequest.addParameter("certificationrequestid3",
								certificationrequestid,
								"cr")
						+ "}) " + "MERGE (account)-[:HAS_CERTIFICATIONREQUEST]->(cr);";
				lstatement.add(statementlist);

				// The first certifier rule picks who certifies. "accountresponsible" uses the
				// account's responsible persons, "applicationitresponsible" uses the responsible
				// persons of the applications owning the account, and "custom" uses the stored
				// firstcertifieruniqueid. Any other value adds no first certifier.
				if(firstcertifier.equalsIgnoreCase("accountresponsible")) {
					// Builds a Cypher list literal from the ids, so ids a and b give ['a','b']. An
					// empty id list gives [], the MATCH then finds no person, and no certifier
					// link is created.
					String managerarray = "[";
					for(XML xmlId : accountmanageruniqueidList) {
						String id = xmlId.getText();
						managerarray = managerarray
								+ (managerarray.equals("[") ? "'" + id + "'" : ",'" + id + "'");
					}
					managerarray = managerarray + "]";
					statementlist = "MATCH (person:Person) WHERE person.globaluniqueid IN "
							+ managerarray + " "
							+ "MATCH(cr:CertificationRequest {certificationrequestid: "
							+ queryParametersRequest.addParameter("certificationrequestid3",
									certificationrequestid,
									"cr")
							+ "}) " + "CREATE (person)-[:IS_CERTIFIER]->(cr);";
					lstatement.add(statementlist);

				} else if(firstcertifier.equalsIgnoreCase("applicationitresponsible")) {
					// Same list building as for account managers, here over the ids of the
					// application responsibles.
					String responsiblearray = "[";
					for(XML xmlId : applicationresponsibleuniqueidList) {
						String id = xmlId.getText();
						responsiblearray = responsiblearray
								+ (responsiblearray.equals("[") ? "'" + id + "'" : ",'" + id + "'");
					}
					responsiblearray = responsiblearray + "]";
					statementlist = "MATCH (person:Person) WHERE person.globaluniqueid IN "
							+ responsiblearray + " "
							+ "MATCH(cr:CertificationRequest {certificationrequestid: "
							+ queryParametersRequest.addParameter("certificationrequestid3",
									certificationrequestid,
									"cr")
							+ "}) " + "CREATE (person)-[:IS_CERTIFIER]->(cr);";
					lstatement.add(statementlist);

				} else if(firstcertifier.equalsIgnoreCase("custom")) {
					// The custom certifier is looked up by the single stored uniqueid. If no
					// Person has that id, the statement matches nothing and creates no link.
					statementlist = "MATCH (person:Person {globaluniqueid: "
							+ queryParametersRequest.addParameter("uniqueid3",
									firstcertifierUniqueid,
									"person")
							+ "}) " + "MATCH(cr:CertificationRequest {certificationrequestid: "
							+ queryParametersRequest.addParameter("certificationrequestid3",
									certificationrequestid,
									"cr")
							+ "}) " + "CREATE (person)-[:IS_CERTIFIER]->(cr);";
					lstatement.add(statementlist);
				}

				// The second certifier rule is evaluated independently of the first, so a request
				// can receive certifier links from both rules. The "permissionresponsible" option
				// does not exist for plain account certifications.
				if(secondcertifier.equalsIgnoreCase("accountresponsible")) {
					String managerarray = "[";
					for(XML xmlId : accountmanageruniqueidList) {
						String id = xmlId.getText();
						managerarray = managerarray
								+ (managerarray.equals("[") ? "'" + id + "'" : ",'" + id + "'");
					}
					managerarray = managerarray + "]";
					statementlist = "MATCH (person:Person) WHERE person.globaluniqueid IN "
							+ managerarray + " "
							+ "MATCH(cr:CertificationRequest {certificationrequestid: "
							+ queryParametersRequest.addParameter("certificationrequestid3",
									certificationrequestid,
									"cr")
							+ "}) " + "CREATE (person)-[:IS_CERTIFIER]->(cr);";
					lstatement.add(statementlist);
				} else if(secondcertifier.equalsIgnoreCase("applicationitresponsible")) {
					String responsiblearray = "[";
					for(XML xmlId : applicationresponsibleuniqueidList) {
						String id = xmlId.getText();
						responsiblearray = responsiblearray
								+ (responsiblearray.equals("[") ? "'" + id + "'" : ",'" + id + "'");
					}
					responsiblearray = responsiblearray + "]";
					statementlist = "MATCH (person:Person) WHERE person.globaluniqueid IN "
							+ responsiblearray + " "
							+ "MATCH(cr:CertificationRequest {certificationrequestid: "
							+ queryParametersRequest.addParameter("certificationrequestid3",
									certificationrequestid,
									"cr")
							+ "}) " + "CREATE (person)-[:IS_CERTIFIER]->(cr);";
					lstatement.add(statementlist);
				} else if(secondcertifier.equalsIgnoreCase("custom")) {
					// The second custom certifier uses its own keys, uniqueid4 and
					// certificationrequestid4, so it does not collide with the first custom
					// certifier's uniqueid3.
					statementlist = "MATCH (person:Person {globaluniqueid: "
							+ queryParametersRequest.addParameter("uniqueid4",
									secondcertifierUniqueid,
									"person")
							+ "}) " + "MATCH(cr:CertificationRequest {certificationrequestid: "
							+ queryParametersRequest.addParameter("certificationrequestid4",
									certificationrequestid,
									"cr")
							+ "}) " + "CREATE (person)-[:IS_CERTIFIER]->(cr);";
					lstatement.add(statementlist);
				}

				// A failing batch is printed and dropped; the method does not retry or roll back
				// anything on its own.
				try {
					Gadget.log.debug("testForAccount...[lstatement]: " + lstatement);
					Gadget.log.debug("testForAccount...[queryParametersRequest.getQueryParameters()]: "
							+ queryParametersRequest.getQueryParameters());
					Governance.dacconnection.dacsystemdb()
							.db()
							.execute(lstatement, queryParametersRequest.getQueryParameters());

				} catch(GraphException e) {
					e.printStackTrace();
				}
			} else if(!matchesFilter && hasRequest) {
				// The delete branch: the account no longer passes filter1 but still holds a
				// request from this certification.
				Gadget.log.debug("remove the certificationrequests for the Account");
				QueryParameters queryParametersDelete = new QueryParameters();

				// DETACH DELETE removes every matching request of this certification on the
				// account, together with all of its relations, including certifier, account and
				// certification links.
				String statementDelete = "MATCH(acc:Account{globaluniqueid:"
						+ queryParametersDelete.addParameter("globaluniqueid",
								globaluniqueid,
								"acc")
						+ "})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid:"
						+ queryParametersDelete.addParameter("certificationid", certificationid, "c")
						+ "}) \r\n" + "DETACH DELETE cr";
				Governance.dacconnection.dacsystemdb()
						.db()
						.execute(statementDelete, queryParametersDelete.getQueryParameters());
			}

		} catch(GraphException | RuleException e) {
			// Filter translation and graph errors both end the evaluation for this certification
			// only; the caller's loop continues with the next certification.
			e.printStackTrace();
		}
	}

	/**
	 * Same decision as testForAccount, but the filter matches account-to-permission pairs, with
	 * filter1 on the account and filter2 on the SecurityObject. When the account matches and has
	 * no request yet, one request is created per matching permission, each linked to the
	 * certification, the permission and the account. hasRequest is checked per account and
	 * certification, not per permission, so once any request exists this method adds no further
	 * ones.
	 */
	public void testForAccount2Permissionassignments(String globaluniqueid, XML xml) {
		String certificationid = xml.getValue("certificationid");
		String certificationtype = xml.getValue("certificationtype");
		String filter1 = xml.getValue("filter1");
		String filter2 = xml.getValue("filter2");
		String firstcertifier = xml.getValue("firstcertifier");
		String secondcertifier = Objects.toString(xml.getValue("secondcertifier"), "");
		String firstcertifierUniqueid = xml.getValue("firstcertifieruniqueid");
		String secondcertifierUniqueid = xml.getValue("secondcertifieruniqueid");
		String firstcertificationperiod = xml.getValue("firstcertificationperiod");

		Gadget.log.debug("testForAccount2Permissionassignments...[certificationid]: "
				+ certificationid);
		Gadget.log.debug("testForAccount2Permissionassignments...[filter1]: " + filter1);
		Gadget.log.debug("testForAccount2Permissionassignments...[filter2]: " + filter2);
		Gadget.log.debug("testForAccount2Permissionassignments...[firstcertifier]: "
				+ firstcertifier);
		Gadget.log.debug("testForAccount2Permissionassignments...[secondcertifier]: "
				+ secondcertifier);
		Gadget.log.debug("testForAccount2Permissionassignments...[firstcertifierUniqueid]: "
				+ firstcertifierUniqueid);
		Gadget.log.debug("testForAccount2Permissionassignments...[secondcertifierUniqueid]: "
				+ secondcertifierUniqueid);
		Gadget.log.debug("testForAccount2Permissionassignments...[firstcertificationperiod]: "
				+ firstcertificationperiod);

		// Same due-date calculation as in testForAccount: today in yyyy-MM-dd plus
		// firstcertificationperiod, or null when no period is stored.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String today = sdf.format(Calendar.getInstance()
				.getTime());
		String firstcertificationdate = addTimeToDate(today, firstcertificationperiod);
		boolean matchesFilter = false;
		boolean hasRequest = false;
		try {
			QueryParameters queryParametersfilter = new QueryParameters();
			String whereCondition = "";
			// Filters are combined with AND. Both present gives "WHERE <account rule> AND
			// <permission rule>", and only filter2 gives "WHERE <permission rule>". Here the test
			// is isEmpty, so a blank but non-empty filter is still passed to RuleEngine.
			if(filter1 != null && !filter1.isEmpty()) {
				RuleEngine engine = new RuleEngine(filter1);
				whereCondition = "WHERE " + engine.getCypherStatementFilter("account");
			}
			if(filter2 != null && !filter2.isEmpty()) {
				RuleEngine engine = new RuleEngine(filter2);
				whereCondition = whereCondition
						+ (whereCondition.equals("") ? "WHERE " : " AND ");
				whereCondition = whereCondition + engine.getCypherStatementFilter("permission");
			}
			// The MATCH requires a HAS_PERMISSION edge, so an account with no permissions never
			// matches. Grouping on the account and permission ids yields one row per permission,
			// each with its own collected responsible lists.
			String statementfilter = "MATCH(permission:SecurityObject)<-[:HAS_PERMISSION]-(account:Account {globaluniqueid:"
					+ queryParametersfilter.addParameter("globaluniqueid", globaluniqueid, "account")
					+ "}) " + whereCondition + "\r\n"
					+ "OPTIONAL MATCH(account)<-[:IS_ACCOUNTRESPONSIBLE]-(acc_m:Person) \r\n"
					+ "OPTIONAL MATCH(permission)<-[:IS_SECURITYOBJECTRESPONSIBLE]-(so_m:Person) \r\n"
					+ "OPTIONAL MATCH(permission)<-[:OWNS_SECURITYOBJECT]-(:Application)<-[:IS_APPLICATIONRESPONSIBLE]-(app_m:Person) \r\n"
					+ "RETURN DISTINCT account.globaluniqueid as globaluniqueid, permission.globaluniqueid as permissionglobaluniqueid, "
					+ "collect(acc_m.globaluniqueid) as accountmanagerglobaluniqueid, "
					+ "collect(so_m.globaluniqueid) as permissionmanagerglobaluniqueid, "
					+ "collect(app_m.globaluniqueid) as applicationresponsibleglobaluniqueid";

			// Each result row becomes a "relation" element under the "relations" root.
			XML relations = Governance.dacconnection.dacsystemdb()
					.db()
					.getXML(statementfilter,
							"relations",
							"relation",
							queryParametersfilter.getQueryParameters());

			// Any matching permission row is enough to count the account as matching the
			// certification.
			long countFilter = relations == null ? 0 : relations.countNodesByXpath("//relation");
			if(countFilter > 0) {
				matchesFilter = true;
			}
			QueryParameters queryParametersrelation = new QueryParameters();

			String statementrelation = "MATCH(account:Account{globaluniqueid:"
					+ queryParametersrelation.addParameter("globaluniqueid",
							globaluniqueid,
							"account")
					+ "})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid:"
					+ queryParametersrelation.addParameter("certificationid", certificationid, "c")
					+ "}) \r\n" + "RETURN cr";
			// Counts this certification's requests on the account, whatever permission they belong
			// to.
			long countRelation = Governance.dacconnection.dacsystemdb()
					.db()
					.getCount(statementrelation, queryParametersrelation.getQueryParameters());

			if(countRelation > 0) {
				hasRequest = true;
			}
			if(matchesFilter && !hasRequest) {
				Gadget.log.debug("add missing certificationrequests for the Account");
				// Each permission row gets its own request id, statement batch and execute call. A
				// failure in one batch is printed, and the remaining rows are still processed.
				relations.getElementStream().forEach(q -> {
					XML relation = new XML(q);
					String permissionuniqueid = relation.getValue("permissionglobaluniqueid");
					// The XPath expressions here are relative to the single row element, unlike
					// the paths used in testForAccount.
					List<XML> accountmanageruniqueidList = relation
							.findNodesByXPath("accountmanagerglobaluniqueids/accountmanagerglobaluniqueid");
					List<XML> permissionmanageruniqueidList = relation
							.findNodesByXPath("permissionmanagerglobaluniqueids/permissionmanagerglobaluniqueid");
					List<XML> applicationresponsibleuniqueidList = relation
							.findNodesByXPath("applicationresponsibleglobaluniqueids/applicationresponsibleglobaluniqueid");
					Gadget.log.debug("testForAccount2Permissionassignments...[firstcertificationdate]: "
							+ firstcertificationdate);
					Gadget.log.debug("testForAccount2Permissionassignments...[permissionuniqueid]: "
							+ permissionuniqueid);
					// A new UUID per permission keeps the requests of one account apart.
					String certificationrequestid = UUID.randomUUID()
							.toString();
					Gadget.log.debug("testForAccount2Permissionassignments...[certificationrequestid]: "
							+ certificationrequestid);
					QueryParameters queryParametersRequest = new QueryParameters();
					List<String> lstatement = new ArrayList<>();
					String statementlist = "";
					statementlist = "CREATE (c:CertificationRequest { "
							+ "certificationrequestid : "
							+ queryParametersRequest.addParameter("certificationrequestid",
									certificationrequestid,
									"c")
							+ ", status : "
							+ queryParametersRequest.addParameter("status", "open", "c")
							+ ", certificationtype : "
							+ queryParametersRequest.addParameter("certificationtype",
									certificationtype,
									"c")
							+ ", timeperioddate : "
							+ queryParametersRequest.addParameter("firstcertificationdate",
									firstcertificationdate,
									"c")
							+ " });";
					lstatement.add(statementlist);

					statementlist = "MATCH (c:Certification {certificationid: "
							+ queryParametersRequest.addParameter("certificationid2",
									certificationid,
									"c")
							+ "}) " + "MATCH(cr:CertificationRequest {certificationrequestid: "
							+ queryParametersRequest.addParameter("certificationrequestid2",
									certificationrequestid,
									"cr")
							+ "}) " + "MERGE (c)-[:OWNS_CERTIFICATIONREQUEST]->(cr);";
					lstatement.add(statementlist);

					// This single statement links the request to both the permission and the
					// account. It matches only while the HAS_PERMISSION edge between them still
					// exists when the batch runs.
					statementlist = "MATCH (permission:SecurityObject {globaluniqueid: "
							+ queryParametersRequest.addParameter("permissionuniqueid",
									permissionuniqueid,
									"permission")
							+ "})<-[:HAS_PERMISSION]-(acc:Account {globaluniqueid: "
							+ queryParametersRequest.addParameter("globaluniqueid2",
									globaluniqueid,
									"acc")
							+ "}) " + "MATCH(cr:CertificationRequest {certificationrequestid: "
							+ queryParametersRequest.addParameter("certificationrequestid3",
									certificationrequestid,
									"cr")
							+ "}) " + "MERGE (permission)-[:HAS_CERTIFICATIONREQUEST]->(cr) "
							+ "MERGE (acc)-[:HAS_CERTIFICATIONREQUEST]->(cr);";
					lstatement.add(statementlist);
					// The certifier rules mirror testForAccount and add "permissionresponsible",
					// which takes the persons responsible for the SecurityObject.
					if(firstcertifier.equalsIgnoreCase("accountresponsible")) {
						String managerarray = "[";
						for(XML xmlId : accountmanageruniqueidList) {
							String id = xmlId.getText();
							managerarray = managerarray
									+ (managerarray.equals("[") ? "'" + id + "'" : ",'" + id + "'");
						}
						managerarray = managerarray + "]";
						statementlist = "MATCH (person:Person) WHERE person.globaluniqueid IN "
								+ managerarray + " "
								+ "MATCH(cr:CertificationRequest {certificationrequestid: "
								+ queryParametersRequest.addParameter("certificationrequestid3",
										certificationrequestid,
										"cr")
								+ "}) " + "CREATE (person)-[:IS_CERTIFIER]->(cr);";
						lstatement.add(statementlist);

					} else if(firstcertifier.equalsIgnoreCase("permissionresponsible")) {
						// Builds the list literal from the security-object responsibles; an empty
						// list again gives [] and no certifier link.
						String managerarray = "[";
						for(XML xmlId : permissionmanageruniqueidList) {
							String id = xmlId.getText();
							managerarray = managerarray
									+ (managerarray.equals("[") ? "'" + id + "'" : ",'" + id + "'");
						}
						managerarray = managerarray + "]";
						statementlist = "MATCH (person:Person) WHERE person.globaluniqueid IN "
								+ managerarray + " "
								+ "MATCH(cr:CertificationRequest {certificationrequestid: "
								+ queryParametersRequest.addParameter("certificationrequestid3",
										certificationrequestid,
										"cr")
								+ "}) " + "CREATE (person)-[:IS_CERTIFIER]->(cr);";
						lstatement.add(statementlist);
					} else if(firstcertifier.equalsIgnoreCase("applicationitresponsible")) {
						String responsiblearray = "[";
						for(XML xmlId : applicationresponsibleuniqueidList) {
							String id = xmlId.getText();
							responsiblearray = responsiblearray
									+ (responsiblearray.equals("[") ? "'" + id + "'" : ",'" + id + "'");
						}
						responsiblearray = responsiblearray + "]";
						statementlist = "MATCH (person:Person) WHERE person.globaluniqueid IN "
								+ responsiblearray + " "
								+ "MATCH(cr:CertificationRequest {certificationrequestid: "
								+ queryParametersRequest.addParameter("certificationrequestid3",
										certificationrequestid,
										"cr")
								+ "}) " + "CREATE (person)-[:IS_CERTIFIER]->(cr);";
						lstatement.add(statementlist);
					} else if(firstcertifier.equalsIgnoreCase("custom")) {
						statementlist = "MATCH (person:Person {globaluniqueid: "
								+ queryParametersRequest.addParameter("uniqueid3",
										firstcertifierUniqueid,
										"person")
								+ "}) " + "MATCH(cr:CertificationRequest {certificationrequestid: "
								+ queryParametersRequest.addParameter("certificationrequestid3",
										certificationrequestid,
										"cr")
								+ "}) " + "CREATE (person)-[:IS_CERTIFIER]->(cr);";
						lstatement.add(statementlist);
					}

					// The second certifier rule is applied to the same request independently of
					// the first, with the same four options.
					if(secondcertifier.equalsIgnoreCase("accountresponsible")) {
						String managerarray = "[";
						for(XML xmlId : accountmanageruniqueidList) {
							String id = xmlId.getText();
							managerarray = managerarray
									+ (managerarray.equals("[") ? "'" + id + "'" : ",'" + id + "'");
						}
						managerarray = managerarray + "]";
						statementlist = "MATCH (person:Person) WHERE person.globaluniqueid IN "
								+ managerarray + " "
								+ "MATCH(cr:CertificationRequest {certificationrequestid: "
								+ queryParametersRequest.addParameter("certificationrequestid3",
										certificationrequestid,
										"cr")
								+ "}) " + "CREATE (person)-[:IS_CERTIFIER]->(cr);";
						lstatement.add(statementlist);
					} else if(secondcertifier.equalsIgnoreCase("permissionresponsible")) {
						String managerarray = "[";
						for(XML xmlId : permissionmanageruniqueidList) {
							String id = xmlId.getText();
							managerarray = managerarray
									+ (managerarray.equals("[") ? "'" + id + "'" : ",'" + id + "'");
						}
						managerarray = managerarray + "]";
						statementlist = "MATCH (person:Person) WHERE person.globaluniqueid IN "
								+ managerarray + " "
								+ "MATCH(cr:CertificationRequest {certificationrequestid: "
								+ queryParametersRequest.addParameter("certificationrequestid3",
										certificationrequestid,
										"cr")
								+ "}) " + "CREATE (person)-[:IS_CERTIFIER]->(cr);";
						lstatement.add(statementlist);
					} else if(secondcertifier.equalsIgnoreCase("applicationitresponsible")) {
						String responsiblearray = "[";
						for(XML xmlId : applicationresponsibleuniqueidList) {
							String id = xmlId.getText();
							responsiblearray = responsiblearray
									+ (responsiblearray.equals("[") ? "'" + id + "'" : ",'" + id + "'");
						}
						responsiblearray = responsiblearray + "]";
						statementlist = "MATCH (person:Person) WHERE person.globaluniqueid IN "
								+ responsiblearray + " "
								+ "MATCH(cr:CertificationRequest {certificationrequestid: "
								+ queryParametersRequest.addParameter("certificationrequestid3",
										certificationrequestid,
										"cr")
								+ "}) " + "CREATE (person)-[:IS_CERTIFIER]->(cr);";
						lstatement.add(statementlist);
					} else if(secondcertifier.equalsIgnoreCase("custom")) {
						// The custom second certifier uses the separate keys uniqueid4 and
						// certificationrequestid4.
						statementlist = "MATCH (person:Person {globaluniqueid: "
								+ queryParametersRequest.addParameter("uniqueid4",
										secondcertifierUniqueid,
										"person")
								+ "}) " + "MATCH(cr:CertificationRequest {certificationrequestid: "
								+ queryParametersRequest.addParameter("certificationrequestid4",
										certificationrequestid,
										"cr")
								+ "}) " + "CREATE (person)-[:IS_CERTIFIER]->(cr);";
						lstatement.add(statementlist);
					}
					// This catch sits inside the lambda because forEach cannot pass a checked
					// GraphException out of it.
					try {
						Gadget.log.debug("testForAccount2Permissionassignments...[lstatement]: "
								+ lstatement);
						Gadget.log.debug("testForAccount2Permissionassignments...[queryParametersRequest.getQueryParameters()]: "
								+ queryParametersRequest.getQueryParameters());
						Governance.dacconnection.dacsystemdb()
								.db()
								.execute(lstatement, queryParametersRequest.getQueryParameters());
					} catch(GraphException e1) {
						e1.printStackTrace();
					}
				});
			} else if(!matchesFilter && hasRequest) {
				// No permission of the account passes the filters anymore. Every request of this
				// certification on the account is removed, whichever permission it was created
				// for.
				Gadget.log.debug("remove the certificationrequests for the Account");
				QueryParameters queryParametersDelete = new QueryParameters();

				String statementDelete = "MATCH(acc:Account{globaluniqueid:"
						+ queryParametersDelete.addParameter("globaluniqueid",
								globaluniqueid,
								"acc")
						+ "})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification {certificationid:"
						+ queryParametersDelete.addParameter("certificationid", certificationid, "c")
						+ "}) \r\n" + "DETACH DELETE cr";
				Governance.dacconnection.dacsystemdb()
						.db()
						.execute(statementDelete, queryParametersDelete.getQueryParameters());
			}

		} catch(GraphException | RuleException e) {
			// Errors from RuleEngine or the graph stop this certification's evaluation only.
			e.printStackTrace();
		}
	}

	/**
	 * Removes the person's IS_CERTIFIER links on the account's requests, but only where the owning
	 * certification uses "accountresponsible" as first or second certifier. Links are kept when
	 * the person is also that certification's custom certifier. For example, if the second
	 * certifier is custom with this person's id, the person stays certifier after losing
	 * responsibility.
	 */
	public void removeCertifierOnUnassignment(String globaluniqueidresponsible,
			String globaluniqueidaccount) {
		Gadget.log.debug("removeCertifierOnUnassignment");
		QueryParameters queryParameters = new QueryParameters();
		// The same person id is added under three keys, one for the match and one for each
		// exclusion test.
		String statement = "MATCH(resp:Person{globaluniqueid:"
				+ queryParameters.addParameter("globaluniqueidresponsible",
						globaluniqueidresponsible,
						"resp")
				+ "})-[r:IS_CERTIFIER]->(cr:CertificationRequest)<-[:HAS_CERTIFICATIONREQUEST]-(acc:Account{globaluniqueid:"
				+ queryParameters.addParameter("globaluniqueidaccount", globaluniqueidaccount, "acc")
				+ "})\r\n"
				+ "MATCH(cr)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification)\r\n"
				+ "WHERE (c.firstcertifier = 'accountresponsible' OR c.secondcertifier = 'accountresponsible') "
				+ "AND (c.firstcertifieruniqueid IS NULL OR c.firstcertifieruniqueid <> "
				+ queryParameters.addParameter("globaluniqueidresponsible2", globaluniqueidresponsible, "resp")
				+ ") AND (c.secondcertifieruniqueid IS NULL OR c.secondcertifieruniqueid <> "
				+ queryParameters.addParameter("globaluniqueidresponsible3", globaluniqueidresponsible, "resp")
				+ ")\r\n" + "DELETE r";

		// Only the relationship r is deleted; the request and the person remain.
		try {
			Governance.dacconnection.dacsystemdb()
					.db()
					.execute(statement, queryParameters.getQueryParameters());
		} catch(GraphException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adds the newly assigned responsible as certifier on every request of the account whose
	 * certification uses "accountresponsible" for either certifier, whatever the request's status.
	 * MERGE means a repeated assignment event does not create a second link. If the person or the
	 * account is missing, nothing matches.
	 */
	public void addCertifierOnAssignment(String globaluniqueidresponsible,
			String globaluniqueidaccount) {
		Gadget.log.debug("addCertifierOnAssignment");
		QueryParameters queryParameters = new QueryParameters();
		// Both WHERE conditions apply to the second MATCH, so only requests whose certification
		// fits the rule are linked.
		String statement = "MATCH(resp:Person{globaluniqueid:"
				+ queryParameters.addParameter("globaluniqueidresponsible",
						globaluniqueidresponsible,
						"resp")
				+ "}) " + "\r\nMATCH(acc:Account{globaluniqueid:"
				+ queryParameters.addParameter("globaluniqueidaccount", globaluniqueidaccount, "acc")
				+ "})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification) \r\n"
				+ "WHERE c.firstcertifier = 'accountresponsible' "
				+ "OR c.secondcertifier = 'accountresponsible' \r\n" + "MERGE(resp)-[:IS_CERTIFIER]->(cr)";
		try {
			Governance.dacconnection.dacsystemdb()
					.db()
					.execute(statement, queryParameters.getQueryParameters());
		} catch(GraphException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Collects the (person, permission) pairs reachable through the account once, then checks them
	 * against each running PERSON2EXCESSIVERIGHTS certification. For each certification,
	 * DataHelper first computes the excessive-rights status of the pairs and then processes the
	 * requests from that result.
	 */
	public static void handleExcessiveRightsEvent(String personglobaluniqueid,
			String accountglobaluniqueid) {
		// Computed once and shared by every certification below. It is null when its query failed.
		XML affectedObjects = getAffectedPersonSecurityObjectsByPersonAccountChange(personglobaluniqueid,
				accountglobaluniqueid);

		QueryParameters queryParameters = new QueryParameters();
		// Same running-certification conditions as for account certifications, plus rolemodelid
		// for the excessive-rights check.
		String statement = "MATCH(c:Certification) WHERE (c.type = 'PERSON2EXCESSIVERIGHTS') "
				+ "and date(c.startdate) <= date() and c.status = 'running' "
				+ "AND (c.timeperioddate IS NULL OR date(c.timeperioddate) > date()) \r\n"
				+ "RETURN c.certificationid as certificationid, c.type as certificationtype, c.filter1 as filter1, "
				+ "c.filter2 as filter2, c.firstcertifier as firstcertifier, c.secondcertifier as secondcertifier, "
				+ "c.firstcertifieruniqueid as firstcertifieruniqueid, c.secondcertifieruniqueid as secondcertifieruniqueid, "
				+ "c.firstcertificationperiod as firstcertificationperiod, c.rolemodelid as rolemodelid";
		try {
			XML configs = Governance.dacconnection.dacsystemdb()
					.db()
					.getXML(statement,
							"configs",
							"config",
							queryParameters.getQueryParameters());
			// Each certification row is handled in turn. A certification's id, role model and both
			// filters are passed alongside the shared affected pairs.
			configs.getElementStream().forEach(p -> {
				XML test = new XML(p);
				String certificationid = test.getValue("certificationid");
				String rolemodelid = test.getValue("rolemodelid");
				String filter1 = test.getValue("filter1");
				String filter2 = test.getValue("filter2");
				XML excessiveRightsData = DataHelper.getPersonSecurityObjectExcessiveRightsStatus(affectedObjects,
						certificationid,
						rolemodelid,
						filter1,
						filter2);
				// The whole config row is passed along, so DataHelper can read the certifier
				// settings from it.
				DataHelper.processCertificationRequestsForExcessiveRights(excessiveRightsData, test);
			});
		} catch(GraphException e) {
			Gadget.log.error("handleExcessiveRightsEvent...[ERROR]: " + e);
			e.printStackTrace();
		}
	}

	/// bei einer Änderung am Account beim Certification2Account die
	/// certificationrequests wieder öffnen.
	public void reopenContinuousCertificationRequests(String globaluniqueid) {
		// Only continuous ACCOUNTS certifications are affected. Requests already 'open' are left
		// as they are, and only 'certified' or 'declined' ones are set back to 'open'.
		// Permission-assignment certifications are not reopened here.
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH(acc:Account{globaluniqueid: "
				+ queryParameters.addParameter("globaluniqueid", globaluniqueid, "acc")
				+ "})-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{kind:'continuously',type:'ACCOUNTS'})\r\n"
				+ "WHERE cr.status IN ['certified', 'declined'] \r\n" + "SET cr.status = 'open'\r\n";
		// If the account has no such requests, the statement matches nothing and changes nothing.
		try {
			Governance.dacconnection.dacsystemdb()
					.db()
					.execute(statement, queryParameters.getQueryParameters());
		} catch(GraphException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns one "object" element per distinct pair of the given person id and each
	 * SecurityObject the account has HAS_PERMISSION to. The person only has to exist; its id is
	 * repeated on every row. If either node is missing, the result has no rows.
	 */
	public static XML getAffectedPersonSecurityObjectsByPersonAccountChange(String personglobaluniqueid,
			String accountglobaluniqueid) {

		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (p:Person {globaluniqueid:"
				+ queryParameters.addParameter("personglobaluniqueid", personglobaluniqueid, "p")
				+ "})\r\n" + "MATCH (acc:Account {globaluniqueid:"
				+ queryParameters.addParameter("accountglobaluniqueid",
						accountglobaluniqueid,
						"acc")
				+ "})\r\n"
				+ "MATCH (acc)-[:HAS_PERMISSION]->(so:SecurityObject)\r\n"
				+ "RETURN DISTINCT p.globaluniqueid as personglobaluniqueid, "
				+ "so.globaluniqueid as permissionglobaluniqueid";

		try {
			// getXML groups the rows under an "objects" root, one "object" element per row.
			return (Governance.dacconnection.dacsystemdb()
					.db()
					.getXML(statement, "objects", "object", queryParameters.getQueryParameters()));
		} catch(GraphException e) {
			Gadget.log.error("getAffectedPersonSecurityObjectsByPersonAccountChange...[ERROR]: "
					+ e);
			e.printStackTrace();
		}
		// Reached only after a GraphException, so callers get null rather than an empty result.
		return null;
	}

	/**
	 * Adds a period to a yyyy-MM-dd date and returns the result in the same format. The period is
	 * a signed integer followed by a unit: "3M" adds three months, "2W" adds two weeks, "10D" adds
	 * ten days, and "-1M" subtracts a month. A null or empty input, or an unparseable date, gives
	 * null. An unknown unit throws IllegalArgumentException, and a non-numeric amount throws
	 * NumberFormatException; neither is caught here.
	 */
	public static String addTimeToDate(String date, String toadd) {
		// Both callers rely on this: a certification without firstcertificationperiod yields a
		// null due date instead of an exception.
		if(date == null || date.isEmpty() || toadd == null || toadd.isEmpty()) {
			return null;
		}

		// A new SimpleDateFormat per call, since instances of that class hold mutable parsing
		// state.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		try {
			Date utilDate = sdf.parse(date);
			// The Calendar starts from the parsed date in the JVM's default zone and locale.
			Calendar cal = Calendar.getInstance();
			cal.setTime(utilDate);

			// Units are checked in the order M, W, D, and the first letter found decides the unit.
			// replace removes every occurrence of that letter before parsing, so "12M" gives 12.
			if(toadd.contains("M")) {
				// Month arithmetic clamps the day of month: day 31 plus "1M" lands on the last day
				// of a shorter month.
				cal.add(Calendar.MONTH, Integer.parseInt(toadd.replace("M", "")));
			} else if(toadd.contains("W")) {
				// One unit of WEEK_OF_YEAR moves the date by seven days and rolls into the next
				// year when needed.
				cal.add(Calendar.WEEK_OF_YEAR, Integer.parseInt(toadd.replace("W", "")));
			} else if(toadd.contains("D")) {
				// Day arithmetic rolls over month and year ends; for example, the last day of a
				// month plus "1D" is the first day of the next.
				cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(toadd.replace("D", "")));
			} else {
				// Reached for a period with no recognised unit letter, such as "3Y" or a bare "5".
				throw new IllegalArgumentException("Invalid format: " + toadd);
			}

			// The result is formatted back with the same yyyy-MM-dd pattern that was used for
			// parsing.
			Date updatedDate = cal.getTime();
			String formattedDate = sdf.format(updatedDate);
			return formattedDate;

		} catch(ParseException e) {
			// Only a parse failure of the date string is handled here; it is printed and turned
			// into null.
			e.printStackTrace();
			return null;
		}

	}

}

/*
 * Static helpers that build Cypher statements as strings, run them against the graph store reached
 * through Requests.dacconnection, and turn the results into Booleans, ids, lists or XML.
 * Process-instance methods create, update and delete ProcessInstance nodes under a WorkflowEngine
 * and Process path, then poll checkHistoryEvent until the matching ProcessInstanceHistoryEvent
 * appears. Approver and candidate methods add or remove IS_APPROVER and IS_APPROVERCANDIDATE
 * relationships, and the candidate group id forms part of the relationship key. Other methods
 * create person, identity and account-task nodes with their relations, filter persons into paged
 * XML views, generate unique names and passwords, and read files from a configurable content
 * folder. There is no instance state; everything shared comes from static fields of Requests and
 * Gadget.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSystem;
import de.melvinia.plugin.neo4j.Metadata;
import de.melvinia.plugin.neo4j.Paging;
import de.melvinia.plugin.neo4j.actionobject.ActionInitiatorObject;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Most query methods catch GraphException, print the stack trace and return their default value
 * (false, null, "" or an empty list), so callers see a failure only through the return value. The
 * person, identity, relation and account-task methods instead declare GraphException and let it
 * propagate to the caller.
 */
public class DataHelper {

	/**
	 * Deletes every IS_APPROVER relationship that points at the instance, reached through a
	 * process of the given workflow engine. The statement returns one row per deleted
	 * relationship. When nothing matches, no row comes back and no processinstanceid can be read,
	 * so the method reports false; this covers both an unknown instance and an instance that
	 * simply has no approver.
	 */
	public static Boolean removeProcessInstanceApproverAssignments(String workflowengineid, String processinstanceid) {
		Boolean success = false;
		try {
			String statement = "MATCH (we:WorkflowEngine {engineid:'" + workflowengineid + "'})-[:HAS_PROCESS]->(pc:Process)<-[:IS_INSTANCE]-(pi:ProcessInstance {processinstanceid:'" + processinstanceid + "'})<-[ap:IS_APPROVER]-(Account) DELETE ap RETURN pi.processinstanceid AS processinstanceid;";
			Gadget.log.debug("removeProcessInstanceApproverAssignments()...statement:"+statement);
			// The single getString overload is used because every value is already inlined into
			// the statement text, so no parameter map is needed.
			String thisprocessinstanceid = Requests.dacconnection.dacsystemdb().db().getString(statement, "processinstanceid");
			if (thisprocessinstanceid != null) {
				success = true;		
			}						
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;
	}

	/**
	 * Adds one IS_APPROVER relationship from an Account, found by objectid among the accounts of
	 * applications under the configured system node (Requests.dacsystemid), to the instance.
	 * CREATE is used rather than MERGE, so calling this twice for the same account and instance
	 * adds a second parallel relationship. The result is true only when both MATCH clauses found
	 * something, because otherwise no row reaches the RETURN.
	 */
	public static Boolean createProcessInstanceApproverSingleAssignmentByObjectid(String workflowengineid, String processinstanceid, String assigneeobjectid) {
		Boolean success = false;
		try {
			String statement = "MATCH (we:WorkflowEngine {engineid:'" + workflowengineid + "'})-[:HAS_PROCESS]->(pc:Process)<-[:IS_INSTANCE]-(pi:ProcessInstance {processinstanceid:'" + processinstanceid + "'}) MATCH (:Daccord {daccordid:'" + Requests.dacsystemid + "'})-[:IS_AUTHORIZATIONSYSTEM]->(:Application)-[:OWNS_ACCOUNT]->(ap:Account {objectid:'" + assigneeobjectid + "'}) CREATE (pi)<-[:IS_APPROVER]-(ap) RETURN pi.processinstanceid AS processinstanceid;";
			Gadget.log.debug("createProcessInstanceApproverSingleAssignmentByObjectid()...statement:"+statement);
			String thisprocessinstanceid = Requests.dacconnection.dacsystemdb().db().getString(statement, "processinstanceid");
			if (thisprocessinstanceid != null) {
				success = true;		
			}						
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;
	}

	/**
	 * Same statement as the objectid variant, but the account is matched by its name property. An
	 * unknown name leaves the second MATCH empty, so nothing is created and false is returned.
	 */
	public static Boolean createProcessInstanceApproverSingleAssignment(String workflowengineid, String processinstanceid, String assigneename) {
		Boolean success = false;
		try {
			String statement = "MATCH (we:WorkflowEngine {engineid:'" + workflowengineid + "'})-[:HAS_PROCESS]->(pc:Process)<-[:IS_INSTANCE]-(pi:ProcessInstance {processinstanceid:'" + processinstanceid + "'}) MATCH (:Daccord {daccordid:'" + Requests.dacsystemid + "'})-[:IS_AUTHORIZATIONSYSTEM]->(:Application)-[:OWNS_ACCOUNT]->(ap:Account {name:'" + assigneename + "'}) CREATE (pi)<-[:IS_APPROVER]-(ap) RETURN pi.processinstanceid AS processinstanceid;";
			Gadget.log.debug("createProcessInstanceApproverSingleAssignment()...statement:"+statement);
			String thisprocessinstanceid = Requests.dacconnection.dacsystemdb().db().getString(statement, "processinstanceid");
			if (thisprocessinstanceid != null) {
				success = true;		
			}						
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;
	}

	/**
	 * Same statement again, this time matching the account by uniqueid. As in its siblings, every
	 * account carrying that uniqueid under the configured system node gets its own IS_APPROVER
	 * relationship.
	 */
	public static Boolean createProcessInstanceApproverSingleAssignmentByUniqueid(String workflowengineid, String processinstanceid, String assigneeuniqueid) {
		Boolean success = false;
		try {
			String statement = "MATCH (we:WorkflowEngine {engineid:'" + workflowengineid + "'})-[:HAS_PROCESS]->(pc:Process)<-[:IS_INSTANCE]-(pi:ProcessInstance {processinstanceid:'" + processinstanceid + "'}) MATCH (:Daccord {daccordid:'" + Requests.dacsystemid + "'})-[:IS_AUTHORIZATIONSYSTEM]->(:Application)-[:OWNS_ACCOUNT]->(ap:Account {uniqueid:'" + assigneeuniqueid + "'}) CREATE (pi)<-[:IS_APPROVER]-(ap) RETURN pi.processinstanceid AS processinstanceid;";
			Gadget.log.debug("createProcessInstanceApproverSingleAssignmentByUniqueid()...statement:"+statement);
			String thisprocessinstanceid = Requests.dacconnection.dacsystemdb().db().getString(statement, "processinstanceid");
			if (thisprocessinstanceid != null) {
				success = true;		
			}						
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;
	}

	/**
	 * Returns the processid of each Process reached from the workflow engine through HAS_PROCESS.
	 * The list is null when the query throws, so callers must check for null before iterating.
	 */
	public static List<String> getAllProcesses(String workflowengineid) {
		List<String> processes = null;
		try {
			String statement = "MATCH (we:WorkflowEngine {engineid:'"+workflowengineid+"'})-[:HAS_PROCESS]->(pc:Process) OPTIONAL MATCH (:Daccord {daccordid:'"+Requests.dacsystemid+"'})-[:IS_AUTHORIZATIONSYSTEM]->(:Application) return pc.processid AS processid;";
			Gadget.log.debug("getAllProcesses()...statement:"+statement);
			processes = Requests.dacconnection.dacsystemdb().db().getList(statement,"processid");
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return processes;
	}

	/**
	 * Lists the processinstanceid of every instance linked by IS_INSTANCE to the process with this
	 * processid. Unlike the lookups around it, this query does not restrict by workflow engine.
	 * The result is null on GraphException.
	 */
	public static List<String> getProcessInstancesFromProcessid(String processId) {	
		List<String> processinstanceids = null;
		try {
			String statement = "MATCH (pi:ProcessInstance)-[:IS_INSTANCE]->(pc:Process {processid:'"+processId+"'}) RETURN pi.processinstanceid as processinstanceid";
			Gadget.log.debug("getProcessInstancesFromProcessid()...statement:"+statement);
			processinstanceids = Requests.dacconnection.dacsystemdb().db().getList(statement,"processinstanceid");
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return processinstanceids;		
	}

	/**
	 * Resolves an account name to the globaluniqueid of the Person that holds the account through
	 * HAS_SECURITYPRINCIPAL, searching only accounts under the configured system node. The initial
	 * "" is returned only when the query throws; otherwise whatever getString yields is passed
	 * through unchanged.
	 */
	public static String getPersonGlobaluniqueidFromAccountname(String accountname) {
		String globaluniqueid = "";
		try {
			String statement = "MATCH (:Daccord {daccordid:'"+Requests.dacsystemid+"'})-[:IS_AUTHORIZATIONSYSTEM]->(:Application)-[:OWNS_ACCOUNT]->(a:Account {name:'"+accountname+"'})<-[:HAS_SECURITYPRINCIPAL]-(p:Person) RETURN p.globaluniqueid AS globaluniqueid;";
			Gadget.log.debug("ProvisionRoleConsumerTask()...getPersonGlobaluniqueidFromAccountname...statement:"+statement);
			globaluniqueid = Requests.dacconnection.dacsystemdb().db().getString(statement,"globaluniqueid");
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return globaluniqueid;
	}

	/**
	 * Same lookup as the name-based one, keyed on the account's globaluniqueid instead of its
	 * name.
	 */
	public static String getPersonglobaluniqueidFromAccountglobaluniqueid(String accountglobaluniqueid) {
		String globaluniqueid = "";
		try {
			String statement = "MATCH (:Daccord {daccordid:'"+Requests.dacsystemid+"'})-[:IS_AUTHORIZATIONSYSTEM]->(:Application)-[:OWNS_ACCOUNT]->(a:Account {globaluniqueid:'"+accountglobaluniqueid+"'})<-[:HAS_SECURITYPRINCIPAL]-(p:Person) RETURN p.globaluniqueid AS globaluniqueid;";
			Gadget.log.debug("ProvisionRoleConsumerTask()...getPersonglobaluniqueidFromAccountglobaluniqueid...statement:"+statement);
			globaluniqueid = Requests.dacconnection.dacsystemdb().db().getString(statement,"globaluniqueid");
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return globaluniqueid;
	}

	/**
	 * Creates a ProcessInstance under the given engine and process, links an optional initiator
	 * and an optional target, and waits for the history event that confirms the creation. The
	 * statement is built in a fixed order: initiator MATCH, target MATCH, process MATCH with
	 * CREATE and SET, extra properties, target CREATE, then RETURN. The node's uniqueid is set to
	 * processinstanceid, and its taskid is set to statuscode. hmProperties must not be null, since
	 * its entries are iterated without a check.
	 */
	public static Boolean createProcessInstance(String workflowengineid, String processid, String processinstanceid, String statuscode, String processinitiatorobjecttype, String processinitiatoruniqueidpropertyname, String processinitiatoruniqueid, String processtargetobjecttype, String processtargetuniqueidpropertyname, String processtargetuniqueid, HashMap<String,String> hmProperties) {
		Boolean success = false;
		try {
			String statement = "";
			// A null, empty or single-space initiator id means there is no initiator, and then no
			// MATCH for init is added. An Account initiator is searched only among applications
			// under the configured system node. Any other type is matched by the type string used
			// as a label, together with the given property name.
			if ((processinitiatoruniqueid == null) || (processinitiatoruniqueid.equalsIgnoreCase("")) || (processinitiatoruniqueid.equalsIgnoreCase(" "))) { /* Optinal Parameter */ }
			else {
				/* Es kann verschiedene Initiatorobjekte geben: Account, Person, Gruppe von Personen, Rollen, .... */
				switch(processinitiatorobjecttype) {
					case "Account": statement += "MATCH (:Daccord {daccordid:'"+Requests.dacsystemid+"'})-[:IS_AUTHORIZATIONSYSTEM]->(:Application)-[:OWNS_ACCOUNT]->(init:Account {"+processinitiatoruniqueidpropertyname+":'"+processinitiatoruniqueid+"'}) "; break;
					default: statement += "MATCH (init:"+processinitiatorobjecttype+" {"+processinitiatoruniqueidpropertyname+":'"+processinitiatoruniqueid+"'}) "; break;
				}
			}
			// The target follows the same three-way test. The IS_TARGET CREATE near the end
			// repeats exactly this test, so the target variable is only used when this MATCH was
			// added.
			if ((processtargetuniqueid == null) || (processtargetuniqueid.equalsIgnoreCase("")) || (processtargetuniqueid.equalsIgnoreCase(" "))) { /* Optinal Parameter */ }
			else {
				/* Es kann verschiedene TargetObjecte geben: Account, Person, Gruppe von Personen, Rollen, Organisationseinheit*/
				switch(processtargetobjecttype) {
					// Every target object type is matched by its label and the given uniqueid property
					default: statement += "MATCH (target:"+processtargetobjecttype+" {"+processtargetuniqueidpropertyname+":'"+processtargetuniqueid+"'}) "; break;										
				}
			}
			// pi.created is stored as the string form of datetime(). The request views later parse
			// it back with datetime(procCandidate.created) and datetime(procTarget.created) to
			// compute runtimes.
			statement += "MATCH (we:WorkflowEngine {engineid:'"+workflowengineid+"'})-[:HAS_PROCESS]->(pc:Process {processid:'"+processid+"'}) CREATE (init)-[:IS_INITIATOR]->(pi:ProcessInstance {processinstanceid:'"+processinstanceid+"'})-[:IS_INSTANCE]->(pc) SET pi.processid = '"+processid+"', pi.taskid = '"+statuscode+"', pi.uniqueid = '"+processinstanceid+"', pi.created = toString(datetime()) ";
			String propertiesstatement = "";
			QueryParameters queryParameters = new QueryParameters();
			// For each extra property: a value of "" is skipped; "NULL" (any case) is written as
			// NULL, which in Cypher removes the property; any other value is bound through
			// QueryParameters.addParameter, and the returned placeholder is spliced into the SET
			// list. Example: {level:"high", note:"NULL", x:""} appends ", pi.level =
			// <placeholder>, pi.note = NULL". A null value throws NullPointerException at
			// equalsIgnoreCase.
			for(Map.Entry<String, String> entry : hmProperties.entrySet()) {
				String name = entry.getKey();
				String value = entry.getValue();
				Gadget.log.info(name+": "+value);
				if (!value.equalsIgnoreCase(""))if (value.equalsIgnoreCase("NULL")) propertiesstatement+=", pi."+name+" = NULL"; else propertiesstatement+=", pi."+name+" = "+queryParameters.addParameter(name, value, "pi");
			}
			statement+=propertiesstatement;
			if ((processtargetuniqueid != null) && (!processtargetuniqueid.equalsIgnoreCase("")) && (!processtargetuniqueid.equalsIgnoreCase(" "))) statement += " CREATE (target)-[:IS_TARGET]->(pi)";
			statement += " RETURN pi.processinstanceid AS processinstanceid;";
			Gadget.log.debug("createProcessInstance()...statement:"+statement);
			// This overload sends the parameters collected by queryParameters together with the
			// statement; every placeholder added above must appear in that map.
			String thisprocessinstanceid = Requests.dacconnection.dacsystemdb().db().getString(statement, queryParameters.getQueryParameters(), "processinstanceid");
			// Check if History Event is created
			Boolean created = checkHistoryEvent("createProcessInstance()", processinstanceid, "start", "create_node", 10, 120000);
			// checkHistoryEvent runs even when the CREATE returned nothing. With a retry count of
			// 10, a failed create therefore still costs up to eleven one-second waits before false
			// is returned. Success needs both a returned id and a 'start' task on a 'create_node'
			// event no older than 120000 ms.
			if((created) && (thisprocessinstanceid != null)) success = true;		
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;
	}

	/**
	 * Polls for the newest ProcessInstanceHistoryEvent of the instance that has the given
	 * eventtype and the eventname 'ProcessInstance'. It succeeds when that event's taskid equals
	 * taskid, ignoring case. A null retrycount means 10. The loop runs while countremaining >= 0,
	 * so 10 gives 11 queries and, if none matches, 11 one-second sleeps. A GraphException counts
	 * as a spent attempt without sleeping. A negative retrycount skips the loop and returns false.
	 * The method argument only labels log lines.
	 */
	public static Boolean checkHistoryEvent(String method, String processinstanceid, String taskid, String eventtype, Integer retrycount, Integer maximumageinmilliseconds) {
		Boolean found = false;
		// The pattern ends in Z, which renders the UTC offset as +0000. The WHERE clause compares
		// strings, so the cutoff orders correctly only against stored datetimes that use this same
		// layout and offset.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSZ");
		int count = 10;
		if (retrycount != null) count = retrycount;
		int countremaining = count;
		while ((found == false) && (countremaining >= 0)) {
			String statement = "MATCH (h:ProcessInstanceHistoryEvent { processinstanceid:'" + processinstanceid + "', eventtype:'"+eventtype+"', eventname:'ProcessInstance' }) ";
			// Check if the HistoryEvent is not older than maximumageinmilliseconds
			if (maximumageinmilliseconds != null && maximumageinmilliseconds > 0) {
				// Calc cutoff datetime as UTC
				ZonedDateTime cutoff = ZonedDateTime.now(ZoneOffset.UTC).minusNanos((long) maximumageinmilliseconds * 1_000_000);
				// The cutoff is the current UTC time minus the allowed age. For 120000 ms this is
				// 120000 * 1_000_000 = 120,000,000,000 ns, which is two minutes. The cast to long
				// before multiplying matters, because this product would overflow in int
				// arithmetic.
				String cutoffString = cutoff.format(formatter);
				statement += "WHERE h.datetime >= '" + cutoffString + "' ";
			}
			// ORDER BY datetime DESC with LIMIT 1 keeps only the latest matching event. An older
			// event with the wanted taskid therefore no longer counts once a newer event with a
			// different taskid exists.
			statement += "RETURN h.taskid AS taskid ORDER BY h.datetime DESC, h.eventtype DESC LIMIT 1;";
			Gadget.log.debug("...statement: " + statement);
			try {
				// getString returns the taskid column of that single row. A missing event leaves
				// thistaskid null, and the else branch then waits before the next attempt.
				String thistaskid = Requests.dacconnection.dacsystemdb().db().getString(statement, "taskid");
				Gadget.log.debug(method+"... read HistoryEvent ....taskid: " + taskid);
				if (thistaskid != null && thistaskid.equalsIgnoreCase(taskid)) {
					found = true;
				} else {
					// no HistoryEvent found -> wait for 1 second
					try {
						Gadget.log.debug(method+"...WAIT the "+(count+1-countremaining)+ " time for 1 second for creation of HistoryEvent.");
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						// Restores the interrupt flag instead of swallowing it. The loop still
						// continues, but each later Thread.sleep throws at once, so the remaining
						// attempts run back to back without waiting.
						Thread.currentThread().interrupt();
					}
				}
			} catch (GraphException e1) {
				e1.printStackTrace();
			}
			countremaining--;
		}
		return found;		
	}

	/**
	 * Maps null, empty or whitespace-only input to the literal "NULL". That is the marker the
	 * create and update methods turn into a property removal. Any other value is returned
	 * unchanged and untrimmed, for example "  " becomes "NULL" while " a " stays " a ".
	 */
	public static String safeValue(String value) {
		return (value == null || value.trim().isEmpty()) ? "NULL" : value;
	}

	/**
	 * Escapes a value for a single-quoted Cypher string literal: backslashes are doubled first,
	 * then each ' becomes \'. The order matters. If quotes were escaped first, the backslash pass
	 * would double the new backslash as well, and the quote would end the literal again. Example:
	 * it's becomes it\'s. A null value stays null.
	 */
	private static String mask(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Returns the token unchanged when it is null or when its trimmed form fully matches regex;
	 * otherwise it returns "". The filter views use this for sort field and direction. For
	 * example, "name.low" passes [A-Za-z0-9_.]*, while "name desc" fails because of the space and
	 * becomes "". A passing token is returned untrimmed.
	 */
	private static String checkSortToken(String token, String regex) {
		return (token == null || token.trim().matches(regex)) ? token : "";
	}
	
	/**
	 * Sets taskid and updated on an existing instance and applies hmProperties with the same rules
	 * as createProcessInstance: "" is skipped, "NULL" removes the property, anything else is bound
	 * as a parameter. A null map is treated as empty. Success also needs a 'modify_node' history
	 * event carrying the new taskid, so the update must be visible in the history within the retry
	 * window.
	 */
	public static Boolean updateProcessInstance(String workflowengineid, String processid, String processinstanceid, String taskid, HashMap<String,String> hmProperties) {
		Boolean success = false;
		if (hmProperties == null) hmProperties = new HashMap<String, String>();
		try {
			// The MATCH walks from the engine through the process to the instance. An instance
			// under a different engine or processid is therefore not touched and yields no row.
			String statement = "MATCH (we:WorkflowEngine {engineid:'"+workflowengineid+"'})-[:HAS_PROCESS]->(pc:Process {processid:'"+processid+"'})<-[:IS_INSTANCE]-(pi:ProcessInstance {processinstanceid:'"+processinstanceid+"'}) SET pi.taskid = '"+taskid+"', pi.updated = toString(datetime())";
			String propertiesstatement = "";
			QueryParameters queryParameters = new QueryParameters();
			for(Map.Entry<String, String> entry : hmProperties.entrySet()) {
				String name = entry.getKey();
				String value = entry.getValue();
				if (!value.equalsIgnoreCase(""))if (value.equalsIgnoreCase("NULL")) propertiesstatement+=", pi."+name+" = NULL"; else propertiesstatement+=", pi."+name+" = "+queryParameters.addParameter(name, value, "pi");
			}
			statement+=propertiesstatement;
			statement += " RETURN pi.processinstanceid AS processinstanceid;";
			Gadget.log.debug("updateProcessInstance()...statement:"+statement);
			String thisprocessinstanceid = Requests.dacconnection.dacsystemdb().db().getString(statement, queryParameters.getQueryParameters(), "processinstanceid");
			// Check if History Event is created
			Boolean updated = checkHistoryEvent("updateProcessInstance()", processinstanceid, taskid, "modify_node", 10, 120000);
			// Both conditions must hold: the update statement returned the instance id, and the
			// history event with the new taskid was found.
			if((updated) && (thisprocessinstanceid != null)) success = true;		
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;
	}

	/**
	 * Detach-deletes the instance, removing all its relationships along with it, and waits for a
	 * 'delete_node' history event that carries taskid. The RETURN reads pc.processid from the
	 * process node, which survives the delete.
	 */
	public static Boolean deleteProcessInstance(String workflowengineid, String processid, String processinstanceid, String taskid) {
		Boolean success = false;
		try {
			String statement = "MATCH (we:WorkflowEngine {engineid:'"+workflowengineid+"'})-[:HAS_PROCESS]->(pc:Process {processid:'"+processid+"'})<-[:IS_INSTANCE]-(pi:ProcessInstance {processinstanceid:'"+processinstanceid+"'}) DETACH DELETE pi RETURN pc.processid AS processid;";
			Gadget.log.debug("deleteProcessInstance()...statement:"+statement);
			String thisprocessid = Requests.dacconnection.dacsystemdb().db().getString(statement, "processid");
			// Check if History Event is created
			Boolean deleted = checkHistoryEvent("deleteProcessInstance()", processinstanceid, taskid, "delete_node", 10, 120000);
			if((deleted) && (thisprocessid != null)) success = true;
			// Remove target link
			String removeDeleteTargetLink = "MATCH (target)-[r:IS_ACTIONTARGET]->(e:ProcessInstanceHistoryEvent {processinstanceid: '" +processinstanceid+"', eventtype: 'delete_node'}) DELETE r";
			Requests.dacconnection.dacsystemdb().db().execute(removeDeleteTargetLink, new Metadata("SKIP_EVENTHANDLING"));			
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;
	}

	/**
	 * Deletes both IS_APPROVERCANDIDATE and IS_APPROVER relationships into the instance, scoped by
	 * engine and processid. The result is true only when at least one relationship was deleted,
	 * because otherwise no row is returned.
	 */
	public static Boolean removeAllProcessInstanceApproverAssignments(String workflowengineid, String processid, String processinstanceid) {
		Boolean success = false;
		try {
			String statement = "MATCH (we:WorkflowEngine {engineid:'" + workflowengineid + "'})-[:HAS_PROCESS]->(pc:Process {processid:'" + processid + "'})<-[:IS_INSTANCE]-(pi:ProcessInstance {processinstanceid:'" + processinstanceid + "'})<-[ap:IS_APPROVERCANDIDATE|IS_APPROVER]-(Account) DELETE ap RETURN pi.processinstanceid AS processinstanceid;";
			Gadget.log.debug("removeAllProcessInstanceApproverAssignments()...statement:"+statement);
			String thisprocessinstanceid = Requests.dacconnection.dacsystemdb().db().getString(statement, "processinstanceid");
			if (thisprocessinstanceid != null) {
				success = true;		
			}						
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;
	}

	/**
	 * Removes only candidate relationships and leaves IS_APPROVER relationships in place. It
	 * returns false when there was nothing to remove.
	 */
	public static Boolean removeAllProcessInstanceApproverCandidateAssignments(String workflowengineid, String processid, String processinstanceid) {
		Boolean success = false;
		try {
			String statement = "MATCH (we:WorkflowEngine {engineid:'" + workflowengineid + "'})-[:HAS_PROCESS]->(pc:Process {processid:'" + processid + "'})<-[:IS_INSTANCE]-(pi:ProcessInstance {processinstanceid:'" + processinstanceid + "'})<-[ap:IS_APPROVERCANDIDATE]-(Account) DELETE ap RETURN pi.processinstanceid AS processinstanceid;";
			Gadget.log.debug("removeAllProcessInstanceApproverAssignments()...statement:"+statement);
			String thisprocessinstanceid = Requests.dacconnection.dacsystemdb().db().getString(statement, "processinstanceid");
			if (thisprocessinstanceid != null) {
				success = true;		
			}						
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;
	}

	public static Boolean removeProcessInstanceApproverCandidateAssignment(String workflowengineid, String processid, String processinstanceid, String candidateusername, String candidategroupobjectid) {
		Boolean success = false;
		try {
			// Group keys must match exactly. Removing the assignment for group g1 leaves the same
			// account's candidate relationship for g2, or for the empty key, in place.
			String statement = "MATCH (we:WorkflowEngine {engineid:'" + workflowengineid + "'})-[:HAS_PROCESS]->(pc:Process {processid:'" + processid + "'})<-[:IS_INSTANCE]-(pi:ProcessInstance {processinstanceid:'" + processinstanceid + "'})<-[ap:IS_APPROVERCANDIDATE]-(acct:Account {name:'"+candidateusername+"'})";
			// If candidategroupobjectid is null, only the assignment without group (empty string) is removed
			if (candidategroupobjectid != null) statement+=" WHERE ap.candidategroupobjectid = '"+candidategroupobjectid+"'";
			else statement+=" WHERE ap.candidategroupobjectid = ''";
			statement+=" DELETE ap RETURN pi.processinstanceid AS processinstanceid;";
			Gadget.log.debug("removeProcessInstanceApproverCandidateAssignment()...statement:"+statement);
			String thisprocessinstanceid = Requests.dacconnection.dacsystemdb().db().getString(statement, "processinstanceid");
			if (thisprocessinstanceid != null) {
				success = true;		
			}						
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;
	}

	/**
	 * Removes the candidate relationships of all accounts that carry this group key. Assignments
	 * with the empty key or with other groups stay. A null group id becomes the text 'null' inside
	 * the literal and does not match the '' key used for direct assignments.
	 */
	public static Boolean removeProcessInstanceApproverCandidateAssignmentsByGroup(String workflowengineid, String processid, String processinstanceid, String candidategroupobjectid) {
		Boolean success = false;
		try {
			String statement = "MATCH (we:WorkflowEngine {engineid:'" + workflowengineid + "'})-[:HAS_PROCESS]->(pc:Process {processid:'" + processid + "'})<-[:IS_INSTANCE]-(pi:ProcessInstance {processinstanceid:'" + processinstanceid + "'})<-[ap:IS_APPROVERCANDIDATE]-(acct:Account) WHERE ap.candidategroupobjectid = '"+candidategroupobjectid+"' DELETE ap RETURN pi.processinstanceid AS processinstanceid;";
			Gadget.log.debug("removeProcessInstanceApproverCandidateAssignmentsByGroup()...statement:"+statement);
			String thisprocessinstanceid = Requests.dacconnection.dacsystemdb().db().getString(statement, "processinstanceid");
			if (thisprocessinstanceid != null) {
				success = true;		
			}						
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;
	}
	

	/**
	 * Ensures exactly one IS_APPROVERCANDIDATE relationship from the named account to the instance
	 * for the given group key. Repeating the call with the same group adds nothing. Calling it
	 * with another group adds a second parallel relationship, so one account can be a candidate
	 * once directly ('') and once for each group.
	 */
	public static Boolean createProcessInstanceApproverCandidateSingleAssignment(String workflowengineid, String processid, String processinstanceid, String candidatename, String candidategroupobjectid) {
		Boolean success = false;
		try {
			String statement = "MATCH (we:WorkflowEngine {engineid:'" + workflowengineid + "'})-[:HAS_PROCESS]->(pc:Process {processid:'" + processid + "'})<-[:IS_INSTANCE]-(pi:ProcessInstance {processinstanceid:'" + processinstanceid + "'}) MATCH (:Daccord {daccordid:'" + Requests.dacsystemid + "'})-[:IS_AUTHORIZATIONSYSTEM]->(:Application)-[:OWNS_ACCOUNT]->(ap:Account {name:'" + candidatename + "'}) MERGE (pi)<-[r:IS_APPROVERCANDIDATE";
			/*
			 * Properties are parts of the key for MERGE
			 * If candidategroupobjectid is null the empty string is the key for the group (optional parameter)
			 */
			if (candidategroupobjectid != null) statement +=" {candidategroupobjectid: '"+candidategroupobjectid+"'}"; else statement+=" {candidategroupobjectid: ''}";
			statement+="]-(ap) RETURN pi.processinstanceid AS processinstanceid;";
			Gadget.log.debug("createProcessInstanceApproverCandidateSingleAssignment()...statement:"+statement);
			String thisprocessinstanceid = Requests.dacconnection.dacsystemdb().db().getString(statement, "processinstanceid");
			if (thisprocessinstanceid != null) {
				success = true;		
			}						
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;
	}

	public static Boolean createProcessInstanceApproverCandidateSingleAssignmentByObjectid(String workflowengineid, String processid, String processinstanceid, String candidateobjectid, String candidategroupobjectid) {
		Boolean success = false;
		try {
			// Same MERGE as the name-based variant, but the account is matched by objectid. Null
			// group keys are stored as '' here too.
			String statement = "MATCH (we:WorkflowEngine {engineid:'"+workflowengineid+"'})-[:HAS_PROCESS]->(pc:Process {processid:'"+processid+"'})<-[:IS_INSTANCE]-(pi:ProcessInstance {processinstanceid:'"+processinstanceid+"'}) MATCH (:Daccord {daccordid:'"+Requests.dacsystemid+"'})-[:IS_AUTHORIZATIONSYSTEM]->(:Application)-[:OWNS_ACCOUNT]->(ap:Account {objectid:'"+ candidateobjectid +"'}) MERGE (pi)<-[r:IS_APPROVERCANDIDATE";
			/*
			 * Properties are parts of the key for MERGE
			 * If candidategroupobjectid is null the empty string is the key for the group (optional parameter)
			 */
			if (candidategroupobjectid != null) statement +=" {candidategroupobjectid: '"+candidategroupobjectid+"'}"; else statement+=" {candidategroupobjectid: ''}";
			statement+="]-(ap) RETURN pi.processinstanceid AS processinstanceid;";
			Gadget.log.debug("createProcessInstanceApproverCandidateSingleAssignmentByObjectid()...statement:"+statement);
			String thisprocessinstanceid = Requests.dacconnection.dacsystemdb().db().getString(statement, "processinstanceid");
			if (thisprocessinstanceid != null) {
				success = true;		
			}						
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;
	}

	public static Boolean createProcessInstanceApproverCandidateSingleAssignmentByUniqueid(String workflowengineid, String processid, String processinstanceid, String candidateuniqueid, String candidategroupobjectid) {
		Boolean success = false;
		try {
			// Variant matching the account by uniqueid. The group expansion in
			// createProcessInstanceApproverCandidateMultipleAssignments calls this once per member
			// account.
			String statement = "MATCH (we:WorkflowEngine {engineid:'" + workflowengineid + "'})-[:HAS_PROCESS]->(pc:Process {processid:'" + processid + "'})<-[:IS_INSTANCE]-(pi:ProcessInstance {processinstanceid:'" + processinstanceid + "'}) MATCH (:Daccord {daccordid:'" + Requests.dacsystemid + "'})-[:IS_AUTHORIZATIONSYSTEM]->(:Application)-[:OWNS_ACCOUNT]->(ap:Account {uniqueid:'" + candidateuniqueid + "'}) MERGE (pi)<-[r:IS_APPROVERCANDIDATE";
			/*
			 * Properties are parts of the key for MERGE
			 * If candidategroupobjectid is null the empty string is the key for the group (optional parameter)
			 */
			if (candidategroupobjectid != null) statement +=" {candidategroupobjectid: '"+candidategroupobjectid+"'}"; else statement+=" {candidategroupobjectid: ''}";
			statement+="]-(ap) RETURN pi.processinstanceid AS processinstanceid;";
			Gadget.log.debug("createProcessInstanceApproverCandidateSingleAssignmentByUniqueid()...statement:"+statement);
			String thisprocessinstanceid = Requests.dacconnection.dacsystemdb().db().getString(statement, "processinstanceid");
			if (thisprocessinstanceid != null) {
				success = true;		
			}						
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;
	}

	/**
	 * Expands a group into individual candidate assignments. It first reads the distinct uniqueids
	 * of accounts that hold HAS_PERMISSION on the SecurityObject whose uniqueid equals
	 * candidategroupobjectid. It then merges one candidate relationship per account, using that
	 * group id as the key. Each account costs one separate statement through the single-assignment
	 * method.
	 */
	public static Boolean createProcessInstanceApproverCandidateMultipleAssignments(String workflowengineid, String processid, String processinstanceid, String candidategroupobjectid, Boolean sendmail) {
		Boolean success = false;
		try {
			String statement = "MATCH (:Daccord {daccordid:'" + Requests.dacsystemid + "'})-[:IS_AUTHORIZATIONSYSTEM]->(:Application)-[:OWNS_SECURITYOBJECT]->(so:SecurityObject {uniqueid:'" + candidategroupobjectid + "'})<-[:HAS_PERMISSION]-(ap:Account) RETURN DISTINCT ap.uniqueid as uniqueid;";
			Gadget.log.debug("createProcessInstanceApproverCandidateMultipleAssignments()...statement:"+statement);
			List<String> accountuniqueids = Requests.dacconnection.dacsystemdb().db().getList(statement,"uniqueid");
			// write assignment for every uniqueid found in list
			for (String accountuniqueid : accountuniqueids) {
				/* General Candidate assignment */
				DataHelper.createProcessInstanceApproverCandidateSingleAssignmentByUniqueid(workflowengineid,processid,processinstanceid,accountuniqueid,candidategroupobjectid);
			}
			
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;
	}
	
	public static List<String> getCandidateAssignmentGroups(String workflowengineid, String processid, String processinstanceid) {
		List<String> groupIds = new ArrayList<String>();
		try {
			// Returns the distinct non-empty group keys found on the instance's candidate
			// relationships. A failed query leaves the empty list created above, so the result is
			// empty rather than null, unlike getAllProcesses.
			String statement = "MATCH (we:WorkflowEngine {engineid: '" + workflowengineid + "'}) -[:HAS_PROCESS]->(pc:Process {processid: '" + processid + "'}) <-[:IS_INSTANCE]-(pi:ProcessInstance {processinstanceid: '" + processinstanceid + "'}) <-[rl:IS_APPROVERCANDIDATE]-(:Account) WHERE rl.candidategroupobjectid IS NOT NULL AND rl.candidategroupobjectid <> '' RETURN DISTINCT rl.candidategroupobjectid AS candidategroupobjectid;";
			Gadget.log.debug("getCandidateAssignmentGroups()...statement: " + statement);
			groupIds = Requests.dacconnection.dacsystemdb().db().getList(statement, "candidategroupobjectid");
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return groupIds;
	}

	public static List<String> getCandidateNamesWhereGroupidIsEmpty(String workflowengineid, String processid, String processinstanceid) {
		List<String> accountnames = new ArrayList<String>();
		try {
			// Returns names of accounts assigned without a group, where the key is null or ''.
			// Only the accountname column is read. DISTINCT works on all three returned columns,
			// so an account holding both a null-key and a ''-key relationship appears twice.
			String statement = "MATCH (we:WorkflowEngine {engineid: '" + workflowengineid + "'}) -[:HAS_PROCESS]->(pc:Process {processid: '" + processid + "'}) <-[:IS_INSTANCE]-(pi:ProcessInstance {processinstanceid: '" + processinstanceid + "'}) <-[rl:IS_APPROVERCANDIDATE]-(acct:Account) WHERE rl.candidategroupobjectid IS NULL OR rl.candidategroupobjectid = '' RETURN DISTINCT acct.name AS accountname, acct.globaluniqueid AS globaluniqueid, rl.candidategroupobjectid AS candidategroupobjectid;";
			Gadget.log.debug("getCandidateNamesWhereGroupidIsEmpty()...statement: " + statement);
			accountnames = Requests.dacconnection.dacsystemdb().db().getList(statement,"accountname");
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return accountnames;
	}	

	public static List<String> getAccountnamesFromCandidategroup(String candidategroupobjectid) {
		List<String> accountnames = new ArrayList<String>();
		// Get all Accounts having a permission on the candidate group (SecurityObject)
		try {
			// Selects accounts exactly as the group expansion does, but returns their distinct
			// names instead of their uniqueids. The result is an empty list on error.
			String statement = "MATCH (:Daccord {daccordid:'"+Requests.dacsystemid+"'})-[:IS_AUTHORIZATIONSYSTEM]->(:Application)-[:OWNS_SECURITYOBJECT]->(so:SecurityObject {uniqueid:'"+candidategroupobjectid+"'})<-[:HAS_PERMISSION]-(ap:Account) RETURN DISTINCT ap.name as accountname;";
			Gadget.log.debug("getAccountnamesFromCandidategroup()...statement: " + statement);
			accountnames = Requests.dacconnection.dacsystemdb().db().getList(statement,"accountname");
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return accountnames;
	}
	
	/**
	* Filter for accountsview (Personmangement)
	* @param  log				Logger
	* @param  surname			surname of the person
	* @param  givenname			givenname of the person
	* @param  type				type of the person
	* @param  status			status of the person
	* @param  responsiblefor	responsibility of the person (permissions, applications)
	* @param  sortfield			field to sort for
	* @param  sortdirection		direction of sort
	* @param  pagesize			size of page
	* @param  page				nr of page (0: without paging)
	* @return XML object of returned data
	*/
	public static XML filterPersonsForAccountsView(GadgetLogger log, String surname, String givenname, String type, String status, String responsiblefor, String sortfield, String sortdirection, int pagesize, int page) {
		log.debug("filterPersonsForAccountsView...[Datahelper]...running");
		// Sort inputs are screened before being concatenated into ORDER BY. A rejected field or
		// direction becomes "". The direction accepts ASC, DESC, ASCENDING or DESCENDING in any
		// case, or nothing at all.
		sortfield = checkSortToken(sortfield, "[A-Za-z0-9_.]*");
		sortdirection = checkSortToken(sortdirection, "(?i)(ASC|DESC|ASCENDING|DESCENDING)?");
		String sortstring = "";
		// "responsibilities" is not a returned column. It sorts by the sum of the two
		// responsibility counts, converted with toInteger. Any other field is used as a returned
		// column alias, for example "surname DESC".
		if(sortfield!=null && sortfield.equals("responsibilities")){
			sortstring = "(toInteger(applicationresponsiblecount) + toInteger(rightsresponsiblecount))"+sortdirection;
		}else{
			sortstring = sortfield + " " + sortdirection;
		}
		try {
			QueryParameters queryParameters = new QueryParameters();
			// first records whether a WHERE has been written yet, so each active filter opens with
			// WHERE or AND accordingly. User values are passed as parameters named after the
			// filter. surname and givenname are matched with contains against the stored
			// lower-case copies, and the input is not lower-cased here, so callers must pass
			// lower-case text.
			String statementfilter = "match(p:Person) \r\n";
			boolean first = true;
			if(surname!=null && !surname.equals("")){
				first = false;
				statementfilter = statementfilter +" WHERE p.surnamelow contains " + queryParameters.addParameter("surname", surname, "p") + "\r\n";
			}
			if(givenname!=null && !givenname.equals("")){
				if(first){
					statementfilter = statementfilter +" WHERE ";
				}else{
					statementfilter = statementfilter +" AND ";
				}
				statementfilter = statementfilter +" p.givennamelow contains " + queryParameters.addParameter("givenname", givenname, "p") + "\r\n";
				first = false;
			}
			if(type!=null && !type.equals("")){
				if(first){
					statementfilter = statementfilter +" WHERE ";
				}else{
					statementfilter = statementfilter +" AND ";
				}
				statementfilter = statementfilter +" p.type = " + queryParameters.addParameter("type", type, "p") + "\r\n";
				first = false;
			}
			if(status!=null && !status.equals("")){
				if(first){
					statementfilter = statementfilter +" WHERE ";
				}else{
					statementfilter = statementfilter +" AND ";
				}
				statementfilter = statementfilter +" p.status = " + queryParameters.addParameter("status", status, "p") + "\r\n";
				first = false;
			}
			if(responsiblefor!=null && !responsiblefor.equals("")){
				if(first){
					statementfilter = statementfilter +" WHERE ";
				}else{
					statementfilter = statementfilter +" AND ";
				}
				// "permissions" keeps persons responsible for at least one SecurityObject, and
				// "applications" keeps persons managing at least one Application. Both are EXISTS
				// checks on the relationship pattern.
				if(responsiblefor.equals("permissions")){
					statementfilter = statementfilter +" EXISTS ((p)-[:IS_SECURITYOBJECTRESPONSIBLE]->(:SecurityObject)) \r\n";
				}else if(responsiblefor.equals("applications")){
					statementfilter = statementfilter +" EXISTS ((p)-[:IS_APPLICATIONSMANAGER]->(:Application)) \r\n";
				}
				first = false;
			}
			// Counts are aggregated one relationship type at a time. Each WITH carries the earlier
			// counts forward, so one person stays one row. Applications with status 'hidden' are
			// not counted, while applications without any status are.
			statementfilter = statementfilter
					+ "\t\tOPTIONAL MATCH(p)-[:IS_SECURITYOBJECTRESPONSIBLE]->(so:SecurityObject)\r\n"
					+ "\t\twith p, count(DISTINCT so) as rightsresponsiblecount\r\n"
					+ "\t\tOPTIONAL MATCH(p)-[:IS_APPLICATIONSMANAGER]->(app:Application) WHERE (app.status <> 'hidden' OR NOT app.status IS NOT NULL)\r\n"
					+ "\t\twith p, rightsresponsiblecount, count(DISTINCT app) as applicationresponsiblecount\r\n"
					+ "\t\tOPTIONAL MATCH(p)-[:HAS_SECURITYPRINCIPAL]->(a:Account)\r\n"
					+ "\t\twith p, rightsresponsiblecount, applicationresponsiblecount, count(DISTINCT a) as accountscount\r\n";
			statementfilter = statementfilter
					+ "\t\treturn p.surname as surname, p.givenname as givenname, p.uniqueid as uniqueid, p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, p.type as type, rightsresponsiblecount, applicationresponsiblecount, accountscount ORDER BY " + sortstring;
			log.debug("filterPersonsForAccountsView...[statement]: "+statementfilter);
			// Page 0 returns all rows in one XML, with parameters passed separately. Any other
			// page goes through Paging with pagesize. Paging's getXML receives no parameter map,
			// so the statement is passed with its placeholders already replaced by
			// replacePlaceholderParameter. A GraphException on either path ends in a null return.
			if(page == 0){
				return Requests.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons","person",queryParameters.getQueryParameters());
			}else{
				Paging paging = new Paging(Requests.dacconnection.dacsystemdb().db());
				try {
					XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "persons","person",pagesize,page);
					return xmlPage;
				} catch (GraphException e) {
					e.printStackTrace();
				}
				
			}
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterPersonsForAccountsView...[ERROR]: "+e);  
		}
		return null;
	}
	
	
	/**
	 * Filter for requestsview (Personmangement)
	 * @param  log                Logger
	 * @param  surname            surname
	 * @param  givenname          givenname
	 * @param  initiatedrequest   initiatedrequest
	 * @param  targetrequest      targetrequest
	 * @param  targetruntime      targetruntime
	 * @param  candidaterequest   candidaterequest
	 * @param  candidateruntime   candidateruntime
	 * @param  type               type
	 * @param  status             status
	 * @param  sortfield          sortfield
	 * @param  sortdirection      sortdirection
	 * @param  pagesize           pagesize
	 * @param  page               page (0: without paging)
	 * @return XML object of returned data
	 */
	public static XML filterPersonsForRequestsView(GadgetLogger log, String surname, String givenname, String initiatedrequest,
	                                               String targetrequest, Integer targetruntime, String candidaterequest, Integer candidateruntime,
	                                               String type, String status, String sortfield, String sortdirection, int pagesize, int page) {
		
		log.debug("filterPersonsForRequestsView...[Datahelper]...running");
		// Same screening of sort tokens as in filterPersonsForAccountsView. The checked values are
		// then used only through sortstring.
		sortfield = checkSortToken(sortfield, "[A-Za-z0-9_.]*");
		sortdirection = checkSortToken(sortdirection, "(?i)(ASC|DESC|ASCENDING|DESCENDING)?");
		
		String sortstring = "";
		// "requests" sorts by the number of initiated instances. givenname and surname sort on
		// tolower of the returned value, so upper and lower case do not change the order. Any
		// other field passes through as a returned column alias.
		if(sortfield != null && sortfield.equals("requests")){
			sortstring = "initiatorcount " + sortdirection;
		}else if(sortfield != null && sortfield.equals("givenname")){
			sortstring = "tolower(givenname) " + sortdirection;
		}else if(sortfield != null && sortfield.equals("surname")){
			sortstring = "tolower(surname) " + sortdirection;
		}else{
			sortstring = sortfield + " " + sortdirection;
		}
		
		try {
			QueryParameters queryParameters = new QueryParameters();
			
			// Start query
			String statementfilter = "MATCH (p:Person) \r\n";
			// The person filters below build their WHERE clause exactly as in the accounts view.
			// All values are parameters, and name filters compare with the lower-case properties.
			boolean first = true;
			
			// Filter by surname
			if (surname != null && !surname.equals("")) {
				first = false;
				statementfilter = statementfilter + " WHERE p.surnamelow contains " +
				                  queryParameters.addParameter("surname", surname, "p") + "\r\n";
			}
			
			// Filter by givenname
			if (givenname != null && !givenname.equals("")) {
				if (first) statementfilter = statementfilter + " WHERE ";
				else statementfilter = statementfilter + " AND ";
				statementfilter = statementfilter + " p.givennamelow contains " +
				                  queryParameters.addParameter("givenname", givenname, "p") + "\r\n";
				first = false;
			}
			
			// Filter by type
			if (type != null && !type.equals("")) {
				if (first) statementfilter = statementfilter + " WHERE ";
				else statementfilter = statementfilter + " AND ";
				statementfilter = statementfilter + " p.type = " +
				                  queryParameters.addParameter("type", type, "p") + "\r\n";
				first = false;
			}
			
			// Filter by status
			if (status != null && !status.equals("")) {
				if (first) statementfilter = statementfilter + " WHERE ";
				else statementfilter = statementfilter + " AND ";
				statementfilter = statementfilter + " p.status = " +
				                  queryParameters.addParameter("status", status, "p") + "\r\n";
				first = false;
			}

			// Correlation to Account
			statementfilter += " OPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a:Account) \r\n WITH p, a \r\n";
			
			/*************************** Filter by Requests ***************************/
			
			// Initator-Request (INITIATED)
			if (initiatedrequest != null && !initiatedrequest.equals("")) {
				// A chosen initiated-request type turns the match into a required MATCH on that
				// processid, so persons whose account never initiated such an instance drop out.
				// Without a type, OPTIONAL MATCH keeps every person and merely collects whatever
				// instances they initiated.
				statementfilter += "MATCH (a)-[:IS_INITIATOR]->(proc:ProcessInstance)-[:IS_INSTANCE]->(p1:Process{processid: " +
				                   queryParameters.addParameter("initiatedrequest", initiatedrequest, "p1")+"})";
			} else {
				statementfilter += "OPTIONAL MATCH (a)-[:IS_INITIATOR]->(proc:ProcessInstance)\r\n";
			}
			
			// Approver-Request (APPROVING)
			if( candidaterequest != null && !candidaterequest.equals("")){ 
				// Candidate
				if(candidaterequest.equals("withapprovals")){
					// The four candidaterequest values select the pool: withapprovals uses
					// candidate relationships, withclaimedapprovals uses IS_APPROVER. The two
					// critical variants additionally keep only instances whose runtime is at least
					// one month or at least 30 days. Each variant binds procCandidate as a
					// required MATCH, which drops persons without such instances.
					statementfilter += "MATCH (a)-[:IS_APPROVERCANDIDATE]->(procCandidate:ProcessInstance)-[:IS_INSTANCE]->(p2:Process)";
				}else if(candidaterequest.equals("withcriticalapprovals")){
					statementfilter += "MATCH (a)-[:IS_APPROVERCANDIDATE]->(procCandidate:ProcessInstance)-[:IS_INSTANCE]->(p2:Process)";
					statementfilter += "WITH p, a, proc, procCandidate, duration.between(datetime(procCandidate.created), datetime()) as runtime \r\n";
					statementfilter += "WHERE runtime.months > 0 OR runtime.days >= 30 \r\n";
				// Approver
				}else if(candidaterequest.equals("withclaimedapprovals")){
					statementfilter += "MATCH (a)-[:IS_APPROVER]->(procCandidate:ProcessInstance)-[:IS_INSTANCE]->(p2:Process)";
				}else if(candidaterequest.equals("withcriticalclaimedapprovals")){
					statementfilter += "MATCH (a)-[:IS_APPROVER]->(procCandidate:ProcessInstance)-[:IS_INSTANCE]->(p2:Process)";
					statementfilter += "WITH p, a, proc, procCandidate, duration.between(datetime(procCandidate.created), datetime()) as runtime \r\n";
					statementfilter += "WHERE runtime.months > 0 OR runtime.days >= 30 \r\n";
				}
			}else{
				statementfilter += "OPTIONAL MATCH (a)-[:IS_APPROVERCANDIDATE]->(procCandidate:ProcessInstance)\r\n";
			}
			
			// Candidate-Request (APPROVING) with days
			if (candidateruntime != null && (candidaterequest == null || !candidaterequest.equals("withcriticalapprovals") && !candidaterequest.equals("withcriticalclaimedapprovals"))) {
				// candidateruntime adds an age filter unless a critical variant already applied
				// one. runtime.months and runtime.days are the month and day components of the
				// Cypher duration. Traces: 0 keeps instances less than a full day old (months 0
				// and days 0); 7 keeps months 0 and days >= 7; 45 keeps months > 0 or days >= 45.
				statementfilter += "WITH p, a, proc, procCandidate, duration.between(datetime(procCandidate.created), datetime()) as runtime \r\n";
				if (candidateruntime == 0) {
					statementfilter += "WHERE runtime.months = 0 AND runtime.days = 0 \r\n";
				} else if (candidateruntime <= 30) {
					statementfilter += "WHERE runtime.months = 0 AND runtime.days >= " + candidateruntime + " \r\n";
				} else {
					statementfilter += "WHERE runtime.months > 0 OR runtime.days >= " + candidateruntime + " \r\n";
				}
			}
            
			// Request-Level: important for "high lvl" in "Handlungsbedarfe"
			// Search for possible candidates which could only "claim" the process instance
			// In this case the output of 'approver' needs to be filter
			statementfilter+="OPTIONAL MATCH (procCandidate)<-[:IS_APPROVER]-(approver:Account)\r\n";
			// Keeps candidate instances that no one has claimed, or that were claimed by this same
			// account. An instance claimed by somebody else therefore does not count as pending
			// for this person.
			statementfilter+="WITH p, a, proc, procCandidate, approver\r\n";
			statementfilter+="WHERE approver IS NULL OR approver = a\r\n";
			// Level of Process
			statementfilter+="OPTIONAL MATCH (procCandidate)-[:IS_INSTANCE]->(proc2:Process)\r\n";
			
			// Count with distinct to avoid duplicates
			statementfilter+="WITH p,\r\n";
			// All rows of a person collapse here. collect(DISTINCT ...) removes the duplicates
			// produced by the joins above, and max of the durations gives the age of the oldest
			// candidate instance. The CASE picks the highest level present: any 'high' beats
			// 'medium', which beats 'low'. With no level at all the result is null.
			statementfilter+="     collect(DISTINCT proc) as initiatorProcs,\r\n";
			statementfilter+="     collect(DISTINCT procCandidate) as candidateProcs,\r\n";
			statementfilter+="     max(duration.between(datetime(procCandidate.created), datetime())) as candidateruntime,\r\n";
			statementfilter+="     CASE \r\n";
			statementfilter+="       WHEN 'high'   IN collect(proc2.level) THEN 'high'\r\n";
			statementfilter+="       WHEN 'medium' IN collect(proc2.level) THEN 'medium'\r\n";
			statementfilter+="       WHEN 'low'    IN collect(proc2.level) THEN 'low'\r\n";
			statementfilter+="       ELSE null\r\n";
			statementfilter+="     END as candidatelevel\r\n";
			
			// Approved-Request (APPROVER)
			statementfilter+="OPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a2:Account)\r\n";
			statementfilter+="OPTIONAL MATCH (a2)-[:IS_APPROVER]->(procApprover:ProcessInstance)\r\n";
			
			// Count with distinct to avoid duplicates
			statementfilter+="WITH p, initiatorProcs, candidateProcs, candidatelevel, candidateruntime,\r\n";
			statementfilter+="     collect(DISTINCT procApprover) as approverProcs\r\n";
			
			// Target-Request (SUBMITTED)
			if (targetrequest != null && !targetrequest.equals("")) {
				// Target filtering works like the initiated filter: a given processid makes it a
				// required MATCH, otherwise an OPTIONAL MATCH is used. This pattern starts at the
				// person itself, not at one of its accounts.
				statementfilter += "MATCH (p)-[:IS_TARGET]->(procTarget:ProcessInstance)-[:IS_INSTANCE]->(p3:Process{processid: " + 
						           queryParameters.addParameter("targetrequest", targetrequest, "p3")+"})";
			} else {
				statementfilter += "OPTIONAL MATCH (p)-[:IS_TARGET]->(procTarget:ProcessInstance)\r\n";
			}
			
			// Target-Request (SUBMITTED) with days
			if (targetruntime != null) {
				// Applies the same day-threshold rule as candidateruntime to the target instance.
				// For example, 30 gives months = 0 and days >= 30, while 31 gives months > 0 or
				// days >= 31.
				statementfilter += "WITH p, initiatorProcs, candidateProcs, candidatelevel, candidateruntime, approverProcs, procTarget, duration.between(datetime(procTarget.created), datetime()) as runtime \r\n";
				if (targetruntime == 0) {
					statementfilter += "WHERE runtime.months = 0 AND runtime.days = 0 \r\n";
				} else if (targetruntime <= 30) {
					statementfilter += "WHERE runtime.months = 0 AND runtime.days >= " + targetruntime + " \r\n";
				} else {
					statementfilter += "WHERE runtime.months > 0 OR runtime.days >= " + targetruntime + " \r\n";
				}
			}

			// Return statement
			statementfilter+=" RETURN p.surname as surname, " +
			                 " p.givenname as givenname, " +
			                 " p.uniqueid as uniqueid, " +
			                 " p.globaluniqueid as globaluniqueid, " +
			                 " p.status as status, " +
			                 " p.statusreason as statusreason, " +
			                 " p.statusadditional as statusadditional, " +
			                 " p.type as type, " +
			                 " size(initiatorProcs)  as initiatorcount, " +
			                 " size(candidateProcs)  as approvercandidatecount, " +
			                 " size(approverProcs)   as approvercount, " +
			                 " count(DISTINCT procTarget) as targetcount, " +
			                 " candidatelevel, " +
			                 " tostring(candidateruntime) as candidateruntime, " +
			                 " tostring(max(duration.between(datetime(procTarget.created), datetime()))) as targetruntime " +
			                 " ORDER BY "+sortstring;
			
			// At this point the statement is complete. targetcount and targetruntime are
			// aggregated in the RETURN itself, grouped by the person columns and the lists carried
			// forward. Durations are returned as text through tostring, so sorting on them
			// compares strings.
			log.debug("filterPersonsForRequestsView...[statement]: "+statementfilter);
			// Get XML with the help of pagination
			if(page == 0){ 
				return Requests.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons","person",queryParameters.getQueryParameters());
			} else {
				Paging paging = new Paging(Requests.dacconnection.dacsystemdb().db());
				try {
					XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "persons","person",pagesize,page);
					return xmlPage;
				} catch (GraphException e) { e.printStackTrace(); }
			}
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterPersonsForRequestsView...[ERROR]: "+e);  
		}
		return null;
	}
	
	/**
	* Filter for requestsview (Handlungsbedarfe)
	* @param  manageruniqueid	globaluniqueid of the manager
	* @param  log				Logger
	* @param  surname		 	surname
	* @param  givenname			givenname
	* @param  initiatedrequest	initiatedrequest
	* @param  targetrequest		targetrequest
	* @param  targetruntime		targetruntime
	* @param  candidaterequest	candidaterequest
	* @param  candidateruntime	candidateruntime
	* @param  type			 	type
	* @param  status		 	status
	* @param  sortfield			field to sort for
	* @param  sortdirection		direction of sort
	* @param  pagesize			size of page
	* @param  page				nr of page (0: without paging)
	* @return XML object of returned data
	*/
	public static XML filterPersonsForManagerRequestsView(String manageruniqueid, GadgetLogger log, String surname, String givenname, String initiatedrequest,
	                                               String targetrequest, Integer targetruntime, String candidaterequest, Integer candidateruntime,
	                                               String type, String status, String sortfield, String sortdirection, int pagesize, int page) {
		
		// Builds the same query as filterPersonsForRequestsView. The only difference is the start
		// pattern, which limits persons to those linked by IS_PERSONMANAGER from the person whose
		// globaluniqueid is manageruniqueid. The manager id is inlined; all other filters are
		// parameters. A change to one of the two request views needs the same change in the other
		// to keep their results alike.
		log.debug("filterPersonsForManagerRequestsView...[Datahelper]...running");
		sortfield = checkSortToken(sortfield, "[A-Za-z0-9_.]*");
		sortdirection = checkSortToken(sortdirection, "(?i)(ASC|DESC|ASCENDING|DESCENDING)?");
		
		String sortstring = "";
		if(sortfield != null && sortfield.equals("requests")){
			sortstring = "initiatorcount " + sortdirection;
		}else if(sortfield != null && sortfield.equals("givenname")){
			sortstring = "tolower(givenname) " + sortdirection;
		}else if(sortfield != null && sortfield.equals("surname")){
			sortstring = "tolower(surname) " + sortdirection;
		}else{
			sortstring = sortfield + " " + sortdirection;
		}
		
		try {
			QueryParameters queryParameters = new QueryParameters();
			
			// Start query
			String statementfilter = "MATCH (p:Person)<-[:IS_PERSONMANAGER]-(p2:Person{globaluniqueid:'"+manageruniqueid+"'}) \r\n";
			// From here on the filters, request patterns, runtime thresholds and aggregation are
			// identical to the general requests view, including its WHERE/AND handling through
			// first.
			boolean first = true;
			
			// Filter by surname
			if (surname != null && !surname.equals("")) {
				first = false;
				statementfilter = statementfilter + " WHERE p.surnamelow contains " +
				                  queryParameters.addParameter("surname", surname, "p") + "\r\n";
			}
			
			// Filter by givenname
			if (givenname != null && !givenname.equals("")) {
				if (first) statementfilter = statementfilter + " WHERE ";
				else statementfilter = statementfilter + " AND ";
				statementfilter = statementfilter + " p.givennamelow contains " +
				                  queryParameters.addParameter("givenname", givenname, "p") + "\r\n";
				first = false;
			}
			
			// Filter by type
			if (type != null && !type.equals("")) {
				if (first) statementfilter = statementfilter + " WHERE ";
				else statementfilter = statementfilter + " AND ";
				statementfilter = statementfilter + " p.type = " +
				                  queryParameters.addParameter("type", type, "p") + "\r\n";
				first = false;
			}
			
			// Filter by status
			if (status != null && !status.equals("")) {
				if (first) statementfilter = statementfilter + " WHERE ";
				else statementfilter = statementfilter + " AND ";
				statementfilter = statementfilter + " p.status = " +
				                  queryParameters.addParameter("status", status, "p") + "\r\n";
				first = false;
			}

			// Correlation to Account
			statementfilter += " OPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a:Account) \r\n WITH p, a \r\n";
			
			/*************************** Filter by Requests ***************************/
			
			// Initator-Request (INITIATED)
			if (initiatedrequest != null && !initiatedrequest.equals("")) {
				statementfilter += "MATCH (a)-[:IS_INITIATOR]->(proc:ProcessInstance)-[:IS_INSTANCE]->(p1:Process{processid: " +
				                   queryParameters.addParameter("initiatedrequest", initiatedrequest, "p1")+"})";
			} else {
				statementfilter += "OPTIONAL MATCH (a)-[:IS_INITIATOR]->(proc:ProcessInstance)\r\n";
			}
			
			// Approver-Request (APPROVING)
			if( candidaterequest != null && !candidaterequest.equals("")){ 
				// Candidate
				if(candidaterequest.equals("withapprovals")){
					statementfilter += "MATCH (a)-[:IS_APPROVERCANDIDATE]->(procCandidate:ProcessInstance)-[:IS_INSTANCE]->(p2:Process)";
				}else if(candidaterequest.equals("withcriticalapprovals")){
					statementfilter += "MATCH (a)-[:IS_APPROVERCANDIDATE]->(procCandidate:ProcessInstance)-[:IS_INSTANCE]->(p2:Process)";
					statementfilter += "WITH p, a, proc, procCandidate, duration.between(datetime(procCandidate.created), datetime()) as runtime \r\n";
					statementfilter += "WHERE runtime.months > 0 OR runtime.days >= 30 \r\n";
				// Approver
				}else if(candidaterequest.equals("withclaimedapprovals")){
					statementfilter += "MATCH (a)-[:IS_APPROVER]->(procCandidate:ProcessInstance)-[:IS_INSTANCE]->(p2:Process)";
				}else if(candidaterequest.equals("withcriticalclaimedapprovals")){
					statementfilter += "MATCH (a)-[:IS_APPROVER]->(procCandidate:ProcessInstance)-[:IS_INSTANCE]->(p2:Process)";
					statementfilter += "WITH p, a, proc, procCandidate, duration.between(datetime(procCandidate.created), datetime()) as runtime \r\n";
					statementfilter += "WHERE runtime.months > 0 OR runtime.days >= 30 \r\n";
				}
			}else{
				statementfilter += "OPTIONAL MATCH (a)-[:IS_APPROVERCANDIDATE]->(procCandidate:ProcessInstance)\r\n";
			}
			
			// Candidate-Request (APPROVING) with days
			if (candidateruntime != null && (candidaterequest == null || !candidaterequest.equals("withcriticalapprovals") && !candidaterequest.equals("withcriticalclaimedapprovals"))) {
				statementfilter += "WITH p, a, proc, procCandidate, duration.between(datetime(procCandidate.created), datetime()) as runtime \r\n";
				if (candidateruntime == 0) {
					statementfilter += "WHERE runtime.months = 0 AND runtime.days = 0 \r\n";
				} else if (candidateruntime <= 30) {
					statementfilter += "WHERE runtime.months = 0 AND runtime.days >= " + candidateruntime + " \r\n";
				} else {
					statementfilter += "WHERE runtime.months > 0 OR runtime.days >= " + candidateruntime + " \r\n";
				}
			}
            
			// Request-Level: important for "high lvl" in "Handlungsbedarfe"
			// Search for possible candidates which could only "claim" the process instance
			// In this case the output of 'approver' needs to be filter
			statementfilter+="OPTIONAL MATCH (procCandidate)<-[:IS_APPROVER]-(approver:Account)\r\n";
			statementfilter+="WITH p, a, proc, procCandidate, approver\r\n";
			statementfilter+="WHERE approver IS NULL OR approver = a\r\n";
			// Level of Process
			statementfilter+="OPTIONAL MATCH (procCandidate)-[:IS_INSTANCE]->(proc2:Process)\r\n";
			
			// Count with distinct to avoid duplicates
			statementfilter+="WITH p,\r\n";
			statementfilter+="     collect(DISTINCT proc) as initiatorProcs,\r\n";
			statementfilter+="     collect(DISTINCT procCandidate) as candidateProcs,\r\n";
			statementfilter+="     max(duration.between(datetime(procCandidate.created), datetime())) as candidateruntime,\r\n";
			statementfilter+="     CASE \r\n";
			statementfilter+="       WHEN 'high'   IN collect(proc2.level) THEN 'high'\r\n";
			statementfilter+="       WHEN 'medium' IN collect(proc2.level) THEN 'medium'\r\n";
			statementfilter+="       WHEN 'low'    IN collect(proc2.level) THEN 'low'\r\n";
			statementfilter+="       ELSE null\r\n";
			statementfilter+="     END as candidatelevel\r\n";
			
			// Approved-Request (APPROVER)
			statementfilter+="OPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a2:Account)\r\n";
			statementfilter+="OPTIONAL MATCH (a2)-[:IS_APPROVER]->(procApprover:ProcessInstance)\r\n";
			
			// Count with distinct to avoid duplicates
			statementfilter+="WITH p, initiatorProcs, candidateProcs, candidatelevel, candidateruntime,\r\n";
			statementfilter+="     collect(DISTINCT procApprover) as approverProcs\r\n";
			
			// Target-Request (SUBMITTED)
			if (targetrequest != null && !targetrequest.equals("")) {
				statementfilter += "MATCH (p)-[:IS_TARGET]->(procTarget:ProcessInstance)-[:IS_INSTANCE]->(p3:Process{processid: " + 
						           queryParameters.addParameter("targetrequest", targetrequest, "p3")+"})";
			} else {
				statementfilter += "OPTIONAL MATCH (p)-[:IS_TARGET]->(procTarget:ProcessInstance)\r\n";
			}
			
			// Target-Request (SUBMITTED) with days
			if (targetruntime != null) {
				statementfilter += "WITH p, initiatorProcs, candidateProcs, candidatelevel, candidateruntime, approverProcs, procTarget, duration.between(datetime(procTarget.created), datetime()) as runtime \r\n";
				if (targetruntime == 0) {
					statementfilter += "WHERE runtime.months = 0 AND runtime.days = 0 \r\n";
				} else if (targetruntime <= 30) {
					statementfilter += "WHERE runtime.months = 0 AND runtime.days >= " + targetruntime + " \r\n";
				} else {
					statementfilter += "WHERE runtime.months > 0 OR runtime.days >= " + targetruntime + " \r\n";
				}
			}

			// Return statement
			statementfilter+=" RETURN p.surname as surname, " +
			                 " p.givenname as givenname, " +
			                 " p.uniqueid as uniqueid, " +
			                 " p.globaluniqueid as globaluniqueid, " +
			                 " p.status as status, " +
			                 " p.statusreason as statusreason, " +
			                 " p.statusadditional as statusadditional, " +
			                 " p.type as type, " +
			                 " size(initiatorProcs)  as initiatorcount, " +
			                 " size(candidateProcs)  as approvercandidatecount, " +
			                 " size(approverProcs)   as approvercount, " +
			                 " count(DISTINCT procTarget) as targetcount, " +
			                 " candidatelevel, " +
			                 " tostring(candidateruntime) as candidateruntime, " +
			                 " tostring(max(duration.between(datetime(procTarget.created), datetime()))) as targetruntime " +
			                 " ORDER BY "+sortstring;
			
			log.debug("filterPersonsForManagerRequestsView...[statement]: "+statementfilter);
			// Get XML with the help of pagination
			if(page == 0){ 
				return Requests.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons","person",queryParameters.getQueryParameters());
			} else {
				Paging paging = new Paging(Requests.dacconnection.dacsystemdb().db());
				try {
					XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "persons","person",pagesize,page);
					return xmlPage;
				} catch (GraphException e) { e.printStackTrace(); }
			}
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterPersonsForManagerRequestsView...[ERROR]: "+e);  
		}
		return null;
	}
	
	/**
	 * Converts each character outside Basic Latin using a properties file whose keys are octal
	 * code points, and reports whether every character could be mapped. The result is a strings
	 * element with a string<i> child per non-empty input. Each child holds oldvalue and, only when
	 * all of its characters were mapped, newvalue. The root then gets missingcharconvertings if
	 * anything failed, followed by success. A missing or unreadable file throws an exception
	 * carrying an error code.
	 */
	public static XML convertSpecialChars(String[] strings) throws Exception {
		// read the convertings file (containing the octal unicode code points as keys and their replacements as values)
		String convertingfilename = null;
		String alternativecontentpath = null;
		try {
			// Errors while reading the configuration parameter are ignored. A null
			// alternativecontentpath simply falls back to the default resource path.
			alternativecontentpath = Gadget.gdConfig.getParameter("alternativecontentpath");
		} catch (Exception e) { }

		// build path of file
		if (alternativecontentpath != null && !alternativecontentpath.equalsIgnoreCase("")) {
			// A separator is appended when missing, so both a folder with and without a trailing
			// separator work. The alternative file is used only if it actually exists there.
			if (!alternativecontentpath.endsWith(File.separator)) {
				alternativecontentpath += File.separator;
			}
			File alternativeFile = new File(alternativecontentpath + "convertings.properties");
			if (alternativeFile.exists()) {
				convertingfilename = alternativecontentpath + "convertings.properties";
			}
		}
		if (convertingfilename == null) {
			// default: use file from content
			convertingfilename = Requests.resourcepath + "convertings.properties";
		}
		
		// check if file is available
		File convertingfile = new File(convertingfilename);
		// The file is checked before it is opened, so a missing file is reported with
		// ERROR_CONVERTINGFILE_NOTEXISTS rather than as a read error.
		if (!convertingfile.exists()) { throw new Exception("ERROR_CONVERTINGFILE_NOTEXISTS"); }
		
		// read file
		Properties prop = new Properties();
		try {
			InputStream input = new FileInputStream(convertingfilename);
			prop.load(input);
			input.close();
		} catch (IOException ex) {
			throw new Exception("ERROR_READING_CONVERTINGFILE");
		}
		
		XML xmlStrings = new XML("strings");

		Boolean success = true;
		String missingchars = ""; // in case we have missing chars
		// Null and empty strings are skipped, but the index i still advances, so element names
		// keep the input position. For example, inputs {"a", "", "b"} produce string0 and string2.
		for (int i = 0; i < strings.length; i++) {
			String string = strings[i];
			if (string != null && !string.equalsIgnoreCase("")) {
				XML xmlString = new XML("string"+i);
				xmlString.appendNode("oldvalue", string);
				
				Boolean found = true;
				String newstring = ""; // converted string
				char[] chars = string.toCharArray();
				for (int j = 0; j < chars.length; j++) {
					// Convert only if char is not of Unicode "Basic Latin"
					if(!Character.UnicodeBlock.of(chars[j]).toString().equals("BASIC_LATIN")){
						char thischar = chars[j];
						int codePoint = Character.codePointAt(chars, j);
						String schar = Character.valueOf((char) thischar).toString(); // returns the string of the char
						// ex. 771
						String newchar = prop.getProperty(Integer.toOctalString(codePoint));
						// if no mapping found, do not convert
						if (newchar == null) {
							// error - no mapping found
							found = false;
							// A missing mapping drops that character from newstring and records it
							// as char(octalkey);. Conversion goes on, so all missing characters of
							// all strings are reported together.
							Gadget.log.error("convertSpecialChars()...replaceSpecialChars...no mapping for: "+schar+" [Octet Unicode #: "+Integer.toOctalString(codePoint)+"] found!");
							missingchars += schar+"("+Integer.toOctalString(codePoint)+");"; // return chars of missing mappings. Create in format char1(key1);char2...
						} else {
							// success
							Gadget.log.debug("convertSpecialChars()...[Octet Unicode #: "+Integer.toOctalString(codePoint)+"] --> "+newchar+"");
							newstring += newchar;
						}
					}
					else
						newstring +=  chars[j];
				}
				// A string with any unmapped character gets no newvalue element, only its
				// oldvalue, and this marks the whole result as unsuccessful.
				if (found) {
					xmlString.appendNode("newvalue", newstring);
				} else {
					success = false;
				}
				xmlStrings.appendXML(xmlString);
			} 
		}
		if (!success) {
			// The trailing ';' of the accumulated list is cut off, so "x(1);y(2);" becomes
			// "x(1);y(2)". This only runs when success is false, which guarantees at least one
			// entry.
			xmlStrings.appendNode("missingcharconvertings", missingchars.substring(0, missingchars.length() - 1));
		}
		xmlStrings.appendNode("success", success.toString());
		return xmlStrings;
	}

	/**
	 * Builds a candidate account name from the chosen scheme and keeps changing it until
	 * isAccountPresentInSystems finds it in none of the ';'-separated systems. GIVENNAMEFIRST
	 * (also the default) and SURNAMEFIRST take more and more leading characters of givenname, then
	 * switch to a counter appended to the full names. RANDOMNUMBER draws a new 10-digit string
	 * each round. Returns an accountname element holding value and success.
	 */
	public static XML generateUniqueAccountname(String systemids, String method, String givenname, String surname) throws Exception {
		Gadget.log.info("generateUniqueAccountname()...running");
		/* Create result XML '<accountname><value></value><success></success></accountname>' */
		XML xmlAccountname = new XML("accountname");
		/* initiate with successful value */
		Boolean success = true;
		String uniqueaccountname = "";
		/* Initiate with minimum number of chars from givenname */
		int charcount = 1;
		/* Counter for numbers (if not available for chars) */
		int count = -1;
		/* Apply schemas for different of building the uniqueaccountname */
		switch(method) {
			// Starting with charcount 1 requires a givenname of at least one character; otherwise
			// substring throws StringIndexOutOfBoundsException. A null method throws
			// NullPointerException at the switch.
			case "GIVENNAMEFIRST": uniqueaccountname = givenname.substring(0,charcount)+surname; break;
			case "SURNAMEFIRST": uniqueaccountname = surname+givenname.substring(0,charcount); break;
			case "RANDOMNUMBER": uniqueaccountname = generateRandomID(10); break;
			default: uniqueaccountname = givenname.substring(0,charcount)+surname; break;	
		}
		Gadget.log.info("generateUniqueAccountname()...uniqueaccountname (loop #0): "+uniqueaccountname);
		// Trace for GIVENNAMEFIRST with givenname "Ab" and surname "Cd": ACd, then AbCd, then
		// AbCd0, AbCd1 and so on. RANDOMNUMBER never raises count, so it keeps drawing until a
		// free number comes up.
		while(isAccountPresentInSystems(systemids, uniqueaccountname)) {
			charcount++;
			/* Apply schemas for different of building the uniqueaccountname */
			switch(method) {
			case "GIVENNAMEFIRST": 
				if (charcount <= givenname.length()) uniqueaccountname = givenname.substring(0,charcount)+surname;
				// if no more char available from name: add number
				else { 
					count++; 
					uniqueaccountname = givenname+surname+String.valueOf(count);
				}
				break;
			case "SURNAMEFIRST": 
				if (charcount <= givenname.length()) uniqueaccountname = surname+givenname.substring(0,charcount);
				else {
					count++;
					uniqueaccountname = surname+givenname+String.valueOf(count);
				}
				break;
			// Random string with 10 characters
			case "RANDOMNUMBER": uniqueaccountname = generateRandomID(10); break;
			default: 
				if (charcount <= givenname.length()) uniqueaccountname = givenname.substring(0,charcount)+surname;
				else {
					count++;
					uniqueaccountname = givenname+surname+String.valueOf(count);
				}		
				break;
			}
			// After 19 and if accountname exists, return false!
			if (count > 19 ) {
				// Once count reaches 20, the loop stops before AbCd20 is checked. success becomes
				// false, and AbCd20 is still returned as the value.
				success = false;
				break;
			}
			Gadget.log.info("generateUniqueAccountname()...uniqueaccountname (loop #"+String.valueOf(charcount-1)+"): "+uniqueaccountname);
		}
		xmlAccountname.appendNode("value", uniqueaccountname);	
		xmlAccountname.appendNode("success", success.toString());	
		return xmlAccountname;
	}

	/**
	 * Builds an identity name from accountname plus "_t" when type is test, or "_a" otherwise,
	 * capped at 20 characters by shortening the account part. While isIdentityPresentInSystems
	 * reports the name as taken, a counter is appended. RANDOMNUMBER uses 10 random digits
	 * instead. Returns an identityname element holding value and success, with the same count > 19
	 * limit as the account-name generator.
	 */
	public static XML generateUniqueIdentityname(String systemids, String method, String type, String accountname) throws Exception {
		Gadget.log.info("generateUniqueIdentityname()...running");
		/* Create result XML '<identityname><value></value><success></success></identityname>' */
		XML xmlIdentityname = new XML("identityname");
		/* initiate with successful value */
		Boolean success = true;
		String uniqueidentityname = "";
		/* Loop counter (used for logging) */
		int charcount = 1;
		/* Counter for numbers */
		int count = -1;
		String suffix = "";
		/* Define suffix (last letter): _t(est) or _a(dmin) */
		if (type != null && type.equalsIgnoreCase("test")) suffix = "_t"; else suffix = "_a";
		/* Apply schemas for different of building the uniqueidentityname */
		switch(method) {
			/* Random string with 10 characters */
			case "RANDOMNUMBER": uniqueidentityname = DataHelper.generateRandomID(10); break;
			/* Accountname+suffix */
			default: 
				/* Account+suffix */
				uniqueidentityname = accountname+suffix; 
				/* If overflow(>20) account-suffix*/
				if (uniqueidentityname.length() > 20) uniqueidentityname = accountname.substring(0,accountname.length()-(uniqueidentityname.length()-20))+suffix;
				break;	
		}
		Gadget.log.info("generateUniqueIDentityname()...uniqueidentityname (loop #0): "+uniqueidentityname);
		// Cap trace: a 25-character accountname plus "_a" gives 27 characters, so 7 are cut,
		// leaving the first 18 characters plus "_a". In the loop the counter is added before the
		// cap: with count 0, the first 17 characters plus "_a0" make 20; with count 10, the first
		// 16 plus "_a10".
		while(isIdentityPresentInSystems(systemids, uniqueidentityname)) {
			charcount++;
			/* Apply schemas for different of building the uniqueidentityname */
			switch(method) {
			case "RANDOMNUMBER": uniqueidentityname = DataHelper.generateRandomID(10); break;
			default: 
				// add number
				count++; 
				uniqueidentityname = accountname+suffix+String.valueOf(count);
				/* If overflow(>20) shorten accountname */
				if (uniqueidentityname.length() > 20) uniqueidentityname = accountname.substring(0,accountname.length()-(uniqueidentityname.length()-20))+suffix+String.valueOf(count);
				break;
			}
			// After 19 and if identityname exists, return false!
			if (count > 19 ) {
				success = false;
				break;
			}
			Gadget.log.info("generateUniqueIdentityname()...uniqueidentityname (loop #"+String.valueOf(charcount-1)+"): "+uniqueidentityname);	
		}
		xmlIdentityname.appendNode("value", uniqueidentityname);	
		xmlIdentityname.appendNode("success", success.toString());	
		return xmlIdentityname;
	}

	/**
	 * Draws random passwords until one fully matches regex, trying at most 1000 times, and returns
	 * the result encrypted with the configured decryptionhash inside a password element. The plain
	 * text never leaves this method. length must parse as an integer, or Integer.valueOf throws
	 * NumberFormatException, and it must be positive. regex must compile.
	 */
	public static XML generatePassword(String method, String length, String regex) throws Exception {
		Gadget.log.info("generatePassword()...running");
		/* Create result XML '<password><value></value><success></success></password>' */
		XML xmlPassword = new XML("password");
		/* initiate with successful value */
		Boolean success = true;
		String password = "";
		int iLength = Integer.valueOf(length);
		
		// Laenge muss positiv sein
		if (iLength <= 0) {
		    throw new IllegalArgumentException("ERROR_WRONG_LENGTH");
		}
		
		// Regex-Muster kompilieren
        Pattern pattern = Pattern.compile(regex);
	
		// Zufallsgenerator
	    SecureRandom random = new SecureRandom();
	
	    // Zeichenmengen definieren
	    String upperCaseChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	    String lowerCaseChars = "abcdefghijklmnopqrstuvwxyz";
	    String numberChars = "0123456789";
	    String specialChars = "!@#$%^&*()_-+=<>?/{}[]|";
	    String allChars = upperCaseChars + lowerCaseChars + numberChars + specialChars;
	    
	    int maxAttempts = 1000;  // Anzahl der Versuche, um ein Passwort zu generieren
	
	    // Each attempt starts with one upper-case letter, one lower-case letter, one digit and one
	    // special character, fills up to iLength from the combined set, and then shuffles. For
	    // length 12 that is 4 fixed plus 8 free characters. A length of 1 to 3 still yields four
	    // characters, because the fill loop starts at 4.
	    for (int attempts = 0; attempts < maxAttempts; attempts++) {
	        StringBuilder sbPassword = new StringBuilder(iLength);
	
	        // Mindestens 1 Gross-, 1 Kleinbuchstabe, 1 Zahl und 1 Sonderzeichen sicherstellen
	        sbPassword.append(upperCaseChars.charAt(random.nextInt(upperCaseChars.length()))); // 1 Grossbuchstabe
	        sbPassword.append(lowerCaseChars.charAt(random.nextInt(lowerCaseChars.length()))); // 1 Kleinbuchstabe
	        sbPassword.append(numberChars.charAt(random.nextInt(numberChars.length())));   // 1 Zahl
	        sbPassword.append(specialChars.charAt(random.nextInt(specialChars.length())));  // 1 Sonderzeichen
	
	        // Die restlichen Zeichen zufaellig hinzufuegen
	        for (int i = 4; i < iLength; i++) {
	            sbPassword.append(allChars.charAt(random.nextInt(allChars.length())));
	        }
	
	        // Passwort durchmischen (Shuffle)
	        char[] cPassword = sbPassword.toString().toCharArray();
	        // Each position is swapped with a random position anywhere in the array, so the four
	        // guaranteed characters do not stay at the front.
	        for (int i = 0; i < cPassword.length; i++) {
	            int j = random.nextInt(cPassword.length);
	            char temp = cPassword[i];
	            cPassword[i] = cPassword[j];
	            cPassword[j] = temp;
	        }
	
	        // Passwort in String konvertieren
	        String generatedpassword = new String(cPassword);
	
	        // Pruefen, ob das Passwort dem Regex-Muster entspricht
	        if (pattern.matcher(generatedpassword).matches()) {
	        	try {
					// An encryption failure is logged and rethrown as ERROR_ENCRYPTING_PASSWORD.
					// The first matching password ends the method at once.
					String encryptedpassword = Encryption.encrypt(generatedpassword,Requests.gdConfig.getParameter("decryptionhash"));
					xmlPassword.appendNode("value", encryptedpassword);	
					xmlPassword.appendNode("success", success.toString());	
					return xmlPassword;	
				} catch (Exception e) {
					Gadget.log.info("generatePassword()...authenticate()...unable to encrypt password.");
					throw new Exception("ERROR_ENCRYPTING_PASSWORD");
				}
	        }
	    }

	    // Wenn das Passwort innerhalb der maxAttempts nicht generiert wird
	    Gadget.log.error("generatePassword()...unable to generate Password for regex: "+regex);
	    // Reached after 1000 attempts that did not match, for example with a regex that no mix of
	    // these character sets can satisfy.
	    throw new IllegalArgumentException("ERROR_GENERATING_PASSWORD");
	    
	}
	
	/**
	 * Checks each ';'-separated system id, for example "s1;s2", for an Account with this exact
	 * name owned by that System, and stops at the first hit. A query error for one system only
	 * skips that system. The returned name is compared ignoring case. A null systemids throws
	 * NullPointerException at split.
	 */
	private static boolean isAccountPresentInSystems(String systemids, String uniqueaccountname) {
		Boolean found = false;
		String[] systemid = systemids.split(";");
		for (int f = 0; f < systemid.length; f++) {			
			String statement = "MATCH (a:Account {name:'"+uniqueaccountname+"'})<-[:OWNS_ACCOUNT]-(s:System {systemid: '"+systemid[f]+"'}) RETURN a.name AS name;";
			try {
				Gadget.log.debug("isAccountPresentInSystems()...statement:"+statement);
				String accountname = Requests.dacconnection.dacsystemdb().db().getString(statement,"name");
				Gadget.log.debug("isAccountPresentInSystemss()...accountname: "+accountname);
				if ((accountname != null) && (accountname.equalsIgnoreCase(uniqueaccountname))) { found = true; break; }
			} catch (GraphException e1) { e1.printStackTrace(); }
		}
		return found;
	}
	
	/**
	 * Same check as isAccountPresentInSystems, applied to Identity nodes owned through
	 * OWNS_IDENTITY.
	 */
	private static boolean isIdentityPresentInSystems(String systemids, String uniqueidentityname) {
		Boolean found= false;
		String[] systemid = systemids.split(";");
		for (int f = 0; f < systemid.length; f++) {			
			String statement = "MATCH (i:Identity {name:'"+uniqueidentityname+"'})<-[:OWNS_IDENTITY]-(s:System {systemid: '"+systemid[f]+"'}) RETURN i.name AS name;";
			try {
				Gadget.log.debug("isIdentityPresentInSystems()...statement:"+statement);
				String identityname = Requests.dacconnection.dacsystemdb().db().getString(statement,"name");
				Gadget.log.debug("isIdentityPresentInSystems()...identityname: "+identityname);
				if ((identityname != null) && (identityname.equalsIgnoreCase(uniqueidentityname))) { found = true; break; }
			} catch (GraphException e1) { e1.printStackTrace(); }
		}
		return found;
	}

	/**
	 * Loads filename.xml from alternativecontentpath when the file exists there, otherwise from
	 * Requests.resourcepath, and parses it with XML.fromFile. A missing file throws
	 * ERROR_DATAFILE_NOTEXISTS.
	 */
	public static XML getDataFromFile(String filename) throws Exception {
		String xmlfilename = null;
		String alternativecontentpath = null;
		try {
			alternativecontentpath = Gadget.gdConfig.getParameter("alternativecontentpath");
		} catch (Exception e) { }

		// Create the filename
		if (alternativecontentpath != null && !alternativecontentpath.equalsIgnoreCase("")) {
			if (!alternativecontentpath.endsWith(File.separator)) {
				alternativecontentpath += File.separator;
			}
			File alternativeFile = new File(alternativecontentpath + filename+ ".xml");
			if (alternativeFile.exists()) {
				xmlfilename =alternativecontentpath + filename+ ".xml";
			}
		}
		if (xmlfilename == null) {
			// nonspecific path
			xmlfilename =Requests.resourcepath + filename+ ".xml";
		}
		Gadget.log.debug("getDataFromFile()...trying to read data from file: "+xmlfilename);
		File fXMLfile = new File(xmlfilename);
		if (!fXMLfile.exists()) { throw new Exception("ERROR_DATAFILE_NOTEXISTS"); }
		// basepath is the folder part in front of filename.xml. The file's canonical path must lie
		// inside the canonical base folder. A name such as "../x" that resolves elsewhere is
		// rejected with the same not-exists error as a missing file.
		String basepath = xmlfilename.substring(0, xmlfilename.length() - (filename + ".xml").length());
		if (!fXMLfile.getCanonicalPath().startsWith(new File(basepath).getCanonicalPath() + File.separator)) { throw new Exception("ERROR_DATAFILE_NOTEXISTS"); }
		XML xmlData = new XML("temp");
		xmlData = XML.fromFile(fXMLfile);
		return xmlData;
	}
	
	/**
	 * Attaches a target to an existing instance in three statements. The first adds IS_TARGET from
	 * the instance, the second adds IS_TARGET from its ProcessInstanceHistoryNode, and the third
	 * adds IS_ACTIONTARGET into all history events except delete_node. Each statement also copies
	 * the target fields onto the node it links. MERGE keeps repeated calls from adding duplicate
	 * relationships. All four inputs must be non-empty, or false is returned without touching the
	 * graph. Any exception is logged and also gives false.
	 */
	public static boolean linkProcessInstanceTargetRetroactive(
            String processtargetuniqueidpropertyname,
            String processtargetuniqueid,
            String processtargetobjecttype,
            String processinstanceid) {

        try {
            if (processtargetuniqueidpropertyname == null || processtargetuniqueidpropertyname.equalsIgnoreCase("")) return false;
            if (processtargetuniqueid == null || processtargetuniqueid.equalsIgnoreCase("")) return false;
            if (processtargetobjecttype == null || processtargetobjecttype.equalsIgnoreCase("")) return false;
            if (processinstanceid == null || processinstanceid.equalsIgnoreCase("")) return false;

            // The display name is "surname, givenname" for a Person and name for other types, or
            // "" when not found. It is stored on each linked event as actiontargetname.
            String actiontargetname = DataHelper.getActionObjectName(processtargetobjecttype, processtargetuniqueidpropertyname, processtargetuniqueid);

            // 1) Link current ProcessInstance to TARGET
            String statement1 =
                    "MATCH (pi:ProcessInstance {processinstanceid: '" + processinstanceid + "'}) " +
                    "MATCH (target:" + processtargetobjecttype + " {" + processtargetuniqueidpropertyname + ": '" + processtargetuniqueid + "'}) " +
                    "SET pi.processtargetuniqueidpropertyname = '" + processtargetuniqueidpropertyname + "', " +
                    "pi.processtargetuniqueid = '" + processtargetuniqueid + "', " +
                    "pi.processtargetobjecttype = '" + processtargetobjecttype + "' " +
                    "MERGE (pi)-[:IS_TARGET]->(target)";
            // Each of the three statements carries Metadata SKIP_EVENTHANDLING, and each one finds
            // nothing to change if its MATCH misses; in that case it adds no link.
            Requests.dacconnection.dacsystemdb().db().execute(statement1,new Metadata("SKIP_EVENTHANDLING"));

            // 2) Link History Node (ProcessInstanceHistoryNode)
            String statement2 =
                    "MATCH (pih:ProcessInstanceHistoryNode {processinstanceid: '" + processinstanceid + "'}) " +
                    "MATCH (target:" + processtargetobjecttype + " {" + processtargetuniqueidpropertyname + ": '" + processtargetuniqueid + "'}) " +
                    "SET pih.processtargetuniqueidpropertyname = '" + processtargetuniqueidpropertyname + "', " +
                    "pih.processtargetuniqueid = '" + processtargetuniqueid + "', " +
                    "pih.processtargetobjecttype = '" + processtargetobjecttype + "' " +
                    "MERGE (pih)-[:IS_TARGET]->(target)";
            Requests.dacconnection.dacsystemdb().db().execute(statement2,new Metadata("SKIP_EVENTHANDLING"));

            // 3) Retroactively link all events except delete events
            String statement3 =
            		"MATCH (e:ProcessInstanceHistoryEvent {processinstanceid: '" + processinstanceid + "'}) " +
            		"WHERE e.eventtype <> 'delete_node' " +
            		"MATCH (target:" + processtargetobjecttype + " {" + processtargetuniqueidpropertyname + ": '" + processtargetuniqueid + "'}) " +
            		"SET e.actiontargetuniqueidpropertyname = '" + processtargetuniqueidpropertyname + "', " +
            		"e.actiontargetuniqueid = '" + processtargetuniqueid + "', " +
            		"e.actiontargetobjecttype = '" + processtargetobjecttype + "', " +
            		"e.actiontargetname = '" + actiontargetname + "' " +
            		"MERGE (target)-[:IS_ACTIONTARGET]->(e)";          
            Requests.dacconnection.dacsystemdb().db().execute(statement3,new Metadata("SKIP_EVENTHANDLING"));
            return true;

        } catch (Exception e) {
            Gadget.log.error("linkProcessInstanceTargetRetroactive() failed", e);
            return false;
        }
    }

	/**
	 * Creates a Person whose globaluniqueid comes from DACSystem.buildGlobaluniqueid and links it
	 * to its System. It optionally also links the company, location, org units 1 to 5, person
	 * manager and cost manager, stamping each relationship with the action-initiator fields.
	 * Returns the new globaluniqueid, or null when no row reaches the RETURN.
	 */
	public static String createPerson(
			String systemid, 
			String uniqueid, 
			String givenname, 
			String surname, 
			String gender, 
			String type, 
			String status, 
			String language,
			String timezone, 
			HashMap<String,String> hmadditionalproperties,
			String companyglobaluniqueid, 
			String locationglobaluniqueid,
			String orgunit1globaluniqueid,
			String orgunit2globaluniqueid, 
			String orgunit3globaluniqueid,
			String orgunit4globaluniqueid,
			String orgunit5globaluniqueid,
			String responsibleglobaluniqueid,
			String costresponsibleglobaluniqueid,
			String actioninitiatorname, 
			String actioninitiatorobjecttype, 
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatoruniqueid
	) throws GraphException {
		
		// givenname, surname and the initiator name are escaped with mask before being inlined;
		// the remaining values are inlined as given. givenname and surname must not be null,
		// because their lower-case copies are computed below.
		givenname = mask(givenname); surname = mask(surname); actioninitiatorname = mask(actioninitiatorname);
		String statement = "";
		// When no uniqueid is given, a random UUID becomes the uniqueid and therefore part of the
		// globaluniqueid.
		if ((uniqueid == null) || (uniqueid.equalsIgnoreCase(""))) uniqueid = UUID.randomUUID().toString();
		String globaluniqueid = DACSystem.buildGlobaluniqueid(systemid, "Person", uniqueid);

		// Create Person-node
		// (timezone and language can be NULL if locationglobaluniqueid is provided/filled)
		statement = "CREATE (p:Person { "+
				                       "globaluniqueid: '"+globaluniqueid+"', "+
				                       "uniqueid: '"+uniqueid+"', "+
				                       "givenname: '"+givenname+"', "+
				                       "givennamelow: '"+givenname.toLowerCase()+"', "+
				                       "surname: '"+surname+"', "+
				                       "surnamelow: '"+surname.toLowerCase()+"', "+
				                       "gender: '"+gender+"', "+
				                       "type: '"+type+"', "+
				                       "status: '"+status+"', "+
				                       "actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', "+
				                       "actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', "+
				                       "actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
		if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) statement += ", actioninitiatorname: '"+actioninitiatorname+"' "; else statement += " "; 
		// Additional properties are written as key: 'value' with the value escaped and the key
		// inlined as is. Empty values are skipped. A null map or a null value throws
		// NullPointerException.
		for (Map.Entry<String, String> entry : hmadditionalproperties.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if(!value.equalsIgnoreCase("")) statement += ", "+key+": '"+mask(value)+"'";		
		}
		// && binds tighter than ||, so the condition reads: (language and timezone both given) or
		// (no location). In that case both are written inline. Otherwise the Location is matched
		// and supplies whichever of language or timezone is missing. Example: location given,
		// language "de", timezone "" gives p.language = 'de' and p.timezone = l.timezone.
		if (
				((language != null) && (!language.equalsIgnoreCase(""))) &&
			    ((timezone != null) && (!timezone.equalsIgnoreCase(""))) ||
			    ((locationglobaluniqueid == null) || (locationglobaluniqueid.equalsIgnoreCase("")))
		) statement += ", language: '"+language+"', timezone: '"+timezone+"' }) ";
		else {
			statement += " }) WITH p MATCH (l:Location {globaluniqueid: '"+locationglobaluniqueid+"'}) ";
			if ((language == null) || (language.equalsIgnoreCase("")))  statement += "SET p.language = l.language "; else statement += "SET p.language = '"+language+"' ";
			if ((timezone == null) || (timezone.equalsIgnoreCase("")))  {
				statement += ",";
				statement += "p.timezone = l.timezone ";
			} else statement += ", p.timezone = '"+timezone+"' ";
		}
		// Connect node to system
		statement += "WITH p MATCH (s:System {systemid: '"+systemid+"'}) CREATE (s)-[:OWNS_PERSON { actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
		if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) statement += ", actioninitiatorname: '"+actioninitiatorname+"'";
		statement +="}] ->(p) ";
		// Each optional link is chained as WITH p MATCH ... CREATE. A MATCH that finds no node
		// yields no row, so a wrong id for any link, or an unknown systemid, leaves nothing for
		// the final RETURN, and null is returned.
		if ((companyglobaluniqueid != null) && (!companyglobaluniqueid.equalsIgnoreCase(""))) {
			statement += "WITH p MATCH (c:Company {globaluniqueid: '"+companyglobaluniqueid+"'}) CREATE (p)-[:EMPLOYED_BY { actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
			if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) statement += ", actioninitiatorname: '"+actioninitiatorname+"'";
			statement +="}] ->(c) ";
		}
		if ((locationglobaluniqueid != null) && (!locationglobaluniqueid.equalsIgnoreCase(""))) {
			statement += "WITH p MATCH (l:Location {globaluniqueid: '"+locationglobaluniqueid+"'}) CREATE (p)-[:LOCATED_AT { actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
			if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) statement += ", actioninitiatorname: '"+actioninitiatorname+"'";
			statement +="}] ->(l) ";
		}
		if ((orgunit1globaluniqueid != null) && (!orgunit1globaluniqueid.equalsIgnoreCase(""))) {
			statement += "WITH p MATCH (o1:Orgunit {globaluniqueid: '"+orgunit1globaluniqueid+"'}) CREATE (p)-[:ASSIGNED_TO_LEVEL1 { actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
			if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) statement += ", actioninitiatorname: '"+actioninitiatorname+"'";
			statement +="}] ->(o1) ";
		}
		if ((orgunit2globaluniqueid != null) && (!orgunit2globaluniqueid.equalsIgnoreCase(""))) {
			statement += "WITH p MATCH (o2:Orgunit {globaluniqueid: '"+orgunit2globaluniqueid+"'}) CREATE (p)-[:ASSIGNED_TO_LEVEL2 { actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
			if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) statement += ", actioninitiatorname: '"+actioninitiatorname+"'";
			statement +="}] ->(o2) ";
		}
		if ((orgunit3globaluniqueid != null) && (!orgunit3globaluniqueid.equalsIgnoreCase(""))) {
			statement += "WITH p MATCH (o3:Orgunit {globaluniqueid: '"+orgunit3globaluniqueid+"'}) CREATE (p)-[:ASSIGNED_TO_LEVEL3 { actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
			if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) statement += ", actioninitiatorname: '"+actioninitiatorname+"'";
			statement +="}] ->(o3) ";
		}
		if ((orgunit4globaluniqueid != null) && (!orgunit4globaluniqueid.equalsIgnoreCase(""))) {
			statement += "WITH p MATCH (o4:Orgunit {globaluniqueid: '"+orgunit4globaluniqueid+"'}) CREATE (p)-[:ASSIGNED_TO_LEVEL4 { actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
			if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) statement += ", actioninitiatorname: '"+actioninitiatorname+"'";
			statement +="}] ->(o4) ";
		}
		if ((orgunit5globaluniqueid != null) && (!orgunit5globaluniqueid.equalsIgnoreCase(""))) {
			statement += "WITH p MATCH (o5:Orgunit {globaluniqueid: '"+orgunit5globaluniqueid+"'}) CREATE (p)-[:ASSIGNED_TO_LEVEL5 { actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
			if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) statement += ", actioninitiatorname: '"+actioninitiatorname+"'";
			statement +="}] ->(o5) ";
		}
		if ((responsibleglobaluniqueid != null) && (!responsibleglobaluniqueid.equalsIgnoreCase(""))) {
			// Both manager relationships point from the manager to the new person. EMPLOYED_BY,
			// LOCATED_AT and ASSIGNED_TO_LEVEL1 to 5 instead start at the person.
			statement += "WITH p MATCH (m:Person {globaluniqueid: '"+responsibleglobaluniqueid+"'}) CREATE (m)-[:IS_PERSONMANAGER { actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
			if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) statement += ", actioninitiatorname: '"+actioninitiatorname+"'";
			statement +="}] ->(p) ";
		}
		if ((costresponsibleglobaluniqueid != null) && (!costresponsibleglobaluniqueid.equalsIgnoreCase(""))) {
			statement += "WITH p MATCH (m:Person {globaluniqueid: '"+costresponsibleglobaluniqueid+"'}) CREATE (m)-[:IS_COSTMANAGER { actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
			if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) statement += ", actioninitiatorname: '"+actioninitiatorname+"'";
			statement +="}] ->(p) ";
		}
		statement += "RETURN p.globaluniqueid AS globaluniqueid;";
		Gadget.log.debug("createPerson()...statement:"+statement);
		String responseglobaluniqueid = Requests.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid");
		Gadget.log.debug("createPerson()...responseglobaluniqueid:"+responseglobaluniqueid);
		// An empty or absent returned id is reported as null, which callers use as the failure
		// signal.
		if ((responseglobaluniqueid != null) && (!responseglobaluniqueid.equalsIgnoreCase(""))) return responseglobaluniqueid;
		return null;		
	}

	/**
	 * Updates a Person or Identity by globaluniqueid. It stamps the action-initiator fields, sets
	 * each non-empty additional property and removes each property whose value is the marker
	 * [REMOVE], compared ignoring case. Example: {title:"x", room:"[REMOVE]", note:""} gives SET
	 * ..., p.title= 'x' REMOVE p.room, and note stays untouched. Returns the globaluniqueid, or
	 * null when nothing matched.
	 */
	public static String modifyPerson(
			String resourceid,
			HashMap<String,String> hmAdditionalproperties,
			String actioninitiatorname,
			String actioninitiatorobjecttype,
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatoruniqueid
	) throws GraphException { 
		actioninitiatorname = mask(actioninitiatorname);
		String statement = "MATCH (p:Person|Identity {globaluniqueid: '"+resourceid+"'}) SET p.actioninitiatorobjecttype = '"+actioninitiatorobjecttype+"', p.actioninitiatoruniqueid = '"+actioninitiatoruniqueid+"', p.actioninitiatoruniqueidpropertyname = '"+actioninitiatoruniqueidpropertyname+"'";
		if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) statement += ", p.actioninitiatorname = '"+actioninitiatorname+"'"; 
		for (Map.Entry<String, String> entry : hmAdditionalproperties.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if(!value.equalsIgnoreCase("") && !value.equalsIgnoreCase("[REMOVE]")) statement += ", p."+key+"= '"+mask(value)+"'";		
		}
		/* Remove Properties */
		Boolean bRemove = false;
		String removestatement = "";
		for (Map.Entry<String, String> entry : hmAdditionalproperties.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if(value.equalsIgnoreCase("[REMOVE]")) {
				removestatement += ",p."+key;
				bRemove = true;
			}
		}
		// substring(1) drops the leading comma, so ",p.room,p.x" becomes "p.room,p.x".
		if (bRemove) statement += " REMOVE "+removestatement.substring(1);
		statement += " RETURN p.globaluniqueid AS globaluniqueid;";
		Gadget.log.debug("modifyPerson()...statement:"+statement);
		String responseglobaluniqueid = Requests.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid");
		Gadget.log.debug("modifyPerson()...responseglobaluniqueid:"+responseglobaluniqueid);
		if ((responseglobaluniqueid != null) && (!responseglobaluniqueid.equalsIgnoreCase(""))) return responseglobaluniqueid;
		return null;		
	}

	/**
	 * Returns a string of exactly digits decimal digits, each drawn from 0 to 9 with
	 * java.util.Random. Leading zeros are kept, so a 10-digit result may start with 0. A digits
	 * value of 0 gives "".
	 */
	public static String generateRandomID(int digits) {
        Random random = new Random();
        StringBuilder id = new StringBuilder();

        for (int i = 0; i < digits; i++) {
            // Generiere eine Zufallszahl zwischen 0 und 9
            int digit = random.nextInt(10);
            
            // Fuege das Zeichen dem StringBuilder hinzu
            id.append(digit);
        }

        return id.toString();
    }

	/**
	 * Creates a relationship of type relationname between the Person or Identity and a target
	 * found by label and property, stamped with the action-initiator fields. Direction "reverse",
	 * in any case, points it from target to person; any other value, including null, points it
	 * from person to target. relationname, the label and the property name are inlined as
	 * identifiers. Success means the returned id equals the given one, ignoring case.
	 */
	public static String addPersonRelation(
			String personglobaluniqueid, 
			String relationname,
			String relationdirection,
			String targetobjecttype,
			String targetobjectuniqueidpropertyname,
			String targetobjectuniqueid,
			String actioninitiatorname,
			String actioninitiatorobjecttype,
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatoruniqueid
	) throws GraphException { 
		String statement = "MATCH (p:Person|Identity {globaluniqueid: '"+personglobaluniqueid+"'}) OPTIONAL MATCH (t:"+targetobjecttype+" {"+targetobjectuniqueidpropertyname+": '"+targetobjectuniqueid+"'}) ";
		// Build relation with properties
		String relationstatement = "[rel:"+relationname+"{ actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
		// Add name of action initiator
		if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) relationstatement += ", actioninitiatorname: '"+actioninitiatorname+"'"; 
		relationstatement += "}]";
		// Check if direction is "reverse"
		if ((relationdirection != null) && (relationdirection.equalsIgnoreCase("reverse"))) statement += "CREATE (p)<-"+relationstatement+"-(t) ";
		else statement += "CREATE (p)-"+relationstatement+"->(t) ";

		statement += " RETURN p.globaluniqueid as globaluniqueid";
		Gadget.log.debug("addPersonRelation()...statement:"+statement);
		String responseglobaluniqueid = Requests.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid");
		Gadget.log.debug("addPersonRelation()...responseglobaluniqueid:"+responseglobaluniqueid);
		if ((responseglobaluniqueid != null) && (responseglobaluniqueid.equalsIgnoreCase(personglobaluniqueid))) return responseglobaluniqueid;
		return null;		
	}
	
	/**
	 * Deletes relationships of type relationname between the person and the given target in either
	 * direction, because the pattern has no arrow. The initiator details travel with the call as
	 * Metadata(ActionInitiatorObject) instead of being written to the graph. Returns the id only
	 * when at least one relationship was deleted.
	 */
	public static String deletePersonRelation(
			String personglobaluniqueid, 
			String relationname,
			String targetobjecttype,
			String targetobjectuniqueidpropertyname,
			String targetobjectuniqueid,
			String actioninitiatorname,
			String actioninitiatorobjecttype,
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatoruniqueid
) throws GraphException { 
		String statement = "MATCH (p:Person|Identity {globaluniqueid: '"+personglobaluniqueid+"'})-[rel:"+relationname+"]-(t:"+targetobjecttype+" {"+targetobjectuniqueidpropertyname+": '"+targetobjectuniqueid+"'}) DELETE rel ";

		statement += " RETURN p.globaluniqueid as globaluniqueid";
		ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		Gadget.log.debug("deletePersonRelation()...statement:"+statement);
		String responseglobaluniqueid = Requests.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid",new Metadata(actionInitiatorObject));
		Gadget.log.debug("deletePersonRelation()...responseglobaluniqueid:"+responseglobaluniqueid);
		if ((responseglobaluniqueid != null) && (responseglobaluniqueid.equalsIgnoreCase(personglobaluniqueid))) return responseglobaluniqueid;
		return null;		
	}
	
	/**
	 * Like deletePersonRelation, but deletes every relationship of that type between the person
	 * and any node, in either direction.
	 */
	public static String deletePersonRelations(
			String personglobaluniqueid, 
			String relationname,
			String actioninitiatorname,
			String actioninitiatorobjecttype,
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatoruniqueid
) throws GraphException { 
		String statement = "MATCH (p:Person|Identity {globaluniqueid: '"+personglobaluniqueid+"'})-[rel:"+relationname+"]-(t) DELETE rel ";

		statement += " RETURN p.globaluniqueid as globaluniqueid";
		ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		Gadget.log.debug("deletePersonRelations()...statement:"+statement);
		String responseglobaluniqueid = Requests.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid",new Metadata(actionInitiatorObject));
		Gadget.log.debug("deletePersonRelations()...responseglobaluniqueid:"+responseglobaluniqueid);
		if ((responseglobaluniqueid != null) && (responseglobaluniqueid.equalsIgnoreCase(personglobaluniqueid))) return responseglobaluniqueid;
		return null;		
	}
	
	/**
	 * Account counterpart of addPersonRelation. Only nodes labelled Account are matched as the
	 * source, and "reverse" flips the direction in the same way.
	 */
	public static String addAccountRelation(
			String accountglobaluniqueid, 
			String relationname,
			String relationdirection,
			String targetobjecttype,
			String targetobjectuniqueidpropertyname,
			String targetobjectuniqueid,
			String actioninitiatorname,
			String actioninitiatorobjecttype,
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatoruniqueid
	) throws GraphException { 
		String statement = "MATCH (a:Account {globaluniqueid: '"+accountglobaluniqueid+"'}) OPTIONAL MATCH (t:"+targetobjecttype+" {"+targetobjectuniqueidpropertyname+": '"+targetobjectuniqueid+"'}) ";
		// Build relation with properties
		String relationstatement = "[rel:"+relationname+"{ actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
		if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) relationstatement += ", actioninitiatorname: '"+actioninitiatorname+"'"; 
		relationstatement += "}]";
		if ((relationdirection != null) && (relationdirection.equalsIgnoreCase("reverse"))) statement += "CREATE (a)<-"+relationstatement+"-(t) ";
		else statement += "CREATE (a)-"+relationstatement+"->(t) ";
		statement += " RETURN a.globaluniqueid as globaluniqueid";
		Gadget.log.debug("addAccountRelation()...statement:"+statement);
		String responseglobaluniqueid = Requests.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid");
		Gadget.log.debug("addAccountRelation()...responseglobaluniqueid:"+responseglobaluniqueid);
		if ((responseglobaluniqueid != null) && (responseglobaluniqueid.equalsIgnoreCase(accountglobaluniqueid))) return responseglobaluniqueid;
		return null;		
	}
	
	/**
	 * Account counterpart of deletePersonRelation, deleting in either direction and passing the
	 * initiator as Metadata.
	 */
	public static String deleteAccountRelation(
			String accountglobaluniqueid, 
			String relationname,
			String targetobjecttype,
			String targetobjectuniqueidpropertyname,
			String targetobjectuniqueid,
			String actioninitiatorname,
			String actioninitiatorobjecttype,
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatoruniqueid
) throws GraphException { 
		String statement = "MATCH (a:Account {globaluniqueid: '"+accountglobaluniqueid+"'})-[rel:"+relationname+"]-(t:"+targetobjecttype+" {"+targetobjectuniqueidpropertyname+": '"+targetobjectuniqueid+"'}) DELETE rel ";

		statement += " RETURN a.globaluniqueid as globaluniqueid";
		ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		Gadget.log.debug("deleteAccountRelation()...statement:"+statement);
		String responseglobaluniqueid = Requests.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid",new Metadata(actionInitiatorObject));
		Gadget.log.debug("deleteAccountRelation()...responseglobaluniqueid:"+responseglobaluniqueid);
		if ((responseglobaluniqueid != null) && (responseglobaluniqueid.equalsIgnoreCase(accountglobaluniqueid))) return responseglobaluniqueid;
		return null;		
	}
	
	/**
	 * Deletes every relationship of type relationname attached to the account, whatever the other
	 * node is. It returns null when there was none to delete.
	 */
	public static String deleteAccountRelations(
			String accountglobaluniqueid, 
			String relationname,
			String actioninitiatorname,
			String actioninitiatorobjecttype,
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatoruniqueid
) throws GraphException { 
		String statement = "MATCH (a:Account {globaluniqueid: '"+accountglobaluniqueid+"'})-[rel:"+relationname+"]-(t) DELETE rel ";

		statement += " RETURN a.globaluniqueid as globaluniqueid";
		ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		Gadget.log.debug("deleteAccountRelations()...statement:"+statement);
		String responseglobaluniqueid = Requests.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid",new Metadata(actionInitiatorObject));
		Gadget.log.debug("deleteAccountRelations()...responseglobaluniqueid:"+responseglobaluniqueid);
		if ((responseglobaluniqueid != null) && (responseglobaluniqueid.equalsIgnoreCase(accountglobaluniqueid))) return responseglobaluniqueid;
		return null;		
	}
	
	/**
	 * Builds form data for a process target: all properties of the node under a root renamed
	 * TargetObject, plus related nodes for Person and Account targets. Any empty input gives null
	 * rather than an exception. Other object types get only the standard properties.
	 */
	public static XML getFormTargetInfos(String processtargetobjecttype, String processtargetuniqueidpropertyname, String processtargetuniqueid) throws Exception, GraphException {
		/* Check if sufficient information is available to read the data */
		if (processtargetobjecttype == null || processtargetobjecttype.equalsIgnoreCase("")) { return null; }
		if (processtargetuniqueidpropertyname == null || processtargetuniqueidpropertyname.equalsIgnoreCase("")) { return null; }
		if (processtargetuniqueid == null || processtargetuniqueid.equalsIgnoreCase("")) { return null; }
		
		/* Read all properties of the target (node) from gDAC-system to formproperties */
		XML xml = DataHelper.getFormTargetStandardInfos(processtargetobjecttype,processtargetuniqueidpropertyname,processtargetuniqueid);
		
		/* Read depending properties of every object */
		switch(processtargetobjecttype) {
		// Person: Additional infos from companies, person- and costmanager, ...
		case "Person": addFormTargetAdditionalInfosForPerson(xml,processtargetuniqueidpropertyname,processtargetuniqueid); break;
		// Account: AccountManager, ...
		case "Account": addFormTargetAdditionalInfosForAccount(xml,processtargetuniqueidpropertyname,processtargetuniqueid); break;
		// No additional data for further object types
		}
		return xml;
	}
	
	/**
	 * Uses the session's Person when it has one, otherwise its Account, both keyed by
	 * globaluniqueid. Returns that node's properties with the root renamed to InitiatorObject, or
	 * null for a null session.
	 */
	public static XML getFormInitiatorInfos(DACSession dacsession) throws Exception, GraphException {
		
		/* Check if sufficient information is available to read the data */
		if (dacsession == null) { return null; }
		
		// Variables to store data
		String processinitiatorobjecttype = "";
		String processinitiatoruniqueidpropertyname = "";
		String processinitiatoruniqueid = "";
		
		// Person, if the session has one
		// - OR -
		// Account of the session user
		if (dacsession.hasPerson()) {
			processinitiatorobjecttype = "Person";
			processinitiatoruniqueidpropertyname = "globaluniqueid";
			processinitiatoruniqueid = dacsession.personglobaluniqueid();
		} else {
			processinitiatorobjecttype = "Account";
			processinitiatoruniqueidpropertyname = "globaluniqueid";
			processinitiatoruniqueid = dacsession.userglobaluniqueid();
		}
		
		/* Read all properties of the initiator (node) from gDAC-system to formproperties */
		XML xml = DataHelper.getFormInitiatorStandardInfos(processinitiatorobjecttype,processinitiatoruniqueidpropertyname,processinitiatoruniqueid);
		
		/* No additional data for any object type */
		switch(processinitiatorobjecttype) {
		case "Person":
		break;
		}
		
		return xml;
	}
	
	/**
	 * Renames the first opening tag and the first closing tag named like the object type, so
	 * Person becomes InitiatorObject. replaceFirst treats its first argument as a regular
	 * expression, so the type must be a plain word.
	 */
	private static XML getFormInitiatorStandardInfos(String processinitiatorobjecttype, String processinitiatoruniqueidpropertyname, String processinitiatoruniqueid) throws Exception {
		/* Get initiator (node) and all properties from gDAC system */
		XML xml = Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML(processinitiatorobjecttype,processinitiatoruniqueidpropertyname,processinitiatoruniqueid);
		// Replace base nodes with 'InitiatorObject'
		String xmlString = xml.toString();
		xmlString = xmlString.replaceFirst("<"+processinitiatorobjecttype+">","<InitiatorObject>").replaceFirst("</"+processinitiatorobjecttype+">", "</InitiatorObject>");
		XML xmlfinal = new XML(xmlString);
		return xmlfinal;
	}
	
	/**
	 * Same renaming as the initiator variant, with TargetObject as the new root name.
	 */
	private static XML getFormTargetStandardInfos(String processtargetobjecttype, String processtargetuniqueidpropertyname, String processtargetuniqueid) throws Exception {
		/* Get target (node) and all properties from gDAC system */
		XML xml = Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML(processtargetobjecttype,processtargetuniqueidpropertyname,processtargetuniqueid);
		// Replace base nodes with 'TargetObject'
		String xmlString = xml.toString();
		xmlString = xmlString.replaceFirst("<"+processtargetobjecttype+">","<TargetObject>").replaceFirst("</"+processtargetobjecttype+">", "</TargetObject>");
		XML xmlfinal = new XML(xmlString);
		return xmlfinal;
	}

	/**
	 * Reads the ids of cost manager, person manager, org units 1 to 5, company and location in one
	 * query, then appends each found node's properties. Org units become Orgunit1 to Orgunit5 and
	 * the managers become Costmanager and Personmanager, so they stay distinguishable inside one
	 * XML. When a link has several nodes, the OPTIONAL MATCH chain yields several rows, and only
	 * the first one (getFirstChild) is used.
	 */
	private static void addFormTargetAdditionalInfosForPerson(XML persondata, String processtargetuniqueidpropertyname, String processtargetuniqueid) throws Exception {
		String statementforperson = "MATCH (p:Person {"+processtargetuniqueidpropertyname+": '"+processtargetuniqueid+"'}) OPTIONAL MATCH (costManager)-[:IS_COSTMANAGER]->(p) OPTIONAL MATCH (personManager)-[:IS_PERSONMANAGER]->(p) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL1]->(orgunit1:Orgunit) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL2]->(orgunit2:Orgunit) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL3]->(orgunit3:Orgunit) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL4]->(orgunit4:Orgunit) OPTIONAL MATCH (p)-[:ASSIGNED_TO_LEVEL5]->(orgunit5:Orgunit) OPTIONAL MATCH (p)-[:EMPLOYED_BY]->(company:Company) OPTIONAL MATCH (p)-[:LOCATED_AT]->(location:Location) RETURN costManager.globaluniqueid AS costmanagerid, personManager.globaluniqueid AS personmanagerid, orgunit1.globaluniqueid AS orgunit1id, orgunit2.globaluniqueid AS orgunit2id, orgunit3.globaluniqueid AS orgunit3id, orgunit4.globaluniqueid AS orgunit4id, orgunit5.globaluniqueid AS orgunit5id, company.globaluniqueid AS companyid, location.globaluniqueid AS locationid";
		XML xmlpersonrelationdata = Requests.dacconnection.dacsystemdb().db().getXML(statementforperson, "persons","person").getFirstChild();
		String orgunit1id = xmlpersonrelationdata.getValue("orgunit1id");
		String orgunit2id = xmlpersonrelationdata.getValue("orgunit2id");
		String orgunit3id = xmlpersonrelationdata.getValue("orgunit3id");
		String orgunit4id = xmlpersonrelationdata.getValue("orgunit4id");
		String orgunit5id = xmlpersonrelationdata.getValue("orgunit5id");
		String locationid = xmlpersonrelationdata.getValue("locationid");
		String companyid = xmlpersonrelationdata.getValue("companyid");
		String costmanagerid = xmlpersonrelationdata.getValue("costmanagerid");
		String personmanagerid = xmlpersonrelationdata.getValue("personmanagerid");
		if ((orgunit1id != null) && (!orgunit1id.equalsIgnoreCase(""))) {
			XML xmlorgunit1id = Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Orgunit","globaluniqueid",orgunit1id); // Returns <Orgunit>
			String xmlString = xmlorgunit1id.toString();
			xmlString = xmlString.replaceFirst("<Orgunit>","<Orgunit1>").replaceFirst("</Orgunit>", "</Orgunit1>");
			persondata.appendXML(new XML(xmlString));
		}
		if ((orgunit2id != null) && (!orgunit2id.equalsIgnoreCase(""))) {		
			XML xmlorgunit2id = Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Orgunit","globaluniqueid",orgunit2id); // Returns <Orgunit>
			String xmlString = xmlorgunit2id.toString();
			xmlString = xmlString.replaceFirst("<Orgunit>","<Orgunit2>").replaceFirst("</Orgunit>", "</Orgunit2>");
			persondata.appendXML(new XML(xmlString));
		}
		if ((orgunit3id != null) && (!orgunit3id.equalsIgnoreCase(""))) {
			XML xmlorgunit3id = Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Orgunit","globaluniqueid",orgunit3id); // Returns <Orgunit>
			String xmlString = xmlorgunit3id.toString();
			xmlString = xmlString.replaceFirst("<Orgunit>","<Orgunit3>").replaceFirst("</Orgunit>", "</Orgunit3>");
			persondata.appendXML(new XML(xmlString));
		}
		if ((orgunit4id != null) && (!orgunit4id.equalsIgnoreCase(""))) {
			XML xmlorgunit4id = Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Orgunit","globaluniqueid",orgunit4id); // Returns <Orgunit>
			String xmlString = xmlorgunit4id.toString();
			xmlString = xmlString.replaceFirst("<Orgunit>","<Orgunit4>").replaceFirst("</Orgunit>", "</Orgunit4>");
			persondata.appendXML(new XML(xmlString));
		}
		if ((orgunit5id != null) && (!orgunit5id.equalsIgnoreCase(""))) {
			XML xmlorgunit5id = Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Orgunit","globaluniqueid",orgunit5id); // Returns <Orgunit>
			String xmlString = xmlorgunit5id.toString();
			xmlString = xmlString.replaceFirst("<Orgunit>","<Orgunit5>").replaceFirst("</Orgunit>", "</Orgunit5>");
			persondata.appendXML(new XML(xmlString));
		}
		// Location and Company keep their own root names, because at most one of each is appended.
		if ((locationid != null) && (!locationid.equalsIgnoreCase(""))) {
			XML xmllocationid = Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Location","globaluniqueid",locationid); // Returns <Location>
			persondata.appendXML(xmllocationid); 
		}
		if ((companyid != null) && (!companyid.equalsIgnoreCase(""))) {		
			XML xmlcompanyid = Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Company","globaluniqueid",companyid); // Returns <Company>
			persondata.appendXML(xmlcompanyid);
		}
		if ((costmanagerid != null) && (!costmanagerid.equalsIgnoreCase(""))) {		
			XML xmlcostmanagerid = Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person","globaluniqueid",costmanagerid); // Returns <Person>
			String xmlString = xmlcostmanagerid.toString();
			xmlString = xmlString.replaceFirst("<Person>","<Costmanager>").replaceFirst("</Person>", "</Costmanager>");
			persondata.appendXML(new XML(xmlString)); 
		}
		if ((personmanagerid != null) && (!personmanagerid.equalsIgnoreCase(""))) {
			XML xmlpersonmanagerid = Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person","globaluniqueid",personmanagerid); // Returns <Person>
			String xmlString = xmlpersonmanagerid.toString();
			xmlString = xmlString.replaceFirst("<Person>","<Personmanager>").replaceFirst("</Person>", "</Personmanager>");
			persondata.appendXML(new XML(xmlString)); 
		}
	}
	
	/**
	 * Appends the Application that owns the account, fetched again by its systemid, and the
	 * account responsible, renamed to Accountmanager. As with persons, only the first result row
	 * is used.
	 */
	private static void addFormTargetAdditionalInfosForAccount(XML accountdata, String processtargetuniqueidpropertyname, String processtargetuniqueid) throws Exception {
		String statementforperson = "MATCH (a:Account {"+processtargetuniqueidpropertyname+": '"+processtargetuniqueid+"'}) OPTIONAL MATCH (application)-[:OWNS_ACCOUNT]->(a) OPTIONAL MATCH (accountresponsible)-[:IS_ACCOUNTRESPONSIBLE]->(a) RETURN application.systemid AS systemid, accountresponsible.globaluniqueid AS accountresponsibleid";
		// Get necessary data
		XML xmlrelationdata = Requests.dacconnection.dacsystemdb().db().getXML(statementforperson, "accounts","account").getFirstChild();
		String systemid = xmlrelationdata.getValue("systemid");
		String accountresponsibleid = xmlrelationdata.getValue("accountresponsibleid");
		// Add data to XML
		if ((systemid != null) && (!systemid.equalsIgnoreCase(""))) {
			XML xmlsystemid = Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Application","systemid",systemid); // Returns <Application>
			accountdata.appendXML(xmlsystemid);
		}
		if ((accountresponsibleid != null) && (!accountresponsibleid.equalsIgnoreCase(""))) {
			XML xmlaccountresponsibleid = Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person","globaluniqueid",accountresponsibleid); // Returns <Person>
			String xmlString = xmlaccountresponsibleid.toString();
			xmlString = xmlString.replaceFirst("<Person>","<Accountmanager>").replaceFirst("</Person>", "</Accountmanager>");
			accountdata.appendXML(new XML(xmlString)); 
		}
	}

	/**
	 * Returns "" when any input is empty, when the query fails, or when the needed properties are
	 * missing. For a Person (type compared ignoring case) both parts are required; surname X and
	 * givenname Y give "X, Y". Any other type returns its name property.
	 */
	public static String getActionObjectName(String actionobjecttype, String actionuniqueidpropertyname, String actionuniqueid) {
		String result = "";
		if (actionobjecttype == null || actionobjecttype.equalsIgnoreCase("") ||
		actionuniqueidpropertyname == null || actionuniqueidpropertyname.equalsIgnoreCase("") ||
		actionuniqueid == null || actionuniqueid.equalsIgnoreCase("")) {
			return result;
		}
		try {
			XML xml = Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML(actionobjecttype, actionuniqueidpropertyname, actionuniqueid);
			if ("Person".equalsIgnoreCase(actionobjecttype)) {
				String surname = xml.getValue("surname");
				String givenname = xml.getValue("givenname");
				if (surname != null && !surname.isEmpty() && givenname != null && !givenname.isEmpty()) {
					result = surname + ", " + givenname;
				}
			} else {
				String name = xml.getValue("name");
				if (name != null && !name.isEmpty()) {
					result = name;
				}
			}
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Same lookup as getPersonGlobaluniqueidFromAccountname, but with DISTINCT. A null or blank
	 * name skips the query, and null is returned for that case and on error.
	 */
	public static String getPersonGlobaluniqueidByAccount(String name) {
		String result = null;
		if (name != null && !name.trim().isEmpty()) {
			try {
				String statement = "MATCH (:Daccord {daccordid:'"+Requests.dacsystemid+"'})-[:IS_AUTHORIZATIONSYSTEM]->(:Application)-[:OWNS_ACCOUNT]->(a:Account {name:'"+name+"'})<-[:HAS_SECURITYPRINCIPAL]-(p:Person) RETURN DISTINCT p.globaluniqueid AS globaluniqueid;";
				Gadget.log.debug("getPersonGlobaluniqueidByAccount()...statement:"+statement);
				result = Requests.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid");		
			} catch (GraphException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Returns the globaluniqueid of the account with this name under the configured system node.
	 * The result is null for a blank name or a failed query.
	 */
	public static String getAccountGlobaluniqueidByUsername(String name) {
		String result = null;
		if (name != null && !name.trim().isEmpty()) {
			try {
				String statement = "MATCH (:Daccord {daccordid:'"+Requests.dacsystemid+"'})-[:IS_AUTHORIZATIONSYSTEM]->(:Application)-[:OWNS_ACCOUNT]->(a:Account {name:'"+name+"'}) RETURN DISTINCT a.globaluniqueid AS globaluniqueid;";
				Gadget.log.debug("getAccountGlobaluniqueidByUsername()...statement:"+statement);
				result = Requests.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid");		
			} catch (GraphException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Creates a node labelled both RequestedAccountTask and ProvisioningRequest, with status open,
	 * provisioningobjecttype Account and created set by localdatetime(). It is linked from its
	 * System and optionally from the Person (HAS_REQUESTEDACCOUNTTASK) and from the responsible
	 * person (IS_ACCOUNTRESPONSIBLE). Additional properties are bound as query parameters rather
	 * than inlined. Returns the new id or null.
	 */
	public static String createRequestedAccountTask(
			String systemid, 
			String uniqueid,
			String personglobaluniqueid, 
			String action,
			HashMap<String,String> hmadditionalproperties,
			String responsibleglobaluniqueid,
			String actioninitiatorname, 
			String actioninitiatorobjecttype, 
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatoruniqueid
	) throws GraphException {
		
		String statement = "";
		QueryParameters queryParameters = new QueryParameters();
		// As in createPerson, a missing uniqueid is replaced by a random UUID before the
		// globaluniqueid is built.
		if ((uniqueid == null) || (uniqueid.equalsIgnoreCase(""))) uniqueid = UUID.randomUUID().toString();
		String globaluniqueid = DACSystem.buildGlobaluniqueid(systemid, "RequestedAccountTask", uniqueid);

		// Create RequestedAccountTask-node
		statement = "CREATE (rat:RequestedAccountTask:ProvisioningRequest { "+
				                       "globaluniqueid: '"+globaluniqueid+"', "+
									   "action: '"+action+"', "+
									   "status: 'open', "+
									   "provisioningobjecttype: 'Account', "+
									   "created: localdatetime(),"+
									   "actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', "+
									   "actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', "+
				                       "actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
		if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) statement += ", actioninitiatorname: '"+actioninitiatorname+"' "; else statement += " "; 
		for (Map.Entry<String, String> entry : hmadditionalproperties.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if(!value.equalsIgnoreCase("")) statement += ", "+key+": "+queryParameters.addParameter(key, value, "rat");		
		}
		statement += "}) ";
		// Connect Node to System
		statement += "WITH rat MATCH (s:System {systemid: '"+systemid+"'}) CREATE (s)-[:OWNS_REQUESTEDACCOUNTTASK { actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
		if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) statement += ", actioninitiatorname: '"+actioninitiatorname+"'";
		statement +="}] ->(rat) ";
		if ((personglobaluniqueid != null) && (!personglobaluniqueid.equalsIgnoreCase(""))) {
			statement += "WITH rat MATCH (p:Person {globaluniqueid: '"+personglobaluniqueid+"'}) CREATE (p)-[:HAS_REQUESTEDACCOUNTTASK { actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
			if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) statement += ", actioninitiatorname: '"+actioninitiatorname+"'";
			statement +="}] ->(rat) ";
		}
		// Each optional link needs its Person to exist; a missing one leaves no row for the
		// RETURN, and null is returned.
		if ((responsibleglobaluniqueid != null) && (!responsibleglobaluniqueid.equalsIgnoreCase(""))) {
			statement += "WITH rat MATCH (m:Person {globaluniqueid: '"+responsibleglobaluniqueid+"'}) CREATE (m)-[:IS_ACCOUNTRESPONSIBLE { actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
			if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) statement += ", actioninitiatorname: '"+actioninitiatorname+"'";
			statement +="}] ->(rat) ";
		}
		statement += "RETURN rat.globaluniqueid AS globaluniqueid;";
		Gadget.log.debug("createRequestedAccountTask()...statement:"+statement);
		String responseglobaluniqueid = Requests.dacconnection.dacsystemdb().db().getString(statement, queryParameters.getQueryParameters(), "globaluniqueid");
		Gadget.log.debug("createRequestedAccountTask()...responseglobaluniqueid:"+responseglobaluniqueid);
		if ((responseglobaluniqueid != null) && (!responseglobaluniqueid.equalsIgnoreCase(""))) return responseglobaluniqueid;
		return null;		
	}

	/**
	 * Adds a relation for a RequestedAccountTask. The parameter accountglobaluniqueid holds the
	 * task's own globaluniqueid, and direction handling matches addPersonRelation.
	 */
	public static String addRequestedAccountTaskRelation(
			String accountglobaluniqueid, 
			String relationname,
			String relationdirection,
			String targetobjecttype,
			String targetobjectuniqueidpropertyname,
			String targetobjectuniqueid,
			String actioninitiatorname,
			String actioninitiatorobjecttype,
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatoruniqueid
	) throws GraphException { 
		String statement = "MATCH (rat:RequestedAccountTask {globaluniqueid: '"+accountglobaluniqueid+"'}) OPTIONAL MATCH (t:"+targetobjecttype+" {"+targetobjectuniqueidpropertyname+": '"+targetobjectuniqueid+"'}) ";
		// Build relation with properties
		String relationstatement = "[rel:"+relationname+"{ actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
		if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) relationstatement += ", actioninitiatorname: '"+actioninitiatorname+"'"; 
		relationstatement += "}]";
		if ((relationdirection != null) && (relationdirection.equalsIgnoreCase("reverse"))) statement += "CREATE (rat)<-"+relationstatement+"-(t) ";
		else statement += "CREATE (rat)-"+relationstatement+"->(t) ";
		statement += " RETURN rat.globaluniqueid as globaluniqueid";
		Gadget.log.debug("addRequestedAccountTaskRelation()...statement:"+statement);
		String responseglobaluniqueid = Requests.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid");
		Gadget.log.debug("addRequestedAccountTaskRelation()...responseglobaluniqueid:"+responseglobaluniqueid);
		if ((responseglobaluniqueid != null) && (responseglobaluniqueid.equalsIgnoreCase(accountglobaluniqueid))) return responseglobaluniqueid;
		return null;		
	}

	/**
	 * Deletes matching relations of the task in either direction, passing the initiator as
	 * Metadata.
	 */
	public static String deleteRequestedAccountTaskRelation(
			String accountglobaluniqueid, 
			String relationname,
			String targetobjecttype,
			String targetobjectuniqueidpropertyname,
			String targetobjectuniqueid,
			String actioninitiatorname,
			String actioninitiatorobjecttype,
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatoruniqueid
) throws GraphException { 
		String statement = "MATCH (rat:RequestedAccountTask {globaluniqueid: '"+accountglobaluniqueid+"'})-[rel:"+relationname+"]-(t:"+targetobjecttype+" {"+targetobjectuniqueidpropertyname+": '"+targetobjectuniqueid+"'}) DELETE rel ";

		statement += " RETURN rat.globaluniqueid as globaluniqueid";
		ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		Gadget.log.debug("deleteRequestedAccountTaskRelation()...statement:"+statement);
		String responseglobaluniqueid = Requests.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid",new Metadata(actionInitiatorObject));
		Gadget.log.debug("deleteRequestedAccountTaskRelation()...responseglobaluniqueid:"+responseglobaluniqueid);
		if ((responseglobaluniqueid != null) && (responseglobaluniqueid.equalsIgnoreCase(accountglobaluniqueid))) return responseglobaluniqueid;
		return null;		
	}

	/**
	 * Deletes every relationship of the given type on the task, whatever the other node is.
	 */
	public static String deleteRequestedAccountTaskRelations(
			String accountglobaluniqueid, 
			String relationname,
			String actioninitiatorname,
			String actioninitiatorobjecttype,
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatoruniqueid
) throws GraphException { 
		String statement = "MATCH (rat:RequestedAccountTask {globaluniqueid: '"+accountglobaluniqueid+"'})-[rel:"+relationname+"]-(t) DELETE rel ";

		statement += " RETURN rat.globaluniqueid as globaluniqueid";
		ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		Gadget.log.debug("deleteRequestedAccountTaskRelations()...statement:"+statement);
		String responseglobaluniqueid = Requests.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid",new Metadata(actionInitiatorObject));
		Gadget.log.debug("deleteRequestedAccountTaskRelations()...responseglobaluniqueid:"+responseglobaluniqueid);
		if ((responseglobaluniqueid != null) && (responseglobaluniqueid.equalsIgnoreCase(accountglobaluniqueid))) return responseglobaluniqueid;
		return null;		
	}

	/**
	 * Creates an Identity whose globaluniqueid is systemid + "-" + uniqueid, built directly here;
	 * for example "s1" and "abc" give "s1-abc". name and description must not be null, because
	 * they are lower-cased. The Person MATCH is required, so an unknown personglobaluniqueid
	 * leaves no row and null is returned. Additional properties are query parameters.
	 */
	public static String createIdentity(String systemid, String uniqueid, String name, String description, String info, String type, String status, HashMap<String,String> hmadditionalproperties, String personglobaluniqueid, String actioninitiatorname, String actioninitiatorobjecttype, String actioninitiatoruniqueidpropertyname, String actioninitiatoruniqueid) throws GraphException {
		String statement = "";
		QueryParameters queryParameters = new QueryParameters();
		if ((uniqueid == null) || (uniqueid.equalsIgnoreCase(""))) uniqueid = UUID.randomUUID().toString();
		// Create Identity-node
		statement = "CREATE (i:Identity { globaluniqueid: '"+systemid+"-"+uniqueid+"', "+
                                         "uniqueid: '"+uniqueid+"', "+
                                         "name: '"+name+"', "+
                                         "namelow: '"+name.toLowerCase()+"', "+
                                         "description: '"+description+"', "+
                                         "descriptionlow: '"+description.toLowerCase()+"', "+
										 "info: '"+info+"', "+
										 "type: '"+type+"', "+
										 "status: '"+status+"', "+
                                         "actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', "+
										 "actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', "+
										 "actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
		if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) statement += ", actioninitiatorname: '"+actioninitiatorname+"' "; else statement += " "; 
		for (Map.Entry<String, String> entry : hmadditionalproperties.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if(!value.equalsIgnoreCase("")) statement += ", "+key+": "+queryParameters.addParameter(key, value, "i");		
		}
		statement += "}) ";
		// Connect Identity with System
		statement += "WITH i MATCH (s:System {systemid: '"+systemid+"'}) CREATE (s)-[:OWNS_IDENTITY { actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
		if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) statement += ", actioninitiatorname: '"+actioninitiatorname+"'";
		statement +="}] ->(i) ";
		// Connect Identity with Person
		statement += "WITH i MATCH (m:Person {globaluniqueid: '"+personglobaluniqueid+"'}) CREATE (m)-[:HAS_IDENTITY { actioninitiatorobjecttype: '"+actioninitiatorobjecttype+"', actioninitiatoruniqueid: '"+actioninitiatoruniqueid+"', actioninitiatoruniqueidpropertyname: '"+actioninitiatoruniqueidpropertyname+"'";
		if ((actioninitiatorname != null) && (!actioninitiatorname.equalsIgnoreCase(""))) statement += ", actioninitiatorname: '"+actioninitiatorname+"'";
		statement +="}] ->(i) ";
		// Return globaluniqueid
		statement += "RETURN i.globaluniqueid AS globaluniqueid;";
		Gadget.log.debug("createIdentity()...statement:"+statement);
		String responseglobaluniqueid = Requests.dacconnection.dacsystemdb().db().getString(statement, queryParameters.getQueryParameters(), "globaluniqueid");
		Gadget.log.debug("createIdentity()...responseglobaluniqueid:"+responseglobaluniqueid);
		if ((responseglobaluniqueid != null) && (!responseglobaluniqueid.equalsIgnoreCase(""))) return responseglobaluniqueid;
		return null;		
	}
	
	/*
	 * Get details about the responsible person (manager of 'personglobaluniqueid').
	 * 
	 * <person><globaluniqueid></globaluniqueid><surname></surname><givenname></givenname><accountname></accountname></person>
	 * 
	 */
	public static XML getResponsiblePersonDetails(String personglobaluniqueid) throws GraphException {
		// The manager's account is found only when it belongs to a System linked by
		// IS_AUTHORIZATIONSYSTEM. Thanks to OPTIONAL MATCH, a person without a manager still
		// yields one row with null manager columns. Several accounts give several rows, and only
		// the first is returned.
		String statement = "MATCH (p:Person {globaluniqueid:'"+personglobaluniqueid+"'}) OPTIONAL MATCH (p)<-[:IS_PERSONMANAGER]-(rp:Person) OPTIONAL MATCH (rp)-[:HAS_SECURITYPRINCIPAL]->(a:Account)<-[:OWNS_ACCOUNT]-(s:System)<-[as:IS_AUTHORIZATIONSYSTEM]-(d:Daccord)  RETURN rp.globaluniqueid AS globaluniqueid,rp.surname AS surname,rp.givenname AS givenname,a.name AS accountname;";
		Gadget.log.debug("getResponsiblePersonDetails()...statement:"+statement);
		XML xmlData = Requests.dacconnection.dacsystemdb().db().getXML(statement, "persons","person");
		if((xmlData != null) && (xmlData.hasNodes())) {
			return xmlData.getFirstChild();
		}
		return null;		
	}

	/*
	 * Get details about the cost responsible person (costmanager of 'personglobaluniqueid').
	 * 
	 * <person><globaluniqueid></globaluniqueid><surname></surname><givenname></givenname><accountname></accountname></person>
	 * 
	 */
	public static XML getCostResponsiblePersonDetails(String personglobaluniqueid) throws GraphException {
		// Same query as getResponsiblePersonDetails, following IS_COSTMANAGER instead of
		// IS_PERSONMANAGER.
		String statement = "MATCH (p:Person {globaluniqueid:'"+personglobaluniqueid+"'}) OPTIONAL MATCH (p)<-[:IS_COSTMANAGER]-(rp:Person) OPTIONAL MATCH (rp)-[:HAS_SECURITYPRINCIPAL]->(a:Account)<-[:OWNS_ACCOUNT]-(s:System)<-[as:IS_AUTHORIZATIONSYSTEM]-(d:Daccord)  RETURN rp.globaluniqueid AS globaluniqueid,rp.surname AS surname,rp.givenname AS givenname,a.name AS accountname;";
		Gadget.log.debug("getCostResponsiblePersonDetails()...statement:"+statement);
		XML xmlData = Requests.dacconnection.dacsystemdb().db().getXML(statement, "persons","person");
		if((xmlData != null) && (xmlData.hasNodes())) {
			return xmlData.getFirstChild();
		}
		return null;		
	}

	/**
	 * systemid is passed as a parameter. "" is returned only when the query throws; otherwise
	 * getString's result is passed through.
	 */
	public static String getSystemnameById(String systemid) {	
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (s:System {systemid:"+queryParameters.addParameter("systemid", systemid, "s")+"}) return s.name as name;";
		try {
			String systemname = Requests.dacconnection.dacsystemdb().db().getString(statement, queryParameters.getQueryParameters(), "name");
			return systemname;
		} catch (GraphException e) {
			Gadget.log.error("GraphException: "+e);
		}
		return "";
	}

	
	/**
	 * Runs a caller-supplied JavaScript conversion on a value and puts the string result as text
	 * into a response element. getEngineByName returns null when the running JVM has no engine
	 * registered under "javascript".
	 */
	public static XML testConvertingJS(String value, String code) {
		// 1. create JS engine
		ScriptEngineManager manager = new ScriptEngineManager();
		ScriptEngine engine = manager.getEngineByName("javascript");
		// 2. Prepare response XML
		XML response = new XML("response");
		// 3. Execute code
		String responsestring = executeJavascriptCode(value, code, engine);
		// 4. Add response-string to result-XML
		response.setText(responsestring);
    	return response;
	}
	
	/**
	 * Line breaks and tabs are removed and each ' becomes a space, so value fits into a
	 * single-quoted literal. code must be a callable expression. Example: code
	 * "(function(v){return v.trim();})" with value "it's" evaluates "(function(v){return
	 * v.trim();})('it s');". The result is cast to String, and a script error gives "".
	 */
	private static String executeJavascriptCode(String value, String code, ScriptEngine engine) {
		// Known issues concerning using script in xml format
		value = value.replace("\r\n", "");
		value = value.replace("\r\t", "");
		value = value.replace("\n", "");
		value = value.replace("\t", "");
		value = value.replaceAll("'", " ");
		String returnvalue = null;
		try {
			returnvalue = (String)engine.eval(code+"('"+value+"');");    		    
		} catch (ScriptException se) {
			se.printStackTrace();
			returnvalue = "";
		} 
		return returnvalue;
	}

	/**
	 * Updates a Process's status, category, level and initiator fields, plus its de and en name
	 * and description Translation nodes, in one statement with all values as parameters. The
	 * translations are OPTIONAL MATCHes, and in Cypher a SET on a missing node does nothing, so
	 * absent translations are not created. The four texts must not be null, because their
	 * lower-case copies are computed in Java. Returns false only on GraphException.
	 */
	public static boolean saveProcessGeneral(GadgetLogger log, DACSession dacsession, String processid, String name_de, String name_en, String description_de, String description_en, String status, String category, String level, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		log.info("saveProcessGeneral... Datahelper()... running... ");
	
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (p:Process { processid : " + queryParameters.addParameter("processid", processid, "p") + "}) \r\n" 
				+ "OPTIONAL MATCH(p)-[:HAS_TRANSLATION {languagecode: 'de', property: 'name'}]->(name_de:Translation) \r\n"
				+ "OPTIONAL MATCH(p)-[:HAS_TRANSLATION {languagecode: 'en', property: 'name'}]->(name_en:Translation) \r\n"
				+ "OPTIONAL MATCH(p)-[:HAS_TRANSLATION {languagecode: 'de', property: 'description'}]->(description_de:Translation) \r\n"
				+ "OPTIONAL MATCH(p)-[:HAS_TRANSLATION {languagecode: 'en', property: 'description'}]->(description_en:Translation) \r\n"
				+ " SET p.status = " + queryParameters.addParameter("status", status, "p") + ", p.category = " + queryParameters.addParameter("category", category, "p") + ", \r\n" 
				+ "p.level = " + queryParameters.addParameter("level", level, "p") + ", \r\n"
				+ "p.actioninitiatoruniqueid = " + queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "p") + ", "
				+ "p.actioninitiatorname = " + queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "p") + ", "
				+ "p.actioninitiatoruniqueidpropertyname = " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "p") + ", "
				+ "p.actioninitiatorobjecttype = " + queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "p") + ", "
				+ "name_de.value = " + queryParameters.addParameter("name_de", name_de, "p") + ", name_de.valuelow = " + queryParameters.addParameter("namelow_de", name_de.toLowerCase(), "p") + ", "
				+ "description_de.value = " + queryParameters.addParameter("description_de", description_de, "p") + ", description_de.valuelow = " + queryParameters.addParameter("descriptionlow_de", description_de.toLowerCase(), "p") + ", "
				+ "name_en.value = " + queryParameters.addParameter("name_en", name_en, "p") + ", name_en.valuelow = " + queryParameters.addParameter("namelow_en", name_en.toLowerCase(), "p") + ", "
				+ "description_en.value = " + queryParameters.addParameter("description_en", description_en, "p") + ", description_en.valuelow = " + queryParameters.addParameter("descriptionlow_en", description_en.toLowerCase(), "p") + ";";
		try {
			Requests.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			log.error("saveProcessGeneral...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Stores the allow and deny rules for self and other, plus requiredauthorizations, for example
	 * a string from buildRequiredAuthorizations. An unknown processid changes nothing and still
	 * returns true.
	 */
	public static boolean saveProcessConditions(GadgetLogger log, DACSession dacsession, String processid, String whitelist_other, String whitelist_self, String blacklist_other, String blacklist_self, String requiredauthorizations, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		log.info("saveProcessConditions... Datahelper()... running... ");
	
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (p:Process { processid : " + queryParameters.addParameter("processid", processid, "p") + "}) \r\n" 
				+ " SET p.whitelist_rule_other = " + queryParameters.addParameter("whitelist_other", whitelist_other, "p") + ", p.whitelist_rule_self = " + queryParameters.addParameter("whitelist_self", whitelist_self, "p") + ", \r\n" 
				+ "p.blacklist_rule_other = " + queryParameters.addParameter("blacklist_other", blacklist_other, "p") + ", \r\n"
				+ "p.blacklist_rule_self = " + queryParameters.addParameter("blacklist_self", blacklist_self, "p") + ", \r\n"
				+ "p.requiredauthorizations = " + queryParameters.addParameter("requiredauthorizations", requiredauthorizations, "p") + ", \r\n"
				+ "p.actioninitiatoruniqueid = " + queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "p") + ", "
				+ "p.actioninitiatorname = " + queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "p") + ", "
				+ "p.actioninitiatoruniqueidpropertyname = " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "p") + ", "
				+ "p.actioninitiatorobjecttype = " + queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "p") + ";";
		try {
			Requests.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			log.error("saveProcessConditions...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * changedPortalintegrations has the form "id,operation;...": operation delete removes the id,
	 * any other value adds it. The changes are merged into the ';'-separated p.portalintegrations,
	 * keeping the current order and appending additions. Example: current "a;b" with changes
	 * "b,delete;c,add" gives "a;c". Null or empty input returns true without any query. An entry
	 * without a comma throws ArrayIndexOutOfBoundsException. Adding an id that is already present
	 * lists it twice.
	 */
	public static boolean saveProcessPortalintegration(GadgetLogger log, DACSession dacsession, String processid, String changedPortalintegrations, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		log.info("saveProcessPortalintegration... Datahelper()... running... ");
	
		QueryParameters queryParameters = new QueryParameters();
		// The processid placeholder is created once and used in both statements. Both statements
		// run with the same queryParameters, which by then also hold the new values.
		String pProcessid = queryParameters.addParameter("processid", processid, "p");
		if(changedPortalintegrations!=null && !changedPortalintegrations.isEmpty()) {
			String[] integrations = changedPortalintegrations.split(";");
			ArrayList<String> integrationCollection_delete = new ArrayList<>();
			ArrayList<String> integrationCollection_add = new ArrayList<>();
			for(String s : integrations) {
				String[] integration = s.split(",");
				String id = integration[0];
				String operation = integration[1];
				if(operation!=null && operation.equalsIgnoreCase("delete")) {
					integrationCollection_delete.add(id);
				}else {
					integrationCollection_add.add(id);
				}
			}		
			String statement = "MATCH (p:Process { processid : " + pProcessid + "}) \r\n"
					+"RETURN p.portalintegrations as portalintegrations ";
			try {
				String currentPortalintegrations = Requests.dacconnection.dacsystemdb().db().getString(statement, queryParameters.getQueryParameters(), "portalintegrations");
				if (currentPortalintegrations == null) currentPortalintegrations = "";
				// An empty current value splits into [""], which contributes nothing, so the
				// merged list never starts with ';'.
				String[] integrationsArray = currentPortalintegrations.split(";");
				String newPortalintegrations = "";
				for(String integration: integrationsArray) {
					if(!integrationCollection_delete.contains(integration)) {
						newPortalintegrations += (((newPortalintegrations.equals(""))?"":";")+integration) ;
					}
				}
				if(!integrationCollection_add.isEmpty()) {
					newPortalintegrations += ((newPortalintegrations.equals(""))?"":";")+String.join(";", integrationCollection_add);
				}
				statement = "MATCH (p:Process { processid : " + pProcessid + "}) \r\n" 
						+ " SET p.portalintegrations = " + queryParameters.addParameter("newPortalintegrations", newPortalintegrations, "p") + ", "	
						+ "p.actioninitiatoruniqueid = " + queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "p") + ", "
						+ "p.actioninitiatorname = " + queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "p") + ", "
						+ "p.actioninitiatoruniqueidpropertyname = " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "p") + ", "
						+ "p.actioninitiatorobjecttype = " + queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "p") + ";";
				Requests.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
			} catch (GraphException e) {
				log.error("saveProcessPortalintegration...[ERROR]: " + e);
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets the name translation for languagecode and the visibility on the task. If the process,
	 * task or translation is missing, the MATCH finds nothing, nothing changes, and true is still
	 * returned.
	 */
	public static boolean saveProcessTasks(GadgetLogger log, DACSession dacsession, String processid, String taskid, String taskname, String visibility, String languagecode, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		log.info("saveProcessTasks... Datahelper()... running... ");
	
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (p:Process { processid: " + queryParameters.addParameter("processid", processid, "p") + "})-[:HAS_TASK]->(pt:ProcessTask{taskid: " + queryParameters.addParameter("taskid", taskid, "pt") + "})-[:HAS_TRANSLATION {languagecode: " + queryParameters.addParameter("languagecode", languagecode, "p") + ", property: 'name'}]->(t:Translation) \r\n"
				+ " SET t.value = " + queryParameters.addParameter("taskname", taskname, "p") + ", pt.visibility = " + queryParameters.addParameter("visibility", visibility, "p") + " \r\n";
		try {
			Requests.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			log.error("saveProcessTasks...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Flattens a 3 by 3 grid into a string. Non-empty cells of a row are joined by ',', and rows
	 * are joined by ';'. Empty rows at the end are dropped, but empty rows in between are kept.
	 * Example: ("A","","B"), an all-empty row, ("C",null,null) gives "A,B;;C". If the last row
	 * were empty too, the result would be "A,B". An all-empty grid gives "".
	 */
	public static String buildRequiredAuthorizations(
	        String requiredauthorization_1_1, String requiredauthorization_1_2, String requiredauthorization_1_3,
	        String requiredauthorization_2_1, String requiredauthorization_2_2, String requiredauthorization_2_3,
	        String requiredauthorization_3_1, String requiredauthorization_3_2, String requiredauthorization_3_3) {

	    String[][] authorizations = {
	        { requiredauthorization_1_1, requiredauthorization_1_2, requiredauthorization_1_3 },
	        { requiredauthorization_2_1, requiredauthorization_2_2, requiredauthorization_2_3 },
	        { requiredauthorization_3_1, requiredauthorization_3_2, requiredauthorization_3_3 }
	    };

	    List<String> rows = new ArrayList<>();

	    // Entfernt leere Strings innerhalb jeder Reihe
	    for (String[] row : authorizations) {
	        List<String> cols = new ArrayList<>();
	        for (String value : row) {
	            if (value != null && !value.isEmpty()) {
	                cols.add(value);
	            }
	        }
	        // A row with no values joins to "", which later serves as the marker for a trailing
	        // empty row.
	        rows.add(String.join(",", cols));
	    }

	    // Entfernt leere Reihen am Ende
	    while (!rows.isEmpty() && rows.get(rows.size() - 1).isEmpty()) {
	        // Only trailing empty rows are removed, so the position of the remaining rows is kept
	        // by their ';' separators.
	        rows.remove(rows.size() - 1);
	    }

	    // Leere innere Reihen bleiben drin
	    String result = String.join(";", rows);

	    return result;
	}

}

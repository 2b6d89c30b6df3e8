/*
 * Keeps derived risk properties in a graph database in step with change events from a Kafka
 * consumer. The properties are criticality on SecurityObjects, Accounts and Roles, vulnerability
 * factors on Accounts, Persons and Applications, and riskscores on Accounts and Persons. execute
 * picks one update method per event from the event type and the source, target or node labels.
 * Each method reads rows through getXML, computes in Java and writes the result back as a quoted
 * string property. The level maps and weights filled in the constructor are the only state here,
 * and only calculateCriticality reads them. No method here calls from a criticality update into a
 * riskscore update; that step is handled by the MODIFY_NODE branches that react to the
 * criticality, vulnerability and riskscore properties these methods write.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.kafka.KafkaConsumerTask;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The constructor fills the level tables, and only then may calculateCriticality be used; execute
 * is the single entry point for events, and every other method is private and reached through it.
 */
public class GovernanceDataareaConsumerTask_OLD extends KafkaConsumerTask {
	
	// Mapping <"level", numericlevel>
	public double normalizeScope;
	/**
	 * Set to 1/3 in the constructor, the inverse of the "high" criticality level, so criticality
	 * factors fall in 0..1 after scaling.
	 */
	public double normalizeCriticality;
	/**
	 * Each weight is 1.0 after construction; the fields are public, so any change must happen
	 * before events arrive to affect calculateCriticality.
	 */
	public double weightConfidentiality;
	public double weightIntegrity;
	public double weightAvailability;
	/**
	 * Criticality level names to numbers: high 3, medium 2, low 1, no 0. Lookups are
	 * case-sensitive and unknown names count as 0 in calculateCriticality.
	 */
	Map<String, Integer> map = new HashMap<>();
	/**
	 * Scope level names to numbers: all 3, middle 2, little 1, no 0; created in the constructor,
	 * so it is null until then.
	 */
	Map<String, Integer> scope;
	
	
	// todo check if person may be the max value calculated with each risk deducted individually
	// needs to be adjusted when vulnerability levels are adjusted  
	public static final double maxVulnerabilityPerson = 1.1;
	/**
	 * 1.1 is also the largest factor that the update*Vulnerability methods write, which is the one
	 * for a 'high' VulnerabilityConfiguration.
	 */
	public static final double maxVulnerabilityApp = 1.1;
	public static final double maxVulnerabilityAccount = 1.1;

	
	/**
	 * Traced through the code, 3.993 equals 3 × 1.1 × 1.1 × 1.1: a top criticality of 3 times the
	 * account's own and its application's 1.1 factors, times the person's 1.1 factor. 3.63 is 3 ×
	 * 1.1 × 1.1, and 3 is the bare criticality maximum. The trailing digits come from
	 * floating-point multiplication.
	 */
	public static final double maxRiskscorePersons =3.993000000000001;
	public static final double maxRiskscoreAccount = 3.630000000000001;
	public static final double maxRiskscorePermission = 3;
	

	// todo check if yellow red values are correct
	public static final double thresholdWarningPerson = 1.3310000000000004;
	/**
	 * Each warning value is one third and each error value two thirds of the matching maximum:
	 * 3.993/3 = 1.331 and 2 × 1.331 = 2.662, 3.63/3 = 1.21 and 2.42, and 3/3 = 1.0 and 2.0 for
	 * permissions.
	 */
	public static final double thresholdErrorPerson = 2.662000000000001;
	public static final double thresholdWarningAccount = 1.2100000000000002;
	public static final double thresholdErrorAccount = 2.4200000000000004;
	public static final double thresholdWarningPermission = 1.0;
	public static final double thresholdErrorPermission = 2.0;

/**
 * The three Dataarea property names whose change, as a MODIFY_NODE event, makes every
 * SecurityObject with access to that Dataarea recompute its criticality.
 */
public static final String propertynamecriticalityconfidentiality = "criticalityconfidentiality";
public static final String propertynamecriticalityintegrity = "criticalityintegrity";
public static final String propertynamecriticalityavailability = "criticalityavailability";
	

	/**
	 * Fills the two level tables and derives the normalization factors from their top entries,
	 * then sets all weights to 1.0.
	 */
	public GovernanceDataareaConsumerTask_OLD() {
		super();
		
		// Weight and normalize
		map.put("high", 3);
		map.put("medium", 2);
		map.put("low", 1);
		map.put("no", 0);
		// 1.0 / 3 ≈ 0.333. The "high" entry must be put before this line; without it get returns
		// null and unboxing throws NullPointerException.
		normalizeCriticality = 1.0 / map.get("high");
		
		scope = new HashMap<>();
		scope.put("all", 3);
		scope.put("middle", 2);
		scope.put("little", 1);
		scope.put("no", 0);
		// Also 1.0 / 3, which needs the "all" entry to be present for the same reason.
		normalizeScope = 1.0 / scope.get("all");

		// Equal weights make the three criticality terms in calculateCriticality count the same.
		weightConfidentiality = 1.0;
		weightIntegrity = 1.0;
		weightAvailability = 1.0;
	}
	
	
	@Override
	public void execute(Object events) {
		// Compares the exact runtime class name, case-insensitively, so an instance of a subclass
		// of EventCollectionDTO is skipped rather than cast. A null argument throws
		// NullPointerException here.
		if (!events.getClass().getName().equalsIgnoreCase("de.melvinia.plugin.daccordevent.EventCollectionDTO"))
			return;
		EventCollectionDTO ecEvents = (EventCollectionDTO) events;
		// Every set in the event map is processed, and within each set every event is handled on
		// its own, in the iteration order of the map and set.
		for (Map.Entry<String, Set<EventDTO>> eventMap : ecEvents.getEventMap().entrySet()) {
			for(EventDTO event : eventMap.getValue()) {
				Gadget.log.debug("GovernanceDataareaConsumerTask()...received event: ######################################");
				Gadget.log.debug("GovernanceDataareaConsumerTask()...type: "+event.getType());
				Gadget.log.debug("GovernanceDataareaConsumerTask()...labels: "+event.getLabels());
				Gadget.log.debug("GovernanceDataareaConsumerTask()...datetime: "+event.getDatetime());
				Gadget.log.debug("GovernanceDataareaConsumerTask()...eventuniqueid: "+event.getEventUniqueid());
				Gadget.log.debug("GovernanceDataareaConsumerTask()...sourcenodeuniqueid: "+event.getSourcenodeUniqueid());
				Gadget.log.debug("GovernanceDataareaConsumerTask()...sourcenodelabels: "+event.getSourcenodeLabels());
				Gadget.log.debug("GovernanceDataareaConsumerTask()...sourcenodeuniqueid: "+event.getSourcenodeUniqueid());
				Gadget.log.debug("GovernanceDataareaConsumerTask()...targetnodelabels: "+event.getTargetnodeLabels());
				Gadget.log.debug("GovernanceDataareaConsumerTask()...targetnodeuniqueid: "+event.getTargetnodeUniqueid());
				String eventuniqueid = event.getEventUniqueid();
				// Type comparisons below use equalsIgnoreCase on this string; a null type throws
				// NullPointerException.
				String eventType = event.getType().toString();

				// 1 Criticality if Securityobject gets Connection to Dataarea
				if (eventType.equalsIgnoreCase("CREATE_RELATION") 
						&& event.getSourcenodeLabels().contains("SecurityObject") 
						&& event.getTargetnodeLabels().contains("Dataarea")) {
					// The else-if chain stops at the first matching condition, so the order of
					// branches decides which handler an event with several matching labels gets.
					// All three relation events between a SecurityObject and a Dataarea end in the
					// same full recalculation.
					Gadget.log.debug("CREATE_RELATION: 1.1 (SecurityObject)-:HAS_ACCESS->(Dataarea)");
					String securityobjectglobaluniqueid = event.getSourcenodeUniqueid();
					String dataareauniqueid = event.getTargetnodeUniqueid(); 
					// A full recalculation over all the SecurityObject's Dataareas, so adding,
					// removing or changing one access relation gives the same kind of result.
					updateSecurityObjectCriticalityWithSecurityObject(securityobjectglobaluniqueid);
				} else if (eventType.equalsIgnoreCase("DELETE_RELATION") 
						&& event.getSourcenodeLabels().contains("SecurityObject") 
						&& event.getTargetnodeLabels().contains("Dataarea")) {
					Gadget.log.debug("DELETE_RELATION: 1.2 (SecurityObject)-:HAS_ACCESS->(Dataarea)");
					String securityobjectglobaluniqueid = event.getSourcenodeUniqueid();
					updateSecurityObjectCriticalityWithSecurityObject(securityobjectglobaluniqueid);
				} else if (eventType.equalsIgnoreCase("MODIFY_RELATION") 
						&& event.getSourcenodeLabels().contains("SecurityObject") 
						&& event.getTargetnodeLabels().contains("Dataarea")) {
					Gadget.log.debug("MODIFY_RELATION: 1.3 (SecurityObject)-:HAS_ACCESS->(Dataarea)");
					String securityobjectglobaluniqueid = event.getSourcenodeUniqueid();
					String dataareauniqueid = event.getTargetnodeUniqueid(); 
					updateSecurityObjectCriticalityWithSecurityObject(securityobjectglobaluniqueid);
					
					// 3 Criticality if Permission gets modified (criticality of Account = highest Criticality(SecrityObjects))
				} else if (eventType.equalsIgnoreCase("CREATE_RELATION") 
						&& event.getSourcenodeLabels().contains("Account") 
						&& event.getTargetnodeLabels().contains("SecurityObject")) {
					// Adding a permission can only raise the account's criticality, so the cheaper
					// raise-only update is used here.
					Gadget.log.debug("CREATE_RELATION: 3.1\t(Account)-:HAS_PERMISSION->(SecurityObject)");
					String accountglobaluniqueid = event.getSourcenodeUniqueid();
					String securityobjectglobaluniqueid = event.getTargetnodeUniqueid(); 
					updateAccountCriticalityWithAccountAndSecurityObject(accountglobaluniqueid, securityobjectglobaluniqueid);
				} else if (eventType.equalsIgnoreCase("DELETE_RELATION") 
						&& event.getSourcenodeLabels().contains("Account") 
						&& event.getTargetnodeLabels().contains("SecurityObject")) {
					Gadget.log.debug("DELETE_RELATION: 3.2\t(Account)-:HAS_PERMISSION->(SecurityObject)");
					String accountglobaluniqueid = event.getSourcenodeUniqueid();
					String securityobjectglobaluniqueid = event.getTargetnodeUniqueid(); 
					// Removing a permission can lower the highest criticality, so the account
					// recomputes the maximum over all of its remaining SecurityObjects.
					updateAccountCriticalityWithAccount(accountglobaluniqueid);
			
				//	RiskScore 6:
				} else if (eventType.equalsIgnoreCase("CREATE_RELATION") 
						&& event.getSourcenodeLabels().contains("Person") 
						&& event.getTargetnodeLabels().contains("Account")) {
					// The person's riskscore is recomputed from every account it is linked to, so
					// linking and unlinking share one handler.
					Gadget.log.debug("CREATE_RELATION: 6.1\t(Person) \u2013 [HAS_SECURITYPRINCIPAL] ->(Account)");
					String personglobaluniqueid = event.getSourcenodeUniqueid();
					updatePersonRiskscoreWithPerson(personglobaluniqueid);
	
				} else if (eventType.equalsIgnoreCase("DELETE_RELATION") 
						&& event.getSourcenodeLabels().contains("Person") 
						&& event.getTargetnodeLabels().contains("Account")) {
					Gadget.log.debug("DELETE_RELATION: 6.2\t(Person) \u2013 [HAS_SECURITYPRINCIPAL] ->(Account)");
					String personglobaluniqueid = event.getSourcenodeUniqueid();
					String accountglobaluniqueid = event.getTargetnodeUniqueid(); 
					updatePersonRiskscoreWithPerson(personglobaluniqueid);					

					// RiskScore 2:
				} else if (eventType.equalsIgnoreCase("MODIFY_NODE") 
						&& event.getLabels().contains("SecurityObject")) {
					// MODIFY_NODE events carry the node in getLabels, while the node id is still
					// read with getSourcenodeUniqueid.
					Set<String> propertynames = event.getPropertyNames();
					Gadget.log.debug("MODIFY_NODE 2.3 SecurityObject");
					if (propertynames.contains("criticality")) {
						Gadget.log.debug("MODIFY_PROPERTY 2.3.1 criticality");
						String securityobjectglobaluniqueid = event.getSourcenodeUniqueid();
						// Each account and each role that holds the SecurityObject recomputes its
						// criticality as the maximum over all of its SecurityObjects.
						updateAllAccountCriticalityWithSecurityObject(securityobjectglobaluniqueid);
						updateAllRoleCriticalityWithSecurityObject(securityobjectglobaluniqueid);
				
					} 
					
					// Risk 4: 
				} else if (eventType.equalsIgnoreCase("MODIFY_NODE") 
						&& event.getLabels().contains("Account")) {
					Set<String> propertynames = event.getPropertyNames();
					Gadget.log.debug("MODIFY_NODE 4.3 Account");
					// The three property checks are separate ifs, so one event that changes
					// several of these properties runs several updates, in this order.
					if (propertynames.contains("criticality") || propertynames.contains("vulnerability")) {
						Gadget.log.debug("MODIFY_Property 4.3.1 or 4.3.2; criticality or vulnerability");
						String accountglobaluniqueid = event.getSourcenodeUniqueid();
						// Recomputes this account's riskscore from its criticality, its own
						// vulnerability and its linked application's vulnerability.
						updateRiskscoreAccountWithAccount(accountglobaluniqueid);
					}
					if (propertynames.contains("riskscore")) {
						Gadget.log.debug("MODIFY_Property 4.3.3 riskscore");
						// Update person with account riskscore
						String accountglobaluniqueid = event.getSourcenodeUniqueid();
						// Each person linked to this account recomputes its riskscore from all of
						// its accounts.
						updatePersonRiskscoreWithAccount(accountglobaluniqueid);
					}
					
					// When an account's status changes, its vulnerability is worked out from its
					// linked vulnerabilities if the status is exactly "active" and set to '0'
					// otherwise. A status value that is not
					// a String throws ClassCastException, and a null status throws
					// NullPointerException.
					if (propertynames.contains("status")) {
						
						
						String accountglobaluniqueid = event.getSourcenodeUniqueid();
						Gadget.log.debug("MODIFY_Property 4.3.4 riskscore");
						
						Gadget.log.debug("Try to get new result " + (String) event.getPropertyMap().get("status"));
						// "1" for an account whose status equals "active" (case-sensitive) and "0"
						// for any other status; the value is written as a string.
						String value = ((String) event.getPropertyMap().get("status")).equals("active") ? "1" : "0";
						String statement;
						statement =
								"Match (a:Account {globaluniqueid:'"+escapeCypherString(accountglobaluniqueid)+"'}) Set a.vulnerability = '"+value+"'";
						try {
							// This write runs first so that, for an active account,
							// updateAccountVulnerability then replaces the '1' with its computed
							// factor, while an inactive account keeps '0', which makes its next
							// riskscore criticality × 0 = 0. A GraphException is printed and the
							// branch goes on.
							Governance.dacconnection.dacsystemdb().db().execute(statement);
						} catch (GraphException e) {
							e.printStackTrace();
						}
						// Only active accounts get the full vulnerability lookup.
						if (value.equals("1")) updateAccountVulnerability(accountglobaluniqueid);
						
					}
					
					
					
					
					// Risk 5:
					} else if (eventType.equalsIgnoreCase("MODIFY_NODE") 
						&& event.getLabels().contains("Dataarea")) {
					Set<String> propertynames = event.getPropertyNames();
					Gadget.log.debug("MODIFY_NODE 5.3 Dataarea");
					// Any one of the three confidentiality, integrity or availability properties
					// is enough to trigger the recalculation.
					if (propertynames.contains(propertynamecriticalityconfidentiality) || propertynames.contains(propertynamecriticalityintegrity) || propertynames.contains(propertynamecriticalityavailability)) {
						Gadget.log.debug("MODIFY_Property 5.3.1 or 5.3.2 or 5.3.3; " + propertynamecriticalityconfidentiality + " or "+ propertynamecriticalityintegrity + " or " + propertynamecriticalityavailability);
						String dataareauniqueid = event.getSourcenodeUniqueid();
						// The node id read here is matched against the Dataarea's dataareaid
						// property, not against a globaluniqueid.
						updateSecurityObjectCriticalityWithDataarea(dataareauniqueid);
					} 
					
					//Risk 7 and 8:
				} else if (eventType.equalsIgnoreCase("MODIFY_NODE") 
						&& (event.getLabels().contains("Application") || event.getLabels().contains("Person"))) {
					Set<String> propertynames = event.getPropertyNames();
					// A node labelled both Person and Application is handled as a Person.
					Boolean isPerson = event.getLabels().contains("Person");
					Gadget.log.debug("MODIFY_NODE " + (isPerson ? "8.1 Person" : "7.1 Application"));
					if (propertynames.contains("vulnerability")) {
						Gadget.log.debug("MODIFY_Property vulnerability " + (isPerson ? "8.1.1" : "7.1.1"));
						if (isPerson) {
							String personglobaluniqueid = event.getSourcenodeUniqueid();
							// The person's riskscore depends directly on its vulnerability, so the
							// riskscore is recomputed.
							updatePersonRiskscoreWithPerson(personglobaluniqueid);
							
						} else {
							String applicationuniqueid = event.getSourcenodeUniqueid();
							// Every account related to this application recomputes its riskscore.
							updateRiskscoreAccountWithApplication(applicationuniqueid);
						}
					}
					
					// new Risk
				} else if (eventType.equalsIgnoreCase("CREATE_RELATION") 
						&& event.getSourcenodeLabels().contains("Role") 
						&& event.getTargetnodeLabels().contains("SecurityObject")) {
					// Adding a permission to a role works like the account case: the role's
					// criticality is only raised.
					String accountglobaluniqueid = event.getSourcenodeUniqueid();
					String securityobjectglobaluniqueid = event.getTargetnodeUniqueid(); 
					updateRoleCriticalityWithRoleAndSecurityObject(accountglobaluniqueid, securityobjectglobaluniqueid);
		
				} else if (eventType.equalsIgnoreCase("DELETE_RELATION") 
						&& event.getSourcenodeLabels().contains("Role") 
						&& event.getTargetnodeLabels().contains("SecurityObject")) {
					String accountglobaluniqueid = event.getSourcenodeUniqueid();
					String securityobjectglobaluniqueid = event.getTargetnodeUniqueid(); 
					// Removing a permission recomputes the role's criticality as the maximum over
					// its remaining SecurityObjects.
					updateRoleCriticalityWithRole(accountglobaluniqueid);
					
				} else if (eventType.equalsIgnoreCase("DELETE_RELATION") 
						&& event.getSourcenodeLabels().contains("Account") 
						&& event.getTargetnodeLabels().contains("SecurityObject")) {
					Gadget.log.debug("DELETE_RELATION: 10.2\t(Account)-:HAS_PERMISSION->(SecurityObject)");
					String accountglobaluniqueid = event.getSourcenodeUniqueid();
					String securityobjectglobaluniqueid = event.getTargetnodeUniqueid(); 
					updateAccountCriticalityWithAccount(accountglobaluniqueid);
				
					// New Vulnerability:		
				} else if (eventType.equalsIgnoreCase("CREATE_RELATION") 
						&& event.getSourcenodeLabels().contains("Application") 
						&& event.getTargetnodeLabels().contains("Vulnerability")) {
					// The target node's id, the vulnerability, is passed on, and
					// updateApplicationVulnerability finds the application from it.
					Gadget.log.debug("CREATE_RELATION: 11.1\t(Application)-:HAS_VULNERABILITY->(Vulnerability)");
					String vulnerabilityid = event.getTargetnodeUniqueid();
					updateApplicationVulnerability(vulnerabilityid);
					
					
				} else if (eventType.equalsIgnoreCase("DELETE_RELATION") 
						&& event.getSourcenodeLabels().contains("Application") 
						&& event.getTargetnodeLabels().contains("Vulnerability")) {
					Gadget.log.debug("DELETE_RELATION: 11.2\t(Application)-:HAS_VULNERABILITY->(Vulnerability)");
					String vulnerabilityid = event.getTargetnodeUniqueid();
					updateApplicationVulnerability(vulnerabilityid);
					
					
					
				} else if (eventType.equalsIgnoreCase("CREATE_RELATION") 
						&& event.getSourcenodeLabels().contains("Account") 
						&& event.getTargetnodeLabels().contains("Vulnerability")) {
					Gadget.log.debug("CREATE_RELATION: 11.3\t(Account)-:HAS_VULNERABILITY->(Vulnerability)");
					String globaluniqueid = event.getSourcenodeUniqueid();
					// The account id comes from the source node, and the account's factor is
					// recomputed from all of its vulnerabilities.
					updateAccountVulnerability(globaluniqueid);
					
					
				} else if (eventType.equalsIgnoreCase("DELETE_RELATION") 
						&& event.getSourcenodeLabels().contains("Account") 
						&& event.getTargetnodeLabels().contains("Vulnerability")) {
					Gadget.log.debug("DELETE_RELATION: 11.4\t(Account)-:HAS_VULNERABILITY->(Vulnerability)");
					String globaluniqueid = event.getSourcenodeUniqueid();
					updateAccountVulnerability(globaluniqueid);				
					
					
					
					
				} else if (eventType.equalsIgnoreCase("CREATE_RELATION") 
						&& event.getSourcenodeLabels().contains("Person") 
						&& event.getTargetnodeLabels().contains("Vulnerability")) {
					Gadget.log.debug("CREATE_RELATION: 11.3\t(Person)-:HAS_VULNERABILITY->(Vulnerability)");
					String globaluniqueid = event.getSourcenodeUniqueid();
					// Same as for accounts: the person's factor is recomputed from all of its
					// remaining vulnerabilities.
					updatePersonVulnerability(globaluniqueid);
					
					
				} else if (eventType.equalsIgnoreCase("DELETE_RELATION") 
						&& event.getSourcenodeLabels().contains("Person") 
						&& event.getTargetnodeLabels().contains("Vulnerability")) {
					Gadget.log.debug("DELETE_RELATION: 11.4\t(Person)-:HAS_VULNERABILITY->(Vulnerability)");
					String globaluniqueid = event.getSourcenodeUniqueid();
					updatePersonVulnerability(globaluniqueid);				
					
					
					
				}  
			}
		}
		
	}

	
	
	
	//Risk 10
	private Boolean updateAccountCriticalityWithAccountAndSecurityObject(String accountglobaluniqueid, String securityobjectglobaluniqueid) {
		Boolean success = false;
		try {
			QueryParameters queryParameters = new QueryParameters();
			double calcResult = 0; 
			// Both ids are escaped and placed inside single quotes in the query text. The query
			// returns one row per HAS_PERMISSION relation between exactly this SecurityObject and
			// this account.
			String statement = "MATCH (s:SecurityObject {globaluniqueid:'"+escapeCypherString(securityobjectglobaluniqueid)+"'})<-[r:HAS_PERMISSION]-(a:Account {globaluniqueid:'"+escapeCypherString(accountglobaluniqueid)+"'}) RETURN s.criticality as criticality, a.criticality as accountCriticality";
			Gadget.log.debug("...updateAccountCriticality() ... statement " + statement );
			XML xmlResponse = Governance.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object");
			Gadget.log.debug("...updateAccountCriticality() ... xmlResponse " + xmlResponse.toFormatedString() );
			// A local holder class is used because the lambda below can only capture effectively
			// final variables, not assign to plain local doubles.
			class AccountCriticalityChange  {double newresult = 0; double oldresult = 0;} AccountCriticalityChange wrapper= new AccountCriticalityChange();
			
			xmlResponse.getElementStream()
				.forEach(s -> {
				XML r = new XML(s);
				// An empty value counts as 0.0. With several rows the last one wins, and with none
				// both values stay 0, so nothing is written. A non-numeric value throws
				// NumberFormatException, which the GraphException catch does not handle.
				wrapper.newresult = r.getValue("criticality").equals("") ? 0.0 : Double.valueOf(r.getValue("criticality"));
				wrapper.oldresult = r.getValue("accountCriticality").equals("") ? 0.0 : Double.valueOf(r.getValue("accountCriticality"));
			});
			
			Gadget.log.debug("...updateAccountCriticality() ... OLD criticality: "+wrapper.oldresult + " - NEW criticality: "+wrapper.newresult );
			
			// The write happens only when the SecurityObject's criticality exceeds the stored
			// account criticality, so the account keeps the highest value;
			// updateAccountCriticalityWithAccount does the maximum over all of its SecurityObjects.
			if (wrapper.newresult > wrapper.oldresult) {
				// The write matches through parameters added to queryParameters. The new value is
				// a double turned into a string, for example '2.0'.
				statement =
						"MATCH (s:SecurityObject {globaluniqueid:"+queryParameters.addParameter("securityobjectglobaluniqueid", securityobjectglobaluniqueid, "s")+"})<-[r:HAS_PERMISSION]-(a:Account {globaluniqueid:"+queryParameters.addParameter("accountglobaluniqueid", accountglobaluniqueid, "a")+"})"
						+" SET a.criticality = '"+wrapper.newresult+"'"
						+" RETURN s.globaluniqueid AS globaluniqueid;";
				//todo merge result
				Gadget.log.debug("...updateAccountCriticality() ... set securityobject criticality statement: " + statement );
				Governance.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid", queryParameters.getQueryParameters());
			}
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;	
	}
	
	
	// Risk 9
	private Boolean updateAccountCriticalityWithAccount(String accountglobaluniqueid) {
		Boolean success = false;
		try {
			QueryParameters queryParameters = new QueryParameters();
			// Get all Securityobjects the Account has relation to, and their Criticality
			String statementSecurityObject = "MATCH (s:SecurityObject)<-[r:HAS_PERMISSION]-(a:Account {globaluniqueid:'"+escapeCypherString(accountglobaluniqueid)+"'}) RETURN s.criticality as criticality";
			Gadget.log.debug("...updateAccountCriticalityAdvanced()...statement: " + statementSecurityObject);
			XML xmlSecurityObject = Governance.dacconnection.dacsystemdb().db().getXML(statementSecurityObject, "objects", "object");
			
			// Empty values count as 0.0. For example, the values '1.33', '' and '2.0' give a
			// maximum of 2.0. An account without permissions gets 0.0.
			double criticality = xmlSecurityObject.getElementStream()
					.map(s -> {
						String r = new XML(s).getValue("criticality");
						return (r.equals("") ? 0.0 : Double.valueOf(r));
					})
                    .max(Comparator.naturalOrder())
                    .orElse(0.0);
			
			Gadget.log.debug("...updateAccountCriticalityAdvanced()...criticality: " + criticality);
			String statement;
			// The value is written in every case, so an account that loses its last permission is
			// reset to '0.0'.
			statement = "MATCH (a:Account {globaluniqueid:"+queryParameters.addParameter("accountglobaluniqueid", accountglobaluniqueid, "a")+"}) "
					+"SET a.criticality = '"+criticality+"' "
					+"RETURN a.globaluniqueid as globaluniqueid;"; 
			Gadget.log.debug("...updateAccountCriticalityAdvanced()...set criticality statement: " + statement);
			Governance.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid", queryParameters.getQueryParameters());
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;	
	}


	// Todo check Auswertung Ergebnis xml kann zu speziel sein
	private Boolean updateSecurityObjectCriticalityWithSecurityObject(String securityobjectglobaluniqueid) {
		Boolean success = false;
		try {
			
			QueryParameters queryParameters = new QueryParameters();

			// One row per HAS_ACCESS relation, carrying the Dataarea's three criticality levels
			// and the relation's read and write scopes.
			String statement = "MATCH (d:Dataarea)<-[r:HAS_ACCESS]-(s:SecurityObject {globaluniqueid:'"+escapeCypherString(securityobjectglobaluniqueid)+"'}) RETURN d.criticalityconfidentiality as dcriticalityconfidentiality, d.criticalityintegrity as dcriticalityintegrity, d.criticalityavailability as dcriticalityavailability, r.scoperead as scoperead, r.scopewrite as scopewrite";
			Gadget.log.debug("... updateSecurityObjectCriticalityWithSecurityObject() ... statement: " + statement);
			XML xmlResponse = Governance.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object");
			Gadget.log.debug("... updateSecurityObjectCriticalityWithSecurityObject() ... xmlResponse: " + xmlResponse.toFormatedString());
			// count() uses up a fresh stream from getElementStream, so the stream used below
			// starts again from the first row.
			Gadget.log.debug("... updateSecurityObjectCriticalityWithSecurityObject() ...count: " + xmlResponse.getElementStream().count());
		

			// The highest result over all Dataareas wins. For example, Dataareas scoring 12/9 and
			// 6/9 give about 1.333, and no Dataarea gives 0.0.
			double criticality = xmlResponse.getElementStream()
				.map(s -> {
					XML r = new XML(s);
					return calculateCriticality(r.getValue("dcriticalityconfidentiality"),r.getValue("dcriticalityintegrity"),r.getValue("dcriticalityavailability"),r.getValue("scoperead"),r.getValue("scopewrite"));
				})
                .max(Comparator.naturalOrder())
                .orElse(0.0);
			Gadget.log.debug("... updateSecurityObjectCriticalityWithSecurityObject() ...criticality: " + criticality);
			
			// The value is always written, as a string such as '1.3333333333333333'.
			statement = "MATCH (s:SecurityObject {globaluniqueid:"+queryParameters.addParameter("securityobjectglobaluniqueid", securityobjectglobaluniqueid, "s")+"})"
					+" SET s.criticality = '"+criticality+"'"
					+" RETURN s.globaluniqueid AS globaluniqueid;";
			Gadget.log.debug("... updateSecurityObjectCriticalityWithSecurityObject() ...set securityobject critiality: " + statement);
			// todo check return type
			String response = Governance.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid", queryParameters.getQueryParameters());
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		
		return success;	
	}
	
	/**
	 * Fans a Dataarea's criticality change out to every SecurityObject with access to it; the
	 * Dataarea is matched by its dataareaid property.
	 */
	private Boolean updateSecurityObjectCriticalityWithDataarea(String dataareauniqueid) {
		Boolean success = false;
		try {
			
			QueryParameters queryParameters = new QueryParameters();

			String statement = "MATCH (d:Dataarea {dataareaid:'"+escapeCypherString(dataareauniqueid)+"'})<-[r:HAS_ACCESS]-(s:SecurityObject) RETURN s.globaluniqueid as globaluniqueid";
			Gadget.log.debug("...updateSecurityObjectCriticalityWithDataarea() ... statement: " + statement);
			XML xmlResponse = Governance.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object");
			Gadget.log.debug("...updateSecurityObjectCriticalityWithDataarea() ... xmlResponse: " + xmlResponse.toFormatedString());
			
			xmlResponse.getElementStream()
			.forEach(s -> {
			XML r = new XML(s);
			String securityobjectglobaluniqueid = r.getValue("globaluniqueid");
			// Each SecurityObject is recomputed from all of its Dataareas, not only the changed
			// one, and each call runs its own read and write queries.
			this.updateSecurityObjectCriticalityWithSecurityObject(securityobjectglobaluniqueid);
			});
			
		} catch (GraphException e1) {
			e1.printStackTrace();
		
		}
		return success;	
	}


	// 2.3
	private Boolean updateAllAccountCriticalityWithSecurityObject(String securityobjectglobaluniqueid) {
		Boolean success = false;
		QueryParameters queryParameters = new QueryParameters();

		try {
			// One row per HAS_PERMISSION relation, so an account with two such relations to this
			// SecurityObject is recomputed twice with the same result.
			String statement = "MATCH (s:SecurityObject {globaluniqueid:'"+escapeCypherString(securityobjectglobaluniqueid)+"'})<-[r:HAS_PERMISSION]-(a:Account) RETURN s.criticality as criticality, a.criticality as accountCriticality, a.globaluniqueid as globaluniqueid";
			//todo check if update criticality on securityobject, always value of new relation
			Gadget.log.debug("...updateAllAccountCriticalityNew() ... get accounts statement:  " + statement);
			XML response = Governance.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object");
				
			response.getElementStream()
				.forEach(s -> {
				XML r = new XML(s);
				String globaluniqueid = r.getValue("globaluniqueid");
				// The full maximum recalculation is used because the SecurityObject's criticality
				// may have gone down as well as up.
				this.updateAccountCriticalityWithAccount(globaluniqueid);
			});
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;
	}

	//4.3
	private Boolean updateRiskscoreAccountWithAccount(String accountglobaluniqueid) {
		String statement;
		// Matches relations of any type and direction between the account and any Application
		// node.
		statement = "MATCH (app:Application)-[]-(a:Account {globaluniqueid:'"+escapeCypherString(accountglobaluniqueid)+"'}) RETURN  a.criticality as criticality, a.vulnerability as vulnerability, app.vulnerability as appvulnerability";
	
		try {
			Gadget.log.debug("... updateRiskscoreAccount() ... statement: " + statement);
			XML XMLResponse = Governance.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object");
			// Mutable holder so the lambda can store the result; it stays 0 when the query returns
			// no rows.
			class RiskscoreHolder  {double riskscore = 0;} RiskscoreHolder wrapper= new RiskscoreHolder();
			Gadget.log.debug("... updateRiskscoreAccount() ... xmlResponse: " + XMLResponse.toFormatedString());
			Gadget.log.debug("... updateRiskscoreAccount() ... count: " + XMLResponse.getElementStream().count());
			
			XMLResponse.getElementStream()
				.forEach(s -> {
				XML r = new XML(s);
				double criticality = r.getValue("criticality").equals("") ? 0.0 : Double.valueOf(r.getValue("criticality"));
				// An empty own or application vulnerability counts as 1, a neutral factor, while
				// an empty criticality counts as 0.
				double vulnerabilityself = r.getValue("vulnerability").equals("") ? 1 : Double.valueOf(r.getValue("vulnerability"));
				double vulnerabilityapp = r.getValue("appvulnerability").equals("") ? 1 : Double.valueOf(r.getValue("appvulnerability"));
				double vulnerability  = vulnerabilityself * vulnerabilityapp;
				// Each row overwrites the result, so with several applications the last row's
				// product is written. For example, criticality 2.0 × (1.05 × 1.1) = 2.31.
				wrapper.riskscore = criticality * vulnerability;
				
			});
			Gadget.log.debug("... updateRiskscoreAccount() ... riskscore: " + wrapper.riskscore);
			// Always written, so an account with no related application gets '0.0'.
			statement = "MATCH (a:Account {globaluniqueid:'"+escapeCypherString(accountglobaluniqueid)+"'}) SET a.riskscore = '"+wrapper.riskscore+"' RETURN a.globaluniqueid as globaluniqueid;"; 
			Gadget.log.debug("... updateRiskscoreAccount() ... set account riskscore: " + statement);
			Governance.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid");
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	// 7.4	
	
	private Boolean updateRiskscoreAccountWithApplication (String applicationuniqueid) {
	try {
		// The application is matched by its systemid property and relations of any type and
		// direction to accounts are followed.
		String statement = "MATCH (app:Application {systemid:'"+escapeCypherString(applicationuniqueid)+"'})-[]-(a:Account ) RETURN  a.globaluniqueid as globaluniqueid, a.criticality as criticality, a.vulnerability as vulnerability, app.vulnerability as appvulnerability";
	
		Gadget.log.debug("... updateRiskscoreAccountWithApplication() ... statement: " + statement);
		XML xmlResponse = Governance.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object");
	
		// Keyed by account id, so several rows for one account leave only the last computed value.
		Map <String, Double> change = new HashMap<>();
		Gadget.log.debug("... updateRiskscoreAccountWithApplication() ...xmlResponse: " + xmlResponse.toFormatedString());
		Gadget.log.debug("... updateRiskscoreAccountWithApplication() ...count: " + xmlResponse.getElementStream().count());
		
		xmlResponse.getElementStream()
			.forEach(s -> {
				XML r = new XML(s);
				double criticality = getDouble(r,"criticality");
				// An empty own vulnerability counts as 1.0, while an empty application
				// vulnerability counts as 0.0 through getDouble, which makes that account's
				// riskscore 0.0.
				double vulnerability = getDoubleWith1AsDefault(r,"vulnerability");
				double appvulnerability = getDouble(r,"appvulnerability");
				double newvulnerability  = vulnerability * appvulnerability;
				change.put(r.getValue("globaluniqueid"), criticality * newvulnerability);
		});
		// Writes each account's riskscore with its own statement, with the id escaped into the
		// query text.
		for (Map.Entry<String, Double> entry : change.entrySet()) {
			 String key = entry.getKey(); Object value = entry.getValue();
			
			statement = "MATCH (a:Account {globaluniqueid:'"+escapeCypherString(key)+"'}) SET a.riskscore = '"+value+"' RETURN a.globaluniqueid AS globaluniqueid;"; 
			
			Gadget.log.debug("... updateRiskscoreAccountWithApplication() ...set account riskscore statement: " + statement	);
			Governance.dacconnection.dacsystemdb().db().execute(statement);
	    }
	} catch (GraphException e) {
		e.printStackTrace();
	}
	return true;
	}
	

	
	// 6.3 And 8.3
	private Boolean updatePersonRiskscoreWithPerson(String personglobaluniqueid) {
		Boolean success = false;
		try {	
			QueryParameters queryParameters = new QueryParameters();
			// One row per linked account; the person's vulnerability is repeated in every row.
			String statement = "MATCH (a:Account)<-[:HAS_SECURITYPRINCIPAL]-(p:Person {globaluniqueid:'"+escapeCypherString(personglobaluniqueid)+"'}) RETURN a.riskscore as riskscore, p.vulnerability as personvulnerability";
			Gadget.log.debug("...updatePersonRiskscoreAdvanced() ... statement: " + statement);
			XML xmlResponse = Governance.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object");
			double personriskscore = 0.0;
			// With no linked accounts the riskscore stays 0.0, and it is still written below.
			if (xmlResponse.hasNodes()) {
			
			
			// The person's vulnerability is the same in every row, so the first row is enough.
			String personvulnerability = xmlResponse.getFirstChild().getValue("personvulnerability");
			// Uses the account with the highest riskscore, with empty values counting as 0.0.
			double dAccountriskscore = xmlResponse.getElementStream()
					.map(s -> {
						XML xml = new XML(s);
						String v = xml.getValue("riskscore");
						Gadget.log.debug("...updatePersonRiskscoreAdvanced() ... riskscore in for - " + v);
						return v.equals("") ? 0.0 : Double.valueOf(v);
					})
					.max(Comparator.naturalOrder())
					.orElse(0.0);
			double dPersonvulnerability = personvulnerability.equals("")? 1.0 : Double.valueOf(personvulnerability);
			Gadget.log.debug("...updatePersonRiskscoreAdvanced() ... calculated accountriskscore: " + dAccountriskscore);
			Gadget.log.debug("...updatePersonRiskscoreAdvanced() ... personvulnerability: " + dPersonvulnerability);
			// For example, accounts scoring 2.31 and 1.5 with a person vulnerability of 1.1 give
			// 2.31 × 1.1 = 2.541.
			personriskscore = dAccountriskscore * dPersonvulnerability;
			}
			
			statement = "MATCH (p:Person {globaluniqueid:"+queryParameters.addParameter("personglobaluniqueid", personglobaluniqueid, "p")+"}) SET p.riskscore = '"+personriskscore+"' RETURN p.globaluniqueid AS globaluniqueid;";
			Gadget.log.debug("...updatePersonRiskscoreAdvanced() ... set person riscscore statement: " + statement);
			Governance.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid", queryParameters.getQueryParameters());
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;	
	}

	//6.5
	// Update all person with changed account
	private Boolean updatePersonRiskscoreWithAccount(String accountglobaluniqueid) {
		Boolean success = false;
		try {	
			// Finds every person that holds this account through HAS_SECURITYPRINCIPAL.
			String statement = "MATCH (a:Account {globaluniqueid:'"+escapeCypherString(accountglobaluniqueid)+"'})<-[r:HAS_SECURITYPRINCIPAL]-(p:Person) RETURN p.globaluniqueid as globaluniqueid";
			Gadget.log.debug("...updatePersonRiskscoreAdvancedReverse() ... statement: " + statement);
			XML xmlResponse = Governance.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object");
			Gadget.log.debug("...updatePersonRiskscoreAdvancedReverse() ... xmlResponse: " + xmlResponse.toFormatedString());
			Gadget.log.debug("...updatePersonRiskscoreAdvancedReverse() ... count: " + xmlResponse.getElementStream().count());
			xmlResponse.getElementStream()
			.forEach(s -> {
			XML r = new XML(s);
			
			String personglobaluniqueid = r.getValue("globaluniqueid");
			// Each person is recomputed from all of its accounts; a person linked by two such
			// relations is recomputed twice.
			this.updatePersonRiskscoreWithPerson(personglobaluniqueid);
			});
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		
		return success;	
	}


	// 11.3 and 11.4
	private Boolean updatePersonVulnerability(String personglobaluniqueid) {
		Boolean success = false;
		try {	
			QueryParameters queryParameters = new QueryParameters();
			// Ranks each linked VulnerabilityConfiguration's criticality (high 1, medium 2, low 3,
			// no 4, anything else 5). ORDER BY ASC with LIMIT 1 then returns the single most
			// severe level across all of the person's vulnerabilities.
			String statement = 
					"MATCH (p:Person {globaluniqueid:"+queryParameters.addParameter("personglobaluniqueid", personglobaluniqueid, "p")+"})-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) "
					+ "\r\n"
					+ "WITH p, v, vc,\r\n"
					+ "     CASE vc.criticality \r\n"
					+ "       WHEN 'high' THEN 1\r\n"
					+ "       WHEN 'medium' THEN 2  \r\n"
					+ "       WHEN 'low' THEN 3\r\n"
					+ "       WHEN 'no' THEN 4\r\n"
					+ "       ELSE 5\r\n"
					+ "     END AS criticality_order \r\n"
					+ "ORDER BY criticality_order ASC\r\n"
					+ "LIMIT 1\r\n"
					+ "RETURN vc.criticality as highest_criticality";
			
			Gadget.log.debug("... updatePersonVulnerability() ... statement: " + statement);
			// The result is compared only with the three levels below, so a null, 'no' or any
			// other value leaves the factor at 1.0.
			String highestCriticality = Governance.dacconnection.dacsystemdb().db().getString(statement, "highest_criticality", queryParameters.getQueryParameters());
			Gadget.log.debug("... updatePersonVulnerability() ... highestCriticality: " + highestCriticality);
			String vulnerability = "1.0";
			
			// The factor is 1.1 for 'high', 1.05 for 'medium' and 1.01 for 'low'.
			if (highestCriticality!= null && highestCriticality.equals("high")) {
				vulnerability = "1.1";
			} else if (highestCriticality!= null && highestCriticality.equals("medium")) {
				vulnerability = "1.05";
			} else if (highestCriticality!= null && highestCriticality.equals("low")) {
				vulnerability = "1.01";
			}
				
			// Always written, so removing the last vulnerability resets the person to '1.0'.
			statement =
					"MATCH (p:Person {globaluniqueid:"+queryParameters.addParameter("personglobaluniqueid", personglobaluniqueid, "p")+"}) \r\n"
					+ "SET p.vulnerability = '"+vulnerability+"' \r\n" 
					+ "RETURN p.globaluniqueid AS globaluniqueid;"; 
				Gadget.log.debug("... updatePersonVulnerability() ...set object vulnerability: " +statement);
			
			Governance.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid",queryParameters.getQueryParameters());
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		
		return success;	
	}
	
	private Boolean updateAccountVulnerability(String accountglobaluniqueid) {
		Boolean success = false;
		try {	
			QueryParameters queryParameters = new QueryParameters();
			// The same severity ranking as for persons, starting from the account's
			// HAS_VULNERABILITY relations.
			String statement = 
					"MATCH (acc:Account {globaluniqueid:"+queryParameters.addParameter("accountglobaluniqueid", accountglobaluniqueid, "acc")+"})"
					+ "-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) "
					+ "\r\n"
					+ "WITH acc, v, vc,\r\n"
					+ "     CASE vc.criticality \r\n"
					+ "       WHEN 'high' THEN 1\r\n"
					+ "       WHEN 'medium' THEN 2  \r\n"
					+ "       WHEN 'low' THEN 3\r\n"
					+ "       WHEN 'no' THEN 4\r\n"
					+ "       ELSE 5\r\n"
					+ "     END AS criticality_order \r\n"
					+ "ORDER BY criticality_order ASC\r\n"
					+ "LIMIT 1\r\n"
					+ "RETURN vc.criticality as highest_criticality";
			
			Gadget.log.debug("... updateAccountVulnerability() ... statement: " + statement);
			// As with persons, any result other than the three levels leaves the factor at 1.0.
			String highestCriticality = Governance.dacconnection.dacsystemdb().db().getString(statement, "highest_criticality", queryParameters.getQueryParameters());
			Gadget.log.debug("... updateAccountVulnerability() ... highestCriticality: " + highestCriticality);
			String vulnerability = "1.0";
			
			if (highestCriticality!= null && highestCriticality.equals("high")) {
				vulnerability = "1.1";
			} else if (highestCriticality!= null && highestCriticality.equals("medium")) {
				vulnerability = "1.05";
			} else if (highestCriticality!= null && highestCriticality.equals("low")) {
				vulnerability = "1.01";
			}
				
			// Always written. This replaces the '1' that the status handler writes for active
			// accounts.
			statement =
					"MATCH (acc:Account {globaluniqueid:"+queryParameters.addParameter("accountglobaluniqueid", accountglobaluniqueid, "acc")+"}) \r\n"
					+ "SET acc.vulnerability = '"+vulnerability+"' \r\n" 
					+ "RETURN acc.globaluniqueid AS globaluniqueid;"; 
				Gadget.log.debug("... updateAccountVulnerability() ...set object vulnerability: " +statement);
			
			Governance.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid",queryParameters.getQueryParameters());
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		
		return success;	
	}
	
	
	/**
	 * Works from a vulnerability id, so the first query finds the application's systemid before
	 * the ranking and the write can run.
	 */
	private Boolean updateApplicationVulnerability(String vulnerabilityid) {
		Boolean success = false;
		try {	
			QueryParameters queryParameters = new QueryParameters();
			String statement = 
					"MATCH(v:Vulnerability {vulnerabilityid:"+queryParameters.addParameter("vulnerabilityid", vulnerabilityid, "v")+"})<-[:HAS_VULNERABILITY]-(app:Application) \r\n"
					+ "RETURN app.systemid as applicationid"; 
			
			// The id is reused below both to match the application for ranking and to write the
			// factor.
			String applicationid = Governance.dacconnection.dacsystemdb().db().getString(statement, "applicationid", queryParameters.getQueryParameters());
			
			// The lookup and the update match the application by its systemid.
			statement = 
					"MATCH (app:Application {systemid:"+queryParameters.addParameter("applicationid", applicationid, "app")+"})"
					+ "-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) "
					+ "\r\n"
					+ "WITH app, v, vc,\r\n"
					+ "     CASE vc.criticality \r\n"
					+ "       WHEN 'high' THEN 1\r\n"
					+ "       WHEN 'medium' THEN 2  \r\n"
					+ "       WHEN 'low' THEN 3\r\n"
					+ "       WHEN 'no' THEN 4\r\n"
					+ "       ELSE 5\r\n"
					+ "     END AS criticality_order \r\n"
					+ "ORDER BY criticality_order ASC\r\n"
					+ "LIMIT 1\r\n"
					+ "RETURN vc.criticality as highest_criticality";
			
			Gadget.log.debug("... updateApplicationVulnerability() ... statement: " + statement);
			// The most severe level over all of the application's vulnerabilities; anything other
			// than high, medium or low gives 1.0.
			String highestCriticality = Governance.dacconnection.dacsystemdb().db().getString(statement, "highest_criticality", queryParameters.getQueryParameters());
			Gadget.log.debug("... updateApplicationVulnerability() ... highestCriticality: " + highestCriticality);
			String vulnerability = "1.0";
			
			if (highestCriticality!= null && highestCriticality.equals("high")) {
				vulnerability = "1.1";
			} else if (highestCriticality!= null && highestCriticality.equals("medium")) {
				vulnerability = "1.05";
			} else if (highestCriticality!= null && highestCriticality.equals("low")) {
				vulnerability = "1.01";
			}
				
			// The application is matched by systemid again, so the write reaches the same node
			// that was ranked.
			statement =
					"MATCH (app:Application {systemid:"+queryParameters.addParameter("applicationid", applicationid, "app")+"}) \r\n"
					+ "SET app.vulnerability = '"+vulnerability+"' \r\n" 
					+ "RETURN app.globaluniqueid AS globaluniqueid;"; 
				Gadget.log.debug("... updateApplicationVulnerability() ...set object vulnerability: " +statement);
			
			Governance.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid",queryParameters.getQueryParameters());
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		
		return success;	
	}

	// 1.1.1	Neue Beziehung Rollen und Berechtigungskriterien
	private Boolean updateRoleCriticalityWithRoleAndSecurityObject(String roleglobaluniqueid, String securityobjectglobaluniqueid) {
		Boolean success = false;
		try {
			QueryParameters queryParameters = new QueryParameters();
			double calcResult = 0; 
			// The ids are escaped and inlined. The query reads the SecurityObject's and the role's
			// criticality over CONTAINS_PERMISSION rather than HAS_PERMISSION.
			String statement = "MATCH (s:SecurityObject {globaluniqueid:'"+escapeCypherString(securityobjectglobaluniqueid)+"'})<-[:CONTAINS_PERMISSION]-(r:Role {globaluniqueid:'"+escapeCypherString(roleglobaluniqueid)+"'}) RETURN s.criticality as criticality, r.criticality as accountCriticality";
			Gadget.log.debug("...updateAccountCriticality() ... statement " + statement );
			XML xmlResponse = Governance.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object");
			Gadget.log.debug("...updateAccountCriticality() ... xmlResponse " + xmlResponse.toFormatedString() );
			// As in the account variant, the role takes the criticality of the new SecurityObject
			// only when it exceeds the stored value.
			class RoleCriticalityChange  {double newresult = 0; double oldresult = 0;} RoleCriticalityChange wrapper= new RoleCriticalityChange();
			
			// Empty values count as 0.0. With several rows the last one wins, and with none
			// nothing is written.
			xmlResponse.getElementStream()
				.forEach(s -> {
				XML r = new XML(s);
				wrapper.newresult = r.getValue("criticality").equals("") ? 0.0 : Double.valueOf(r.getValue("criticality"));
				wrapper.oldresult = r.getValue("accountCriticality").equals("") ? 0.0 : Double.valueOf(r.getValue("accountCriticality"));
			});
		
			Gadget.log.debug("...updateRoleCriticalityWithRoleAndSecurityObject() ... OLD criticality: "+wrapper.oldresult + " - NEW criticality: "+wrapper.newresult );
			
			// A strictly higher value is needed, so an equal criticality causes no write.
			if (wrapper.newresult > wrapper.oldresult) {
				statement =
						"MATCH (s:SecurityObject {globaluniqueid:"+queryParameters.addParameter("securityobjectglobaluniqueid", securityobjectglobaluniqueid, "s")+"})<-[:CONTAINS_PERMISSION]-(r:Role {globaluniqueid:"+queryParameters.addParameter("roleglobaluniqueid", roleglobaluniqueid, "r")+"})"
						+" SET r.criticality = '"+wrapper.newresult+"'"
						+" RETURN s.globaluniqueid AS globaluniqueid;";
				//todo merge result
				Gadget.log.debug("...updateRoleCriticalityWithRoleAndSecurityObject() ... set securityobject criticality statement: " + statement );
				Governance.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid", queryParameters.getQueryParameters());
			}
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;	
	}



	// 1.1.2 +
	private Boolean updateRoleCriticalityWithRole(String roleglobaluniqueid) {
		Boolean success = false;
		try {
			QueryParameters queryParameters = new QueryParameters();
			// Get all Securityobjects the Role has relation to, and their Criticality
			String statement = "MATCH (s:SecurityObject)<-[p:CONTAINS_PERMISSION]-(r:Role {globaluniqueid:'"+escapeCypherString(roleglobaluniqueid)+"'}) RETURN s.criticality as criticality";
			Gadget.log.debug("...updateAccountCriticalityAdvanced()...statement: " + statement);
			XML xmlResponse = Governance.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object");
			Gadget.log.debug("...updateAccountCriticalityAdvanced()...xmlResponse: " + xmlResponse.toFormatedString());
			// This holder is only assigned outside any lambda; the maximum is stored in it
			// directly.
			class RoleCriticalityHolder  {double criticality = 0;} RoleCriticalityHolder wrapper= new RoleCriticalityHolder();
			Gadget.log.debug("...updateRoleCriticalityWithRole()...count of securityobjects:" + xmlResponse.getElementStream().count());
			// Empty values count as 0.0, and a role with no SecurityObjects gets 0.0.
			wrapper.criticality = xmlResponse.getElementStream()
					.map(s -> {
						String r = new XML(s).getValue("criticality");
						return (r.equals("") ? 0.0 : Double.valueOf(r));
					})
                    .max(Comparator.naturalOrder())
                    .orElse(0.0);
				
				Gadget.log.debug("...updateRoleCriticalityWithRole()...criticality: " + wrapper.criticality);
				// Always written, with the escaped id inlined and no query parameters.
				statement = "MATCH (r:Role {globaluniqueid:'"+escapeCypherString(roleglobaluniqueid)+"'}) "
						+"SET r.criticality = '"+wrapper.criticality+"' "
						+"RETURN r.globaluniqueid as globaluniqueid;"; 
				Gadget.log.debug("...updateAccountCriticalityAdvanced()...set criticality statement: " + statement);
	
				Governance.dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid");
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return success;	
	}




// 2.3.1 +
private Boolean updateAllRoleCriticalityWithSecurityObject(String securityobjectglobaluniqueid) {
	Boolean success = false;
	try {
		QueryParameters queryParameters = new QueryParameters();
		// One row per CONTAINS_PERMISSION relation; each role found is recomputed in full from all
		// of its SecurityObjects.
		String statement = "MATCH (s:SecurityObject {globaluniqueid:'"+escapeCypherString(securityobjectglobaluniqueid)+"'})<-[:CONTAINS_PERMISSION]-(r:Role) RETURN s.criticality as criticality, r.criticality as roleCriticality, r.globaluniqueid as globaluniqueid";
		//todo check if update criticality on securityobject, always value of new relation
		Gadget.log.debug("...updateAllRoleCriticalityWithSecurityObject() ... get roles statement:  " + statement);
		XML response = Governance.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object");
			
		response.getElementStream()
			.forEach(s -> {
			XML r = new XML(s);
			String globaluniqueid = r.getValue("globaluniqueid");
			this.updateRoleCriticalityWithRole(globaluniqueid);
		});
	} catch (GraphException e1) {
		e1.printStackTrace();
	}
	return success;
}

	
	/**
	 * Escapes a value for use inside a single-quoted Cypher string literal.
	 */
	private static String escapeCypherString(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again: O'Brien becomes O\'Brien. A null input returns null, and string
		// concatenation then puts the text null between the quotes.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Reads a column as a double, with an empty string giving 0.0; a non-numeric value throws
	 * NumberFormatException.
	 */
	private Double getDouble (XML r, String id) {
		String result = r.getValue(id); 
		return result.equals("") ? 0.0 : Double.valueOf(result);
		
	}
	
	/**
	 * Same as getDouble, but an empty string gives 1.0, the neutral factor for multiplication.
	 */
	private Double getDoubleWith1AsDefault(XML r, String id) {
		String result = r.getValue(id); 
		return result.equals("") ? 1.0 : Double.valueOf(result);
	}

	/**
	 * Sums three terms, each a criticality level (0..3) times a scope level (0..3) times a weight
	 * of 1.0, then scales the sum by (1/3)*(1/3). Example: confidentiality high with scoperead
	 * all, integrity medium with scopewrite little, availability low gives (3*3 + 2*1 + 1*1)/9 =
	 * 12/9, about 1.333. Both the integrity and the availability terms use scopewrite; scoperead
	 * only feeds the confidentiality term. A level string outside the two maps, or an empty one,
	 * counts as 0.
	 */
	public double calculateCriticality(String criticalityconfidentiality, String criticalityintegrity, String criticalityavailability, String scoperead, String scopewrite) {
		//Todo Check calculation
		double dCriticality = (normalizeCriticality * normalizeScope) 
				* ((weightConfidentiality * map.getOrDefault(criticalityconfidentiality, 0)*scope.getOrDefault(scoperead, 0))
				+ (weightIntegrity * map.getOrDefault(criticalityintegrity, 0)*scope.getOrDefault(scopewrite, 0))
				+ (weightAvailability * map.getOrDefault(criticalityavailability, 0)*scope.getOrDefault(scopewrite, 0)));	
		// The largest possible result is (9 + 9 + 9)/9 = 3.0, with every level 'high' and both
		// scopes 'all'. That 3.0 is the criticality ceiling behind the riskscore maxima above.
		return dCriticality;
	}

}

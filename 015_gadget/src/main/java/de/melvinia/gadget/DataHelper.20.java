package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.governance.base.DACActionGovernance;
import de.melvinia.plugin.neo4j.Paging;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.util.HashMap;
import java.util.Map;

/*
 * Static query helpers that read and change data areas, functional areas and
 * vulnerability configurations through the shared Governance connection.
 */
public class DataHelper {
	
	public static XML filterDataareasForResponsibleCount(GadgetLogger log, String globaluniqueid){

		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(p:Person {globaluniqueid: "+queryParameters.addParameter("globaluniqueid",globaluniqueid,"p")+"})-[:IS_DATAAREARESPONSIBLE]->(d:Dataarea) \r\n"
					+ "RETURN count(DISTINCT d) as dataarearesponsiblecount";
			XML accounts = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareacounts",
					"dataareacount",queryParameters.getQueryParameters()).getFirstChild();
			return accounts;
		
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterDataareasForResponsibleCount...[ERROR]: "+ e);
			return null;
		}
		
	}
	
	public static XML filterDataareasForResponsibleCount(GadgetLogger log, String globaluniqueid, String name){

		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(p:Person {globaluniqueid: "+queryParameters.addParameter("globaluniqueid",globaluniqueid,"p")+"})-[:IS_DATAAREARESPONSIBLE]->(d:Dataarea) \r\n"
					;
			if (name != null && !name.equals(""))
				statementfilter = statementfilter + " WHERE tolower(d.name) contains " + queryParameters.addParameter("name",name,"d") + "\r\n";

					statementfilter = statementfilter + "RETURN count(DISTINCT d) as dataarearesponsiblecountfilter";
			XML accounts = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareacounts",
					"dataareacountfilter",queryParameters.getQueryParameters()).getFirstChild();
			return accounts;
		
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterDataareasForResponsibleCount...[ERROR]: "+ e);
			return null;
		}
		
	}
	
	public static XML getAllDataareasForAllPersons(GadgetLogger log){
		log.debug("getAllDataareasForAllPersons...[Datahelper]...running");
		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(p:Person)-[:HAS_SECURITYPRINCIPAL]->(acc:Account)-[:HAS_PERMISSION]->(so:SecurityObject)-[r:HAS_ACCESS]->(d:Dataarea) \r\n"
					+ "RETURN DISTINCT d.dataareaid as dataareaid, d.name as name, d.description as description, d.criticalityconfidentiality as criticalityconfidentiality, d.criticalityintegrity as criticalityintegrity, d.criticalityavailability as criticalityavailability ORDER BY name";
			log.debug("getAllDataareasForAllPersons...[statement]: "+statementfilter);
			XML accounts = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareas",
					"dataarea",queryParameters.getQueryParameters());
			return accounts;
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getAllDataareasForAllPersons...[ERROR]: "+ e);
			return null;
		}
		
	}
	
	public static XML getAllFunctionalareasForAllPersonsSodfindings(GadgetLogger log){
		log.debug("getAllFunctionalareasForAllPersonsSodfindings...[Datahelper]...running");
		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(p:Person)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa:Functionalarea) \r\n"
					+ "RETURN DISTINCT fa.functionalareaid as functionalareaid, fa.name as name ORDER BY name";
			log.debug("getAllFunctionalareasForAllPersonsSodfindings...[statement]: "+statementfilter);
			XML functionalareas = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "functionalareas",
					"functionalarea",queryParameters.getQueryParameters());
			return functionalareas;
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getAllFunctionalareasForAllPersonsSodfindings...[ERROR]: "+ e);
			return null;
		}
		
	}
	
	public static XML getDataareasForManager(GadgetLogger log, String manageruniqueid){
		log.debug("getDataareasForManager...[Datahelper]...running");
		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(p:Person)<-[:IS_PERSONMANAGER]-(man:Person{globaluniqueid:"+queryParameters.addParameter("manageruniqueid",manageruniqueid,"man")+"})\r\n"
					+ "MATCH(p)-[:HAS_SECURITYPRINCIPAL]->(acc:Account)-[:HAS_PERMISSION]->(so:SecurityObject)-[r:HAS_ACCESS]->(d:Dataarea) \r\n"
					+ "RETURN DISTINCT d.dataareaid as dataareaid, d.name as name, d.description as description, d.criticalityconfidentiality as criticalityconfidentiality, d.criticalityintegrity as criticalityintegrity, d.criticalityavailability as criticalityavailability ORDER BY name";
			log.debug("getDataareasForManager...[statement]: "+statementfilter);
			XML accounts = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareas",
					"dataarea",queryParameters.getQueryParameters());
			return accounts;
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getDataareasForManager...[ERROR]: "+ e);
			return null;
		}
		
	}

	public static XML filterVulnerabilityConfigurations(GadgetLogger log, String name, String description, String type, String responsible, String status, String criticality, 
			String vulnerabilities, String sortfield, String sortdirection, int pagesize, int page){
		log.debug("filterVulnerabilityConfigurations...[Datahelper]...running");
		String sortstring = "";
		if (sortfield != null && sortfield.equals("standard"))
			sortstring = "toLower(name) ASC ";
		else if (sortfield != null && sortfield.equals("name"))
			sortstring = "toLower(name) " + sortdirection;
		else if (sortfield != null && sortfield.equals("responsible"))
			sortstring = "responsiblesurname " + sortdirection + ", responsiblegivenname " + sortdirection;
		else if (sortfield != null && sortfield.equals("description"))
			sortstring = "toLower(description) " + sortdirection;
		else if (sortfield != null && sortfield.equals("vulnerabilities"))
			sortstring = "handledvulnerabilitypercentage " + sortdirection;
		else if (sortfield != null && sortfield.equals("criticality"))
			sortstring = "CASE criticality \r\n"
					+ "  WHEN 'no' THEN 0 \r\n"
					+ "  WHEN 'low' THEN 1 \r\n"
					+ "  WHEN 'medium' THEN 2 \r\n"
					+ "  WHEN 'high' THEN 3 \r\n"
					+ "  ELSE NULL \r\n"
					+ "END "+ sortdirection;
		else sortstring = sortfield + " " + sortdirection;
		
		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter = "MATCH(vc:VulnerabilityConfiguration) \r\n";
			if (!name.equals("") || !description.equals("") || !type.equals("") || !status.equals("") || !criticality.equals("")) {
				boolean first=true;
				if (!name.equals("")) {
					first = false;
					statementfilter = statementfilter + " WHERE vc.name contains " + queryParameters.addParameter("name",name,"vc") + "\r\n";
				}
				if (!description.equals("")) {
					if (first)
						statementfilter = statementfilter + " WHERE ";
					else
						statementfilter = statementfilter + " AND ";
					statementfilter = statementfilter + "vc.description contains " + queryParameters.addParameter("description",description,"vc") + "\r\n";
					first = false;
				}
				if (!type.equals("")) {
					if (first)
						statementfilter = statementfilter + " WHERE ";
					else
						statementfilter = statementfilter + " AND ";
					statementfilter = statementfilter + " vc.type = " + queryParameters.addParameter("type",type,"vc") + "\r\n";
					first = false;
				}
				if (!status.equals("")) {
					if (first)
						statementfilter = statementfilter + " WHERE ";
					else
						statementfilter = statementfilter + " AND ";
					statementfilter = statementfilter + " vc.status = " + queryParameters.addParameter("status", status,"vc") + "\r\n";
					first = false;
				}
				if (!criticality.equals("")) {
					if (first)
						statementfilter = statementfilter + " WHERE ";
					else
						statementfilter = statementfilter + " AND ";
					statementfilter = statementfilter + " vc.criticality = " + queryParameters.addParameter("criticality",criticality,"vc") + "\r\n";
					first = false;
				}
			}
			
			if (!responsible.equals("")) {
				statementfilter = statementfilter + "MATCH(vc)<-[:IS_VULNERABILITYRESPONSIBLE]-(p:Person{globaluniqueid:"+queryParameters.addParameter("globaluniqueid",responsible,"p")+"}) \r\n";
				
			}
			else 
				statementfilter = statementfilter + "OPTIONAL MATCH(vc)<-[:IS_VULNERABILITYRESPONSIBLE]-(p:Person)\r\n";
			
			statementfilter = statementfilter + "OPTIONAL MATCH (vc)-[:OWNS_VULNERABILITY]->(v1:Vulnerability)\r\n"
					+ "WITH vc, p, count(v1) as totalvulnerabilitycount\r\n"
					+ "OPTIONAL MATCH (vc)-[:OWNS_VULNERABILITY]->(v2:Vulnerability)\r\n"
					+ "WHERE NOT (v2.status IN ['new', 'reset']) \r\n"
					+ "WITH vc, p, totalvulnerabilitycount, count(v2) as handledvulnerabilitycount\r\n";
			
			if (!vulnerabilities.equals(""))
			{
				statementfilter = statementfilter + " WHERE toFloat(handledvulnerabilitycount)/toFloat(totalvulnerabilitycount)*100 ";
				if (vulnerabilities.equalsIgnoreCase("nothing"))
					statementfilter = statementfilter + " = 0 \r\n";
				else if (vulnerabilities.equalsIgnoreCase("full"))
					statementfilter = statementfilter + " >= 100 \r\n";
				else if (vulnerabilities.equalsIgnoreCase("notfull"))
					statementfilter = statementfilter + " < 100 \r\n";
				else if (vulnerabilities.equalsIgnoreCase("less10"))
					statementfilter = statementfilter + " < 10 \r\n";
				else if (vulnerabilities.equalsIgnoreCase("less20"))
					statementfilter = statementfilter + " < 20 \r\n";
				else if (vulnerabilities.equalsIgnoreCase("less50"))
					statementfilter = statementfilter + " < 50 \r\n";
				else if (vulnerabilities.equalsIgnoreCase("over50"))
					statementfilter = statementfilter + " > 50 \r\n";
			}

			statementfilter = statementfilter + "RETURN \r\n"
					+ "vc.vulnerabilityconfigurationid as vulnerabilityconfigurationid, \r\n"
					+ "vc.name as name, \r\n"
					+ "vc.description as description, \r\n"
					+ "vc.type as type, \r\n"
					+ "vc.criticality as criticality, \r\n"
					+ "vc.status as status, \r\n"
					+ "p.surname as responsiblesurname,\r\n"
					+ "p.givenname as responsiblegivenname,\r\n"
					+ "totalvulnerabilitycount, \r\n"
					+ "handledvulnerabilitycount, \r\n"
					+ "apoc.number.format(toFloat(handledvulnerabilitycount)/toFloat(totalvulnerabilitycount)*100,'.##') as handledvulnerabilitypercentage\r\n"
					+ "ORDER BY " + sortstring;
			
			log.debug("filterVulnerabilityConfigurations...[statement]: "+statementfilter);


			if (page == 0)
			{
				XML accounts = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "vulnerabilityconfigurations",
						"vulnerabilityconfiguration",queryParameters.getQueryParameters());
				return accounts;
			}
			else
			{
				Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
				XML xmlPage;
				try {					
					xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter),
							"vulnerabilityconfigurations", "vulnerabilityconfiguration", pagesize, page);
					return xmlPage;
				} catch (GraphException e) {
					//paging failed, fall back to the unpaged result
					e.printStackTrace();

					XML certificationconfigurations = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "vulnerabilityconfigurations",
							"vulnerabilityconfiguration",queryParameters.getQueryParameters());
					return certificationconfigurations;
				}
			}
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("filterVulnerabilityConfigurations...[ERROR]: "+ e);
			return null;
		}
		
	}
	
	public static boolean addVulnerabilityConfiguration(GadgetLogger log, DACSession dacsession, String name, String description, String type,
			String criticality, String method, String filter, String policy, String firsthandler, String firsthandlerUniqueid, String responsible,
			String status, String notetext, String notelink, String handlertype, String mailondetection, String recipientsondetection, String mailonfirstreminder,
			String recipientsonfirstreminder, String mailonsecondreminder, String recipientsonsecondreminder, String mailonoverdue, 
			String recipientsonoverdue, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype) {
		log.info("addVulnerabilityConfiguration... Datahelper()... running... ");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String vulnerabilityconfigurationid = dacaction.getGovernanceVulnerabilityDataHelper().getNextVulnerabilityconfigurationid();

		if (notelink != null && !notelink.isBlank() && !notelink.startsWith("https://") && !notelink.startsWith("http://") && !notelink.startsWith("//") ) //insert prefix
			notelink = "https://" + notelink;
		
		QueryParameters queryParameters = new QueryParameters();
		String statement = "CREATE (vc:VulnerabilityConfiguration { "
				+ "vulnerabilityconfigurationid: "+ queryParameters.addParameter("vulnerabilityconfigurationid",vulnerabilityconfigurationid,"vc")
				+ ", name : "+ queryParameters.addParameter("name",name,"vc") 
				+ ", description : "+ queryParameters.addParameter("description",description,"vc") + ", \r\n"
				+ "\t\t\ttype : "+ queryParameters.addParameter("type",type,"vc") 
				+ ", status : "+ queryParameters.addParameter("status",status,"vc") 
				+ ", criticality : "+ queryParameters.addParameter("criticality",criticality,"vc") + ", \r\n"
				+ "\t\t\tmethod : "+ queryParameters.addParameter("method",method,"vc") 
				+ ", filter : "+ queryParameters.addParameter("filter",filter,"vc") 
				+ ", policy : "+ queryParameters.addParameter("policy",policy,"vc")+ ", \r\n"
				+ "\t\t\tfirsthandler : "+ queryParameters.addParameter("firsthandler",firsthandler,"vc")+ ", \r\n"
				+ "\t\t\tfirsthandleruniqueid : "+ queryParameters.addParameter("firsthandlerUniqueid",firsthandlerUniqueid,"vc") + ", \r\n"
				+ "\t\t\tnotetext : "+ queryParameters.addParameter("notetext",notetext,"vc") + ", notelink: " + queryParameters.addParameter("notelink",notelink,"vc") + ", handlertype: "+ queryParameters.addParameter("handlertype",handlertype,"vc") + ", \r\n"
				+ "\t\t\tmailondetection : "+ queryParameters.addParameter("mailondetection",mailondetection,"vc") + ", mailonfirstreminder: "+ queryParameters.addParameter("mailonfirstreminder",mailonfirstreminder,"vc")+ ", mailonsecondreminder: "+ queryParameters.addParameter("mailonsecondreminder",mailonsecondreminder,"vc") + ", mailonoverdue: "+ queryParameters.addParameter("mailonoverdue",mailonoverdue,"vc") +" , \r\n"
				+ "\t\t\trecipientsondetection : " + recipientsondetection +", recipientsonfirstreminder: " + recipientsonfirstreminder + ", recipientsonsecondreminder: " + recipientsonsecondreminder + ", recipientsonoverdue: " + recipientsonoverdue +" , \r\n"
				+ "\t\t\tactioninitiatoruniqueid : "+ queryParameters.addParameter("actioninitiatoruniqueid",actioninitiatoruniqueid,"vc")+ ", " + "actioninitiatorname: "+ queryParameters.addParameter("actioninitiatorname",actioninitiatorname,"vc")+ ", "+ "actioninitiatoruniqueidpropertyname: "+ queryParameters.addParameter("actioninitiatoruniqueidpropertyname",actioninitiatoruniqueidpropertyname,"vc") +", " + "actioninitiatorobjecttype: "+ queryParameters.addParameter("actioninitiatorobjecttype",actioninitiatorobjecttype,"vc") + " })";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement,queryParameters.getQueryParameters());
		} catch (GraphException e) {
			log.error("addVulnerabilityConfiguration...[ERROR]: "+ e);
			e.printStackTrace();
			return false;
		}
		
		//add the relation
		QueryParameters queryParametersRelation = new QueryParameters();
		statement = "MATCH (vc:VulnerabilityConfiguration {vulnerabilityconfigurationid: "+ queryParametersRelation.addParameter("vulnerabilityconfigurationid",vulnerabilityconfigurationid,"vc")+ "}) " 
				+ "MATCH(p:Person {globaluniqueid: "+ queryParametersRelation.addParameter("globaluniqueid",responsible,"p")+ "}) " 
				+ "CREATE (vc)<-[rel:IS_VULNERABILITYRESPONSIBLE]-(p) " + "set rel.actioninitiatoruniqueid = "+ queryParametersRelation.addParameter("actioninitiatoruniqueid",actioninitiatoruniqueid,"rel") 
				+ ", \r\nrel.actioninitiatorobjecttype = "+ queryParametersRelation.addParameter("actioninitiatorobjecttype",actioninitiatorobjecttype,"rel") + ", \r\n"
				+ "rel.actioninitiatorname = "+ queryParametersRelation.addParameter("actioninitiatorname",actioninitiatorname,"rel")+ ", \r\n"
				+ "rel.actioninitiatoruniqueidpropertyname = "+ queryParametersRelation.addParameter("actioninitiatoruniqueidpropertyname",actioninitiatoruniqueidpropertyname,"rel")+ ";";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement,queryParametersRelation.getQueryParameters());
		} catch (GraphException e) {
			log.error("addVulnerabilityConfiguration...[ERROR]: "+ e);
			e.printStackTrace();
			return false;
		}
		
		if (status.equalsIgnoreCase("active"))
			dacaction.getGovernanceVulnerabilityDataHelper().checkVulnerabilityConfiguration();
		
		return true;
	
	}
	
	public static boolean deleteVulnerabilityConfiguration(GadgetLogger log, String vulnerabilityconfigurationid) {
		//delete the vulnerabilities of the configuration in batches first
		Map<String, Object> mParameters = new HashMap<String, Object>();
		mParameters.put("vulnerabilityconfigurationid", vulnerabilityconfigurationid);
			
		String statement = "CALL apoc.periodic.iterate(' MATCH (vc:VulnerabilityConfiguration {vulnerabilityconfigurationid: $vulnerabilityconfigurationid})-[:OWNS_VULNERABILITY]->(v:Vulnerability) \r\n "
				+ " RETURN v',' DETACH DELETE v',{batchSize:1000, params:{vulnerabilityconfigurationid:$vulnerabilityconfigurationid}}) YIELD batches, total RETURN total";

		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, mParameters);
		} catch (GraphException e) {
			log.error("deleteVulnerabilityConfiguration...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}

		QueryParameters queryParameters = new QueryParameters();
		statement= "MATCH (vc:VulnerabilityConfiguration {vulnerabilityconfigurationid: "+queryParameters.addParameter("vulnerabilityconfigurationid",vulnerabilityconfigurationid,"vc")+ "}) DETACH DELETE vc";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement,queryParameters.getQueryParameters());
			return true;
		} catch (GraphException e) {
			log.error("deleteVulnerabilityConfiguration...[ERROR]: "+ e);
			e.printStackTrace();
			return false;
		}
		
	}
	
	public static XML getAllVulnerabilitiesForAllPersons(GadgetLogger log){
		log.debug("getAllVulnerabilitiesForAllPersons...[Datahelper]...running");
		try {

			String statementfilter = "MATCH(p:Person)-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) \r\n"
					+ "RETURN DISTINCT vc.vulnerabilityconfigurationid as vulnerabilityconfigurationid, vc.name as name ORDER BY name";
			log.debug("getAllVulnerabilitiesForAllPersons...[statement]: "+statementfilter);
			XML accounts = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "vulnerabilities",
					"vulnerability");
			return accounts;
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getAllVulnerabilitiesForAllPersons...[ERROR]: "+ e);
			return null;
		}
			
	}

}

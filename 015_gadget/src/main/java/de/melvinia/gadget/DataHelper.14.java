package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.Paging;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

public class DataHelper {

	public static XML filterDataareaConfigurations(GadgetLogger log,String name, String description, String responsible, String confidentiality, String integrity, String availability, String applicationid, int pagesize, int page,String sortfield, String sorttype, String sortdirection, String special) 
	{
		log.debug("filterDataareaConfigurations...[Datahelper]...running");
		
		QueryParameters queryParameters=new QueryParameters();
		
		String sortstring = "ORDER BY ";
		// Only "desc" or "descending" (any case, surrounding spaces ignored) give DESC. Null or
		// any other value gives ASC.
		String direction = sortDirection(sortdirection);
		if(sortfield !=null && (sortfield.equals("name") || sortfield.equals("description")))
		{
			sortstring = sortstring + "tolower(d." + sortfield+")"+" "+ direction;
		}
		//Sort by Responsible
		else if (sortfield !=null && sortfield.equals("responsible")) {
			// Sorts by the RETURN aliases of the responsible person, surname first and given name
			// as the tie-breaker, both in the same direction.
			sortstring = sortstring + "responsiblesurname " + direction + ", responsiblegivenname " + direction;
		}
		//Sort by C, I, A
		else if (sortfield !=null && (sortfield.equals("confidentiality") || sortfield.equals("integrity") || sortfield.equals("availability"))) {
			// Ranks the criticality strings as '1' (low), '2' (medium) and '3' (high), so they
			// sort in that order. Any other or missing value ranks '0' and comes first when the
			// direction is ascending.
			sortstring = sortstring + "CASE d.criticality" 
					+ sortfield + " WHEN 'low' THEN '1' WHEN 'medium' THEN '2' WHEN 'high' THEN '3' ELSE '0' "
					+ "END " + direction;
		}
		//Sort by applicationcount
		else if (sortfield !=null && sortfield.equals("applicationcount")) {
			sortstring = sortstring + "numberofapplication " + direction;
		}
		//Sort by permissioncount
		else if (sortfield !=null && sortfield.equals("permissioncount")) {
			sortstring = sortstring + "numberofpermission " + direction;
		}
		
		else
		{
			// Plain identifiers pass through unchanged and must name a column of the RETURN below
			// (for example dataareaname or description). Anything else is replaced by
			// dataareaname. A null sortfield becomes the text "null" through String.valueOf.
			String field = (sortfield == null || sortfield.matches("[A-Za-z_][A-Za-z0-9_]*")) ? String.valueOf(sortfield) : "dataareaname";
			sortstring = sortstring + field + " "+ direction;
		}
		
		String app_attributes = "";
		String area_attributes = "";
		String where_clause = "Where ";
		String statementfilter = "";
		
		// applicationid must not be null. "", "all" and "none" are filter modes, and every other
		// value is taken as an application systemid.
		if(!applicationid.equals("") && !applicationid.equals("all") && !applicationid.equals("none"))
		{
			//Set Application to be present. Applications have relations also to SOs 
			app_attributes = "{systemid: "+queryParameters.addParameter("systemid", applicationid, "a")+"}";
		}
		
		// Only the four listed levels become a property filter. Any other value, such as "all" or
		// "", leaves this criticality unfiltered. The same rule applies to integrity and
		// availability below.
		if(confidentiality.equals("no") || confidentiality.equals("low") || confidentiality.equals("medium") || confidentiality.equals("high"))
		{
			// Values are joined with ", " into one property map. For example, "low" and "high"
			// give criticalityconfidentiality:'low', criticalityintegrity:'high'.
			area_attributes = area_attributes + (area_attributes.equals("") ? "criticalityconfidentiality:'"+confidentiality+"'" : ", criticalityconfidentiality:'"+confidentiality+"'");
		}
		
		if(integrity.equals("no") || integrity.equals("low") || integrity.equals("medium") || integrity.equals("high"))
		{
			area_attributes = area_attributes + (area_attributes.equals("") ? "criticalityintegrity:'"+integrity+"'" : ", criticalityintegrity:'"+integrity+"'");
		}
		
		if(availability.equals("no") || availability.equals("low") || availability.equals("medium") || availability.equals("high"))
		{
			area_attributes = area_attributes + (area_attributes.equals("") ? "criticalityavailability:'"+availability+"'" : ", criticalityavailability:'"+availability+"'");
		}
		
		
		if(name!=null && !name.isEmpty())
		{
			String whereName = "tolower(d.name) CONTAINS " + queryParameters.addParameter("name", name, "d");
			// Adds " AND " only when a condition is already present, so the first condition
			// follows "Where " directly.
			where_clause = where_clause + (where_clause.equals("Where ") ? "" : " AND ");
			where_clause = where_clause + whereName;
		}
		
		if(description!=null && !description.isEmpty())
		{
			String whereDescription = "tolower(d.description) CONTAINS " + queryParameters.addParameter("description", description, "d");
			where_clause = where_clause + (where_clause.equals("Where ") ? "" : " AND ");
			where_clause = where_clause + whereDescription;
		}
		
		if(applicationid.equals("none"))
		{
			where_clause = where_clause + (where_clause.equals("Where ") ? "" : " AND ");
			// With "none", only dataareas with no relation of any type to an Application are kept.
			where_clause = where_clause + " Not (d)-[]-(:Application)";
		}
		
		
		// "nopermission" keeps only dataareas with no relation to any SecurityObject.
		if(special !=null && special.equals("nopermission"))
		{
			where_clause = where_clause + (where_clause.equals("Where ") ? "" : " AND ");
			where_clause = where_clause + " Not (d)-[]-(:SecurityObject)";
		}
				
		
		//Set Where part to empty when no filter has been set
		where_clause = where_clause.contentEquals("Where ") ? "" : where_clause + " ";
		
		//Set up attribute part for Dataarea node
		area_attributes = area_attributes.equals("") ? "" : "{"+area_attributes+"}";
		
		//Depending on the values a different statement needs to be used:
		
		//If Filter for "No applications assigned" is set
		if(applicationid.equals("none"))
		{
			// This statement never binds numberofapplication, so the RETURN below emits a literal
			// 0 for it in the "none" case.
			statementfilter = "Match (d:Dataarea " + area_attributes +") "+ where_clause;
		}
		
		//If filter for applications is set (an application has been chosen)
		else if(!applicationid.equals("all") && !applicationid.isBlank())
		{
			// A required match keeps only dataareas linked to the chosen application. The WITH
			// then reduces the result to one row per dataarea before the later matches, so the
			// count is not multiplied by persons or security objects.
			statementfilter = "Match (d:Dataarea "+area_attributes +")-[]-(a:Application "+app_attributes+")"+where_clause;
			statementfilter += " WITH d, count(a) AS numberofapplication \r\n";

		}
		//Most cases will be covered by this
		else {
			// OPTIONAL MATCH keeps dataareas without applications, which get count 0.
			statementfilter = "Match (d:Dataarea "+ area_attributes +") "+where_clause+" \r\nOPTIONAL MATCH (d)-[]-(a:Application)" ;
			statementfilter += " WITH d, count(a) AS numberofapplication \r\n";
		}
			
		// A non-empty responsible value turns this into a required match, so dataareas without
		// that person as responsible are dropped. An empty value makes the responsible optional.
		if(!responsible.equals(""))
		{
			statementfilter += " MATCH(d)<-[:IS_DATAAREARESPONSIBLE]-(p:Person{globaluniqueid:"+ queryParameters.addParameter("globaluniqueid", responsible, "p") +"}) \r\n";		
		}
		else
		{
			statementfilter += " OPTIONAL MATCH(d)<-[:IS_DATAAREARESPONSIBLE]-(p:Person) \r\n";	
		}
	
		//Optional match for securityobjects
		statementfilter += " OPTIONAL MATCH (d)-[]-(so:SecurityObject) \r\n";
			
		//End of sql. Return relevant informations
		statementfilter +=  " RETURN d.name as dataareaname, \r\n" +
				"d.dataareaid as dataareaid, \r\n" +
				"d.description as description, \r\n" + 
				"count(so) as numberofpermission, \r\n" + 
				(applicationid.equals("none") ? "0 as numberofapplication" : "numberofapplication")+ ", \r\n" +
				"d.criticalityconfidentiality as criticalityconfidentiality, \r\n" +
				"d.criticalityintegrity as criticalityintegrity, \r\n" + 
				"d.criticalityavailability as criticalityavailability, \r\n" +
				"p.surname as responsiblesurname,\r\n" + "p.givenname as responsiblegivenname,\r\n" 
				+ "p.uniqueid as responsibleuniqueid,\r\n" + "p.globaluniqueid as responsibleglobaluniqueid \r\n";
		
		//Append sorting options
		statementfilter += sortstring; 
		
		log.debug("filterDataareaConfigurations...[statement]: " + statementfilter);
		
		//Get the datas.
		if(page!=0)
		{
			//Pagination needed
			Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
			
			try {
				// The paged call receives the statement with its placeholders already replaced by
				// values. The unpaged call below passes the parameters separately.
				XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "dataareas", "dataarea", pagesize, page);
				return xmlPage;
			} catch (GraphException e) {
				e.printStackTrace();
				return null;
			}
    	}
    	else {
    		//No pagination needed
    		try {
				// A page of 0 means the full result is returned in one piece. On a GraphException
				// both branches return null.
				return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareas", "dataarea", queryParameters.getQueryParameters());
			} catch (GraphException e) {
				e.printStackTrace();
				return null;
			}
    	}
	}
	
	/**
	 * Method returns all Applications based on the following different options, given by the parameters
	 * @param log For proper logging
	 * @param dataareaid Pass an dataareaid if you are looking for applications connected to a specific dataarea
	 * @param contains flag: Select this flag if parameter appName is used to search for applications
	 * 					(e.g. if you are looking for all applications with a specific name)
	 * @param optional flag: Select this flag if you are looking for all Applications, each marked whether it is connected to the dataarea
	 * @param appName Pass an String here if you want to search for a specific application (e.g. "Mi")
	 * @param showall flag: if not set to "true", at most 10 applications are returned
	 * @return Returns the calculated Applications as XML, together with the total and the filtered count
	 */
	public static XML getApplications(GadgetLogger log, String dataareaid, String contains, String optional, String appName, String showall)
	{
		log.debug("getApplications...[Datahelper]...running");
		
		try
		{
			QueryParameters queryParameters=new QueryParameters();
			
			//Basic statement to retrieve all applications
			String statementfilter =  "Match (a:Application) RETURN DISTINCT a.name as name, a.systemid as systemid";
			
			String dataarea = "";
			String dataareaParameter = "";
			String appNameParameter = "";
			
			// Both dataareaid and appName must be non-null. An empty string means that filter is
			// not used.
			if(!dataareaid.equals("")) {
				dataareaParameter = queryParameters.addParameter("dataareaid", dataareaid, "d");
				dataarea = "-[]-(d:Dataarea{dataareaid: "+dataareaParameter+"})";
			}
			
			// The name parameter is registered only when the search branch below will use it.
			if(!appName.equals("") && contains.equals("True")) {
				appNameParameter = queryParameters.addParameter("name", appName, "a");
			}
			
			//If user searches for a specific String
			if(!appName.equals("") && contains.equals("True")) {
					// The search branch takes precedence over the optional branch, so "connected"
					// is returned only when no name search is active.
					statementfilter = "Match (a:Application)"+dataarea+" Where tolower(a.name) contains "+appNameParameter+"  RETURN DISTINCT a.name as name, a.systemid as systemid";
			}
			//If user looks for all Applications, marked whether they are related to the selected dataarea
			else if(!dataareaid.equals("") && optional.equals("True"))
			{
					// Every application is listed, and connected is true when it has any relation
					// to the given dataarea.
					statementfilter = "Match (a:Application) Optional Match (a)-[]-(d:Dataarea {dataareaid:"+dataareaParameter+"}) RETURN DISTINCT a.name as name, d is not null as connected, a.systemid as systemid";
			}
			//If user looks for all Applications related to the selected dataarea
			else if (!dataareaid.equals(""))
			{
					statementfilter = "Match (d:Dataarea {dataareaid:"+dataareaParameter+"})-[]-(a:Application) RETURN DISTINCT a.name as name, a.systemid as systemid";
			} 
			
			 //If showall is not set, limit the output
			if (! (showall != null && showall.equalsIgnoreCase("true"))) {	
				// The limit applies only to the listed rows. Both counts below are taken over the
				// full match.
				statementfilter = statementfilter + " limit 10";
			}

			// The total count honours the dataarea restriction but ignores the name search.
			String statementCountAll =  "Match (a:Application)"+ dataarea + " RETURN count(a) as applicationcount";
			String statementCountFilter = "Match (a:Application)"+ dataarea + " RETURN count(a) as applicationcountfilter";
			
			//If user searches for a specific String
			if(!appName.equals("") && contains.equals("True")) 			{
					statementCountFilter = "Match (a:Application)"+dataarea+" Where tolower(a.name) contains "+appNameParameter+"  RETURN count(a) as applicationcountfilter";
			}
			//If user looks for all Applications, marked whether they are related to the selected dataarea
			else if(!dataareaid.equals("") && optional.equals("True"))			{
					// OPTIONAL MATCH does not drop applications, so in this mode the filtered
					// count equals the count of all applications.
					statementCountFilter = "Match (a:Application) Optional Match (a)-[]-(d:Dataarea {dataareaid:"+dataareaParameter+"}) RETURN count(a) as applicationcountfilter";
			}
			//If user looks for all Applications related to the selected data
			else if  (!dataareaid.equals(""))
			{
				statementCountFilter = "Match (d:Dataarea {dataareaid:"+dataareaParameter+"})-[]-(a:Application) RETURN count(a) as applicationcountfilter";
			} 
			
			log.debug("getApplications...[statement]: " + statementfilter);
			
			//Get Counts of Applications
			XML xmlAllCount = Governance.dacconnection.dacsystemdb().db().getXML(statementCountAll, "applicationcounts", "applicationcount", queryParameters.getQueryParameters()).getFirstChild();
			XML xmlFilterCount= Governance.dacconnection.dacsystemdb().db().getXML(statementCountFilter, "applicationcounts", "applicationcount", queryParameters.getQueryParameters()).getFirstChild();
			
			//Get Applications (filtered)
			XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "applications", "application", queryParameters.getQueryParameters());
			// Both branches build the same result. showall only affects the limit added earlier.
			if(showall != null && showall.equalsIgnoreCase("true")) {
				//All data selected
				XML xmlFiltered = xml.findNodes("//applications/application", "applications");
				xmlFiltered.appendXML(xmlAllCount.getFirstChild());
				xmlFiltered.appendXML(xmlFilterCount.getFirstChild());
				
				return xmlFiltered;
			}
			
			//Limited data selected
			XML xmlFiltered = xml.findNodes("//applications/application", "applications");
			xmlFiltered.appendXML(xmlAllCount.getFirstChild());
			xmlFiltered.appendXML(xmlFilterCount.getFirstChild());
			return xmlFiltered;
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getApplications...[ERROR]: " + e);
			return null;
		}
	}
	
	/**
	 * Returns the SecurityObjects owned by Applications, optionally restricted to those with access to a Dataarea
	 * @param log The logger
	 * @param dataareaid pass the id of the Dataarea to search for related SecurityObjects (empty for all)
	 * @param securityName look for SecurityObjects whose name contains this String
	 * @param applicationname look for SecurityObjects of Applications whose name contains this String
	 * @param showall flag: if not set to "true", at most 10 SecurityObjects are returned
	 * @return XML with SecurityObjects, together with the total and the filtered count
	 */
	public static XML getSecurityObjects(GadgetLogger log, String dataareaid, String securityName, String applicationname, String showall)
	{
		log.debug("getSecurityObjects...[Datahelper]...running");
		log.debug("getSecurityObjects parameter dataareaid "+dataareaid);
		
		try {
			
			QueryParameters queryParameters=new QueryParameters();
				
			String dataarea = "";
			String contains = "";
			String dataarea_return = "";
						
			if(!dataareaid.equals("")) {
				// The dataarea is placed in front of the pattern. It requires a HAS_ACCESS
				// relation from the SecurityObject and makes the scoperead and scopewrite
				// properties of that relation available.
				dataarea = "(d:Dataarea {dataareaid:"+queryParameters.addParameter("dataareaid", dataareaid, "d")+"})<-[r:HAS_ACCESS]-";
				dataarea_return = ", r.scoperead as scoperead, r.scopewrite as scopewrite";
			}
			
			if(!securityName.equals("")) {
				contains = " WHERE tolower(s.name) contains "+queryParameters.addParameter("name", securityName, "s")+" ";
			}
			
			if(!applicationname.equals("")) {
				// This starts a WHERE clause when there is no name filter, and otherwise joins
				// with AND.
				contains = contains + (contains.equals("") ? "WHERE " : " AND ");
				contains = contains + "tolower(a.name) CONTAINS " + queryParameters.addParameter("applicationname", applicationname, "a") + "\r\n";
			}
			
			
			// The total count keeps the dataarea restriction but applies neither the name nor the
			// application filter.
			String statementCountAll =  "Match "+dataarea+"(s:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(a:Application) RETURN count(s) as permissioncount";
			String statementCountFilter =  "Match "+dataarea+"(s:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(a:Application) "+ contains +" RETURN count(s) as permissioncountfilter";
			String statementfilter = "Match "+dataarea+"(s:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(a:Application) "+ contains +" RETURN DISTINCT s.name as name, s.uniqueid as uniqueid,a.name as appName"+dataarea_return;

			 //If showall is not set, limit the output
			if (! (showall != null && showall.equalsIgnoreCase("true"))) {	
				// Only the listed rows are limited to 10. The counts cover all matches.
				statementfilter = statementfilter + " limit 10";
			}
			
			log.debug("getSecurityObjects...[statementCountAll]: " + statementCountAll);
			log.debug("getSecurityObjects...[statementfilter]: " + statementfilter);	
			
			//Get Counts of SecurityObjects
			XML xmlAllCount = Governance.dacconnection.dacsystemdb().db().getXML(statementCountAll, "permissioncounts", "permissioncount", queryParameters.getQueryParameters()).getFirstChild();			
			XML xmlFilterCount= Governance.dacconnection.dacsystemdb().db().getXML(statementCountFilter, "permissioncounts", "permissioncount", queryParameters.getQueryParameters()).getFirstChild();
			
			//Get SecurityObjects (filtered) and return them
			XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "permissions", "permission", queryParameters.getQueryParameters());
		
			if(showall != null && showall.equalsIgnoreCase("true")) {
				//All data selected
				XML xmlFiltered = xml.findNodes("//permissions/permission", "permissions");
				xmlFiltered.appendXML(xmlAllCount.getFirstChild());
				xmlFiltered.appendXML(xmlFilterCount.getFirstChild());
				
				return xmlFiltered;
			}
			
			//Limited data selected
			XML xmlFiltered = xml.findNodes("//permissions/permission", "permissions");
			xmlFiltered.appendXML(xmlAllCount.getFirstChild());
			xmlFiltered.appendXML(xmlFilterCount.getFirstChild());
			return xmlFiltered;
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getSecurityObjects...[ERROR]: " + e);
			return null;
		}
	}
	
	public static XML getDataareaConfiguration(GadgetLogger log, String dataareaid) 
	{
		log.debug("getDataareaConfiguration...[Datahelper]...running");
		
		try
		{
			QueryParameters queryParameters=new QueryParameters();
			
			// Each WITH collapses the result to one row per dataarea before the next OPTIONAL
			// MATCH, so DISTINCT counts are not multiplied by later matches. If there are several
			// responsibles, there is one row per person.
			String statementfilter = "MATCH(d:Dataarea{dataareaid: "+queryParameters.addParameter("dataareaid", dataareaid, "d")+"}) \r\n" + 
					"OPTIONAL MATCH (d)-[:PART_OF]->(app:Application) \r\n" + 
					"WITH d, count(DISTINCT app) as applicationcount \r\n" + 
					"OPTIONAL MATCH (d)<-[:HAS_ACCESS]-(so:SecurityObject) \r\n" + 
					"WITH d, applicationcount, count(DISTINCT so) as permissioncount \r\n" + 
					"OPTIONAL MATCH(d)<-[:IS_DATAAREARESPONSIBLE]-(p:Person)"
					+ "RETURN \r\n" + 
					"d.name as name, d.dataareaid as dataareaid, \r\n" + 
					"d.criticalityconfidentiality as criticalityconfidentiality, \r\n" + 
					"d.criticalityintegrity as criticalityintegrity, \r\n" + 
					"d.criticalityavailability as criticalityavailability, \r\n" + 
					"d.description as description, \r\n" + 
					"applicationcount, permissioncount, \r\n" + 
					"p.surname as responsiblesurname,\r\n" + "p.givenname as responsiblegivenname,\r\n" 
					+ "p.uniqueid as responsibleuniqueid,\r\n" + "p.globaluniqueid as responsibleglobaluniqueid";
			
			log.debug("getDataareaConfiguration...[statement]: " + statementfilter);
			
			XML certificationconfigurations = Governance.dacconnection.dacsystemdb().db()
					.getXML(statementfilter, "dataareas", "dataarea", queryParameters.getQueryParameters());
			return certificationconfigurations;
		
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getDataareaConfiguration...[ERROR]: " + e);
			return null;
		}
	}
	
	/**
	 * Small Helper method to get all details about a specific dataarea
	 * @param log the logger
	 * @param dataareaid the id of the dataarea to search for
	 * @return Returns the Dataarea-node including details about the responsible alongside with the
	 * 	number of assigned SecurityObjects and Applications
	 */
	public static XML getDataareaDetailsForAssign(GadgetLogger log, String dataareaid) 
	{
		log.debug("getDataareaDetailsForAssign...[Datahelper]...running");
		
		try
		{
			QueryParameters queryParameters=new QueryParameters();
			
			String statementfilter = "MATCH(d:Dataarea{dataareaid:"+queryParameters.addParameter("dataareaid", dataareaid, "d")+"}) \r\n" + 
					"OPTIONAL MATCH (d)-[:PART_OF]->(app:Application) \r\n" + 
					"WITH d, count(DISTINCT app) as applicationcount \r\n" + 
					"OPTIONAL MATCH (d)<-[:HAS_ACCESS]-(so:SecurityObject) \r\n" + 
					"WITH d, applicationcount, count(DISTINCT so) as permissioncount \r\n" + 
					"OPTIONAL MATCH (d)<-[:IS_DATAAREARESPONSIBLE]-(p:Person) \r\n"
					+ "RETURN \r\n" + 
					"d.name as name, d.dataareaid as dataareaid, \r\n" + 
					"d.description as description, \r\n" + 
					"d.criticalityconfidentiality as criticalityconfidentiality, \r\n" + 
					"d.criticalityintegrity as criticalityintegrity, \r\n" + 
					"d.criticalityavailability as criticalityavailability, \r\n" +
					"applicationcount, permissioncount, \r\n" + 
					"p.surname as responsiblesurname, \r\n" + 
					"p.givenname as responsiblegivenname";
			
			log.debug("getDataareaDetailsForAssign...[statement]: " + statementfilter);
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareas", "dataarea", queryParameters.getQueryParameters());
		
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getDataareaDetailsForAssign...[ERROR]: " + e);
			return null;
		}	
	}
	
	/**
	 * Small Helper method to get all details about a specific functionalarea
	 * @param log the logger
	 * @param functionalareaid the id of the functionalarea to search for
	 * @return Returns the Functionalarea-node including details about the responsible alongside with the
	 * 	number of assigned SecurityObjects and Applications
	 */
	public static XML getFunctionalareaDetailsForAssign(GadgetLogger log, String functionalareaid) 
	{
		log.debug("getFunctionalareaDetailsForAssign...[Datahelper]...running");
		
		try
		{
			QueryParameters queryParameters=new QueryParameters();
			
			// A functionalarea is linked to SecurityObjects through ASSIGNED_TO, not HAS_ACCESS.
			String statementfilter = "MATCH(d:Functionalarea{functionalareaid:"+queryParameters.addParameter("functionalareaid", functionalareaid, "d")+"}) \r\n" + 
					"OPTIONAL MATCH (d)-[:PART_OF]->(app:Application) \r\n" + 
					"WITH d, count(DISTINCT app) as applicationcount \r\n" + 
					"OPTIONAL MATCH (d)<-[:ASSIGNED_TO]-(so:SecurityObject) \r\n" + 
					"WITH d, applicationcount, count(DISTINCT so) as permissioncount \r\n" + 
					"OPTIONAL MATCH (d)<-[:IS_FUNCTIONALAREARESPONSIBLE]-(p:Person) \r\n"
					+ "RETURN \r\n" + 
					"d.name as name, d.functionalareaid as functionalareaid, \r\n" + 
					"d.description as description, \r\n" + 
					"applicationcount, permissioncount, \r\n" + 
					"p.surname as responsiblesurname, \r\n" + 
					"p.givenname as responsiblegivenname";
			
			log.debug("getFunctionalareaDetailsForAssign...[statement]: " + statementfilter);
			return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "functionalareas", "functionalarea", queryParameters.getQueryParameters());
		
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getFunctionalareaDetailsForAssign...[ERROR]: " + e);
			return null;
		}	
	}
	
	public static XML getDataareasCount(GadgetLogger log) 
	{
		log.debug("getDataareasCount...[Datahelper]...running");
		
		try
		{
			QueryParameters queryParameters=new QueryParameters();
			
			// The returned counts are the dataareas without an outgoing relation to an Application
			// and without an incoming relation from a SecurityObject, each computed as the total
			// minus the linked ones. For example, 10 dataareas of which 7 are linked gives 3. If
			// no dataarea matches one of the non-optional MATCH clauses, the statement returns no
			// row at all.
			String statement_dataarea = "Match (d:Dataarea) With Count(d) as numberOfDataareas  \r\n" + 
					
					"Match (d1:Dataarea)-[r]->(a:Application) With Distinct d1,numberOfDataareas With count(d1) as numberOfDataareaToApps,numberOfDataareas \r\n" + 
					
					"Match (d2:Dataarea)<-[r]-(a:SecurityObject) With Distinct numberOfDataareaToApps,numberOfDataareas ,d2 Return numberOfDataareas- count(d2) as numberOfDataareaToSo,numberOfDataareas-numberOfDataareaToApps as numberOfDataareaToApps"
					+ " ,numberOfDataareas";
			
			log.debug("getDataareasCount...[statement]: " + statement_dataarea);
			
			XML certificationconfigurations = Governance.dacconnection.dacsystemdb().db()
					.getXML(statement_dataarea, "dataareas", "dataarea", queryParameters.getQueryParameters());
			return certificationconfigurations;
		
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getDataareasCount...[ERROR]: " + e);
			return null;
		}
	}
	
	private static String sortDirection(String sortdirection) {
		// Any value other than descending yields "ASC", so a caller can never inject an arbitrary
		// direction.
		return sortdirection != null && (sortdirection.trim().equalsIgnoreCase("desc") || sortdirection.trim().equalsIgnoreCase("descending")) ? "DESC" : "ASC";
	}
	
	public static String getDataareaId() {
		try {
			String s = Governance.dacconnection.dacsystemdb().db()
					.getString("Match (d:Dataarea) Return Count(d) as count", "count");
			// The new id is the current dataarea count plus one, so 41 dataareas give "42". A
			// non-numeric count makes Integer.valueOf throw a NumberFormatException, which is not
			// caught here.
			return "" + (Integer.valueOf(s) + 1);
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
}

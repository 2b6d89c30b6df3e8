package de.melvinia.gadget;
import de.melvinia.plugin.neo4j.Paging;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

// Static query builders for functional area configurations and SOD findings, which assemble
// Cypher statements and return the results as XML.
public class DataHelper {

	public static XML filterFunctionalareaConfigurations(GadgetLogger log, String name, String description, String responsible, String applicationid, int pagesize,int page, String sortfield, String sorttype, String sortdirection, String special, String sodfinding, String conflictarea) {
		
		log.debug("filterFunctionalareaConfigurations...[Datahelper]...running");
		QueryParameters queryParameters = new QueryParameters();
		String sortstring = "ORDER BY ";
		
		if( sortfield!=null&&(sortfield.equals("name") || sortfield.equals("description"))) {
			sortstring = sortstring +"tolower(d."+sortfield+") " +sortdirection ;
		}
		else if( sortfield!=null&&sortfield.equals("responsible")) {
			sortstring = sortstring +"responsiblesurname "+sortdirection+", responsiblegivenname "+sortdirection ;
		}
		else if( sortfield!=null&&sortfield.equals("assignedsecurityobject")) {
			sortstring = sortstring +"numberofpermission "+sortdirection;
		}
		else if( sortfield!=null&&(sortfield.equals("confidentiality") || sortfield.equals("integrity") || sortfield.equals("availability")   )) {
			sortstring = sortstring +"CASE d.criticality"+sortfield+" WHEN 'low' THEN '1' WHEN 'medium' THEN '2' WHEN 'high' THEN '3' ELSE '0' END "  +sortdirection ;
		}
		else if( sortfield!=null&&sortfield.equals("applicationcount")) {
			sortstring = sortstring +"numberofapplication "+sortdirection;
		}
		else if( sortfield!=null&&sortfield.equals("permissioncount")) {
			sortstring = sortstring +"numberofpermission "+sortdirection;
		}
		else 
			sortstring = sortstring +sortfield +" " +sortdirection ;
		
		String app_attributes="";
		String area_attributes="";
		String where_clause = "Where ";
		String statementfilter = "";


		if(!(applicationid.equals("")||applicationid.equals("all")||applicationid.equals("none")))
			app_attributes=	"{systemid: "+queryParameters.addParameter("systemid", applicationid, "a")+"}";
		
		if(name!=null && !name.isEmpty()) {
			String whereClause = "tolower(d.name) CONTAINS "+queryParameters.addParameter("name", name.toLowerCase(), "d");
			where_clause+= (where_clause.equals("Where ")?"":" AND ");
			where_clause+=whereClause;
		}
		if(description!=null && !description.isEmpty()) {
			String whereClause =  "tolower(d.description) CONTAINS "+queryParameters.addParameter("description", description.toLowerCase(), "d");
			where_clause+= (where_clause.equals("Where ")?"":" AND ");
			where_clause+=whereClause;
		}
		
		if(applicationid.equals("none")||special.equals("noapp")) {
			where_clause+= (where_clause.equals("Where ")?"":" AND ");
			where_clause+=" Not (d)-[]-(:Application)";
		}
		
		if(special.equals("nopermission")) {
			where_clause+= (where_clause.equals("Where ")?"":" AND ");
			where_clause+=" Not (d)-[]-(:SecurityObject)";
		}
		
		if(sodfinding!=null&&sodfinding.equals("nosodfinding")) {
			where_clause+= (where_clause.equals("Where ")?"":" AND ");
			where_clause+=" Not (d)-[:INVOLVED_IN_SOD_FINDING]->(:SODFinding)";
		}
		
		if(conflictarea!=null&&conflictarea.equals("noconflictarea")) {
			where_clause+= (where_clause.equals("Where ")?"":" AND ");
			where_clause+=" Not (d)-[]-(:Functionalarea)";
		}
		
		where_clause=(where_clause.contentEquals("Where ")?"":where_clause+" ");
		area_attributes=(area_attributes.equals("")?"":"{"+area_attributes+"}");
		
		if(applicationid.equals("none")) {
			statementfilter = "Match (d:Functionalarea "+area_attributes+") "+where_clause;
		}
		else if(!(applicationid.equals("all")||applicationid.isBlank())) {
			statementfilter = "Match (d:Functionalarea "+area_attributes+")-[]-(a:Application "+app_attributes+")"+where_clause;
			statementfilter+=" WITH d, count(a) AS numberofapplication \r\n";	
		}
		else {	
			statementfilter= "Match (d:Functionalarea "+area_attributes+") "+where_clause+ " \r\n"+
					"OPTIONAL MATCH (d)-[]-(a:Application)";
			statementfilter+=" WITH d, count(a) AS numberofapplication \r\n";	
		}
		
		boolean criticalityFilterActive = sodfinding!=null && (sodfinding.equals("low") || sodfinding.equals("medium") || sodfinding.equals("high"));
		String activeCriticalityParam = queryParameters.addParameter("activesodcriticality",
				criticalityFilterActive ? sodfinding : "", "rcrit");
		String numberofapplicationCarry = applicationid.equals("none") ? "" : "numberofapplication, ";
		
		statementfilter+=" OPTIONAL MATCH (d)-[:INVOLVED_IN_SOD_FINDING]->(sod:SODFinding) \r\n";
		statementfilter+=" WITH d, "+numberofapplicationCarry+"sod \r\n";
		
		statementfilter+=" OPTIONAL MATCH (sod)<-[:INVOLVED_IN_SOD_FINDING]-(otherfa:Functionalarea) WHERE otherfa <> d \r\n";
		statementfilter+=" OPTIONAL MATCH (d)-[rcrit:IN_CONFLICT]-(otherfa) \r\n";
		statementfilter+=" OPTIONAL MATCH (so1:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(sod) WHERE (so1)-[:ASSIGNED_TO]->(d) \r\n";
		statementfilter+=" OPTIONAL MATCH (so2:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(sod) WHERE (so2)-[:ASSIGNED_TO]->(otherfa) \r\n";
		statementfilter+=" WITH d, "+numberofapplicationCarry+
				"collect(DISTINCT rcrit.criticality) as criticalities, \r\n"+
				"count(sod) as numberofsodfindingstotal, \r\n"+
				"count(CASE WHEN rcrit.criticality = "+activeCriticalityParam+" THEN sod END) as numberofsodfindingsfiltered \r\n";
		
		if(criticalityFilterActive) {
			statementfilter+=" WHERE "+activeCriticalityParam+" IN criticalities \r\n";
		}
		
		statementfilter+=" OPTIONAL MATCH (d)-[]-(so:SecurityObject) \r\n";
		
		statementfilter+=" OPTIONAL MATCH (d)-[]-(f:Functionalarea) \r\n";
		if(responsible!=null && !responsible.equals("")) {
			statementfilter+=" MATCH (d)<-[:IS_FUNCTIONALAREARESPONSIBLE]-(p:Person{globaluniqueid:"+queryParameters.addParameter("responsibleglobaluniqueid", responsible, "p")+"}) \r\n";
		}
		
		else {
			statementfilter+=" OPTIONAL MATCH (d)<-[:IS_FUNCTIONALAREARESPONSIBLE]-(p:Person) \r\n";
		}
		
		String sodCountExpr = criticalityFilterActive ? "numberofsodfindingsfiltered as numberofsodfindings" : "numberofsodfindingstotal as numberofsodfindings";
		String highestCriticalityExpr = criticalityFilterActive ? activeCriticalityParam+" as highestcriticality" : "CASE WHEN 'high' IN criticalities THEN 'high' WHEN 'medium' IN criticalities THEN 'medium' WHEN 'low' IN criticalities THEN 'low' ELSE '' END as highestcriticality";
		
		statementfilter+= " Return d.name as functionalareaname, d.functionalareaid as functionalareaid,d.description as description, count(distinct f) as numberofconflicts, count(distinct so) as numberofpermission, "+sodCountExpr+", p.surname as responsiblesurname, p.givenname as responsiblegivenname, "+(applicationid.equals("none")?"0 as numberofapplication":"numberofapplication")+", "+highestCriticalityExpr+" \r\n";
		statementfilter+=sortstring;
		
		
		log.debug("filterFunctionalareaConfigurations...[statement]: "+statementfilter);
		
		if(page !=0) {
			Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
			try {
				XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "functionalareas", "functionalarea", pagesize, page);
				return xmlPage;
			} catch (GraphException e) {
				e.printStackTrace();
			}
		}
		else {
			try {
				XML certificationconfigurations =Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,"functionalareas","functionalarea", queryParameters.getQueryParameters());
				return certificationconfigurations;
			} catch (GraphException e) {	
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static XML getFunctionalareaConfiguration(GadgetLogger log, String functionalareaid) {
		
		log.debug("getFunctionalareaConfiguration...[Datahelper]...running");	
		try {
			QueryParameters queryParameters = new QueryParameters();
			String statementfilter  = "match(d:Functionalarea{functionalareaid: "+queryParameters.addParameter("functionalareaid", functionalareaid, "d")+"}) \r\n"+
					  "OPTIONAL MATCH(d)<-[:IS_FUNCTIONALAREARESPONSIBLE]-(p:Person)"+
					  		"return \r\n"+
					  		"d.name as name, d.functionalareaid as functionalareaid, \r\n"+
					  		"d.description as description, \r\n"+
					  		"p.surname as responsiblesurname,\r\n"+
					  		"p.givenname as responsiblegivenname,\r\n"+
					  		"p.uniqueid as responsibleuniqueid,\r\n"+
					  		"p.globaluniqueid as responsibleglobaluniqueid";
				
			log.debug("getFunctionalareaConfiguration...[statement]: "+statementfilter);
			XML certificationconfigurations =Governance.dacconnection.dacsystemdb().db().getXML(statementfilter,"functionalareas","functionalarea", queryParameters.getQueryParameters());
			return certificationconfigurations;
			
		} catch (GraphException e) {	
			e.printStackTrace();
			log.error("getFunctionalareaConfiguration...[ERROR]: "+e);
			return null;
		}
		
	}
	
	public static XML getSodFindingsForFunctionalarea(GadgetLogger log, String functionalareaid, String search, String criticality, String showall) {
		log.debug("getSodFindingsForFunctionalarea...[Datahelper]...running");
		try {
			QueryParameters queryParameters = new QueryParameters();
			String corematch =
			"MATCH (given:Functionalarea {functionalareaid: "+queryParameters.addParameter("functionalareaid", functionalareaid, "given")+"})-[:INVOLVED_IN_SOD_FINDING]->(f:SODFinding) \r\n"+
			"WITH DISTINCT f \r\n"+
			"MATCH (fa:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f) \r\n"+
			"WITH f, collect(DISTINCT fa) as fas \r\n"+
			"WITH f, fas[0] as fa1, fas[1] as fa2 \r\n"+
			"OPTIONAL MATCH (fa1)-[c:IN_CONFLICT]-(fa2) \r\n"+
			"MATCH (so1:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(f) WHERE (so1)-[:ASSIGNED_TO]->(fa1) \r\n"+
			"MATCH (so2:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(f) WHERE (so2)-[:ASSIGNED_TO]->(fa2) \r\n"+
			"WITH f, c, fa1, fa2, so1, so2 \r\n";
			
			String detailmatch =
			"OPTIONAL MATCH (f)<-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]-(holder) \r\n"+
			"OPTIONAL MATCH (app1:Application)-[:OWNS_SECURITYOBJECT]->(so1) \r\n"+
			"OPTIONAL MATCH (holderaccount1:Account)-[:HAS_PERMISSION]->(so1) WHERE holderaccount1 = holder OR (holder)-[:HAS_SECURITYPRINCIPAL]->(holderaccount1) \r\n"+
			"OPTIONAL MATCH (accapp1:Application)-[:OWNS_ACCOUNT]->(holderaccount1) \r\n"+
			"WITH f, c, fa1, fa2, so1, so2, holder, app1, collect(DISTINCT holderaccount1.name) as accounts1, collect(DISTINCT accapp1.name) as accountapplications1 \r\n"+
			"OPTIONAL MATCH (app2:Application)-[:OWNS_SECURITYOBJECT]->(so2) \r\n"+
			"OPTIONAL MATCH (holderaccount2:Account)-[:HAS_PERMISSION]->(so2) WHERE holderaccount2 = holder OR (holder)-[:HAS_SECURITYPRINCIPAL]->(holderaccount2) \r\n"+
			"OPTIONAL MATCH (accapp2:Application)-[:OWNS_ACCOUNT]->(holderaccount2) \r\n"+
			"WITH f, c, fa1, fa2, so1, so2, app1, accounts1, accountapplications1, app2, collect(DISTINCT holderaccount2.name) as accounts2, collect(DISTINCT accapp2.name) as accountapplications2 \r\n";
			
			boolean hasCriticalityFilter = criticality != null && !criticality.equals("");
			String criticalityCondition = hasCriticalityFilter ? "WHERE coalesce(c.criticality, '') = "+queryParameters.addParameter("criticality", criticality, "c")+" \r\n" : "";
			
			boolean hasSearch = search != null && !search.equals("");
			String searchCondition = "";
			if (hasSearch) {
				String searchParameter = queryParameters.addParameter("search", search.toLowerCase(), "f");
				String searchClause = "toLower(so1.name) CONTAINS "+searchParameter+" OR toLower(so2.name) CONTAINS "+searchParameter;
				searchCondition = hasCriticalityFilter ? "AND (" + searchClause + ") \r\n" : "WHERE " + searchClause + " \r\n";
			}
			
			String statementCriticalityCounts =
			corematch+
			"RETURN sum(CASE WHEN coalesce(c.criticality, '') = 'low' THEN 1 ELSE 0 END) as lowcount, \r\n"+
			"sum(CASE WHEN coalesce(c.criticality, '') = 'medium' THEN 1 ELSE 0 END) as mediumcount, \r\n"+
			"sum(CASE WHEN coalesce(c.criticality, '') = 'high' THEN 1 ELSE 0 END) as highcount";
			
			String statementCountTotal =
			corematch+
			criticalityCondition+
			"RETURN count(f) as findingcount";
			
			String statementCountFilter =
			corematch+
			criticalityCondition+
			searchCondition+
			"RETURN count(f) as findingcount";
			
			boolean isShowall = showall != null && showall.equalsIgnoreCase("true");
			String returnpart =
			"RETURN f.findingid as findingid, \r\n"+
			"f.created as created, \r\n"+
			"coalesce(c.criticality, '') as criticality, \r\n"+
			"so1.name as right1name, coalesce(app1.name, '') as right1application, fa1.name as right1functionalarea, accounts1 as right1account, accountapplications1 as right1accountapplication, \r\n"+
			"so2.name as right2name, coalesce(app2.name, '') as right2application, fa2.name as right2functionalarea, accounts2 as right2account, accountapplications2 as right2accountapplication \r\n"+
			"ORDER BY f.created DESC"+(isShowall ? "" : " \r\nLIMIT 10");
			
			String statementRows =
			corematch+
			criticalityCondition+
			searchCondition+
			detailmatch+
			returnpart;
			
			log.debug("getSodFindingsForFunctionalarea...[statementCriticalityCounts]: "+statementCriticalityCounts);
			log.debug("getSodFindingsForFunctionalarea...[statementCountTotal]: "+statementCountTotal);
			log.debug("getSodFindingsForFunctionalarea...[statementCountFilter]: "+statementCountFilter);
			log.debug("getSodFindingsForFunctionalarea...[statementRows]: "+statementRows);
			
			XML criticalityCounts = Governance.dacconnection.dacsystemdb().db().getXML(statementCriticalityCounts, "sodfindingcriticalitycounts", "sodfindingcriticalitycount", queryParameters.getQueryParameters());
			XML countTotalXml = Governance.dacconnection.dacsystemdb().db().getXML(statementCountTotal, "sodfindingcounts", "sodfindingcountrow", queryParameters.getQueryParameters());
			XML countFilterXml = Governance.dacconnection.dacsystemdb().db().getXML(statementCountFilter, "sodfindingcounts", "sodfindingcountrow", queryParameters.getQueryParameters());
			XML findings = Governance.dacconnection.dacsystemdb().db().getXML(statementRows, "sodfindings", "sodfinding", queryParameters.getQueryParameters());
			
			findings.appendNode("sodfindingcountlow", criticalityCounts.findNode("//lowcount").getText());
			findings.appendNode("sodfindingcountmedium", criticalityCounts.findNode("//mediumcount").getText());
			findings.appendNode("sodfindingcounthigh", criticalityCounts.findNode("//highcount").getText());
			findings.appendNode("sodfindingcount", countTotalXml.findNode("//findingcount").getText());
			findings.appendNode("sodfindingcountfilter", countFilterXml.findNode("//findingcount").getText());
			return findings;
			
		} catch (GraphException e) {
			e.printStackTrace();
			log.error("getSodFindingsForFunctionalarea...[ERROR]: "+e);
			return null;
		}
	}
}

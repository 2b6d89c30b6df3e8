package de.melvinia.gadget;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

public class DataHelper {

    public static  XML getSodFindingsForPerson(GadgetLogger log, String personid, String relationtype, String search, String criticality, String showall) {
        log.debug("getSodFindingsForPerson...[Datahelper]...running");
        try{
            // add query parameters to avoid simple Cypher injection
            QueryParameters queryParameters = new QueryParameters();
            String relationshippattern = "HAS_SOD_FINDING|INHERITS_SOD_FINDING";
            // Relationship types cannot be passed as query parameters, so only the two known type
            // names are spliced into the pattern. Any other value, including null, falls back to
            // matching both types.
            if("HAS_SOD_FINDING".equals(relationtype) || "INHERITS_SOD_FINDING".equals(relationtype)) {
                relationshippattern = relationtype;
            }

            String statementCriticalityCounts, statementCountTotal, statementCountFilter, statementRows;
            String corematch = "" +
                    "MATCH (p:Person {globaluniqueid: " + queryParameters.addParameter("personid", personid, "p") + "})-[r:" + relationshippattern + "]->(f:SODFinding) \r\n" +
                    "WITH p, f, r \r\n" +
                    "MATCH (fa:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f) \r\n" +
                    "WITH p, f, r, collect(DISTINCT fa) as fas \r\n" +
                    "WITH p, f, r, fas[0] as fa1, fas[1] as fa2 \r\n" +
                    "OPTIONAL MATCH (fa1)-[c:IN_CONFLICT]-(fa2) \r\n" +
                    "MATCH (so1:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(f) WHERE (so1)-[:ASSIGNED_TO]->(fa1) \r\n" +
                    "MATCH (so2:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(f) WHERE (so2)-[:ASSIGNED_TO]->(fa2) \r\n" +
                    "WITH p, f, r, c, fa1, fa2, so1, so2 \r\n";
            String detailmatch = "" +
                    "OPTIONAL MATCH (app1:Application)-[:OWNS_SECURITYOBJECT]->(so1) \r\n" +
                    "OPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(acc1:Account)-[:HAS_PERMISSION]->(so1) \r\n" +
                    "OPTIONAL MATCH (accapp1:Application)-[:OWNS_ACCOUNT]->(acc1) \r\n" +
                    "WITH p, f, r, c, fa1, fa2, so1, so2, app1, collect(DISTINCT acc1.name) as accounts1, collect(DISTINCT accapp1.name) as accountapplications1 \r\n" +
                    "OPTIONAL MATCH (app2:Application)-[:OWNS_SECURITYOBJECT]->(so2) \r\n" +
                    "OPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(acc2:Account)-[:HAS_PERMISSION]->(so2) \r\n" +
                    "OPTIONAL MATCH (accapp2:Application)-[:OWNS_ACCOUNT]->(acc2) \r\n" +
                    "WITH p, f, r, c, fa1, fa2, so1, so2, app1, accounts1, accountapplications1, app2, collect(DISTINCT acc2.name) as accounts2, collect(DISTINCT accapp2.name) as accountapplications2 \r\n";
            // A null or empty criticality means no criticality filter.
            boolean isCriticalityFilter = (null != criticality && !criticality.equals("")) ? true : false;
            // The parameter is compared against coalesce(c.criticality, ''), so a finding without
            // a conflict edge never matches a non-empty filter value.
            String criticalityclause = (isCriticalityFilter) ? "WHERE coalesce(c.criticality, '') = " + queryParameters.addParameter("criticality", criticality, "c") + " \r\n" : "";
            boolean isSearchFilter = (null != search && !search.equals("")) ? true : false;
            String searchclause = "";
            if(isSearchFilter) {
                // Both the search text and the names it is compared with are lowercased, which
                // makes the CONTAINS match case-insensitive.
                String searchparam = queryParameters.addParameter("search", search.toLowerCase(), "f");
                String searchclausepart = "toLower(so1.name) CONTAINS " + searchparam + " OR toLower(so2.name) CONTAINS " + searchparam;
                // parentheses keep the OR clause together when it follows the criticality condition
                searchclause = (isCriticalityFilter) ? "AND (" + searchclausepart + ") \r\n" : "WHERE " + searchclausepart + " \r\n";
            }
            String returnpart = "RETURN sum(CASE WHEN coalesce(c.criticality, '') = 'low' THEN 1 ELSE 0 END) as lowcount, \r\n" +
                    "sum(CASE WHEN coalesce(c.criticality, '') = 'medium' THEN 1 ELSE 0 END) as mediumcount, \r\n" +
                    "sum(CASE WHEN coalesce(c.criticality, '') = 'high' THEN 1 ELSE 0 END) as highcount";
            // The criticality counts use only the core match, so they ignore both the criticality
            // and the search filter. They always reflect every finding of the person.
            statementCriticalityCounts = corematch + returnpart;
            // The total applies the criticality filter but not the search text. The filtered count
            // below applies both.
            statementCountTotal = corematch + criticalityclause + "RETURN count(f) as findingcount";
            statementCountFilter = corematch + criticalityclause + searchclause + "RETURN count(f) as findingcount";
            String orderandlimitpart = "RETURN f.findingid as findingid, \r\n" +
                    "f.created as created, \r\n" +
                    "coalesce(c.criticality, '') as criticality, \r\n" +
                    "type(r) as relationtype, \r\n" +
                    "p.givenname as givenname, p.surname as surname, \r\n" +
                    "so1.name as right1name, coalesce(app1.name, '') as right1application, fa1.name as right1functionalarea, accounts1 as right1account, accountapplications1 as right1accountapplication, \r\n" +
                    "so2.name as right2name, coalesce(app2.name, '') as right2application, fa2.name as right2functionalarea, accounts2 as right2account, accountapplications2 as right2accountapplication \r\n" +
                    "ORDER BY f.created DESC";
            boolean isShowall = ((null != showall) && (showall.equalsIgnoreCase("true"))) ? true : false;
            // Rows are capped at 10 unless showall is "true" in any letter case. The cap follows
            // ORDER BY, so it keeps the 10 newest findings by created.
            orderandlimitpart += (isShowall) ? "" : " \r\nLIMIT 10";
            // The filter clauses must come directly after the final WITH of the core match, before
            // the detail OPTIONAL MATCHes. This way the account and application lookups run only
            // for rows that survive the filters.
            statementRows = corematch + criticalityclause + searchclause + detailmatch + orderandlimitpart;
            log.debug("getSodFindingsForPerson...[statementCriticalityCounts]: " + statementCriticalityCounts);
            log.debug("getSodFindingsForPerson...[statementCountTotal]: " + statementCountTotal);
            log.debug("getSodFindingsForPerson...[statementCountFilter]: " + statementCountFilter);
            log.debug("getSodFindingsForPerson...[statementRows]: " + statementRows);
            // All four statements receive the same parameter map, so each gets the parameters that
            // only the others use.
            XML sodfindingcriticalitycounts = Governance.dacconnection.dacsystemdb().db().getXML(statementCriticalityCounts, "sodfindingcriticalitycounts", "sodfindingcriticalitycount", queryParameters.getQueryParameters());
            XML sodfindingcounttotal = Governance.dacconnection.dacsystemdb().db().getXML(statementCountTotal, "sodfindingcounts", "sodfindingcountrow", queryParameters.getQueryParameters());
            XML sodfindingcountfilter = Governance.dacconnection.dacsystemdb().db().getXML(statementCountFilter, "sodfindingcounts", "sodfindingcountrow", queryParameters.getQueryParameters());
            XML sodfindings = Governance.dacconnection.dacsystemdb().db().getXML(statementRows, "sodfindings", "sodfinding", queryParameters.getQueryParameters());
            // The sum and count aggregates return one row even when the person has no findings, so
            // these nodes carry 0 rather than being absent.
            sodfindings.appendNode("sodfindingcountlow", sodfindingcriticalitycounts.findNode("//lowcount").getText());
            sodfindings.appendNode("sodfindingcountmedium", sodfindingcriticalitycounts.findNode("//mediumcount").getText());
            sodfindings.appendNode("sodfindingcounthigh", sodfindingcriticalitycounts.findNode("//highcount").getText());
            sodfindings.appendNode("sodfindingcount", sodfindingcounttotal.findNode("//findingcount").getText());
            sodfindings.appendNode("sodfindingcountfilter", sodfindingcountfilter.findNode("//findingcount").getText());

            return sodfindings;
        }catch(GraphException e){
            e.printStackTrace();
            log.error("getSodFindingsForPerson...[ERROR]: " + e);
            // Any GraphException is logged and turned into a null result, so callers must handle
            // null.
            return null;
        }
    }

    public static  XML getSodfindingCriticalityCountsForPersons(GadgetLogger log) {
        log.debug("getSodfindingCriticalityCountsForPersons...[Datahelper]...running");
        try{
            // add query parameters to avoid simple Cypher injection
            QueryParameters queryParameters = new QueryParameters();
            String statement = "" +
                    "MATCH (p:Person) \r\n" +
                    "WITH count(p) as personcount \r\n" +
                    "OPTIONAL MATCH (p1:Person)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f1:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(:Functionalarea)-[:IN_CONFLICT {criticality:'low'}]-(:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f1) \r\n" +
                    "WITH personcount, count(DISTINCT p1) as lowcriticalitypersoncount \r\n" +
                    "OPTIONAL MATCH (p2:Person)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f2:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(:Functionalarea)-[:IN_CONFLICT {criticality:'medium'}]-(:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f2) \r\n" +
                    "WITH personcount, lowcriticalitypersoncount, count(DISTINCT p2) as mediumcriticalitypersoncount \r\n" +
                    "OPTIONAL MATCH (p3:Person)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f3:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(:Functionalarea)-[:IN_CONFLICT {criticality:'high'}]-(:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f3) \r\n" +
                    "WITH personcount, lowcriticalitypersoncount, mediumcriticalitypersoncount, count(DISTINCT p3) as highcriticalitypersoncount \r\n" +
                    "RETURN personcount, lowcriticalitypersoncount, mediumcriticalitypersoncount, highcriticalitypersoncount";
            log.debug("getSodfindingCriticalityCountsForPersons...[statement]: " + statement);
            XML persons = Governance.dacconnection.dacsystemdb().db().getXML(statement, "persons", "person", queryParameters.getQueryParameters());
            return persons;
        }catch(GraphException e){
            e.printStackTrace();
            log.error("getSodfindingCriticalityCountsForPersons...[ERROR]: " + e);
            return null;
        }
    }

    public static  XML getSodfindingCriticalityCountsForPersonsManager(GadgetLogger log, String manageruniqueid) {
        log.debug("getSodfindingCriticalityCountsForPersonsManager...[Datahelper]...running");
        try{
            // add query parameters to avoid simple Cypher injection
            QueryParameters queryParameters = new QueryParameters();
            String statement = "" +
                    "MATCH (man:Person{globaluniqueid:" + queryParameters.addParameter("manageruniqueid", manageruniqueid, "man") + "})-[:IS_PERSONMANAGER]->(p:Person) \r\n" +
                    "WITH man, count(p) as personcount \r\n" +
                    "OPTIONAL MATCH (man)-[:IS_PERSONMANAGER]->(p1:Person)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f1:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(:Functionalarea)-[:IN_CONFLICT {criticality:'low'}]-(:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f1) \r\n" +
                    "WITH man, personcount, count(DISTINCT p1) as lowcriticalitypersoncount \r\n" +
                    "OPTIONAL MATCH (man)-[:IS_PERSONMANAGER]->(p2:Person)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f2:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(:Functionalarea)-[:IN_CONFLICT {criticality:'medium'}]-(:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f2) \r\n" +
                    "WITH man, personcount, lowcriticalitypersoncount, count(DISTINCT p2) as mediumcriticalitypersoncount \r\n" +
                    "OPTIONAL MATCH (man)-[:IS_PERSONMANAGER]->(p3:Person)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f3:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(:Functionalarea)-[:IN_CONFLICT {criticality:'high'}]-(:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f3) \r\n" +
                    "WITH personcount, lowcriticalitypersoncount, mediumcriticalitypersoncount, count(DISTINCT p3) as highcriticalitypersoncount \r\n" +
                    "RETURN personcount, lowcriticalitypersoncount, mediumcriticalitypersoncount, highcriticalitypersoncount";
            log.debug("getSodfindingCriticalityCountsForPersonsManager...[statement]: " + statement);
            XML persons = Governance.dacconnection.dacsystemdb().db().getXML(statement, "persons", "person", queryParameters.getQueryParameters());
            return persons;
        }catch(GraphException e){
            e.printStackTrace();
            log.error("getSodfindingCriticalityCountsForPersonsManager...[ERROR]: " + e);
            return null;
        }
    }

    public static  XML getFunctionalareasForPersonSodFindings(GadgetLogger log, String personid, String functionalName, String showall) {
        log.debug("getFunctionalareasForPersonSodFindings...[Datahelper]...running");
        try{
            // add query parameters to avoid simple Cypher injection
            QueryParameters queryParameters = new QueryParameters();
            String statementAll, statementFilter, statementRows;
            String matchpart = "MATCH (p:Person {globaluniqueid: " + queryParameters.addParameter("personid", personid, "p") + "})-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa:Functionalarea) \r\n" +
                    "WITH p, f, fa \r\n";
            // OPTIONAL keeps areas that have no assigned security object in this finding. Their
            // permissioncount is 0.
            String optionalpart = "OPTIONAL MATCH (f)<-[:INVOLVED_IN_SOD_FINDING]-(so:SecurityObject)-[:ASSIGNED_TO]->(fa) \r\n";
            String returnpart = "RETURN fa.functionalareaid as functionalareaid, fa.name as name, count(DISTINCT so) as permissioncount ORDER BY name";
            statementAll = matchpart + optionalpart + returnpart;
            statementFilter = matchpart;
            boolean isSearchPart = ((null != functionalName)&&(!functionalName.equals(""))) ? true : false;
            // A null or empty functionalName leaves the filter statement equal to the unfiltered
            // one.
            statementFilter += (isSearchPart) ? "WHERE toLower(fa.name) CONTAINS " + queryParameters.addParameter("functionalName", functionalName.toLowerCase(), "fa") + " \r\n" : "";
            statementFilter += optionalpart + returnpart;
            boolean isShowall = ((null != showall) && (showall.equalsIgnoreCase("true"))) ? true : false;
            // LIMIT is appended after ORDER BY name, so without showall the first 10 areas by name
            // are returned. The counts below come from the unlimited statements.
            statementRows = statementFilter + ((isShowall) ? "" : " LIMIT 10");
            log.debug("getFunctionalareasForPersonSodFindings...[statementAll]: " + statementAll);
            log.debug("getFunctionalareasForPersonSodFindings...[statementFilter]: " + statementFilter);
            XML functionalareas_all = Governance.dacconnection.dacsystemdb().db().getXML(statementAll, "functionalareas", "functionalarea", queryParameters.getQueryParameters());
            XML functionalareas = Governance.dacconnection.dacsystemdb().db().getXML(statementFilter, "functionalareas", "functionalarea", queryParameters.getQueryParameters());
            // The counts are taken from the number of returned rows, one per distinct functional
            // area, not from a count query.
            long sodfindingcount = functionalareas_all.countNodesByXpath("//functionalareas/functionalarea");
            long sodfindingcountfilter = functionalareas.countNodesByXpath("//functionalareas/functionalarea");
            XML functionalareasrows = Governance.dacconnection.dacsystemdb().db().getXML(statementRows, "functionalareas", "functionalarea", queryParameters.getQueryParameters());
            functionalareasrows.appendNode("functionalareacount", Long.toString(sodfindingcount));
            functionalareasrows.appendNode("functionalareacountfilter", Long.toString(sodfindingcountfilter));
            return functionalareasrows;
        }catch(GraphException e){
            e.printStackTrace();
            log.error("getFunctionalareasForPersonSodFindings...[ERROR]: " + e);
            return null;
        }
    }

    public static  XML getSeparationOfFunctionCountsForPerson(GadgetLogger log, String personid, String criticality) {
        log.debug("getSeparationOfFunctionCountsForPerson...[Datahelper]...running");
        try{
            // add query parameters to avoid simple Cypher injection
            QueryParameters queryParameters = new QueryParameters();
            String p = "MATCH (p:Person {globaluniqueid: " + queryParameters.addParameter("personid", personid, "p") + "}) \r\n";
            String sc;
            boolean isCriticality = ((null != criticality)&&(!criticality.equals(""))) ? true : false;
            // The parameter is registered even when no criticality is given, with '' as its value.
            // Only the CASE form below refers to it.
            String criticalityparam = queryParameters.addParameter("criticality", (isCriticality) ? criticality : "", "rcrit");
            // A CASE without ELSE yields null for non-matching rows, and count skips nulls, so
            // only findings whose conflict edge has the requested criticality are counted. A
            // person without findings gets 0.
            String counts = (isCriticality) ? "count(CASE WHEN rcrit.criticality = " + criticalityparam + " THEN f END) as sodfindingcount" : "count(f) as sodfindingcount";
            String optionalpart = "OPTIONAL MATCH (p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f:SODFinding) \r\n" +
                    "OPTIONAL MATCH (fa1:Functionalarea)-[:INVOLVED_IN_SOD_FINDING]->(f) \r\n" +
                    "WITH p, f, collect(DISTINCT fa1) as fas \r\n" +
                    "WITH p, f, fas[0] as ffa1, fas[1] as ffa2 \r\n" +
                    "OPTIONAL MATCH (ffa1)-[rcrit:IN_CONFLICT]-(ffa2) \r\n" +
                    "OPTIONAL MATCH (so1:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(f) WHERE (so1)-[:ASSIGNED_TO]->(ffa1) \r\n" +
                    "OPTIONAL MATCH (so2:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(f) WHERE (so2)-[:ASSIGNED_TO]->(ffa2) \r\n" +
                    "WITH p, " + counts + " \r\n";
            // Functional areas are counted over all of the person's findings, regardless of the
            // criticality filter. DISTINCT counts an area shared by several findings once.
            String returnpart = "OPTIONAL MATCH (p)-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]->(f2:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(fa:Functionalarea) \r\n" +
                    "RETURN p.globaluniqueid as globaluniqueid, sodfindingcount, count(DISTINCT fa) as functionalareacount";
            sc = p + optionalpart + returnpart;
            log.debug("getSeparationOfFunctionCountsForPerson...[statement]: " + sc);
            XML persons = Governance.dacconnection.dacsystemdb().db().getXML(sc, "persons", "person", queryParameters.getQueryParameters());
            return persons;
        }catch(GraphException e){
            e.printStackTrace();
            log.error("getSeparationOfFunctionCountsForPerson...[ERROR]: " + e);
            return null;
        }
    }

}

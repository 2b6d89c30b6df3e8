package de.melvinia.gadget;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.governance.base.DACActionGovernance;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

/**
 * Builds Neo4j statements for functionalareas, applications, security objects and SoD findings,
 * runs them through the governance database connection and returns the results as XML.
 */
public class DataHelper
{
    /**
     * Returns the number of SoD findings that a conflict between the two functionalareas would
     * produce, without creating anything, wrapped as
     * <sodfindingpreview><potentialsodfindingcount>n</potentialsodfindingcount></sodfindingpreview>.
     */
    public static XML getFunctionalareaSodConflictPreviewCount(GadgetLogger log, DACSession dacsession,
                                                               String functionalareaid1, String functionalareaid2)
    {
        log.debug("getFunctionalareaSodConflictPreviewCount...[Datahelper]...running");

        DACActionGovernance dacaction = new DACActionGovernance(dacsession);

        int potentialsodfindingcount = dacaction.getGovernanceSodDataHelper().countPotentialSodFindings(functionalareaid1, functionalareaid2);

        log.debug("getFunctionalareaSodConflictPreviewCount...[potentialsodfindingcount]: " + potentialsodfindingcount);

        // The count is a plain int, so it is concatenated into the XML without escaping.
        return XML.staticFromString("<sodfindingpreview><potentialsodfindingcount>" + (potentialsodfindingcount) + "</potentialsodfindingcount></sodfindingpreview>");
    }

    /**
     * Returns one row for the functionalarea with its application, permission and conflict-partner
     * counts plus its SoD finding count. Returns null if the graph query fails, and an empty
     * result if the id matches no functionalarea.
     */
    public static XML getFunctionalareaCounts(GadgetLogger log, String functionalareaid, String criticality)
    {
        log.debug("getFunctionalareaCounts...[Datahelper]...running");

        try
        {
            QueryParameters queryParameters = new QueryParameters();

            // Each OPTIONAL MATCH is followed by a WITH that aggregates back to one row per d.
            // Otherwise the next OPTIONAL MATCH would multiply rows, and the distinct counts would
            // be taken over the cross product.
            String statement = "MATCH (d:Functionalarea {functionalareaid: " + queryParameters.addParameter("functionalareaid", functionalareaid, "d") + "}) \r\n" +
                               "OPTIONAL MATCH (d)-[]-(a:Application) \r\n" +
                               "WITH d, count(distinct a) as numberofapplication \r\n" +
                               "OPTIONAL MATCH (d)-[]-(so:SecurityObject) \r\n" +
                               "WITH d, numberofapplication, count(distinct so) as numberofpermission \r\n" +
                               "OPTIONAL MATCH (d)-[]-(f:Functionalarea) \r\n" +
                               "WITH d, numberofapplication, numberofpermission, count(distinct f) as numberofconflicts \r\n" +
                               "OPTIONAL MATCH (d)-[:INVOLVED_IN_SOD_FINDING]->(sf:SODFinding) \r\n" +
                               "OPTIONAL MATCH (sf)<-[:INVOLVED_IN_SOD_FINDING]-(otherfa:Functionalarea) WHERE otherfa <> d \r\n" +
                               "OPTIONAL MATCH (d)-[rcrit:IN_CONFLICT]-(otherfa) \r\n" +
                               "OPTIONAL MATCH (so1:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(sf) WHERE (so1)-[:ASSIGNED_TO]->(d) \r\n" +
                               "OPTIONAL MATCH (so2:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(sf) WHERE (so2)-[:ASSIGNED_TO]->(otherfa) \r\n";

            // Kritikalitätsfilter berücksichtigen (nur zählen, wenn Kritikalität passt)
            boolean criticalityFilterActive = (criticality != null) && (!criticality.equals(""));
            // The criticality parameter is registered even when the filter is off, so the
            // parameter map has the same keys in both cases. Only the active branch refers to it.
            String critParam = queryParameters.addParameter("criticality", criticalityFilterActive ? criticality : "", "rcrit");
            // With a filter, only findings whose IN_CONFLICT relation to the other functionalarea
            // carries exactly that criticality are counted. A missing rcrit gives null, the CASE
            // yields null, and count skips it.
            String sodCountExpr = criticalityFilterActive
                    ? "count(CASE WHEN rcrit.criticality = " + critParam + " THEN sf END) as numberofsodfindings"
                    : "count(sf) as numberofsodfindings";

            statement = statement + "RETURN d.functionalareaid as functionalareaid, numberofapplication, numberofpermission, numberofconflicts, " + sodCountExpr;

            log.debug("getFunctionalareaCounts...[statement]: " + statement);

            XML counts = Governance.dacconnection.dacsystemdb().db().getXML(statement, "functionalareas", "functionalarea", queryParameters.getQueryParameters());

            return counts;
        }
        catch(GraphException e)
        {
            e.printStackTrace();
            log.error("getFunctionalareaCounts...[ERROR]: " + e);
        }

        return null;
    }

    /**
     * Returns the overall totals in a single row. Returns null if the graph query fails.
     */
    public static XML getFunctionalareasCount(GadgetLogger log)
    {
        log.debug("getFunctionalareasCount...[Datahelper]...running");

        try
        {
            QueryParameters queryParameters = new QueryParameters();

            // The first three MATCH lines are not optional. If no functionalarea is linked to any
            // Application, or none to any SecurityObject, the whole statement yields no row.
            String statement_Functionalarea = "Match (d:Functionalarea) With Count(d) as numberOfFunctionalareas  \r\n" +
                                              "Match (d1:Functionalarea)-[r]->(a:Application) With Distinct d1,numberOfFunctionalareas With count(d1) as numberOfFunctionalareaToApps,numberOfFunctionalareas \r\n" +
                                              "Match (d2:Functionalarea)<-[r]-(a:SecurityObject) With Distinct numberOfFunctionalareaToApps,numberOfFunctionalareas ,d2 \r\n" +
                                              "With numberOfFunctionalareas- count(d2) as numberOfFunctionalareaToSo, numberOfFunctionalareas-numberOfFunctionalareaToApps as numberOfFunctionalareaToApps, numberOfFunctionalareas \r\n" +
                                              "MATCH (fa1:Functionalarea) \r\n" +
                                              "OPTIONAL MATCH (fa1)-[:INVOLVED_IN_SOD_FINDING]->(sod1:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(otherfa1:Functionalarea) WHERE otherfa1 <> fa1 \r\n" +
                                              "OPTIONAL MATCH (fa1)-[rcrit1:IN_CONFLICT]-(otherfa1) \r\n" +
                                              "WITH numberOfFunctionalareaToSo, numberOfFunctionalareaToApps, numberOfFunctionalareas, fa1, collect(DISTINCT rcrit1.criticality) as criticalities1 \r\n" +
                                              "RETURN numberOfFunctionalareaToSo, numberOfFunctionalareaToApps, numberOfFunctionalareas, \r\n" +
                                              "count(DISTINCT CASE WHEN 'medium' IN criticalities1 THEN fa1 END) as numberOfFunctionalareaMediumCriticalityConflicts, \r\n" +
                                              "count(DISTINCT CASE WHEN 'high' IN criticalities1 THEN fa1 END) as numberOfFunctionalareaHighCriticalityConflicts";
            log.debug("getFunctionalareasCount...[statement]: " + statement_Functionalarea);

            XML certificationconfigurations = Governance.dacconnection.dacsystemdb().db().getXML(statement_Functionalarea, "functionalareas", "functionalarea", queryParameters.getQueryParameters());

            return certificationconfigurations;
        }
        catch(GraphException e)
        {
            e.printStackTrace();

            log.error("getFunctionalareasCount...[ERROR]: " + e);
        }

        return null;
    }

    /**
     * functionalareaid, appName, contains and optional must not be null, because equals is called
     * on them. Only showall is null-checked. Returns counts plus up to 10 rows, or all rows when
     * showall is "true", or null if the graph query fails.
     */
    public static XML getApplicationsForFunctionalarea(GadgetLogger log, String functionalareaid, String contains, String optional, String appName, String showall)
    {
        log.debug("getApplicationsForFunctionalarea...[Datahelper]...running");

        try
        {
            QueryParameters queryParameters = new QueryParameters();

            String statementfilter = "Match (a:Application) RETURN DISTINCT a.name as name, a.systemid as systemid";
            String functionalarea = "";
            String functionalareaParam = "";

            if (!functionalareaid.equals(""))
            {
                functionalareaParam = queryParameters.addParameter("functionalareaid", functionalareaid, "d");
                functionalarea = "-[]-(d:Functionalarea{functionalareaid: " + functionalareaParam + "})";
            }

            // The branch order matters here: an active name search wins over the optional mode.
            // The optional-mode query ("connected" flag) is used only when there is no name
            // search.
            if (!appName.equals("") && contains.equals("True"))
            {
                statementfilter = "Match (a:Application)" + functionalarea + " Where tolower(a.name) contains " + queryParameters.addParameter("appname", appName, "a") + "  RETURN DISTINCT a.name as name, a.systemid as systemid";
            }
            else if (!functionalareaid.equals("") && optional.equals("True"))
            {
                statementfilter = "Match (a:Application) Optional Match (a)-[]-(d:Functionalarea {functionalareaid:" + functionalareaParam + "}) RETURN DISTINCT a.name as name, d is not null as connected, a.systemid as systemid";
            }
            else if (!functionalareaid.equals(""))
            {
                statementfilter = "Match (d:Functionalarea {functionalareaid:" + functionalareaParam + "})-[]-(a:Application) RETURN DISTINCT a.name as name, a.systemid as systemid";
            }

            // Datenquelle mit breitem statement: alle Anwendungen der Funktionsfläche (volle Nachfrage).
            // "showall" (case-insensitiv) hebt die Begrenzung der angezeigten Zeilen auf 10 auf.
            boolean isShowall = (showall != null) && (showall.equalsIgnoreCase("true"));
            // statementAll ignores the name search, so applicationcount is the unfiltered total,
            // restricted to the functionalarea when one is given.
            String statementAll  = "Match (a:Application)" + functionalarea + " RETURN DISTINCT a.name as name, a.systemid as systemid";
            String statementRows = statementfilter + (isShowall ? "" : " LIMIT 10");

            log.debug("getApplicationsForFunctionalarea...[statement]: " + statementfilter);

            // Datenquelle mit breitem statement (alle Anwendungen, volle Nachfrage) -> für Gesamtzahl. Der 1. parameter ist das Cypher statement, der 2. der root-Node-Name, der 3. der Node-Name.
            XML xmlAll = Governance.dacconnection.dacsystemdb().db().getXML(statementAll, "applications", "application", queryParameters.getQueryParameters());

            // Datenquelle mit Suchstring-statement -> Grundlage für die Filterzählung (gefilterte Nachfrage).
            XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "applications", "application", queryParameters.getQueryParameters());

            // Anzahl der Nodes (count)
            long countTotal  = xmlAll.countNodesByXpath("//applications/application");
            long countFilter = xml.countNodesByXpath("//applications/application");

            // With no matching rows, the row query is skipped and only the two counts are returned
            // under the applications root.
            if (countFilter == 0)
            {
                XML xmlFiltered = new XML("applications");
                xmlFiltered.appendNode("applicationcount", Long.toString(countTotal));
                xmlFiltered.appendNode("applicationcountfilter", Long.toString(countFilter));

                return xmlFiltered;
            }
            else
            {
                // Datenquelle mit gefiltertem statement (Anzeige auf 10 begrenzt, ausser showall=true)
                XML xmlRows = Governance.dacconnection.dacsystemdb().db().getXML(statementRows, "applications", "application", queryParameters.getQueryParameters());

                // Apostrophe im XPath-2.0-Stringliteral verdoppeln
                XML xmlFiltered = xmlRows.findNodes("//applications/application[contains(lower-case(name), '" + appName.replace("'", "''") + "')]", "applications");
                xmlFiltered.appendNode("applicationcount", Long.toString(countTotal));
                xmlFiltered.appendNode("applicationcountfilter", Long.toString(countFilter));

                return xmlFiltered;
            }
        }
        catch(GraphException e)
        {
            e.printStackTrace();

            log.error("getApplicationsForFunctionalarea...[ERROR]: " + e);
        }

        return null;
    }

    /**
     * securityobjectid is the globaluniqueid of the given permission. The result holds the finding
     * rows plus low/medium/high counts, a total and a filtered count. Returns null if the graph
     * query fails.
     */
    public static XML getSodFindingsForPermission(GadgetLogger log, String securityobjectid, String search, String criticality, String showall)
    {
        log.debug("getSodFindingsForPermission...[Datahelper]...running");

        try
        {
            QueryParameters queryParameters = new QueryParameters();

            // Gemeinsamer Kern: wählt nur die SoD-Findings der gegebenen Berechtigung und löst
            // je Zeile die beiden beteiligten Berechtigungen sowie ihre Funktionsflächen und den
            // bestehenden SoD-Konflikt/die Kritikalität zwischen den Funktionsflächen auf.
            String corematch =	"MATCH (given:SecurityObject {globaluniqueid: " + queryParameters.addParameter("securityobjectid", securityobjectid, "given") + "})-[:INVOLVED_IN_SOD_FINDING]->(f:SODFinding) \r\n" +
            					"WITH DISTINCT f \r\n" +
            					"MATCH (so:SecurityObject)-[:INVOLVED_IN_SOD_FINDING]->(f) \r\n" +
            					"WITH f, collect(DISTINCT so) as sos \r\n" +
            					"WITH f, sos[0] as so1, sos[1] as so2 \r\n" +
            					"OPTIONAL MATCH (so1)-[:ASSIGNED_TO]->(fa1:Functionalarea) \r\n" +
            					"OPTIONAL MATCH (so2)-[:ASSIGNED_TO]->(fa2:Functionalarea) \r\n" +
            					"OPTIONAL MATCH (fa1)-[c:IN_CONFLICT]-(fa2) \r\n" +
            					"WITH f, c, fa1, fa2, so1, so2 \r\n";

            // Detailelemente (nur fuer die angezeigten Zeilen):
            //  - Besitzer, der das SoD-Finding hat oder erbt
            //  - Anwendung der jeweiligen Berechtigung
            //  - Konten des Besitzers, die diese Berechtigung besitzen, und deren Anwendungen
            String detailmatch = 	"OPTIONAL MATCH (f)<-[:HAS_SOD_FINDING|INHERITS_SOD_FINDING]-(holder) \r\n" +
            						"OPTIONAL MATCH (app1:Application)-[:OWNS_SECURITYOBJECT]->(so1) \r\n" +
            						"OPTIONAL MATCH (holderaccount1:Account)-[:HAS_PERMISSION]->(so1) WHERE holderaccount1 = holder OR (holder)-[:HAS_SECURITYPRINCIPAL]->(holderaccount1) \r\n" +
            						"OPTIONAL MATCH (accapp1:Application)-[:OWNS_ACCOUNT]->(holderaccount1) \r\n" +
            						"WITH f, c, fa1, fa2, so1, so2, holder, app1, collect(DISTINCT holderaccount1.name) as accounts1, collect(DISTINCT accapp1.name) as accountapplications1 \r\n" +
            						"OPTIONAL MATCH (app2:Application)-[:OWNS_SECURITYOBJECT]->(so2) \r\n" +
            						"OPTIONAL MATCH (holderaccount2:Account)-[:HAS_PERMISSION]->(so2) WHERE holderaccount2 = holder OR (holder)-[:HAS_SECURITYPRINCIPAL]->(holderaccount2) \r\n" +
            						"OPTIONAL MATCH (accapp2:Application)-[:OWNS_ACCOUNT]->(holderaccount2) \r\n" +
            						"WITH f, c, fa1, fa2, so1, so2, app1, accounts1, accountapplications1, app2, collect(DISTINCT holderaccount2.name) as accounts2, collect(DISTINCT accapp2.name) as accountapplications2 \r\n";

            // Kritikalitätsfilter auf den SoD-Konflikt zwischen den Funktionsflächen
            boolean criticalityActive = (criticality != null) && (!criticality.equals(""));
            // A finding without an IN_CONFLICT relation has criticality '' after coalesce, so it
            // never matches a non-empty criticality filter.
            String criticalitywhere = "";

            if (criticalityActive)
            {
                criticalitywhere = "WHERE coalesce(c.criticality, '') = " + queryParameters.addParameter("criticality", criticality, "c") + " \r\n";
            }

            // Suchfilter (Berechtigungsname auf beiden Rechten) - wird mit dem Kritikalitätsfilter
            // zu einer WHERE-Bedingung zusammengesetzt.
            boolean searchActive = (search != null) && (!search.equals(""));
            String searchwhere = "";

            if (searchActive)
            {
                // The search text is lowercased here and compared with toLower of both names, so
                // matching is case-insensitive on either permission.
                String searchparam = queryParameters.addParameter("search", search.toLowerCase(), "f");
                String searchpart = "toLower(so1.name) CONTAINS " + searchparam + " OR toLower(so2.name) CONTAINS " + searchparam;

                // Only one WHERE may follow the WITH. When the criticality clause already opened
                // it, the search condition is joined with AND instead.
                if (criticalityActive)
                {
                    searchwhere = "AND (" + searchpart + ") \r\n";
                }
                else
                {
                    searchwhere = "WHERE " + searchpart + " \r\n";
                }
            }

            // Kritikalitätszähler über alle SoD-Findings der gegebenen Berechtigung (ungefiltert)
            String statementCriticalityCounts = corematch +
            									"RETURN sum(CASE WHEN coalesce(c.criticality, '') = 'low' THEN 1 ELSE 0 END) as lowcount, \r\n" +
            									"sum(CASE WHEN coalesce(c.criticality, '') = 'medium' THEN 1 ELSE 0 END) as mediumcount, \r\n" +
            									"sum(CASE WHEN coalesce(c.criticality, '') = 'high' THEN 1 ELSE 0 END) as highcount";

            // Gesamtzahl: Kritikalitätsfilter, kein Suchfilter
            String statementCountTotal  = corematch + criticalitywhere + "RETURN count(f) as findingcount";

            // Gefilterte Zahl: Kritikalitäts- und Suchfilter
            String statementCountFilter = corematch + criticalitywhere + searchwhere + "RETURN count(f) as findingcount";

            // Anzeige: limitiert auf 10, ausser showall=true
            boolean isShowall   = (showall != null) && (showall.equalsIgnoreCase("true"));
            String returnpart   =	"RETURN f.findingid as findingid, \r\n" +
            						"f.created as created, \r\n" +
            						"coalesce(c.criticality, '') as criticality, \r\n" +
            						"so1.name as right1name, coalesce(app1.name, '') as right1application, fa1.name as right1functionalarea, accounts1 as right1account, accountapplications1 as right1accountapplication, \r\n" +
            						"so2.name as right2name, coalesce(app2.name, '') as right2application, fa2.name as right2functionalarea, accounts2 as right2account, accountapplications2 as right2accountapplication \r\n" +
            						"ORDER BY f.created DESC" + (isShowall ? "" : " \r\nLIMIT 10");
            // The detail matches run after the filters, so holder, application and account lookups
            // are done only for rows that pass. The holder-based OPTIONAL MATCHes can yield
            // several rows per finding, one per holder.
            String statementRows = corematch + criticalitywhere + searchwhere + detailmatch + returnpart;

            log.debug("getSodFindingsForPermission...[statementCriticalityCounts]: " + statementCriticalityCounts);
            log.debug("getSodFindingsForPermission...[statementCountTotal]: " + statementCountTotal);
            log.debug("getSodFindingsForPermission...[statementCountFilter]: " + statementCountFilter);
            log.debug("getSodFindingsForPermission...[statementRows]: " + statementRows);

            XML criticalityCounts = Governance.dacconnection.dacsystemdb().db().getXML(statementCriticalityCounts, "sodfindingcriticalitycounts", "sodfindingcriticalitycount", queryParameters.getQueryParameters());
            XML countTotalXml     = Governance.dacconnection.dacsystemdb().db().getXML(statementCountTotal, "sodfindingcounts", "sodfindingcountrow", queryParameters.getQueryParameters());
            XML countFilterXml    = Governance.dacconnection.dacsystemdb().db().getXML(statementCountFilter, "sodfindingcounts", "sodfindingcountrow", queryParameters.getQueryParameters());
            XML findings          = Governance.dacconnection.dacsystemdb().db().getXML(statementRows, "sodfindings", "sodfinding", queryParameters.getQueryParameters());

            // The aggregate-only RETURN statements always give exactly one row, with 0 when
            // nothing matches. findNode therefore finds each count element even for a permission
            // with no findings.
            findings.appendNode("sodfindingcountlow", criticalityCounts.findNode("//lowcount").getText());
            findings.appendNode("sodfindingcountmedium", criticalityCounts.findNode("//mediumcount").getText());
            findings.appendNode("sodfindingcounthigh", criticalityCounts.findNode("//highcount").getText());
            findings.appendNode("sodfindingcount", countTotalXml.findNode("//findingcount").getText());
            findings.appendNode("sodfindingcountfilter", countFilterXml.findNode("//findingcount").getText());

            return findings;
        }
        catch(GraphException e)
        {
            e.printStackTrace();

            log.error("getSodFindingsForPermission...[ERROR]: " + e);
        }

        return null;
    }

    /**
     * functionalareaid, securityName and application must not be null. Only showall is
     * null-checked. An empty functionalareaid lists permissions of all applications, without the
     * scoperead/scopewrite columns.
     */
    public static XML getSecurityObjectsForFunctionalarea(GadgetLogger log, String functionalareaid, String securityName, String application, String showall)
    {
        log.debug("getSecurityObjectsForFunctionalarea...[Datahelper]...running");
        log.debug("getSecurityObjectsForFunctionalarea parameter functionalareaid " + functionalareaid);

        try
        {
            QueryParameters queryParameters = new QueryParameters();

            String functionalarea = "";
            String contains = "";
            String functionalarea_return = "";

            if (!functionalareaid.equals(""))
            {
                // The ASSIGNED_TO relation is bound as r only in this case, so the
                // scoperead/scopewrite return columns are added only together with it.
                functionalarea = "(d:Functionalarea {functionalareaid:" + queryParameters.addParameter("functionalareaid", functionalareaid, "d") + "})<-[r:ASSIGNED_TO]-";
                functionalarea_return = ", r.scoperead as scoperead, r.scopewrite as scopewrite";
            }

            if (!securityName.equals(""))
            {
                contains = " WHERE tolower(s.name) contains " + queryParameters.addParameter("securityname", securityName, "s") + " ";
            }

            if (!application.equals(""))
            {
                // The WHERE is opened by whichever filter comes first. Later filters are appended
                // with AND.
                contains = contains + (contains.equals("") ? " WHERE " : " AND ");
                contains = contains + "tolower(a.name) contains " + queryParameters.addParameter("application", application, "a") + " ";
            }

            // Datenquelle mit gefiltertem statement (volle Nachfrage).
            // "showall" (case-insensitiv) hebt die Begrenzung der angezeigten Zeilen auf 10 auf.
            boolean isShowall   = (showall != null) && (showall.equalsIgnoreCase("true"));
            // statementAll has no name or application filter, so permissioncount is the total for
            // the functionalarea, or for all when none is given.
            String statementAll = "Match " + functionalarea + "(s:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(a:Application) RETURN DISTINCT s.name as name, s.uniqueid as uniqueid,a.name as appName" + functionalarea_return;
            String statementfilter  = "Match " + functionalarea + "(s:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(a:Application) " + contains + " RETURN DISTINCT s.name as name, s.uniqueid as uniqueid,a.name as appName" + functionalarea_return;
            String statementRows = statementfilter + (isShowall ? "" : " LIMIT 10");

            log.debug("getSecurityObjectsForFunctionalarea...[statementAll]: " + statementAll);
            log.debug("getSecurityObjectsForFunctionalarea...[statementfilter]: " + statementfilter);

            // Datenquelle mit breitem statement (alle Berechtigungen der Funktionsfläche, volle Nachfrage) -> für Gesamtzahl. Der 1. parameter ist das Cypher statement, der 2. der root-Node-Name, der 3. der Node-Name.
            XML xmlAll = Governance.dacconnection.dacsystemdb().db().getXML(statementAll, "permissions", "permission", queryParameters.getQueryParameters());

            // Datenquelle mit gefiltertem statement -> Grundlage für die Filterzählung (gefilterte Nachfrage).
            XML xml = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "permissions", "permission", queryParameters.getQueryParameters());

            // Anzahl der Nodes (count)
            long countTotal  = xmlAll.countNodesByXpath("//permissions/permission");
            long countFilter = xml.countNodesByXpath("//permissions/permission");

            // With no matching rows, the row query is skipped and only the two counts are returned
            // under the permissions root.
            if (countFilter == 0)
            {
                XML xmlFiltered = new XML("permissions");
                xmlFiltered.appendNode("permissioncount", Long.toString(countTotal));
                xmlFiltered.appendNode("permissioncountfilter", Long.toString(countFilter));

                return xmlFiltered;
            }
            else
            {
                // Datenquelle mit gefiltertem statement (Anzeige auf 10 begrenzt, ausser showall=true)
                XML xmlRows = Governance.dacconnection.dacsystemdb().db().getXML(statementRows, "permissions", "permission", queryParameters.getQueryParameters());

                // Apostrophe im XPath-2.0-Stringliteral verdoppeln
                XML xmlFiltered = xmlRows.findNodes("//permissions/permission[contains(lower-case(name), '" + securityName.replace("'", "''") + "')]", "permissions");
                xmlFiltered.appendNode("permissioncount", Long.toString(countTotal));
                xmlFiltered.appendNode("permissioncountfilter", Long.toString(countFilter));

                return xmlFiltered;
            }
        }
        catch(GraphException e)
        {
            e.printStackTrace();

            log.error("getSecurityObjectsForFunctionalarea...[ERROR]: " + e);
        }

        return null;
    }
}

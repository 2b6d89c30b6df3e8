package de.melvinia.gadget;
import de.melvinia.plugin.neo4j.Paging;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

public class DataHelper {
    
    /**
     * Builds one Cypher statement listing a manager's security objects with data-area count and
     * highest data-area criticality. Page 0 runs the whole result at once; any other page goes
     * through Paging with pagesize rows. On a GraphException it logs and returns null. name,
     * description, application and type must not be null, since they are compared with equals("")
     * directly.
     */
    public static XML filterPermissionsForRiskanalysisView(GadgetLogger log, String managerglobaluniqueid, String managertype, String name, String description, String application, String type,
            String dataarea, String criticality, String sortfield, String sortdirection, int pagesize, int page) {
        log.debug("filterPermissionsForRiskanalysisView...[Datahelper]...running");
        // Only plain sort directions and field names go into the ORDER BY clause
        if (sortdirection == null || !sortdirection.matches("(?i)asc|desc|ascending|descending")) {
            sortdirection = "";
        }
        String sortstring = "";
        if (sortfield != null && (sortfield.equals("name") || sortfield.equals("description"))) {
            // The sort goes on the lowercased copies, so "name" becomes "namelow" and the ordering
            // ignores case. Both columns are returned by the RETURN clause below.
            sortstring = sortfield + "low " + sortdirection;
        } else if (sortfield != null && sortfield.equals("applicationname")) {
            sortstring = "tolower(" + sortfield + ") " + sortdirection;
        } else if (sortfield != null && sortfield.equals("criticality")) {
            // Criticality is stored so that it must go through toFloat. A missing or non-numeric
            // value sorts as 0 instead of null.
            sortstring = "coalesce(toFloat(criticality), 0) " + sortdirection;
        } else if (sortfield != null && sortfield.equals("dataareacount")) {
            sortstring = "dataareacount " + sortdirection;
        } else {
            // Any other field is put into ORDER BY unquoted, so it is limited to letters, digits,
            // underscore and dot. Anything else falls back to "null", which leaves the order
            // undefined but keeps the statement valid.
            sortstring = (sortfield != null && sortfield.matches("[A-Za-z0-9_.]+") ? sortfield : "null") + " " + sortdirection;
        }
        
        try {
            QueryParameters queryParameters = new QueryParameters();
            String statementfilter = "";
            if (managerglobaluniqueid != null && !managerglobaluniqueid.isEmpty()) {
                if (managertype != null && managertype.equals("securityobjectresponsible")) {
                    // A security-object responsible reaches the object directly and its
                    // application backwards. An application responsible goes through the
                    // application. Both branches bind the same so and app variables, so everything
                    // below works for either.
                    statementfilter = "MATCH(man:Person{globaluniqueid:" + queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") + "})-[:IS_SECURITYOBJECTRESPONSIBLE]->(so:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application)\r\n";
                } else {
                    statementfilter = "MATCH(man:Person{globaluniqueid:" + queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") + "})-[:IS_APPLICATIONRESPONSIBLE]->(app:Application)-[:OWNS_SECURITYOBJECT]->(so:SecurityObject)\r\n";
                }
            } else {
                // With no manager given, every owned security object is listed.
                statementfilter = "MATCH(so:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n";
            }
            // The WHERE/AND chain is only opened when at least one text filter is set. "first"
            // tracks whether WHERE has been written yet.
            if (!name.equals("") || !description.equals("") || !application.equals("") || !type.equals("")) {
                boolean first = true;
                if (!name.equals("")) {
                    first = false;
                    // This is compared against the lowercased so.namelow. Whether the parameter
                    // itself is lowercased is up to QueryParameters.
                    statementfilter += " WHERE so.namelow contains " + queryParameters.addParameter("name", name, "so") + "\r\n";
                }
                if (!description.equals("")) {
                    if (first) {
                        statementfilter += " WHERE ";
                    } else {
                        statementfilter += " AND ";
                    }
                    statementfilter += "so.descriptionlow contains " + queryParameters.addParameter("description", description, "so") + "\r\n";
                    first = false;
                }
                if (!application.equals("")) {
                    if (first) {
                        statementfilter += " WHERE ";
                    } else {
                        statementfilter += " AND ";
                    }
                    statementfilter += "app.systemid = " + queryParameters.addParameter("application", application, "app") + "\r\n";
                    first = false;
                }
                if (!type.equals("")) {
                    if (first) {
                        statementfilter += " WHERE ";
                    } else {
                        statementfilter += " AND ";
                    }
                    statementfilter += " so.type = " + queryParameters.addParameter("type", type, "so") + "\r\n";
                    first = false;
                }
            }

            if (criticality != null && !criticality.equals("")) {
                String criticalitycondition = "";
                if (criticality.equals("low")) {
                    // The bands are half-open. For example 1.0 counts as low and 1.5 as medium. A
                    // value of 0, or above 3, matches no band. Any other criticality string adds
                    // no condition.
                    criticalitycondition = "toFloat(so.criticality) > 0 AND toFloat(so.criticality) <= 1";
                } else if (criticality.equals("medium")) {
                    criticalitycondition = "toFloat(so.criticality) > 1 AND toFloat(so.criticality) <= 2";
                } else if (criticality.equals("high")) {
                    criticalitycondition = "toFloat(so.criticality) > 2 AND toFloat(so.criticality) <= 3";
                }
                if (!criticalitycondition.equals("")) {
                    // Later filters test for " WHERE " in the text built so far, not for "first".
                    // This works because every WHERE above is written with a leading space. The
                    // MATCH text contains no " WHERE ".
                    statementfilter += (statementfilter.contains(" WHERE ") ? " AND " : " WHERE ") + criticalitycondition + "\r\n";
                }
            }

            if (dataarea != null && dataarea.equals("notrequired")) {
                statementfilter += (statementfilter.contains(" WHERE ") ? " AND " : " WHERE ") + "so.dataarea_assignment = 'notrequired'\r\n";
            } else if (dataarea != null && dataarea.equals("unassessed")) {
                // "Unassessed" means no data area is linked and the object is not marked
                // notrequired. A missing flag is treated as '' so the <> test does not yield null.
                statementfilter += (statementfilter.contains(" WHERE ") ? " AND " : " WHERE ") + "NOT (so)-[:HAS_ACCESS]->(:Dataarea) AND coalesce(so.dataarea_assignment, '') <> 'notrequired'\r\n";
            } else if (dataarea != null && !dataarea.equals("")) {
                // Any other value is taken as a data-area id. It is added as an extra MATCH, not a
                // WHERE, so it only narrows the rows. The OPTIONAL MATCH below still counts all of
                // the object's data areas.
                statementfilter += "MATCH (so)-[:HAS_ACCESS]->(dfilter:Dataarea {dataareaid:" + queryParameters.addParameter("dataarea", dataarea, "dfilter") + "})\r\n";
            }

            // The ranks are high=3, medium=2, low=1. A data area counts at the highest level found
            // on any of its three axes. The maximum over all areas is then mapped back to text,
            // with '' when there are none. For example, one area {low, medium, low} and one {low,
            // low, low} give rank 2, which is 'medium'.
            statementfilter += "OPTIONAL MATCH (so)-[:HAS_ACCESS]->(d:Dataarea)\r\n"
                    + "WITH so, app, count(DISTINCT d) AS dataareacount, collect(DISTINCT d) AS dataareas\r\n"
                    + "WITH so, app, dataareacount, reduce(maxrank = 0, da IN dataareas | \r\n"
                    + "  CASE \r\n"
                    + "    WHEN da.criticalityconfidentiality = 'high' OR da.criticalityintegrity = 'high' OR da.criticalityavailability = 'high' THEN CASE WHEN maxrank < 3 THEN 3 ELSE maxrank END \r\n"
                    + "    WHEN da.criticalityconfidentiality = 'medium' OR da.criticalityintegrity = 'medium' OR da.criticalityavailability = 'medium' THEN CASE WHEN maxrank < 2 THEN 2 ELSE maxrank END \r\n"
                    + "    WHEN da.criticalityconfidentiality = 'low' OR da.criticalityintegrity = 'low' OR da.criticalityavailability = 'low' THEN CASE WHEN maxrank < 1 THEN 1 ELSE maxrank END \r\n"
                    + "    ELSE maxrank \r\n"
                    + "  END \r\n"
                    + ") AS dataareacriticalityrank\r\n"
                    + "WITH so, app, dataareacount, CASE dataareacriticalityrank WHEN 3 THEN 'high' WHEN 2 THEN 'medium' WHEN 1 THEN 'low' ELSE '' END AS dataareacriticality\r\n";

            statementfilter = statementfilter + "RETURN so.name as name, so.namelow as namelow, so.description as description, so.descriptionlow as descriptionlow, so.uniqueid as uniqueid, so.globaluniqueid as globaluniqueid, so.type as type, app.name as applicationname, app.systemid as systemid, so.criticality as criticality, so.dataarea_assignment as dataarea_assignment, dataareacount, dataareacriticality \r\nORDER BY " + sortstring;
            log.debug("filterPermissionsForRiskanalysisView...[statement]: " + statementfilter);
            // Page 0 means no paging.
            if (page == 0) {
                return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "permissions", "permission", queryParameters.getQueryParameters());
            }
            Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
            try {
                // Paging receives the statement with its placeholders already filled in, because
                // it is given no parameter map.
                XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "permissions", "permission", pagesize, page);
                return xmlPage;
            } catch (GraphException e) {
                e.printStackTrace();
                return null;
            }
        } catch (GraphException e) {
            e.printStackTrace();
            log.error("filterPermissionsForRiskanalysisView...[ERROR]: " + e);
            return null;
        }
    }
    
    /**
     * Gives the headline counts for an application responsible: total objects, objects with
     * criticality in (2,3], unassessed objects, and distinct applications. The result comes back
     * as one row.
     */
    public static XML getPermissionITAppManagerRiskQuickfilterCount(GadgetLogger log, String managerglobaluniqueid) {
        log.debug("getPermissionITAppManagerRiskQuickfilterCount...[Datahelper]...running");
        try {
            QueryParameters queryParameters = new QueryParameters();
            String statement = "MATCH(man:Person{globaluniqueid:" + queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") + "})-[:IS_APPLICATIONRESPONSIBLE]->(app:Application)-[:OWNS_SECURITYOBJECT]->(so:SecurityObject)\r\n"
                    + "OPTIONAL MATCH (so)-[:HAS_ACCESS]->(d:Dataarea)\r\n"
                    + "WITH so, app, toFloat(so.criticality) AS criticality, count(DISTINCT d) AS dataareacount\r\n"
                    + "RETURN count(so) AS permissioncount, count(CASE WHEN criticality > 2 AND criticality <= 3 THEN so END) AS criticalpermissioncount, count(CASE WHEN dataareacount = 0 AND coalesce(so.dataarea_assignment, '') <> 'notrequired' THEN so END) AS unassessedpermissioncount, count(DISTINCT app) AS applicationcount";
            log.debug("getPermissionITAppManagerRiskQuickfilterCount...[statement]: " + statement);
            return Governance.dacconnection.dacsystemdb().db().getXML(statement, "counts", "count", queryParameters.getQueryParameters());
        } catch (GraphException e) {
            e.printStackTrace();
            log.error("getPermissionITAppManagerRiskQuickfilterCount...[ERROR]: " + e);
            return null;
        }
    }

    /**
     * Gives the SoD headline counts for an application responsible. These are objects with a
     * medium or high conflict, objects without a functional area that are not marked notrequired,
     * and distinct applications.
     */
    public static XML getPermissionITAppManagerSodQuickfilterCount(GadgetLogger log, String managerglobaluniqueid) {
        log.debug("getPermissionITAppManagerSodQuickfilterCount...[Datahelper]...running");
        try {
            QueryParameters queryParameters = new QueryParameters();
            String statement = "MATCH(man:Person{globaluniqueid:" + queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") + "})-[:IS_APPLICATIONRESPONSIBLE]->(app:Application)-[:OWNS_SECURITYOBJECT]->(so:SecurityObject)\r\n"
                    + "OPTIONAL MATCH (so)-[:INVOLVED_IN_SOD_FINDING]->(sod:SODFinding)<-[:INVOLVED_IN_SOD_FINDING]-(otherso:SecurityObject) WHERE otherso <> so \r\n"
                    + "OPTIONAL MATCH (so)-[:ASSIGNED_TO]->(myfa:Functionalarea) \r\n"
                    + "OPTIONAL MATCH (otherso)-[:ASSIGNED_TO]->(otherfa:Functionalarea) \r\n"
                    + "OPTIONAL MATCH (myfa)-[rcrit:IN_CONFLICT]-(otherfa) \r\n"
                    + "WITH so, app, collect(DISTINCT rcrit.criticality) as criticalities, count(DISTINCT myfa) as functionalareacount \r\n"
                    + "RETURN count(so) AS permissioncount, count(DISTINCT CASE WHEN 'medium' IN criticalities THEN so END) AS mediumconflictpermissioncount, count(DISTINCT CASE WHEN 'high' IN criticalities THEN so END) AS highconflictpermissioncount, count(CASE WHEN functionalareacount = 0 AND coalesce(so.functionalarea_assignment, '') <> 'notrequired' THEN so END) AS unassessedpermissioncount, count(DISTINCT app) AS applicationcount";
            log.debug("getPermissionITAppManagerSodQuickfilterCount...[statement]: " + statement);
            return Governance.dacconnection.dacsystemdb().db().getXML(statement, "counts", "count", queryParameters.getQueryParameters());
        } catch (GraphException e) {
            e.printStackTrace();
            log.error("getPermissionITAppManagerSodQuickfilterCount...[ERROR]: " + e);
            return null;
        }
    }
    /**
     * This mirrors filterPermissionsForRiskanalysisView, but applies to functional areas and SoD
     * findings. Here the "dataarea" argument filters on functional areas. "criticality" picks a
     * conflict level or "nosodfinding".
     */
    public static XML filterSodForITManagerPermissions(GadgetLogger log, String managerglobaluniqueid, String managertype, String name, String description, String application, String type,
            String dataarea, String criticality, String sortfield, String sortdirection, int pagesize, int page) {
        log.debug("filterSodForITManagerPermissions...[Datahelper]...running");
        // Only plain sort directions and field names go into the ORDER BY clause
        if (sortdirection == null || !sortdirection.matches("(?i)asc|desc|ascending|descending")) {
            sortdirection = "";
        }
        String sortstring = "";
        if (sortfield != null && (sortfield.equals("name") || sortfield.equals("description"))) {
            sortstring = sortfield + "low " + sortdirection;
        } else if (sortfield != null && sortfield.equals("applicationname")) {
            sortstring = "tolower(" + sortfield + ") " + sortdirection;
        } else if (sortfield != null && sortfield.equals("criticality")) {
            sortstring = "coalesce(toFloat(criticality), 0) " + sortdirection;
        } else if (sortfield != null && sortfield.equals("functionalareacount")) {
            sortstring = "functionalareacount " + sortdirection;
        } else if (sortfield != null && sortfield.equals("numberofsodfindings")) {
            sortstring = "numberofsodfindings " + sortdirection;
        } else {
            sortstring = (sortfield != null && sortfield.matches("[A-Za-z0-9_.]+") ? sortfield : "null") + " " + sortdirection;
        }
        
        try {
            QueryParameters queryParameters = new QueryParameters();
            String statementfilter = "";
            if (managerglobaluniqueid != null && !managerglobaluniqueid.isEmpty()) {
                if (managertype != null && managertype.equals("securityobjectresponsible")) {
                    statementfilter = "MATCH(man:Person{globaluniqueid:" + queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") + "})-[:IS_SECURITYOBJECTRESPONSIBLE]->(so:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application)\r\n";
                } else {
                    statementfilter = "MATCH(man:Person{globaluniqueid:" + queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man") + "})-[:IS_APPLICATIONRESPONSIBLE]->(app:Application)-[:OWNS_SECURITYOBJECT]->(so:SecurityObject)\r\n";
                }
            } else {
                statementfilter = "MATCH(so:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n";
            }
            if (!name.equals("") || !description.equals("") || !application.equals("") || !type.equals("")) {
                boolean first = true;
                if (!name.equals("")) {
                    first = false;
                    statementfilter += " WHERE so.namelow contains " + queryParameters.addParameter("name", name, "so") + "\r\n";
                }
                if (!description.equals("")) {
                    if (first) {
                        statementfilter += " WHERE ";
                    } else {
                        statementfilter += " AND ";
                    }
                    statementfilter += "so.descriptionlow contains " + queryParameters.addParameter("description", description, "so") + "\r\n";
                    first = false;
                }
                if (!application.equals("")) {
                    if (first) {
                        statementfilter += " WHERE ";
                    } else {
                        statementfilter += " AND ";
                    }
                    statementfilter += "app.systemid = " + queryParameters.addParameter("application", application, "app") + "\r\n";
                    first = false;
                }
                if (!type.equals("")) {
                    if (first) {
                        statementfilter += " WHERE ";
                    } else {
                        statementfilter += " AND ";
                    }
                    statementfilter += " so.type = " + queryParameters.addParameter("type", type, "so") + "\r\n";
                    first = false;
                }
            }

            // The "dataarea" argument is compared against functionalarea_assignment and
            // functional-area ids, not data areas.
            if (dataarea != null && dataarea.equals("notrequired")) {
                statementfilter += (statementfilter.contains(" WHERE ") ? " AND " : " WHERE ") + "so.functionalarea_assignment = 'notrequired'\r\n";
            } else if (dataarea != null && dataarea.equals("unassessed")) {
                statementfilter += (statementfilter.contains(" WHERE ") ? " AND " : " WHERE ") + "NOT (so)-[:ASSIGNED_TO]->(:Functionalarea) AND coalesce(so.functionalarea_assignment, '') <> 'notrequired'\r\n";
            } else if (dataarea != null && !dataarea.equals("")) {
                statementfilter += "MATCH (so)-[:ASSIGNED_TO]->(dfilter:Functionalarea {functionalareaid:" + queryParameters.addParameter("dataarea", dataarea, "dfilter") + "})\r\n";
            }

            statementfilter += "OPTIONAL MATCH (so)-[:ASSIGNED_TO]->(d:Functionalarea)\r\n"
                    + "WITH so, app, count(DISTINCT d) AS functionalareacount\r\n";

            boolean criticalityFilterActive = criticality != null && (criticality.equals("low") || criticality.equals("medium") || criticality.equals("high"));
            boolean noSodFindingFilterActive = criticality != null && criticality.equals("nosodfinding");
            // The parameter is always registered, and set to '' when the conflict filter is off.
            // It is only referenced when the filter is active.
            String activeCriticalityParam = queryParameters.addParameter("activesodcriticality", criticalityFilterActive ? criticality : "", "rcrit");

            statementfilter += " OPTIONAL MATCH (so)-[:INVOLVED_IN_SOD_FINDING]->(sod:SODFinding) \r\n"
                    + " WITH so, app, functionalareacount, sod \r\n"
                    + " OPTIONAL MATCH (sod)<-[:INVOLVED_IN_SOD_FINDING]-(otherso:SecurityObject) WHERE otherso <> so \r\n"
                    + " OPTIONAL MATCH (so)-[:ASSIGNED_TO]->(myfa:Functionalarea) \r\n"
                    + " OPTIONAL MATCH (otherso)-[:ASSIGNED_TO]->(otherfa:Functionalarea) \r\n"
                    + " OPTIONAL MATCH (myfa)-[rcrit:IN_CONFLICT]-(otherfa) \r\n"
                    + " WITH so, app, functionalareacount, collect(DISTINCT rcrit.criticality) as criticalities, count(DISTINCT sod) as numberofsodfindings \r\n";

            if (criticalityFilterActive) {
                // This WHERE follows the WITH, so it filters the aggregated rows. A higher
                // conflict on the same object does not hide a match on a lower level.
                statementfilter += " WHERE " + activeCriticalityParam + " IN criticalities \r\n";
            } else if (noSodFindingFilterActive) {
                // "nosodfinding" keeps only objects that have no SoD finding at all.
                statementfilter += " WHERE numberofsodfindings = 0 \r\n";
            }

            // highestcriticality takes the strongest level in the collected set, high over medium
            // over low, and is '' when there is none.
            statementfilter += "RETURN so.name as name, so.namelow as namelow, so.description as description, so.descriptionlow as descriptionlow, so.uniqueid as uniqueid, so.globaluniqueid as globaluniqueid, so.type as type, app.name as applicationname, app.systemid as systemid, so.criticality as criticality, so.functionalarea_assignment as functionalarea_assignment, functionalareacount, numberofsodfindings, CASE WHEN 'high' IN criticalities THEN 'high' WHEN 'medium' IN criticalities THEN 'medium' WHEN 'low' IN criticalities THEN 'low' ELSE '' END as highestcriticality \r\nORDER BY " + sortstring;
            log.debug("filterSodForITManagerPermissions...[statement]: " + statementfilter);
            if (page == 0) {
                return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "permissions", "permission", queryParameters.getQueryParameters());
            }
            Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
            try {
                XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "permissions", "permission", pagesize, page);
                return xmlPage;
            } catch (GraphException e) {
                e.printStackTrace();
                return null;
            }
        } catch (GraphException e) {
            e.printStackTrace();
            log.error("filterSodForITManagerPermissions...[ERROR]: " + e);
            return null;
        }
    }
    public static XML filterDataareasForPermission(GadgetLogger log, String globaluniqueid, String name, String showall) {
        return filterDataareasForPermission(log, globaluniqueid, name, showall, null);
    }

    /**
     * Lists the data areas a security object can access, sorted by name. Unless showall is "true"
     * in any case, only the first 10 are returned.
     */
    public static XML filterDataareasForPermission(GadgetLogger log, String globaluniqueid, String name, String showall, String applicationname) {
        log.debug("filterDataareasForPermission...[Datahelper]...running");
        try {
            QueryParameters queryParameters = new QueryParameters();
            String statementfilter = "MATCH(so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so") + "})-[r:HAS_ACCESS]->(d:Dataarea) \r\n"
                    + "MATCH (d)-[:PART_OF]->(app:Application) \r\n";
            if (name != null && !name.equals("")) {
                // The WHERE is attached to the second MATCH, so the filters narrow the app that d
                // is matched against.
                statementfilter += " WHERE tolower(d.name) contains " + queryParameters.addParameter("name", name, "d") + "\r\n";
            }
            if (applicationname != null && !applicationname.equals("")) {
                // AND is used only when the name filter already opened a WHERE.
                statementfilter += (name != null && !name.equals("") ? "AND " : "WHERE ") + "tolower(app.name) contains " + queryParameters.addParameter("applicationname", applicationname, "app") + "\r\n";
            }
            // DISTINCT removes the duplicates created when a data area belongs to several matching
            // applications. applicationcount and the names list are then taken again over all of
            // the area's applications, not just the filtered ones.
            statementfilter += "WITH DISTINCT d, r \r\n"
                    + "OPTIONAL MATCH (d)-[:PART_OF]->(allApp:Application) \r\n"
                    + "WITH d, r, count(DISTINCT allApp) as applicationcount, collect(DISTINCT allApp.name) as applicationnameslist \r\n"
                    + "RETURN d.dataareaid as dataareaid, d.name as name, d.description as description, d.criticalityconfidentiality as criticalityconfidentiality, d.criticalityintegrity as criticalityintegrity, d.criticalityavailability as criticalityavailability, applicationcount, reduce(joined = '', n IN applicationnameslist | CASE WHEN joined = '' THEN n ELSE joined + ', ' + n END) as applicationnames, r.scoperead as scoperead, r.scopewrite as scopewrite \r\n"
                    + "ORDER BY name";
            if (showall == null || !showall.equalsIgnoreCase("true")) {
                statementfilter += " limit 10";
            }
            log.debug("filterDataareasForPermission...[statement]: " + statementfilter);
            return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareas", "dataarea", queryParameters.getQueryParameters());
        } catch (GraphException e) {
            e.printStackTrace();
            log.error("filterDataareasForPermission...[ERROR]: " + e);
            return null;
        }
    }
    
    public static XML filterDataareasForPermissionCount(GadgetLogger log, String globaluniqueid) {
        try {
            QueryParameters queryParameters = new QueryParameters();
            String statementfilter = "MATCH(so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "so") + "})-[r:HAS_ACCESS]->(d:Dataarea) \r\n"
                    + "RETURN count(DISTINCT d) as dataareacount";
            // Returns only the single count element, not the wrapping container.
            return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "dataareacounts", "dataareacount", queryParameters.getQueryParameters()).getFirstChild();
        } catch (GraphException e) {
            e.printStackTrace();
            log.error("filterDataareasForPermissionCount...[ERROR]: " + e);
            return null;
        }
    }

    public static XML filterDataareasForPermissionCount(GadgetLogger log, String globaluniqueid, String name) {
        return filterDataareasForPermissionCount(log, globaluniqueid, name, null);
    }
}

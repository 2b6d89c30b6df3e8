package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.Metadata;
import de.melvinia.plugin.neo4j.Paging;
import de.melvinia.plugin.neo4j.actionobject.ActionInitiatorObject;
import de.melvinia.plugin.neo4j.actionobject.ActionObject;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

public class DataHelper {

  public static XML getPermissionsForExclusion(GadgetLogger log, String[] globaluniqueids) {
    log.debug("getPermissionsForExclusion...[Datahelper]...running");

    String permissionsarray = "[";
    Boolean first = true;
    for (String id : globaluniqueids) {
      // escape the id so it stays inside the Cypher string literal
      String escapedid = id.replace("\\", "\\\\").replace("'", "\\'");
      if (first) {
        permissionsarray += "'" + escapedid + "'";
        first = false;
      } else {
        permissionsarray += ",'" + escapedid + "'";
      }
    }
    permissionsarray += "]";
    try {
      QueryParameters queryParameters = new QueryParameters();
      String statementfilter =
          "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN "
              + permissionsarray
              + "\r\n"
              + "MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) "
              + "\r\n"
              + "OPTIONAL MATCH (so)-[r:HAS_ACCESS]->(:Dataarea) "
              + "\r\n"
              + "WITH so, app, collect(r)[0] as r "
              + "\r\n"
              + "RETURN DISTINCT so.uniqueid as uniqueid, so.globaluniqueid as globaluniqueid, so.name as name, so.description as description, app.name as applicationname, r.scoperead as scoperead, r.scopewrite as scopewrite ORDER BY so.name";
      log.debug("getPermissionsForExclusion...[statement]: " + statementfilter);
      return Governance.dacconnection
          .dacsystemdb()
          .db()
          .getXML(
              statementfilter, "permissions", "permission", queryParameters.getQueryParameters());
    } catch (GraphException e) {
      e.printStackTrace();
      log.error("getPermissionsForExclusion...[ERROR]: " + e);
      return null;
    }
  }

  public static XML getFunctionalareasForExclusion(GadgetLogger log, String[] globaluniqueids) {
    log.debug("getFunctionalareasForExclusion...[Datahelper]...running");

    String permissionsarray = "[";
    Boolean first = true;
    for (String id : globaluniqueids) {
      // escape the id so it stays inside the Cypher string literal
      String escapedid = id.replace("\\", "\\\\").replace("'", "\\'");
      if (first) {
        permissionsarray += "'" + escapedid + "'";
        first = false;
      } else {
        permissionsarray += ",'" + escapedid + "'";
      }
    }
    permissionsarray += "]";
    try {
      QueryParameters queryParameters = new QueryParameters();
      String statementfilter =
          "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN "
              + permissionsarray
              + "\r\n"
              + "MATCH (app:Application)-[:OWNS_SECURITYOBJECT]->(so) "
              + "\r\n"
              + "OPTIONAL MATCH (so)-[r:ASSIGNED_TO]->(:Functionalarea) "
              + "\r\n"
              + "WITH so, app, collect(r)[0] as r "
              + "\r\n"
              + "RETURN DISTINCT so.uniqueid as uniqueid, so.globaluniqueid as globaluniqueid, so.name as name, so.description as description, app.name as applicationname, r.scoperead as scoperead, r.scopewrite as scopewrite ORDER BY so.name";
      log.debug("getFunctionalareasForExclusion...[statement]: " + statementfilter);
      return Governance.dacconnection
          .dacsystemdb()
          .db()
          .getXML(
              statementfilter, "permissions", "permission", queryParameters.getQueryParameters());
    } catch (GraphException e) {
      e.printStackTrace();
      log.error("getFunctionalareasForExclusion...[ERROR]: " + e);
      return null;
    }
  }

  public static boolean setPermissionsNoDataarea(
      GadgetLogger log,
      String[] globaluniqueids,
      String actioninitiatoruniqueid,
      String actioninitiatorname,
      String actioninitiatoruniqueidpropertyname,
      String actioninitiatorobjecttype) {
    log.debug("setPermissionsNoDataarea...[Datahelper]...running");

    String permissionsarray = "[";
    Boolean first = true;
    for (String id : globaluniqueids) {
      // escape the id so it stays inside the Cypher string literal
      String escapedid = id.replace("\\", "\\\\").replace("'", "\\'");
      if (first) {
        permissionsarray += "'" + escapedid + "'";
        first = false;
      } else {
        permissionsarray += ",'" + escapedid + "'";
      }
    }
    permissionsarray += "]";
    try {
      QueryParameters queryParameters = new QueryParameters();
      ActionInitiatorObject actionInitiatorObject;
      actionInitiatorObject =
          new ActionInitiatorObject(
              actioninitiatoruniqueid,
              actioninitiatorname,
              actioninitiatoruniqueidpropertyname,
              actioninitiatorobjecttype);
      Metadata metadata = new Metadata(new ActionObject[] {actionInitiatorObject});
      String statement =
          "MATCH (so:SecurityObject) WHERE so.globaluniqueid IN "
              + permissionsarray
              + "\r\n"
              + "OPTIONAL MATCH (so)-[r:HAS_ACCESS]->(:Dataarea) "
              + "\r\n"
              + "DELETE r "
              + "\r\n"
              + "SET so.dataarea_assignment = 'notrequired'";
      log.debug("setPermissionsNoDataarea...[statement]: " + statement);
      Governance.dacconnection
          .dacsystemdb()
          .db()
          .execute(statement, queryParameters.getQueryParameters(), metadata);
      return true;
    } catch (GraphException e) {
      e.printStackTrace();
      log.error("setPermissionsNoDataarea...[ERROR]: " + e);
      return false;
    }
  }

  public static XML filterDataareas(
      GadgetLogger log) {
    log.debug("filterDataareas...[Datahelper]...running");
    try {
      QueryParameters queryParameters = new QueryParameters();
      String statement_dataarea =
          "Match (d:Dataarea) With Count(d) as numberOfDataareas  "
              + "\r\n"
              + "Match (d1:Dataarea)-[r]->(a:Application) With Distinct d1,numberOfDataareas With count(d1) as numberOfDataareaToApps,numberOfDataareas "
              + "\r\n"
              + "Match (d2:Dataarea)<-[r]-(a:SecurityObject) With Distinct numberOfDataareaToApps,numberOfDataareas ,d2 Return numberOfDataareas- count(d2) as numberOfDataareaToSo,numberOfDataareas-numberOfDataareaToApps as numberOfDataareaToApps ,numberOfDataareas";
      log.debug("filterDataareas...[statement]: " + statement_dataarea);
      XML certificationconfigurations =
          Governance.dacconnection
              .dacsystemdb()
              .db()
              .getXML(
                  statement_dataarea, "dataareas", "dataarea", queryParameters.getQueryParameters());
      return certificationconfigurations;
    } catch (GraphException e) {
      e.printStackTrace();
      log.error("filterDataareas...[ERROR]: " + e);
      return null;
    }
  }

  public static XML loadSecurityObjects(
      GadgetLogger log, String name, String apps, String dataareaName, String showEmpty) {
    log.debug("loadSecurityObjects...[Datahelper]...running");
    log.debug("snirk...[s]...running " + showEmpty);
    try {
      QueryParameters queryParameters = new QueryParameters();
      if (showEmpty.contentEquals("true") && dataareaName.equals("")) {
        return Governance.dacconnection
            .dacsystemdb()
            .db()
            .getXML(
                "Match (d:DataNot) Return d.name",
                "permissions",
                "permission",
                queryParameters.getQueryParameters());
      }

      String contains =
          " AND " + "s.name contains " + queryParameters.addParameter("name", name, "s") + " ";
      String dataarea = "";
      String dataareaReturn = "";
      if (!dataareaName.equals("")) {
        dataarea =
            "(d:Dataarea {name:"
                + queryParameters.addParameter("dataareaname", dataareaName, "d")
                + "})"
                + "<-[r:HAS_ACCESS]-";
        dataareaReturn = ", r.scoperead as scoperead, r.scopewrite as scopewrite";
      }
      String statementfilter =
          "Match "
              + dataarea
              + "(s:SecurityObject)"
              + "<-[:OWNS_SECURITYOBJECT]-"
              + "(a:Application) Where a.systemid in "
              + apps
              + contains
              + " Return s.name as name, s.uniqueid as uniqueid, a.systemid as systemid, a.name as appName"
              + dataareaReturn;
      log.debug("loadSecurityObjects...[statement]: " + statementfilter);
      XML permissions =
          Governance.dacconnection
              .dacsystemdb()
              .db()
              .getXML(
                  statementfilter, "permissions", "permission", queryParameters.getQueryParameters());

      return permissions;
    } catch (GraphException e) {
      e.printStackTrace();
      log.error("loadSecurityObjects...[ERROR]: " + e);
      return null;
    }
  }

  public static XML loadApps(GadgetLogger log) {
    log.debug("loadApps...[Datahelper]...running");
    QueryParameters queryParameters = new QueryParameters();
    String dataarea = "";
    String dataareaReturn = "";
    log.debug("loadApps...[statement]: " + "Yupi");
    XML certificationconfigurations = XML.creatDefaultXML();
    return certificationconfigurations;
  }

  public static boolean deleteDataarea(GadgetLogger log, String dataareaid) {
    QueryParameters queryParameters = new QueryParameters();
    String statement =
        "MATCH (d:Dataarea {dataareaid: "
            + queryParameters.addParameter("dataareaid", dataareaid, "d")
            + "}) DETACH DELETE d";
    try {
      Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
      return true;
    } catch (GraphException e) {
      log.error("deleteDataarea...[ERROR]: " + e);
      e.printStackTrace();
      return false;
    }
  }

  public static XML filterPersonsRiskanalysis(
      GadgetLogger log,
      String surname,
      String givenname,
      String responsiblefor,
      String riskscore,
      String dataarea,
      String vulnerability,
      String type,
      String status,
      int pagesize,
      int page,
      String sortfield,
      String sorttype,
      String sortdirection) {
    log.debug("filterPersonsRiskanalysis...[Datahelper]...running");

    /* Riskscore thresholds for persons */
    String maxRiskscorePersons = Double.toString(3.993000000000001);
    String thresholdWarningPerson = Double.toString(1.3310000000000004);
    String thresholdErrorPerson = Double.toString(2.662000000000001);

    /* Determine the sort field */
    String sortstring = "ORDER BY ";
    if (sortfield != null && sortfield.equals("surname")) {
      sortstring += "surnamelow " + sortdirection;
    } else if (sortfield != null && sortfield.equals("givenname")) {
      sortstring += "givennamelow " + sortdirection;
    } else if (sortfield != null && sortfield.equals("responsibility")) {
      sortstring += "dataarearesponsiblecount " + sortdirection;
    } else if (sortfield != null && sortfield.equals("riskscore")) {
      sortstring += "CASE WHEN riskscore IS NULL THEN 0 ELSE toFloat(riskscore) END " + sortdirection;
    } else if (sortfield != null && sortfield.equals("vulnerability")) {
      sortstring += "vulnerabilitycount " + sortdirection;
    } else {
      sortstring += sortfield + " " + sortdirection;
    }

    try {
      QueryParameters queryParameters = new QueryParameters();

      String statementfilter = "MATCH(p:Person)\r\n";

      /* Statement filters */
      if (!surname.equals("")
              || !givenname.equals("")
              || !type.equals("")
              || !status.equals("")
              || !riskscore.equals("")
              || !vulnerability.equals("")) {
        boolean first = true;
        if (!surname.equals("")) {
          // first filter, so it opens the WHERE clause
          first = false;
          statementfilter +=
              " WHERE p.surnamelow contains "
                  + queryParameters.addParameter("surname", surname, "p")
                  + "\r\n";
        }
        if (!givenname.equals("")) {
          if (first) {
            statementfilter += " WHERE ";
          } else {
            statementfilter += " AND ";
          }
          statementfilter +=
              "p.givennamelow contains "
                  + queryParameters.addParameter("givenname", givenname, "p")
                  + "\r\n";
          first = false;
        }
        if (!type.equals("")) {
          if (first) {
            statementfilter += " WHERE ";
          } else {
            statementfilter += " AND ";
          }
          statementfilter +=
              " p.type = " + queryParameters.addParameter("type", type, "p") + "\r\n";
          first = false;
        }
        if (!status.equals("")) {
          if (first) {
            statementfilter += " WHERE ";
          } else {
            statementfilter += " AND ";
          }
          if (status.equalsIgnoreCase("other")) {
            statementfilter +=
                    " ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' " +
                            "and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' ) ";
          } else {
            statementfilter +=
                    " p.status = "
                            + queryParameters.addParameter("status", status, "p") + " ";
          }

          first = false;
        }

        /* Apply the riskscore threshold filter */
        if (!riskscore.equals("")) {
          if (first) {
            statementfilter += " WHERE ";
          } else {
            statementfilter += " AND ";
          }
          if (riskscore.equals("no")) {
            statementfilter += " (p.riskscore IS NULL OR toFloat(p.riskscore) = 0)\r\n";
          } else if (riskscore.equals("normal")) {
            statementfilter += " (toFloat(p.riskscore) > 0 AND toFloat(p.riskscore) < " + thresholdWarningPerson + ")\r\n";
          } else if (riskscore.equals("increased")) {
            statementfilter +=
                    " (toFloat(p.riskscore) >= " + thresholdWarningPerson + " AND toFloat(p.riskscore) < " + thresholdErrorPerson + ")\r\n";
          } else if (riskscore.equals("high")) {
            statementfilter +=
                    " (toFloat(p.riskscore) >= " + thresholdErrorPerson + ")\r\n";
          }
          first = false;
        }

        /* Add the vulnerability check */
        if (!vulnerability.equals("")) {
          statementfilter +=
                  "MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability)<-[:OWNS_VULNERABILITY]-(vc:VulnerabilityConfiguration) "
                          + "\r\n"
                          + "WHERE vc.vulnerabilityconfigurationid = "
                          + queryParameters.addParameter("vulnerabilityconfigurationid", vulnerability, "vc");
          first = false;
        }
      }

      /* Filters value for responsibilities*/
      if (responsiblefor.equals("dataareas")) {
        statementfilter += "MATCH(p)-[:IS_DATAAREARESPONSIBLE]->(d:Dataarea) \r\n";
      }

      /* Filter for the relation to dataarea */
      if (dataarea != null && !dataarea.equals("")) {
        statementfilter +=
            "MATCH(p)-[:HAS_SECURITYPRINCIPAL]->(acc:Account)-[:HAS_PERMISSION]->(so:SecurityObject)-[:HAS_ACCESS]->(d:Dataarea) "
                + "\r\n"
                + "WHERE d.dataareaid = "
                + queryParameters.addParameter("dataareaid", dataarea, "d");
      }

      /* Aggregate responsibilities, data areas, criticalities, vulnerabilities and account riskscores */
      statementfilter +=
              "\t\tOPTIONAL MATCH(p)-[:IS_DATAAREARESPONSIBLE]->(d:Dataarea) " + "\r\n"
      + "\t\twith p, count(DISTINCT d) as dataarearesponsiblecount, collect(DISTINCT d) as dataarearesponsibledataareas " + "\r\n"
      + "\t\tWITH p, dataarearesponsiblecount, reduce(maxrank = 0, da IN dataarearesponsibledataareas | " + "\r\n"
      + "\t\t  CASE " + "\r\n"
      + "\t\t    WHEN da.criticalityconfidentiality = 'high' OR da.criticalityintegrity = 'high' OR da.criticalityavailability = 'high' THEN CASE WHEN maxrank < 3 THEN 3 ELSE maxrank END " + "\r\n"
      + "\t\t    WHEN da.criticalityconfidentiality = 'medium' OR da.criticalityintegrity = 'medium' OR da.criticalityavailability = 'medium' THEN CASE WHEN maxrank < 2 THEN 2 ELSE maxrank END " + "\r\n"
      + "\t\t    WHEN da.criticalityconfidentiality = 'low' OR da.criticalityintegrity = 'low' OR da.criticalityavailability = 'low' THEN CASE WHEN maxrank < 1 THEN 1 ELSE maxrank END " + "\r\n"
      + "\t\t    ELSE maxrank " + "\r\n"
      + "\t\t  END " + "\r\n"
      + "\t\t) AS dataarearesponsiblecriticalityrank " + "\r\n"
      + "\t\tWITH p, dataarearesponsiblecount, CASE dataarearesponsiblecriticalityrank WHEN 3 THEN 'high' WHEN 2 THEN 'medium' WHEN 1 THEN 'low' ELSE '' END AS dataarearesponsiblecriticality " + "\r\n"
      + "\t\tOPTIONAL MATCH(p)-[:HAS_SECURITYPRINCIPAL]->(acc:Account)-[:HAS_PERMISSION]->(so:SecurityObject)-[:HAS_ACCESS]->(d:Dataarea) " + "\r\n"
      + "\t\twith p, dataarearesponsiblecount, dataarearesponsiblecriticality, count(DISTINCT d) as dataareacount, collect(DISTINCT d) as dataareadataareas " + "\r\n"
      + "\t\tWITH p, dataarearesponsiblecount, dataarearesponsiblecriticality, dataareacount, reduce(maxrank = 0, da IN dataareadataareas | " + "\r\n"
      + "\t\t  CASE " + "\r\n"
      + "\t\t    WHEN da.criticalityconfidentiality = 'high' OR da.criticalityintegrity = 'high' OR da.criticalityavailability = 'high' THEN CASE WHEN maxrank < 3 THEN 3 ELSE maxrank END " + "\r\n"
      + "\t\t    WHEN da.criticalityconfidentiality = 'medium' OR da.criticalityintegrity = 'medium' OR da.criticalityavailability = 'medium' THEN CASE WHEN maxrank < 2 THEN 2 ELSE maxrank END " + "\r\n"
      + "\t\t    WHEN da.criticalityconfidentiality = 'low' OR da.criticalityintegrity = 'low' OR da.criticalityavailability = 'low' THEN CASE WHEN maxrank < 1 THEN 1 ELSE maxrank END " + "\r\n"
      + "\t\t    ELSE maxrank " + "\r\n"
      + "\t\t  END " + "\r\n"
      + "\t\t) AS dataareacriticalityrank " + "\r\n"
      + "\t\tWITH p, dataarearesponsiblecount, dataarearesponsiblecriticality, dataareacount, CASE dataareacriticalityrank WHEN 3 THEN 'high' WHEN 2 THEN 'medium' WHEN 1 THEN 'low' ELSE '' END AS dataareacriticality " + "\r\n"
      + "\t\tOPTIONAL MATCH(p)-[:HAS_VULNERABILITY]->(v:Vulnerability) " + "\r\n"
      + "\t\twith p, dataarearesponsiblecount, dataarearesponsiblecriticality, dataareacount, dataareacriticality, count(DISTINCT v) as vulnerabilitycount " + "\r\n"
      + "\t\tOPTIONAL MATCH(p)-[:HAS_SECURITYPRINCIPAL]->(acc:Account) " + "\r\n"
      + "\t\twith p, dataarearesponsiblecount, dataarearesponsiblecriticality, dataareacount, dataareacriticality, vulnerabilitycount, max(acc.riskscore) as acc_maxriskscore " + "\r\n";
      statementfilter += "RETURN "
              + "p.surname as surname, p.surnamelow as surnamelow, "
              + "p.givenname as givenname, p.givennamelow as givennamelow, "
              + "p.uniqueid as uniqueid, "
              + "p.globaluniqueid as globaluniqueid, "
              + "p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, "
              + "p.type as type, p.riskscore as riskscore, p.vulnerability as vulnerability, "
              + "coalesce(acc_maxriskscore, 0) AS acc_maxriskscore, "
              + "dataarearesponsiblecount, dataarearesponsiblecriticality, "
              + "dataareacount, dataareacriticality, vulnerabilitycount "
              + sortstring;
      log.debug("filterPersonsRiskanalysis...[statement]: " + statementfilter);
      if (page == 0) {
        XML xml =
                Governance.dacconnection
                        .dacsystemdb()
                        .db()
                        .getXML(
                                statementfilter, "persons", "person", queryParameters.getQueryParameters());
        xml.appendNode("maxRiskscorePersons", maxRiskscorePersons);
        xml.appendNode("thresholdWarningPerson", thresholdWarningPerson);
        xml.appendNode("thresholdErrorPerson", thresholdErrorPerson);
        return xml;
      } else {
        /* Paging specifics */
        Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
        try {
          XML xmlPage =
                  paging.getXML(
                          queryParameters.replacePlaceholderParameter(statementfilter),
                          "persons",
                          "person",
                          pagesize,
                          page);
          xmlPage.appendNode("maxRiskscorePersons", maxRiskscorePersons);
          xmlPage.appendNode("thresholdWarningPerson", thresholdWarningPerson);
          xmlPage.appendNode("thresholdErrorPerson", thresholdErrorPerson);
          return xmlPage;
        } catch (GraphException e) {
          e.printStackTrace();
          return null;
        }
      }

    } catch (GraphException e) {
      e.printStackTrace();
      log.error("filterPersonsRiskanalysis...[ERROR]: " + e);
      return null;
    }
  }
}

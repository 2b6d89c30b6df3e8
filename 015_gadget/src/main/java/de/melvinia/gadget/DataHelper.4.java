package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.Paging;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

public class DataHelper {

  public static XML filterCertificationConfigurations(GadgetLogger log, String name, String description, String type, String responsible, String start, String runtime, String validto, String certifications, String status, String sortfield, String sortdirection, int pagesize, int page) {
    log.debug("filterCertificationConfigurations...[Datahelper]" + "..." + "running");
    log.debug("name certification " + name);
    

    String sortstring = "";
    // sort direction and field are put into the statement as text, so only known forms are let through
    sortdirection = "desc".equalsIgnoreCase(sortdirection) ? "DESC" : "ASC";
    
    if(sortfield != null && sortfield.equals("standard")) {
      // The standard order puts running configurations first, then open ones, then the rest;
      // running ones are ordered by their computed timeperioddate and the others by startdate, and
      // the two CASE keys yield null for rows outside their group.
      sortstring = "CASE status \r\n" +
      "  WHEN 'running' THEN 0 \r\n" +
      "  WHEN 'open' THEN 1 \r\n" +
      "  ELSE 2 \r\n" +
      "END ASC, \r\n" +
      "CASE WHEN status = 'running' THEN timeperioddate ELSE null END ASC, \r\n" +
      "CASE WHEN status <> 'running' THEN startdate ELSE null END ASC \r\n";
    }
    else if(sortfield != null && sortfield.equals("name")) {
      // Only the sort cases with a fixed expression are built here; any other field falls to the
      // last branch, which strips every character but letters, digits and underscore before the
      // name goes into ORDER BY.
      sortstring = "toLower(name) " + sortdirection;
      
    }
    else if(sortfield != null && sortfield.equals("responsible")) {
      sortstring = "responsiblesurname " + sortdirection + ", responsiblegivenname " + sortdirection;
      
    }
    else if(sortfield != null && sortfield.equals("unopenrequestpercentage")) {
      sortstring = "toFloat(unopenrequestpercentage) " + sortdirection;
      
    }
    else if(sortfield != null && sortfield.equals("description")) {
      sortstring = "toLower(description) " + sortdirection;
      
    }
    else {
      // A null sortfield becomes the text "null" followed by the direction, so the statement ends
      // with ORDER BY null ASC; an unknown but clean name such as "type" sorts on that returned
      // column.
      sortstring = (sortfield == null ? null : sortfield.replaceAll("[^A-Za-z0-9_]", "")) + " " + sortdirection;
    }

    
    try {
      QueryParameters queryParameters = new QueryParameters();
      String statementfilter = "match(c:Certification) \r\n";

      // The WHERE clause is only started when at least one of these filters is set; every
      // parameter is compared with equals, so a null filter value throws here instead of meaning
      // "not set". Responsible and certifications are handled after this block because they belong
      // to later clauses.
      if (!name.equals("") || !description.equals("") || !type.equals("") || !status.equals("") || !start.equals("") || !runtime.equals("") || !validto.equals("")) {
        // first tells each following filter whether to open the WHERE or to join with AND, so the
        // clauses may be added in any order as long as each one sets first to false.
        boolean first = true;
        if (!name.equals("")) {
          first = false;
          statementfilter = statementfilter + " WHERE c.name contains " + queryParameters.addParameter("name", name, "c") + "\r\n";
        }
        if (!description.equals("")) {
          if(first) {
            statementfilter = statementfilter + " WHERE ";
          }
          else {
            statementfilter = statementfilter + " AND ";
          }
          statementfilter = statementfilter + "c.description contains " + queryParameters.addParameter("description", description, "c") + "\r\n";
          first = false;
        }
        if (!type.equals("")) {
          if(first) {
            statementfilter = statementfilter + " WHERE ";
          }
          else {
            statementfilter = statementfilter + " AND ";
          }
          statementfilter = statementfilter + " c.type = " + queryParameters.addParameter("type", type, "c") + "\r\n";
          first = false;
        }
        if (!status.equals("")) {
          if(first) {
            statementfilter = statementfilter + " WHERE ";
          }
          else {
            statementfilter = statementfilter + " AND ";
          }
          statementfilter = statementfilter + " c.status = " + queryParameters.addParameter("status", status, "c") + "\r\n";
          first = false;
        }
        if (!start.equals("")) {
          if(first) {
            statementfilter = statementfilter + " WHERE ";
          }
          else {
            statementfilter = statementfilter + " AND ";
          }
          // duration.inDays(today, startdate) is positive when the start lies ahead, so "started"
          // means zero or fewer days left and "1week" means one to seven days ahead; a start seven
          // days from now counts as 1week, eight days as 2weeks.
          statementfilter = statementfilter + " duration.inDays(date(), date(c.startdate)).days ";
          // An unknown start value leaves the duration expression without a comparison, which
          // produces a broken statement that ends in the catch below.
          if (start.equalsIgnoreCase("started")) {
            statementfilter = statementfilter + " <= 0 \r\n";
          }
          else if (start.equalsIgnoreCase("1week")) {
            statementfilter = statementfilter + " > 0 and duration.inDays(date(), date(c.startdate)).days <= 7 \r\n";
          }
          else if (start.equalsIgnoreCase("2weeks")) {
            statementfilter = statementfilter + " > 0 and duration.inDays(date(), date(c.startdate)).days <= 14 \r\n";
          }
          else if (start.equalsIgnoreCase("4weeks")) {
            statementfilter = statementfilter + " > 0 and duration.inDays(date(), date(c.startdate)).days <= 28 \r\n";
          }
          else if (start.equalsIgnoreCase("over4weeks")) {
            statementfilter = statementfilter + " > 28 \r\n";
          }
          first = false;
        }
        if(!runtime.equals("")) {
          if(first) {
            statementfilter = statementfilter + " WHERE ";
          }
          else {
            statementfilter = statementfilter + " AND ";
          }
          // The runtime filter always restricts to running configurations, because only those have
          // a time period that is counted down.
          statementfilter = statementfilter + " c.status = 'running' AND ";
          statementfilter = statementfilter + " duration.inDays(date(), date(c.timeperioddate)).days ";
          if (runtime.equalsIgnoreCase("finished")) {
            statementfilter = statementfilter + " <= 0 \r\n";
          }
          else if (runtime.equalsIgnoreCase("1week")) {
            statementfilter = statementfilter + " > 0 and duration.inDays(date(), date(c.timeperioddate)).days <= 7 \r\n";
          }
          else if (runtime.equalsIgnoreCase("2weeks")) {
            statementfilter = statementfilter + " > 0 and duration.inDays(date(), date(c.timeperioddate)).days <= 14 \r\n";
          }
          else if (runtime.equalsIgnoreCase("4weeks")) {
            statementfilter = statementfilter + " > 0 and duration.inDays(date(), date(c.timeperioddate)).days <= 28 \r\n";
          }
          else if (runtime.equalsIgnoreCase("over4weeks")) {
            statementfilter = statementfilter + " > 28 \r\n";
          }
          first = false;
        }
        if(!validto.equals("")) {
          if(first) {
            statementfilter = statementfilter + " WHERE ";
          }
          else {
            statementfilter = statementfilter + " AND ";
          }
          // Validity filters other than "finished" also require status running; "finished" matches
          // any status whose validity date is today or past.
          statementfilter = statementfilter + " duration.inDays(date(), date(c.validitydate)).days ";
          if (validto.equalsIgnoreCase("finished")) {
            statementfilter = statementfilter + " <= 0 \r\n";
          }
          else if (validto.equalsIgnoreCase("1week")) {
            statementfilter = statementfilter + " > 0 and duration.inDays(date(), date(c.validitydate)).days <= 7 ";
            statementfilter = statementfilter + " AND c.status = 'running' \r\n";
          }
          else if (validto.equalsIgnoreCase("4weeks")) {
            statementfilter = statementfilter + " > 0 and duration.inDays(date(), date(c.validitydate)).days <= 28 ";
            statementfilter = statementfilter + " AND c.status = 'running' \r\n";
          }
          else if (validto.equalsIgnoreCase("6month")) {
            // 6month is taken as 183 days and 1year as 365 days, counted from today.
            statementfilter = statementfilter + " > 0 and duration.inDays(date(), date(c.validitydate)).days <= 183 ";
            statementfilter = statementfilter + " AND c.status = 'running' \r\n";
          }
          else if (validto.equalsIgnoreCase("1year")) {
            statementfilter = statementfilter + " > 0 and duration.inDays(date(), date(c.validitydate)).days <= 365 ";
            statementfilter = statementfilter + " AND c.status = 'running' \r\n";
          }
          else if (validto.equalsIgnoreCase("over1year")) {
            statementfilter = statementfilter + " > 365";
            statementfilter = statementfilter + " AND c.status = 'running' \r\n";
          }
          first = false;
        }
      }

      // With a responsible given the match is mandatory, so configurations without that person
      // drop out; without one an optional match keeps configurations that have no responsible,
      // whose name columns are then null.
      if (!responsible.equals("")) {
        statementfilter = statementfilter + "MATCH(c)<-[:IS_CERTIFICATIONRESPONSIBLE]-(p:Person{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", responsible, "p") + "}) \r\n";
      }
      else {
        statementfilter = statementfilter + "OPTIONAL MATCH(c)<-[:IS_CERTIFICATIONRESPONSIBLE]-(p:Person)\r\n";
      }
      // The first count covers all requests and the second only certified or declined ones; they
      // are split by WITH so that the filter on cruo.status does not reduce the total.
      statementfilter = statementfilter +
          "OPTIONAL MATCH (c)-[r:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)\r\n" +
          "with c, p, count(cr) as totalrequestcount\r\n" +
          "OPTIONAL MATCH (c)-[re:OWNS_CERTIFICATIONREQUEST]->(cruo:CertificationRequest) where cruo.status IN ['certified', 'declined']\r\n" +
          "with c,p, totalrequestcount, count(cruo) as unopenrequestcount \r\n";
      if (!certifications.equals("")) {
        // The ratio is unopenrequestcount divided by totalrequestcount times 100, for example 3 of
        // 12 requests gives 25. With no requests at all the float division yields NaN, and no
        // comparison here is true for NaN, so such configurations drop out of every certifications
        // filter.
        statementfilter = statementfilter + " where toFloat(unopenrequestcount)/toFloat(totalrequestcount)*100 ";
        if (certifications.equalsIgnoreCase("nothing")) {
          statementfilter = statementfilter + " = 0 \r\n";
        }
        else if (certifications.equalsIgnoreCase("full")) {
          statementfilter = statementfilter + " >= 100 \r\n";
        }
        else if (certifications.equalsIgnoreCase("notfull")) {
          statementfilter = statementfilter + " < 100 \r\n";
        }
        else if (certifications.equalsIgnoreCase("less10")) {
          statementfilter = statementfilter + " < 10 \r\n";
        }
        else if (certifications.equalsIgnoreCase("less20")) {
          statementfilter = statementfilter + " < 20 \r\n";
        }
        else if (certifications.equalsIgnoreCase("less50")) {
          statementfilter = statementfilter + " < 50 \r\n";
        }
        else if (certifications.equalsIgnoreCase("over50")) {
          statementfilter = statementfilter + " > 50 \r\n";
        }   
      }    
      
      // The computed timeperioddate is the earliest of: the request period date for open or reset
      // requests, falling back to the configuration period date, and the validity date for
      // certified or declined requests; this replaces c.timeperioddate in the result and in the
      // standard sort.
      statementfilter = statementfilter +
        "OPTIONAL MATCH (cr2:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c)\r\n" +
        "WITH c, p, totalrequestcount, unopenrequestcount,\r\n" +
        "  \t  MIN(CASE \r\n" +
        "         WHEN cr2.status IN ['open', 'reset'] AND cr2.timeperioddate IS NOT NULL THEN cr2.timeperioddate\r\n" +
        "         WHEN cr2.status IN ['open', 'reset'] AND c.timeperioddate IS NOT NULL THEN c.timeperioddate\r\n" +
        "         WHEN cr2.status IN ['certified', 'declined'] AND cr2.validitydate IS NOT NULL THEN cr2.validitydate\r\n" +
        "         ELSE NULL \r\n" +
        "     END) AS timeperioddate \r\n" +
        "RETURN \r\n" +
        "c.certificationid as certificationid, \r\n" +
        "c.description as description, \r\n" +
        "c.type as type, \r\n" +
        "c.kind as kind, \r\n" +
        "c.name as name, \r\n" +
        "c.repeat as repeat, \r\n" +
        "c.thresholdwarning as thresholdwarning, \r\n" +
        "c.thresholdcritical as thresholdcritical, \r\n" +
        "c.firstcertifier as firstcertifier, \r\n" +
        "c.secondcertifier as secondcertifier, \r\n" +
        "c.startdate as startdate,\r\n" +
        "duration.inDays(date(), date(c.startdate)).days as startdateduration, \r\n" +
        "c.status as status, \r\n" +
        "c.firstcertificationperiod as firstcertificationperiod,\r\n" +
        "c.timeperiod as timeperiod,\r\n" +
        "timeperioddate, \r\n" +
        "duration.inDays(date(), date(timeperioddate)).days as timeperioddateduration,\r\n" +
        "c.validity as validity,\r\n" +
        "c.validitydate as validitydate,\r\n" +
        "duration.inDays(date(), date(c.validitydate)).days as validitydateduration,\r\n" +
        "p.surname as responsiblesurname,\r\n" +
        "p.givenname as responsiblegivenname,\r\n" +
        "unopenrequestcount, \r\n" +
        "totalrequestcount,\r\n" +
        "apoc.number.format(toFloat(unopenrequestcount)/toFloat(totalrequestcount)*100,'.##') as unopenrequestpercentage\r\n" +
        "ORDER BY " + sortstring;

        log.debug("filterCertificationConfigurations" + "..." + "[statement]" + ": " + statementfilter);

        // Page 0 means no paging: all rows are loaded in one call with bound parameters.
        if(page == 0) {
          XML certificationconfigurations = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "certifications", "certification", queryParameters.getQueryParameters());
          return certificationconfigurations;
        }
        else {
          Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
          try {
            // Paging gets the statement with placeholders replaced by their values rather than a
            // parameter map; if that fails the full, unpaged result is returned as a fallback.
            XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "certifications", "certification", pagesize, page);
            return xmlPage;
          }
          catch (GraphException al) {
            al.printStackTrace();
            XML certificationconfigurations = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "certifications", "certification", queryParameters.getQueryParameters());
          return certificationconfigurations;
          }
        }
        
    }
    catch (GraphException e) {
      e.printStackTrace();
      log.error("filterCertificationConfigurations" + "..." + "[ERROR]" + ": " + e);
      // Any graph error yields null, so callers must check for null rather than an empty result.
      return null;
    }
  }
 
  public static XML getCertificationConfiguration(GadgetLogger log, String certificationid) {
    log.debug("getCertificationConfiguration...[Datahelper]" + "..." + "running");
    
    try {
      QueryParameters queryParameters = new QueryParameters();
      // The configuration is looked up by its certificationid; the node paths read below assume
      // this returns one certification element.
      String statementfilter = "match(c:Certification{certificationid: " + queryParameters.addParameter("certificationid", certificationid, "c") + "}) \r\n" +
          "OPTIONAL MATCH(c)<-[:IS_CERTIFICATIONRESPONSIBLE]-(p:Person)\r\n" +
          "OPTIONAL MATCH (c)-[r:OWNS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)\r\n" +
          "with c, p, count(cr) as totalrequestcount\r\n" +
          "OPTIONAL MATCH (c)-[re:OWNS_CERTIFICATIONREQUEST]->(cruo:CertificationRequest) where cruo.status IN ['certified', 'declined']\r\n" +
          "with c,p, totalrequestcount, count(cruo) as unopenrequestcount \r\n" +
          "return \r\n" +
          "c.certificationid as certificationid, \r\n" +
          "c.filter as filter, \r\n" +
          "replace(replace(replace(replace(replace(c.filter, \"'\", \"\\\\'\"), \"\\n\", \"\\\\n\"), \"\\r\", \"\\\\r\"), \"\\f\", \"\\\\f\"), \"\\t\", \"\\\\t\") as filter_escaped, c.filter1 as filter1, \r\n" +
          "replace(replace(replace(replace(replace(c.filter1, \"'\", \"\\\\'\"), \"\\n\", \"\\\\n\"), \"\\r\", \"\\\\r\"), \"\\f\", \"\\\\f\"), \"\\t\", \"\\\\t\") as filter1_escaped, c.filter2 as filter2, \r\n" +
          "replace(replace(replace(replace(replace(c.filter2, \"'\", \"\\\\'\"), \"\\n\", \"\\\\n\"), \"\\r\", \"\\\\r\"), \"\\f\", \"\\\\f\"), \"\\t\", \"\\\\t\") as filter2_escaped, c.firstcertifier as firstcertifier, \r\n" +
          "c.secondcertifier as secondcertifier, \r\n" +
          "c.firstcertifieruniqueid as firstcertifierUniqueid, \r\n" +
          "c.secondcertifieruniqueid as secondcertifierUniqueid, \r\n" +
          "c.rolemodelid as rolemodelid, \r\n" +
          "c.taskpresentationtype as taskpresentationtype, \r\n" +
          "c.kind as kind, \r\n" +
          "c.description as description, \r\n" +
          "c.type as type, \r\n" +
          "c.name as name, \r\n" +
          "c.startdate as startdate,\r\n" +
          "duration.inDays(date(), date(c.startdate)).days as startdateduration, \r\n" +
          "c.status as status, \r\n" +
          "c.firstcertificationperiod as firstcertificationperiod,\r\n" +
          "c.timeperiod as timeperiod,\r\n" +
          "c.timeperioddate as timeperioddate, \r\n" +
          "duration.inDays(date(), date(c.timeperioddate)).days as timeperioddateduration,\r\n" +
          "c.validity as validity,\r\n" +
          "c.validitydate as validitydate,\r\n" +
          "duration.inDays(date(), date(c.validitydate)).days as validitydateduration,\r\n" +
          "c.thresholdwarning as thresholdwarning,\r\n" +
          "c.thresholdcritical as thresholdcritical,\r\n" +
          "p.surname as responsiblesurname,\r\n" +
          "p.givenname as responsiblegivenname,\r\n" +
          "p.uniqueid as responsibleuniqueid,\r\n" +
          "p.globaluniqueid as responsibleglobaluniqueid,\r\n" +
          "unopenrequestcount, \r\n" +
          "totalrequestcount,\r\n" +
          "apoc.number.format(toFloat(unopenrequestcount)/toFloat(totalrequestcount)*100,'.##') as upopenrequestpercentage,\r\n" +
          "c.repeat as repeat,\r\n" +
          "c.certifiertype as certifiertype,\r\n" +
        "c.notetext as notetext,\r\n" +
        "c.notelink as notelink,\r\n" +
          "c.mailonstart as mailonstart,\r\n" +
          "c.recipientsonstart as recipientsonstart," +
          "head([x IN coalesce(c.recipientsonstart, []) WHERE NOT x IN ['certifier', 'responsible']]) AS recipientonstartuniqueid, \r\n" +
          "c.mailonfirstreminder as mailonfirstreminder,\r\n" +
          "c.recipientsonfirstreminder as recipientsonfirstreminder," +
          "head([x IN coalesce(c.recipientsonfirstreminder, []) WHERE NOT x IN ['certifier', 'responsible']]) AS recipientonfirstreminderuniqueid, \r\n" +
          "c.mailonsecondreminder as mailonsecondreminder,\r\n" +
          "c.recipientsonsecondreminder as recipientsonsecondreminder," +
          "head([x IN coalesce(c.recipientsonsecondreminder, []) WHERE NOT x IN ['certifier', 'responsible']]) AS recipientonsecondreminderuniqueid, \r\n" +
          "c.mailonoverdue as mailonoverdue,\r\n" +
          "c.recipientsonoverdue as recipientsonoverdue," +
          "head([x IN coalesce(c.recipientsonoverdue, []) WHERE NOT x IN ['certifier', 'responsible']]) AS recipientonoverdueuniqueid";

      log.debug("getCertificationConfiguration" + "..." + "[statement]" + ": " + statementfilter);
      XML certificationconfigurations = Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "certifications", "certification", queryParameters.getQueryParameters());
      
      // These lookups call getText on the found node directly, so an id with no matching
      // configuration, or a returned column missing from the XML, is not guarded against here.
      String firstcertifierUniqueid = certificationconfigurations.findNode("//firstcertifierUniqueid").getText();
      String secondcertifierUniqueid = certificationconfigurations.findNode("//secondcertifierUniqueid").getText();
      String recipientonstartuniqueid = certificationconfigurations.findNode("//recipientonstartuniqueid").getText();
      String recipientonfirstreminderuniqueid = certificationconfigurations.findNode("//recipientonfirstreminderuniqueid").getText();
      String recipientonsecondreminderuniqueid = certificationconfigurations.findNode("//recipientonsecondreminderuniqueid").getText();
      String recipientonoverdueuniqueid = certificationconfigurations.findNode("//recipientonoverdueuniqueid").getText();
      
      
      // Names are resolved one person at a time and appended under the certification element;
      // blank ids are skipped, so the name element is present only when an id is set.
      if(!firstcertifierUniqueid.isBlank()) {
        // All lookups share one QueryParameters, so every added parameter name has to be distinct,
        // which is why each uses its own key.
        String statementFirstCertifier = "MATCH (p:Person{globaluniqueid:" + queryParameters.addParameter("firstcertifierUniqueid", firstcertifierUniqueid, "p") + "}) RETURN p.surname + ', ' + p.givenname as fullname";
        String firstCertifierName = Governance.dacconnection.dacsystemdb().db().getString(statementFirstCertifier, queryParameters.getQueryParameters(), "fullname");
        certificationconfigurations.findNode("//certifications/certification").appendNode("firstcertifiername", firstCertifierName); 
      }

      if(!secondcertifierUniqueid.isBlank()) {
        String statementSecondCertifier = "MATCH (p:Person{globaluniqueid:" + queryParameters.addParameter("secondcertifierUniqueid", secondcertifierUniqueid, "p") + "}) RETURN p.surname + ', ' + p.givenname as fullname";
        String secondCertifierName = Governance.dacconnection.dacsystemdb().db().getString(statementSecondCertifier, queryParameters.getQueryParameters(), "fullname");
        certificationconfigurations.findNode("//certifications/certification").appendNode("secondcertifiername", secondCertifierName); 
      }

      if(!recipientonstartuniqueid.isBlank()) {
        String statementRecipientsonstart = "MATCH (p:Person{globaluniqueid:" + queryParameters.addParameter("recipientonstartuniqueid", recipientonstartuniqueid, "p") + "}) RETURN p.surname + ', ' + p.givenname as fullname";
        String recipientsonstartName = Governance.dacconnection.dacsystemdb().db().getString(statementRecipientsonstart, queryParameters.getQueryParameters(), "fullname");
        certificationconfigurations.findNode("//certifications/certification").appendNode("recipientsonstartname", recipientsonstartName); 
      }
      
      if(!recipientonfirstreminderuniqueid.isBlank()) {
        String statementRecipientsonfirstreminder = "MATCH (p:Person{globaluniqueid:" + queryParameters.addParameter("recipientonfirstreminderuniqueid", recipientonfirstreminderuniqueid, "p") + "}) RETURN p.surname + ', ' + p.givenname as fullname";
        String recipientsonfirstreminderName = Governance.dacconnection.dacsystemdb().db().getString(statementRecipientsonfirstreminder, queryParameters.getQueryParameters(), "fullname");
        certificationconfigurations.findNode("//certifications/certification").appendNode("recipientsonfirstremindername", recipientsonfirstreminderName); 
      }

      if(!recipientonsecondreminderuniqueid.isBlank()) {
        String statementRecipientsonsecondreminder = "MATCH (p:Person{globaluniqueid:" + queryParameters.addParameter("recipientonsecondreminderuniqueid", recipientonsecondreminderuniqueid, "p") + "}) RETURN p.surname + ', ' + p.givenname as fullname";
        String recipientsonsecondreminderName = Governance.dacconnection.dacsystemdb().db().getString(statementRecipientsonsecondreminder, queryParameters.getQueryParameters(), "fullname");
        certificationconfigurations.findNode("//certifications/certification").appendNode("recipientsonsecondremindername", recipientsonsecondreminderName); 
      }

      if(!recipientonoverdueuniqueid.isBlank()) {
        String statementRecipientsonoverdue = "MATCH (p:Person{globaluniqueid:" + queryParameters.addParameter("recipientonoverdueuniqueid", recipientonoverdueuniqueid, "p") + "}) RETURN p.surname + ', ' + p.givenname as fullname";
        String recipientsonoverdueName = Governance.dacconnection.dacsystemdb().db().getString(statementRecipientsonoverdue, queryParameters.getQueryParameters(), "fullname");
        certificationconfigurations.findNode("//certifications/certification").appendNode("recipientsonoverduename", recipientsonoverdueName); 
      }
      
      
      return certificationconfigurations;
    }
  catch (GraphException e) {
    e.printStackTrace();
    log.error("getCertificationConfiguration" + "..." + "[ERROR]" + ": " + e);
    return null;
  }    
  }
}

package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.Paging;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import java.util.Arrays;
import java.util.List;

public class DataHelper {

    /**
     * Return-column aliases that a caller may pass as sortfield and that are copied verbatim into
     * ORDER BY. A sortfield not listed here and not handled by a special case below falls back to
     * surnamelow.
     */
    private static final List<String> PERSON_SORT_COLUMNS = Arrays.asList(
            "surname", "surnamelow", "givenname", "givennamelow", "uniqueid", "globaluniqueid", "status", "statusreason", "statusadditional", "type",
            "rspersonscf", "rspermissionscf", "rsrolescf", "rsrolesassignmentcf", "rsaccountscf", "rsexcessiverightscf",
            "unopencertifications", "certifications", "certificationrequests_unopenpercentage",
            "tocertificationrequests", "tocertificationrequests_unopen", "tocertificationrequests_unopenpercentage",
            "opencertification_nextduedate", "opencertification_nextduedateduration", "opencertification_criticality",
            "tocertify_nextduedate", "tocertify_nextduedateduration", "tocertify_criticality");

    /**
     * Returns the trimmed direction only when it is one of the four accepted keywords, in any
     * case. Anything else, including null, becomes an empty string, so the ORDER BY falls back to
     * the database's default ascending order. This keeps free text out of the ORDER BY, which is
     * built by string concatenation.
     */
    private static String normalizeSortDirection(String sortdirection) {
        if (sortdirection != null) {
            String direction = sortdirection.trim();
            if (direction.equalsIgnoreCase("asc") || direction.equalsIgnoreCase("desc")
                    || direction.equalsIgnoreCase("ascending") || direction.equalsIgnoreCase("descending")) {
                return direction;
            }
        }
        return "";
    }

    public static XML filterPersonsForGovernanceView(GadgetLogger log,
                                                     String surname, String givenname, String responsiblefor, String certificationid, String opencertificationrequests, String tocertifyrequests, String duedate, String tocertifyduedate, String type, String status,
                                                     String sortfield, String sortdirection, int pagesize, int page) {
        log.debug("filterPersonsForGovernanceView...[Datahelper]...running");

        sortdirection = normalizeSortDirection(sortdirection);

        String sortstring = "";
        // Name sorts use the lower-case copies (surnamelow, givennamelow), so ordering ignores
        // case.
        if (sortfield != null && (sortfield.equals("surname") || sortfield.equals("givenname"))) {
            sortstring = sortfield + "low " + sortdirection;
        } else if (sortfield != null && sortfield.equals("responsibility")) {
            // Sorts by the total number of certifications a person is responsible for across the
            // six types. For example, counts 2, 0, 1, 0, 3, 0 sort as 6.
            sortstring = "(toInteger(rspersonscf) + toInteger(rspermissionscf) + toInteger(rsrolescf) + toInteger(rsrolesassignmentcf) + toInteger(rsaccountscf) + toInteger(rsexcessiverightscf)) " + sortdirection;
        } else if (sortfield != null && sortfield.equals("opencertifications")) {
            // The percentage is formatted as text. When a person has no requests, 0/0 yields
            // 'NaN', and this CASE key pushes those rows after the real numbers before the numeric
            // sort applies.
            sortstring = "CASE certificationrequests_unopenpercentage\r\n" +
                    "\tWHEN 'NaN' THEN 1\r\n" +
                    "\tELSE 0\r\n" +
                    "END, toFloat(certificationrequests_unopenpercentage) " + sortdirection;
        } else if (sortfield != null && sortfield.equals("opencertification_nextduedate")) {
            //- the null indication is putted in a separate in order and listed after the real duedates
            sortstring = "CASE \r\n" +
                    "\tWHEN opencertification_nextduedate IS NULL THEN 1\r\n" +
                    "\tELSE 0\r\n" +
                    "END, opencertification_nextduedate " + sortdirection;
        } else if (sortfield != null && sortfield.equals("tocertifyrequests")) {
            // Same handling as the open-certifications sort, applied to requests where the person
            // is certifier.
            sortstring = "CASE tocertificationrequests_unopenpercentage\r\n" +
                    "\tWHEN 'NaN' THEN 1\r\n" +
                    "\tELSE 0\r\n" +
                    "END, toFloat(tocertificationrequests_unopenpercentage) " + sortdirection;
        } else if (sortfield != null && sortfield.equals("tocertify_nextduedate")) {
            //- the null indication is putted in a separate in order and listed after the real duedates
            sortstring = "CASE \r\n" +
                    "\tWHEN tocertify_nextduedate IS NULL THEN 1\r\n" +
                    "\tELSE 0\r\n" +
                    "END, tocertify_nextduedate " + sortdirection;
        } else if (sortfield != null && PERSON_SORT_COLUMNS.contains(sortfield)) {
            sortstring = sortfield + " " + sortdirection;
        } else {
            sortstring = "surnamelow " + sortdirection;
        }

        try {
            QueryParameters queryParameters = new QueryParameters();

            String statementfilter = "match(p:Person) \r\n";

            // surname, givenname, type and status must be non-null; an empty string means "no
            // filter". A null would throw, and that exception is not caught here. The first flag
            // decides whether the next condition opens with WHERE or continues with AND.
            if (!surname.equals("") || !givenname.equals("") || !type.equals("") || !status.equals("")) {
                boolean first = true;
                if (!surname.equals("")) {
                    first = false;
                    statementfilter += " WHERE p.surnamelow contains " + queryParameters.addParameter("surname", surname, "p") + "\r\n";
                }
                if (!givenname.equals("")) {
                    if (first)
                        statementfilter += " WHERE ";
                    else
                        statementfilter += " AND ";

                    statementfilter += "p.givennamelow contains " + queryParameters.addParameter("givenname", givenname, "p") + "\r\n";
                    first = false;
                }
                if (!type.equals("")) {
                    if (first)
                        statementfilter += " WHERE ";
                    else
                        statementfilter += " AND ";

                    statementfilter += " p.type = " + queryParameters.addParameter("type", type, "p") + "\r\n";
                    first = false;
                }
                if (!status.equals("")) {
                    if (first)
                        statementfilter += " WHERE ";
                    else
                        statementfilter += " AND ";

                    // "other" matches every status outside the six known values, so those values
                    // must stay in step with the status values used elsewhere.
                    if (status.equalsIgnoreCase("other")) {
                        statementfilter += " ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' ) ";
                    } else {
                        statementfilter += " p.status = " + queryParameters.addParameter("status", status, "p") + " ";
                    }

                    first = false;
                }
            }

            String where_certificationid = "";

            // - do the filtering on certificationid
            if (!certificationid.equals("")) {
                // A person qualifies if they are linked to the given certification in any of three
                // ways: as responsible, as owner of one of its requests, or as certifier of one of
                // its requests. Each OPTIONAL MATCH keeps persons without such a link, and the
                // summed DISTINCT counts then drop persons with no link at all.
                statementfilter += "OPTIONAL MATCH (p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c1:Certification)\r\n" +
                        "  WHERE c1.certificationid = " + queryParameters.addParameter("certificationid", certificationid, "c1") + "\r\n" +
                        "OPTIONAL MATCH (p)-[:HAS_CERTIFICATIONREQUEST]->(cr2:CertificationRequest)\r\n" +
                        "  <-[:OWNS_CERTIFICATIONREQUEST]-(c2:Certification)\r\n" +
                        "  WHERE c2.certificationid = " + queryParameters.addParameter("certificationid", certificationid, "c2") + "\r\n" +
                        "OPTIONAL MATCH (p)-[:IS_CERTIFIER]->(cr3:CertificationRequest)\r\n" +
                        "  <-[:OWNS_CERTIFICATIONREQUEST]-(c3:Certification)\r\n" +
                        "  WHERE c3.certificationid = " + queryParameters.addParameter("certificationid", certificationid, "c3") + "\r\n" +
                        "WITH p, \r\n" +
                        "     COUNT(DISTINCT c1) + COUNT(DISTINCT c2) + COUNT(DISTINCT c3) AS certrelated\r\n" +
                        "\r\n" +
                        "WHERE certrelated > 0\r\n";

                // Reused after every later match on c, so all counts and due dates are limited to
                // the chosen certification.
                where_certificationid = "WHERE c.certificationid = " + queryParameters.addParameter("certificationid", certificationid, "c") + "\r\n";
            }

            // - do the filtering on the amount of closed certificationrequests
            if (!opencertificationrequests.equals("")) {
                // A plain MATCH drops persons without any request. This keeps totalrequestcount
                // above zero for the division below.
                statementfilter += "MATCH (p)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest) with p, count(cr) as totalrequestcount \r\n";
                // Only requests with status 'certified' or 'declined' count as closed. OPTIONAL
                // MATCH keeps persons with none, so their count is 0.
                statementfilter += "OPTIONAL MATCH (p)-[:HAS_CERTIFICATIONREQUEST]->(cruo:CertificationRequest) where cruo.status IN ['certified', 'declined'] with p, totalrequestcount, count(cruo) as unopenrequestcount \r\n";

                // Keeps persons whose closed share is below the chosen threshold. For example, 3
                // closed out of 4 is 75, which passes under90percent but not under50percent.
                statementfilter += "MATCH (p) where toFloat(unopenrequestcount)/toFloat(totalrequestcount)*100 ";

                if (opencertificationrequests.equalsIgnoreCase("under90percent")) {
                    statementfilter += " < 90 \r\n";
                } else if (opencertificationrequests.equalsIgnoreCase("under50percent")) {
                    statementfilter += " < 50 \r\n";
                } else if (opencertificationrequests.equalsIgnoreCase("under30percent")) {
                    statementfilter += " < 30 \r\n";
                }
            }

            // - do the filtering on the amount of closed certificationrequests to certify
            if (!tocertifyrequests.equals("")) {
                // Same pattern as above, for requests the person has to certify. The plain MATCH
                // again ensures the divisor is non-zero.
                statementfilter += "MATCH (p)-[:IS_CERTIFIER]->(cr:CertificationRequest) with p, count(cr) as totalcertifiercount \r\n";
                statementfilter += "OPTIONAL MATCH (p)-[:IS_CERTIFIER]->(cruo:CertificationRequest) where cruo.status IN ['certified', 'declined'] with p, totalcertifiercount, count(cruo) as unopencertifiercount \r\n";

                statementfilter += "MATCH (p) where toFloat(unopencertifiercount)/toFloat(totalcertifiercount)*100 ";

                if (tocertifyrequests.equalsIgnoreCase("under90percent")) {
                    statementfilter += " < 90 \r\n";
                } else if (tocertifyrequests.equalsIgnoreCase("under50percent")) {
                    statementfilter += " < 50 \r\n";
                } else if (tocertifyrequests.equalsIgnoreCase("under30percent")) {
                    statementfilter += " < 30 \r\n";
                }
            }

            // Restricts the result to persons responsible for at least one certification.
            if (responsiblefor.equals("certifications")) {
                statementfilter += "MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification) \r\n";
            }

            // The due date of a closed request is its validitydate. An open request uses its own
            // timeperioddate, or else the certification's timeperioddate. Criticality is 2 when
            // the remaining days are at or below the critical threshold and 1 when at or below the
            // warning threshold. For example, with critical 7 and warning 30, a request due in 20
            // days scores 1. After sorting by criticality descending, then days ascending, head()
            // picks the most urgent request per person. Each WITH must repeat every column
            // computed so far, because WITH drops any column it does not list. The second block
            // repeats the same steps for IS_CERTIFIER requests. The six responsibility counts, and
            // the closed and total counts, follow the same carry-forward pattern. The
            // closed-status condition is added with WHERE or AND depending on whether a
            // certification filter is already present.
            statementfilter += "OPTIONAL MATCH (p)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})\r\n" +
                    where_certificationid +
                    "WITH p, cr, c,\r\n" +
                    "     CASE \r\n" +
                    "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n" +
                    "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n" +
                    "         ELSE c.timeperioddate\r\n" +
                    "     END AS dueDate\r\n" +
                    "WITH p, dueDate, duration.inDays(date(), date(dueDate)).days AS remainingDays, toInteger(c.thresholdwarning) AS warning, toInteger(c.thresholdcritical) AS critical\r\n" +
                    "WITH p, dueDate, remainingDays,\r\n" +
                    "     CASE \r\n" +
                    "         WHEN remainingDays <= critical THEN 2\r\n" +
                    "         WHEN remainingDays <= warning THEN 1\r\n" +
                    "         ELSE 0\r\n" +
                    "     END AS criticality\r\n" +
                    "ORDER BY p, criticality DESC, remainingDays ASC\r\n" +
                    "WITH p, collect({\r\n" +
                    "    dueDate: dueDate, \r\n" +
                    "    criticality: criticality, \r\n" +
                    "    remainingDays: remainingDays\r\n" +
                    "}) AS sortedRequests\r\n" +
                    "WITH p, head(sortedRequests) AS next \r\n" +
                    "WITH p, next.dueDate AS opencertification_nextduedate, next.criticality as opencertification_criticality, next.remainingDays as opencertification_nextduedateduration \r\n" +
                    buildDuedateFilter(duedate, "opencertification_criticality", "opencertification_nextduedateduration") +
                    "OPTIONAL MATCH(p)-[r_mine:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'})\r\n" +
                    where_certificationid +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, cr, c,\r\n" +
                    "     CASE \r\n" +
                    "         WHEN cr.status IN ['certified', 'declined'] THEN cr.validitydate\r\n" +
                    "         WHEN cr.timeperioddate IS NOT NULL THEN cr.timeperioddate\r\n" +
                    "         ELSE c.timeperioddate\r\n" +
                    "     END AS dueDate\r\n" +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, dueDate, duration.inDays(date(), date(dueDate)).days AS remainingDays, toInteger(c.thresholdwarning) AS warning, toInteger(c.thresholdcritical) AS critical\r\n" +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, dueDate, remainingDays,\r\n" +
                    "     CASE \r\n" +
                    "         WHEN remainingDays <= critical THEN 2\r\n" +
                    "         WHEN remainingDays <= warning THEN 1\r\n" +
                    "         ELSE 0\r\n" +
                    "     END AS criticality\r\n" +
                    "ORDER BY p, criticality DESC, remainingDays ASC\r\n" +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, collect({\r\n" +
                    "    dueDate: dueDate, \r\n" +
                    "    criticality: criticality, \r\n" +
                    "    remainingDays: remainingDays\r\n" +
                    "}) AS sortedRequests\r\n" +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, head(sortedRequests) AS next_tocertify \r\n" +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, next_tocertify.dueDate AS tocertify_nextduedate, next_tocertify.criticality as tocertify_criticality, next_tocertify.remainingDays as tocertify_nextduedateduration \r\n" +
                    buildDuedateFilter(tocertifyduedate, "tocertify_criticality", "tocertify_nextduedateduration") +
                    "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'PERSONS'}) \r\n" +
                    where_certificationid +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, count(c) as rspersonscf\r\n" +
                    "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'ACCOUNT2PERMISSIONASSIGNMENTS'}) \r\n" +
                    where_certificationid +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, count(c) as rspermissionscf\r\n" +
                    "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'ROLES'}) \r\n" +
                    where_certificationid +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, count(c) as rsrolescf    \r\n" +
                    "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'PERSON2ROLEASSIGNMENTS'}) \r\n" +
                    where_certificationid +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, count(c) as rsrolesassignmentcf  \r\n" +
                    "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'ACCOUNTS'}) \r\n" +
                    where_certificationid +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, count(c) as rsaccountscf \r\n" +
                    "OPTIONAL MATCH(p)-[:IS_CERTIFICATIONRESPONSIBLE]->(c:Certification {type: 'PERSON2EXCESSIVERIGHTS'}) \r\n" +
                    where_certificationid +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, count(c) as rsexcessiverightscf \r\n" +
                    "OPTIONAL MATCH(p)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'}) \r\n" +
                    where_certificationid +
                    (where_certificationid.isEmpty() ? " WHERE " : " AND ") + "cr.status IN ['certified', 'declined'] \r\n" +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, rsexcessiverightscf, count(cr) as unopencertifications\r\n" +
                    "OPTIONAL MATCH(p)-[:HAS_CERTIFICATIONREQUEST]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'}) \r\n" +
                    where_certificationid +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, rsexcessiverightscf, unopencertifications, count(cr) as certifications\r\n" +
                    "OPTIONAL MATCH(p)-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'}) \r\n" +
                    where_certificationid +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, rsexcessiverightscf, unopencertifications, certifications, count(cr) as tocertificationrequests\r\n" +
                    "OPTIONAL MATCH(p)-[:IS_CERTIFIER]->(cr:CertificationRequest)<-[:OWNS_CERTIFICATIONREQUEST]-(c:Certification{status:'running'}) \r\n" +
                    where_certificationid +
                    (where_certificationid.isEmpty() ? " WHERE " : " AND ") + "cr.status IN ['certified', 'declined'] \r\n" +
                    "WITH p, opencertification_nextduedate, opencertification_criticality, opencertification_nextduedateduration, tocertify_nextduedate, tocertify_criticality, tocertify_nextduedateduration, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, rsexcessiverightscf, unopencertifications, certifications, tocertificationrequests, count(cr) as tocertificationrequests_unopen\r\n";

            // Percentages are formatted with two decimal places. These aliases must match
            // PERSON_SORT_COLUMNS and the special-case sort expressions above, because ORDER BY
            // refers to them by name.
            statementfilter += "return p.surname as surname, p.surnamelow as surnamelow, p.givenname as givenname, p.givennamelow as givennamelow, p.uniqueid as uniqueid, p.globaluniqueid as globaluniqueid, p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, p.type as type, rspersonscf, rspermissionscf, rsrolescf, rsrolesassignmentcf, rsaccountscf, rsexcessiverightscf, unopencertifications, certifications, apoc.number.format(toFloat(unopencertifications)/toFloat(certifications)*100,'.##') as certificationrequests_unopenpercentage, tocertificationrequests, tocertificationrequests_unopen, apoc.number.format(toFloat(tocertificationrequests_unopen)/toFloat(tocertificationrequests)*100,'.##') as tocertificationrequests_unopenpercentage, opencertification_nextduedate, opencertification_nextduedateduration, \r\n" +
                    "opencertification_criticality, \r\n" +
                    "tocertify_nextduedate, tocertify_nextduedateduration, \r\n" +
                    "tocertify_criticality \r\n" +
                    "ORDER BY " + sortstring;

            log.debug("filterPersonsForGovernanceView...[statement]: " + statementfilter);
            // Prints the statement to standard output with the parameter values substituted into
            // it.
            System.out.println("filterPersonsForGovernanceView...[statement]: " + queryParameters.replacePlaceholderParameter(statementfilter));

            // Page 0 returns every row in one call and passes the parameters separately. Other
            // pages pass the paging helper a statement that already has the parameter values
            // substituted, together with pagesize and page.
            if (page == 0) {
                return Governance.dacconnection.dacsystemdb().db().getXML(statementfilter, "persons", "person", queryParameters.getQueryParameters());
            } else {
                Paging paging = new Paging(Governance.dacconnection.dacsystemdb().db());
                // A GraphException from paging is only printed. The method then continues past the
                // outer block and returns null.
                try {
                    XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "persons", "person", pagesize, page);
                    return xmlPage;
                } catch (GraphException e) {
                    e.printStackTrace();
                }
            }
        } catch (GraphException e) {
            // Failures while building or running the unpaged query are logged and the method
            // returns null, so callers must handle a null result.
            e.printStackTrace();
            log.error("filterPersonsForGovernanceView...[ERROR]: " + e);
            return null;
        }

        return null;
    }
}

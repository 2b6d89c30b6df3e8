// Test data of the policy engine, beside the seed's system node and PolicyEngine 1: mail to the test's SMTP
// server ($mailport, empty password encrypted as $mailuserpw), engine 1 left running by an older version,
// three accounts without owner, systems 5 and 6 with accounts of persons, and three policies:
// 1 single (accounts without owner, mail on level high), 2 multi (accounts per system, scheduled),
// 3 single with a broken concern query.
MATCH (d:Daccord {daccordid: '1'}) SET d.mailport = $mailport, d.mailuserpw = $mailuserpw;

MATCH (pe:PolicyEngine {engineid: '1'}) SET pe.version = '212', pe.state = 'running', pe.status = 'active';

CREATE (:Account {uniqueid: 'orphan1', name: 'orphan1'}), (:Account {uniqueid: 'orphan2', name: 'orphan2'}),
  (:Account {uniqueid: 'orphan3', name: 'orphan3'}),
  (s5:System {systemid: '5', name: 'Fileserver'}), (s6:System {systemid: '6', name: 'Mail'}),
  (s5)-[:OWNS_ACCOUNT]->(:Account {uniqueid: 'user1', name: 'user1'})<-[:HAS_SECURITYPRINCIPAL]-(:Person {uniqueid: 'p1'}),
  (s5)-[:OWNS_ACCOUNT]->(:Account {uniqueid: 'user2', name: 'user2'})<-[:HAS_SECURITYPRINCIPAL]-(:Person {uniqueid: 'p2'}),
  (s5)-[:OWNS_ACCOUNT]->(:Account {uniqueid: 'user3', name: 'user3'})<-[:HAS_SECURITYPRINCIPAL]-(:Person {uniqueid: 'p3'}),
  (s6)-[:OWNS_ACCOUNT]->(:Account {uniqueid: 'user4', name: 'user4'})<-[:HAS_SECURITYPRINCIPAL]-(:Person {uniqueid: 'p4'});

MATCH (pe:PolicyEngine {engineid: '1'})
CREATE (:Policy {policyid: '1', name: 'Orphans', description_de: 'Konten ohne Person', type: 'single', returnvaluetype: 'integer',
    concernquery: 'MATCH (a:Account) WHERE NOT (a)<-[:HAS_SECURITYPRINCIPAL]-() AND a.name STARTS WITH $param1_value RETURN count(a) AS returnvalue',
    firstdataquery: 'MATCH (a:Account) WHERE NOT (a)<-[:HAS_SECURITYPRINCIPAL]-() AND a.name STARTS WITH $param1_value RETURN a.uniqueid AS objectid, a.name AS name ORDER BY name',
    param1_value: 'orphan', param1_type: 'string',
    level_low_comparelogic: 'equal', level_low_comparevalue1: '1',
    level_medium_comparelogic: 'equal', level_medium_comparevalue1: '2',
    level_high_comparelogic: 'between', level_high_comparevalue1: '3', level_high_comparevalue2: '1000',
    message_de: 'Konten ohne Person: $returnvalue$', translation_de: '<xsl:variable name="title">Richtlinie</xsl:variable>',
    mailenabled: 'true', mailsendlevel: 'high', mailresendinterval: 'daily', mailtype: 'html', mailto: 'owner@localhost', maillanguagecode: 'de',
    mailsubjectstyle: '<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"><xsl:output method="text"/><!--MAIL:TRANSLATION--><xsl:template match="/data"><xsl:value-of select="$title"/><xsl:text> </xsl:text><xsl:value-of select="policy/level"/> (<!--MAIL:LANGUAGE-->)</xsl:template></xsl:stylesheet>',
    mailbodystyle: '<p><xsl:value-of select="policy/message"/></p><xsl:for-each select="objects/object"><p>account <xsl:value-of select="name"/></p></xsl:for-each>',
    loglevel: 'INFO', status: 'notscheduled', state: 'open', schedule: '', statisticmaxnumberofdays: '30'})-[:BELONGS_TO]->(pe),
  (:Policy {policyid: '2', name: 'Accounts', description_de: 'Konten je System', type: 'multi', returnvaluetype: 'integer',
    targetobjectquery: 'MATCH (s:System) WHERE s.systemid IN [\'5\', \'6\'] RETURN s.systemid AS id',
    concernquery: 'UNWIND $data AS id MATCH (s:System {systemid: id})-[:OWNS_ACCOUNT]->(a:Account) RETURN id, count(a) AS returnvalue',
    level_low_comparelogic: 'between', level_low_comparevalue1: '1', level_low_comparevalue2: '2',
    level_high_comparelogic: 'between', level_high_comparevalue1: '3', level_high_comparevalue2: '1000',
    mailenabled: 'false', mailsubjectstyle: '', mailbodystyle: '',
    loglevel: 'INFO', status: 'scheduled', state: 'open', schedule: '0 4 * * *', statisticmaxnumberofdays: '30'})-[:BELONGS_TO]->(pe),
  (:Policy {policyid: '3', name: 'Broken', type: 'single', returnvaluetype: 'integer', concernquery: 'MATCH (a:Account RETURN count(a) AS returnvalue',
    mailenabled: 'false', mailsubjectstyle: '', mailbodystyle: '',
    loglevel: 'INFO', status: 'notscheduled', state: 'open', schedule: '', statisticmaxnumberofdays: '30'})-[:BELONGS_TO]->(pe);

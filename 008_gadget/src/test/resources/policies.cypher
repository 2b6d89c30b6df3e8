// Test data of the policies gadget, beside the seed: mail to a free port ($mailport, empty password
// encrypted as $mailuserpw), the integration package 2 (the Active Directory gadget of the test, $adurl),
// an installed package "accounts/base" with two policies (1 with its mail styles, 2 disabled).
MATCH (d:Daccord {daccordid: '1'}) SET d.mailport = $mailport, d.mailuserpw = $mailuserpw;

MATCH (d:Daccord {daccordid: '1'})
CREATE (d)-[:HAS_COMPONENT]->(:Integrationpackage {integrationpackageid: '2', url: $adurl, configurationstatus: 'ready'});

MATCH (pe:PolicyEngine {engineid: '1'})
CREATE (pp:Policypackage {policypackageid: '1', category: 'accounts', name: 'base', version: '1'}),
  (p1:Policy {policyid: '1', name: 'Orphans', description: 'accounts without person', state: 'enabled', status: 'scheduled', result: 'success',
    mailsubjectstyle: '<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"><xsl:output method="text"/><xsl:template match="/data">Policy <xsl:value-of select="policies/policy/name"/></xsl:template></xsl:stylesheet>',
    mailbodystyle: '<p>accounts: <xsl:for-each select="rows/row"><xsl:value-of select="name"/>;</xsl:for-each></p>',
    exportpdfdataquery: 'MATCH (a:Account) WHERE a.name IN [\'alpha\', \'beta\'] RETURN a.name AS name ORDER BY name'}),
  (p2:Policy {policyid: '2', name: 'Admins', state: 'disabled', status: 'notscheduled', result: 'error'}),
  (p1)-[:BELONGS_TO]->(pp), (p2)-[:BELONGS_TO]->(pp), (p1)-[:BELONGS_TO]->(pe), (p2)-[:BELONGS_TO]->(pe),
  (:Account {uniqueid: 'alpha', name: 'alpha'}), (:Account {uniqueid: 'beta', name: 'beta'});

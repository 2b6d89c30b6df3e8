// The system node: id 1, settings of this machine (mail to the SMTP server on localhost, history
// database on the local MariaDB), the admin (password "admin", encrypted with the decryption hash; the
// empty mail password is encrypted the same way).
// No licence.
CREATE (d:Daccord {daccordid: '1', name: 'System', version: '213', datetimeformat: 'yyyy-MM-dd HH:mm:ss',
  decryptionhash: 'localhash', serialnumber: '1', externalurl: 'http://127.0.0.1:55080/',
  adminusername: 'admin', adminuserpassword: 'cnXX4xdhiVA0GSDdg0E3Vr74nhKpCDnTg2LHiXlAEB12',
  mailenabled: 'true', mailhost: '127.0.0.1', mailport: '3025', mailencryption: 'none', mailauthentication: 'false',
  mailuser: '', mailuserpw: 'TN6T0v3eCXgY8ZqjMV9+wUt8Zj9HGLFQvTqiow==', mailfrom: 'noreply@localhost',
  historydbhost: '127.0.0.1', historydbport: '3306', historydbuser: 'security', historydbpassword: 'security'});

// The components of the system.
MATCH (d:Daccord {daccordid: '1'})
CREATE (d)-[:HAS_COMPONENT]->(:Portal {portalid: '1', name: 'Portal', url: 'http://localhost:55080/daccord/', configurationstatus: 'ready'}),
  (d)-[:HAS_COMPONENT]->(:CollectorEngine {engineid: '1', name: 'CollectorEngine', url: 'http://localhost:55080/collectorengine/', configurationstatus: 'ready',
    version: '213', state: 'down'}),
  (d)-[:HAS_COMPONENT]->(:PolicyEngine {engineid: '1', name: 'PolicyEngine', url: 'http://localhost:55080/policyengine/', configurationstatus: 'ready'}),
  (d)-[:HAS_COMPONENT]->(:ReportEngine {engineid: '1', name: 'ReportEngine', configurationstatus: 'ready'}),
  (d)-[:HAS_COMPONENT]->(:EventEngine {engineid: '1', name: 'EventEngine', configurationstatus: 'ready'});

// The authorization system of the system, with one person who has an account (login jdoe, password
// "secret", stored as its SHA-256 hash) holding the authorization ADMIN.
MATCH (d:Daccord {daccordid: '1'})
CREATE (d)-[:IS_AUTHORIZATIONSYSTEM]->(s:System:Application {systemid: '0', name: 'Authorizations', systemtypeid: 'authorizations'}),
  (s)-[:OWNS_SECURITYOBJECT]->(so:SecurityObject {globaluniqueid: '0_SecurityObject_ADMIN', uniqueid: 'ADMIN', name: 'ADMIN'}),
  (s)-[:OWNS_ACCOUNT]->(a:Account {globaluniqueid: '0_Account_jdoe', uniqueid: 'jdoe', name: 'jdoe',
    password: '{SHA-256}2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b'}),
  (a)-[:HAS_PERMISSION]->(so),
  (p:Person {globaluniqueid: '1_Person_jdoe', uniqueid: 'jdoe', surname: 'Doe', givenname: 'Jane',
    surnamelow: 'doe', givennamelow: 'jane', mail: 'jane.doe@localhost'}),
  (p)-[:HAS_SECURITYPRINCIPAL]->(a);

// The API account that the gadgets log in with at each other's and the connectors' APIs (login daccord, password
// "<API_PASSWORD>" as the code sends it, stored as its SHA-256 hash).
MATCH (d:Daccord {daccordid: '1'})-[:IS_AUTHORIZATIONSYSTEM]->(s)
CREATE (s)-[:OWNS_ACCOUNT]->(:Account {globaluniqueid: '0_Account_daccord', uniqueid: 'daccord', name: 'daccord',
  password: '{SHA-256}c78c3a2fd41b241a89738c6b2974c908b09cce36e7bd58a9ab2cf4fb54a1266a'});

// The connector gadgets of the build as the system's connectors, remote connectors of the collector engine: the
// script connector (001), the CSV connector (003) and the LDAP connector (004), with the ids of their configs and
// their connector versions.
MATCH (d:Daccord {daccordid: '1'})-[:HAS_COMPONENT]->(ce:CollectorEngine {engineid: '1'})
CREATE (d)-[:HAS_COMPONENT]->(c1:Connector {connectorid: '1', name: 'ScriptConnector', type: 'Script', url: 'http://127.0.0.1:55080/ntfsconnector/', version: '213'}),
  (d)-[:HAS_COMPONENT]->(c3:Connector {connectorid: '3', name: 'CSVConnector', type: 'CSV', url: 'http://127.0.0.1:55080/csvconnector/', version: '221'}),
  (d)-[:HAS_COMPONENT]->(c4:Connector {connectorid: '4', name: 'LDAPConnector', type: 'LDAP', url: 'http://127.0.0.1:55080/activedirectoryconnector/', version: '213'}),
  (c1)-[:BELONGS_TO {type: 'remote'}]->(ce), (c3)-[:BELONGS_TO {type: 'remote'}]->(ce), (c4)-[:BELONGS_TO {type: 'remote'}]->(ce);

// The system database's switches that the maintenance tasks read.
CREATE (:SystemDatabase {name: 'system', extensionenabled: 'true', eventhandlingenabled: 'true'});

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
  (d)-[:HAS_COMPONENT]->(:CollectorEngine {engineid: '1', name: 'CollectorEngine', url: 'http://localhost:55080/collectorengine/', configurationstatus: 'ready'}),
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

// The system database's switches that the maintenance tasks read.
CREATE (:SystemDatabase {name: 'system', extensionenabled: 'true', eventhandlingenabled: 'true'});

// What the other components of the system add before the requests gadget starts: the persons
// integration package, a Camunda workflow engine with the process person-add-approval, a second
// person with an account, two roles and a second authorization. Mails go to the test's SMTP port.
MATCH (d:Daccord {daccordid: '1'})
SET d.mailport = $mailport, d.mailuserpw = $mailuserpw
MERGE (d)-[:HAS_COMPONENT]->(:Integrationpackage {integrationpackageid: '1', name: 'Persons', configurationstatus: 'ready'})
MERGE (d)-[:HAS_COMPONENT]->(we:WorkflowEngine {engineid: '1', type: 'DACCORD_CAMUNDA', camundaurl: 'http://127.0.0.1:8080/engine-rest', configurationstatus: 'ready'})
MERGE (we)-[:HAS_PROCESS]->(:Process {processid: 'person-add-approval'});
MATCH (d:Daccord {daccordid: '1'})-[:IS_AUTHORIZATIONSYSTEM]->(s:Application)
CREATE (s)-[:OWNS_SECURITYOBJECT]->(so:SecurityObject {globaluniqueid: '0_SecurityObject_APPROVERS', uniqueid: 'APPROVERS', name: 'APPROVERS'}),
  (s)-[:OWNS_ACCOUNT]->(a:Account {globaluniqueid: '0_Account_mmax', uniqueid: 'mmax', name: 'mmax', objectid: 'obj-mmax'}),
  (a)-[:HAS_PERMISSION]->(so),
  (p:Person {globaluniqueid: '1_Person_mmax', uniqueid: 'mmax', surname: 'Max', givenname: 'Mia', mail: 'mia.max@localhost', language: 'de'}),
  (p)-[:HAS_SECURITYPRINCIPAL]->(a),
  (r:Application {systemid: 'rm1', name: 'Roles'}),
  (r)-[:OWNS_ROLE]->(:Role {globaluniqueid: 'rm1-r1', name: 'Clerk'}),
  (r)-[:OWNS_ROLE]->(:Role {globaluniqueid: 'rm1-r2', name: 'Auditor'});
MATCH (a:Account {uniqueid: 'jdoe'}), (so:SecurityObject {uniqueid: 'APPROVERS'})
CREATE (a)-[:HAS_PERMISSION]->(so);
CREATE (:System {systemid: 'hr', name: 'HR'});

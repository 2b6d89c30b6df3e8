// The persons integration package the provisioning gadget depends on, ready.
MATCH (d:Daccord {daccordid: '1'})
CREATE (d)-[:HAS_COMPONENT]->(:Integrationpackage {integrationpackageid: '1', name: 'Persons', configurationstatus: 'ready'});

// Three applications: IAM (provisioned internally by the IAM task handler of 016), CRM (provisioned by hand,
// tasks go to Jane Doe), ERP (no provisioning yet). Bob already has an IAM account holding Writer and a CRM account.
MATCH (jdoe:Person {globaluniqueid: '1_Person_jdoe'})
CREATE (iam:System:Application {systemid: '7', name: 'IAM', provisioningenabled: 'true'}),
  (crm:System:Application {systemid: '8', name: 'CRM', provisioningenabled: 'true'}),
  (:System:Application {systemid: '9', name: 'ERP', provisioningenabled: 'false'}),
  (iam)-[:OWNS_SECURITYOBJECT]->(reader:SecurityObject {globaluniqueid: '7-10', uniqueid: '10', name: 'Reader'}),
  (iam)-[:OWNS_SECURITYOBJECT]->(writer:SecurityObject {globaluniqueid: '7-11', uniqueid: '11', name: 'Writer'}),
  (crm)-[:OWNS_SECURITYOBJECT]->(sales:SecurityObject {globaluniqueid: '8-20', uniqueid: '20', name: 'Sales'}),
  (alice:Person {globaluniqueid: '1_Person_alice', uniqueid: 'alice', givenname: 'Alice', surname: 'Smith', mail: 'alice@localhost'}),
  (bob:Person {globaluniqueid: '1_Person_bob', uniqueid: 'bob', givenname: 'Bob', surname: 'Müller', mail: 'bob@localhost'}),
  (iam)-[:OWNS_ACCOUNT]->(bacc:Account {globaluniqueid: '7-5', uniqueid: '5', name: 'BMueller'}),
  (bob)-[:HAS_SECURITYPRINCIPAL]->(bacc), (bacc)-[:HAS_PERMISSION]->(writer),
  (crm)-[:OWNS_ACCOUNT]->(bcrm:Account {globaluniqueid: '8-3', uniqueid: '3', name: 'bmueller'}), (bob)-[:HAS_SECURITYPRINCIPAL]->(bcrm),
  (role:Role {globaluniqueid: 'role1', name: 'Clerk'}),
  (role)-[:CONTAINS_PERMISSION]->(reader), (role)-[:CONTAINS_PERMISSION]->(sales);

// Two requests the portal offers on the provisioning page: one for holders of ADMIN, one for auditors only.
CREATE (:Process {requestid: 'r1', portalintegrations: 'provisioning;start', requiredauthorizations: 'ADMIN'})
    -[:HAS_TRANSLATION {languagecode: 'en', property: 'name'}]->(:Translation {value: 'New account', valuelow: 'new account'}),
  (:Process {requestid: 'r2', portalintegrations: 'provisioning', requiredauthorizations: 'AUDITOR'})
    -[:HAS_TRANSLATION {languagecode: 'en', property: 'name'}]->(:Translation {value: 'Audit access', valuelow: 'audit access'});

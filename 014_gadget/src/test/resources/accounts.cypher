// Test data of the accounts gadget on top of the seeded system: the persons package it depends on,
// the applications SAP (10) and Mail (11) with their accounts and permissions, the persons
// Carol (manager, login carol/secret), Bob (role Reader: SAP_READ, SAP_UNUSED) and Alice.
MATCH (d:Daccord {daccordid: '1'})
CREATE (d)-[:HAS_COMPONENT]->(:Integrationpackage {integrationpackageid: '1', name: 'Persons', version: '221', configurationstatus: 'ready'});

MATCH (d:Daccord {daccordid: '1'})-[:IS_AUTHORIZATIONSYSTEM]->(auth:System)
CREATE (carol:Person {globaluniqueid: '1_Person_carol', uniqueid: 'carol', surname: 'Carter', givenname: 'Carol', surnamelow: 'carter', givennamelow: 'carol', type: 'employee', status: 'active'}),
  (bob:Person {globaluniqueid: '1_Person_bob', uniqueid: 'bob', surname: 'Brown', givenname: 'Bob', surnamelow: 'brown', givennamelow: 'bob', type: 'employee', status: 'active'}),
  (alice:Person {globaluniqueid: '1_Person_alice', uniqueid: 'alice', surname: 'Adams', givenname: 'Alice', surnamelow: 'adams', givennamelow: 'alice', type: 'external', status: 'inactive'}),
  (auth)-[:OWNS_ACCOUNT]->(login:Account {globaluniqueid: '0_Account_carol', uniqueid: 'carol', name: 'carol', password: 'secret'}),
  (carol)-[:HAS_SECURITYPRINCIPAL]->(login),
  (carol)-[:IS_PERSONMANAGER]->(bob), (carol)-[:IS_PERSONMANAGER]->(alice),
  (sap:System:Application {systemid: '10', name: 'SAP', systemtypeid: 'APPLICATION'}),
  (mail:System:Application {systemid: '11', name: 'Mail', systemtypeid: 'APPLICATION', hidden: 'true'}),
  (carol)-[:IS_APPLICATIONRESPONSIBLE]->(sap),
  (sap)-[:OWNS_ACCOUNT]->(a1:Account {globaluniqueid: '10_Account_bob', uniqueid: 'bob.sap', name: 'bob.sap', type: 'user', status: 'active', lastused: '2026-01-10', department: 'Sales'}),
  (sap)-[:OWNS_ACCOUNT]->(a2:Account {globaluniqueid: '10_Account_alice', uniqueid: 'alice.sap', name: 'alice.sap', type: 'user', status: 'disabled', lastused: '2025-03-01'}),
  (sap)-[:OWNS_ACCOUNT]->(a3:Account {globaluniqueid: '10_Account_orphan', uniqueid: 'orphan.sap', name: 'orphan.sap', type: 'technical', status: 'active'}),
  (mail)-[:OWNS_ACCOUNT]->(a4:Account {globaluniqueid: '11_Account_bob', uniqueid: 'bob.mail', name: 'bob.mail', type: 'user', status: 'active', lastused: '2026-02-01'}),
  (bob)-[:HAS_SECURITYPRINCIPAL]->(a1), (alice)-[:HAS_SECURITYPRINCIPAL]->(a2), (bob)-[:HAS_SECURITYPRINCIPAL]->(a4),
  (sap)-[:OWNS_SECURITYOBJECT]->(so1:SecurityObject {globaluniqueid: '10_SecurityObject_ADMIN', uniqueid: 'SAP_ADMIN', name: 'SAP_ADMIN', description: 'Administration', type: 'group', created: '2025-01-01'}),
  (sap)-[:OWNS_SECURITYOBJECT]->(so2:SecurityObject {globaluniqueid: '10_SecurityObject_READ', uniqueid: 'SAP_READ', name: 'SAP_READ', description: 'Read access', type: 'group', created: '2026-01-01'}),
  (sap)-[:OWNS_SECURITYOBJECT]->(so4:SecurityObject {globaluniqueid: '10_SecurityObject_UNUSED', uniqueid: 'SAP_UNUSED', name: 'SAP_UNUSED', description: 'Nobody', type: 'role', created: '2026-01-01'}),
  (mail)-[:OWNS_SECURITYOBJECT]->(so3:SecurityObject {globaluniqueid: '11_SecurityObject_MAILBOX', uniqueid: 'MAILBOX', name: 'MAILBOX', description: 'Mailbox', type: 'group'}),
  (a1)-[:HAS_PERMISSION]->(so1), (a1)-[:HAS_PERMISSION]->(so2), (a2)-[:HAS_PERMISSION]->(so2), (a4)-[:HAS_PERMISSION]->(so3),
  (carol)-[:IS_ACCOUNTRESPONSIBLE]->(a1), (carol)-[:IS_ACCOUNTRESPONSIBLE]->(a3),
  (carol)-[:IS_SECURITYOBJECTRESPONSIBLE]->(so1),
  (bob)-[:HAS_ROLE]->(reader:Role {uniqueid: 'reader', name: 'Reader'}), (reader)-[:CONTAINS_PERMISSION]->(so2), (reader)-[:CONTAINS_PERMISSION]->(so4);

// History: bob.sap was created and changed, gone.sap was deleted (kept as a HistoryNode).
CREATE (:NodeCollectionHistoryEvent {eventuniqueid: 'e1', eventtype: 'CREATE', datetime: '2026-01-05 10:00:00', systemid: '10', objectlabel: 'Account',
    objectglobaluniqueid: '10_Account_bob', objecttype: 'Account', name: 'bob.sap', historycategorylevel1: 'accounts', actioninitiatorname: 'collector'}),
  (:NodeCollectionHistoryEvent {eventuniqueid: 'e2', eventtype: 'MODIFY', datetime: '2026-01-06 10:00:00', systemid: '10', objectlabel: 'Account',
    objectglobaluniqueid: '10_Account_bob', objecttype: 'Account', name: 'bob.sap', historycategorylevel1: 'accounts', actioninitiatorname: 'collector'}),
  (:NodeCollectionHistoryEvent {eventuniqueid: 'e3', eventtype: 'DELETE', datetime: '2026-01-07 10:00:00', systemid: '10', objectlabel: 'Account',
    objectglobaluniqueid: '10_Account_gone', objecttype: 'Account', name: 'gone.sap', historycategorylevel1: 'accounts', actioninitiatorname: 'collector'}),
  (:HistoryNode {globaluniqueid: '10_Account_gone', name: 'gone.sap'});


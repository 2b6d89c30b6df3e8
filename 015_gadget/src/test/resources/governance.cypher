// Test data: the persons package as registered, an ERP application with two functional areas in
// conflict and a data area, persons with accounts and permissions, one certification and one
// vulnerability configuration.
MATCH (d:Daccord {daccordid: '1'})
MERGE (d)-[:HAS_COMPONENT]->(:Integrationpackage {integrationpackageid: '1', version: '223', configurationstatus: 'ready'});

MATCH (d:Daccord {daccordid: '1'})
CREATE (app:System:Application {systemid: '10', name: 'ERP', globaluniqueid: '10_Application_ERP'}),
  (carol:Person {globaluniqueid: '1_Person_carol', uniqueid: 'carol', givenname: 'Carol', surname: 'Boss', givennamelow: 'carol', surnamelow: 'boss', mail: 'carol@localhost', language: 'en'}),
  (alice:Person {globaluniqueid: '1_Person_alice', uniqueid: 'alice', givenname: 'Alice', surname: 'Smith', givennamelow: 'alice', surnamelow: 'smith', mail: 'alice@localhost', department: 'Finance', departmentlow: 'finance'}),
  (bob:Person {globaluniqueid: '1_Person_bob', uniqueid: 'bob', givenname: 'Bob', surname: 'Jones', givennamelow: 'bob', surnamelow: 'jones', mail: 'bob@localhost', department: 'Sales', departmentlow: 'sales'}),
  (carol)-[:IS_PERSONMANAGER]->(alice), (carol)-[:IS_PERSONMANAGER]->(bob),
  (a1:Account {globaluniqueid: '10_Account_alice', uniqueid: 'alice', name: 'alice', status: 'active'}),
  (a2:Account {globaluniqueid: '10_Account_bob', uniqueid: 'bob', name: 'bob', status: 'active'}),
  (a3:Account {globaluniqueid: '10_Account_svc', uniqueid: 'svc', name: 'svc', status: 'active'}),
  (app)-[:OWNS_ACCOUNT]->(a1), (app)-[:OWNS_ACCOUNT]->(a2), (app)-[:OWNS_ACCOUNT]->(a3),
  (alice)-[:HAS_SECURITYPRINCIPAL]->(a1), (bob)-[:HAS_SECURITYPRINCIPAL]->(a2),
  (so1:SecurityObject {globaluniqueid: '10_SO_order', uniqueid: 'order', name: 'Create order', type: 'group'}),
  (so2:SecurityObject {globaluniqueid: '10_SO_pay', uniqueid: 'pay', name: 'Approve payment', type: 'group'}),
  (so3:SecurityObject {globaluniqueid: '10_SO_read', uniqueid: 'read', name: 'Read reports', type: 'group'}),
  (app)-[:OWNS_SECURITYOBJECT]->(so1), (app)-[:OWNS_SECURITYOBJECT]->(so2), (app)-[:OWNS_SECURITYOBJECT]->(so3),
  (carol)-[:IS_SECURITYOBJECTRESPONSIBLE]->(so2),
  (a1)-[:HAS_PERMISSION]->(so1), (a1)-[:HAS_PERMISSION]->(so2), (a2)-[:HAS_PERMISSION]->(so1),
  (a3)-[:HAS_PERMISSION]->(so1), (a3)-[:HAS_PERMISSION]->(so2),
  (fa1:Functionalarea {functionalareaid: '1', name: 'Ordering'}), (fa2:Functionalarea {functionalareaid: '2', name: 'Payment'}),
  (fa1)-[:PART_OF]->(app), (fa2)-[:PART_OF]->(app), (fa1)-[:IN_CONFLICT {criticality: 'high'}]->(fa2),
  (so1)-[:ASSIGNED_TO]->(fa1), (so2)-[:ASSIGNED_TO]->(fa2),
  (da:Dataarea {dataareaid: '1', name: 'Finance data', criticalityconfidentiality: 'high', criticalityintegrity: 'medium', criticalityavailability: 'low'}),
  (da)-[:PART_OF]->(app), (so2)-[:HAS_ACCESS {scoperead: 'all', scopewrite: 'middle'}]->(da),
  (c:Certification {certificationid: '1', name: 'Persons 2026', type: 'PERSONS', kind: 'single', status: 'open', startdate: '2026-01-01',
    timeperiod: '3M', timeperioddate: '2099-12-31', validity: '12M', validitydate: '2099-12-31', firstcertifier: 'personresponsible',
    secondcertifier: 'none', thresholdwarning: '14', thresholdcritical: '7', taskpresentationtype: 'person', certifiertype: 'oneofone',
    mailonstart: 'false', mailonfirstreminder: 'false', mailonsecondreminder: 'false', mailonoverdue: 'false',
    filter1: '<condition><groups><group><rules><rule><attribute>department</attribute><operator>EQUALS</operator><value>Finance</value></rule></rules></group></groups></condition>'}),
  (carol)-[:IS_CERTIFICATIONRESPONSIBLE]->(c),
  (vc:VulnerabilityConfiguration {vulnerabilityconfigurationid: '1', name: 'Payment approvers', type: 'PERSONS', status: 'active',
    criticality: 'high', firsthandler: 'personresponsible',
    filter: '<condition><groups><group><rules><rule><attribute>surname</attribute><operator>EQUALS</operator><value>Smith</value></rule></rules></group></groups></condition>'}),
  (carol)-[:IS_VULNERABILITYRESPONSIBLE]->(vc);

// Carol can log in (password "secret").
MATCH (s:System {systemid: '0'}), (carol:Person {globaluniqueid: '1_Person_carol'})
CREATE (s)-[:OWNS_ACCOUNT]->(a:Account {globaluniqueid: '0_Account_carol', uniqueid: 'carol', name: 'carol',
  password: '{SHA-256}2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b'}), (carol)-[:HAS_SECURITYPRINCIPAL]->(a);

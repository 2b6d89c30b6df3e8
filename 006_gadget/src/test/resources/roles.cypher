// Test data of the roles gadget: a role model, an application with permissions, persons with accounts
MERGE (db:SystemDatabase {name: 'system'}) SET db.extensionenabled = 'true', db.eventhandlingenabled = 'true';
CREATE (crm:System:Application {systemid: '50', name: 'CRM', systemtypeid: 'csv'}),
  (rm:System:Application {systemid: '60', name: 'Sales Roles', systemtypeid: 'roles', status: 'active'}),
  (read:SecurityObject {globaluniqueid: '50_so_read', uniqueid: '501', name: 'crm-read', type: 'group'}),
  (write:SecurityObject {globaluniqueid: '50_so_write', uniqueid: '502', name: 'crm-write', type: 'group'}),
  (admin:SecurityObject {globaluniqueid: '50_so_admin', uniqueid: '503', name: 'crm-admin', type: 'group'}),
  (crm)-[:OWNS_SECURITYOBJECT]->(read), (crm)-[:OWNS_SECURITYOBJECT]->(write), (crm)-[:OWNS_SECURITYOBJECT]->(admin),
  (alice:Person {globaluniqueid: 'p-alice', uniqueid: '11', surname: 'Archer', givenname: 'Alice', department: 'Sales', status: 'active', type: 'internal'}),
  (bob:Person {globaluniqueid: 'p-bob', uniqueid: '12', surname: 'Baker', givenname: 'Bob', department: 'IT', status: 'active', type: 'internal'}),
  (carol:Person {globaluniqueid: 'p-carol', uniqueid: '13', surname: 'Cole', givenname: 'Carol', department: 'Sales', status: 'active', type: 'external'}),
  (dan:Person {globaluniqueid: 'p-dan', uniqueid: '14', surname: 'Dunn', givenname: 'Dan', department: 'IT', status: 'active', type: 'internal'}),
  (crm)-[:OWNS_ACCOUNT]->(da:Account {globaluniqueid: '50_acc_dan', name: 'dan'}), (dan)-[:HAS_SECURITYPRINCIPAL]->(da), (da)-[:HAS_PERMISSION]->(write),
  (crm)-[:OWNS_ACCOUNT]->(aa:Account {globaluniqueid: '50_acc_alice', name: 'alice'}), (alice)-[:HAS_SECURITYPRINCIPAL]->(aa),
  (aa)-[:HAS_PERMISSION]->(read), (aa)-[:HAS_PERMISSION]->(admin),
  (crm)-[:OWNS_ACCOUNT]->(ba:Account {globaluniqueid: '50_acc_bob', name: 'bob'}), (bob)-[:HAS_SECURITYPRINCIPAL]->(ba),
  (ba)-[:HAS_PERMISSION]->(read), (ba)-[:HAS_PERMISSION]->(write),
  (sales:Role {globaluniqueid: '60r1', roleid: 'r1', name: 'Sales Base', targetassignment: 'person', status: 'active', assignment_type: 'manual'}),
  (ops:Role {globaluniqueid: '60r2', roleid: 'r2', name: 'CRM Admin', targetassignment: 'person', status: 'active', assignment_type: 'manual',
    requirements_for_add: 'true', add_approval: 'true', add_approval_mode: 'oneofone', add_approval_firstapproverglobaluniqueid: '1_Person_jdoe'}),
  (rm)-[:OWNS_ROLE]->(sales), (rm)-[:OWNS_ROLE]->(ops),
  (sales)-[:CONTAINS_PERMISSION]->(read), (sales)-[:CONTAINS_PERMISSION]->(write), (ops)-[:CONTAINS_PERMISSION]->(admin),
  (alice)-[:HAS_ROLE {type: 'assignment', assignment_type: 'manual'}]->(sales),
  (north:Company {globaluniqueid: 'c-north', name: 'Northwind'}),
  (fay:Person {globaluniqueid: 'p-fay', uniqueid: '16', surname: 'Fox', givenname: 'Fay', status: 'active'}), (fay)-[:EMPLOYED_BY]->(north),
  (crm)-[:OWNS_ACCOUNT]->(fa:Account {globaluniqueid: '50_acc_fay', name: 'fay'}), (fay)-[:HAS_SECURITYPRINCIPAL]->(fa), (fa)-[:HAS_PERMISSION]->(read),
  (fay)-[:HAS_ROLE {type: 'assignment', assignment_type: 'manual'}]->(sales), (fay)-[:HAS_ROLE {type: 'assignment', assignment_type: 'manual'}]->(ops);
// the signed-in user is Fay's person manager
MATCH (jdoe:Person {globaluniqueid: '1_Person_jdoe'}), (fay:Person {globaluniqueid: 'p-fay'}) CREATE (jdoe)-[:IS_PERSONMANAGER]->(fay);

// Test data: two Active Directory domains with users (u1 of jdoe, connected to the Entra ID user e1; u2 without
// person) and one of another system type.
MATCH (p:Person {uniqueid: 'jdoe'})
CREATE (d1:System:ActiveDirectoryDomain {systemid: '20', name: 'corp.local', systemtypeid: 'ActiveDirectoryDomain'}),
  (d2:System:ActiveDirectoryDomain {systemid: '21', name: 'lab.local', systemtypeid: 'ActiveDirectoryDomain'}),
  (t:System:EntraIDTenant {systemid: '30', name: 'tenant', systemtypeid: 'EntraIDTenant'}),
  (d1)-[:OWNS_ACCOUNT]->(u1:Account:ActiveDirectoryUser {globaluniqueid: '20_u1', uniqueid: 'u1', name: 'jane', status: 'enabled'}),
  (d2)-[:OWNS_ACCOUNT]->(:Account:ActiveDirectoryUser {globaluniqueid: '21_u2', uniqueid: 'u2', name: 'bob', status: 'disabled'}),
  (t)-[:OWNS_ACCOUNT]->(e1:Account:EntraIDUser {globaluniqueid: '30_e1', uniqueid: 'e1', name: 'jane@tenant'}),
  (u1)-[:IS_CONNECTED_TO]->(e1),
  (p)-[:HAS_SECURITYPRINCIPAL]->(u1);

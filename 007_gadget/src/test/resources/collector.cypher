// Test data of the collector engine: engine 1, the seed's LDAP connector (4) at the Active Directory connector gadget
// on this host ($connectorurl), collector 1 of system 7 reading the LDAP directory on $ldapport: node collections
// of users and groups (linked to their system by target matchings) and a relation collection of the
// group members; collector 2 (no collections) on the seed's script connector (1) at $scripturl.
MERGE (ce:CollectorEngine {engineid: '1'})
SET ce.maintenancestate = 'notrunning';

MATCH (ce:CollectorEngine {engineid: '1'}), (co:Connector {connectorid: '4'})
SET co.url = $connectorurl
CREATE (:System {systemid: '7', name: 'Directory'}),
  (c:Collector {collectorid: '1', name: 'Directory', connectorid: '4', systemid: '7', status: 'notscheduled', schedule: '',
    loglevel: 'INFO', historymaxnumberofdays: '30', statisticmaxnumberofdays: '30', historyprocessingmode: 'delivers',
    parameters: '<parameters><parameter name="ldaphost">127.0.0.1</parameter><parameter name="ldapport">' + $ldapport + '</parameter>'
      + '<parameter name="ldapuser">cn=admin,dc=example,dc=com</parameter><parameter name="ldappassword">secret</parameter>'
      + '<parameter name="domainname">EXAMPLE</parameter><parameter name="ssl">false</parameter><parameter name="keystorepath"></parameter>'
      + '<parameter name="ldaptimeout">5000</parameter><parameter name="ldappagedresults">100</parameter><parameter name="ldapscope">ONE</parameter></parameters>'})-[:BELONGS_TO]->(ce),
  (users:NodeCollection {nodecollectionid: '11', name: 'Users', status: 'enabled', qualitylevel: 'production',
    parameters: '<nodeparameters><nodeparameter name="ldapbasedn">ou=people,dc=example,dc=com</nodeparameter>'
      + '<nodeparameter name="ldapfilter">(objectClass=inetOrgPerson)</nodeparameter><nodeparameter name="ldapattributes">uid,cn,mail</nodeparameter></nodeparameters>'})-[:BELONGS_TO {sequenceposition: 1}]->(c),
  (users)-[:DELIVERS]->(user:Node {nodeid: '21', name: 'user', label: 'User', idtag: 'uniqueid'}),
  (user)-[:HAS]->(:Property {name: 'uniqueid', sourcename: 'dn'}),
  (user)-[:HAS]->(:Property {name: 'userid', sourcename: 'uid'}),
  (user)-[:HAS]->(:Property {name: 'name', sourcename: 'cn'}),
  (user)-[:HAS]->(:Property {name: 'mail', sourcename: 'mail', convertingcode: 'tolower'}),
  (:Matching {matchingid: '31', rule: "(%var%:System {systemid: '7'})", relation: '<-[%var%:OWNS_USER]-', targetnodelabel: 'System'})-[:MATCHES_TARGET]->(users),
  (groups:NodeCollection {nodecollectionid: '13', name: 'Groups', status: 'enabled', qualitylevel: 'production',
    parameters: '<nodeparameters><nodeparameter name="ldapbasedn">ou=groups,dc=example,dc=com</nodeparameter>'
      + '<nodeparameter name="ldapfilter">(objectClass=groupOfNames)</nodeparameter><nodeparameter name="ldapattributes">cn</nodeparameter></nodeparameters>'})-[:BELONGS_TO {sequenceposition: 2}]->(c),
  (groups)-[:DELIVERS]->(group:Node {nodeid: '23', name: 'group', label: 'Group', idtag: 'uniqueid'}),
  (group)-[:HAS]->(:Property {name: 'uniqueid', sourcename: 'dn'}),
  (group)-[:HAS]->(:Property {name: 'name', sourcename: 'cn'}),
  (:Matching {matchingid: '33', rule: "(%var%:System {systemid: '7'})", relation: '<-[%var%:OWNS_GROUP]-', targetnodelabel: 'System'})-[:MATCHES_TARGET]->(groups),
  (members:RelationCollection {relationcollectionid: '12', name: 'Members', shortname: 'group2user', status: 'enabled', qualitylevel: 'production',
    parameters: '<relationparameters><relationparameter name="ldapbasedn">ou=groups,dc=example,dc=com</relationparameter>'
      + '<relationparameter name="ldapfilter">(objectClass=groupOfNames)</relationparameter><relationparameter name="ldapattributes">member</relationparameter></relationparameters>'})-[:BELONGS_TO {sequenceposition: 1}]->(c),
  (members)-[:DELIVERS]->(r:Relation {relationid: '22', name: 'group2user', label: 'HAS_MEMBER', sourcelabel: 'Group', targetlabel: 'User'}),
  (r)-[:HAS]->(:Property {name: 'sourceuniqueid', sourcename: 'sourcedn'}),
  (r)-[:HAS]->(:Property {name: 'targetuniqueid', sourcename: 'targetdn'}),
  (:Matching {matchingid: '34', rule: '(source:Group {uniqueid: object.sourceuniqueid})', relation: '', targetnodelabel: 'Group'})-[:MATCHES_SOURCE]->(members),
  (:Matching {matchingid: '35', rule: '(target:User {uniqueid: object.targetuniqueid})', relation: '', targetnodelabel: 'User'})-[:MATCHES_TARGET]->(members);

MATCH (ce:CollectorEngine {engineid: '1'}), (co:Connector {connectorid: '1'})
SET co.url = $scripturl
CREATE (:Collector {collectorid: '2', name: 'File server', connectorid: '1', systemid: '8', status: 'notscheduled', schedule: '',
    loglevel: 'INFO', historymaxnumberofdays: '30', statisticmaxnumberofdays: '30', historyprocessingmode: 'delivers',
    parameters: '<parameters></parameters>'})-[:BELONGS_TO]->(ce);

// Collector 3 of system 9 on the NTFS script connector: a node collection of files, written by the
// script files.sh (of the connector's resource folder) for the folder in path (both made by the test).
MATCH (ce:CollectorEngine {engineid: '1'})
CREATE (:System {systemid: '9', name: 'Files'}),
  (c:Collector {collectorid: '3', name: 'Script files', connectorid: '1', systemid: '9', status: 'notscheduled', schedule: '',
    loglevel: 'INFO', historymaxnumberofdays: '30', statisticmaxnumberofdays: '30', historyprocessingmode: 'delivers',
    parameters: '<parameters><parameter name="path"></parameter></parameters>'})-[:BELONGS_TO]->(ce),
  (files:NodeCollection {nodecollectionid: '41', name: 'Files', status: 'enabled', qualitylevel: 'production',
    parameters: '<nodeparameters><nodeparameter name="scriptfile">files.sh</nodeparameter></nodeparameters>'})-[:BELONGS_TO {sequenceposition: 1}]->(c),
  (files)-[:DELIVERS]->(file:Node {nodeid: '42', name: 'file', label: 'File', idtag: 'uniqueid'}),
  (file)-[:HAS]->(:Property {name: 'uniqueid', sourcename: 'name'}),
  (file)-[:HAS]->(:Property {name: 'size', sourcename: 'size'}),
  (:Matching {matchingid: '43', rule: "(%var%:System {systemid: '9'})", relation: '<-[%var%:OWNS_FILE]-', targetnodelabel: 'System'})-[:MATCHES_TARGET]->(files);

// The seed's CSV connector (3) on this host ($csvurl) and collector 4 of system 10 on it, with the
// parameters of 014's CSV collector templates: the CSV file accounts.csv of the folder in workpath
// (set by the test).
MATCH (ce:CollectorEngine {engineid: '1'}), (co:Connector {connectorid: '3'})
SET co.url = $csvurl
CREATE (:System {systemid: '10', name: 'Accounts'}),
  (c:Collector {collectorid: '4', name: 'CSV accounts', connectorid: '3', systemid: '10', status: 'notscheduled', schedule: '',
    loglevel: 'INFO', historymaxnumberofdays: '30', statisticmaxnumberofdays: '30', historyprocessingmode: 'delivers',
    parameters: '<parameters><parameter name="workpath"></parameter><parameter name="csvfileencoding">UTF-8</parameter>'
      + '<parameter name="csvdelimiter">;</parameter><parameter name="csvfirstcolumnnames">true</parameter>'
      + '<parameter name="csvcolumnnamesstring"></parameter></parameters>'})-[:BELONGS_TO]->(ce),
  (accounts:NodeCollection {nodecollectionid: '51', name: 'Accounts', status: 'enabled', qualitylevel: 'production',
    parameters: '<nodeparameters><nodeparameter name="csvfile">accounts.csv</nodeparameter></nodeparameters>'})-[:BELONGS_TO {sequenceposition: 1}]->(c),
  (accounts)-[:DELIVERS]->(account:Node {nodeid: '52', name: 'account', label: 'Account', idtag: 'uniqueid'}),
  (account)-[:HAS]->(:Property {name: 'uniqueid', sourcename: 'login'}),
  (account)-[:HAS]->(:Property {name: 'name', sourcename: 'name'}),
  (:Matching {matchingid: '53', rule: "(%var%:System {systemid: '10'})", relation: '<-[%var%:OWNS_ACCOUNT]-', targetnodelabel: 'System'})-[:MATCHES_TARGET]->(accounts);

CREATE TABLE IF NOT EXISTS history (
  id INT AUTO_INCREMENT PRIMARY KEY,
  datetime DATETIME, collectorid INT, collectionid INT, systemid VARCHAR(255),
  eventtype VARCHAR(20), objecttype VARCHAR(20), objectcode VARCHAR(100),
  sourceobjectuniqueid VARCHAR(1024), targetobjectuniqueid VARCHAR(1024), data MEDIUMTEXT, deletiondatetime DATETIME,
  isenriched INT NOT NULL DEFAULT 0, systemname VARCHAR(255),
  sourceobjectname VARCHAR(1024), sourceobjecttype VARCHAR(100), sourceobjectpersonuniqueid VARCHAR(1024), sourceobjectpersonname VARCHAR(1024),
  targetobjectname VARCHAR(1024), targetobjecttype VARCHAR(100), targetobjectpersonuniqueid VARCHAR(1024), targetobjectpersonname VARCHAR(1024)
);
CREATE TABLE IF NOT EXISTS policy_statistic (
  datetime DATETIME, policyid INT, result VARCHAR(20), resultcode VARCHAR(255), returnvalue VARCHAR(255),
  targetobject VARCHAR(1024), level VARCHAR(20), startdatetime DATETIME, enddatetime DATETIME, runtime BIGINT,
  deletiondatetime DATETIME
);
DELETE FROM history WHERE systemid IN ('601', '602');
INSERT INTO history (datetime, systemid, systemname, eventtype, objecttype, objectcode, sourceobjectuniqueid, sourceobjectname, targetobjectuniqueid, targetobjectname) VALUES
  (NOW() - INTERVAL 40 DAY, '601', 'contoso', 'ADD', 'NODE', 'ENTRAIDUSER', 'u-alice', 'Alice Liddell', '', ''),
  (NOW() - INTERVAL 2 DAY, '601', 'contoso', 'MODIFY', 'NODE', 'ENTRAIDUSER', 'u-alice', 'Alice Liddell', '', ''),
  (NOW() - INTERVAL 1 DAY, '601', 'contoso', 'ADD', 'RELATION', 'HAS_PERMISSION', 'u-alice', 'Alice Liddell', 'g-sales', 'Sales'),
  (NOW() - INTERVAL 1 DAY, '601', 'contoso', 'ADD', 'RELATION', 'HAS_PERMISSION', 'u-bob', 'Bob Baker', 'g-sales', 'Sales'),
  (NOW() - INTERVAL 3 DAY, '601', 'contoso', 'MODIFY', 'NODE', 'ENTRAIDGROUP', 'g-sales', 'Sales', '', ''),
  (NOW() - INTERVAL 3 DAY, '601', 'contoso', 'ADD', 'NODE', 'ENTRAIDROLE', 'r-ga', 'Global Administrator', '', ''),
  (NOW() - INTERVAL 3 DAY, '601', 'contoso', 'MODIFY', 'NODE', 'ENTRAIDLICENSEPLAN', 'l-e3', 'Office 365 E3', '', ''),
  (NOW() - INTERVAL 5 DAY, '602', 'fabrikam', 'DELETE', 'NODE', 'ENTRAIDUSER', 'u-erin', 'Erin East', '', '');

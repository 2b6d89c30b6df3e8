-- History database "daccord" of the collector engine: its version, the history events and the run statistics.
-- mysql -h127.0.0.1 -usecurity -psecurity < 007_gadget/db/historydb.sql
CREATE DATABASE IF NOT EXISTS daccord;
USE daccord;
CREATE TABLE IF NOT EXISTS version (version VARCHAR(10) NOT NULL);
INSERT INTO version (version) SELECT '213' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM version);
CREATE TABLE IF NOT EXISTS history (
  id INT AUTO_INCREMENT PRIMARY KEY,
  datetime DATETIME, collectorid INT, collectionid INT, systemid VARCHAR(255),
  eventtype VARCHAR(20), objecttype VARCHAR(20), objectcode VARCHAR(100),
  sourceobjectuniqueid VARCHAR(1024), targetobjectuniqueid VARCHAR(1024), data MEDIUMTEXT, deletiondatetime DATETIME,
  isenriched INT NOT NULL DEFAULT 0, systemname VARCHAR(255),
  sourceobjectname VARCHAR(1024), sourceobjecttype VARCHAR(100), sourceobjectpersonuniqueid VARCHAR(1024), sourceobjectpersonname VARCHAR(1024),
  targetobjectname VARCHAR(1024), targetobjecttype VARCHAR(100), targetobjectpersonuniqueid VARCHAR(1024), targetobjectpersonname VARCHAR(1024)
);
CREATE TABLE IF NOT EXISTS collection_statistic (
  datetime DATETIME, collectorid INT, collectionid INT, result VARCHAR(20), resultcode VARCHAR(255),
  total_count INT, add_count INT, modify_count INT, delete_count INT,
  startdatetime DATETIME, enddatetime DATETIME, runtime BIGINT, deletiondatetime DATETIME
);
CREATE TABLE IF NOT EXISTS collector_statistic (
  datetime DATETIME, collectorid INT, result VARCHAR(20), resultcode VARCHAR(255),
  node_total_count INT, node_add_count INT, node_modify_count INT, node_delete_count INT,
  relation_total_count INT, relation_add_count INT, relation_modify_count INT, relation_delete_count INT,
  startdatetime DATETIME, enddatetime DATETIME, runtime BIGINT, deletiondatetime DATETIME
);

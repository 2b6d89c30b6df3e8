-- History database "daccord" of the policy engine: its version and the policy run statistics.
-- mysql -h127.0.0.1 -usecurity -psecurity < 012_gadget/db/historydb.sql
CREATE DATABASE IF NOT EXISTS daccord;
USE daccord;
CREATE TABLE IF NOT EXISTS version (version VARCHAR(10) NOT NULL);
INSERT INTO version (version) SELECT '213' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM version);
CREATE TABLE IF NOT EXISTS policy_statistic (
  datetime DATETIME, policyid INT, result VARCHAR(20), resultcode VARCHAR(255), returnvalue VARCHAR(255),
  targetobject VARCHAR(1024), level VARCHAR(20), startdatetime DATETIME, enddatetime DATETIME, runtime BIGINT,
  deletiondatetime DATETIME
);

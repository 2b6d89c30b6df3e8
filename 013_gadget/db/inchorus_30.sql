-- System database of the portal: the tables the datadefinitions describe, plus a small portal to serve.
-- Run as the MariaDB root user: mysql --protocol=socket -uroot < 013_gadget/db/inchorus_30.sql
CREATE DATABASE IF NOT EXISTS inchorus_30;
GRANT ALL PRIVILEGES ON inchorus_30.* TO 'security'@'127.0.0.1';
GRANT ALL PRIVILEGES ON inchorus_30.* TO 'security'@'localhost';
USE inchorus_30;

CREATE TABLE IF NOT EXISTS portals (
  portalid VARCHAR(64) PRIMARY KEY,
  name VARCHAR(255),
  version VARCHAR(32),
  url VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS portalpages (
  pageid INT AUTO_INCREMENT PRIMARY KEY,
  portalid VARCHAR(64),
  name VARCHAR(255),
  requestfilename VARCHAR(255),
  renderstylesheet TEXT,
  requiredauthentications VARCHAR(255),
  requiredauthorizations VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS portalusers (
  userid INT AUTO_INCREMENT PRIMARY KEY,
  portalid VARCHAR(64),
  username VARCHAR(255),
  userpassword VARCHAR(255),
  surname VARCHAR(255),
  givenname VARCHAR(255),
  grantedauthorizations VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS portalcontentcontainers (
  contentcontainerid INT AUTO_INCREMENT PRIMARY KEY,
  portalid VARCHAR(64),
  name VARCHAR(255),
  renderstylefile VARCHAR(255),
  renderstylesheet TEXT
);

CREATE TABLE IF NOT EXISTS portalcontents (
  contentid INT AUTO_INCREMENT PRIMARY KEY,
  portalid VARCHAR(64),
  name VARCHAR(255),
  type VARCHAR(64),
  tagname VARCHAR(255),
  requiredauthorizations VARCHAR(255),
  relateddata TEXT
);

CREATE TABLE IF NOT EXISTS portalcontentvariations (
  contentvariationid INT AUTO_INCREMENT PRIMARY KEY,
  portalid VARCHAR(64),
  contentid INT,
  name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS portalcontentattributes (
  contentattributeid INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  value TEXT,
  relatedobjecttype VARCHAR(32),
  relatedobjectid INT
);

CREATE TABLE IF NOT EXISTS portalcontentparameters (
  contentparameterid INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  value TEXT,
  relatedobjecttype VARCHAR(32),
  relatedobjectid INT
);

CREATE TABLE IF NOT EXISTS portalcontentcontainer_contentvariation_relations (
  contentcontainer_contentvariation_relationid INT AUTO_INCREMENT PRIMARY KEY,
  contentcontainerid INT,
  contentvariationid INT,
  `order` INT,
  type VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS portaluser_contentcontainer_relations (
  portaluser_contentcontainer_relationid INT AUTO_INCREMENT PRIMARY KEY,
  userid INT,
  contentcontainerid INT,
  `order` INT
);

CREATE TABLE IF NOT EXISTS portaluser_contentvariation_relations (
  portaluser_contentvariation_relationid INT AUTO_INCREMENT PRIMARY KEY,
  userid INT,
  contentvariationid INT,
  contentcontainerid INT,
  type VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS portalnavigationcontainers (
  navigationcontainerid INT AUTO_INCREMENT PRIMARY KEY,
  portalid VARCHAR(64),
  name VARCHAR(255),
  requiredauthorizations VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS portalnavigationitems (
  navigationitemid INT AUTO_INCREMENT PRIMARY KEY,
  portalid VARCHAR(64),
  childnavigationcontainerid INT,
  name VARCHAR(255),
  description VARCHAR(255),
  type VARCHAR(64),
  relatedobjectid INT,
  relateddata TEXT,
  requiredauthorizations VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS portalnavigationcontainer_navigationitem_relations (
  navigationcontainer_navigationitem_relationid INT AUTO_INCREMENT PRIMARY KEY,
  navigationcontainerid INT,
  navigationitemid INT,
  `order` INT
);

-- The portal "inchorus" (config.xml portalid) at the version the gadget requires.
INSERT IGNORE INTO portals (portalid, name, version, url) VALUES ('inchorus', 'inchorus portal', '301', '');

INSERT IGNORE INTO portalpages (pageid, portalid, name, requestfilename, renderstylesheet, requiredauthentications, requiredauthorizations) VALUES
 (1, 'inchorus', 'index', '/index.html', '<?xml version="1.0" encoding="UTF-8"?><xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"><xsl:output method="html" encoding="<!--GADGET:ENCODING-->"/><xsl:template match="/"><html><head><title>inchorus portal</title></head><body><!--PORTAL:CONTENTCONTAINER:ID:1:Start --></body></html></xsl:template></xsl:stylesheet>', 'FORM', 'authenticated'),
 (2, 'inchorus', 'admin', '/admin.html', '', 'FORM', 'authenticated;admin');

-- Passwords are Encryption.encrypt(password, decryptionhash of config.xml): alice / alice-secret, bob / bob-secret.
INSERT IGNORE INTO portalusers (userid, portalid, username, userpassword, surname, givenname, grantedauthorizations) VALUES
 (1, 'inchorus', 'alice', '05smiLkja1P7tYM3VtnfjfcPmmcC/T3ajmTOC7jR/+WW41uoEIn+Hg==', 'Adams', 'Alice', 'admin'),
 (2, 'inchorus', 'bob', '/kANWYQ64Zv4RxK/yXuMP1bLOClZB9Y6s705acv/29W3Q4/g4mo=', 'Brown', 'Bob', '');

INSERT IGNORE INTO portalcontentcontainers (contentcontainerid, portalid, name, renderstylefile, renderstylesheet) VALUES
 (1, 'inchorus', 'Start', '', '');

INSERT IGNORE INTO portalcontents (contentid, portalid, name, type, tagname, requiredauthorizations, relateddata) VALUES
 (1, 'inchorus', 'Welcome', 'webcomponent', 'inc-text', '', ''),
 (2, 'inchorus', 'Admin news', 'webcomponent', 'inc-text', 'admin', '');

INSERT IGNORE INTO portalcontentvariations (contentvariationid, portalid, contentid, name) VALUES
 (1, 'inchorus', 1, 'Welcome left'),
 (2, 'inchorus', 1, 'Welcome right'),
 (3, 'inchorus', 2, 'Admin news'),
 (4, 'inchorus', 1, 'Welcome extra');

INSERT IGNORE INTO portalcontentattributes (contentattributeid, name, value, relatedobjecttype, relatedobjectid) VALUES
 (1, 'title', 'Welcome', 'CONTENT', 1),
 (2, 'lang', '<!--GADGET:LANGUAGE-->', 'CONTENT', 1),
 (3, 'title', 'News', 'CONTENT', 2),
 (4, 'title', 'Left', 'CONTENTVARIATION', 1),
 (5, 'gs-x', '0', 'CONTENTVARIATION', 1),
 (6, 'gs-y', '0', 'CONTENTVARIATION', 1),
 (7, 'gs-x', '6', 'CONTENTVARIATION', 2),
 (8, 'gs-y', '0', 'CONTENTVARIATION', 2),
 (9, 'gs-x', '0', 'CONTENTVARIATION', 3),
 (10, 'gs-y', '4', 'CONTENTVARIATION', 3);

INSERT IGNORE INTO portalcontentparameters (contentparameterid, name, value, relatedobjecttype, relatedobjectid) VALUES
 (1, 'text', 'Hello', 'CONTENT', 1),
 (2, 'text', 'Hello from the right', 'CONTENTVARIATION', 2);

INSERT IGNORE INTO portalcontentcontainer_contentvariation_relations (contentcontainer_contentvariation_relationid, contentcontainerid, contentvariationid, `order`, type) VALUES
 (1, 1, 1, 1, 'CONTAINS'),
 (2, 1, 2, 2, 'CONTAINS'),
 (3, 1, 3, 3, 'CONTAINS'),
 (4, 1, 4, 1, 'CANCONTAIN'),
 (5, 1, 3, 2, 'CANCONTAIN');

INSERT IGNORE INTO portalnavigationcontainers (navigationcontainerid, portalid, name, requiredauthorizations) VALUES
 (1, 'inchorus', 'main', ''),
 (2, 'inchorus', 'more', '');

INSERT IGNORE INTO portalnavigationitems (navigationitemid, portalid, childnavigationcontainerid, name, description, type, relatedobjectid, relateddata, requiredauthorizations) VALUES
 (1, 'inchorus', NULL, 'Start', 'Start page', 'page', 1, '', ''),
 (2, 'inchorus', 2, 'More', 'More pages', 'container', NULL, '', ''),
 (3, 'inchorus', NULL, 'Admin', 'Administration', 'page', 2, '', 'admin'),
 (4, 'inchorus', NULL, 'Home', 'Start page again', 'page', 1, '', '');

INSERT IGNORE INTO portalnavigationcontainer_navigationitem_relations (navigationcontainer_navigationitem_relationid, navigationcontainerid, navigationitemid, `order`) VALUES
 (1, 1, 1, 1),
 (2, 1, 2, 2),
 (3, 2, 3, 1),
 (4, 2, 4, 2);

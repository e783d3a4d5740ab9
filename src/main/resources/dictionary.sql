-- The data dictionary that SqlTables brings the tables of imagemedical in line with.
-- Loading it again replaces the dictionary; the product's tables are left as they are.
CREATE DATABASE IF NOT EXISTS imagemedical;
USE imagemedical;
DROP TABLE IF EXISTS Dctables, Dcfields, Dctypes, Dcindexes;

-- The table of each column; AUTO_INC is Y for an auto_increment column, and OBSOLETES lists the
-- column's former names, separated by backslashes.
CREATE TABLE Dctables (TABLENAME VARCHAR(64) NOT NULL, COLID VARCHAR(16) NOT NULL,
	AUTO_INC CHAR(1) NOT NULL DEFAULT 'N', OBSOLETES VARCHAR(255));
-- The columns, in the order of ID: the name in the database, the type, NOT NULL (Y) and a
-- length that overrides the type's where it is set and within the type's MAXLENGTH.
CREATE TABLE Dcfields (ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY, COLID VARCHAR(16) NOT NULL,
	DBNAME VARCHAR(64) NOT NULL, VR CHAR(2) NOT NULL, ISNOTNULL CHAR(1) NOT NULL DEFAULT 'N',
	MAXLEN INT NOT NULL DEFAULT 0);
CREATE TABLE Dctypes (VR CHAR(2) NOT NULL PRIMARY KEY, DBTYPE VARCHAR(32) NOT NULL,
	CHARSET VARCHAR(32), LEN INT NOT NULL, MAXLENGTH INT NOT NULL, DEFVAL VARCHAR(64));
-- NDX is a comma-separated column list; TYPE is INDEX or UNIQUE, and INDEX where it is null.
CREATE TABLE Dcindexes (TABLENAME VARCHAR(64) NOT NULL, NAME VARCHAR(64), NDX VARCHAR(255) NOT NULL,
	TYPE VARCHAR(6));

INSERT INTO Dctypes VALUES
	('UI', 'CHAR', 'latin1', 64, 64, ''),
	('CS', 'CHAR', NULL, 16, 255, ''),
	('IS', 'INT', NULL, 11, 11, ''),
	('ID', 'BIGINT', NULL, 20, 20, '0');

INSERT INTO Dcfields (COLID, DBNAME, VR, ISNOTNULL, MAXLEN) VALUES
	('SYUI', 'STYIUID', 'UI', 'Y', 0), ('SYMO', 'MODALITY', 'CS', 'N', 0),
	('SYMS', 'MINSOPIUID', 'UI', 'N', 0), ('SYPR', 'PRIORITY', 'IS', 'N', 0),
	('SYRS', 'REPORTST', 'IS', 'N', 0), ('SYNO', 'NUMOFOBJ', 'IS', 'N', 0),
	('SYSS', 'SRCSTUDY', 'UI', 'Y', 0), ('SYBI', 'SBIRADS', 'CS', 'Y', 0),
	('OBSY', 'STYIUID', 'UI', 'Y', 0), ('OBUI', 'SOPIUID', 'UI', 'Y', 0),
	('OBCL', 'SOPCLUID', 'UI', 'N', 0), ('OBRO', 'IROWS', 'IS', 'N', 0),
	('OBCO', 'ICOLUMNS', 'IS', 'N', 0), ('OBNF', 'NOOFFRAMES', 'IS', 'N', 0),
	('OBSZ', 'SIZE', 'IS', 'N', 0), ('OBMO', 'OMODALITY', 'CS', 'N', 0),
	('ARSY', 'STYIUID', 'UI', 'Y', 0), ('ARDI', 'ARCHDIR', 'CS', 'N', 64),
	('ARNO', 'NUMOFOBJ', 'IS', 'N', 0),
	('GRID', 'ID', 'CS', 'Y', 32), ('GRRI', 'RIGHTS', 'CS', 'N', 64),
	('DCNA', 'DCNA', 'CS', 'Y', 32),
	('ELTS', 'ELTS', 'CS', 'Y', 0), ('ENRV', 'RIGHTSVERSION', 'IS', 'N', 0),
	('DTID', 'DOCTYPEID', 'ID', 'Y', 0), ('DTNA', 'DTNA', 'CS', 'Y', 64),
	('DTBE', 'DTBE', 'CS', 'N', 0), ('DTUI', 'DTUI', 'CS', 'N', 0),
	('DTA1', 'DTA1', 'CS', 'N', 0), ('DTA2', 'DTA2', 'CS', 'N', 0), ('DTA3', 'DTA3', 'CS', 'N', 0),
	('DTA4', 'DTA4', 'CS', 'N', 0), ('DTA5', 'DTA5', 'CS', 'N', 0), ('DTA6', 'DTA6', 'CS', 'N', 0),
	('DTA7', 'DTA7', 'CS', 'N', 0);

INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC)
	SELECT 'STUDY', COLID, 'N' FROM Dcfields WHERE COLID LIKE 'SY%'
	UNION SELECT 'OBJECT', COLID, 'N' FROM Dcfields WHERE COLID LIKE 'OB%'
	UNION SELECT 'ARCHIVE', COLID, 'N' FROM Dcfields WHERE COLID LIKE 'AR%'
	UNION SELECT 'GROUPS', COLID, 'N' FROM Dcfields WHERE COLID LIKE 'GR%'
	UNION SELECT 'DEVICECAT', COLID, 'N' FROM Dcfields WHERE COLID='DCNA'
	UNION SELECT 'ENV', COLID, 'N' FROM Dcfields WHERE COLID IN ('ELTS', 'ENRV')
	UNION SELECT 'DOCTYPES', COLID, IF(COLID='DTID', 'Y', 'N') FROM Dcfields WHERE COLID LIKE 'DT%';

INSERT INTO Dcindexes VALUES
	('STUDY', 'iSTYIUID', 'STYIUID', 'UNIQUE'),
	('OBJECT', 'iSTYSOP', 'STYIUID,SOPIUID', 'INDEX');

-- Tables and columns the SQL of DBDataSource, TourenplanerApp, TourenplanerEngine and the tools uses.
-- DBStructure creates every table missing in the database (one statement per ';').
-- Written in Derby SQL; DBStructure maps the types for MySQL/MariaDB and Access (UCanAccess).
CREATE TABLE Paesse (PassID INT PRIMARY KEY, ReferenceID INT, Passname VARCHAR(200), Longitude DOUBLE, Latitude DOUBLE, Hoehe INT, Size INT, Bilder INT, AlternativeNames VARCHAR(1000), Region VARCHAR(1000), disabled CHAR(1));
CREATE TABLE Orte (OrtsID INT PRIMARY KEY, Ortsname VARCHAR(200), Longitude DOUBLE, Latitude DOUBLE, Hoehe INT, Size INT, AlternativeNames VARCHAR(1000), Region VARCHAR(1000), disabled CHAR(1));
CREATE TABLE Wege (ID INT PRIMARY KEY, StartID INT, EndID INT, Stuetzpunkte CLOB, StuetzpunkteReduziert CLOB, Laenge DOUBLE, LaengeGeschaetzt DOUBLE, Priority INT, State INT, Created INT, Author VARCHAR(50), Oneway SMALLINT, Forbidden SMALLINT, Ferry SMALLINT, Cobblestone SMALLINT, ExcludeFromRouting SMALLINT, Region VARCHAR(1000));
CREATE TABLE Facilities (ID INT PRIMARY KEY, name VARCHAR(200), city VARCHAR(200), longitude DOUBLE, latitude DOUBLE, land VARCHAR(200), region VARCHAR(1000), type CHAR(1), description VARCHAR(2000), url VARCHAR(500), disabled CHAR(1));
CREATE TABLE Laender (ID VARCHAR(10) PRIMARY KEY, Name VARCHAR(200), disabled CHAR(1));
CREATE TABLE Regionen (ID BIGINT PRIMARY KEY, Region VARCHAR(200), Land VARCHAR(200), Boundary CLOB, NamePosition VARCHAR(100), showTextLimit BIGINT, quaeldichid BIGINT, disabled CHAR(1), Deaktiviert SMALLINT DEFAULT 0);
CREATE TABLE Lakes (ID BIGINT PRIMARY KEY, name VARCHAR(200), coordinates CLOB, showborder BOOLEAN, disabled CHAR(1));
CREATE TABLE River (ID BIGINT PRIMARY KEY, coordinates CLOB);
CREATE TABLE Borders (ID BIGINT PRIMARY KEY, name VARCHAR(200), coordinates CLOB, disabled CHAR(1));
CREATE TABLE RegionBorders (ID BIGINT PRIMARY KEY, name VARCHAR(200), coordinates CLOB, disabled CHAR(1));
CREATE TABLE LandmarkReplacements (oldID BIGINT, newID BIGINT, disabled CHAR(1));
CREATE TABLE author (ID VARCHAR(50) PRIMARY KEY, Name VARCHAR(200), qdID VARCHAR(50));
CREATE TABLE Locations (LocationID BIGINT, Name VARCHAR(200), Typ VARCHAR(30), Typ_intern INT, PassID BIGINT, OrtsID BIGINT, CountryID VARCHAR(20), RegionID VARCHAR(20), boundary CLOB);
CREATE TABLE FeedbackInfos (ID INT GENERATED ALWAYS AS IDENTITY, Type VARCHAR(20), Subtype VARCHAR(40), ObjektID INT, ValueString VARCHAR(4000), ValueLong INT, ValueDouble DOUBLE, DateSent VARCHAR(30), DateReceived VARCHAR(30), Author INT, CommentAuthor VARCHAR(200), State CHAR(1));
CREATE TABLE Version (VersionID INT PRIMARY KEY, Datum VARCHAR(30));
CREATE TABLE ForceFileUpdate (ID INT GENERATED ALWAYS AS IDENTITY, Filename VARCHAR(255), RandomText VARCHAR(255));
CREATE TABLE OrtRegion (OrtID INT, RegionID INT);
CREATE TABLE WegRegion (WegID INT, RegionID INT);

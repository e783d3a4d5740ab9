/*
 * Checks SqlTables against a live database by running it and reading back what INFORMATION_SCHEMA
 * and the tables hold. Before each test the dictionary script is reloaded, the product tables
 * dropped, the scripts directory emptied and the doctype flag removed, so every test starts from
 * the same state whatever earlier tests changed. The helpers fold a query's rows into one
 * comma-joined string, so a single assertEquals compares every column or index of a table. Most
 * tests start the tool through run, as from the command line; one goes through main, where a
 * failed run is expected to throw.
 */
package cases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs SqlTables against the MariaDB that cases.env names, on a freshly loaded dictionary. */
public class SqlTablesTest
		{
		/**
		 * Opened once in connect and shared by every test.
		 */
		static Connection db;
		/**
		 * Reset empties this directory, so a hook script written by one test never runs in
		 * another.
		 */
		static final File SCRIPTS = new File(SqlTables.SCRIPTSDIRECTORY);
		/**
		 * Deleting this flag in reset lets the one-time doctype reset happen again in each test.
		 */
		static final File FLAG = new File(System.getenv("DATA")+"/update_flags/doctypeDefaults71");

		@BeforeClass
		public static void connect() throws Exception
			{
			// The URL names no database, and allowMultiQueries lets reset send the whole
			// dictionary script in one execute call.
			db = DriverManager.getConnection("jdbc:mysql://"+System.getenv("MYSQL_HOST")+":"
				+System.getenv("MYSQL_TCP_PORT")+"/?allowMultiQueries=true", System.getenv("USER"), null);
			}

		@Before
		public void reset() throws Exception
			{
			// Reloaded first because tests edit Dctables, Dcfields and Dcindexes, and those edits
			// must not leak into the next test.
			sql(new String(Files.readAllBytes(Paths.get("src/main/resources/dictionary.sql"))));
			// NOTES is listed too, since one test defines and creates it through the dictionary.
			sql("DROP TABLE IF EXISTS STUDY, OBJECT, ARCHIVE, GROUPS, DEVICECAT, ENV, DOCTYPES, NOTES");
			SCRIPTS.mkdirs();
			// The mkdirs call above makes the directory exist, so listFiles has a directory to
			// list.
			for(File f : SCRIPTS.listFiles()) f.delete();
			FLAG.getParentFile().mkdirs();
			FLAG.delete();
			}

		static void sql(String sql) throws Exception
			{
			db.createStatement().execute(sql);
			}

		/** @return the first column of the first row, or null where there is none */
		static String value(String sql) throws Exception
			{
			// Only the first row is read, so queries here fold their answer into one row with
			// GROUP_CONCAT.
			ResultSet rs = db.createStatement().executeQuery(sql);
			return rs.next() ? rs.getString(1) : null;
			}

		static int run(String... args)
			{
			// Version 0, a null context as for a command-line start, and null properties, which
			// run replaces with a new Properties; the result is -1 where parsing fails, else the
			// command's own.
			return new SqlTables().run(args, 0, null, null);
			}

		static String columns(String table) throws Exception
			{
			// Each column becomes "name type nullable default[ extra]", with '-' for no default,
			// e.g. "STUDYID bigint(20) NO - auto_increment".
			return value("SELECT GROUP_CONCAT(COLUMN_NAME, ' ', COLUMN_TYPE, ' ', IS_NULLABLE, ' ', IFNULL(COLUMN_DEFAULT, '-'),"
				+" IF(EXTRA='', '', CONCAT(' ', EXTRA)) ORDER BY ORDINAL_POSITION SEPARATOR ', ')"
				+" FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA='imagemedical' AND TABLE_NAME='"+table+"'");
			}

		static String indexes(String table) throws Exception
			{
			// One entry per indexed column, ordered by index then position, so the two-column
			// iSTYSOP appears twice, once for STYIUID and once for SOPIUID.
			return value("SELECT GROUP_CONCAT(INDEX_NAME, IF(NON_UNIQUE, ' INDEX ', ' UNIQUE '), COLUMN_NAME"
				+" ORDER BY INDEX_NAME, SEQ_IN_INDEX SEPARATOR ', ')"
				+" FROM INFORMATION_SCHEMA.STATISTICS WHERE TABLE_SCHEMA='imagemedical' AND TABLE_NAME='"+table+"'");
			}

		static String tables() throws Exception
			{
			// The Dc dictionary tables are left out, so only the tables the tool made are listed.
			return value("SELECT GROUP_CONCAT(TABLE_NAME ORDER BY TABLE_NAME) FROM INFORMATION_SCHEMA.TABLES"
				+" WHERE TABLE_SCHEMA='imagemedical' AND TABLE_NAME NOT LIKE 'Dc%'");
			}

		@Test
		public void startChecksTheNamedTablesOrAllOfThem() throws Exception
			{
			// Naming STUDY and REPORT creates only STUDY; "-d", or no name at all, covers the
			// whole set and recreates the dropped ENV.
			assertEquals(0, run("STUDY", "REPORT"));
			assertEquals("STUDY", tables());
			assertEquals(0, run("-d"));
			assertEquals("ARCHIVE,DEVICECAT,DOCTYPES,ENV,GROUPS,OBJECT,STUDY", tables());
			sql("DROP TABLE ENV");
			assertEquals(0, run());
			assertEquals("ARCHIVE,DEVICECAT,DOCTYPES,ENV,GROUPS,OBJECT,STUDY", tables());
			}

		@Test
		public void createsMissingTablesFromTheirDefinitions() throws Exception
			{
			assertEquals(0, run("STUDY", "OBJECT", "GROUPS", "DOCTYPES"));
			assertEquals("STUDYID bigint(20) NO - auto_increment, STYIUID char(64) NO '', MODALITY char(16) YES NULL,"
				+" MINSOPIUID char(64) YES NULL, PRIORITY int(11) YES NULL, REPORTST int(11) YES NULL,"
				+" NUMOFOBJ int(11) YES NULL, SRCSTUDY char(64) NO '', SBIRADS char(16) NO ''", columns("STUDY"));
			// STYIUID must come out in latin1, not the server's default character set.
			assertEquals("latin1", value("SELECT CHARACTER_SET_NAME FROM INFORMATION_SCHEMA.COLUMNS"
				+" WHERE TABLE_SCHEMA='imagemedical' AND TABLE_NAME='STUDY' AND COLUMN_NAME='STYIUID'"));
			assertEquals("iSTYIUID UNIQUE STYIUID, xSTUDYID UNIQUE STUDYID", indexes("STUDY"));
			assertEquals("iSTYSOP INDEX STYIUID, iSTYSOP INDEX SOPIUID, xOBJECTID UNIQUE OBJECTID", indexes("OBJECT"));
			assertEquals("ID char(32) NO '', RIGHTS char(64) YES NULL", columns("GROUPS"));
			assertEquals("xID UNIQUE ID", indexes("GROUPS"));
			assertEquals("xDOCTYPEID UNIQUE DOCTYPEID", indexes("DOCTYPES"));
			assertTrue(columns("DOCTYPES").startsWith("DOCTYPEID bigint(20) NO - auto_increment, DTNA char(64) NO ''"));
			// Defines a new table NOTES in the dictionary: the auto-increment field comes out
			// bigint(20) with a unique index "x" plus its name, LO maps to char(64), US to
			// int(11), and ISNOTNULL 'Y' gives NOT NULL with no default.
			sql("INSERT INTO Dctypes VALUES ('LO', 'CHAR', NULL, 64, 64, NULL), ('US', 'INT', NULL, 11, 11, NULL)");
			sql("INSERT INTO Dcfields (COLID, DBNAME, VR, ISNOTNULL) VALUES ('NONO', 'NOTENO', 'ID', 'Y'),"
				+" ('NOID', 'ID', 'LO', 'Y'), ('NOCO', 'COUNT', 'US', 'Y')");
			sql("INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC) VALUES ('NOTES', 'NONO', 'Y'), ('NOTES', 'NOID', 'N'),"
				+" ('NOTES', 'NOCO', 'N')");
			assertEquals(0, run("NOTES"));
			String notes = "NOTENO bigint(20) NO - auto_increment, ID char(64) NO -, COUNT int(11) NO -";
			assertEquals(notes, columns("NOTES"));
			assertEquals("xNOTENO UNIQUE NOTENO", indexes("NOTES"));
			// A dropped column is added back and a shrunk one widened, giving the same columns as
			// before.
			sql("ALTER TABLE NOTES DROP COUNT, MODIFY ID CHAR(8)");
			assertEquals(0, run("NOTES"));
			assertEquals(notes, columns("NOTES"));
			}

		@Test
		public void seedsTheDefaultRowsOfNewTables() throws Exception
			{
			assertEquals(0, run("GROUPS", "DEVICECAT", "ENV", "DOCTYPES"));
			// Rows seeded only because the tables are new here: seven groups, two device
			// categories, one ENV row and five doctypes.
			assertEquals("Admin ASBQDEFORTPHWopdsbclxe,Generalist ,Physician ,Radiologist ,Scheduler Hopdsbclxev,"
				+"Technologist ,Transcriptionist T", value("SELECT GROUP_CONCAT(ID, ' ', RIGHTS ORDER BY ID) FROM GROUPS"));
			assertEquals("WAN,LAN", value("SELECT GROUP_CONCAT(DCNA ORDER BY DEVICECATID) FROM DEVICECAT"));
			assertEquals("10000101 1", value("SELECT GROUP_CONCAT(ELTS, ' ', RIGHTSVERSION) FROM ENV"));
			assertEquals("1 Undefined Study 0,2 Exam Study 1,3 Worksheet Study 2,4 Other Study 3,5 Order Data Order 4",
				value("SELECT GROUP_CONCAT(DOCTYPEID, ' ', DTNA, ' ', DTBE, ' ', DTUI ORDER BY DOCTYPEID) FROM DOCTYPES"));
			assertEquals("5", value("SELECT COUNT(*) FROM DOCTYPES WHERE CONCAT(DTA1, DTA2, DTA3, DTA4, DTA5, DTA6, DTA7)"
				+"='YesYesYesYesYesYesYes'"));
			}

		@Test
		public void bringsAnExistingTableInLineAndFailsOnALeftoverWithValues() throws Exception
			{
			// The Java text becomes the SQL literal 'MODAL\\STMOD', stored as MODAL\STMOD, so two
			// old names are listed for SYMO's column and STMOD is renamed to MODALITY.
			sql("UPDATE Dctables SET OBSOLETES='MODAL\\\\STMOD' WHERE COLID='SYMO'");
			// ID ends up as STUDYID under the same xID index, STYIUID is widened to char(64), the
			// empty OLDEMPTY is dropped, and OLDNN and OLDNNC are kept, turned nullable, because
			// they hold values.
			sql("CREATE TABLE STUDY (ID BIGINT NOT NULL, STYIUID CHAR(10) CHARACTER SET latin1 NOT NULL DEFAULT '',"
				+" STMOD CHAR(16), PRIORITY INT, OLDNN INT NOT NULL DEFAULT 0, OLDNNC CHAR(8) NOT NULL DEFAULT 'x', OLDEMPTY CHAR(8),"
				+" UNIQUE xID(ID))");
			sql("INSERT INTO Dcindexes VALUES ('STUDY', 'iMOD', 'MODALITY', NULL)");
			sql("INSERT INTO STUDY (ID, STYIUID, STMOD, OLDNN) VALUES (1, '1.1', 'CT', 5), (2, '1.2', 'MR', 0)");
			try
				{
				// Goes through main, which the test expects to throw once a leftover column with
				// values is found; the changes made before that stay in the table.
				SqlTables.main(new String[]{"STUDY"});
				fail("a leftover column with values must fail the run");
				}
			catch(RuntimeException e){}
			assertEquals("STUDYID bigint(20) NO - auto_increment, STYIUID char(64) NO '', MODALITY char(16) YES NULL,"
				+" MINSOPIUID char(64) YES NULL, PRIORITY int(11) YES NULL, REPORTST int(11) YES NULL,"
				+" NUMOFOBJ int(11) YES NULL, SRCSTUDY char(64) NO '', SBIRADS char(16) NO '', OLDNN int(10) YES 0, OLDNNC char(8) YES 'x'",
				columns("STUDY"));
			assertEquals("iMOD INDEX MODALITY, iSTYIUID UNIQUE STYIUID, xID UNIQUE STUDYID", indexes("STUDY"));
			// Rows survive the rename, with STMOD's values now in MODALITY.
			assertEquals("1 CT 5,2 MR 0", value("SELECT GROUP_CONCAT(STUDYID, ' ', MODALITY, ' ', OLDNN ORDER BY STUDYID) FROM STUDY"));
			}

		@Test
		public void runsTheRemoveAndCreateScripts() throws Exception
			{
			sql("CREATE TABLE GROUPS (ID CHAR(32) NOT NULL DEFAULT '', OLDEMPTY CHAR(8), UNIQUE xID(ID))");
			File ran = new File(SCRIPTS, "ran");
			for(String name : new String[]{"removeGROUPS_OLDEMPTY", "createGRRI"})
				{
				File script = new File(SCRIPTS, name+".sh");
				// Each script appends its own name to the file ran, so the contents show which
				// scripts ran and in what order.
				Files.write(script.toPath(), ("echo "+name+" >> "+ran+"\n").getBytes());
				script.setExecutable(true);
				}
			assertEquals(0, run("GROUPS"));
			// The remove script runs before the create script, each once.
			assertEquals("removeGROUPS_OLDEMPTY\ncreateGRRI\n", new String(Files.readAllBytes(ran.toPath())));
			}

		@Test
		public void backfillsAddedAndChangedColumns() throws Exception
			{
			sql("CREATE TABLE STUDY (STYIUID CHAR(64) CHARACTER SET latin1 NOT NULL DEFAULT '', MODALITY CHAR(16),"
				+" REPORTST BIGINT, SBIRADS CHAR(8) NOT NULL DEFAULT '')");
			sql("CREATE TABLE OBJECT (STYIUID CHAR(64) CHARACTER SET latin1 NOT NULL DEFAULT '',"
				+" SOPIUID CHAR(64) CHARACTER SET latin1 NOT NULL DEFAULT '', SOPCLUID CHAR(64) CHARACTER SET latin1,"
				+" IROWS INT, ICOLUMNS INT, NOOFFRAMES INT)");
			sql("CREATE TABLE ARCHIVE (STYIUID CHAR(64) CHARACTER SET latin1 NOT NULL DEFAULT '', ARCHDIR CHAR(64))");
			sql("INSERT INTO STUDY (STYIUID, MODALITY) VALUES ('1.1', 'CT'), ('1.2', 'MR')");
			// 1.1.1 carries the PBREPORT_SOPCLASS class, so it is handled unlike the two image
			// objects.
			sql("INSERT INTO OBJECT VALUES ('1.1', '1.1.9', NULL, 512, 512, 1), ('1.1', '1.1.3', NULL, 512, 512, 1),"
				+" ('1.1', '1.1.1', '"+System.getenv("PBREPORT_SOPCLASS")+"', 0, 0, 1)");
			sql("INSERT INTO ARCHIVE VALUES ('1.1', 'a1'), ('1.2', 'gone')");
			// Two files under ARCHIVE_DIR/a1/1.1 give 1.1's archive row a count of 2; 1.2's
			// directory gone does not exist, so its count stays NULL.
			File dir = new File(System.getenv("ARCHIVE_DIR")+"/a1/1.1");
			dir.mkdirs();
			new File(dir, "one").createNewFile();
			new File(dir, "two").createNewFile();
			assertEquals(0, run("STUDY", "OBJECT", "ARCHIVE"));
			// For 1.1, MINSOPIUID is 1.1.3, the lowest SOP once 1.1.1 is left out, while NUMOFOBJ
			// counts all 3 objects; 1.2, with no objects, gets ZZZZZZZ and no count; PRIORITY 20,
			// REPORTST 0, SRCSTUDY equal to STYIUID and SBIRADS -_\ are filled for both.
			assertEquals("1.1 1.1.3 20 0 3 1.1 -_\\,1.2 ZZZZZZZ 20 0 - 1.2 -_\\", value("SELECT GROUP_CONCAT(STYIUID, ' ', MINSOPIUID,"
				+" ' ', PRIORITY, ' ', REPORTST, ' ', IFNULL(NUMOFOBJ, '-'), ' ', SRCSTUDY, ' ', SBIRADS ORDER BY STYIUID) FROM STUDY"));
			// Image objects copy the study's modality into OMODALITY; the report object gets none
			// and its NOOFFRAMES is set from 1 to 0.
			assertEquals("1.1.1 0 -,1.1.3 1 CT,1.1.9 1 CT", value("SELECT GROUP_CONCAT(SOPIUID, ' ', NOOFFRAMES, ' ',"
				+" IFNULL(OMODALITY, '-') ORDER BY SOPIUID) FROM OBJECT"));
			assertEquals("2,-", value("SELECT GROUP_CONCAT(IFNULL(NUMOFOBJ, '-') ORDER BY STYIUID) FROM ARCHIVE"));
			}

		@Test
		public void resetsTheDoctypesOnceThenShiftsIdsReadAsOne() throws Exception
			{
			assertEquals(0, run("DOCTYPES"));
			sql("INSERT INTO DOCTYPES (DTNA) VALUES ('Custom')");
			// The second run resets the table once: Custom is gone and the five defaults come back
			// with ids 7 to 11.
			assertEquals(0, run("DOCTYPES"));
			assertTrue(FLAG.exists());
			assertEquals("7 Undefined,8 Exam,9 Worksheet,10 Other,11 Order Data",
				value("SELECT GROUP_CONCAT(DOCTYPEID, ' ', DTNA ORDER BY DOCTYPEID) FROM DOCTYPES"));
			// ORDER BY applies the shift lowest id first, so 7 becomes 1 before 8 becomes 2 and
			// the unique key never sees two rows with one id.
			sql("UPDATE DOCTYPES SET DOCTYPEID=DOCTYPEID-6 ORDER BY DOCTYPEID");
			assertEquals(0, run("DOCTYPES"));
			// Ids 1 to 5 are shifted up by 5, to 6 to 10, and a further run leaves them there, so
			// the shift is applied once.
			assertEquals(0, run("DOCTYPES"));
			assertEquals("6,7,8,9,10", value("SELECT GROUP_CONCAT(DOCTYPEID ORDER BY DOCTYPEID) FROM DOCTYPES"));
			assertEquals("11", value("SELECT AUTO_INCREMENT FROM INFORMATION_SCHEMA.TABLES"
				+" WHERE TABLE_SCHEMA='imagemedical' AND TABLE_NAME='DOCTYPES'"));
			}

		@Test
		public void logsTheStepsToSyslog() throws Exception
			{
			StringBuilder log = new StringBuilder();
			// Listens on UDP 514 of the loopback address, where Syslog sends each message.
			try(DatagramSocket syslogd = new DatagramSocket(514, InetAddress.getLoopbackAddress()))
				{
				// After the run, the loop reads until no datagram arrives within 500 ms; the
				// SocketTimeoutException is its normal way out.
				syslogd.setSoTimeout(500);
				assertEquals(0, run("DEVICECAT"));
				byte[] buf = new byte[65536];
				try
					{
					while(true)
						{
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						syslogd.receive(p);
						log.append(new String(p.getData(), 0, p.getLength())).append('\n');
						}
					}
				catch(SocketTimeoutException e){}
				}
			// PRI 135 = 16*8 + 7 (local0, debug) for the first message, and 134 = 16*8 + 6
			// (local0, info) for the Create Table line.
			assertTrue(log.toString(), log.toString().startsWith("<135>SqlTables: Checking table: DEVICECAT\n"));
			assertTrue(log.toString(), log.toString().contains("\n<134>SqlTables: Create Table DEVICECAT(\n"));
			}

		@Test
		public void renamesThatCannotBeDoneAbortTheCheck() throws Exception
			{
			sql("CREATE TABLE STUDY (STYIUID CHAR(64) CHARACTER SET latin1 NOT NULL DEFAULT '', OLDMOD CHAR(16))");
			String before = columns("STUDY");
			// Two fields both claiming OLDMOD as their old name make the run return -1 with STUDY
			// untouched.
			sql("UPDATE Dctables SET OBSOLETES='OLDMOD' WHERE COLID IN ('SYMO', 'SYBI')");
			assertEquals(-1, run("STUDY"));
			assertEquals(before, columns("STUDY"));
			sql("UPDATE Dctables SET OBSOLETES=NULL WHERE COLID='SYBI'");
			// A DBNAME holding a comma also fails the run, again leaving the table as it was.
			sql("UPDATE Dcfields SET DBNAME='MODALITY,PRIORITY' WHERE COLID='SYMO'");
			assertEquals(-1, run("STUDY"));
			assertEquals(before, columns("STUDY"));
			}

		@Test
		public void anIndexProvidesItsPrefixesAndUniqueOnlyWhenUnique()
			{
			// An index provides another of its type whose columns are a prefix of its own; a
			// UNIQUE one is not provided by a plain INDEX, a longer one or null is never provided,
			// while unique (a, b) provides unique (a).
			SqlTables.IndexProp abc = index(SqlTables.IndexType.INDEX, "a", "b", "c");
			assertTrue(abc.provides(index(SqlTables.IndexType.INDEX, "a", "b")));
			assertFalse(abc.provides(index(SqlTables.IndexType.INDEX, "b")));
			assertFalse(abc.provides(index(SqlTables.IndexType.INDEX, "a", "b", "c", "d")));
			assertFalse(abc.provides(index(SqlTables.IndexType.UNIQUE, "a")));
			assertTrue(index(SqlTables.IndexType.UNIQUE, "a", "b").provides(index(SqlTables.IndexType.UNIQUE, "a")));
			assertFalse(abc.provides(null));
			}

		static SqlTables.IndexProp index(SqlTables.IndexType type, String... columns)
			{
			// Every helper index is named "i", so the checks differ only in columns and type.
			SqlTables.IndexProp ret = new SqlTables.IndexProp("i");
			for(String c : columns) ret.addColumn(c);
			ret.setType(type);
			return ret;
			}

		@Test
		public void argumentsDropAllUpToTheFirstColon()
			{
			Properties args = new Properties();
			// Everything up to the first colon of an argument is dropped, so "x:y:STUDY" becomes
			// "y:STUDY"; each argument is stored as a key with the value "on".
			assertTrue(new SqlTables().parseArguments(new String[]{"x:y:STUDY", "-d"}, args));
			// Copied into a TreeMap so the keys print in sorted order.
			assertEquals("{-d=on, y:STUDY=on}", new java.util.TreeMap<Object, Object>(args).toString());
			}
		}

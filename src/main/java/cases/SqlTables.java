/*
 * Brings MySQL tables into line with column, type and index definitions stored in metadata tables:
 * Dctables joined with the fields and types tables, plus the index table. runCommand picks table
 * names and, for each name listed in Dctables, either builds the table with createTable and seeds
 * it through onCreateTable, or reconciles it with checkAndFixTableFields. Reconciling renames,
 * adds, changes and drops columns and adds missing indexes through ALTER TABLE, then calls
 * onTableChanged to back-fill data for particular fields and doMiscOnTables for doctype defaults.
 * Every method shares the static connection DB, opened lazily by createDBconnection, and the
 * static logger.
 */
package cases;

import imagemed.imsession.IMEnvBase;
import imagemed.imtables.IMBaseFieldManager;
import imagemed.jsputil.DotcomToolbox;
import imagemed.taskd.IMScript;
import imagemed.taskd.IMScriptContext;
import imagemed.util.Helper;
import imagemed.util.Syslog;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Runs as an IMScript: parseArguments turns arguments into properties, runCommand processes the
 * tables, and main turns a nonzero result into an exception.
 */
public class SqlTables extends IMScript
		{
		/**
		 * Passed to onTableChanged: ADD for columns just added to a table, CHANGE for columns
		 * whose definition was altered.
		 */
		static final int CONVERT_MODE_ADD = 1;
		static final int CONVERT_MODE_CHANGE = 2;
		
		/**
		 * Base folder for the optional shell scripts remove<table>_<column>.sh and
		 * create<COLID>.sh, which checkAndFixTableFields runs when they exist.
		 */
		final static String SCRIPTSDIRECTORY = IMEnvBase.getEnv("CASES_HOME")+"/databasescripts/";
	
		static Syslog logger; 
		static {
			try
				{
				// A failure here is reported through Helper.ERRORLOG and standard output instead
				// of stopping the class from loading.
				logger = new Syslog("SqlTables", 0, IMEnvBase.getEnv("LOG_FACILITY"));
				}
			catch (Throwable th)
				{
				Helper.ERRORLOG("SqlTables", Helper.throwable2String(th));
				System.out.println("Failed to initialize logger: " + Helper.throwable2String(th));
				}
		}
	
		/**
		 * One connection shared by every method; createDBconnection replaces it whenever
		 * hasDBConnection reports it unusable.
		 */
		static Connection DB = null;
		/**
		 * Counts a connection as live only if it is non-null, not closed and answers a trivial
		 * query, so a link the server has dropped is also detected; any Throwable means not
		 * connected.
		 */
		static boolean hasDBConnection()
		{
		if(DB==null) return false;
		try
			{
			if(DB.isClosed()) return false;
			Statement st = DB.createStatement();
			st.executeQuery("select 1").close();
			st.close();
			}
		catch(Throwable th){return false;}
		return true;
		}

		private static boolean printDebug = false;
		/**
		 * Writes to standard output only when printDebug is set, but always sends to syslog at
		 * severity 7 (debug).
		 */
		private static void DEBUG(String mess)
			{
			if (printDebug) System.out.println(mess);
			logger.syslog(7, mess);
			}

		/**
		 * Same as DEBUG but at syslog severity 3 (error).
		 */
		private static void ERROR(String mess)
			{
			if (printDebug) System.out.println(mess);
			logger.syslog(3, mess);
			}
			

		private static void createDBconnection() throws SQLException
			{
			if(hasDBConnection()) return;
			try
				{
				String url = null;
				String host = IMEnvBase.getEnv("MYSQL_HOST");
				if(host==null) host="localhost";
				url = host+":"+IMEnvBase.getEnv("MYSQL_TCP_PORT");
				// jdbcCompliantTruncation=false is a MySQL Connector/J option that stops data
				// truncation from being raised as an exception.
				url = "jdbc:mysql://"+url+"/imagemedical?dontTrackOpenResources=true"
					+"&jdbcCompliantTruncation=false";
				// Loading the driver class named in the environment lets it register with
				// DriverManager before getConnection.
				Class.forName(IMEnvBase.getEnv("MYSQL_JDBC_DRIVER")).newInstance();
				DB = DriverManager.getConnection(url, IMEnvBase.getEnv("USER"), null);
				}
			catch(SQLException e){throw e;}
			catch(Throwable th){throw new SQLException("No Environment for SQL connection!");}		
			}
		
		/**
		 * Builds and runs a CREATE TABLE from the field definitions of tableName, taken in f.ID
		 * order, then the index rows for that table, then a closing UNIQUE key. It returns true
		 * whenever it does not throw.
		 */
		static boolean createTable( String tableName) throws SQLException
			{
			int fieldsNo = 0;
			StringBuffer fieldsProfiles = new StringBuffer();
			// Column chosen for the final UNIQUE key, with a priority level: 0 means none, 1 an ID
			// or <table>ID column, 2 an auto-increment column. A later column of equal or lower
			// level replaces an earlier one, e.g. ID followed by an auto-increment SEQ column ends
			// with SEQ.
			String	sCROSSINDEX = null;
			int sCROSSINDEX_Level = 0;
			
			createDBconnection();
			PreparedStatement psFields = DB.prepareStatement(
				"SELECT f.DBNAME, f.ISNOTNULL, t.DBTYPE, t.CHARSET, t.LEN, t.MAXLENGTH, f.MAXLEN, t.DEFVAL, tab.AUTO_INC FROM "
					+IMEnvBase.getEnv("FIELDSTBL")+" as f, "+IMEnvBase.getEnv("TYPESTBL")	+" as t, Dctables as tab"
					+" WHERE f.VR=t.VR and f.COLID=tab.COLID AND tab.TABLENAME='"+tableName+"' ORDER BY f.ID");
			ResultSet rs = psFields.executeQuery();
			while(rs.next())
				{
				String dbcol = rs.getString("f.DBNAME") ;
				if(("ID".equals(dbcol) || (tableName+"ID").equals(dbcol)) && sCROSSINDEX_Level<=1)
					{sCROSSINDEX=dbcol; sCROSSINDEX_Level=1;}
				String notnull = rs.getString("f.ISNOTNULL");
				String type = rs.getString("t.DBTYPE");
				String charset = rs.getString("t.CHARSET");
				int len = rs.getInt("t.LEN") ;
				int flen = rs.getInt("f.MAXLEN");
				int maxlen = rs.getInt("t.MAXLENGTH");
				String defval = rs.getString("t.DEFVAL");
				String autoinc = rs.getString("tab.AUTO_INC");
				
				// The field's MAXLEN overrides the type's LEN only when nonzero and not above the
				// type's MAXLENGTH, e.g. LEN 64, MAXLENGTH 255 and MAXLEN 128 give 128, while
				// MAXLEN 300 leaves 64.
				if(flen!=0 && flen<=maxlen) len = flen;
				// A CHAR longer than 255, e.g. length 1000, is created as VARCHAR instead.
				if("CHAR".equals(type) && len > 255) type="VARCHAR";
				String q="";

				// The length goes right after the base keyword and any suffix of DBTYPE is kept,
				// e.g. "CHAR BINARY" with length 16 becomes "CHAR(16) BINARY"; q makes defaults of
				// character columns quoted.
				if(type.startsWith("CHAR")) {type = "CHAR("+len+")"+type.substring(4); q="'";}
				else if(type.startsWith("VARCHAR")) {type = "VARCHAR("+len+")"+type.substring(7); q="'";}
				
				// Every clause ends with ",\n" because the UNIQUE clause added at the end always
				// follows and closes the list.
				fieldsProfiles.append( dbcol+" "+type);
				if(charset!=null && !"".equals(charset))
					fieldsProfiles.append(" CHARACTER SET "+charset);
				if("Y".equals(notnull))
					fieldsProfiles.append(" NOT NULL");
				if("Y".equals(autoinc))
					{
					fieldsProfiles.append(" auto_increment");
					if(sCROSSINDEX_Level<=2)
						{sCROSSINDEX=dbcol; sCROSSINDEX_Level=2;}
					}
				// A non-empty default is encoded and quoted. A NOT NULL field with an empty one
				// still gets an explicit DEFAULT from the raw value, e.g. DEFAULT '' on a CHAR
				// column, and with a null one gets no DEFAULT.
				if(defval!=null && !"".equals(defval) && ! "Y".equals(autoinc))				
					fieldsProfiles.append(" DEFAULT "+q+Helper.sqlEncode(defval)+q);
				else if("Y".equals(notnull) && ! "Y".equals(autoinc) && defval!=null)
					fieldsProfiles.append(" DEFAULT "+q+defval+q);
				fieldsProfiles.append(",\n");
				}
			rs.close();
			
			// Each index row gives a keyword, a name and a column list, e.g. TYPE UNIQUE, NAME
			// xPAT, NDX "PATID,DATE" give "UNIQUE xPAT(PATID,DATE)"; a null name leaves the index
			// unnamed and a null type means INDEX.
			String sql = "SELECT NAME, NDX, TYPE FROM "+IMEnvBase.getEnv("FLDNDXTBL")+" WHERE TABLENAME='"+tableName+"'";
			PreparedStatement ps = DB.prepareStatement(sql);
			logger.syslog(7, sql );
			rs = ps.executeQuery();
			while(rs.next())
				{
				String name = rs.getString("NAME");
				String ndx = rs.getString("NDX");
				String type = rs.getString("TYPE");
				logger.syslog(7, name +", " + ndx +", " +type);
				if(name==null) name="";
				if(type==null) type="INDEX";
				fieldsProfiles.append(type+" "+name+"("+ndx+"),\n");
				}
			rs.close();

			StringBuffer createSQL = new StringBuffer();
			createSQL
				.append( "Create Table "+tableName+"(\n");

			// With no ID-like or auto-increment column, a BIGINT auto-increment <table>ID column
			// is placed first and becomes the unique key, e.g. table Foo gets FooID and "UNIQUE
			// xFooID(FooID)".
			if(sCROSSINDEX==null)
				{
				createSQL.append(tableName+"ID BIGINT NOT NULL auto_increment,\n");
				sCROSSINDEX=tableName+"ID";
				}
				
			// The key is named "x" plus the column, the pattern checkAndFixTableFields skips when
			// it reads existing indexes.
			fieldsProfiles.append("UNIQUE x"+sCROSSINDEX+"("+sCROSSINDEX+")\n)");

			createSQL.append( fieldsProfiles);
			logger.syslog(6, createSQL.toString());
			
			PreparedStatement psCreate = DB.prepareStatement( createSQL.toString());
			psCreate.execute();
			return true;
			}

		/**
		 * Rewinds with beforeFirst and stops on the first row whose column equals value, so on
		 * true the cursor stays on that row and callers then read its other columns; on false it
		 * sits after the last row. value must not be null, and an SQLException, e.g. from a result
		 * set that cannot rewind, yields false.
		 */
		static boolean find(ResultSet rs, String name, String value)
			{
			try{
				rs.beforeFirst();
				while(rs.next())
					if(value.equals(rs.getString(name)))
						return true; 
				}
			catch(SQLException e){}
			return false;
			}

		/**
		 * The two index kinds compared; their names match the SQL keywords, and valueOf parses the
		 * TYPE column into them.
		 */
		enum IndexType {INDEX,UNIQUE};
		
		/**
		 * One index as an ordered column list, a kind and a matched flag that
		 * checkAndFixTableFields sets while pairing existing with expected indexes.
		 */
		public static class IndexProp
			{
			private final LinkedList<String> namelist = new LinkedList<String>();
			private IndexType indextype;
			private boolean matched = false;
			private final String m_name;
			
			public IndexProp(String name)
				{
				this.m_name = name;
				}
			
			/** add a column to the index */
			public void addColumn(String name)
				{
				namelist.add(name);
				}
	
			/** @return true if this index might serve all the needs of the provided index */
			public boolean provides(IndexProp p)
				{
				// The given index's columns must be a leading prefix of this one's, in the same
				// order, and uniqueness is required only when the given index is unique, e.g. an
				// existing INDEX on (A,B,C) provides INDEX (A,B) but not (B) or UNIQUE (A,B).
				if(p==null || p.namelist.size()>namelist.size())
					return false;
				for(int i=0; i<p.namelist.size(); i++)
					if(!p.namelist.get(i).equals( namelist.get(i)))
						return false;
				if(p.indextype==IndexType.UNIQUE && indextype!=IndexType.UNIQUE)
					return false;
				return true;
				}
			
			public String getColumns()
				{
				// Gives the columns comma-joined, e.g. "A,B"; at least one column is needed, since
				// substring(1) of an empty string throws.
				String ret = "";
				for(String n : namelist) ret += ","+n;
				return ret.substring(1);
				}
			public void setType(IndexType value){indextype=value;}
			public void setMatched(boolean v){matched=v;}
			public boolean isMatched(){return matched;}
			public String getName(){return m_name;}
			public IndexType getType(){return indextype;}
			@Override
			public boolean equals(Object o)
				{
				// Compares kind, columns and matched flag but not the name; indextype must already
				// be set, as equals is called on it.
				if(o instanceof IndexProp)
					{
					IndexProp v = (IndexProp)o;
					return indextype.equals(v.indextype) && namelist.equals(v.namelist) && matched==v.matched;
					}
				else return false;
				}
			@Override
			public String toString()
				{
				StringBuffer b = new StringBuffer();
				b.append("(").append(getName())
				.append(" : ").append(indextype)
				.append(" : [").append(getColumns()).append("]")
				.append(" : ").append(matched)
				.append(")");
				return b.toString();
				}
			}
		
		/**
		 * Places the column definition FIRST when after_col is null or AFTER that column, so an
		 * added column lands where the definition order puts it, e.g. "INT NOT NULL AFTER PATID".
		 */
		private static String getColDef(ResultSet rs, String after_col)  throws SQLException
			{
			return getColDef(rs)+(after_col==null ? " FIRST" : " AFTER "+after_col);
			}

		/**
		 * Builds the column type clause, without the name, from the row rs currently points at,
		 * using the same length, CHAR-to-VARCHAR, charset, NOT NULL, auto-increment and default
		 * rules as createTable.
		 */
		private static String getColDef(ResultSet rs )  throws SQLException
			{
			boolean notnull = "Y".equals(rs.getString("f.ISNOTNULL"));
			String type = rs.getString("t.DBTYPE");
			String charset = rs.getString("t.CHARSET");
			int len = rs.getInt("t.LEN") ;
			int flen = rs.getInt("f.MAXLEN");
			int maxlen = rs.getInt("t.MAXLENGTH");
			String defval = rs.getString("t.DEFVAL");
			boolean autoinc = "Y".equals(rs.getString("tab.AUTO_INC"));				
			
			String q="";
			if(flen!=0 && flen<=maxlen) len = flen;
			if("CHAR".equals(type) && len > 255) type="VARCHAR";
			if(type.startsWith("CHAR")) {type = "CHAR("+len+")"+type.substring(4); q="'";}
			else if(type.startsWith("VARCHAR")) {type = "VARCHAR("+len+")"+type.substring(7); q="'";}
				
			StringBuffer ret = new StringBuffer(type);
			if(charset!=null && !"".equals(charset))
				ret.append(" CHARACTER SET "+charset);
			if(notnull)
				ret.append(" NOT NULL");
			if(autoinc)
				ret.append(" auto_increment");
			if(defval!=null && !"".equals(defval) && ! autoinc)
				ret.append(" DEFAULT "+q+Helper.sqlEncode(defval)+q);
			else if(notnull && ! autoinc && defval!=null)
				ret.append(" DEFAULT "+q+defval+q);
			return ret.toString();
			}

		private static Set<String> getPrimaryFields(String table)
			throws SQLException
		    { 
		    // SHOW COLUMNS marks primary key columns with PRI in its Key column; a table without a
		    // primary key gives an empty set.
		    ResultSet keys = DB.createStatement().executeQuery("show columns from "+table);
		    Set<String> ret = new HashSet<String>();
		    while (keys.next())
		        if("PRI".equals(keys.getString("KEY")))
		            ret.add(keys.getString("FIELD"));
		    keys.close();
		    return ret;
		    }
		
		/**
		 * Reconciles an existing table in phases: renames columns listed as obsolete names,
		 * compares each defined field with the column metadata to collect ADD and CHANGE clauses,
		 * pairs expected with existing indexes, then runs two ALTER TABLE statements, the optional
		 * scripts and the onTableChanged hooks. It returns false early, before any other change,
		 * on a rename conflict or a failed rename, and later on a failed ALTER or a column that
		 * still holds data.
		 */
		static boolean checkAndFixTableFields(String tableName, boolean verbose) throws SQLException
			{
			createDBconnection();
			DatabaseMetaData md = null;
			// addSQles feeds the first ALTER (adds, the ID rename and MODIFY of leftover columns);
			// changeSQLes feeds the second, together with DROP COLUMN clauses.
			Vector addSQles=new Vector();
			Vector changeSQLes=new Vector();
			boolean success=true;
			HashSet addedFields = new HashSet();
			HashSet changedFields = new HashSet();
			HashSet toDeleteFields = new HashSet();
			// addedIDs holds the COLIDs of added columns, used to find create scripts;
			// renamedFields maps each old column name to the COLID of the field that took it.
			HashSet addedIDs = new HashSet();
			Map renamedFields = new HashMap();
			
			PreparedStatement psFields = DB.prepareStatement(
				"SELECT f.DBNAME, f.COLID, f.ISNOTNULL, t.DBTYPE, t.CHARSET, t.LEN, f.MAXLEN, t.MAXLENGTH, t.DEFVAL, tab.AUTO_INC, tab.OBSOLETES FROM "
					+IMEnvBase.getEnv("FIELDSTBL")+" as f, "+IMEnvBase.getEnv("TYPESTBL")	+" as t, Dctables as tab"
					+" WHERE f.VR=t.VR and f.COLID=tab.COLID AND tab.TABLENAME='"+tableName+"' ORDER BY f.ID");

			ResultSet rs = psFields.executeQuery();
			/** NOTE: that this must happen before getting column information 
			    from the db, because the column names in the db are changed. */
			ResultSet columns=null;
			// Repeats as long as a pass renamed something, re-reading the column metadata each
			// time because renames change which columns exist; after the loop, columns holds the
			// final metadata used by every later step.
			while(true)
			    {
			    boolean repeat = false;
			    md = DB.getMetaData();
			    columns = md.getColumns(null,null, tableName,"");
			    
			    rs.beforeFirst();
			    String fldname = null;
			    String renames = "";
				while(rs.next())
					{
					fldname = rs.getString("f.DBNAME");
					String colID = rs.getString("f.COLID");
					String obsoletes = rs.getString("tab.OBSOLETES");
					// A field already present in the table needs no rename.
					if(find(columns,"COLUMN_NAME", fldname)) continue;
			        String def = getColDef(rs);
					
					if(null==obsoletes || obsoletes.length()<1) continue;
					// OBSOLETES is a backslash-separated list of former column names, e.g.
					// PNAME\PATNAME; the first one that exists in the table is used.
					StringTokenizer tok = new StringTokenizer(obsoletes,"\\");
					String obsolete = null;
					while(tok.hasMoreTokens())
						{
						String o = tok.nextToken();
						if(find(columns,"COLUMN_NAME", o))
						    {
						    // An old column claimed earlier in the same pass by another field
						    // cannot be renamed twice, so the whole check stops with false.
						    if(renamedFields.containsKey(o))
						    	{
						    	ERROR("SQLTables failed for table "+tableName+": the source field "+o+
						    			" should be renamed to multiple fields: "+
						    			colID+", "+renamedFields.get(o));
						    	return false;
						    	}
						    if(null==obsolete)
						    	{
						    	obsolete=o;
						    	break;
						    	}
						    }
						}
					
					if(null!=obsolete) 
					    {
					    // Names containing commas are rejected, since a rename maps one column to
					    // one column.
					    if(obsolete.indexOf(',')>-1 || fldname.indexOf(',')>-1)
					    	{
					    	ERROR("SQLTables failed for table "+tableName+": "+
					    			"renaming multi-fields is not supported: "+obsolete+"->"+fldname);
					    	return false;
					    	}
					    repeat=true;
					    renamedFields.put(obsolete,colID);
					    // Clauses are joined with a leading ", " that substring(1) strips below,
					    // e.g. ", change PNAME PATNAME VARCHAR(64)" becomes "ALTER TABLE T  change
					    // PNAME PATNAME VARCHAR(64)".
					    renames += ", change "+obsolete+" "+fldname+" "+def;
					    }
					}
			    try
			        {
			        if(renames.length()>0)
			            {
			            String sql = "ALTER TABLE "+tableName + " " + renames.substring(1);
					    logger.syslog(6, sql);
					    DB.prepareStatement(sql).execute();
			            renames="";
			            }
			        }
			    catch(SQLException e)
			        {
			        ERROR("SQLTables exception: "+Helper.throwable2String(e));
			        return false;
			        }
			    
			    if(!repeat) break;
			    }
			
		    String fldname = null;
		    // Starts with every existing column; each defined field removes its own name below, so
		    // the leftovers are columns with no definition.
		    Set unmatchedColumns = new HashSet(); // add all columns to be removed
		    columns.beforeFirst();
		    while(columns.next())
		    	{
		    	unmatchedColumns.add(columns.getString("COLUMN_NAME"));
		    	}
		    
		    rs.beforeFirst();
			fldname = null;
			while(rs.next())
				{
				// Keeps the previous field's name, so an added column is placed after the field
				// defined before it, or first for the first field.
				String last = fldname;
				fldname = rs.getString("f.DBNAME");
				String colID = rs.getString("f.COLID");
				boolean notnull = "Y".equals(rs.getString("f.ISNOTNULL"));
				String type = rs.getString("t.DBTYPE");
				String charset = rs.getString("t.CHARSET");
				int len = rs.getInt("t.LEN") ;
				int flen = rs.getInt("f.MAXLEN");
				int maxlen = rs.getInt("t.MAXLENGTH");
				String defval = rs.getString("t.DEFVAL");
				boolean autoinc = "Y".equals(rs.getString("tab.AUTO_INC"));				
				// Auto-increment fields are treated as NOT NULL, so the comparison expects
				// IS_NULLABLE to be NO for them.
				if(autoinc) notnull=true;				
				if(flen!=0 && flen<=maxlen) len = flen;
				if("CHAR".equals(type) && len > 255) type="VARCHAR";
				
				/// not found
				if(!find(columns,"COLUMN_NAME", fldname))
					{
			        // A missing field becomes an ADD clause and is remembered for the create
			        // scripts and the ADD hook; it was never in unmatchedColumns, so continue
			        // loses nothing.
			        String def = getColDef(rs,last);
			        String nm = " ADD "+fldname+" "+def;
					addedFields.add(fldname);
				    addSQles.add(nm);
			        addedIDs.add(colID);
					continue;
					}
					
					
				// column record in DB found
				boolean DB_notnull = "NO".equals(columns.getString("IS_NULLABLE"));
				String DB_type = columns.getString("TYPE_NAME");
				int DB_len = columns.getInt("COLUMN_SIZE");
				String DB_defval = columns.getString("COLUMN_DEF");
				
				// A CHAR column with a collation ending in "bin" gets " BINARY" appended, so it
				// can equal a DBTYPE such as "CHAR BINARY".
				if("CHAR".equals(DB_type))
				    {
				    String sql = "select COLLATION_NAME from INFORMATION_SCHEMA.COLUMNS"+
				        " where TABLE_NAME='"+tableName+"' AND COLUMN_NAME='"+fldname+"'";
				    try
				        {
				        ResultSet rs0 = DB.createStatement().executeQuery(sql);
				        while(rs0.next())
				            {
				            String cl = rs0.getString("COLLATION_NAME");
				            if(cl!=null && cl.endsWith("bin"))
				                DB_type += " BINARY";
				            }
				        }
				    catch(SQLException e)
                        {
                        ERROR("SQLTables exception: "+Helper.throwable2String(e));
                        }
				    }
			    // With a scale present, DECIMAL becomes e.g. "DECIMAL(10,2)" from COLUMN_SIZE 10
			    // and DECIMAL_DIGITS 2, so it compares against a DBTYPE that carries precision and
			    // scale.
			    if("DECIMAL".equals(DB_type.trim()))
			        {
			        String scale=columns.getString("DECIMAL_DIGITS");
			        if(scale!=null)
			            {
			            DB_type+="("+DB_len+","+scale+")";
			            Helper.DEBUG("decimal type converted:"+DB_type);
			            }
			        }
					
				
				boolean not_null_ok = (DB_notnull==notnull);
				boolean type_ok = DB_type.compareToIgnoreCase(type)==0;
				boolean type_len_ok = DB_len == len;
				boolean defval_ok = false;
				// Defaults match when both are null, when the table has none and the definition is
				// empty only if the column is nullable, or when the table's default equals the
				// defined one; a null table default against a non-empty definition never matches.
				if(DB_defval==null && defval==null)
					defval_ok=true;
				else if(DB_defval==null && ("".equals(defval)))
					defval_ok=!DB_notnull;
				else if(DB_defval!=null)
					defval_ok = DB_defval.equals(defval);

				// When the type matches, lengths are not compared for INT, BIGINT and FLOAT.
				if(type_ok && ("INT".equals(type) || "BIGINT".equals(type) || "FLOAT".equals(type)))
					type_len_ok = true;
				// && binds tighter than ||, so a default mismatch counts only for
				// non-auto-increment fields, while nullability, type and length mismatches always
				// count.
				if( !not_null_ok || !type_ok || !type_len_ok || !defval_ok && !autoinc)
					{
					logger.syslog(7, 
						"notNullOK: "+not_null_ok+"; typeOK: "+type_ok+
						"; lengthOK: "+type_len_ok+"; defaultOK: "+defval_ok+
						"; type: "+DB_type+"; ftype: "+type);
					logger.syslog(7, "Name:"+fldname 
						+" defval:'"+DB_defval+"'"
						+" fdefval:'"+defval+"'");
					
					String q="";
					// The definition is rebuilt as in getColDef, but with auto-increment already
					// forced to NOT NULL, e.g. " CHANGE NAME NAME VARCHAR(64) NOT NULL DEFAULT ''"
					// for a NOT NULL field with an empty default.
					if(type.startsWith("CHAR")) {type = "CHAR("+len+")"+type.substring(4); q="'";}
					else if(type.startsWith("VARCHAR")) {type = "VARCHAR("+len+")"+type.substring(7); q="'";}
					
					if(charset!=null && !"".equals(charset)) type=type+" CHARACTER SET "+charset;
					
			        String nm = " CHANGE "+fldname+" "+fldname+" "+type;
					if(notnull) nm=nm+" NOT NULL";
					if(autoinc) nm=nm+" auto_increment";

					if(defval!=null && !"".equals(defval) && ! autoinc)
						nm=nm+" DEFAULT "+q+Helper.sqlEncode(defval)+q;
					else if(notnull && ! autoinc && defval!=null)
						nm=nm+" DEFAULT "+q+defval+q;
					
					changedFields.add(fldname);
					changeSQLes.add(nm);
					}
				// A defined field is never a removal candidate.
				unmatchedColumns.remove(fldname);
			    }
        	
    		// In the object table, ID and <object table>ID are kept out of removal.
    		if(tableName.equals(IMEnvBase.getEnv("OBJECTTBL")))
        		{
    			unmatchedColumns.remove("ID");
    			unmatchedColumns.remove(IMEnvBase.getEnv("OBJECTTBL")+"ID");
        		}
    		
    		// For leftover columns, <table>ID is kept, a column named ID is renamed to <table>ID
    		// as a BIGINT auto-increment, and a NOT NULL column gets a MODIFY clause without NOT
    		// NULL, while nullable ones need nothing here.
    		for (Iterator iterator = unmatchedColumns.iterator(); iterator.hasNext();)
			    {
			    String col = (String) iterator.next();
    			// do not remove primary field
    			if((tableName+"ID").equals(col))
    				continue;
    			// do not remove deprecated primary field
    			if("ID".equals(col))
    				{
    				addSQles.add(" change ID "+tableName+"ID BIGINT NOT NULL auto_increment");
    				continue;
    				}
    			
    			if(find(columns,"COLUMN_NAME", col))
    				{
    				boolean DB_notnull = "NO".equals(columns.getString("IS_NULLABLE"));
    				if(!DB_notnull)
    				    continue;
    				String DB_type = columns.getString("TYPE_NAME");
    				int DB_len = columns.getInt("COLUMN_SIZE");
    				String DB_defval = columns.getString("COLUMN_DEF");
    				// Keeps only type and size, e.g. VARCHAR with size 64 gives "VARCHAR(64)",
    				// plus any default, encoded and quoted.
    				String mess = " MODIFY "+col+" "+DB_type+"("+DB_len+")";
    				if(DB_defval!=null && !"".equals(DB_defval))
    					mess=mess+" DEFAULT '"+Helper.sqlEncode(DB_defval)+"'";
    				addSQles.add(mess);
    				}
			    }
    		
		    // check and fix indices
    		
    		Map mapExistingIndices = new TreeMap<String,IndexProp>();
    		List listExpectedIndices = new LinkedList();
    		
			Statement pss = DB.createStatement();
			// Only the first auto-increment column found is used, to recognise its generated key
			// name.
			ResultSet rs0 = pss.executeQuery("select DBNAME from Dctables natural join Dcfields where "+
			    "TABLENAME='"+tableName+"' AND AUTO_INC='Y'");
			String auto_inc_col = null;
			if(rs0.next()) auto_inc_col=rs0.getString("DBNAME"); 
			rs0.close();
			
 	        // getIndexInfo returns one row per indexed column in column order, so rows sharing an
 	        // INDEX_NAME build up that index's column list.
 	        ResultSet indices = md.getIndexInfo(null,null, tableName, false, false);

 	        while(indices.next())
 	            {
 	            String name = indices.getString("INDEX_NAME");
 	            if("".equals(name))
 	                continue;
 	            // Skips the keys createTable generates (xID, x<table>ID, x<auto-increment
 	            // column>), so they are never matched, reported or duplicated.
 	            if("xID".equals(name) || ("x"+tableName+"ID").equals(name))
 	                {
 	                DEBUG("Ignoring auto-generated index "+name);
 	                continue;
 	                }
 				if(auto_inc_col!=null && ("x"+auto_inc_col).equals(name))
 				    {
 	                DEBUG("Ignoring auto-increment index "+name);
 	                continue;
 				    }
		        if(null==mapExistingIndices.get(name))
		            mapExistingIndices.put( name, new IndexProp(name));
		        ((IndexProp)mapExistingIndices.get(name)).addColumn(indices.getString("COLUMN_NAME"));
		        ((IndexProp)mapExistingIndices.get(name)).setType(
		            "false".equals(indices.getString("NON_UNIQUE"))
		                ? IndexType.UNIQUE : IndexType.INDEX);
 	            }
			DEBUG("\nExisting indexes: "
			    +Helper.toString(mapExistingIndices.values()));
			 
			PreparedStatement psIndices = DB.prepareStatement(
				"SELECT NAME, NDX, TYPE FROM "+IMEnvBase.getEnv("FLDNDXTBL")+
					" WHERE TABLENAME='"+tableName+"'");

			rs0 = psIndices.executeQuery();
			while(rs0.next())
			    {
			    // A null name becomes empty, so the ADD clause built later leaves the index name
			    // to the server.
			    String name = null==rs0.getString("NAME") ? "" : rs0.getString("NAME");
			    IndexProp ip = new IndexProp(name);
			    
		        // NDX is a comma-separated column list. TYPE must be exactly INDEX or UNIQUE,
		        // otherwise valueOf throws, and a null TYPE is INDEX, as in createTable.
		        String[] x =rs0.getString("NDX").split(",");
		        for(int i=0; i<x.length; i++)
			        ip.addColumn(x[i]);
        
				ip.setType(IndexType.valueOf(null==rs0.getString("TYPE") ? "INDEX" : rs0.getString("TYPE")));
				listExpectedIndices.add(ip);
			    }	
			DEBUG("\nExpected indexes: "+Helper.toString(listExpectedIndices)+"\n");
		
		    // look for provided indices
		    
		    Iterator others = listExpectedIndices.iterator();
		    while(others.hasNext())
		        {
		        Iterator matches = mapExistingIndices.values().iterator();
		        IndexProp expected = (IndexProp) others.next();
		        while(matches.hasNext())
		            {
		            IndexProp match = (IndexProp) matches.next();
		            if(match.provides(expected))
		                {
		                DEBUG(match + " satisfies " + expected);
		                match.setMatched(true);
		                expected.setMatched(true);
		                break;
		                }
		            }
		        }
		    DEBUG("\nExisting indexes after matching: "+Helper.toString(mapExistingIndices.values()));
		    DEBUG("\nExpected indexes after matching: "+Helper.toString(listExpectedIndices));
		    
            Set primaryFields = getPrimaryFields(tableName);		        	
		    DEBUG("\nDetected primary fields: "+Helper.toString(primaryFields));
		    // check existing indeces
		    
		    for(Iterator i = mapExistingIndices.keySet().iterator(); i.hasNext();)
		        {
		        String index = (String) i.next();
		        IndexProp idx = (IndexProp) mapExistingIndices.get(index);
		        // An index counts as primary when named PRIMARY or when its columns, in any order,
		        // equal the primary key columns; this loop only logs, and no existing index is
		        // dropped.
		        boolean isPrimary = "PRIMARY".equals(index) 
		            || primaryFields.equals(new HashSet(idx.namelist));
		        if(!idx.isMatched())
		            {
		            if(isPrimary)
		            	DEBUG("Skip dropping [supposedly] primary index "+ idx);
		            else
		                DEBUG("Index "+ idx + " is not needed and may be dropped manually.");
		            }
		        else if(isPrimary)
		        	DEBUG("Primary index detected: "+ idx);
		        }
		    // Each expected index left unsatisfied becomes e.g. " ADD UNIQUE xPAT (PATID,DATE)" in
		    // the second ALTER.
		    for(Iterator i = listExpectedIndices.iterator(); i.hasNext();)
		        {
		        IndexProp idx = (IndexProp) i.next();
		        if(!idx.isMatched())
		            {
			        DEBUG("Adding index " + idx);
		            String nm =" ADD "+idx.getType()+" "+idx.getName()+" ("+idx.getColumns()+")";
		            changeSQLes.add(nm);
		            }
		        }
			
			// Records whether any ALTER is pending; drops set it later too, and it triggers the
			// trial select at the end.
			boolean changedFieldsDefs = (addSQles.size()>0 || changeSQLes.size()>0);
			  
				// execute add fields
			String addSQLline = "";
			while(addSQles.size()>0)
				{
				String t = (String)addSQles.remove(0);
				addSQLline = addSQLline + ", " + t;
				}
			if(addSQLline.length()>0)
				{
				// First ALTER, for adds, the ID rename and the MODIFYs; a failure is logged, marks
				// the result false, and the remaining steps still run.
				String tableCommand = "ALTER TABLE "+tableName + " " + addSQLline.substring(1);
				try
					{
					logger.syslog(6, "ALTER1: "+tableCommand);
					PreparedStatement psCreate = DB.prepareStatement( tableCommand);
					psCreate.execute();
					}
				catch(SQLException e)
					{
					ERROR("SQLTables exception: "+Helper.throwable2String(e));
					success=false;
					}
				}

				// Remove scripts run for every leftover column whose script exists, while the
				// column still exists, because drops come only with the second ALTER; this
				// includes columns later kept because they hold data.
				for (Iterator iterator = unmatchedColumns.iterator(); iterator.hasNext();)
					{
					String col = (String) iterator.next();
					String scriptName =SCRIPTSDIRECTORY+"remove"+tableName+"_"+col+".sh";
					if(new File(scriptName).exists())
						{
						Helper.DEBUG("checkAndFixTableFields","Script for removing, name: "+scriptName);
						String scriptOut = Helper.runCommand(scriptName);
						Helper.DEBUG("checkAndFixTableFields","Script output: "+scriptOut);
						}
					}
			
			// Create scripts run after the first ALTER, so the added columns already exist when
			// they run.
			for (Iterator iterator = addedIDs.iterator(); iterator.hasNext();)
				{
				String id = (String) iterator.next();
				String scriptName =SCRIPTSDIRECTORY+"create"+id+".sh";
				if(new File(scriptName).exists())
					{
					Helper.DEBUG("checkAndFixTableFields","Script for creating, name: "+scriptName);
					String scriptOut = Helper.runCommand(scriptName);
					Helper.DEBUG("checkAndFixTableFields","Script output: "+scriptOut);
					}
				}
		
			// execute change fields definition
			addSQLline = "";
			while(changeSQLes.size()>0)
			    {
			    String t = (String)changeSQLes.remove(0);
			    addSQLline = addSQLline + ", " + t;
				}
			try
				{
				// A leftover column is dropped only if it has no value that is both non-null and
				// non-empty, e.g. one row holding "x" keeps the column and marks the result false.
				for(Iterator i = unmatchedColumns.iterator() ; i.hasNext();)
					{
					String col = (String) i.next();
					if("ID".equals(col) || (tableName+"ID").equals(col))
						continue;
					Statement psVAL = DB.createStatement();
					ResultSet resvalID = psVAL.executeQuery("select "+col+" from "
					    +tableName+" where "+col+" IS NOT NULL AND "+col+" != ''");
					if( resvalID.next())
						{
						ERROR("SQLTables problem: wanted to remove the field: "+col+
						    " in table: "+tableName+", but not all values are NULL or empty. Removing is not done.");
						success=false;
						psVAL.close();
						continue;
						}
					psVAL.close();
					String mess = " DROP COLUMN "+col;
					addSQLline +=", "+mess;
					changedFieldsDefs=true;
					}
				}
			catch(SQLException e)
				{
				ERROR("SQLTables exception (at deleting fields): "+Helper.throwable2String(e));
				success=false;
				}
			// Second ALTER, carrying changes, new indexes and drops in one statement, so one bad
			// clause fails them all.
			if(addSQLline.length()>0)
				{
    			String tableCommand = "ALTER TABLE "+tableName + " " + addSQLline.substring(1);
    			try
    				{
					logger.syslog(6, "ALTER2: "+tableCommand);
    				PreparedStatement psCreate = DB.prepareStatement( tableCommand);
    				psCreate.execute();
    				}
    			catch(SQLException e)
    				{
    				ERROR("SQLTables exception (at deleting fields): "+Helper.throwable2String(e));
    				success=false;
    				}
				}
											
			if(changedFieldsDefs)
				{
				// Trial select after structural changes; its errors are ignored.
				String cmdSelect = "select * from "+tableName+" limit 1";
				try
					{
					logger.syslog(6, cmdSelect);
					PreparedStatement psSelect = DB.prepareStatement(cmdSelect);
					psSelect.execute();
					}
				catch(SQLException e){}
				}
			// Errors from the ADD hooks propagate to the caller, while those from the CHANGE hooks
			// are swallowed; set iteration order is unspecified.
			for(Iterator ii = addedFields.iterator(); ii.hasNext();)
				onTableChanged(tableName, (String)ii.next(), CONVERT_MODE_ADD);
			for(Iterator ii = changedFields.iterator(); ii.hasNext();)
				try{
				onTableChanged(tableName, (String)ii.next(), CONVERT_MODE_CHANGE);
				}catch(SQLException e){
				}
			// Runs after every reconciled table.
			doMiscOnTables();
			return success;
			}

		/**
		 * A flag file decides the branch. Without it, every doctype row is deleted, the defaults
		 * are inserted and the flag is written, so later runs take the other branch; if inserting
		 * fails, the flag is not written and the next run repeats this. Errors are only logged.
		 */
		static void doMiscOnTables()
			{
			String fname = IMEnvBase.getEnv("DATA")+"/update_flags/doctypeDefaults71";
			boolean alreadyUpdated = new File(fname).exists();
			
			try	{ 		
				createDBconnection();	
				if(alreadyUpdated)
					{
					Statement st = DB.createStatement();
					ResultSet rs = st.executeQuery("SELECT DOCTYPEID, count(*) FROM " 
							+IMEnvBase.getEnv("DOCTYPETBL")+" order by DOCTYPEID limit 1");
					if(rs.next())
						{
						// When the first column is 1, every DOCTYPEID is raised by 5, highest
						// first so no update lands on an ID still in use, and AUTO_INCREMENT is
						// set to count+6; e.g. IDs 1..3 become 6..8 and the next ID is 9.
						if(rs.getInt(1)==1)
							{
							int count = rs.getInt(2);
							st.execute("update " +IMEnvBase.getEnv("DOCTYPETBL")
								+" set DOCTYPEID=DOCTYPEID+5 ORDER BY DOCTYPEID DESC");
							st.execute("ALTER TABLE " + IMEnvBase.getEnv("DOCTYPETBL")
								+" AUTO_INCREMENT = "+(count+6));
							}					
						}
					else Helper.ERRORLOG("No default doctypes!!!");
					}
				else
					{
					DB.createStatement().execute("DELETE FROM "+IMEnvBase.getEnv("DOCTYPETBL"));
					addDefaultDoctypes();
					Helper.writeTextFile( fname, "yes");
					}
				}	
		  	catch(Throwable e) {
		  			ERROR("SQL error inserting default categories into DOCTYPES table (update): "+Helper.throwable2String(e));
		  			}
			}
			
		/**
		 * Back-fills data after a column was added or changed, choosing the work by table name
		 * from the environment, field name and mode; every other combination, including any on the
		 * report and access tables, does nothing.
		 */
		static void onTableChanged( String tbname, String fldname, int type) throws SQLException
			{
			logger.syslog( 6, "onTableChanged "+tbname+"("+fldname+":"+type+")");
			createDBconnection();	
			
			if( tbname.equals(IMEnvBase.getEnv("STUDYTBL")))
				{
				// For each study, stores the smallest SOPIUID among its objects with nonzero rows
				// and columns.
				if( "MINSOPIUID".equals(fldname) && type==CONVERT_MODE_ADD)
					{
					PreparedStatement psSTY = DB.prepareStatement(
						"select STYIUID from "+IMEnvBase.getEnv("STUDYTBL"));
					ResultSet rsSTY = psSTY.executeQuery();
					while(rsSTY.next())
						{
						String styiuid = rsSTY.getString("STYIUID");
						
						String sqlMINSOPICLASS = "select MIN(SOPIUID) as MINSOPI from "
							+IMEnvBase.getEnv("OBJECTTBL")+" where STYIUID=? "+
							"and IROWS>0 and ICOLUMNS>0";
						PreparedStatement psMINSOPICLASS = DB.prepareStatement( sqlMINSOPICLASS);
						psMINSOPICLASS.setString(1, styiuid);
						ResultSet rsMINSOPICLASS = psMINSOPICLASS.executeQuery();
						if(rsMINSOPICLASS.next())
							{
							String mss = rsMINSOPICLASS.getString("MINSOPI");
							// MIN over no rows still returns one row holding NULL, so a study with
							// no such object gets this fixed fallback value.
							if(null==mss || "".equals(mss)) mss="ZZZZZZZ";
							String fill = "update "+IMEnvBase.getEnv("STUDYTBL")+
								" set MINSOPIUID=? where STYIUID=?";
							logger.syslog(6, fill+" ["+mss+", "+styiuid+"]" );
							PreparedStatement psFILL = DB.prepareStatement( fill);
							psFILL.setString(1, mss);
							psFILL.setString(2, styiuid);
							psFILL.execute();
							psFILL.close();
							}
						rsMINSOPICLASS.close();
						psMINSOPICLASS.close();
						}
					rsSTY.close();
					}
				else if( "PRIORITY".equals(fldname) && type==CONVERT_MODE_ADD)
					{
					// Rows added without a priority get 20.
					String fill = "update "+IMEnvBase.getEnv("STUDYTBL")+
						" set PRIORITY=20 where PRIORITY IS NULL";
					logger.syslog(6, fill );
					PreparedStatement psFILL = DB.prepareStatement( fill);
					psFILL.execute();
					}
				else if( "REPORTST".equals(fldname) && type==CONVERT_MODE_CHANGE)
					{
					// Null REPORTST values become 0.
					String fill = "update "+IMEnvBase.getEnv("STUDYTBL")+
						" set REPORTST=0 where REPORTST IS NULL";
					logger.syslog(6, fill );
					PreparedStatement psFILL = DB.prepareStatement( fill);
					psFILL.execute();
					}
				else if( "NUMOFOBJ".equals(fldname) && type==CONVERT_MODE_ADD)
					{
					// Counts objects per study; a study with no objects is absent from the grouped
					// result and keeps its value.
					String fill = "select STYIUID, count(*) as NUMOBJS from "
						+IMEnvBase.getEnv("OBJECTTBL")+" group by STYIUID";
					logger.syslog(6, fill );
					PreparedStatement psFILL = DB.prepareStatement( fill);
					ResultSet rs = psFILL.executeQuery();
					while(rs.next())
						{
						String styiuid = rs.getString("STYIUID");
						int numobjs = rs.getInt("NUMOBJS");
						fill = "update "+IMEnvBase.getEnv("STUDYTBL")+" set NUMOFOBJ="+numobjs
							+" where STYIUID=?";
						logger.syslog(6, fill+" ["+styiuid+"]" );
						PreparedStatement psUPD = DB.prepareStatement( fill);
						psUPD.setString(1, styiuid);
						psUPD.executeUpdate();
						}
					rs.close();
					}
				else if( "SRCSTUDY".equals(fldname) && type==CONVERT_MODE_ADD)
					{
					// An empty source study is set to the study's own STYIUID.
					String sql = "update "+IMEnvBase.getEnv("STUDYTBL")
						+" set SRCSTUDY=STYIUID where SRCSTUDY=''";
					logger.syslog(6, sql );
					PreparedStatement ps = DB.prepareStatement( sql);
					ps.execute();
					}
				else if( "SBIRADS".equals(fldname) && type==CONVERT_MODE_CHANGE)
					{
					// Empty SBIRADS values are replaced with a fixed literal.
					String sql = "update "+IMEnvBase.getEnv("STUDYTBL")
						+" set SBIRADS='-_\\\\' where SBIRADS=''";
					logger.syslog(6, sql );
					PreparedStatement ps = DB.prepareStatement( sql);
					ps.execute();
					}
				}
			else if( tbname.equals(IMEnvBase.getEnv("OBJECTTBL")))
				{
				// Adding SIZE to the object table sets NOOFFRAMES to 0 on objects whose SOP class
				// equals PBREPORT_SOPCLASS.
				if( "SIZE".equals(fldname) && type==CONVERT_MODE_ADD)
					{
					String fill = "update "+IMEnvBase.getEnv("OBJECTTBL")
						+" set NOOFFRAMES=0 where SOPCLUID='"+IMEnvBase.getEnv("PBREPORT_SOPCLASS")+"'";
					logger.syslog(6, fill );
					PreparedStatement psFILL = DB.prepareStatement( fill);
					psFILL.execute();
					}
				else if( "OMODALITY".equals(fldname) && type==CONVERT_MODE_ADD)
					{
					// Copies each study's modality onto its objects with nonzero rows and columns;
					// rows with a null modality or UID are skipped, and a failed update is ignored
					// so the rest continue.
					String fill = "select MODALITY, STYIUID from "+IMEnvBase.getEnv("STUDYTBL");
					PreparedStatement psFILL = DB.prepareStatement( fill);
					ResultSet rs = psFILL.executeQuery();
					String q0 = "update "+IMEnvBase.getEnv("OBJECTTBL")
						+" SET OMODALITY=? where STYIUID=? AND IROWS<>0 AND ICOLUMNS<>0";
					while(rs.next())
						{
						try {
							String modality = rs.getString("MODALITY");
							String styiuid = rs.getString("STYIUID");
							if(modality==null || styiuid==null) continue;
							logger.syslog(6, q0+" ["+modality+", "+styiuid+"]" );
							PreparedStatement psUPD = DB.prepareStatement( q0);
							psUPD.setString(1, modality);
							psUPD.setString(2, styiuid);
							psUPD.execute();
							}
						catch(SQLException e){}
						}
					rs.close();
					}
				}
			else if( tbname.equals(IMEnvBase.getEnv("REPORTTBL")))
				{
				}
			else if( tbname.equals(IMEnvBase.getEnv("ARCHIVETBL")))
				{
				if( "NUMOFOBJ".equals(fldname) && type==CONVERT_MODE_ADD)
					{
					// A study listed under two archive directories is updated once per directory,
					// and the later update wins because it is keyed on STYIUID only.
					String fill = "select distinct STYIUID,ARCHDIR from "+IMEnvBase.getEnv("ARCHIVETBL");
					logger.syslog( 6, fill );
					PreparedStatement psFILL = DB.prepareStatement( fill);
					ResultSet rs = psFILL.executeQuery();
					while(rs.next())
						{
						String styiuid = rs.getString("STYIUID");
						String archdirname = rs.getString("ARCHDIR");
						String objcountDirectory = IMEnvBase.getEnv("ARCHIVE_DIR") + "/" + archdirname + "/" + styiuid;
						File objcountDir = new File( objcountDirectory);
						// listFiles returns null for a missing directory, whose row keeps its
						// value. Only plain files are counted.
						File[] objfiles = objcountDir.listFiles( new FileFilter() {	public boolean accept(File f) { return f.isFile(); }} );
						if(objfiles==null) continue;
						// e.g. a directory with 12 files and one subfolder stores 12.
						int numofobjects = objfiles.length;
						fill = "update "+IMEnvBase.getEnv("ARCHIVETBL")+" set NUMOFOBJ="+numofobjects
							+" where STYIUID=?";
						logger.syslog( 6, fill+" ["+styiuid+"]" );
						PreparedStatement psUPD = DB.prepareStatement( fill);
						psUPD.setString(1, styiuid);
						psUPD.executeUpdate();
						}
					rs.close();
					}
				}
			else if( tbname.equals(IMEnvBase.getEnv("ACCESSTBL")))
				{
				}
			}
			
		/**
		 * Looks the name up as a TABLE through the metadata; any SQLException gives false, so
		 * runCommand then tries to create the table.
		 */
		static boolean existsTable( String tname)
			{
			boolean ret = false;
			try
				{
				createDBconnection();
				DatabaseMetaData md = DB.getMetaData();
				ResultSet tables = md.getTables( null, null, tname, new String[]{"TABLE"});
				ret = tables.next();
				tables.close();
				}
			catch(SQLException e){}
			return ret;
			}
			
		/**
		 * Inserts five default doctypes, resolving column names through
		 * IMBaseFieldManager.staticGetDbName; each insert is a separate statement, so a failure
		 * midway keeps the rows already inserted.
		 */
		static void addDefaultDoctypes() throws SQLException
			{
			createDBconnection();

			DB.createStatement().execute("INSERT INTO "+IMEnvBase.getEnv("DOCTYPETBL")
				+"("+IMBaseFieldManager.staticGetDbName("DTNA")+" , "+IMBaseFieldManager.staticGetDbName("DTBE")
				+" , "+IMBaseFieldManager.staticGetDbName("DTUI")+" , "+IMBaseFieldManager.staticGetDbName("DTA1")
				+" , "+IMBaseFieldManager.staticGetDbName("DTA2")+" , "+IMBaseFieldManager.staticGetDbName("DTA3")
				+" , "+IMBaseFieldManager.staticGetDbName("DTA4")+" , "+IMBaseFieldManager.staticGetDbName("DTA5")
				+" , "+IMBaseFieldManager.staticGetDbName("DTA6")+" , "+IMBaseFieldManager.staticGetDbName("DTA7")
				+") VALUES('Undefined', 'Study', '0', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes' )");
			DB.createStatement().execute("INSERT INTO "+IMEnvBase.getEnv("DOCTYPETBL")
				+"("+IMBaseFieldManager.staticGetDbName("DTNA")+" , "+IMBaseFieldManager.staticGetDbName("DTBE")
				+" , "+IMBaseFieldManager.staticGetDbName("DTUI")+" , "+IMBaseFieldManager.staticGetDbName("DTA1")
				+" , "+IMBaseFieldManager.staticGetDbName("DTA2")+" , "+IMBaseFieldManager.staticGetDbName("DTA3")
				+" , "+IMBaseFieldManager.staticGetDbName("DTA4")+" , "+IMBaseFieldManager.staticGetDbName("DTA5")
				+" , "+IMBaseFieldManager.staticGetDbName("DTA6")+" , "+IMBaseFieldManager.staticGetDbName("DTA7")
				+") VALUES('Exam', 'Study', '1', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes' )");
			DB.createStatement().execute("INSERT INTO "+IMEnvBase.getEnv("DOCTYPETBL")
				+"("+IMBaseFieldManager.staticGetDbName("DTNA")+" , "+IMBaseFieldManager.staticGetDbName("DTBE")
				+" , "+IMBaseFieldManager.staticGetDbName("DTUI")+" , "+IMBaseFieldManager.staticGetDbName("DTA1")
				+" , "+IMBaseFieldManager.staticGetDbName("DTA2")+" , "+IMBaseFieldManager.staticGetDbName("DTA3")
				+" , "+IMBaseFieldManager.staticGetDbName("DTA4")+" , "+IMBaseFieldManager.staticGetDbName("DTA5")
				+" , "+IMBaseFieldManager.staticGetDbName("DTA6")+" , "+IMBaseFieldManager.staticGetDbName("DTA7")
				+") VALUES('Worksheet', 'Study', '2', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes')");
			DB.createStatement().execute("INSERT INTO "+IMEnvBase.getEnv("DOCTYPETBL")
				+"("+IMBaseFieldManager.staticGetDbName("DTNA")+" , "+IMBaseFieldManager.staticGetDbName("DTBE")
				+" , "+IMBaseFieldManager.staticGetDbName("DTUI")+" , "+IMBaseFieldManager.staticGetDbName("DTA1")
				+" , "+IMBaseFieldManager.staticGetDbName("DTA2")+" , "+IMBaseFieldManager.staticGetDbName("DTA3")
				+" , "+IMBaseFieldManager.staticGetDbName("DTA4")+" , "+IMBaseFieldManager.staticGetDbName("DTA5")
				+" , "+IMBaseFieldManager.staticGetDbName("DTA6")+" , "+IMBaseFieldManager.staticGetDbName("DTA7")
				+") VALUES('Other', 'Study', '3', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes')");
			DB.createStatement().execute("INSERT INTO "+IMEnvBase.getEnv("DOCTYPETBL")
				+"("+IMBaseFieldManager.staticGetDbName("DTNA")+" , "+IMBaseFieldManager.staticGetDbName("DTBE")
				+" , "+IMBaseFieldManager.staticGetDbName("DTUI")+" , "+IMBaseFieldManager.staticGetDbName("DTA1")
				+" , "+IMBaseFieldManager.staticGetDbName("DTA2")+" , "+IMBaseFieldManager.staticGetDbName("DTA3")
				+" , "+IMBaseFieldManager.staticGetDbName("DTA4")+" , "+IMBaseFieldManager.staticGetDbName("DTA5")
				+" , "+IMBaseFieldManager.staticGetDbName("DTA6")+" , "+IMBaseFieldManager.staticGetDbName("DTA7")
				+") VALUES('Order Data', 'Order', '4', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes')");
			}
			
		/**
		 * Seeds default rows into a newly created groups, device category, environment or doctype
		 * table; any other table gets nothing, and SQL errors are logged, not thrown.
		 */
		static void onCreateTable( String name)
			{
			if( name.equals(IMEnvBase.getEnv("GROUPSTBL")))
				{
				try
					{
					createDBconnection();
					DB.createStatement().execute("INSERT INTO "+IMEnvBase.getEnv("GROUPSTBL")
						+" (ID, RIGHTS) VALUES('Admin','ASBQDEFORTPHWopdsbclxe')");
					DB.createStatement().execute("INSERT INTO "+IMEnvBase.getEnv("GROUPSTBL")
						+" (ID, RIGHTS) VALUES('Generalist','')");
					DB.createStatement().execute("INSERT INTO "+IMEnvBase.getEnv("GROUPSTBL")
						+" (ID, RIGHTS) VALUES('Physician','')");
					DB.createStatement().execute("INSERT INTO "+IMEnvBase.getEnv("GROUPSTBL")
						+" (ID, RIGHTS) VALUES('Radiologist','')");
					DB.createStatement().execute("INSERT INTO "+IMEnvBase.getEnv("GROUPSTBL")
						+" (ID, RIGHTS) VALUES('Technologist','')");
					DB.createStatement().execute("INSERT INTO "+IMEnvBase.getEnv("GROUPSTBL")
						+" (ID, RIGHTS) VALUES('Transcriptionist','T')");
					DB.createStatement().execute("INSERT INTO "+IMEnvBase.getEnv("GROUPSTBL")
						+" (ID, RIGHTS) VALUES('Scheduler','Hopdsbclxev')");
					}
				catch(SQLException e)
					{
					ERROR("SQL error inserting default groups into GROUPS table");
					}
				}
			else if(name.equals(IMEnvBase.getEnv("DEVICECATTBL")))
				{
				// create default device categories
				try
					{
					createDBconnection();
					DB.createStatement().execute("INSERT INTO "+IMEnvBase.getEnv("DEVICECATTBL")
						+"("+IMBaseFieldManager.staticGetDbName("DCNA")+") VALUES('WAN')");
					DB.createStatement().execute("INSERT INTO "+IMEnvBase.getEnv("DEVICECATTBL")
						+"("+IMBaseFieldManager.staticGetDbName("DCNA")+") VALUES('LAN')");
					}
				catch(SQLException e)
					{
					ERROR("SQL error inserting default categories into DEVICE CATEGORIES table");
					}
				}
			else if(name.equals(IMEnvBase.getEnv("ENVTBL")))
				{
				// create defaults for ENV
				try
					{
					createDBconnection();
					// RIGHTSVERSION is inserted without quotes, so it must be a valid SQL literal
					// such as a number.
					DB.createStatement().execute("INSERT INTO "+IMEnvBase.getEnv("ENVTBL")
						+"("+IMBaseFieldManager.staticGetDbName("ELTS")+", RIGHTSVERSION) VALUES('10000101', "
						+IMEnvBase.getEnv("RIGHTSVERSION")+")");
					}
				catch(SQLException e)
					{
					ERROR("SQL error inserting default values into ENV table");
					}
				}
			else if(name.equals(IMEnvBase.getEnv("DOCTYPETBL")))
				{
				// create default doctypes
				try
					{
					addDefaultDoctypes();
					}
				catch(SQLException e)
					{
					ERROR("SQL error inserting default categories into DOCTYPES table");
					}
				}
			}
		
		@Override
		protected boolean parseArguments(String[] arguments, Properties args)
			{
			// Each argument becomes a property set to "on", with any text up to the first colon
			// removed, e.g. "x:Patients" gives Patients and "-d" stays "-d"; duplicates collapse
			// into one.
			if(arguments!=null)
				for(int ii=0; ii<arguments.length; ii++)
					try
						{
						String name = arguments[ii];
						int index = name.indexOf(':');
						if(index!=-1) name = name.substring(index+1);
						args.setProperty(name, "on");
						}
					catch(Throwable th)
						{
						ERROR("Exception while parsing arguments : " + th.toString());
						return false;
						}
			return true;
			}
	
		@Override
		protected int runCommand(Properties props, int version,IMScriptContext context)
			{
			boolean success = true;
			printDebug = false;
			String[] tables = DotcomToolbox.m_tables;
			// Without a table named every table from DotcomToolbox.m_tables is processed. "-d" only
			// turns on debug output, and any other argument is a table name. Properties enumerate
			// in no set order, so given tables run in arbitrary order.
			if(!props.isEmpty())
				{
				Vector v = new Vector();
				Enumeration en = props.propertyNames();
				while(en.hasMoreElements())
					{
					String tab = (String) en.nextElement();
					if("-d".equals(tab)) printDebug = true;
					else v.add(tab);
					}
				if(!v.isEmpty()) tables = (String[]) v.toArray(new String[0]);
				}

			// A table missing from Dctables is skipped with an error but does not mark failure; an
			// existing table is reconciled, otherwise it is created and seeded, and any
			// SQLException marks failure while the loop continues. The result is 0 on success,
			// otherwise -1.
			for(int ii=0; ii<tables.length; ii++)
				try
					{
					DEBUG("Checking table: "+tables[ii]);
					createDBconnection();
					PreparedStatement pst = DB.prepareStatement(
						"select * from Dctables where TABLENAME=?");
					pst.setString(1, tables[ii]);
					if(!pst.executeQuery().first())
						{
						ERROR("Skipping unknown table: "+tables[ii]);
						continue;
						}
					
					if(existsTable( tables[ii]))
						{
						if(!checkAndFixTableFields(tables[ii],printDebug)) success=false;
						}
					else
						{
						if(createTable( tables[ii]))
							onCreateTable( tables[ii]);
						else success=false;
						}
					}
				catch(SQLException e)
					{
					ERROR("SQL Exception: "+Helper.throwable2String(e));
					success = false;
					}
			return success ? 0 : -1;
			}
	
		@Override
		protected String getDisplayName(Properties args)
			{
			// Fixed name, whatever the arguments.
			return "Checks and updates database table structures";
			}
	
		@Override
		protected List<String> getResources(Properties args)
			{
			// Declares a single resource, "System.DB".
			ArrayList<String> r = new ArrayList<String>();
			r.add("System.DB");
			return r;
			}
		
		public static void main(String[] args)
		{
		// Runs the script with version 0 and nulls for the remaining parameters; a nonzero result
		// throws, so the JVM exits with a nonzero status.
		int ret = new SqlTables().run(args, 0, null, null);
		logger.syslog(6, "Return "+ret);
		if (ret!=0) throw new RuntimeException();
		}

		}

package imagemed.imtables;

import imagemed.imsession.IMEnvBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The field definitions of the fields table (FIELDSTBL) in the database imagemedical. */
public class IMBaseFieldManager
		{
		private static Connection DB = null;

		/** @return the DBNAME of the field with that COLID, or null where there is none */
		public static String staticGetDbName(String colId) throws SQLException
			{
			if(DB==null || DB.isClosed())
				DB = DriverManager.getConnection("jdbc:mysql://"+IMEnvBase.getEnv("MYSQL_HOST")+":"
					+IMEnvBase.getEnv("MYSQL_TCP_PORT")+"/imagemedical", IMEnvBase.getEnv("USER"), null);
			PreparedStatement ps = DB.prepareStatement(
				"SELECT DBNAME FROM "+IMEnvBase.getEnv("FIELDSTBL")+" WHERE COLID=?");
			ps.setString(1, colId);
			ResultSet rs = ps.executeQuery();
			String ret = rs.next() ? rs.getString("DBNAME") : null;
			ps.close();
			return ret;
			}
		}

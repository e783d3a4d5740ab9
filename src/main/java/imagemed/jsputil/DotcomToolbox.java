/*
 * Lists the product's table names, each read from its environment setting when the class loads; an
 * unset setting leaves null in its slot.
 */
package imagemed.jsputil;

import imagemed.imsession.IMEnvBase;

public class DotcomToolbox
		{
		/** The product's tables, named by their settings. */
		public static String[] m_tables = {
			IMEnvBase.getEnv("STUDYTBL"), IMEnvBase.getEnv("OBJECTTBL"), IMEnvBase.getEnv("REPORTTBL"),
			IMEnvBase.getEnv("ARCHIVETBL"), IMEnvBase.getEnv("ACCESSTBL"), IMEnvBase.getEnv("GROUPSTBL"),
			IMEnvBase.getEnv("DEVICECATTBL"), IMEnvBase.getEnv("ENVTBL"), IMEnvBase.getEnv("DOCTYPETBL")};
		}

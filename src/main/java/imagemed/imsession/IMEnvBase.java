package imagemed.imsession;

/** The product's settings, read from the process environment. */
public class IMEnvBase
		{
		/** @return the value of the setting, or null where it is not set */
		public static String getEnv(String name)
			{
			return System.getenv(name);
			}
		}

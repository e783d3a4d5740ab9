package imagemed.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;

public class Helper
		{
		/** Writes to standard error, so it works where syslog does not. */
		public static void ERRORLOG(String ident, String message)
			{
			System.err.println(ident+": "+message);
			}

		public static void ERRORLOG(String message)
			{
			System.err.println(message);
			}

		public static void DEBUG(String message)
			{
			ERRORLOG(message);
			}

		public static void DEBUG(String ident, String message)
			{
			ERRORLOG(ident, message);
			}

		/** @return the stack trace as text */
		public static String throwable2String(Throwable th)
			{
			StringWriter w = new StringWriter();
			th.printStackTrace(new PrintWriter(w));
			return w.toString();
			}

		/** Escapes backslash and single quote for a MySQL string literal. */
		public static String sqlEncode(String s)
			{
			return s.replace("\\", "\\\\").replace("'", "\\'");
			}

		public static String toString(Collection c)
			{
			return String.valueOf(c);
			}

		/** Runs the command with sh. @return what it printed, standard error included */
		public static String runCommand(String command)
			{
			try
				{
				Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
				String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				p.waitFor();
				return out;
				}
			catch(IOException | InterruptedException e)
				{
				return throwable2String(e);
				}
			}

		public static void writeTextFile(String file, String text) throws IOException
			{
			Files.write(Paths.get(file), text.getBytes(StandardCharsets.UTF_8));
			}
		}

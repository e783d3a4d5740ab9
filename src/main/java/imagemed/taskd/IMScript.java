package imagemed.taskd;

import java.util.List;
import java.util.Properties;

/** A task script: parses its arguments into properties, then runs its command on them. */
public abstract class IMScript
		{
		/** Fills args from the arguments. @return false where they cannot be parsed */
		protected abstract boolean parseArguments(String[] arguments, Properties args);

		/** @return 0 on success */
		protected abstract int runCommand(Properties props, int version, IMScriptContext context);

		protected abstract String getDisplayName(Properties args);

		/** @return the names of the resources the command uses */
		protected abstract List<String> getResources(Properties args);

		/** Parses the arguments into args, a new Properties where null, and runs the command on them.
		 * @return -1 where the arguments cannot be parsed, else what the command returns */
		public int run(String[] arguments, int version, IMScriptContext context, Properties args)
			{
			if(args==null) args = new Properties();
			if(!parseArguments(arguments, args)) return -1;
			return runCommand(args, version, context);
			}
		}

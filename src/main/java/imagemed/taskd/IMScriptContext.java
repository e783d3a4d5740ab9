package imagemed.taskd;

/** What the task daemon hands to a script's run; a script started from the command line gets null. */
public class IMScriptContext
		{
		}

package visual;

/**
* An error found while running the program, with the line it happened on
* and a hint for the user.
*/
public class RuntimeError extends Exception
{
	private int lineNumber;
	private String hint;

	/**
	* @param lineNumber - the 0-based index of the source line
	* @param message - what went wrong
	* @param hint - how to put it right
	*/
	public RuntimeError(int lineNumber, String message, String hint)
	{
		super(message);
		// 0-based; the controller adds 1 when it logs the error.
		this.lineNumber = lineNumber;
		this.hint = hint;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}

	public String getHint()
	{
		return hint;
	}
}

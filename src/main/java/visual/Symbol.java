package visual;

/**
* A constant defined with EQU.
*/
public class Symbol
{
	private String name;
	private int value;
	private int lineNumber;

	/**
	* @param name - the name of the constant
	* @param value - its value
	* @param lineNumber - the 0-based index of its source line
	*/
	public Symbol(String name, int value, int lineNumber)
	{
		this.name = name;
		// Solved once when the EQU line is loaded, from names on earlier lines only.
		this.value = value;
		this.lineNumber = lineNumber;
	}

	public String getName()
	{
		return name;
	}

	public int getValue()
	{
		return value;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}
}

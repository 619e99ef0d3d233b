package visual;

/**
* A label naming a line of code, and so the address of that line.
*/
public class LineLabel
{
	/**
	* What a name clashes with when a label of that name is added.
	*/
	public enum LineLabelConflict
	{
		/**
		 * load treats NONE and SCANNED as no clash; only NONE adds a new label, and any other
		 * value is a syntax error.
		 */
		NONE, LABEL, CONSTANT, DIRECTIVE, SCANNED
	}

	private String id;
	private int lineNumber;
	private int address;

	/**
	* @param id - the name of the label
	* @param lineNumber - the 0-based index of its source line
	* @param address - the address it names
	*/
	public LineLabel(String id, int lineNumber, int address)
	{
		this.id = id;
		this.lineNumber = lineNumber;
		this.address = address;
	}

	public String getId()
	{
		return id;
	}

	public int getAddress()
	{
		return address;
	}
}

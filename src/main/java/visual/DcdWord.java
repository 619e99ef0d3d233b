package visual;

/**
* The name of a block of data allocated with DCD or DCB.
*/
public class DcdWord
{
	private String name;
	private int lineNumber;
	private int address;

	/**
	* @param name - the name of the block
	* @param lineNumber - the 0-based index of its source line
	* @param address - the address of its first byte
	*/
	public DcdWord(String name, int lineNumber, int address)
	{
		this.name = name;
		this.lineNumber = lineNumber;
		// Always a multiple of 4 when made by load, which pads every data block to a whole word.
		this.address = address;
	}

	public String getName()
	{
		return name;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}

	public int getAddress()
	{
		return address;
	}
}

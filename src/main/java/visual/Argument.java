package visual;

/**
* One argument of an instruction: a register number or literal value, or
* the text of a label or expression.
*/
public class Argument
{
	private ArgType type;
	private int value;
	private String strValue;
	private SyntaxScanner.SubstitutionType subType;
	/**
	 * The unsigned maximum 4294967295; only the string constructor sets a smaller bound, such as
	 * 31 for an LSL amount.
	 */
	private int maxValue = 0xFFFFFFFF;

	/**
	* @param type - the kind of argument
	* @param value - the register number or literal value
	*/
	public Argument(ArgType type, int value)
	{
		this.type = type;
		// strValue and subType stay null for a register or literal argument.
		this.value = value;
	}

	/**
	* @param type - the kind of argument (a label or an expression)
	* @param strValue - the text of the label or expression
	* @param subType - how an immediate may be substituted to be encodable, or null
	* @param maxValue - the unsigned maximum of the immediate
	*/
	public Argument(ArgType type, String strValue, SyntaxScanner.SubstitutionType subType, int maxValue)
	{
		this.type = type;
		this.strValue = strValue;
		this.subType = subType;
		this.maxValue = maxValue;
	}

	public ArgType getType()
	{
		return type;
	}

	public int getValue()
	{
		return value;
	}

	public String getStrValue()
	{
		return strValue;
	}

	public SyntaxScanner.SubstitutionType getSubType()
	{
		return subType;
	}

	public int getMaxValue()
	{
		return maxValue;
	}
}

package visual;

/**
* A register of the emulated CPU. Writing the program counter (R15)
* raises a WriteToProgramCounterException, which the emulator turns
* into a branch.
*/
public class Register implements Comparable<Register>
{
	private int value;
	private RegType type;

	/**
	* Thrown after a value is written to the program counter.
	*/
	public static class WriteToProgramCounterException extends Exception
	{
		private int branchToAddress;

		/**
		* @param branchToAddress - the value written to the program counter
		*/
		public WriteToProgramCounterException(int branchToAddress)
		{
			super("Write to program counter");
			this.branchToAddress = branchToAddress;
		}

		/**
		* @return int - the address the program counter was set to
		*/
		public int getBranchToAddress()
		{
			return branchToAddress;
		}
	}

	/**
	* @param value - the initial value
	* @param type - which register this is
	*/
	public Register(int value, RegType type)
	{
		this.value = value;
		this.type = type;
	}

	public int getValue()
	{
		return value;
	}

	public RegType getType()
	{
		return type;
	}

	/**
	* Stores a value in the register.
	* @param value - the new value
	* @throws WriteToProgramCounterException - after the value is stored, when this is R15
	*/
	public void setValue(int value) throws WriteToProgramCounterException
	{
		// Stored before the throw, so R15 already holds the new address when the exception reaches
		// the caller.
		this.value = value;

		if(type == RegType.R15)
			throw new WriteToProgramCounterException(value);
	}

	@Override
	public int compareTo(Register other)
	{
		// Orders by register number, so sorting gives R0 to R15.
		return Integer.compare(type.getRegNumber(), other.type.getRegNumber());
	}
}

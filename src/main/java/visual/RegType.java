package visual;

/**
* The sixteen registers of the emulated CPU.
*/
public enum RegType
{
	R0, R1, R2, R3, R4, R5, R6, R7, R8, R9, R10, R11, R12, R13, R14, R15;

	/**
	* Returns the number of the register.
	* @return int - 0 for R0 up to 15 for R15
	*/
	public int getRegNumber()
	{
		// Follows declaration order, so the constants must stay R0 to R15: R13 gives 13.
		return this.ordinal();
	}
}

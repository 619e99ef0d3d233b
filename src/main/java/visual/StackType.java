package visual;

/**
* The stack modes of LDM and STM: full or empty, descending or ascending.
*/
public enum StackType
{
	FD, FA, ED, EA;

	/**
	* Gives the stack mode that a mode suffix of LDM or STM works as.
	* @param mode - the two letters after LDM or STM
	* @param store - true for STM, false for LDM
	* @return StackType - the stack mode
	*/
	public static StackType fromString(String mode, boolean store)
	{
		switch(mode.toUpperCase())
		{
			case "IA":
				// The same suffix means a different stack mode for store and load: STMIA works as
				// EA, LDMIA as FD.
				return store ? EA : FD;
			case "IB":
				return store ? FA : ED;
			case "DA":
				return store ? ED : FA;
			case "DB":
				return store ? FD : EA;
			default:
				// Anything other than the eight modes makes valueOf throw
				// IllegalArgumentException.
				return valueOf(mode.toUpperCase());
		}
	}
}

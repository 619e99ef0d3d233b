package visual;

/**
* Gives the base number of cycles an instruction takes.
*/
public class CycleCounter
{
	/**
	* @param baseOpcode - the base opcode, such as "ADD" or "LDM"
	* @return int - 3 for a branch or load, 2 for a store or LDM, else 1
	*/
	public int getCycleCount(String baseOpcode)
	{
		// Only the base is matched, so conditions and suffixes don't change the count; an unknown
		// name gives 1.
		switch(baseOpcode)
		{
			case "B":
			case "BL":
			case "LDR":
			case "LDRB":
				return 3;
			case "STR":
			case "STRB":
			case "LDM":
				return 2;
			default:
				return 1;
		}
	}
}

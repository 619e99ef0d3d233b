package visual;

import java.util.List;

/**
* One line of the program: its opcode, arguments and address, with the
* state the emulator keeps for it while running.
*/
public class Instruction
{
	/**
	 * Also the index of this Instruction in the controller's list, since load makes one per source
	 * line.
	 */
	private int lineNumber;
	private int address;
	private String opcode;
	/**
	 * "" where no shift is given; set by addOperand when a shift operand is parsed.
	 */
	private String secondOpcode = "";
	private List<Argument> args;
	/**
	 * preIndex is set for both a [Rn]! address and an Rn! base of LDM or STM; postIndex only when
	 * an offset follows the brackets.
	 */
	private boolean preIndex = false;
	private boolean postIndex = false;
	private boolean secondOperandCarry = false;
	private int substituteCycleCount = 0;
	private int totalBranchToCount = 0;
	/**
	 * Both counts rise together; only branchToCount is cleared by resetBranchToCount.
	 */
	private int branchToCount = 0;
	private boolean ignoreThreshold = false;

	/**
	* @param lineNumber - the 0-based index of the source line
	* @param address - the address of the instruction
	* @param opcode - the whole mnemonic, upper-cased, or "" where the line holds no instruction
	* @param args - the arguments in source order
	*/
	public Instruction(int lineNumber, int address, String opcode, List<Argument> args)
	{
		this.lineNumber = lineNumber;
		this.address = address;
		// "" marks a blank, label-only, EQU or data line.
		this.opcode = opcode;
		this.args = args;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}

	public int getAddress()
	{
		return address;
	}

	public String getOpcode()
	{
		return opcode;
	}

	/**
	* @return String - the shift applied to the flexible second operand, or ""
	*/
	public String getSecondOpcode()
	{
		return secondOpcode;
	}

	public void setSecondOpcode(String secondOpcode)
	{
		this.secondOpcode = secondOpcode;
	}

	public List<Argument> getArgs()
	{
		return args;
	}

	/**
	* @return boolean - whether the base register is written back ([Rn, x]! or Rn!)
	*/
	public boolean getPreIndex()
	{
		return preIndex;
	}

	public void setPreIndex(boolean preIndex)
	{
		this.preIndex = preIndex;
	}

	/**
	* @return boolean - whether the offset is applied after the access ([Rn], x)
	*/
	public boolean getPostIndex()
	{
		return postIndex;
	}

	public void setPostIndex(boolean postIndex)
	{
		this.postIndex = postIndex;
	}

	public boolean getSecondOperandCarry()
	{
		return secondOperandCarry;
	}

	public void setSecondOperandCarry(boolean secondOperandCarry)
	{
		this.secondOperandCarry = secondOperandCarry;
	}

	public int getSubstituteCycleCount()
	{
		return substituteCycleCount;
	}

	public void setSubstituteCycleCount(int substituteCycleCount)
	{
		this.substituteCycleCount = substituteCycleCount;
	}

	/**
	* Counts one more branch to this instruction.
	*/
	public void incrementBranchToCount()
	{
		totalBranchToCount++;
		branchToCount++;
	}

	/**
	* @param total - true for every branch to this instruction in the run, false for those since the last reset
	* @return int - the number of branches to this instruction
	*/
	public int getBranchToCount(boolean total)
	{
		return total ? totalBranchToCount : branchToCount;
	}

	/**
	* Restarts the count of branches since the last reset.
	*/
	public void resetBranchToCount()
	{
		branchToCount = 0;
	}

	public boolean isIgnoreThreshold()
	{
		return ignoreThreshold;
	}

	public void setIgnoreThreshold(boolean ignoreThreshold)
	{
		this.ignoreThreshold = ignoreThreshold;
	}
}

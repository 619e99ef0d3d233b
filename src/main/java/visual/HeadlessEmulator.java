package visual;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
* Simulates the execution of a program passed in as a
* sequence of instructions. Without GUI elements.
*/
public class HeadlessEmulator
{
	private Register[] registers = new Register[16];

	private boolean n, z, c, v;
	private boolean set = false;
	private boolean takeBranch = false;

	private List<LineLabel> labels = new ArrayList<LineLabel>();
	private List<Symbol> symbols = new ArrayList<Symbol>();
	private List<DcdWord> dcdWords = new ArrayList<DcdWord>();

	protected MemoryBank memory = new MemoryBank();


	private int instrCycleCount = 0;
	private int currentInstLine = 0;

	/**
	* Sets up the internal registers
	* and memory.
	*/
	public HeadlessEmulator()
	{
		// Reset system state
		currentInstLine = 0;
		v = false; c = false; z = false; n = false;
		memory = new MemoryBank();
		labels = new ArrayList<LineLabel>();
		symbols = new ArrayList<Symbol>();
		dcdWords = new ArrayList<DcdWord>();
		takeBranch = false;
		instrCycleCount = 0;

		// Set up registers
		registers[0] = new Register(0, RegType.R0);
		registers[1] = new Register(0, RegType.R1);
		registers[2] = new Register(0, RegType.R2);
		registers[3] = new Register(0, RegType.R3);
		registers[4] = new Register(0, RegType.R4);
		registers[5] = new Register(0, RegType.R5);
		registers[6] = new Register(0, RegType.R6);
		registers[7] = new Register(0, RegType.R7);
		registers[8] = new Register(0, RegType.R8);
		registers[9] = new Register(0, RegType.R9);
		registers[10] = new Register(0, RegType.R10);
		registers[11] = new Register(0, RegType.R11);
		registers[12] = new Register(0, RegType.R12);
		// The stack pointer starts at the controller's configured value. Every other register
		// starts at 0.
		registers[13] = new Register(HeadlessController.getStackPointerValue(), RegType.R13);
		registers[14] = new Register(0, RegType.R14);
		registers[15] = new Register(0, RegType.R15);
	}

	/**
	* Processes the instruction given an Instruction object.
	* Updates instruction status for closing the fetch, decode,
	* execute cycle and returns an ExecStatus specifying whether
	* the program should stop running.
	* @param i - the Instruction object to run
	* @return ExecStatus - a status for the instruction execution (special, normal, skipped)
	* @throws Exception - general exception for handling execution errors
	*/
	public ExecStatus process(Instruction i) throws Exception
	{
		// Skip empty lines automatically
		if(i.getOpcode().isEmpty())
			return ExecStatus.SKIP;

		// Reset memory changed flag
		this.memory.resetChanged();

		// If the instruction ends the program, mark the program as finished
		if(i.getOpcode().equals("END"))
		{
			// Indicates that the program has finished running
			HeadlessController.setFinished(true);
			// END only marks the run finished. No flags or registers change.
			return ExecStatus.NORM;
		}

		// Process instruction and return value
		this.set = SyntaxScanner.isSet(i.getOpcode());
		String conditionCode = SyntaxScanner.getConditionCode(i.getOpcode());
		String baseOpcode = SyntaxScanner.getBaseOpcodeForString(i.getOpcode());
		this.instrCycleCount = HeadlessController.getCycleCounter().getCycleCount(baseOpcode);


		/*If the instruction can optionally update the carry flag, set the carry flag appropriately.
		* A boolean will be passed into the instruction execution in order to handle any shift
		* operations that may affect the carry flag.
		*/
		boolean useShiftCarry = baseOpcode.matches("(?i:(MOV|MVN|BIC|EOR|ORR|ORN|AND|ASR|LSR|LSL|ROR|RRX))");

		if(!conditionCode.isEmpty())
		{
			// If the condition is met after postfix is interpreted, execute
			if(checkConditionCode(conditionCode))
			{
				// Update line ordering for whether to draw an arrow
				if(baseOpcode.equals("B") || baseOpcode.equals("BL"))
					this.takeBranch = true;

				// takeBranch must be set before executeIns, because branchToInstruction uses it to
				// decide whether to run the range and loop checks.
				this.executeIns(baseOpcode, i, false, useShiftCarry);
				return ExecStatus.TEXEC;
			}
			else
			{
				if(baseOpcode.equals("B") || baseOpcode.equals("BL"))
					this.takeBranch = false;

				// Handle conditional execution up on receiving update from this method
				// Conditional execution skipped the instruction, so let's default the
				// Cycle count to one so we take an instruction execution cycle to pass
				// Through this instruction on the pipeline
				this.instrCycleCount = HeadlessController.getCycleCounter().getCycleCount("NOP");

				// Conditional instruction failed execution
				return ExecStatus.FEXEC;
			}
		}
		else
		{
			// Non-conditional instruction execution
			if(baseOpcode.equals("B") || baseOpcode.equals("BL"))
				this.takeBranch = true;

			this.executeIns(baseOpcode, i, false, useShiftCarry);

			return ExecStatus.NORM;
		}
	}

	/**
	* Executes an instruction given the appropriate string base opcode
	* and an Instruction object containing information about the
	* operation given.
	*/
	private int executeIns(String opcode, Instruction i, boolean op2, boolean useShiftCarry) throws Exception
	{
		// Update internal trace counter
		this.currentInstLine = i.getLineNumber();


		// Holds the instruction result for setting the reg alter trace watcher
		int result = 0;

		int secondOperand = 0;
		boolean useSecondOperand = false;
		boolean overrideStatusFlags = false;

		if(!i.getSecondOpcode().isEmpty())
		{
			List<Argument> subArgs = new ArrayList<Argument>();
			// The last two arguments form the nested shift (for example "R2, LSL #3"). It is
			// executed first and its result replaces arg2 of this instruction.
			subArgs.add(i.getArgs().get(i.getArgs().size() - 2));
			subArgs.add(i.getArgs().get(i.getArgs().size() - 1));
			Instruction secondInstruction = new Instruction(i.getLineNumber(), i.getAddress(), i.getSecondOpcode(), subArgs);
			// The nested shift runs with op2 = true, so it writes no register and only returns the
			// shifted value and its carry.
			secondOperand = executeIns(i.getSecondOpcode(), secondInstruction, true, useShiftCarry);
			// The shift's carry is copied onto the outer instruction so that flag-setting logical
			// operations can take it as C.
			i.setSecondOperandCarry(secondInstruction.getSecondOperandCarry());
			useSecondOperand = true;
		}

		/* If opcode is a branch instruction, then set arguments up as dummy values
		* so the single and dual argument registers below don't implode. Doesn't affect
		* normal operation
		*/

		int arg1 = 0;
		int arg2 = 0;

		// Get argument values and check for errors in arguments
		if(!(opcode.equals("B") || opcode.equals("BL")))
		{
			// A nested operand instruction holds only its two operands, at indices 0 and 1.
			if(op2)
			{
				// If instruction is carry-out CMP, TST, TEQ, etc, then all args will
				// be available as last two, lastly we save args to local variables
				arg1 = resolveArg(i.getArgs().get(0));
				arg2 = resolveArg(i.getArgs().get(1));
			}
			else
			{
				// ADR has no source register at index 1. Its address comes from the expression in
				// the last argument.
				if(!opcode.toLowerCase().startsWith("adr"))
				{
					arg1 = resolveArg(i.getArgs().get(1));
				}

				// A missing second argument is logged as a runtime error for the 1-based line,
				// aborts the run and returns -1.
				try
				{
					// Resolve for non ADR and non op2 instructions
					if(i.getArgs().size() > 2)
						arg2 = resolveArg(i.getArgs().get(2));
				}
				catch(NullPointerException e)
				{
					HeadlessController.getLogFile().logRuntimeError(i.getLineNumber() + 1, "Required second instruction argument not found");
					HeadlessController.setAbort(true);
					return -1;
				}
			}
		}
		else
		{
			arg1 = 0;
			arg2 = 0;
		}

		// If a second instruction was passed, set up for computation by overriding arg2
		if(useSecondOperand)
			arg2 = secondOperand;

		try
		{
			// Jump to the correct instruction and execute from there
			switch(opcode)
			{
				case "MOV":
				case "mov":
					result = arg1;
					if(useSecondOperand)
					{
						result = secondOperand;
						if(this.set)
						{
							this.c = i.getSecondOperandCarry();
						}
					}

					if(!op2)
					{
						registers[i.getArgs().get(0).getValue()].setValue(result);

						if(this.set && i.getSecondOpcode().isEmpty() // If not nested, then take carry flag and update
							&& i.getArgs().get(i.getArgs().size() - 1).getType() != ArgType.REG) // If not shifted register
						{
							// Only shift carry register if semantics would indicate this
							// If the expression can be shifted, set the carry flag
							// according to the inversion or not of the expression
							if(Integer.compareUnsigned(arg2, 255) == 1 &&
							 SyntaxScanner.isShiftable(arg2, SyntaxScanner.SubstitutionType.INVERT))
							{
								this.c = (this.isNeg(arg1) || this.isNeg(~arg2));
							}
						}
					}
					break;
				case "MVN":
				case "mvn":
					result = ~arg1;
					if(useSecondOperand)
					{
						result = ~secondOperand;
						if(this.set)
						{
							this.c = i.getSecondOperandCarry();
						}
					}

					if(!op2)
					{
						registers[i.getArgs().get(0).getValue()].setValue(result);

						if(this.set && i.getSecondOpcode().isEmpty() // If not nested, then take carry flag and update
							&& i.getArgs().get(i.getArgs().size() - 1).getType() != ArgType.REG) // If not shifted register
						{
							// Only shift carry register if semantics would indicate this
							// If the expression can be shifted, set the carry flag
							// according to the inversion or not of the expression
							if(Integer.compareUnsigned(arg2, 255) == 1 &&
							 SyntaxScanner.isShiftable(arg2, SyntaxScanner.SubstitutionType.INVERT))
							{
								this.c = (this.isNeg(arg1) || this.isNeg(~arg2));
							}
						}
					}
					break;
				case "ADR":
				case "adr":
					// ADR is a special case, which determines a PC relative offset and inserts the target address
					result = SyntaxScanner.solveExpression(currentInstLine, i.getArgs().get(i.getArgs().size() - 1).getStrValue(), this.symbols, this.dcdWords, this.labels);

					if(!op2)
					{
						// Check that the ADR destination is creatable as per semantics above
						int offset = Math.abs(result - (registers[15].getValue() + 8));
						// The target must lie within an offset of PC + 8 that can be encoded as a
						// rotated 8-bit immediate, otherwise it is a runtime error.
						if(!SyntaxScanner.isShiftable(offset, SyntaxScanner.SubstitutionType.NONE))
							throw new RuntimeError(i.getLineNumber(), "Offset out of range for address load.", "Offset from current PC value should be creatable by rotating an 8-bit byte right within a 32-bit word.");

						registers[i.getArgs().get(0).getValue()].setValue(result);
					}
					break;
				case "LDR":
				case "ldr":
					result = ldr(arg1, arg2, i);

					if(!op2)
					{
						// If it's an update of the PC then add the cycles of a branch
						if(i.getArgs().get(0).getValue() == 15)
						{
							// A load into R15 costs a branch. One cycle is subtracted because the
							// base LDR count already includes one.
							this.instrCycleCount += HeadlessController.getCycleCounter().getCycleCount("B") - 1;
						}

						registers[i.getArgs().get(0).getValue()].setValue(result);
					}
					break;
				case "LDRB":
				case "ldrb":
					result = ldrb(arg1, arg2, i);

					if(!op2)
						registers[i.getArgs().get(0).getValue()].setValue(result);
					break;
				case "STR":
				case "str":
					str(resolveArg(i.getArgs().get(0)), arg1, arg2, i);
					break;
				case "STRB":
				case "strb":
					strb(resolveArg(i.getArgs().get(0)), arg1, arg2, i);
					break;
				case "STM":
				case "stm":
					stm(resolveArg(i.getArgs().get(0)), i);
					break;
				case "LDM":
				case "ldm":
					ldm(resolveArg(i.getArgs().get(0)), i);
					break;
				case "ADD":
				case "add":
					result = add(arg1, arg2);
					if(!op2)
						registers[i.getArgs().get(0).getValue()].setValue(result);
					break;
				case "ADC":
				case "adc":
					result = adc(arg1, arg2);
					if(!op2)
						registers[i.getArgs().get(0).getValue()].setValue(result);
					break;
				case "SUB":
				case "sub":
					result = sub(arg1, arg2);
					if(!op2)
						registers[i.getArgs().get(0).getValue()].setValue(result);
					break;
				case "SBC":
				case "sbc":
					result = sbc(arg1, arg2);
					if(!op2)
						registers[i.getArgs().get(0).getValue()].setValue(result);
					break;
				case "RSB":
				case "rsb":
					result = rsb(arg1, arg2);
					if(!op2)
						registers[i.getArgs().get(0).getValue()].setValue(result);
					break;
				case "RSC":
				case "rsc":
					result = rsc(arg1, arg2);
					if(!op2)
						registers[i.getArgs().get(0).getValue()].setValue(result);
					break;
				case "ASR":
				case "asr":
					// Validate: LSB only in register shifts
					if(i.getArgs().get(i.getArgs().size() - 1).getType().equals(ArgType.REG))
						arg2 = arg2 & 0xFF;

					result = asr(arg1, arg2, useShiftCarry, i);
					if(!op2)
						registers[i.getArgs().get(0).getValue()].setValue(result);
					break;
				case "LSR":
				case "lsr":
					// Validate: LSB only in register shifts
					if(i.getArgs().get(i.getArgs().size() - 1).getType().equals(ArgType.REG))
						arg2 = arg2 & 0xFF;

					result = lsr(arg1, arg2, useShiftCarry, i);
					if(!op2)
						registers[i.getArgs().get(0).getValue()].setValue(result);
					break;
				case "LSL":
				case "lsl":
					// Validate: LSB only in register shifts
					if(i.getArgs().get(i.getArgs().size() - 1).getType().equals(ArgType.REG))
						arg2 = arg2 & 0xFF;

					result = lsl(arg1, arg2, useShiftCarry, i);
					if(!op2)
						registers[i.getArgs().get(0).getValue()].setValue(result);
					break;
				case "ROR":
				case "ror":
					// Validate: LSB only in register shifts
					if(i.getArgs().get(i.getArgs().size() - 1).getType().equals(ArgType.REG))
						arg2 = arg2 & 0xFF;

					result = ror(arg1, arg2, useShiftCarry, i);
					if(!op2)
						registers[i.getArgs().get(0).getValue()].setValue(result);
					break;
				case "RRX":
				case "rrx":
					if(!op2)
					{
						result = rrx(arg1, useShiftCarry, i);
						registers[i.getArgs().get(0).getValue()].setValue(result);
					}
					else
					{
						result = rrx(arg2, useShiftCarry, i);
					}
					break;
				case "AND":
				case "and":
					result = and(arg1, arg2);

					if(!op2)
					{
						registers[i.getArgs().get(0).getValue()].setValue(result);

						if(this.set && i.getSecondOpcode().isEmpty() // If not nested, then take carry flag and update
							&& i.getArgs().get(i.getArgs().size() - 1).getType() != ArgType.REG) // If not shifted register
						{
							// If the expression can be shifted, set the carry flag
							// according to the inversion or not of the expression
							if(Integer.compareUnsigned(arg2, 255) == 1 &&
							 SyntaxScanner.isShiftable(arg2, SyntaxScanner.SubstitutionType.INVERT))
							{
								this.c = (this.isNeg(arg2) || this.isNeg(~arg2));
							}

						}
					}
					if(this.set && useSecondOperand)
					{
						this.c = i.getSecondOperandCarry();
					}
					break;
				case "ORR":
				case "orr":
					result = orr(arg1, arg2);
					if(!op2)
					{
						registers[i.getArgs().get(0).getValue()].setValue(result);

						if(this.set && i.getSecondOpcode().isEmpty() // If not nested, then take carry flag and update
							&& i.getArgs().get(i.getArgs().size() - 1).getType() != ArgType.REG) // If not shifted register
						{
							// If the expression can be shifted, set the carry flag
							// according to the inversion or not of the expression
							if(Integer.compareUnsigned(arg2, 255) == 1 &&
							 SyntaxScanner.isShiftable(arg2, SyntaxScanner.SubstitutionType.NONE))
							{
								this.c = this.isNeg(arg2);
							}

						}
					}
					if(this.set && useSecondOperand)
					{
						this.c = i.getSecondOperandCarry();
					}
					break;
				case "EOR":
				case "eor":
					result = eor(arg1, arg2);
					if(!op2)
					{
						registers[i.getArgs().get(0).getValue()].setValue(result);

						if(this.set && i.getSecondOpcode().isEmpty() // If not nested, then take carry flag and update
							&& i.getArgs().get(i.getArgs().size() - 1).getType() != ArgType.REG) // If not shifted register
						{
							// If the expression can be shifted, set the carry flag
							// according to the inversion or not of the expression
							if(Integer.compareUnsigned(arg2, 255) == 1 &&
							 SyntaxScanner.isShiftable(arg2, SyntaxScanner.SubstitutionType.NONE))
							{
								this.c = (this.isNeg(arg2) || this.isNeg(~arg2));
							}

						}
					}
					if(this.set && useSecondOperand)
					{
						this.c = i.getSecondOperandCarry();
					}
					break;
				case "ORN":
				case "orn":
					result = orn(arg1, arg2);
					if(!op2)
						registers[i.getArgs().get(0).getValue()].setValue(result);
					if(this.set && useSecondOperand)
					{
						this.c = i.getSecondOperandCarry();
					}
					break;
				case "BIC":
				case "bic":
					result = bic(arg1, arg2);
					if(!op2)
					{
						registers[i.getArgs().get(0).getValue()].setValue(result);

						if(this.set && i.getSecondOpcode().isEmpty() // If not nested, then take carry flag and update
							&& i.getArgs().get(i.getArgs().size() - 1).getType() != ArgType.REG) // If not shifted register
						{
							// If the expression can be shifted, set the carry flag
							// according to the inversion or not of the expression
							if(Integer.compareUnsigned(arg2, 255) == 1 &&
							 SyntaxScanner.isShiftable(arg2, SyntaxScanner.SubstitutionType.INVERT))
							{
								this.c = (this.isNeg(arg2) || this.isNeg(~arg2));
							}

						}
					}
					if(this.set && useSecondOperand)
					{
						this.c = i.getSecondOperandCarry();
					}
					break;
				case "TST":
				case "tst":
					overrideStatusFlags = true;
					if(useSecondOperand)
					{
						tst(resolveArg(i.getArgs().get(0)), arg2);
						this.c = i.getSecondOperandCarry();
					}
					else
					{
						tst(resolveArg(i.getArgs().get(0)), resolveArg(i.getArgs().get(1)));
					}

					// Special shift carry case
					if(i.getSecondOpcode().isEmpty() // If not nested, then take carry flag and update
						&& i.getArgs().get(i.getArgs().size() - 1).getType() != ArgType.REG) // If not shifted register
					{
						int value = resolveArg(i.getArgs().get(1));

						// If the expression can be shifted, set the carry flag
						// according to the inversion or not of the expression
						if(Integer.compareUnsigned(value, 255) == 1 &&
						 SyntaxScanner.isShiftable(value, SyntaxScanner.SubstitutionType.NONE))
						{
							this.c = this.isNeg(value);
						}
					}
					break;
				case "TEQ":
				case "teq":
					overrideStatusFlags = true;
					if(useSecondOperand)
					{
						teq(resolveArg(i.getArgs().get(0)), arg2);
						this.c = i.getSecondOperandCarry();
					}
					else
					{
						teq(resolveArg(i.getArgs().get(0)), resolveArg(i.getArgs().get(1)));
					}

					// Special shift carry case
					if(i.getSecondOpcode().isEmpty() // If not nested, then take carry flag and update
						&& i.getArgs().get(i.getArgs().size() - 1).getType() != ArgType.REG) // If not shifted register
					{
						int value = resolveArg(i.getArgs().get(1));

						// If the expression can be shifted, set the carry flag
						// according to the inversion or not of the expression
						if(Integer.compareUnsigned(value, 255) == 1 &&
						 SyntaxScanner.isShiftable(value, SyntaxScanner.SubstitutionType.NONE))
						{
							this.c = this.isNeg(value);
						}
					}
					break;
				case "CMP":
				case "cmp":
					overrideStatusFlags = true;
					if(useSecondOperand)
					{
						cmp(resolveArg(i.getArgs().get(0)), arg2);
					}
					else
					{
						cmp(resolveArg(i.getArgs().get(0)), resolveArg(i.getArgs().get(1)));
					}
					break;
				case "CMN":
				case "cmn":
					overrideStatusFlags = true;
					if(useSecondOperand)
					{
						cmn(resolveArg(i.getArgs().get(0)), arg2);
					}
					else
					{
						cmn(resolveArg(i.getArgs().get(0)), resolveArg(i.getArgs().get(1)));
					}
					break;
				case "B":
				case "b":
					if(i.getArgs().get(0).getType() == ArgType.EXP)
					{
						this.takeBranch = true;
						int destAddress = SyntaxScanner.solveExpression(this.currentInstLine, i.getArgs().get(0).getStrValue(), this.symbols, this.dcdWords, this.labels);
						this.branchToInstruction(i, HeadlessController.getInstructionForAddress(i.getLineNumber(), destAddress), false); // Pass this line to handle instructions

					}
					else if(i.getArgs().get(0).getType() == ArgType.LIT)
					{
						this.takeBranch = true;

						// BX may have bit 0 set - need to make even
						int lrLineAddress = resolveArg(i.getArgs().get(0)) & ~1;
						this.branchToInstruction(i, HeadlessController.getInstructionForAddress(i.getLineNumber(), lrLineAddress), false);
					}

					break;
				case "BL":
				case "bl":
					if(i.getArgs().get(0).getType() == ArgType.EXP)
					{
						this.takeBranch = true;
						int destAddress = SyntaxScanner.solveExpression(this.currentInstLine, i.getArgs().get(0).getStrValue(), this.symbols, this.dcdWords, this.labels);
						this.branchToInstruction(i, HeadlessController.getInstructionForAddress(i.getLineNumber(), destAddress), true); // Pass this line to handle instructions

					}
					break;
			}
		}
		catch(Register.WriteToProgramCounterException e)
		{
			// Change instruction to branch to address
			List<Argument> argList = new ArrayList<Argument>();
			argList.add(new Argument(ArgType.LIT, e.getBranchToAddress()));
			Instruction substituteInstruction = new Instruction(i.getLineNumber(), i.getAddress(), "B", argList);

			// Set up the substiture instruction to mimic the one it replaces
			// Just set up the substitution cycle count
			// And let the branch executed by the substitute
			substituteInstruction.setSubstituteCycleCount(this.instrCycleCount);

			// Execute the substitute branch
			this.executeIns("B", substituteInstruction, false, useShiftCarry);

			// Note that LDR and LDM are special cases which update the branch counter
			// Accordingly we need to undo this update so we don't count the branch twice
			if(SyntaxScanner.getBaseOpcodeForString(i.getOpcode()).toUpperCase().matches("LDR|LDM"))
			{
				this.instrCycleCount = substituteInstruction.getSubstituteCycleCount();
			}
			else
			{
				this.instrCycleCount = HeadlessController.getCycleCounter().getCycleCount("B");
			}


		}


		// Set the status flags
		if(this.set && !overrideStatusFlags)
		{
			this.z = result == 0;
			this.n = result < 0;
		}

		return result;
	}

	/**
	* Getter method which returns an array of
	* Boolean values signifying the current status of
	* the status flags. Status flag array has the following
	* naming convention:
	*
	* 		getStatusBits()[0] = N (MSB set, result is negative)
	*		getStatusBits()[1] = Z (Registry holds a value of zero)
	* 		getStatusBits()[2] = C (Arithmetic operation resulted in a carry)
	* 		getStatusBits()[3] = V (Arithmetic operation resulted in an overflow)
	*
	* @return boolean[] - an array containing the current emulator status flags
	*/
	public boolean[] getStatusBits()
	{
		boolean[] statusBits = new boolean[4];

		statusBits[0] = this.n;
		statusBits[1] = this.z;
		statusBits[2] = this.c;
		statusBits[3] = this.v;

		return statusBits;
	}

	/**
	* Grabs an array of reigster values which
	* hold the current state of the emulated
	* CPU's registers.
	*
	* @return Register[] - an array containing the current registers
	*/
	public Register[] getRegisters()
	{
		return registers;
	}

	/**
	* Adds a label to a list of labels associated
	* with this program sample. This is used for
	* automatically calculating destinations for
	* branching instructions.
	* @param l - the label to add
	*/
	public void addLabel(LineLabel l)
	{
		labels.add(l);
	}

	/**
	* Adds an space allocated for a word or a byte
	* to the internal list of these objects. This
	* is used with label resolution.
	* @param w - the DcdWord object to add
	*/
	public void addDcdWord(DcdWord w)
	{
		dcdWords.add(w);
	}

	/**
	* Adds a symbolic link to the internal
	* list of links for the processor.
	* @param s - the Symbol object to add
	*/
	public void addSymbol(Symbol s)
	{
		symbols.add(s);
		System.out.println("Added symbolic link: " + s.getName() + " = " + s.getValue());
	}

	/**
	* Checks if there is a label conflict when inserting a label with a given name for a given line number
	* @param name - the ID string of the label
	* @param lineNumber - the line number for which the label is to be inserted
	* @return LineLabelConflict - a value signifying the type of label conflict (if applicable)
	*/
	public LineLabel.LineLabelConflict findLabelConflict(String name, int lineNumber)
	{
		// Attempt resolve as a symbol
		for(Symbol s : this.symbols)
		{
			if(s != null)
			{
				if(s.getName().equals(name))
				{
					if(s.getLineNumber() != lineNumber)
						return LineLabel.LineLabelConflict.CONSTANT;
					return LineLabel.LineLabelConflict.SCANNED;
				}
			}
		}

		// Attempt resolve as a word or byte memory allocation directive
		for(DcdWord d : this.dcdWords)
		{
			if(d != null)
			{
				if(d.getName().equals(name))
				{
					if(d.getLineNumber() != lineNumber)
						return LineLabel.LineLabelConflict.DIRECTIVE;
					return LineLabel.LineLabelConflict.SCANNED;
				}
			}
		}

		// Attempt to resolve as a line label
		for(LineLabel l : this.labels)
		{
			if(l != null)
			{
				if(l.getId().equals(name))
					return LineLabel.LineLabelConflict.LABEL;
			}
		}

		return LineLabel.LineLabelConflict.NONE;
	}

	// Boolean calculating methods
	private boolean checkConditionCode(String cc)
	{
		switch(cc)
		{
			case "EQ":
				return z;
			case "NE":
				return !z;
			case "CS":
			case "HS":
				return c;
			case "CC":
			case "LO":
				return !c;
			case "MI":
				return n;
			case "PL":
				return !n;
			case "VS":
				return v;
			case "VC":
				return !v;
			case "HI":
				return (c && !z);
			case "LS":
				return (!c || z);
			case "GE":
				return (n == v);
			case "LT":
				return (n != v);
			case "GT":
				return (!z && (n == v));
			case "LE":
				return (z || (n != v));
			case "AL":
				return true;
			default:
				return false;
		}
	}

	/**
	* Changes the instruction offset correctly in order to move
	* between instructions due to a branch instruction. Also
	* performs auditing for loops which are likely to be
	* unexpected.
	* @param destInst - the line to branch to
	*/
	private void branchToInstruction(Instruction sourceInst, Instruction destInst, boolean updateLinkRegister) throws Exception
	{
		// Automatic loop warning only occurs for B[condition] instructions
		if(takeBranch)
		{
			// Branch destination must be within a reasonable range from PC
			if(Integer.compareUnsigned(Math.abs(sourceInst.getLineNumber() - destInst.getLineNumber()) * 4, 8000000) > 0)
				throw new Exception("Branch destination out of range.");

			// Detect self-branching instruction
			this.detectSelfBranch(sourceInst.getLineNumber(), destInst.getLineNumber());

			// Increment the number of times this branch instruction has been "hit"
			destInst.incrementBranchToCount();
			// The branch-to count is incremented before the threshold check, so the hit that
			// reaches the threshold triggers the warning.
			HeadlessController.setBranchToLine(destInst.getLineNumber());

			// Automatic loop audit check
			if(this.checkLoopCount(destInst))
			{
				promptLoopWarning(destInst.getLineNumber(), sourceInst.getLineNumber(), destInst);
			}
		}

		if(updateLinkRegister)
		{
			Instruction nextInstruction = HeadlessController.getLinkedInstruction(sourceInst.getLineNumber());

			// LR for BL needs to be updated with the address of the NEXT instruction
			registers[14].setValue(nextInstruction.getAddress());
		}
	}

	// Checks for a self-branching instruction
	// A self-branching instruction is one where the instruction
	// line which the branch comes from is equal to the instruction
	// line to which it will branch to.
	private void detectSelfBranch(int branchFrom, int branchTo) throws Exception
	{
		if(branchTo == branchFrom)
		{
			HeadlessController.getLogFile().logRuntimeError(branchTo + 1, "Self-branching instruction detected.");
			throw new Exception("Self-branching instruction detected.");
		}
	}

	// Checks to see if the loop count for a certain instruction
	// has exceeded the loop warning threshold
	private boolean checkLoopCount(Instruction i)
	{
		// Equality means the warning fires once, when the count reaches the threshold. Resetting
		// the count re-arms it, and ignored instructions never warn.
		return (i.getBranchToCount(false) == HeadlessController.getLoopThreshold()) && !i.isIgnoreThreshold();
	}

	// Throws an error for an undefined or invalid branch destination label
	private void throwUndefBranchDestError(int lineNumber) throws Exception
	{
		throw new Exception("Branch destination undefined on line " + (lineNumber + 1));
	}

	// Prints the possible-infinite-loop warning and acts on the answer
	private void promptLoopWarning(int branchTo, int branchFrom, Instruction inst)
	{
		System.out.println("");
		System.out.println("WARNING: Possible infinite loop detected!\nThe instruction on line " + (branchTo + 1) + " has been branched to " + inst.getBranchToCount(true) + " times.");

		System.out.println("(i)gnore and continue\n(d)o not warn for this loop\n(a)bort execution, (c)hange threshold and continue\n(v)iew details: ");
		Scanner scanner = new Scanner(System.in);
		char c;
		// A blank default response means the user is prompted. Any other value answers
		// automatically.
		if(HeadlessController.getDefaultWarningResponse() == ' ')
			c = scanner.next().charAt(0);
		else
			c = HeadlessController.getDefaultWarningResponse();

		int threshold;

		switch(c)
		{
			case 'i':
			case 'I':
				inst.resetBranchToCount();
				System.out.println("Resuming execution");
				System.out.println("");
				break;
			case 'C':
			case 'c':
				System.out.print("Specify new threshold > 0: ");
				// The new value is read as a base-10 integer from the same scanner.
				threshold = scanner.nextInt(10);
				HeadlessController.setLoopThreshold(threshold);
				inst.resetBranchToCount();
				System.out.println("Loop warning threshold set to: " + threshold + " Resuming execution");
				System.out.println("");
				break;
			case 'D':
			case 'd':
				inst.setIgnoreThreshold(true);
				inst.resetBranchToCount();
				System.out.println("Will not warn again for this loop. Resuming execution");
				System.out.println("");
				break;
			case 'A':
			case 'a':
				HeadlessController.setAbort(true);
				System.out.println("Aborting execution");
				System.out.println("");
				break;
			case 'V':
			case 'v':
				System.out.println("-------------------------------------------------------");
				System.out.println("Current loop warning threshold: " + HeadlessController.getLoopThreshold());
				System.out.println("Branch count for destination: " + inst.getBranchToCount(true));
				System.out.println("Branch destination : Line " + (branchTo + 1) + ":\t" + HeadlessController.getStringForLine(branchTo));
				System.out.println("Branch source      : Line " + (branchFrom + 1) + ":\t" + HeadlessController.getStringForLine(branchFrom));
				System.out.println("-------------------------------------------------------");
				// Viewing details, or giving an unknown option, asks again by recursion until a
				// resuming or aborting answer is given.
				promptLoopWarning(branchTo, branchFrom, inst);
				break;
			default:
				System.out.println("Invalid option specified!");
				promptLoopWarning(branchTo, branchFrom, inst);
		}
	}

	// Resolves an argument in string format to integer
	// for use in instructions, pulling out register values
	// in the process.
	private int resolveArg(Argument a) throws RuntimeError
	{
		Integer result = null;

		if(a.getType() == ArgType.LIT)
			result = a.getValue();
		else if(a.getType() == ArgType.REG || a.getType() == ArgType.REG_POS)
			result = registers[a.getValue()].getValue();
		else if(a.getType() == ArgType.REG_NEG)
			result = -registers[a.getValue()].getValue();
		else if(a.getType() == ArgType.LBL || a.getType() == ArgType.MEM)
		{
			try
			{
				// A null from label lookup surfaces as an NPE, which is reported as an
				// undefined-label runtime error.
				result = SyntaxScanner.literalToInt(HeadlessController.getCurrentLine(), a.getStrValue(), this.symbols, this.dcdWords, this.labels);
			}
			catch(NullPointerException e)
			{
				// Using an invalid pointer is a runtime error
				throw new RuntimeError(
					this.currentInstLine,
					"Undefined pointer or label '" + a.getStrValue() + "' referenced",
					"Please check that the label has been defined."
				);
			}
		}
		else if(a.getType() == ArgType.EXP)
		{
			result = SyntaxScanner.solveExpression(HeadlessController.getCurrentLine(), a.getStrValue(), this.symbols, this.dcdWords, this.labels);

			// If expression contains substitution
			if(a.getSubType() != null && a.getSubType() != SyntaxScanner.SubstitutionType.IGNORE)
			{
				if(!SyntaxScanner.isShiftable(result, a.getSubType()))
				{
					throw new RuntimeError(
						this.currentInstLine,
						"Invalid immediate operand value.",
						"Immediate must be creatable by rotating an 8-bit number right within a 32-bit word."
					);
				}
			}

			// The comparison is unsigned, so negative results count as large values and fail
			// against the maximum.
			if(Integer.compareUnsigned(result, a.getMaxValue()) > 0)
			{
				throw new RuntimeError(
					this.currentInstLine,
					"Immediate operand value out of range.",
					"Maximum immediate operand value for this instruction is 0x" + Integer.toHexString(a.getMaxValue()).toUpperCase()
				);
			}
		}

		return result;
	}

	private boolean isNeg(int a)
	{
		// Integer.toBinaryString drops leading zeros, so the string is 32 characters long only
		// when bit 31 is set. For example, -1 gives 32 ones and 5 gives "101", so this tests the
		// sign bit.
		return ( Integer.toBinaryString(a).charAt(0) == '1' && Integer.toBinaryString(a).length() == 32);
	}

	private boolean isPos(int a)
	{
		return !isNeg(a);
	}

	private boolean hasOverflowAdd(int a, int b, int result)
	{
		return ( (isNeg(a) == isNeg(b)) && ( (isNeg(a) != isNeg(result)) ) );
	}

	private boolean hasOverflowSub(int a, int b, int result)
	{
		return (isNeg(a) && isPos(b) && isPos(result)) || (isPos(a) && isNeg(b) && isNeg(result));
	}

	private boolean hasCarryAdd(int a, int b, int result)
	{
		return (isNeg(a) && isNeg(b)) || (isNeg(a) && isPos(result)) || (isNeg(b) && isPos(result));
	}

	private boolean hasCarrySub(int a, int b, int result)
	{
		return (isNeg(a) && isPos(b)) || (isNeg(a) && isPos(result)) || (isPos(b) && isPos(result));
	}

	// Instruction Calculating Methods
	private int and(int a, int b)
	{
		return a & b;
	}

	private int orr(int a, int b)
	{
		return a | b;
	}

	private int eor(int a, int b)
	{
		return a ^ b;
	}

	private int orn(int a, int b)
	{
		return a | ~b;
	}

	private int bic(int a, int b)
	{
		return a & ~b;
	}

	private int add(int a, int b)
	{
		int res = a + b;

		if(set)
		{
			v = hasOverflowAdd(a, b, res);
			c = hasCarryAdd(a, b, res);
		}

		return res;
	}

	private int adc(int a, int b)
	{
		int res;

		// The carry-in adds 1, but the flags are computed from a and b without it.
		if(this.c)
			res = a + b + 1;
		else
			res = a + b;

		if(set)
			v = hasOverflowAdd(a, b, res);

		if(set)
			c = hasCarryAdd(a, b, res);

		return res;
	}

	private int sub(int a, int b)
	{
		int res = a - b;

		if(set)
			v = hasOverflowSub(a, b, res);

		if(set)
			c = hasCarrySub(a, b, res);

		return res;
	}

	private int sbc(int a, int b)
	{
		int res;

		// A clear carry means a borrow, so 1 extra is subtracted.
		if(!this.c)
			res = a - b - 1;
		else
			res = a - b;

		if(set)
			v = hasOverflowSub(a, b, res);

		if(set)
			c = hasCarrySub(a, b, res);

		return res;
	}

	private int rsb(int a, int b)
	{
		// The operands are reversed: the result is operand2 minus the register, and the flags use
		// the same order.
		int res = b - a;

		if(set)
			v = hasOverflowSub(b, a, res);

		if(set)
			c = hasCarrySub(b, a, res);

		return res;
	}

	private int rsc(int a, int b)
	{
		int res;

		if(!this.c)
			res = b - a - 1;
		else
			res = b - a;

		if(set)
			v = hasOverflowSub(b, a, res);

		if(set)
			c = hasCarrySub(b, a, res);

		return res;
	}

	private int asr(int a, int n, boolean useShiftCarry, Instruction i)
	{
		int res;
		if(n <= 31)
		{
			res = a >> n;
		}
		else
		{
			if(isNeg(a))
				res = -1;
			else
				res = 0;
		}

		// This parses as a >> (n - 1), so bit 0 of shiftLess is the last bit shifted out. For
		// example, a = 6 (110) and n = 2 gives 3 (11), so the carry is 1. When n is 0 the shift
		// count is -1, which Java masks to 31, but the carry then keeps c anyway.
		int shiftLess = a >> n - 1;
		// Shifts of 32 or more fill every bit with the sign, so the carry is the sign bit of a. A
		// zero shift leaves the carry unchanged.
		boolean carryValue = (n > 0) ? ( (n <= 31) ? Integer.toBinaryString(shiftLess).endsWith("1") : isNeg(a)) : c;

		if(set && n != 0 && useShiftCarry)
			c = carryValue;

		// For CPSR flags to be set later
		i.setSecondOperandCarry(carryValue);

		return res;
	}

	private int lsr(int a, int n, boolean useShiftCarry, Instruction i)
	{
		int res;
		if(n <= 31)
		{
			res = a >>> n;
		}
		else
		{
			res = 0;
		}

		// Set the carry flag
		int shiftLess = a >>> n - 1;
		boolean carryValue = (n > 0) ? ((n < 33) ? Integer.toBinaryString(shiftLess).endsWith("1") : false) : c;

		if(set && n != 0 && useShiftCarry)
			c = carryValue;

		// For CPSR flags to be set later
		i.setSecondOperandCarry(carryValue);

		return res;
	}

	private int lsl(int a, int n, boolean useShiftCarry, Instruction i)
	{
		int res;
		if(n <= 31)
		{
			res = a << n;
		}
		else
		{
			res = 0;
		}

		// Set the carry flag
		int shiftLess = a << n - 1;
		boolean carryValue = (n > 0) ? ((n < 33) ? isNeg(shiftLess) : false) : c;

		if(set && n != 0 && useShiftCarry)
			c = carryValue;

		// For CPSR flags to be set later
		i.setSecondOperandCarry(carryValue);

		return res;
	}

	private int ror(int a, int n, boolean useShiftCarry, Instruction i)
	{
		// The rotation only depends on n modulo 32. When n is 0, a << 32 is masked to a << 0, so
		// res is a unchanged.
		n = n % 32;
		int res = (a >>> n) | (a << (32 - n));

		// The carry is bit n - 1 of a, the last bit rotated round to bit 31. A value of n = 0
		// gives -1, which wraps to 31, but the carry then keeps c.
		int carryBit = n - 1;
		if(carryBit < 0)
			carryBit = 32 + carryBit;

		String binaryString = Integer.toBinaryString(a);
		int padding = 32 - binaryString.length();
		for(int j = 0; j < padding; j++)
			binaryString = "0" + binaryString;

		// The string is left-padded to 32 characters, so charAt(31 - k) is bit k. For example, n =
		// 4 reads bit 3.
		boolean carryValue = (n > 0) ? binaryString.charAt(31 - carryBit) == '1' : c;

		// Unlike the other shifts, this writes c even when the rotate amount is 0. In that case it
		// writes back the value c already holds.
		if(set && useShiftCarry)
			c = carryValue;

		// For CPSR flags to be set later
		i.setSecondOperandCarry(carryValue);

		return res;
	}

	private int rrx(int a, boolean useShiftCarry, Instruction i)
	{
		int carryInt;
		if(this.c)
			carryInt = 1;
		else
			carryInt = 0;

		// The old carry enters at bit 31, and the old bit 0 becomes the new carry below. This must
		// read c before it is overwritten.
		int res = (a >>> 1) | ((carryInt << 31));

		boolean carryValue = Integer.toBinaryString(a).endsWith("1");

		if(set && useShiftCarry)
			c = carryValue;

		// For CPSR flags to be set later
		i.setSecondOperandCarry(carryValue);

		return res;
	}

	private void tst(int a, int b)
	{
		int res = a & b;

		n = isNeg(res);
		z = res == 0;
	}

	private void teq(int a, int b)
	{
		int res = a ^ b;

		n = isNeg(res);
		z = res == 0;
	}

	private void cmp(int a, int b)
	{
		int res = a - b;

		v = hasOverflowSub(a, b, res);
		c = hasCarrySub(a, b, res);

		n = isNeg(res);
		z = res == 0;
	}

	private void cmn(int a, int b)
	{
		int res = a + b;

		v = hasOverflowAdd(a, b, res);
		c = hasCarryAdd(a, b, res);

		n = isNeg(res);
		z = res == 0;
	}

	// LDR and STR take in the address of the memory and value to load/store
	// They are handled specially in order to interpret operand2 offset,
	// pre variation, and post variation correctly
	private int ldr(int arg1, int arg2, Instruction i) throws Exception
	{
		int result;
		if(i.getArgs().size() > 2)
		{
			// Offset addressing and pre-index read at base + offset. Post-index reads at the base
			// and then writes base + offset back.
			if(!i.getPostIndex())
				result = memory.getWord(arg1 + arg2, false);
			else
			{
				result = memory.getWord(arg1, false);

				registers[i.getArgs().get(1).getValue()].setValue(arg1 + arg2);
			}

			// Pre-index writeback stores the same base + offset that was used as the address.
			if(i.getPreIndex())
				registers[i.getArgs().get(1).getValue()].setValue(arg1 + arg2);
		}
		else
		{
			result = memory.getWord(arg1, false);

			// Pre-indexed load with no offset: weird ARM behaviour
			if(i.getPreIndex())
				registers[i.getArgs().get(1).getValue()].setValue(arg1);
		}

		return result;
	}

	private int ldrb(int arg1, int arg2, Instruction i) throws Exception
	{
		int result;
		if(i.getArgs().size() > 2)
		{
			if(!i.getPostIndex())
				result = memory.getByte(arg1 + arg2);
			else
			{
				result = memory.getByte(arg1);

				registers[i.getArgs().get(1).getValue()].setValue(arg1 + arg2);
			}

			if(i.getPreIndex())
				registers[i.getArgs().get(1).getValue()].setValue(arg1 + arg2);
		}
		else
		{
			result = memory.getByte(arg1);

			// Pre-indexed load with no offset: weird ARM behaviour
			if(i.getPreIndex())
				registers[i.getArgs().get(1).getValue()].setValue(arg1);
		}

		return result;
	}

	private void str(int arg0, int arg1, int arg2, Instruction i) throws Exception
	{
		if(i.getArgs().size() > 2)
		{
			if(!i.getPostIndex())
				memory.setWord(arg1 + arg2, arg0, false);
			else
			{
				memory.setWord(arg1, arg0, false);

				registers[i.getArgs().get(1).getValue()].setValue(arg1 + arg2);
			}

			if(i.getPreIndex())
			{
				registers[i.getArgs().get(1).getValue()].setValue(arg1 + arg2);
			}
		}
		else
		{
			memory.setWord(arg1, arg0, false);

			// Pre-indexed store with no offset: weird ARM behaviour
			if(i.getPreIndex())
				registers[i.getArgs().get(1).getValue()].setValue(arg1);
		}
	}

	private void strb(int arg0, int arg1, int arg2, Instruction i) throws Exception
	{
		if(i.getArgs().size() > 2)
		{
			if(!i.getPostIndex())
				memory.setByte(arg1 + arg2, (byte)arg0);
			else
			{
				memory.setByte(arg1, (byte)arg0);

				registers[i.getArgs().get(1).getValue()].setValue(arg1 + arg2);
			}

			if(i.getPreIndex())
			{
				registers[i.getArgs().get(1).getValue()].setValue(arg1 + arg2);
			}
		}
		else
		{
			memory.setByte(arg1, (byte)arg0);

			// Pre-indexed store with no offset: weird ARM behaviour
			if(i.getPreIndex())
				registers[i.getArgs().get(1).getValue()].setValue(arg1);
		}
	}

	// STM and LDM only operate on ArrayLists of argument registers and not indiv.
	private void stm(int baseAddress, Instruction i) throws Exception
	{
		// Determine the stack type
		StackType type = StackType.fromString(i.getOpcode().substring(3, 5), true);

		// The register list is every argument after the base register.
		List<Argument> argsToStore = i.getArgs().subList(1, i.getArgs().size());
		List<Register> regsToStore = new ArrayList<Register>();
		boolean writeBack = i.getPreIndex();

		// Fetch registers and cache to list
		for(Argument a : argsToStore)
		{
			// Values are copied into new Register objects, so the stores read a snapshot of the
			// registers taken before any memory is written.
			regsToStore.add(new Register(this.resolveArg(a), this.registers[a.getValue()].getType()));

			// STM cannot have stack pointer in register list if writeback active
			if(i.getArgs().get(0).getValue() == this.registers[a.getValue()].getType().getRegNumber() && writeBack)
			{
				throw new Exception("Stack pointer register cannot be in list of registers to store!");
			}
		}

		// Add number of registers stored to cycle counter
		this.instrCycleCount += regsToStore.size();

		// Sort by power
		Collections.sort(regsToStore);

		// Switch type
		switch(type)
		{
			case FD:
				// Reverse
				Collections.reverse(regsToStore);

				for(Register r : regsToStore)
				{
					// A full stack moves the pointer before each store. An empty stack stores
					// first and moves after. For example, FD with base 0x100 and two registers
					// writes 0xFC and 0xF8.
					baseAddress -= 4;
					memory.setWord(baseAddress, r.getValue(), false);
				}
			break;
			case FA:
				// Normal order, increment
				for(Register r : regsToStore)
				{
					baseAddress += 4;
					memory.setWord(baseAddress, r.getValue(), false);
				}
			break;
			case ED:
				// Reverse
				Collections.reverse(regsToStore);

				for(Register r : regsToStore)
				{
					memory.setWord(baseAddress, r.getValue(), false);
					baseAddress -= 4;
				}
			break;
			case EA:
				// Normal order, increment
				for(Register r : regsToStore)
				{
					memory.setWord(baseAddress, r.getValue(), false);
					baseAddress += 4;
				}
			break;
		}

		// Update the SP register if pre-index
		if(writeBack)
			registers[i.getArgs().get(0).getValue()].setValue(baseAddress);
	}

	private void ldm(int baseAddress, Instruction i) throws Exception
	{
		// Determine the stack type
		StackType type = StackType.fromString(i.getOpcode().substring(3, 5), false);

		List<Argument> argsToLoad = i.getArgs().subList(1, i.getArgs().size());
		List<Register> regsToLoad = new ArrayList<Register>();
		boolean writeBack = i.getPreIndex();

		// Fetch registers and cache
		for(Argument a : argsToLoad)
		{
			// These are the live Register objects, so setValue below writes the loaded words
			// straight into the registers.
			regsToLoad.add(this.registers[a.getValue()]);

			// Program counter load adds another cycle to pipeline
			if(a.getValue() == 15)
			{
				// Loading R15 adds a branch cost minus one, on top of the per-register cycles.
				this.instrCycleCount += HeadlessController.getCycleCounter().getCycleCount("B") - 1;
			}

			// LDM cannot have stack pointer in register list if writeback active
			if(i.getArgs().get(0).getValue() == this.registers[a.getValue()].getType().getRegNumber() && writeBack)
			{
				throw new Exception("Stack pointer register cannot be in list of registers to load.");
			}

		}

		// Add number of registers loaded to cycle counter
		this.instrCycleCount += regsToLoad.size();

		// Sort by power
		Collections.sort(regsToLoad);

		switch(type)
		{
			case FD:
				// Writeback is applied before the loads, using the total size of the list. For
				// example, FD with base 0x100 and three registers sets the base to 0x10C.
				if(writeBack)
					registers[i.getArgs().get(0).getValue()].setValue(baseAddress + (4 * regsToLoad.size()));

				for(Register r : regsToLoad)
				{
					r.setValue(memory.getWord(baseAddress, false));
					baseAddress += 4;
				}
			break;
			case FA:
				if(writeBack)
					registers[i.getArgs().get(0).getValue()].setValue(baseAddress - (4 * regsToLoad.size()));

				// Read upwards from the lowest word, so that PC, the highest register, is loaded
				// last: its write branches and ends the loop.
				baseAddress -= 4 * (regsToLoad.size() - 1);

				for(Register r : regsToLoad)
				{
					r.setValue(memory.getWord(baseAddress, false));
					baseAddress += 4;
				}
			break;
			case ED:
				if(writeBack)
					registers[i.getArgs().get(0).getValue()].setValue(baseAddress + (4 * regsToLoad.size()));

				// Increment normally
				for(Register r : regsToLoad)
				{
					// An empty descending stack moves before each read, so the first word read is
					// at base + 4.
					baseAddress += 4;
					r.setValue(memory.getWord(baseAddress, false));
				}
			break;
			case EA:
				if(writeBack)
					registers[i.getArgs().get(0).getValue()].setValue(baseAddress - (4 * regsToLoad.size()));

				// Read upwards from the lowest word, so that PC is loaded last
				baseAddress -= 4 * regsToLoad.size();

				for(Register r : regsToLoad)
				{
					r.setValue(memory.getWord(baseAddress, false));
					baseAddress += 4;
				}
			break;
		}
	}

	/**
	* Sets the program counter register
	* to the value passed in.
	* @param value - the new value to set the register to
	*/
	public void setProgramCounter(int value)
	{
		// This is only just to populate register change log with first PC given
		try
		{
			// The write only seeds the register change record, so the branch exception it raises
			// is ignored.
			registers[15].setValue(value);
		}
		catch(Register.WriteToProgramCounterException e)
		{
			// Do nothing here
		}

	}

	/**
	* Returns the current instruction line
	* executing.
	* @return int - the line being executed at the moment
	*/
	public int getCurrentInstLine()
	{
		return currentInstLine;
	}

	/**
	* Returns the number of cycles taken
	* to execute the last instruction cycle
	* @return int - the number of cycles taken
	*/
	public int getInstrCycleCount()
	{
		return instrCycleCount;
	}

	/**
	* Resets the internal instruction cycle counter to zero
	*/
	public void resetInstrCycleCount()
	{
		// The count is per instruction, so the caller clears it between steps.
		this.instrCycleCount = 0;
	}
}

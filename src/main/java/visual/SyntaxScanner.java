package visual;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* Decodes mnemonics, checks immediates, solves expressions and turns the
* mnemonic and operands of a source line into an Instruction.
*/
public class SyntaxScanner
{
	/**
	* How an immediate that is not a rotated 8-bit number may still be
	* encoded: by inverting it, by negating it, or not checked at all.
	*/
	public enum SubstitutionType
	{
		NONE, INVERT, NEGATE, IGNORE
	}

	// Longest first, so that LDRB is tried before LDR and BL before B
	private static final String[] BASE_OPCODES = {"LDRB", "STRB", "ADC", "ADD", "ADR", "AND", "ASR", "BIC", "CMN", "CMP", "END", "EOR",
		"LDM", "LDR", "LSL", "LSR", "MOV", "MVN", "ORN", "ORR", "ROR", "RRX", "RSB", "RSC", "SBC", "STM", "STR", "SUB", "TEQ", "TST", "BL", "B"};
	/**
	 * Only these bases accept S; CMP, CMN, TST and TEQ take no S suffix.
	 */
	private static final String SETTABLE = "MOV|MVN|ADD|ADC|SUB|SBC|RSB|RSC|AND|ORR|EOR|ORN|BIC|ASR|LSR|LSL|ROR|RRX";
	private static final String CONDITIONS = "EQ|NE|CS|HS|CC|LO|MI|PL|VS|VC|HI|LS|GE|LT|GT|LE|AL";
	/**
	 * Case-insensitive; RRX takes no amount, so group 2 is null for it.
	 */
	private static final Pattern SHIFT = Pattern.compile("(?i:(LSL|LSR|ASR|ROR)\\s+(.+)|RRX)");
	private static final List<Pattern> MNEMONICS = new ArrayList<Pattern>();
	/**
	 * computeIfAbsent stores no null, so an unknown mnemonic is matched again on every call.
	 */
	private static final Map<String, String[]> DECODED = new HashMap<String, String[]>();

	static
	{
		// Groups: 1 the base, 2 the stack mode of LDM and STM, 3 the S suffix, 4 the condition
		for(String base : BASE_OPCODES)
		{
			String mode = base.matches("LDM|STM") ? "IA|IB|DA|DB|FD|FA|ED|EA" : "";
			String set = base.matches(SETTABLE) ? "S?" : "";
			// END takes no condition; for every other base the condition group is optional.
			String condition = base.equals("END") ? "" : CONDITIONS;
			// Each pattern must match the whole mnemonic, so BLE decodes as B with condition LE,
			// and BLS as B with LS.
			MNEMONICS.add(Pattern.compile("(" + base + ")(" + mode + ")(" + set + ")(" + condition + ")?"));
		}
	}

	// Splits an upper-case mnemonic into base, stack mode, S and condition ("" where absent), or gives
	// null where it is not one. Each mnemonic is matched once and then read from DECODED.
	private static String[] decode(String opcode)
	{
		return DECODED.computeIfAbsent(opcode, key ->
		{
			for(Pattern p : MNEMONICS)
			{
				Matcher m = p.matcher(key);
				if(m.matches())
					return new String[] {m.group(1), m.group(2), m.group(3), Objects.toString(m.group(4), "")};
			}

			return null;
		});
	}

	/**
	* @param opcode - the whole mnemonic, upper-cased
	* @return boolean - whether it has the S suffix and so sets the status flags
	*/
	public static boolean isSet(String opcode)
	{
		String[] parts = decode(opcode);
		return parts != null && !parts[2].isEmpty();
	}

	/**
	* @param opcode - the whole mnemonic, upper-cased
	* @return String - its condition code, or "" where it has none
	*/
	public static String getConditionCode(String opcode)
	{
		String[] parts = decode(opcode);
		return (parts == null) ? "" : parts[3];
	}

	/**
	* @param opcode - the whole mnemonic, upper-cased
	* @return String - its base opcode, such as "ADD" for "ADDSEQ", or "" where it is not a mnemonic
	*/
	public static String getBaseOpcodeForString(String opcode)
	{
		String[] parts = decode(opcode);
		return (parts == null) ? "" : parts[0];
	}

	/**
	* Checks that an immediate can be encoded in an instruction.
	* @param value - the immediate
	* @param type - the substitution the instruction allows
	* @return boolean - whether the value, or its allowed substitute, is an 8-bit number rotated right by an even amount
	*/
	public static boolean isShiftable(int value, SubstitutionType type)
	{
		switch(type)
		{
			case IGNORE:
				return true;
			case INVERT:
				// ~0xFFFFFF00 is 0xFF, so MOV #0xFFFFFF00 passes as its inverse.
				return isRotatedByte(value) || isRotatedByte(~value);
			case NEGATE:
				// -(-4) is 4, so ADD #-4 passes as its negation.
				return isRotatedByte(value) || isRotatedByte(-value);
			default:
				return isRotatedByte(value);
		}
	}

	private static boolean isRotatedByte(int value)
	{
		for(int rotation = 0; rotation < 32; rotation += 2)
		{
			// Rotating left by r undoes a right rotation by r: 0xFF000000 left by 8 gives 0xFF.
			// 0x102 fits 8 bits only at an odd rotation, so it fails.
			if((Integer.rotateLeft(value, rotation) & ~0xFF) == 0)
				return true;
		}

		return false;
	}

	/**
	* Gives the value of a number or a name.
	* @param line - the 0-based line the text is on
	* @param text - a decimal, 0x hexadecimal or 0b binary number, or a name
	* @param symbols - the EQU constants
	* @param dcdWords - the named data blocks
	* @param labels - the code labels
	* @return int - the number, or the value of the constant, data block or label of that name
	* @throws NullPointerException - where no constant, data block or label has that name
	*/
	public static int literalToInt(int line, String text, List<Symbol> symbols, List<DcdWord> dcdWords, List<LineLabel> labels)
	{
		text = text.trim();
		// Parsed unsigned: 0xFFFFFFFF and 4294967295 give -1, and more than 32 bits throws
		// NumberFormatException.
		if(text.matches("0[xX][0-9a-fA-F]+"))
			return Integer.parseUnsignedInt(text.substring(2), 16);
		if(text.matches("0[bB][01]+"))
			return Integer.parseUnsignedInt(text.substring(2), 2);
		// No sign is read here; a leading minus is unary minus in solveExpression.
		if(text.matches("[0-9]+"))
			return Integer.parseUnsignedInt(text);

		// Where a name is in more than one list, a constant wins over a data block, which wins
		// over a label; within a list the first match counts.
		Integer result = null;
		for(Symbol s : symbols)
		{
			if(result == null && s.getName().equals(text))
				result = s.getValue();
		}
		for(DcdWord d : dcdWords)
		{
			if(result == null && d.getName().equals(text))
				result = d.getAddress();
		}
		for(LineLabel l : labels)
		{
			if(result == null && l.getId().equals(text))
				result = l.getAddress();
		}

		// Unboxing a null result raises the NullPointerException of an unknown name
		return result;
	}

	/**
	* Solves an expression of numbers and names with + - *, unary minus and parentheses.
	* @param line - the 0-based line the expression is on
	* @param expression - the text of the expression
	* @param symbols - the EQU constants
	* @param dcdWords - the named data blocks
	* @param labels - the code labels
	* @return int - the value of the expression
	* @throws RuntimeError - for an unknown name or a malformed expression
	*/
	public static int solveExpression(int line, String expression, List<Symbol> symbols, List<DcdWord> dcdWords, List<LineLabel> labels) throws RuntimeError
	{
		ExpressionSolver solver = new ExpressionSolver(line, expression);
		// \w+ takes a whole number or name, 0x1F included, as one token; any other non-space
		// character is a token of its own.
		Matcher token = Pattern.compile("\\s*(\\w+|\\S)").matcher(expression);
		while(token.find())
		{
			solver.tokens.add(token.group(1));
			try
			{
				solver.values.add(token.group(1).matches("\\w+") ? literalToInt(line, token.group(1), symbols, dcdWords, labels) : null);
			}
			catch(NullPointerException e)
			{
				throw new RuntimeError(line, "Undefined name '" + token.group(1) + "' in expression.", "Please check that the label or constant has been defined.");
			}
			catch(NumberFormatException e)
			{
				// A number too big for 32 bits is reported as malformed.
				throw solver.malformed();
			}
		}

		int result = solver.sum();
		// Tokens left after a full sum, as in '1 2' or '1)', make the expression malformed; an
		// empty expression fails in term().
		if(solver.position < solver.tokens.size())
			throw solver.malformed();

		return result;
	}

	// A recursive descent over the tokens of an expression, names already replaced by their values
	private static class ExpressionSolver
	{
		private int line;
		private String expression;
		private List<String> tokens = new ArrayList<String>();
		private List<Integer> values = new ArrayList<Integer>();
		private int position = 0;

		private ExpressionSolver(int line, String expression)
		{
			this.line = line;
			this.expression = expression;
		}

		// Takes the next token where it is the given operator
		private boolean next(String operator)
		{
			if(position < tokens.size() && tokens.get(position).equals(operator))
			{
				position++;
				return true;
			}

			return false;
		}

		/**
		 * int arithmetic wraps: 0x7FFFFFFF+1 gives 0x80000000. Equal operators group left: 10-3-2
		 * is 5.
		 */
		private int sum() throws RuntimeError
		{
			int result = product();
			while(true)
			{
				if(next("+"))
					result += product();
				else if(next("-"))
					result -= product();
				else
					return result;
			}
		}

		private int product() throws RuntimeError
		{
			int result = term();
			// Binds tighter than + and -: 2+3*4 is 14.
			while(next("*"))
				result *= term();

			return result;
		}

		private int term() throws RuntimeError
		{
			// Binds tightest: -2*3 is (-2)*3, and --5 is 5.
			if(next("-"))
				return -term();

			if(next("("))
			{
				int result = sum();
				if(!next(")"))
					throw malformed();
				return result;
			}

			if(position < tokens.size() && values.get(position) != null)
				return values.get(position++);

			throw malformed();
		}

		private RuntimeError malformed()
		{
			return new RuntimeError(line, "Malformed expression '" + expression + "'.", "Expressions are made of numbers, names, + - * and parentheses.");
		}
	}

	/**
	* Turns the mnemonic and operands of a source line into an Instruction.
	* @param lineNumber - the 0-based index of the source line
	* @param address - the address of the instruction
	* @param mnemonic - the mnemonic as written
	* @param operands - the operands as written, "" where there are none
	* @return Instruction - the instruction
	* @throws IllegalArgumentException - for a syntax error, with a message that says what is wrong
	*/
	public static Instruction parseInstruction(int lineNumber, int address, String mnemonic, String operands)
	{
		String opcode = mnemonic.toUpperCase();
		String base = getBaseOpcodeForString(opcode);
		if(base.isEmpty())
			throw new IllegalArgumentException("Unknown mnemonic '" + mnemonic + "'.");

		List<String> parts = splitOperands(operands);
		List<Argument> args = new ArrayList<Argument>();
		// args is the Instruction's own list, so arguments added below land in it.
		Instruction instruction = new Instruction(lineNumber, address, opcode, args);

		try
		{
			switch(base)
			{
				case "END":
					break;
				case "ADR":
				case "B":
				case "BL":
					// The target is an expression: the only operand of a branch, the second of ADR
					if(base.equals("ADR"))
						args.add(register(parts.get(0)));
					args.add(new Argument(ArgType.EXP, parts.get(parts.size() - 1), SubstitutionType.IGNORE, 0xFFFFFFFF));
					break;
				case "LDM":
				case "STM":
					// A trailing ! on the base means write-back; it is dropped before the register
					// is read.
					instruction.setPreIndex(parts.get(0).endsWith("!"));
					args.add(register(parts.get(0).replace("!", "")));
					addRegisterList(args, parts.get(1));
					break;
				case "LDR":
				case "LDRB":
				case "STR":
				case "STRB":
					args.add(register(parts.get(0)));
					addAddress(instruction, base, parts);
					break;
				default:
					// Operands go in as written; a shift sets secondOpcode and adds only its
					// amount.
					for(String part : parts)
						addOperand(instruction, base, part);
			}
		}
		catch(IndexOutOfBoundsException e)
		{
			// Any missing operand index, in the helpers too, becomes a syntax error.
			throw new IllegalArgumentException("Missing operand for " + opcode + ".");
		}

		return instruction;
	}

	// Splits operands at the commas that are not inside [] or {}
	private static List<String> splitOperands(String text)
	{
		List<String> parts = new ArrayList<String>();
		int depth = 0;
		int start = 0;
		for(int c = 0; c < text.length(); c++)
		{
			char ch = text.charAt(c);
			// depth keeps [R1, #4] and {R0, R1} as one operand each.
			if(ch == '[' || ch == '{')
				depth++;
			else if(ch == ']' || ch == '}')
				depth--;
			else if(ch == ',' && depth == 0)
			{
				parts.add(text.substring(start, c).trim());
				start = c + 1;
			}
		}

		// Blank text gives an empty list; 'R0,' gives 'R0' and ''.
		if(!text.trim().isEmpty())
			parts.add(text.substring(start).trim());

		return parts;
	}

	// Adds a register, an immediate, or the shift of a flexible second operand
	private static void addOperand(Instruction instruction, String base, String part)
	{
		Matcher shift = SHIFT.matcher(part);
		if(shift.matches())
		{
			String shiftName = part.substring(0, 3).toUpperCase();
			instruction.setSecondOpcode(shiftName);
			// The amount goes in under the shift's name, so #4 after LSL is bounded by 31 and
			// after LSR by 32.
			if(shift.group(2) != null)
				addOperand(instruction, shiftName, shift.group(2));
		}
		else if(part.startsWith("#"))
			instruction.getArgs().add(immediate(base, part.substring(1).trim()));
		else
			instruction.getArgs().add(register(part));
	}

	private static Argument immediate(String base, String text)
	{
		if(text.isEmpty())
			throw new IllegalArgumentException("Empty immediate value.");

		// Bases not listed, such as shifts and loads, skip the rotated-byte check.
		SubstitutionType type = SubstitutionType.IGNORE;
		if(base.matches("MOV|MVN|AND|BIC"))
			type = SubstitutionType.INVERT;
		else if(base.matches("ADD|ADC|SUB|SBC|CMP|CMN"))
			type = SubstitutionType.NEGATE;
		else if(base.matches("ORR|EOR|ORN|TST|TEQ|RSB|RSC"))
			type = SubstitutionType.NONE;

		// Shift amounts go up to 31 for LSL and ROR and 32 for LSR and ASR; all else up to the
		// unsigned 32-bit maximum.
		int maxValue = base.matches("LSL|ROR") ? 31 : (base.matches("LSR|ASR") ? 32 : 0xFFFFFFFF);
		return new Argument(ArgType.EXP, text, type, maxValue);
	}

	private static Argument register(String text)
	{
		String name = text.trim().toUpperCase();
		// SP, LR and PC are R13 to R15: indexOf gives 0 to 2, plus 13.
		int alias = Arrays.asList("SP", "LR", "PC").indexOf(name);
		if(alias >= 0)
			return new Argument(ArgType.REG, 13 + alias);

		// Only R0 to R15 exactly; R16 and R01 are rejected.
		if(!name.matches("R(1[0-5]|[0-9])"))
			throw new IllegalArgumentException("Unknown register '" + text.trim() + "'.");

		return new Argument(ArgType.REG, Integer.parseInt(name.substring(1)));
	}

	// Adds every register of a list such as {R0-R3, LR}
	private static void addRegisterList(List<Argument> args, String list)
	{
		if(!list.startsWith("{") || !list.endsWith("}"))
			throw new IllegalArgumentException("Register list '" + list + "' must be in braces.");

		for(String item : splitOperands(list.substring(1, list.length() - 1)))
		{
			// R0-R3 adds R0, R1, R2 and R3; aliases work, as in R12-LR.
			String[] range = item.split("-");
			int last = register(range[range.length - 1]).getValue();
			for(int r = register(range[0]).getValue(); r <= last; r++)
				args.add(new Argument(ArgType.REG, r));
		}
	}

	// Adds the address of a load or store: a label, or [Rn] with its offset, pre-index or post-index
	private static void addAddress(Instruction instruction, String base, List<String> parts)
	{
		String address = parts.get(1);
		if(!address.startsWith("["))
		{
			// Without brackets the address must be a single name, kept as an LBL argument.
			if(!address.matches("[A-Za-z_]\\w*"))
				throw new IllegalArgumentException("Invalid address '" + address + "'.");
			instruction.getArgs().add(new Argument(ArgType.LBL, address, null, 0xFFFFFFFF));
			return;
		}

		int close = address.indexOf(']');
		// Only an optional ! may follow the ']'.
		if(close < 0 || !address.substring(close + 1).trim().matches("!?"))
			throw new IllegalArgumentException("Invalid address '" + address + "'.");

		instruction.setPreIndex(address.endsWith("!"));
		List<String> inner = splitOperands(address.substring(1, close));
		// Whatever follows the base inside the brackets: [R1, #4] gives #4, [R1] none.
		List<String> offset = inner.subList(1, inner.size());
		// Operands after the brackets, as in [R1], #4, make the access post-indexed and give the
		// offset in place of any inner one.
		if(parts.size() > 2)
		{
			instruction.setPostIndex(true);
			offset = parts.subList(2, parts.size());
		}

		// Added after the transfer register, so args runs Rt, Rn, then the offset.
		instruction.getArgs().add(register(inner.get(0)));
		for(String part : offset)
		{
			// +R2 and -R2 give a signed register offset; anything else, #4 and shifts included,
			// goes through addOperand.
			if(part.matches("[-+].*"))
				instruction.getArgs().add(new Argument(part.startsWith("-") ? ArgType.REG_NEG : ArgType.REG_POS, register(part.substring(1)).getValue()));
			else
				addOperand(instruction, base, part);
		}
	}
}

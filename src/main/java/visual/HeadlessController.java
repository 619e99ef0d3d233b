package visual;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* Loads an assembly source file, runs it on a HeadlessEmulator and prints
* the registers, the status flags and the cycle count at the end.
*/
public class HeadlessController
{
	private static final String USAGE = "Usage: java -jar headless-emulator.jar [--stackptr VALUE] [--loopthreshold N] [--warnresponse i|d|a] [--logfile PATH] program.s";
	/**
	 * The first column is always the label: an instruction without one must start with whitespace,
	 * or its mnemonic is taken as a label.
	 */
	private static final Pattern LINE = Pattern.compile("(\\S*)\\s*(\\S*)\\s*(.*)");

	private static int stackPointerValue;
	private static int loopThreshold;
	private static char defaultWarningResponse;
	private static LogFile logFile;
	private static CycleCounter cycleCounter = new CycleCounter();

	/**
	 * All run state is static and load resets it, so one program is loaded at a time.
	 */
	private static HeadlessEmulator emulator;
	private static List<String> sourceLines;
	private static List<Instruction> instructions;
	private static List<Symbol> symbols;
	private static List<DcdWord> dcdWords;
	private static List<LineLabel> labels;
	private static boolean finished;
	private static boolean abort;
	private static int branchToLine;
	private static int currentLine;
	private static int totalCycles;

	/**
	* Loads and runs the program named on the command line, then prints
	* the registers, flags and cycles. Exits 0 where the run reached END
	* or the last line, else 1.
	* @param args - the options and the path of the source file
	* @throws IOException - when the log file can't be written
	*/
	public static void main(String[] args) throws IOException
	{
		String path = parseOptions(args);
		List<String> source = null;
		try
		{
			if(path != null)
				source = Files.readAllLines(Paths.get(path));
		}
		catch(IOException e)
		{
			System.err.println("Cannot read " + path);
		}

		// Null both for a bad command line and for an unreadable file, so either case prints the
		// usage.
		if(source == null)
		{
			System.err.println(USAGE);
			System.exit(1);
		}

		if(!load(source))
			System.exit(1);

		boolean completed = run();
		// Results are printed even after a runtime error, showing the state at that point.
		printResult();
		System.exit(completed ? 0 : 1);
	}

	/**
	* Reads the options, each of which starts at its default.
	* @param args - the options and the path of the source file
	* @return String - the path of the source file, or null where the command line is not valid
	*/
	static String parseOptions(String[] args)
	{
		// Every option is reset here, so a second call keeps nothing from an earlier one.
		stackPointerValue = 0xFF000000;
		loopThreshold = 1000;
		defaultWarningResponse = ' ';
		logFile = new LogFile(null);
		String path = null;

		try
		{
			for(int a = 0; a < args.length; a++)
			{
				switch(args[a])
				{
					case "--stackptr":
						// Any number form is accepted but no name, since the lists are empty; a
						// name throws NullPointerException, caught below.
						stackPointerValue = SyntaxScanner.literalToInt(0, args[++a], new ArrayList<Symbol>(), new ArrayList<DcdWord>(), new ArrayList<LineLabel>());
						break;
					case "--loopthreshold":
						loopThreshold = Integer.parseInt(args[++a]);
						break;
					case "--warnresponse":
						if(!args[++a].matches("[ida]"))
							return null;
						defaultWarningResponse = args[a].charAt(0);
						break;
					case "--logfile":
						logFile = new LogFile(args[++a]);
						break;
					default:
						// A second path, or an unknown option starting with --, makes the command
						// line invalid.
						if(args[a].startsWith("--") || path != null)
							return null;
						path = args[a];
				}
			}
		}
		catch(RuntimeException e)
		{
			// A missing option value, or a value that is not a number
			return null;
		}

		return path;
	}

	/**
	* Loads a program into a new emulator: one Instruction per source line,
	* with its labels, EQU constants and DCD/DCB data. A syntax error is
	* printed with its line.
	* @param source - the lines of the source file
	* @return boolean - true where the program loaded, false on a syntax error
	*/
	public static boolean load(List<String> source)
	{
		sourceLines = source;
		instructions = new ArrayList<Instruction>();
		symbols = new ArrayList<Symbol>();
		dcdWords = new ArrayList<DcdWord>();
		labels = new ArrayList<LineLabel>();
		finished = false;
		abort = false;
		totalCycles = 0;
		emulator = new HeadlessEmulator();
		// Each instruction takes 4 bytes and each data block is padded to a multiple of 4, so
		// every address stays word-aligned.
		int address = 0;

		try
		{
			for(currentLine = 0; currentLine < source.size(); currentLine++)
			{
				String[] parts = splitLine(source.get(currentLine));
				String label = parts[0];
				String mnemonic = parts[1].toUpperCase();
				// Every source line gets one Instruction, blank and data lines a placeholder with
				// opcode "", so the list index equals the line index.
				Instruction instruction = new Instruction(currentLine, address, "", new ArrayList<Argument>());

				// A line without a label adds none, as for a name already scanned
				LineLabel.LineLabelConflict conflict = label.isEmpty() ? LineLabel.LineLabelConflict.SCANNED : emulator.findLabelConflict(label, currentLine);
				if(conflict != LineLabel.LineLabelConflict.NONE && conflict != LineLabel.LineLabelConflict.SCANNED)
					throw new IllegalArgumentException("'" + label + "' is already defined as a " + conflict.toString().toLowerCase() + ".");

				if(mnemonic.equals("EQU"))
				{
					if(label.isEmpty())
						throw new IllegalArgumentException("EQU needs a name.");
					// Only names from earlier lines can be used, since the lists grow as lines are
					// read.
					Symbol symbol = new Symbol(label, SyntaxScanner.solveExpression(currentLine, parts[2], symbols, dcdWords, labels), currentLine);
					symbols.add(symbol);
					emulator.addSymbol(symbol);
				}
				else if(mnemonic.matches("DCD|DCB"))
				{
					if(!label.isEmpty())
					{
						DcdWord word = new DcdWord(label, currentLine, address);
						dcdWords.add(word);
						emulator.addDcdWord(word);
					}
					// DCB 1,2,3 at address 8 takes 3 bytes, moving address to 11; a blank operand
					// list still counts as one value.
					address += parts[2].split(",").length * (mnemonic.equals("DCD") ? 4 : 1);
					// Rounds up to a multiple of 4: 11 becomes 12, 12 stays 12.
					address = (address + 3) & ~3;
				}
				else
				{
					// A label on a line without a mnemonic names the address of the next
					// instruction, since the address does not move.
					if(conflict == LineLabel.LineLabelConflict.NONE)
					{
						LineLabel lineLabel = new LineLabel(label, currentLine, address);
						labels.add(lineLabel);
						emulator.addLabel(lineLabel);
					}
					if(!mnemonic.isEmpty())
					{
						instruction = SyntaxScanner.parseInstruction(currentLine, address, parts[1], parts[2]);
						address += 4;
					}
				}

				instructions.add(instruction);
			}

			// Data is written once every name is known, so that it may name a later label
			for(currentLine = 0; currentLine < source.size(); currentLine++)
			{
				String[] parts = splitLine(source.get(currentLine));
				if(!parts[1].toUpperCase().matches("DCD|DCB"))
					continue;

				// The placeholder from the first pass holds the block's start address.
				int dataAddress = instructions.get(currentLine).getAddress();
				for(String value : parts[2].split(","))
				{
					int data = SyntaxScanner.solveExpression(currentLine, value, symbols, dcdWords, labels);
					// DCB keeps only the low 8 bits of each value: 300 stores 44.
					if(parts[1].equalsIgnoreCase("DCD"))
					{
						emulator.memory.setWord(dataAddress, data, false);
						dataAddress += 4;
					}
					else
						emulator.memory.setByte(dataAddress++, (byte)data);
				}
			}
		}
		catch(Exception e)
		{
			// Adding 1 turns the 0-based index into the line number users see.
			System.err.println("Syntax error on line " + (currentLine + 1) + ": " + e.getMessage());
			return false;
		}

		return true;
	}

	// Splits a source line into its label, mnemonic and operands, each "" where absent
	private static String[] splitLine(String line)
	{
		// Everything from the first ';' is dropped, even inside an operand.
		int comment = line.indexOf(';');
		Matcher m = LINE.matcher(comment < 0 ? line : line.substring(0, comment));
		// Every group may be empty, so any single line matches.
		m.matches();
		return new String[] {m.group(1), m.group(2), m.group(3).trim()};
	}

	/**
	* Runs the loaded program from its first line until END, an abort, an
	* error or past its last line. A runtime error is logged with its line.
	* @return boolean - true where the run reached END or the last line
	* @throws IOException - when the log file can't be written
	*/
	public static boolean run() throws IOException
	{
		currentLine = 0;
		while(currentLine < instructions.size() && !finished && !abort)
		{
			Instruction i = instructions.get(currentLine);
			// -1 means go on to the next line unless the instruction calls setBranchToLine.
			branchToLine = -1;
			emulator.setProgramCounter(i.getAddress());
			emulator.resetInstrCycleCount();

			try
			{
				emulator.process(i);
			}
			catch(RuntimeError e)
			{
				logFile.logRuntimeError(e.getLineNumber() + 1, e.getMessage() + " " + e.getHint());
				return false;
			}
			catch(Exception e)
			{
				// Some exceptions carry no message; their own text is printed then.
				System.err.println("Error on line " + (currentLine + 1) + ": " + Objects.toString(e.getMessage(), e.toString()));
				return false;
			}

			// Cycles are added only for an instruction that completed without error.
			totalCycles += emulator.getInstrCycleCount();
			currentLine = (branchToLine < 0) ? currentLine + 1 : branchToLine;
		}

		// Reaching END or running past the last line both count as success; only an abort gives
		// false.
		return !abort;
	}

	/**
	* Prints R0-R15, the status flags N Z C V and the total cycle count.
	*/
	public static void printResult()
	{
		for(Register r : emulator.getRegisters())
			System.out.printf("%-4s 0x%08X  %d%n", r.getType() + ":", r.getValue(), r.getValue());

		boolean[] flags = emulator.getStatusBits();
		System.out.printf("N=%d Z=%d C=%d V=%d%n", flags[0] ? 1 : 0, flags[1] ? 1 : 0, flags[2] ? 1 : 0, flags[3] ? 1 : 0);
		System.out.println("Cycles: " + totalCycles);
	}

	public static HeadlessEmulator getEmulator()
	{
		return emulator;
	}

	public static int getTotalCycles()
	{
		return totalCycles;
	}

	public static int getStackPointerValue()
	{
		return stackPointerValue;
	}

	public static CycleCounter getCycleCounter()
	{
		return cycleCounter;
	}

	public static LogFile getLogFile()
	{
		return logFile;
	}

	public static void setFinished(boolean value)
	{
		finished = value;
	}

	public static void setAbort(boolean value)
	{
		abort = value;
	}

	/**
	* @param line - the 0-based line that asks, for the error
	* @param address - the address of the instruction
	* @return Instruction - the instruction at that address
	* @throws RuntimeError - where no instruction is at that address
	*/
	public static Instruction getInstructionForAddress(int line, int address) throws RuntimeError
	{
		for(Instruction i : instructions)
		{
			// Placeholder lines share their address with the following instruction or data, so
			// only lines with an opcode can match.
			if(!i.getOpcode().isEmpty() && i.getAddress() == address)
				return i;
		}

		throw new RuntimeError(line, "No instruction at address 0x" + Integer.toHexString(address).toUpperCase() + ".", "A branch must lead to an instruction.");
	}

	/**
	* @param line - the 0-based line of a BL
	* @return Instruction - the next instruction after that line, where a return goes, or null where there is none
	*/
	public static Instruction getLinkedInstruction(int line)
	{
		// Lines with no opcode are skipped; a BL on the last line gives null.
		for(Instruction i : instructions.subList(line + 1, instructions.size()))
		{
			if(!i.getOpcode().isEmpty())
				return i;
		}

		return null;
	}

	/**
	* @param line - the 0-based line the run goes on from after this instruction
	*/
	public static void setBranchToLine(int line)
	{
		branchToLine = line;
	}

	public static int getLoopThreshold()
	{
		return loopThreshold;
	}

	public static void setLoopThreshold(int value)
	{
		loopThreshold = value;
	}

	/**
	* @return char - the answer to the loop warning, or ' ' to ask the user
	*/
	public static char getDefaultWarningResponse()
	{
		return defaultWarningResponse;
	}

	/**
	* @param line - a 0-based line
	* @return String - the source text of that line
	*/
	public static String getStringForLine(int line)
	{
		return sourceLines.get(line);
	}

	/**
	* @return int - the 0-based line being loaded or run
	*/
	public static int getCurrentLine()
	{
		return currentLine;
	}
}

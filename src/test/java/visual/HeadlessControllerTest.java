/*
 * Each test drives the static HeadlessController the way main does: parseOptions, then load, then
 * run. It then reads the state the most recent run left behind through getEmulator, printResult
 * and getTotalCycles. System.out and System.err are swapped for in-memory buffers before every
 * test and put back after it, so printed results, warnings and errors can be searched as strings.
 * Because the controller is static, later calls inside one test replace the state of earlier ones,
 * and assertions always refer to the last run.
 */
package visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
* One test for each feature: each loads and runs a program as main does, then reads
* the registers, flags, memory, cycles and what was printed.
*/
public class HeadlessControllerTest
{
	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards; it holds the error log
	 * written through --logfile.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * These originals are read when JUnit builds the test instance, which happens before
	 * captureOutput replaces the streams, so restoreOutput gets the real console back.
	 */
	private PrintStream standardOut = System.out;
	private PrintStream standardError = System.err;
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private ByteArrayOutputStream error = new ByteArrayOutputStream();

	@Before
	public void captureOutput()
	{
		// Autoflush makes every println reach the buffer at once, so a test can read
		// out.toString() straight after a call.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(error, true));
	}

	@After
	public void restoreOutput()
	{
		System.setOut(standardOut);
		System.setErr(standardError);
	}

	// Loads and runs a program with the given options, and gives whether the run completed
	private static boolean run(String program, String... options) throws IOException
	{
		// The file name is appended as the last argument; parseOptions must hand it back, but the
		// program text itself comes from the string, split on newlines, not from any file.
		String[] args = Arrays.copyOf(options, options.length + 1);
		args[options.length] = "test.s";
		assertEquals("test.s", HeadlessController.parseOptions(args));
		// load returns false on a syntax error, which the label-clash test relies on; here every
		// program must load.
		assertTrue(HeadlessController.load(Arrays.asList(program.split("\n"))));
		// false means the run stopped early, either from a runtime error or from an aborted loop
		// warning.
		return HeadlessController.run();
	}

	private static int register(int number)
	{
		// Index 13 is the stack pointer and 15 the program counter, as the asserts on R13 and R15
		// below show.
		return HeadlessController.getEmulator().getRegisters()[number].getValue();
	}

	private static String flags()
	{
		boolean[] bits = HeadlessController.getEmulator().getStatusBits();
		// Status bits come in N, Z, C, V order; a clear bit prints as a dash, e.g. only Z and C
		// set gives "-ZC-".
		return (bits[0] ? "N" : "-") + (bits[1] ? "Z" : "-") + (bits[2] ? "C" : "-") + (bits[3] ? "V" : "-");
	}

	@Test
	public void runPrintsRegistersFlagsAndCycles() throws IOException
	{
		// END stops the run before the last MOV, so R2 stays 0, R15 is left at 8 (the address of
		// END after two 4-byte instructions) and only two cycles are counted.
		assertTrue(run("        MOVS R0, #5\n        MVN R1, #0\n        END\n        MOV R2, #1"));
		HeadlessController.printResult();

		String printed = out.toString();
		assertTrue(printed.contains("R0:  0x00000005  5"));
		assertTrue(printed.contains("R1:  0xFFFFFFFF  -1"));
		assertTrue(printed.contains("R2:  0x00000000  0"));
		assertTrue(printed.contains("R13: 0xFF000000"));
		assertTrue(printed.contains("R15: 0x00000008"));
		assertTrue(printed.contains("N=0 Z=0 C=0 V=0"));
		assertTrue(printed.contains("Cycles: 2"));
	}

	@Test
	public void arithmeticSetsFlagsAndConditionsChooseInstructions() throws IOException
	{
		// Trace: 0x7FFFFFFF+1 overflows, so MOVVS runs and MOVVC is skipped. SUBS gives 0 with Z
		// set, so ADDNE is skipped. SUBS had no borrow, so SBC computes 9-2 = 7. CMP 1,#2 sets N
		// with C clear, so LT and LO both add to R12 and HI does not.
		assertTrue(run(String.join("\n",
			"        MOV R0, #0x7FFFFFFF",
			"        ADDS R1, R0, #1",
			"        MOVVS R2, #1",
			"        MOVVC R3, #1",
			"        SUBS R4, R2, #1",
			"        ADDNE R5, R5, #5",
			"        RSB R6, R2, #10",
			"        SBC R7, R6, #2",
			"        ANDS R8, R6, #3",
			"        BIC R9, R6, #1",
			"        ORR R10, R9, #6",
			"        EOR R11, R10, #0xFF",
			"        CMP R2, #2",
			"        ADDLT R12, R12, #1",
			"        ADDLO R12, R12, #1",
			"        ADDHI R12, R12, #1",
			"        SUB R0, R0, #-1",
			"        CMN R0, R0")));

		// The remaining values trace as RSB 10-1 = 9, BIC 9 with bit 0 cleared = 8, ORR 8|6 = 14
		// and EOR 14^0xFF = 0xF1.
		assertEquals(0x80000000, register(1));
		assertEquals(1, register(2));
		assertEquals(0, register(3));
		assertEquals(0, register(4));
		assertEquals(0, register(5));
		assertEquals(9, register(6));
		assertEquals(7, register(7));
		assertEquals(1, register(8));
		assertEquals(8, register(9));
		assertEquals(14, register(10));
		assertEquals(0xF1, register(11));
		assertEquals(2, register(12));
		// Subtracting -1 from 0x7FFFFFFF wraps to 0x80000000. CMN then adds it to itself, giving 0
		// with carry and overflow, which is the "-ZCV" checked next.
		assertEquals(0x80000000, register(0));
		assertEquals("-ZCV", flags());
	}

	@Test
	public void shiftsAndFlexibleOperandsSetTheCarry() throws IOException
	{
		// MOVS R2 shifts bit 31 out into C, and RRX later moves that carry into bit 31 of 0x10,
		// giving 0x80000008. LSRS #5 on 0x10 shifts out bit 4, which leaves 0 with Z and C set,
		// the final "-ZC-".
		assertTrue(run(String.join("\n",
			"        MOV R0, #1",
			"        LSLS R1, R0, #31",
			"        MOVS R2, R1, LSL #1",
			"        ADD R3, R0, R0, LSL #4",
			"        MOV R4, #0x10",
			"        MOV R5, R4, LSR R0",
			"        ASR R6, R1, #4",
			"        ROR R7, R0, #1",
			"        MOVS R8, R4, RRX",
			"        LSRS R9, R4, #5",
			"        RSB R10, R0, R4, ASR #2")));

		assertEquals(0x80000000, register(1));
		assertEquals(0, register(2));
		assertEquals(17, register(3));
		assertEquals(8, register(5));
		// ASR fills from the sign bit: 0x80000000 shifted right by 4 gives 0xF8000000.
		assertEquals(0xF8000000, register(6));
		assertEquals(0x80000000, register(7));
		assertEquals(0x80000008, register(8));
		assertEquals(0, register(9));
		assertEquals(3, register(10));
		assertEquals("-ZC-", flags());

		// A test against an immediate with bit 31 set takes the carry from that bit
		assertTrue(run("        MOV R0, #0\n        TST R0, #0x80000000"));
		assertEquals("-ZC-", flags());
	}

	@Test
	public void loadsAndStoresUseEveryAddressingForm() throws IOException
	{
		// Trace: LDRB at offset 1 reads 0x33, the second byte in little-endian order. The
		// write-back ! moves R1 to data+4, and the post-indexed load reads 2 before stepping R1
		// back to data. The stored word gets its low byte replaced by STRB, giving 0x11223301.
		assertTrue(run(String.join("\n",
			"        ADR R1, data",
			"        LDR R0, [R1]",
			"        LDRB R2, [R1, #1]",
			"        LDR R3, [R1, #4]!",
			"        MOV R5, #1",
			"        LDR R4, [R1, R5, LSL #2]",
			"        MOV R10, #4",
			"        LDR R9, [R1, -R10]",
			"        LDR R6, [R1], #-4",
			"        STR R0, [SP, #-4]!",
			"        STRB R5, [SP]",
			"        LDR R7, [SP], #4",
			"        LDRB R8, bytes",
			"        ADR R11, after",
			"        ADR R12, bytes",
			"        END",
			"data    DCD 0x11223344, 2, 3",
			"bytes   DCB 9, 8",
			"after   DCD after")));

		assertEquals(0x11223344, register(0));
		assertEquals(0x33, register(2));
		assertEquals(2, register(3));
		assertEquals(3, register(4));
		assertEquals(2, register(6));
		// The three DCD words put bytes 12 bytes after data, so this checks that R1 ended back at
		// data.
		assertEquals(register(12) - 12, register(1));
		assertEquals(0x11223301, register(7));
		assertEquals(9, register(8));
		assertEquals(0x11223344, register(9));
		// The push and the post-indexed pop balance, leaving SP at its default 0xFF000000.
		assertEquals(0xFF000000, register(13));
		// The two DCB bytes are followed by after at bytes+4, so the word that follows starts four
		// bytes on.
		assertEquals(register(12) + 4, register(11));
	}

	@Test
	public void multipleLoadsAndStoresWorkInEveryStackMode() throws Exception
	{
		// Each store mode, the load mode that undoes it, and where it puts R0 from SP = 0x1000
		String[][] modes = {{"FD", "FD", "FF4"}, {"FA", "FA", "1004"}, {"ED", "ED", "FF8"}, {"EA", "EA", "1000"},
			{"DB", "IA", "FF4"}, {"IB", "DA", "1004"}, {"DA", "IB", "FF8"}, {"IA", "DB", "1000"}};
		for(String[] mode : modes)
		{
			// The subroutine pushes R4 and LR with the same mode, sets R4 to 9, then pops R4 and
			// PC to return. This checks both the restore and the nesting of two frames.
			assertTrue(run(String.join("\n",
				"        MOV R0, #1",
				"        MOV R1, #2",
				"        MOV R2, #3",
				"        STM" + mode[0] + " SP!, {R0-R2}",
				"        BL sub",
				"        LDM" + mode[1] + " SP!, {R5, R6, R7}",
				"        END",
				"sub     STM" + mode[0] + " SP!, {R4, LR}",
				"        MOV R4, #9",
				"        LDM" + mode[1] + " SP!, {R4, PC}"), "--stackptr", "0x1000"));

			// For FD, SP drops by 12 before storing and R0 lands at 0xFF4. For ED, the store
			// starts at SP, so R0 lands at 0xFF8 with R2 at 0x1000. mode[0] is the failure
			// message, naming the mode that broke.
			assertEquals(mode[0], 1, HeadlessController.getEmulator().memory.getWord(Integer.parseInt(mode[2], 16), false));
			assertEquals(mode[0], 0, register(4));
			assertEquals(mode[0], 1, register(5));
			assertEquals(mode[0], 2, register(6));
			assertEquals(mode[0], 3, register(7));
			// SP back at 0x1000 shows each load mode undoes its store mode exactly.
			assertEquals(mode[0], 0x1000, register(13));
		}
	}

	@Test
	public void branchesLabelsConstantsAndReturns() throws IOException
	{
		// MOV R0 gets N*2+1 = 7, which double turns into 14. table+4 addresses the second DCD,
		// (3-1)*-2 = -4. B skip jumps over the MOV of 99, and END keeps the MOV of 100 from
		// running.
		assertTrue(run(String.join("\n",
			"N       EQU 3",
			"        MOV R0, #N*2+1",
			"        BL double",
			"        ADR R2, table+4",
			"        LDR R3, [R2]",
			"        B skip",
			"        MOV R0, #99",
			"skip    BL keep",
			"        END",
			"        MOV R0, #100",
			"double  ADD R0, R0, R0",
			"        MOV PC, LR",
			"keep    STMFD SP!, {R4, LR}",
			"        MOV R4, #5",
			"        LDMFD SP!, {R4, PC}",
			"table   DCD 1, (N-1)*-2")));

		assertTrue(out.toString().contains("Added symbolic link: N = 3"));
		assertEquals(14, register(0));
		assertEquals(-4, register(3));
		assertEquals(0, register(4));
	}

	@Test
	public void loopWarningAnswersFollowTheDefaultResponse() throws IOException
	{
		String loop = "        MOV R0, #0\nloop    ADD R0, R0, #1\n        CMP R0, #10\n        BNE loop";

		assertFalse(run(loop, "--loopthreshold", "3", "--warnresponse", "a"));
		assertEquals(3, register(0));
		assertTrue(out.toString().contains("The instruction on line 2 has been branched to 3 times."));

		out.reset();
		assertTrue(run(loop, "--loopthreshold", "3", "--warnresponse", "d"));
		assertEquals(10, register(0));
		// Splitting on WARNING and subtracting one counts its occurrences: with the default
		// response the warning appears once and the loop still reaches 10.
		assertEquals(1, out.toString().split("WARNING").length - 1);

		out.reset();
		assertTrue(run(loop, "--loopthreshold", "3", "--warnresponse", "i"));
		// The loop branches nine times before R0 reaches 10, and this response still warns on that
		// ninth branch.
		assertTrue(out.toString().contains("branched to 9 times"));
	}

	@Test
	public void runtimeErrorsAreLoggedWithTheirLineAndStopTheRun() throws IOException
	{
		File log = folder.newFile("errors.log");
		// Each program fails on its second line: 0x101 cannot be encoded as an immediate, nowhere
		// is never defined, B self jumps to itself, and N has no EQU.
		String[] programs = {"        MOV R0, #1\n        MOV R1, #0x101\n        MOV R2, #1",
			"        MOV R0, #1\n        LDR R1, nowhere\n        MOV R2, #1",
			"        MOV R0, #1\nself    B self\n        MOV R2, #1",
			"        MOV R0, #1\n        ADD R1, R1, #N\n        MOV R2, #1"};
		for(String program : programs)
		{
			// Every run writes to the same log path, and all four messages are found afterwards,
			// so each run adds to the file rather than replacing it.
			assertFalse(run(program, "--logfile", log.getPath()));
			assertEquals(1, register(0));
			assertEquals(0, register(2));
		}

		String logged = new String(Files.readAllBytes(log.toPath()));
		assertTrue(logged.contains("Runtime error on line 2: Invalid immediate operand value."));
		assertTrue(logged.contains("Runtime error on line 2: Undefined pointer or label 'nowhere' referenced"));
		assertTrue(logged.contains("Runtime error on line 2: Self-branching instruction detected."));
		assertTrue(logged.contains("Runtime error on line 2: Undefined name 'N' in expression."));

		// Without --logfile the error goes to System.err, prefixed "Error on line" rather than
		// "Runtime error on line". Loading a word from address 2 is refused as unaligned.
		assertFalse(run("        MOV R1, #2\n        LDR R0, [R1]\n        MOV R2, #1"));
		assertEquals(0, register(2));
		assertTrue(error.toString().contains("Error on line 2: Unaligned word access at address 0x2."));
	}

	@Test
	public void labelClashesAndSyntaxErrorsAreRefusedAtLoad()
	{
		// The message names what the first definition was: a line label, an EQU constant, or a DCD
		// directive label.
		String[][] programs = {{"a       MOV R0, #1\na       MOV R1, #1", "Syntax error on line 2: 'a' is already defined as a label."},
			{"a       EQU 1\n        MOV R0, #1\na       MOV R1, #1", "Syntax error on line 3: 'a' is already defined as a constant."},
			{"t       DCD 1\nt       EQU 2", "Syntax error on line 2: 't' is already defined as a directive."},
			{"        MOV R0, #1\n        MOVE R0, #1", "Syntax error on line 2: Unknown mnemonic 'MOVE'."}};
		for(String[] program : programs)
		{
			assertFalse(HeadlessController.load(Arrays.asList(program[0].split("\n"))));
			assertTrue(error.toString().contains(program[1]));
		}
	}

	@Test
	public void cyclesFollowTheArm7Timings() throws IOException
	{
		// ADDS sets Z, so BNE is not taken, costs 1 cycle, and away never runs. A load into PC
		// costs 5, a one-register STM costs 2 and LDM into PC 5, and the two-register STM and LDM
		// cost 3 and 4.
		assertTrue(run(String.join("\n",
			"        MOV R0, #0",
			"        STR R0, [SP, #-4]!",
			"        LDR R1, [SP]",
			"        ADDS R2, R0, #0",
			"        BNE away",
			"        BL sub",
			"        BL sub2",
			"        STMFD SP!, {R0, R1}",
			"        LDMFD SP!, {R0, R1}",
			"        END",
			"sub     STR LR, [SP, #-4]!",
			"        LDR PC, [SP], #4",
			"sub2    STMFD SP!, {LR}",
			"        LDMFD SP!, {PC}",
			"away    MOV PC, LR")));

		// 1 + 2 + 3 + 1 + 1 + BL 3 + 2 + 5 + BL 3 + 2 + 5 + 3 + 4
		assertEquals(35, HeadlessController.getTotalCycles());
	}
}

/*
 * Tests the SyntaxScanner static helpers directly, without loading or running a program. The
 * helpers cover splitting mnemonics, checking whether an immediate can be encoded under a
 * substitution, solving expressions against constants, DCD words and labels, and turning operand
 * text into Instruction arguments. Failures come back as empty strings, RuntimeError carrying a
 * line number, or IllegalArgumentException with an exact message.
 */
package visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
* The rules the emulator rests on: mnemonic decoding, encodable immediates,
* expressions and the syntax errors of the line parser.
*/
public class SyntaxScannerTest
{
	@Test
	public void mnemonicsSplitIntoBaseSetAndCondition()
	{
		// mnemonic, base, S, condition
		String[][] cases = {{"ADDSEQ", "ADD", "S", "EQ"}, {"MOVS", "MOV", "S", ""}, {"BLE", "B", "", "LE"}, {"BLS", "B", "", "LS"},
			{"BLLT", "BL", "", "LT"}, {"BL", "BL", "", ""}, {"BICS", "BIC", "S", ""}, {"LDRB", "LDRB", "", ""},
			{"STRBNE", "STRB", "", "NE"}, {"LDMFD", "LDM", "", ""}, {"STMIAEQ", "STM", "", "EQ"}, {"CMPS", "", "", ""},
			{"LDMEQ", "", "", ""}, {"MOVE", "", "", ""}};
		for(String[] c : cases)
		{
			assertEquals(c[0], c[1], SyntaxScanner.getBaseOpcodeForString(c[0]));
			assertEquals(c[0], !c[2].isEmpty(), SyntaxScanner.isSet(c[0]));
			assertEquals(c[0], c[3], SyntaxScanner.getConditionCode(c[0]));
		}
	}

	@Test
	public void immediatesAreEncodableWithTheirSubstitution()
	{
		// An encodable immediate is 8 bits rotated right by an even amount. 0x3FC is 0xFF shifted
		// by 2, but 0x1FE needs an odd shift and 0x101 spans nine bits. INVERT and NEGATE accept a
		// value whose complement or negation fits, and IGNORE accepts any value.
		assertTrue(SyntaxScanner.isShiftable(0xFF000000, SyntaxScanner.SubstitutionType.NONE));
		assertTrue(SyntaxScanner.isShiftable(0x3FC, SyntaxScanner.SubstitutionType.NONE));
		assertFalse(SyntaxScanner.isShiftable(0x101, SyntaxScanner.SubstitutionType.NONE));
		assertFalse(SyntaxScanner.isShiftable(0x1FE, SyntaxScanner.SubstitutionType.NONE));
		assertFalse(SyntaxScanner.isShiftable(0xFFFFFF00, SyntaxScanner.SubstitutionType.NONE));
		assertTrue(SyntaxScanner.isShiftable(0xFFFFFF00, SyntaxScanner.SubstitutionType.INVERT));
		assertFalse(SyntaxScanner.isShiftable(0x101, SyntaxScanner.SubstitutionType.INVERT));
		assertFalse(SyntaxScanner.isShiftable(-4, SyntaxScanner.SubstitutionType.NONE));
		assertFalse(SyntaxScanner.isShiftable(0x101, SyntaxScanner.SubstitutionType.NEGATE));
		assertTrue(SyntaxScanner.isShiftable(-4, SyntaxScanner.SubstitutionType.NEGATE));
		assertTrue(SyntaxScanner.isShiftable(0x101, SyntaxScanner.SubstitutionType.IGNORE));
	}

	@Test
	public void expressionsSolveWithPrecedenceAndNames() throws RuntimeError
	{
		// SIZE is both a constant (12) and a label (99); the expression at 396 expects 12, so the
		// constant wins. loop is 8 and table is 0x40, giving 8+12-64 = -44.
		List<Symbol> symbols = Arrays.asList(new Symbol("SIZE", 12, 0));
		List<DcdWord> words = Arrays.asList(new DcdWord("table", 3, 0x40));
		List<LineLabel> labels = Arrays.asList(new LineLabel("loop", 1, 8), new LineLabel("SIZE", 2, 99));

		assertEquals(11, SyntaxScanner.solveExpression(0, "2+3*(4-1)", symbols, words, labels));
		assertEquals(-8, SyntaxScanner.solveExpression(0, "-8", symbols, words, labels));
		assertEquals(19, SyntaxScanner.solveExpression(0, "0x10+0b11", symbols, words, labels));
		// A hex literal filling all 32 bits is taken as the int -1 rather than refused.
		assertEquals(0xFFFFFFFF, SyntaxScanner.solveExpression(0, "0xFFFFFFFF", symbols, words, labels));
		assertEquals(8 + 12 - 0x40, SyntaxScanner.solveExpression(0, "loop + SIZE - table", symbols, words, labels));
		assertEquals(-6, SyntaxScanner.solveExpression(0, "2*-(4-1)", symbols, words, labels));

		// The refused inputs include an unknown name, a dangling operator, an unclosed bracket,
		// two adjacent numbers, division and an empty string. Each must report the line number
		// passed in, 5.
		for(String bad : new String[] {"missing+1", "2+", "(1", "1 2", "3/4", ""})
		{
			try
			{
				SyntaxScanner.solveExpression(5, bad, symbols, words, labels);
				fail(bad);
			}
			catch(RuntimeError e)
			{
				assertEquals(5, e.getLineNumber());
			}
		}

		try
		{
			SyntaxScanner.literalToInt(0, "missing", symbols, words, labels);
			fail();
		}
		catch(NullPointerException e)
		{
			// What resolveArg reports as an undefined label
		}
	}

	@Test
	public void operandsBecomeArguments()
	{
		// The lower-case mnemonic is upper-cased. The minus before R2 makes a REG_NEG argument,
		// the shift amount is an expression limited to 31, and the trailing ! is reported through
		// getPreIndex.
		Instruction i = SyntaxScanner.parseInstruction(0, 0, "ldr", "R0, [R1, -R2, LSL #2]!");
		assertEquals("LDR", i.getOpcode());
		assertEquals("LSL", i.getSecondOpcode());
		assertTrue(i.getPreIndex());
		assertFalse(i.getPostIndex());
		assertEquals(Arrays.asList(ArgType.REG, ArgType.REG, ArgType.REG_NEG, ArgType.EXP), types(i));
		assertEquals(31, i.getArgs().get(3).getMaxValue());

		i = SyntaxScanner.parseInstruction(0, 0, "STRB", "R3, [R1], #-1");
		assertTrue(i.getPostIndex());
		assertEquals("-1", i.getArgs().get(2).getStrValue());
		// The post-index offset keeps its text and is checked with IGNORE, so its range is not
		// tested at parse time.
		assertEquals(SyntaxScanner.SubstitutionType.IGNORE, i.getArgs().get(2).getSubType());

		i = SyntaxScanner.parseInstruction(0, 0, "ADDSEQ", "R0, R1, #4");
		// An ADD immediate is checked with NEGATE, which at 381 accepts -4 because 4 fits.
		assertEquals(SyntaxScanner.SubstitutionType.NEGATE, i.getArgs().get(2).getSubType());

		i = SyntaxScanner.parseInstruction(0, 0, "LDMFD", "sp!, {R4-R6, pc}");
		assertTrue(i.getPreIndex());
		List<Integer> registers = new ArrayList<Integer>();
		for(Argument a : i.getArgs())
			registers.add(a.getValue());
		// The base register comes first, then the list in order. R4-R6 expands to three entries,
		// and lower-case sp and pc become 13 and 15.
		assertEquals(Arrays.asList(13, 4, 5, 6, 15), registers);
	}

	private static List<ArgType> types(Instruction i)
	{
		List<ArgType> types = new ArrayList<ArgType>();
		for(Argument a : i.getArgs())
			types.add(a.getType());
		return types;
	}

	@Test
	public void mistakesAreRefusedWithAMessage()
	{
		// parseInstruction reports mistakes as IllegalArgumentException, and the exact message
		// text is compared.
		String[][] cases = {{"MOVE", "R0, #1", "Unknown mnemonic 'MOVE'."}, {"MOV", "R0, #", "Empty immediate value."},
			{"ADD", "R0, R16, #1", "Unknown register 'R16'."}, {"B", "", "Missing operand for B."},
			{"STMFD", "SP!, R4", "Register list 'R4' must be in braces."}, {"LDR", "R0, [R1", "Invalid address '[R1'."}};
		for(String[] c : cases)
		{
			try
			{
				SyntaxScanner.parseInstruction(0, 0, c[0], c[1]);
				fail(c[0] + " " + c[1]);
			}
			catch(IllegalArgumentException e)
			{
				assertEquals(c[2], e.getMessage());
			}
		}
	}
}

package visual;

/**
* The kinds of instruction argument: a literal, a register (plain, added
* or subtracted as an offset), a label, a memory reference or an expression.
*/
public enum ArgType
{
	/**
	 * REG_POS and REG_NEG come only from a +Rm or -Rm offset in a load or store address.
	 */
	LIT, REG, REG_POS, REG_NEG, LBL, MEM, EXP
}

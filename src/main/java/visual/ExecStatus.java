package visual;

/**
* The outcome of processing one instruction: skipped (no instruction on
* the line), executed normally, or a conditional instruction whose
* condition was true or false.
*/
public enum ExecStatus
{
	/**
	 * Reordering these changes each constant's ordinal() and the order of values().
	 */
	SKIP, NORM, TEXEC, FEXEC
}

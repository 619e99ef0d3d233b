package visual;

import java.util.HashMap;
import java.util.Map;

/**
* Byte-addressed, little-endian memory over all 32-bit addresses. Only
* the bytes written are stored; every other byte reads as 0.
*/
public class MemoryBank
{
	/**
	 * Sparse, so any 32-bit address, negative int included, can be used without allocating the
	 * gaps.
	 */
	private Map<Integer, Byte> bytes = new HashMap<Integer, Byte>();
	private boolean changed = false;

	/**
	* Reads the word at an address.
	* @param address - the address of its lowest byte
	* @param unaligned - whether an address that is not a multiple of 4 is allowed
	* @return int - the word
	* @throws Exception - for an unaligned address that is not allowed
	*/
	public int getWord(int address, boolean unaligned) throws Exception
	{
		checkAlignment(address, unaligned);

		int word = 0;
		// Byte 3 is shifted in first and ends on top: bytes 78 56 34 12 read as 0x12345678.
		for(int b = 3; b >= 0; b--)
			word = (word << 8) | getByte(address + b);

		return word;
	}

	/**
	* Writes a word at an address.
	* @param address - the address of its lowest byte
	* @param value - the word
	* @param unaligned - whether an address that is not a multiple of 4 is allowed
	* @throws Exception - for an unaligned address that is not allowed
	*/
	public void setWord(int address, int value, boolean unaligned) throws Exception
	{
		checkAlignment(address, unaligned);

		for(int b = 0; b < 4; b++)
			setByte(address + b, (byte)(value >>> (8 * b)));
	}

	/**
	* @param address - the address
	* @return int - the byte there, 0 to 255
	*/
	public int getByte(int address)
	{
		// & 0xFF undoes sign extension: a stored byte -1 reads as 255, so ORing it into a word
		// adds no high bits.
		return bytes.getOrDefault(address, (byte)0) & 0xFF;
	}

	/**
	* @param address - the address
	* @param value - the byte to write
	*/
	public void setByte(int address, byte value)
	{
		bytes.put(address, value);
		changed = true;
	}

	/**
	* Clears the mark that memory was written.
	*/
	public void resetChanged()
	{
		changed = false;
	}

	private void checkAlignment(int address, boolean unaligned) throws Exception
	{
		if(!unaligned && (address & 3) != 0)
			throw new Exception("Unaligned word access at address 0x" + Integer.toHexString(address).toUpperCase() + ".");
	}
}

/*
 * Declares an encoder for floats, run-length values, unsigned bytes and single bits, plus a flush;
 * every call may throw IOException.
 */
package renlerio;

public interface wvCompressor {

	public void writeFloat(float f)
	throws java.io.IOException;
	
	public void encodeValRLE(long LenOfBlocks)
	throws java.io.IOException;

	public void encodeUnsignedByte(int value)
	throws java.io.IOException;

	public void encodeBit(boolean bit)
	throws java.io.IOException;
	
	public void flushEncoder()
	throws java.io.IOException;
}

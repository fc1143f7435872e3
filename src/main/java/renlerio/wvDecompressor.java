/*
 * Declares the matching decoder for floats, run-length values, unsigned bytes and bits, plus a
 * flush; every call may throw IOException.
 */
package renlerio;

public interface wvDecompressor {

	public float readFloat()
	throws java.io.IOException;
	
	public long decodeValRLE()
	throws java.io.IOException;

	public int decodeUnsignedByte()
	throws java.io.IOException;

	public boolean decodeBit()
	throws java.io.IOException;
	
	public void flushDecoder()
	throws java.io.IOException;
}

package renlerio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * The Q-decoder. Decodes an arithmetically coded stream produced by a
 * wvQEncoder.
 */
public final class wvQDecoder extends wvQCoder implements wvDecompressor
{
	private DataInputStream		m_input;
	int							m_codePoint;
	short						m_interval;
	int							m_usByte;
	boolean						m_firstByte = false;
	boolean						m_eof = false;
	
	wvProbabilityEstimate[]		m_probEstimate;				// The column of the Q decoder being used to decode the data.
	int							m_probIndex;				// The current row in the column
	boolean						m_mps = false;
	
	/***************************************************************************
	 * Constructs a Q-Decoder that does not immediately decode the data. That is,
	 * the caller must make all the decodeXXX() calls themselves in order to
	 * retrieve the data.
	 *
	 ***************************************************************************/
	public wvQDecoder(DataInputStream in) throws IOException
	{
		super();
		
		// inputByte peeks at the byte after every 0xFF with mark(2) and reset(), so a stream
		// without mark support cannot be decoded.
		if(!in.markSupported())
			throw new IllegalArgumentException("The input stream must support buffering.");
		
		m_input = in;
		
		m_probIndex = 0;
		m_probEstimate = m_probEstimateTable;
		// The decoder keeps the interval negated. (short)0xF000 is -4096, the negation of the
		// encoder's starting 0x1000, so a value above 0xF000 means the interval fell below 4096.
		m_interval = (short)0xF000;
		m_codePoint = 0;

		//! The first byte of the stream primes m_usByte and the code register.
		try
		{
			m_codePoint = in.readUnsignedByte();
		}
		catch(EOFException e)
		{
			// An empty stream leaves m_codePoint at 0.
		}
		catch(IOException e)
		{
			throw e;
		}
		
		// The first byte becomes m_usByte so that inputByte can tell whether the second byte
		// follows a 0xFF.
		m_usByte = m_codePoint;			
		m_codePoint <<=  16;

		m_eof = false;
		
		inputByte();
		
		// Adding the negated interval shifted into the high half subtracts 4096 << 16, since -4096
		// << 16 is 0xF0000000.
		m_codePoint <<= 4;
		m_codePoint += (m_interval << 16);
		m_mps = false;
	}	// wvQDecoder(DataInputStream in)
	
	/***************************************************************************
	 * Constructs a Q-Decoder that decodes the data right away. That is, all
	 * decoded data in the arithmetically coded stream from Input is written to
	 * Output all after this call. The stream must come from the whole-stream
	 * wvQEncoder constructor, which puts a true bit before each byte and a false
	 * bit after the last one.
	 *
	 ***************************************************************************/
	public wvQDecoder(DataInputStream Input, DataOutputStream Output) throws IOException
	{
		this(Input);
		
		while(decodeBit())		// Until the false bit that ends the data.
		{
			Output.write(decodeUnsignedByte());
		}
	}	// wvQDecoder(DataInputStream Input, DataOutputStream Output)
	
	public final float readFloat() throws IOException
	{
		int val = 0;
		
		// Bytes come lowest first, the order in which writeFloat encodes them.
		val |= decodeUnsignedByte();
		val |= decodeUnsignedByte() << 8;
		val |= decodeUnsignedByte() << 16;
		val |= decodeUnsignedByte() << 24;
    
		return Float.intBitsToFloat(val);
	}	// float readFloat()
	
	public final long decodeValRLE() throws IOException
	{
		//! Returns
		//! the run-length decoded value number of MPS symbols preceding the
		//! first LPS symbol.  The terminating LPS is consumed as well.
		
		long val = 0;
		
		// Counts true bits up to the first false bit, which is consumed too. encodeValRLE(3)
		// writes true, true, true, false, and this returns 3.
		while(this.decodeBit())
		{
			val++;
		}
		
		return val;
	}	// long decodeValRLE()
	
	
	public final int decodeUnsignedByte() throws IOException
	{
		int val = 0;
		
		for(int i = 0; i < Constants.BITS_IN_BYTE; i++)
		{
			// Bits arrive lowest first, matching encodeUnsignedByte.
			if(this.decodeBit())
				val |= 1 << i;
		}
		
		return val;
	}	// int decodeUnsignedByte()
	
	
	
	/***************************************************************************
	 * Decodes a bit of data from the stream passed into the constructor.
	 * This function assumes that the encoder's flushEncoder() was called prior to 
	 * decoding the data.
	 ***************************************************************************/
	public final boolean decodeBit() throws IOException
	{
		//! bit high and low (high order bits of m_codePoint >= boundaryOfSymbols)
		boolean bit = false;

		//! Adjust interval then check for LPS exchange. 
	    m_interval += m_probEstimate[m_probIndex].value;
		
		// Both sides are signed: the high half of the code register is compared with the negated
		// MPS interval.
		if((m_codePoint >> 16) >= (m_interval))
		{
			//! The MPS symbol must be decoded, since no LPS/MPS exchange is needed in this case.
			//! bit high => return mps
			bit = m_mps;
			// On an MPS the probability index moves only when the interval needs renormalizing.
			// The encoder follows the same rule, and the two would drift apart otherwise.
			if (m_interval > (short) 0xf000)
			{
				normalizeDecoder();		//! the interval has to be normalized
			    
				//! Adjust Index, since this is an MPS
				m_probIndex += m_probEstimate[m_probIndex].incrAfterMPS;
			}
		}	// if MPS symbol needs to be decoded
		else
		{
			// bit low => return lps
			bit = !m_mps;				
			// On an LPS the MPS part is taken out of the code register, and the new interval is
			// the LPS estimate, again negated.
			m_codePoint -= (m_interval << 16);
			m_interval = (short) (-1 * m_probEstimate[m_probIndex].value);

			normalizeDecoder();
			
			//! Adjust to new index, depending on whether 0 or not
			if (m_probIndex == 0 )
				m_mps = !m_mps;
			else
				m_probIndex -= m_probEstimate[m_probIndex].decrAfterLPS;
		}	// else LPS symbol needs to be decoded

	  return bit;
	}	// boolean decodeBit()
	
	/***************************************************************************
	 * Reads past the flush pattern at the end of the arithmetic codestream.
	 * It is only necessary if one wishes to continue I/O from the stream.
	 ***************************************************************************/
	public final void flushDecoder() throws IOException
	{
		//! Skip bytes until the 0xFF 0xFF flush pattern or the end of the
		//! input stream is reached.
			
		try
		{
			// While we havent reached the end of the input stream
			while(!m_eof)
			{
				int tempByte = m_input.readUnsignedByte();
			
				// m_usByte holds the previous byte, so the loop stops on two 0xFF bytes in a row.
				// If inputByte already met the marker, m_eof is set and nothing is read.
				if (m_usByte == 0xFF && tempByte == 0xFF)
					break;
			
				m_usByte = tempByte;
			}
		}
		catch(EOFException e)
		{
			// The end of the stream ends the flush.
		}
	}	// void flushDecoder()
	
	/**
	 * One tab-separated trace row: the registers in hex, then the same values in decimal.
	 */
	public final String toString()
	{
		String str = new String();
		
		// First print the values in hex.
		str += "\t";
		str += Integer.toHexString(m_codePoint);
		str += "\t";
		str += Integer.toHexString(m_interval);
		str += "\t";
		str += Integer.toHexString(m_usByte & 0x000000FF);
		str += "\t";
		str += Integer.toHexString(m_usByte);
		str += "\t";
		str += m_probIndex;
		str += "\t";
		str += m_mps;
		
		// Skip 2 tabs and print the info again.
		str += "\t\t";
		str += Integer.toString(m_codePoint);
		str += "\t";
		str += Short.toString(m_interval);
		str += "\t";
		str += Integer.toString(m_usByte & 0x000000FF);
		str += "\t";
		str += Integer.toString(m_usByte);
		str += "\t";
		str += m_probIndex;
		str += "\t";
		str += m_mps;
		
		str += "\n";
		
		return str;
	}	// String toString()
	
	private final void normalizeDecoder() throws IOException
	{
		do
		{
			// The low byte of the code register counts shifts. inputByte sets it to 1, or to 2
			// after a 0xFF, so a new byte is read after 8 shifts, or after 7.
			if ((m_codePoint & Constants.LOWEST_8BITS) == 0x00)
				inputByte();
		
			m_interval <<= 1;
			m_codePoint <<= 1;
		
		} while (m_interval > (short) 0xf000);
	}	// void normalizeDecoder()

	private final void inputByte() throws IOException
	{	
		//! This subroutine takes care of the byte-shifting and compensation
		//! for carryovers in the decoding process.  After a 0xFF byte the next
		//! byte is shifted in one bit less.

		int tempByte = 0;
		
		// If we've reached the end of the input stream, there is nothing more to read.
		if(m_eof)
			return;
		    
		try
		{
			// Read in the next byte.
			tempByte = m_input.readUnsignedByte();
		}
		catch(EOFException e)
		{
			// Past the end of input the register is fed zero bytes.
			tempByte = 0;
		}
		catch(IOException e)
		{
			throw e;
		}
		
		if (tempByte == 0xFF) 
		{
			// A 0xFF followed by another 0xFF is the end marker written by flushEncoder. Both
			// bytes are consumed, and every later call reads nothing. If the stream ends right
			// after a single 0xFF, the EOFException from this peek leaves the method.
			m_input.mark(2);						// Peek at the following byte.
			if(m_input.readUnsignedByte() == 0xFF)	// Reached the end of input stream. 
			{
				m_eof = true;
				tempByte = 0;
			}
			else
			{
				m_input.reset();
				tempByte = 0xFF;
			}
		}

		// After a 0xFF the encoder stuffs one bit, so the next byte sits one place higher (<< 9)
		// and carries only 7 new bits.
		if (m_usByte == 0xFF) 
		{
			m_usByte = tempByte;
			m_codePoint = (m_codePoint & 0xFFFF0000) | 0x00000002;
			m_codePoint += (m_usByte << 9);
		}
		else
		{
			m_usByte = tempByte;
			m_codePoint = (m_codePoint & 0xFFFF0000) | 0x00000001;
			m_codePoint += (m_usByte << 8);
		}
	}	// void inputByte()
}	// class wvQDecoder

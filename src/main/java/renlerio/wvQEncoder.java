package renlerio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * The Q-encoder. Arithmetically codes bits, bytes and float values to an
 * output stream.
 */
public final class wvQEncoder extends wvQCoder implements wvCompressor
{
	private DataOutputStream	m_output;
	int							m_codePoint;
	short						m_interval;
	int							m_usByte;
	boolean						m_firstByte = false;
	boolean						m_eof = false;
	
	wvProbabilityEstimate[]		m_probEstimate;
	int							m_probIndex;
    boolean						m_mps = false;
	
	
	/***************************************************************************
	 * Constructs a Q-Encoder that does not immediately write the data to the output
	 * stream, but rather waits for the caller to issue all of the encodeXXX()
	 * methods that are intended to encode information. The data must be flushed
	 * to the stream prior to freeing the object.
	 ***************************************************************************/
	public wvQEncoder(DataOutputStream out)
	{
		super();
		m_output = out;
		
		//! The current SubInterval size is set to 4096 for the QCoder algorithm.
		m_interval = Constants.INTERVAL_MIN;
		// The first byte produced is never written because m_firstByte suppresses it, so this
		// starting m_usByte never reaches the stream.
		m_usByte = 0x00000081;
		m_firstByte = true;
		m_codePoint = Constants.CODEPOINT_START;
    
		m_probIndex = 0;  
		m_mps = false;    
		m_probEstimate = m_probEstimateTable;
	}	// wvQEncoder(DataOutputStream out)
	
	/***************************************************************************
	 * Constructs a Q-Encoder that immediately encodes all of the data in the Input
	 * and writes it to Output. Each byte is preceded by a true bit, and a false bit
	 * marks the end of the data, so that the decoder knows where to stop. The data
	 * must still be flushed prior to freeing the object, however.
	 ***************************************************************************/
	public wvQEncoder(DataInputStream Input, DataOutputStream Output) throws IOException
	{
		this(Output);
		
		try
		{
			while(true)		// Until an EOFException is thrown.
			{
				int curr = Input.readUnsignedByte();
				
				encodeBit(true);
				encodeUnsignedByte(curr);
			}
		}
		catch(EOFException e)		// We are at the end of the stream.
		{
			encodeBit(false);
		}
		catch(IOException e)		// An error occurred.
		{
			throw e;
		}
	}	// wvQEncoder(DataInputStream Input, DataOutputStream Output)
	
	public final void writeFloat(float val) throws IOException
	{
		int tmp;
		
	    tmp = Float.floatToIntBits(val);

		// Bytes are coded lowest first, and readFloat reassembles them in the same order. The
		// arithmetic shifts spread the sign bit, but each byte is masked.
		encodeUnsignedByte(tmp & Constants.LOWEST_8BITS);
    
		tmp = tmp >> 8;
		encodeUnsignedByte(tmp & Constants.LOWEST_8BITS);
    
		tmp = tmp >> 8;
		encodeUnsignedByte(tmp & Constants.LOWEST_8BITS); 
    
		encodeUnsignedByte((tmp >> 8) & Constants.LOWEST_8BITS); 
	}	// void writeFloat()
	
	public final void encodeValRLE(long val) throws IOException
	{
	  //! Writes to coded stream a run length encoded quantity consisting of val
	  //! MPS symbols followed by one LPS symbol.  Both the MPS and LPS symbol are
	  //! encoded.
	  
		int i;
		
		// Values below Integer.MAX_VALUE loop with an int counter, and larger ones need the long
		// loop. Either way val true bits and one false bit are written, so 0, or a negative value
		// within int range, writes a single false bit.
		if(val < (long)Integer.MAX_VALUE)
		{
			for (i = 0; i < (int)val; i++)
			{
				this.encodeBit(true);
			}
			
			this.encodeBit(false);
		}
		else
		{
			for (long lon = 0; lon < val; lon++)
			{
				this.encodeBit(true);
			}
			
			this.encodeBit(false);
		}
	}	// void encodeValRLE(long val)
	
	public final void encodeUnsignedByte(int val) throws IOException
	{	  
		// Only the low 8 bits of val are coded, lowest first.
		for(int i = 0; i < Constants.BITS_IN_BYTE; i++)
		{
			this.encodeBit((val & 0x00000001) != 0);
			val = val >> 1;
		}
	}	// void encodeUnsignedByte(int val)
	
	/***************************************************************************
	 * Encodes a bit of data to the output stream.
	 ***************************************************************************/
	
	public final void encodeBit(boolean bit) throws IOException
	{
		// First, subtract Q-coder estimate for the LPS symbol from current interval 
		// in order to determine the estimated size of MPS interval for this symbol.
		m_interval -= m_probEstimate[m_probIndex].value;
	    
		
		boolean test = (bit == m_mps);
		
		if (test)
		{
			/* MPS symbol to be encoded.
			   If new interval is less than the minimum
			   then m_interval is in fact the LPS interval. */
		  
			if (m_interval < Constants.INTERVAL_MIN)
			{
				/* Update m_codePoint and m_interval and do renormalization later */
				normalizeEncoder();
			
				/* Transition to next less skewed LPS value */
				m_probIndex += m_probEstimate[m_probIndex].incrAfterMPS;
			}
		}
		else 
		{
			/*! LPS symbol. Update m_codePoint and m_interval and 
				do renormalization.  Then update LPS probability estimate and
				MPS  in case of exchange. */
		  
			m_codePoint -= m_interval;
			m_interval = m_probEstimate[m_probIndex].value;
			normalizeEncoder();
			
			// At row 0 an LPS swaps the MPS sense instead of moving the index, as in the decoder.
			if ( m_probIndex == 0 )
				m_mps = !m_mps;
			else
				// Transition to a more skewed MPS value 
				m_probIndex -= m_probEstimate[m_probIndex].decrAfterLPS;
		}
	}	// void encodeBit(boolean bit)
	
	/***************************************************************************
	 * Flushes the coded data to the output stream and terminates it with the
	 * 0xFF 0xFF marker.
	 *
	 ***************************************************************************/
	public final void flushEncoder() throws IOException
	{
		//! m_codePoint specifies a point located within the current interval.
		//! The goal is to find a byte boundary within this interval, starting
		//! from the msb of the m_codePoint register, and to output the remaining
		//! bytes, taking a possible carry into account.
		
		int carryCount; 
		
		//! Find place to where the decoder will find enough information
	    //! to produce correct result.
		
		m_codePoint -= m_interval;
		
		// Shift until bit 31 is set, which brings the point to the top of the register before
		// bytes are taken out.
		while ((m_codePoint & Constants.PREBORROWBIT) == 0)
		{
			m_codePoint <<= 1;
			m_interval <<= 1;
		}
	    
		//! Check the carry bit. 
		//! If it is clear, m_usByte is decremented.
	    if ((m_codePoint & 0x40000000) == 0)
		{
			m_usByte = ((m_usByte - 1) & Constants.LOWEST_8BITS);
		}
	    
		/*! The carry bit is shifted off and ignored. */
	    
		m_codePoint &= 0x3fffffff;
		m_codePoint <<= 1;
	    
		m_interval <<= 1;
	    
		//! Loop to output the bytes that make up the remaining part of
	    //! m_codePoint.  Bits that occur in the carry position
	    //! are thrown out during the shift of m_codePoint to the left.
    
		do
		{
			//! Initial check:  If this is not the first byte in the bit stream output a byte.
			
			if(m_firstByte)
				m_firstByte = false;
			else
				m_output.write(m_usByte);
		
			//! Throw out one bit depending on whether outputting
			//! is done after the previous byte was 0xFF or it was not.
		
			carryCount = (m_usByte == 0xFF) ? 7 : 8;
			// carryCount is 7 after a 0xFF. Only 7 bits go into the next byte, matching the
			// stuffed bit that the decoder's << 9 skips.
			m_usByte = ((m_codePoint >> (24 - carryCount)) & Constants.LOWEST_8BITS);
		
			//! Throw out most sig. bit(s) that is/are emitted into the carry position.
		
			m_codePoint = m_codePoint & (Constants.MASK_START_VALUE >> carryCount);
		
			//! If m_codePoint = 0, the loop is terminated.
			m_codePoint <<= carryCount;
		}
		while ((m_codePoint & Constants.PREBORROWBIT) == 0 && m_codePoint != 0);

		//! Output last byte.
		m_output.write(m_usByte);
		// A data byte 0xFF right before the marker would pair with the marker's first 0xFF and be
		// read as the end. The 0x00 breaks that pair.
		if (m_usByte == 0xFF)
			m_output.write(0x00);
		//! Flush out 0xFF 0xFF.
		m_output.write(0xFF);
		// flushDecoder and the decoder's inputByte both stop on this 0xFF 0xFF pair.
		m_output.write(0xFF);
	}	// void flushEncoder()
	
	/**
	 * One tab-separated trace row: the registers in hex, then the same values in decimal.
	 */
	public final String toString()
	{
		String str = new String();
		
		// First print the values in hex.
		str += "\t  ";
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
	
	private final void outputByte() throws IOException
	{
		// This subroutine takes care of the byte-shifting and compensation
		// for carryovers in the encoding process 
		
		int   insertBits=0x01800000;		// bits set in m_codePoint after the byte is taken out
		int   stuffMask=Constants.FLAGBITSTOCLEAR;			// bits of m_codePoint that are cleared
		int   shiftRight=16;
		
		// Bit 31 clear means a borrow reached the held byte, so that byte is decremented before
		// being written. This is why each byte is held back one call.
		if ((m_codePoint & Constants.PREBORROWBIT) == 0)		//! Test for a carry over
		{
			//m_usByte is the last unstuffed byte output, before possible carry over.  
			//It will be updated to either this unstuffed value or its carry over value.
			m_usByte = (m_usByte - 1) & Constants.LOWEST_8BITS;
			if (m_usByte < 0)
				System.err.println("Warning: m_usByte is < 0");
		}
		else 
		{
			m_codePoint = m_codePoint & Constants.CLEARPREBORROWBIT;
			//! If m_interval is greater than m_codePoint, the carry is resolved here.
			//! Otherwise, if the previous byte is 0xFF, one bit is stuffed.
			
			if(m_interval > m_codePoint)
			{
				m_codePoint = m_codePoint | Constants.PREBORROWFROM00;
				m_usByte = (m_usByte - 1) & Constants.LOWEST_8BITS;
				insertBits |= Constants.CARRY;
			}
			else if(m_usByte == 0xff)
			{
				// After a written 0xFF one bit is stuffed. The mask, the inserted bits and the
				// shift all move one place, so the next byte takes 7 bits.
				stuffMask <<= 1;
				insertBits <<= 1;
				shiftRight++;
			}
		}
		//! Insert the m_usByte in the output stream, uncompensated for perspective carries. 
		if(m_firstByte)
			m_firstByte = false;
		else
			m_output.write(m_usByte);
		
		// The next byte is held, not written, until the following call, so a later borrow can
		// still change it.
		m_usByte = ((m_codePoint >> shiftRight) & Constants.LOWEST_8BITS);
    
		// Clears the bits just taken out and puts back the marker bits.
		m_codePoint = (m_codePoint & ~stuffMask) | insertBits;
	}	// void outputByte()
	
	private final void normalizeEncoder() throws IOException
	{
		do
		{
			m_interval <<= 1;
			
			// A set top bit before the shift means a byte is ready. outputByte then tests bit 31
			// of the shifted register for a borrow.
			if ((m_codePoint & Constants.PREBORROWBIT) != 0)
			{
				m_codePoint <<= 1;
				outputByte();
			}
			else
				m_codePoint <<= 1;
		}
		while(m_interval < Constants.INTERVAL_MIN);
	}	// void normalizeEncoder()
}	// class wvQEncoder

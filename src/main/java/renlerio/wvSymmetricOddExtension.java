package renlerio;

/**
 * This wavelet extension symmetrically extends signals, negating the mirrored
 * elements (odd symmetry).
 */
public final class wvSymmetricOddExtension implements wvExtension
{
	/*****************************************************************************************
	 * Extends the signal at its beginning. The signal itself starts at the index
	 * numElemsAtBeginning; the elements in front of it are filled with the mirrored
	 * signal.
	 *
	 * @param signal the array containing the original signal that is to be extended.
	 * @param numElemsAtBeginning the number of elements to extend at the beginning of the signal.
	 * @param signalLength the length of the signal that is to be extended, without the
	 * 					   extended elements.
	 *****************************************************************************************/
	public void extendAtBeginning(float[] signal, int numElemsAtBeginning, int signalLength)
	{
		// Same layout as the even extension. The front slots get mirrored values with the sign
		// rule of _getElem.
		for (int i = 0; i < numElemsAtBeginning; i++)
		{
			float value = _getElem(i - numElemsAtBeginning, signalLength, signal, numElemsAtBeginning);

			signal[i] = value;
		}
	}	// void extendAtBeginning(float[] signal, int numElemsAtBeginning, int signalLength)
	
	
	/*****************************************************************************************
	 * Extends the signal at its end. For more information, view the description of the
	 * {@link #extendAtBeginning} method.
	 *
	 * @param signal the array containing the original signal that is to be extended.
	 * @param numElemsAtBeginning the index at which the signal starts.
	 * @param signalLength the length of the signal that is to be extended, without the
	 * 					   extended elements.
	 * @param numElemsAtEnd the number of elements to extend at the end of the signal.
	 *****************************************************************************************/
	public void extendAtEnd(float[] signal, int numElemsAtBeginning, int signalLength, int numElemsAtEnd)
	{
		// Slots after the signal are filled up to upperBound, so the array must hold that many.
		int upperBound = numElemsAtEnd + numElemsAtBeginning + signalLength;
		
		for (int i = signalLength + numElemsAtBeginning; i < upperBound; i++) 
		{
			float value = _getElem(i - numElemsAtBeginning, signalLength, signal, numElemsAtBeginning);

			signal[i] = value;
		}
	}	// void extendAtEnd(float[] signal, int numElemsAtBeginning, int signalLength, int numElemsAtEnd)

	/*****************************************************************************************
	 * Returns an element at the correct signal coordinate when using symmetric odd extension 
	 * reflected across the upper bound with negative.
	 * 
	 * @param originCoord the coordinate of the original signal.
	 * @param signalLength the length of the original signal that is to be extended.
	 * @param signal the array containing the original signal that is to be extended.
	 * @param offset the index at which the signal starts.
	 *****************************************************************************************/
	private float _getElem(int originCoord, int signalLength, float[] signal, int offset)
	{
		// Mirrors like the even extension with period 2 * signalLength, but flips the sign once
		// per reflection, and two reflections cancel. For a b c d, -1 and -2 give -a and -b, 4 and
		// 5 give -d and -c, and -5 gives d, so the extended signal reads -b -a a b c d -d -c. A
		// signalLength of 0 divides by zero.
		boolean negative = false;
    
		//! retrieve abs value
		if (originCoord < 0) 
		{
			negative = true;
			originCoord = -originCoord;
		}
    
		//! if negative, shift away from boundary (left 1)
		if (negative)
			originCoord -= 1;
    
		//! retrieve modulus location in local neighborhood
		int location = originCoord % (2 * signalLength);
    
		//! retrieve actual location, given the upper boundary signal, relocate to
		//! local neighborhood
		if(location >= signalLength) 
		{
			location = (2 * signalLength) - location - 1;

			//! reflect across upper boundary with negative
			negative = negative ? false : true;
		}

		if(negative)
			//! extract from signal reflected across upper boundary with negative
			return -signal[offset + location];
		else
			//! extract from signal reflected across upper boundary without negative
			return signal[offset + location];
	}	// float _getElem(int originCoord, int signalLength, float[] signal, int offset)
	
	protected void finalize() throws Throwable
	{
		super.finalize();
	}	// void finalize()
}	// class wvSymmetricOddExtension implements wvExtension

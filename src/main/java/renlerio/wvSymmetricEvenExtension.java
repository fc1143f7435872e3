package renlerio;

/**
 * This wavelet extension symmetrically extends signals (even symmetry).
 */
public final class wvSymmetricEvenExtension implements wvExtension
{

	/*****************************************************************************************
	 * Extends the signal at its beginning. The signal itself starts at the index
	 * numElemsAtBeginning; the elements in front of it are filled with the mirrored
	 * signal.
	 *
	 * @param signal the array containing the original signal that is to be extended.
	 * @param numElemsAtBeginning the number of elements to extend at the beginning of the signal.
	 * @param signalLength the length of the signal that is to be extended.
	 *****************************************************************************************/
	public void extendAtBeginning(float[] signal, int numElemsAtBeginning, int signalLength)
	{
		// The signal must already sit at [numElemsAtBeginning, numElemsAtBeginning +
		// signalLength). Each front slot gets the mirror of position i - numElemsAtBeginning.
		for (int i = 0; i < numElemsAtBeginning; i++) 
		{
			int index = _GetLocation(i - numElemsAtBeginning, signalLength);
		  
			signal[i] = signal[numElemsAtBeginning + index];
		}
	}	// void extendAtBeginning(float[] signal, int numElemsAtBeginning, int signalLength)

	/*****************************************************************************************
	 * Extends the signal at its end.  
	 *
	 * @param signal the array containing the original signal that is to be extended.
	 * @param numElemsAtBeginning the index at which the signal starts.
	 * @param signalLength the length of the signal that is to be extended.
	 * @param numElemsAtEnd the number of elements to extend at the end of the signal.
	 *****************************************************************************************/
	public void extendAtEnd(float[] signal, int numElemsAtBeginning, int signalLength, int numElemsAtEnd)
	{
		// The extension is written right after the signal, so the array needs at least
		// numElemsAtBeginning + signalLength + numElemsAtEnd elements.
		int beginIndex = signalLength + numElemsAtBeginning;
		int upperBound = beginIndex + numElemsAtEnd;
		
		for (int i = beginIndex; i < upperBound; i++) 
		{
			int index = _GetLocation(i - numElemsAtBeginning, signalLength);
			signal[i] = signal[numElemsAtBeginning + index];
		}
	}	// void extendAtEnd(float[] signal, int numElemsAtBeginning, int signalLength, int numElemsAtEnd)
  
	/*****************************************************************************************
	 * Returns the index of the the correct signal coordinate when using symmetric even 
	 * extension.
	 *
	 * @param originCoord the coordinate of the original signal.
	 * @param signalLength the length of the original signal that is to be extended.
	 * @return int the index of the the correct signal coordinate when using symmetric even 
	 *			   extension.
	 *****************************************************************************************/
	private int _GetLocation(int originCoord, int signalLength)
	{
		// Half-sample mirror with period 2 * signalLength, in which the edge element repeats. For
		// signalLength 4 and a signal a b c d, -1 and -2 give a and b, and 4 and 5 give d and c,
		// so the extended signal reads b a a b c d d c. A signalLength of 0 divides by zero.
		boolean isNegative = false;

		//! retrieve abs value
		if (originCoord < 0) 
		{
			isNegative = true;
			originCoord = -originCoord;
		}

		//! if negative, shift away from boundary
		if (isNegative)
			originCoord -= 1;

		//! retrieve modulus location in local neighborhood
		int location = originCoord % (2 * signalLength);

		//! retrieve actual location, given the upper boundary signal, relocate to
		//! local neighborhood
		if(location >= signalLength)
			location = 2 * signalLength - location - 1;

		return location;
	}	// int _GetLocation(int originCoord, int signalLength)
	
	
	protected void finalize() throws Throwable
	{
		super.finalize();
	}	// void finalize()
}	// class wvSymmetricEvenExtension implements wvExtension

package renlerio;

/**
 * Fills numElemsAtBeginning values in front of a signal of signalLength values, or numElemsAtEnd
 * values after it, from the signal itself.
 */
public interface wvExtension
{
	public void extendAtBeginning(float[] signal, int numElemsAtBeginning, int signalLength);
	public void extendAtEnd(float[] signal, int numElemsAtBeginning, int signalLength, int numElemsAtEnd);
};

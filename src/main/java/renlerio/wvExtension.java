package renlerio;

/**
 * Adds ElementsToAdd values to DataVector before or after its existing elements.
 */
public interface wvExtension
{
	public void extendAtBeginning(float[] DataVector, int AlreadyExistingElements, int ElementsToAdd);
	public void extendAtEnd(float[] DataVector, int PosWhereToAdd, int AlreadyExistingElements, int ElementsToAdd);
};

package renlerio;

import renlerio.matrix.wvMatrix;

/**
 * <b>Subsystem:</b> Wavelet Library<br>
 * <b>File:</b>  wvWaveletCoefficients<br>
 * <b>Description:</b> Utility class that stores wvMatrices so they can be used directly
 * in a threshold and quantization scheme.<br>
 *
 * This class is intended to simply store filtered matrices but does not provide
 * any methods to access to or manipulate the data except through this common interface.<br>
 */
public class wvWaveletCoefficients
{
  /**
   * One matrix per level. Slots stay null until setAtLevel fills them.
   */
  private wvMatrix [] m_coeffsByLevel;

  /**
   * Constructor that prepares an instance of this class by creating an array of matrices for
   * a given number of levels.
   *
   * The number of levels must be positive.
   *
   * @param nlevels the number of levels to allocate for.
   * @exception IllegalArgumentException if the number of levels is not positive.
   */
  public wvWaveletCoefficients(int nlevels)
  {
    if(nlevels <= 0)
    {
      throw new IllegalArgumentException("The number of levels must be positive");
    }

    // Allocates a new array with many handles to Objects
    m_coeffsByLevel = new wvMatrix[nlevels];
  }


  /**
   * Constructor for a copy of the contents of the argument.
   *
   * This function makes a deep copy of the argument.
   *
   * @param other the object to be copied.
   */
  public wvWaveletCoefficients(wvWaveletCoefficients other)
  {
    if(other.m_coeffsByLevel != null)
    {
      m_coeffsByLevel = new wvMatrix[other.m_coeffsByLevel.length];

      int k;
      for(k=0; k<other.m_coeffsByLevel.length; k++)
      {
        // we use these indirectly to copy the numbers, one by one
        m_coeffsByLevel[k] = new wvMatrix(other.m_coeffsByLevel[k]);
      }
    }
  }


  /**
   * This function sets the matrix at the argument level.
   *
   * @param level the level for the matrix.
   * @param matrix the wvMatrix Object that represents the data at that level.
   * @exception ArrayIndexOutOfBoundsException if the argument is out of bounds.
   */
  public void setAtLevel(int level, wvMatrix matrix)
  {
    // Stores the reference itself, so later changes to matrix show through getAtLevel.
    m_coeffsByLevel[level] = matrix;
  }


  /**
   * Method that retrieves the wvMatrix Object at the specified level.
   *
   * A wvMatrix Object is returned, storing a matrix that is associated with the particular level.
   *
   * @param level the desired level number.
   * @return a reference to the wvMatrix Object that is associated with that level.
   */
  public wvMatrix getAtLevel(int level)
  {
    // Returns the stored reference, so changing it changes the stored coefficients.
    return m_coeffsByLevel[level];
  }


  /**
   * Method that retrieves the number of levels, which is also the number of matrices that can be stored.
   *
   * @return the number of levels allocated.
   */
  public int numLevels()
  {
    return m_coeffsByLevel.length;
  }

  /**
   * Dumps the contents of this Object into a String and returns it.
   *
   * Very useful for creating output that can be visualized easily by a human reader.
   *
   * @return a large String that contains the formatted Object.
   */
  public String toString()
  {
    String output = new String();
    // With no array the result is empty. An unset level prints as "null" through string
    // concatenation.
    if(m_coeffsByLevel == null) return output;

    for(int level=0; level<m_coeffsByLevel.length; level++)
    {
      output += "Level " + level + ":\n";
      output += m_coeffsByLevel[level];
      output += "\n";
    }

    return output;
  }


  /**
   * Finalize is called by a GC.  Just clean up what this Object is taking up
   *
   */
  protected void finalize() throws Throwable
  {
    // forcefully cause memory resources to be reclaimed regardless of user settings
    if(m_coeffsByLevel != null)
    {
      // Clears each slot before dropping the array.
      for(int k=0; k<m_coeffsByLevel.length; k++) m_coeffsByLevel[k] = null;
      m_coeffsByLevel = null;
    }

    // call finalize from base class
    super.finalize();
  }
}

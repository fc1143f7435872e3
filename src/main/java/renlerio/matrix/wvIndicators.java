package renlerio.matrix;

import renlerio.wvWaveletCoefficients;

/**
 * This is a class for storing multiresolution transform of an indicator matrix.
 * It contains multiple <code>wvIndicatorMatrix</code> elements. Its functionality
 * is very limited; we can access the levels.
 * Pyramidal levels
 * start from top level (index 0) and continue down ("flat" structure only).
 * We have functions such as `removeHighestLevel' to remove unnecessary highest-level
 * matrices.
 */

public class wvIndicators {
	
/** Array of level matrices. <code>m_mats[0]</code> contains the 
	top level, while <code>m_mats[m_numElems-1]</code> has the
	last level
 */
	private wvIndicatorMatrix m_mats[];

	/**
	 * Number of levels still in use; after removals it is below m_mats.length.
	 */
	private int m_numElems;
	
/**
 * Constructor for wvIndicators from wavelet coefficients.
 * Each level becomes an indicator matrix of its non-zero entries.
 *
 * @param coeffs Wavelet coefficients the indicators are built from.
 */
	
	public wvIndicators(wvWaveletCoefficients coeffs)
  	{
 	   m_mats = new wvIndicatorMatrix[coeffs.numLevels()];

           for(int i=0;i<m_mats.length;i++) {
 	        // Level i of coeffs becomes entry i, so level order is kept.
 	        m_mats[i] = new wvIndicatorMatrix(coeffs.getAtLevel(i));
 	   }

  	   m_numElems = m_mats.length;
	}   

/**
 * Removes the highest level
 */

	public void removeHighestLevel()
	{
		// Drops the last entry in use without shrinking the array. With no levels left, index -1
		// throws before the count changes.
		m_mats[m_numElems-1] = null;
		m_numElems--;
	}
	
/**
 * @return the number of levels in the object.
 */
	
	public int numLevels()
 	{
		return m_numElems;
	}

/** 
 * @param  i number of the level we are interested in.
 * @return i-th level matrix.
 */

	public wvIndicatorMatrix getAtLevel(int i)
	{
		// Checked only against the array length, so removed slots return null.
		return m_mats[i];
	}
    
/**
 * Assigns the contents of this <code>wvIndicators</code> instance to 
 * the String s, which is returned by the function. For debugging.
 *
 * @return a <code>String</code> representation of the object.
 */
  	
	public String toString()
	{
		String s = new String();
		for(int i=0;i<m_numElems;i++) {
			s = s + "Level " + i + ":" + "\n" + m_mats[i] + "\n";
		}
		return s;
	}

/** 
 * The destructor. Nullifies the references to the level matrices.
 */ 
   
	protected void finalize() throws Throwable
 	{
 		if (m_mats != null) {
 			for(int i=0; i<m_mats.length;i++) {
 				m_mats[i] = null;
 			}
 		}
 		
 		m_mats = null;
 		
 		super.finalize();
 	}
}

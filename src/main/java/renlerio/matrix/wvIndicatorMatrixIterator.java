package renlerio.matrix;

/**
 * Iterator for <code>wvIndicatorMatrix</code> class.
 * <p>
 * The iterator is a light-weight (memory) way of traversing a matrix.
 * Instead of having to specify all coordinates of the next element being
 * visited, all we have to do is advance the counter few times to get
 * to the next element. Hence, the iterator can be much faster
 * than direct indexing whenever we need to go through all elements in a matrix.
 * <p>
 * Simple usage:
 * <p>
 * Create wvIndicatorMatrixIterator object, specifying the matrix along which we want
 * to iterate when creating:
 * <p>
 * Use the <code>iterateAlongDimension(int[],int)</code> member function 
 * to initialize 
 * an iterator. Use the <code>startIterationAtZero()</code> to restart
 * the iterator from the beginning. With these functions, we can iterate
 * along any vector in any dimension. Use <code>advanceOneElem()</code>
 * to advance the iterator to the next element. The iterator can also be
 * used to walk along 1d slices - use the <code>getElem(int), setElem(int,boolean)</code>
 * functions for that. Note that these functions require the
 * position, as opposed to a general advance-1 operation of
 * <code>advanceOneElem()</code>.
 */

public class wvIndicatorMatrixIterator {

// The matrix we are iterating along
	private wvIndicatorMatrix m_mat;
	
// The rank of this matrix

	private int m_nDim;

// Current location, only relevant for setCurrElem/getCurrElem/advanceOneElem
// functionality
	private int m_CurrLoc;

// Where we start iteration, as well as the position of the first element
// along the vector we are walking along - this is only relevant for
// getElem/setElem functionality. We keep the start location so that
// if we apply one of those functions, we can reevaluate the linear location
// from scratch instead of moving the current location.
// Start location is also convenient when resetting the iterator
	private int m_StartLoc;

// Offset with which we need to go along the vector we are walking along
	private int m_Offset;

// The dimension along which we are walking
	private int m_IterDim;

// The position of the last element + 1 for the vector
	private int m_PastLoc;

/**
 * Constructor. Takes a matrix along which we plan to iterate.
 *
 * @param mat Matrix to iterate along.
 */
 
  public wvIndicatorMatrixIterator(wvIndicatorMatrix mat)
 {
 	m_mat = mat;
	// The rank is read once, at construction.
	m_nDim = m_mat.m_nDims;
 }

/**
 * Initializes the iterator.
 * <p>
 * @param  index Other coordinates of the location from which we start iterating.
 * @param  iterdim The dimension along which we are going to iterate.
 */

  public void iterateAlongDimension(int[] index, int iterdim)
  {
	// Nothing is checked here. index needs one entry per dimension, and index[iterdim] is never
	// read, since every vector starts at 0 along iterdim.
	m_IterDim = iterdim;
 
 // Set up variables m_StartLoc, m_Offset, m_PastLoc
 
 // What index of the current dimension to start from? Zero for now
 		
 	if (m_IterDim == 0) {
 		m_StartLoc = 0;
 	} else {
 		// Seeds the row-major fold with the outermost coordinate.
 		m_StartLoc = index[0];
	}	
 	// The step ends as the product of the buffer sizes of all later dimensions. The end comes from
 	// the virtual size, so a shrunk matrix stops early without any element moving.
 	m_Offset = 1;

// m_StartLoc accumulates the linear coordinate of the
// dimensions preceding the one we are walking along.
	
	for(int i=1;i<m_IterDim;i++) {
		m_StartLoc = m_mat.m_BufSize[i]*m_StartLoc + index[i];
	}
	
// Translate it into the starting position along
// dimension IterDim.

	m_StartLoc = m_StartLoc * m_mat.m_BufSize[m_IterDim];

// Now we continue with the following dimensions, with running offset in m_Offset.
// After the following loop is run, m_StartLoc is the linear location
// of the first element of the vector along IterDim.
	
	for(int i=m_IterDim+1;i<m_nDim;i++) {
		// Example: with buffer {4,5,6}, iterdim 1 and index {2,*,3}, the start becomes 2*5=10,
		// then 10*6+3=63, the position of (2,0,3), with m_Offset 6.
		int Len = m_mat.m_BufSize[i];
		m_StartLoc = m_StartLoc * Len + index[i];
		m_Offset = m_Offset * Len;
	}

// Set up the current position
	
	m_CurrLoc = m_StartLoc;


// Set up the past location, as well
	
	m_PastLoc = m_CurrLoc + m_mat.m_VirtualSize[m_IterDim]*m_Offset;
  }
   
/**
 * Returns the current element in the matrix
 * @return element value
 */
 
 	public boolean getCurrElem()
 	{
 		// Call isAtEnd first. At m_PastLoc the index may still lie inside the buffer, so reading
 		// there returns another element instead of throwing.
 		return m_mat.m_vec[m_CurrLoc];
 	}

/**
 * Sets the current element in the matrix
 * @param v New element value
 */

 	public void setCurrElem(boolean v)
 	{
 		m_mat.m_vec[m_CurrLoc] = v;
 	}
	
/**
 * Advances the iterator one element ahead.
 */
 
 	public void advanceOneElem()
	{
		m_CurrLoc += m_Offset;
	}

/**
 * Find out if we reached the end of the vector we are walking along.
 * @return <code>true</code> (if we are at end of the vector),
 *         <code>false</code> (otherwise)
 */

	public boolean isAtEnd()
	{
 		// The span is a multiple of m_Offset, so m_CurrLoc lands exactly on m_PastLoc.
 		if (m_CurrLoc < m_PastLoc) return false;
		return true;
	}
	
/**
 * Restarts the iterator from the beginning.
 */

 	public void startIterationAtZero()
	{
		// Resets to the first element of the current vector, not of the matrix.
		m_CurrLoc = m_StartLoc;
	}

/**
 * Length of the vector we are iterating along.
 *@return Length of the vector we are iterating along.
 */
 
 	public int length()
  	{
		return m_mat.m_VirtualSize[m_IterDim];
	}

/**
 * Returns i-th element of the vector we are iterating along.
 * Does not change the position of the iterator.
 *
 * @param  i Position of the element we are interested in.
 * @return i-th element.
 */
	
	public boolean getElem(int i)
	{
		// i should be in 0..length()-1; other values reach other vectors or run off the buffer.
		// m_CurrLoc is untouched.
		int Loc = m_StartLoc + m_Offset*i;
 		return m_mat.m_vec[Loc];
	}
	
/**
 * Sets i-th element of the vector we are iterating along.
 * Does not change the position of the iterator.
 *
 * @param  i Position of the element we are interested in.
 * @param  v New value of the i-th element.
 */
	
	public void setElem(int i,boolean v)
	{
 		int Loc = m_StartLoc + m_Offset*i;
 		m_mat.m_vec[Loc] = v;
	}

	
/**
 * Advances the <code>index</code> vector to the start of the next
 * vector along the iterating dimension, increasing the innermost
 * remaining index fastest. The function modifies the <code>index</code>
 * vector so that it contains the new position.
 * <p>
 * Useful when iterating over matrix slices.
 * <p>
 * @param index Array of indices before the increase. Its entries
 *        are overwritten with the new values.
 * @return <code>true</code> if the index was advanced,
 *         <code>false</code> once all positions have been visited
 */

 	public boolean updateIndexIncreaseInnermostFastest(int[] index)
	{
		// With one dimension a single vector covers the whole matrix, so there is nothing to
		// advance.
		if (m_nDim <= 1) return false;
		
		// Odometer over every dimension except m_IterDim, last dimension fastest. With sizes {2,3}
		// and iterdim 1, {0,*} goes to {1,*}, then the call returns false with index left at
		// {1,0}.
		index[m_IterDim] = 0;
		for(int i=m_nDim-1;i>m_IterDim;i--) {
			if (index[i]+1 < m_mat.m_VirtualSize[i]) {
				index[i] = index[i] + 1;
				return true;
			} else {
				if (i == 0) return false;
				index[i] = 0;
			}
		}
		
		for(int i=m_IterDim-1;i>=0;i--) {
			if (index[i]+1 < m_mat.m_VirtualSize[i]) {
				index[i] = index[i] + 1;
				return true;
			} else {
				// The outermost coordinate cannot advance, so every vector has been visited; that
				// coordinate keeps its last value.
				if (i == 0) return false;
				index[i] = 0;
			}
		}
		return false;
	}

/**
 * Opposite of the previous function - updated location
 * moves one step back instead of forward.
 *
 * @param  index Array of indices before the decrease. Its entries
 *        are overwritten with the values for the updated location.
 * @return <code>true</code> if the index was moved back,
 *         <code>false</code> once all positions have been visited
 */

 	public boolean updateIndexDecreaseInnermostFastest(int[] index)
	{
		if (m_nDim <= 1) return false;
		
		// Counts toward all zeros and wraps exhausted coordinates to size-1, so start from the
		// last position to walk backwards. With sizes {2,3} and iterdim 0: {0,2}, then {0,1}, then
		// {0,0}, then false with index wrapped to {0,2}.
		index[m_IterDim] = 0;
		for(int i=m_nDim-1;i>m_IterDim;i--) {
			if (index[i] > 0) {
				index[i] = index[i] - 1;
				return true;
			} else {
				if (i == 0) return false;
				index[i] = m_mat.m_VirtualSize[i] - 1;
			}
		}
		
		for(int i=m_IterDim-1;i>=0;i--) {
			if (index[i] > 0) {
				index[i] = index[i] - 1;
				return true;
			} else {
				if (i == 0) return false;
				index[i] = m_mat.m_VirtualSize[i] - 1;
			}
		}
		
		return false;
	}

 /** 
 * Assigns the contents of this iterator to the String s,
 * which is returned by the function. For debugging.
 *
 * @return a String representation of this iterator.
 */
 
	public String toString()
	{
		String s;
		s = new String();
		s = s + "Current Loc = " + Integer.toString(m_CurrLoc) + " ";
		s = s + "Start Loc = " + Integer.toString(m_StartLoc) + " ";
		s = s + "Offset = " + Integer.toString(m_Offset) + " ";
		s = s + "IterDim = " + Integer.toString(m_IterDim);
		return s;
	}
 
/**
 * The destructor. We do not release the matrix, since we do not create it.
 * Creator is responsible for that. We only null out the
 * <code>m_mat</code> reference.
 */ 

	protected void finalize() throws Throwable
	{
 		m_mat = null;
		super.finalize();
	}
}

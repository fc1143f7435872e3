package renlerio.matrix;

/**
 * This is a final class representing a lightweight matrix, storing only indicators.
 * Each of its elements contains either <code>TRUE</code> or <code>FALSE</code>.
 * It can do everything a regular matrix can, except 
 * being able to store floats.
 */

public final class wvIndicatorMatrix {

// The memory assigned to this matrix. May have length 
// exceeding the current size.
	
	protected boolean m_vec[];

// The size of the memory assigned to this matrix.
// We have m_BufSize[i] >= m_VirtualSize[i] 
// for all i. In principle, iterators 
// should not care about m_BufSize, merely the 
// virtual size.	

	protected int m_BufSize[];

// The virtual (soft) size of the matrix. 
// Soft size is allowed to change.	
	
	protected int m_VirtualSize[];

// Rank of this matrix

	protected int m_nDims;
	
	/**
 * Constructor for <code>wvIndicatorMatrix</code> class.
 * Constructs an indicator matrix of specified size.
 * All the elements of the matrix are initialized to <code>FALSE</code>.
 *
 * @param  size an array of <code>int</code>'s.
 *         <code>size[i]</code> contains the size of the 
 *         <code>i</code>-th dimension of the matrix.
 */

	public wvIndicatorMatrix(int size[])
	{
// Case of an uninitialized matrix

		if (size.length == 0) return;
		// Reached only with at least one dimension; an empty size array leaves m_nDims at 0 and
		// all three arrays null.
		m_nDims = size.length;
		m_BufSize = new int[m_nDims];
		m_VirtualSize = new int[m_nDims];

// Compute total number of elements
		
		int NumTotal = 1;
		// Buffer and virtual sizes start equal. The layout is row-major with the last dimension
		// fastest: sizes {3,4} give 12 elements, with (i,j) at i*4+j.
		for(int i=0;i<m_nDims;i++) {
			NumTotal = NumTotal * size[i];
			m_BufSize[i] = size[i];
			m_VirtualSize[i] = size[i];
		}

// Create an array to store these elements.
		
		m_vec = new boolean[NumTotal];
	}
	
/**
 * Convenience constructor for <code>wvIndicatorMatrix</code> class.
 * Build an indicator matrix based on the supplied non-indicator
 * matrix. Set all non-zero entries to <code>TRUE</code>.
 *
 * @param Input a regular matrix to copy from.
 */
 
	public wvIndicatorMatrix(wvMatrix Input)
	{
		m_nDims = Input.m_nDims;
		m_BufSize = new int[m_nDims];
		m_VirtualSize = new int[m_nDims];
	
		int NumTotal = 1;
		for(int i=0;i<m_nDims;i++) {
			// Sized from the virtual size of Input, not its buffer, so the copy is compact. Each
			// iterator maps coordinates through its own matrix's buffer sizes, so the values still
			// line up.
			int size = Input.m_VirtualSize[i];
			NumTotal = NumTotal * size;
			m_BufSize[i] = size;
			m_VirtualSize[i] = size;
		}

// Create an array to store these elements.
		
		m_vec = new boolean[NumTotal];

// Use iterators to copy matrix elements.

		wvIndicatorMatrixIterator IndicatorIter = 
		new wvIndicatorMatrixIterator(this);
		wvMatrixIterator Iter = new wvMatrixIterator(Input);

		// All zeros selects the first vector along the last dimension.
		int counter[] = new int[m_nDims];
		
		do {
			// Both iterators walk the last dimension from the same counter, so they visit the same
			// coordinates. The loop ends on the indicator iterator alone, which holds because the
			// virtual sizes are equal.
			IndicatorIter.iterateAlongDimension(counter,m_nDims-1);
			Iter.iterateAlongDimension(counter,m_nDims-1);

			while(!IndicatorIter.isAtEnd()) {
				// Float comparison: -0.0f counts as zero and gives false, while NaN gives true.
				if (Iter.getCurrElem() != 0.0f) {
					IndicatorIter.setCurrElem(true);
				} else {
					IndicatorIter.setCurrElem(false);
				}
				IndicatorIter.advanceOneElem();
				Iter.advanceOneElem();
			}
		} while(IndicatorIter.updateIndexIncreaseInnermostFastest(counter));
	}

/**
 * Standard access function. 
 * Returns the number of dimensions of the matrix.
 * @return number of dimensions
 */

	public int numDimensions()
	{
		return m_nDims;
	}
	
/**
 * Standard access function. 
 * Returns the size along dimension <code>Dim</code>
 * <p>
 * @param Dim Dimension along which we want to find the size
 * @return Size of dimension <code>Dim</code>
 */ 

	public int size(int Dim)
	{
		return m_VirtualSize[Dim];
	}
	
/**
 * Standard access function. Returns the size of all dimensions of the matrix.
 * Places into the supplied arguments.
 *
 * @param Output Vector of sizes to be written into.
 *        It has to have length equal to the number of dimensions of the matrix.
 */ 
	public void size(int Output[])
	{
		// A length mismatch returns quietly and leaves Output unchanged.
		if (Output.length != m_nDims) return;
		
		for(int i=0;i<Output.length;i++) {
			Output[i] = m_VirtualSize[i];
		}	
	}

/**
 * Standard access function. Returns amount of memory allocated
 * for a given dimension. Bigger than or equal to size for the same dimension.
 *
 * @param Dim Dimension along which we want to determine allocated memory.
 * @return Buffer memory for a given dimension.
 */ 
 
 	public int allocatedSize(int Dim)
 	{
 		return m_BufSize[Dim];
 	}
 		
/**
 * Function to change the size of the matrix.
 * Does not reallocate memory, but instead explicitly
 * sets the corresponding entry in <code>m_VirtualSize</code>.
 * Can be used to shrink matrices and restore shrunk matrices.
 * <p>
 * @param Dim Dimension along which to change the size.
 * @param NewSize New size along dimension <code>Dim</code>.
 *
 */ 
 
 	public void changeSize(int Dim, int NewSize)
	{
		// Not checked here. Iterators take their end from this value and their strides from the
		// buffer, so it must stay in 1..allocatedSize(Dim). Contents beyond it are kept, so
		// growing back restores them.
		m_VirtualSize[Dim] = NewSize;
	}

/**
 * Sets entire matrix to zero.
 */  
	public void setToZero()
	{
		// Clears the whole buffer, including positions outside the virtual size.
		for(int i=0;i<m_vec.length;i++) {
			m_vec[i] = false;
		}
	}	

/**
 * Assigns the contents of this matrix's buffer to the String s,
 * which is returned by the function. For debugging.
 *
 * @return a String representation of this matrix.
 */
 
	public String toString()
	{
		String s;
		s = new String();
		
		// Other ranks dump the raw buffer, spare capacity included. Rank 2 prints only the virtual
		// region, using m_BufSize[1] as the row stride: with buffer {4,4} and size {2,3}, element
		// (1,2) is at 6.
		if (m_nDims != 2) {
			for(int i=0;i<m_vec.length;i++) {
				s = s + String.valueOf(m_vec[i]) + " ";
			}
		} else {
			for(int i=0;i<m_VirtualSize[0];i++) {
				for(int j=0; j<m_VirtualSize[1];j++) {
					s = s + String.valueOf(m_vec[i*m_BufSize[1]+j]) + " ";
				}
				s = s + "\n";
			}
		}
		return s;
	}

/**
 * Access function. Returns an element at position <code>m</code>
 *
 * @param  m Position of the element
 * @return The element at that position
 */
 	boolean getElem(int m)
	{
		// m is a linear buffer position, not a coordinate.
		return m_vec[m];
	}


/**
 * Access function. Changes the element at position <code>m</code>
 *
 * @param m Position of the element
 * @param Elem The new value to be assigned to that position
 */

	void setElem(int m, boolean Elem)
	{
		m_vec[m] = Elem;
	}
	
/** 
 * The destructor. Nullifies the references to the buffers
 * held by this matrix.
 */ 

	protected void finalize() throws Throwable
	{
		m_vec = null;
		m_BufSize = null;
		m_VirtualSize = null;
		super.finalize();
	}
}

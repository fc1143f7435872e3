package renlerio.matrix;

/**
 * This is a final class representing a matrix. All non-specified elements of the
 * matrix should be considered to be zero. This class is not intended for 
 * indicator matrices - any non-zero elements should be considered to
 * be 1.f.
 * <p>
 * The matrix can be of any size and dimension.
 * The creator of a matrix can specify a matrix of any size and 
 * dimension through constructor.
 * <p>
 */

public final class wvMatrix {

// The memory assigned to this matrix. May have length 
// exceeding the current size.
	
	protected float m_vec[];

// The size of the memory assigned to this matrix.
// We have m_BufSize[i] >= m_VirtualSize[i] 
// for all i. In principle, iterators 
// should not care about m_BufSize, merely the 
// virtual size.	

	protected int m_BufSize[];

// The virtual (soft) size of the matrix. 
// Soft size is allowed to change.	
	
	protected int m_VirtualSize[];

// Rank of this matrix; doesn't change

	protected int m_nDims;

/**
 * Constructor for <code>wvMatrix</code> class. The constructor
 * takes the size of the matrix along each dimension.
 * The number of elements in each dimension is assumed to be the same.
 * <p>
 * @param  N size of each dimension
 * @param  nDims number of dimensions for the matrix.
 */
 
  	public wvMatrix(int N, int nDims)
	{
		if (nDims <= 0) {
			throw new IllegalArgumentException("Illegal dimensionality of matrix");
		}

		if (N <= 0) {
			throw new IllegalArgumentException("Illegal size of matrix");
		}

		m_nDims = nDims;
		
		m_BufSize = new int[m_nDims];
		m_VirtualSize = new int[m_nDims];
			
		// The matrix holds N^nDims elements: N=8 and nDims=3 give 512.
		int NumTotal = 1;
		for(int i=0;i<m_nDims;i++) {
			NumTotal = NumTotal * N;
			m_BufSize[i] = N;
			m_VirtualSize[i] = N;
		}

// Create an array to store these elements.
		
		m_vec = new float[NumTotal];
	}

/** 
 * Constructor for <code>wvMatrix</code> class.
 * The constructor takes the size <code>size[i]</code> of each dimension
 * separately. Then the number of dims is equal to <code>size.length</code>.
 * <p>
 * @param  size an array of <code>int</code>'s.
 *         <code>size[i]</code> contains the size of the <code>i</code>-th dimension 
 *         of the matrix.
 */

	public wvMatrix(int size[])
	{
		if (size == null) {
			throw new NullPointerException("size vector should be non-null");
		}
		if (size.length == 0) {
			throw new IllegalArgumentException("size vector has to be non-empty");
		}

		m_nDims = size.length;
		m_BufSize = new int[m_nDims];
		m_VirtualSize = new int[m_nDims];
		
		// Compute total number of elements
		int NumTotal = 1;
		for(int i=0;i<m_nDims;i++) {
			NumTotal = NumTotal * size[i];
			m_BufSize[i] = size[i];
			m_VirtualSize[i] = size[i];
			// Checked after the entry is stored. The fields are cleared before throwing so the
			// partly built object holds no buffers. Example: {4,0} fails at the second entry.
			if (size[i] <= 0) {
			    // Reset the fields to their default values
			    m_nDims = 0;
			    m_BufSize = null;
			    m_VirtualSize = null;
			    m_vec = null;
			    throw new IllegalArgumentException("Illegal size in one of the dimensions");
			}
		}
		
		// Create an array to store these elements.
		m_vec = new float[NumTotal];
	}

/** 
 * Copy constructor. Create a new matrix that is an exact copy
 * of the <code>Input</code> matrix, with buffers of the same size.
 *
 * @param  Input wvMatrix that we want to copy from.
 */
  
 	public wvMatrix(wvMatrix Input)
	{
		m_nDims = Input.m_nDims;
		m_BufSize = new int[m_nDims];
		m_VirtualSize = new int[m_nDims];
		
		for(int i=0;i<m_nDims;i++) {
			m_BufSize[i] = Input.m_BufSize[i];
			m_VirtualSize[i] = Input.m_VirtualSize[i];
		}
		
		// Copies the whole buffer, spare capacity included, so a later changeSize up to
		// allocatedSize exposes the same values as in Input.
		m_vec = new float[Input.m_vec.length];
		
		for(int i=0;i<m_vec.length;i++) {
			m_vec[i] = Input.m_vec[i];
		}		
	}
   
/**
 * Standard access function. 
 * @return The number of dimensions of the matrix.
 */

	public int numDimensions()
	{
		return m_nDims;
	}
	
/** 
 * Standard access function. Returns the size along a given dimension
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
 * @param Output  Vector of sizes to be written into.
 *        It has to have length equal to the number of dimensions of the matrix.
 */ 
	public void size(int Output[])
	{
		if (Output == null) {
			throw new NullPointerException("vector for storing output should be non-null");
		}
		
		if (Output.length != m_nDims) {
			throw new IllegalArgumentException("output vector is of incorrect length");
		}
		
		for(int i=0;i<Output.length;i++) {
			Output[i] = m_VirtualSize[i];
		}	
	}

/**
 * Standard access function. Returns amount of memory allocated
 * for a given dimension. Bigger than or equal to size for 
 * the same dimension.
 *
 * @param Dim Dimension along which we want to determine allocated memory.
 * @return Buffer memory for dimension <code>Dim</code>.
 */ 
 
 	public int allocatedSize(int Dim)
 	{
 		return m_BufSize[Dim];
 	}
 		
/**
 * Function to change the size of the matrix.
 * Does not reallocate memory, but instead explicitly
 * sets the corresponding entry in <code>m_VirtualSize</code>.
 * <p>
 * Can be used to shrink matrices and restore shrunk matrices.
 * <p>
 * @param Dim Dimension along which to change the size
 * @param NewSize New size along dimension <code>Dim</code>.
 */

 	public void changeSize(int Dim, int NewSize)
	{
		if (Dim >= m_nDims) {
			throw new IllegalArgumentException("Invalid dimension");
		}
		
		// NewSize must lie in 1..m_BufSize[Dim]. A negative Dim passes the first test and fails on
		// the array access. Elements outside the new size are kept, so growing back restores them.
		if ((NewSize <= 0) || (NewSize> m_BufSize[Dim])) {
			throw new IllegalArgumentException("Illegal value of newsize");
		}
		m_VirtualSize[Dim] = NewSize;			
	}	
	
/** 
 * Copy the contents of the supplied matrix into this object.
 * <p>
 * It is assumed that the number of dimensions of the current object is
 * equal to that of the supplied matrix; the soft size is taken over
 * from the supplied matrix.
 *
 * @param Input The matrix to copy from.
 */
	public void copy(wvMatrix Input)
	{
// Copy soft size info

		for(int i=0;i<m_nDims;i++) {
			// The iterators below combine these virtual sizes with this object's buffer strides,
			// so each m_BufSize here must be at least Input's virtual size.
			m_VirtualSize[i] = Input.m_VirtualSize[i];
		}

		wvMatrixIterator SrcIter = new wvMatrixIterator(Input);
		wvMatrixIterator DstIter = new wvMatrixIterator(this);

		int counter[] = new int[m_nDims];		
		
		while(true) {
			// Walks along dimension 0, whose stride is the product of the buffer sizes of all
			// later dimensions.
			SrcIter.iterateAlongDimension(counter,0);
			DstIter.iterateAlongDimension(counter,0);

			SrcIter.startIterationAtZero();
			DstIter.startIterationAtZero();
			
			// Both vectors have the same length, because the virtual sizes were just copied.
			while(!SrcIter.isAtEnd()) {
				DstIter.setCurrElem(SrcIter.getCurrElem());
				SrcIter.advanceOneElem();
				DstIter.advanceOneElem();
			}

// Get the next location - or return when all were visited
			int i = m_nDims-1;
			// Odometer over dimensions 1..m_nDims-1, last fastest. Reaching i == 0 means all
			// vectors were visited, since dimension 0 is the one walked. Sizes {2,3,4} give 12
			// vectors of length 2; a 1-D matrix copies one vector and returns.
			while(true) {
				if (i == 0) return;
				counter[i] = counter[i] + 1;
				if (counter[i] < m_VirtualSize[i]) break;
				counter[i] = 0;
				i--;
			}
		}
	}
 
/** 
 * Sets entire matrix to zero.
 */  
	public void setToZero()
	{
		for(int i=0;i<m_vec.length;i++) {
			m_vec[i] = 0.0f;
		}
	}	
       
/**
 * Multiplies matrix elements by a float factor, then 
 * rounds each of them.
 * @param fact Factor by which each element is multiplied
 */
 
	public void multiplyByThenRound(float fact)
	{
		for(int i=0;i<m_vec.length;i++) {
			// Math.round on a double returns a long and rounds halves up: with fact 0.5, 5 gives 3
			// and -5 gives -2, while NaN gives 0. The product is formed in float before widening,
			// and spare capacity is rounded too.
			m_vec[i] = (float)Math.round((double)(m_vec[i]*fact));
		}
	}

/**
 * Multiplies matrix by a float factor.
 * 
 * @param fact Factor by which all elements are multiplied.
 */
 
	public void multiplyBy(float fact)
	{
		for(int i=0;i<m_vec.length;i++) {
			m_vec[i] *= fact;
		}
	}

/**
 * Count and return number of non-zero elements in the matrix.
 *
 * @return Number of non zero elements
 */

	public int nnz()
	{
		int res = 0;
		for(int i=0; i<m_vec.length; i++) {
			// Counts the whole buffer, including positions outside the virtual size; -0.0f is not
			// counted, but NaN is.
			if (m_vec[i] != 0.f) res++;
		}
		return res;	
	}

/**
 * Assigns the contents of this <code>wvMatrix</code> instance to 
 * the <code>String s</code>, which is returned by the function. For debugging.
 *
 * @return a String representation of the object.
 */
 
 	public String toString()
	{
		String s;
		s = new String();
		
		if (m_nDims != 2) {
			for(int i=0;i<m_vec.length;i++) {
				s = s + String.valueOf(m_vec[i]) + "  ";
			}
		} else {
			for(int i=0;i<m_VirtualSize[0];i++) {
				for(int j=0; j<m_VirtualSize[1];j++) {
					// The row stride is the buffer size, not the virtual size.
					s = s + String.valueOf(m_vec[i*m_BufSize[1]+j]) + "  ";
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
 
 	float getElem(int m)
	{
		// m is a linear buffer position, not a coordinate.
		return m_vec[m];
	}

/**
 * Access function. Adds to the element at position <code>m</code>
 *
 * @param m Position of the element
 * @param Elem The value to be added to that position
 */
 
	void AddToElem(int m,float Elem)
	{
		m_vec[m] += Elem;
	}

/**
 * Access function. Changes the element at position <code>m</code>
 *
 * @param m Position of the element
 * @param Elem The new value to be assigned to that position
 */

	void setElem(int m, float Elem)
	{
		m_vec[m] = Elem;
	}

/** 
 * Destructor. Nullifies the references to the buffers
 * held by this matrix.
 */    

	protected void finalize()
	{
		m_vec = null;
		m_BufSize = null;
		m_VirtualSize = null;
	}
}

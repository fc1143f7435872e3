package renlerio;

import renlerio.matrix.wvMatrix;

/**
 * Splits an n-dimensional matrix into 2^n bands per level by running a scaling or a wavelet filter
 * along each dimension in turn. It also rebuilds the matrix from those bands. Call
 * prepareForProcessing and setFilter before either transform.
 */
public class wvTensorProductFrame implements wvFrame {
  private wvTensorProductFilter m_Filter;
  private int m_nDimensions;
  private int [] m_nSizeOfOriginal;
  private int [] m_nTempSize; // used both for processing and storage
  /**
   * Has m_nDimensions+1 slots. The top slot holds the full-size input or output, and slot 0 holds
   * the current band. Slots 1 to m_nDimensions-1 are intermediates: dimensions below the slot
   * index are full size and the rest are halved.
   */
  private wvMatrix [] m_work;
  private int [] m_nDyadicLevel;
  private int m_MaxDyadicLevel;
  /**
   * Distance from each prepared size up to the next power of two. Bit i is set when the size at
   * the i-th halving was odd. For example, size 5 gives 8-5=3, binary 011, which matches 5→3→2→1.
   */
  private int [] m_nDyadicDiff;



  /**
   * Default constructor which inserts dummy values into the constructor.
   *
   */
  public wvTensorProductFrame() {
    m_nDimensions = 0;
    m_nSizeOfOriginal = null;
    m_nTempSize = null; // used both for processing and storage
    m_nDyadicLevel = null; // this is the number of times we decompose in half on each dimension
    m_nDyadicDiff = null;
  }



  /**
   * Constructor that creates a Frame appropriate for nDimensional matrices.
   * However, the values are dummy because there is no data specific to matrices with those
   * sizes yet.
   *
   * @param nDimensions the number of dimensions of the matrices that will be processed.
   */
  public wvTensorProductFrame(int nDimensions) {
    m_nDimensions = nDimensions;
    m_nSizeOfOriginal = new int[nDimensions];
    m_nTempSize = new int[nDimensions]; // used both for processing and keeping the result
    m_nDyadicLevel = new int[nDimensions];
    m_nDyadicDiff = new int[nDimensions];
  }



  /**
   * Determines if a filter may be applied to this Frame by using the return value.
   * Basically, we can only set a filter if there is not already one in place.
   *
   * @return true if it is ok to call setFilter, otherwise calls to setFilter will cause exceptions.
   */
  public final boolean needFilter(){
    if(m_Filter != null) return false;
    return true;
  }



  /**
   * Applies a specific instance of a Filter to this Frame.<br>
   *
   * This will affect the Frame if it is currently in a good state
   * such that you will be able to actually use the functions on here like OneLevelDecompose.
   * The Filter must be
   * non-null and of the correct dimensionality.
   *
   * @param filter will be associated with this Frame if it is appropriate.
   */
  public final void setFilter(wvTensorProductFilter filter){
    if(filter==null){
        throw new NullPointerException("Filter should be non-null");
    }
    // Cleared before the check, so a rejected filter leaves the frame without one and needFilter
    // then returns true.
    m_Filter = null;
    if(filter.numDimensions() != m_nDimensions){
      throw new IllegalArgumentException("The dimensionality of the filter is incorrect");
    }
    m_Filter = filter;
  }



  /**
   * Returns the number of Wavelet matrices needed for this Frame.<br>
   *
   * Since there are n dimensions, the total number of instances of the wavelet family that
   * must be applied in order to get complete coverage is 2<sup>n</sup>-1, and the
   * return value is that number.
   *
   * @return the number of Wavelet matrices needed.
   * @see #numWavelets(int numDimensions)
   */
  public final int numWavelets(){
        // Example: 2 dimensions give 3 wavelet bands, and with the scaling band one level yields 4
        // matrices.
        return (1<<m_nDimensions)-1;
  }



  /**
   * Returns the number of Wavelet matrices needed for a particular dimensionality.<br>
   *
   * Since there are n dimensions, the total number of instances of the wavelet family that
   * must be applied in order to get complete coverage is 2<sup>n</sup>-1, and the
   * return value is that number.
   *
   * @param nDimensions the dimensionality under question.
   * @return the number of Wavelet matrices needed.
   * @see #numWavelets()
   */
  public final int numWavelets(int nDimensions){
    return (1<<nDimensions)-1;
  }



  /**
   * Decomposes the passed matrix into a set of matrices.
   * The decomposition consists of 2<sup>n</sup> matrices, where n is
   * the dimensionality of this Frame.   If an old collection of matrices has been passed in here, they must be
   * used for the computation.  Otherwise, new Objects will need to be allocated.
   * If you have a collection of matrices you wish to use, you must always pass it in here.
   * In all cases, this collection of Objects that contain the results will be returned.
   *
   * Note that the size of a decomposed matrix is based on the following algorithm.
   * If s is a size of one dimension, then the decomposed matrix's size is:
   * <ul><li>If (s mod 2) = 0:  size is s/2
   * <li>If (s mod 2) > 0:  size is (s/2)+1, using integer division </ul>
   * Be sure to use sizeOfOneLevelDecompose() to determine the correct size ahead of time,
   * if you wish to pre-allocate Objects.
   *
   * @param matrix the input signal to be transformed.
   * @param vOutputMatrices old collection of 2<sup>n</sup> matrices to be used for the result or null if new ones must be allocated.
   * @return the 2<sup>n</sup> matrices that resulted from the decomposition.
   */
  public final wvMatrix [] oneLevelDecompose(wvMatrix matrix, wvMatrix [] vOutputMatrices) {
    if(m_work == null){
      throw new IllegalStateException("PrepareForProcessing has not been called.");
    }
    if(m_Filter == null){
      throw new IllegalStateException("SetFilter has not been called.");
    }

    // determine the right level to decompose
    int nLevel = numLevels(matrix);

    // check the output matrices
    if(vOutputMatrices == null){
        // Slot 0 is the all-scaling band; slots 1 to 2^n-1 are the wavelet bands.
        vOutputMatrices = new wvMatrix[ ((1<<m_nDimensions)-1) + 1];
    }else{
      if( vOutputMatrices.length != ((1<<m_nDimensions)-1) + 1 ){
        throw new IllegalArgumentException("The vector to store the output matrices is of incorrect length");
      }
    }

    // determine the proper sizes for applying the algorithm
    // the size on each dimension is halved, rounding up if it was odd
    for(int d=m_nDimensions-1; d >= 0; d--){
      // Rounds up, e.g. 5 → 3, 4 → 2, 1 → 1. sizeOfOneLevelDecompose uses the same rule.
      m_nTempSize[d] = ((matrix.size(d)&1)==0) ? (matrix.size(d)>>1) : ((matrix.size(d)>>1) + 1);

      // we will have to do some space allocation here in order to avoid memory and efficiency problems.
      if(	(d>0) &&
          ( d < m_nDimensions) )
      {
        // copy work space sizes from previous values
        // this will get matrix sizes to match
        for(int k=0; k<d; k++){
          m_work[d].changeSize(k, matrix.size(k));
        }
        for(int k=d; k<m_nDimensions; k++){
          m_work[d].changeSize(k, m_nTempSize[k]);
        }
      }
    }

    // got the needed output matrices?
    for(int k=0; k <= ((1<<m_nDimensions)-1); k++){
      if(vOutputMatrices[k] == null){
          vOutputMatrices[k] = new wvMatrix(m_nTempSize);
      }
    }

    // Now, we have to apply the filters accordingly.
    int k;
    int nBandFlag;
    boolean bAlreadySmall;

    // we start with the input
    m_work[m_nDimensions] = matrix;
    k = m_nDimensions-1;

    // begin the loop
    nBandFlag = 0;
    bAlreadySmall = false;
    // Bit j of nBandFlag picks the wavelet (1) or scaling (0) filter along dimension j. Counting
    // from 0 to 2^n-1 therefore visits every band once.
    while(!bAlreadySmall){
      // prepare the result matrix
      m_work[0] = vOutputMatrices[nBandFlag];
      // process
      for(int j=k; j>=0; j--){
      	if ( ( nBandFlag & (1<<j) ) == 0 ) {
          // determine if we need to go through all the extra work required
          if(m_work[j+1].size(j) == 1){
            // just copy the data, no filtering
            m_work[j].copy(m_work[j+1]);
          }else{
            // do the work
            m_Filter.scalingFineToCoarse(m_work[j+1], m_work[j], j, nLevel);
          }
        }else{
          // determine if we need to go through all the extra work required
          if(m_work[j+1].size(j) == 1){
            // just copy the data, no filtering, in this case, it means wavelet
            // matrix should just be 0s.
            m_work[j].setToZero();
          }else{
            // do the work
            m_Filter.waveletFineToCoarse(m_work[j+1], m_work[j], j, nLevel);
          }
        }
      }

      // update the bandFlag and check to see if we are in non-small state
      nBandFlag++;
      bAlreadySmall = (nBandFlag == ((1<<m_nDimensions)-1) + 1) // if it is true, it really is equal
        ? true
        : false;

      // reposition the k properly
      k = 0;
      // Finds the lowest set bit of the new flag. The flag is never 0 here, so the loop ends.
      // After the last band it stops at m_nDimensions, which is not used.
      while( (nBandFlag&(1<<k)) == 0){
      	k++;
      }
    }

    return vOutputMatrices;
  }



  /**
   * Given a set of 2<sup>n</sup> matrices from a previous level and a particular level
   * indicator, this function will return a resulting matrix that combines all of these
   * into the corresponding matrix at the desired level.
   *
   * @param vInputMatrices old collection of 2<sup>n</sup> matrices that will be used to create the result.
   * @param nLevel the next higher level to the level of the output matrix.
   * @param outputMatrix the resulting matrix to be written into and returned or null if a new one should be allocated.
   * @return the newly constructed matrix for the desired level.
   * @exception IllegalStateException if prepareForProcessing or setFilter has not been called.
   * @exception IllegalArgumentException if preconditions are not met.
   *
   * @see #oneLevelDecompose(renlerio.matrix.wvMatrix matrix, renlerio.matrix.wvMatrix [] vOutput)
   */
  public final wvMatrix oneLevelReconstruct(wvMatrix[] vInputMatrices, int nLevel, wvMatrix outputMatrix){
    if(m_work == null){
      throw new IllegalStateException("PrepareForProcessing has not been called.");
    }
    if(m_Filter == null){
      throw new IllegalStateException("SetFilter has not been called.");
    }

    // determine the size of the output matrix
    for(int d=0; d < m_nDimensions; d++){
      // determine if we have hit the edge
      if( (m_MaxDyadicLevel - nLevel) <= m_nDyadicLevel[d] ){
        // since we are still in an edge region, we must take this
        // into account
        m_nTempSize[d] = vInputMatrices[0].size(d) << 1;
        // Simplifies to m_MaxDyadicLevel - nLevel - 1. With prepared size 5 (diff 011), growing
        // 1→2 keeps the plain doubling (bit 2 clear), while 2→3 and 3→5 subtract one (bits 1 and 0
        // set).
        int dyadindex = (m_nDyadicLevel[d]-1)-((nLevel-m_MaxDyadicLevel)+m_nDyadicLevel[d]);
        m_nTempSize[d] = ( (m_nDyadicDiff[d]&(1<<(dyadindex))) != 0 )
          ? (m_nTempSize[d])-1
          : m_nTempSize[d];
      }else{
        // use the size of the input matrix in the dimension
        m_nTempSize[d] = vInputMatrices[0].size(d);
      }

      // we will have to do some space allocation here in order to avoid memory and efficiency problems.
      if(	(d>0) &&
        ( d < m_nDimensions) )
      {
        // copy work space sizes from previous values
        // this will get matrix sizes to match
        for(int k=0; k<d; k++){
          m_work[d].changeSize(k, m_nTempSize[k]);
        }
        for(int k=d; k<m_nDimensions; k++){
          m_work[d].changeSize(k, vInputMatrices[0].size(k));
        }
      }
    }

    // get the output matrix properly set up
    if(outputMatrix != null){
	    // if preconditions are not met, abort
      if(outputMatrix.numDimensions() != m_nDimensions){
        throw new IllegalArgumentException("The dimensionality of the output matrix is incorrect");
      }
      // must be same size in each dimension
      for(int d=0; d < m_nDimensions; d++){
        if(outputMatrix.size(d) != m_nTempSize[d]){
          throw new IllegalArgumentException("The output matrix is of incorrect size");
        }
      }
    }else{
	  outputMatrix = new wvMatrix(m_nTempSize);
    }

    // set up the first level of the workspace
    m_work[m_nDimensions] = outputMatrix;

    // assemble the bands using the matrices provided
    int bfk;
    boolean bContainsOne;
    boolean bApplyWaveletFilter;
    // work with the rows (and columns) to reconstruct the output
    for(int band=0; band < ((1<<m_nDimensions)-1)+1; band++){
      // add the next input matrix to the workspace that we are dealing with
      m_work[0] = vInputMatrices[band];
      // assemble the pyramid up to the correct level
      bfk = 0;
      while((band&(1<<bfk))!=0) bfk++;
      // The last band has all n bits set, which would give bfk = n, but slot n+1 does not exist.
      bfk = (bfk < m_nDimensions) ? bfk : m_nDimensions-1;
      for(int dim=0; dim<=bfk; dim++){
        // see if this is an odd case
        int dyadindex = (m_nDyadicLevel[dim]-1)-((nLevel-m_MaxDyadicLevel)+m_nDyadicLevel[dim]);
        bContainsOne =  ( (m_nDyadicDiff[dim]&(1<<(dyadindex))) != 0 );

        // apply the appropriate filter
        bApplyWaveletFilter = (band&( 1<<dim )) != 0;
        // determine which filter to apply
        if(!bApplyWaveletFilter){
          // apply the scaling filter
          if( (m_MaxDyadicLevel-nLevel) > m_nDyadicLevel[dim]){
            // just copy over to the next level, for now, since we don't reach far enough
            m_work[dim+1].copy(m_work[dim]);
          }else{
            // The scaling band always comes first in its pair, so clearing here starts each target
            // fresh. The wavelet step on the next band writes into the same target without
            // clearing it.
            m_work[dim+1].setToZero(); // zero out unset values on the fly
            m_Filter.scalingCoarseToFine(m_work[dim], m_work[dim+1], dim, nLevel, bContainsOne);
          }
        }else{
          if( (m_MaxDyadicLevel-nLevel) <= m_nDyadicLevel[dim]){
            // apply the wavelet filter
            m_Filter.waveletCoarseToFine(m_work[dim], m_work[dim+1], dim, nLevel, bContainsOne);
          }else{
            // don't need to add in wavelet coefficients at this level since none will
            // be added to what we have on higher level
          }
        }
      }
    }

    // we now have the output matrix, don't hold it as an instance variable
    m_work[m_nDimensions] = null;
    m_work[0] = null;
    return outputMatrix;
  }



  /**
   * Returns the level of the Frame based on the size of the input matrix.<br>
   *
   * This simple function returns the level of the Frame, which is an integer that can
   * be used to determine the deepest level that should be processed by the Frame.
   * This is helpful because matrices of different dimensions need to be treated separately,
   * depending on their size.  For instance, a 2^k x 2^k x 2^j matrix will have the most
   * decompositions that ensure a 1x1 size ssm remains across all dimensions.
   * This value represents the desired level of the Frame for every dimension.  However,
   * nonsquare dimensions require us to process the data fully to achieve the the greatest level of
   * filtering.  Thus, on the x and y plane, we can decompose until those axes have data of sizes
   * equal to 1x1, but on the z plane we will have decomposed 2^(n-2) matrices, where n is the level.
   * For problems of this type, the generalized
   * Frame will treat each of the 2^(n-2) matrices as being a 1x1 at the highest level.
   * Therefore, we are limited to returning the highest level across all dimensions, in this case, for filtering and writing.
   *
   * @param matrix the input to the forward transform, not the output.
   * @return the integral level to which the Frame should descend when filtering, based on the input size.
   */
  public final int numLevels(wvMatrix matrix){
    if(matrix == null){
      throw new NullPointerException("Matrix should be non-null");
    }
    // maxsize is shared across dimensions, so the result is the level of the largest size. For
    // example, {5,3} gives 3 because 8 ≥ 5, and sizes of only 0 or 1 give 0.
    int nLevel = 0;
    int maxsize = 1;

    // count the doublings needed to cover the largest dimension
    for(int d=0; d < matrix.numDimensions(); d++){
      while(maxsize < matrix.size(d)){
        nLevel++;
        maxsize <<= 1; // this is maxsize *= 2;
      }
    }
    return nLevel;
  }



  /**
   * Returns the level of the Frame based on the size of the input size vector.
   *
   * This simple function returns the level of the Frame, which is an integer that can
   * be used to determine the deepest level that should be processed by the Frame.
   * This is helpful because matrices of different dimensions need to be treated separately,
   * depending on their size.  For instance, a 2^k x 2^k x 2^j matrix will have the most
   * decompositions that ensure a 1x1 size ssm remains across all dimensions.
   * This value represents the desired level of the Frame for every dimension.  However,
   * nonsquare dimensions require us to process the data fully to achieve the the greatest level of
   * filtering.  Thus, on the x and y plane, we can decompose until those axes have data of sizes
   * equal to 1x1, but on the z plane we will have decomposed 2^(n-2) matrices, where n is the level.
   * For problems of this type, the generalized
   * Frame will treat each of the 2^(n-2) matrices as being a 1x1 at the highest level.
   * Therefore, we are limited to returning the highest level across all dimensions, in this case, for filtering and writing.
   *
   * @param size the size vector
   * @return the integral level to which the Frame should descend when filtering, based on the input size.
   */
  public final int numLevels(int [] size){
    if(size == null){
      throw new NullPointerException("size vector should be non-null");
    }
    int nLevel = 0;
    int maxsize = 1;

    // count the doublings needed to cover the largest dimension
    for(int d=0; d < size.length; d++){
      while(maxsize < size[d]){
        nLevel++;
        maxsize <<= 1; // this is maxsize *= 2;
      }
    }
    return nLevel;
  }

   /**
   * The Frame will cache information about the input so that it can optimize processing, so it is always
   * important to call this function.
   * This is costly, so do not call it unless you must use a different set of sizes.
   *
   * @param sizeInput the sizes in each dimension of the matrices that will be processed.
   * @exception NullPointerException if sizeInput is null.
   * @exception IllegalArgumentException if sizeInput is empty.
   */
  public void prepareForProcessing(int [] sizeInput){
    if(sizeInput == null){
        throw new NullPointerException("Argument should be non-null");
    }
    if(sizeInput.length == 0){
        throw new IllegalArgumentException("Argument should be non-empty");
    }

    // determine if we are starting from scratch
    if(m_nDimensions == sizeInput.length){
      boolean bStartAnew = true;
      for(int k=0; k<m_nDimensions; k++){
        if(m_nSizeOfOriginal[k] != sizeInput[k]){
          bStartAnew = false;
          break;
        }
      }
      if(bStartAnew && m_work != null){
        return; // nothing needs to change, previously set stuff will work for this one too.
      }
    }
    // determine if we may use our space in place and just modify it, or if we must go start anew
    if(sizeInput.length != m_nDimensions){
      // start anew
      m_Filter = null;
      m_nSizeOfOriginal = null;
      m_nTempSize = null; // but throw it away...next instance could be entirely new
      m_nDyadicLevel = null;
      m_nDyadicDiff = null;
      if(m_work != null){
        for(int k=m_nDimensions-1; k>0; k--){
          m_work[k] = null;
        }
      }
      m_work = null;

      // set up for real
      m_nDimensions = sizeInput.length;
      m_nSizeOfOriginal = new int[m_nDimensions];
      m_nTempSize = new int[m_nDimensions]; // used both for processing and keeping the result
      m_nDyadicLevel = new int[m_nDimensions];
      m_nDyadicDiff = new int[m_nDimensions];
    }


    // Set up the workspace for the process (m_work)
    m_work = new wvMatrix[m_nDimensions + 1];

    // determine how large each of the work space matrices will need to be and initialize them accordingly
    int [] nTempSizes = new int[m_nDimensions];
    int maxsize;
    m_MaxDyadicLevel = 0;
    for(int d = 0; d < m_nDimensions; d++){
      m_nSizeOfOriginal[d] = sizeInput[d];
      nTempSizes[d] = m_nSizeOfOriginal[d];
      // determine the largest dyadic box for this component
      maxsize = 1;
      m_nDyadicLevel[d] = 0;
      // Size 5 gives level 3 and diff 3, size 8 gives level 3 and diff 0, and size 1 gives level 0
      // and diff 0.
      while(maxsize < nTempSizes[d]){
        m_nDyadicLevel[d]++;
        maxsize <<= 1; // this is multiplication by 2, which we need.
      }
      m_nDyadicDiff[d] = maxsize - nTempSizes[d];
      m_MaxDyadicLevel = Math.max(m_MaxDyadicLevel, m_nDyadicLevel[d]);
    }
    // set up the indices
    for(int k=m_nDimensions-1; k>0; k--){
      // cut the size in half and prepare a matrix for it
      nTempSizes[k] = ( (nTempSizes[k]&1)==0 ) ? (nTempSizes[k]>>1) : ((nTempSizes[k]>>1) + 1);
      m_work[k] = new wvMatrix(nTempSizes);
    }
  }



  /**
   * Should be called when you are finished with this instance of Frame.<br>
   */
  public void finishedProcessing(){
    // release the work space
    if(m_work != null)
    for(int k=1; k<m_nDimensions; k++){
      // Afterwards the transforms throw IllegalStateException because m_work is null.
      m_work[k] = null;
    }
    m_work = null;

    // request that the memory be reclaimed
    System.gc();
    Thread.yield();
  }



  /**
   * Returns the size of the output matrices to a call to oneLevelDecompose.

   * Since the oneLevelDecompose() function will create new matrices if you do
   * not pass in an old one, you might want to use this call to ensure that
   * you have allocated the right amount of space.
   *
   * @param size a size vector (such as that in the matrix class)
   * @param sizeOutput a size vector that will be filled with the result or set to null if a new Object must be created
   * @return the output matrix size to be used by the other arguments.
   * @exception NullPointerException if preconditions are not met.
   * @exception IllegalArgumentException if preconditions are not met.
   *
   * @see #oneLevelDecompose(renlerio.matrix.wvMatrix, renlerio.matrix.wvMatrix [])
   * @see #oneLevelReconstruct(renlerio.matrix.wvMatrix [], int, renlerio.matrix.wvMatrix)
   */
  public int [] sizeOfOneLevelDecompose(int [] size, int [] sizeOutput){
    if(size == null){
        throw new NullPointerException("size vector should be non-null");
    }
    if(sizeOutput == null){
        sizeOutput = new int[size.length];
    }else{
      if(size.length != sizeOutput.length){
        throw new IllegalArgumentException("The two input vectors are not of the same length");
      }
    }
    for(int d=0; d < size.length; d++){
      // Same rounding as oneLevelDecompose, e.g. {5,4} → {3,2}.
      sizeOutput[d] = ((size[d]&1)==0) ? (size[d]>>1) : ((size[d]>>1) + 1);
    }
    return sizeOutput;
  }


  /**
   * Finalize is called by the GC.  Just clean up what this Frame is taking up, but do not
   * call any of the filters, since we know that the user has not called finishedProcessing.
   *
   */
  protected void finalize() throws Throwable {
    // forcefully cause memory resources to be reclaimed regardless of user settings
    m_Filter = null;
    m_nSizeOfOriginal = null;
    m_nTempSize = null;
    if(m_work != null){
      for(int k=0; k<m_work.length; k++) m_work[k] = null;
      m_work = null;
    }
    m_nDyadicLevel = null;
    m_nDyadicDiff = null;

    // call finalize from base class
    super.finalize();
  }

}

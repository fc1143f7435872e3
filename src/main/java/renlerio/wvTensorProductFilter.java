package renlerio;

import renlerio.matrix.wvMatrix;
import renlerio.matrix.wvMatrixIterator;

/**
 * The wvTensorProductFilter class is used by the wavelet transform library for
 * transforming and filtering a signal in separable dimensions. It holds a
 * bi-orthogonal filter and the signal extensions for each dimension and level.
 */
public final class wvTensorProductFilter
{
	//! The extensions used for wavelet and scaling signals during decomposition
	//! and reconstruction, per dimension and level.
	private wvExtension[][] 	m_WaveDecompExt;
	private wvExtension[][]		m_WaveReconExt;
	private wvExtension[][] 	m_ScaleDecompExt;
	private wvExtension[][]		m_ScaleReconExt;
	
	//! The bi-orthogonal filter used for the different dimensions and levels.
	private wv1dBiOrthoFilter[][]				m_Filter;
	
	//! The number of dimensions for forward and backward filtering.
	private int 				m_nDims;
	//! The number of levels (the highest level + 1).
	private int					m_nLevels;
	
	/***************************************************************************
	 * This constructor sets all the extensions and the bi-orthogonal filter to
	 * the parameters at each level in each dimension.
	 *
	 * @param dims the number of dimensions that the input signal is in.
	 * @param maxLevel the highest level that we will be filtering data to.
	 * @param filter the bi-orthogonal filter to be used while filtering
	 * 				 the input.
	 * @param extScaleIn the extension used for scaling during decomposition.
	 * @param extScaleOut the extension used for scaling during reconstruction.
	 * @param waveDecomp the extension used for the wavelet during decomposition.
	 * @param waveRecon the extension used for the wavelet during reconstruction.
	 ***************************************************************************/
	public wvTensorProductFilter(int dims, int maxLevel, wv1dBiOrthoFilter filter,
							 wvExtension extScaleIn, wvExtension extScaleOut,
							 wvExtension waveDecomp, wvExtension waveRecon)
	{
		m_nDims = dims;
		// Levels count from 0, so maxLevel 2 gives 3 levels.
		m_nLevels = maxLevel + 1;
		
		// dims below 0 or maxLevel below -1 make these allocations throw
		// NegativeArraySizeException.
		m_ScaleDecompExt = new wvExtension[m_nDims][m_nLevels];
		m_ScaleReconExt = new wvExtension[m_nDims][m_nLevels];
		m_WaveDecompExt = new wvExtension[m_nDims][m_nLevels];
		m_WaveReconExt = new wvExtension[m_nDims][m_nLevels];
		m_Filter = new wv1dBiOrthoFilter[m_nDims][m_nLevels];
		
		int i, j;
		for(i = 0; i < m_nDims; i++)
		{
			for(j = 0; j < m_nLevels; j++)
			{
				// Every dimension and level shares the same filter and extension objects.
				m_ScaleDecompExt[i][j] = extScaleIn;
				m_ScaleReconExt[i][j] = extScaleOut;
				m_WaveDecompExt[i][j] = waveDecomp;
				m_WaveReconExt[i][j] = waveRecon;
				m_Filter[i][j] = filter;
			}
		}
	}	// Constructor
	
	/***************************************************************************
	 * Gets the number of dimensions that this filter applies to.
	 *
	 * @return int the number of dimensions.
	 ***************************************************************************/
	public int numDimensions() 
	{
		return m_nDims;
	}	// int numDimensions()
	
	/***************************************************************************
	 * Returns the number of levels, which is the same for all dimensions.
	 *
	 * @return int the number of levels.
	 ***************************************************************************/
	public int numLevels()
	{
		return m_nLevels;
	}	// int numLevels()
	
	/***************************************************************************
	 * Sets all the extensions and the bi-orthogonal filter to the parameters
	 * a specific dimension and all levels for that dimension.
	 *
	 * @param dim the dimension of the signal the parameters are to be used on.
	 * @param filter the bi-orthogonal filter to be used while filtering
	 * 				 the input.
	 * @param extScaleIn the extension used for scaling during decomposition.
	 * @param extScaleOut the extension used for scaling during reconstruction.
	 * @param waveDecomp the extension used for the wavelet during decomposition.
	 * @param waveRecon the extension used for the wavelet during reconstruction.
	 ***************************************************************************/
	public void setAtDim(int dim, wv1dBiOrthoFilter filter, wvExtension extScaleIn, wvExtension extScaleOut,
						 wvExtension waveDecomp, wvExtension waveRecon)
	{
		int j;
		
		// Overrides every level of one dimension. For each entry, the last setAtDim or setAtLevel
		// call wins.
		for(j = 0; j < m_nLevels; j++)
		{
			m_ScaleDecompExt[dim][j] = extScaleIn;
			m_ScaleReconExt[dim][j] = extScaleOut;
			m_WaveDecompExt[dim][j] = waveDecomp;
			m_WaveReconExt[dim][j] = waveRecon;
			m_Filter[dim][j] = filter;
		}
	}	// void setAtDim(int dim, wv1dBiOrthoFilter filter, wvExtension extScaleIn,
		//				   wvExtension extScaleOut,	wvExtension waveDecomp,
		//				 wvExtension waveRecon)
	
	/***************************************************************************
	 * Sets all the extensions and the bi-orthogonal filter to the parameters
	 * for a specific level and all dimensions for that level.
	 *
	 * @param level the level of the signal the parameters are to be used on.
	 * @param filter the bi-orthogonal filter to be used while filtering
	 * 				 the input.
	 * @param extScaleIn the extension used for scaling during decomposition.
	 * @param extScaleOut the extension used for scaling during reconstruction.
	 * @param waveDecomp the extension used for the wavelet during decomposition.
	 * @param waveRecon the extension used for the wavelet during reconstruction.
	 ***************************************************************************/
	public void setAtLevel(int level, wv1dBiOrthoFilter filter, wvExtension extScaleIn, wvExtension extScaleOut,
						   wvExtension waveDecomp, wvExtension waveRecon)
	{
		int j;
		
		// Overrides one level in every dimension. For each entry, the last setAtDim or setAtLevel
		// call wins.
		for(j = 0; j < m_nDims; j++)
		{
			m_ScaleDecompExt[j][level] = extScaleIn;
			m_ScaleReconExt[j][level] = extScaleOut;
			m_WaveDecompExt[j][level] = waveDecomp;
			m_WaveReconExt[j][level] = waveRecon;
			m_Filter[j][level] = filter;
		}
	}	// void setAtLevel(int level, wv1dBiOrthoFilter filter, wvExtension extScaleIn, 
		//				   wvExtension extScaleOut, wvExtension waveDecomp, 
		//				   wvExtension waveRecon)
	
	public wv1dBiOrthoFilter getFilter(int dim, int level)
	{
		return m_Filter[dim][level];
	}	// wv1dBiOrthoFilter getFilter(int dim, int level)
	
	/***************************************************************************
	 * Returns the extension that is used for scaling during reconstruction.
	 *
	 * @param dim the dimension of the signal to affect.
	 * @param level the level of the signal to affect.
	 * @return wvExtension the extension used for this dimension and level.
	 ***************************************************************************/
	public wvExtension getScaleReconExtension(int dim, int level)
	{
		return m_ScaleReconExt[dim][level];
	}	// wvExtension getScaleReconExtension(int dim, int level)
	
	/***************************************************************************
	 * Returns the extension that is used for the wavelet during reconstruction.
	 *
	 * @param dim the dimension of the signal to affect.
	 * @param level the level of the signal to affect.
	 * @return wvExtension the extension used for this dimension and level.
	 ***************************************************************************/
	public wvExtension getWaveReconExtension(int dim, int level)
	{
		return m_WaveReconExt[dim][level];
	}	// wvExtension getWaveReconExtension(int dim, int level)
	
	/***************************************************************************
	 * Returns the extension that is used for scaling during decomposition.
	 *
	 * @param dim the dimension of the signal to affect.
	 * @param level the level of the signal to affect.
	 * @return wvExtension the extension used for this dimension and level.
	 ***************************************************************************/
	public wvExtension getScaleDecompExtension(int dim, int level)
	{
		return m_ScaleDecompExt[dim][level];
	}	// wvExtension getScaleDecompExtension(int dim, int level)
	
	/***************************************************************************
	 * Returns the extension that is used for the wavelet during decomposition.
	 *
	 * @param dim the dimension of the signal to affect.
	 * @param level the level of the signal to affect.
	 * @return wvExtension the extension used for this dimension and level.
	 ***************************************************************************/
	public wvExtension getWaveDecompExtension(int dim, int level)
	{
		return m_WaveDecompExt[dim][level];
	}	// wvExtension getWaveDecompExtension(int dim, int level)
	
	/*************************************************************************************
	 * Filters source along one dimension with the scaling filter and writes the
	 * coarse result to target.
	 *
	 * @param source the matrix to filter.
	 * @param target the matrix receiving the result.
	 * @param dim the dimension to filter along.
	 * @param level the level whose filter and extension are used.
	 *************************************************************************************/
	public void scalingFineToCoarse(wvMatrix source, wvMatrix target, int dim, int level)
	{		
		_FineToCoarse(source, target, dim, level, wv1dBiOrthoFilter.s_Scaling, m_ScaleDecompExt[dim][level]);
	}	// void scalingFineToCoarse(wvMatrix source, wvMatrix target, int dim, int level)
	
	/**
	 * Reconstructs along dim with the scaling filter and the scale reconstruction extension. The
	 * flag reaches the filter inverted.
	 */
	public void scalingCoarseToFine(wvMatrix source, wvMatrix target, int dim, int level, boolean oddFineSize)
	{
		_CoarseToFine(source, target, dim, level, oddFineSize, wv1dBiOrthoFilter.s_Scaling, m_ScaleReconExt[dim][level]);
	}	// void scalingCoarseToFine(wvMatrix source, wvMatrix target, int dim, int level, boolean oddFineSize)
	
	/**
	 * Decomposes along dim with the wavelet filter and the wavelet decomposition extension.
	 */
	public void waveletFineToCoarse(wvMatrix source, wvMatrix target, int dim, int level)
	{
		_FineToCoarse(source, target, dim, level, wv1dBiOrthoFilter.s_Wavelet, m_WaveDecompExt[dim][level]);
	}	// void waveletFineToCoarse(wvMatrix source, wvMatrix target, int dim, int level)
	
	/**
	 * Reconstructs along dim with the wavelet filter and the wavelet reconstruction extension. The
	 * flag reaches the filter inverted.
	 */
	public void waveletCoarseToFine(wvMatrix source, wvMatrix target, int dim, int level, boolean oddFineSize)
	{
		_CoarseToFine(source, target, dim, level, oddFineSize, wv1dBiOrthoFilter.s_Wavelet, m_WaveReconExt[dim][level]);
	}	// void waveletCoarseToFine(wvMatrix source, wvMatrix target, int dim, int level, boolean oddFineSize)
	
	private void _FineToCoarse(wvMatrix source, wvMatrix target, int dim, int level, int type, wvExtension ext)
	{
		// Checked before any allocation, so a null argument fails with this message rather than
		// inside the loop.
		if(source == null || target == null || ext == null)
			throw new NullPointerException("The parameters source, target and extension must" +
										   " all be non-null");
		
		// Only the two selector values are valid, and the filter branch below has no other case.
		if(type != wv1dBiOrthoFilter.s_Scaling && type != wv1dBiOrthoFilter.s_Wavelet)
			throw new IllegalArgumentException("type must be either s_scaling or s_wavelet");
		
		// The number of elements to go over in the source matrix.
		int dimRange = source.size(dim);
		
		// The index that points to the new coordinates of source as the loop iterates
		// over the source matrix.
		int[] iteratorArray = new int[source.numDimensions()];
		
		//! The number of elements the filter needs on each side of the signal.
		int numNeededLeft = m_Filter[dim][level].elementsNeededToLeft(wv1dBiOrthoFilter.s_FineToCoarse, type);
		int numNeededRight = m_Filter[dim][level].elementsNeededToRight(wv1dBiOrthoFilter.s_FineToCoarse, type);
		
		//! The array for the signal and its extensions. One extra element is
		//! appended when the dimension range is odd.
		float[] signal = new float[dimRange + numNeededLeft + numNeededRight + (dimRange & 1)];
		
		wvMatrixIterator srcIter = new wvMatrixIterator(source);
		wvMatrixIterator dstIter = new wvMatrixIterator(target);
	
		// The body runs once before the index is first advanced, so the first line processed
		// starts at the all-zero index.
		do
		{
			// The iterator (that is the size of the source matrix) jumps to the
			// position that is on the current interval/slice we are working on.
			srcIter.iterateAlongDimension(iteratorArray, dim);
						
			//--------------------- Put data into signal -----------------------
			dstIter.iterateAlongDimension(iteratorArray, dim);
			srcIter.startIterationAtZero();
			
			for(int count = 0; count < dimRange; count++)
			{
				signal[count + numNeededLeft] = srcIter.getCurrElem();
				
				srcIter.advanceOneElem();
			}
			
			//------------------------------------------------------------------
			
			//--------------------- Adjust signal for filtering -----------------
			ext.extendAtBeginning(signal, numNeededLeft, dimRange);
			
			// An odd line is first padded to even length with one mirrored element. The next call
			// treats that element as part of the signal, so it must be filled before the right
			// extension mirrors it.
			if((dimRange & 1) != 0)
				ext.extendAtEnd(signal, numNeededLeft, dimRange, 1);
			
			ext.extendAtEnd(signal, numNeededLeft, dimRange + (dimRange & 1), numNeededRight);
			
			//--------------------------------------------------------------------			
			
			//---------------------- Now try some filtering action. -------------------
			if(type == wv1dBiOrthoFilter.s_Scaling)
				m_Filter[dim][level].scalingFineToCoarse(signal, dstIter, signal.length);
			else if(type == wv1dBiOrthoFilter.s_Wavelet)
				m_Filter[dim][level].waveletFineToCoarse(signal, dstIter, signal.length);
			//-------------------------------------------------------------------------
		}
		while(srcIter.updateIndexIncreaseInnermostFastest(iteratorArray));
		
		//! Set the matrix iterator(s) to null, ready for garbage collection if necessary.
		srcIter = null;
		dstIter = null;
		iteratorArray = null;
		signal = null;
	}	// void _FineToCoarse(wvMatrix source, wvMatrix target, int dim, int level, int type, wvExtension ext)
	
	private void _CoarseToFine(wvMatrix source, wvMatrix target, int dim, int level, boolean oddFineSize,
							   int type, wvExtension ext)
	{
		if(source == null || target == null || ext == null)
			throw new NullPointerException("The parameters source, target and extension must" +
										   " all be non-null");
		
		if(type != wv1dBiOrthoFilter.s_Scaling && type != wv1dBiOrthoFilter.s_Wavelet)
			throw new IllegalArgumentException("type must be either s_scaling or s_wavelet");
		
		// The number of elements to go over in the source matrix.
		int dimRange = source.size(dim);
		int numDims = source.numDimensions();
		
		// The index that points to the new coordinates of source as the loop iterates
		// over the source matrix.
		int[] iteratorArray = new int[numDims];
				
		//! The number of elements the filter needs on each side of the signal.
		int numNeededLeft = m_Filter[dim][level].elementsNeededToLeft(wv1dBiOrthoFilter.s_CoarseToFine, type);
		int numNeededRight = m_Filter[dim][level].elementsNeededToRight(wv1dBiOrthoFilter.s_CoarseToFine, type);
		
		//! The array for the signal and its extensions. One extra element is
		//! allocated when the dimension range is odd.
		float[] signal = new float[dimRange + numNeededLeft + numNeededRight + (dimRange & 1)];
	
		wvMatrixIterator srcIter = new wvMatrixIterator(source);
		wvMatrixIterator dstIter = new wvMatrixIterator(target);
		
		// Starts at the last index in every dimension, because the loop walks backwards with
		// updateIndexDecreaseInnermostFastest.
		for(int count = 0; count < numDims; count++)
			iteratorArray[count] = (source.size(count) - 1);
		
		do
		{
			// Each pass resets the filtered dimension to 0 so that the line is read from its first
			// element.
			iteratorArray[dim] = 0;
			
			// The iterator (that is the size of the source matrix) jumps to the
			// position that is on the current interval/slice we are working on.
			srcIter.iterateAlongDimension(iteratorArray, dim);
			
			//--------------------- Put data into signal -----------------------
			dstIter.iterateAlongDimension(iteratorArray, dim);
			srcIter.startIterationAtZero();
			
			for(int count = 0; count < dimRange; count++)
			{
				signal[count + numNeededLeft] = srcIter.getCurrElem();
				
				srcIter.advanceOneElem();
			}
						
			//------------------------------------------------------------------
			
			//--------------------- Adjust signal for filtering -----------------
			ext.extendAtBeginning(signal, numNeededLeft, dimRange);
			
			// Reconstruction has no odd padding. The right extension begins right after the data,
			// and the extra element allocated for an odd dimRange is left out of the length passed
			// to the filter, together with the inverted oddFineSize flag.
			ext.extendAtEnd(signal, numNeededLeft, dimRange, numNeededRight);
			//--------------------------------------------------------------------			
			
			//--------------- Perform actual filtering on the signal. -------------------
			if(type == wv1dBiOrthoFilter.s_Scaling)
				m_Filter[dim][level].scalingCoarseToFine(signal, dstIter, 
														 dimRange + numNeededLeft + numNeededRight,
														 !oddFineSize);
			else if(type == wv1dBiOrthoFilter.s_Wavelet)
				m_Filter[dim][level].waveletCoarseToFine(signal, dstIter, 
														 dimRange + numNeededLeft + numNeededRight,
														 !oddFineSize);
			
			//---------------------------------------------------------------------------
		}
		while(srcIter.updateIndexDecreaseInnermostFastest(iteratorArray));
		
		//! Set the expensive objects to null to ready for garbage collection (if necessary).
		srcIter = null;
		dstIter = null;
		iteratorArray = null;
		signal = null;
	}	// void _CoarseToFine(wvMatrix source, wvMatrix target, int dim, int level, boolean oddFineSize, int type, wvExtension ext)
	
	//---------------------------------------------------------------------------------------------
	protected void finalize() throws Throwable
	{
		int i, j;
		
		for(i = 0; i < m_nDims; i++)
		{
			for(j = 0; j < m_nLevels; j++)
			{
				m_WaveDecompExt[i][j] = null;
				m_WaveReconExt[i][j] = null;
				m_ScaleDecompExt[i][j] = null;
				m_ScaleReconExt[i][j] = null;
				m_Filter[i][j] = null;
			}
		}
		
		m_WaveDecompExt = null;
		m_WaveReconExt = null;
		m_ScaleDecompExt = null;
		m_ScaleReconExt = null;
		m_Filter = null;
		
		super.finalize();
	}	// void finalize()
	//---------------------------------------------------------------------------------------------
}	// class wvTensorProductFilter

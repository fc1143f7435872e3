/*
 * Applies one level of a biorthogonal wavelet transform to float vectors, using a symmetric 6-tap
 * mask and its 10-tap dual. The fine-to-coarse passes write one output for every two inputs, and
 * the wavelet pass applies the 10-tap mask with alternating signs. The coarse-to-fine passes add
 * two fine values per coarse value into whatever the output already holds, splitting a mask into
 * its even and odd taps. Each method restarts the output iterator at zero, and the elementsNeeded
 * methods report how many neighbours each pass reads on each side.
 */
package renlerio;

import renlerio.matrix.wvMatrixIterator;

public class wvBiOrtho6_10Filter implements wv1dBiOrthoFilter {

	/**
	 * The six taps sum to about 1.41421, and so do the dual mask's ten taps.
	 */
	private float[] m_ScalingMask = {-0.12907776f, 0.04769892f, 0.78848565f, 
										0.78848565f, 0.04769892f, -0.12907776f};
	private float[] m_DualScalingMask = {0.01891421f, 0.00698948f, -0.06723679f, 0.13338920f,
										0.61505070f, 0.61505070f, 0.13338920f, -0.06723679f,
										0.00698948f, 0.01891421f};
	
	/**
	 * These are the reach of each mask around a centre element: the 6-tap pass reads 2 to the left
	 * and 3 to the right, and the 10-tap pass reads 4 and 5.
	 */
	private final int m_ScalingToLeft = 2;
	private final int m_ScalingToRight = 3;
	private final int m_DualScalingToLeft = 4;
	private final int m_DualScalingToRight = 5;
	
	public void scalingFineToCoarse(float[] InputData, wvMatrixIterator OutputScalingIterator,
								int FineVectorLength) {
		// Run through the vector and perform one scaling step of FineVectorLenght/2 elements
		int i;
		OutputScalingIterator.startIterationAtZero();
		
		// The loop stops while i+3 still lies inside the vector, so the first two and last three
		// inputs serve only as neighbours; for FineVectorLength 12, i runs 2, 4, 6, 8 and writes
		// four values.
		for(i=2; i<FineVectorLength-3; i+=2) {			
			OutputScalingIterator.setCurrElem(
					   InputData[i-2]*m_ScalingMask[0]
					 + InputData[i-1]*m_ScalingMask[1]
					 + InputData[i]*m_ScalingMask[2]
					 + InputData[i+1]*m_ScalingMask[3]
					 + InputData[i+2]*m_ScalingMask[4]
					 + InputData[i+3]*m_ScalingMask[5]);
			OutputScalingIterator.advanceOneElem();
		}
	}
	
	public void scalingCoarseToFine(float[] InputData, wvMatrixIterator OutputScalingIterator,
								int CoarseVectorLength, boolean evenFineSize) {
		// Run through the coarse vector and add two fine elements per coarse element
		int i;
		
		OutputScalingIterator.startIterationAtZero();
				
		// Each loop pass writes two fine values and reads i-2 to i+2; for CoarseVectorLength 12
		// with an even size, i runs 4 to 6 and writes six values, while an odd size stops at 5 and
		// the step below adds a fifth.
		int EndIndex = CoarseVectorLength - 5;
		if(!evenFineSize) EndIndex--;

		for(i=4; i<EndIndex; ++i)
		{
			OutputScalingIterator.addToCurrElem(
					  InputData[i+2]*m_DualScalingMask[0]
					+ InputData[i+1]*m_DualScalingMask[2]
					+ InputData[i]*m_DualScalingMask[4]
					+ InputData[i-1]*m_DualScalingMask[6]
					+ InputData[i-2]*m_DualScalingMask[8]);
			OutputScalingIterator.advanceOneElem();
			
			OutputScalingIterator.addToCurrElem(
					  InputData[i+2]*m_DualScalingMask[1]
					+ InputData[i+1]*m_DualScalingMask[3]
					+ InputData[i]*m_DualScalingMask[5]
					+ InputData[i-1]*m_DualScalingMask[7]
					+ InputData[i-2]*m_DualScalingMask[9]);
			OutputScalingIterator.advanceOneElem();
			
			
		}
		// Here i equals EndIndex; only the even-tap value is added, and the iterator is not
		// advanced.
		if(!evenFineSize) {
			OutputScalingIterator.addToCurrElem(
					  InputData[i+2]*m_DualScalingMask[0]
					+ InputData[i+1]*m_DualScalingMask[2]
					+ InputData[i]*m_DualScalingMask[4]
					+ InputData[i-1]*m_DualScalingMask[6]
					+ InputData[i-2]*m_DualScalingMask[8]);
		}
	}
	
	public void waveletFineToCoarse(float[] InputData, wvMatrixIterator OutputWaveletIterator,
			int FineVectorLength) {
		// Run through the vector and perform one wavelet step of FineVectorLenght/2 elements
		int i;
		OutputWaveletIterator.startIterationAtZero();
		
		// Each pass reads i-4 to i+5; for FineVectorLength 20, i runs from 4 to 14 in steps of two
		// and writes six values.
		for(i=4; i<FineVectorLength-5; i+=2) {			
			OutputWaveletIterator.setCurrElem(
					   InputData[i-4]*m_DualScalingMask[0]   - InputData[i-3]*m_DualScalingMask[1]
					 + InputData[i-2]*m_DualScalingMask[2]   - InputData[i-1]*m_DualScalingMask[3]
					 + InputData[i]*m_DualScalingMask[4]     - InputData[i+1]*m_DualScalingMask[5]
					 + InputData[i+2]*m_DualScalingMask[6]   - InputData[i+3]*m_DualScalingMask[7]
					 + InputData[i+4]*m_DualScalingMask[8]   - InputData[i+5]*m_DualScalingMask[9]);
			OutputWaveletIterator.advanceOneElem();
		}
	}
	
	public void waveletCoarseToFine(float[] InputData, wvMatrixIterator OutputWaveletIterator,
	                            int CoarseVectorLength, boolean evenFineSize) {
		// Run through the coarse vector and add two fine elements per coarse element
		int i;
		OutputWaveletIterator.startIterationAtZero();
				
		// Each pass reads i-1 to i+1; for CoarseVectorLength 10 with an even size, i runs 3 to 7
		// and writes ten fine values.
		int EndIndex = CoarseVectorLength - 2;
		if(!evenFineSize) EndIndex--;

		

		for(i=3; i<EndIndex; ++i)
		{
			OutputWaveletIterator.addToCurrElem(
					  InputData[i+1]*m_ScalingMask[0]
					  + InputData[i]*m_ScalingMask[2]
					  + InputData[i-1]*m_ScalingMask[4]
			);
			OutputWaveletIterator.advanceOneElem();

			// The odd taps carry the minus sign here, just as the odd-offset taps do in the
			// forward wavelet pass.
			OutputWaveletIterator.addToCurrElem(
					  -(InputData[i+1]*m_ScalingMask[1]
					    + InputData[i]*m_ScalingMask[3]
					    + InputData[i-1]*m_ScalingMask[5])
			);
			OutputWaveletIterator.advanceOneElem();
		}
		if(!evenFineSize) {
			OutputWaveletIterator.addToCurrElem(
					  InputData[i+1]*m_ScalingMask[0]
					  + InputData[i]*m_ScalingMask[2]
					  + InputData[i-1]*m_ScalingMask[4]
			);
		}		
	}

	/**
	 * Fine to coarse these are the reaches 2/3 for scaling and 4/5 for wavelet;
	 * unknown arguments yield 0.
	 */
	public int elementsNeededToLeft(int direction, int type) {
		if(direction == s_FineToCoarse) {
			switch(type) {
			case s_Scaling: return m_ScalingToLeft;
			case s_Wavelet: return m_DualScalingToLeft;
			default: return 0;
			}
		} else if(direction == s_CoarseToFine) {
			switch(type) {
			case s_Scaling: return m_DualScalingToLeft;
			case s_Wavelet: return m_ScalingToRight;
			default: return 0;
			}
		}
		return 0;
	}
	
	public int elementsNeededToRight(int direction, int type) {
		// This mirrors the left-hand method: 3 and 5 from fine to coarse, 5 and 2 from coarse to
		// fine, and 0 otherwise.
		if(direction == s_FineToCoarse) {
			switch(type) {
			case s_Scaling: return m_ScalingToRight;
			case s_Wavelet: return m_DualScalingToRight;
			default: return 0;
			}
		} else if(direction == s_CoarseToFine) {
			switch(type) {
			case s_Scaling: return m_DualScalingToRight;
			case s_Wavelet: return m_ScalingToLeft;
			default: return 0;
			}
		}
		return 0;
	}
	
	
	protected void finalize() throws Throwable {
		super.finalize();
	}
}

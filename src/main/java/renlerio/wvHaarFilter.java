package renlerio;

import renlerio.matrix.wvMatrixIterator;

// ####################################################### 
//
// Filename: wvHaarFilter.java
//
// Haar wavelet filter: the scaling coefficient is the scaled
// sum of each pair of neighbouring samples, the wavelet
// coefficient is their scaled difference.
//
// ####################################################### 

public class wvHaarFilter implements wv1dBiOrthoFilter
{
  // Both masks are 1/sqrt(2).
  private float [] m_ScalingMask = new float [] { 0.70710678f, 0.70710678f };
  
  /**
   * Equal masks of 1/sqrt(2) make the pair transform invertible. A pair (3,1) gives a scaling
   * value of 4/sqrt(2), about 2.828, and a wavelet value of 2/sqrt(2), about 1.414. Reconstruction
   * gives 2+1 = 3 and 2-1 = 1.
   */
  private float [] m_DualScalingMask = new float [] { 0.70710678f, 0.70710678f };
  
  private int m_ScalingToLeft;
  private int m_ScalingToRight;
  private int m_DualScalingToLeft;
  private int m_DualScalingToRight;
  
  
  // Scaling coefficients from each pair of fine samples.
  public void scalingFineToCoarse(float[] source, wvMatrixIterator dest,
                                  int sizeFine)
  {   
    dest.startIterationAtZero();
    
    // Reads pairs (0,1), (2,3), and so on. With an odd sizeFine the last sample is not read, so 5
    // samples give 2 coefficients.
    for (int i = 0; i < sizeFine-1; i += 2)
    {
      dest.setCurrElem(
         (source[i] * m_ScalingMask[0]) +
         (source[i+1] * m_ScalingMask[1]) );
      
      dest.advanceOneElem();
    }
  }
  
  
  // Add the contribution of the coarse scaling coefficients to the
  // fine signal. When evenFineSize is false, the last coarse coefficient
  // contributes to one fine element only.
  public void scalingCoarseToFine(float[] source, wvMatrixIterator dest,
                                  int sizeCoarse, boolean evenFineSize)
  {
    dest.startIterationAtZero();
    
    int iterationSize = sizeCoarse;
    
    // With evenFineSize false the fine size is 2*sizeCoarse-1. For example, 3 coarse values fill
    // fine elements 0..4, with the last coefficient adding to element 4 only. With evenFineSize
    // true, 2*sizeCoarse elements are filled.
    if (!evenFineSize)
      iterationSize = sizeCoarse - 1;
    
    for (int i = 0; i < iterationSize; i++)
    {
      // Adds rather than sets, so dest must start zeroed or already hold the other band's
      // contribution.
      dest.addToCurrElem(source[i] * m_DualScalingMask[0]);
      
      dest.advanceOneElem();
      
      dest.addToCurrElem(source[i] * m_DualScalingMask[1]);
      
      dest.advanceOneElem();
    }
    
    if (!evenFineSize)
    {
      dest.addToCurrElem(source[iterationSize] * m_DualScalingMask[0]);
    }
  }
  
  
  
  
  
  
  public void waveletFineToCoarse(float[] source, wvMatrixIterator dest,
                                  int sizeFine)
  {
    dest.startIterationAtZero();
    
    for (int i = 0; i < sizeFine-1; i += 2)
    {
      dest.setCurrElem(
         (source[i] * m_DualScalingMask[0]) -
         (source[i+1] * m_DualScalingMask[1]) );
      
      dest.advanceOneElem();
    }
  }
  
  
  // Add the contribution of the coarse wavelet coefficients to the
  // fine signal. When evenFineSize is false, the last coarse coefficient
  // contributes to one fine element only.
  public void waveletCoarseToFine(float[] source, wvMatrixIterator dest, 
                                  int sizeCoarse, boolean evenFineSize)
  {
    dest.startIterationAtZero();
    
    int iterationSize = sizeCoarse;
    
    if (!evenFineSize)
      iterationSize = sizeCoarse - 1;
    
    for (int i = 0; i < iterationSize; i++)
    {
      dest.addToCurrElem(source[i] * m_ScalingMask[0]);
      
      dest.advanceOneElem();
      
      // The second element of each pair takes the coefficient with a minus sign.
      dest.addToCurrElem(-1 * source[i] * m_ScalingMask[1]);
      
      dest.advanceOneElem();
    }
    
    if (!evenFineSize)
    {
      dest.addToCurrElem(source[iterationSize] * m_ScalingMask[0]);
    }
  }
  
  
  // The Haar filter needs no neighbouring elements.
  public int elementsNeededToLeft(int direction, int type)
  {
    // Every case returns 0, since a Haar pair never reads samples outside itself.
    switch (type)
    {
    case s_Scaling:
      return 0;
    case s_Wavelet:
      return 0;
    default:
      return 0;
    }
  }
  
  
  public int elementsNeededToRight(int direction, int type)
  {
    switch (type)
    {
    case s_Scaling:
      return 0;
    case s_Wavelet:
      return 0;
    default:
      return 0;
    }
  }
  
  
  protected void finalize()
    throws Throwable
  {
    super.finalize();
  }
}

package renlerio;

import java.io.IOException;

import renlerio.matrix.wvIndicatorMatrix;
import renlerio.matrix.wvIndicatorMatrixIterator;
import renlerio.matrix.wvIndicators;
import renlerio.matrix.wvMatrix;
import renlerio.matrix.wvMatrixIterator;

// ####################################################### 
//
// Filename: wvBitstream.java
//
// This is a class that codes the quantized (whole number)
// wavelet coefficients of one wavelet direction, all its
// levels, to and from a compressed stream.
// The stream holds the number of levels written, then for
// each level, coarsest first, its map of non-zero
// coefficients, then the sign and magnitude of each
// non-zero coefficient. The finest levels that hold no
// non-zero coefficient are not written at all.
//
// ####################################################### 

public class wvBitstream
{
  // Coefficients to be written.
  private wvWaveletCoefficients m_WavCoeffs;
  // Non-zero map of each level of m_WavCoeffs that is written.
  private wvIndicators m_Indicators;
  // Stream the coefficients are read from.
  private wvDecompressor m_Decomp;
  
  
  // Prepare the given coefficients for writing.
  public wvBitstream(wvWaveletCoefficients wavCoeffs)
  {
    m_WavCoeffs = wavCoeffs;
    m_Indicators = new wvIndicators(wavCoeffs);
    
    // The finest levels, those after the last one that has a
    // non-zero coefficient, are not needed.
    while (m_Indicators.numLevels() > 0 &&
           wavCoeffs.getAtLevel(m_Indicators.numLevels()-1).nnz() == 0)
      m_Indicators.removeHighestLevel();
  }
  
  
  // Prepare for reading coefficients from a compressed stream.
  public wvBitstream(wvDecompressor decomp)
  {
    m_Decomp = decomp;
  }
  
  
  // Write out to a compressed stream.
  public void write(wvCompressor comp)
    throws IOException
  {
    comp.encodeValRLE(m_Indicators.numLevels());
    
    for (int level = 0; level < m_Indicators.numLevels(); level++)
    {
      wvIndicatorMatrix indicators = m_Indicators.getAtLevel(level);
      wvIndicatorMatrixIterator indIter = new wvIndicatorMatrixIterator(indicators);
      int dim = indicators.numDimensions() - 1;
      int[] idx = new int[indicators.numDimensions()];
      
      // The whole map comes first, so that the coder adapts to it alone.
      do
      {
        indIter.iterateAlongDimension(idx, dim);
        
        while (!indIter.isAtEnd())
        {
          comp.encodeBit(indIter.getCurrElem());
          indIter.advanceOneElem();
        }
      }
      while (indIter.updateIndexIncreaseInnermostFastest(idx));
      
      // Then the non-zero values, in the same order.
      wvMatrixIterator iter = new wvMatrixIterator(m_WavCoeffs.getAtLevel(level));
      idx = new int[indicators.numDimensions()];
      
      do
      {
        iter.iterateAlongDimension(idx, dim);
        
        while (!iter.isAtEnd())
        {
          if (iter.getCurrElem() != 0.0f)
            writeValue(iter.getCurrElem(), comp);
          iter.advanceOneElem();
        }
      }
      while (iter.updateIndexIncreaseInnermostFastest(idx));
    }
  }
  
  
  // Read the coefficients into wavCoeffs, which has already
  // been sized to the shapes that were written.
  public void getWavCoeffs(wvWaveletCoefficients wavCoeffs)
    throws IOException
  {
    long numLevels = m_Decomp.decodeValRLE();
    if (numLevels > wavCoeffs.numLevels())
      throw new IOException("Invalid number of levels in compressed stream: " + numLevels);
    
    for (int level = 0; level < wavCoeffs.numLevels(); level++)
    {
      wvMatrix matrix = wavCoeffs.getAtLevel(level);
      
      // The levels that were not written hold only zeros.
      if (level >= numLevels)
      {
        matrix.setToZero();
        continue;
      }
      
      int[] size = new int[matrix.numDimensions()];
      matrix.size(size);
      wvIndicatorMatrix indicators = new wvIndicatorMatrix(size);
      wvIndicatorMatrixIterator indIter = new wvIndicatorMatrixIterator(indicators);
      int dim = size.length - 1;
      int[] idx = new int[size.length];
      
      do
      {
        indIter.iterateAlongDimension(idx, dim);
        
        while (!indIter.isAtEnd())
        {
          indIter.setCurrElem(m_Decomp.decodeBit());
          indIter.advanceOneElem();
        }
      }
      while (indIter.updateIndexIncreaseInnermostFastest(idx));
      
      wvMatrixIterator iter = new wvMatrixIterator(matrix);
      idx = new int[size.length];
      
      do
      {
        indIter.iterateAlongDimension(idx, dim);
        iter.iterateAlongDimension(idx, dim);
        
        while (!iter.isAtEnd())
        {
          iter.setCurrElem(indIter.getCurrElem() ? readValue(m_Decomp) : 0.0f);
          indIter.advanceOneElem();
          iter.advanceOneElem();
        }
      }
      while (iter.updateIndexIncreaseInnermostFastest(idx));
    }
  }
  
  
  // Write a whole number as its sign, then the position of its
  // highest bit, then the bits below that one.
  private static void writeValue(float value, wvCompressor comp)
    throws IOException
  {
    comp.encodeBit(value < 0);
    
    long magnitude = (long)Math.abs(value);
    int highestBit = 63 - Long.numberOfLeadingZeros(magnitude);
    comp.encodeValRLE(highestBit);
    
    for (int bit = highestBit - 1; bit >= 0; bit--)
      comp.encodeBit(wvMath.TheIthBitOf(bit, magnitude) != 0);
  }
  
  
  // Read a whole number written by writeValue().
  private static float readValue(wvDecompressor decomp)
    throws IOException
  {
    boolean negative = decomp.decodeBit();
    
    long magnitude = 1;
    for (long bit = decomp.decodeValRLE(); bit > 0; bit--)
      magnitude = (magnitude << 1) | (decomp.decodeBit() ? 1 : 0);
    
    return negative ? -(float)magnitude : (float)magnitude;
  }
}

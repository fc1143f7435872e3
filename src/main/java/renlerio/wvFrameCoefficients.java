package renlerio;

import java.io.IOException;

import renlerio.matrix.wvMatrix;
import renlerio.matrix.wvMatrixIterator;

// ####################################################### 
//
// Filename: wvFrameCoefficients.java
//
// This is a class that holds a wvMatrix containing the 
// scaling function coefficients, and many wvMatrixs 
// containing the wavelet coefficients for a wavelet 
// frame, at different levels of scale and directions. 
// The coefficients can be quantized, written to and read
// from compressed streams, and used to reconstruct the
// original data.
//
// ####################################################### 

public class wvFrameCoefficients
{
  // Multiple direction wavelet coefficients.
  private wvWaveletCoefficients [] m_WavCoeffs; 
  // Scaling function coefficients,
  private wvMatrix m_ScalingCoeffs;
  // Dimensions of original data.
  private int [] m_Dimensions;
  // Number of channels; only carried over by the copy constructor.
  private int m_NumChannels;
  // Number of wavelet directions in the frame.
  private int m_numWavelets;
  // Number of scales own by the frame.
  private int m_NumLevels;
  
  
  // Empty coefficients; sized later by setSize() or read().
  public wvFrameCoefficients()
  {
  }
  
  
  // Copy constructor.
  public wvFrameCoefficients(wvFrameCoefficients frameCoefficients)
  {
    // Each array and coefficient object is rebuilt through a copy constructor rather than shared.
    // Fields that are null in the source stay null here.
    if (frameCoefficients.m_WavCoeffs != null)
    {
      m_WavCoeffs = 
        new wvWaveletCoefficients[frameCoefficients.m_WavCoeffs.length];
      
      for (int i = 0; i < frameCoefficients.m_WavCoeffs.length; i++)
        m_WavCoeffs[i] = 
          new wvWaveletCoefficients(frameCoefficients.m_WavCoeffs[i]);
    }
    
    if (frameCoefficients.m_ScalingCoeffs != null)
    {
      m_ScalingCoeffs = new wvMatrix(frameCoefficients.m_ScalingCoeffs);
    }
    
    if (frameCoefficients.m_Dimensions != null)
    {
      m_Dimensions = new int[frameCoefficients.m_Dimensions.length];
      for (int i = 0; i < frameCoefficients.m_Dimensions.length; i++)
        m_Dimensions[i] = frameCoefficients.m_Dimensions[i];
    }
    
    // Plain copy of the counts. m_NumChannels is set nowhere else.
    m_NumChannels = frameCoefficients.m_NumChannels;
    m_numWavelets = frameCoefficients.m_numWavelets;
    m_NumLevels   = frameCoefficients.m_NumLevels;
  }
  
  
  // We automatically size ourselves, and decompose.
  public wvFrameCoefficients(wvFrame frame, wvMatrix signalMatrix)
  {
    // setSize must run first, because decompose writes into the matrices it allocates and assumes
    // they fit signalMatrix.
    setSize(frame, signalMatrix);
    
    decompose(frame, signalMatrix);
  }
  
  
  // Decompose a given matrix. We assume that we are already
  // sized to correspond with the given matrix.
  public void decompose(wvFrame frame, 
                        wvMatrix signalMatrix)
  {
    // Recursively decompose 
    wvMatrix[] coeffs = new wvMatrix[frame.numWavelets() + 1];
    
    coeffs[0]=null;
    
    // Start with processing matrix = signalmatrix.
    wvMatrix processMatrix = signalMatrix;
    
    for (int i = 0; i < m_numWavelets; i++)
    {
      coeffs[i+1] = m_WavCoeffs[i].getAtLevel(m_NumLevels-1);
    }
    
    // Levels run from m_NumLevels-1, the finest and sized one step from the signal in setSize,
    // down to 0, the coarsest. Each pass splits the low band left by the previous one.
    for (int scalesLeft = m_NumLevels-1; scalesLeft >= 0; scalesLeft--)
    {
      for (int i = 0; i < m_numWavelets; i++)
      {
        coeffs[i+1] = m_WavCoeffs[i].getAtLevel(scalesLeft);
      }
      
      // The coarsest level writes its low band into m_ScalingCoeffs.
      if (scalesLeft == 0)
        coeffs[0] = m_ScalingCoeffs;
      
      // Decompose processMatrix, put results into coeffs.
      frame.oneLevelDecompose(processMatrix,coeffs);
      
      // Continue decomposing the low band of this level.
      processMatrix = coeffs[0];
      
      // Only the level-0 pass gets a preset low-band target, m_ScalingCoeffs. At every other level
      // coeffs[0] goes in as null and the low band is read back from it after the call.
      coeffs[0] = null;
      
      wvThread.yield();  // Let other threads run for a bit.
    }
  }
  
  
  
  // Dimensions of the original data.
  public int[] getSize()
  {
    // Returns the internal array itself, so changing it changes this object's recorded size.
    return m_Dimensions;
  }
  
  
  // Size the coefficient matrixes to fit the given
  // matrix decomposed by the given frame.
  public void setSize(wvFrame frame,
                      wvMatrix signalMatrix)
  {
    int [] dimensions = new int[signalMatrix.numDimensions()];
    
    for (int i = 0; i < dimensions.length; i++)
    {
      dimensions[i] = signalMatrix.size(i);
    }
    
    // Set size of this otherwise empty block 
    // of UNQUANTIZED wavelet coefficients,
    // based on the given frame and signal size.
    setSize(frame, dimensions); 
    
    dimensions = null;
  }
  
  
  // Use this version of setSize() if we don't have
  // access to the original wvMatrix.
  public void setSize(wvFrame frame,
                      int[] dimensions)
  {
    // A different shape invalidates both the recorded dimensions and every coefficient matrix.
    if (!dimensionsAreCorrect(frame,dimensions))
    {
      m_Dimensions = null;
      
      if (m_WavCoeffs != null)
      {
        for (int i = 0; i < m_WavCoeffs.length; i++)
          m_WavCoeffs[i] = null;
        m_WavCoeffs = null;
      }
    }
    
    // Same dimensions and matching matrices means they are kept, current values included.
    if (coeffsAreCorrect(frame,dimensions) && (m_Dimensions != null))
      // Our current size is equivalent to
      // the dimensions that were passed.
      return;
    
    // The existing coefficient matrixes do not fit, so drop them.
    if (m_WavCoeffs != null)
    {
      for (int i = 0; i < m_WavCoeffs.length; i++)
        m_WavCoeffs[i] = null;
      m_WavCoeffs = null;
    }
    
    // m_Dimensions is null here only on first sizing or after a shape change, so this records the
    // new shape.
    if (m_Dimensions == null)
    {
      m_Dimensions = new int[dimensions.length];
      
      for (int i = 0; i < dimensions.length; i++)
        m_Dimensions[i] = dimensions[i];
    }
    
    m_numWavelets = frame.numWavelets(m_Dimensions.length);
    
    m_WavCoeffs = new wvWaveletCoefficients[m_numWavelets];
    
    m_NumLevels = frame.numLevels(dimensions);
    
    for (int i = 0; i < m_numWavelets; i++)
    {
      m_WavCoeffs[i] = new wvWaveletCoefficients(m_NumLevels);
    }
    
    // Work on a copy so the loop's overwriting never touches the caller's array.
    int [] oldDimensions = new int [dimensions.length];
    int [] newDimensions = new int [dimensions.length];
    
    for (int i = 0; i < dimensions.length; i++)
    {
      oldDimensions[i] = dimensions[i];
    }
    
    // This walk must match the one in coeffsAreCorrect, or the early return above would accept
    // matrices of the wrong size. If each step halved, {64,64} would give levels 2, 1 and 0 sides
    // of 32, 16 and 8.
    for (int level = m_NumLevels - 1; level >= 0; level--)
    {
      frame.sizeOfOneLevelDecompose(oldDimensions,newDimensions);
      
      for (int i = 0; i < m_numWavelets; i++)
      {
        m_WavCoeffs[i].setAtLevel(level,new wvMatrix(newDimensions));
      }
      
      for (int j = 0; j < newDimensions.length; j++)
        oldDimensions[j] = newDimensions[j];
    }
    
    // The scaling matrix takes the coarsest size, left in newDimensions by the last pass. With
    // zero levels it stays all zeros.
    m_ScalingCoeffs = new wvMatrix(newDimensions);
    
    oldDimensions = null;
    newDimensions = null;
    
    wvThread.yield();  // Let other threads run for a bit.
  }
  
  
  // Reconstruct the data from wavelet and scaling coefficients.
  // We pass a matrix into which the reconstructed data is stored
  // at the finest level, and return the resulting matrix.
  public wvMatrix reconstruct(wvFrame frame, wvMatrix returnMatrix)
  {
    wvMatrix[] coeffs = new wvMatrix[m_numWavelets + 1];
    
    coeffs[0] = m_ScalingCoeffs;
    
    // Coarse to fine, level 0 first, each result becoming the low band for the next level.
    for (int level = 0; level < m_NumLevels; level++)
    {
      for (int wave = 0; wave < m_numWavelets; wave++)
        coeffs[wave+1] = 
          m_WavCoeffs[wave].getAtLevel(level);
      
      // Intermediate levels get a null target, and only the finest level writes into returnMatrix.
      // Callers should use the returned matrix; with zero levels it is returnMatrix unchanged.
      if (level < m_NumLevels-1)
        coeffs[0] = frame.oneLevelReconstruct(coeffs,level, null);
      else
        returnMatrix = frame.oneLevelReconstruct(coeffs,level, returnMatrix);
      
      wvThread.yield();  // Let other threads run for a bit.
    }
    
    for (int i = 0; i < m_numWavelets; i++)
      coeffs[i] = null;
    
    coeffs = null;
    
    return returnMatrix;
  }
  
  
  // Write out to a compressed file, using whatever compression we have.
  public void write(wvCompressor comp)
    throws IOException
  {
    // Stream layout is the dimension count, each dimension, the scaling floats, one bitstream per
    // wavelet direction, then a flush. read() consumes exactly this order. The direction count is
    // not stored, so the reader must size with the same frame.
    comp.encodeValRLE(m_Dimensions.length);
    for (int i = 0; i < m_Dimensions.length; i++)
    {
      comp.encodeValRLE(m_Dimensions[i]);
    }
    
    writeMatrix(m_ScalingCoeffs,comp);
    
    for (int scale = 0; scale < m_WavCoeffs.length; scale++)
    {
      wvBitstream bitstr = new wvBitstream(m_WavCoeffs[scale]);
      bitstr.write(comp);
      bitstr = null;
      wvThread.yield();  // Let other threads run for a bit.
    }
    
    comp.flushEncoder();
  }
  
  
  // Read in from compressed file, in the layout used by
  // write(wvCompressor comp).
  // Size the data for reading in while we're about to do it.
  public void read(wvFrame frame, wvDecompressor decomp)
    throws IOException
  {
    int [] dims = new int[decodeNonNegativeInt(decomp)];
    for (int i=0; i < dims.length; i++)
    {
      dims[i] = decodeNonNegativeInt(decomp);
    }
    
    // Sizing must come before the reads, since readMatrix fills a matrix that already exists.
    setSize(frame, dims);
    
    readMatrix(m_ScalingCoeffs,decomp);
    
    for (int scale = 0; scale < m_WavCoeffs.length; scale++)
    {
      wvBitstream bitstr = new wvBitstream(decomp);
      bitstr.getWavCoeffs(m_WavCoeffs[scale]);
      
      bitstr = null;
      wvThread.yield();  // Let other threads run for a bit.
    }
    
    decomp.flushDecoder();
  }
  
  
  // Decode a count or size, which must fit a non-negative int.
  private static int decodeNonNegativeInt(wvDecompressor decomp)
    throws IOException
  {
    double value = decomp.decodeValRLE();
    // The negated test also rejects NaN, which fails every comparison. Fractions truncate, so 3.7
    // decodes as 3.
    if (!(value >= 0) || value > Integer.MAX_VALUE)
      throw new IOException("Invalid size in compressed stream: " + value);
    return (int)value;
  }
  
  
  // Quantize wavelet coefficients using Quantizer stepSize.
  // The scaling function coefficients are left untouched.
  public void quantize(float stepSize)
  {
    for (int i = 0; i < m_numWavelets; i++)
    {
      for (int scale = 0; scale < m_NumLevels; scale++)
      {
       // Divides by stepSize, then rounds. With stepSize 0.5 a coefficient of 1.3 becomes 2.6
       // before rounding. A stepSize of 0 gives an infinite float factor.
       m_WavCoeffs[i].getAtLevel(scale).multiplyByThenRound(1/stepSize);
      }
    }
  }
  
  // Number of non-zero coefficients, wavelet and scaling.
  public int nnz()
  {
    int result = 0;
    
    for (int i = 0; i < m_numWavelets; i++)
    {
      for (int scale = 0; scale < m_NumLevels; scale++)
      {
        result+=(m_WavCoeffs[i].getAtLevel(scale).nnz());
      }
    }
    
    // m_ScalingCoeffs is dereferenced without a check, so the object must be sized first.
    result += m_ScalingCoeffs.nnz();
    
    return result;
  }
  
  
  // Undo quantization, now that quantized, rounded float values
  // are no longer floats, but integer values.
  public void unquantize(float stepSize)
  {
    for (int i = 0; i < m_numWavelets; i++)
    {
      for (int scale = 0; scale < m_NumLevels; scale++)
      {
        // Multiplies back by the same stepSize. With 0.5 a stored 3 becomes 1.5, so the rounding
        // loss remains.
        m_WavCoeffs[i].getAtLevel(scale).multiplyBy(stepSize);
      }
    }
  }
  
  
  // Quantize with a step size that changes from level to level,
  // scaled by a power of two depending on the level, the number
  // of dimensions and the Lp parameter.
  public void quantizeLp(float firstLevelStepSize, float subsequentLevelStepSizesLikeLp)
  { 
    for (int scale = 0; scale < m_NumLevels; scale++)
    {
      float stepSize = firstLevelStepSize;
      
      // Step per level is first * 2^(d*(scale+1)*(1/p - 0.5)), with d the number of dimensions and
      // p the second argument; p <= 0 uses exponent -0.5*d*(scale+1). For d = 2 at scale 0, p = 2
      // keeps the step unchanged, p = 1 doubles it and p <= 0 halves it. The double from Math.pow
      // is narrowed back to float by *=.
      if (subsequentLevelStepSizesLikeLp <= 0)
        stepSize *= Math.pow(2,(-0.5 * m_Dimensions.length * (scale + 1) ) );
      else
        stepSize *= Math.pow(2,( m_Dimensions.length * (scale + 1) * ((1.0f / subsequentLevelStepSizesLikeLp) - 0.5f) ) );
      
      for (int wave = 0; wave < m_numWavelets; wave++)
      {
        m_WavCoeffs[wave].getAtLevel(scale).multiplyByThenRound(1/stepSize);
      }
    }
  }
  
  
  // Undo quantizeLp(), using the same step size per level.
  public void unquantizeLp(float firstLevelStepSize, float subsequentLevelStepSizesLikeLp)
  { 
    for (int scale = 0; scale < m_NumLevels; scale++)
    {
      float stepSize = firstLevelStepSize;
      
      // Must compute exactly the step quantizeLp used for each level, or values come back wrongly
      // scaled.
      if (subsequentLevelStepSizesLikeLp <= 0)
        stepSize *= Math.pow(2,(-0.5 * m_Dimensions.length * (scale + 1) ) );
      else
        stepSize *= Math.pow(2,( m_Dimensions.length * (scale + 1) * ((1.0f / subsequentLevelStepSizesLikeLp) - 0.5f) ) );
      
      for (int i = 0; i < m_numWavelets; i++)
      {
        m_WavCoeffs[i].getAtLevel(scale).multiplyBy(stepSize);
      }
    }
  }
  
  
  
  // Get ASCII representation of matrix.
  public String toString()
  {
    String whole = new String();
    
    // An unsized object prints as an empty string.
    if (m_WavCoeffs == null)
      return whole;
    
    if (m_ScalingCoeffs != null)
      whole += "Scaling function " + m_ScalingCoeffs + "\n";
    
    whole += "Number of wavelets = " + m_WavCoeffs.length + "\n";
    
    for (int i = 0; i < m_WavCoeffs.length; i++)
      whole += "Wavelet " + (i+1) + ":\n" +
  m_WavCoeffs[i] + "\n";
    
    return whole;
  }  
  
  
  protected void finalize()
    throws Throwable
  {
    if (m_WavCoeffs != null)
    {
      for (int i = 0; i < m_numWavelets; i++)
        m_WavCoeffs[i] = null;
      m_WavCoeffs = null;
    }
    
    m_ScalingCoeffs = null;
    m_Dimensions    = null;
    
    super.finalize();
  }
  
  
  private boolean dimensionsAreCorrect(wvFrame frame, int[] dimensions)
  {
    if (m_Dimensions == null)
      return false;
    
    else if (m_Dimensions.length != dimensions.length)
      return false;
    
    else 
    {
      for (int i = 0; i < dimensions.length; i++)
        if (m_Dimensions[i] != dimensions[i])
          return false;
    }
    
    return true;
  }
  
  
  private boolean coeffsAreCorrect(wvFrame frame, int[] dimensions)
  {
    // Existing matrices are accepted only when their count, level count and every per-level size
    // equal what setSize would build.
    if (m_WavCoeffs == null)
      return false;
    
    else if (m_WavCoeffs.length != frame.numWavelets())
      return false;
    
    else if (m_NumLevels != frame.numLevels(dimensions))
      return false;
    
    else
    {
      int [] oldDimensions = new int [dimensions.length];
      int [] newDimensions = new int [dimensions.length];
      
      for (int i = 0; i < dimensions.length; i++)
      {
        oldDimensions[i] = dimensions[i];
      }
      
      for (int level = m_NumLevels - 1; level >= 0; level--)
      {
        frame.sizeOfOneLevelDecompose(oldDimensions,newDimensions);
        
        for (int i = 0; i < m_WavCoeffs.length; i++)
        {
          // Coefficient at level
          wvMatrix coef = m_WavCoeffs[i].getAtLevel(level);
          
          for (int j = 0; j < newDimensions.length; j++)
            if (coef.size(j) != newDimensions[j])
            {
              oldDimensions = null;
              newDimensions = null;
              
              return false;
            }
        }
        
        for (int j = 0; j < newDimensions.length; j++)
          oldDimensions[j] = newDimensions[j];
      }
    }
    
    return true;
  }
  
  
  // Write our matrix of floats to a compressed file.
  private void writeMatrix(wvMatrix matrix, wvCompressor comp)
    throws IOException
  {
    // Writes dimension-0 lines one after another, with the other indices advancing innermost
    // fastest. readMatrix must walk in this same order.
    wvMatrixIterator iterator = new wvMatrixIterator(matrix);
    
    int[] idx = new int[matrix.numDimensions()];
    
    do
    {
      iterator.iterateAlongDimension(idx,0);
      
      while (!iterator.isAtEnd())
      {
        comp.writeFloat(iterator.getCurrElem());
        
        iterator.advanceOneElem();
      }
    }
    while (iterator.updateIndexIncreaseInnermostFastest(idx));
    
    iterator = null;
    idx = null;
  }
  
  
  // Read our matrix of floats from a compressed file.
  // The wvMatrix has already been sized.
  private void readMatrix(wvMatrix matrix, wvDecompressor decomp)
    throws IOException
  {
    wvMatrixIterator iterator = new wvMatrixIterator(matrix);
    
    int[] idx = new int[matrix.numDimensions()];
    
    do
    {
      iterator.iterateAlongDimension(idx,0);
      
      while (!iterator.isAtEnd())
      {
        // Same traversal as writeMatrix, so each float lands where it was written from.
        iterator.setCurrElem(decomp.readFloat());
        
        iterator.advanceOneElem();
      }
    }
    while (iterator.updateIndexIncreaseInnermostFastest(idx));
    
    iterator = null;
    idx = null;
  }
}

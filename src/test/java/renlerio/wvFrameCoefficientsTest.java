/*
 * Checks the forward and inverse wavelet transform of two- and three-dimensional matrices of odd
 * size. The matrix is filled with seeded random values, and the frame and filter are prepared for
 * that size. The coefficients must reconstruct the input closely, must survive a fine
 * quantization, and a coarse quantization must zero most of them.
 */
package renlerio;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

import renlerio.matrix.wvMatrix;
import renlerio.matrix.wvMatrixIterator;

// Wavelet transform of an n-dimensional matrix.
public class wvFrameCoefficientsTest
{
  // Walks a matrix of the given size, setting random values or comparing with them.
  private static void walk(wvMatrix matrix, boolean set, float tolerance)
  {
    // The fixed seed makes the setting walk and the comparing walk draw the same values in the
    // same order.
    Random random = new Random(11);
    wvMatrixIterator iter = new wvMatrixIterator(matrix);
    int[] idx = new int[matrix.numDimensions()];
    do
    {
      // Walks along dimension 0, while updateIndexIncreaseInnermostFastest steps the other indices
      // until the whole matrix is covered.
      iter.iterateAlongDimension(idx, 0);
      for (; !iter.isAtEnd(); iter.advanceOneElem())
      {
        float value = random.nextInt(256);
        if (set)
          iter.setCurrElem(value);
        else
          assertEquals(value, iter.getCurrElem(), tolerance);
      }
    }
    while (iter.updateIndexIncreaseInnermostFastest(idx));
  }

  private static void assertReconstructs(int[] size)
  {
    wvMatrix signal = new wvMatrix(size);
    walk(signal, true, 0);
    wvTensorProductFrame frame = new wvTensorProductFrame(size.length);
    frame.prepareForProcessing(size);
    wvSymmetricEvenExtension even = new wvSymmetricEvenExtension();
    wvTensorProductFilter filter = new wvTensorProductFilter(size.length, frame.numLevels(signal),
      new wvBiOrtho6_10Filter(), even, even, even, new wvSymmetricOddExtension());
    if (size.length > 2)
      filter.setAtDim(2, new wvHaarFilter(), even, even, even, new wvSymmetricOddExtension());
    frame.setFilter(filter);

    wvFrameCoefficients coeffs = new wvFrameCoefficients(frame, signal);
    // An exact reconstruction must match within 1e-3.
    walk(coeffs.reconstruct(frame, new wvMatrix(size)), false, 1e-3f);

    // A fine step loses little, and a coarse one zeroes most coefficients.
    int nnz = coeffs.nnz();
    wvFrameCoefficients quantized = new wvFrameCoefficients(coeffs);
    // With a step of 0.001, quantizing then unquantizing keeps the error within 0.05, even when
    // reconstructing into null.
    quantized.quantize(0.001f);
    quantized.unquantize(0.001f);
    walk(quantized.reconstruct(frame, null), false, 0.05f);
    coeffs.quantize(1000);
    // A step of 1000 must leave fewer than half of the non-zero coefficients.
    assertTrue(coeffs.nnz() < nnz / 2);
  }

  @Test
  public void oddSizedMatricesComeBack()
  {
    assertReconstructs(new int[] {13, 7});
    assertReconstructs(new int[] {9, 5, 3});
  }
}

package renlerio;

import renlerio.matrix.wvMatrix;

/**
 * <p>Title: wvFrame </p>
 *
 * <p>Description:
 * This interface provides the framework for connecting the
 * different wavelet frames.
 * </p>
 */

public interface wvFrame {

  public int numWavelets();

  public int numWavelets(int level);

  /**
   * Transforms the contents of <code>inImg</code> into a series of separate
   * wavelet images contained in <code>outWvts</code>. This function assumes the
   * outWvts are pre allocated.
   *
   * @param inImg The input image
   * @param outWvts The wavelet images
   *
   */
  public wvMatrix[] oneLevelDecompose(wvMatrix inImg, wvMatrix[] outWvts);

  public wvMatrix oneLevelReconstruct(wvMatrix[] inWvts, int level, wvMatrix
                                      outImg);

  public void prepareForProcessing(int[] dims);

  public void finishedProcessing();

  /**
   * Two overloads give the number of levels, one from a matrix and one from its dimension sizes.
   */
  public int numLevels(wvMatrix img);

  public int numLevels(int[] imgSize);

  public int[] sizeOfOneLevelDecompose(int[] in, int[] out);
}

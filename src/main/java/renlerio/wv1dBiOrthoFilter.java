package renlerio;

import renlerio.matrix.wvMatrixIterator;

/**
 * This interface allows 1 dimensional filters (or wavelet
 * bases) to be used.<p>
 *
 */

public interface wv1dBiOrthoFilter {
    /**
     * s_Scaling and s_Wavelet share the values 0 and 1 with the direction constants below, so an
     * int alone does not tell which pair it came from.
     */
    public static final int s_Scaling = 0;
    public static final int s_Wavelet = 1;
    /**
     * The direction pair reuses 0 and 1 as well, so the two pairs cannot be told apart by value.
     */
    public static final int s_CoarseToFine = 0;
    public static final int s_FineToCoarse = 1;

    /**
     * Downsampling.  Use elementsNeededFor... methods to determine
     * how many samples are actually needed to produce the 
     * result that the iterator should reflect (the internal
     * details of this is precisely the reason we have the
     * method).  
     *
     * Needed elements will start at the curr pos
     */
    public void scalingFineToCoarse(float []data,
                                    wvMatrixIterator iterator,
                                    int index);
                                    
    /**
     * Upsampling. Needed elements will start at the curr pos
     */
    public void scalingCoarseToFine(float []data,
                                    wvMatrixIterator iterator,
                                    int index, boolean evenFineSize);
    /**
     * Downsampling.  Use elementsNeededFor... methods to determine
     * how many samples are actually needed to produce the 
     * result that the iterator should reflect (the internal
     * details of this is precisely the reason we have the
     * method).  
     *
     * Needed elements will start at the curr pos
     */
    public void waveletFineToCoarse(float []data,
                                    wvMatrixIterator iterator,
                                    int index);
    /**
     * Upsampling. Needed elements will start at the curr pos
     */
    public void waveletCoarseToFine(float []data,
                                    wvMatrixIterator iterator,
                                    int index, boolean evenFineSize);
    
    /**
     * How many elements to the left of the current position 
     * does the filter need when it runs in <code>direction</code>
     * (s_FineToCoarse or s_CoarseToFine) with the filter
     * <code>type</code> (s_Scaling or s_Wavelet)
     */
    public int elementsNeededToLeft(int direction, int type);
    /**
     * How many elements to the right of the current position 
     * does the filter need when it runs in <code>direction</code>
     * (s_FineToCoarse or s_CoarseToFine) with the filter
     * <code>type</code> (s_Scaling or s_Wavelet)
     */
    public int elementsNeededToRight(int direction, int type);

}

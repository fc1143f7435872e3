package renlerio;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.Vector;

import renlerio.matrix.wvMatrix;
import renlerio.matrix.wvMatrixIterator;

/**
 * <p>Title: wvFindThreshold </p>
 * <p>Description: This class aids in determining
 * what threshold will achieve a particular
 * compression ratio for a particular image.  It
 * does this by generating the wavelet coefficients
 * and then iteratively thresholding and generating
 * the compressed stream until a given compression
 * ratio is achieved.
 *
 *
 * This class also supports multiple time points or foci planes.  Each plane
 * is set with setImage, and all of them are decomposed together the first
 * time the wavelet coefficients are needed.
 *
 * Once the coefficients have been generated, the matrix holding the image
 * is released.
 */

public class wvFindThreshold {
  /* Holds the upper and lower bounds of the threshold. */
  private wvThresholdBounds m_bounds;

  /* True if calculating bounds is done in a separate thread
  which has finished calculating bounds, false otherwise. */
  private boolean m_calculationsFinished = false;

  /* True if an error ocurred during bounds calculation, in
  the thread that was calculating bounds.  False otherwise. */
  private boolean m_errorOccurred = false;

  /* Current iteration number for refining threshold estimate. */
  private int m_itr;

  /* Maximum iterations for estimating the threshold estimate. */
  private int m_maxIters;

  /* Thread in which we calculate the bounds. */
  private Thread m_thread;

  /* Messages waiting to be displayed. */
  private Vector m_messageVector;
  /**
   * Set once the column header for nonzero counts has been queued.
   */
  private boolean m_hasPrintedNNZHeader = false;

  /* Set to false if the calculations of the bounds were
  interrupted. */
  private boolean m_boundsCalculationsAllowed = true;

  /* The matrix that is being processed. */
  private wvMatrix m_mat;

  /* The frame used to process m_mat. */
  private wvTensorProductFrame m_frame;

  /* The wvFrameCoefficients object which holds all
  the coefficients from the frame decomposition. */
  private wvFrameCoefficients m_coeffs;

  /* True if we can print information in the messageVector
   * False otherwise. */
  private boolean m_printingAllowed = true;
  private String m_filename;
  private int m_numFocalplanesInBlock;
  private int m_numTimepointsInBlock;
  private int m_width;
  private int m_height;
  private int m_bitsPerPixel;
  /**
   * Assumed stream cost of one nonzero coefficient, used to turn a target ratio into a target
   * count and to print estimated ratios.
   */
  private double m_estimatedBitsPerNonzeroCoefficient = 6f;
  private double m_p;

  /* the mask for the current graylevel */
  private long m_mask;
  public static final double START_THRESHOLD = 20f;

  /**
   * Constructs a new wvFindThreshold object.
   * @param filename String: name of the file to write to when
   * we generate the compressed stream.
   * @param numFocalplanesInBlock int: number of focal planes in this
   * current block.
   * @param numTimepointsInBlock int: number of time points in this
   * current block.
   * @param width int: width of the block.
   * @param height int: height of the block.
   * @param p double: p norm to use for compressing.
   * @param grayLevel short: 0 for 8bit, 1 for 16bit or 2 for 24bit gray.
   */

  public wvFindThreshold(String filename, int numFocalplanesInBlock,
      int numTimepointsInBlock, int width, int height, double p,
      short grayLevel) {
    /* Check all preconditions. */
    if(filename == null)
      throw new IllegalArgumentException("file name must be non-null");
    if(filename.length() == 0)
      throw new IllegalArgumentException("file name must be a non-empty string");
    if(numFocalplanesInBlock <= 0)
      throw new IllegalArgumentException("numFocalplanesInBlock must be > 0");
    if(numTimepointsInBlock <= 0)
      throw new IllegalArgumentException("numTimepointsInBlock must be > 0");
    if(width <= 0)
      throw new IllegalArgumentException("width must be > 0");
    if(height <= 0)
      throw new IllegalArgumentException("height must be > 0");

    /* All preconditions have been satisfied. */
    m_messageVector = new Vector();
    m_filename = filename;
    m_numFocalplanesInBlock = numFocalplanesInBlock;
    m_numTimepointsInBlock = numTimepointsInBlock;
    m_width = width;
    m_height = height;
    m_p = p;
    // Cap on compressed-stream evaluations, checked by maxItersExceeded().
    m_maxIters = 20;
    m_itr = 0;
    // grayLevel sets the pixel mask and the bit depth used in every ratio; e.g. 1 gives mask 65535
    // and 16 bits. Any other value throws.
    switch(grayLevel){
    case wvGraylevels.GRAY8BIT:
      m_mask = 255;
      m_bitsPerPixel = 8;
      break;
    case wvGraylevels.GRAY16BIT:
      m_mask = 65535;
      m_bitsPerPixel = 16;
      break;
    case wvGraylevels.GRAY24BIT:
      m_mask = 16777215;
      m_bitsPerPixel = 24;
      break;
    default:
      throw new IllegalArgumentException("Gray level must be set to "
          + "one of 8bit, 16bit or 24bit.");
    }
    // Must run after the dimension fields are set, since it sizes the matrix from them.
    allocate();
  } /* end of wvFindThreshold() */


  /**
    @param threshold double: the threshold used to quantize the coefficients.
    * @returns double: the resulting compression ratio.
   */
 /*
  * The first call generates the wavelet coefficients from m_mat and
  * then releases m_mat.
  */
  private double getValue(double threshold) throws
      Exception {
    /* Check preconditions. */
    if(threshold <= 0.0)
      throw new IllegalArgumentException("threshold must be > 0");

    DataOutputStream dout;
    double cr; /* the compression ratio */

    synchronized(this){
      // Every compressed-stream evaluation counts toward m_maxIters; getNNZ calls do not.
      m_itr++;
    }

    /* create quantized coefficients and write to file */
    dout = new DataOutputStream(new FileOutputStream(m_filename));

    /* Generate the coefficients if it hasn't already been done. */
    if (m_mat != null){
      // Decomposition happens lazily on the first evaluation and m_mat is then dropped, so every
      // setImage call must come before the first getValue or getNNZ; a later call would hit the
      // null matrix.
      m_coeffs.decompose(m_frame, m_mat);
        m_mat = null;
    }

    /* create a copy so that multiple calls work */
    wvFrameCoefficients coeffs = new wvFrameCoefficients
        (m_coeffs);
    // Both quantizers run on the copy, so m_coeffs keeps the unquantized values for the next
    // threshold.
    if (m_p == 2)
      coeffs.quantize((float)threshold);
    else
      coeffs.quantizeLp((float)threshold, (float)m_p);
    // Each evaluation truncates and rewrites m_filename, so the file ends up holding the stream
    // for the last threshold tried, which need not be the best point.
    coeffs.write(new wvQEncoder(dout));

    /* calculate compression ratio */
    cr = (double) m_numFocalplanesInBlock*m_numTimepointsInBlock*
        m_width * m_height * m_bitsPerPixel
        / (dout.size() * 8f);

    dout.close();
    dout = null;

    return cr;
  } /* end of getValue() */


  /**
   * @returns true if an error occurred in calculating the bounds.
   */
  public synchronized boolean errorOccurred(){
    return m_errorOccurred;
  }

  /**
    @returns true if the number of iterations spent looking for a
     * threshold to achieve the target compression ratio, exceeds
     * the maximum.  False, otherwise.
   */
  public synchronized boolean maxItersExceeded(){
    // True once m_itr reaches m_maxIters (20), counting every getValue call of the current search.
    if (m_itr < m_maxIters){
      return false;
    }
    else {
      return true;
    }
  } /* end of maxItersExceeded() */


  /**
    @param startThreshold double: starting threshold for the bounds.
     * @param targetValue double: the target value to achieve.
   */
  public synchronized void findBoundsThreaded(final double
      startThreshold, final double targetValue){
    /* Init status variables since we're starting over. */
    m_errorOccurred = false;
    // Resets status so a new run does not report the previous run's result; getBestPoint returns
    // (-1,-1) until findBounds creates new bounds.
    m_calculationsFinished = false;
    m_bounds = null;
    m_boundsCalculationsAllowed = true;

    // Any exception in findBounds, including the InterruptedException raised after abort() and the
    // exception for an unreached target, ends with m_errorOccurred true; doneCalculating() turns
    // true on both paths.
    Runnable boundsRealizer = new Runnable() {
      public void run(){
        try{
          findBounds(startThreshold, targetValue);
          synchronized(wvFindThreshold.this){
            m_calculationsFinished = true;
          }
        }
        catch (Exception e){
          synchronized(wvFindThreshold.this){
            m_errorOccurred = true;
            m_calculationsFinished = true;
          }
        }
      }
    } /* end of Runnable */;
    m_thread = new Thread(boundsRealizer);
    m_thread.setPriority(Thread.NORM_PRIORITY);
    m_thread.start();
  } /* end of findBoundsThreaded() */


  /**
   * Aborts the calculation of the bounds.
   */
  public synchronized void abort(){
    m_boundsCalculationsAllowed = false;
  }


  /**
   * This method attempts to achieve the value specified by targetValue to within
   * a certain epsilon.  The epsilon is currently set to being within
   * 2% of targetValue.
   * In this method, targetValue is the target compression ratio.
   *
    @param startThreshold double: must be > 0.
    @param targetValue double: the target compression ratio.
   */
  public void findBounds(double startThreshold, double targetValue)
      throws Exception {
    synchronized(this){
      m_boundsCalculationsAllowed = true;
      m_itr = 0;
    }

    /* Check preconditions. */
    if(startThreshold <= 0)
      throw new IllegalArgumentException("startThreshold must be > 0");
    if(targetValue <= 0)
      throw new IllegalArgumentException("targetValue must be > 0");

    String errorStr = new String("Couldn't reach the target value "
        + "within the given number of iterations");

    // Example: a target ratio of 10 gives epsilon 0.2.
    double epsilon = 0.02 * targetValue;
    double threshold, value;

    synchronized(this){
      m_bounds = new wvThresholdBounds(targetValue, epsilon, 1e-6, m_p);
    }

    /* Check if we have been aborted. */
    synchronized(this){
      // Abort is checked between every expensive step and surfaces as InterruptedException.
      if (m_boundsCalculationsAllowed == false)
        throw new InterruptedException();
    }
    // The start threshold comes from a search on nonzero counts, which writes no stream and does
    // not count toward m_maxIters.
    threshold = getStartThreshold(targetValue);
    /* Check if we have been aborted. */
    synchronized(this){
      if (m_boundsCalculationsAllowed == false)
        throw new InterruptedException();
    }
    value = getValue(threshold);
    synchronized(this){
      m_bounds.update(threshold, value);
    }

    boolean targetAchieved = false;
    double estThreshold = 0f;
    synchronized(this){
      if (m_boundsCalculationsAllowed == false)
        throw new InterruptedException();
      estThreshold = m_bounds.getEstimate();
      targetAchieved = (m_bounds.hasReachedTargetValue() || maxItersExceeded());
    }
    // Ends when the bounds report the target reached or m_maxIters evaluations have been made,
    // counting the one before the loop.
    while (targetAchieved == false){
      threshold = estThreshold;
      value = getValue(threshold);

      // The point is recorded before the abort check, so an aborted run still keeps its last
      // evaluation for getBestPoint().
      synchronized(this){
        /* Record the new point in the bounds. */
        m_bounds.update(threshold, value);

        /* Check if we have been aborted. */
        if (m_boundsCalculationsAllowed == false){
          throw new InterruptedException();
        }

        estThreshold = m_bounds.getEstimate();
        targetAchieved = m_bounds.hasReachedTargetValue() || maxItersExceeded();
      }
      wvThread.yield();
    }

    if (m_printingAllowed){
      synchronized(this){
        addMessage("number of evaluations = " + m_itr);
        wvThresholdAndValue bestPt  = m_bounds.getBest();
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(3);
        nf.setMaximumFractionDigits(3);
        nf.setGroupingUsed(false);

        addMessage("Best threshold\t" + nf.format(bestPt.m_threshold)
            + "\tbest value\t" + nf.format(bestPt.m_value)) ;
      }
    }
    // Reached when the loop stopped on the iteration cap; the best point found is still kept in
    // m_bounds.
    synchronized(this){
      if (m_bounds.hasReachedTargetValue()){
        return;
      }
      else {
        throw new Exception(errorStr);
      }
    }
  } /* end of findBounds() */

  /**
   * Returns true if the process of calculating the bounds has finished,
   * false otherwise.
   */
  public synchronized boolean doneCalculating(){
    return m_calculationsFinished;
  } /* end of doneCalculating() */


  /**
   * @returns a point with threshold and value -1 if no bounds exist.
   * Otherwise, the best point found so far is returned.
   */
  public synchronized wvThresholdAndValue getBestPoint(){
    /* Special case, we didn't finish calculating bounds because we were aborted. */
    if (m_bounds == null){
      // Bounds are null before any search and right after findBoundsThreaded resets them.
      wvThresholdAndValue bestPt = new wvThresholdAndValue();
      bestPt.set(-1, -1);
      return bestPt;
    }

    return m_bounds.getBest();
  }

  /* end of getBestPoint() */

 /**
  * @param image The image that will be set in the wvMatrix used in the
  * wvFindThreshold object.
  * @param focalPlaneIndex int: the index of the focal plane that the
  * image should be saved at.  Index 0 is the first focal plane.
  * @param timePointIndex int: the index of the time point.  Index 0 is
  * the first time point.
  *
  * It is assumed that the first two dimensions in the matrix are the frame
  * dimensions.  If multiple time points and foci planes are present, then
  * the foci planes should be in the third dimension and the time points
  * should be in the fourth dimension.
  *
  * The image does not need to be preprocessed.
  */
  public void setImage(int[][] image, int focalPlaneIndex,
                int timePointIndex){
    /* Check preconditions. */
    if(image == null)
      throw new IllegalArgumentException("image array must be non-null.");
    if(image.length != m_height)
      throw new IllegalArgumentException("image array is of illegal size.");
    // Every row must be exactly m_width long; a null row throws NullPointerException here.
    for(int index = 0; index < m_height; ++index){
      if(image[index].length != m_width)
        throw new IllegalArgumentException("image array is of illegal size.");
    }
    if(focalPlaneIndex < 0 || focalPlaneIndex >= m_numFocalplanesInBlock)
      throw new IllegalArgumentException("focal plane index must be no" +
          " smaller than 0 and no greater than " +
          String.valueOf(m_numFocalplanesInBlock - 1) +
              " but was " + focalPlaneIndex);
    if(timePointIndex < 0 || timePointIndex >= m_numTimepointsInBlock)
      throw new IllegalArgumentException("time point index must be no" +
          " smaller than 0 and no greater than " +
          String.valueOf(m_numTimepointsInBlock - 1) +
              " but was " + timePointIndex);

    /* Now copy the image into the wvMatrix -- for data efficiency, this will be
    done one row at a time. */
    wvMatrixIterator mit = new wvMatrixIterator(m_mat);
    // Index layout matches allocate(): row, column, then the focal plane at index 2 when there is
    // more than one, and the time point at the last index when there is more than one; with only
    // time points that last index is 2.
    int[] elem = new int[m_mat.numDimensions()];
    if(m_numFocalplanesInBlock > 1)
      elem[2] = focalPlaneIndex;
    if(m_numTimepointsInBlock > 1)
      elem[elem.length - 1] = timePointIndex;

    /* Now loop through the rows, copying data into the wvMatrix. */
    for(int row = 0; row < m_height; ++row){
      /* Tell the wvMatrixIterator which row to iterate along. */
      elem[0] = row;
      // Fixes every index except the column, so the inner loop walks one row.
      mit.iterateAlongDimension(elem, 1);

      /* Copy a row of data. */
      for(int col = 0; col < m_width; ++col){
        // The mask keeps only the low bits of the gray level: with 8-bit data, 511 & 255 = 255 and
        // -1 & 255 = 255.
        mit.setCurrElem(image[row][col] & m_mask);
        mit.advanceOneElem();
      }
    }
    mit = null;
    elem = null;
  } /* end of setImage() */


  /* Returns the message that should be displayed in the messageArea.
   @returns null if there is no message waiting to be displayed.  Otherwise,
   returns the String message.
   */
  public synchronized String getMessage(){
    String retStr = null;
    // Messages come out in the order they were added; null when the queue is empty.
    if(m_messageVector.size() > 0){
      retStr = (String)m_messageVector.elementAt(0);
      m_messageVector.removeElementAt(0);
    }
    return retStr;
  }


  /**
   * @param message String: message to be queued for display.  Each tab
   * is replaced by spaces up to the next multiple of 10 characters.
   */
  private synchronized void addMessage(String message){
    /* Format the message so that it prints nicely. */
    int tabIndex =  message.indexOf( "\t" );
    String strBeforeTab, strAfterTab;
    String oldMessage = message;
    try{
      while ( tabIndex >= 0 )
      {
        strBeforeTab  =  new String("" );
        if ( tabIndex  >  0 )
          strBeforeTab  =  message.substring( 0, tabIndex );
        strAfterTab  =  new String("" );
        if ( tabIndex  <  message.length() )
          strAfterTab  =  message.substring( tabIndex+1 );
        // Each tab pads to the next multiple of 10 and always adds at least one space:
        // "threshold\t" becomes 10 characters, while a tab after exactly 10 characters pads to 20.
        do
        {
          strBeforeTab  +=  " ";
        }  while ( ( strBeforeTab.length() % 10 )  !=  0 );
        message  =  strBeforeTab + strAfterTab;
        tabIndex  =  message.indexOf( "\t" );
      }
    }
    catch ( Exception e ){
      /* If an error occured, go back to original message. */
      message = oldMessage;
    }
    m_messageVector.addElement(message);
  } /* end of addMessage() */


 /**
   * @param threshold double: the threshold that the coefficients
   * will be thresholded to, after they have been decomposed.  If it
   * is not positive, no thresholding is done.
   * @returns int: the number of nonzero coefficients after
   * thresholding.
  */
  private int getNNZ(double threshold) {

    /* Generate the coefficients if it hasn't already been done. */
    if (m_mat != null){
      m_coeffs.decompose(m_frame, m_mat);
      m_mat = null;
    }

    /* create a copy so that multiple calls work */
    wvFrameCoefficients coeffs = new wvFrameCoefficients
      (m_coeffs);
    // A non-positive threshold counts the unquantized coefficients.
    if (threshold > 0){
      if (m_p == 2)
        coeffs.quantize((float)threshold);
      else
        coeffs.quantizeLp((float)threshold, (float)m_p);
    }
    int nnz = coeffs.nnz();

    synchronized(this){
      if (m_printingAllowed){
        // The header is queued once per object, before the first count line.
        if (!m_hasPrintedNNZHeader){
          m_hasPrintedNNZHeader = true;
          addMessage("threshold\t" + "num\t" + "ratio");
          addMessage("---------\t" + "---\t" + "-----");
        }
        // Estimated ratio for display only, using the assumed bits per coefficient; with nnz of 0
        // the double division gives Infinity rather than an exception.
        double ratio = (double) m_numFocalplanesInBlock*m_numTimepointsInBlock*m_width * m_height * m_bitsPerPixel /
                   (nnz * m_estimatedBitsPerNonzeroCoefficient);

        /* Print the threshold out in a nice format. */
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(3);
        nf.setMaximumFractionDigits(3);
        nf.setGroupingUsed(false);
        addMessage(nf.format((float)threshold) + "\t" +
                   Integer.toString(nnz) + "\t" + nf.format((float) ratio));
      }
    }

    return nnz;
  }


 /**
  * Searches for a threshold whose number of nonzero coefficients is
  * close to the number expected for the target compression ratio.
  * @param targetCR double: the target compression ratio.
  * @returns double: the threshold found.
  */
  private double getStartThreshold(double targetCR) throws
      Exception {
    /* Check preconditions. */
    if(targetCR <= 0)
      throw new IllegalArgumentException("targetRatio must be > 0");

    // Expected nonzero count for the target ratio: total pixel bits over the assumed bits per
    // coefficient times the ratio. Example: one 512x512 8-bit plane with target 10 gives 2,097,152
    // / 60 = 34,952.5 coefficients, and epsilon 3,495.
    double targetNNZ = (double) m_numFocalplanesInBlock*m_numTimepointsInBlock * m_width * m_height * m_bitsPerPixel /
                   (m_estimatedBitsPerNonzeroCoefficient * targetCR);
    double epsilon = 0.1 * targetNNZ;
    double val1, val2, nnz1, nnz2;
    wvThresholdBounds bounds = new wvThresholdBounds(targetNNZ
      , epsilon, 1e-6, m_p);

    /* Check if we have been aborted. */
    synchronized(this){
      if (m_boundsCalculationsAllowed == false)
        throw new InterruptedException();
    }
    // Both ends start at the same estimate; the loops below move them apart.
    val1 = bounds.getEstimate();
    val2 = val1;
    nnz1 = getNNZ(val1);
    nnz2 = nnz1;
    /* Lower val2 until it keeps at least the target number of coefficients. */
    while (nnz2 < targetNNZ){
      val2 /= 10.0f;

      /* Check if we have been aborted. */
      synchronized(this){
        if (m_boundsCalculationsAllowed == false){
          throw new InterruptedException();
        }
      }
      nnz2 = getNNZ(val2);
      wvThread.yield();

      if (Math.abs(nnz2 - targetNNZ) < epsilon) {
        return val2;
      }
    }
    /* Raise val1 until it keeps at most the target number of coefficients. */
    while (nnz1 > targetNNZ){
      val1 *= 10.0f;

      /* Check if we have been aborted. */
      synchronized(this){
        if (m_boundsCalculationsAllowed == false){
          throw new InterruptedException();
        }
      }
      nnz1 = getNNZ(val1);
      wvThread.yield();

      if (Math.abs(nnz1 - targetNNZ) < epsilon){
        return val1;
      }
    }
    // Bisection assumes the nonzero count falls as the threshold rises: val1 is the high end with
    // at most targetNNZ coefficients, val2 the low end with at least that many. It stops when
    // either end is within epsilon or the ends are within 1e-6.
    while (Math.abs(nnz1 - targetNNZ) > epsilon && Math.abs(nnz2
        - targetNNZ) > epsilon && Math.abs(val1 - val2) > 1.0e-6){
      double tempVal = (val1 + val2) / 2;

      /* Check if we have been aborted. */
      synchronized(this){
        if (m_boundsCalculationsAllowed == false){
          throw new InterruptedException();
        }
      }

      double tempNNZ = getNNZ(tempVal);
      // Too few coefficients means the threshold is too high, so tempVal becomes the new high end;
      // otherwise it becomes the new low end.
      if (tempNNZ < targetNNZ) {
        val1 = tempVal;
        nnz1 = tempNNZ;
      }
      else {
        val2 = tempVal;
        nnz2 = tempNNZ;
      }
      wvThread.yield();
    }
    // Returns whichever end is closer to targetNNZ; ties go to val2.
    if (Math.abs(nnz1 - targetNNZ) < Math.abs(nnz2 - targetNNZ)) {
      return val1;
    }
    else
      return val2;
  } /* end of getStartThreshold() */

  /**
   * @param image The Image to be set that will be set in the
   * wvFindThreshold object.  Each pixel is masked to the current
   * gray level.
   * @param focalPlaneIndex int: the index of the focal plane
   * that the image should be saved at.  Index 0 is the first
   * focal plane.
    @param timePointIndex int: the index of the time point.  Index 0 is
    * the first time point.
    *
    * It is assumed that the first two dimensions in the matrix are the frame
    * dimensions.  If multiple time points and foci planes are present, then
    * the foci planes should be in the third dimension and the time points
    * should be in the fourth dimension.
   */
 public void setImage(Image image, int focalPlaneIndex,
       int timePointIndex){
   int[] pixels;

   /* Check the preconditions. */
   if(image == null)
     throw new IllegalArgumentException("image must be non-null.");
   if(image.getHeight(null) != m_height)
     throw new IllegalArgumentException("image is of illegal size.");
   if(image.getWidth(null) != m_width)
     throw new IllegalArgumentException("image is of illegal size.");
   if(focalPlaneIndex < 0 || focalPlaneIndex >= m_numFocalplanesInBlock)
     throw new IllegalArgumentException("focal plane index must be no" +
         " smaller than 0 and no greater than " +
         String.valueOf(m_numFocalplanesInBlock - 1) +
             " but was " + focalPlaneIndex);
   if(timePointIndex < 0 || timePointIndex >= m_numTimepointsInBlock)
     throw new IllegalArgumentException("time point index must be no" +
         " smaller than 0 and no greater than " +
         String.valueOf(m_numTimepointsInBlock - 1) +
             " but was " + timePointIndex);

   /* Grab the pixels from the Image.  If this is interrupted, keep the
   interrupt and throw. */
   pixels = new int[m_width * m_height];
   PixelGrabber pg = new PixelGrabber(image, 0, 0, m_width, m_height,
       pixels, 0, m_width);
   try{
     pg.grabPixels();
   }
   catch(Exception e){
     Thread.currentThread().interrupt();
     throw new IllegalStateException("Interrupted while grabbing pixels", e);
   }

   /* Now copy the image into the wvMatrix -- for data efficiency, this will be
   done one row at a time. */
   wvMatrixIterator mit = new wvMatrixIterator(m_mat);
   int[] elem = new int[m_mat.numDimensions()];
   if(m_numFocalplanesInBlock > 1)
     elem[2] = focalPlaneIndex;
   if(m_numTimepointsInBlock > 1)
     elem[elem.length - 1] = timePointIndex;

   /* Now loop through the rows, copying data into the wvMatrix. */
   int pixelIndex = 0;
   for(int row = 0; row < m_height; ++row){
     /* Tell the wvMatrixIterator which row to iterate along. */
     elem[0] = row;
     mit.iterateAlongDimension(elem, 1);

     /* Copy a row of data. */
     for(int col = 0; col < m_width; ++col){
       // PixelGrabber fills packed ARGB ints here, so the mask keeps blue for 8-bit, green and
       // blue for 16-bit, and all three colour channels for 24-bit, always dropping alpha.
       mit.setCurrElem(pixels[pixelIndex++] & m_mask);
       mit.advanceOneElem();
     }
   }

   mit = null;
   elem = null;

 } /* end of setImage() */

  /**
   * Initializes the m_mat object, the m_frame object and the m_coeffs object to be
   * the right size.
   */
  private void allocate(){
    int[] outputDims = null;
    // Dimension order is height, width, then focal planes, then time points; a count of one is
    // left out, so a single plane and time point gives a 2-D matrix.
    if(m_numTimepointsInBlock > 1 && m_numFocalplanesInBlock > 1){
      outputDims = new int[4];
      outputDims[2] = m_numFocalplanesInBlock;
      outputDims[3] = m_numTimepointsInBlock;
    }
    else if(m_numTimepointsInBlock > 1){
      outputDims = new int[3];
      outputDims[2] = m_numTimepointsInBlock;
    }
    else if(m_numFocalplanesInBlock > 1){
      outputDims = new int[3];
      outputDims[2] = m_numFocalplanesInBlock;
    }
    else{
      outputDims = new int[2];
    }
    outputDims[0] = m_height;
    outputDims[1] = m_width;
    m_mat = new wvMatrix(outputDims);

    m_frame = new wvTensorProductFrame(m_mat.numDimensions());
    int numDims = m_mat.numDimensions();

    wvBiOrtho6_10Filter biOrtho6_10 = new wvBiOrtho6_10Filter();
    wvSymmetricEvenExtension symE = new wvSymmetricEvenExtension();
    wvSymmetricOddExtension symO = new wvSymmetricOddExtension();

    m_frame.prepareForProcessing(outputDims);
    wvTensorProductFilter filter = new wvTensorProductFilter(numDims,
        m_frame.numLevels(m_mat), biOrtho6_10, symE, symE, symE, symO);

    // The spatial dimensions use the biorthogonal filter; any focal-plane or time dimension is
    // switched to Haar.
    if (numDims > 2){
      /* set filter for 3rd dim to be haar */
      filter.setAtDim(2, new wvHaarFilter(), symE, symE, symE, symO);
    }
    if (numDims > 3){
      /* set filter for 4th dim to be haar */
      filter.setAtDim(3, new wvHaarFilter(), symE, symE, symE, symO);
    }

    m_frame.setFilter(filter);
    filter = null;
    biOrtho6_10 = null;
    symE = null;
    symO = null;
    m_coeffs = new wvFrameCoefficients();
    // m_coeffs is sized from the frame and matrix here, before any decomposition fills it.
    m_coeffs.setSize(m_frame, m_mat);
  } /* end of allocate() */
} /* end of wvFindThreshold class */

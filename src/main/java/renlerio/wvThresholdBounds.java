package renlerio;

/**
 * <b>System:</b> Threshold <br>
 * <b>Subsystem:</b> Threshold <br>
 * <b>File:</b> wvThresholdBounds.java <br>
 * <b>Description:</b> Returns threshold given a target value
 *
 * Based on previously tried data points, thresholdBounds
 * fits a weighted linear function to the data provided in order
 * to predict a threshold for a given value. <br>
 */
class wvThresholdBounds
{
  /** vector containing all the values and thresholds ever tried */
  /** used to fetch the best threshold*/
  private wvThresholdAndValueVector m_history;

  /** vector containing all the values and thresholds ever tried sorted by threshold with insertion method */
  /** used as a backup scheme to fit results*/
  private wvThresholdAndValueVector m_sortedHistory;

  /** represents the value the user wants to reach at save time */
  private double            m_targetValue;

  /** a target value falling within m_targetValue +/- m_tolValue is acceptable */
  private double            m_tolValue;

  /** threshold ranging within m_target value +/- m_tolThreshold is acceptable */
  private double            m_tolThreshold;

  /** first threshold estimate, seeded from the scale of the wavelet transform */
  private double           m_startThreshold;

  /**
   * Step factor used when no line can be fitted. With one point, the threshold is raised 1.5× if
   * its value is below the target and lowered by 1.5× otherwise.
   */
  private final double            m_multiplier = 1.5;

  /**
  * The constructor allows a first threshold seed to be generated given
  * the starting scaling level for the wavelet transform
  * @param target
  * @param tolerance
  * @param tolThreshold
  * @param scale a negative value selects the default seed
  */
  public wvThresholdBounds( double target, double tolerance, double tolThreshold, double scale)
  {
    m_history = new wvThresholdAndValueVector();
    m_sortedHistory = new wvThresholdAndValueVector();
    m_targetValue = target;
    m_tolValue = tolerance;
    m_tolThreshold = tolThreshold;

    // Build a line in log-log space through two reference points
    // relating scale to threshold, and evaluate it at the given scale
    wvThresholdAndValue pt1 = new wvThresholdAndValue();
    wvThresholdAndValue pt2 = new wvThresholdAndValue();

    // A negative scale falls back to a fixed seed of 10.
    if (scale < 0.0)
    {
      m_startThreshold = 10.0;
    }
    else
    if (scale <= 2.0)
    {
      // if scale <= 2, interpolate between scales 1.0 and 2.0
      pt1.set(Math.log(2.0), Math.log(20.0));
      pt2.set(Math.log(1.0), Math.log(0.001));
      double slope = ((pt2.m_value - pt1.m_value)/(pt2.m_threshold - pt1.m_threshold));
      double yint = pt2.m_value - slope*pt2.m_threshold;
      m_startThreshold = Math.exp(slope*Math.log(scale) + yint);
    }
    else
    {
      // otherwise, interpolate between scales 2.0 and 4.0
      pt1.set(Math.log(2.0), Math.log(20.0));
      pt2.set(Math.log(4.0), Math.log(3000.0));
      double slope = ((pt2.m_value - pt1.m_value)/(pt2.m_threshold - pt1.m_threshold));
      double yint = pt2.m_value - slope*pt2.m_threshold;
      m_startThreshold = Math.exp(slope*Math.log(scale) + yint);
    }
  }


  /**
  * toString used for debugging purposes
  * @return String formated description
  */
  public String toString()
  {
    String retval = new String();
    for (int i = 0; i < m_history.size(); i++)
    {
      retval += "threshold\t" + (m_history.getAt(i)).m_threshold + "\tvalue\t" + (m_history.getAt(i)).m_value + "\n";
    }
    return retval;
  }

  /**
    * Returns the estimated threshold based on current given values
    * @return nextEstimate
    */
  public double getEstimate()
  {
    wvThresholdAndValue [] valArray;
    int i;
    // Zero points use the seed, one point steps by the multiplier, and two or more use the
    // weighted fit.
    switch (m_history.size())
    {
      case 0:
        return m_startThreshold;
      case 1:
        if ((m_history.getAt(0)).m_value < m_targetValue)
        {
          return (m_history.getAt(0)).m_threshold * m_multiplier;
        }
        else
        {
          return (m_history.getAt(0)).m_threshold / m_multiplier;
        }

      default:
        // for all values including 2, use the new interpolation scheme
        valArray = new wvThresholdAndValue[m_history.size()];
        // but in reverse order, this way choice conflicts will be resolved in favor of the younger data point.
        for (i = 0; i < valArray.length; i++)
        {
          valArray[i] = m_history.getAt(m_history.size() - 1 -i);
        }
        return weightedInterpolation(valArray, m_targetValue);
    }
  }


  /**
    * In case the other methods fail to yield a positive threshold value, we use this
    * function to interpolate the best match in order not to waste too many iterations in vain.
    * @return some threshold based on the v/threshold nature of the best two found matches.
    */
  double backupScheme()
  {
    // find the point whose value is closest to the target
    int bestIndex = 0;
    // Needs at least two points so that a neighbour exists. It is reached only from
    // weightedInterpolation, which getEstimate calls with two or more points. On ties the lower
    // threshold wins because the comparison is strict.
    double bestXDist = Math.abs(m_targetValue - (m_sortedHistory.getAt(0)).m_value);
    double newXDist;
    int i;

    for (i = 1; i < m_sortedHistory.size(); i++)
    {
      newXDist = Math.abs(m_targetValue - (m_sortedHistory.getAt(i)).m_value);
      if ( newXDist < bestXDist)
      {
        bestXDist = newXDist;
        bestIndex = i;
      }
    }

    // once we have the closest point, take the neighbour to its left or right
    // whose value is closer to that point's value
    int nLeft = -1;

    // first, get a left and right neighbour if available
    if ((bestIndex > 0) && (bestIndex < m_sortedHistory.size() - 1))
    {
      if (
        Math.abs((m_sortedHistory.getAt(bestIndex-1)).m_value - (m_sortedHistory.getAt(bestIndex)).m_value) <
        Math.abs((m_sortedHistory.getAt(bestIndex + 1)).m_value - (m_sortedHistory.getAt(bestIndex)).m_value))
      {
        nLeft = bestIndex - 1;
      }
      else
      {
        nLeft = bestIndex + 1;
      }
    }
    else
    if (bestIndex > 0)
    {
      nLeft = bestIndex - 1;
    }
    else
    {
      nLeft = bestIndex + 1;
    }

    return linearInterpolation(m_sortedHistory.getAt(bestIndex), m_sortedHistory.getAt(nLeft), m_targetValue);
  }


  /**
    * Interpolates linearly between two points to estimate the threshold
    * that gives the target value. If the line gives no positive threshold,
    * or is flat, the threshold is stepped by the multiplier instead.
    * */
  double linearInterpolation(wvThresholdAndValue a, wvThresholdAndValue b, double targetValue)
  {
    double retval = -1;

    double slope = (b.m_value - a.m_value)/(b.m_threshold - a.m_threshold);

    // A point already within 1e-6 of the target is returned as is.
    if (Math.abs(a.m_value - targetValue) < 1e-6)
      return a.m_threshold;
    if (Math.abs(b.m_value - targetValue) < 1e-6)
      return b.m_threshold;
    // Solves the line through a and b for the target. A non-positive result falls back to a
    // multiplier step from the point nearer the target. A flat line moves below both thresholds,
    // above both, or to their midpoint, depending on where the target lies.
    if (Math.abs(slope) > 1e-6)
    {
      //    t = (value - y + mx)/m
      retval = (targetValue - (b.m_value - slope * b.m_threshold))/slope;
      // never return negative or 0
      if (retval <= 0)
      {
        // step from whichever of a or b is closest to the target value
        wvThresholdAndValue ref = new wvThresholdAndValue();
        if (Math.abs(a.m_value - m_targetValue) < Math.abs(b.m_value - m_targetValue))
          ref.set(a.m_threshold, a.m_value);
        else
          ref.set(b.m_threshold, b.m_value);

        if (m_targetValue < ref.m_value)
          retval = ref.m_threshold/m_multiplier;
        else
          retval = ref.m_threshold*m_multiplier;
      }

    }
    else // slope is 0, just advance towards target value
    {
      // one of these will move down
      if (targetValue < b.m_value && targetValue < a.m_value) // both are above
        retval = Math.min(a.m_threshold, b.m_threshold) / m_multiplier;
      else
      if (b.m_value < targetValue && a.m_value < targetValue) // both are below
        retval = Math.max(a.m_threshold, b.m_threshold) * m_multiplier;
      else
        retval = (a.m_threshold + b.m_threshold) * 0.5;
    }
      return retval;
  }

  /**
    * Reports whether the best threshold tried so far produced a value
    * within m_tolValue of the target value.
    *
    * @return true if best point yet has reached that region
    *
    * */
  public boolean hasReachedTargetValue()
  {
    // With no history, getBestIndex returns -1 and getAt fails, so call this only after update.
    if (Math.abs((m_history.getAt(getBestIndex())).m_value - m_targetValue) < m_tolValue) {
      return true;
    }
    return false;
  }

  /**
    * Add a new point to the collection of ever-visited thresholdAndValues and
    * sort according to threshold
    * @param threshold
    * @param value
    */
  public void update(double threshold, double value)
  {
    wvThresholdAndValue newPoint = new wvThresholdAndValue();
    newPoint.set(threshold, value);
    int i;
    // add on the end, to be used with other
    // private routines
    for (i = 0; i < m_sortedHistory.size(); i++)
    {
      if ((m_sortedHistory.getAt(i)).m_threshold > threshold)
      {
        break;
      }
    }
    // The same object goes into both vectors.
    m_sortedHistory.insertAt(newPoint, i);
    m_history.insertAt(newPoint, m_history.size());
  }

  /**
    * returns the best of the series of tries based on
        criteria that get us to the fixed point required
    */
  wvThresholdAndValue getBest()
  {
    // An empty history gives a (-1, -1) sentinel rather than null.
    if (m_history.size() <= 0)
    {
      wvThresholdAndValue none = new wvThresholdAndValue();
      none.set(-1, -1);
      return none;
    }
    return m_history.getAt(getBestIndex());
  }

  /**
    * returns the best of the series of tries based on
        criteria that get us to the fixed point required
    */
  int getBestIndex()
  {
    if (m_history.size() <= 0)
      return -1;
    double dist = Math.abs((m_history.getAt(0)).m_value - m_targetValue);
    int bestIndex = 0;

    for (int i = 0; i < m_history.size(); i++)
    {
      // keep getting the next smallest value on the chart
      double newDist = Math.abs((m_history.getAt(i)).m_value - m_targetValue);
      // Strict comparison, so among equally close points the earliest tried wins.
      if ( newDist < dist )
      {
        bestIndex = i;
        dist = newDist;
      }
    }
    return bestIndex;
  }

  /**
    * Weighted linear fit for two or more data points,
    * will minimize number of iterations to produce target values.
    *
    * @param valArray
    * @param target
    *
    */
  double weightedInterpolation(wvThresholdAndValue [] valArray, double target)
  {
    double [] weightsArray = new double[valArray.length];
    double tmpval, sumweightval = 0;
    // first make an inverse function to compute the weights
    // on the function with the provided points
    int i;
    for (i = 0; i < valArray.length; i++)
    {
      // Each weight is 1/d^2.5 of the distance to the target, normalized to sum 1 below. Distances
      // 1 and 2 give 0.85 and 0.15, so near points steer the fit.
      tmpval = Math.abs(target - valArray[i].m_value);
      // inverse distance weight with power 2.5
      weightsArray[i] = 1.0 / (tmpval * tmpval * Math.sqrt(tmpval));
      sumweightval += weightsArray[i];
    }
    // normalize the weights
    for (i = 0; i < weightsArray.length; i++)
    {
      weightsArray[i] /= sumweightval;
    }

    // compute the <x^2>, <x>, <xy>, and <y>, where x is threshold
    // and y is value
    double xsquared = 0;
    double xbar = 0;
    double xybar = 0;
    double ybar = 0;
    double temp;
    for (i = 0; i < weightsArray.length; i++)
    {
      // first calculate <x^2> and <x>
      temp = valArray[i].m_threshold;
      xsquared += (weightsArray[i] * temp * temp);
      xbar += (weightsArray[i] * temp);
    }
    for (i = 0; i < weightsArray.length; i++)
    {
      // calculate <xy> and <y>
      tmpval = valArray[i].m_value;
      temp = valArray[i].m_threshold;
      xybar += (weightsArray[i] * temp * tmpval);
      ybar += (weightsArray[i] * tmpval);
    }

    // find the slope and intercept of the weighted linear interpolation model
    double slope = xybar - (xbar * ybar);
    // yint holds the weighted variance of the thresholds until it is replaced below.
    double yint = xsquared - (xbar * xbar);

    slope /= yint;
    yint = (((-xbar * xybar) + (xsquared * ybar)) / yint);

    // return the threshold for the target value, unless
    // the function is flat, in which case the one that best matches
    // the target value will be used in the back-up scheme
    if (Math.abs(slope) > 1e-6)
    {
      // The threshold at which the fitted line reaches the target.
      temp = (target - yint) / slope;
    }
    else
    {
      return backupScheme();
    }
    // Only a positive threshold is accepted; anything else goes to backupScheme.
    if (temp > 0)
    {
      return temp;
    }
    else
    {
      return backupScheme();
    }

  }

  /** Defines the basic structure of a Threshold Vector  */
  private class wvThresholdAndValueVector
  {
    /** actual data storage */
    private wvThresholdAndValue []  m_vec;
    private int m_blockSize;

    /** length of data vector */
    private int     m_usedLength;

    /**
    * @return element at that index
    */
    wvThresholdAndValue getAt(int i)
    {
      return m_vec[i];
    }

    /**
    * @return number of items stored in vector
    */
    int size()
    {
     return m_usedLength;
    }

    /**
    * inserts elm at index n, and shifts the rest of the elements appropriately
    */
    void insertAt(wvThresholdAndValue elm, int n)
    {
      // n equal to m_usedLength appends at the end.
      if (n < 0 || n > m_usedLength)
        throw new IllegalArgumentException("Index must be between 0 and " + m_usedLength + " both included.");

      // if used length >= vec.length, grow the storage by one block
      if (m_usedLength >= m_vec.length)
      {
        wvThresholdAndValue [] bigger = new wvThresholdAndValue[m_vec.length + m_blockSize];
        int i;
        for (i = 0; i < m_vec.length; i++)
        {
          bigger[i] = m_vec[i];
        }
        m_vec = null;
        m_vec = bigger;
      }
      // then, at the correct index, make room for this point
      int i;
      // Shifts from the end so that no element is overwritten before it moves.
      for (i = m_usedLength - 1; i >= n; i--)
      {
        m_vec[i + 1] = m_vec[i];
      }

      // then, insert the element and increase used length
      m_vec[n] = elm;
      m_usedLength++;
    }

    public wvThresholdAndValueVector()
    {
      m_blockSize = 10;
      m_vec = new wvThresholdAndValue[m_blockSize];
    }
  }
}

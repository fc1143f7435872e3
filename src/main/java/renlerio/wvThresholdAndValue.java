package renlerio;

/**
 * <b>System:</b> Threshold <br>
 * <b>Subsystem:</b> Threshold <br>
 * <b>File:</b> wvThresholdAndValue.java <br>
 * <b>Description:</b> Stores threshold and value pairs <br>
 *
 * This class is a private Data structure for threshold operations. <br>
 */

public class wvThresholdAndValue
{
  /** Contains the threshold */
  public double  m_threshold;

  /** Contains the corresponding value */
  public double  m_value;

  /**
    * Assigns threshold and value
    *
    * @param thresh
    * @param val
    */
  public void set(double thresh, double val)
  {
    // Overwrites both fields in place, so every holder of this object sees the new pair.
    m_threshold = thresh;
    m_value = val;
  }
}

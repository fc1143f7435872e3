/*
 * Keeps the parts shared by a Q-coder style binary arithmetic coder: a fixed table of probability
 * estimates and a nested class of integer bit constants. Each table entry carries an estimate
 * value and how far to move through the table after a less or more probable symbol. The first
 * entry's down-step and the last entry's up-step are zero, and no other step goes past either end,
 * so an index moved by these steps stays inside the table. The estimate class is an inner class,
 * so each coder instance builds its own copy of the table.
 */
package renlerio;

// ####################################################### 
//
// Filename: wvQCoder.java
//
// Base for a Q-coder style binary arithmetic coder: the
// probability estimate table and the coder constants.
//
// ####################################################### 


public class wvQCoder
{
  // Probability estimates: value, steps down after an LPS,
  // steps up after an MPS.
  protected final wvProbabilityEstimate [] m_probEstimateTable =
  {
    new wvProbabilityEstimate((short)2753, (byte)0, (byte)1),
    new wvProbabilityEstimate((short)2689, (byte)1, (byte)1),
    new wvProbabilityEstimate((short)2561, (byte)1, (byte)1),
    new wvProbabilityEstimate((short)2305, (byte)1, (byte)1),
    new wvProbabilityEstimate((short)1793, (byte)1, (byte)1),
    new wvProbabilityEstimate((short)1665, (byte)1, (byte)1),
    new wvProbabilityEstimate((short)1537, (byte)1, (byte)1),
    new wvProbabilityEstimate((short)1281, (byte)2, (byte)1),
    new wvProbabilityEstimate((short)1153, (byte)2, (byte)1),
    new wvProbabilityEstimate((short)1089, (byte)2, (byte)1),
    new wvProbabilityEstimate((short)897,  (byte)2, (byte)1),
    new wvProbabilityEstimate((short)769,  (byte)2, (byte)1),
    new wvProbabilityEstimate((short)705,  (byte)2, (byte)1),
    new wvProbabilityEstimate((short)641,  (byte)2, (byte)1),
    new wvProbabilityEstimate((short)577,  (byte)2, (byte)1),
    new wvProbabilityEstimate((short)385,  (byte)2, (byte)1),
    new wvProbabilityEstimate((short)289,  (byte)2, (byte)1),
    new wvProbabilityEstimate((short)225,  (byte)2, (byte)1),
    new wvProbabilityEstimate((short)161,  (byte)2, (byte)1),
    new wvProbabilityEstimate((short)113,  (byte)2, (byte)1),
    new wvProbabilityEstimate((short)89,   (byte)2, (byte)1),
    new wvProbabilityEstimate((short)83,   (byte)2, (byte)1),
    new wvProbabilityEstimate((short)39,   (byte)2, (byte)1),
    new wvProbabilityEstimate((short)23,   (byte)2, (byte)1),
    new wvProbabilityEstimate((short)19,   (byte)3, (byte)1),
    new wvProbabilityEstimate((short)11,   (byte)2, (byte)1),
    new wvProbabilityEstimate((short)7,    (byte)3, (byte)1),
    new wvProbabilityEstimate((short)5,    (byte)2, (byte)1),
    new wvProbabilityEstimate((short)3,    (byte)3, (byte)1),
    new wvProbabilityEstimate((short)1,    (byte)2, (byte)0)
  };
  
  
  ///////////////////////////////
  // Constant data type table. //
  ///////////////////////////////
  public class wvProbabilityEstimate
  {
    /**
     * Estimate value for this table position; it is stored as a short, so it is signed.
     */
    public short value;
    /**
     * Positions to move down the table after a less probable symbol; zero means staying put.
     */
    public byte decrAfterLPS;
    public byte incrAfterMPS;
    
    /**
     * Fields are public and not final, so any holder of the table can change an entry.
     */
    public wvProbabilityEstimate(short value, byte decrAfterLPS, byte incrAfterMPS)
    {
      this.value        = value;
      this.decrAfterLPS = decrAfterLPS;
      this.incrAfterMPS = incrAfterMPS;
    }
    }
  
  
  // Constants for all different arithmetic 
  // endoding and decoding procedures and members.
  public static class Constants
  {
    /**
     * Bit 16 alone, one above the low 16 bits.
     */
    public final static int CARRY = 0x010000;
    /**
     * Bit 24 alone, one above the 24-bit range covered by MASK_START_VALUE.
     */
    public final static int FLAG  = 0x1000000;
    /**
     * Bit 23 alone, the top bit of the 24-bit range.
     */
    public final static int PREBORROW = 0x800000;
    public final static int CODEPOINT_START = 0x180000;
    /**
     * Upper 16 bits; as an int literal this is negative.
     */
    public final static int FLAGBITSTOCLEAR = 0xffff0000;
    /**
     * The int sign bit, equal to Integer.MIN_VALUE.
     */
    public final static int PREBORROWBIT = 0x80000000;
    /**
     * Complement of PREBORROWBIT, so ANDing with it clears the sign bit.
     */
    public final static int CLEARPREBORROWBIT = 0x7fffffff;
    /**
     * Bits 16 to 23, the top byte of the 24-bit range.
     */
    public final static int PREBORROWFROM00 = 0x00ff0000;
    /**
     * Low 24 bits, equal to FLAG minus one.
     */
    public final static int MASK_START_VALUE = 0xffffff;
    
    
    public final static int CLEAR_UPPER_32 = 0xffffffff;
    
    /**
     * Low 8 bits, value 255.
     */
    public final static int LOWEST_8BITS = 0xff;
    
     /**
      * Package-private, unlike the public constants above, so only classes in renlerio see it.
      */
     static final int BITS_IN_BYTE = 8;
    // Smallest allowed coding interval.
    static final int INTERVAL_MIN = 0x1000;
    }   // End of constants
}

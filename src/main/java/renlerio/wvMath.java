package renlerio;

// ####################################################### 
//
// Filename: wvMath.java
//
// This is a class containing math functions useful 
// for wavelet processing. Bit ops, rounding, that sort of things.
//
// ####################################################### 

public class wvMath
{
  public final static int HalveRoundUp(int value)
  {
    // Ceiling of value/2 without overflow: 5 gives 3 and MAX_VALUE gives 2^30. The arithmetic
    // shift also rounds negatives up, so -3 gives -1.
    return ((value & 1) == 0) ? 
      (value >> 1) : 
      ((value >> 1) + 1);
  }
  
  
  // Masks value with the ith bit (1 << i). The result is non-zero
  // when that bit is set and zero otherwise, so the only safe
  // comparisons are "test == 0" and "test != 0".
  public final static int TheIthBitOf(int i, int value)
  {
    // Java masks int shift counts to 5 bits, so i = 32 tests bit 0.
    return value & (1 << i);
  }
  
  
  // Same as above, for long values.
  public final static long TheIthBitOf(int i, long value)
  {
    // Long shift counts are masked to 6 bits.
    return value & (1L << i);
  }
}

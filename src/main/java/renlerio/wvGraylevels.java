package renlerio;

// ####################################################### 
//
// Filename: wvGraylevels.java
//
// This is a final class containing the enumerated graylevel
// types and the number of bits each one uses. When adding
// types of data, these constants and methods should be
// expanded accordingly.
//
// ####################################################### 

public final class wvGraylevels
{
  public final static short GRAY8BIT  = 0;
  public final static short GRAY16BIT = 1;
  public final static short GRAY24BIT = 2;
  
  
  // We return number of bits used by our enumerated graylevel type
  // passed as Parameter 1's value.
  public final static short numberOfBits(short graylevel)
    throws Exception
  {
    // Any value other than these three constants throws IllegalArgumentException. The signature
    // declares Exception, so callers must still catch or declare it.
    if (graylevel == GRAY8BIT)
      return 8;
    
    else if (graylevel == GRAY16BIT)
      return 16;
    
    else if (graylevel == GRAY24BIT)
      return 24;
    
    throw new IllegalArgumentException("Received an illegal value of graylevel: " +
             String.valueOf(graylevel));
  }
}

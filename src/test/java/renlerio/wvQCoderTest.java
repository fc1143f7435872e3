/*
 * Checks the Q-coder in two ways. The first test encodes a seeded random mix of bits, bytes,
 * run-length values and floats, decodes them in the same order and compares each symbol. It also
 * checks that the decoder stops exactly where the coded data ends, by reading a marker byte
 * written after the flushed stream. The second test codes whole byte streams through the stream
 * constructors and requires the decoded bytes to equal the input exactly, including empty,
 * constant and random input.
 */
package renlerio;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

// The Q-coder, symbol by symbol and whole streams.
public class wvQCoderTest
{
  private static DataInputStream input(byte[] bytes)
  {
    return new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(bytes)));
  }

  @Test
  public void mixedSymbolsComeBackAndTheStreamGoesOnAfterTheMarker() throws Exception
  {
    Random random = new Random(7);
    int[] kinds = new int[4000];
    long[] values = new long[kinds.length];
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    wvQEncoder encoder = new wvQEncoder(new DataOutputStream(bytes));
    for (int i = 0; i < kinds.length; i++)
    {
      kinds[i] = random.nextInt(4);
      switch (kinds[i])
      {
        // Bits are 1 with a probability of 8 in 10, so the coder sees a skewed source.
        case 0: values[i] = random.nextInt(10) < 8 ? 1 : 0; encoder.encodeBit(values[i] == 1); break;
        case 1: values[i] = random.nextInt(256); encoder.encodeUnsignedByte((int)values[i]); break;
        case 2: values[i] = random.nextInt(40); encoder.encodeValRLE(values[i]); break;
        default:
          // The raw bit pattern is kept, so the check is exact, sign included.
          values[i] = Float.floatToIntBits(random.nextFloat() * 1000 - 500);
          encoder.writeFloat(Float.intBitsToFloat((int)values[i]));
      }
    }
    encoder.flushEncoder();
    // A marker byte follows the flushed coded data.
    bytes.write(42);

    DataInputStream in = input(bytes.toByteArray());
    wvQDecoder decoder = new wvQDecoder(in);
    for (int i = 0; i < kinds.length; i++)
    {
      switch (kinds[i])
      {
        case 0: assertEquals(values[i] == 1, decoder.decodeBit()); break;
        case 1: assertEquals(values[i], decoder.decodeUnsignedByte()); break;
        case 2: assertEquals(values[i], decoder.decodeValRLE()); break;
        default: assertEquals(values[i], Float.floatToIntBits(decoder.readFloat()));
      }
    }
    decoder.flushDecoder();
    // After flushDecoder, the next byte of the underlying stream must be the marker, so the
    // decoder must not have consumed it.
    assertEquals(42, in.read());
  }

  @Test(timeout = 20000)
  public void wholeStreamsComeBackExactly() throws Exception
  {
    byte[] random = new byte[5000];
    new Random(3).nextBytes(random);
    byte[] ones = new byte[3000];
    Arrays.fill(ones, (byte)0xFF);
    // The inputs are empty, one 0xFF byte, 3000 zero bytes, 3000 0xFF bytes and 5000 random bytes.
    byte[][] inputs = {{}, {(byte)0xFF}, new byte[3000], ones, random};

    for (byte[] data : inputs)
    {
      ByteArrayOutputStream coded = new ByteArrayOutputStream();
      // This constructor codes the whole input stream, and flushEncoder ends the coded output.
      new wvQEncoder(input(data), new DataOutputStream(coded)).flushEncoder();
      ByteArrayOutputStream decoded = new ByteArrayOutputStream();
      // This constructor decodes straight into the given output stream.
      new wvQDecoder(input(coded.toByteArray()), new DataOutputStream(decoded));
      assertArrayEquals(data, decoded.toByteArray());
    }
  }
}

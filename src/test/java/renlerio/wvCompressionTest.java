/*
 * Checks that blocks compressed with the four-dimensional block compressor come back from the
 * decompressor. compress builds synthetic planes for each block and time point and writes every
 * block in turn into one byte array. assertRoundTrip reads the header, then decodes the blocks in
 * the same order and compares each pixel with a tolerance. Further tests check that the stream
 * shrinks as the threshold grows, that 24-bit values come back as their high byte, and that a
 * wrong version, a zero threshold and an unknown gray-level code are refused.
 */
package renlerio;

import static org.junit.Assert.*;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

// Compress with wv4DBWCompressor, decompress with wv4DBWDecompressor.
public class wvCompressionTest
{
  // Pixel (x, y) of a plane and time point; flat makes a constant block.
  private static int pixel(int x, int y, int plane, int time, boolean flat)
  {
    if (flat)
      return 77;
    // Since 1 + 0.8 sin lies between 0.2 and 1.8, values run from 24 to 216, within 8 bits.
    return (int)(120 * (1 + 0.8 * Math.sin(0.3 * x + 0.2 * y + plane + 0.5 * time)));
  }

  // Each block is {width, height, planes, flat}; every block has timeSize time points.
  private static byte[] compress(float p, float threshold, int timeSize, int[][] blocks)
    throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // One compressor writes all the blocks into one output, so the blocks follow each other in the
    // byte array.
    wv4DBWCompressor comp = new wv4DBWCompressor(p, threshold, new DataOutputStream(bytes), 5,
                                                 "stack", timeSize * blocks.length, 1, 3,
                                                 blocks.length, timeSize, wvGraylevels.GRAY8BIT);
    for (int[] block : blocks)
    {
      // The size is set per block, so blocks in one stream may differ, as the third case of the
      // first test shows.
      comp.setBlockSize(block[0], block[1], block[2]);
      for (int time = 0; time < timeSize; time++)
        for (int plane = 0; plane < block[2]; plane++)
        {
          int[][] image = new int[block[1]][block[0]];
          for (int y = 0; y < block[1]; y++)
            for (int x = 0; x < block[0]; x++)
              image[y][x] = pixel(x, y, plane, time, block[3] != 0);
          comp.setImage(image, plane, time);
        }
      // Each block is transformed and written before the next block's size is set.
      comp.doWaveletTransform();
      comp.writeEncoded();
    }
    return bytes.toByteArray();
  }

  private static wv4DBWDecompressor decompressor(byte[] stream) throws Exception
  {
    return new wv4DBWDecompressor(new DataInputStream(new ByteArrayInputStream(stream)));
  }

  // Decompresses every block and checks each pixel within tolerance.
  private static void assertRoundTrip(byte[] stream, int timeSize, int[][] blocks, int tolerance)
    throws Exception
  {
    wv4DBWDecompressor decomp = decompressor(stream);
    // These header values are known as soon as the decompressor is built, before any block is
    // read.
    assertEquals(blocks.length, decomp.getNumberOfBlocks());
    assertEquals("stack", decomp.getBasefilename());
    for (int[] block : blocks)
    {
      // Blocks must be read in the order they were written, each read followed by its inverse
      // transform.
      decomp.readEncoded();
      decomp.doInverseWaveletTransform();
      assertEquals(block[0], decomp.getWidth());
      assertEquals(block[1], decomp.getHeight());
      assertEquals(block[2], decomp.getNumberOfPlanesInCurrentBlock());
      assertEquals(timeSize, decomp.getNumberOfTimepointsInEachBlock());
      int[][] image = new int[block[1]][block[0]];
      for (int time = 0; time < timeSize; time++)
        for (int plane = 0; plane < block[2]; plane++)
        {
          decomp.getImage(image, plane, time);
          for (int y = 0; y < block[1]; y++)
            for (int x = 0; x < block[0]; x++)
              assertEquals(pixel(x, y, plane, time, block[3] != 0), image[y][x], tolerance);
        }
    }
  }

  @Test
  public void stacksOfTwoThreeAndFourDimensionsComeBack() throws Exception
  {
    int[][] plane = {{12, 10, 1, 0}};
    // One plane with one time point.
    assertRoundTrip(compress(1, 0.01f, 1, plane), 1, plane, 1);

    int[][] planes = {{13, 7, 3, 0}};
    // Three planes with one time point.
    assertRoundTrip(compress(2, 0.01f, 1, planes), 1, planes, 1);

    // A flat block after one of the same size, then a larger block.
    int[][] blocks = {{9, 11, 2, 0}, {9, 11, 2, 1}, {40, 17, 2, 0}};
    // Three blocks with three time points each, using a coarser threshold of 1, so a pixel may be
    // off by 2.
    assertRoundTrip(compress(2, 1, 3, blocks), 3, blocks, 2);
  }

  @Test
  public void streamShrinksAsThresholdGrows() throws Exception
  {
    int[][] block = {{64, 64, 1, 0}};
    int atOne = compress(2, 1, 1, block).length;
    // 64 x 64 8-bit pixels make 4096 raw bytes, so the stream must stay under 2048 bytes, a ratio
    // above 2.
    assertTrue(atOne < 4096 / 2);
    assertTrue(compress(2, 8, 1, block).length < atOne);
  }

  @Test
  public void imageOf24BitStackShowsHighByteAsGray() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    wv4DBWCompressor comp = new wv4DBWCompressor(2, 0.01f, new DataOutputStream(bytes), 0, "",
                                                 1, 1, 1, 1, 1, wvGraylevels.GRAY24BIT);
    comp.setBlockSize(12, 10, 1);
    // The expected gray of each value is its highest byte. For example, 0x7FFFF0 gives 0x7F.
    int[] values = {0x000000, 0x7FFFF0, 0xFFFFF0, 0x123456, 0x40FFF0};
    int[][] image = new int[10][12];
    for (int y = 0; y < 10; y++)
      for (int x = 0; x < 12; x++)
        image[y][x] = values[(x + y) % values.length];
    comp.setImage(image, 0, 0);
    comp.doWaveletTransform();
    comp.writeEncoded();

    wv4DBWDecompressor decomp = decompressor(bytes.toByteArray());
    decomp.readEncoded();
    decomp.doInverseWaveletTransform();
    Image result = decomp.getImage(0, 0);
    int[] argb = new int[12 * 10];
    assertTrue(new PixelGrabber(result, 0, 0, 12, 10, argb, 0, 12).grabPixels());
    int[] grays = {0x00, 0x7F, 0xFF, 0x12, 0x40};
    for (int x = 0; x < values.length; x++)
      assertEquals(0xFF000000 | grays[x] * 0x010101, argb[x]);
  }

  @Test
  public void badHeadersAndArgumentsAreRefused() throws Exception
  {
    byte[] stream = compress(2, 1, 1, new int[][] {{8, 8, 1, 0}});
    stream[3] = 2;  // version
    try
    {
      // The header is checked in the constructor, so the wrong version fails before any block is
      // read.
      decompressor(stream);
      fail("wrong version accepted");
    }
    catch (Exception e)
    {
      assertEquals("Incorrect version of encoded stream.", e.getMessage());
    }

    DataOutputStream out = new DataOutputStream(new ByteArrayOutputStream());
    try
    {
      // A threshold of 0 must be refused.
      new wv4DBWCompressor(2, 0, out, 0, "", 1, 1, 1, 1, 1, wvGraylevels.GRAY8BIT);
      fail("threshold 0 accepted");
    }
    catch (IllegalArgumentException e)
    {
    }
    try
    {
      // A gray-level code of 3 must be refused.
      new wv4DBWCompressor(2, 1, out, 0, "", 1, 1, 1, 1, 1, (short)3);
      fail("gray level 3 accepted");
    }
    catch (IllegalArgumentException e)
    {
    }
  }
}

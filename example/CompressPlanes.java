/*
 * Compresses a set of same-sized 8-bit grayscale images as the planes of one block, decodes the
 * result and saves each plane again as a PNG. The encoder gets the block size first, then one
 * image per plane, then transforms and writes everything into planes.wv. A decoder then reads that
 * file, inverts the transform and hands back each plane, and the program prints the file size and
 * the compression ratio.
 */
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import renlerio.wv4DBWCompressor;
import renlerio.wv4DBWDecompressor;
import renlerio.wvGraylevels;

// Compresses 8-bit grayscale images as the focal planes of one block into
// planes.wv, reads that file back and writes each plane as planeN.png.
// Usage: CompressPlanes threshold image...
public class CompressPlanes
{
  public static void main(String[] args) throws Exception
  {
    float threshold = Float.parseFloat(args[0]);
    int planes = args.length - 1;
    // The first image fixes the width and height of the whole block.
    BufferedImage first = ImageIO.read(new File(args[1]));
    int width = first.getWidth();
    int height = first.getHeight();

    File stream = new File("planes.wv");
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(stream)))
    {
      wv4DBWCompressor comp = new wv4DBWCompressor(2, threshold, out, 0, "planes", 1, 1,
                                                   planes, 1, 1, wvGraylevels.GRAY8BIT);
      // The block size must be set before any plane is handed over.
      comp.setBlockSize(width, height, planes);
      for (int plane = 0; plane < planes; plane++)
        comp.setImage(grayLevels(ImageIO.read(new File(args[plane + 1]))), plane, 0);
      comp.doWaveletTransform();
      comp.writeEncoded();
    }

    try (DataInputStream in = new DataInputStream(new FileInputStream(stream)))
    {
      wv4DBWDecompressor decomp = new wv4DBWDecompressor(in);
      decomp.readEncoded();
      decomp.doInverseWaveletTransform();
      // One buffer serves every plane, because getImage fills it again for each plane.
      int[] pixels = new int[width * height];
      for (int plane = 0; plane < planes; plane++)
      {
        decomp.getImage(pixels, plane, 0);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setPixels(0, 0, width, height, pixels);
        ImageIO.write(image, "png", new File("plane" + plane + ".png"));
      }
    }

    // The raw size counts one byte per pixel. For example, 512 x 512 x 4 planes is 1,048,576
    // bytes, and a 65,536-byte stream gives a ratio of 16. The cast to double comes before the
    // multiplication, so large blocks cannot overflow int.
    System.out.println("stream size " + stream.length() + " bytes, compression ratio "
                       + (double)width * height * planes / stream.length());
  }

  // The image's gray levels, taken from its first band as they are stored.
  private static int[][] grayLevels(BufferedImage image)
  {
    int[][] gray = new int[image.getHeight()][image.getWidth()];
    for (int y = 0; y < gray.length; y++)
      image.getRaster().getSamples(0, y, gray[y].length, 1, 0, gray[y]);
    return gray;
  }
}

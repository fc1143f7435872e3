package renlerio;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.DataOutputStream;
import java.io.IOException;

import renlerio.matrix.wvMatrix;
import renlerio.matrix.wvMatrixIterator;

/**
 * <p>
 * This class provides a core algorithm to do wavelet based image
 * compression.
 * </p>
 *
 */
public class wv4DBWCompressor
{
	private int m_timeSize;
	private int m_spaceSize;
	private wvMatrix m_mat;
	private wvTensorProductFrame m_frame;
	private wvFrameCoefficients m_coeffs;
	private float m_p = 2;
	private float m_threshold = 1;
	private int[] m_imgArray;
	private int m_width;
	private int m_height;
	private long m_mask;
	private DataOutputStream m_outStream;
	private final int m_version = 1;

	/**
	 * Constructor
	 *
	 * @param p the norm used for quantization; 2 selects plain quantization,
	 * any other value selects Lp quantization.
	 * @param threshold the threshold to use; must be bigger than 0.
	 * @param outStream a stream to write encoded data to
	 * @param actualNumFirstTimepoint the actual number of the first timepoint
	 * @param basefilename
	 * @param numTimepointsCompressed
	 * @param numBitfilesCreated
	 * @param numFocalplanesInStack
	 * @param numBlocks how many blocks there are to be written out
	 * @param timeSize how many timepoints a block has (1 for 3D images).
	 * @param graylevel constant indicating the gray level
	 * (0 for 8bit, 1 for 16bit, 2 for 24bit).
	 */
	public wv4DBWCompressor(float p, float threshold,
	                        DataOutputStream outStream,
	                        int actualNumFirstTimepoint, String basefilename,
	                        int numTimepointsCompressed,
	                        int numBitfilesCreated,
	                        int numFocalplanesInStack,
	                        int numBlocks, int timeSize, short graylevel)
	  throws IOException
	{
		// These checks run before anything is written to the stream.
		if (threshold <= 0)
			throw new IllegalArgumentException("Threshold must be > 0.");
		if (numBlocks <= 0)
			throw new IllegalArgumentException("Number of blocks must be > 0.");
		if (outStream == null)
			throw new IllegalArgumentException("DataOutputStream must" +
			                                   " be non-null");
		if (timeSize <= 0)
			throw new IllegalArgumentException("number of time points a block must be" +
			                                   " > 0.");
		m_p = p;
		m_threshold = threshold;
		m_outStream = outStream;
		m_timeSize = timeSize;

		// The header order must match the reads in the wv4DBWDecompressor constructor exactly:
		// version, image type, first timepoint, base filename, timepoints, bitfiles, focal planes,
		// p, threshold, block count, then gray level as a short.
		m_outStream.writeInt(m_version);

		// image type
		m_outStream.writeInt(wv4DImageTypes.GRAYSCALE);

		// actual number of the first timepoint
		m_outStream.writeInt(actualNumFirstTimepoint);

		// base filename
		m_outStream.writeUTF(basefilename);

		// number of timepoints compressed
		m_outStream.writeInt(numTimepointsCompressed);

		// number of bitfiles created
		m_outStream.writeInt(numBitfilesCreated);

		// number of focalplanes in the stack
		m_outStream.writeInt(numFocalplanesInStack);

		// precision
		m_outStream.writeFloat(m_p);

		// The threshold is written right after p, and the decompressor reads them back in that
		// order.
		m_outStream.writeFloat(m_threshold);

		// number of Blocks
		m_outStream.writeInt(numBlocks);

		// gray level
		switch (graylevel)
		{
			// The mask keeps the low 8, 16 or 24 bits of each grabbed pixel. PixelGrabber delivers
			// default ARGB ints, so an opaque gray 0xFF808080 masked with 255 gives 128.
			case wvGraylevels.GRAY8BIT:
				m_mask = 255L;
				break;
			case wvGraylevels.GRAY16BIT:
				m_mask = 65535L;
				break;
			case wvGraylevels.GRAY24BIT:
				m_mask = 16777215L;
				break;
			default:
				throw new IllegalArgumentException(
				  "Gray level must be set to one of "
				  + "8bit, 16bit or 24bit.");
		}
		// The gray level comes last in the header, after the block count.
		m_outStream.writeShort(graylevel);
	}

	/**
	 * Sets block size.
	 *
	 * @param width width of the images to be compressed
	 * @param height height of the images to be compressed
	 * @param spaceSize number of focal planes in a block
	 */
	public void setBlockSize(int width, int height, int spaceSize)
	{
		// m_width, m_height and m_spaceSize start at 0 and must be > 0 here, so the first valid
		// call always allocates.
		if (width <= 0)
			throw new IllegalArgumentException("width must be > 0.");
		if (height <= 0)
			throw new IllegalArgumentException("height must be > 0.");
		if (spaceSize <= 0)
			throw new IllegalArgumentException("number of focal planes in a block" +
			                                   " must be > 0.");
		// check the size of matrix
		if (m_width != width || m_height != height ||
		    m_spaceSize != spaceSize)
		{
			// free memory allocated
			cleanup();
			// allocate new one
			m_spaceSize = spaceSize;
			// The matrix and coefficients are replaced only when a dimension changes. With the
			// same size they are kept, and so are the values of earlier images.
			m_width = width;
			m_height = height;
			allocate();
		}
	}

	/**
	 * Sets image to be encoded.
	 *
	 * @param image to be set
	 * @param planeIndex focal plane index of the image to be set
	 * @param timeIndex time point index of the image to be set
	 */
	public void setImage(Image image, int planeIndex,
	                     int timeIndex)
	{
		if (image == null)
			throw new IllegalArgumentException("image must be non-null.");
		// Before setBlockSize, m_spaceSize is 0, so every plane index is rejected here.
		if (planeIndex < 0 || planeIndex >= m_spaceSize)
			throw new IllegalArgumentException("Focal plane index must be no smaller than"
			                                   + " 0 and no greater than "
			                                   + String.valueOf(m_spaceSize - 1) + " but was "
			                                   + planeIndex);
		if (timeIndex < 0 || timeIndex >= m_timeSize)
			throw new IllegalArgumentException("Time point index must be no smaller than"
			                                   + " 0 and no greater than "
			                                   + String.valueOf(m_timeSize - 1) + " but was "
			                                   + timeIndex);

		// Image reports -1 for a size it does not know yet, which then fails the size check below.
		int height = image.getHeight(null);
		int width = image.getWidth(null);
		if (m_width != width || m_height != height)
		{
			throw new IllegalArgumentException("Image height and width should be " +
			                                   String.valueOf(m_height) +
			                                   ", " + String.valueOf(m_width) + " but are " +
			                                   String.valueOf(height) + ", " + String.valueOf(width));
		}

		wvMatrixIterator iter = new wvMatrixIterator(m_mat);
		// construct a 1D array with size=width*height of the matrix
		int[] startPos = new int[m_mat.numDimensions()];
		// The matrix layout is [height, width, planes?, time?]. Planes sit at index 2 only when
		// there is more than one. Time is always the last index, which is 2 when space is
		// collapsed and 3 otherwise.
		if (m_spaceSize > 1)
			startPos[2] = planeIndex;
		if (m_timeSize > 1)
			startPos[startPos.length - 1] = timeIndex;
		// With offset 0 and scan width m_width, the pixel at (x, y) lands at y * m_width + x, the
		// order the loop below reads.
		PixelGrabber pg = new PixelGrabber(image, 0, 0, m_width,
		  m_height, m_imgArray, 0, m_width);
		try
		{
			// If grabbing is interrupted, the interrupt is kept and the caller gets an exception.
			pg.grabPixels();
		} catch (Exception e)
		{
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while grabbing pixels", e);
		}
		// populate matrix
		for (int i = 0, indexInArray = 0; i < height; ++i)
		{
			// set to the beginning of row s
			startPos[0] = i;
			// Dimension 1 is the width axis, so the iterator walks one row from column 0.
			iter.iterateAlongDimension(startPos, 1);
			for (int j = 0; j < width; ++j, ++indexInArray)
			{
				// keep only the bits of the configured gray level
				iter.setCurrElem(m_imgArray[indexInArray] & m_mask);
				iter.advanceOneElem();
			}
		}
		iter = null;
	}


	/** Sets image to be encoded.


	 * @param image to be set
	 * @param planeIndex focal plane index of the image to be set
	 * @param timeIndex time point index of the image to be set
	 */
	public void setImage(int[][] image, int planeIndex,
	                     int timeIndex)
	{
		if (image == null)
		{
			throw new IllegalArgumentException("image array must be non-null.");
		}
		// This overload takes image[row][column], with m_height rows of m_width values each.
		if (image.length != m_height)
		{
			throw new IllegalArgumentException("image array is of illegal size.");
		}

		for (int i = 0; i < m_height; i++)
		{
			if (image[i].length != m_width)
			{
				throw new IllegalArgumentException("image array is of illegal size.");
			}
		}

		if (planeIndex < 0 || planeIndex >= m_spaceSize)
			throw new IllegalArgumentException("focal plane index must be no smaller than"
			                                   + " 0 and no greater than "
			                                   + String.valueOf(m_spaceSize - 1) +
			" but was " + planeIndex);
		if (timeIndex < 0 || timeIndex >= m_timeSize)
			throw new IllegalArgumentException("time point index must be no smaller than"
			                                   + " 0 and no greater than "
			                                   + String.valueOf(m_timeSize - 1) +
			" but was " + timeIndex);

		wvMatrixIterator iter = new wvMatrixIterator(m_mat);
		// construct a 1D array with size=width*height of the matrix
		int[] startPos = new int[m_mat.numDimensions()];
		if (m_spaceSize > 1)
			startPos[2] = planeIndex;
		if (m_timeSize > 1)
			startPos[startPos.length - 1] = timeIndex;
		for (int i = 0; i < m_height; i++)
		{
			// set to the beginning of row s
			startPos[0] = i;
			iter.iterateAlongDimension(startPos, 1);
			for (int j = 0; j < m_width; ++j)
			{
				// Unlike the Image overload, values are stored without the gray-level mask.
				iter.setCurrElem(image[i][j]);
				iter.advanceOneElem();
			}
		}
		iter = null;
	}

	/**
	 * Do wavelet transform. Caches the frame coefficients. Is time
	 * consuming.
	 */
	public void doWaveletTransform()
	{
		// This needs setBlockSize first, since m_coeffs is null until then. It decomposes every
		// plane and time point, so all setImage calls for the block come before it.
		m_coeffs.decompose(m_frame, m_mat);
	}
	//------------------------------------------------------------

	/**
	 * Write encoded data. This data includes whether
	 * space/time have been collapsed and the
	 * wavelet coefficients .
	 * @exception IOException if the write fails.
	 */
	public void writeEncoded() throws IOException
	{
		// whether space or time is singular in this stack
		m_outStream.writeBoolean(m_spaceSize > 1);
		// The flags mean "not collapsed". The decompressor reads space and then time in this order
		// and negates them.
		m_outStream.writeBoolean(m_timeSize > 1);

		// quantize the coefficients
		if (m_p == 2)
		{
			m_coeffs.quantize(m_threshold);
		}
		else
		{
			m_coeffs.quantizeLp(m_threshold, m_p);
		}

		// Each block gets a new encoder on the same stream, after its two flags.
		wvQEncoder qencoder = new wvQEncoder(m_outStream);
		m_coeffs.write(qencoder);
		qencoder = null;
	}

	//------------------------------------------------------------
	/**
	 * Cleanup all caches, buffers and matrixes
	 */
	private void cleanup()
	{
		m_mat = null;
		m_frame = null;
		m_coeffs = null;
		m_imgArray = null;
	}
	//------------------------------------------------------------

	private void allocate()
	{
		try
		{
			// initialize the data container
			{
				// create a Matrix, Frame and Coefficients
				int[] size = null;
				// Collapsed axes are dropped rather than kept at size 1. The shapes are 2D [h, w],
				// 3D [h, w, planes] or [h, w, time], and 4D [h, w, planes, time].
				if (m_timeSize > 1 && m_spaceSize > 1)
				{
					size = new int[4];
					size[2] = m_spaceSize;
					size[3] = m_timeSize;
				}
				else if (m_timeSize > 1)
				{
					size = new int[3];
					size[2] = m_timeSize;
				}
				else if (m_spaceSize > 1)
				{
					size = new int[3];
					size[2] = m_spaceSize;
				}
				else
				{
					size = new int[2];
				}
				size[0] = m_height;
				size[1] = m_width;
				m_mat = new wvMatrix(size);
				m_frame = new wvTensorProductFrame(m_mat.numDimensions());

				// create the separable filter.
				int dim = m_mat.numDimensions();
				wvBiOrtho6_10Filter biOrtho6_10
				  = new wvBiOrtho6_10Filter();
				wvSymmetricEvenExtension symE =
				  new wvSymmetricEvenExtension();
				wvSymmetricOddExtension symO =
				  new wvSymmetricOddExtension();
				m_frame.prepareForProcessing(size);
				// BiOrtho 6/10 covers every dimension, and Haar then replaces it on dimensions 2
				// and 3. checkFilter in the decompressor builds the same setup so that
				// reconstruction uses the same basis.
				wvTensorProductFilter filter =
				  new wvTensorProductFilter
				  (dim, m_frame.numLevels(m_mat),
				   biOrtho6_10, symE, symE, symE, symO);
				if (dim > 2)
				{
					// Haar filter along the third dimension
					filter.setAtDim(2, new wvHaarFilter(), symE, symE, symE, symO);
				}
				if (dim > 3)
				{
					// Haar filter along the fourth dimension
					filter.setAtDim(3, new wvHaarFilter(), symE, symE, symE, symO);
				}
				m_frame.setFilter(filter);
				filter = null;
				biOrtho6_10 = null;
				symE = null;
				symO = null;
				// coeffs
				m_coeffs = new wvFrameCoefficients();
				m_coeffs.setSize(m_frame, m_mat);
			}

			// image in int format
			m_imgArray = new int[m_width * m_height];
		} catch (Exception e)
		{
			// print exception information when debugging
			System.out.println("Caught exception: "
	        + e.getMessage());
			// A failure here is only printed, so setBlockSize returns normally while the fields
			// not yet assigned stay null.
			e.printStackTrace();
		}
	}
}

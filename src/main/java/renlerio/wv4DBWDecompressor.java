package renlerio;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import renlerio.matrix.wvMatrix;
import renlerio.matrix.wvMatrixIterator;

/**
 * <p>
 * This class provides a core decoding algorithm.
 * This provides interface to get information regarding
 * this stack and extract images, focal plane wise, of one
 * timepoint at a time.
 * </p>
 *
 */
public class wv4DBWDecompressor
{
	private DataInputStream m_inStream;
	private float m_p = 2;
	private float m_threshold = 1;
	private int m_numBlocks;
	private int m_blocksRead;
	private int[] m_size;
	private wvFrameCoefficients m_coeffs;
	private wvTensorProductFrame m_frame;
	private wvTensorProductFilter m_filter;
	private wvMatrix m_mat;
	private boolean m_spaceCollapsed = false;
	private boolean m_timeCollapsed = false;
	private final int m_version = 1;
	private long m_maxVal;
	private int m_actualNumFirstTimepoint;
	private int m_numTimepointsCompressed;
	private int m_numBitfilesCreated;
	private String m_basefilename;
	private int m_numFocalplanesInStack;
	private short m_graylevel;

	private ColorModel makeGrayscaleColorModel(int bits, boolean invert)
	{
		// Gray for index t is floor(256 * t / 2^bits). With 16 bits, t = 32768 gives 128. With 8
		// bits each index maps to itself. invert reverses the ramp. Each table holds 2^bits
		// entries, and IndexColorModel takes at most 16 bits.
		int iMax = 1 << bits;
		byte[] red = new byte[iMax];
		byte[] green = new byte[iMax];
		byte[] blue = new byte[iMax];
		for (int t = 0; t < iMax; t++)
		{
      double td = 256.0f * t;
			td /= iMax;
			if (invert)
			{
				red[iMax - 1 - t] = (byte)((int)Math.floor(td) & 0xff);
				green[iMax - 1 - t] = (byte)((int)Math.floor(td) & 0xff);
				blue[iMax - 1 - t] = (byte)((int)Math.floor(td) & 0xff);
			}
			else
			{
				red[t] = (byte)((int)Math.floor(td) & 0xff);
				green[t] = (byte)((int)Math.floor(td) & 0xff);
				blue[t] = (byte)((int)Math.floor(td) & 0xff);
			}
		}
		return new IndexColorModel(bits, iMax, red, green, blue);
	}

	/**
	 * Constructor
	 *
	 * @param inStream stream to read encoded data from
	 */
	public wv4DBWDecompressor(DataInputStream inStream)
	  throws IOException, Exception
	{
		if (inStream == null)
		{
			throw new IllegalArgumentException("DataInputStream must be non-null");
		}
		// After this, m_inStream always supports mark and reset.
		if (!inStream.markSupported())
		{
			m_inStream = new DataInputStream(new BufferedInputStream(inStream));
		}
		else
		{
			m_inStream = inStream;
		}

		// The header is read in the same order the wv4DBWCompressor constructor writes it.
		int version = m_inStream.readInt();
		if (version != m_version)
		{
			throw new Exception("Incorrect version of encoded stream.");
		}

		int type = m_inStream.readInt();
		if (type != wv4DImageTypes.GRAYSCALE)
		{
			throw new Exception("Invalid image type encoded in the stream.");
		}

		m_actualNumFirstTimepoint = m_inStream.readInt();
		m_basefilename = m_inStream.readUTF();
		m_numTimepointsCompressed = m_inStream.readInt();
		m_numBitfilesCreated = m_inStream.readInt();
		m_numFocalplanesInStack = m_inStream.readInt();

		m_p = m_inStream.readFloat();
		m_threshold = m_inStream.readFloat();
		m_numBlocks = m_inStream.readInt();
		m_graylevel = m_inStream.readShort();

		// m_maxVal is the clamp ceiling for output pixels, matching the compressor's masks: 255,
		// 65535 or 16777215.
		switch (m_graylevel)
		{
			case wvGraylevels.GRAY8BIT:
				m_maxVal = (1L << 8) - 1L;
				break;
			case wvGraylevels.GRAY16BIT:
				m_maxVal = (1L << 16) - 1L;
				break;
			case wvGraylevels.GRAY24BIT:
				m_maxVal = (1L << 24) - 1L;
				break;
			default:
				throw new Exception("Read illegal gray levels from file.\n" +
				                    "Gray level must be set to one of "
				                    + "8bit, 16bit or 24bit");
		}

		m_coeffs = new wvFrameCoefficients();
		m_frame = new wvTensorProductFrame();
		// m_size always holds four entries [height, width, planes, timepoints], with collapsed
		// axes set to 1. m_size is never null after this, so the getters return 0, not -1, until
		// readEncoded runs.
		m_size = new int[4];
		m_spaceCollapsed = false;
		m_timeCollapsed = false;
		m_filter = null;
	}


	/**
	 * Reads encoded data from the stream. This involves
	 * reading in wavelet coefficients and whether
	 * space/time are collapsed.
	 * @exception IOException is thrown if the read fails.
	 */
	public void readEncoded()
	  throws IOException
	{
		// whether time or space is collapsed
		m_spaceCollapsed = !m_inStream.readBoolean();
		m_timeCollapsed = !m_inStream.readBoolean();

		// read coefficients
		wvQDecoder qdecoder = new wvQDecoder(m_inStream);
		m_coeffs.read(m_frame, qdecoder);
		qdecoder = null;
		// The coefficient size has 2 to 4 entries. Planes sit at index 2 only when space is not
		// collapsed, and time is always last.
		int[] size = m_coeffs.getSize();
		m_size[0] = size[0];
		m_size[1] = size[1];
		if (!m_spaceCollapsed)
		{
			m_size[2] = size[2];
		}
		else
		{
			m_size[2] = 1;
		}
		if (!m_timeCollapsed)
		{
			m_size[3] = size[size.length - 1];
		}
		else
		{
			m_size[3] = 1;
		}

		// dequantize coefficients
		if (m_p == 2)
		{
			m_coeffs.unquantize(m_threshold);
		}
		else
		{
			m_coeffs.unquantizeLp(m_threshold, m_p);
		}
		m_blocksRead++;
		return;
	}

	/**
	 * Do inverse wavelet transform.
	 * Is time consuming.
	 */
	public void doInverseWaveletTransform()
	{
		// readEncoded must run first, since the sizes come from the coefficients read there.
		m_frame.prepareForProcessing(m_coeffs.getSize());
		// check the size of matrix
		checkSizeOfMatrix();
		// check filter
		checkFilter();
		m_coeffs.reconstruct(m_frame, m_mat);
		return;
	}

	/**
	 * Gets image of the indicated focal plane index and time point index.
	 *
	 * @param planeIndex indicates the focal plane index of image to
	 * be returned
	 * @param timeIndex indicates the time point index of image to
	 * be returned
	 *
	 * @return image of Image type
	 */
	public Image getImage(int planeIndex, int timeIndex) throws Exception
	{
		// Before readEncoded the plane and time counts are 0, so every index is rejected.
		if (planeIndex < 0 || planeIndex >= getNumberOfPlanesInCurrentBlock())
			throw new IllegalArgumentException("focal plane index must be no smaller than"
			                                   + " 0 and no greater than "
			                                   + String.valueOf(getNumberOfPlanesInCurrentBlock() - 1) + " but was "
			                                   + planeIndex);
		if (timeIndex < 0 || timeIndex >= getNumberOfTimepointsInEachBlock())
			throw new IllegalArgumentException("time point index must be no smaller than"
			                                   + " 0 and no greater than "
			                                   + String.valueOf(getNumberOfTimepointsInEachBlock() - 1) + " but was "
			                                   + timeIndex);

		// Row-major, height * width, the layout MemoryImageSource reads with scan width m_size[1].
		int[] pixarray = new int[m_size[0] * m_size[1]];
		// get image
		getImage(pixarray, planeIndex, timeIndex);
		// create a Image using toolkit
		Toolkit tk = Toolkit.getDefaultToolkit();
		// The palette has one entry per representable value of the stored gray level. A 24-bit
		// value t is shown through the 8-bit palette as t >> 16, the same gray floor(256 t / 2^24).
		int bits = wvGraylevels.numberOfBits(m_graylevel);
		if (bits > 16)
		{
			for (int k = 0; k < pixarray.length; k++)
				pixarray[k] >>= bits - 8;
			bits = 8;
		}
		ColorModel colorModel = makeGrayscaleColorModel(bits, false);
		return tk.createImage(new MemoryImageSource
		  (m_size[1], m_size[0], colorModel, pixarray, 0, m_size[1]));
	}


	/**
	 * Copies values as array of int
	 *
	 * @param image to be return as int[]
	 * @param planeIndex indicates the focal plane index of image to
	 * be returned
	 * @param timeIndex indicates the time point index of image to
	 * be returned
	 */
	public void getImage(int[] image, int planeIndex, int timeIndex)
	{
		if (image == null)
		{
			throw new IllegalArgumentException("Image vector must be non-null");
		}
		if (image.length != m_size[0] * m_size[1])
		{
			throw new IllegalArgumentException("Image vector should be of the length "
			                                   + String.valueOf(m_size[0] * m_size[1]) + ", but is of the length "
			                                   + image.length);
		}
		if (planeIndex < 0 || planeIndex >= getNumberOfPlanesInCurrentBlock())
			throw new IllegalArgumentException("Focal plane index must be no smaller than 0 and no greater than "
			                                   + String.valueOf(getNumberOfPlanesInCurrentBlock() - 1) +
			" but was " + planeIndex);
		if (timeIndex < 0 || timeIndex >= getNumberOfTimepointsInEachBlock())
			throw new IllegalArgumentException("Time point index must be no smaller than 0 and no greater than "
			                                   + String.valueOf(getNumberOfTimepointsInEachBlock() - 1) +
			" but was " + timeIndex);

		// The start position follows the compressor's matrix layout: planes at index 2 if present,
		// time always last.
		int[] startPos = new int[m_mat.numDimensions()];
		if (m_size[2] > 1)
		{
			startPos[2] = planeIndex;
		}
		if (m_size[3] > 1)
		{
			startPos[startPos.length - 1] = timeIndex;
		}
		int k = 0;
		wvMatrixIterator iter = new wvMatrixIterator(m_mat);
		for (int i = 0; i < m_size[0]; ++i)
		{
			// set to the beginning of row s
			startPos[0] = i;
			iter.iterateAlongDimension(startPos,
			                           1);
			for (int j = 0; j < m_size[1];
			        ++j, ++k, iter.advanceOneElem())
			{
				// The cast truncates toward zero before clamping to [0, m_maxVal]. For example,
				// -3.7 becomes -3 and then 0, and at 8 bits 256.9 becomes 256 and then 255.
				long value = (long)iter.getCurrElem();
				image[k] =
				  (int)(value < 0 ? 0 :
				        value > m_maxVal ? m_maxVal : value);
			}
		}
		iter = null;
	}
	/**
	 * Copies values as array of int
	 *
	 * @param image to be return as int[][]
	 * @param planeIndex indicates the focal plane index of image to
	 * be returned
	 * @param timeIndex indicates the time point index of image to
	 * be returned
	 */
	public void getImage(int[][] image, int planeIndex, int timeIndex)
	{
		if (image == null)
		{
			throw new IllegalArgumentException("Image vector must be non-null");
		}
		// getHeight and getWidth read m_size, the same sizes the matrix was built from.
		if (image.length != getHeight())
		{
			throw new IllegalArgumentException("image array is of illegal size.");
		}
		for (int i = 0; i < getHeight(); ++i)
		{
			if (image[i].length != getWidth())
			{
				throw new IllegalArgumentException("image array is of illegal size.");
			}
		}
		if (planeIndex < 0 || planeIndex >= getNumberOfPlanesInCurrentBlock())
			throw new IllegalArgumentException("Focal plane index must be no smaller than"
			                                   + " 0 and no greater than "
			                                   + String.valueOf(getNumberOfPlanesInCurrentBlock() - 1) +
			" but was " + planeIndex);
		if (timeIndex < 0 || timeIndex >= getNumberOfTimepointsInEachBlock())
			throw new IllegalArgumentException("Time point index must be no smaller than"
			                                   + " 0 and no greater than "
			                                   + String.valueOf(getNumberOfTimepointsInEachBlock() - 1) +
			" but was " + timeIndex);

		int[] startPos = new int[m_mat.numDimensions()];
		if (m_size[2] > 1)
		{
			startPos[2] = planeIndex;
		}
		if (m_size[3] > 1)
		{
			startPos[startPos.length - 1] = timeIndex;
		}
		wvMatrixIterator iter = new wvMatrixIterator(m_mat);
		for (int ih = 0; ih < m_size[0];
		        ++ih)
		{
			// set to the beginning of row s
			startPos[0] = ih;
			iter.iterateAlongDimension(startPos,
			                           1);
			for (int iw = 0; iw < m_size[1];
			        ++iw, iter.advanceOneElem())
			{
				// The clamping here is the same as in the int[] overload.
				long value = (long)iter.getCurrElem();
				image[ih][iw] =
				  (int)(value < 0 ? 0 :
				        value > m_maxVal ? m_maxVal : value);
			}
		}
		iter = null;
	}
	//------------------------------------------------------------
	/**
	 * Gets number of compressed blocks in this stream.
	 *
	 * @return number of compressed blocks
	 */
	public int getNumberOfBlocks()
	{
		return m_numBlocks;
	}
	//------------------------------------------------------------
	/**
	 * Gets width of the image in current block.
	 *
	 * @return width of the image
	 */
	public int getWidth()
	{
		if (m_size == null)
			return -1;
		return m_size[1];
	}
	//------------------------------------------------------------
	/**
	 * Gets height of the image in current block
	 *
	 * @return height of images in the stack
	 */
	public int getHeight()
	{
		if (m_size == null)
			return -1;
		return m_size[0];
	}
	//------------------------------------------------------------
	/**
	 * Gets number of focal planes in the current block
	 *
	 * @return number of focal planes in the current block
	 */
	public int getNumberOfPlanesInCurrentBlock()
	{
		if (m_size == null)
			return -1;
		return m_size[2];
	}
	//------------------------------------------------------------
	/**
	 * Gets number of time points a block has.
	 *
	 * @return number of time points a block has
	 */
	public int getNumberOfTimepointsInEachBlock()
	{
		if (m_size == null)
			return -1;
		return m_size[3];
	}

	/**
	 * Returns the number of focal planes in the stack.
	 *
	 * @return the number of focal planes
	 */
	public int getNumberOfPlanesInStack()
	{
		return m_numFocalplanesInStack;
	}

	/**
	 * Returns the actual number of the first timepoint
	 * that was compressed.
	 *
	 * @return the number of the first timepoint
	 */
	public int getActualNumberOfFirstTimepoint()
	{
		return m_actualNumFirstTimepoint;
	}

	/**
	 * Returns the number of timepoints compressed.
	 *
	 * @return the number of timepoints compressed
	 */
	public int getNumberOfTimepointsCompressed()
	{
		return m_numTimepointsCompressed;
	}

	/**
	 * Returns the number of bitfiles created.
	 *
	 * @return the number of bitfiles created
	 */
	public int getNumberOfBitfilesCreated()
	{
		return m_numBitfilesCreated;
	}

	/**
	 * Returns the basefilename of this stack.
	 *
	 * @return the basefilename
	 */
	public String getBasefilename()
	{
		return m_basefilename;
	}

	/**
	 * Returns the gray level of this stack.
	 *
	 * @return gray level
	 */
	public short getGrayLevel()
	{
		return m_graylevel;
	}
// --------------------- private methods ---------------------

	/**
	 * Check filter.
	 */
	private void checkFilter()
	{
		// When a filter is needed, it is built exactly as in the compressor's allocate, so
		// reconstruction inverts the same transform. A filter built for an earlier block with
		// fewer levels is built again.
		if (m_frame.needFilter() == false && m_filter.numLevels() > m_frame.numLevels(m_mat))
			return;

		// create the separable filter.
		wvBiOrtho6_10Filter biOrtho6_10
		  = new wvBiOrtho6_10Filter();
		wvSymmetricEvenExtension symE =
		  new wvSymmetricEvenExtension();
		wvSymmetricOddExtension symO =
		  new wvSymmetricOddExtension();
		int dim = m_mat.numDimensions();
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
		m_filter = filter;
		filter = null;
		biOrtho6_10 = null;
		symE = null;
		symO = null;
	}

	/**
	 * Check the size of matrix.
	 */
	private void checkSizeOfMatrix()
	{
		// allocate m_mat of the same size
		if (m_mat != null)
		{
			// The matrix is reused across blocks only when the dimension count and every extent
			// match. Otherwise a new one is built below.
			int[] size = m_coeffs.getSize();
			if (m_mat.numDimensions() != size.length)
			{
				// free memory
				m_mat = null;
			}
			else
			{
				for (int i = 0; i < size.length; ++i)
				{
					if (m_mat.size(i) != size[i])
					{
						// free memory allocated
						m_mat = null;
						break;
					}
				}
			}
		}
		if (m_mat == null)
		{
			m_mat = new wvMatrix(m_coeffs.getSize());
		}
		return;
	}
}

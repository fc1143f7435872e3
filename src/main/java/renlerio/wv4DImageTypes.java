package renlerio;

/**
 * Defines the supported types for compression of volumetric stacks.
 */

public class wv4DImageTypes
{
	/**
	 * This is written as the second header int, and the decompressor rejects any other value.
	 */
	public static final int GRAYSCALE = 1;
}

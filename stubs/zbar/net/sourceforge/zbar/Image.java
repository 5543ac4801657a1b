// Stand-in for the ZBar Android library (net.sourceforge.zbar), decoding with ZXing.
package net.sourceforge.zbar;

/**
 * One frame to scan. The data is read as "Y800" greyscale, one byte a pixel, width*height
 * bytes; an NV21 camera frame starts with such a plane, so it can be passed as it is.
 */
public class Image {
	final int width;
	final int height;
	byte[] data;

	/**
	 * The format is ignored in this stub; ZBar stores it.
	 */
	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}

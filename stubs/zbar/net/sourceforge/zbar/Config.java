// Stand-in for the ZBar Android library (net.sourceforge.zbar), decoding with ZXing.
package net.sourceforge.zbar;

/** Scanner setting names, with ZBar's values. */
public class Config {
	public static final int X_DENSITY = 0x100;
	public static final int Y_DENSITY = 0x101;
}

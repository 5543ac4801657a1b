// Stand-in for the ZBar Android library (net.sourceforge.zbar), decoding with ZXing.
package net.sourceforge.zbar;

/** One decoded code. */
public class Symbol {
	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	/** The decoded text */
	public String getData() {
		return data;
	}
}

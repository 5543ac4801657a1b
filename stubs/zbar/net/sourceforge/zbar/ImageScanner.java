// Stand-in for the ZBar Android library (net.sourceforge.zbar), decoding with ZXing.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.List;

/** Scans images with ZXing's MultiFormatReader (every format it knows). */
public class ImageScanner {
	private final MultiFormatReader reader = new MultiFormatReader();
	private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

	/** ZXing has no scan density to set: the setting is accepted and has no effect. */
	public void setConfig(int symbology, int config, int value) {
	}

	/** Decodes the image; returns how many symbols it found (0 or 1) */
	public int scanImage(Image image) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height, 0, 0, image.width, image.height, false);
		List<Symbol> found = new ArrayList<Symbol>();
		try {
			// Only one code is decoded per frame; ZBar reports every symbol it finds.
			found.add(new Symbol(reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText()));
		} catch (NotFoundException e) {
			// no code in this frame
		} finally {
			reader.reset();
		}
		results = new SymbolSet(found);
		return found.size();
	}

	/** The symbols of the last scanImage */
	public SymbolSet getResults() {
		return results;
	}
}

// Stand-in for the ZBar Android library (net.sourceforge.zbar), decoding with ZXing.
package net.sourceforge.zbar;

import java.util.Iterator;
import java.util.List;

/** The symbols found by the last scan. */
public class SymbolSet implements Iterable<Symbol> {
	private final List<Symbol> symbols;

	SymbolSet(List<Symbol> symbols) {
		this.symbols = symbols;
	}

	@Override
	public Iterator<Symbol> iterator() {
		return symbols.iterator();
	}
}

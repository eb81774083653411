package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Stand-in for ZBar's SymbolSet: the codes found by the last scan.
public class SymbolSet implements Iterable<Symbol> {
    final List<Symbol> symbols = new ArrayList<Symbol>();

    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }
}

/*
 * Records a foreign key as its parent table, given as a pair of names, plus an ordered list of
 * (local column, parent column) pairs added one at a time through addRef.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;

import java.util.LinkedList;
import java.util.List;

public class ForeignKey {
    public final List<Pair<String, String>> refs = new LinkedList<>(); // localcol, parent
    public final Pair<String, String> parentTable;

    public ForeignKey(Pair<String, String> theParentTable) {
        parentTable = theParentTable;
    }

    public void addRef(String from, String to) {
        refs.add(Pair.create(from, to));
    }
}

/*
 * Holds a foreign key as a parent table pair, the from/to name pairs that addRef appends, and the
 * indexes those calls passed.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ForeignKey {
    public final List<Pair<String, String>> refs = new LinkedList<>();
    public final Pair<String, String> parentTable;
    public final Set<Integer> seenIndexes = new HashSet<>();

    public ForeignKey(Pair<String, String> theParentTable) {
        parentTable = theParentTable;
    }

    /**
     * A repeated index is kept once in seenIndexes, but its pair is still appended to refs.
     */
    public void addRef(String from, String to, int index) {
        refs.add(Pair.create(from, to));
        seenIndexes.add(index);
    }
}

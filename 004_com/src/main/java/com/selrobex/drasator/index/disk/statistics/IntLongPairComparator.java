/*
 * Orders (Integer, Long) pairs by first value, then second, the order in which
 * CharSetSubjectCompressor deltas stay non-negative.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.base.Pair;
import com.google.common.collect.ComparisonChain;

import java.io.Serializable;
import java.util.Comparator;

class IntLongPairComparator implements Comparator<Pair<Integer, Long>>, Serializable {

    @Override
    public int compare(Pair<Integer, Long> o1, Pair<Integer, Long> o2) {
        return ComparisonChain.start().compare(o1.first, o2.first).compare(o1.second, o2.second).result();
    }

}

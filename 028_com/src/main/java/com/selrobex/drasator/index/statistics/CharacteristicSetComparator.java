/*
 * Orders characteristic sets solely by Signature.compareTo on their signatures, so ties and order
 * follow that method entirely.
 */
package com.selrobex.drasator.index.statistics;

import java.util.Comparator;

/**
 * <p>Orders sets by their (OR) signatures.</p>
 */
public class CharacteristicSetComparator<T extends CharacteristicSet> implements Comparator<T> {

    @Override
    public int compare(CharacteristicSet o1, CharacteristicSet o2) {
        return o1.signature().compareTo(o2.signature());
    }
}

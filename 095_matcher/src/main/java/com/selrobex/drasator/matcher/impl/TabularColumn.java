/*
 * Collects one column's values, keeping distinct values in a set plus a count of every value
 * added, and tracks whether all values so far are positive integers.
 */
package com.selrobex.drasator.matcher.impl;

import com.google.common.collect.Sets;

import java.util.Set;

public class TabularColumn {
    Set<String> mColumn = Sets.newHashSet();
    boolean isColumnInteger;
    int size;

    TabularColumn(boolean columnCheck) {
        this.isColumnInteger = columnCheck;
        this.size = 0;
    }

    public void addElement(String element) {
        // The flag only goes from true to false; "5" then "0" clears it, since 0 is below 1.
        if (isColumnInteger && !isPositiveInteger(element)) {
            isColumnInteger = false;
        }

        mColumn.add(element);
        size++;
    }

    public int getSize() {
        return size;
    }

    public Set<String> getColumn() {
        return mColumn;
    }

    public boolean isColumnInteger() {
        return isColumnInteger;
    }

    /**
     * A duplicate raises size but not the set, so "a","a" gives 1 against 2.
     */
    public boolean columnHasUniqueValues() {
        return mColumn.size() == size;
    }

    boolean isPositiveInteger(String strNum) {
        if (strNum == null)
            return false;
        try {
            // Spaces are trimmed first; text outside the long range throws and counts as not
            // positive.
            long d = Long.parseLong(strNum.trim());
            if (d < 1) {
                return false;
            }
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }
}

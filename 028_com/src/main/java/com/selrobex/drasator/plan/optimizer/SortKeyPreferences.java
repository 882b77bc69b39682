/*
 * Pairs a set of integer variable names that an operator would like its input sorted by with a
 * strength flag, where strong marks a requirement and weak a mere preference. Instances come only
 * from the static factories: the single-variable ones wrap the id in a singleton set, and
 * noPreferences gives a weak empty set.
 */
package com.selrobex.drasator.plan.optimizer;

import java.util.Collections;
import java.util.Set;

/**
 * A set of sort key preferences communicated as preference or requirement.
 * 
 */
class SortKeyPreferences {

    private static final Set<Integer> NO_SORT_PREFERENCE = Collections.emptySet();

    static SortKeyPreferences noPreferences() {
        return weak(NO_SORT_PREFERENCE);
    }

    static SortKeyPreferences strong(int theVar) {
        return new SortKeyPreferences(theVar, true);
    }

    static SortKeyPreferences weak(int theVar) {
        return new SortKeyPreferences(theVar, false);
    }

    static SortKeyPreferences strong(Set<Integer> thePrefs) {
        return new SortKeyPreferences(thePrefs, true);
    }

    static SortKeyPreferences weak(Set<Integer> thePrefs) {
        return new SortKeyPreferences(thePrefs, false);
    }

    private final Set<Integer> mPreferences;
    private final boolean mStrong;

    private SortKeyPreferences(int theVar, boolean theStrong) {
        this(Collections.singleton(theVar), theStrong);
    }

    private SortKeyPreferences(Set<Integer> thePrefs, boolean theStrong) {
        // The set is kept by reference, so getVarNames returns the very set the caller passed in.
        mPreferences = thePrefs;
        mStrong = theStrong;
    }

    boolean isEmpty() {
        return mPreferences.isEmpty();
    }

    Set<Integer> getVarNames() {
        return mPreferences;
    }

    boolean isStrong() {
        return mStrong;
    }
}

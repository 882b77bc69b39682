/*
 * Summarises one characteristic set: how many subjects and statements it covers, an exact count
 * per property and an approximate count per object value. The signature is built from the property
 * multiset's elements and is also the trie key that getKey returns, so sets are looked up by their
 * property combination. The compressor reads the two multisets through the package-private getters
 * to serialize them. empty() returns a placeholder whose counts are all zero and which never
 * touches the null multisets.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.index.disk.btree.TrieObject;

import java.util.Arrays;

/**
 * A characteristic set with approximate representation for objects and without subject oids/counters
 */
public class LeanCharacteristicSet implements CharacteristicSet, TrieObject {

    private final long mSubjectCount;

    private final long mStatementCount;

    private final Signature mSignature;

    private final LongMultiset mProperties;

    private final ApproximateLongMultiset mObjectFrequencies;

    /**
     * Leaves both multisets null and the counts zero, so a subclass built on this constructor must
     * override every member that reads the multisets, as empty() does.
     */
    protected LeanCharacteristicSet(long[] theProperties) {
            mSignature = new Signature(theProperties, true);
            mStatementCount = 0;
            mSubjectCount = 0;
            mProperties = null;
            mObjectFrequencies = null;
    }

    /**
     * The statement count comes before the subject count here, so callers that read or write
     * subjects first must swap the order when calling.
     */
    protected LeanCharacteristicSet(long theStmtCount, long theSubjectCount, LongMultiset theProperties, ApproximateLongMultiset theObjectFrequencies) {
        mSubjectCount = theSubjectCount;
        mStatementCount = theStmtCount;
        mSignature = new Signature(theProperties.elements());
        mProperties = theProperties;
        mObjectFrequencies = theObjectFrequencies;
    }

    @Override
    public long[] getKey() {
        // The trie key is the signature's key array, so two sets with the same property signature
        // occupy the same trie slot.
        return mSignature.getKeys();
    }

    @Override
    public Signature signature() {
        return mSignature;
    }

    @Override
    public long distinctSubjects() {
        return mSubjectCount;
    }

    @Override
    public long statements() {
        return mStatementCount;
    }

    @Override
    public long propertyCount(long theProperty) {
        // Exact per-property counts, read from the multiset, for example 10 for a property used by
        // ten statements of this set.
        return mProperties.count(theProperty);
    }

    @Override
    public long objectCount(long theObject) {
        // The object multiset is approximate, so this count is an estimate rather than an exact
        // frequency.
        return mObjectFrequencies.count(theObject);
    }


    LongMultiset getPropertyCounts() {
        return mProperties;
    }

    ApproximateLongMultiset getApproximateObjectMultiset() {
        return mObjectFrequencies;
    }

    public int valueSizeInBytes() {
        // The 16 bytes cover the two long counters (8 bytes each); the sizes the two multisets
        // report are added to that.
        return 16 + mProperties.sizeInBytes() + mObjectFrequencies.sizeInBytes();
    }

    @Override
    public String toString() {
        // Renders the subject count and the property elements, for example "#3: [5, 9]".
        return String.format("#%d: %s", distinctSubjects(), Arrays.toString(mProperties.elements()));
    }

    /**
     * The placeholder reports zero subjects and statements through the fields the protected
     * constructor sets, and zero for every property and object through the overrides.
     */
    public static LeanCharacteristicSet empty(long[] theProperties) {
        return new LeanCharacteristicSet(theProperties) {
            @Override
            public long propertyCount(long theProperty) {
                return 0L;
            }

            @Override
            public long objectCount(long theObject) {
                return 0L;
            }

            @Override
            public int valueSizeInBytes() {
                // only the two counters, no multisets are allocated
                return 16;
            }

            @Override
            public String toString() {
                // Uses the signature key because the property multiset is null in this
                // placeholder.
                return String.format("#%d: %s", distinctSubjects(), Arrays.toString(getKey()));
            }
        };
    }
}

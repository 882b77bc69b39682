package com.selrobex.drasator.index.dictionary;

import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.io.IndexBackup;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Value;

import java.io.IOException;
import java.io.PrintStream;

/**
 * A mapping dictionary that supports inlining literal values into the IDs. This class acts as the wrapper around some
 * other {@link MappingDictionary} to transparently support inlined literals.
 * <p>
 *
 * When inlining is enabled, we "inline" the value into the IDs of the dictionary instead of actually storing them in
 * the dictionary and the IDs.
 * </p>
 *
 */
public class InliningMappingDictionary extends DelegatingMappingDictionary implements MappingDictionary {

    /**
     * inline returns -1 for a value it cannot encode, and extract returns null for an ID that is
     * not an inlined one.
     */
    private final ValueInliner mInliner;

    public static class Builder implements MappingDictionaryBuilder {
        private final MappingDictionaryBuilder mBuilder;

        private final ValueInliner mInliner;

        public Builder(final MappingDictionaryBuilder theBuilder, final Metadata theOptions) {
            this.mBuilder = theBuilder;
            mInliner = ValueInlinerFactory.create(theOptions);
        }

        @Override
        public long add(Value value) {
            // -1 means the value could not be inlined
            final long aInlined = mInliner.inline(value);
            // Inlined values never reach the wrapped builder, so its size counts only the values
            // it actually stores.
            return aInlined == -1L ? mBuilder.add(value) : aInlined;
        }

        @Override
        public long getID(Value value) {
            // Like the dictionary's getID, this consults the inliner first, so an inlined
            // value yields its inlined ID and only other values are looked up in the wrapped builder.
            final long aInlined = mInliner.inline(value);
            return aInlined == -1L ? mBuilder.getID(value) : aInlined;
        }

        @Override
        public void persist() throws IOException {
            mBuilder.persist();
        }

        @Override
        public void add(Value theValue, long theID) throws IllegalArgumentException {
            // Values added with an explicit ID bypass the inliner and are stored as given.
            mBuilder.add(theValue, theID);
        }

        @Override
        public long size() {
            return mBuilder.size();
        }

        @Override
        public void loadDictionary(final IndexBackup theBackup, final PrintStream theOutput, final CancellationPoint theCancellationPoint) {
            mBuilder.loadDictionary(theBackup, theOutput, theCancellationPoint);
        }

        @Override
        public MappingDictionary build() {
            // The built dictionary gets the same inliner, so IDs produced during add decode the
            // same way after build.
            return new InliningMappingDictionary(mBuilder.build(), mInliner);
        }

        @Override
        public ValueIO getValueIO() {
            return mBuilder.getValueIO();
        }

        @Override
        public void dispose() {
            mBuilder.dispose();
        }
    }
    /**
     * Creates a fresh inliner from the options; use the other constructor to share one with a
     * builder.
     */
    public InliningMappingDictionary(final MappingDictionary theDict, final Metadata theOptions) {
        this(theDict, ValueInlinerFactory.create(theOptions));
    }

    public InliningMappingDictionary(final MappingDictionary theDict,
                                     final ValueInliner theInliner) {
        super(theDict);
        mInliner = theInliner;
    }

    @Override
    public long add(final Value value) {
        final long aInlined = mInliner.inline(value);
        // A value that can be inlined is never stored in the delegate; its ID carries the value
        // itself.
        return aInlined == -1L ? super.add(value) : aInlined;
    }

    @Override
    public long getID(final Value value) {
        final long aInlined = mInliner.inline(value);
        // Must apply the same inlining as add; otherwise an inlined value added earlier would be
        // looked up in the delegate and not found.
        return aInlined == -1L ? super.getID(value) : aInlined;
    }

    @Override
    public Value getValue(final long theIndex, boolean theUseCache) {
        final Value aValue = mInliner.extract(theIndex);
        // extract is tried first, so an inlined ID never reaches the delegate. The one-argument
        // getValue also lands here through the base class.
        return aValue != null ? aValue : super.getValue(theIndex, theUseCache);
    }

    /**
     * Wrap a mapping dictionary with a component that supports inlined values, if the appropriate metadata option is set.
     *
     * @param theBaseDictionary the delegate dictionary for non-inlined values
     * @param theOptions the metadata to check if inlining of values is enabled
     * @return the  wrapped inlining dictionary, if inlining is enabled, or the base dictionary otherwise
     */
    public static MappingDictionary wrapIfPossible(final MappingDictionary theBaseDictionary, final Metadata theOptions) {
        // Wraps only when canonical literals are enabled; otherwise the base dictionary is
        // returned unchanged.
        return theOptions.is(IndexOptions.CANONICAL_LITERALS) ?
               new InliningMappingDictionary(theBaseDictionary, theOptions) :
               theBaseDictionary;
    }

}

/*
 * Values the inliner can encode get an id computed from the value itself and never reach the
 * wrapped dictionary; all other values are stored there as usual. add and getID try the inliner
 * first and fall back when it returns -1. getValue first asks the inliner to extract the id and
 * falls back when it returns null. The Builder applies the same inlining in add(Value) and wraps
 * the built dictionary with its own inliner, so ids handed out while building still decode
 * afterwards.
 */
package com.selrobex.drasator.index.dictionary;

import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Value;

import java.io.IOException;

/**
 * {@link MappingDictionary} which inlines/compresses literals in recognized formats, rather than storing their string
 * representation in the dictionary.
 *
 * The {@link MappingDictionary#getValue} accessor methods always expand such compressed values.
 */
public class InliningMappingDictionary extends DelegatingMappingDictionary implements MappingDictionary {

    private final ValueInliner mInliner;

    public static class Builder implements MappingDictionaryBuilder {
        private final MappingDictionaryBuilder mBuilder;
        private final ValueInliner mInliner;

        public Builder(final MappingDictionaryBuilder theBuilder,
                       final Metadata theOptions) {
            mBuilder = theBuilder;
            // The inliner is created once here and handed to the built dictionary in build(), so
            // building and reading share it.
            mInliner = ValueInlinerFactory.create(theOptions);
        }

        @Override
        public long add(final Value value) {
            final long aInlined = mInliner.inline(value);
            // -1 means the value cannot be inlined, so it goes to the wrapped builder and receives
            // a stored id.
            return aInlined == -1 ? mBuilder.add(value) : aInlined;
        }

        @Override
        public void persist() throws IOException {
            mBuilder.persist();
        }

        @Override
        public void add(final Value theValue, final long theID) throws IllegalArgumentException {
            // Explicit ids are forwarded without inlining, so the caller decides the id even for
            // inlinable values.
            mBuilder.add(theValue, theID);
        }

        @Override
        public long size() {
            return mBuilder.size();
        }

        @Override
        public MappingDictionary build() {
            return new InliningMappingDictionary(mBuilder.build(), mInliner);
        }

        @Override
        public void dispose() {
            mBuilder.dispose();
        }
    }

    public InliningMappingDictionary(final MappingDictionary theDict,
                                     final Metadata theOptions) {
        // Builds a new inliner from the options; use the other constructor to share an existing
        // one.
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
        return aInlined == -1 ? super.add(value) : aInlined;
    }

   @Override
   public long getID(final Value value) {
        final long aInlined = mInliner.inline(value);
        return aInlined == -1 ? super.getID(value) : aInlined;
    }

    @Override
    public Value getValue(final long theIndex, final boolean theUseCache) {
        final Value aValue = mInliner.extract(theIndex);
        // A null from extract means the id is not an inlined one, so the wrapped dictionary
        // decodes it.
        return aValue != null ? aValue : super.getValue(theIndex, theUseCache);
    }

    public static MappingDictionary wrapIfPossible(final MappingDictionary theBaseDictionary,
                                                   final Metadata theOptions) {
        // Wraps only when the CANONICAL_LITERALS option is set; otherwise the base dictionary is
        // returned unchanged.
        return theOptions.is(IndexOptions.CANONICAL_LITERALS) ? new InliningMappingDictionary(theBaseDictionary, theOptions) : theBaseDictionary;
    }
}

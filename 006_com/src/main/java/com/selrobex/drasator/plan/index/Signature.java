/*
 * Turns a collection of scan nodes into a byte key for index lookup. withMapping first normalizes
 * the scans, then serializes each canonical scan in order through ToSig. Hashing and equality use
 * only those bytes, so patterns that normalize alike are equal keys. The same bytes are what an
 * index's metadata stores, and the byte-array constructor wraps an existing byte form.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.common.collect.Iterables2;
import com.selrobex.common.io.mem.MemoryByteWriter;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.ScanNode;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * <p>A signature is a hashable key which contains a query.</p>
 *
 */
public final class Signature {

    private final byte[] mSig;
    private final int mHashCode;

    Signature(List<ScanNode> theNodes) {
        ToSig s = new ToSig();
        Iterables2.each(theNodes, s);
        mSig = s.getBytes();
        // The hash is computed once from the bytes and returned as is by hashCode.
        mHashCode = Arrays.hashCode(mSig);
    }

    Signature(final byte[] theSigBytes) {
        // The array is kept as given, without a copy.
        mSig = theSigBytes;
        mHashCode = Arrays.hashCode(theSigBytes);
    }

    public static SignatureMapping withMapping(Collection<ScanNode> theNodes) {

        Normalizer aNormalizer = new Normalizer();
        List<ScanNode> aCanonicalScans = aNormalizer.normalize(theNodes);
        Signature aSig = new Signature(aCanonicalScans);
        // Bundles the original scans, the key, the canonical scans and the map from normalized
        // names back to original ones.
        return new SignatureMapping(theNodes, aSig, aCanonicalScans, aNormalizer.getVarMappings());
    }

    public static Signature of(Collection<ScanNode> theNodes) {

        return withMapping(theNodes).signature();
    }

    final byte[] getBytes() {
        return mSig;
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        }

        if (this == o) {
            return true;
        }


        if (getClass() != o.getClass()) {
            return false;
        }

        final Signature aSig = (Signature) o;

        return Arrays.equals(mSig, aSig.mSig);
    }

    @Override
    public String toString() {
        return Arrays.toString(mSig);
    }

    private final class ToSig implements Predicate<ScanNode> {

        private MemoryByteWriter mWriter = new MemoryByteWriter();

        @Override
        public boolean apply(final ScanNode theScanNode) {

            try {
                write(theScanNode.getSubject());
                write(theScanNode.getPredicate());
                write(theScanNode.getObject());
                write(theScanNode.getContext());
                // The count marks how many graph ids follow before the order value.
                mWriter.writeVInt(theScanNode.getNamedGraphs().length);
                for (long aLong : theScanNode.getNamedGraphs()) {
                    mWriter.writeVLong(aLong);
                }
                // Reordering the IndexOrder constants changes every signature, including bytes
                // already written to index metadata.
                mWriter.writeVInt(theScanNode.getOrder().ordinal());
                return true;
            }
            catch (IOException e) {
                // apply cannot throw checked exceptions, so write failures surface unchecked.
                throw new RuntimeException(e);
            }
        }

        private void write(Variable theVariable) throws IOException {
            if (theVariable == null) {
                // An absent position still writes a name and an index, so the fields of later
                // positions stay aligned.
                mWriter.writeVInt(-1);
                mWriter.writeVLong(-1L);
            }
            else {
                mWriter.writeVInt(theVariable.getName());
                // Only the name and index go in; a variable's value is not part of the key.
                mWriter.writeVLong(theVariable.getIndex());
            }

        }

        public byte[] getBytes() {
            return mWriter.toArray();
        }

    }
}

package com.selrobex.drasator.plan.index;

import com.selrobex.common.io.mem.MemoryByteWriter;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * <p>
 * Hash code of a set of triple scans that is invariant to variable names and the order of the scans themselves.
 * </p>
 */
public final class Signature {

    private final byte[] mSig;

    private final int mHashCode;

    /**
     * Bytes are appended in list order, so the same scans in another order give different bytes.
     * Callers pass normalized scans.
     */
    Signature(List<ScanNode> theNodes) {
        ToSig s = new ToSig();
        theNodes.forEach(s);
        mSig = s.getBytes();
        // Computed once, on the assumption that the bytes never change afterwards.
        mHashCode = Arrays.hashCode(mSig);
    }

    /**
     * Keeps the given array as is, so the caller must not modify it later.
     */
    Signature(byte[] theSigBytes) {
        mSig = theSigBytes;
        mHashCode = Arrays.hashCode(theSigBytes);
    }

    /**
     * <p>Get the signature and variable mapping needed to create the canonical plan.</p>
     * @param theNodes the nodes to get the signatures and mappings for.
     * @return the signature and possible mappings
     */
    public static SignatureMapping withMapping(Collection<ScanNode> theNodes) {
        // Make sure we're normalized
        // This also locks in the mappings allowing us to do integer-variable name comparison mappings of the struct for hashing, etc but still be
        // able to map back to the original variables later
        Normalizer aNormalizer = new Normalizer();
        // Sorts scans and renames variables, so the same shape with different variable names
        // yields identical bytes.
        List<ScanNode> aCanonicalScans = aNormalizer.normalize(theNodes);

        Signature aSig = new Signature(aCanonicalScans);
        // Mappings go from canonical names back to the original names.
        return new SignatureMapping(theNodes, aSig, aCanonicalScans, aNormalizer.getVarMappings());
    }

    public static Signature of(final Collection<ScanNode> theNodes) {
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
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (this == o) {
            return true;
        }

        if (getClass() != o.getClass()) {
            return false;
        }

        Signature aSig = (Signature) o;
        return Arrays.equals(mSig, aSig.mSig);
    }

    @Override
    public String toString() {
        return Arrays.toString(mSig);
    }

    private static final class ToSig implements Consumer<ScanNode> {

        private MemoryByteWriter mWriter = new MemoryByteWriter();

        @Override
        public void accept(final ScanNode theScanNode) {
            try {
                write(theScanNode.getSubject());
                write(theScanNode.getPredicate());
                write(theScanNode.getObject());
                write(theScanNode.getContext());
                // Scope is written as a full int and order as a VInt. Changing this encoding
                // changes every signature.
                mWriter.writeInt(theScanNode.getScope().ordinal());
                mWriter.writeVInt(theScanNode.getOrder().ordinal());
            } catch (IOException e) {
                // Wrapped because Consumer.accept cannot throw checked exceptions.
                throw new RuntimeException(e);
            }
        }

        private void write(QueryTerm theVariable) throws IOException {
            if (theVariable == null) {
                // A null term writes -1 for the name and -1 for the index. A constant writes -1
                // and its index, and a variable writes its name and 0.
                mWriter.writeVInt(-1);
                mWriter.writeVLong(-1);
            }
            else {
                mWriter.writeVInt(theVariable.isVariable() ? theVariable.getName() : -1);
                mWriter.writeVLong(theVariable.isVariable() ? 0 : theVariable.getIndex());
            }
        }

        public byte[] getBytes() {
            return mWriter.toArray();
        }
    }
}

/*
 * Wraps another SolutionIO and forwards every call to it unchanged, returning its result and
 * letting its IOExceptions pass through. The class is not final, so a subclass can override chosen
 * methods and keep the wrapped behaviour for the rest.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.io.IOException;
import java.util.function.IntUnaryOperator;

public class DelegatingSolutionIO<S extends Solution> implements SolutionIO<S> {

    private final SolutionIO<S> mIO;

    /**
     * The wrapped IO is stored as given with no null check, so a null IO fails only on the first
     * forwarded call.
     */
    public DelegatingSolutionIO(SolutionIO<S> theIO) {
        mIO = theIO;
    }

    @Override
    public SolutionIO.SolutionByteAccessor getSolutionLongAndByteAccessor()
    {
        // Returns the wrapped IO's accessor itself, not a wrapper around it.
        return mIO.getSolutionLongAndByteAccessor();
    }

    @Override
    public int getLongIndex(int theAttributeIndex) {
        return mIO.getLongIndex(theAttributeIndex);
    }

    @Override
    public int getMultiplicityIndex() {
        return mIO.getMultiplicityIndex();
    }

    @Override
    public void readFrom(ByteWriter theTargetWriter, S theSource) throws IOException {
        mIO.readFrom(theTargetWriter, theSource);
    }

    @Override
    public void writeTo(ByteReader theBinaryData, S theTarget) throws IOException {
        mIO.writeTo(theBinaryData, theTarget);
    }

    @Override
    public void writeTo(ByteReader theBinaryData, S theTarget, int[] theVars) throws IOException {
        mIO.writeTo(theBinaryData, theTarget, theVars);
    }

    @Override
    public long getVariableValue(int theVarName, ByteReader theSolutionReader) throws IOException {
        return mIO.getVariableValue(theVarName, theSolutionReader);
    }

    /**
     * The byte size is that of the wrapped IO's layout.
     */
    @Override
    public int byteSize() {
        return mIO.byteSize();
    }

    @Override
    public boolean equal(ByteReader theLeftReader, ByteReader theRightReader) throws IOException {
        return mIO.equal(theLeftReader, theRightReader);
    }

    /**
     * Each of the two hashCode overloads goes to the matching overload of the wrapped IO; this one
     * also passes the finalizer along.
     */
    @Override
    public int hashCode(ByteReader theReader, int theBase, HashCombinator theCombinator, IntUnaryOperator theFinalizer) throws IOException {
        return mIO.hashCode(theReader, theBase, theCombinator, theFinalizer);
    }

    @Override
    public ByteReader getReader(S theElement) {
        return mIO.getReader(theElement);
    }

    @Override
    public S getElement(ByteReader theBinaryData) {
        return mIO.getElement(theBinaryData);
    }

    @Override
    public int hashCode(ByteReader theReader, int theBase, HashCombinator theCombinator) throws IOException {
        return mIO.hashCode(theReader, theBase, theCombinator);
    }
}

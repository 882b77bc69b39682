package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.io.IOException;
import java.util.function.IntUnaryOperator;

/**
 * Element I/O over solutions
 *
 */
public interface SolutionIO<S extends Solution> extends ElementIO<S> {

    /**
     * @return the accessor for the longs and bytes of a solution
     */
    SolutionByteAccessor getSolutionLongAndByteAccessor();

    /**
     * Get the index of variable in long array
     *
     * @param theVarName the variable name
     * @return the offset for the variable
     */
    int getLongIndex(int theVarName);

    /**
     * @return get the index of multiplicity
     */
    int getMultiplicityIndex();


    /**
     * Read a solution from the reader into the given solution
     *
     * @param theReader a  reader to read the solution
     * @param theSolution a solution to write solution in
     * @throws IOException may be thrown
     */
    void writeTo(ByteReader theReader, S theSolution) throws IOException;

    /**
     * Read a solution from the reader into the given solution but set only supplied variable names
     *
     * @param theReader a  reader to read the solution
     * @param theSolution a solution to write solution in
     * @param theVariableNames variable names to set
     *
     * @throws IOException may be thrown
     */
    void writeTo(ByteReader theReader, S theSolution, int[] theVariableNames) throws IOException;

    /**
     * Get the solution variable value
     *
     * @param theVarName variable name
     * @param theSolutionReader a reader to read value from
     * @return variable value
     * @throws IOException may be thrown
     */
    default long getVariableValue(int theVarName, ByteReader theSolutionReader) throws IOException {
        // The variable's long is read at getLongIndex used as the reader position. The caller's
        // position is then restored, so sequential reads are not disturbed.
        long aPosition = theSolutionReader.getPosition();
        theSolutionReader.setPosition(getLongIndex(theVarName));
        long aValue = theSolutionReader.readLong();
        theSolutionReader.setPosition(aPosition);
        return aValue;
    }

    int byteSize();

    /**
     * Write the bytes of a solution (byteSize of them) to the writer
     *
     * @param theTargetWriter the writer to write the solution to
     * @param theSourceSolution the solution to write
     * @throws IOException may be thrown
     */
    default void readFrom(ByteWriter theTargetWriter, S theSourceSolution) throws IOException {
        final ByteReader aReader = getReader(theSourceSolution);
        aReader.setPosition(0);
        for (int i = 0; i < byteSize(); i++) {
            theTargetWriter.writeByte(aReader.readByte());
        }
    }

    /**
     * Check the variable value sequences are equal
     *
     * @param theLeft left input
     * @param theRight right input
     * @return equal or not
     * @throws IOException may be thrown
     */
    boolean equal(ByteReader theLeft, ByteReader theRight) throws IOException;

    /**
     * Calculate hash code
     *
     * @param theReader bytes reader
     * @param theCombinator combinator method (accumulator and the next value to the new  accumulator)
     * @param theFinisher finishing method
     * @param theInitial the initial value of accumulator (before first iteration)
     * @return hash
     * @throws IOException may be thrown
     */
    int hashCode(ByteReader theReader, int theInitial, HashCombinator theCombinator, IntUnaryOperator theFinisher) throws IOException;

    /**
     * Calculate hash code
     *
     * @param theReader bytes reader
     * @param theInitial an initial value
     * @param theCombinator combinator method
     * @return hash
     * @throws IOException may be thrown
     */
    default int hashCode(ByteReader theReader, int theInitial, HashCombinator theCombinator) throws IOException {
        // Delegates with no finisher. Callers that need a final mix must use the four-argument
        // form.
        return hashCode(theReader, theInitial, theCombinator, null);
    }

    /**
     * A solution byte accessor
     *
     */
    public interface SolutionByteAccessor extends ByteAccessor<Solution> {
        long getLong(Solution theSolution, int theI);
    }

    /**
     * A hash code combinator
     *
     */
    public static interface HashCombinator {
        /**
         * Folds one 64-bit value into the running 32-bit hash and returns the new accumulator. It
         * is applied once per value, in the order theReader yields them.
         */
        int apply(int theHash, long theNextValue);
    }
}

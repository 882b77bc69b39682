package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract builder.
 *
 */
abstract class AbstractBuilder<T> implements SolutionSequence.Builder {

    static final Logger LOGGER = LoggerFactory.getLogger(AbstractBuilder.class);

    /**
     * Sequence instance
     */
    T mSequence = null;

    /**
     * Bindings I/O
     */
    final SolutionIO<Solution> mSolutionIO;

    /**
     * Memory Context
     */
    private final MemoryContext mMemoryContext;

    /**
     * Memory type usage strategy
     */
    private final MemoryTypeUsageStrategy mMemoryTypeUsageStrategy;

    /**
     * Operation tracker, cancelling through the hook if one is given
     */
    private final OperationTracker mOperationTracker;

    /**
     * Buffer size when spilling
     */
    private final int mSpillingBufferSize;

    /**
     * Builds once only
     */
    boolean mBuilt = false;

    /**
     * Size of the sequence
     */
    long mSize = 0;


    AbstractBuilder(final SolutionIO<Solution> solutionIO,
                    final int theSpillingThreshold,
                    final MemoryContext theMemoryContext,
                    final MemoryTypeUsageStrategy theMemType,
                    final CancelHook theHook) {
        mSolutionIO = solutionIO;
        mSpillingBufferSize = theSpillingThreshold;
        mMemoryContext = theMemoryContext;
        mMemoryTypeUsageStrategy = theMemType;
        // A SpillingCanceller is used only when a real hook is given; CancelHook.NONE falls back
        // to the default tracker.
        mOperationTracker = (theHook == CancelHook.NONE)
                              ? OperationTracker.DEFAULT
                              : new SpillingCanceller(theHook);

        LOGGER.trace("Creating a builder: {}", getClass());
    }

    /**
     * Creates the sequence, should be called only once
     *
     * @return the newly created sequence
     */
    abstract T initSequence(final int theSpillingBufferSize,
                            final MemoryContext theContext,
                            final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                            final OperationTracker theOperationTracker);

    /**
     * Frees the sequence (if not <code>null</code>)
     */
    abstract void disposeSequence();

    /**
     * Adds a tape of bytes representing a solution to the sequence
     *
     * @param theReader the tape reader to add
     */
    abstract void add(ByteReader theReader) throws IOException;

    /**
     * Creates the sequence if necessary.
     */
    void checkSequence() {
        // Because creation is lazy, a builder that never receives a solution never allocates a
        // sequence.
        if (mSequence == null) {
            mSequence = initSequence(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, mOperationTracker);
        }
    }

    /**
     * Adds a Solution
     *
     * @param theSolution the solution to add
     * @return always <b>TRUE</b>
     * @throws OperatorException if an I/O error occurs
     */
    @Override
    public boolean add(final Solution theSolution) throws OperatorException {
        try {
            checkSequence();
            LOGGER.trace("Adding {} to {}", theSolution, getClass());
            // The size counter is incremented only after the append succeeds. I/O failures surface
            // as OperatorException.
            add(mSolutionIO.getReader(theSolution));
            mSize++;
            return true;
        }
        catch (IOException theE) {
            throw new OperatorException(theE);
        }
    }

    void preBuild() {
        // A second build fails with IllegalArgumentException from Guava's checkArgument.
        Preconditions.checkArgument(!mBuilt, "The sequence cannot be built twice");
        mBuilt = true;
        LOGGER.trace("Building sequence {}", getClass());
    }

    @Override
    public void close() throws OperatorException {
        // Closing the builder does not dispose of a built sequence
        // (expected usage 1: do not close after it is built, until the sequence is not needed anymore)
        // (expected usage 2: close after it is built, when the sequence is not needed anymore)
        if (!mBuilt) {
            LOGGER.trace("Closing builder {} (sequence has NOT been built)", getClass());
            if (mSequence != null) {
                disposeSequence();
                mSequence = null;
            }
        }
    }

    @Override
    public long size() {
        // Counts the solutions added through add(Solution). Subclasses may report the sequence
        // length instead.
        return mSize;
    }


}

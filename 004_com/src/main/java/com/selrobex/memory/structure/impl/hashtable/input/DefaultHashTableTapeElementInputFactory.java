/*
 * Hands out hash-table element inputs by wrapping raw inputs built by an inner
 * DefaultTapeElementInputFactory. It keeps three reusable wrappers (memory, byte reader and
 * spilling). Each create call only swaps the delegate of the matching wrapper and returns that
 * same object, so an earlier returned input of the same kind starts reading the new source. All
 * three wrappers start in uniqueness mode with no element header, and only the memory wrapper's
 * modes can change afterwards. reset and dispose are forwarded to the inner factory.
 */
package com.selrobex.memory.structure.impl.hashtable.input;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;

/**
 * <p>The default tape input factory for the hash table implementation.</p>
 *
 */
public final class DefaultHashTableTapeElementInputFactory implements HashTableTapeElementInputFactory {

    protected final TapeElementInputFactory mTapeElementInputFactory;

    protected final MemoryContext mMemoryContext;

    /**
     * Shared by the three createSpillingInput overloads and cloneSpillingInput.
     */
    protected final DefaultHashTableTapeElementInput mSpillingMemoryInput;

    /**
     * Shared by the three createMemoryInput overloads. This is the only wrapper whose header and
     * uniqueness flags follow the setters below.
     */
    private final DefaultHashTableTapeElementInput mMemoryInput;

    private final DefaultHashTableTapeElementInput mByteReaderInput;

    /**
     * Constructor of the input tape factory.
     *
     * @param theMemoryContext     The memory context to use.
     */
    public DefaultHashTableTapeElementInputFactory(final MemoryContext theMemoryContext) {
        // Delegates with no block chain factory.
        this(theMemoryContext, null);
    }

    /**
     * Constructor of the input tape factory.
     *
     * @param theMemoryContext         The memory context to use.
     * @param theMemoryBlockChainFactory The memory block chain factory.
     */
    public DefaultHashTableTapeElementInputFactory(final MemoryContext theMemoryContext,
                                                   final MemoryBlockChainFactory theMemoryBlockChainFactory) {
        mMemoryContext = theMemoryContext;

        mMemoryInput = new DefaultHashTableTapeElementInput();
        mByteReaderInput = new DefaultHashTableTapeElementInput();
        mSpillingMemoryInput = new DefaultHashTableTapeElementInput();

        // The inner factory gets the same memory context and chain factory; it builds the raw
        // inputs that the wrappers delegate to.
        mTapeElementInputFactory = new DefaultTapeElementInputFactory(theMemoryContext, theMemoryBlockChainFactory);

        // Every wrapper starts by treating whole elements as payload, until setElementHeader or
        // setUniquenessMode change the memory wrapper.
        mMemoryInput.setUniquenessMode(true);
        mMemoryInput.setElementHeader(false);

        mByteReaderInput.setElementHeader(false);
        mByteReaderInput.setUniquenessMode(true);

        mSpillingMemoryInput.setElementHeader(false);
        mSpillingMemoryInput.setUniquenessMode(true);

        // Paired with Disposables.markReleased in dispose.
        Disposables.markCreated(this);
    }

    /**
     * {@inheritDoc}
     */
    public HashTableTapeElementInput createByteReaderInput(final ByteReader theByteReader, final boolean theUseBigEndian) {
        // The same wrapper is returned on every call, so a caller still holding the previous byte
        // reader input now reads the new reader.
        mByteReaderInput.setDelegate(mTapeElementInputFactory.createByteReaderInput(theByteReader, theUseBigEndian));

        return mByteReaderInput;
    }

    /**
     * {@inheritDoc}
     */
    public HashTableTapeElementInput createMemoryInput(final MemoryBlockChain theDataMemoryBlockChain, final int theDataBlockOffset, final int theDataBlockIndex) {
        mMemoryInput.setDelegate(mTapeElementInputFactory.createMemoryInput(theDataMemoryBlockChain, theDataBlockOffset, theDataBlockIndex));

        return mMemoryInput;
    }

    /**
     * {@inheritDoc}
     */
    public HashTableTapeElementInput createSpillingInput(final FileReader theDiskInput, final long theAddress) {
        mSpillingMemoryInput.setDelegate(mTapeElementInputFactory.createSpillingInput(theDiskInput, theAddress));

        return mSpillingMemoryInput;
    }

    /**
     * {@inheritDoc}
     */
    public HashTableTapeElementInput createSpillingInput(final FileReader theDiskInput) {
        mSpillingMemoryInput.setDelegate(mTapeElementInputFactory.createSpillingInput(theDiskInput));

        return mSpillingMemoryInput;
    }

    /**
     * {@inheritDoc}
     */
    public HashTableTapeElementInput createSpillingInput(final FileReader theDiskInput, final long theAddress,
                                                         final long theLength, final MemoryBlockChain theBufferMemoryBlockChain) {
        mSpillingMemoryInput.setDelegate(mTapeElementInputFactory.createSpillingInput(theDiskInput, theAddress, theLength, theBufferMemoryBlockChain));

        return mSpillingMemoryInput;
    }

    /**
     * {@inheritDoc}
     */
    public HashTableTapeElementInput createMemoryInput(final MemoryContext theMemoryContext, final MemoryBlockChain theDataMemoryBlockChain,
                                                       final long theAddress) {
        mMemoryInput.setDelegate(mTapeElementInputFactory.createMemoryInput(theMemoryContext, theDataMemoryBlockChain, theAddress));

        return mMemoryInput;
    }

    /**
     * {@inheritDoc}
     */
    public TapeElementInput cloneSpillingInput(final FileReader theDiskInput, final long theAddress,
                                               final long theLength, final MemoryBlockChain theBufferMemoryBlockChain) {
        // Does the same as the four-argument createSpillingInput but returns the TapeElementInput
        // type. It also rebinds the shared spilling wrapper.
        mSpillingMemoryInput.setDelegate(mTapeElementInputFactory.createSpillingInput(theDiskInput, theAddress, theLength, theBufferMemoryBlockChain));

        return mSpillingMemoryInput;
    }

    /**
     * {@inheritDoc}
     */
    public HashTableTapeElementInput createMemoryInput(final MemoryBlock theMemoryBlock, final int theOffset, final int theLength) {
        mMemoryInput.setDelegate(mTapeElementInputFactory.createMemoryInput(theMemoryBlock, theOffset, theLength));

        return mMemoryInput;
    }

    /**
     * {@inheritDoc}
     */
    public void reset() {
        // Only the inner factory is reset; the wrappers keep their current delegates and flags.
        mTapeElementInputFactory.reset();
    }

    /**
     * {@inheritDoc}
     */
    public void dispose() {
        // The wrappers are not released one by one; only the inner factory is disposed before the
        // release is recorded.
        mTapeElementInputFactory.dispose();

        Disposables.markReleased(this);
    }

    /**
     * {@inheritDoc}
     */
    public void setElementHeader(final boolean theIsElementHeader) {
        // Only the memory wrapper takes the header flag, which is what
        // DefaultHashTableTapeElementInput.cloneInput sets. The byte reader and spilling wrappers
        // keep the header off.
        mMemoryInput.setElementHeader(theIsElementHeader);
    }

    /**
     * {@inheritDoc}
     */
    public void setUniquenessMode(final boolean theUniquenessMode) {
        // The memory wrapper takes the given mode, but the spilling and byte reader wrappers are
        // forced back into uniqueness mode on every call. After setUniquenessMode(false), memory
        // inputs read trailers while spilling inputs still report whole elements as payload.
        mMemoryInput.setUniquenessMode(theUniquenessMode);

        mSpillingMemoryInput.setUniquenessMode(true);
        mByteReaderInput.setUniquenessMode(true);
    }

}

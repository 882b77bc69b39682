/*
 * Exposes a single disk-backed input through the generic iterator type by forwarding each
 * overridden call to a DiskMultiInputIterator, which reads the FileReader through a
 * DefaultTapeElementInputFactory built from the memory context and chain factory. The inherited
 * defaults still apply: one input, and takeInput routes through getInput here, so it creates an
 * input instead of throwing when none is current.
 */
package com.selrobex.memory.structure.sort.iterator.impl;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.structure.sort.iterator.ConventionalMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.GenericMultiInputIterator;

public class GenericDiskMultiInputIterator implements GenericMultiInputIterator {

    private final ConventionalMultiInputIterator<TapeElementInput, TapeElementInputFactory<TapeElementInput>> mInputIterator;

    public GenericDiskMultiInputIterator(final MemoryBlockChainFactory theFactory, final FileReader theDiskInput, final MemoryContext theMemoryContext) {
        mInputIterator = new DiskMultiInputIterator<>(theDiskInput,  new DefaultTapeElementInputFactory(theMemoryContext, theFactory));
    }

    @Override
    public TapeElementInput getInput(int theInputId) {
        return mInputIterator.getInput(theInputId);
    }

    @Override
    public TapeElementInput createInput(int theInputId, TapeElementInputFactory<TapeElementInput> theTapeElementInputFactory) {
        return mInputIterator.createInput(theInputId, theTapeElementInputFactory);
    }

    @Override
    public boolean next(int theInputId) {
        // Finishes and drops the current input, resets the factory, then reports whether at least
        // 8 bytes remain on disk.
        return mInputIterator.next(theInputId);
    }

    @Override
    public void reset() {
        mInputIterator.reset();
    }

    @Override
    public void dispose() {
        mInputIterator.dispose();
    }

}

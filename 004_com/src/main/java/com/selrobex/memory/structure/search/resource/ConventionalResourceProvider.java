/*
 * Extends the index resource provider with two ways to obtain a tape element input over the data:
 * through a position in a binary index, or directly from an address.
 */
package com.selrobex.memory.structure.search.resource;

import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.input.TapeElementInput;

public interface ConventionalResourceProvider extends IndexResourceProvider {
    TapeElementInput getDataInput(final BinaryIndex theIndex, final long thePosition);

    TapeElementInput getDataInput(final long theAddress);
}

package com.selrobex.memory.structure.impl.tape.addressing.sort;

import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.impl.tape.addressing.MemoryAddressingTape;

/**
 * <p>
 * An interface that describes operations that uses memory addressing distribution optimization.
 * </p>
 *
 * @param <D> data area type to be optimized.
 */
public interface MemoryAddressingSortableTape<D extends DataArea> extends MemorySortableTape<D>, MemoryAddressingTape<D> {

}

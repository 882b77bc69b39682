/*
 * Memory tape that also exposes a data area, whose type D is fixed by each implementation.
 */
package com.selrobex.memory.structure.impl.tape.addressing;

import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.impl.tape.MemoryTape;

public interface MemoryAddressingTape<D extends DataArea> extends MemoryTape {
    D getTapeArea();
}

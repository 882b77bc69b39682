/*
 * A memory tape that also exposes its data area, typed by D.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.memory.structure.DataArea;

public interface MemoryDataTape<D extends DataArea> extends MemoryTape {

  D getDataArea();
}

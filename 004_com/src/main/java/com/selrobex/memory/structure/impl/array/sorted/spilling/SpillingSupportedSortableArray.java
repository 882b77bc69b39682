/*
 * Disposable base contract giving an id, a call to spill to disk, and gotoId.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling;

import com.selrobex.common.base.Disposable;

public interface SpillingSupportedSortableArray extends Disposable {
    int getId();
    void spillToTheDisk();
    void gotoId(int theId);
}

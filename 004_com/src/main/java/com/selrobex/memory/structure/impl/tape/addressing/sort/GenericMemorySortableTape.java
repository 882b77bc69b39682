package com.selrobex.memory.structure.impl.tape.addressing.sort;

/**
 * <p>
 * Conventional memory tape built on top of Slot based data layout, designed especially for long keys.
 * Long keys keep with it the index position from which they were extracted.
 * </p>
 *
 */
public interface GenericMemorySortableTape extends ConventionalMemorySortableTape<com.selrobex.memory.structure.Comparator> {

}

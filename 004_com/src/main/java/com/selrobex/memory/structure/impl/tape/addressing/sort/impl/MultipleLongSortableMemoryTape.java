package com.selrobex.memory.structure.impl.tape.addressing.sort.impl;

/**
 * Сортируемая лента с типизированными long-данными
 *
 * @see BaseMultipleLongSortableMemoryTape
 */
public abstract class MultipleLongSortableMemoryTape {

}

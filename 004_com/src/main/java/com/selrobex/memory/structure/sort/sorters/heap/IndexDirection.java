package com.selrobex.memory.structure.sort.sorters.heap;

/**
 * The outcome of comparing two inputs in the heap: LEFT when the first goes before the second,
 * RIGHT when the second does.
 */
public enum IndexDirection {
    LEFT, RIGHT
}

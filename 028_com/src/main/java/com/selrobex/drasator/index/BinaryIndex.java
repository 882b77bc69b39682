package com.selrobex.drasator.index;

/**
 * Defines an index for mapping a pair of nodes to the number of times in which they appear together within the context
 * of some statement.
 *
 */
public interface BinaryIndex extends NaryCountIndex<BinaryCount> {
}

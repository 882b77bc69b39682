package com.selrobex.drasator.index;

/**
 * An index on {@link UnaryCount}s
 */
public interface UnaryIndex extends NaryCountIndex<UnaryCount> {

}

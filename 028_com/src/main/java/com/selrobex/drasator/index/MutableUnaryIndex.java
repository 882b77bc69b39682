package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;

/**
 * A marker interface to indicate the unary index can be modified
 */
public interface MutableUnaryIndex extends UnaryIndex, MutableCountIndex<UnaryCount>, Copyable<MutableUnaryIndex> {
}

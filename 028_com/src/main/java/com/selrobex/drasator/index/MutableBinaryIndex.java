package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;

/**
 * A marker interface to indicate the binary index can be modified
 */
public interface MutableBinaryIndex extends BinaryIndex, MutableCountIndex<BinaryCount>, Copyable<MutableBinaryIndex> {
}

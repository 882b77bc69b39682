package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;

/**
 * A marker interface to indicate the context index can be modified
 */
public interface MutableContextIndex extends ContextIndex, MutableCountIndex<ContextCount>, Copyable<MutableContextIndex> {
}

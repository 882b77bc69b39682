package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;

/**
 * An element of the context index: a context and the number of statements in it. Created with
 * {@link ContextCounts}.
 */
public interface ContextCount extends IndexCount, Comparable<ContextCount>, Copyable<ContextCount> {
}

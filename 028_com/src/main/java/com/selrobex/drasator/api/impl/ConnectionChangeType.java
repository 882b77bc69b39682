/*
 * Kinds of connection change, where every constant except Add counts as a removal.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.ChangeType;

public enum ConnectionChangeType implements ChangeType {
    Add,
    Remove,
    RemoveWithPattern,
    RemoveContext,
    RemoveAll;

    public boolean isAdd() {
        return this == Add;
    }

    public boolean isRemove() {
        // Also true for RemoveWithPattern, RemoveContext and RemoveAll, not just Remove.
        return this != Add;
    }

    /**
     * Only Add with Add or Remove with Remove may merge, so (Remove, RemoveAll) gives false.
     */
    public static boolean canMerge(final ConnectionChangeType theChange, final ConnectionChangeType theOtherChange) {
        return (theChange == Add && theOtherChange == Add) || (theChange == Remove && theOtherChange == Remove);
    }
}

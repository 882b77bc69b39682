/*
 * Looks up ternary, binary and unary indexes by order, the single context index, and the set of
 * orders the group holds.
 */
package com.selrobex.drasator.index;

import java.util.Set;

public interface IndexGroup {
    TernaryIndex getTernaryIndex(IndexOrder theOrder);

    BinaryIndex getBinaryIndex(IndexOrder theOrder);

    UnaryIndex getUnaryIndex(IndexOrder theOrder);

    ContextIndex getContextIndex();

    Set<IndexOrder> getOrders();
}

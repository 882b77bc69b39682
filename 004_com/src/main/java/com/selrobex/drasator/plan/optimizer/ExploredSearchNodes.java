/*
 * Lookup and insertion store for explored branch-and-bound search nodes, with an adjustable size
 * limit.
 */
package com.selrobex.drasator.plan.optimizer;

interface ExploredSearchNodes {
    long size();
    void enforceSizeLimit(long theLimit);
    BranchAndBoundSearchNode lookup(BranchAndBoundSearchNode theNode);
    BranchAndBoundSearchNode add(BranchAndBoundSearchNode theNode);
    void clear();
}

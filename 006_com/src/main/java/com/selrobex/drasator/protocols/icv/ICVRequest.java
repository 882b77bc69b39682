/*
 * Carries the graph names and the constraint graph of an ICV request. The constructor stores both
 * references as passed, with no copy or null check.
 */
package com.selrobex.drasator.protocols.icv;

import java.util.List;

import org.openrdf.model.Graph;

public final class ICVRequest {

    private List<String> mGraphs;
    private Graph mConstraints;

    public ICVRequest(List<String> theGraphs, Graph theConstraints) {
        mGraphs = theGraphs;
        mConstraints = theConstraints;
    }

    public List<String> getGraphs() {
        return mGraphs;
    }

    public Graph getConstraints() {
        return mConstraints;
    }
}

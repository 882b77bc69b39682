/*
 * Mutable holder pairing a long node id with a PathInfo; both values are set by the constructor
 * and can be replaced later through the setters.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

/**
 * A struct that combines a node and a path info
 */
public class NodePathInfo {
    private long mNode;
    private PathInfo mPathInfo;

    public NodePathInfo(final long theNode, final PathInfo thePathInfo) {
        mNode = theNode;
        mPathInfo = thePathInfo;
    }

    public long getNode() {
        return mNode;
    }

    public PathInfo getPathInfo() {
        return mPathInfo;
    }

    public void setNode(final long theNode) {
        mNode = theNode;
    }

    public void setPathInfo(final PathInfo thePathInfo) {
        mPathInfo = thePathInfo;
    }
}

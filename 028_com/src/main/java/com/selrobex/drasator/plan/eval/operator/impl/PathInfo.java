/*
 * Holds the edge solutions of a partial path together with its depth, as stored per node by path
 * searches.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.Lists;

import java.util.List;

public class PathInfo {
	private List<Solution> mEdges = Lists.newArrayListWithCapacity(2);
	private int mDepth;

	public PathInfo(int theDepth) {
		mDepth = theDepth;
	}

	public boolean addEdge(Solution edge) {
		return mEdges.add(edge);
	}

	public List<Solution> getEdges() {
		return mEdges;
	}

	public int getDepth() {
		return mDepth;
	}

	public void setDepth(int theDepth) {
		mDepth = theDepth;
	}

	public void setEdges(List<Solution> theEdges) {
		mEdges = theEdges;
	}

	/**
	 * Hashes only the edge list while equality also compares depth, so equal objects still share a
	 * hash.
	 */
	@Override
	public int hashCode() {
		return mEdges.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj instanceof PathInfo) {
			PathInfo aInfo = (PathInfo)obj;
			return mDepth == aInfo.mDepth && mEdges.equals(aInfo.mEdges);
		}
		else {
			// Any object other than a PathInfo falls back to identity comparison.
			return super.equals(obj);
		}
	}

	public String toString() {
		return mEdges + ", depth: " + mDepth;
	}
}

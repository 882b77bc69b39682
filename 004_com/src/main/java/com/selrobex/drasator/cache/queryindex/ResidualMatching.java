package com.selrobex.drasator.cache.queryindex;

import com.selrobex.drasator.plan.ScanNode;
import com.drasator.stark.Value;

import java.util.Map;
import java.util.Set;

/**
 * Set of residual {@code SCAN}s after an optimization step had detached a
 * subtree, which could be matched against a view.
 *
 */
public class ResidualMatching {
	private final Set<ScanNode> mScans;
	/**
	 * Keys are cache-side variable ids, and values are the constants those variables must equal.
	 * These become extra scans on the cached data.
	 */
	private final Map<Integer, Value> mConstantConstraints;

	/**
	 * Both arguments are stored as given, without copying.
	 */
	public ResidualMatching(Set<ScanNode> theScans, Map<Integer, Value> theConstantConstraints) {
		this.mScans = theScans;
		this.mConstantConstraints = theConstantConstraints;
	}

	public Set<ScanNode> getScans() {
		return mScans;
	}

	public Map<Integer, Value> getConstantConstraints() {
		return mConstantConstraints;
	}
}

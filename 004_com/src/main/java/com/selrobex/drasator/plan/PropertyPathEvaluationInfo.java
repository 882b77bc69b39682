package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;

/**
 * <p>
 * Information for evaluating a property path.
 * </p>
 * 
 */
public class PropertyPathEvaluationInfo implements Copyable<PropertyPathEvaluationInfo> {

	/**
	 * Places no restriction on where paths start and uses all graphs for zero-length paths.
	 */
	public static final PropertyPathEvaluationInfo DEFAULT = new PropertyPathEvaluationInfo(null, true);

	/**
	 * Optional restriction on the BGP which bounds the elements from which paths may start;
	 */
	private final PlanNode mStartPattern;

	/**
	 * Whether or not to use all the graphs for resolving ZeroLengthPath
	 */
	private final boolean mAllGraphsForZLP;

	/**
	 * theStart may be null, meaning paths may start from any element, as in DEFAULT.
	 */
	public PropertyPathEvaluationInfo(final PlanNode theStart, final boolean theAllGraphsForZLP) {
		mStartPattern = theStart;
		mAllGraphsForZLP = theAllGraphsForZLP;
	}

	public PlanNode getPathStartNodes() {
		return mStartPattern;
	}

	public boolean useAllGraphsForZeroLengthPaths() {
		return mAllGraphsForZLP;
	}

	@Override
	public PropertyPathEvaluationInfo copy() {
		// the state is immutable, so the instance itself is returned
		return this;
	}
}

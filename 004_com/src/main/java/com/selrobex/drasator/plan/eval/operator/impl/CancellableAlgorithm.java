/*
 * A base for GroupifyAlgorithm implementations over solution iterators that stores the given
 * CancelHook for subclasses in the package to read.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Iterator;

/**
 * A base class for all Cancellable algorithms
 *
 */
abstract class CancellableAlgorithm<I extends Iterator<Solution>> implements GroupifyAlgorithm<I> {

	final CancelHook mCancelHook;

	CancellableAlgorithm(CancelHook theHook) {
		mCancelHook = theHook;
	}

}

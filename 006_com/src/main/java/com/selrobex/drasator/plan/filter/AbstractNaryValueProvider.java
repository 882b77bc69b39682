/*
 * Holds an operator's arguments in one list and keeps each argument's parent pointer on this node:
 * replacing the list or a single entry clears the parent of what leaves and sets it on what
 * arrives. Fixed-arity subclasses override setArgs and setArg, and the constructor's setArgs call
 * already reaches those overrides. A solution set here is pushed down to every non-null argument,
 * so one call on the root binds the whole tree.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.base.Copyables;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>A base class for operators that hold a list of arguments</p>
 *
 */
public abstract class AbstractNaryValueProvider extends AbstractValueProvider implements NaryValueProvider {


	/**
	 * The args of the operator
	 */
	private List<ValueProvider> mArgs = Lists.newArrayList();

	/**
	 * Creates a provider over the given args
	 */
	public AbstractNaryValueProvider(final List<ValueProvider> theArgs) {
		super();

		setArgs(theArgs);
	}

	/**
	 * Copy constructor
	 */
	protected AbstractNaryValueProvider(final AbstractNaryValueProvider theProvider) {
		super(theProvider);

		// The copied args are adopted through setArgs, so their parent is this copy, not the
		// source.
		setArgs(Copyables.copy(theProvider.getArgs()));
	}
	
	@Override
	public void setArgs(final List<ValueProvider> theArgs) {
		if (mArgs != null) {
			for (ValueProvider theArg : mArgs) {
				if (theArg != null) {
					theArg.setParent(null);
				}
			}
		}

		// The given list is kept as is, not copied, so later changes made by the caller or through
		// getArgs alter this node's arguments.
		mArgs = theArgs;

		if (mArgs != null) {
			for (ValueProvider theArg : mArgs) {
				if (theArg != null) {
					theArg.setParent(this);
				}
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setArg(final ValueProvider theArg, final int theIndex) {
		if (mArgs.get(theIndex) != null) {
			mArgs.get(theIndex).setParent(null);
		}
		mArgs.set(theIndex, theArg);
		if (mArgs.get(theIndex) != null) {
			mArgs.get(theIndex).setParent(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public List<ValueProvider> getArgs() {
		return mArgs;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSolution(final ValueSolution theTupleBinding) {
		super.setSolution(theTupleBinding);

		for (ValueProvider theArg : mArgs) {
			if (theArg != null) {
				theArg.setSolution(theTupleBinding);
			}
		}

	}
	
	@Override
	public void replaceChildNode(final ValueProvider theOldChild, final ValueProvider theNewChild) {
		int i = 0;
		for(ValueProvider vp : getArgs()) {
			// Matches by identity rather than equals, so an equal but distinct node is left in
			// place; every position holding that exact instance is replaced.
			if (vp == theOldChild) {
				setArg(theNewChild, i);
				theNewChild.setParent(this);
			}
			i++;
		}
	}
}

package com.selrobex.drasator.icv;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.query.BindingSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class to hold common implementation details for ICVailidators
 * 
 */
public abstract class AbstractICValidator implements ICValidator {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractICValidator.class);
	
	/**
	 * Verifies that the implementation is open.  If not, throws a
	 * {@link DrasatorException}
	 * @param theName the name of the method being called on a closed
	 * implementation
	 * @throws DrasatorException if the implementation is closed
	 */
	protected abstract void assertOpen(String theName) throws DrasatorException;
	
	/**
	 * Hook for verifying that the specified constraints have been added to the
	 * implementation.  Performs no check by default.
	 * @param theConstraints the constraints to test 
	 * @throws DrasatorException if the constraints have not been added to the
	 * implementation
	 */
	protected void assertContainsConstraint(Constraint... theConstraints) throws DrasatorException {
	}
	
	/**
	 * Delegates with ContextSets.ALL, so the no-context form converts against every graph. Unlike
	 * the two methods below, this one is not final and subclasses may override it.
	 */
	@Override
	public String convertConstraint(final Constraint theConstraint) throws DrasatorException {
		return convertConstraint(ContextSets.ALL, theConstraint);
	}

	/**
	 * Final, so the no-context form always validates against ContextSets.ALL and cannot be
	 * redirected by a subclass.
	 */
	@Override
	public final boolean isValid(final Constraint... theConstraints) throws DrasatorException {
		return isValid(ContextSets.ALL, theConstraints);
	}
	
	/**
	 * Final; always reports violations across ContextSets.ALL.
	 */
	@Override
	public final CloseableIterator<ConstraintViolation<BindingSet>> getViolationBindings(Constraint... theConstraints)
			throws DrasatorException {
		return getViolationBindings(ContextSets.ALL, theConstraints);
	}
}

package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.Compare;

import org.openrdf.model.Literal;

/**
 * <p>Optimizated implementation of {@link Compare} that works when one of the BinaryValueProviders is a constant</p>
 *
 */
public interface ConstantToLiteralComparator {

	Literal getConstant();
	
	/**
	 * Tests theLiteral against getConstant() under theOp, without a general Compare evaluation.
	 */
	boolean compare(final Compare.Op theOp, final Literal theLiteral) throws ValueProviderException;
	
}

package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * Functional interface implementation for Leviathan built-in functions.
 *
 */
public final class Sq extends AbstractFunction implements MathFunction {
	    
	    /**
	     * Creates a new sq
	     */
		public Sq() {
			// Takes one argument and is named only by the Leviathan sq term.
			super(1, LeviathanFunctions.ontology().sq.stringValue());
		}
		
		/**
		 * Creates a new sq from an existing sq object
		 * @param theExpr The sq to copy
		 */
		private Sq(final Sq theExpr) {
			super(theExpr);
		}
		

		/**
		 *  Given an input value v, compute its square, v*v
		 *  @param theArgs The expression to evaluate
		 */
		@Override
		protected Value internalEvaluate(final Value... theArgs) throws ExpressionEvaluationException {
			
			try {
				// Integer input is squared as a double, so 3 gives the double 9.0, and integers
				// above 2^53 lose exactness.
				Literal aVal = assertNumericLiteral(theArgs[0]);
				// Math.pow with exponent 2 never throws. Magnitudes above about 1.34e154 square to
				// positive infinity.
				return DrasatorValueFactory.instance().createLiteral(Math.pow(aVal.doubleValue(), 2));
	    	}
	    	catch (ArithmeticException e) {
				  throw new ExpressionEvaluationException(e);
		    }
		    catch (NumberFormatException e) {
		    	  throw new ExpressionEvaluationException(e);
		    }
		  }
			  
	  
		  
	    @Override
	    public String toString() {
	        return "sq";
	    }


	     
	    /**
	     * This reuses toString, so changing the toString text also changes the operator string.
	     */
	    public String getOpString() {
	        return toString();
	    }
	    
	    @Override
	    public void accept(ExpressionVisitor theVisitor) {
	    	theVisitor.visit(this);
	    }

		@Override
		public Sq copy() {
			return new Sq(this);
		}
}

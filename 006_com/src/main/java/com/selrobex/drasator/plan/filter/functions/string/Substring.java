package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Range;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * The SUBSTRING function
 *
 */
public final class Substring  extends AbstractFunction implements StringFunction {

	/**
	 * Create the substring function
	 */
	public Substring() {
		// Accepts two or three arguments and answers to both the XPath and the SWRLB substring
		// names.
		super(Range.closed(2, 3), XPathFunctions.ontology().substring.stringValue(),
		        SWRLB.ontology().term("substring").stringValue());
	}

	/**
	 * @see com.selrobex.drasator.plan.filter.functions.Function#toString()
	 */
	@Override
	public String toString() {
		return "SUBSTRING";
	}

	/**
	 * @see com.selrobex.drasator.plan.filter.functions.AbstractFunction#internalEvaluate(org.openrdf.model.Value[])
	 */
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		// TODO handle cases with and without optional len param separately and possibly avoid round if not necessary
		final Literal aSource = assertStringLiteral(theArgs[0]);

		String aResult = aSource.stringValue();

		try {

			// NOTE: XPath starts indexing at 1 whereas Java starts indexing at 0
			double theStart = roundIfPossible(((Literal) theArgs[1]).doubleValue() - 1);
			// Without a length argument the whole string length is used, so the end index is
			// always clamped to the end of the string.
			double theLength = roundIfPossible(theArgs.length == 3 ? ((Literal) theArgs[2]).doubleValue() : aResult.length());
			double finalIndex  = theStart + theLength;

			// clamp the end index to the length of the string unless it is NaN
			if(!Double.isNaN(finalIndex)){
				// Worked example: SUBSTRING("hello", 2, 3) gives start 1 and end 4, which yields
				// "ell". A length of 10 clamps the end to 5.
				if( (finalIndex) > aResult.length()){
					finalIndex=aResult.length();
				}else {
					finalIndex=theStart + theLength;
				}
			}

			// an empty source, a NaN end index or a start past the end yields an empty result
			if (aSource.getLabel().equals("") || Double.isNaN(finalIndex) || theStart > finalIndex || finalIndex < 0d ) {
				aResult = "";
			}
			else if (theStart > 0d) {
				aResult = aResult.substring((int) (theStart), (int) (finalIndex));
			}
			else {
				// A start at or before the first character still keeps end = start + length.
				// SUBSTRING("hello", 0, 3) gives start -1 and end 2, which yields "he".
				aResult = aResult.substring(0, (int) (finalIndex));
			}


			if (aSource.getLanguage() != null) {

				// make sure we add the language tag to the output
				return Values.literal(aResult, aSource.getLanguage());
			}
			else if (aSource.getDatatype() != null) {

				// make sure we add the datatype to the output
				return Values.literal(aResult, aSource.getDatatype());
			}
			else {
				return Values.literal(aResult);
			}
		}
		catch (Exception e) {
			// Any failure while reading the numeric arguments or slicing is reported as an
			// evaluation error.
			throw new FunctionEvaluationException(e);
		}
	}

	/**
	 * Round the given double if it is mathematically possible to do so
	 * @param arg the number whose value to round
	 * @return the rounded number if possible
	 */
	private double roundIfPossible(Double arg){

		// NaN and infinities are passed through unrounded. Math.round would turn NaN into 0 and
		// infinities into the long extremes, which would hide the NaN check above.
		if( (arg.equals(Double.NaN)) || (arg.isInfinite()) ){
			return arg;}
		else{
			return Math.round(arg);

		}
	}
}

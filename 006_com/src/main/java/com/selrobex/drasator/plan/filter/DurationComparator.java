/*
 * Orders two duration literals and turns an indeterminate comparison into a
 * ValueProviderException. It takes each literal's duration directly when the literal already
 * carries one, and goes through CalendarUtils otherwise.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.rdf.model.DrasatorDurationLiteral;
import com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;

import org.openrdf.model.Literal;

class DurationComparator implements FixedTypeComparator {

	@Override
	public int compare(final Literal theLeft, final Literal theRight) throws ValueProviderException {

		final Duration aLeftDuration = getDuration(theLeft);
		final Duration aRightDuration = getDuration(theRight);
		
		int aResult = aLeftDuration.compare(aRightDuration);
		
		// XML Duration comparison is only a partial order: P1M against P30D, for instance, is
		// indeterminate because a month's length depends on which month it is.
		if (aResult == DatatypeConstants.INDETERMINATE) {
			throw new ValueProviderException("Duration comparison yielded indeterminate result.");
		}
		
		return aResult;
	}

	private Duration getDuration(final Literal theLiteral) throws ValueProviderException {
		
		if (theLiteral instanceof DrasatorDurationLiteral) {
			return ((DrasatorDurationLiteral)theLiteral).getDuration();
		}
		else {
			return CalendarUtils.assertDurationLiteral(theLiteral);
		}
	}
}

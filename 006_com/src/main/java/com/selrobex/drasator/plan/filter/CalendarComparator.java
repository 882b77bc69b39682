/*
 * Orders two date/time literals by their calendar values, returning the XML calendar comparison's
 * result and throwing ValueProviderException when that order is indeterminate.
 */
package com.selrobex.drasator.plan.filter;

import javax.xml.datatype.DatatypeConstants;

import org.openrdf.model.Literal;

class CalendarComparator implements FixedTypeComparator {

	@Override
	public int compare(final Literal theLeft, final Literal theRight) throws ValueProviderException {
		
		final int aResult = theLeft.calendarValue().compare(theRight.calendarValue());
		
		if (aResult == DatatypeConstants.INDETERMINATE) {
			throw new ValueProviderException("Date/time comparison yielded indeterminate result.");
		}
		
		return aResult;
	}
}

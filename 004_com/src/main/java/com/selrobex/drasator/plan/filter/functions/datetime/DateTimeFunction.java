/*
 * Marks date and time functions and groups their datatypes. dateTime appears in both DATE_TYPES
 * and TIME_TYPES, so it counts as a date type and as a time type.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.drasator.stark.Datatype;

import java.util.EnumSet;

public interface DateTimeFunction extends Function {
	EnumSet<Datatype> DATE_TYPES = EnumSet.of(Datatype.DATE, Datatype.DATETIME);
	EnumSet<Datatype> TIME_TYPES = EnumSet.of(Datatype.TIME, Datatype.DATETIME);

	static boolean isDateType(Datatype theType) {
		return DATE_TYPES.contains(theType);
	}

	static boolean isTimeType(Datatype theType) {
		return TIME_TYPES.contains(theType);
	}

	static boolean isDateTimeType(Datatype theType) {
		// Besides date and dateTime, any datatype whose IRI equals that of Datatype.TIME is
		// accepted.
		return DATE_TYPES.contains(theType) || theType.iri().equals(Datatype.TIME.iri());
	}

}

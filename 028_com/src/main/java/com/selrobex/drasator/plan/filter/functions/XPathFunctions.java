/*
 * Declares IRI constants for the standard XPath and XQuery function namespace, naming numeric,
 * date-time, duration and string functions. Every constant is built by the term helper, which
 * appends a local name to NS.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.drasator.stark.IRI;

import static com.drasator.stark.Values.iri;

/**
 * The XPath and XQuery Functions and Operators.
 */
public final class XPathFunctions {
	public static final String NS = "http://www.w3.org/2005/xpath-functions#";

	/**
	 * Package-private helper that concatenates NS and the local name. It is called from the static
	 * initializers below; because NS is a compile-time constant, it is already set when they run.
	 * For example, term("min") yields NS followed by min.
	 */
	static IRI term(final String theLocalName) {
		return iri(NS + theLocalName);
	}

	/**
	 * Numeric field names drop the numeric- prefix and turn hyphens into underscores: abs maps to
	 * numeric-abs, and integer_divide maps to numeric-integer-divide.
	 */
	public static final IRI abs = term("numeric-abs");
	public static final IRI floor = term("numeric-floor");
	public static final IRI ceil = term("numeric-ceil");
	public static final IRI round = term("numeric-round");
	/**
	 * min and max are the exceptions in this group, with no numeric- prefix in their local names.
	 */
	public static final IRI min = term("min");
	public static final IRI max = term("max");
	public static final IRI add = term("numeric-add");
	public static final IRI subtract = term("numeric-subtract");
	public static final IRI multiply = term("numeric-multiply");
	public static final IRI divide = term("numeric-divide");
	public static final IRI integer_divide = term("numeric-integer-divide");
	public static final IRI mod = term("numeric-mod");
	public static final IRI unary_plus = term("numeric-unary-plus");
	public static final IRI unary_minus = term("numeric-unary-minus");
	public static final IRI round_half_to_even = term("numeric-round-half-to-even");
	/**
	 * Component extractors follow a component-from-type pattern for dateTime, date, time and
	 * duration values. Field and local name differ only by underscores versus hyphens.
	 */
	public static final IRI year_from_dateTime = term("year-from-dateTime");
	public static final IRI month_from_dateTime = term("month-from-dateTime");
	public static final IRI day_from_dateTime = term("day-from-dateTime");
	public static final IRI hours_from_dateTime = term("hours-from-dateTime");
	public static final IRI minutes_from_dateTime = term("minutes-from-dateTime");
	public static final IRI seconds_from_dateTime = term("seconds-from-dateTime");
	public static final IRI timezone_from_dateTime = term("timezone-from-dateTime");
	public static final IRI year_from_date = term("year-from-date");
	public static final IRI month_from_date = term("month-from-date");
	public static final IRI day_from_date = term("day-from-date");
	public static final IRI timezone_from_date = term("timezone-from-date");
	public static final IRI hours_from_time = term("hours-from-time");
	public static final IRI minutes_from_time = term("minutes-from-time");
	public static final IRI seconds_from_time = term("seconds-from-time");
	public static final IRI timezone_from_time = term("timezone-from-time");
	/**
	 * Duration extractors have no timezone variant, unlike the dateTime, date and time groups
	 * above.
	 */
	public static final IRI years_from_duration = term("years-from-duration");
	public static final IRI months_from_duration = term("months-from-duration");
	public static final IRI days_from_duration = term("days-from-duration");
	public static final IRI hours_from_duration = term("hours-from-duration");
	public static final IRI minutes_from_duration = term("minutes-from-duration");
	public static final IRI seconds_from_duration = term("seconds-from-duration");
	/**
	 * String functions keep their local names apart from hyphens. For example, upper_case maps to
	 * upper-case, and substring_before maps to substring-before.
	 */
	public static final IRI upper_case = term("upper-case");
	public static final IRI lower_case = term("lower-case");
	public static final IRI string_length = term("string-length");
	public static final IRI substring = term("substring");
	public static final IRI starts_with = term("starts-with");
	public static final IRI ends_with = term("ends-with");
	public static final IRI concat = term("concat");
	public static final IRI substring_after = term("substring-after");
	public static final IRI substring_before = term("substring-before");
	public static final IRI contains = term("contains");
	public static final IRI encode_for_uri = term("encode-for-uri");
	public static final IRI replace = term("replace");
	public static final IRI matches = term("matches");
	public static final IRI normalize_space = term("normalize-space");
	public static final IRI translate = term("translate");
}

package com.selrobex.drasator;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import com.google.common.base.Joiner;

/**
 * <p>The fields of a {@link KernelEvent} as the kernel's event logs record them (one JSON object per event, keyed by
 * field name), and how each field's value is read from an event, written as text and read back from text.</p>
 *
 * <ul>
 *     <li>{@code TIME}: a {@link Calendar}; written as ISO 8601 ({@code 2014-01-07T10:15:30.000Z}); read from that, or
 *     from {@code 2014-01-07 10:15:30}, {@code 2014-01-07T10:15:30} or {@code 2014-01-07} (UTC)</li>
 *     <li>{@code EVENT}: the {@link KernelEventType}</li>
 *     <li>{@code FLAGS}: the set of {@link KernelEvent.Flags}, written as their names joined by {@code ", "}</li>
 *     <li>{@code DATABASE}, {@code USER}, {@code IP}, {@code VALUE}: text</li>
 *     <li>{@code QUERY}: the query text of a query event, none for other events</li>
 *     <li>{@code FILE}: the log file an event was read from; not part of the event itself</li>
 * </ul>
 */
public final class KernelEventLogging {

	public enum Field {
		FILE,
		TIME,
		EVENT,
		DATABASE,
		USER,
		IP,
		VALUE,
		QUERY,
		FLAGS
	}

	private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	private static final String[] TIME_INPUT_FORMATS = {
		TIME_FORMAT,
		"yyyy-MM-dd'T'HH:mm:ss.SSS",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd HH:mm:ss.SSS",
		"yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd"
	};

	private static final String FLAG_SEPARATOR = ", ";

	private KernelEventLogging() {
	}

	/**
	 * The field of the given name, e.g. {@code USER}.
	 *
	 * @throws IllegalArgumentException for a name that is no field
	 */
	public static Field getField(final String theName) {
		try {
			return Field.valueOf(theName);
		}
		catch (IllegalArgumentException | NullPointerException e) {
			throw new IllegalArgumentException("Unknown field: " + theName + ". Valid fields are " + Joiner.on(", ").join(Field.values()));
		}
	}

	/**
	 * The value of the field in the event, of the type {@link #parseFieldValue} reads; null when the event has none.
	 */
	public static Object getFieldValue(final KernelEvent<?> theEvent, final Field theField) {
		switch (theField) {
			case TIME:
				final Calendar aTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
				aTime.setTimeInMillis(theEvent.getTimestamp());
				return aTime;
			case EVENT:
				return theEvent.getType();
			case DATABASE:
				return theEvent.getDB();
			case USER:
				return theEvent.getUser();
			case IP:
				return theEvent.getIP();
			case VALUE:
				return theEvent.getValue() == null ? null : theEvent.getValue().toString();
			case QUERY:
				return theEvent.getValue() instanceof QueryInfo ? ((QueryInfo) theEvent.getValue()).getQuery() : null;
			case FLAGS:
				return theEvent.getFlags();
			case FILE:
				return null;
			default:
				throw new AssertionError("Invalid field " + theField);
		}
	}

	/**
	 * The value of the field in the event as text, as the logs write it; empty when the event has none.
	 */
	public static String getFormattedFieldValue(final KernelEvent<?> theEvent, final Field theField) {
		final Object aValue = getFieldValue(theEvent, theField);
		if (aValue == null) {
			return "";
		}

		switch (theField) {
			case TIME:
				return format((Calendar) aValue);
			case FLAGS:
				return ((EnumSet<?>) aValue).stream().map(Enum::name).collect(Collectors.joining(FLAG_SEPARATOR));
			case EVENT:
				return ((KernelEventType) aValue).name();
			default:
				return aValue.toString();
		}
	}

	/**
	 * Reads the value of the field from text, as log print's filters compare it with {@link #getFieldValue}: a
	 * {@link Calendar} for TIME, a {@link KernelEventType} for EVENT and one {@link KernelEvent.Flags} for FLAGS (names in
	 * any case), the text for the others; null for null text.
	 *
	 * @throws IllegalArgumentException for a text that is no value of the field
	 */
	public static Object parseFieldValue(final Field theField, final String theText) {
		if (theText == null) {
			return null;
		}

		switch (theField) {
			case TIME:
				return parseTime(theText.trim());
			case EVENT:
				// in any case, as log print's filters write them (event=query)
				for (KernelEventType aType : KernelEventType.values()) {
					if (aType.name().equalsIgnoreCase(theText.trim())) {
						return aType;
					}
				}
				throw new IllegalArgumentException("Unknown event type: " + theText);
			case FLAGS:
				// one flag, in any case: log print's filters (flags=failure) compare it with the first flag of an event
				return parseFlag(theText.trim());
			default:
				return theText;
		}
	}

	private static KernelEvent.Flags parseFlag(final String theName) {
		for (KernelEvent.Flags aFlag : KernelEvent.Flags.values()) {
			if (aFlag.name().equalsIgnoreCase(theName)) {
				return aFlag;
			}
		}
		throw new IllegalArgumentException("Unknown flag: " + theName + ". Valid flags are " + Joiner.on(", ").join(KernelEvent.Flags.values()));
	}

	private static String format(final Calendar theTime) {
		final SimpleDateFormat aFormat = new SimpleDateFormat(TIME_FORMAT, Locale.ROOT);
		aFormat.setTimeZone(theTime.getTimeZone());
		return aFormat.format(theTime.getTime());
	}

	private static Calendar parseTime(final String theText) {
		for (String aPattern : TIME_INPUT_FORMATS) {
			final SimpleDateFormat aFormat = new SimpleDateFormat(aPattern, Locale.ROOT);
			aFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			aFormat.setLenient(false);

			final ParsePosition aPos = new ParsePosition(0);
			final Date aDate = aFormat.parse(theText, aPos);
			if (aDate != null && aPos.getIndex() == theText.length()) {
				final Calendar aTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
				aTime.setTime(aDate);
				return aTime;
			}
		}

		throw new IllegalArgumentException("Invalid time: " + theText + ", expected e.g. 2014-01-07 or 2014-01-07T10:15:30.000Z");
	}
}

package com.selrobex.common.util;

import com.google.common.base.Splitter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * {@link Properties} with typed getters (a value that can't be read as the type gives the default),
 * lists written as comma separated values, and selecting or renaming keys.
 */
public class EnhancedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	public EnhancedProperties() {
	}

	/**
	 * Properties with the entries of the given ones
	 */
	public EnhancedProperties(final Properties theProperties) {
		if (theProperties != null) {
			putAll(theProperties);
		}
	}

	/**
	 * Properties read from the stream (in {@link Properties#load(InputStream)} format); the stream
	 * is not closed
	 */
	public EnhancedProperties(final InputStream theStream) throws IOException {
		load(theStream);
	}

	/**
	 * Whether the properties have the key in any letter case
	 */
	public static boolean containsKeyIgnoreCase(final Properties theProperties, final String theKey) {
		for (Object aKey : theProperties.keySet()) {
			if (aKey.toString().equalsIgnoreCase(theKey)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A copy of these properties
	 */
	public EnhancedProperties copy() {
		return new EnhancedProperties(this);
	}

	private String trimmed(final String theKey) {
		final String aValue = getProperty(theKey);
		return aValue == null ? null : aValue.trim();
	}

	/**
	 * The value as a boolean, false if absent
	 */
	public boolean getPropertyAsBoolean(final String theKey) {
		return getPropertyAsBoolean(theKey, false);
	}

	/**
	 * The value as a boolean ("true" in any case is true, any other value false), or the default if
	 * absent
	 */
	public boolean getPropertyAsBoolean(final String theKey, final boolean theDefault) {
		final String aValue = trimmed(theKey);
		return aValue == null || aValue.isEmpty() ? theDefault : Boolean.parseBoolean(aValue);
	}

	/**
	 * The value as an int, or the default if absent or not a number
	 */
	public int getPropertyAsInt(final String theKey, final int theDefault) {
		final String aValue = trimmed(theKey);
		try {
			return aValue == null ? theDefault : Integer.parseInt(aValue);
		}
		catch (NumberFormatException e) {
			return theDefault;
		}
	}

	/**
	 * The value as a long, or the default if absent or not a number
	 */
	public long getPropertyAsLong(final String theKey, final long theDefault) {
		final String aValue = trimmed(theKey);
		try {
			return aValue == null ? theDefault : Long.parseLong(aValue);
		}
		catch (NumberFormatException e) {
			return theDefault;
		}
	}

	/**
	 * The value as a float, or the default if absent or not a number
	 */
	public float getPropertyAsFloat(final String theKey, final float theDefault) {
		final String aValue = trimmed(theKey);
		try {
			return aValue == null ? theDefault : Float.parseFloat(aValue);
		}
		catch (NumberFormatException e) {
			return theDefault;
		}
	}

	/**
	 * The comma separated values of the property, trimmed, without empty ones; empty if absent
	 */
	public List<String> getPropertyAsList(final String theKey) {
		final String aValue = getProperty(theKey);
		if (aValue == null) {
			return Collections.emptyList();
		}
		return new ArrayList<>(Splitter.on(',').trimResults().omitEmptyStrings().splitToList(aValue));
	}

	/**
	 * The properties whose keys pass the predicate
	 */
	public EnhancedProperties select(final Predicate<? super String> theKeys) {
		final EnhancedProperties aResult = new EnhancedProperties();
		for (String aKey : stringPropertyNames()) {
			if (theKeys.test(aKey)) {
				aResult.setProperty(aKey, getProperty(aKey));
			}
		}
		return aResult;
	}

	/**
	 * The properties with each key replaced by the function's result on it
	 */
	public EnhancedProperties transformKeys(final Function<? super String, String> theFunction) {
		final EnhancedProperties aResult = new EnhancedProperties();
		for (String aKey : stringPropertyNames()) {
			aResult.setProperty(theFunction.apply(aKey), getProperty(aKey));
		}
		return aResult;
	}

	/**
	 * The properties split in groups of the keys the function gives the same result for
	 */
	public Iterable<EnhancedProperties> partitionByKeys(final Function<? super String, ?> theFunction) {
		final Map<Object, EnhancedProperties> aGroups = new LinkedHashMap<>();
		for (String aKey : stringPropertyNames()) {
			aGroups.computeIfAbsent(theFunction.apply(aKey), k -> new EnhancedProperties()).setProperty(aKey, getProperty(aKey));
		}
		return new ArrayList<>(aGroups.values());
	}
}

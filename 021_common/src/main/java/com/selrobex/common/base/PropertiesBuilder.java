package com.selrobex.common.base;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Builds {@link Properties}; also writes properties to text and reads them back.
 */
public class PropertiesBuilder {

	private final Properties mProperties;

	private final String mPrefix;

	private PropertiesBuilder(final Properties theProperties, final String thePrefix) {
		mProperties = theProperties;
		mPrefix = thePrefix;
	}

	public static PropertiesBuilder create() {
		return new PropertiesBuilder(new Properties(), "");
	}

	/**
	 * A builder starting from a copy of the given properties
	 */
	public static PropertiesBuilder create(final Properties theProperties) {
		final Properties aCopy = new Properties();
		aCopy.putAll(theProperties);
		return new PropertiesBuilder(aCopy, "");
	}

	/**
	 * A builder of the same properties that puts the prefix before the keys it is given
	 */
	public PropertiesBuilder withPrefix(final String thePrefix) {
		return new PropertiesBuilder(mProperties, mPrefix + thePrefix);
	}

	public PropertiesBuilder set(final String theKey, final String theValue) {
		mProperties.setProperty(mPrefix + theKey, theValue);
		return this;
	}

	public PropertiesBuilder setTrue(final String theKey) {
		return set(theKey, "true");
	}

	public PropertiesBuilder setFalse(final String theKey) {
		return set(theKey, "false");
	}

	public PropertiesBuilder remove(final String theKey) {
		mProperties.remove(mPrefix + theKey);
		return this;
	}

	public String getProperty(final String theKey) {
		return mProperties.getProperty(mPrefix + theKey);
	}

	/**
	 * A copy of the properties built
	 */
	public Properties build() {
		final Properties aResult = new Properties();
		aResult.putAll(mProperties);
		return aResult;
	}

	@Override
	public String toString() {
		return propertiesToString(mProperties);
	}

	/**
	 * The properties read from text in {@link Properties#load} format
	 */
	public static Properties propertiesFromString(final String theText) {
		final Properties aProperties = new Properties();
		if (theText != null) {
			try {
				aProperties.load(new StringReader(theText));
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return aProperties;
	}

	/**
	 * The properties as text in {@link Properties#load} format, one per line sorted by key, without
	 * the date comment {@link Properties#store} writes
	 */
	public static String propertiesToString(final Properties theProperties) {
		final Properties aSorted = new Properties() {
			@Override
			public synchronized java.util.Set<java.util.Map.Entry<Object, Object>> entrySet() {
				return new TreeMap<>(theProperties).entrySet();
			}
		};
		final StringWriter aWriter = new StringWriter();
		try {
			aSorted.store(aWriter, null);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// the first line is the date comment
		final String aText = aWriter.toString();
		return aText.startsWith("#") ? aText.substring(aText.indexOf('\n') + 1) : aText;
	}

	/**
	 * The properties read from the file
	 */
	public static Properties propertiesFromFile(final File theFile) throws IOException {
		final Properties aProperties = new Properties();
		try (InputStream aStream = Files.newInputStream(theFile.toPath())) {
			aProperties.load(aStream);
		}
		return aProperties;
	}
}

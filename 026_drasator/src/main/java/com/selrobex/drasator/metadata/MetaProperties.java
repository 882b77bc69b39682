package com.selrobex.drasator.metadata;

import com.selrobex.drasator.SystemStatusOptions;
import com.selrobex.drasator.db.DatabaseOptions;
import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Utility methods for working with {@link MetaProperty}
 * </p>
 */
public final class MetaProperties {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(MetaProperties.class);

	/**
	 * The registry is keyed by property name, matching MetaProperty equality, which also uses only
	 * the name.
	 */
	private static final Map<String, MetaProperty<?>> ALL_PROPS = Maps
			.newConcurrentMap();

	/**
	 * Only ConfigProperty instances can pass. Every other kind of property is rejected by this
	 * test and by CREATABLE.
	 */
	public static final Predicate<MetaProperty<?>> WRITABLE = (theOption) -> {
		return theOption instanceof ConfigProperty
				&& ((ConfigProperty<?>) theOption).isWritable();
	};

	public static final Predicate<MetaProperty<?>> CREATABLE = (theOption) -> {
		return theOption instanceof ConfigProperty
				&& ((ConfigProperty<?>) theOption).isCreatable();
	};

	/**
	 * Names are compared segment by segment on '.'. So "index.disk.size" sorts before "index.type"
	 * because "disk" < "type", and "a.b" sorts before "a.b.c".
	 */
	public static final Ordering<MetaProperty<?>> NAME_ORDERING = Ordering
			.<String>natural()
			.lexicographical()
			.onResultOf(new Function<String, Iterable<String>>() {
				final Splitter mSplitter = Splitter.on('.');

				@Override
				public Iterable<String> apply(String theArg) {
					return mSplitter.split(theArg);
				}
			}).onResultOf(MetaProperty::getName);

	static {

		// This runs when the class initializes, so these providers' properties are visible to get
		// and contains before any explicit register call.
		register(DatabaseOptions.class);
		register(SystemStatusOptions.class);
	}

	/**
	 * Returns the property with the given <code>name</code> or <code>null</code> if no
	 * such property exists.
	 * 
	 * @param name
	 *            the name of the property
	 * @return the property with the given name
	 */
	public static <T> MetaProperty<T> get(final String name) {
		// The cast is unchecked. The caller's T is not checked against the property's real type,
		// so a mismatch only shows where the value is used.
		return (MetaProperty<T>) ALL_PROPS.get(name);
	}

	/**
	 * Returns <code>true</code> if there is a {@link MetaProperty} with the given
	 * <code>name</code>
	 * 
	 * @param theName
	 *            the name of the property
	 * @return <code>true</code> iff there is a property with the given name
	 * 
	 */
	public static boolean contains(String theName) {
		return ALL_PROPS.containsKey(theName);
	}

	/**
	 * Returns <code>true</code> if the given <code>option</code> is recognized
	 * 
	 * @param theOption
	 *            the property to test
	 * @return <code>true</code> iff the given <code>option</code> is recognized
	 */
	public static boolean contains(final MetaProperty<?> theOption) {
		return ALL_PROPS.containsKey(theOption.getName());
	}

	/**
	 * Returns all known properties
	 * 
	 * @return the known properties
	 */
	public static Iterable<MetaProperty<?>> allProperties() {
		// This is a read-only view over the live registry, so properties registered later appear
		// in it too.
		return Collections.unmodifiableCollection(ALL_PROPS.values());
	}

	/**
	 * Returns the subset of legal properties that affect the database
	 * 
	 * @return the subset of legal properties that affect the database
	 */
	public static Iterable<MetaProperty<?>> databaseProperties() {
		return Iterables.filter(allProperties(), MetaProperty::isDatabase);
	}

	/**
	 * Returns the subset of legal that affect in-memory indexes
	 * @return the subset of legal that affect the in-memory indexes
	 */
	public static Iterable<MetaProperty<?>> memoryProperties() {
		return Iterables.filter(allProperties(), MetaProperty::isMemoryIndex);
	}

	/**
	 * Returns the subset of legal that affect on-disk indexes
	 * @return the subset of legal that affect the on-disk indexes
	 */
	public static Iterable<MetaProperty<?>> diskProperties() {
		return Iterables.filter(allProperties(), MetaProperty::isDiskIndex);
	}

	/**
	 * Returns the subset of legal that affect indexes.
	 * @return the subset of legal that affect the indexes
	 */
	public static Iterable<MetaProperty<?>> indexProperties() {
		// A property flagged both memory and disk appears twice.
		return Iterables.concat(memoryProperties(), diskProperties());
	}

	@SuppressWarnings("unchecked") public static Iterable<ConfigProperty<?>> configProperties(Iterable<MetaProperty<?>> theProperties) {
		// The raw cast holds because the filter keeps only ConfigProperty instances.
		return (Iterable) Iterables.filter(theProperties, ConfigProperty.class);
	}

	@SuppressWarnings("unchecked") public static Iterable<InfoProperty<?>> infoProperties(Iterable<MetaProperty<?>> theProperties) {
		return (Iterable) Iterables.filter(theProperties, InfoProperty.class);
	}

	/**
	 * Returns an {@link Metadata} with each of the given meta properties that has a
	 * default value set to that default.
	 * 
	 * @param theDrasatorOptions
	 *            the list of known options
	 * @return a new option list with defaults
	 */
	public static Metadata defaults(Iterable<MetaProperty<?>> theDrasatorOptions) {
		Metadata aOptions = Metadata.create();
		for (MetaProperty aOption : theDrasatorOptions) {
			// A property without a default stays unset rather than being set to null.
			if (aOption.getDefaultValue() != null) {
				aOptions.set(aOption, aOption.getDefaultValue());
			}
		}

		return aOptions;
	}

	/**
	 * Returns a new {@link Metadata} object with only the properties accepted by
	 * <code>theFilter</code> predicate
	 * 
	 * @param theOptions
	 *            the options metadata to be filtered
	 * @param theFilter
	 *            the predicate of properties which should be kept
	 * @return new filtered {@link Metadata} object
	 */
	public static Metadata filter(Metadata theOptions,
			Predicate<MetaProperty<?>> theFilter) {
		Metadata aNewOptions = Metadata.create();
		for (MetaProperty aOption : theOptions) {
			if (theFilter.test(aOption)) {
				// Each kept property carries the value it has in theOptions.
				aNewOptions.set(aOption, theOptions.get(aOption));
			}
		}

		return aNewOptions;
	}

	/**
	 * Returns a new dual-option object which contains all options originally set for
	 * that {@link Metadata} object.
	 * 
	 * @param theOptions
	 *            the existing options
	 * @param theFilter
	 *            the predicate determining what goes into the first partition
	 * @param theMemory
	 *            the memory flag passed to the partitioned metadata
	 * @return the partitioned options
	 */
	public static PartitionedMetadata partition(Metadata theOptions,
			Predicate<MetaProperty<?>> theFilter, boolean theMemory) {
		return new PartitionedMetadata(theOptions, theFilter, theMemory);
	}

	/**
	 * Returns the merged set of combined <code>Metadata</code> objects.
	 * 
	 * @param theOptionsArray
	 *            Metadata objects to combine
	 * @return merges property map from given Metadata map
	 */
	public static Metadata combine(Metadata... theOptionsArray) {
		Metadata aResult = Metadata.create();
		// The inputs are applied in the order given.
		for (Metadata aOptions : theOptionsArray) {
			aResult.setAll(aOptions);
		}
		return aResult;
	}

	/**
	 * Register a set of options with the option handler
	 * 
	 * @param aProvider
	 *            the set of options to include
	 */
	public static synchronized void register(
			Class<? extends MetaPropertyProvider> aProvider) {
		// New names are collected apart and merged at the end. The duplicate check covers names
		// already registered and names repeated within this provider.
		Map<String, MetaProperty<?>> aBuilder = Maps.newHashMap();
		LOGGER.debug("Process option provider: {}", aProvider);

		for (Field aField : aProvider.getDeclaredFields()) {
			try {
				// Passing null reads static fields only. Instance or inaccessible fields throw,
				// and the catch skips them.
				Object aFieldValue = aField.get(null);

				if (aFieldValue instanceof MetaProperty) {
					MetaProperty aOption = (MetaProperty<?>) aFieldValue;
					LOGGER.debug("Register option: {}", aOption.getName());
					// The first registration of a name always wins. Later duplicates are only
					// logged at debug level.
					if (aBuilder.containsKey(aOption.getName())
							|| ALL_PROPS.containsKey(aOption.getName())) {
						LOGGER.debug("Cannot register duplicate option: {}", aOption);
					} else {
						aBuilder.put(aOption.getName(), aOption);
					}
				}
			} catch (Exception e) {
				// fields that cannot be read statically are skipped
			}
		}

		ALL_PROPS.putAll(aBuilder);
	}

	private MetaProperties() {

	}
}

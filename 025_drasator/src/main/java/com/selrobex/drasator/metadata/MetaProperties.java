package com.selrobex.drasator.metadata;

import com.selrobex.drasator.SystemStatusOptions;
import com.selrobex.drasator.db.DatabaseOptions;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>A helper class for building various metadata options (e.g., get all the registered Metadata keys).</p>
 * 
 */
public final class MetaProperties {

	private static final Logger LOGGER = LoggerFactory.getLogger(MetaProperties.class);
	
	/**
	 * A map of property names to the registered properties.
	 */
	private static final Map<String, MetaProperty<?>> ALL_PROPS = Maps.newHashMap();

	/**
	 * Static helpers only; never instantiated.
	 */
	private MetaProperties() {
	}

	/**
	 * Get the instance with the matching name, null otherwise
	 */
	public static <T> MetaProperty<T> get(final String name) {
		// The cast is unchecked: a caller asking for the wrong T gets a ClassCastException only
		// when using the value. Unknown names give null.
		return (MetaProperty<T>) ALL_PROPS.get(name);
	}

	/**
	 * A {@link Predicate}, which is true if the {@link MetaProperty} is a {@link ConfigProperty}, false otherwise.
	 */
	public static final Predicate<MetaProperty<?>> CONFIG = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply( MetaProperty<?> theOption) {
			return theOption.isConfig();
		}
	};

	/**
	 * A {@link Predicate}, which is true if the {@link MetaProperty} is a {@link InfoProperty}, false otherwise.
	 */
	public static final Predicate<MetaProperty<?>> INFO = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply( MetaProperty<?> theOption) {
			return theOption.isInfo();
		}
	};

	/**
	 * A {@link Predicate}, which is true if the {@link MetaProperty} is a readable property, false otherwise.
	 */
	public static final Predicate<MetaProperty<?>> READABLE = new Predicate< MetaProperty<?>>() {
		@Override
		public boolean apply( MetaProperty<?> theOption) {
			return theOption.isReadable();
		}
	};

	/**
	 * A {@link Predicate}, which is true if the {@link MetaProperty} is a Writable property, false otherwise.
	 */
	public static final Predicate<MetaProperty<?>> WRITABLE = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply( MetaProperty<?> theOption) {
			// Only ConfigProperty can be writable, so info properties are always rejected here.
			return theOption instanceof ConfigProperty && ((ConfigProperty)theOption).isWritable();
		}
	};

	/**
	 * A {@link Predicate}, which is true if the {@link MetaProperty} is a creatable property, false otherwise.
	 */
	public static final Predicate<MetaProperty<?>> CREATABLE = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply( MetaProperty<?> theOption) {
			return theOption instanceof ConfigProperty && ((ConfigProperty)theOption).isCreatable();
		}
	};
	/**
	 * A {@link Predicate}, which is true if the {@link MetaProperty} is known by MetaProperties.
	 */
	public static final Predicate<MetaProperty<?>> RECOGNIZED = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply( MetaProperty<?> theOption) {
			// Membership is by name only, matching MetaProperty.equals.
			return contains(theOption);
		}
	};

	/**
	 * A {@link Predicate}, which is true if the {@link MetaProperty} is a database option, false otherwise.
	 */
	public static final Predicate<MetaProperty<?>> DB_OPTION = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply( MetaProperty<?> theOption) {
			return theOption.isDatabase();
		}
	};

	/**
	 * A {@link Predicate}, which is true if the {@link MetaProperty} is a database index option.
	 */
	public static final Predicate<MetaProperty<?>> INDEX_OPTION = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply( MetaProperty<?> theOption) {
			return theOption.isIndex();
		}
	};
	/**
	 * A {@link Predicate}, which is true if the {@link MetaProperty} is a database memory index option.
	 */
	public static final Predicate<MetaProperty<?>> MEM_OPTION = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply( MetaProperty<?> theOption) {
			return theOption.isMemoryIndex();
		}
	};

	/**
	 * A {@link Predicate}, which is true if the {@link MetaProperty} is a disk index option, false otherwise.
	 */
	public static final Predicate<MetaProperty<?>> DISK_OPTION = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply( MetaProperty<?> theOption) {
			return theOption.isDiskIndex();
		}
	};

	/**
	 * A {@link Predicate} that is <code>true</code> if the option is temporary and should not be
	 * persisted in any way.
	 */
	public static final Predicate<MetaProperty<?>> TEMPORARY = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply( MetaProperty<?> theOption) {
			return theOption.isTemporary();
		}
	};

	/**
	 * A function for extracting the name of a {@link MetaProperty}.
	 */
	public static final Function<MetaProperty<?>, String> PROP_TO_NAME = new Function<MetaProperty<?>, String>() {
		@Override
		public String apply( MetaProperty<?> theOption) {
			return theOption.getName();
		}
	};
	/**
	 * A function for getting a {@link MetaProperty} from a String.
	 */
	public static final Function<String, MetaProperty<?>> NAME_TO_PROP = new Function<String, MetaProperty<?>>() {
		@Override
		public MetaProperty<?> apply( String theName) {
			return get(theName);
		}
	};

	/**
	 * An ordering of Options comparing the dot-separated parts of their names lexicographically.
	 */
	public static final Ordering<MetaProperty<?>> NAME_ORDERING =
			Ordering.natural()
			        .lexicographical()
			        .onResultOf(new Function<String, Iterable<String>>() {
				        // Names are split on '.' and compared part by part. Plain string order
				        // puts "a-b.c" before "a.b" because '-' sorts before '.', while here "a.b"
				        // comes first since part "a" precedes "a-b".
				        final Splitter mSplitter = Splitter.on('.');

				        @Override
				        public Iterable<String> apply( String theArg) {
					        return mSplitter.split(theArg);
				        }
			        })
			        .onResultOf(PROP_TO_NAME);


	/**
	 * Returns true if a MetaProperty with the provided name is registered
	 */
	public static boolean contains(final String theName) {
		return ALL_PROPS.containsKey(theName);
	}

	/**
	 * Returns true if the MetaProperty is known in MetaProperties
	 */
	public static boolean contains(MetaProperty<?> theOption) {
		return ALL_PROPS.containsKey(theOption.getName());
	}

	public static Iterable<MetaProperty<?>> allProperties() {
		// A read-only view of the live registry, so properties registered later also appear.
		return Collections.unmodifiableCollection(ALL_PROPS.values());
	}

	public static Iterable<MetaProperty<?>> databaseProperties() {
		// Filtered lazily; each iteration re-reads the registry.
		return Iterables.filter(allProperties(), DB_OPTION);
	}

	public static Iterable<MetaProperty<?>> memoryProperties() {
		return Iterables.filter(allProperties(), MEM_OPTION);
	}

	public static Iterable<MetaProperty<?>> diskProperties() {
		return Iterables.filter(allProperties(), DISK_OPTION);
	}
	
	public static Iterable<MetaProperty<?>> indexProperties() {
		// A property with both memory and disk flags appears twice.
		return Iterables.concat(memoryProperties(), diskProperties());
	}
	
	
	/**
	 * Return the config properties from the passed in properties
	 */
	public static Iterable<ConfigProperty<?>> configProperties(Iterable<MetaProperty<?>> theProperties) {
		// Selection is by runtime class; the raw cast only adapts Guava's result to the wildcard
		// type.
		return (Iterable) Iterables.filter(theProperties, ConfigProperty.class);
	}

	/**
	 * Return the info properties from the passed in properties
	 */
	public static Iterable<InfoProperty<?>> infoProperties(Iterable<MetaProperty<?>> theProperties) {
		return (Iterable) Iterables.filter(theProperties, InfoProperty.class);
	}


	/**
	 * Return a {@link Metadata} which includes the default values for the given options.
	 */
	public static Metadata defaults( Iterable<MetaProperty<?>> theDrasatorOptions) {
		Metadata aOptions = Metadata.create();
		for (MetaProperty aOption : theDrasatorOptions) {
			// Properties created with only a class have a null default and are left out.
			if (aOption.getDefaultValue() != null) {
				aOptions.set(aOption, aOption.getDefaultValue());
			}
		}
		return aOptions;
	}

	/**
	 * Filter the {@link Metadata} with the given filter predicate.
	 */
	public static Metadata filter(Metadata theOptions, Predicate<MetaProperty<?>> theFilter) {
		Metadata aNewOptions = Metadata.create();
		for (MetaProperty aOption : theOptions) {
			if (theFilter.apply(aOption)) {
				aNewOptions.set(aOption, theOptions.get(aOption));
			}
		}
		return aNewOptions;
	}

	/**
	 * Partition the Metadata using the passed in filter.
	 */
	public static PartitionedMetadata partition(Metadata theOptions, Predicate<MetaProperty<?>> theFilter, boolean theMemory) {
		return new PartitionedMetadata(theOptions, theFilter, theMemory);
	}

	/**
	 * Combine multiple {@link Metadata} instances into one.
	 */
	public static Metadata combine(Metadata... theOptionsArray) {
		Metadata aResult = Metadata.create();
		for (Metadata aOptions : theOptionsArray) {
			// Starting from an empty Metadata, the arguments are applied in order.
			aResult.setAll(aOptions);
		}
		return aResult;
	}

	/**
	 * Register the options from the provider
	 */
	public static synchronized void register(final Class<? extends MetaPropertyProvider> aProvider) {
		// Names are gathered in a local map first, so a name that repeats within this provider or
		// is already registered keeps its first property; later ones are only logged. Nothing is
		// added until the whole provider has been scanned.
		Map<String, MetaProperty<?>> aBuilder = Maps.newHashMap();
		LOGGER.debug("Process option provider: {}", aProvider);
		for (Field aField : aProvider.getDeclaredFields()) {

			try {
				// Passing null reads static fields only. Instance fields and fields that
				// reflection may not access throw and are skipped by the catch below.
				Object aFieldValue = aField.get(null);
				if (aFieldValue instanceof MetaProperty) {
					MetaProperty aOption = (MetaProperty) aFieldValue;
					LOGGER.debug("Register option: {}", aOption.getName());
					if (!aBuilder.containsKey(aOption.getName()) && !ALL_PROPS.containsKey(aOption.getName())) {
						aBuilder.put(aOption.getName(), aOption);
					} else {
						LOGGER.debug("Cannot register duplicate option: {}", aOption);
					}
				}
			} catch (Exception e) { /* fields that cannot be read statically are skipped */ }
		}
		ALL_PROPS.putAll(aBuilder);
	}

	static {
		// Runs on class load, so the built-in providers are registered before any lookup through
		// this class.
		register(DatabaseOptions.class);
		register(SystemStatusOptions.class);
	}
}

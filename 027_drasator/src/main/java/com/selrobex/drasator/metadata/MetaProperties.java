/*
 * Keeps one process-wide registry of MetaProperty objects keyed by name and offers Guava
 * predicates, functions and an ordering to select, convert and sort properties, plus helpers that
 * build, filter, split and merge Metadata. register reads the static fields of a provider class by
 * reflection. It copies every MetaProperty it finds into the map of all properties and into
 * narrower database, memory-index and disk-index maps, all held by one private instance. The
 * static initializer registers DatabaseOptions when the class loads, so get and contains already
 * see those properties before any caller registers more. The returned collections are views over
 * these maps, so later registrations show through them.
 */
package com.selrobex.drasator.metadata;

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

public final class MetaProperties {
	private static final Logger LOGGER = LoggerFactory.getLogger(MetaProperties.class);

	public static final Predicate<MetaProperty<?>> CONFIG = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply(MetaProperty<?> theOption) {
			return theOption.isConfig();
		}
	};

	public static final Predicate<MetaProperty<?>> INFO = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply(MetaProperty<?> theOption) {
			return theOption.isInfo();
		}
	};

	public static final Predicate<MetaProperty<?>> READABLE = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply(MetaProperty<?> theOption) {
			return theOption.isReadable();
		}
	};

	public static final Predicate<MetaProperty<?>> WRITABLE = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply(MetaProperty<?> theOption) {
			// Only ConfigProperty instances can count as writable; any other property yields false
			// without the cast being attempted.
			return theOption instanceof ConfigProperty && ((ConfigProperty<?>) theOption).isWritable();
		}
	};

	public static final Predicate<MetaProperty<?>> CREATABLE = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply(MetaProperty<?> theOption) {
			return theOption instanceof ConfigProperty && ((ConfigProperty<?>) theOption).isCreatable();
		}
	};

	/**
	 * Matching is by name alone, so a different object that carries a registered name is still
	 * recognized.
	 */
	public static final Predicate<MetaProperty<?>> RECOGNIZED = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply(MetaProperty<?> theOption) {
			return contains(theOption);
		}
	};

	public static final Predicate<MetaProperty<?>> DB_OPTION = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply(MetaProperty<?> theOption) {
			return theOption.isDatabase();
		}
	};

	public static final Predicate<MetaProperty<?>> INDEX_OPTION = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply(MetaProperty<?> theOption) {
			return theOption.isIndex();
		}
	};

	public static final Predicate<MetaProperty<?>> MEM_OPTION = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply(MetaProperty<?> theOption) {
			return theOption.isMemoryIndex();
		}
	};

	public static final Predicate<MetaProperty<?>> DISK_OPTION = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply(MetaProperty<?> theOption) {
			return theOption.isDiskIndex();
		}
	};

	public static final Predicate<MetaProperty<?>> TEMPORARY = new Predicate<MetaProperty<?>>() {
		@Override
		public boolean apply(MetaProperty<?> theOption) {
			return theOption.isTemporary();
		}
	};

	public static final Function<MetaProperty<?>, String> PROP_TO_NAME = new Function<MetaProperty<?>, String>() {
		@Override
		public String apply(MetaProperty<?> theOption) {
			return theOption.getName();
		}

	};

	public static final Function<String, MetaProperty<?>> NAME_TO_PROP = new Function<String, MetaProperty<?>>() {
		@Override
		public MetaProperty<?> apply(String theName) {
			return get(theName);
		}
	};

	/**
	 * Names are split on dots and compared segment by segment, so a shorter prefix sorts first.
	 * For example, "a.b" sorts before "a-c" because segment "a" is a prefix of "a-c", although
	 * plain string order would put "a-c" first, since '-' is below '.'.
	 */
	@SuppressWarnings("Convert2Diamond")
	public static final Ordering<MetaProperty<?>> NAME_ORDERING = Ordering.<String>natural().lexicographical()
							                                               .onResultOf(new Function<String, Iterable<String>>() {
								                                               final Splitter mSplitter = Splitter.on('.');
								                                               @Override
								                                               public Iterable<String> apply(String theArg) {
									                                               return mSplitter.split(theArg);
								                                               }
							                                               })
							                                               .onResultOf(PROP_TO_NAME);

	/**
	 * The cast checks nothing: an unknown name returns null from the map, and a wrong T only fails
	 * with a ClassCastException where the value is later used.
	 */
	@SuppressWarnings({"unchecked"})
	public static <T> MetaProperty<T> get(String name) {
		return (MetaProperty<T>) Instance.mAllOptions.get(name);
	}

	public static boolean contains(String theName){
		return Instance.mAllOptions.containsKey(theName);
	}

	public static boolean contains(MetaProperty<?> theOption){
		return Instance.mAllOptions.containsKey(theOption.getName());
	}

	public static Iterable<MetaProperty<?>> allProperties(){
		return Collections.unmodifiableCollection(Instance.mAllOptions.values());
	}

	public static Iterable<MetaProperty<?>> databaseProperties(){
		return Collections.unmodifiableCollection(Instance.mDbOptions.values());
	}

	public static Iterable<MetaProperty<?>> memoryProperties(){
		return Collections.unmodifiableCollection(Instance.mMemOptions.values());
	}

	public static Iterable<MetaProperty<?>> diskProperties(){
		return Collections.unmodifiableCollection(Instance.mDiskOptions.values());
	}

	/**
	 * Memory properties come first, then disk ones; a property registered in both maps appears
	 * twice.
	 */
	public static Iterable<MetaProperty<?>> indexProperties(){
		return Iterables.concat(memoryProperties(), diskProperties());
	}

	/**
	 * Returns a lazy filtered view over the argument, so later changes to the source show in it;
	 * the raw cast does not check element types.
	 */
	@SuppressWarnings("unchecked")
	public static Iterable<ConfigProperty<?>> configProperties(Iterable<MetaProperty<?>> theProperties) {
		return (Iterable) Iterables.filter(theProperties, CONFIG);
	}

	@SuppressWarnings("unchecked")
	public static Iterable<InfoProperty<?>> infoProperties(Iterable<MetaProperty<?>> theProperties) {
		return (Iterable) Iterables.filter(theProperties, INFO);
	}

	/**
	 * Properties whose default is null are left out, so the result holds only non-null defaults.
	 */
	public static Metadata defaults(Iterable<MetaProperty<?>> theDrasatorOptions) {
		Metadata aOptions = Metadata.create();
		for (MetaProperty aOption : theDrasatorOptions) {
			if(aOption.getDefaultValue() != null) {
				aOptions.set(aOption, aOption.getDefaultValue());
			}
		}
		return aOptions;
	}

	/**
	 * Values are copied through Metadata.get, so an entry stored as null arrives in the copy as
	 * the property's default.
	 */
	public static Metadata filter(Metadata theOptions, Predicate<MetaProperty<?>> theFilter) {
		Metadata aNewOptions = Metadata.create();
		for(MetaProperty aOption: theOptions) {
			if(theFilter.apply(aOption)) {
				aNewOptions.set(aOption, theOptions.get(aOption));
			}
		}
		return aNewOptions;
	}

	public static PartitionedMetadata partition(Metadata theOptions, Predicate<MetaProperty<?>> theFilter, boolean theMemory) {
		return new PartitionedMetadata(theOptions, theFilter, theMemory);
	}

	/**
	 * Maps are applied in argument order, so for a shared key the last argument wins; with no
	 * arguments the result is empty, and the inputs are not modified.
	 */
	public static Metadata combine(Metadata... theOptionsArray) {
		Metadata aResult = Metadata.create();
		for(Metadata aOptions : theOptionsArray) {
			aResult.setAll(aOptions);
		}
		return aResult;
	}

	private static final MetaProperties Instance = new MetaProperties();

	/**
	 * aField.get(null) only succeeds for readable static fields; instance or inaccessible fields
	 * throw and are skipped by the catch. The same shared instance is returned on every call.
	 */
	public static MetaProperties register(Class<? extends MetaPropertyProvider> aProvider){
		Map<String, MetaProperty<?>> aBuilder = Maps.newHashMap();

		LOGGER.debug("Process option provider: {}", aProvider);

		for(Field aField : aProvider.getDeclaredFields()) {
			try {
				Object aFieldValue = aField.get(null);
				if(aFieldValue instanceof MetaProperty) {
					MetaProperty aOption = (MetaProperty) aFieldValue;

					LOGGER.debug("Register option: {}", aOption.getName());

                    // Within one provider the first field seen with a name wins, in whatever order
                    // getDeclaredFields reports them.
                    if (aBuilder.containsKey(aOption.getName())) {
                        LOGGER.debug("Cannot register duplicate option: {}", aOption);
                    } else {
                        aBuilder.put(aOption.getName(), aOption);
                    }
				}
			}
			catch (Exception e) {
				// fields that cannot be read statically are skipped
			}
		}

		// putAll replaces any property of the same name registered by an earlier provider. The
		// category maps are filtered from the same builder, so each category map stays a subset of
		// the map of all properties.
		Instance.mAllOptions.putAll(aBuilder);
		Instance.mDbOptions.putAll(Maps.filterValues(aBuilder, DB_OPTION));
		Instance.mMemOptions.putAll(Maps.filterValues(aBuilder, MEM_OPTION));
		Instance.mDiskOptions.putAll(Maps.filterValues(aBuilder, DISK_OPTION));

		return Instance;
	}

	private final Map<String, MetaProperty<?>> mAllOptions = Maps.newHashMap();
	private final Map<String, MetaProperty<?>> mDbOptions  = Maps.newHashMap();
	private final Map<String, MetaProperty<?>> mMemOptions = Maps.newHashMap();
	private final Map<String, MetaProperty<?>> mDiskOptions = Maps.newHashMap();

	private MetaProperties(){
	}

	static{
		// This block must stay below Instance and the predicates, because static initializers run
		// in textual order and register uses Instance, LOGGER and the category predicates.
		register(DatabaseOptions.class);
	}

}

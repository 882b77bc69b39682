package com.selrobex.drasator.metadata;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * A property's identity is its name. equals and hashCode use only mName, so two properties with
 * the same name are equal whatever their type or flags.
 */
public abstract class MetaProperty<T> {
	/**
	 * Collection type of a property
	 */
	private enum CollectionType {
		/** property is a list */
		LIST(List.class),

		/** property is a set */
		SET(Set.class);

		/** The collection class, list or set */
		private Class<?> mType;

		private CollectionType(Class<?> theType) {
			this.mType = theType;
		}

		/**
		 * This checks only the container kind. Element types are checked in isValid.
		 */
		private boolean isInstance(Object theObj) {
			return mType.isInstance(theObj);
		}
	}

	/**
	 * Modifiers for an property
	 */
	protected static enum Flag {
		/** The option can be read via this API */
		READ,

		/** The option can be written via this API */
		WRITE,

		/** The value can be set via this API when the database is online */
		WRITE_ONLINE,

		/** The option can be used when creating a database */
		CREATE,

		/** The option affects the in-memory indexes */
		MEMORY,

		/** The option affects the on-disk indexes */
		DISK,

		/** The option affects the database */
		DATABASE,

		/** The option contains security-related information */
		SECURE,

		/**
		 * The option's value is temporary and will not be stored
		 */
		TEMPORARY,

	}

	private final String mName;

	/**
	 * Set of flags that describe the property.
	 */
	protected EnumSet<Flag> mFlags = EnumSet.noneOf(Flag.class);

	private String mPermissionName;

	private T mDefaultValue;

	private GraphIO<T> mGraphIO = null;

	private TextIO<T> mTextIO = null;

	private ByteIO<T> mByteIO = null;

	/**
	 * For a collection property this is the element class, not the collection class.
	 */
	private Class<?> mType;

	/**
	 * A null value means a single-valued property. Otherwise the value must be a List or a Set.
	 */
	private CollectionType mCollectionType;

	/**
	 * The group the property is listed under (see {@link OptionsCategory#getLabel()}); null when it has none.
	 */
	private String mCategory;

	private String mLabel;

	private String mDescription;

	/**
	 * The values the property may take; empty when any value of its type is allowed.
	 */
	private Collection<T> mPossibleValues = Collections.emptyList();

	/**
	 * The value the system uses when the property has no default value of its own.
	 */
	private T mSystemDefaultValue;

	/**
	 * Creates a new property.
	 *
	 * @param theName
	 *            the non-null name of the option
	 */
	protected MetaProperty(String theName) {

		this.mName = theName;
	}

	/**
	 * Get the name of the permission required to read this property.
	 *
	 * @return the permission (if any) required to get the value of this option when it is
	 *         read. This value is an empty string if no special permission is
	 *         required.
	 */
	public String getPermission() {
		// The result is never null, and "" means no extra permission is needed.
		if (this.mPermissionName == null) {
			return "";
		}

		return this.mPermissionName;
	}

	/**
	 * Returns the name of this property
	 *
	 * @return the name of the property
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Set the type of the property
	 *
	 * @param theType
	 *            the property class type
	 */
	protected void setType(Class<?> theType) {
		this.mType = theType;
	}

	/**
	 * Set the type, list or set, of the property
	 *
	 * @param theCollectionType
	 *            the property collection type
	 */
	protected void setCollectionType(CollectionType theCollectionType) {
		this.mCollectionType = theCollectionType;
	}

	/**
	 * Returns the default value of this property.
	 *
	 * @return the default value of the property. This can be <code>null</code> if there is
	 *         no default.
	 */
	public T getDefaultValue() {
		return mDefaultValue;
	}

	/**
	 * Set the default value for this property
	 * @param theValue the default value
	 */
	protected void setDefaultValue(T theValue){
		this.mDefaultValue = theValue;
	}

	/**
	 * Returns <code>true</code> if this property represents a configuration option.
	 *
	 * @return <code>true</code> if this property represents a configuration option.
	 * @see ConfigProperty
	 */
	public boolean isConfig() {
		return false;
	}

	/**
	 * Returns <code>true</code> if this property represents a computed/dynamic
	 * informational property.
	 *
	 * @return <code>true</code> if this property represents an informational property.
	 * @see InfoProperty
	 */
	public boolean isInfo() {
		return false;
	}

	/**
	 * Returns <code>true</code> if this property contains sensitive information and access
	 * to it should be secured.
	 *
	 * @return <code>true</code> iff the property should be exposed only to
	 *         administrators
	 */
	public boolean isSecure() {
		return this.mFlags.contains(Flag.SECURE);
	}

	/**
	 * Returns <code>true</code> iff the value of this property is temporary.
	 *
	 * @return <code>true</code> iff the value of this property is temporary
	 */
	public boolean isTemporary() {
		return this.mFlags.contains(Flag.TEMPORARY);
	}

	/**
	 * Returns <code>true</code> if this property affects the database.
	 *
	 * @return <code>true</code> if this property affects the database
	 */
	public boolean isDatabase() {
		return this.mFlags.contains(Flag.DATABASE);
	}

	/**
	 * Returns <code>true</code> if this property affects the on-disk indexes
	 *
	 * @return <code>true</code> if this property affects the on-disk indexes
	 */
	public boolean isDiskIndex() {
		return this.mFlags.contains(Flag.DISK);
	}

	/**
	 * Returns <code>true</code> if this property affects the in-memory indexes
	 *
	 * @return <code>true</code> if this property affects the in-memory indexes
	 */
	public boolean isMemoryIndex() {
		return this.mFlags.contains(Flag.MEMORY);
	}

	/**
	 * Returns <code>true</code> if this property affects either the in-memory or on-disk
	 * indexes
	 *
	 * @return <code>true</code> if this property affects any of the indexes
	 */
	public boolean isIndex() {
		return isDiskIndex() | isMemoryIndex();
	}

	/**
	 * Returns <code>true</code> if this property is readable.
	 *
	 * @return <code>true</code> iff this property can be read via this API
	 */
	public boolean isReadable() {
		return this.mFlags.contains(Flag.READ);
	}

	/**
	 * Gets the handler for serializing the property as bytes. The default handler is the
	 * generic handler for all properties.
	 *
	 * @return the byte value handler
	 */
	public ByteIO<T> getByteIO() {
		return mByteIO;
	}

	protected void setByteIO(ByteIO<T> theByteIO) {
		this.mByteIO = theByteIO;
	}

	/**
	 * Gets the handler for serializing the property as text. The default handler is the
	 * generic handler for all properties.
	 *
	 * @return the text value handler
	 */
	public TextIO<T> getTextIO() {
		return mTextIO;
	}

	public void setTextIO(TextIO<T> theTextIO) {
		this.mTextIO = theTextIO;
	}

	/**
	 * Gets the handler for serializing the property as an RDF node.
	 *
	 * @return the Graph value handler
	 */
	public GraphIO<T> getGraphIO() {
		return mGraphIO;
	}

	protected void setGraphIO(GraphIO<T> theGraphIO) {
		this.mGraphIO = theGraphIO;
	}

	/**
	 * Whether the property's value can be changed while the server runs.
	 */
	public boolean isWritableOnline() {
		return mFlags.contains(Flag.WRITE_ONLINE);
	}

	/**
	 * Whether this is a property of the server as a whole, i.e. neither of a database nor of its indexes.
	 */
	public boolean isServer() {
		return !isDatabase() && !isIndex();
	}

	/**
	 * The type of the property's value; for a collection property, the type of its elements.
	 */
	public Class<?> getType() {
		return mType;
	}

	/**
	 * {@code List.class} or {@code Set.class} for a collection property, null for a single-valued one.
	 */
	public Class<?> getCollectionType() {
		return mCollectionType == null ? null : mCollectionType.mType;
	}

	/**
	 * The name of the group the property is listed under, or null.
	 */
	public String getCategory() {
		return mCategory;
	}

	/**
	 * The short name shown for the property, or null.
	 */
	public String getLabel() {
		return mLabel;
	}

	/**
	 * What the property does, or null.
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * The values the property may take; empty when any value of its type is allowed.
	 */
	public Collection<T> getPossibleValues() {
		return mPossibleValues;
	}

	/**
	 * The value the system uses when the property has no default value of its own, or null.
	 */
	public T getSystemDefaultValue() {
		return mSystemDefaultValue;
	}

	/**
	 * <p>
	 * Test whether an value is of type T
	 * </p>
	 * @param theValue the value to test
	 * @return
	 * true if the value is of type T
	 */
	public boolean isValid(T theValue) {

		// Because ?: binds looser than &&, a collection property needs both the right container
		// and every element an instance of mType. null is invalid either way, and an empty
		// collection of the right kind is valid.
		if (!mPossibleValues.isEmpty() && !mPossibleValues.contains(theValue)) {
			return false;
		}

		return mCollectionType == null ? mType.isInstance(theValue) : mCollectionType
				.isInstance(theValue)
				&& Iterables.all((Iterable<?>) theValue,
						Predicates.instanceOf(mType));
	}

	@Override
	public int hashCode() {
		// This agrees with equals, since both depend only on the name.
		return 17 * mName.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MetaProperty && mName.equals((((MetaProperty<?>) other).mName));
	}

	@Override
	public String toString() {
		return mName;
	}

	/**
	 * Returns a builder for a configuration option with the given value and class type.
	 *
	 * @param theName
	 *            the name of the property
	 * @param theClass
	 *            the type of the property
	 * @return a builder for a configuration option without a default value
	 */
	public static <T> Builder<T, ConfigProperty<T>> config(final String theName,
			final Class<T> theClass) {
		// There is no default, so getDefaultValue returns null and MetaProperties.defaults leaves
		// this property unset.
		return new Builder<T, ConfigProperty<T>>(new ConfigProperty<T>(theName), null,
				theClass, false);
	}

	/**
	 * <p>
	 * Returns a builder for a configuration option with a {@link Collection} of
	 * {@code T} values and a <code>default value</code> with the given
	 * <code>class type</code>.
	 * </p>
	 *
	 * @param theName
	 *            the name of the property
	 * @param theClass
	 *            the type of values contained in the collection
	 * @param theDefaultValue
	 * 			the default value
	 * @return a builder for a collection configuration option
	 */
	public static <T> Builder<Collection<T>, ConfigProperty<Collection<T>>> config(
			final String theName, final Class<T> theClass,
			final Collection<T> theDefaultValue) {
		// Whether this is a list or a set comes from the default's runtime type, decided in the
		// Builder constructor.
		return new Builder<Collection<T>, ConfigProperty<Collection<T>>>(
				new ConfigProperty<Collection<T>>(theName), theDefaultValue, theClass,
				true);
	}

	/**
	 * Returns a builder for a configuration option of the given type with a default value, for a default whose
	 * runtime class is not the option's type (e.g. an IRI default of an option of type IRI).
	 */
	public static <T> Builder<T, ConfigProperty<T>> config(final String theName, final Class<T> theClass,
			final T theDefaultValue) {
		return new Builder<T, ConfigProperty<T>>(new ConfigProperty<T>(theName), theDefaultValue,
				theClass, false);
	}

	/**
	 * Returns a builder for a configuration option whose value is a list of {@code T} values.
	 *
	 * @param theName         the name of the property
	 * @param theClass        the type of the values in the list
	 * @param theDefaultValue the default list
	 * @return a builder for a list configuration option
	 */
	public static <T> Builder<List<T>, ConfigProperty<List<T>>> configList(final String theName,
			final Class<T> theClass, final List<T> theDefaultValue) {
		return new Builder<List<T>, ConfigProperty<List<T>>>(new ConfigProperty<List<T>>(theName),
				theDefaultValue, theClass, true);
	}

	/**
	 * Returns a builder for a configuration option with a non-null configuration value
	 *
	 * @param theName
	 *            the name of the property
	 * @param theDefaultValue
	 *            the non-null default value of the option
	 * @return a builder for a non-null configuration option
	 */
	public static <T> Builder<T, ConfigProperty<T>> config(final String theName,
			final T theDefaultValue) {

		// null is rejected here because the property type is taken from
		// theDefaultValue.getClass().
		if (theDefaultValue == null) {
			throw new NullPointerException("Default value cannot be null. Use config(String, Class<T>) instead.");
		}
		// The type is the default's runtime class. A default of 5 gives Integer.class, so a Long
		// value fails isValid.
		return new Builder<T, ConfigProperty<T>>(new ConfigProperty<T>(theName),
				theDefaultValue, theDefaultValue.getClass(), false);
	}

	/**
	 * Returns a builder for an informative property with a non-null default value
	 *
	 * @param theName
	 *            the name of the property
	 * @param theDefaultValue
	 *            the non-null default value of the option
	 * @return a builder for a non-null computed option
	 */
	public static <T> Builder<T, InfoProperty<T>> info(final String theName,
			final T theDefaultValue) {
		// The type comes from getClass(), so a null default throws NullPointerException here.
		return new Builder<T, InfoProperty<T>>(new InfoProperty<T>(theName),
				theDefaultValue, theDefaultValue.getClass(), false);
	}

	/**
	 * Returns a builder for an informative property without a default value
	 *
	 * @param theName
	 *            the name of the property
	 * @param theClass
	 *            the type of the property
	 * @return a builder for a nullable computed option
	 */
	public static <T> Builder<T, InfoProperty<T>> info(final String theName,
			final Class<T> theClass) {
		return new Builder<T, InfoProperty<T>>(new InfoProperty<T>(theName), null,
				theClass, false);
	}

	/**
	 * Returns a builder for an informative collection property with a default value
	 *
	 * @param theName
	 *            the name of the property
	 * @param theClass
	 *            the type of values contained in the collection
	 * @param theDefaultValue
	 *            the default value of the option
	 * @return a builder for a collection computed option
	 */
	public static <T> Builder<Collection<T>, InfoProperty<Collection<T>>> info(
			final String theName, final Class<T> theClass, final Collection<T> theDefaultValue) {
		return new Builder<Collection<T>, InfoProperty<Collection<T>>>(
				new InfoProperty<Collection<T>>(theName), theDefaultValue, theClass,
				true);
	}

	/**
	 * <p>
	 * Builder for properties.
	 * </p>
	 *
	 * <p>
	 * This builder enables a property to be created using the builder pattern.
	 * </p>
	 */
	public static class Builder<T, P extends MetaProperty<T>> {
		/**
		 * Option to build
		 */
		private final P mOption;

		/**
		 * Create a new option for the given class
		 *
		 * @param theOption
		 *            the option to build
		 * @param theDefaultValue
		 *            the default value of the option being created
		 * @param theClass
		 *            the class type of the option being created
		 * @param isCollection
		 *            whether the option holds a collection of values
		 */
		private Builder(final P theOption, final T theDefaultValue,
				final Class<?> theClass, final boolean isCollection) {
			// The collection kind depends only on the default's runtime type: a List default makes
			// a list property and a Set default a set property. A null default, or one that is
			// neither, leaves no collection type and handlers for theClass alone.
			final boolean isList = isCollection
					&& theDefaultValue instanceof List;

			final boolean isSet = isCollection
					&& theDefaultValue instanceof Set;
			this.mOption = theOption;
			mOption.setDefaultValue(theDefaultValue);

			mOption.setType(theClass);
			mOption.setCollectionType(isList ? CollectionType.LIST
					: isSet ? CollectionType.SET : null);
			// Every property starts with the generic byte handler until byteIO replaces it.
			mOption.setByteIO((ByteIO<T>) (ByteIO<?>) ByteIO.getGeneric());

			// Handlers follow the collection kind. forList versus forSet also decides whether
			// GraphIO reads the values as an ordered list or a set.
			Supplier<TextIO> aTextIOSupplier = () -> isList ? TextIO.forList(theClass)
					: isSet ? TextIO.forSet(theClass) : TextIO.forClass(theClass);

			Supplier<GraphIO> aGraphIOSupplier = () -> isList ? GraphIO.forList(theClass)
					: isSet ? GraphIO.forSet(theClass) : GraphIO.forClass(theClass);


			mOption.setTextIO(aTextIOSupplier.get());
			// GraphIO.forClass returns null for classes it does not know. Such a property has no
			// graph handler unless graphIO is called.
			mOption.setGraphIO(aGraphIOSupplier.get());

			// All options are secure by default. If a particular option needs
			// to be available to non-admins then the option needs to say so
			this.mOption.mFlags.add(Flag.SECURE);
		}

		/**
		 * Marks this option as secure; access to this option should be protected
		 *
		 * @return this {@link Builder} instance
		 */
		public Builder<T, P> secure() {
			// The constructor already adds SECURE, so this only undoes an earlier nonsecure call.
			this.mOption.mFlags.add(Flag.SECURE);
			return this;
		}

		/**
		 * Marks this option as insecure; access to this option should not be protected
		 *
		 * @return this {@link Builder} instance
		 */
		public Builder<T, P> nonsecure() {
			// This is the only way to clear SECURE, since the constructor always adds it.
			this.mOption.mFlags.remove(Flag.SECURE);
			return this;
		}

		/**
		 * <p>
		 * Sets the byte conversion handler for the property
		 * </p>
		 *
		 * @param theByteIO
		 *            the byte handler to set
		 * @return this {@code Builder}
		 */
		public Builder<T, P> byteIO(final ByteIO<T> theByteIO) {
			this.mOption.setByteIO(theByteIO);
			return this;
		}

		/**
		 * <p>
		 * Sets the text conversion handler for the property
		 * </p>
		 *
		 * @param theTextIO
		 *            the text handler to set
		 * @return this {@code Builder}
		 */
		public Builder<T, P> textIO(final TextIO<T> theTextIO) {
			this.mOption.setTextIO(theTextIO);
			return this;
		}

		public Builder<T, P> graphIO(final GraphIO<T> theGraphIO) {
			this.mOption.setGraphIO(theGraphIO);
			return this;
		}

		public Builder<T, P> readable() {
			this.mOption.mFlags.add(Flag.READ);
			return this;
		}

		public Builder<T, P> creatable() {

			// Info properties are computed, so the builder rejects the CREATE and write flags for
			// them with UnsupportedOperationException.
			if (mOption instanceof InfoProperty) {
				throw new UnsupportedOperationException(
						"InfoProperty cannot be creatable");
			}

			this.mOption.mFlags.add(Flag.CREATE);
			return this;
		}

		/**
		 * Sets this property as read / write. If the server is running this property
		 * cannot be changed via the API.
		 *
		 * @return The option builder
		 */
		public Builder<T, P> writable() {

			if (mOption instanceof InfoProperty) {
				throw new UnsupportedOperationException(
						"InfoProperty cannot be writable");
			}

			this.mOption.mFlags.add(Flag.WRITE);
			return this;

		}

		/**
		 * Sets this property as read / write. If the server is running this property can
		 * be changed via the API.
		 *
		 * @return The option builder
		 */
		public Builder<T, P> writableWhileOnline() {

			if (mOption instanceof InfoProperty) {
				throw new UnsupportedOperationException(
						"InfoProperty cannot be writable");
			}

			// This sets only WRITE_ONLINE, not WRITE. The flags are independent, so call writable
			// too if both are needed.
			this.mOption.mFlags.add(Flag.WRITE_ONLINE);
			return this;
		}

		/**
		 * Sets this option as a database-level property
		 *
		 * @return the option builder
		 */
		public Builder<T, P> database() {
			this.mOption.mFlags.add(Flag.DATABASE);
			return this;
		}

		/**
		 * Sets this option as a server-level property: neither of a database nor of its indexes
		 *
		 * @return the option builder
		 */
		public Builder<T, P> server() {
			this.mOption.mFlags.removeAll(EnumSet.of(Flag.DATABASE, Flag.DISK, Flag.MEMORY));
			return this;
		}

		/**
		 * Sets this option as affecting the indexes
		 *
		 * @return the option builder
		 */
		public Builder<T, P> index() {
			// This sets both DISK and MEMORY, so isIndex is true and the property is listed by
			// both memoryProperties and diskProperties.
			return diskIndex().memoryIndex();
		}

		/**
		 * Sets this option as affecting on-disk indexes
		 *
		 * @return the option builder
		 */
		public Builder<T, P> diskIndex() {
			this.mOption.mFlags.add(Flag.DISK);
			return this;
		}

		/**
		 * Sets this option as affecting in-memory indexes
		 *
		 * @return the option builder
		 */
		public Builder<T, P> memoryIndex() {
			this.mOption.mFlags.add(Flag.MEMORY);
			return this;
		}

		/**
		 * Sets this option as a temporary property
		 *
		 * @return the option builder
		 */
		public Builder<T, P> temporary() {
			this.mOption.mFlags.add(Flag.TEMPORARY);
			return this;
		}

		/**
		 * Sets the group the option is listed under.
		 */
		public Builder<T, P> category(final OptionsCategory theCategory) {
			return category(theCategory.getLabel());
		}

		/**
		 * Sets the name of the group the option is listed under.
		 */
		public Builder<T, P> category(final String theCategory) {
			((MetaProperty<T>) this.mOption).mCategory = theCategory;
			return this;
		}

		/**
		 * Sets the short name shown for the option.
		 */
		public Builder<T, P> label(final String theLabel) {
			((MetaProperty<T>) this.mOption).mLabel = theLabel;
			return this;
		}

		/**
		 * Sets the text that says what the option does.
		 */
		public Builder<T, P> description(final String theDescription) {
			((MetaProperty<T>) this.mOption).mDescription = theDescription;
			return this;
		}

		/**
		 * Restricts the option to the given values; {@link MetaProperty#isValid} refuses any other.
		 */
		public Builder<T, P> possibleValues(final Collection<? extends T> theValues) {
			((MetaProperty<T>) this.mOption).mPossibleValues = Collections.unmodifiableList(new java.util.ArrayList<T>(theValues));
			return this;
		}

		/**
		 * Sets the value the system uses when the option has no default value of its own.
		 */
		public Builder<T, P> systemDefaultValue(final T theValue) {
			((MetaProperty<T>) this.mOption).mSystemDefaultValue = theValue;
			return this;
		}

		/**
		 * <p>
		 * Create the actual configuration option.
		 * </p>
		 *
		 * @return the configuration option represented by this {@code Builder}
		 */
		public P build() {
			// This returns the very instance the builder mutates, so builder calls made after
			// build change the returned property.
			return mOption;
		}
	}
}

package com.selrobex.drasator.metadata;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * <p>Represents an immutable MetaProperty that is part of our system configuration
 * and can be used to store meta information inside a database.
 * Common subclasses are {@link ConfigProperty} for system configuration properties and {@link InfoProperty} for system info.
 * </p>
 */
public abstract class MetaProperty<T> {	

	/**
	 * Collection Type enum to hold the impl types for our {@link Metadata} options which have Collection types
	 */
	private enum CollectionType {
		LIST(List.class),
		SET(Set.class);

		private Class<?> mType;
		private CollectionType( Class<?> theType) {
			mType = theType;
		}

		/**
		 * Used by isValid to check only the container's kind.
		 */
		private boolean isInstance(final Object theObj) {
			return mType.isInstance(theObj);
		}
	}

	/**
	 * Flags describing the characteristics of a {@link MetaProperty}.
	 */
	protected static enum Flag {
		READ,
		WRITE,
		WRITE_ONLINE,
		CREATE,
		MEMORY,
		DISK,
		DATABASE,
		/**
		 * Indicates that the param is secure.
		 */
		SECURE,
		/**
		 * Indicates that the param is temporary and should not be stored in any way.
		 */
		TEMPORARY
	}


	private final String mName;
	private String mPermissionName;
	private T mDefaultValue;
	private Class<?> mType;
	private CollectionType mCollectionType;

	/**
	 * For use by sub-classes to build.
	 */
	protected EnumSet<Flag> mFlags = EnumSet.noneOf(Flag.class);
	private TextIO<T> mTextIO = null;
	private GraphIO<T> mGraphIO = null;
	private ByteIO<T> mByteIO = null;

	protected MetaProperty(String theName) {
		mName = theName;
	}

	public String getPermission() {
		// Never null; an unset permission reads as the empty string.
		if (mPermissionName == null) {
			return "";
		}
		return mPermissionName;
	}

	/**
	 * Returns the unique name for this option.
	 */
	public String getName() {
		return mName;
	}

	protected void setType(Class<?> theType) {
		mType = theType;
	}

	protected void setCollectionType(CollectionType theCollectionType) {
		mCollectionType = theCollectionType;
	}

	public T getDefaultValue() {
		return mDefaultValue;
	}

	protected void setDefaultValue(T theValue) {
		mDefaultValue = theValue;
	}

	public boolean isConfig() {
		return false;
	}

	public boolean isInfo() {
		return false;
	}

	/**
	 * Is the property secure.
	 */
	public boolean isSecure() {
		return mFlags.contains(Flag.SECURE);
	}

	/**
	 * Returns <code>true</code> if the option is temporary.
	 * Temporary options should not be stored in any way.
	 */
	public boolean isTemporary() {
		return mFlags.contains(Flag.TEMPORARY);
	}

	/**
	 * Is this option supported by the database.
	 */
	public boolean isDatabase() {
		return mFlags.contains(Flag.DATABASE);
	}

	/**
	 * Does this option inform a disk index?
	 */
	public boolean isDiskIndex() {
		return mFlags.contains(Flag.DISK);
	}

	/**
	 * Does this option inform a memory index?
	 */
	public boolean isMemoryIndex() {
		return mFlags.contains(Flag.MEMORY);
	}

	/**
	 * Does this option inform an index?
	 */
	public boolean isIndex() {
		return isDiskIndex() | isMemoryIndex();
	}

	public boolean isReadable() {
		return mFlags.contains(Flag.READ);
	}

	
	/**
	 * Return this option's IO for input/output as a byte sequence.
	 *
	 */
	public ByteIO<T> getByteIO() {
		return mByteIO;
	}

	protected void setByteIO(ByteIO<T> theByteIO) {
		mByteIO = theByteIO;
	}

	/**
	 * Return this option's IO for human input/output.
	 */
	public TextIO<T> getTextIO() {
		return mTextIO;
	}
	
	/**
	 * Public, unlike the other setters, so the TextIO can be replaced after build.
	 */
	public void setTextIO(TextIO<T> theTextIO) {
		mTextIO = theTextIO;
	}

	/**
	 * Return this option's IO for input/output into a Graph.
	 */
	public GraphIO<T> getGraphIO() {
		return mGraphIO;
	}

	protected void setGraphIO(GraphIO<T> theGraphIO) {
		mGraphIO = theGraphIO;
	}

	/**
	 * Is the value of the type expected by this option?
	 *
	 */
	public boolean isValid(T theValue) {
		if (mCollectionType == null) {
			// A null value is never valid here, since isInstance(null) is false.
			return mType.isInstance(theValue);
		} 
		// Both the container kind and every element are checked. An empty collection is valid and
		// a null element is not.
		return mCollectionType.isInstance(theValue) && Iterables.all((Iterable) theValue, Predicates.instanceOf(mType));
	}

	@Override
    public int hashCode() {
        // Equality and hash use only the name, so two properties with the same name but different
        // types are equal.
        return 17 * mName.hashCode();
    }

	@Override
    public boolean equals(Object other) {
		return other instanceof MetaProperty && mName.equals(((MetaProperty)other).mName);
    }

	@Override
	public String toString() {
		return mName;
	}

	/**
	 * Create a new {@link Builder} for a {@link ConfigProperty} with the specified name and defaultValue.
	 * 
	 */
	public static <T> Builder<T,ConfigProperty<T>> config(String theName, T theDefaultValue) {
		if (theDefaultValue == null) {
			throw new NullPointerException("Default value cannot be null. Use config(String, Class<T>) instead.");
		}
		// The type is the default's runtime class, so a default of 5 gives Integer.class.
		return new Builder(new ConfigProperty(theName), theDefaultValue, theDefaultValue.getClass(), false);
	}

	/**
	 * Create a new {@link Builder} for a {@link ConfigProperty} with the specified name and Class.
	 */
	public static <T> Builder<T, ConfigProperty<T>> config(String theName, Class<T> theClass) {
		return new Builder(new ConfigProperty(theName), null, theClass, false);
	}

	/**
	 * Create a new {@link Builder} for a {@link ConfigProperty} with the specified name, Class and default list or set.
	 */
	public static <T> Builder<Collection<T>, ConfigProperty<Collection<T>>> config(String theName, Class<T> theClass, Collection<T> theDefaultValue) {
		// theClass is the element type; whether a list or a set is built follows the default's
		// runtime type.
		return new Builder(new ConfigProperty(theName), theDefaultValue, theClass, true);
	}

	/**
	 * Create a new {@link Builder} for an {@link InfoProperty} with the specified name and default value.
	 */
	public static <T> Builder<T, InfoProperty<T>> info(String theName, T theDefaultValue) {
		// No null check here: a null default fails with NullPointerException at getClass().
		return new Builder(new InfoProperty(theName), theDefaultValue, theDefaultValue.getClass(), false);
	}

	/**
	 * Create a new {@link Builder} for an {@link InfoProperty} with the specified name and default class.
	 */
	public static <T> Builder<T, InfoProperty<T>> info(String theName, Class<T> theClass) {
		return new Builder(new InfoProperty(theName), null, theClass, false);
	}

	/**
	 * Create a new {@link Builder} for an {@link InfoProperty} with the specified name, Class and default list or set.
	 */
	public static <T> Builder<Collection<T>, InfoProperty<Collection<T>>> info(String theName, Class<T> theClass, Collection<T> theDefaultValue) {
		return new Builder(new InfoProperty(theName), theDefaultValue, theClass, true);
	}
		
	/**
	 * A builder class for creating {@link MetaProperty} instances.
	 *
	 * @see MetaProperty
	 */
	public static class Builder<T, P extends MetaProperty<T>> {
		
		private final P mOption;

		private Builder(P theOption, T theDefaultValue, Class<?> theClass, boolean isCollection) {
			// A default that implements both List and Set counts as a list. When the collection
			// default is null or neither kind, the collection type stays null and the element
			// class gets scalar IO and scalar validation.
			boolean isList = isCollection && theDefaultValue instanceof List;
			boolean isSet = isCollection && theDefaultValue instanceof Set;
			mOption = theOption;
			mOption.setDefaultValue(theDefaultValue);
			mOption.setType(theClass);
			mOption.setCollectionType(isList ? CollectionType.LIST : (isSet ? CollectionType.SET : null));
			// The generic ByteIO is the default; byteIO() replaces it.
			mOption.setByteIO(ByteIO.<T>getGeneric());
			// Either IO may be null when no handler exists for the class; GraphIO.forClass returns
			// null for unregistered non-enum types.
			mOption.setTextIO((TextIO) (isList
			                         ? TextIO.forList(theClass)
			                         : isSet
			                           ? TextIO.forSet(theClass)
			                           : TextIO.forClass(theClass)));
			mOption.setGraphIO((GraphIO) (isList
			              ? GraphIO.forList(theClass)
			              : isSet
			                ? GraphIO.forSet(theClass)
			                : GraphIO.forClass(theClass)));
			// Properties are secure unless marked otherwise.
			mOption.mFlags.add(Flag.SECURE);
		}

        public Builder<T, P> secure() {
            mOption.mFlags.add(Flag.SECURE);
            return this;
        }

        /**
         * Removes the flag the constructor added. When combined with secure(), the last call wins.
         */
        public Builder<T, P> nonsecure() {
            mOption.mFlags.remove(Flag.SECURE);
            return this;
        }

		/**
		 * Set the {@link ByteIO} for this property.
		 */
		public Builder<T, P> byteIO(ByteIO<T> theByteIO) {
			mOption.setByteIO(theByteIO);
			return this;
		}

		/**
		 * Set the {@link TextIO} for this property.
		 */
		public Builder<T, P> textIO(TextIO<T> theTextIO) {
			mOption.setTextIO(theTextIO);
			return this;
		}

		/**
		 * Set the {@link GraphIO} for this property.
		 */
		public Builder<T, P> graphIO(GraphIO<T> theGraphIO) {
			mOption.setGraphIO(theGraphIO);
			return this;
		}

		public Builder<T, P> readable() {
			mOption.mFlags.add(Flag.READ);
			return this;
		}
		
		public Builder<T, P> creatable() {
			// Info properties cannot take create or write flags. The check throws while building,
			// not later.
			if (mOption instanceof InfoProperty) {
				throw new UnsupportedOperationException("InfoProperty cannot be creatable");
			}
			mOption.mFlags.add(Flag.CREATE);
			return this;
		}
		
		public Builder<T, P> writable() {
			if (mOption instanceof InfoProperty) {
				throw new UnsupportedOperationException("InfoProperty cannot be writable");
			}
			mOption.mFlags.add(Flag.WRITE);
			return this;
		}

		/**
		 * Sets only WRITE_ONLINE; it does not also set WRITE.
		 */
		public Builder<T, P> writableWhileOnline() {
			if (mOption instanceof InfoProperty) {
				throw new UnsupportedOperationException("InfoProperty cannot be writable");
			}
			mOption.mFlags.add(Flag.WRITE_ONLINE);
			return this;
		}
		/**
		 * Set the database flag for this property.
		 */
		public Builder<T, P> database() {
			mOption.mFlags.add(Flag.DATABASE);
			return this;
		}

		/**
		 * Set the {@link Flag#DISK} and {@link Flag#MEMORY} flags of this property.
		 */
		public Builder<T, P> index() {
			// isIndex is true with either flag alone; this sets both.
			return diskIndex().memoryIndex();
		}
		/**
		 * Set the {@link Flag#DISK} flag for this property.
		 */
		public Builder<T, P> diskIndex() {
			mOption.mFlags.add(Flag.DISK);
			return this;

		}

		/**
		 * Set the {@link Flag#MEMORY} flag for this property.
		 */
		public Builder<T, P> memoryIndex() {
			mOption.mFlags.add(Flag.MEMORY);
			return this;

		}

        /**
         * Set the {@link Flag#TEMPORARY} flag for this property.
         */
        public Builder<T, P> temporary() {
            mOption.mFlags.add(Flag.TEMPORARY);
            return this;

        }


		/**
		 * Return the {@link MetaProperty} instance with the current property settings.
		 * 
		 * @return the {@link MetaProperty} with the current properties.
		 */
		public P build() {
			// Returns the same instance each time, so builder calls after build still change it.
			return mOption;
		}
	}
}

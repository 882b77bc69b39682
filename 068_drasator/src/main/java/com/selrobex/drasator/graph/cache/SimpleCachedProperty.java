package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.graph.Property;

/**
 * <p>A {@link CachedProperty} which is also a {@link Property} which allows the properties modified
 * state to be manipulated.</p>
 * 
 */
public class SimpleCachedProperty<K, V, P extends Property<K, V>> implements CachedProperty<K, V, P>  {

	protected final P mProperty;
	protected State   mState;

	/**
	 * The state is mutable but the wrapped property is fixed for the life of this instance.
	 */
	protected SimpleCachedProperty(final P theProperty, final State theState) {
		mProperty = theProperty;
		mState = theState;
	}

	@Override
	public K key() {
		return mProperty.key();
	}

	@Override
	public V value() {
		return mProperty.value();
	}

	@Override
	public State getState() {
		return mState;
	}

	@Override
	public P getProperty() {
		return mProperty;
	}

	@Override
	public void flushed() {		
		// Removed state is preferable
		if (mState != State.REMOVED) {
			// REMOVED is kept so a flush cannot turn a removed property back into UNMODIFIED and
			// lose the removal.
			mState = State.UNMODIFIED;
		}
	}

	@Override
	public void setRemoved() {
		mState = State.REMOVED;
	}

	@Override
	public boolean isRemoved() {
		return mState == State.REMOVED;
	}

	@Override
	public void setUnmodified() {
		mState = State.UNMODIFIED;
	}

	@Override
	public void setModified() {
		mState = State.MODIFIED;
	}


}

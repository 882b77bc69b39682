package com.selrobex.drasator.index;

/**
 * Convenience implementation for index listeners, with do-nothing methods.
 * 
 * 
 */
public abstract class IndexListenerBase<T> implements
        IndexListener<T> {

	/**
	 * Subclasses override only the callbacks they need; the others ignore their input.
	 */
	@Override
	public void added(T theElement) {
	};

	@Override
	public void finish() {
	}

	@Override
	public void removed(T theElement) {
	};

	@Override
	public void updated(T theOldElement, T theNewElement) {
	};

}

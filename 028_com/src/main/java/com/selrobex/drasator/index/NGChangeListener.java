package com.selrobex.drasator.index;

/**
 * Represents a listener for changes to a named graph.
 *
 * @see NGChangeListeners
 */
public interface NGChangeListener {

	/**
	 * Indicates that this NG has changed due to addition
	 */
	void added();


	/**
	 * Indicates that this NG has changed due to removal
	 */
	void removed();

	/**
	 * Get an instance of a no-op NGChangeListener 
	 * 
	 * @return A no-op NGChangeListener
	 */
	static NGChangeListener noop() {
		// For places that require a listener but need no reaction.
		return new NGChangeListener() {
			@Override
			public void added() {
			}

			@Override
			public void removed() {
			}
		};
	}
	
	/**
	 * Get an instance of a NGChangeListener which calls the specified
	 * runnable on any add or remove action.
	 * 
	 * @param onChange The runnable to be executed
	 * @return A NGChangeListener
	 */
	static NGChangeListener basic(final Runnable onChange) {
		// Adds and removals run the same callback, so it cannot tell them apart. Through
		// NGChangeListeners, a commit with both in one graph runs it twice.
		return new NGChangeListener() {
			@Override
			public void added() {
				onChange.run();
			}

			@Override
			public void removed() {
				onChange.run();
			}
		};
	}

}

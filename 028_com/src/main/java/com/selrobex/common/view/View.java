package com.selrobex.common.view;

/**
 * Turns an object into another view of it (e.g. a connection into a connection with more
 * functions).
 *
 * @param <I> the type of the objects viewed
 * @param <O> the type of the views
 */
public interface View<I, O> {

	/**
	 * The view of the object
	 *
	 * @throws ViewException if this view can't be made of it
	 */
	O as(I theObj) throws ViewException;

	/**
	 * Whether this view can make a view of the given class of the object
	 */
	boolean canView(I theObj, Class<O> theView);

	/**
	 * A view could not be made
	 */
	class ViewException extends Exception {
		private static final long serialVersionUID = 1L;

		public ViewException(final String theMessage) {
			super(theMessage);
		}

		public ViewException(final String theMessage, final Throwable theCause) {
			super(theMessage, theCause);
		}
	}
}

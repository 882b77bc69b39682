package com.selrobex.common.view;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * The {@link View}s available for objects of type T.
 */
public class Views<T> {

	private static final Views<Object> EMPTY = new Views<>(ImmutableSet.of());

	private final Set<View<T, ?>> mViews;

	protected Views(final Set<View<T, ?>> theViews) {
		mViews = theViews;
	}

	/**
	 * The given views
	 */
	@SuppressWarnings("unchecked")
	public static <T> Views<T> of(final Set<? extends View<? extends T, ?>> theViews) {
		return new Views<>((Set<View<T, ?>>) (Set<?>) ImmutableSet.copyOf(theViews));
	}

	/**
	 * No views
	 */
	@SuppressWarnings("unchecked")
	public static <T> Views<T> empty() {
		return (Views<T>) EMPTY;
	}

	/**
	 * The view of the given class of the object, made by the first view that can make it
	 *
	 * @throws View.ViewException if no view can, or the view fails
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <V> V as(final T theObj, final Class<V> theView) throws View.ViewException {
		if (theView.isInstance(theObj)) {
			return theView.cast(theObj);
		}
		for (View aView : mViews) {
			if (aView.canView(theObj, theView)) {
				return theView.cast(aView.as(theObj));
			}
		}
		throw new View.ViewException("No view of " + theObj.getClass().getName() + " as " + theView.getName());
	}

	public int size() {
		return mViews.size();
	}
}

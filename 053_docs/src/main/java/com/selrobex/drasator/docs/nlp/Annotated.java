package com.selrobex.drasator.docs.nlp;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.List;
import java.util.Optional;

/**
 * A base class for annotated NLP objects.
 *
 */
public class Annotated {

	/**
	 * A map of (String->String) annotation tuples.
	 */
	protected final ListMultimap<String, String> mAnnotations;

	/**
	 * Create a new object with no annotations
	 */
	public Annotated() {
		// LinkedListMultimap keeps insertion order and duplicate pairs, so first() returns the
		// earliest value put for a key.
		mAnnotations = LinkedListMultimap.create();
	}

	public Annotated(final ListMultimap<String, String> theAnnotations) {
		// The given multimap is kept, not copied, so changes made through either holder are seen
		// by both.
		mAnnotations = theAnnotations;
	}

	/**
	 * Add an annotation
	 *
	 * @param theKey the key
	 * @param theValue the value
	 */
	public void put(final String theKey, final String theValue) {
		mAnnotations.put(theKey, theValue);
	}

	/**
	 * Return true if there is an annotation with the specified key.
	 *
	 * @param theKey the key to look up
	 *
	 * @return true if there is an annotation.
	 */
	public boolean contains(final String theKey) {
		return mAnnotations.containsKey(theKey);
	}

	/**
	 * Get all the annotation values for the given key.
	 *
	 * @param theKey the key to get the values for
	 *
	 * @return the list of values
	 */
	public List<String> get(final String theKey) {
		// For a missing key this is an empty list, never null.
		return mAnnotations.get(theKey);
	}

	/**
	 * Return the value for the given key. If there are multiple values for the specified key, the first one in the
	 * list of values is returned.
	 *
	 * @param theKey the key of the annotation to lookup
	 *
	 * @return an optional value. Present if the annotation exists.
	 */
	public Optional<String> first(final String theKey) {
		List<String> aValues = mAnnotations.get(theKey);
		// A missing key yields an empty list, hence an empty Optional.
		if (!aValues.isEmpty()) {
			return Optional.of(aValues.get(0));
		}

		return Optional.empty();
	}

	@Override
	public String toString() {
		return mAnnotations.toString();
	}
}

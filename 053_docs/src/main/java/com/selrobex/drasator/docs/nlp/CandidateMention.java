package com.selrobex.drasator.docs.nlp;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.drasator.stark.Resource;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/**
 * A mapping from a span of text to an entity with a set of annotations.
 *
 */
public class CandidateMention extends Annotated {

	private final Span mMention;

	private final Resource mEntity;

	private final Map<String, Double> mFeatures;

	/**
	 * Create a new CandidateMention
	 *
	 * @param theMention the span of text that is being mapped to an entity
	 * @param theEntity the resource that is being matched to the mention
	 */
	public CandidateMention(final Span theMention, final Resource theEntity) {
		mMention = theMention;
		mEntity = theEntity;
		// A HashMap gives features() no defined order; adding a key again replaces its value.
		mFeatures = Maps.newHashMap();
	}

	public void addFeature(final String theKey, final double theValue) {
		mFeatures.put(theKey, theValue);
	}

	public Optional<Double> feature(String theKey) {
		// A missing feature gives an empty Optional rather than null.
		return Optional.ofNullable(mFeatures.get(theKey));
	}

	public Collection<Double> features() {
		return mFeatures.values();
	}

	/**
	 * Return the matched span
	 * @return the span
	 */
	public Span mention() {
		return mMention;
	}

	/**
	 * Return the entity that is the basis for this mention
	 *
	 * @return the entity
	 */
	public Resource entity() {
		return mEntity;
	}

	@Override
	public String toString() {
		Joiner aJoiner = Joiner.on(' ');
		// Renders as "<mention> <entity>"; Joiner throws on a null part.
		return aJoiner.join(mMention, mEntity);
	}
}

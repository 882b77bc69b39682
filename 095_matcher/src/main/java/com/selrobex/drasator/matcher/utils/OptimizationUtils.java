package com.selrobex.drasator.matcher.utils;

import com.selrobex.drasator.matcher.Match;
import com.selrobex.drasator.matcher.TypeMatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.model.Property;
import com.drasator.model.Term;
import com.drasator.model.Type;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Optimization methods selecting / aligning similar concepts
 */
public class OptimizationUtils {

	/**
	 * Perform stable matching of input alignments, to achieve 1-1 mapping.
	 * Alignment with highest matchScore will be chosen in the case of collision
	 * @return input set of Matches matched 1-1 with prioritized best scoring pairings.
	 */
	public static <T extends Match> List<T> stableMarriage(List<T> theAlignments) {
		// Sorts the caller's list in place. The sort is stable, so equal scores keep their input
		// order, and that order decides which one wins.
		theAlignments.sort(Comparator.comparing(Match::getMatchScore, Comparator.reverseOrder()));
		// Sources and targets share one set, so an object used as the source in one pair also
		// blocks pairs where it is the target.
		Set<Object> aMatched = Sets.newHashSet();
		List<T> aSelection = Lists.newArrayList();
		for(T aAlignment: theAlignments) {
			if(!aMatched.contains(aAlignment.getSource()) && !aMatched.contains(aAlignment.getTarget())) {
				aSelection.add(aAlignment);
				aMatched.add(aAlignment.getSource());
				aMatched.add(aAlignment.getTarget());
			}
		}
		return aSelection;
	}

	public static Set<TypeMatch> maximumCoverage(Collection<TypeMatch> theAlignments) {
		final Map<Type, TypeMatch> aTargets = Maps.newHashMap();
		// Keyed by target: if two alignments share a target, the last one wins. Only that one is
		// counted below.
		theAlignments.forEach(a -> aTargets.put(a.getTarget(), a));

		// max alignments coverage
		Set<TypeMatch> aMaxCover = Collections.emptySet();
		// A score of zero never beats this positive start value. If no candidate set has a
		// property match above 0.75, the empty set is returned.
		double aMaxScore = Double.MIN_VALUE;
		// total number of property matches over all target types
		final int aAttrCount = aTargets.values().stream().mapToInt(aType -> aType.getPropertyMatches().size()).sum();

		// find alignment to the most target property range specification
		for(TypeMatch aAlignment: theAlignments) {
			// The candidate set is the alignment's own target plus every range type of its
			// properties that is itself a target.
			final Set<Term> aTypes = Sets.newHashSet(aAlignment.getTarget());
			for (Property aProperty : aAlignment.getTarget().getProperties()) {
				aProperty.getRange().ifPresent(aTypes::add);
			}
			final Set<TypeMatch> aAlignments = aTypes.stream()
					.filter(aTargets::containsKey)
					.map(aTargets::get)
					.collect(Collectors.toSet());

			// share of high-quality property matches
			final double aScore = score(aAlignments, aAttrCount);
			if(aScore > aMaxScore) {
				aMaxCover = aAlignments;
				aMaxScore = aScore;
			}
		}
		return aMaxCover;
	}

	private static double score(Set<TypeMatch> theAlignments, int theNumberOfAttributes) {
		final long aTopProperties = theAlignments.stream()
				.flatMap(aType -> aType.getPropertyMatches().stream())
				.filter(aAttr -> aAttr.getMatchScore() > 0.75)
				.count();
		// Share of strong matches among all counted property matches, e.g. 3 of 12 gives 0.25.
		// With zero counted matches this is NaN, which never passes the comparison above.
		return (float) aTopProperties / theNumberOfAttributes;
	}
}

package com.selrobex.drasator.matcher.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.matcher.Match;
import com.selrobex.drasator.matcher.Matcher;
import com.selrobex.drasator.matcher.PropertyMatch;
import com.selrobex.drasator.matcher.TypeMatch;
import com.selrobex.drasator.matcher.utils.TransformationUtils;
import com.google.api.client.util.Sets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.math.DoubleMath;
import com.drasator.model.Property;
import com.drasator.model.Term;
import com.drasator.model.Type;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scores each source type against each target type by blending the matcher-chain score of the two
 * types with the average score of their best property matches.
 */
public class SimpleStrategy {
    private Matcher<Term> mMatcher;
    private Map<Matcher<Term>, Double> mMatcherWeightMap = Maps.newHashMap();
    private double mTypeSimilarityThreshold;
    private double mPropertySimilarityThreshold;

    public SimpleStrategy(Options theOptions) {
        this.mTypeSimilarityThreshold = (double)theOptions.get(TransformationUtils.OVERALL_TYPE_SIMILARITY_THRESHOLD);
        this.mPropertySimilarityThreshold = (double)theOptions.get(TransformationUtils.OVERALL_PROPERTY_SIMILARITY_THRESHOLD);
        // The lexical weight is read twice: once for the matcher itself and once as its entry in
        // the weight map.
        this.mMatcherWeightMap.put(new StringSimilarity((double)theOptions.get(TransformationUtils.LEXICAL_SIMILARITY_WEIGHT), (double)theOptions.get(TransformationUtils.LEXICAL_SIMILARITY_THRESHOLD)),
                (double)theOptions.get(TransformationUtils.LEXICAL_SIMILARITY_WEIGHT));
        this.mMatcherWeightMap.put(new DataTypeSimilarity((double)theOptions.get(TransformationUtils.DATATYPE_SIMILARITY_WEIGHT)), (double)theOptions.get(TransformationUtils.DATATYPE_SIMILARITY_WEIGHT));
        this.mMatcher = new MatcherChain<>(mMatcherWeightMap);
    }

    private long countNonEmptyClasses(Set<Type> types) {
        return types.stream().filter(type -> type.isClass() && !type.getProperties().isEmpty()).count();
    }

    /**
     * Aligns every non-datatype source type with every non-datatype target type.
     *
     * @param sourceEntity : the source types
     * @param targetEntities : the target types
     * @param checkTargetPropertyExistence : skip target types without properties
     * @return the type matches, sorted by descending score
     */
    public List<TypeMatch> alignMappingSuggestions(Set<Type> sourceEntity, Set<Type> targetEntities, boolean checkTargetPropertyExistence) {
        List<TypeMatch> currentEntities = Lists.newArrayList();
        // The type threshold applies only when either side has more than one class with
        // properties. With at most one such class on each side, every scored pair is kept, even a
        // low one.
        boolean useThreshold = (this.countNonEmptyClasses(targetEntities) > 1 || this.countNonEmptyClasses(sourceEntity) > 1);
        for (Type source : sourceEntity) {
            if (!source.isDatatype()) {
                for (Type aTargetEntity : targetEntities) {
                    if (aTargetEntity.isDatatype())
                        continue;

                    /**
                     * Check if the target entity has properties to suggest matching
                     */
                    if (aTargetEntity.getProperties().isEmpty() && checkTargetPropertyExistence)
                        continue;

                    TypeMatch match = createTypeAlignment(source, aTargetEntity);
                    // The score must be strictly greater than the threshold; a score equal to it
                    // is dropped.
                    if (!useThreshold || match.getMatchScore() > this.mTypeSimilarityThreshold)
                        currentEntities.add(match);
                }
            }
        }

        // Sorts the matches so the best score comes first.
        Collections.sort(currentEntities, Comparator.comparingDouble((Match<?> theMatch) -> theMatch.getMatchScore()).reversed());
        return currentEntities;
    }

    /**
     * Function to align two type entities
     *
     * @param theSourceEntity : First Type Term
     * @param theTargetEntity : Second Type Term
     * @return TypeMatch : Matched representation with a detailed breakdown of each property match.
     */
    private TypeMatch createTypeAlignment(Type theSourceEntity, Type theTargetEntity) {
        /**
         * Calculate the base similarity between the two resources
         * Each entity similarity is calculated using a chain of matchers and
         * is composed of two factors:
         * 1. Lexical similarity
         * 2. Datatype similarity
         */
        TypeMatch aTypeAlignment = new TypeMatch(theSourceEntity, theTargetEntity, mMatcher.similarity(theSourceEntity, theTargetEntity));
        // Holds the sum of the scores of the current best match for each target property. When a
        // match is replaced, only the difference is added.
        double sumSimilarity = 0.0;

        /**
         * get super properties in order to thoroughly match the full scope of properties
         */
        Set<Property> sourceProperties = getSuperProperties(theSourceEntity);
        // Inherited and own properties share one set, so a property declared at several levels
        // counts once.
        sourceProperties.addAll(theSourceEntity.getProperties());

        Set<Property> targetProperties = getSuperProperties(theTargetEntity);
        targetProperties.addAll(theTargetEntity.getProperties());

        /**
         * Calculate the initial similarity amongst their properties
         * The score depends on the weight of each matcher
         * 1. Lexical similarity
         * 2. Datatype similarity
         */
        Map<Property, PropertyMatch> targetMaxSimMap = Maps.newHashMap();
        // Each source property picks its single best target property. A target property picked by
        // several source properties keeps only the highest score. On a tie the first one seen
        // wins, because the comparison is strict.
        for (Property sourceProperty : sourceProperties) {
            // Starting at 0 means a pick also needs a positive score, not just one above the
            // threshold.
            double maxSimilarity = 0;
            Property selectedProperty = null;
            for (Property targetProperty : targetProperties) {
                double aSimilarity = this.mMatcher.similarity(sourceProperty, targetProperty);
                if (aSimilarity > this.mPropertySimilarityThreshold && aSimilarity > maxSimilarity) {
                    selectedProperty = targetProperty;
                    maxSimilarity = aSimilarity;
                }
            }

            if (selectedProperty != null) {
                if (targetMaxSimMap.containsKey(selectedProperty)) {
                    if (maxSimilarity > targetMaxSimMap.get(selectedProperty).getMatchScore()) {
                        // For example, if the target held 0.6 and a new source reaches 0.8, the
                        // sum rises by 0.2.
                        sumSimilarity += maxSimilarity - targetMaxSimMap.get(selectedProperty).getMatchScore();
                        targetMaxSimMap.put(selectedProperty, new PropertyMatch(sourceProperty, selectedProperty, maxSimilarity));
                    }
                } else {
                    targetMaxSimMap.put(selectedProperty, new PropertyMatch(sourceProperty, selectedProperty, maxSimilarity));
                    sumSimilarity += maxSimilarity;
                }
            }
        }

        /**
         * add the property matches to the type alignment
         */
        targetMaxSimMap.values().forEach(thePropertyAlignment ->
                aTypeAlignment.addPropertyMatches(thePropertyAlignment));

        // Calculate the weight of the entity similarity score
        double typeWeight = (aTypeAlignment.getPropertyMatches().size() == 0) ? 1.0 :
                (DoubleMath.log2(aTypeAlignment.getPropertyMatches().size()) + 1) / (DoubleMath.log2(aTypeAlignment.getPropertyMatches().size()) + 1 + aTypeAlignment.getPropertyMatches().size());

        // Calculate the weight factors of the entity and property similarity scores
        double typeSim = typeWeight * aTypeAlignment.getMatchScore();
        // With n property matches the type weight is (log2 n + 1) / (log2 n + 1 + n). For n = 0 it
        // is 1, for n = 1 it is 0.5, for n = 4 it is 3/7 ≈ 0.43. More matches shift weight to the
        // property average: n = 4 with a sum of 3.2 gives 4/7 × 0.8 ≈ 0.46.
        double propSim = (aTypeAlignment.getPropertyMatches().size() > 0) ? ((1.0 - typeWeight) * (sumSimilarity / aTypeAlignment.getPropertyMatches().size())) : 0.0;

        // Calculate the new Entity similarity score
        aTypeAlignment.setMatchScore(typeSim + propSim);

        // Sorts the property match list in place, best first.
        Collections.sort(aTypeAlignment.getPropertyMatches(), Comparator.comparingDouble((Match<?> theMatch) -> theMatch.getMatchScore()).reversed());
        return aTypeAlignment;
    }

    /**
     * recursively collects the properties of all super types
     *
     * @param theSourceEntity : the source type entity to investigate its super class and their implicit properties
     * @return the properties of all super types
     */
    private Set<Property> getSuperProperties(Type theSourceEntity) {
        // Walks every ancestor through recursion. A type reached by several paths is walked each
        // time, and the set drops the repeats.
        Set<Property> properties = Sets.newHashSet();
        if (!theSourceEntity.getSupers().isEmpty()) {
            for (Type type : theSourceEntity.getSupers()) {
                properties.addAll(type.getProperties());
                properties.addAll(getSuperProperties(type));
            }
        }
        return properties;
    }
}

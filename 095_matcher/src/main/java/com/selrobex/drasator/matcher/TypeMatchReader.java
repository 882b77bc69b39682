/*
 * Turns RDF statements that describe alignments into TypeMatch and KeyCandidate objects.
 * readTypeMatches indexes the statements by subject into static maps, and processTriples then
 * visits each blank-node subject. Subjects typed TYPE_ALIGNMENT fill the score maps and register
 * types and properties in a DataModelBuilder, and subjects typed KEY_MATCH add key candidates.
 * After the model is built, each recorded type pair is resolved to its built types and given the
 * property matches whose names exist on them. All calls share the static state, and each call
 * clears it first, so results come only from the latest input.
 */
package com.selrobex.drasator.matcher;

import com.selrobex.common.base.Pair;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelBuilder;
import com.drasator.model.DataModelBuilderImpl;
import com.drasator.model.Property;
import com.drasator.model.Type;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.impl.DoubleLiteral;
import com.drasator.stark.impl.IRIImpl;
import com.drasator.stark.impl.StringLiteral;
import com.drasator.stark.vocabs.RDF;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class TypeMatchReader {

    private static final Set<KeyCandidate> keyCandidates = Sets.newHashSet();
    /**
     * Keyed by "source<-->target" with lowercased type names, for example "person<-->human"; each
     * value is that pair's similarity score.
     */
    private static final Map<String, Double> typeMatchScoreMap = Maps.newHashMap();
    /**
     * The outer key is the type match key; the inner map goes from a lowercased property key such
     * as "name<-->fullname" to its score.
     */
    private static final Map<String, Map<String, Double>> propertyMatchScoreMap = Maps.newHashMap();

    private static final String MATCH_DELIMITER = "<-->";

    /**
     * Indexes every input statement by subject, so nested blank nodes such as property alignments
     * can be looked up by reference.
     */
    private static final Multimap<Resource, Statement> stmtsBySubject = HashMultimap.create();

    public static Pair<Set<TypeMatch>, Set<KeyCandidate>> readTypeMatches(Iterable<Statement> statements) {
        stmtsBySubject.clear();
        typeMatchScoreMap.clear();
        propertyMatchScoreMap.clear();
        keyCandidates.clear();
        for (Statement stmt : statements) {
            stmtsBySubject.put(stmt.subject(), stmt);
        }

        // The key candidate set is copied, so the clear at the start of the next call does not
        // empty the set returned here.
        return Pair.create(processTriples(), Sets.newHashSet(keyCandidates));
    }

    private static Set<TypeMatch> processTriples() {
        final Set<TypeMatch> typeMatchSet = Sets.newHashSet();

        if (stmtsBySubject.isEmpty()) {
            return typeMatchSet;
        }

        DataModelBuilderImpl impl = new DataModelBuilderImpl();
        for (Map.Entry<Resource, Collection<Statement>> entry : stmtsBySubject.asMap().entrySet()) {
            // Only blank-node subjects are examined here, and a node that carries both types is
            // handled only as a type alignment.
            if (entry.getKey() instanceof BNode) {
                final Multimap<IRI, Value> predicateObjectMap = HashMultimap.create();
                for (Statement stmt : entry.getValue()) {
                    predicateObjectMap.put(stmt.predicate(), stmt.object());
                }
                if (predicateObjectMap.containsKey(RDF.TYPE)) {
                    if (predicateObjectMap.get(RDF.TYPE).contains(MatcherVocabulary.TYPE_ALIGNMENT)) {
                        populateTypeMatches(predicateObjectMap, impl);
                    } else if (predicateObjectMap.get(RDF.TYPE).contains(MatcherVocabulary.KEY_MATCH)) {
                        populateKeyCandidates(predicateObjectMap);
                    }
                }
            }
        }
        // The model is built only after every alignment has registered its types and properties,
        // so the lookups below see all of them.
        DataModel modelBuilt = impl.build();

        for (Map.Entry<String, Double> typeMatchMapEntry : typeMatchScoreMap.entrySet()) {
            // String.split drops trailing empty parts, so a key whose target name was empty yields
            // one element and is skipped.
            final String[] sourceTargetTypes = typeMatchMapEntry.getKey().split(MATCH_DELIMITER);
            if (sourceTargetTypes.length == 2) {
                final Type sourceType = modelBuilt.getType(sourceTargetTypes[0]);
                final Type targetType = modelBuilt.getType(sourceTargetTypes[1]);

                final TypeMatch typeMatch = new TypeMatch(sourceType, targetType, typeMatchMapEntry.getValue());

                for (Map.Entry<String, Double> entry : propertyMatchScoreMap.getOrDefault(typeMatchMapEntry.getKey(), Collections.emptyMap()).entrySet()) {
                    final String[] sourceTargetProperties = entry.getKey().split(MATCH_DELIMITER);
                    if (sourceTargetProperties.length == 2) {
                        // Names were lowercased when they were recorded, so the exact match in
                        // getProperty finds them; a property missing from the built type gives
                        // null, and that pair is dropped.
                        final Property sourceProp = getProperty(sourceType, sourceTargetProperties[0]);
                        final Property targetProp = getProperty(targetType, sourceTargetProperties[1]);

                        if (sourceProp != null && targetProp != null) {
                            typeMatch.addPropertyMatches(new PropertyMatch(sourceProp, targetProp, entry.getValue()));
                        }
                    }
                }

                typeMatchSet.add(typeMatch);
            }
        }
        return typeMatchSet;
    }

    /**
     * Scans the properties linearly by exact, case-sensitive name and returns null when none
     * matches.
     */
    private static Property getProperty(Type theType, String thePropertyName) {
        for (Property property : theType.getProperties()) {
            if (property.getName().equals(thePropertyName)) {
                return property;
            }
        }
        return null;
    }

    /**
     * An alignment that lacks a source, target or similarity is ignored entirely. When a predicate
     * has several values, the multimap iterator picks one in no defined order.
     */
    private static void populateTypeMatches(Multimap<IRI, Value> predicateObjectMap, DataModelBuilder model) {
        if (!predicateObjectMap.containsKey(MatcherVocabulary.SOURCE) ||
                !predicateObjectMap.containsKey(MatcherVocabulary.TARGET) ||
                !predicateObjectMap.containsKey(MatcherVocabulary.SIMILARITY)) {
            return;
        }
        final String sourceType = getIRILocalName(predicateObjectMap, MatcherVocabulary.SOURCE).toLowerCase(),
                targetType = getIRILocalName(predicateObjectMap, MatcherVocabulary.TARGET).toLowerCase();

        final DataModelBuilder.TypeBuilder sourceTypeBuilder = model.newClass(sourceType),
                targetTypeBuilder = model.newClass(targetType);

        final String typeMatchKey = sourceType + MATCH_DELIMITER + targetType;
        // The similarity must be a DoubleLiteral, or the cast throws ClassCastException. A
        // repeated key overwrites the earlier score, and which alignment wins follows HashMap
        // iteration order.
        typeMatchScoreMap.put(typeMatchKey, ((DoubleLiteral) predicateObjectMap.get(MatcherVocabulary.SIMILARITY).iterator().next()).doubleValue());

        if (predicateObjectMap.containsKey(MatcherVocabulary.HAS_PROPERTY_ALIGNMENT)) {
            populatePropertyMatches(predicateObjectMap.get(MatcherVocabulary.HAS_PROPERTY_ALIGNMENT),
                    sourceTypeBuilder, targetTypeBuilder, typeMatchKey);
        }
    }

    /**
     * Each value that is a blank node is resolved through stmtsBySubject and read for its source,
     * target and similarity; any other value is skipped. Missing parts keep their defaults: an
     * empty name or a score of 0.
     */
    private static void populatePropertyMatches(Collection<Value> propertyMatchValues, DataModelBuilder.TypeBuilder sourceTypeBuilder,
                                                DataModelBuilder.TypeBuilder targetTypeBuilder, String typeMatchKey) {
        final Map<String, Double> propertyMatchMap = Maps.newHashMap();
        for (Value propertyValue : propertyMatchValues) {
            if (propertyValue instanceof BNode) {
                final Collection<Statement> propertyMatchStmts = stmtsBySubject.get((BNode) propertyValue);
                String sourceProp = "", targetProp = "";
                double propSim = 0;

                for (Statement propertyMatchStmt : propertyMatchStmts) {
                    if (propertyMatchStmt.predicate().equals(MatcherVocabulary.SOURCE)) {
                        sourceProp = getValueString(propertyMatchStmt.object()).toLowerCase();
                        sourceTypeBuilder.newProperty(sourceProp);
                    } else if (propertyMatchStmt.predicate().equals(MatcherVocabulary.TARGET)) {
                        targetProp = getValueString(propertyMatchStmt.object()).toLowerCase();
                        targetTypeBuilder.newProperty(targetProp);
                    } else if (propertyMatchStmt.predicate().equals(MatcherVocabulary.SIMILARITY)) {
                        propSim = ((DoubleLiteral) propertyMatchStmt.object()).doubleValue();
                    }
                }

                final String propMatchKey = sourceProp + MATCH_DELIMITER + targetProp;
                propertyMatchMap.put(propMatchKey, propSim);

            }
        }

        // Replaces any property map stored earlier under the same type key; if no value is a blank
        // node, an empty map is stored.
        propertyMatchScoreMap.put(typeMatchKey, propertyMatchMap);
    }

    /**
     * Unlike type alignments, a score that is not a DoubleLiteral does not fail here;
     * getValueDouble reads it as 0.0.
     */
    private static void populateKeyCandidates(Multimap<IRI, Value> predicateObjectMap) {
        if (!predicateObjectMap.containsKey(MatcherVocabulary.HAS_KEY) ||
                !predicateObjectMap.containsKey(MatcherVocabulary.KEY_SOURCE) ||
                !predicateObjectMap.containsKey(MatcherVocabulary.KEY_SCORE)) {
            return;
        }
        keyCandidates.add(new KeyCandidate(getIRILocalName(predicateObjectMap, MatcherVocabulary.HAS_KEY),
                getIRILocalName(predicateObjectMap, MatcherVocabulary.KEY_SOURCE),
                getValueDouble(predicateObjectMap.get(MatcherVocabulary.KEY_SCORE).iterator().next())));
    }

    /**
     * Through getValueString, returns either a string literal's label or an IRI's local name, and
     * takes only one of the predicate's values.
     */
    private static String getIRILocalName(Multimap<IRI, Value> predicateObjectMap, IRI key) {
        return getValueString(predicateObjectMap.get(key).iterator().next());
    }

    /**
     * Any other value, such as a blank node or a non-string literal, gives an empty string.
     */
    private static String getValueString(Value theValue) {
        if (theValue instanceof StringLiteral) {
            return ((StringLiteral) theValue).label();
        } else if (theValue instanceof IRIImpl) {
            return ((IRIImpl) theValue).localName();
        }
        return "";
    }

    private static double getValueDouble(Value theValue) {
        if (theValue instanceof DoubleLiteral) {
            return ((DoubleLiteral)theValue).doubleValue();
        }
        return 0.0;
    }
}

package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongArrayList;
import com.clarkparsia.blackout.EmptyPredicateChecker;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.MutableBinaryCount;
import com.selrobex.drasator.index.MutableUnaryCount;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Predicate indicating whether a given named entity is empty in the current DB state (maybe limited to some view).
 * <p>
 * It predicts whether a concept or property can be considered empty depending local graphs count.
 */
public final class DrasatorEmptyPredicateChecker implements EmptyPredicateChecker {
        
    /**
     * Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorEmptyPredicateChecker.class);

    
    /**
     * ValueFactory.
     */
    private static final ValueFactory VF = DrasatorValueFactory.instance();
    
    /**
     * Maximum size of the array used to retrieve the not-empty named graphs.
     */
    private static final int NAMED_GRAPH_LIMIT = 100;
    
    
    

    /**
     * Holds a mapping from URIs to EmptyChecker instances.
     */
    private final Map<String, Predicate<long[]>> mEmptyPredicatesMap;

    /**
     * Array of active graph ids.
     */
    private final long[] mActiveGraphs;
    
    
    public DrasatorEmptyPredicateChecker(IndexReader theConnection, KnowledgeBase theKnowledgeBase) throws IndexException {
        // The map is computed once from the index. Every view made by getView shares it.
        mEmptyPredicatesMap = computeEmptyPredicatesMap(theConnection, theKnowledgeBase);
        mActiveGraphs = ID.ALL_GRAPHS;
    }
    
    /**
     * Constructor.
     * @param theEmptyPredsMap Map from entity URI's to EmptyCheckers.
     * @param theActiveGraphs contexts.
     */
    private DrasatorEmptyPredicateChecker(Map<String, Predicate<long[]>> theEmptyPredsMap,
            long[] theActiveGraphs) {
        this.mEmptyPredicatesMap = theEmptyPredsMap;
        this.mActiveGraphs = theActiveGraphs;
    }
    
    /**
     * Return the number of the detected empty classes or properties.
     * @return number of empty predicates.
     */
    public int getEmptyPredicatesCount() {        
        return mEmptyPredicatesMap.size();
    }
    
    
    /**
     * return a specialised view of the empty predicates checker.
     * @param theContexts set of input context for performing graph queries.
     * @return {@link EmptyPredicateChecker}
     */
    public DrasatorEmptyPredicateChecker getView(long[] theContexts) {
        // The view shares the same map instance; only the active graphs differ.
        return new DrasatorEmptyPredicateChecker(mEmptyPredicatesMap, theContexts);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEmpty(String theEntity) {
        Predicate<long[]> aEmptyChecker = mEmptyPredicatesMap.get(theEntity);
        // A name with no entry is never reported empty.
        return aEmptyChecker != null && aEmptyChecker.apply(mActiveGraphs);
    }
    
    /**
     * Compute the map used to ascertain whether a given class or property is empty.
     * @param theConnection index connection.
     * @param theKnowledgeBase knowledge base.
     * @return map relating a property or class with a predicate that checks its emptiness.
     * @throws IndexException
     */
    private static Map<String, Predicate<long[]>> computeEmptyPredicatesMap(IndexReader theConnection, KnowledgeBase theKnowledgeBase)
        throws IndexException {
                
        final Map<String, Predicate<long[]>> aResult = Maps.newHashMap();

        long s = System.currentTimeMillis();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Compute Empty Predicates");
        }
        // Classes must be processed before properties. computeEmptyProperties treats an existing
        // entry as already processed and resolves the clash against it. Object properties run
        // before data properties, so a name used as both is checked against the first result.
        computeEmptyClasses(theConnection, theKnowledgeBase.getClasses(), aResult);
        computeEmptyProperties(theConnection, theKnowledgeBase, theKnowledgeBase.getObjectProperties(), aResult);
        computeEmptyProperties(theConnection, theKnowledgeBase, theKnowledgeBase.getDataProperties(), aResult);
        
        long e = System.currentTimeMillis();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Computing empty predicates complete in {} ms", e-s);
        }

        return aResult;
    }
    
    
    /**
     * Declare all classes with no instances as always empty.
     * 
     * @param theReader
     *            index reader.
     * @param theClasses
     *            named classes.
     * @param theEmptyPredicates
     *            Map that will eventually hold empty filter for all empty concepts
     *            and properties
     */
    private static void computeEmptyClasses(IndexReader theReader, 
            Iterable<NamedClass> theClasses,
            Map<String, Predicate<long[]>> theEmptyPredicates) throws IndexException {
        MappingDictionary aDict = theReader.getMappings();
        LongArrayList aNonEmptyGraphs = new LongArrayList();
        // This is the number of named graphs. An entity found in every one of them gets no entry.
        long aGraphCount = theReader.getContextIndex().size();
        long aID, rdfTypeIndex;

        rdfTypeIndex = aDict.getID(RDF.TYPE);

        // X stays fixed at rdf:type, and Y is set to the class id before each skip.
        MutableBinaryCount aSkipTarget = BinaryCounts.mutable(rdfTypeIndex, 0l, 0);

        // context -2 selects the counts of every named graph
        SkippingIterator<BinaryCount> itClasses = 
                IndexOrders.selectIterator(theReader, IndexOrder.PO).first(rdfTypeIndex).context(-2L).iterator();
        
        for (NamedClass c : theClasses) {
            String aName = c.getName();
            aID = aDict.getID(DrasatorEmptyPredicateChecker.VF.createIRI(aName));

            aNonEmptyGraphs.clear();

            // The reset makes each skipTo start from the beginning of the rdf:type counts,
            // wherever the previous class left the iterator.
            itClasses.reset();
            aSkipTarget.setY(aID);
            
            // This collects the graphs in which the class has instances. It stops at the first
            // count for another class, at the end of the iterator, or after NAMED_GRAPH_LIMIT
            // graphs.
            for (BinaryCount aCount = itClasses.skipTo(aSkipTarget); (aCount != null) && (aCount.getY() == aID)
                    && aNonEmptyGraphs.size() < NAMED_GRAPH_LIMIT;
                    aCount = itClasses.hasNext() ? itClasses.next() : null) {
                aNonEmptyGraphs.add(aCount.getContext());
            }
            // class is never empty
            if (aNonEmptyGraphs.size() == NAMED_GRAPH_LIMIT || aNonEmptyGraphs.size() == aGraphCount) {
                continue;
            }
            

            // A class with no instances in any graph gets ALWAYS_EMPTY. Otherwise it gets a
            // checker over the graphs in which it has instances.
            Predicate<long[]> aEmptyChecker = createEmptyChecker(aNonEmptyGraphs, aGraphCount);
            if (aEmptyChecker == null) {
                continue;
            }
       
            theEmptyPredicates.put(aName, aEmptyChecker);
        }
    }
    
    /**
     * Compute all the properties with no instances.
     * @param theReader index reader.
     * @param theKB knowledge base.
     * @param theProperties named properties.
     * @param theEmptyPredicates will hold all the empty classes and properties.
     */
    private static void computeEmptyProperties(IndexReader theReader, KnowledgeBase theKB, 
            Iterable<? extends NamedProperty> theProperties, 
            Map<String,Predicate<long[]>> theEmptyPredicates) throws IndexException {
        MappingDictionary aDict = theReader.getMappings();
        LongArrayList aNonEmptyGraphs = new LongArrayList();
        long aGraphCount = theReader.getContextIndex().size();
        long aID;
        
        final MutableUnaryCount aSkipTarget = UnaryCounts.mutable(0l, 0);
        
        // context -2 selects the counts of every named graph
        final SkippingIterator<UnaryCount> itClasses = 
                IndexOrders.selectIterator(theReader, IndexOrder.P).context(-2L).iterator();
        
        for (NamedProperty p : theProperties) {
            String aName = p.getName();
            aID = aDict.getID(VF.createIRI(aName));
            aNonEmptyGraphs.clear();
            
            // Same scan as for classes, over the P counts: the reset puts every property's skip
            // back at the start.
            itClasses.reset();
            aSkipTarget.setX(aID);
            
            // The loop stops at the first count for another property, at the end of the iterator,
            // or at NAMED_GRAPH_LIMIT graphs.
            for (UnaryCount aCount = itClasses.skipTo(aSkipTarget); (aCount != null) && (aCount.getX() == aID) &&
                    aNonEmptyGraphs.size() < NAMED_GRAPH_LIMIT; 
                 aCount = itClasses.hasNext() ? itClasses.next() : null) {
                
                aNonEmptyGraphs.add(aCount.getContext());
                
            }
            Predicate<long[]> aEmptyChecker = createEmptyChecker(aNonEmptyGraphs, aGraphCount);

            // Removing here also drops any entry left by a class or an earlier property with the
            // same name.
            if (aEmptyChecker == null) {
                /*
                 * The property is not empty.
                 */
                theEmptyPredicates.remove(aName);
            } else {
                /*
                 * The property is empty but the name could already have
                 * a checker at this point.
                 */
                Predicate<long[]> aPreviousChecker = theEmptyPredicates.put(aName, aEmptyChecker);
                // Checkers are compared by identity against the shared ALWAYS_EMPTY. Two
                // graph-based checkers are never kept together, even when they hold the same
                // graphs.
                if (aPreviousChecker != null) {
                    /*
                     * Already processed as a class or as another property.
                     */
                    if (aEmptyChecker == ALWAYS_EMPTY &&  aPreviousChecker == ALWAYS_EMPTY) {

                        /*
                         * Both are always empty, keep the entry.
                         */
                    } else {
                        /*
                         * The checkers differ, the name is not considered empty.
                         */
                        theEmptyPredicates.remove(p.getName());
                    }
                } else {
                    // A class with instances in every graph, or in at least NAMED_GRAPH_LIMIT
                    // graphs, has no entry. So a missing previous entry does not rule out the name
                    // being a class, and this check covers that case.
                    if (theKB.contains(TermFactory.namedClass(aName))) {
                        /*
                         * The name is also a class, it is not considered empty.
                         */
                        theEmptyPredicates.remove(p.getName());                        
                    }
                }         
            }
        }
    }
    
    

    
    /**
     * Construct {@code EmptyChecker} for the current entity depending on list of 
     * <code>aNonEmptyGraphs</code>.
     * 
     * @param aNonEmptyGraphs graphs in which the entity is not empty.
     * @param theNamedGraphCount Total number of named graphs.
     * @return the input predicate or null if the entity can not be considered empty.
     */
    private static final Predicate<long[]> createEmptyChecker(LongArrayList aNonEmptyGraphs, long theNamedGraphCount) {
        // Reaching the limit means the list may be cut short, so the entity counts as non-empty.
        // For example, a name found in 100 of 500 graphs is never reported empty.
        if (aNonEmptyGraphs.size() == NAMED_GRAPH_LIMIT || aNonEmptyGraphs.size() == theNamedGraphCount) {
            return null;
        }
        // An empty list returns the shared ALWAYS_EMPTY instance, which computeEmptyProperties
        // compares by identity. Arrays.binarySearch needs the graph ids in ascending order, so
        // this relies on the index returning contexts in that order.
        return aNonEmptyGraphs.isEmpty() ? ALWAYS_EMPTY : notEmptyInGraphs(aNonEmptyGraphs.toArray());
    }
    
    
    /**
     * An {@code EmptyChecker} that returns <code>true</code> unless the active graphs
     * are a wildcard or contain one of the given graphs.
     * 
     * @param theNotEmptyGraphs array of graphs id in which the concept is not empty.
     * @return {@code Predicate<long[]>}
     */
    private static final Predicate<long[]> notEmptyInGraphs(final long[] theNotEmptyGraphs) {

        return new Predicate<long[]>() {
            /** {@inheritDoc} */
            @Override
            public boolean apply(long[] theActiveGraphs) {
                // Wildcard active graphs cannot be matched against the list, so the entity is
                // treated as not empty.
                if (ID.isWildcard(theActiveGraphs)) {
                    return false;
                }
                
                // Example: with non-empty graphs [3, 7], active [2, 5] gives empty and active [5,
                // 7] gives not empty. An empty active array gives empty.
                for (long aGraph : theActiveGraphs) {
                    if (Arrays.binarySearch(theNotEmptyGraphs, aGraph) >= 0) {
                        return false;
                    }
                }

                return true;
            }
            
            /** {@inheritDoc} */
            @Override
            public String toString() {
                return "notEmptyInGraphs" + Arrays.toString(theNotEmptyGraphs);
            }
        };
    }
    
    /**
     * Predicate that returns true when all the active graphs are among the given graphs
     * and the active graphs are not a wildcard.
     * 
     * @param theEmptyGraphs input array of graphs.
     * @return Predicate.
     */
    private static final Predicate<long[]> emptyInGraphs(final long[] theEmptyGraphs) {

        return new Predicate<long[]>() {
            /** {@inheritDoc} */
            @Override
            public boolean apply(long[] theActiveGraphs) {
                if (ID.isWildcard(theActiveGraphs)) {
                    return false;
                }
                
                for (long aGraph : theActiveGraphs) {
                    if (Arrays.binarySearch(theEmptyGraphs, aGraph) < 0) {
                        return false;
                    }
                }

                return true;
            }
            
            /** {@inheritDoc} */
            @Override
            public String toString() {
                return "emptyInGraphs" + Arrays.toString(theEmptyGraphs);
            }
        };
    }
    
    /**
     * An {@code EmptyChecker} that always returns <code>true</code>.
     */
    private static final Predicate<long[]> ALWAYS_EMPTY = new Predicate<long[]>() {
        /** {@inheritDoc} */
        @Override
        public boolean apply(long[] theActiveGraphs) {
            // This holds for any active graphs, a wildcard included.
            return true;
        }
        
        /** {@inheritDoc} */
        @Override
        public String toString() {
            return "alwaysEmpty";
        }
    };
}

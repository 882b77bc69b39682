/*
 * Turns R2RML graphs into mapping objects and back, going through the LibConfiguration for every
 * graph query and every term it creates. Export hands the triples maps to the library to build a
 * graph and casts the result to the requested type. Import runs in two passes: first it builds
 * each triples map with its logical table and subject map, then it reads the predicate-object
 * maps, so a referencing object map can name a parent that appears later in the graph. Term maps
 * of every kind go through readTermMap, which picks the implementation class from the requested
 * interface.
 */
package eu.raltefen.api.mapping.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import eu.raltefen.api.mapping.GraphMap;
import eu.raltefen.api.mapping.LibConfiguration;
import eu.raltefen.api.mapping.LogicalTable;
import eu.raltefen.api.mapping.MappingFactory;
import eu.raltefen.api.mapping.ObjectMap;
import eu.raltefen.api.mapping.PredicateMap;
import eu.raltefen.api.mapping.PredicateObjectMap;
import eu.raltefen.api.mapping.R2RMLMappingManager;
import eu.raltefen.api.mapping.RefObjectMap;
import eu.raltefen.api.mapping.SubjectMap;
import eu.raltefen.api.mapping.TermMap;
import eu.raltefen.api.mapping.TermMap.TermMapType;
import eu.raltefen.api.mapping.TriplesMap;

/**
 * Reads and writes R2RML graphs through a {@link LibConfiguration}.
 */
public class R2RMLMappingManagerImpl implements R2RMLMappingManager {

    private final LibConfiguration mLib;

    private final MappingFactory mFactory;

    public R2RMLMappingManagerImpl(LibConfiguration theLib) {
        mLib = theLib;
        mFactory = new MappingFactoryImpl(theLib);
    }

    @Override
    public MappingFactory getMappingFactory() {
        return mFactory;
    }

    @Override
    public <G> G exportMappings(Collection<TriplesMap> maps, Class<G> graphType) {
        // The library builds the graph; if graphType does not match what it returns, the cast
        // throws ClassCastException.
        return graphType.cast(mLib.createGraph(maps));
    }

    /**
     * A triples map is every node with an rr:logicalTable; referencing object maps are resolved once all are read.
     */
    @Override
    public Collection<TriplesMap> importMappings(Object graph) throws InvalidR2RMLMappingException {
        // Keyed by graph node in insertion order, so the result follows the order in which nodes
        // were found, and the second pass can look up parents by node.
        Map<Object, TriplesMap> aMaps = new LinkedHashMap<>();
        // Nodes with an rr:logicalTable come first, then nodes typed rr:TriplesMap; the set drops
        // a node found both ways. A typed node with no logical table fails later, in
        // readLogicalTable.
        Set<Object> aNodes = new LinkedHashSet<>(mLib.getSubjects(graph, res(R2RMLVocabulary.LOGICAL_TABLE), null));
        for (Object aNode : mLib.getSubjects(graph, mLib.getRDFType(), res(R2RMLVocabulary.TRIPLES_MAP))) {
            aNodes.add(aNode);
        }
        for (Object aNode : aNodes) {
            // The logical table and subject map are read before the map exists, so an error in
            // either one stops the whole import and nothing is returned.
            TriplesMap aMap = mFactory.createTriplesMap(readLogicalTable(graph, aNode), readSubjectMap(graph, aNode));
            aMap.setResource(aNode);
            aMaps.put(aNode, aMap);
        }
        // Second pass: every triples map now exists, so any parent reference resolves whatever its
        // order in the graph.
        for (Map.Entry<Object, TriplesMap> aEntry : aMaps.entrySet()) {
            for (Object aPomNode : mLib.getObjects(graph, aEntry.getKey(), res(R2RMLVocabulary.PREDICATE_OBJECT_MAP))) {
                aEntry.getValue().addPredicateObjectMap(readPredicateObjectMap(graph, aPomNode, aMaps));
            }
        }
        return new ArrayList<>(aMaps.values());
    }

    private Object res(String theIRI) {
        return mLib.createResource(theIRI);
    }

    /**
     * Zero objects give an empty Optional, one gives that object, and two or more throw with the
     * subject and predicate named.
     */
    private Optional<Object> one(Object theGraph, Object theSubject, String thePredicate) throws InvalidR2RMLMappingException {
        Collection<Object> aObjects = mLib.getObjects(theGraph, theSubject, res(thePredicate));
        if (aObjects.size() > 1) {
            throw new InvalidR2RMLMappingException(String.format("%s has more than one %s", theSubject, thePredicate));
        }
        return aObjects.stream().findFirst();
    }

    private Optional<String> lex(Object theGraph, Object theSubject, String thePredicate) throws InvalidR2RMLMappingException {
        Optional<Object> aObject = one(theGraph, theSubject, thePredicate);
        // Like one, but gives the single object's lexical form as a string.
        return aObject.isPresent() ? Optional.of(mLib.getLexicalForm(aObject.get())) : Optional.empty();
    }

    private LogicalTable readLogicalTable(Object theGraph, Object theMap) throws InvalidR2RMLMappingException {
        Object aNode = one(theGraph, theMap, R2RMLVocabulary.LOGICAL_TABLE)
                       .orElseThrow(() -> new InvalidR2RMLMappingException("No logical table for triples map " + theMap));
        Optional<String> aTable = lex(theGraph, aNode, R2RMLVocabulary.TABLE_NAME);
        Optional<String> aQuery = lex(theGraph, aNode, R2RMLVocabulary.SQL_QUERY);
        LogicalTable aResult;
        // Exactly one of the two must be present: a table name gives a base table or view, a query
        // gives an R2RML view, and both or neither throw.
        if (aTable.isPresent() && !aQuery.isPresent()) {
            aResult = mFactory.createSQLBaseTableOrView(aTable.get());
        }
        else if (aQuery.isPresent() && !aTable.isPresent()) {
            aResult = mFactory.createR2RMLView(aQuery.get());
        }
        else {
            throw new InvalidR2RMLMappingException("The logical table of " + theMap + " needs exactly one of rr:tableName and rr:sqlQuery");
        }
        // Keeps the graph node, so writing the mapping back reuses it instead of making a fresh
        // blank node.
        aResult.setResource(aNode);
        return aResult;
    }

    private SubjectMap readSubjectMap(Object theGraph, Object theMap) throws InvalidR2RMLMappingException {
        Optional<Object> aConstant = one(theGraph, theMap, R2RMLVocabulary.SUBJECT);
        Optional<Object> aNode = one(theGraph, theMap, R2RMLVocabulary.SUBJECT_MAP);
        // Throws when both rr:subject and rr:subjectMap are given, and also when neither is.
        if (aConstant.isPresent() == aNode.isPresent()) {
            throw new InvalidR2RMLMappingException("Triples map " + theMap + " needs exactly one subject map");
        }
        if (aConstant.isPresent()) {
            // The rr:subject shortcut returns a bare constant subject map; classes and graph maps
            // are read only from a full subject map node.
            return mFactory.createSubjectMap(TermMapType.CONSTANT_VALUED, mLib.getLexicalForm(aConstant.get()));
        }
        SubjectMap aMap = readTermMap(theGraph, aNode.get(), SubjectMap.class);
        for (Object aClass : mLib.getObjects(theGraph, aNode.get(), res(R2RMLVocabulary.CLASS))) {
            aMap.addClass(aClass);
        }
        // Graph maps given on the subject map node are attached to the subject map.
        readGraphMaps(theGraph, aNode.get()).forEach(aMap::addGraphMap);
        return aMap;
    }

    private List<GraphMap> readGraphMaps(Object theGraph, Object theNode) throws InvalidR2RMLMappingException {
        List<GraphMap> aMaps = new ArrayList<>();
        // rr:graph constants are read first, then full rr:graphMap nodes, and each one becomes its
        // own graph map in that order.
        for (Object aGraph : mLib.getObjects(theGraph, theNode, res(R2RMLVocabulary.GRAPH))) {
            aMaps.add(mFactory.createGraphMap(TermMapType.CONSTANT_VALUED, mLib.getLexicalForm(aGraph)));
        }
        for (Object aGraphMap : mLib.getObjects(theGraph, theNode, res(R2RMLVocabulary.GRAPH_MAP))) {
            aMaps.add(readTermMap(theGraph, aGraphMap, GraphMap.class));
        }
        return aMaps;
    }

    private PredicateObjectMap readPredicateObjectMap(Object theGraph, Object theNode, Map<Object, TriplesMap> theMaps)
            throws InvalidR2RMLMappingException {
        List<PredicateMap> aPredicates = new ArrayList<>();
        // rr:predicate constants come before rr:predicateMap nodes, the same pattern as for graph
        // maps.
        for (Object aConstant : mLib.getObjects(theGraph, theNode, res(R2RMLVocabulary.PREDICATE))) {
            aPredicates.add(mFactory.createPredicateMap(TermMapType.CONSTANT_VALUED, mLib.getLexicalForm(aConstant)));
        }
        for (Object aMapNode : mLib.getObjects(theGraph, theNode, res(R2RMLVocabulary.PREDICATE_MAP))) {
            aPredicates.add(readTermMap(theGraph, aMapNode, PredicateMap.class));
        }
        // At least one predicate is needed; the object side is checked separately further down.
        if (aPredicates.isEmpty()) {
            throw new InvalidR2RMLMappingException("Predicate-object map " + theNode + " has no predicate map");
        }

        PredicateObjectMapImpl aPom = new PredicateObjectMapImpl(mLib);
        aPom.setResource(theNode);
        aPredicates.forEach(aPom::addPredicateMap);
        for (Object aConstant : mLib.getObjects(theGraph, theNode, res(R2RMLVocabulary.OBJECT))) {
            aPom.addObjectMap(constantObjectMap(aConstant));
        }
        for (Object aMapNode : mLib.getObjects(theGraph, theNode, res(R2RMLVocabulary.OBJECT_MAP))) {
            // An object map node that has rr:parentTriplesMap becomes a referencing object map;
            // without it, the node is read as an ordinary object term map.
            Optional<Object> aParent = one(theGraph, aMapNode, R2RMLVocabulary.PARENT_TRIPLES_MAP);
            if (aParent.isPresent()) {
                // The parent is looked up among the nodes gathered in the first pass, and a node
                // outside that set fails the import.
                TriplesMap aParentMap = theMaps.get(aParent.get());
                if (aParentMap == null) {
                    throw new InvalidR2RMLMappingException("Unknown parent triples map " + aParent.get());
                }
                RefObjectMap aRom = mFactory.createRefObjectMap(aParentMap);
                aRom.setResource(aMapNode);
                for (Object aJoin : mLib.getObjects(theGraph, aMapNode, res(R2RMLVocabulary.JOIN_CONDITION))) {
                    // Each join condition needs rr:child and rr:parent, at most one of each, both
                    // read as strings.
                    aRom.addJoinCondition(mFactory.createJoinCondition(
                            lex(theGraph, aJoin, R2RMLVocabulary.CHILD).orElseThrow(() -> new InvalidR2RMLMappingException("Join condition without rr:child")),
                            lex(theGraph, aJoin, R2RMLVocabulary.PARENT).orElseThrow(() -> new InvalidR2RMLMappingException("Join condition without rr:parent"))));
                }
                aPom.addRefObjectMap(aRom);
            }
            else {
                aPom.addObjectMap(readTermMap(theGraph, aMapNode, ObjectMap.class));
            }
        }
        // Constant objects, object maps and referencing object maps all count toward the one
        // object that is required.
        if (aPom.getObjectMaps().isEmpty() && aPom.getRefObjectMaps().isEmpty()) {
            throw new InvalidR2RMLMappingException("Predicate-object map " + theNode + " has no object map");
        }
        readGraphMaps(theGraph, theNode).forEach(aPom::addGraphMap);
        return aPom;
    }

    private ObjectMap constantObjectMap(Object theConstant) {
        ObjectMap aMap = mFactory.createObjectMap(TermMapType.CONSTANT_VALUED, mLib.getLexicalForm(theConstant));
        // A constant that is not a resource of the library gets the rr:Literal term type;
        // resources keep the default IRI type.
        if (!mLib.getResourceClass().isInstance(theConstant)) {
            aMap.setTermType(res(R2RMLVocabulary.LITERAL));
        }
        return aMap;
    }

    private <T extends TermMap> T readTermMap(Object theGraph, Object theNode, Class<T> theKind) throws InvalidR2RMLMappingException {
        Optional<String> aTemplate = lex(theGraph, theNode, R2RMLVocabulary.TEMPLATE);
        Optional<String> aColumn = lex(theGraph, theNode, R2RMLVocabulary.COLUMN);
        Optional<Object> aConstant = one(theGraph, theNode, R2RMLVocabulary.CONSTANT);
        // Counts which of the three are present; for example, a template and a column together
        // give 2 and throw.
        int aCount = (aTemplate.isPresent() ? 1 : 0) + (aColumn.isPresent() ? 1 : 0) + (aConstant.isPresent() ? 1 : 0);
        if (aCount != 1) {
            throw new InvalidR2RMLMappingException("Term map " + theNode + " needs exactly one of rr:template, rr:column and rr:constant");
        }
        // After the check exactly one is present, so the order template, column, constant only
        // decides which of the three is read.
        TermMapType aType = aTemplate.isPresent() ? TermMapType.TEMPLATE_VALUED
                            : aColumn.isPresent() ? TermMapType.COLUMN_VALUED : TermMapType.CONSTANT_VALUED;
        String aValue = aTemplate.isPresent() ? aTemplate.get()
                        : aColumn.isPresent() ? aColumn.get() : mLib.getLexicalForm(aConstant.get());

        TermMapImpl aMap;
        // The implementation is picked by exact class comparison, and any kind other than subject,
        // predicate or graph map is built as an object map.
        if (theKind == SubjectMap.class) {
            aMap = new SubjectMapImpl(mLib, aType, aValue);
        }
        else if (theKind == PredicateMap.class) {
            aMap = new PredicateMapImpl(mLib, aType, aValue);
        }
        else if (theKind == GraphMap.class) {
            aMap = new GraphMapImpl(mLib, aType, aValue);
        }
        else {
            ObjectMapImpl aObjectMap = new ObjectMapImpl(mLib, aType, aValue);
            // A constant that is not a library resource gets rr:Literal here, before rr:termType
            // is read, and an explicit rr:termType replaces it.
            if (aConstant.isPresent() && !mLib.getResourceClass().isInstance(aConstant.get())) {
                aObjectMap.setTermType(res(R2RMLVocabulary.LITERAL));
            }
            Optional<String> aLang = lex(theGraph, theNode, R2RMLVocabulary.LANGUAGE);
            Optional<Object> aDatatype = one(theGraph, theNode, R2RMLVocabulary.DATATYPE);
            // A language tag and a datatype exclude each other; either one alone is kept.
            if (aLang.isPresent() && aDatatype.isPresent()) {
                throw new InvalidR2RMLMappingException("Object map " + theNode + " has both a language and a datatype");
            }
            aLang.ifPresent(aObjectMap::setLanguageTag);
            aDatatype.ifPresent(aObjectMap::setDatatype);
            aMap = aObjectMap;
        }
        // An explicit rr:termType replaces the default type or the literal type set above.
        Optional<Object> aTermType = one(theGraph, theNode, R2RMLVocabulary.TERM_TYPE);
        if (aTermType.isPresent()) {
            aMap.setTermTypeValue(aTermType.get());
        }
        // setInverseExpression throws IllegalStateException on a constant-valued map, so an
        // inverse expression on one aborts the import.
        lex(theGraph, theNode, R2RMLVocabulary.INVERSE_EXPRESSION)
                .ifPresent(e -> aMap.setInverseExpression(new InverseExpressionImpl(e)));
        // Set last, so the written mapping reuses this node.
        aMap.setResource(theNode);
        return theKind.cast(aMap);
    }
}

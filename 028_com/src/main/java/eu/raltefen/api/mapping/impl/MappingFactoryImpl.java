/*
 * Builds each R2RML mapping part by calling its implementation's constructor. Every part except
 * templates and inverse expressions gets the shared library configuration; those two are made
 * without it. The factory holds no state beyond that configuration and makes no checks of its own,
 * leaving them to the constructors; for example, createInverseExpression(null) throws
 * IllegalArgumentException from InverseExpressionImpl. The two predicate-object methods differ
 * only in whether the object side is an object map or a referencing object map.
 */
package eu.raltefen.api.mapping.impl;

import eu.raltefen.api.mapping.GraphMap;
import eu.raltefen.api.mapping.InverseExpression;
import eu.raltefen.api.mapping.Join;
import eu.raltefen.api.mapping.LibConfiguration;
import eu.raltefen.api.mapping.LogicalTable;
import eu.raltefen.api.mapping.MappingFactory;
import eu.raltefen.api.mapping.ObjectMap;
import eu.raltefen.api.mapping.PredicateMap;
import eu.raltefen.api.mapping.PredicateObjectMap;
import eu.raltefen.api.mapping.RefObjectMap;
import eu.raltefen.api.mapping.SubjectMap;
import eu.raltefen.api.mapping.Template;
import eu.raltefen.api.mapping.TermMap.TermMapType;
import eu.raltefen.api.mapping.TriplesMap;

/**
 * Creates the mapping parts whose nodes are terms of the configured RDF library.
 */
public class MappingFactoryImpl implements MappingFactory {

    /**
     * Set once in the constructor and passed unchanged to every part that takes a configuration.
     */
    private final LibConfiguration mLib;

    public MappingFactoryImpl(LibConfiguration theLib) {
        mLib = theLib;
    }

    @Override
    public TriplesMap createTriplesMap(LogicalTable lt, SubjectMap sm) {
        return new TriplesMapImpl(mLib, lt, sm);
    }

    @Override
    public LogicalTable createSQLBaseTableOrView(String tableName) {
        return new SQLTableImpl(mLib, tableName);
    }

    @Override
    public LogicalTable createR2RMLView(String query) {
        return new R2RMLViewImpl(mLib, query);
    }

    @Override
    public Template createTemplate() {
        // TemplateImpl is built without the library configuration, unlike the term maps below.
        return new TemplateImpl();
    }

    @Override
    public Template createTemplate(String template) {
        return new TemplateImpl(template);
    }

    @Override
    public InverseExpression createInverseExpression(String invExp) {
        return new InverseExpressionImpl(invExp);
    }

    @Override
    public SubjectMap createSubjectMap(Template template) {
        return new SubjectMapImpl(mLib, template);
    }

    @Override
    public SubjectMap createSubjectMap(TermMapType type, String columnOrConst) {
        return new SubjectMapImpl(mLib, type, columnOrConst);
    }

    @Override
    public PredicateMap createPredicateMap(Template template) {
        return new PredicateMapImpl(mLib, template);
    }

    @Override
    public PredicateMap createPredicateMap(TermMapType type, String columnOrConst) {
        return new PredicateMapImpl(mLib, type, columnOrConst);
    }

    @Override
    public ObjectMap createObjectMap(Template template) {
        return new ObjectMapImpl(mLib, template);
    }

    @Override
    public ObjectMap createObjectMap(TermMapType type, String columnOrConst) {
        return new ObjectMapImpl(mLib, type, columnOrConst);
    }

    @Override
    public GraphMap createGraphMap(Template template) {
        return new GraphMapImpl(mLib, template);
    }

    @Override
    public GraphMap createGraphMap(TermMapType type, String columnOrConst) {
        return new GraphMapImpl(mLib, type, columnOrConst);
    }

    @Override
    public PredicateObjectMap createPredicateObjectMap(PredicateMap pm, ObjectMap om) {
        // The new predicate-object map starts from the configuration alone. The given predicate
        // map and object map are then added as its first entries before it is returned.
        PredicateObjectMap aPom = new PredicateObjectMapImpl(mLib);
        aPom.addPredicateMap(pm);
        aPom.addObjectMap(om);
        return aPom;
    }

    @Override
    public PredicateObjectMap createPredicateObjectMap(PredicateMap pm, RefObjectMap rom) {
        // Same steps as the other overload, but the object side is added through addRefObjectMap,
        // so the result refers to another triples map rather than holding an object map.
        PredicateObjectMap aPom = new PredicateObjectMapImpl(mLib);
        aPom.addPredicateMap(pm);
        aPom.addRefObjectMap(rom);
        return aPom;
    }

    @Override
    public RefObjectMap createRefObjectMap(TriplesMap parentMap) {
        return new RefObjectMapImpl(mLib, parentMap);
    }

    @Override
    public Join createJoinCondition(String childColumn, String parentColumn) {
        // The child column is passed first to match JoinImpl's constructor; swapping the arguments
        // would reverse the join.
        return new JoinImpl(mLib, childColumn, parentColumn);
    }
}

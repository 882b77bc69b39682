// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.query.QueryEngineFactory
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.query.DirectSubClassOf;
import com.clarkparsia.pellet.api.term.query.DirectTypeAssertion;
import com.clarkparsia.pellet.api.term.query.QueryAnd;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.query.QueryNot;
import com.clarkparsia.pellet.api.term.query.QueryOptional;
import com.clarkparsia.pellet.api.term.query.QueryOr;
import com.clarkparsia.pellet.api.term.query.StrictSubClassOf;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.hierarchy.HierarchyUtils;
import com.clarkparsia.pellet.rules.VariableUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates the engines that answer queries over knowledge bases.
 */
public final class QueryEngineFactory {

    private QueryEngineFactory() {
    }

    /**
     * @return an engine that answers queries from the axioms of the knowledge base as they are told: an atom matches
     * the axioms of its kind whose terms equal its terms, its variables matching any entity; direct and strict
     * subclass and direct type atoms match the told subclass and type axioms
     */
    public static QueryEngine createQueryEngine(final KnowledgeBase theKB) {
        return new ToldQueryEngine(theKB);
    }

    private static final class ToldQueryEngine implements QueryEngine {

        private final KnowledgeBase mKB;

        ToldQueryEngine(final KnowledgeBase theKB) {
            mKB = theKB;
        }

        @Override
        public ResultSet execute(final Query theQuery) {
            List<Map<Variable, Entity>> aAnswers = evaluate(theQuery.getBody(), ImmutableList.of(ImmutableMap.of()));
            final List<Variable> aVariables = theQuery instanceof SelectQuery
                                              ? ((SelectQuery) theQuery).getSelectVariables()
                                              : ImmutableList.copyOf(VariableUtils.getVars(theQuery.getBody()));
            final List<Binding> aBindings = Lists.newArrayList();
            final Set<Binding> aSeen = Sets.newHashSet();
            for (Map<Variable, Entity> aAnswer : aAnswers) {
                final Map<Variable, Entity> aProjected = Maps.newLinkedHashMap();
                for (Variable aVariable : aVariables) {
                    if (aAnswer.containsKey(aVariable)) {
                        aProjected.put(aVariable, aAnswer.get(aVariable));
                    }
                }
                final Binding aBinding = new MapBinding(aProjected);
                if (!(theQuery instanceof SelectQuery && ((SelectQuery) theQuery).isDistinct()) || aSeen.add(aBinding)) {
                    aBindings.add(aBinding);
                }
            }
            return new ListResultSet(aVariables, aBindings);
        }

        private List<Map<Variable, Entity>> evaluate(final QueryAtom theAtom, final List<Map<Variable, Entity>> theInput) {
            if (theAtom instanceof QueryAnd) {
                List<Map<Variable, Entity>> aResult = theInput;
                for (QueryAtom aAtom : ((QueryAnd) theAtom).getArgs()) {
                    aResult = evaluate(aAtom, aResult);
                }
                return aResult;
            }
            else if (theAtom instanceof QueryOr) {
                final List<Map<Variable, Entity>> aResult = Lists.newArrayList();
                for (QueryAtom aAtom : ((QueryOr) theAtom).getArgs()) {
                    aResult.addAll(evaluate(aAtom, theInput));
                }
                return aResult;
            }
            else if (theAtom instanceof QueryOptional) {
                final List<Map<Variable, Entity>> aResult = Lists.newArrayList();
                for (Map<Variable, Entity> aBinding : theInput) {
                    List<Map<Variable, Entity>> aExtended = ImmutableList.of(aBinding);
                    for (QueryAtom aAtom : ((QueryOptional) theAtom).getArgs()) {
                        aExtended = evaluate(aAtom, aExtended);
                    }
                    aResult.addAll(aExtended.isEmpty() ? ImmutableList.of(aBinding) : aExtended);
                }
                return aResult;
            }
            else if (theAtom instanceof QueryNot) {
                final List<Map<Variable, Entity>> aResult = Lists.newArrayList();
                for (Map<Variable, Entity> aBinding : theInput) {
                    if (evaluate(((QueryNot) theAtom).getArg(), ImmutableList.of(aBinding)).isEmpty()) {
                        aResult.add(aBinding);
                    }
                }
                return aResult;
            }
            else if (theAtom instanceof FilterAtom) {
                final List<Map<Variable, Entity>> aResult = Lists.newArrayList();
                for (Map<Variable, Entity> aBinding : theInput) {
                    if (Boolean.TRUE.equals(ExpressionEvaluator.evaluate(((FilterAtom) theAtom).getValue(), aBinding))) {
                        aResult.add(aBinding);
                    }
                }
                return aResult;
            }

            final Term aPattern = toldPattern(theAtom);
            final List<Map<Variable, Entity>> aResult = Lists.newArrayList();
            for (Map<Variable, Entity> aBinding : theInput) {
                for (Axiom aAxiom : axioms(aPattern, aPattern == theAtom)) {
                    final Map<Variable, Entity> aMatch = com.clarkparsia.pellet.util.terms.TermMatcher.match(aPattern, aAxiom, aBinding);
                    if (aMatch != null) {
                        aResult.add(aMatch);
                    }
                }
            }
            return aResult;
        }

        /**
         * The axioms an atom matches: a declaration those of the entities of its kind, a subclass of owl:Thing or
         * owl:Nothing also one of every class or unsatisfiable class, any other subclass atom (not a direct or strict
         * one) also those of each class to itself and to its ancestors in the class hierarchy, a subproperty atom those
         * of each object or data property to itself and to the properties above it through the told subproperty and
         * equivalent property axioms, an inverse atom also the told inverse axioms the other way round, any other atom
         * the told axioms.
         */
        private Iterable<Axiom> axioms(final Term thePattern, final boolean theEntailed) {
            if (thePattern instanceof Declaration) {
                final NamedEntity aEntity = ((Declaration) thePattern).getEntity();
                final Collection<? extends NamedEntity> aEntities = aEntity instanceof ObjectProperty ? mKB.getObjectProperties()
                                                                   : aEntity instanceof DataProperty ? mKB.getDataProperties()
                                                                   : aEntity instanceof AnnotationProperty ? mKB.getAnnotationProperties()
                                                                   : mKB.getClasses();
                return Iterables.transform(aEntities, TermFactory::declaration);
            }
            if (thePattern instanceof SubClassOf && Classes.getBuiltIns().contains(((SubClassOf) thePattern).getSuper())) {
                final ClassExpression aSuper = ((SubClassOf) thePattern).getSuper();
                return Iterables.concat(mKB.getAxioms(), Iterables.transform(Iterables.filter(mKB.getClasses(), aClass -> aSuper.equals(Classes.THING) || !mKB.isSatisfiable(aClass)),
                                                                             aClass -> TermFactory.subClassOf(aClass, aSuper)));
            }
            if (thePattern instanceof SubClassOf && theEntailed) {
                final Set<Axiom> aEntailed = Sets.newLinkedHashSet(mKB.getAxioms());
                for (NamedClass aClass : mKB.getClasses()) {
                    final HierarchyNode<NamedClass> aNode = mKB.getClassHierarchy().get(aClass);
                    for (HierarchyNode<NamedClass> aAncestor : aNode == null ? ImmutableSet.<HierarchyNode<NamedClass>>of() : HierarchyUtils.ancestors(aNode)) {
                        aAncestor.getElements().forEach(aSuper -> aEntailed.add(TermFactory.subClassOf(aClass, aSuper)));
                    }
                }
                return aEntailed;
            }
            if ((thePattern instanceof SubObjectPropertyOf || thePattern instanceof SubDataPropertyOf) && theEntailed) {
                final Set<Axiom> aEntailed = Sets.newLinkedHashSet(mKB.getAxioms());
                for (ObjectProperty aProperty : mKB.getObjectProperties()) {
                    final Set<ObjectProperty> aSupers = Sets.newLinkedHashSet(ImmutableSet.of(aProperty));
                    for (int aSize = 0; aSize != aSupers.size(); ) {
                        aSize = aSupers.size();
                        for (Axiom aAxiom : mKB.getAxioms()) {
                            if (aAxiom instanceof SubObjectPropertyOf && aSupers.contains(((SubObjectPropertyOf) aAxiom).getSub())) {
                                aSupers.add(((SubObjectPropertyOf) aAxiom).getSuper());
                            }
                            else if (aAxiom instanceof EquivalentObjectProperties && !Collections.disjoint(aSupers, ((EquivalentObjectProperties) aAxiom).getArgs())) {
                                aSupers.addAll(((EquivalentObjectProperties) aAxiom).getArgs());
                            }
                        }
                    }
                    aSupers.forEach(aSuper -> aEntailed.add(TermFactory.subObjectPropertyOf(aProperty, aSuper)));
                }
                for (DataProperty aProperty : mKB.getDataProperties()) {
                    final Set<DataProperty> aSupers = Sets.newLinkedHashSet(ImmutableSet.of(aProperty));
                    for (int aSize = 0; aSize != aSupers.size(); ) {
                        aSize = aSupers.size();
                        for (Axiom aAxiom : mKB.getAxioms()) {
                            if (aAxiom instanceof SubDataPropertyOf && aSupers.contains(((SubDataPropertyOf) aAxiom).getSub())) {
                                aSupers.add(((SubDataPropertyOf) aAxiom).getSuper());
                            }
                            else if (aAxiom instanceof EquivalentDataProperties && !Collections.disjoint(aSupers, ((EquivalentDataProperties) aAxiom).getArgs())) {
                                aSupers.addAll(((EquivalentDataProperties) aAxiom).getArgs());
                            }
                        }
                    }
                    aSupers.forEach(aSuper -> aEntailed.add(TermFactory.subDataPropertyOf(aProperty, aSuper)));
                }
                return aEntailed;
            }
            if (thePattern instanceof InverseProperties && theEntailed) {
                return Iterables.concat(mKB.getAxioms(), Iterables.transform(Iterables.filter(mKB.getAxioms(), InverseProperties.class),
                                                                             aAxiom -> TermFactory.inverseProperties(aAxiom.getInverseProperty(), aAxiom.getProperty())));
            }
            return mKB.getAxioms();
        }

        /**
         * The told axiom an atom matches: direct and strict subclass atoms match subclass axioms, direct type atoms
         * type assertions.
         */
        private static Term toldPattern(final QueryAtom theAtom) {
            if (theAtom instanceof DirectSubClassOf) {
                return TermFactory.subClassOf(((DirectSubClassOf) theAtom).getSub(), ((DirectSubClassOf) theAtom).getSuper());
            }
            else if (theAtom instanceof StrictSubClassOf) {
                return TermFactory.subClassOf(((StrictSubClassOf) theAtom).getSub(), ((StrictSubClassOf) theAtom).getSuper());
            }
            else if (theAtom instanceof DirectTypeAssertion) {
                return TermFactory.type(((DirectTypeAssertion) theAtom).getIndividual(), ((DirectTypeAssertion) theAtom).getType());
            }
            return theAtom;
        }
    }

    private static final class MapBinding implements Binding {

        private final ImmutableMap<Variable, Entity> mValues;

        MapBinding(final Map<Variable, Entity> theValues) {
            mValues = ImmutableMap.copyOf(theValues);
        }

        @Override
        public Entity getValue(final Variable theVariable) {
            return mValues.get(theVariable);
        }

        @Override
        public Entity apply(final Variable theVariable) {
            return getValue(theVariable);
        }

        @Override
        public boolean contains(final Variable theVariable) {
            return mValues.containsKey(theVariable);
        }

        @Override
        public Set<Variable> variables() {
            return mValues.keySet();
        }

        @Override
        public int size() {
            return mValues.size();
        }

        @Override
        public Iterator<Variable> iterator() {
            return mValues.keySet().iterator();
        }

        @Override
        public boolean equals(final Object theObject) {
            return theObject instanceof MapBinding && mValues.equals(((MapBinding) theObject).mValues);
        }

        @Override
        public int hashCode() {
            return mValues.hashCode();
        }

        @Override
        public String toString() {
            return mValues.toString();
        }
    }

    private static final class ListResultSet implements ResultSet {

        private final List<Variable> mVariables;

        private final List<Binding> mBindings;

        ListResultSet(final List<Variable> theVariables, final List<Binding> theBindings) {
            mVariables = ImmutableList.copyOf(theVariables);
            mBindings = ImmutableList.copyOf(theBindings);
        }

        @Override
        public List<Variable> getVariables() {
            return mVariables;
        }

        @Override
        public int size() {
            return mBindings.size();
        }

        @Override
        public boolean isEmpty() {
            return mBindings.isEmpty();
        }

        @Override
        public Iterator<Binding> iterator() {
            return mBindings.iterator();
        }

        @Override
        public String toString() {
            return mBindings.toString();
        }
    }
}

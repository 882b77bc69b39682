/*
 * Turns the scans collected from a plan node into ModelParameters. Scans with a constant subject
 * become top-level parameters keyed by predicate, and the subject itself is stored under
 * AnalyticsVocabulary.modelIri. Variable-subject scans using rdf:first and rdf:rest are chained
 * into argument lists that replace the variable heading each list. Other variable-subject scans
 * are grouped by subject and built recursively into nested parameters keyed by that variable.
 * Validator supplies checks that subclasses combine in validate() against a ModelParameters that
 * has already been built.
 */
package com.selrobex.drasator.analytics.services;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.analytics.AnalyticsVocabulary;
import com.selrobex.drasator.analytics.plan.ModelTrainingRewriter;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.ScanCollector;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>Builder class for creating {@link ModelParameters} objects from plan nodes.</p>
 *
 */
public class ModelParametersUtils {

    /**
     * Each check reports failure by throwing IllegalArgumentException through
     * Preconditions.checkArgument, naming the offending key in the message.
     */
    public abstract static class Validator {

        private final ModelParameters mParameters;

        Validator(ModelParameters parameters) {
            this.mParameters = parameters;
        }

        public abstract void validate();

        /**
         * A key with no values fails the first check and one with two values fails the second, so
         * the later get(0) calls in the callers always have an element.
         */
        private void singleValue(List<QueryTerm> aTerms, IRI theKey) {
            Preconditions.checkArgument(aTerms.size() > 0, theKey + " must have a value");
            Preconditions.checkArgument(aTerms.size() == 1, theKey + " must have only 1 value");
        }

        void singleVariable(IRI theKey) {
            List<QueryTerm> aTerms = mParameters.get(theKey);
            singleValue(aTerms, theKey);
            Preconditions.checkArgument(aTerms.get(0).isVariable(), theKey + " must be a variable");
        }

        void multipleVariables(IRI theKey) {
            List<QueryTerm> aTerms = mParameters.get(theKey);
            Preconditions.checkArgument(aTerms.size() > 0, theKey + " must have at least 1 variable");
            Preconditions.checkArgument(aTerms.stream().allMatch(QueryTerm::isVariable), theKey + " can only contain variables");
        }

        void singleConstant(IRI theKey) {
            List<QueryTerm> aTerms = mParameters.get(theKey);
            singleValue(aTerms, theKey);
            Preconditions.checkArgument(aTerms.get(0).isConstant(), theKey + " must be a constant");
        }

        /**
         * singleConstant runs first, so get(0) exists and is a constant before its value is tested
         * for being a Literal.
         */
        void singleLiteral(IRI theKey) {
            singleConstant(theKey);
            List<QueryTerm> aTerms = mParameters.get(theKey);
            Preconditions.checkArgument(aTerms.get(0).getValue() instanceof Literal, theKey + " must be a literal");
        }

        /**
         * Chains singleLiteral, so the cast to Literal only runs once that check has passed; the
         * datatype must then be one EvalUtil treats as numeric.
         */
        void singleNumber(IRI theKey) {
            singleLiteral(theKey);
            List<QueryTerm> aTerms = mParameters.get(theKey);
            Literal aLiteral = (Literal) aTerms.get(0).getValue();
            Preconditions.checkArgument(EvalUtil.isNumericDatatype(aLiteral.getDatatype()), theKey + " must be a number");
        }

        void singleIRI(IRI theKey) {
            List<QueryTerm> aTerms = mParameters.get(theKey);
            singleConstant(theKey);
            Preconditions.checkArgument(aTerms.get(0).getValue() instanceof IRI, theKey + " must be a IRI");
        }

        /**
         * sub() is present only when the key's first value is a variable that keys a nested
         * parameter group, so a constant or unrelated variable fails.
         */
        void namedArguments(IRI theKey) {
            Preconditions.checkArgument(mParameters.sub(theKey).isPresent(), theKey + " must be named arguments");
        }

        /**
         * Passes when at least one value of the key is a constant among theValues; a key with no
         * values fails.
         */
        Consumer<IRI> oneOf(Value... theValues) {
            return theKey -> {
                Preconditions.checkArgument(mParameters.get(theKey).stream()
                        .anyMatch(theTerm -> theTerm.isConstant() && Arrays.asList(theValues).contains(theTerm.getValue())), theKey + " must be one of " + Arrays.toString(theValues));
            };
        }

        /**
         * Tries each validator in order and stops at the first that does not throw; if all fail,
         * the last failure is rethrown, and with no validators nothing is thrown.
         */
        Consumer<IRI> oneOf(Consumer<IRI>... theValidators) {
            return aIRI -> {
                IllegalArgumentException aLastException = null;
                for(Consumer<IRI> aValidator : theValidators) {
                    try {
                        aValidator.accept(aIRI);
                        return;
                    } catch(IllegalArgumentException e) {
                        aLastException = e;
                    }
                }
                if(aLastException != null) {
                    throw aLastException;
                }
            };
        }

        /**
         * The inner check runs only when the key is present, so absent keys pass.
         */
        void optional(IRI theKey, Consumer<IRI> theValidator) {
            if(mParameters.contains(theKey)) {
                theValidator.accept(theKey);
            }
        }
    }

    /**
     * Helper util for linked lists of arguments
     */
    final static class ArgsListNode {
        /**
         * Names are the integer variable names from the scans; next stays -1 until an rdf:rest
         * scan points to another node, and val stays null until an rdf:first scan is seen.
         */
        Integer next = -1, val;

        @Override
        public String toString() {
            return String.format("next=%d, val=%d",next,val);
        }
    };

    /**
     * With isSubParameter true every scan is kept as a plain predicate/object pair, so no model
     * IRI, lists or deeper nesting are built at that level.
     */
    private static ModelParameters scansToModelParameters(Iterable<ScanNode> paramScans, boolean isSubParameter) {
        ListMultimap<IRI, QueryTerm> aParams = LinkedListMultimap.create();
        // variable arguments list
        final Map<Integer, ArgsListNode> aArgsList = Maps.newHashMap();
        // partition off the sub-parameters
        final ArrayListMultimap<Integer, ScanNode> multimap = ArrayListMultimap.create();
        // The first constant subject seen becomes the model; every later constant subject must
        // equal it.
        IRI aModel = null;
        // build the normal properties
        for (ScanNode aScan : paramScans) {
            // skip the placeholder scan
            if(aScan.equals(ModelTrainingRewriter.PLACEHOLDER_SCAN)) {
                continue;
            }
            // The cast below assumes a constant predicate is an IRI.
            Preconditions.checkArgument(aScan.getPredicate().isConstant(), "Variable predicates not supported");
            IRI aPredicate = (IRI) aScan.getPredicate().getValue();
            // all properties on a nested sub-parameters node are taken as they are
            if (isSubParameter) {
                aParams.put(aPredicate, aScan.getObject());
            }
            // all top level parameters have a constant subject
            else if (aScan.getSubject().isConstant()) {
                // The model IRI is recorded once, as the subject term itself, under modelIri.
                if (aModel == null) {
                    Preconditions.checkArgument(aScan.getSubject().getValue() instanceof IRI, "Model subject must be an IRI");
                    aModel = (IRI) aScan.getSubject().getValue();
                    // add this as a model property
                    aParams.put(AnalyticsVocabulary.modelIri, aScan.getSubject());
                } else {
                    Preconditions.checkState(aScan.getSubject().getValue().equals(aModel), "Only one model IRI allowed");
                }
                aParams.put(aPredicate, aScan.getObject());
            }
            // variable subject
            else {
                // argument list
                final Supplier<ArgsListNode> l = () -> aArgsList.computeIfAbsent(aScan.getSubject().getName(),
                        k -> new ArgsListNode());
                // Each list node may get a single rdf:first, and its element must be a variable.
                if (aPredicate.equals(DrasatorValueFactory.RDF.FIRST)) {
                    Preconditions.checkState(l.get().val == null);
                    Preconditions.checkState(aScan.getObject().isVariable());
                    l.get().val = aScan.getObject().getName();
                }
                // tail in list
                else if (aPredicate.equals(DrasatorValueFactory.RDF.REST)) {
                    // end of list
                    if (aScan.getObject().isConstant()) {
                        // A constant tail must be rdf:nil and leaves next at -1, ending the list
                        // at this node.
                        Preconditions.checkArgument(DrasatorValueFactory.RDF.NIL.equals(aScan.getObject().getValue()), "Invalid list pointer");
                    } else {
                        l.get().next = aScan.getObject().getName();
                    }
                }
                // sub parameters
                else {
                    // Any other predicate on a variable subject belongs to a nested argument group
                    // for that subject.
                    multimap.put(aScan.getSubject().getName(), aScan);
                }
            }
        }

        // now replace the variable list arguments
        final ListMultimap<IRI, QueryTerm> aListParams = LinkedListMultimap.create();
        // Example: ?p points to ?a, where ?a has first ?x and rest ?b, and ?b has first ?y and
        // rest nil; walking from ?a yields ?x then ?y for ?p's key.
        for (Map.Entry<IRI, QueryTerm> aEntry : aParams.entries()) {
            QueryTerm aTerm = aEntry.getValue();
            if (aTerm.isVariable() && aArgsList.containsKey(aTerm.getName())) {
                int aHead = aTerm.getName();
                do {
                    ArgsListNode l = aArgsList.get(aHead);
                    // A rest pointing to a variable that has no first or rest scan fails here with
                    // NullPointerException.
                    Preconditions.checkNotNull(l, "Malformed variable list");
                    aListParams.put(aEntry.getKey(), Expressions.variable(l.val));
                    aHead = l.next;
                } while (aHead > -1);
            }
        }
        // replaceValues swaps in the whole expanded list for each key, so any other values that
        // key held are dropped.
        aListParams.asMap().forEach(aParams::replaceValues);

        ImmutableMap.Builder<Variable, ModelParameters> aNestedParams = ImmutableMap.builder();
        // Each subject variable becomes a key holding its scans, built recursively as a
        // sub-parameter level; ModelParameters.sub reaches them through a parameter whose first
        // value is that variable.
        multimap.asMap().forEach((key, scans) -> aNestedParams.put(Expressions.variable(key), scansToModelParameters(scans, true)));

        return new ModelParameters(aParams, aNestedParams.build());
    }

    /**
     * Create {@link ModelParameters} from the scans of the plan node, including potentially nested parameters arguments
     */
    public static ModelParameters build(PlanNode thePlanNode) {
        // Starts at the top level, so constant subjects define the model and variable subjects
        // form lists or nested groups.
        return scansToModelParameters(ScanCollector.collect(thePlanNode), false);
    }

}

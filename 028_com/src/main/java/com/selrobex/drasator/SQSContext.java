package com.selrobex.drasator;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.Resource;
import com.drasator.stark.impl.LongIntegerLiteral;
import com.drasator.stark.query.MalformedQuery;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntFunction;

import org.apache.commons.lang3.mutable.MutableLong;

/**
 * Preprocessed context variable bindings within a SQS Pattern.
 */
final class SQSContext {

    /**
     * Mapping from stored query variables to constants that they have been
     * bound to.
     */
    private final ImmutableMap<String, Constant> mStoredVarsToConstants;
    /**
     * Mapping from main query variables to names of stored query variables
     * that they have been bound to.
     */
    private final ImmutableMap<Integer, String> mMainVarsToStored;

    /**
     * Names in the main query corresponding to variables.
     */
    private final IntFunction<String> mMainVarNames;

    /**
     * Input variables.
     */
    private final ImmutableSet<Integer> mInputVars;

    /**
     * Dataset description.
     */
    private final QueryDataset mDataset;

    /**
     * Offset of the slice; a negative value means no offset was given, and create passes -1 in
     * that case.
     */
    private final long mOffset;

    /**
     * Limit of the slice; a negative value means no limit was given, and create passes -1 in that
     * case.
     */
    private final long mLimit;

    /**
     * Offset and limit are boxed and unboxed on assignment, so a null for either throws
     * NullPointerException.
     */
    private SQSContext(IntFunction<String> theVarNames,
                       ImmutableMap<String, Constant> theStoredVarsToConstants,
                       ImmutableMap<Integer, String> theMainVarsToStored,
                       ImmutableSet<Integer> theInputVars,
                       QueryDataset theDataset,
                       Long theOffset,
                       Long theLimit) {
        mStoredVarsToConstants = theStoredVarsToConstants;
        mMainVarsToStored = theMainVarsToStored;
        mMainVarNames = theVarNames;
        mInputVars = theInputVars;
        mDataset = theDataset;
        mLimit = theLimit;
        mOffset = theOffset;
    }

    /**
     * True when any input variable is declared, whether or not it is also bound to a constant.
     */
    boolean isCorrelated() {
        return !mInputVars.isEmpty();
    }

    /**
     * Reverse lookup by linear scan. Several main variables can map to the same stored variable,
     * so any one of them may be returned. Returns -1 when none matches.
     */
    int storedQueryVarToMain(String var) {
        return mMainVarsToStored.entrySet().stream()
                .filter(entry -> entry.getValue().equals(var))
                .map(Map.Entry::getKey)
                .findAny()
                .orElse(-1);
    }

    QueryDataset getDataset() {
        return mDataset;
    }

    IntFunction<String> getMainVarNames() {
        return mMainVarNames;
    }

    /**
     * Return all variables in the main query, that are mentioned in the
     * SQS pattern.
     */
    ImmutableSet<Integer> getVariables() {
        return mMainVarsToStored.keySet();
    }

    /**
     * Returns null when the main query variable is not mapped.
     */
    String mainQueryVarToStoredQueryVar(int outerVar) {
        return mMainVarsToStored.get(outerVar);
    }

    ImmutableMap<String, Constant> getConstantBindings() {
        return mStoredVarsToConstants;
    }

    ImmutableSet<Integer> getInputVariables() {
        return mInputVars;
    }

    /**
     * A filtered view of the input set: inputs whose stored query variable has no constant
     * binding.
     */
    Set<Integer> getUnboundInputVariables() {
        return Sets.filter(mInputVars, inputVar -> !mStoredVarsToConstants.containsKey(mMainVarsToStored.get(inputVar)));
    }

    public Optional<Long> getOffset() {
        return mOffset >= 0 ? Optional.of(mOffset) : Optional.empty();
    }

    public Optional<Long> getLimit() {
        return mLimit >= 0 ? Optional.of(mLimit) : Optional.empty();
    }

    /**
     * An offset or limit of 0 is still present, so it counts as a slice.
     */
    public boolean isSlice() {
        return getOffset().isPresent() || getLimit().isPresent();
    }

    /**
     * Inserts the value when the key is absent and keeps it when it equals the existing one. A
     * different value throws IllegalArgumentException, not MalformedQuery. Example: "x" bound to
     * a, then a again is kept; then b throws.
     */
    static <K, V> void addValueIfSameOrFail(Map<K,V> map, K key, V value) {
        map.merge(key, value, (v1, v2) -> {
           if (!v1.equals(v2)) {
               throw new IllegalArgumentException(
                       "Multiple entries " + v1 + " and " + v2 + " with same key " + key);
           }
           return v1;
        });
    }

    /**
     * Two passes over the body. Scan triples first fill mappings, inputs and constants. The bind
     * pass then relies on them, so the order must stay. MalformedQuery is thrown for unknown
     * predicates, non-resource graphs, a bad limit or offset, or one main variable mapped to two
     * stored variables.
     */
    static SQSContext create(final PlanNode body, final IntFunction<String> mainVarNames) throws MalformedQuery {
        final Map<String, Constant> storedToConstants = Maps.newHashMap();
        final Map<Integer, String> mainToStored = Maps.newHashMap();
        final Set<Integer> inputs = Sets.newHashSet();
        final Set<Expression> constants = Sets.newHashSet();
        final QueryDataset.QueryDatasetBuilder dsBuilder = QueryDataset.builder();
        // -1 marks "not given" until a valid literal is seen.
        final MutableLong offset = new MutableLong(-1);
        final MutableLong limit = new MutableLong(-1);

        body.accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(ScanNode scan) {
                // Scans with a variable predicate are ignored.
                if (scan.getPredicate().isConstant()) {
                    String predicate = scan.getPredicate().getValue().stringValue();
                    QueryTerm object = scan.getObject();

                    if (predicate.startsWith(SQSVocabulary.VAR_PREFIX)) {
                        // For example, VAR_PREFIX + "x" names stored query variable "x".
                        String queryVar = predicate.substring(SQSVocabulary.VAR_PREFIX.length());
                        if (object.isVariable()) {
                            // Mapping between two variables, one in the main query `object`
                            // and one in the stored query variable `predicate`
                            String previous = mainToStored.put(object.getName(), queryVar);
                            // Repeating the same mapping is allowed; only a different stored
                            // variable fails.
                            if (previous != null && !previous.equals(queryVar)) {
                                throw new MalformedQuery("Multiple variables cannot be mapped to ?" + mainVarNames.apply(object.getName()));
                            }
                        }
                        else {
                            // Mapping between the stored query variable in `predicate`
                            // and a constant in `object`
                            addValueIfSameOrFail(storedToConstants, queryVar, (Constant) object);
                            // Recorded so the bind pass treats binds of this constant as declared
                            // inputs.
                            constants.add(object);
                        }
                    } else if (predicate.equals(SQSVocabulary.VARS)) {
                        if (object.isVariable()) {
                            // The stored variable takes the main variable's own name. If no name
                            // is found, nothing is mapped.
                            String queryVar = mainVarNames.apply(object.getName());
                            if (queryVar != null) {
                                // Overwrites any earlier mapping without the conflict check done
                                // for VAR_PREFIX.
                                mainToStored.put(object.getName(), queryVar);
                            }
                        }
                        else {
                            constants.add(object);
                        }
                    }
                    else if (predicate.equals(SQSVocabulary.DEFAULT_GRAPH)) {
                        // Graph values must be constant IRIs or blank nodes.
                        if (!object.isConstant() || !(object.getValue().value() instanceof Resource)) {
                            throw new MalformedQuery(String.format("Invalid value as a default graph %s, should be an IRI or a bnode", object));
                        }
                        dsBuilder.defaultGraphs((Resource) object.getValue().value());
                    }
                    else if (predicate.equals(SQSVocabulary.NAMED_GRAPH)) {
                        if (!object.isConstant() || !(object.getValue().value() instanceof Resource)) {
                            throw new MalformedQuery(String.format("Invalid value as a named graph %s, should be an IRI or a bnode", object));
                        }
                        dsBuilder.namedGraphs((Resource) object.getValue().value());
                    }
                    else if (predicate.equals(SQSVocabulary.INPUT)) {
                        if (object.isVariable()) {
                            inputs.add(object.getName());
                        }
                        else {
                            constants.add(object);
                        }
                    }
                    else if (predicate.equals(SQSVocabulary.LIMIT)) {
                        // Only a constant long integer literal sets the limit; any other object
                        // leaves it unchanged.
                        if (object.isConstant()
                                && !object.getValue().isError()
                                && object.getValue().value() instanceof LongIntegerLiteral) {
                            LongIntegerLiteral literal = (LongIntegerLiteral) object.getValue().value();
                            limit.setValue(literal.longValue());
                        }

                        // A negative literal fails here. So does an invalid object while the limit
                        // is still -1.
                        if (limit.longValue() < 0) {
                            throw new MalformedQuery(String.format("Invalid value as a limit %s, should be non-negative long integer", object));
                        }
                    }
                    else if (predicate.equals(SQSVocabulary.OFFSET)) {
                        // Same rules as the limit: only a constant long integer literal sets the
                        // offset.
                        if (object.isConstant()
                                && !object.getValue().isError()
                                && object.getValue().value() instanceof LongIntegerLiteral) {
                            LongIntegerLiteral literal = (LongIntegerLiteral) object.getValue().value();
                            offset.setValue(literal.longValue());
                        }

                        if (offset.longValue() < 0) {
                            throw new MalformedQuery(String.format("Invalid value as a offset %s, should be non-negative long integer", object));
                        }
                    }
                    else {
                        // Any other constant predicate is rejected, so the pattern may use only
                        // vocabulary terms.
                        throw new MalformedQuery("Unrecognized predicate IRI in the Stored Query Service pattern: " + predicate);
                    }
                }
            }
        });

        // "inputs" variables need to have a STO variable in case
        // there is no binding pattern for them in the SQS node and they are intended
        // to just be passed directly to appropriate variables in the STO query
        inputs.stream()
                .filter(input -> !mainToStored.containsKey(input))
                .forEach(input -> {
                    // An input with no explicit mapping is passed to the stored variable of the
                    // same name, when it has one.
                    String s = mainVarNames.apply(input);
                    if (s != null) {
                        mainToStored.put(input, s);
                    }
        });

        // Find all bindings of external variables or constants to input variables of a sub-query
        // and constants to variable names that they are bound to
        body.accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(BindPlanNode bind) {
                super.visit(bind);
                bind.getBindings().forEach((var, expr) -> {
                    if (Expressions.isConstant(expr)) {
                        // Bindings to constants (such as "a") are either binding constants
                        // to declared inputs (then we find the stored query variable
                        // that it is bound to and add the stored query variable to inputs)
                        // or constants bindings to other variables (then we find the
                        // stored query variable that this binding declares and add it
                        // to the bindings of constants)
                        if (constants.contains(expr)) {
                            // Declared input
                            String varName = mainVarNames.apply(var);
                            // Uses the existing stored mapping, else the main variable's own name.
                            String storedVarName = mainToStored.getOrDefault(var, varName);
                            mainToStored.put(var, storedVarName);
                            // A second, different constant for the same stored variable throws
                            // IllegalArgumentException.
                            addValueIfSameOrFail(storedToConstants, storedVarName, (Constant) expr);
                            inputs.add(var);
                        }
                        else {
                            // Constant bindings to another variable
                            String storedVar = mainToStored.get(var);
                            // Constants bound to variables not mentioned in the pattern are
                            // ignored.
                            if (storedVar != null) {
                                // This binding declares a constant for the stored query variable
                                addValueIfSameOrFail(storedToConstants, storedVar, (Constant) expr);
                            }
                        }
                    }
                    else {
                        // Non-constant binds are expected to be plain variables; the cast below
                        // fails for anything else.
                        assert(expr instanceof Variable);
                        String storedVar = mainToStored.get(((Variable) expr).getName());
                        if (storedVar != null) {
                            // Alias: BIND(?a AS ?b) with ?a mapped to "x" maps ?b to "x" as well,
                            // overwriting any mapping for ?b.
                            mainToStored.put(var, storedVar);
                        }
                    }
                });
            }
        });

        // Guava's copyOf rejects null keys and values, so every mapping must have a non-null
        // stored name.
        return new SQSContext(mainVarNames,
                              ImmutableMap.copyOf(storedToConstants),
                              ImmutableMap.copyOf(mainToStored),
                              ImmutableSet.copyOf(inputs),
                              dsBuilder.build(),
                              offset.getValue(),
                              limit.getValue());
    }
}

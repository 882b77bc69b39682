package com.selrobex.drasator.plan.eval.service.list;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Abstract base service query class for list functions.
 *
 * This class provides a template typical service evaluation behavior for the list service where the
 * first argument to the service is a list value.
 */
public abstract class RdfListServiceQuery extends PlanNodeBodyServiceQuery {

    public RdfListServiceQuery(IRI theServiceIri, PlanNode theBody) {
        super(theServiceIri, theBody);
    }

    @Override
    public SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
        // With a constant list there is one iterator. Each solution starts empty apart from the
        // parameter variables.
        List<QueryTerm> params = params();

        if (listTerm().isConstant()) {
            return createIterator(theContext, body().getSortType(), listTerm(),
                                  params,
                                  () -> theContext.getSolutionFactory()
                                          .variables(ListFunctionIterator.extractVars(params)).newSolution());
        } else if (theArg != null && theArg.getVars().contains(listTerm().getName())) {
            // The list variable comes from the join argument. Output rows carry the input
            // variables plus the parameter variables, and each input row is extended with them.
            Set<Integer> extendedVars = Sets
                    .union(theArg.getVars(), ListFunctionIterator.extractVars(params));
            SolutionExtender extender = theContext.getSolutionFactory()
                    .createSolutionExtender(extendedVars);

            // One iterator is created per input row using that row's list value as a constant, and
            // the results are concatenated in input order.
            return SolutionIterator.flatten(Streams.stream(theArg).map(s -> {
                // An id of 0 means the list variable is unbound in this row, which fails with
                // IllegalArgumentException.
                Preconditions.checkArgument(s.get(listTerm().getName()) != 0,
                                            "Unbound list variables are not supported");

                Value v = s.getValue(listTerm().getName(), theContext.getMappings()).value();
                QueryTerm subj = Expressions.constant(v);

                return Streams.stream(
                        createIterator(theContext, body().getSortType(), subj, params,
                                       () -> extender.extend(s)));
            }));
        } else {
            // Reached when the list is a variable that the join argument does not supply.
            throw new IllegalStateException("Unbound list variables are not supported");
        }
    }

    @Override
    public boolean supportsJoinArgument() {
        return true;
    }

    @Override
    public boolean isBodySparqlQuery() {
        return true;
    }

    @Override
    public Set<Integer> getRequiredInputBindings() {
        // A variable list has to be bound by the input, so it is declared as a required input
        // binding.
        QueryTerm list = listTerm();

        return list.isVariable() ? Collections.singleton(list.getName())
                                 : Collections.emptySet();
    }

    @Override
    public Set<Integer> getRequiredUnboundOutputs() {
        // The parameter variables are produced here, so they must arrive unbound.
        return ListFunctionIterator.extractVars(params());
    }

    /**
     * Retrieve the list term that this service function is evaluated against.
     */
    public abstract QueryTerm listTerm();

    /**
     * Retrieve additional parameters to the service.
     */
    public abstract List<QueryTerm> params();

    /**
     * Create a new iterator according to the given parameters to the service.
     * <p>
     * The provided parameters may mix variables and constants in several ways. The implementation
     * should generate solutions bound for provided variables; further, not-yet bound variables in
     * the parameter list to denote new columns. The iterator implementation can assume that
     * processing is able to complete, i.e. the iterator implementation does not have to confirm
     * that all necessary variables are in place but should throw an {@link OperatorException} in
     * all cases that are invalid.
     */
    public abstract SolutionIterator<Solution> createIterator(
            ExecutionContext theContext,
            SortType theSortType,
            QueryTerm theList,
            List<QueryTerm> theParams,
            Supplier<Solution> theSolutionInitializer);
}

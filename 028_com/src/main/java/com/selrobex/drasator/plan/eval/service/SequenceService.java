package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class SequenceService extends SingleQueryService {
    /**
     * The namespace URI for all parameters used with the sequence service.
     */
    public static final String NS = "tag:drasator:api:sequence:";

    /**
     * The IRI used to signify the invocation of the Generate Service.
     * <p/>
     * <pre>
     * SERVICE tag:drasator:api:sequence:service { ... }
     * </pre>
     */
    public static final IRI SERVICE_IRI = Values.iri(NS, "service");

    /**
     * Parameter used to bind each produced value.  If use of this parameter is not present, then it is an
     * error.
     * <p/>
     * <pre>
     *  tag:drasator:api:sequence:output ?x
     * </pre>
     */
    public static final IRI PARAM_OUTPUT = Values.iri(NS, "output");

    /**
     * The last number, inclusive, of the sequence. End numbers are required and take the following format: <p/>
     * <pre>
     * tag:drasator:api:sequence:stop 5 ;
     * </pre>
     * This will generate numbers 1, 2, 3, 4, 5.  The start parameter determines the start of the sequence.
     */
    public static final IRI PARAM_STOP = Values.iri(NS, "stop");

    /**
     * The first number of the sequence, inclusive.  Start numbers are optional and default to 1.
     * <pre>
     * tag:drasator:api:sequence:start 4 ;
     * </pre>
     * If specified, this will cause all values that would have been generate up to the given number to be skipped. The
     * <code>stop</code> parameter determines the end of the sequence.
     */
    public static final IRI PARAM_START = Values.iri(NS, "start");

    /**
     * The amount to add to the sequence at each step. Increments are optional and default to 1.  The sign of the
     * increment must align with the start and stop numbers. i.e. if start < stop then increment must be > 0.
     * <pre>
     * tag:drasator:api:sequence:increment 2 ;
     * </pre>
     * For example:
     * <ul>
     * <li><code>tag:drasator:api:sequence:start 2 ;<br>tag:drasator:api:sequence:stop 10 ;<br>tag:drasator:api:sequence:increment 2</code> will produce 2 4 6 8 10</li>
     * <li><code>tag:drasator:api:sequence:start 10 ;<br>tag:drasator:api:sequence:stop 5 ;<br>tag:drasator:api:sequence:increment -3</code> will produce 10 7 4</li>
     * </ul>
     */
    public static final IRI PARAM_INCREMENT = Values.iri(NS, "increment");

    /**
     * Default to a start of 1
     */
    public static final Constant DEFAULT_START = Expressions.constant(Values.literal(1, Datatype.INTEGER));

    /**
     * Default value to add to to the sequence at each step
     */
    public static final Constant DEFAULT_INCREMENT = Expressions.constant(Values.literal(1, Datatype.INTEGER));

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canEvaluate(final IRI theServiceIri) {
        return SERVICE_IRI.equals(theServiceIri);
    }

    @Override
    public ServiceQuery createQuery(final IRI theService, final PlanNode theBody) {
        return createEntityQuery(theBody);
    }

    public static PlanNodeBodyServiceQuery createEntityQuery(final PlanNode theBody) {
        return new GenerateServiceQuery(theBody);
    }

    /**
     * Produces one binding of the output variable per sequence value, with no input rows.
     */
    private static class GenerateServiceQuery extends PlanNodeBodyServiceQuery {
        private final int output;
        private final int stop;
        private final int start;
        private final int increment;

        public GenerateServiceQuery(final PlanNode theBody) {
            super(SERVICE_IRI, theBody);
            Map<QueryTerm, ServiceParameters> subjToParams = ServiceParameterUtils.build(theBody);
            // All parameters must hang off a single subject; two different subjects fail here.
            Preconditions.checkArgument(subjToParams.size() == 1, "Parameters must correspond to a single subject");
            ServiceParameters params = subjToParams.values().iterator().next();
            // Validation runs before the reads below, which assume that output and stop exist and
            // that the numbers are integers.
            new GenerateServiceValidator(params).validate();

            output = params.first(PARAM_OUTPUT).get().getName();
            stop = Literal.intValue((Literal) params.first(PARAM_STOP).get().getValue().value());

            start = Literal.intValue((Literal) params.first(PARAM_START)
                                           .orElse(DEFAULT_START)
                                           .getValue()
                                           .value());
            increment = Literal.intValue((Literal) params.first(PARAM_INCREMENT)
                                               .orElse(DEFAULT_INCREMENT)
                                               .getValue()
                                               .value());
            // When start equals stop no sign rule applies and the sequence holds just the start
            // value.
            if (start < stop && increment <= 0) {
                throw new IllegalArgumentException("Error " + SERVICE_IRI + ": Increment should be positive when start is less than stop");
            }
            else if (start > stop && increment >= 0){
                throw new IllegalArgumentException("Error " + SERVICE_IRI + ": Increment should be negative when start is greater than stop");
            }
        }

        @Override
        public String explain(final PlanVarInfo theVarInfo) {
            return String.format("Sequence(start=%,d, increment=%,d, stop=%,d) -> ?%s",
                                 start,
                                 increment,
                                 stop,
                                 theVarInfo.getName(output));
        }

        @Override
        public Cardinality estimateCardinality(final ConnectableConnection theConn, final Options theOptions) {
            // With start 2, stop 10 and increment 2 this gives 8 / 2 + 1 = 5. With start 10, stop
            // 5 and increment -3 it gives -5 / -3 + 1 = 2, that is 10 and 7.
            return Cardinality.of(start == stop ? 1L : ((long) stop - start) / increment + 1L);
        }

        @Override
        public SolutionIterator evaluate(final ExecutionContext theContext, final Operator<Solution> theArg, final PlanVarInfo theVarInfo) throws OperatorException {
            // The service makes values only from its parameters and takes no child operator.
            Preconditions.checkArgument(theArg == null, "Child operators are not supported");
            // One Solution is reused and changed for every value, so each emitted row must be used
            // before the next is pulled.
            Solution soln = theContext.getSolutionFactory().variables(getRequiredUnboundOutputs()).newSolution();
            return SolutionIterator.of(generateValues(soln, theContext.getMappings()));
        }

        private Stream<Solution> generateValues(Solution soln, MappingDictionary theMappings) {
            // Widening to long before subtracting keeps stop - start from overflowing int when the
            // two have a large gap.
            long limit = start == stop ? 1L : ((long) stop - start) / increment + 1L;
            // Truncating division in the limit stops the stream before it passes stop, even when
            // the step does not land on stop exactly.
            return IntStream.iterate(start, curr -> curr + increment)
                            .limit(limit)
                            .mapToObj(number -> {
                                          soln.setValue(output,
                                                        Values.literal(number, Datatype.INTEGER),
                                                        theMappings);
                                          return soln;
                                      }
                            );
        }

        @Override
        public Set<Integer> getRequiredUnboundOutputs() {
            // The output variable must be unbound on entry, since the service itself assigns it.
            return ImmutableSet.of(output);
        }

        @Override
        public PlanNodeBodyServiceQueryBuilder toBuilder() {
            return new PlanNodeBodyServiceQueryBuilder() {

                @Override
                public PlanNodeBodyServiceQueryBuilder replaceConstants(MappingDictionary dictionary,
                                                                        UnaryOperator<Constant> mapping,
                                                                        boolean performValidation) {
                    // Only non-validating replacement is accepted, and the replaced body is also
                    // built with validation off.
                    Preconditions.checkArgument(!performValidation);
                    return new CanonicalizedPlanNodeBodyServiceQueryBuilder(this).body(replaceBodyConstants(dictionary, mapping, false));
                }

                @Override
                public PlanNodeBodyServiceQuery build() {
                    // Building parses and checks the body again, including the sign rule of
                    // increment.
                    return new GenerateServiceQuery(mBody);
                }
            }.body(body());
        }
    }

    private static class GenerateServiceValidator extends Validator {

        GenerateServiceValidator(final ServiceParameters theParameters) {
            super(theParameters);
        }

        @Override
        public void validate() {

            // Output and stop must be present; start and increment fall back to the defaults of 1.
            mandatory(PARAM_OUTPUT, this::singleVariable);
            mandatory(PARAM_STOP, this::singleInteger);
            optional(PARAM_START, this::singleInteger);
            optional(PARAM_INCREMENT, this::singleInteger);
        }
    }
}

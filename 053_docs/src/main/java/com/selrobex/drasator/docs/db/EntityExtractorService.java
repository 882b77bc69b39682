/*
 * Plugs an entity-extraction service into query plan evaluation. A service body naming this
 * service becomes one of two query kinds: one only finds text mentions, the other also links each
 * mention to entities. createEntityQuery validates the body's parameters and picks the kind by
 * whether an entity variable is given. At evaluation the query runs an extractor over the input
 * text, which is either a constant or a variable bound in each incoming solution. Every span, or
 * span and entity pair, becomes a new solution whose mention, type and entity variables hold
 * dictionary ids, and the extractor reads the database through a ReadOnlyConnection wrapped around
 * the context's connection.
 */
package com.selrobex.drasator.docs.db;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.docs.BitesVocabulary;
import com.selrobex.drasator.docs.nlp.EntityExtractor;
import com.selrobex.drasator.docs.nlp.Span;
import com.selrobex.drasator.docs.nlp.Spans;
import com.selrobex.drasator.docs.nlp.impl.BasicMentionExtractor;
import com.selrobex.drasator.docs.nlp.impl.DictionaryLinker;
import com.selrobex.drasator.docs.nlp.impl.EntityLinker;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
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
import com.selrobex.drasator.plan.eval.service.ServiceParameterUtils;
import com.selrobex.drasator.plan.eval.service.ServiceParameters;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.eval.service.SingleQueryService;
import com.selrobex.drasator.plan.eval.service.Validator;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.io.StringReader;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * Service for entity extraction
 **/
public class EntityExtractorService extends SingleQueryService {

    /**
     * The IRI this service answers to: canEvaluate accepts only this name, and every query built
     * here passes it to its superclass.
     */
    static final IRI SERVICE_IRI = BitesVocabulary.entityExtractor;

    @Override
    public boolean canEvaluate(IRI theName) {
        return SERVICE_IRI.equals(theName);
    }

    @Override
    public ServiceQuery createQuery(IRI theIRI, PlanNode theBody) {
        // The IRI argument plays no further part; the query kind and all its variables are derived
        // from the body alone.
        return createEntityQuery(theBody);
    }

    static PlanNodeBodyServiceQuery createEntityQuery(PlanNode theBody) {
        // Parameters are grouped by subject term, and the check demands exactly one subject, so a
        // body spread over two subjects fails with IllegalArgumentException before any parameter
        // is read.
        Map<QueryTerm, ServiceParameters> subjToParams = ServiceParameterUtils.build(theBody);
        Preconditions.checkArgument(subjToParams.size() == 1,
                "Parameters must correspond to a single subject");
        ServiceParameters params = Iterables.getFirst(subjToParams.values(), null);

        // Validation runs before the get() calls below, which rely on the text and mention
        // parameters being present.
        new EntityLinkingServiceParamValidator(params).validate();

        // required arguments
        QueryTerm inputText = params.first(BitesVocabulary.entityExtractorText).get();
        // The mention parameter is a variable, so getName yields its variable id, not a value.
        Integer mention = params.first(BitesVocabulary.entityExtractorMention).get().getName();

        // optional arguments
        Optional<Integer> type = params.first(BitesVocabulary.entityExtractorType).map(QueryTerm::getName);
        // With no mode given, a constant of the default mode stands in, so the cast to IRI holds
        // on both paths; a given mode has already been limited by the validator to the dictionary
        // or linker IRI. With an entity variable the result is an EntityLinkerQuery; without one
        // it is a MentionExtractorQuery.
        IRI mode = (IRI) params.first(BitesVocabulary.entityExtractorMode)
                .orElse(Expressions.constant(EntityLinkerQuery.DEFAULT_MODE)).getValue().value();

        // have entity, return tuples
        return params.first(BitesVocabulary.entityExtractorEntity)
                // return tuples
                .<PlanNodeBodyServiceQuery>map(entityVar -> new EntityLinkerQuery(theBody, inputText, mention, type, entityVar.getName(), mode))
                // no entity, just return the mentions
                .orElse(new MentionExtractorQuery(theBody, inputText, mention, type));
    }

    /**
     * Service parameters validator for the entity extractor.
     */
    private static class EntityLinkingServiceParamValidator extends Validator {

        EntityLinkingServiceParamValidator(ServiceParameters theParameters) {
            super(theParameters);
        }

        /**
         * Checks the shape of each known predicate in turn, then calls invalidPredicates last.
         */
        @Override
        public void validate() {
            // input text can be either a literal or a variable
            oneOf(this::singleLiteral, this::singleVariable).accept(BitesVocabulary.entityExtractorText);
            // The mention is the only required output; entity and type may be absent, which is why
            // createEntityQuery reads them as Optionals.
            singleVariable(BitesVocabulary.entityExtractorMention);
            optional(BitesVocabulary.entityExtractorEntity, this::singleVariable);
            optional(BitesVocabulary.entityExtractorType, this::singleVariable);
            optional(BitesVocabulary.entityExtractorMode,
                    oneOf(BitesVocabulary.Dictionary, BitesVocabulary.Linker));

            invalidPredicates();
        }
    }

    /**
     * Shared evaluation for both query kinds. The chosen extractor returns spans: the mentions, and
     * for linking the resources each span is linked to.
     */
    private static abstract class AbstractEntityExtractingQuery extends PlanNodeBodyServiceQuery {

        /**
         * The input text term is either a constant literal or a variable, and the two are handled
         * on separate paths in evaluate.
         */
        final QueryTerm mInputText;
        /**
         * Variable ids, not values: produced solutions set these ids to dictionary ids of the
         * mention text and its type.
         */
        final Integer mMentionVar;
        final Optional<Integer> mTypeVar;

        AbstractEntityExtractingQuery(PlanNode theBody, QueryTerm theInputText, Integer theMentionVar, Optional<Integer> theTypeVar) {
            super(SERVICE_IRI, theBody);
            mInputText = theInputText;
            mMentionVar = theMentionVar;
            mTypeVar = theTypeVar;
        }

        /**
         * Called once per evaluate; the one extractor it returns serves every incoming solution of
         * that evaluation.
         */
        protected abstract EntityExtractor<Spans> getExtractor(Connection theConn);

        /**
         * Expands one base solution into any number of result solutions; both implementations copy
         * the base for each result.
         */
        protected abstract Stream<Solution> entitiesToSolutions(Spans theConstituents, Solution theBase, MappingDictionary theDict);

        @Override
        public Set<Integer> getRequiredInputBindings() {
            // Only a variable input needs an upstream binding; constant text needs none, so the
            // operator can then run without an argument.
            return mInputText.isVariable()
                    ? ImmutableSet.of(mInputText.getName())
                    : Collections.emptySet();
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public SolutionIterator evaluate(final ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
            // The database connection is wrapped read-only before any extractor sees it.
            EntityExtractor<Spans> extractor = getExtractor(new ReadOnlyConnection(theContext.getConnection().as(DatabaseConnection.class).get()));

            // Shared by both input paths; any exception from extraction or conversion is rethrown
            // wrapped in OperatorException.
            BiFunction<String, Solution, SolutionIterator> extractToSolutions = (inputText, soln) -> {
                try {
                    Spans entities = extractor.extract(new StringReader(inputText));
                    return SolutionIterator.of(entitiesToSolutions(entities, soln, theContext.getMappings()));
                }
                catch (Exception theE) {
                    throw new OperatorException(theE);
                }
            };

            if (mInputText.isVariable()) {
                // A variable input can only be read from incoming solutions, so an argument
                // operator is required here.
                Preconditions.checkArgument(theArg != null);
                // The extender makes room in each incoming solution for this query's output
                // variables next to the argument's own, so the later set() calls have slots for
                // mention, type and entity ids.
                SolutionExtender aExtender = theContext.getSolutionFactory().createSolutionExtender(Sets.union(theArg.getVars(), getRequiredUnboundOutputs()));
                return new TransformingSolutionIterator((SolutionIterator) theArg, orig -> {
                    final Solution s1 = aExtender.extend(orig);
                    // Solutions hold dictionary ids; the context mappings turn the input
                    // variable's id back into a Value.
                    final Value val = theContext.getMappings().getValue(s1.get(mInputText.getName()));
                    if (val == null) {
                        // no input text bound, nothing to extract
                        return SolutionIterator.empty();
                    }

                    // Extraction runs on the lexical form of the bound value, and the extended
                    // solution s1 is the base every result copies.
                    return extractToSolutions.apply(Value.lex(val), s1);
                });
            }
            else {
                // empty solution
                Solution s = theContext.getSolutionFactory().variables(getRequiredUnboundOutputs()).newSolution();
                // Constant input runs the extractor exactly once, against a fresh solution holding
                // only the output variables.
                return extractToSolutions.apply(Value.lex(mInputText.getValue().value()), s);
            }
        }

        /**
         * The mention text is stored as a plain literal and its id set. A type is set only when a
         * type variable was asked for and the span has an "ner" annotation, mapped through
         * BitesVocabulary.ner; otherwise the type variable stays unbound in that solution.
         */
        void addMentionAndType(Span theToken, Solution s, MappingDictionary theDict) {
            s.set(mMentionVar, theDict.add(Values.literal(theToken.text())));
            mTypeVar.ifPresent(typeVar ->
                    theToken.first("ner").map(BitesVocabulary::ner)
                            .ifPresent(entityType -> s.set(typeVar, theDict.add(entityType))));
        }

        @Override
        public boolean supportsJoinArgument() {
            return true;
        }

        @Override
        public int hashCode() {
            // Mixes the superclass hash with the three fields that equals compares, so equal
            // queries hash alike.
            return super.hashCode() ^ Objects.hashCode(mInputText, mMentionVar, mTypeVar);
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            else if (o instanceof AbstractEntityExtractingQuery) {
                AbstractEntityExtractingQuery that = (AbstractEntityExtractingQuery) o;
                return super.equals(that) &&
                        mInputText.equals(that.mInputText) &&
                        mMentionVar.equals(that.mMentionVar) &&
                        mTypeVar.equals(that.mTypeVar);
            }
            else {
                return false;
            }
        }
    }

    /**
     * Overrides the {@link #replaceConstants(MappingDictionary, UnaryOperator, boolean) replacement} method so that
     * the new query is created from the body and keeps any mode the original query had.
     */
    private static class EntityExtractingServiceQueryBuilder extends PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder {

        @Override
        public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder replaceConstants(MappingDictionary dictionary, UnaryOperator<Constant> mapping, boolean performValidation) {
            // Only the non-validating path is supported; performValidation=true fails with
            // IllegalArgumentException.
            Preconditions.checkArgument(!performValidation);
            // Constants are replaced in the body, and the result is set on a canonicalized builder
            // created from this one.
            return new PlanNodeBodyServiceQuery.CanonicalizedPlanNodeBodyServiceQueryBuilder(this).body(replaceBodyConstants(dictionary, mapping, false));
        }

        @Override
        public PlanNodeBodyServiceQuery build() {
            // Kind, variables and mode are all re-derived from the body by the same parsing and
            // validation as at creation, so a body lacking the text or mention parameter fails
            // here.
            return createEntityQuery(mBody);
        }
    }

    private static class MentionExtractorQuery extends AbstractEntityExtractingQuery {

        MentionExtractorQuery(PlanNode theBody, QueryTerm theInputText, Integer theMentionVar, Optional<Integer> theTypeVar) {
            super(theBody, theInputText, theMentionVar, theTypeVar);
        }

        @Override
        public Set<Integer> getRequiredUnboundOutputs() {
            // Mention always, type only when requested; these are the variables reserved in the
            // extender or the fresh solution.
            ImmutableSet.Builder<Integer> vars = ImmutableSet.builder();
            vars.add(mMentionVar);
            mTypeVar.ifPresent(vars::add);
            return vars.build();
        }

        @Override
        public String explain(PlanVarInfo theVarInfo) {
            // Constant text is shown inline and a variable by its name; the type variable does not
            // appear in the explanation.
            return String.format("MentionExtractor(%s) -> ?%s",
                    (mInputText.isConstant() 
                            ? Value.lex(mInputText.getValue().value()) 
                            : "?" + theVarInfo.getName(mInputText.getName())),
                    theVarInfo.getName(mMentionVar));
        }

        @Override
        protected EntityExtractor<Spans> getExtractor(Connection theConn) {
            // The mention-only kind always uses the default mention extractor; the mode parameter
            // is not read for it.
            return BasicMentionExtractor.getDefault(theConn);
        }

        @Override
        protected Stream<Solution> entitiesToSolutions(Spans theTokenList, Solution s, MappingDictionary theDict) {
            // Each span gets its own copy of the base solution, so no binding carries over.
            return theTokenList.stream().map(mention -> {
                final Solution aCopy = s.copy();
                addMentionAndType(mention, aCopy, theDict);
                return aCopy;
            });
        }

        @Override
        public PlanNodeBodyServiceQueryBuilder toBuilder() {
            // Only the body is handed over; the builder re-parses it on build.
            return new EntityExtractingServiceQueryBuilder().body(body());
        }
    }

    private static class EntityLinkerQuery extends AbstractEntityExtractingQuery {

        /**
         * Used by createEntityQuery when no mode parameter is given, so linking defaults to the
         * linker rather than the dictionary.
         */
        private static final IRI DEFAULT_MODE = BitesVocabulary.Linker;

        private final Integer mEntityVar;
        private final IRI mMode;

        EntityLinkerQuery(PlanNode theBody, QueryTerm theInputText, Integer theMention, Optional<Integer> theTypeVar, Integer theEntityVar, IRI theMode) {
            super(theBody, theInputText, theMention, theTypeVar);
            mEntityVar = theEntityVar;
            mMode = theMode;
        }

        @Override
        public Set<Integer> getRequiredUnboundOutputs() {
            ImmutableSet.Builder<Integer> vars = ImmutableSet.builder();
            vars.add(mMentionVar)
                    .add(mEntityVar);
            mTypeVar.ifPresent(vars::add);
            return vars.build();
        }

        @Override
        public String explain(PlanVarInfo theVarInfo) {
            return String.format("EntityLinker(%s) -> {mention=?%s, entity=?%s}",
                    (mInputText.isConstant()
                            ? Value.lex(mInputText.getValue().value())
                            : "?" + theVarInfo.getName(mInputText.getName())),
                    theVarInfo.getName(mMentionVar),
                    theVarInfo.getName(mEntityVar));
        }

        @Override
        protected EntityExtractor<Spans> getExtractor(Connection theConn) {
            // Dictionary mode selects dictionary lookup; any other mode, which after validation
            // can only be the linker IRI, selects the entity linker.
            if (mMode.equals(BitesVocabulary.Dictionary)) {
                return DictionaryLinker.getDefault(theConn);
            }
            else {
                return EntityLinker.getDefault(theConn);
            }
        }

        @Override
        protected Stream<Solution> entitiesToSolutions(Spans theLinks, final Solution s, MappingDictionary theDict) {
            // As in mention extraction, each entry gets its own copy of the base solution.
            return theLinks.stream().flatMap(mention -> theLinks.getLinkedEntities(mention).stream().map(entity -> {
                // Each mention yields one solution per linked entity: a mention linked to 3
                // entities gives 3 rows with the same mention id, and a mention with no links
                // gives none.
                final Solution aCopy = s.copy();
                addMentionAndType(mention, aCopy, theDict);
                aCopy.set(mEntityVar, theDict.add(entity));
                return aCopy;
            }));
        }

        @Override
        public int hashCode() {
            // Adds the entity variable and mode to the shared hash, matching the extra fields this
            // equals compares.
            return super.hashCode() ^ Objects.hashCode(mEntityVar, mMode);
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            else if (o instanceof EntityLinkerQuery) {
                EntityLinkerQuery that = (EntityLinkerQuery) o;
                // Mode takes part in equality, so two linking queries that differ only in
                // dictionary or linker mode are distinct.
                return super.equals(that) &&
                        mEntityVar.equals(that.mEntityVar) &&
                        mMode.equals(that.mMode);
            }
            else {
                return false;
            }
        }

        @Override
        public PlanNodeBodyServiceQueryBuilder toBuilder() {
            return new EntityExtractingServiceQueryBuilder().body(body());
        }
    }

    /**
     * Flattens a source of solutions by mapping each one to an iterator of results and yielding
     * those in turn, pulling the next source row only when the current results are drained.
     */
    private static class TransformingSolutionIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution> {

        private final SolutionIterator<Solution> mSource;
        private final Function<Solution, SolutionIterator<Solution>> mTransformer;
        /**
         * Starts as an empty iterator so the first computeNext pulls from the source; it is set to
         * null once the source is exhausted.
         */
        private SolutionIterator<Solution> mCurr;

        TransformingSolutionIterator(SolutionIterator<Solution> theSource, Function<Solution, SolutionIterator<Solution>> theTransformer) {
            mSource = theSource;
            mTransformer = theTransformer;
            mCurr = SolutionIterator.empty();
        }

        @Override
        public SortType getSortType() {
            // Reports the source's sort order as its own.
            return mSource.getSortType();
        }

        @Override
        public void close() throws RuntimeException {
            // mCurr is null once computeNext has reached the end, hence the check before closing
            // it.
            if (mCurr != null) {
                mCurr.close();
            }
            mSource.close();
        }

        @Override
        protected Solution computeNext() {
            // Loops past empty results, such as rows whose input text was unbound or yielded no
            // spans, closing each drained iterator before moving on.
            while (!mCurr.hasNext()) {
                mCurr.close();
                // A null from nextIterator marks the end of the source and ends this iterator.
                if ((mCurr = nextIterator()) == null) {
                    return endOfData();
                }
            }

            return mCurr.next();
        }

        private SolutionIterator<Solution> nextIterator() {
            if (mSource.hasNext()) {
                // The transformer runs lazily, once per source row, only as results are demanded.
                return mTransformer.apply(mSource.next());
            }
            else {
                // source exhausted
                return null;
            }
        }
    }
}

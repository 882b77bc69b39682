/*
 * Runs entity extraction over text during query evaluation and turns each extracted mention into
 * query solutions. evaluate builds one extractor from the factory, using the current database
 * connection and the service body, and then sends input text through it. A constant input gives a
 * single extraction into a fresh solution. A variable input is read from each argument solution
 * and handled lazily through a flat-map iterator. populateSolution writes mention, optional type
 * and optional linked-entity bindings as dictionary ids, producing one solution per linked entity.
 */
package com.selrobex.drasator.docs.db;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseConnectionWrapper;
import com.selrobex.drasator.docs.BitesVocabulary;
import com.selrobex.drasator.docs.nlp.EntityExtractor;
import com.selrobex.drasator.docs.nlp.EntityExtractorFactory;
import com.selrobex.drasator.docs.nlp.Span;
import com.selrobex.drasator.docs.nlp.Spans;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.util.FlatMapSolutionIterator;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

public class EntityExtractingServiceQuery<T extends Spans> extends PlanNodeBodyServiceQuery {

	final QueryTerm mInputText;
	/**
	 * The type and entity variable ids are optional: a negative value means the variable is not
	 * declared, and both populateSolution and getRequiredUnboundOutputs skip it. The mention
	 * variable is always written.
	 */
	final int mMentionVar, mTypeVar, mEntityVar;

	protected final EntityExtractorFactory<T> mExtractorFactory;

	protected EntityExtractingServiceQuery(final PlanNode body, EntityExtractorFactory<T> extractFactory, QueryTerm inputText, int mentionVar, int typeVar, int entityVar) {
		super(EntityExtractorService.SERVICE_IRI, body);
		mInputText = inputText;
		mMentionVar = mentionVar;
		mTypeVar = typeVar;
		mEntityVar = entityVar;
		mExtractorFactory = extractFactory;
	}

	/**
	 * Each mention is written into its own copy of the incoming solution s, so mention, type and
	 * entity bindings do not carry over from one mention to the next.
	 */
	protected Stream<Solution> entitiesToSolutions(T entities, Solution s, MappingDictionary theDict) {
		// A mention with no links gives one solution, and a mention with three links gives three,
		// so the output stream can be longer than the number of spans.
		return entities.stream().flatMap(mention -> {
			return populateSolution(mention, entities.getLinkedEntities(mention), s.copy(), theDict);
		});
	}

	@Override
	public SolutionIterator<?> evaluate(final ExecutionContext theContext, final Operator theArg, final PlanVarInfo theVarInfo) throws OperatorException {


		// The extractor is created once per evaluate call and reused by the lambda below for every
		// input text.
		EntityExtractor<T> extractor = createExtractor(new DatabaseConnectionWrapper(theContext.getConnection().as(DatabaseConnection.class).get()), body());

		// BiFunction cannot throw checked exceptions, so any failure during extraction is rethrown
		// as an OperatorException.
		final BiFunction<String, Solution, SolutionIterator<Solution>> extractToSolutions = (inputText, soln) -> {
			try {
				final T entities = extractor.extract(new StringReader(inputText));
				return SolutionIterator.of(entitiesToSolutions(entities, soln, theContext.getMappings()));
			}
			catch (Exception theE) {
				throw new OperatorException(theE);
			}
		};

		// Does the service take a variable as its input?
		if(mInputText.isVariable()) {
			// A variable input can only be bound by upstream solutions, so an argument operator is
			// required here.
			Preconditions.checkArgument(theArg != null);
			// The extender widens each incoming solution to cover both the argument's variables
			// and the output variables, so populateSolution can set the mention, type and entity
			// variables on it.
			final SolutionExtender aExtender = theContext.getSolutionFactory()
			                                             .createSolutionExtender(Sets.union(theArg.getVars(),
			                                                                               getRequiredUnboundOutputs()));
			return new FlatMapSolutionIterator(theArg,
					orig -> {
						Solution s1 = aExtender.extend(orig);
						// The binding holds a dictionary id, which is mapped back to a value here.
						// When the id maps to no value, that input yields no rows rather than an
						// error.
						final Value val = theContext.getMappings().getValue(s1.get(mInputText.getName()));
						if (val == null) {
							return SolutionIterator.empty();
						}
						else {
							// Hand off each input to be extracted individually
							return extractToSolutions.apply(Value.lex(val), s1);
						}
					}
			);
		}
		else {
			// With a constant input no argument solutions are consumed, and extraction starts from
			// a new solution over the output variables only.
			final Solution s = theContext.getSolutionFactory().variables(getRequiredUnboundOutputs()).newSolution();
			// Only one input we can evaluate
			return extractToSolutions.apply(Value.lex(mInputText.getValue().value()), s);
		}
	}

	private EntityExtractor<T> createExtractor(Connection conn, PlanNode body) {
		try {
			return mExtractorFactory.create(conn, body);
		} catch (IOException e) {
			throw new OperatorException("Unable to instantiate an entity extractor", e);
		}
	}

	@Override
	public Set<Integer> getRequiredInputBindings() {
		// Only a variable input has to be bound before this service runs.
		if(mInputText.isVariable()) {
			return ImmutableSet.of(mInputText.getName());
		}
		else {
			return Collections.emptySet();
		}
	}

	/**
	 * Return the relation of mentions, entity type, and linked entities as a relation in the form:
	 *
	 * <pre>
	 *     ( Surface Mention , NE Class , Linked Entity)
	 * </pre>
	 *
	 * @param theToken  token
	 * @param links     links associated with token
	 * @param s         the current solution
	 * @param theDict   the dictionary
	 * @return          a solution stream of matches for the token based on the number of links
	 */
   Stream<Solution> populateSolution(final Span theToken, final Collection<Resource> links, final Solution s, final MappingDictionary theDict){
		/** Populate the mention variable value */
		s.set(mMentionVar, theDict.add(Values.literal(theToken.text())));
		/** Populate the entity type if the type variable is declared */
		if(mTypeVar >= 0) {
			// The type comes from the span's first "ner" annotation. If the span has none, the
			// type variable stays unbound in this solution.
			theToken.first("ner")
			        .map(BitesVocabulary::ner)
			        .ifPresent(entityType -> {
				                     s.set(mTypeVar, theDict.add(entityType));
			                     }
			        );
		}
		/** Compute the linking function */
		if(mEntityVar >= 0 && (!links.isEmpty())) {
			// With links {A, B, C}, s gets A and is stored at index 0, then copies of s, which
			// already carry the mention and type, get B and C at indexes 1 and 2. That is why i
			// starts at 1.
			final Solution[] results = new Solution[links.size()];
			final Iterator<Resource> linked = links.iterator();
			int i = 1;
			s.set(mEntityVar, theDict.add(linked.next()));
			results[0] = s;
			while(linked.hasNext()) {
				final Solution copy = s.copy();
				copy.set(mEntityVar, theDict.add(linked.next()));
				results[i++] = copy;
			}
			return Stream.of(results);
		}
		// Either there is no entity variable or there are no links, so one solution with only the
		// mention (and type) is returned.
		return Stream.of(s);
	}

	@Override
	public Set<Integer> getRequiredUnboundOutputs() {
		// Variables are added in the order mention, type, entity, and undeclared (negative) ones
		// are left out, matching what populateSolution writes.
		final ImmutableSet.Builder<Integer> vars = ImmutableSet.builder();
		vars.add(mMentionVar);
		if(mTypeVar >= 0) {
			vars.add(mTypeVar);
		}
		if(mEntityVar >= 0) {
			vars.add(mEntityVar);
		}
		return vars.build();
	}

	@Override
	public String explain(PlanVarInfo theVarInfo) {
		// Only the mention variable appears in the output, for example "name(?text) -> ?mention",
		// even when type or entity variables are declared.
		return String.format("%s(%s) -> ?%s",
		                     mExtractorFactory.name(),
		                     mInputText.isConstant() ?
		                     Value.lex(mInputText.getValue().value())
					   :
		                     "?"+theVarInfo.getName(mInputText.getName()),
		                     theVarInfo.getName(mMentionVar));
	}

	@Override
	public boolean supportsJoinArgument() {
		// Returning true lets evaluate receive upstream solutions as theArg, which a variable
		// input depends on.
		return true;
	}

	@Override
	public int hashCode() {
		// Hashing uses the extractor IRI rather than the factory instance, so two queries built
		// from different factory objects for the same extractor hash alike. equals compares the
		// same fields.
		return Objects.hashCode(mExtractorFactory.getExtractorIRI(), mInputText, mMentionVar, mTypeVar, mEntityVar);
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		}
		else if(obj.getClass().equals(getClass())) {
			final EntityExtractingServiceQuery<?> other = (EntityExtractingServiceQuery<?>)obj;
			return super.equals(other) && mExtractorFactory.getExtractorIRI().equals(other.mExtractorFactory.getExtractorIRI()) && mInputText.equals(other.mInputText) && mMentionVar == other.mMentionVar && mTypeVar == other.mTypeVar && mEntityVar == other.mEntityVar;
		}
		else {
			return false;
		}
	}

	@Override
	public PlanNodeBodyServiceQueryBuilder toBuilder() {
		// Only the body is carried into the builder, so every other field is re-derived from the
		// body by createEntityQuery when build is called.
		return new EntityExtractingServiceQueryBuilder().body(body());
	}

	private static class EntityExtractingServiceQueryBuilder extends PlanNodeBodyServiceQueryBuilder {
		@Override
		public PlanNodeBodyServiceQueryBuilder replaceConstants(final MappingDictionary dictionary, final UnaryOperator<Constant> mapping, final boolean performValidation) {
			// Validation is not supported by this builder, and callers must pass false.
			Preconditions.checkArgument(!performValidation);
			// The result wraps this builder as a canonicalized builder whose body has its
			// constants replaced through the given mapping.
			return new CanonicalizedPlanNodeBodyServiceQueryBuilder(this).body(replaceBodyConstants(dictionary, mapping, false));
		}

		@Override
		public PlanNodeBodyServiceQuery build() {
			return EntityExtractorService.createEntityQuery(mBody);
		}
	}
}

/*
 * Lets text-match predicates in queries be answered by a search index. The builder checks the
 * triple pattern: its object side must hold a literal search term followed by up to three numeric
 * arguments (threshold or limit, then limit or offset, then offset), and its subject side must
 * hold one or two unbound outputs (result, then score). Nodes the builder creates are turned into
 * operators by translate, which first needs the connection to act as a SearchIndexConnection. The
 * nested vocabulary supplies the LARQ predicate through a single shared instance.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.common.base.Optionals;
import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.AbstractPropertyFunctionNodeBuilder;
import com.selrobex.drasator.plan.AbstractPropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyFunction;
import com.selrobex.drasator.plan.PropertyFunctionNodeBuilder;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.DrasatorPropertyFunctions;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;
import java.util.List;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>A {@link PropertyFunction} for Drasator for integrating with Waldo</p>
 *
 */
public final class WaldoPropertyFunction implements PropertyFunction {

	/**
	 * Both the Drasator and the LARQ textMatch predicates are handled by this function.
	 */
	private static final List<URI> URI_LIST = ImmutableList.of(DrasatorPropertyFunctions.ontology().textMatch, WaldoLARQVocab.ontology().textMatch);

	@Override
	public List<URI> getURIs() {
		return URI_LIST;
	}

	@Override
	public WaldoNodeBuilder newBuilder() {
		return new WaldoNodeBuilder();
	}

	/**
	 * Checks the object-side arguments in order. For example, ("cat", 0.5 as xsd:double, 10, 2)
	 * gives threshold, limit and offset, while ("cat", 10, 2) gives limit and offset.
	 */
	private static void validateInput(List<Variable> theInputs) throws IllegalStateException {
		if (theInputs.isEmpty()) {
			throw new IllegalStateException("Too few input values, Waldo plan nodes require at least one (search term) input, and no more than four (search term, threshold, limit, offset).");
		}
		else if (theInputs.size() > 4) {
			throw new IllegalStateException("Too many input values, Waldo plan nodes only support up to three inputs, search term, threshold, limit, and offset.");
		}

		// Every argument must be a constant literal; these checks run before any cast to Literal
		// below.
		for (Variable aVar : theInputs) {
			if (!aVar.hasValue()) {
				throw new IllegalStateException("Waldo plan nodes do not support variables as arguments");
			}
			else if (!(aVar.getValue() instanceof Literal)) {
				throw new IllegalStateException("Waldo plan nodes do not support non-literal values as inputs.");
			}
		}

		Literal aLit = (Literal) theInputs.get(0).getValue();
		// A null datatype means an untyped literal, which is accepted just like xsd:string.
		if (aLit.getDatatype() != null && !aLit.getDatatype().equals(XMLSchema.STRING)) {
			throw new IllegalStateException("Invalid datatype for input literal, only untyped or xsd:string literals allowed.");
		}

		boolean aSawLimit = false;
		boolean aSawThreshold = false;
		boolean aSawOffset = false;

		if (theInputs.size() > 1) {
			Iterator<Variable> aIter = theInputs.subList(1, theInputs.size()).iterator();

			Variable aVar = aIter.next();
			aLit = (Literal) aVar.getValue();

			// The first optional argument is a threshold if it is floating-point or decimal. It is
			// a limit only if its datatype is exactly xsd:integer; any other datatype fails here.
			if (isValidThresholdType((aLit.getDatatype()))) {
				aSawThreshold = true;
			}
			else if (XMLSchema.INTEGER.equals(aLit.getDatatype())) {
				aSawLimit = true;
			}
			else {
				throw new IllegalStateException("Invalid input to search operator, must be a numeric literal");
			}

			if (aIter.hasNext()) {
				aVar = aIter.next();
				aLit = (Literal) aVar.getValue();

				// From this position on, any integer datatype passes. The value is an offset if a
				// limit came first, otherwise a limit that follows a threshold.
				if ((!EvalUtil.isIntegerDatatype(aLit.getDatatype()))) {
					throw new IllegalStateException("Invalid limit or offset specified, must be an integer");
				}
				else if (aSawLimit) {
					aSawOffset = true;
				}
				else {
					aSawLimit = true;
				}
			}

			if (aIter.hasNext()) {
				aVar = aIter.next();
				aLit = (Literal) aVar.getValue();

				// A fourth argument is always an offset. It is rejected when the two before it
				// were already limit and offset, as in ("cat", 10, 2, 5).
				if ((!EvalUtil.isIntegerDatatype(aLit.getDatatype()))) {
					throw new IllegalStateException("Invalid offset specified, must be an integer");
				}
				else if (aSawOffset) {
					throw new IllegalStateException("Invalid input to search operator, an offset was already specified");
				}
				aSawOffset = true;
			}

			// The size cap of four leaves at most three optional arguments, so the iterator is
			// used up by this point.
			if (aIter.hasNext()) {
				throw new AssertionError(); // this shouldn't be possible because of the check on the size of the inputs
			}
		}
	}
	
	static boolean isValidThresholdType(URI theDatatype) {
		// An untyped literal has a null datatype and so never counts as a threshold.
		return theDatatype != null && (EvalUtil.isFloatingPointDatatype(theDatatype) || theDatatype.equals(DrasatorValueFactory.XSD.DECIMAL));
	}

	private static void validateOutput(List<Variable> theOutputs) throws IllegalStateException {
		// The first subject is the search result and the optional second one is the score. Both
		// must be unbound so that each solution can bind them.
		if (theOutputs.isEmpty()) {
			throw new IllegalStateException("Too few output values, Waldo plan nodes require at least one (search result) output, and no more than two (search result, score).");
		}
		else if (theOutputs.size() >= 3) {
			throw new IllegalStateException("Too many output values, Waldo plan nodes only support up to two outputs, search result and score.");
		}

		for (Variable aVar : theOutputs) {
			if (aVar.hasValue()) {
				throw new IllegalStateException("Waldo plan nodes do not support bound variables as arguments.");
			}
		}
	}

	@Override
	public Operator translate(ExecutionContext theConnection, PropertyFunctionPlanNode theNode) throws TranslateException {
		// Only nodes made by WaldoNodeBuilder carry arguments that passed validateInput and
		// validateOutput.
		if (!(theNode instanceof WaldoPlanNode)) {
			throw new TranslateException("Incorrect type of PlanNode supplied to this PropertyFunction, cannot translate.");
		}

		// The connection is viewed as a SearchIndexConnection. Optionals.require gets
		// TranslateException and a message for when search is turned off on the database.
		final SearchIndexConnection aSearchConn = Optionals.require(theConnection.getConnection().as(SearchIndexConnection.class), TranslateException.class, "The database has search functionality disabled; please enable it if you want literal search enabled as a service or in SPARQL query evaluation.");

		return new WaldoOperator(theConnection, aSearchConn, theNode);
	}

	static class WaldoNodeBuilder extends AbstractPropertyFunctionNodeBuilder<WaldoPlanNode> {

		@Override
		protected void validate() {
			// Here mObjects are the inputs and mSubjects are the outputs, the reverse of where the
			// search result appears in the pattern.
			super.validate();
			validateInput(mObjects);
			validateOutput(mSubjects);
		}

		@Override
		protected WaldoPlanNode createNode(ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> theObjVars,
				ImmutableSet<Integer> theContextVars,
				ImmutableSet<Integer> theAllVars) {

			// Every unbound subject variable counts as assured, because each solution the search
			// produces sets it.
			ImmutableSet.Builder<Integer> aAssured = ImmutableSet.builder();
			for (Variable aVar : mSubjects) {
				if (!aVar.hasValue()) {
					aAssured.add(aVar.getName());
				}
			}

			// No predicate variables are passed, since the predicate is always one of the fixed
			// URIs.
			return new WaldoPlanNode(mSubjects, mObjects, mContext, mActiveGraphs, mCost, mCardinality, theSubjVars, ImmutableSet.<Integer>of(), theObjVars, theContextVars, aAssured.build(), theAllVars);
		}
	}

	static class WaldoPlanNode extends AbstractPropertyFunctionPlanNode {

		WaldoPlanNode(final List<Variable> theSubjects, List<Variable> theObjects, final Variable theContext, final long[] theNamedGraphs,
					final double theCost, double theCardinality, ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars,
					ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars) {
			super(theSubjects, theObjects, theContext, theNamedGraphs, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
		}

		@Override
		public URI getURI() {
			// Nodes report the LARQ predicate even when they were created from the Drasator one.
			return WaldoLARQVocab.ontology().textMatch;
		}

		@Override
		protected boolean canEquals(Object theObj) {
			return theObj instanceof WaldoPlanNode;
		}

		@Override
		public WaldoPlanNode copy() {
			// The copy keeps the cost, cardinality and every variable set of this node.
			return new WaldoPlanNode(getSubjects(), getObjects(), getContext(), getNamedGraphs(), getCost(), getCardinality(),
									 getSubjectVars(), getPredicateVars(), getObjectVars(), getContextVars(), getAssuredVars(), getAllVars());
		}

		@Override
		protected PropertyFunctionNodeBuilder createBuilder() {
			return new WaldoNodeBuilder();
		}

		@Override
		public String toString() {
			// The inputs are written before the arrow and the outputs after it, mirroring the flow
			// from search arguments to results.
			return "Waldo(" + Joiner.on(',').join(getObjects()) + " => " + Joiner.on(',').join(getSubjects()) + ")";
		}
	}

	/**
	 * <p>Vocabulary of search terms for text querying</p>
	 *
	 */
	public static final class WaldoLARQVocab extends Vocabulary {
		/**
		 * Stays null until the first call to ontology().
		 */
		private static WaldoLARQVocab INSTANCE = null;

		private WaldoLARQVocab() {
			super("http://jena.hpl.hp.com/ARQ/property#");
		}

		/**
		 * Builds the instance on the first call, and later calls return that same object.
		 */
		public static WaldoLARQVocab ontology() {
			if (INSTANCE == null) {
				INSTANCE = new WaldoLARQVocab();
			}
			return INSTANCE;
		}

		/**
		 * Built from the ARQ property namespace given to the constructor, when the instance is
		 * created.
		 */
		public final URI textMatch = term("textMatch");
	}
}

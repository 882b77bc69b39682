package com.selrobex.drasator.api.update.impl;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.api.update.UpdateOperation;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>Default implementation for {@link UpdateOperation}.</p>
 *
 */
public class DefaultUpdateOperation implements UpdateOperation {

	/**
	 * The type of operation
	 */
	private final UpdateOperation.Type mType;

	/**
	 * The set of statements for which the operation will be applied.
	 */
	private final Iterable<Statement> mStatements;

	/**
	 * The set of named graphs to target for the update (if applicable)
	 */
	private final ImmutableSet<URI> mNamedGraphs;

	/**
	 * Set of parameters which can be bound for this operation.
	 * <p>For a parameter to be included in this set, it has to be either a URI whose namespace is
	 * <tt>tag:drasator:api:variable:</tt> or a literal whose label starts with it.</p>
	 * 
	 */
	private final Set<Value> mParameters;

	/**
	 * Binding table for the parameter values.
	 */
	private final Map<Value, Value> mBindings;

	/**
	 * Function used to transform a set of the original statements (i.e. possibly containing
	 * parameterized values) to the transformed set of statements.
	 */
	private final Function<Statement, Statement> mTransfomer = new Function<Statement, Statement>() {

		// These fields hold per-call scratch state shared by every apply call on this operation.
		Resource aSubject;
		URI aPredicate;
		Value anObject;

		/**
		 * For each input statement, looks up its values in the bindings, and if any is bound,
		 * returns a new statement with transformed values.
		 */
		@Override
		public Statement apply(Statement theInput) {
			aSubject = theInput.getSubject();
			aPredicate = theInput.getPredicate();
			anObject = theInput.getObject();

			boolean aParametrized = false;
			// Only URI subjects are looked up. Objects are looked up whether URI or literal.
			if (aSubject instanceof URI && mBindings.containsKey(aSubject)) {
				// A subject bound to a Literal fails this cast with ClassCastException. The same
				// goes for a predicate bound to a non-URI below.
				aSubject = (Resource) mBindings.get(aSubject);
				aParametrized = true;
			}
			if (mBindings.containsKey(aPredicate)) {
				aPredicate = (URI) mBindings.get(aPredicate);
				aParametrized = true;
			}
			if (mBindings.containsKey(anObject)) {
				anObject = mBindings.get(anObject);
				aParametrized = true;
			}
			
			// Statements with no bound value are returned as the same instance.
			return aParametrized ? Values.statement(aSubject, aPredicate, anObject) : theInput;
		}

	};
	
	/**
	 * The statements are iterated here to collect parameters and again on every getStatements
	 * call, so the Iterable must support repeated iteration.
	 */
	public DefaultUpdateOperation(final UpdateOperation.Type theType, final Iterable<Statement> theStatements, final Set<URI> theNamedGraphs) {
		mType = theType;
		mStatements = theStatements;
		// ImmutableSet.copyOf throws NullPointerException on a null set or a null element.
		mNamedGraphs = ImmutableSet.copyOf(theNamedGraphs);

		mParameters = collectParameters(theStatements);
		mBindings = Maps.newHashMap();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + getType().hashCode();
		for(Statement aStmt : mStatements) {
			result = prime * result + aStmt.hashCode();
		}
		result = prime * result + mBindings.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		UpdateOperation other = (UpdateOperation) obj;
		return getType() == other.getType() && getStatements().equals(other.getStatements());
	}	

	@Override
	public UpdateOperation.Type getType() {
		return mType;
	}
	
	@Override
	public Iterable<Statement> getStatements() {
		// Iterables.transform is lazy, so bindings added after this call still show up when the
		// result is iterated.
		return mBindings.isEmpty() ? mStatements : Iterables.transform(mStatements, mTransfomer);
	}

	@Override
	public Set<URI> getNamedGraphs() {
		return mNamedGraphs;
	}	
	
	@Override
	public String toString() {
		return getType() + " " + getStatements();
	}
	
	/**
	 * Collects all the parameters which can be bound for the given set of statements.
	 * 
	 * @param theStatements the statements to check for parameters.
	 * @return the collected parameters for the given statements, ie the subject, predicate or object if it is a parameter.
	 */
	private static Set<Value> collectParameters(Iterable<Statement> theStatements) {
		Set<Value> aParameters = Sets.newHashSet();
		for (Statement aStatement : theStatements) {
			addIfParameter(aStatement.getSubject(), aParameters);
			addIfParameter(aStatement.getPredicate(), aParameters);
			addIfParameter(aStatement.getObject(), aParameters);
		}
		return aParameters;
	}
	
	/**
		 * Adds the value to the given set if it is a parameter.
		 * 
		 * @param theValue the value to test
		 */
		private static void addIfParameter(final Value theValue, final Set<Value> theParameters) {
			if (containsParameter(theValue)) {
				theParameters.add(theValue);
			}
		}

	/**
	 * Checks if the given value contains a parameter, ie if namespace (for a URI) or label (for a literal)
	 * starts with <tt>tag:drasator:api:variable:</tt>.
	 * 
	 * @param theValue the value to test
	 * @return true if the value contains a parameter.
	 */
	private static boolean containsParameter(final Value theValue) {
		if (theValue instanceof URI) {
			// A URI counts only if its whole namespace is the prefix. For example,
			// tag:drasator:api:variable:x qualifies. Literals only need their label to start with
			// it.
			return ((URI) theValue).getNamespace().equals("tag:drasator:api:variable:");
		}
		if (theValue instanceof Literal) {
			return ((Literal) theValue).getLabel().startsWith("tag:drasator:api:variable:");
		}
		return false;
	}

	@Override
	public boolean hasParameters() {
		return !mParameters.isEmpty();
	}

	@Override
	public Set<Value> getParameters() {
		return mParameters;
	}

	@Override
	public Set<Value> getUnboundParameters() {
		// Sets.difference returns a live view that shrinks as parameters are bound.
		return Sets.difference(getParameters(), mBindings.keySet());
	}

	@Override
	public UpdateOperation parameter(final Value theParameter, final Value theValue) {
		// Only values collected from the statements can be bound. Binding again overwrites the
		// earlier value.
		Preconditions.checkArgument(mParameters.contains(theParameter), "%s is not a parameter for this operation", theParameter);
		// Values that are parameters are refused, so a single substitution pass always gives final
		// values.
		Preconditions.checkArgument(!containsParameter(theValue), "A parameter cannot be bound to another parameter: %s -> %s", theParameter, theValue);
		// Mutates this operation in place and returns it for chaining.
		mBindings.put(theParameter, theValue);
		return this;
	}

}

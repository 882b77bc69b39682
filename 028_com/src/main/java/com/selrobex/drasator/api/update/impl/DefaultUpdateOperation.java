/*
 * Represents one addition or removal of RDF statements aimed at a set of named graphs, with
 * parameters that can be bound to values after construction. The constructor scans the statements
 * once and records as a parameter every IRI whose namespace is the variable tag namespace and
 * every literal whose label starts with it. parameter() fills a mutable binding map.
 * getStatements() then returns the raw statements when nothing is bound, or a lazy view that runs
 * each statement through the transformer.
 */
package com.selrobex.drasator.api.update.impl;

import com.selrobex.drasator.api.update.UpdateOperation;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * <p>RDF statement addition or removal operation.</p>
 */
public class DefaultUpdateOperation implements UpdateOperation {

	private final Type mType;
	/**
	 * Held by reference and iterated again by hashCode, equals and every iteration of
	 * getStatements, so it must be re-iterable.
	 */
	private final Iterable<Statement> mStatements;
	private final ImmutableSet<IRI> mNamedGraphs;
	/**
	 * Fixed at construction; parameter() accepts only keys from this set.
	 */
	private final Set<Value> mParameters;
	/**
	 * Starts empty and grows only through parameter(), so hashCode and equals change as bindings
	 * are added.
	 */
	private final Map<Value, Value> mBindings;
	
	/**
	 * Rewrites a statement by replacing bound parameters with their values. A statement with no
	 * bound parameter comes back as the same instance. Subjects are looked up in the bindings only
	 * when they are IRIs.
	 */
	private final Function<Statement, Statement> mTransfomer = new Function<Statement, Statement>() {
		// Scratch fields shared across calls; each apply overwrites all three before reading them.
		Resource aSubject;
		IRI aPredicate;
		Value anObject;

		@Override
		public Statement apply(Statement theInput) {
			aSubject = theInput.subject();
			aPredicate = theInput.predicate();
			anObject = theInput.object();
			boolean aParametrized = false;
			// Only IRI subjects are looked up, so blank node subjects pass through unchanged.
			if (aSubject instanceof IRI && mBindings.containsKey(aSubject)) {
				// Throws ClassCastException if the value bound to a subject parameter is not a
				// Resource, for example a literal.
				aSubject = (Resource) mBindings.get(aSubject);
				aParametrized = true;
			}
			if (mBindings.containsKey(aPredicate)) {
				aPredicate = (IRI) mBindings.get(aPredicate);
				aParametrized = true;
			}
			if (mBindings.containsKey(anObject)) {
				anObject = mBindings.get(anObject);
				aParametrized = true;
			}
			return aParametrized ? Values.statement(aSubject, aPredicate, anObject, theInput.context()) : theInput;
		};
	};

	public DefaultUpdateOperation(Type theType, Iterable<Statement> theStatements, Set<IRI> theNamedGraphs) {
		this.mType = theType;
		this.mStatements = theStatements;
		this.mNamedGraphs = ImmutableSet.copyOf(theNamedGraphs);
		this.mParameters = collectParameters(theStatements);
		this.mBindings = Maps.newHashMap();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Statements contribute in iteration order, matching elementsEqual in equals; named graphs
		// take part in neither method.
		result = prime * result + getType().hashCode();
		for (Statement aStmt : mStatements) {
		  result = prime * result + aStmt.hashCode();
		}
		result = prime * result + mBindings.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DefaultUpdateOperation other = (DefaultUpdateOperation) obj;
		return getType() == other.getType()
				&& Iterables.elementsEqual(mStatements, other.mStatements)
				&& mBindings.equals(other.mBindings);
	}

	@Override
	public Type getType() {
		return mType;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * Returns statements with parameters replaced with values bound to them. If
	 * no parameters are bound returns the underlying {@link Iterable} without a
	 * copy.
	 * </p>
	 */
	@Override
	public Iterable<Statement> getStatements() {
		// Iterables.transform is lazy, so the transformer runs on each iteration and applies the
		// bindings present at that moment.
		return mBindings.isEmpty() ? mStatements : Iterables.transform(mStatements, mTransfomer);
	}
	
	@Override
	public Set<IRI> getNamedGraphs() {
		return mNamedGraphs;
	}

	@Override
	public String toString() {
		return getType() + " " + getStatements();
	}

	private static Set<Value> collectParameters(Iterable<Statement> theStatements) {
		Set<Value> aParameters = Sets.newHashSet();
		for (Statement aStatement : theStatements) {
			addIfParameter(aStatement.subject(), aParameters);
			addIfParameter(aStatement.predicate(), aParameters);
			addIfParameter(aStatement.object(), aParameters);
		}
		return aParameters;
	}

	private static void addIfParameter(Value theValue, Set<Value> theParameters) {
		if (containsParameter(theValue)) {
			theParameters.add(theValue);
		}
	}

	private static boolean containsParameter(Value theValue) {
		if (theValue instanceof IRI) {
			// IRIs match on an exact namespace, while literals only need their label to start with
			// the prefix.
			return ((IRI) theValue).namespace().equals("tag:drasator:api:variable:");
		} else if (theValue instanceof Literal) {
			return ((Literal) theValue).label().startsWith("tag:drasator:api:variable:");
		} else {
			return false;
		}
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
		// Sets.difference returns a live view that shrinks as parameter() adds bindings.
		return Sets.difference(getParameters(), mBindings.keySet());
	}

	@Override
	public UpdateOperation parameter(Value theParameter, Value theValue) {
		Preconditions.checkArgument(mParameters.contains(theParameter), "%s is not a parameter for this operation", theParameter);
		// Refusing parameter values keeps substitution to a single lookup per position, so chains
		// of bindings never need resolving.
		Preconditions.checkArgument(!containsParameter(theValue), "A parameter cannot be bound to another parameter: %s -> %s", theParameter, theValue);
		// Binding the same parameter again replaces its earlier value.
		mBindings.put(theParameter, theValue);
		return this;
	}

}

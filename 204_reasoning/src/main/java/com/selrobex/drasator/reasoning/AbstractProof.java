/*
 * Gives proof trees their shared queries, equality and text form on top of the accessors a
 * subclass supplies. The four get methods walk the tree breadth-first from this node through
 * getChildren and keep the nodes whose type matches, ASSERTED by default. From those nodes they
 * gather either each node's expression or the statements of its graph, rewritten into each named
 * graph the node lists. Equality and hashing rest on the subclass's getAxiom and getType, and both
 * toString forms delegate to ProofWriter.
 */
package com.selrobex.drasator.reasoning;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;

import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.openrdf.model.Graph;
import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;

abstract class AbstractProof implements Proof {

	/**
	 * Return the axiom that corresponds to this proof
	 * 
	 * @return the axiom of this proof
	 */
	protected abstract Axiom getAxiom();

	/** {@inheritDoc} */
	@Override
	public Iterable<Expression> getExpressions() {
		return collectResults(ASSERTED_NODES, EXPR_FUNC);
	}

	/** {@inheritDoc} */
	@Override
	public Iterable<Statement> getStatements() {
		return collectResults(ASSERTED_NODES, STMT_FUNC);
	}

	/** {@inheritDoc} */
	@Override
	public Iterable<Expression> getExpressions(final ProofType theStatus) {
		return collectResults(filterNodes(theStatus), EXPR_FUNC);
	}

	/** {@inheritDoc} */
	@Override
	public Iterable<Statement> getStatements(final ProofType theStatus) {
		return collectResults(filterNodes(theStatus), STMT_FUNC);
	}
	

	/**
	 * Breadth-first walk: a node's children are queued whether or not the node itself matched, so
	 * matches below a non-matching parent are still found. Results keep visit order and duplicates
	 * are not removed, so a child reached through two parents is visited twice. There is no
	 * visited set, so the walk only ends when the children form no cycle.
	 */
	private <T> List<T> collectResults(final Predicate<Proof> theFilter, final Function<Proof, Iterator<T>> theFunction) {
		List<T> aResult = Lists.newArrayList();
		Queue<Proof> aQueue = Queues.newArrayDeque();
		aQueue.add(this);
		while (! aQueue.isEmpty()) {
			Proof aNode = aQueue.remove();
			if (theFilter.apply(aNode)) {
				Iterators.addAll(aResult, theFunction.apply(aNode));
			}
			Iterables.addAll(aQueue, aNode.getChildren());
		}
		return aResult;
	}

	private static final Predicate<Proof> filterNodes(final ProofType theStatus) {
		return new Predicate<Proof>() {
			@Override
			public boolean apply(Proof theNode) {
				// Compared by identity, which is exact for enum constants; a null status matches
				// only nodes whose type is null.
				return theNode.getType() == theStatus;
			}
		};
	}

	private static final Predicate<Proof> ASSERTED_NODES = filterNodes(ProofType.ASSERTED);

	private static final Function<Statement, Statement> overrideContext(final URI theContext) {
		return new Function<Statement, Statement>() {
			@Override
			public Statement apply(Statement theStmt) {
				// Builds a new statement with the same subject, predicate and object, with the
				// given context replacing the original one.
				return DrasatorValueFactory.instance().createStatement(theStmt.getSubject(), theStmt.getPredicate(), theStmt.getObject(), theContext);
			}
		};
	}

	private static final Function<Proof, Iterator<Statement>> STMT_FUNC = new Function<Proof, Iterator<Statement>>() {
		@Override
		public Iterator<Statement> apply(Proof theNode) {
			Graph aGraph = theNode.getExpression().graph();
			Set<URI> aNamedGraphs = theNode.getNamedGraphs();
			// With no named graphs, the graph's statements come back with their contexts
			// untouched. Otherwise the graph is iterated once per named graph, so two named graphs
			// yield each statement twice, once in each context.
			if (aNamedGraphs.isEmpty()) {
				return aGraph.iterator();
			}
			else {
				List<Iterator<Statement>> aIterators = Lists.newArrayList();
				for (URI aNamedGraph : aNamedGraphs) {
					aIterators.add(Iterators.transform(aGraph.iterator(), overrideContext(aNamedGraph)));
				}
				// A single iterator is returned directly instead of being wrapped in a
				// concatenation.
				return (aIterators.size() == 1) ? aIterators.get(0) : Iterators.concat(aIterators.iterator());
			}
		}
	};
	private static final Function<Proof, Iterator<Expression>> EXPR_FUNC = new Function<Proof, Iterator<Expression>>() {
		@Override
		public Iterator<Expression> apply(Proof theNode) {
			return Iterators.singletonIterator(theNode.getExpression());
		}
	};

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash uses only axiom and type while equals also compares children; equal proofs
		// still hash alike because they share axiom and type.
		result = prime * result + ((getAxiom() == null) ? 0 : getAxiom().hashCode());
		result = prime * result + ((getType() == null) ? 0 : getType().hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof AbstractProof) {
			AbstractProof other = (AbstractProof) obj;
			// Two proofs with the same axiom and type but different children are unequal; the
			// children check relies on the equals of each proof's children Iterable.
			return Objects.equal(getAxiom(), other.getAxiom()) &&
			       getType() == other.getType() &&
			       getChildren().equals(other.getChildren());
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String toString(final Iterable<Namespace> theNamespaces) {
		return ProofWriter.toString(theNamespaces, this);
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString() {
		return ProofWriter.toString(this);
	}

}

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

/**
 * <p>Base class for default implementations of a {@link Proof}.</p>
 */
abstract class AbstractProof implements Proof {

	/**
	 * Return the original Pellet axiom which triggered the inference for this Proof.
	 *
	 * @return the original pellet axiom which triggered the inference for this proof
	 */
	protected abstract Axiom getAxiom();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterable<Expression> getExpressions() {
		// Only nodes typed ASSERTED contribute here, so inferred intermediate steps are left out
		// of the result.
		return collectResults(ASSERTED_NODES, EXPR_FUNC);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterable<Statement> getStatements() {
		return collectResults(ASSERTED_NODES, STMT_FUNC);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterable<Expression> getExpressions(final ProofType theStatus) {
		return collectResults(filterNodes(theStatus), EXPR_FUNC);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterable<Statement> getStatements(final ProofType theStatus) {
		return collectResults(filterNodes(theStatus), STMT_FUNC);
	}

	/**
	 * Traverse the entire proof tree and collect the individual results matching the filter
	 */
	private <T> List<T> collectResults(Predicate<Proof> theFilter, Function<Proof, Iterator<T>> theFunction) {
		// Breadth-first walk: results come in level order, with the root's results first.
		List<T> aResult = Lists.newArrayList();

			// traverse the collection of proofs using the tree structure
		Queue<Proof> aQueue = Queues.newArrayDeque();

		// The root is visited too, so its own results are collected when it matches the filter.
		aQueue.add(this);

		while (!aQueue.isEmpty()) {
			Proof aNode = aQueue.remove();

			if (theFilter.apply(aNode)) {
				Iterators.addAll(aResult, theFunction.apply(aNode));
			}

			// Children are queued whether or not the node matched, so matching descendants under a
			// non-matching node are still found. No visited set is kept, so a node reachable
			// through two parents is collected twice.
			Iterables.addAll(aQueue, aNode.getChildren());
		}

		return aResult;
	}

	/**
	 * Create a predicate which will be used for filtering proof nodes during traversal
	 *
	 * @param theStatus
	 *            the proof status which will be used to filter by
	 * @return the predicate
	 */
	private static Predicate<Proof> filterNodes(final ProofType theStatus) {
		return new Predicate<Proof>() {

			@Override
			public boolean apply(final Proof theNode) {
				return theNode.getType() == theStatus;
			}

		};
	}

	private static final Predicate<Proof> ASSERTED_NODES = filterNodes(ProofType.ASSERTED);

	/**
	 * Create a function which will take the provided graph and override the context with the proof's context information.
	 */
	private static Function<Statement, Statement> overrideContext(final URI theContext) {
		return new Function<Statement, Statement>() {

			@Override
			public Statement apply(final Statement theStmt) {
				return DrasatorValueFactory.instance().createStatement(theStmt.getSubject(), theStmt.getPredicate(),
						theStmt.getObject(), theContext);
			}
		};
	}

	/**
	 * The function which does the actual work of creating a {@link Iterator} of {@link Statement}s from an individual
	 * proof node, based on proof's information.
	 */
	private static final Function<Proof, Iterator<Statement>> STMT_FUNC = new Function<Proof, Iterator<Statement>>() {

		@Override
		public Iterator<Statement> apply(final Proof theNode) {
			final Graph aGraph = theNode.getExpression().graph();

			Set<URI> aNamedGraphs = theNode.getNamedGraphs();

			// With no named graphs, statements keep whatever context the expression's graph gives
			// them.
			if (aNamedGraphs.isEmpty()) {
				return aGraph.iterator();
			}
			else {
				List<Iterator<Statement>> aIterators = Lists.newArrayList();
				for (URI aNamedGraph : aNamedGraphs) {
					// Each named graph yields a full copy of the graph with its context replaced.
					// For example, 3 statements and 2 named graphs give 6 statements.
					aIterators.add(Iterators.transform(aGraph.iterator(),
							overrideContext(aNamedGraph)));
				}

				// A single iterator is returned as is, without a concat wrapper.
				return aIterators.size() == 1 ? aIterators.get(0) : Iterators.concat(aIterators.iterator());
			}
		}
	};

	/**
	 * The function returning the expression of an individual proof node.
	 */
	private static final Function<Proof, Iterator<Expression>> EXPR_FUNC = new Function<Proof, Iterator<Expression>>() {

		@Override
		public Iterator<Expression> apply(final Proof theNode) {
			return Iterators.singletonIterator(theNode.getExpression());
		}
	};

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Children are left out of the hash, but equals also compares axiom and type, so equal
		// proofs still hash alike.
		result = prime * result + (this.getAxiom() == null ? 0 : this.getAxiom().hashCode());
		result = prime * result + (this.getType() == null ? 0 : this.getType().hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof AbstractProof) {
			AbstractProof other = (AbstractProof) obj;

			// Any two AbstractProof subclasses can be equal; the concrete class is not compared.
			// Type is compared by identity.
			return Objects.equal(this.getAxiom(), other.getAxiom())
			       && this.getType() == other.getType()
				   && this.getChildren().equals(other.getChildren());
		}

		return false;
	}

	@Override
	public String toString(final Iterable<Namespace> theNamespaces) {
		return ProofWriter.toString(theNamespaces, this);
	}

	@Override
	public String toString() {
		return ProofWriter.toString(this);
	}
}

package com.selrobex.drasator.reasoning;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A base class for Proof implementations.
 */
abstract class AbstractProof implements Proof {

	/**
	 * Shared filter for the no-argument accessors, which collect ASSERTED nodes only.
	 */
	private static final Predicate<Proof> ASSERTED_NODES = filterNodes(ProofType.ASSERTED);

	/**
	 * Maps a node to its statements. With named graphs, each statement is repeated once per graph,
	 * using that graph as context. For example, 3 statements in 2 graphs give 6.
	 */
	private static final Function<Proof, Iterator<Statement>> STMT_FUNC = theNode -> {
		Set<IRI> aNamedGraphs = theNode.getNamedGraphs();

		// Without named graphs, statements keep whatever context the expression gave them.
		if (aNamedGraphs.isEmpty()) {
			return theNode.getExpression().iterator();
		}

		List<Iterator<Statement>> aIterators = Lists.newArrayList();

		// one copy of the expression's statements per named graph
		for(final IRI aNamedGraph : aNamedGraphs) {
			aIterators.add(Iterators.transform(theNode.getExpression().iterator(),
					stmt -> Values.statement(stmt.subject(), stmt.predicate(), stmt.object(), aNamedGraph)));
		}

		// A single graph needs no concatenating wrapper.
		return aIterators.size() == 1 ?
				aIterators.get(0) :
				Iterators.concat(aIterators.iterator());
	};

	/**
	 * The whole expression is one result; its statements are not split apart.
	 */
	private static final Function<Proof, Iterator<Axiom>> EXPR_FUNC = theNode -> Iterators.singletonIterator(theNode.getExpression());

	protected abstract com.clarkparsia.pellet.api.term.axiom.Axiom getAxiom();

	/**
	 * Return the expressions of all assertion nodes (nodes without inferred status)
	 * of the proof tree as a List
	 * 
	 * @return List containing all assertion expressions in the proof tree
	 */
	@Override
	public Iterable<Axiom> getExpressions() {
		return collectResults(ASSERTED_NODES, EXPR_FUNC);
	}

	/**
	 * Converts this tree structure into a List of statements.
	 * 
	 * @return List containing all assertion statements in the proof tree
	 */
	@Override
	public Iterable<Statement> getStatements() {
		return collectResults(ASSERTED_NODES, STMT_FUNC);
	}

	/**
	 * Return the expressions of all nodes with a specific status.
	 */
	@Override
	public Iterable<Axiom> getExpressions(final ProofType theStatus) {
		return collectResults(filterNodes(theStatus), EXPR_FUNC);
	}

	/**
	 * Converts the nodes of this tree with a specific status into a List of statements.
	 */
	@Override
	public Iterable<Statement> getStatements(final ProofType theStatus) {
		return collectResults(filterNodes(theStatus), STMT_FUNC);
	}

	/**
	 * Iterates over the proof tree, applying the function to the filtered results
	 * 
	 * @param theFilter filter expression for the tree nodes
	 * @param theFunction function used to convert the node into type T
	 * @return a List of objects for each tree node after the filter has been applied
	 */
	private <T> List<T> collectResults(final Predicate<Proof> theFilter,
			final Function<Proof, Iterator<T>> theFunction) {
		List<T> aResult = Lists.newArrayList();

		Queue<Proof> aQueue = Queues.newArrayDeque();

		aQueue.add(this);

		while (!aQueue.isEmpty()) {
			Proof aNode = aQueue.remove();

			if (theFilter.test(aNode)) {
				Iterators.addAll(aResult, theFunction.apply(aNode));
			}

			//then, add all the children from this node
			Iterables.addAll(aQueue, aNode.getChildren());
		}

		return aResult;
	}

	private static Predicate<Proof> filterNodes(final ProofType theStatus) {
		return theNode -> theNode.getType() == theStatus;
	}

	/**
	 * Uses only the axiom and type, not the children. Proofs that are equal, which also requires
	 * equal children, therefore still hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getAxiom() == null) ? 0 : getAxiom().hashCode());
		result = prime * result + ((getType() == null) ? 0 : getType().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Compares axiom, type and children. Named graphs and alternates are ignored.
		if (obj instanceof AbstractProof) {
			AbstractProof other = (AbstractProof) obj;
			return Objects.equal(getAxiom(), other.getAxiom()) &&
			       (getType() == other.getType()) &&
			       getChildren().equals(other.getChildren());
		}
		return false;
	}

	@Override
	public String toString(Iterable<Namespace> theNamespaces) {
		return ProofWriter.toString(theNamespaces, this);
	}

	@Override
	public String toString() {
		return ProofWriter.toString(this);
	}
}

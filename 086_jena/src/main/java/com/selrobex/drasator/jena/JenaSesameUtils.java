package com.selrobex.drasator.jena;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.rdf.model.impl.ModelCom;
import com.hp.hpl.jena.rdf.model.impl.StatementImpl;
import com.hp.hpl.jena.rdf.model.impl.StmtIteratorImpl;
import com.hp.hpl.jena.sparql.core.Quad;

import java.util.Iterator;

import org.openrdf.model.BNode;
import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;

/**
 * <p>
 * Utility methods for converting between Jena and Sesame model objects
 * </p>
 */
public final class JenaSesameUtils {

	private static final ValueFactory VF = DrasatorValueFactory.instance();

	private JenaSesameUtils() {
	}

	/**
	 * A function which converts from a {@link Statement} to a Jena {@link Triple} object
	 */
	public static final Function<Statement, Triple> TOTRIPLE = new Function<Statement, Triple>() {

		@Override
		public Triple apply(final Statement theStatement) {
			return new Triple(node(theStatement.getSubject()),
							  node(theStatement.getPredicate()),
							  node(theStatement.getObject()));
		}
	};

	/**
	 * A function which converts from a {@link Statement} to a Jena {@link com.hp.hpl.jena.sparql.core.Quad} object
	 */
	public static final Function<Statement, Quad> TOQUAD = new Function<Statement, Quad>() {
		@Override
		public Quad apply(final Statement theStatement) {
			return new Quad(node(theStatement.getContext()),
							node(theStatement.getSubject()),
							node(theStatement.getPredicate()),
							node(theStatement.getObject()));
		}
	};

	/**
	 * A function which converts from a Jena {@link Triple} to a Jena {@link com.hp.hpl.jena.rdf.model.Statement} object
	 */
	public static final Function<Triple, com.hp.hpl.jena.rdf.model.Statement> TOSTMT = new Function<Triple, com.hp.hpl.jena.rdf.model.Statement>() {
		@Override
		public com.hp.hpl.jena.rdf.model.Statement apply(final Triple theTriple) {
			// Each call builds a fresh default model, so statements from this function share no
			// model.
			return StatementImpl.toStatement(theTriple, (ModelCom)ModelFactory.createDefaultModel());
		}
	};

	/**
	 * A function which converts from a sesame value to a Jena node
	 */
	public static final Function<Value, Node> TO_NODE = new Function<Value, Node>() {
		@Override
		public Node apply(final Value theValue) {
			return node(theValue);
		}
	};

	/**
	 * A function which converts from a jena node to a sesame value
	 */
	public static final Function<Node, Value> TO_VALUE = new Function<Node, Value>() {
		@Override
		public Value apply(final Node theValue) {
			return value(theValue);
		}
	};

	/**
	 * Create an iterator over the Jena statements given an iterator over sesame Statements. The returned iterator
	 * is a lazy view over the parameter iterator.
	 *
	 * @param theIterator the iterator of sesame statements
	 * @return an iterator over Jena statements
	 */
	public static StmtIterator stmtIterator(final Iterator<Statement> theIterator) {
		// Lazy: each Sesame statement becomes a Triple and then a Jena statement only as it is
		// pulled.
		return new StmtIteratorImpl(
				Iterators.transform(
					Iterators.transform(theIterator, TOTRIPLE),
					TOSTMT));
	}

	/**
	 * Converts the sesame {@link Statement} into a Jena {@link com.hp.hpl.jena.rdf.model.Statement}.
	 *
	 * @param theStatement the statement to convert
	 * @return a jena statement that has the same subject/predicate/object as the sesame statement
	 */
	public static com.hp.hpl.jena.rdf.model.Statement statement(final Statement theStatement) {
		return StatementImpl.toStatement(triple(theStatement),
										 (ModelCom)ModelFactory.createDefaultModel());
	}

	/**
	 * Converts the sesame {@link Statement} into a Jena {@link Triple}
	 *
	 * @param theStatement the statement to convert
	 * @return the Jena {@link Triple} with the same subject/predicate/object from the statement
	 */
	public static Triple triple(final Statement theStatement) {
		return new Triple(node(theStatement.getSubject()),
						  node(theStatement.getPredicate()),
						  node(theStatement.getObject()));
	}

	/**
	 * Converts the sesame graph into a Jena model
	 * 
	 * @param theGraph a sesame graph
	 * @return a jena model with the graph's statements
	 */
	public static Model model(final Graph theGraph) {
		Model aModel = ModelFactory.createDefaultModel();

		for (Statement aStmt : theGraph) {
			aModel.add(statement(aStmt));
		}

		return aModel;
	}

	/**
	 * Converts a sesame value into a Jena {@link Node}
	 *
	 * @param theValue the value to convert
	 * @return the corresponding Jena node
	 */
	public static Node node(final Value theValue) {
		if (theValue == null) {
			// Null maps to ANY rather than null, so a missing context in TOQUAD yields a wildcard
			// graph node.
			return Node.ANY;
		}
		else if (theValue instanceof URI) {
			return uriNode((URI)theValue);
		}
		else if (theValue instanceof BNode) {
			return anonNode((BNode)theValue);
		}
		else if (theValue instanceof Literal) {
			return literalNode((Literal)theValue);
		}
		else {
			throw new IllegalArgumentException("Unknown sesame model type: " + theValue.getClass());
		}
	}

	/**
	 * Convert the sesame literal to a Jena node
	 *
	 * @param theLiteral a sesame literal
	 * @return a Jena node from the literal
	 */
	public static Node literalNode(final Literal theLiteral) {
		if (theLiteral == null) {
			return null;
		}
		else if (theLiteral.getDatatype() != null) {
			// The datatype is checked before the language, so a literal carrying both keeps only
			// the datatype.
			return Node.createLiteral(theLiteral.getLabel(), null, Node.getType(theLiteral.getDatatype().stringValue()));
		}
		else if (theLiteral.getLanguage() != null) {
			return Node.createLiteral(theLiteral.getLabel(), theLiteral.getLanguage(), false);
		}
		else {
			return Node.createLiteral(theLiteral.getLabel());
		}
	}

	/**
	 * Convert the sesame bnode to a Jena node
	 *
	 * @param theBNode a bnode
	 * @return a Jena node
	 */
	public static Node anonNode(final BNode theBNode) {
		if (theBNode == null) {
			return null;
		}

		return Node.createAnon(new AnonId(theBNode.getID()));
	}

	/**
	 * Convert the sesame uri to a Jena uri node
	 *
	 * @param theURI the uri
	 * @return the URI node
	 */
	public static Node uriNode(final URI theURI) {
		return theURI == null ? null : Node.createURI(theURI.stringValue());
	}

	/**
	 * Returns a jena node as a sesame value.
	 *
	 * @param theNode the node to convert
	 * @return a sesame value that corresponds to the node.
	 */
	public static Value value(final Node theNode) {
		if (theNode == null) {
			return null;
		}
		else {
			if (theNode.isLiteral()) {
				return literal(theNode);
			}
			else {
				// Everything that is not a literal is treated as a resource. Nodes that are
				// neither blank nor URI make resource throw IllegalArgumentException.
				return resource(theNode);
			}
		}
	}

	/**
	 * Determine if the node is either null or ANY
	 *
	 * @param theNode the node to test
	 * @return true if the node is null or ANY
	 */
	public static boolean isAnyOrNull(final Node theNode) {
		// Node.NULL is grouped with ANY so both read as "no constraint" in lookups and removals.
		return theNode == null || theNode.equals(Node.ANY) || theNode.equals(Node.NULL);
	}

	/**
	 * Converts the jena node into a sesame resource
	 *
	 * @param theNode the node to convert
	 * @return a sesame resource
	 */
	public static Resource resource(final Node theNode) {
		if (isAnyOrNull(theNode)) {
			return null;
		}
		else if (theNode.isBlank()) {
			return bnode(theNode);
		}
		else if (theNode.isURI()) {
			return uri(theNode);
		}
		else {
			throw new IllegalArgumentException("Not a valid resource value, neither a URI or a bnode.");
		}
	}

	/**
	 * Convert the jena node into a sesame uri
	 *
	 * @param theNode the node to convert
	 * @return a sesame uri
	 */
	public static URI uri(final Node theNode) {
		return theNode == null ? null : VF.createURI(theNode.getURI());
	}

	/**
	 * Convert the jena node into a sesame bnode
	 *
	 * @param theNode the node to convert
	 * @return a sesame bnode
	 */
	public static BNode bnode(final Node theNode) {
		if (theNode == null) {
			return null;
		}

		// Jena labels are passed through makeValidBNodeId, because the Sesame side may not accept
		// them as they are.
		return VF.createBNode(makeValidBNodeId(theNode.getBlankNodeLabel()));
	}

	/**
	 * Jena BNode ids may not be valid. A valid label is returned unchanged; otherwise an id is derived from it by
	 * prefixing it with <code>bnode_</code> and replacing ':' and '-' with '_'.
	 *
	 * @param theBlankNodeLabel the blank node label to check
	 * @return the valid blank node label
	 */
	static String makeValidBNodeId(final String theBlankNodeLabel) {
		if (isBNodeLabelValid(theBlankNodeLabel)) {
			return theBlankNodeLabel;
		}
		else {
			// Example: "x:y" fails the pattern because ':' is not allowed after the first
			// character, so it becomes "bnode_x_y".
			return "bnode_" + theBlankNodeLabel.replace(':', '_').replace('-', '_');
		}
    }

	// character classes used to validate blank node labels
	private static final String PN_CHARS_BASE = "[A-Z]|[a-z]"
																							 +"|[\u00C0-\u00D6]|[\u00D8-\u00F6]|[\u00F8-\u02FF]|[\u0370-\u037D]"
																							 +"|[\u037F-\u1FFF]|[\u200C-\u200D]|[\u2070-\u218F]|[\u2C00-\u2FEF]"
																							 +"|[\u3001-\uD7FF]|[\uF900-\uFDCF]|[\uFDF0-\uFFFD]|[\u1000-\uEFFF]";

	private static final String PN_CHARS_U = PN_CHARS_BASE + "|" +"_";

	private static final String PN_CHARS = PN_CHARS_U + "|" +" - |[0-9]|\u00B7"
																					+"|[\u0300-\u036F] | [\u203F-\u2040]";
	private static final String BLANK_NODE_LABEL = "(_:)?("+ PN_CHARS_U+"|[0-9]){1}("+ PN_CHARS + "|" +"\\." + ")*(" + PN_CHARS_U + "|" +" - " +"|[0-9]|\u00B7"+"|[\u0300-\u036F] | [\u203F-\u2040]" + ")?";

	static boolean isBNodeLabelValid(final String theString) {
		// Null and empty labels count as invalid and are rewritten. A null label would then fail
		// in replace.
		return theString != null && theString.length() != 0 && theString.matches(BLANK_NODE_LABEL) ;
	}

	/**
	 * Convert the jena node into a sesame literal
	 *
	 * @param theNode the node to convert
	 * @return a sesame literal
	 */
	public static Literal literal(final Node theNode) {
		if (theNode == null) {
			return null;
		}
		else if (theNode.getLiteralDatatype() != null) {
			return VF.createLiteral(theNode.getLiteralLexicalForm(), VF.createURI(theNode.getLiteralDatatypeURI()));
		}
		else if (theNode.getLiteralLanguage() != null && theNode.getLiteralLanguage().length() > 0) {
			return VF.createLiteral(theNode.getLiteralLexicalForm(), theNode.getLiteralLanguage());
		}
		else {
			return VF.createLiteral(theNode.getLiteralLexicalForm());
		}
	}

	/**
	 * Convert the jena triple into a sesame statement
	 *
	 * @param theTriple a triple
	 * @return the statement representation
	 */
	public static Statement statement(final Triple theTriple) {
		// ANY or null subject and object become null, so the resulting statement can hold null
		// positions.
		return new org.openrdf.model.impl.StatementImpl(resource(theTriple.getSubject()), uri(theTriple.getPredicate()), value(theTriple.getObject()));
	}
}

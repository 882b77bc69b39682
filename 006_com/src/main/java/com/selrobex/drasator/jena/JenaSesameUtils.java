/*
 * Converts RDF terms and statements in both directions between Jena's Node, Triple and Statement
 * types and Sesame's Value and Statement types. node() dispatches a Sesame value to uriNode,
 * anonNode or literalNode. value() sends a Jena node to literal() or to resource(), which picks
 * bnode() or uri(). The Guava Function constants wrap these conversions for iterator transforms
 * such as stmtIterator. Sesame values come from one shared DrasatorValueFactory instance. Blank
 * node labels from Jena are checked against a regular expression built from the Turtle grammar and
 * rewritten when they fail.
 */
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
 * <p>Utility functions for converting between Jena and Sesame model objects</p>
 * 
 * 
 */
public final class JenaSesameUtils {
	/**
	 * Shared factory for every Sesame URI, blank node and literal created here.
	 */
	private static final ValueFactory VF = DrasatorValueFactory.instance();

	public static final Function<Statement, Triple> TOTRIPLE = new Function<Statement, Triple>() {
		@Override
		public Triple apply(final Statement theStatement) {
			return new Triple(node(theStatement.getSubject()),
			                  node(theStatement.getPredicate()),
			                  node(theStatement.getObject()));
		}
	};

	/**
	 * A statement with no context gets Node.ANY as its graph node, because node(null) returns ANY.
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

	public static final Function<Triple, com.hp.hpl.jena.rdf.model.Statement> TOSTMT = new Function<Triple, com.hp.hpl.jena.rdf.model.Statement>() {
		@Override
		public com.hp.hpl.jena.rdf.model.Statement apply(final Triple theTriple) {
			// Each converted statement is attached to its own newly created default model.
			return StatementImpl.toStatement(theTriple, (ModelCom) ModelFactory.createDefaultModel());
		}
	};

	public static final Function<Value, Node> TO_NODE = new Function<Value, Node>() {
		@Override
		public Node apply(final Value theValue) {
			return node(theValue);
		}
	};

	public static final Function<Node, Value> TO_VALUE = new Function<Node, Value>() {
		@Override
		public Value apply(final Node theValue) {
			return value(theValue);
		}
	};

	/** The 'PN_CHARS_BASE' non-terminal from the Turtle spec **/
	private static final String PN_CHARS_BASE =
		"[A-Z]|[a-z]|[\u00C0-\u00D6]|[\u00D8-\u00F6]|[\u00F8-\u02FF]|[\u0370-\u037D]|"
		+ "[\u037F-\u1FFF]|[\u200C-\u200D]|[\u2070-\u218F]|[\u2C00-\u2FEF]|"
		+ "[\u3001-\uD7FF]|[\uF900-\uFDCF]|[\uFDF0-\uFFFD]|[\u1000-\uEFFF]";
	
	/** The 'PN_CHARS_U' non-terminal from the Turtle spec **/
	private static final String PN_CHARS_U = PN_CHARS_BASE + "|_";

	/** The 'PN_CHARS' non-terminal from the Turtle spec **/
	private static final String PN_CHARS = PN_CHARS_U + "|-|[0-9]|\u00B7|[\u0300-\u036F]|[\u203F-\u2040]";
	
	/** The 'BLANK_NODE_LABEL' non-terminal from the Turtle spec **/
	private static final String BLANK_NODE_LABEL = "(_:)?(" + PN_CHARS_U + "|[0-9]){1}((" + PN_CHARS + "|\\.)*(" + PN_CHARS + "))?";

	private JenaSesameUtils() {
		// intentionally blank, utility class
	}

	public static StmtIterator stmtIterator(final Iterator<Statement> theIterator) {
		// Guava transforms are lazy, so each Sesame statement becomes a Triple and then a Jena
		// Statement only as the returned iterator advances.
		return new StmtIteratorImpl(Iterators.transform(Iterators.transform(theIterator, TOTRIPLE), TOSTMT));
	}

	public com.hp.hpl.jena.rdf.model.Statement statement(final Statement theStatement) {
		return StatementImpl.toStatement(triple(theStatement), (ModelCom) ModelFactory.createDefaultModel());
	}

	public Triple triple(final Statement theStatement) {
		return new Triple(node(theStatement.getSubject()),
		                  node(theStatement.getPredicate()),
		                  node(theStatement.getObject()));
	}

	public Model model(final Graph theGraph) {
		Model aModel = ModelFactory.createDefaultModel();

		for (Statement aStmt : theGraph) {
			aModel.add(statement(aStmt));
		}

		return aModel;
	}

	public static Node node(final Value theValue) {
		if (theValue == null) {
			// Null maps to the Jena wildcard Node.ANY rather than to null, unlike the typed
			// helpers below, which return null.
			return Node.ANY;
		}

		if (theValue instanceof URI) {
			return uriNode((URI) theValue);
		}
		else if (theValue instanceof BNode) {
			return anonNode((BNode) theValue);
		}
		else if (theValue instanceof Literal) {
			return literalNode((Literal) theValue);
		}
		else {
			// Any Value that is not a URI, BNode or Literal is rejected.
			throw new IllegalArgumentException("Unknown sesame model type: " + theValue.getClass());
		}
	}

	public static Node literalNode(final Literal theLiteral) {
		if (theLiteral == null) {
			return null;
		}

		if (theLiteral.getDatatype() != null) {
			// Datatype is checked before language, so a typed literal never carries a language tag
			// in the Jena node; the datatype is looked up by its URI string.
			return Node.createLiteral(theLiteral.getLabel(), null, Node.getType(theLiteral.getDatatype().stringValue()));
		}
		else if (theLiteral.getLanguage() != null) {
			// The false argument marks the literal as not XML.
			return Node.createLiteral(theLiteral.getLabel(), theLiteral.getLanguage(), false);
		}
		else {
			return Node.createLiteral(theLiteral.getLabel());
		}
	}

	public static Node anonNode(final BNode theBNode) {
		if (theBNode == null) {
			return null;
		}

		// The Sesame blank node ID is used unchanged as the Jena anonymous id; only the reverse
		// direction may rewrite a label.
		return Node.createAnon(new AnonId(theBNode.getID()));
	}

	public static Node uriNode(final URI theURI) {
		if (theURI == null) {
			return null;
		}

		return Node.createURI(theURI.stringValue());
	}

	public static Value value(final Node theNode) {
		if (theNode == null) {
			return null;
		}
		else if (theNode.isLiteral()) {
			// Every non-literal, including ANY, goes to resource(), which returns null for ANY and
			// NULL and throws for nodes that are neither blank nor URI.
			return literal(theNode);
		}
		else {
			return resource(theNode);
		}
	}

	public static boolean isAnyOrNull(final Node theNode) {
		// Both Jena wildcard constants count as absent, which lets callers map them to null.
		return theNode == null || theNode.equals(Node.ANY) || theNode.equals(Node.NULL);
	}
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

	public static URI uri(final Node theNode) {
		if (theNode == null) {
			return null;
		}

		// No wildcard check is made here; BulkUpdater.remove filters with isAnyOrNull before
		// calling this.
		return VF.createURI(theNode.getURI());
	}

	public static BNode bnode(final Node theNode) {
		if (theNode == null) {
			return null;
		}

		return VF.createBNode(makeValidBNodeId(theNode.getBlankNodeLabel()));
	}

	static String makeValidBNodeId(final String theBlankNodeLabel) {
		// A label that already matches the grammar is returned unchanged.
		if (isBNodeLabelValid(theBlankNodeLabel)) {
			return theBlankNodeLabel;
		}

		// Example: "a:b-c" fails because ':' is not in PN_CHARS, so it becomes "bnode_a_b_c"; an
		// empty label becomes "bnode_".
		return "bnode_" + theBlankNodeLabel.replace(':', '_').replace('-', '_');
	}

	static boolean isBNodeLabelValid(final String theString) {
		// An empty label is always treated as invalid, without running the regular expression.
		if (theString == null || theString.length() == 0) {
			return false;
		}

		// checks the label against the turtle BLANK_NODE_LABEL grammar production
		return theString.matches(BLANK_NODE_LABEL);
	}

	public static Literal literal(final Node theNode) {
		if (theNode == null) {
			return null;
		}

		if (theNode.getLiteralDatatype() != null) {
			// Typed literals keep their datatype URI; a language is used only when it is present
			// and non-empty, and otherwise a plain literal is made.
			return VF.createLiteral(theNode.getLiteralLexicalForm(), VF.createURI(theNode.getLiteralDatatypeURI()));
		}
		else if (theNode.getLiteralLanguage() != null && theNode.getLiteralLanguage().length() > 0) {
			return VF.createLiteral(theNode.getLiteralLexicalForm(), theNode.getLiteralLanguage());
		}
		else {
			return VF.createLiteral(theNode.getLiteralLexicalForm());
		}
	}

	public static Statement statement(final Triple theTriple) {
		// The subject goes through resource(), so a Jena ANY or NULL subject yields a null
		// subject; the object goes through value().
		return new org.openrdf.model.impl.StatementImpl(resource(theTriple.getSubject()),
		                                                uri(theTriple.getPredicate()),
		                                                value(theTriple.getObject()));
	}
}

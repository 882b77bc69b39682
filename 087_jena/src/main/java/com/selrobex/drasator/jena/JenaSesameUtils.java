package com.selrobex.drasator.jena;


import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.StreamSupport;

import org.apache.jena.graph.BlankNodeId;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.graph.Triple;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.StmtIterator;
import org.apache.jena.rdf.model.impl.ModelCom;
import org.apache.jena.rdf.model.impl.StatementImpl;
import org.apache.jena.rdf.model.impl.StmtIteratorImpl;
import org.apache.jena.sparql.core.Quad;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * Utilities functions for working with the Jena API
 * <p>
 * There are some Node / Value wrappers that avoid some of the expansion or evaluation.
 * </p>
 */
public final class JenaSesameUtils {

	/**
	 * the ValueFactory for creating the Values
	 */
	/**
	 * Function to convert from Statement -> Triple
	 */
	public static final Function<Statement, Triple> TOTRIPLE = new Function<Statement, Triple>() {
		// The statement's context is dropped. Any null position becomes Node.ANY.
		@Override
		public Triple apply(final Statement theStatement) {
			return new Triple(node(theStatement.subject()), node(theStatement.predicate()),
			                          node(theStatement.object()));
		}
	};

	/**
	 * Function to convert from Statement -> Quad
	 */
	public static final Function<Statement, Quad> TOQUAD = new Function<Statement, Quad>() {
		@Override
		public Quad apply(final Statement theStatement) {
			// The context comes first. A statement with no context gets Node.ANY as its graph,
			// since node(null) returns Node.ANY.
			return new Quad(graphNode(theStatement.context()), node(theStatement.subject()), node(theStatement.predicate()),
			                node(theStatement.object()));
		}
	};
	/**
	 * Each call creates a fresh default model, so converted statements never share a model. The
	 * cast relies on createDefaultModel returning a ModelCom.
	 */
	public static final Function<Triple, org.apache.jena.rdf.model.Statement> TOSTMT = theTriple -> StatementImpl
		.toStatement(theTriple, (ModelCom) ModelFactory.createDefaultModel());

	/**
	 * Function to convert from a Value -> Node
	 */
	public static final Function<Value, Node> TO_NODE = JenaSesameUtils::node;

	/**
	 * Function to convert from a Node -> Value
	 */
	public static final Function<Node, Value> TO_VALUE = JenaSesameUtils::value;

    private static final String PN_CHARS_BASE = "[A-Z]|" + "[a-z]|" + "[\u00C0-\u00D6]|" + "[\u00D8-\u00F6]|"
            + "[\u00F8-\u02FF]|" + "[\u0370-\u037D]|" + "[\u037F-\u1FFF]|" + "[\u200C-\u200D]|" + "[\u2070-\u218F]|"
            + "[\u2C00-\u2FEF]|" + "[\u3001-\uD7FF]|" + "[\uF900-\uFDCF]|" + "[\uFDF0-\uFFFD]|" + "[\u1000-\uEFFF]";

    private static final String PN_CHARS_U = PN_CHARS_BASE + "|_";

    private static final String PN_CHARS = PN_CHARS_U + "" + "|" + "-" + "|" + "[0-9]" + "|" + "\u00B7"
            + "|[\u0300-\u036F]|[\u203F-\u2040]";

    /**
     * Matches a whole label with an optional "_:" prefix. The first character is from PN_CHARS_U
     * or a digit. Dots may appear inside the label but never last. For example "_:b0" and "b0"
     * match, while "b." does not.
     */
    private static final String BLANK_NODE_LABEL = "(_:)?(" + PN_CHARS_U + "|[0-9]){1}((" + PN_CHARS + "|\\.)*("
            + PN_CHARS + "))?";

    /**
     * Private constructor
	 */
	private JenaSesameUtils() {
		// Blocks instantiation, including through reflection.
		throw new AssertionError();
	}

    /**
     * Helper to turn Drasator's Statements iterators into Jena StmtIterators.
     *
     * @param theIterator the statements to convert
     * @return the Jena statement iterator
     */
    public static StmtIterator stmtIterator(Iterator<Statement> theIterator) {
        // Conversion is lazy and sequential. Each statement becomes a Triple and then a Jena
        // Statement only as the StmtIterator is consumed.
        return new StmtIteratorImpl(StreamSupport
                .stream(Spliterators.spliteratorUnknownSize(theIterator, Spliterator.NONNULL | Spliterator.IMMUTABLE), false).map(TOTRIPLE)
                .map(TOSTMT).iterator());
    }

	/**
	 * Convert the Sesame statement to a Jena statement
	 *
	 * @param theStatement the statement to wrap
	 * @return the wrapper Jena statement
	 */
	public static org.apache.jena.rdf.model.Statement statement(final Statement theStatement) {
		// Every call builds a new, separate default model for the statement to belong to.
		return StatementImpl.toStatement(triple(theStatement), (ModelCom) ModelFactory.createDefaultModel());
	}

	/**
	 * Create a Triple from the Statement
	 *
	 * @param theStatement the statement to wrap
	 * @return the wrapping Triple
	 */
	public static Triple triple(final Statement theStatement) {
		return new Triple(node(theStatement.subject()), node(theStatement.predicate()), node(theStatement.object()));
	}

	/**
	 * Convert the Sesame Graph (or Model) to a Jena Model
	 *
	 * @param theGraph the graph to convert
	 * @return the converted Jena model
	 */
	public static Model model(final Iterable<Statement> theGraph) {
		final Model aModel = ModelFactory.createDefaultModel();

		for (Statement aStmt : theGraph) {
			// Contexts are lost here, so statements that differ only by graph collapse into one
			// triple.
			aModel.add(statement(aStmt));
		}

		return aModel;
	}

	/**
	 * Return a Jena Node for the Sesame Value
	 *
	 * @param theValue the value to convert
	 * @return the equivalent node
	 */
	public static Node node(final Value theValue) {
		if (theValue == null) { // a null value maps to the Jena wildcard
			return Node.ANY;
		}
		else if (theValue instanceof IRI) {
			return uriNode((IRI) theValue);
		}
		else if (theValue instanceof BNode) {
			return anonNode((BNode) theValue);
		}
		else if (theValue instanceof Literal) {
			return literalNode((Literal) theValue);
		}
		else {
			// Any Value that is not an IRI, BNode or Literal is rejected.
			throw new IllegalArgumentException("Unknown sesame model type: " + theValue.getClass());
		}
	}

	/**
	 * Convert theLiteral to the Jena equivalent, handling the datatype and language tag
	 *
	 * @param theLiteral a Sesame literal
	 * @return equivalent Jena literal node (can be null if theLiteral is null)
	 */
	/**
	 * The Jena node of a statement's graph: Drasator's default graph is Jena's default graph.
	 */
	public static Node graphNode(final Resource theContext) {
		return theContext == null || Values.isDefaultGraph(theContext) ? Quad.defaultGraphIRI : node(theContext);
	}

	/**
	 * The Drasator graph of a Jena graph node: Jena's default graph nodes are Drasator's default graph.
	 */
	public static Resource context(final Node theGraphNode) {
		return theGraphNode != null && Quad.isDefaultGraph(theGraphNode) ? Values.DEFAULT_GRAPH : resource(theGraphNode);
	}

	public static Node literalNode(final Literal theLiteral) {
		if (theLiteral == null) {
			return null;
		}
		else if (theLiteral.lang().isPresent()) { // first check if it has a language tag or not
			// The language check must come before the datatype check so a tagged literal keeps its
			// tag. Calling get() on the Optional is safe because isLanguageLiteral already
			// confirmed a tag.
			return NodeFactory.createLiteral(theLiteral.label(), theLiteral.lang().get(), false);
		}
		else if (theLiteral.datatypeIRI() != null) {
			return NodeFactory.createLiteral(theLiteral.label(), null, NodeFactory.getType(theLiteral.datatypeIRI().toString()));
		}
		else {
			return NodeFactory.createLiteral(theLiteral.label());
		}
	}

	/**
	 * Convert a Sesame bnode to a Jena node
	 *
	 * @param theBNode the bnode to convert (can be null)
	 * @return the Jena bnode (or null)
	 */
	public static Node anonNode(final BNode theBNode) {
		if (theBNode == null) {
			return null;
		}
		else {
			// The Sesame bnode id becomes the Jena label, so equal ids give equal Jena blank
			// nodes.
			return NodeFactory.createBlankNode(new BlankNodeId(theBNode.id()));
		}
	}

	/**
	 * Convert a Sesame URI to a Jena node
	 *
	 * @param theURI the Sesame URI (can be null)
	 * @return the Jena equivalent Node.URI
	 */
	public static Node uriNode(final IRI theURI) {
		if (theURI == null) {
			return null;
		}
		else {
			return NodeFactory.createURI(theURI.toString());
		}
	}

	/**
	 * Create a Sesame Value from the Jena Node (note: Sesame does not have a Value ANY type)
	 *
	 * @param theNode the JenaNode to convert
	 * @return the value equivalent to theNode (may return null if theNode IS a wildcard)
	 */
	public static Value value(final Node theNode) {
		// If the NODE is not a wildcard, determine whether
		// it is a Resource or Literal Node and return an appropriate Sesame Value.
		// Since Node supports a ANY wildcard of its own, we special case
		// the wildcard by returning null.
		if (theNode == null) {
			// The criteria is not specified - give up now
			return null;
		}
		// Non-literals go to resource(), which returns null for ANY or NULL and throws for
		// variables and other node kinds.
		if (theNode.isLiteral()) {
			return literal(theNode);
		}
		else {
			return resource(theNode);
		}
	}

	/**
	 * Does the Jena Node support wildcard operations?
	 *
	 * @param theNode the node to check
	 * @return true if theNode is a wildcard
	 */
	public static boolean isAnyOrNull(final Node theNode) {
		// Node.NULL counts as a wildcard, just like Node.ANY.
		return (theNode == null || theNode.equals(Node.ANY) || theNode.equals(Node.NULL));
	}

	/**
	 * Convert theNode to a Sesame Resource, wildcard-aware
	 * <p>
	 * If theNode is not valid as a Resource (e.g. it is a Literal, Triple, etc - or a wildcard?) then an IllegalArgumentException
	 * is thrown if a non-wildcard is passed in
	 * </p>
	 *
	 * @param theNode the graph node to convert
	 * @return the resource, or null if theNode is a wildcard
	 * @throws IllegalArgumentException if theNode refers to a non-wildcard resource
	 */
	public static Resource resource(final Node theNode) {
		if (isAnyOrNull(theNode)) {
			return null;
		}
		else if (theNode.isBlank()) {
			return bnode(theNode);
		}
		else if (theNode.isURI()) {
			return iri(theNode);
		}
		else {
			throw new IllegalArgumentException("Not a valid resource value, neither a URI or a bnode.");
		}
	}

	/**
	 * Return a Sesame URI representing the same URI referred to by theNode
	 *
	 * @param theNode the graph node to convert
	 * @return the Sesame Value equivalent of theNode
	 */
	public static IRI iri(final Node theNode) {
		if (theNode == null) {
			return null;
		}
		return Values.iri(theNode.getURI());
	}

	/**
	 * Return a Sesame BNode representing the node
	 *
	 * @param theNode - the node to convert
	 * @return the equivalent Sesame bnode, or null if theNode is null
	 */
	public static BNode bnode(final Node theNode) {
		if (theNode == null) {
			return null;
		}
		// Jena labels that Sesame would not accept are rewritten by makeValidBNodeId.
		return Values.bnode(makeValidBNodeId(theNode.getBlankNodeLabel()));
	}

	/**
	 * A label that fails the pattern gets the prefix "bnode_", and ':' and '-' become '_'. For
	 * example "a:b-c" becomes "bnode_a_b_c", and an empty label becomes "bnode_".
	 */
	static String makeValidBNodeId(final String theBlankNodeLabel) {
		if (isBNodeLabelValid(theBlankNodeLabel)) {
			return theBlankNodeLabel;
		}

		return "bnode_" +
		       theBlankNodeLabel.replace(':', '_')
		                        .replace('-', '_');
	}

	static boolean isBNodeLabelValid(final String theString) {
		// Null and empty strings are rejected before the regex. matches() requires the whole
		// string to fit.
		if (theString == null || theString.length() == 0) {
			return false;
		}

		return theString.matches(BLANK_NODE_LABEL);
	}

	/**
	 * Return a Sesame Literal for the Jena Node
	 *
	 * @param theNode the node to convert
	 * @return a literal representing the node (or null)
	 */
	public static Literal literal(final Node theNode) {
		if (theNode == null) {
			return null;
		}
		else if (theNode.getLiteralLanguage() != null && theNode.getLiteralLanguage().length() > 0) {
			return Values.literal(theNode.getLiteralLexicalForm(), theNode.getLiteralLanguage());
		}
		else if (theNode.getLiteralDatatype() != null) {
			return Values.literal(theNode.getLiteralLexicalForm(), Values.iri(theNode.getLiteralDatatypeURI()));
		}
		else {
			return Values.literal(theNode.getLiteralLexicalForm());
		}
	}

	/**
	 * Create a Sesame statement for the Jena Triple
	 *
	 * @param theTriple the triple to convert
	 * @return the equivalent statement
	 */
	public static Statement statement(final Triple theTriple) {
		// The predicate must be a URI node. A wildcard subject or object becomes null.
		return Values.statement(resource(theTriple.getSubject()), iri(theTriple.getPredicate()),
		                                                 value(theTriple.getObject()));
	}
}

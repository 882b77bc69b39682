/*
 * Implements the tree storage every node shares: an ordered child list, a parent link, an id and
 * the builder that made the node. jjtAddChild fills children by index without setting parents,
 * while the append, insert and replace methods do set them. Typed lookups scan the children in
 * order. Visiting either dispatches the node itself or passes one data value through all the
 * children in turn. toString and dump render the subtree as indented text.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The base class of the nodes of the SPARQL syntax tree.
 */
public class SimpleNode implements Node {

	/**
	 * Read once when the class loads. dump puts it between nodes so its output uses the platform's
	 * line ends.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	protected Node parent;

	/**
	 * jjtAddChild pads the list with nulls up to the requested index, so some entries can be null
	 * until every slot is filled.
	 */
	protected final List<Node> children = new ArrayList<>();

	/**
	 * Fixed at construction. ASTScope's no-argument constructor passes -1.
	 */
	protected final int id;

	/**
	 * Null when the one-argument constructor was used.
	 */
	protected SyntaxTreeBuilder parser;

	public SimpleNode(final int theId) {
		id = theId;
	}

	public SimpleNode(final SyntaxTreeBuilder theParser, final int theId) {
		this(theId);
		parser = theParser;
	}

	@Override
	public void jjtOpen() {
	}

	@Override
	public void jjtClose() {
	}

	@Override
	public void jjtSetParent(final Node theParent) {
		parent = theParent;
	}

	@Override
	public Node jjtGetParent() {
		return parent;
	}

	@Override
	public void jjtAddChild(final Node theChild, final int theIndex) {
		// Pads with nulls so that the index exists. Adding at index 3 to a list of size 1 appends
		// nulls at 1, 2 and 3, then sets slot 3. The parent link is not set here.
		while (children.size() <= theIndex) {
			children.add(null);
		}
		children.set(theIndex, theChild);
	}

	@Override
	public void jjtAppendChild(final Node theChild) {
		children.add(theChild);
		// Unlike jjtAddChild, this sets the parent link.
		theChild.jjtSetParent(this);
	}

	@Override
	public void jjtInsertChild(final Node theChild, final int theIndex) {
		// Throws IndexOutOfBoundsException when the index is above the current size.
		children.add(theIndex, theChild);
		theChild.jjtSetParent(this);
	}

	@Override
	public void jjtReplaceChild(final Node theOldChild, final Node theNewChild) {
		// Matches by identity, not equals, and replaces every occurrence, not only the first.
		// Nothing happens if the old child is absent.
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) == theOldChild) {
				children.set(i, theNewChild);
				theNewChild.jjtSetParent(this);
			}
		}
	}

	@Override
	public void jjtReplaceWith(final Node theNewNode) {
		// A root node has no parent to update, so only its children are moved.
		if (parent != null) {
			parent.jjtReplaceChild(this, theNewNode);
		}
		for (Node aChild : children) {
			aChild.jjtSetParent(theNewNode);
		}
		if (theNewNode instanceof SimpleNode) {
			final SimpleNode aNewNode = (SimpleNode) theNewNode;
			// The children are copied only when the new node has none of its own. This node keeps
			// its list as well.
			if (aNewNode.children.isEmpty()) {
				aNewNode.children.addAll(children);
			}
		}
	}

	/**
	 * Removes the given child; returns whether it was a child of this node.
	 */
	public boolean jjtRemoveChild(final Node theChild) {
		// Removes only the first occurrence and leaves the removed child's parent link unchanged.
		return children.remove(theChild);
	}

	@Override
	public Node jjtGetChild(final int theIndex) {
		// Throws IndexOutOfBoundsException for an index outside 0..size-1.
		return children.get(theIndex);
	}

	@Override
	public int jjtGetNumChildren() {
		return children.size();
	}

	@Override
	public List<Node> jjtGetChildren() {
		// Returns a copy, so callers can edit the tree while they iterate over it.
		return new ArrayList<>(children);
	}

	@Override
	public <T extends Node> T jjtGetChild(final Class<T> theType) {
		// Returns the first match in child order. A subtype matches its supertype, so asking for
		// ASTQuery finds an ASTSelectQuery child.
		for (Node aChild : children) {
			if (theType.isInstance(aChild)) {
				return theType.cast(aChild);
			}
		}
		return null;
	}

	@Override
	public <T extends Node> List<T> jjtGetChildren(final Class<T> theType) {
		final List<T> aResult = new ArrayList<>();
		for (Node aChild : children) {
			if (theType.isInstance(aChild)) {
				aResult.add(theType.cast(aChild));
			}
		}
		// Unmodifiable, built anew on each call, and empty when no child matches.
		return Collections.unmodifiableList(aResult);
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}

	@Override
	public Object childrenAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		Object aData = theData;
		// Iterates over a copy, so a visitor that edits this node's children does not break the
		// loop, and children added during the walk are not visited. With children A and B, B
		// receives A's result and B's result is returned.
		for (Node aChild : new ArrayList<>(children)) {
			aData = aChild.jjtAccept(theVisitor, aData);
		}
		return aData;
	}

	/**
	 * The name of the node: the class name without the "AST" prefix.
	 */
	@Override
	public String toString() {
		final String aName = getClass().getSimpleName();
		// ASTVar becomes Var, and a class name that does not start with AST is kept whole.
		return aName.startsWith("AST") ? aName.substring(3) : aName;
	}

	/**
	 * The tree under this node, one node a line, indented by depth, each line starting with the prefix.
	 */
	public String dump(final String thePrefix) {
		final StringBuilder aBuilder = new StringBuilder();
		dump(thePrefix, aBuilder);
		return aBuilder.toString();
	}

	private void dump(final String thePrefix, final StringBuilder theBuilder) {
		// The subclass toString runs here, so an ASTOffset node shows as Offset (10).
		theBuilder.append(thePrefix).append(toString());
		for (Node aChild : children) {
			// Each child starts on a new line, so no separator follows the last line.
			theBuilder.append(LINE_SEPARATOR);
			if (aChild instanceof SimpleNode) {
				((SimpleNode) aChild).dump(thePrefix + " ", theBuilder);
			}
			else {
				// A child that is not a SimpleNode prints its toString one space deeper, without
				// descending into its own children.
				theBuilder.append(thePrefix).append(' ').append(aChild);
			}
		}
	}
}

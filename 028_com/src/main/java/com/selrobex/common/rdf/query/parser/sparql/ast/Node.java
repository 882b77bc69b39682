package com.selrobex.common.rdf.query.parser.sparql.ast;

import java.util.List;

/**
 * A node of the SPARQL syntax tree. The parser (JJTree) builds the tree through the jjtOpen, jjtClose,
 * jjtSetParent and jjtAddChild calls; the other members let visitors and processors read and edit it.
 */
public interface Node {

	/**
	 * Called when the node has been made the current node: children can now be added to it.
	 */
	void jjtOpen();

	/**
	 * Called when all the children of the node have been added.
	 */
	void jjtClose();

	void jjtSetParent(Node theParent);

	Node jjtGetParent();

	/**
	 * Adds a child at the given index, replacing the child there if any.
	 */
	void jjtAddChild(Node theChild, int theIndex);

	/**
	 * Adds a child after the last one and makes this node its parent.
	 */
	void jjtAppendChild(Node theChild);

	/**
	 * Inserts a child at the given index, moving the following children one place up.
	 */
	void jjtInsertChild(Node theChild, int theIndex);

	/**
	 * Replaces a child of this node with another node.
	 */
	void jjtReplaceChild(Node theOldChild, Node theNewChild);

	/**
	 * Puts the given node in the place of this one, in the children of this node's parent.
	 */
	void jjtReplaceWith(Node theNewNode);

	Node jjtGetChild(int theIndex);

	int jjtGetNumChildren();

	/**
	 * The children of this node, in order; a copy.
	 */
	List<Node> jjtGetChildren();

	/**
	 * The first child of the given type, or null.
	 */
	<T extends Node> T jjtGetChild(Class<T> theType);

	/**
	 * The children of the given type, in order.
	 */
	<T extends Node> List<T> jjtGetChildren(Class<T> theType);

	int getId();

	Object jjtAccept(SyntaxTreeBuilderVisitor theVisitor, Object theData) throws VisitorException;

	/**
	 * Lets each child accept the visitor in turn; the data given to each child is the result of the
	 * one before. Returns the result of the last child, or the data when there is no child.
	 */
	Object childrenAccept(SyntaxTreeBuilderVisitor theVisitor, Object theData) throws VisitorException;
}

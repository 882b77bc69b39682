package com.selrobex.common.rdf.query.parser.sparql;

/**
 * The base of the visitors that handle only some kinds of node: every other node is visited by
 * visiting its children, as {@link ASTVisitorBase} does.
 */
public abstract class AbstractASTVisitor extends ASTVisitorBase {
}

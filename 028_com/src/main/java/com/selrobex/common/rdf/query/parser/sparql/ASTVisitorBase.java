package com.selrobex.common.rdf.query.parser.sparql;

import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilderDefaultVisitor;

/**
 * A visitor of the SPARQL syntax tree that visits every node by visiting its children, each with the
 * result of the one before. Subclasses override the kinds of node they handle.
 */
public class ASTVisitorBase extends SyntaxTreeBuilderDefaultVisitor {
}

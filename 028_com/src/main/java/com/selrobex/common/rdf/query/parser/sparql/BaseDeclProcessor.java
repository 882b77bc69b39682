package com.selrobex.common.rdf.query.parser.sparql;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBaseDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRIFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOperationContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnparsedQuadDataBlock;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Resolves the relative IRIs of a parsed text against its base: the IRI of its BASE declaration,
 * itself resolved against the given base, or else the given base. IRI() functions get the base too,
 * and the data blocks of INSERT DATA and DELETE DATA get a BASE declaration. Without a base, relative
 * IRIs are left as they are.
 */
public final class BaseDeclProcessor {

	private BaseDeclProcessor() {
	}

	public static void process(final ASTOperationContainer theContainer, final String theBase) {
		String aBase = theBase == null || theBase.isEmpty() ? null : theBase;

		final ASTBaseDecl aBaseDecl = theContainer.getBaseDecl();
		if (aBaseDecl != null) {
			aBase = resolve(aBase, aBaseDecl.getIRI());
			aBaseDecl.setIRI(aBase);
		}

		if (aBase != null) {
			process(theContainer, aBase, aBaseDecl);
		}
	}

	private static void process(final Node theNode, final String theBase, final ASTBaseDecl theBaseDecl) {
		if (theNode instanceof ASTIRI) {
			final ASTIRI aIRI = (ASTIRI) theNode;
			aIRI.setValue(resolve(theBase, aIRI.getValue()));
		}
		else if (theNode instanceof ASTIRIFunc) {
			((ASTIRIFunc) theNode).setBaseURI(theBase);
		}
		else if (theNode instanceof ASTUnparsedQuadDataBlock) {
			final ASTUnparsedQuadDataBlock aBlock = (ASTUnparsedQuadDataBlock) theNode;
			aBlock.setDataBlock("BASE <" + theBase + ">\n" + aBlock.getDataBlock());
		}

		if (theNode == theBaseDecl) {
			return;
		}
		for (int i = 0; i < theNode.jjtGetNumChildren(); i++) {
			process(theNode.jjtGetChild(i), theBase, theBaseDecl);
		}
	}

	/**
	 * The IRI resolved against the base; the IRI itself when it is absolute, when there is no base, or
	 * when either is not a valid IRI.
	 */
	static String resolve(final String theBase, final String theIRI) {
		if (theBase == null) {
			return theIRI;
		}
		try {
			final URI aIRI = new URI(theIRI);
			if (aIRI.isAbsolute()) {
				return theIRI;
			}
			final URI aBase = new URI(theBase);
			if (theIRI.isEmpty()) {
				return aBase.getFragment() == null ? theBase : theBase.substring(0, theBase.indexOf('#'));
			}
			if (aBase.isOpaque()) {
				// a base such as "tag:drasator:api:" has no path to resolve against: append
				return theIRI.startsWith("#") && aBase.getFragment() != null
				       ? theBase.substring(0, theBase.indexOf('#')) + theIRI
				       : theBase + theIRI;
			}
			return aBase.resolve(aIRI).toString();
		}
		catch (URISyntaxException e) {
			return theIRI;
		}
	}
}

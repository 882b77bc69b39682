package com.selrobex.common.rdf.query.parser.sparql;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCustomAggregate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOperationContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPrefixDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnparsedQuadDataBlock;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.drasator.stark.query.MalformedQuery;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replaces the prefixed names of a parsed text by IRIs. The prefixes are the given ones and those
 * that the text declares, which take precedence. The data blocks of INSERT DATA and DELETE DATA get
 * the prefix declarations, for they are parsed on their own.
 */
public final class PrefixDeclProcessor {

	private PrefixDeclProcessor() {
	}

	/**
	 * @return the prefixes: the given ones and the declared ones
	 * @throws MalformedQuery if a prefixed name uses a prefix that is not known
	 */
	public static Map<String, String> process(final ASTOperationContainer theContainer, final Map<String, String> thePrefixes) {
		final Map<String, String> aPrefixes = new LinkedHashMap<>(thePrefixes);

		for (ASTPrefixDecl aDecl : theContainer.getPrefixDeclList()) {
			aPrefixes.put(aDecl.getPrefix(), aDecl.getIRI().getValue());
		}

		// as a Node: the container's own overload would call itself
		process((Node) theContainer, aPrefixes);

		return aPrefixes;
	}

	private static void process(final Node theNode, final Map<String, String> thePrefixes) {
		if (theNode instanceof ASTQName) {
			final ASTIRI aIRI = new ASTIRI(-1);
			aIRI.setValue(expand(((ASTQName) theNode).getValue(), thePrefixes));
			theNode.jjtReplaceWith(aIRI);
			return;
		}
		if (theNode instanceof ASTCustomAggregate) {
			final ASTCustomAggregate aAggregate = (ASTCustomAggregate) theNode;
			if (aAggregate.getURI() == null) {
				aAggregate.setURI(expand(aAggregate.getQName(), thePrefixes));
			}
		}
		else if (theNode instanceof ASTUnparsedQuadDataBlock) {
			final ASTUnparsedQuadDataBlock aBlock = (ASTUnparsedQuadDataBlock) theNode;
			final StringBuilder aDecls = new StringBuilder();
			thePrefixes.forEach((thePrefix, theIRI) -> aDecls.append("PREFIX ").append(thePrefix).append(": <").append(theIRI).append(">\n"));
			aBlock.setDataBlock(aDecls + aBlock.getDataBlock());
		}

		for (Node aChild : theNode.jjtGetChildren()) {
			process(aChild, thePrefixes);
		}
	}

	/**
	 * The IRI of a prefixed name; the escapes of its local name are resolved.
	 */
	static String expand(final String theQName, final Map<String, String> thePrefixes) {
		final int aColon = theQName.indexOf(':');
		final String aPrefix = theQName.substring(0, aColon);
		final String aNamespace = thePrefixes.get(aPrefix);
		if (aNamespace == null) {
			throw new MalformedQuery("QName '" + theQName + "' uses an undefined prefix");
		}
		return aNamespace + theQName.substring(aColon + 1).replaceAll("\\\\(.)", "$1");
	}
}

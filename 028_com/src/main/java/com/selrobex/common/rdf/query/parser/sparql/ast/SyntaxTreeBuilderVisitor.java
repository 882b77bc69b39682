/*
 * Declares the contract for walking a SPARQL syntax tree: one visit overload per node type, each
 * taking the node and a caller-supplied data object, returning an object, and declaring
 * VisitorException as its checked failure. Most overloads are abstract, so every implementing
 * class must supply them. The rest are default methods that cast the node to SimpleNode and call
 * the SimpleNode overload. An implementer that handles only the abstract set still compiles and
 * sees those other nodes through its generic fallback.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A visitor of the SPARQL syntax tree: one method for each kind of node. The nodes of the product's
 * extensions (stored functions, hints, scopes, path queries, mappings, custom aggregates, embedded
 * triples, UNNEST) have default methods that visit them as a {@link SimpleNode}, so that visitors of
 * standard SPARQL need not know them.
 */
public interface SyntaxTreeBuilderVisitor {

	/**
	 * This is the fallback target of every default method below, and the overload chosen whenever
	 * a node's static type is SimpleNode. An implementer that returns here without visiting
	 * children skips the whole subtree of any node type that reaches it through a default.
	 */
	Object visit(SimpleNode theNode, Object theData) throws VisitorException;

	/**
	 * Every implementing class must implement abstract overloads like this one. Adding another
	 * abstract overload breaks each implementer until it supplies one; adding a default method
	 * does not.
	 */
	Object visit(ASTAbs theNode, Object theData) throws VisitorException;

	Object visit(ASTAdd theNode, Object theData) throws VisitorException;

	Object visit(ASTAnd theNode, Object theData) throws VisitorException;

	Object visit(ASTAskQuery theNode, Object theData) throws VisitorException;

	Object visit(ASTAvg theNode, Object theData) throws VisitorException;

	Object visit(ASTBNodeFunc theNode, Object theData) throws VisitorException;

	Object visit(ASTBaseDecl theNode, Object theData) throws VisitorException;

	Object visit(ASTBasicGraphPattern theNode, Object theData) throws VisitorException;

	Object visit(ASTBind theNode, Object theData) throws VisitorException;

	Object visit(ASTBindingSet theNode, Object theData) throws VisitorException;

	Object visit(ASTBindingValue theNode, Object theData) throws VisitorException;

	Object visit(ASTBindingsClause theNode, Object theData) throws VisitorException;

	Object visit(ASTBlankNode theNode, Object theData) throws VisitorException;

	Object visit(ASTBlankNodePropertyList theNode, Object theData) throws VisitorException;

	Object visit(ASTBound theNode, Object theData) throws VisitorException;

	Object visit(ASTCeil theNode, Object theData) throws VisitorException;

	Object visit(ASTClear theNode, Object theData) throws VisitorException;

	Object visit(ASTCoalesce theNode, Object theData) throws VisitorException;

	Object visit(ASTCollection theNode, Object theData) throws VisitorException;

	Object visit(ASTCompare theNode, Object theData) throws VisitorException;

	Object visit(ASTConcat theNode, Object theData) throws VisitorException;

	Object visit(ASTConstraint theNode, Object theData) throws VisitorException;

	Object visit(ASTConstruct theNode, Object theData) throws VisitorException;

	Object visit(ASTConstructQuery theNode, Object theData) throws VisitorException;

	Object visit(ASTContains theNode, Object theData) throws VisitorException;

	Object visit(ASTCopy theNode, Object theData) throws VisitorException;

	Object visit(ASTCount theNode, Object theData) throws VisitorException;

	Object visit(ASTCreate theNode, Object theData) throws VisitorException;

	Object visit(ASTDatasetClause theNode, Object theData) throws VisitorException;

	Object visit(ASTDatatype theNode, Object theData) throws VisitorException;

	Object visit(ASTDay theNode, Object theData) throws VisitorException;

	Object visit(ASTDeleteClause theNode, Object theData) throws VisitorException;

	Object visit(ASTDeleteData theNode, Object theData) throws VisitorException;

	Object visit(ASTDeleteWhere theNode, Object theData) throws VisitorException;

	Object visit(ASTDescribe theNode, Object theData) throws VisitorException;

	Object visit(ASTDescribeQuery theNode, Object theData) throws VisitorException;

	Object visit(ASTDrop theNode, Object theData) throws VisitorException;

	Object visit(ASTEncodeForURI theNode, Object theData) throws VisitorException;

	Object visit(ASTExistsFunc theNode, Object theData) throws VisitorException;

	Object visit(ASTFalse theNode, Object theData) throws VisitorException;

	Object visit(ASTFloor theNode, Object theData) throws VisitorException;

	Object visit(ASTFunctionCall theNode, Object theData) throws VisitorException;

	Object visit(ASTGraphGraphPattern theNode, Object theData) throws VisitorException;

	Object visit(ASTGraphOrDefault theNode, Object theData) throws VisitorException;

	Object visit(ASTGraphPatternGroup theNode, Object theData) throws VisitorException;

	Object visit(ASTGraphRefAll theNode, Object theData) throws VisitorException;

	Object visit(ASTGroupClause theNode, Object theData) throws VisitorException;

	Object visit(ASTGroupConcat theNode, Object theData) throws VisitorException;

	Object visit(ASTGroupCondition theNode, Object theData) throws VisitorException;

	Object visit(ASTHavingClause theNode, Object theData) throws VisitorException;

	Object visit(ASTHours theNode, Object theData) throws VisitorException;

	Object visit(ASTIRI theNode, Object theData) throws VisitorException;

	Object visit(ASTIRIFunc theNode, Object theData) throws VisitorException;

	Object visit(ASTIf theNode, Object theData) throws VisitorException;

	Object visit(ASTIfClause theNode, Object theData) throws VisitorException;

	Object visit(ASTIfThenQuery theNode, Object theData) throws VisitorException;

	Object visit(ASTIfThenQueryContainer theNode, Object theData) throws VisitorException;

	Object visit(ASTIn theNode, Object theData) throws VisitorException;

	Object visit(ASTInfix theNode, Object theData) throws VisitorException;

	Object visit(ASTInlineData theNode, Object theData) throws VisitorException;

	Object visit(ASTInsertClause theNode, Object theData) throws VisitorException;

	Object visit(ASTInsertData theNode, Object theData) throws VisitorException;

	Object visit(ASTIsBlank theNode, Object theData) throws VisitorException;

	Object visit(ASTIsIRI theNode, Object theData) throws VisitorException;

	Object visit(ASTIsLiteral theNode, Object theData) throws VisitorException;

	Object visit(ASTIsNumeric theNode, Object theData) throws VisitorException;

	Object visit(ASTLang theNode, Object theData) throws VisitorException;

	Object visit(ASTLangMatches theNode, Object theData) throws VisitorException;

	Object visit(ASTLimit theNode, Object theData) throws VisitorException;

	Object visit(ASTLoad theNode, Object theData) throws VisitorException;

	Object visit(ASTLowerCase theNode, Object theData) throws VisitorException;

	Object visit(ASTMD5 theNode, Object theData) throws VisitorException;

	Object visit(ASTMath theNode, Object theData) throws VisitorException;

	Object visit(ASTMax theNode, Object theData) throws VisitorException;

	Object visit(ASTMin theNode, Object theData) throws VisitorException;

	Object visit(ASTMinusGraphPattern theNode, Object theData) throws VisitorException;

	Object visit(ASTMinutes theNode, Object theData) throws VisitorException;

	Object visit(ASTModify theNode, Object theData) throws VisitorException;

	Object visit(ASTMonth theNode, Object theData) throws VisitorException;

	Object visit(ASTMove theNode, Object theData) throws VisitorException;

	Object visit(ASTNot theNode, Object theData) throws VisitorException;

	Object visit(ASTNotExistsFunc theNode, Object theData) throws VisitorException;

	Object visit(ASTNotIn theNode, Object theData) throws VisitorException;

	Object visit(ASTNow theNode, Object theData) throws VisitorException;

	Object visit(ASTNumericLiteral theNode, Object theData) throws VisitorException;

	Object visit(ASTObjectList theNode, Object theData) throws VisitorException;

	Object visit(ASTOffset theNode, Object theData) throws VisitorException;

	Object visit(ASTOptionalGraphPattern theNode, Object theData) throws VisitorException;

	Object visit(ASTOr theNode, Object theData) throws VisitorException;

	Object visit(ASTOrderClause theNode, Object theData) throws VisitorException;

	Object visit(ASTOrderCondition theNode, Object theData) throws VisitorException;

	Object visit(ASTPathAlternative theNode, Object theData) throws VisitorException;

	Object visit(ASTPathElt theNode, Object theData) throws VisitorException;

	Object visit(ASTPathMod theNode, Object theData) throws VisitorException;

	Object visit(ASTPathOneInPropertySet theNode, Object theData) throws VisitorException;

	Object visit(ASTPathSequence theNode, Object theData) throws VisitorException;

	Object visit(ASTPrefixDecl theNode, Object theData) throws VisitorException;

	Object visit(ASTProjectionElem theNode, Object theData) throws VisitorException;

	Object visit(ASTPropertyList theNode, Object theData) throws VisitorException;

	Object visit(ASTPropertyListPath theNode, Object theData) throws VisitorException;

	Object visit(ASTQName theNode, Object theData) throws VisitorException;

	Object visit(ASTQuadsNotTriples theNode, Object theData) throws VisitorException;

	/**
	 * Implementers usually need a real body here, since this abstract overload has no fallback to
	 * visit(SimpleNode).
	 */
	Object visit(ASTQueryContainer theNode, Object theData) throws VisitorException;

	Object visit(ASTRDFLiteral theNode, Object theData) throws VisitorException;

	Object visit(ASTRand theNode, Object theData) throws VisitorException;

	Object visit(ASTRegexExpression theNode, Object theData) throws VisitorException;

	Object visit(ASTReplace theNode, Object theData) throws VisitorException;

	Object visit(ASTRound theNode, Object theData) throws VisitorException;

	Object visit(ASTSHA1 theNode, Object theData) throws VisitorException;

	Object visit(ASTSHA224 theNode, Object theData) throws VisitorException;

	Object visit(ASTSHA256 theNode, Object theData) throws VisitorException;

	Object visit(ASTSHA384 theNode, Object theData) throws VisitorException;

	Object visit(ASTSHA512 theNode, Object theData) throws VisitorException;

	Object visit(ASTSTRUUID theNode, Object theData) throws VisitorException;

	Object visit(ASTSameTerm theNode, Object theData) throws VisitorException;

	Object visit(ASTSample theNode, Object theData) throws VisitorException;

	Object visit(ASTSeconds theNode, Object theData) throws VisitorException;

	Object visit(ASTSelect theNode, Object theData) throws VisitorException;

	Object visit(ASTSelectQuery theNode, Object theData) throws VisitorException;

	Object visit(ASTServiceGraphPattern theNode, Object theData) throws VisitorException;

	Object visit(ASTStr theNode, Object theData) throws VisitorException;

	Object visit(ASTStrAfter theNode, Object theData) throws VisitorException;

	Object visit(ASTStrBefore theNode, Object theData) throws VisitorException;

	Object visit(ASTStrDt theNode, Object theData) throws VisitorException;

	Object visit(ASTStrEnds theNode, Object theData) throws VisitorException;

	Object visit(ASTStrLang theNode, Object theData) throws VisitorException;

	Object visit(ASTStrLen theNode, Object theData) throws VisitorException;

	Object visit(ASTStrStarts theNode, Object theData) throws VisitorException;

	Object visit(ASTString theNode, Object theData) throws VisitorException;

	Object visit(ASTSubstr theNode, Object theData) throws VisitorException;

	Object visit(ASTSum theNode, Object theData) throws VisitorException;

	Object visit(ASTThenClause theNode, Object theData) throws VisitorException;

	Object visit(ASTTimezone theNode, Object theData) throws VisitorException;

	Object visit(ASTTriplesSameSubject theNode, Object theData) throws VisitorException;

	Object visit(ASTTriplesSameSubjectPath theNode, Object theData) throws VisitorException;

	Object visit(ASTTrue theNode, Object theData) throws VisitorException;

	Object visit(ASTTz theNode, Object theData) throws VisitorException;

	Object visit(ASTUUID theNode, Object theData) throws VisitorException;

	Object visit(ASTUnionGraphPattern theNode, Object theData) throws VisitorException;

	Object visit(ASTUnparsedQuadDataBlock theNode, Object theData) throws VisitorException;

	Object visit(ASTUpdateContainer theNode, Object theData) throws VisitorException;

	Object visit(ASTUpdateSequence theNode, Object theData) throws VisitorException;

	Object visit(ASTUpperCase theNode, Object theData) throws VisitorException;

	Object visit(ASTVar theNode, Object theData) throws VisitorException;

	Object visit(ASTWhereClause theNode, Object theData) throws VisitorException;

	Object visit(ASTYear theNode, Object theData) throws VisitorException;

	default Object visit(ASTCustomAggregate theNode, Object theData) throws VisitorException {
		// The cast is what selects the SimpleNode overload. Without it, the call would resolve to
		// this same method and recurse until a StackOverflowError. The cast succeeds only if the
		// node is a SimpleNode at run time; otherwise it throws ClassCastException.
		return visit((SimpleNode) theNode, theData);
	}

	default Object visit(ASTEmbeddedTriplePattern theNode, Object theData) throws VisitorException {
		// Like every default here, this returns whatever the implementer's SimpleNode overload
		// returns, so that overload decides how data passes through these nodes.
		return visit((SimpleNode) theNode, theData);
	}

	default Object visit(ASTFunctionDefinition theNode, Object theData) throws VisitorException {
		// An implementer that needs to treat this node type on its own must override this default.
		// Otherwise it can tell the node apart only inside visit(SimpleNode), by checking its
		// runtime type.
		return visit((SimpleNode) theNode, theData);
	}

	default Object visit(ASTFunctionDefinitions theNode, Object theData) throws VisitorException {
		// Each default is resolved on its own, so overriding one of them leaves the others still
		// routed through the fallback.
		return visit((SimpleNode) theNode, theData);
	}

	default Object visit(ASTHint theNode, Object theData) throws VisitorException {
		// A visitor that does not care about this node type needs no code here, provided its
		// SimpleNode overload handles node types it does not recognise.
		return visit((SimpleNode) theNode, theData);
	}

	default Object visit(ASTMapping theNode, Object theData) throws VisitorException {
		// The cast changes only which overload is called; the same node object and the same data
		// are passed on.
		return visit((SimpleNode) theNode, theData);
	}

	default Object visit(ASTMappings theNode, Object theData) throws VisitorException {
		return visit((SimpleNode) theNode, theData);
	}

	default Object visit(ASTMaxLength theNode, Object theData) throws VisitorException {
		// This follows the same forwarding route as the other defaults; nothing specific to the
		// node happens in the interface.
		return visit((SimpleNode) theNode, theData);
	}

	default Object visit(ASTPathNegatedPropertySet theNode, Object theData) throws VisitorException {
		// Implementers that handle property paths must supply the abstract overloads for the other
		// path node types. This one and the PathQuery, PathSpec and PathTerminal defaults below
		// reach them only through the fallback unless they are overridden.
		return visit((SimpleNode) theNode, theData);
	}

	default Object visit(ASTPathQuery theNode, Object theData) throws VisitorException {
		return visit((SimpleNode) theNode, theData);
	}

	default Object visit(ASTPathSpec theNode, Object theData) throws VisitorException {
		return visit((SimpleNode) theNode, theData);
	}

	default Object visit(ASTPathTerminal theNode, Object theData) throws VisitorException {
		return visit((SimpleNode) theNode, theData);
	}

	default Object visit(ASTScope theNode, Object theData) throws VisitorException {
		// An override here sees the node by its own type, which the fallback cannot provide
		// without a runtime type check.
		return visit((SimpleNode) theNode, theData);
	}

	default Object visit(ASTUnnest theNode, Object theData) throws VisitorException {
		// This forwards like the others; whether children below it are walked depends entirely on
		// the implementer's SimpleNode overload.
		return visit((SimpleNode) theNode, theData);
	}

	default Object visit(ASTUnprefixedFunctionName theNode, Object theData) throws VisitorException {
		// This is a default like the rest; overriding it does not affect how any other node type
		// is dispatched.
		return visit((SimpleNode) theNode, theData);
	}

	default Object visit(ASTVarOrBlankNodeOrIriOrLit theNode, Object theData) throws VisitorException {
		// The fallback receives this node typed only as SimpleNode, so any handling of its
		// specific content needs an override here.
		return visit((SimpleNode) theNode, theData);
	}

	default Object visit(ASTVia theNode, Object theData) throws VisitorException {
		// SyntaxTreeBuilderDefaultVisitor overrides this and every other default, so instances of
		// that class and its subclasses do not run these default bodies.
		return visit((SimpleNode) theNode, theData);
	}
}

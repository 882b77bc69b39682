package com.selrobex.common.rdf.query.parser.sparql;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAbs;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAdd;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAnd;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAskQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAvg;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBNodeFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBaseDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBasicGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBind;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingSet;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingValue;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingsClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNodePropertyList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBound;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCeil;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTClear;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCoalesce;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCollection;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCompare;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConcat;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstraint;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstruct;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstructQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTContains;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCopy;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCount;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCreate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCustomAggregate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDatasetClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDatatype;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDay;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteWhere;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDescribe;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDescribeQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDrop;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTEmbeddedTriplePattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTEncodeForURI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTExistsFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFalse;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFloor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionCall;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinitions;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphOrDefault;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphPatternGroup;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphRefAll;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupConcat;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupCondition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHavingClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHint;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHours;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRIFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIf;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfThenQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfThenQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIn;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInfix;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInlineData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsBlank;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsNumeric;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLang;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLangMatches;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLimit;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLoad;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLowerCase;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMD5;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMapping;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMappings;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMax;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMaxLength;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMin;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMinusGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMinutes;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTModify;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMonth;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMove;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNot;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNotExistsFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNotIn;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNow;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNumericLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTObjectList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOffset;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOptionalGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOr;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOrderClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOrderCondition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathAlternative;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathElt;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathMod;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathNegatedPropertySet;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathOneInPropertySet;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathSpec;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathTerminal;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPrefixDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTProjectionElem;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPropertyList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPropertyListPath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQuadsNotTriples;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRDFLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRand;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRegexExpression;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTReplace;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRound;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA1;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA224;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA256;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA384;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA512;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSTRUUID;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSameTerm;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSample;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTScope;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSeconds;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSelect;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSelectQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTServiceGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStr;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrAfter;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrBefore;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrDt;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrEnds;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrLang;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrLen;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrStarts;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTString;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSubstr;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSum;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTThenClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTimezone;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTriplesSameSubject;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTriplesSameSubjectPath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTrue;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTz;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUUID;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnionGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnnest;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnparsedQuadDataBlock;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnprefixedFunctionName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpperCase;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVarOrBlankNodeOrIriOrLit;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVia;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTWhereClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTYear;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.SimpleNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilderVisitor;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;

/**
 * A visitor of the SPARQL syntax tree that visits every node by visiting its children, each with the
 * result of the one before. Subclasses override the kinds of node they handle.
 */
public class ASTVisitorBase implements SyntaxTreeBuilderVisitor {

	/**
	 * Visits the children of the node in turn, each with the result of the one before; returns the
	 * result of the last child, or the data when the node has no child.
	 */
	protected Object defaultVisit(final Node theNode, final Object theData) throws VisitorException {
		return theNode.childrenAccept(this, theData);
	}

	@Override
	public Object visit(final SimpleNode theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTAbs theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTAdd theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTAnd theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTAskQuery theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTAvg theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTBNodeFunc theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTBaseDecl theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTBasicGraphPattern theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTBind theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTBindingSet theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTBindingValue theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTBindingsClause theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTBlankNode theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTBlankNodePropertyList theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTBound theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTCeil theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTClear theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTCoalesce theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTCollection theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTCompare theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTConcat theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTConstraint theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTConstruct theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTConstructQuery theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTContains theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTCopy theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTCount theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTCreate theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTCustomAggregate theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTDatasetClause theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTDatatype theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTDay theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTDeleteClause theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTDeleteData theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTDeleteWhere theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTDescribe theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTDescribeQuery theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTDrop theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTEmbeddedTriplePattern theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTEncodeForURI theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTExistsFunc theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTFalse theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTFloor theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTFunctionCall theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTFunctionDefinition theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTFunctionDefinitions theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTGraphGraphPattern theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTGraphOrDefault theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTGraphPatternGroup theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTGraphRefAll theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTGroupClause theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTGroupConcat theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTGroupCondition theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTHavingClause theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTHint theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTHours theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTIRI theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTIRIFunc theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTIf theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTIfClause theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTIfThenQuery theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTIfThenQueryContainer theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTIn theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTInfix theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTInlineData theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTInsertClause theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTInsertData theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTIsBlank theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTIsIRI theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTIsLiteral theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTIsNumeric theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTLang theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTLangMatches theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTLimit theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTLoad theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTLowerCase theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTMD5 theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTMapping theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTMappings theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTMath theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTMax theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTMaxLength theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTMin theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTMinusGraphPattern theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTMinutes theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTModify theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTMonth theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTMove theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTNot theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTNotExistsFunc theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTNotIn theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTNow theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTNumericLiteral theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTObjectList theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTOffset theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTOptionalGraphPattern theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTOr theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTOrderClause theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTOrderCondition theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTPathAlternative theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTPathElt theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTPathMod theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTPathNegatedPropertySet theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTPathOneInPropertySet theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTPathQuery theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTPathSequence theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTPathSpec theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTPathTerminal theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTPrefixDecl theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTProjectionElem theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTPropertyList theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTPropertyListPath theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTQName theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTQuadsNotTriples theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTQueryContainer theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTRDFLiteral theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTRand theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTRegexExpression theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTReplace theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTRound theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTSHA1 theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTSHA224 theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTSHA256 theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTSHA384 theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTSHA512 theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTSTRUUID theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTSameTerm theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTSample theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTScope theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTSeconds theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTSelect theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTSelectQuery theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTServiceGraphPattern theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTStr theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTStrAfter theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTStrBefore theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTStrDt theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTStrEnds theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTStrLang theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTStrLen theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTStrStarts theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTString theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTSubstr theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTSum theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTThenClause theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTTimezone theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTTriplesSameSubject theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTTriplesSameSubjectPath theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTTrue theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTTz theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTUUID theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTUnionGraphPattern theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTUnnest theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTUnparsedQuadDataBlock theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTUnprefixedFunctionName theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTUpdateContainer theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTUpdateSequence theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTUpperCase theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTVar theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTVarOrBlankNodeOrIriOrLit theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTVia theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTWhereClause theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}

	@Override
	public Object visit(final ASTYear theNode, final Object theData) throws VisitorException {
		return defaultVisit(theNode, theData);
	}
}

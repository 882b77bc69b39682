/*
 * Turns a parsed SPARQL query or update syntax tree back into SPARQL text by visiting it node by
 * node. render clears the shared StringWriter, starts the visitor at the given root and returns
 * what was written. Each visit method prints its own keywords and punctuation and hands its
 * children to the visitChildren helpers, which add separators, optional parentheses and a trailing
 * newline. Braced groups go through the BlockWriter's beginBlock and endBlock with the BLOCK spec,
 * so nesting in the output follows nesting in the tree. Both writers are per-instance state, and
 * render is synchronized so calls on one renderer do not interleave their text.
 */
package com.selrobex.common.rdf.query.parser.sparql;

import com.selrobex.common.io.block.BlockSpec;
import com.selrobex.common.io.block.BlockWriter;
import com.selrobex.common.io.block.Bracket;
import com.selrobex.common.io.block.TextBlockWriter;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAbs;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAdd;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAggregate;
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
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTEncodeForURI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTExistsFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFalse;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFloor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionCall;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinition;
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
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMax;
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
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathSequence;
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
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnparsedQuadDataBlock;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnprefixedFunctionName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpperCase;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTWhereClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTYear;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.SimpleNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilderVisitor;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;

import java.io.StringWriter;
import java.util.Iterator;

/**
 * Renders out the SPARQL AST as SPARQL query-string
 */
public class ASTSPARQLRenderer implements SyntaxTreeBuilderVisitor {
	/**
	 * Buffer that receives all rendered text; render empties it before each run and returns its
	 * contents afterwards.
	 */
	private final StringWriter mStringWriter = new StringWriter();

	/**
	 * Every visit method writes through this block writer, which feeds mStringWriter. Each method
	 * here that opens a block also closes it before returning, so the blocks it tracks follow the
	 * tree's nesting.
	 */
	private final BlockWriter mWriter = new TextBlockWriter(mStringWriter);
	
	/**
	 * Spec for braced groups. It is built from a copy of INDENTED, sets a newline after the
	 * opening and after the closing marker, and uses curly brackets as the markers, so a group
	 * comes out as an opening brace ending its line, the body, and a closing brace ending its
	 * line.
	 */
	private static final BlockSpec BLOCK = BlockSpec.INDENTED.copy().newLineAfterBegin(true).newLineAfterEnd(true).marker(Bracket.CURLY);

	/**
	 * Clears the buffer first so text from an earlier call is not prefixed to this one. It then
	 * visits theNode with a null input, so visitChildren prints no leading prefix at the root. A
	 * VisitorException from any visit method is rethrown unchecked as IllegalArgumentException.
	 * The method is synchronized because the buffer and writer are shared fields.
	 */
	public synchronized String render(final Node theNode) {
		try {
			mStringWriter.getBuffer().setLength(0);
			theNode.jjtAccept(this, null);
			return mStringWriter.toString();
		}
		catch (VisitorException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Renders a call as name(args). It prints the name and "(", adds "DISTINCT " when the node is
	 * a distinct ASTAggregate, joins all children with ", " and closes the parenthesis. For
	 * example, an ASTStrLen with child ?s gives strlen(?s), a distinct avg over ?x gives
	 * avg(DISTINCT ?x), and a node with no children gives name(). Returns the last child's result.
	 */
	public Object visitFunctionArgs(final SimpleNode theNode, final String function) throws VisitorException {
		mWriter.print(function);
		mWriter.print("(");
		if (theNode instanceof ASTAggregate) {
			ASTAggregate agg = (ASTAggregate) theNode;

			if (agg.isDistinct()) {
				mWriter.print("DISTINCT ");
			}
		}
		// A null input here means visitChildren adds no prefix between the "(" and the first
		// argument.
		Object out = visitChildren(theNode,null, ", ", false);
		mWriter.print(")");
		return out;
	}

	/**
	 * Visits one optional node under a label. A null node prints nothing, not even its label,
	 * which lets ASTModify pass parts that may be absent. The label goes out through write rather
	 * than print.
	 */
	public Object visitNode(final SimpleNode theNode, final String label) throws VisitorException {
		if (theNode == null) {
			return null;
		}
		if (label != null) {
			mWriter.write(label);
		}
		return theNode.jjtAccept(this, null);
	}

	/**
	 * Labelled braced block whose body is the node's children. The node itself is not revisited,
	 * so a node's own visit method can call this without recursing back into itself.
	 */
	public Object visitChildrenBlock(SimpleNode theNode, String theLabel) throws VisitorException {
		return visitBlock(theNode, theLabel, false);
	}

	/**
	 * Like visitChildrenBlock, but the body is the node's own visit method, for callers that are
	 * outside that node.
	 */
	public Object visitNodeBlock(SimpleNode theNode, String theLabel) throws VisitorException {
		return visitBlock(theNode, theLabel, true);
	}

	/**
	 * Shared body of the two block helpers. For a non-null node it prints the label, which may be
	 * empty as for ASTGraphPatternGroup, opens a BLOCK, renders either the node or its children,
	 * and closes the block. A null node prints nothing and returns null.
	 */
	public Object visitBlock(SimpleNode theNode, String theLabel, boolean theIsNode) throws VisitorException {
		if (theNode != null) {
			if (theLabel != null) {
				mWriter.print(theLabel);
			}
			mWriter.beginBlock(BLOCK);
			// theIsNode picks between accepting the node itself and walking only its children,
			// both inside the same braces.
			Object out = theIsNode ? theNode.jjtAccept(this, null) : visitChildren(theNode, null, false);
			mWriter.endBlock();
			return out;
		}
		return null;
	}

	/**
	 * Walks all children from index 0 with an empty separator.
	 */
	public Object visitChildren(final SimpleNode theNode, final Object theInput, boolean theNewLine) throws VisitorException {
		return visitChildren(theNode, theInput, 0, "", theNewLine);
	}

	/**
	 * Walks all children from index 0, joined by theSep.
	 */
	public Object visitChildren(final SimpleNode theNode, final Object theInput, final String theSep, boolean theNewLine)
			throws VisitorException {
		return visitChildren(theNode, theInput, 0, theSep, theNewLine);
	}

	/**
	 * Starts at theStartIndex, which ASTFunctionCall uses to skip the function name at index 0;
	 * with this form no child is parenthesized.
	 */
	public Object visitChildren(final SimpleNode theNode, Object theInput, int theStartIndex, final String theSep, boolean theNewLine)
			throws VisitorException {
		return visitChildren(theNode, theInput, theStartIndex, theSep, theNewLine, Predicates.alwaysFalse());
	}

	/**
	 * Core child walker. A non-null theInput is printed first as a prefix, which ASTGroupConcat
	 * and ASTServiceGraphPattern use to write their keyword. theSep goes between the rendered
	 * children, and each child matching theNeedsParens is wrapped in "(" and ")". The result is
	 * the last child's return value, or theInput itself when there are no children from
	 * theStartIndex on. For children a and b with separator ", " the output is "a, b".
	 */
	public Object visitChildren(final SimpleNode theNode, Object theInput, int theStartIndex, final String theSep, boolean theNewLine, Predicate<? super Node> theNeedsParens)
			throws VisitorException {
		if (theNode == null) {
			return null;
		}

		if (theInput != null) {
			mWriter.print(theInput);
		}

		int aNumChildren = theNode.jjtGetNumChildren();
		for (int i = theStartIndex; i < aNumChildren; i++) {
			// Comparing with theStartIndex rather than 0 keeps a separator from appearing before
			// the first child rendered when the walk starts later, as for function arguments.
			if (i > theStartIndex) {
				mWriter.print(theSep);
			}

			Node aChild = theNode.jjtGetChild(i);
			// The predicate is tested per child, so one walk can wrap some operands and leave
			// others bare, as ASTAnd does with ASTOr operands.
			boolean aNeedsParens = theNeedsParens.apply(aChild);

			if (aNeedsParens) {
				mWriter.print("(");
			}

			theInput = aChild.jjtAccept(this, null);

			if (aNeedsParens) {
				mWriter.print(")");
			}
		}

		// The optional newline comes after all children, so statements such as CLEAR, DROP or
		// ORDER BY end their own line.
		if (theNewLine) {
			mWriter.println();
		}
		return theInput;
	}

	/**
	 * This and the other built-ins that call visitFunctionArgs differ only in the name they pass.
	 */
	@Override
	public Object visit(final ASTAbs theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "abs");
	}

	/**
	 * Update operations are joined by ";" plus a line break, and the whole sequence ends with a
	 * newline.
	 */
	@Override
	public Object visit(final ASTUpdateSequence theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, theInput, ";\n", true);
	}

	/**
	 * A binding value with no child is an undefined cell in a VALUES row and prints as UNDEF; when
	 * there is a child, the child prints instead.
	 */
	@Override
	public Object visit(final ASTBindingValue theNode, final Object theInput) throws VisitorException {
		if (theNode.jjtGetNumChildren() == 0) {
			mWriter.print("UNDEF");
		}
		return visitChildren(theNode, theInput, false);
	}

	@Override
	public Object visit(final ASTInlineData theNode, final Object theInput) throws VisitorException {
		return visitValues(theNode, theInput);
	}

	/**
	 * The update container adds no text of its own; its operations come from the children in tree
	 * order.
	 */
	@Override
	public Object visit(final ASTUpdateContainer theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, theInput, false);
	}

	/**
	 * ADD, COPY and MOVE share one shape: the keyword, an optional SILENT, then the two graph
	 * references joined by " TO " and a line break, as in ADD SILENT <a> TO <b>.
	 */
	@Override
	public Object visit(final ASTAdd theNode, final Object theInput) throws VisitorException {
		mWriter.print("ADD ");
		if (theNode.isSilent()) {
			mWriter.print("SILENT ");
		}
		return visitChildren(theNode, theInput, " TO ", true);
	}

	/**
	 * One row of a VALUES block: the values are space-separated inside parentheses, as in (<a>
	 * UNDEF), and the row ends its line.
	 */
	@Override
	public Object visit(final ASTBindingSet theNode, final Object theInput) throws VisitorException {
		mWriter.print("(");
		Object out = visitChildren(theNode, theInput, " ", false);
		mWriter.println(")");
		return out;
	}

	/**
	 * CLEAR and DROP print the keyword and an optional SILENT, then their single graph reference
	 * child, and end the line.
	 */
	@Override
	public Object visit(final ASTClear theNode, final Object theInput) throws VisitorException {
		mWriter.print("CLEAR ");
		if (theNode.isSilent()) {
			mWriter.print("SILENT ");
		}
		return visitChildren(theNode, theInput, true);
	}

	@Override
	public Object visit(final ASTCopy theNode, final Object theInput) throws VisitorException {
		mWriter.print("COPY ");
		if (theNode.isSilent()) {
			mWriter.print("SILENT ");
		}
		return visitChildren(theNode, theInput, " TO ", true);
	}

	/**
	 * CREATE always writes GRAPH before the child, as in CREATE SILENT GRAPH <g>.
	 */
	@Override
	public Object visit(final ASTCreate theNode, final Object theInput) throws VisitorException {
		mWriter.print("CREATE ");
		if (theNode.isSilent()) {
			mWriter.print("SILENT ");
		}
		mWriter.print("GRAPH ");
		return visitChildren(theNode, theInput, true);
	}

	/**
	 * Delete and insert templates are braced blocks of their children after the keyword; the DATA
	 * and WHERE forms below differ only in the label.
	 */
	@Override
	public Object visit(final ASTDeleteClause theNode, final Object theInput) throws VisitorException {
		return visitChildrenBlock(theNode, "DELETE ");
	}

	@Override
	public Object visit(final ASTDeleteData theNode, final Object theInput) throws VisitorException {
		return visitChildrenBlock(theNode, "DELETE DATA ");
	}

	@Override
	public Object visit(final ASTDeleteWhere theNode, final Object theInput) throws VisitorException {
		return visitChildrenBlock(theNode, "DELETE WHERE ");
	}

	@Override
	public Object visit(final ASTDrop theNode, final Object theInput) throws VisitorException {
		mWriter.print("DROP ");
		if (theNode.isSilent()) {
			mWriter.print("SILENT ");
		}
		return visitChildren(theNode, theInput, true);
	}

	/**
	 * With no child this node means the default graph and prints DEFAULT; otherwise the child's
	 * graph reference prints.
	 */
	@Override
	public Object visit(final ASTGraphOrDefault theNode, final Object theInput) throws VisitorException {
		if (theNode.jjtGetNumChildren() == 0) {
			mWriter.print("DEFAULT ");
		}
		return visitChildren(theNode, theInput, false);
	}

	@Override
	public Object visit(final ASTUnparsedQuadDataBlock theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, theInput, true);
	}

	/**
	 * The keyword is chosen in a fixed order: the default flag first, then the named flag. If
	 * neither flag is set, a node with no child prints ALL, and one with a child prints GRAPH
	 * followed by that child, as in GRAPH <g>.
	 */
	@Override
	public Object visit(final ASTGraphRefAll theNode, final Object theInput) throws VisitorException {
		mWriter.print(theNode.isDefault() ? "DEFAULT " : theNode.isNamed() ? "NAMED " : theNode.jjtGetNumChildren() == 0 ? "ALL " : "GRAPH ");
		return visitChildren(theNode, theInput, false);
	}

	@Override
	public Object visit(final ASTInfix theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, theInput, false);
	}

	@Override
	public Object visit(final ASTInsertClause theNode, final Object theInput) throws VisitorException {
		return visitChildrenBlock(theNode, "INSERT ");
	}

	@Override
	public Object visit(final ASTInsertData theNode, final Object theInput) throws VisitorException {
		return visitChildrenBlock(theNode, "INSERT DATA ");
	}

	/**
	 * LOAD joins the source and the destination with " INTO GRAPH ", as in LOAD <src> INTO GRAPH
	 * <g>. With only one child, only the source prints.
	 */
	@Override
	public Object visit(final ASTLoad theNode, final Object theInput) throws VisitorException {
		mWriter.print("LOAD ");
		if (theNode.isSilent()) {
			mWriter.print("SILENT ");
		}
		return visitChildren(theNode, theInput, " INTO GRAPH ", true);
	}

	/**
	 * Writes the update in the fixed order WITH, delete template, insert template, WHERE. The WITH
	 * graph is tried first as an ASTIRI child and then as an ASTQName child, and visitNode prints
	 * nothing for any part that is null. The line break after the WITH part is written even when
	 * no WITH part prints.
	 */
	@Override
	public Object visit(final ASTModify theNode, final Object theInput) throws VisitorException {
		visitNode(theNode.jjtGetChild(ASTIRI.class), "WITH ");
		visitNode(theNode.jjtGetChild(ASTQName.class), "WITH ");
		mWriter.println();
		visitNode(theNode.getDeleteClause(), null);
		visitNode(theNode.getInsertClause(), null);
		return visitNode(theNode.getWhereClause(), "WHERE ");
	}

	@Override
	public Object visit(final ASTMove theNode, final Object theInput) throws VisitorException {
		mWriter.print("MOVE ");
		if (theNode.isSilent()) {
			mWriter.print("SILENT ");
		}
		return visitChildren(theNode, theInput, " TO ", true);
	}

	/**
	 * Date and time accessors use the plain name(args) form; a node with no children renders as
	 * now().
	 */
	@Override
	public Object visit(final ASTNow theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "now");
	}

	@Override
	public Object visit(final ASTYear theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "year");
	}

	@Override
	public Object visit(final ASTMonth theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "month");
	}

	@Override
	public Object visit(final ASTDay theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "day");
	}

	@Override
	public Object visit(final ASTHours theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "hours");
	}

	@Override
	public Object visit(final ASTTz theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "tz");
	}

	@Override
	public Object visit(final ASTMinutes theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "minutes");
	}

	@Override
	public Object visit(final ASTSeconds theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "seconds");
	}

	@Override
	public Object visit(final ASTTimezone theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "timezone");
	}

	/**
	 * Joins operands with " && ". An ASTOr operand is parenthesized, so a && (b || c) keeps its
	 * grouping when the text is parsed again. Other operand types are not wrapped here.
	 */
	@Override
	public Object visit(final ASTAnd theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, theInput, 0, " && ", false, Predicates.instanceOf(ASTOr.class));
	}

	/**
	 * ASK is followed directly by the query's children, rendered in tree order.
	 */
	@Override
	public Object visit(final ASTAskQuery theNode, final Object theInput) throws VisitorException {
		mWriter.print("ASK ");
		return visitChildren(theNode, theInput, false);
	}

	@Override
	public Object visit(final ASTAvg theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "avg");
	}

	/**
	 * The hash functions are written with upper-case names, as in SHA256(?s).
	 */
	@Override
	public Object visit(final ASTMD5 theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "MD5");
	}

	@Override
	public Object visit(final ASTSHA1 theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "SHA1");
	}

	@Override
	public Object visit(final ASTSHA224 theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "SHA224");
	}

	@Override
	public Object visit(final ASTSHA256 theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "SHA256");
	}

	@Override
	public Object visit(final ASTSHA384 theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "SHA384");
	}

	@Override
	public Object visit(final ASTSHA512 theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "SHA512");
	}

	/**
	 * Prints BASE <iri> on its own line. The children get a null input rather than theInput, so no
	 * prefix is printed before them.
	 */
	@Override
	public Object visit(final ASTBaseDecl theNode, final Object theInput) throws VisitorException {
		mWriter.print("BASE <");
		mWriter.print(theNode.getIRI());
		mWriter.println(">");
		return visitChildren(theNode, null, false);
	}

	@Override
	public Object visit(final ASTBasicGraphPattern theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, theInput, false);
	}

	/**
	 * Renders BIND(expr AS ?v) followed by a line break; the expression and the variable are the
	 * two children joined by " AS ".
	 */
	@Override
	public Object visit(final ASTBind theNode, final Object theInput) throws VisitorException {
		mWriter.print("BIND(");
		Object out = visitChildren(theNode, theInput, " AS ", false);
		mWriter.println(")");
		return out;
	}

	@Override
	public Object visit(final ASTBindingsClause theNode, final Object theInput) throws VisitorException {
		return visitValues(theNode, theInput);
	}

	/**
	 * Shared by inline VALUES data and the bindings clause. It first writes the header from the
	 * ASTVar children, space-separated in parentheses, then the ASTBindingSet rows inside a BLOCK;
	 * children of other types are not printed. For variables ?x and ?y this gives VALUES (?x ?y)
	 * followed by a braced list of rows, one per line. Returns the last row's result, or theInput
	 * when there are no rows.
	 */
	public Object visitValues(final SimpleNode theNode, Object theInput) throws VisitorException {
		mWriter.print("VALUES (");
		boolean aFirst = true;

		for (Iterator<ASTVar> iter = theNode.jjtGetChildren(ASTVar.class).iterator(); iter.hasNext();) {
			Node varNode = iter.next();

			if (aFirst) {
				aFirst = false;
			}
			else {
				mWriter.print(" ");
			}

			varNode.jjtAccept(this, theInput);
		}

		mWriter.print(") ");
		mWriter.beginBlock(BLOCK);

		for (Iterator<ASTBindingSet> iter = theNode.jjtGetChildren(ASTBindingSet.class).iterator(); iter.hasNext();) {
			Node aChild = iter.next();

			if (aFirst) {
				aFirst = false;
			}
			else {
				mWriter.print(" ");
			}
			// Each row is accepted with the previous row's result as its input.
			theInput = aChild.jjtAccept(this, theInput);
		}
		mWriter.endBlock();
		return theInput;
	}

	/**
	 * An anonymous blank node with a null ID prints as [], and a labelled one prints as _:
	 * followed by its ID.
	 */
	@Override
	public Object visit(final ASTBlankNode theNode, final Object theInput) throws VisitorException {
		if (theNode.getID() == null) {
			mWriter.write("[]");
		}
		else {
			mWriter.write("_:");
			mWriter.write(theNode.getID());
		}
		return visitChildren(theNode, theInput, false);
	}

	/**
	 * Blank node with properties: the children are placed between square brackets with no
	 * separator.
	 */
	@Override
	public Object visit(final ASTBlankNodePropertyList theNode, final Object theInput) throws VisitorException {
		mWriter.print("[");
		Object out = visitChildren(theNode, theInput, false);
		mWriter.print("]");
		return out;
	}

	@Override
	public Object visit(final ASTBNodeFunc theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "bnode");
	}

	@Override
	public Object visit(final ASTBound theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "bound");
	}

	@Override
	public Object visit(final ASTCeil theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "ceil");
	}

	@Override
	public Object visit(final ASTCoalesce theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "coalesce");
	}

	@Override
	public Object visit(final ASTConcat theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "concat");
	}

	@Override
	public Object visit(final ASTContains theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "contains");
	}

	/**
	 * RDF collection: the members are space-separated inside parentheses, as in (1 2 3).
	 */
	@Override
	public Object visit(final ASTCollection theNode, final Object theInput) throws VisitorException {
		mWriter.print("(");
		Object output = visitChildren(theNode, theInput, " ", false);
		mWriter.print(")");
		return output;
	}

	/**
	 * The operands are joined by the operator's symbol. No spaces are added here, so any spacing
	 * around the operator must come from the symbol itself.
	 */
	@Override
	public Object visit(final ASTCompare theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, theInput, theNode.getOperator().getSymbol(), false);
	}

	/**
	 * Chooses HAVING when the parent is an ASTHavingClause and FILTER otherwise. An EXISTS or NOT
	 * EXISTS first child supplies its own keyword and braces, so only other expressions get
	 * parentheses and a trailing line break: FILTER (expr) versus FILTER NOT EXISTS { ... }. Child
	 * 0 is read directly, so the constraint must have at least one child.
	 */
	@Override
	public Object visit(final ASTConstraint theNode, final Object theInput) throws VisitorException {
		boolean aHaving = theNode.jjtGetParent() instanceof ASTHavingClause;
		mWriter.print(aHaving ? "HAVING " : "FILTER ");

		// The check looks only at the first child, so a constraint whose EXISTS form is not at
		// index 0 is treated as a regular expression and parenthesized.
		boolean aNotExists = theNode.jjtGetChild(0) instanceof ASTNotExistsFunc;
		boolean aExists = theNode.jjtGetChild(0) instanceof ASTExistsFunc;
		boolean aRegular = !aExists && !aNotExists;

		if (aRegular) {
			mWriter.print("(");
		}

		Object out = visitChildren(theNode, theInput, " ", false);

		if (aRegular) {
			mWriter.println(")");
		}

		return out;
	}

	/**
	 * The CONSTRUCT template is printed as a braced block of the node's children.
	 */
	@Override
	public Object visit(final ASTConstruct theNode, final Object theInput) throws VisitorException {
		return visitChildrenBlock(theNode, "CONSTRUCT ");
	}

	/**
	 * The query node adds no text; its prologue, clauses and modifiers come from the children in
	 * tree order.
	 */
	@Override
	public Object visit(final ASTConstructQuery theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, theInput, false);
	}

	/**
	 * Written by hand rather than through visitFunctionArgs so that the wildcard can be printed,
	 * as in count(*) or count(distinct ?x). On this path "distinct" is lower case and the children
	 * get no separator.
	 */
	@Override
	public Object visit(final ASTCount theNode, final Object theInput) throws VisitorException {
		mWriter.print("count(");
		if (theNode.isDistinct()) {
			mWriter.print("distinct ");
		}
		if (theNode.isWildcard()) {
			mWriter.print("*");
		}
		Object out = visitChildren(theNode, theInput, false);
		mWriter.print(")");
		return out;
	}

	/**
	 * Each dataset clause takes its own line: FROM <g> or FROM NAMED <g>.
	 */
	@Override
	public Object visit(final ASTDatasetClause theNode, final Object theInput) throws VisitorException {
		mWriter.print("FROM ");
		if (theNode.isNamed()) {
			mWriter.print("NAMED ");
		}
		return visitChildren(theNode, theInput, " ", true);
	}

	@Override
	public Object visit(final ASTDatatype theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "datatype");
	}

	/**
	 * DESCRIBE is followed by the space-separated resources and a newline.
	 */
	@Override
	public Object visit(final ASTDescribe theNode, final Object theInput) throws VisitorException {
		mWriter.print("DESCRIBE ");
		return visitChildren(theNode, theInput, " ", true);
	}

	@Override
	public Object visit(final ASTDescribeQuery theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, theInput, false);
	}

	/**
	 * EXISTS is followed by a braced group of its children; NOT EXISTS below differs only in the
	 * keyword.
	 */
	@Override
	public Object visit(final ASTExistsFunc theNode, final Object theInput) throws VisitorException {
		mWriter.print("EXISTS ");
		mWriter.beginBlock(BLOCK);
		Object out = visitChildren(theNode, theInput, false);
		mWriter.endBlock();
		return out;
	}

	@Override
	public Object visit(final ASTEncodeForURI theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "encode_for_uri");
	}

	/**
	 * Boolean literal printed as bare false; the true literal below works the same way.
	 */
	@Override
	public Object visit(final ASTFalse theNode, final Object theInput) throws VisitorException {
		mWriter.print("false");
		return visitChildren(theNode, theInput, false);
	}

	@Override
	public Object visit(final ASTFloor theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "floor");
	}

	/**
	 * Child 0 is the function's name and is printed before the parentheses. The arguments start at
	 * index 1 and are joined by "," with no space, so the output looks like <f>(?a,?b).
	 */
	@Override
	public Object visit(final ASTFunctionCall theNode, final Object theInput) throws VisitorException {
			// Get the name of the function first.
			theNode.jjtGetChild(0).jjtAccept(this, theInput);
			mWriter.print("(");
			final Object out = visitChildren(theNode, theInput, 1, ",", false);
			mWriter.print(")");
			return out;
	}

	/**
	 * Child 0 is the graph name and child 1 the pattern, which goes inside a BLOCK: GRAPH ?g { ...
	 * }. Both children must be present.
	 */
	@Override
	public Object visit(final ASTGraphGraphPattern theNode, final Object theInput) throws VisitorException {
			mWriter.print("GRAPH ");
			theNode.jjtGetChild(0).jjtAccept(this, theInput);
			mWriter.print(" ");
			mWriter.beginBlock(BLOCK);
			final Object out = theNode.jjtGetChild(1).jjtAccept(this, theInput);
			mWriter.endBlock();
			return out;
	}

	/**
	 * With an empty label, a group pattern renders as a bare brace block around its children.
	 */
	@Override
	public Object visit(final ASTGraphPatternGroup theNode, final Object theInput) throws VisitorException {
		return visitChildrenBlock(theNode, "");
	}

	/**
	 * GROUP BY is followed by the space-separated conditions and a newline; ORDER BY below has the
	 * same layout.
	 */
	@Override
	public Object visit(final ASTGroupClause theNode, final Object theInput) throws VisitorException {
		mWriter.print("GROUP BY ");
		return visitChildren(theNode, theInput, " ", true);
	}

	/**
	 * Passes "group_concat(" as the prefix input to visitChildren instead of printing it here, and
	 * uses "; separator=" as the separator. Children ?x and "," therefore render as
	 * group_concat(?x; separator=",").
	 */
	@Override
	public Object visit(final ASTGroupConcat theNode, final Object theInput) throws VisitorException {
		Object out = visitChildren(theNode, "group_concat(", "; separator=", false);
		mWriter.print(")");
		return out;
	}

	/**
	 * A group condition is always parenthesized, aliased or not: (expr AS ?k), or (?k) for a
	 * single child.
	 */
	@Override
	public Object visit(final ASTGroupCondition theNode, final Object theInput) throws VisitorException {
		mWriter.print("(");
		Object out = visitChildren(theNode, theInput, " AS ", false);
		mWriter.print(")");
		return out;
	}

	@Override
	public Object visit(final ASTHavingClause theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, theInput, false);
	}

	/**
	 * Renders IF(cond, then, else) through the function form.
	 */
	@Override
	public Object visit(final ASTIf theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "IF");
	}

	/**
	 * The IN operator reuses the function form with " IN " as the name, so the keyword is printed
	 * first and all children follow inside the parentheses, joined by ", ". NOT IN below works the
	 * same way.
	 */
	@Override
	public Object visit(final ASTIn theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, " IN ");
	}

	/**
	 * The IRI prints between angle brackets exactly as getValue returns it; nothing is escaped
	 * here.
	 */
	@Override
	public Object visit(final ASTIRI theNode, final Object theInput) throws VisitorException {
			mWriter.print("<");
			mWriter.print(theNode.getValue());
			mWriter.print(">");
			return visitChildren(theNode, theInput, false);
	}

	@Override
	public Object visit(final ASTIRIFunc theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "iri");
	}

	@Override
	public Object visit(final ASTIsBlank theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "isBlank");
	}

	@Override
	public Object visit(final ASTIsIRI theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "isIRI");
	}

	@Override
	public Object visit(final ASTIsLiteral theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "isLiteral");
	}

	@Override
	public Object visit(final ASTIsNumeric theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "isNumeric");
	}

	@Override
	public Object visit(final ASTLang theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "lang");
	}

	@Override
	public Object visit(final ASTLangMatches theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "langMatches");
	}

	/**
	 * LIMIT and OFFSET each print their value and end their own line.
	 */
	@Override
	public Object visit(final ASTLimit theNode, final Object theInput) throws VisitorException {
		mWriter.print("LIMIT ");
		mWriter.println(theNode.getValue());
		return visitChildren(theNode, theInput, false);
	}

	@Override
	public Object visit(final ASTLowerCase theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "lcase");
	}

	/**
	 * The whole arithmetic expression is parenthesized, with its operands joined by the operator's
	 * symbol. Nested arithmetic therefore renders as ((a op1 b) op2 c) and does not rely on
	 * operator precedence when parsed again.
	 */
	@Override
	public Object visit(final ASTMath theNode, final Object theInput) throws VisitorException {
		mWriter.print("(");
		Object out = visitChildren(theNode, theInput, theNode.getOperator().getSymbol(), false);
		mWriter.print(")");
		return out;
	}

	@Override
	public Object visit(final ASTMax theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "max");
	}

	@Override
	public Object visit(final ASTMin theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "min");
	}

	/**
	 * MINUS is followed by the node's children as a braced block.
	 */
	@Override
	public Object visit(final ASTMinusGraphPattern theNode, final Object theInput) throws VisitorException {
		return visitChildrenBlock(theNode, "MINUS ");
	}

	@Override
	public Object visit(final ASTNot theNode, final Object theInput) throws VisitorException {
		mWriter.print("!");
		// "!" binds tighter than "&&", "||" and comparisons, so a logical or comparison operand is
		// wrapped in parentheses, as in !(?a && ?b). Other operands follow the "!" directly.
		return visitChildren(theNode, theInput, 0, "", false, Predicates.or(Predicates.instanceOf(ASTOr.class), Predicates.instanceOf(ASTAnd.class), Predicates.instanceOf(ASTCompare.class)));
	}

	@Override
	public Object visit(final ASTNotExistsFunc theNode, final Object theInput) throws VisitorException {
		mWriter.print("NOT EXISTS ");
		mWriter.beginBlock(BLOCK);
		Object output = visitChildren(theNode, theInput, false);
		mWriter.endBlock();
		return output;
	}

	@Override
	public Object visit(final ASTNotIn theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, " NOT IN ");
	}

	/**
	 * The number is printed as the node's stored value.
	 */
	@Override
	public Object visit(final ASTNumericLiteral theNode, final Object theInput) throws VisitorException {
		mWriter.print(theNode.getValue());

		return visitChildren(theNode, theInput, false);
	}

	/**
	 * Objects of one predicate are joined by "," with no space, as in ?s <p> ?a,?b .
	 */
	@Override
	public Object visit(final ASTObjectList theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, theInput, ",", false);
	}

	@Override
	public Object visit(final ASTOffset theNode, final Object theInput) throws VisitorException {
		mWriter.print("OFFSET ");
		mWriter.println(theNode.getValue());
		return visitChildren(theNode, theInput, false);
	}

	/**
	 * OPTIONAL is followed by the node's children as a braced block.
	 */
	@Override
	public Object visit(final ASTOptionalGraphPattern theNode, final Object theInput) throws VisitorException {
		return visitChildrenBlock(theNode, "OPTIONAL ");
	}

	/**
	 * Joins operands with " || ", and an ASTAnd operand is parenthesized: a || (b && c).
	 */
	@Override
	public Object visit(final ASTOr theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, theInput, 0, " || ", false, Predicates.instanceOf(ASTAnd.class));
	}

	@Override
	public Object visit(final ASTOrderClause theNode, final Object theInput) throws VisitorException {
		mWriter.print("ORDER BY ");
		return visitChildren(theNode, theInput, " ", true);
	}

	/**
	 * Descending order always gets DESC( ... ). An ascending condition whose children are all
	 * ASTVar prints bare, as ?x. If any child is not a variable, the expression is wrapped in
	 * parentheses so that something like (?a + ?b) stays grouped. ASC is never written.
	 */
	@Override
	public Object visit(final ASTOrderCondition theNode, final Object theInput) throws VisitorException {
		boolean aNeedsParens = theNode.isAscending() && theNode.jjtGetChildren(ASTVar.class).size() != theNode.jjtGetNumChildren();
		if (!theNode.isAscending()) {
			mWriter.print("DESC(");
		}
		else if (aNeedsParens) {
			mWriter.print("(");
		}
		Object o = visitChildren(theNode, theInput, false);
		if (!theNode.isAscending() || aNeedsParens) {
			mWriter.print(")");
		}
		return o;
	}

	@Override
	public Object visit(final ASTPathAlternative theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, theInput, "|", false);
	}

	/**
	 * Matches path parts that can stand without parentheses inside a path element: IRIs, QNames
	 * and modifiers. The ASTPathElt visit negates it to decide which children to wrap.
	 */
	Predicate<Node> atomic = new Predicate<Node>() {
		public boolean apply(Node theNode) {
			return (theNode instanceof ASTIRI) || (theNode instanceof ASTQName) || (theNode instanceof ASTPathMod);
		}
	};

	/**
	 * A caret marks an inverse path. In the non-negated case, each child that is not an IRI, QName
	 * or modifier is parenthesized, and an ASTPathMod child prints its symbol right after the part
	 * before it. An alternative under a star therefore renders as (<a>|<b>)*.
	 */
	@Override
	public Object visit(final ASTPathElt theNode, final Object theInput) throws VisitorException {
		if (theNode.isInverse()) {
			mWriter.print("^");
		}

		// If every child is a one-in-property-set element, this is a negated property set like !(<a>|<b>), so we render with an extra pair of parens.
		boolean aNegated = theNode.jjtGetChildren(ASTPathOneInPropertySet.class).size() == theNode.jjtGetNumChildren();

		if (aNegated) {
			mWriter.print("!(");

			Object out = visitChildren(theNode, theInput, 0, "|", false);

			mWriter.print(")");

			return out;
		}
		else {
			return visitChildren(theNode, theInput, 0, "", false, Predicates.not(atomic));
		}
	}

	/**
	 * The symbol is derived from the bounds: lower 0 with upper 1 gives ?, lower 0 with any other
	 * upper bound gives *, and any nonzero lower bound gives +. For example, bounds (0,1) give ?,
	 * (0,5) give *, and (1,5) give +.
	 */
	@Override
	public Object visit(final ASTPathMod theNode, final Object theInput) throws VisitorException {
		mWriter.print(theNode.getLowerBound() == 0 ? theNode.getUpperBound() == 1 ? "?" : "*" : "+");
		return visitChildren(theNode, theInput, false);
	}

	@Override
	public Object visit(final ASTPathOneInPropertySet theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, theInput, false);
	}

	/**
	 * Path sequence steps are joined by "/", as in <a>/<b>.
	 */
	@Override
	public Object visit(final ASTPathSequence theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, theInput, "/", false);
	}

	/**
	 * Writes PREFIX, the prefix, ": " and the IRI child, then ends the line.
	 */
	@Override
	public Object visit(final ASTPrefixDecl theNode, final Object theInput) throws VisitorException {
		mWriter.print("PREFIX ");
		mWriter.print(theNode.getPrefix());
		mWriter.print(": ");
		return visitChildren(theNode, theInput, true);
	}

	/**
	 * An aliased projection element is wrapped as (expr AS ?v); an unaliased one prints its single
	 * child bare.
	 */
	@Override
	public Object visit(final ASTProjectionElem theNode, final Object theInput) throws VisitorException {
		if (theNode.hasAlias()) {
			mWriter.print("(");
		}
		final Object out = visitChildren(theNode, theInput, " AS ", false);
		if (theNode.hasAlias()) {
			mWriter.print(")");
		}
		return out;
	}

	/**
	 * The property list's children are printed space-separated.
	 */
	@Override
	public Object visit(final ASTPropertyList theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, theInput, " ", false);
	}

	/**
	 * Writes the verb, a space and the object list. When another property list is linked, it ends
	 * the line with " ;" and recurses into it, so a chain of n lists spans n lines. No other
	 * children are visited, and the method returns null instead of a child's result.
	 */
	@Override
	public Object visit(final ASTPropertyListPath theNode, final Object theInput) throws VisitorException {
		theNode.getVerb().jjtAccept(this, theInput);
		mWriter.print(" ");
		theNode.getObjectList().jjtAccept(this, theInput);
		ASTPropertyListPath aNext = theNode.getNextPropertyList();
		if (aNext != null) {
			mWriter.println(" ;");
			aNext.jjtAccept(this, theInput);
		}
		return null;
	}

	/**
	 * The prefixed name is printed exactly as getValue returns it.
	 */
	@Override
	public Object visit(final ASTQName theNode, final Object theInput) throws VisitorException {
		mWriter.print(theNode.getValue());
		return visitChildren(theNode, theInput, false);
	}

	@Override
	public Object visit(final ASTQueryContainer theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, theInput, false);
	}

	@Override
	public Object visit(final ASTRand theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "rand");
	}

	@Override
	public Object visit(final ASTRDFLiteral theNode, final Object theInput) throws VisitorException {
		Object out = visitChildren(theNode, theInput, "^^", false);

		if (!Strings.isNullOrEmpty(theNode.getLang())) {
			mWriter.print("@");
			mWriter.append(theNode.getLang());
		}

		return out;
	}

	@Override
	public Object visit(final ASTRegexExpression theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "regex");
	}

	@Override
	public Object visit(final ASTReplace theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "replace");
	}

	@Override
	public Object visit(final ASTRound theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "round");
	}

	@Override
	public Object visit(final ASTSameTerm theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, theInput, false);
	}

	@Override
	public Object visit(final ASTSample theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "sample");
	}

	/**
	 * DISTINCT takes precedence over REDUCED when both flags are set. A wildcard select writes *,
	 * the projection elements follow separated by spaces, and the clause ends its line.
	 */
	@Override
	public Object visit(final ASTSelect theNode, final Object theInput) throws VisitorException {
		mWriter.append("SELECT ");
		if (theNode.isDistinct()) {
			mWriter.append("DISTINCT ");
		}
		else if (theNode.isReduced()) {
			mWriter.append("REDUCED ");
		}
		if (theNode.isWildcard()) {
			mWriter.append("*");
		}
		Object out = visitChildren(theNode, theInput, " ", false);
		mWriter.println();
		return out;
	}

	/**
	 * A SELECT directly under ASTQueryContainer is the top-level query and is written bare. Under
	 * any other parent it is a subquery and is wrapped in braces: { SELECT ?x WHERE { ... } }.
	 */
	@Override
	public Object visit(final ASTSelectQuery theNode, final Object theInput) throws VisitorException {
		boolean aBlock = !(theNode.jjtGetParent() instanceof ASTQueryContainer);

		if (aBlock) {
			mWriter.beginBlock(BLOCK);
		}

		Object out = visitChildren(theNode, theInput, false);

		if (aBlock) {
			mWriter.endBlock();
		}

		return out;
	}

	/**
	 * "SERVICE " is passed as the prefix input and the children are space-separated, as in SERVICE
	 * <endpoint> { ... }.
	 */
	@Override
	public Object visit(final ASTServiceGraphPattern theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, "SERVICE ", " ", false);
	}

	@Override
	public Object visit(final ASTStr theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "str");
	}

	@Override
	public Object visit(final ASTStrAfter theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "strafter");
	}

	@Override
	public Object visit(final ASTStrBefore theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "strbefore");
	}

	@Override
	public Object visit(final ASTStrDt theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "strdt");
	}

	@Override
	public Object visit(final ASTStrEnds theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "strends");
	}

	/**
	 * Wraps the value in quote delimiters after escaping its double quotes. Children, if any,
	 * print after the closing delimiter.
	 */
	@Override
	public Object visit(final ASTString theNode, final Object theInput) throws VisitorException {

		String label = theNode.getValue();

		// Triple-quote delimiters are used when the value contains a newline, carriage return or
		// tab; otherwise a single double quote is used on each side.
		String delim = label.indexOf('\n') >= 0 || label.indexOf('\r') >= 0 || label.indexOf('\t') >= 0 ? "\"\"\"" : "\"";

		// Already-escaped quotes are turned into bare ones first, so the next step escapes every
		// quote exactly once: both a"b and a\"b come out as a\"b. Other backslash sequences pass
		// through unchanged.
		label = label.replace("\\\"", "\"");

		label = label.replace("\"", "\\\"");

		mWriter.print(delim);
		mWriter.write(label);
		mWriter.print(delim);

		return visitChildren(theNode, theInput, false);
	}

	@Override
	public Object visit(final ASTUUID theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "uuid");
	}

	@Override
	public Object visit(final ASTSTRUUID theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "struuid");
	}

	@Override
	public Object visit(final ASTStrLang theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "strlang");
	}

	@Override
	public Object visit(final ASTStrLen theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "strlen");
	}

	@Override
	public Object visit(final ASTStrStarts theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "strstarts");
	}

	@Override
	public Object visit(final ASTSubstr theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "substr");
	}

	@Override
	public Object visit(final ASTSum theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "sum");
	}

	/**
	 * A plain triple block: the subject and property list are space-separated, followed by " ."
	 * and a line break.
	 */
	@Override
	public Object visit(final ASTTriplesSameSubject theNode, final Object theInput) throws VisitorException {
		Object out = visitChildren(theNode, theInput, " ", false);
		mWriter.println(" .");
		return out;
	}

	/**
	 * Child 0 is the subject. When a property list follows, it is written inside a block opened
	 * with the writer's default spec, and " ." ends its last line. The " ;" line breaks written by
	 * the property-list visitor fall inside that block. A subject with no property list just ends
	 * its line.
	 */
	@Override
	public Object visit(final ASTTriplesSameSubjectPath theNode, final Object theInput) throws VisitorException {
		Object o = theNode.jjtGetChild(0).jjtAccept(this, theInput);

		if (theNode.jjtGetNumChildren() > 1) {
			mWriter.print(" ");

			mWriter.beginBlock();

			o = theNode.jjtGetChild(1).jjtAccept(this, theInput);

			mWriter.println(" .");

			mWriter.endBlock();
		}
		else {
			mWriter.println();
		}

		return o;
	}

	/**
	 * Uses the same shape as GRAPH patterns, GRAPH name { quads }, for quad data in updates; child
	 * 0 is the name and child 1 the quads.
	 */
	@Override
	public Object visit(final ASTQuadsNotTriples theNode, final Object theInput) throws VisitorException {
		mWriter.print("GRAPH ");
		theNode.jjtGetChild(0).jjtAccept(this, theInput);
		mWriter.print(" ");
		mWriter.beginBlock(BLOCK);
		Object o = theNode.jjtGetChild(1).jjtAccept(this, theInput);
		mWriter.endBlock();
		return o;
	}

	@Override
	public Object visit(final ASTTrue theNode, final Object theInput) throws VisitorException {
		mWriter.print("true");
		return visitChildren(theNode, theInput, false);
	}

	/**
	 * Each alternative gets its own braces, with UNION on its own line between them: { A } UNION {
	 * B }. Each branch is accepted with the previous branch's result as its input.
	 */
	@Override
	public Object visit(final ASTUnionGraphPattern theNode, final Object theInput) throws VisitorException {
			Object o = theInput;
			int aNumChildren = theNode.jjtGetNumChildren();
			for (int i = 0; i < aNumChildren; i++) {
				if (i > 0) {
					mWriter.println("UNION");
				}
				mWriter.beginBlock(BLOCK);
				Node aChild = theNode.jjtGetChild(i);
				o = aChild.jjtAccept(this, o);
				mWriter.endBlock();
			}
			return o;
	}

	/**
	 * A single update operation adds no text of its own; its children print in tree order.
	 */
	public Object visit(final ASTUpdate theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, theInput, false);
	}

	@Override
	public Object visit(final ASTUpperCase theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "ucase");
	}

	/**
	 * A variable is written as ? followed by its name, so the name x prints as ?x.
	 */
	@Override
	public Object visit(final ASTVar theNode, final Object theInput) throws VisitorException {
		mWriter.print('?');
		mWriter.print(theNode.getName());
		return visitChildren(theNode, theInput, false);
	}

	/**
	 * WHERE is followed by its group pattern child, which supplies its own braces.
	 */
	@Override
	public Object visit(final ASTWhereClause theNode, final Object theInput) throws VisitorException {
		mWriter.print("WHERE ");
		return visitChildren(theNode, theInput, false);
	}

	/**
	 * Fallback for SimpleNode types without their own visit method: only their children are
	 * written, with no text of their own.
	 */
	@Override
	public Object visit(final SimpleNode theNode, final Object theInput) throws VisitorException {
		return visitChildren(theNode, theInput, false);
	}

	/**
	 * The if-then container and query nodes add no text; their keywords come from ASTIfClause and
	 * ASTThenClause.
	 */
	@Override
	public Object visit(ASTIfThenQueryContainer theNode, Object theInput)
			throws VisitorException {
		return visitChildren(theNode, theInput, false);
	}

	@Override
	public Object visit(ASTIfThenQuery theNode, Object theInput)
			throws VisitorException {
		return visitChildren(theNode, theInput, false);
	}

	/**
	 * IF is followed directly by the clause's children.
	 */
	@Override
	public Object visit(ASTIfClause theNode, Object theInput)
			throws VisitorException {
		mWriter.print("IF ");
		return visitChildren(theNode, theInput, false);
	}

	/**
	 * THEN is followed by the clause's children. They are braced unless the parent is an
	 * ASTQueryContainer, the same rule ASTSelectQuery uses.
	 */
	@Override
	public Object visit(ASTThenClause theNode, Object theInput)
			throws VisitorException {
		mWriter.print("THEN ");
		
		boolean aBlock = !(theNode.jjtGetParent() instanceof ASTQueryContainer);
		
		if (aBlock) {
			mWriter.beginBlock(BLOCK);
		}
		
		final Object aVisit = visitChildren(theNode, theInput, false);
		
		if (aBlock) {
			mWriter.endBlock();
		}
		
		return aVisit;
	}

	@Override
	public Object visit(final ASTFunctionDefinition theNode, final Object theInput) throws VisitorException {
		// Child 0 is the signature and child 1 the body, as in FUNCTION name(?a) { ?a + 1 }.
		mWriter.print("FUNCTION ");
		theNode.jjtGetChild(0).jjtAccept(this, theInput);
		mWriter.print(" ");
		mWriter.beginBlock(BLOCK);
		final Object out = theNode.jjtGetChild(1).jjtAccept(this, theInput);
		// An expression body such as ?a + 1 does not end its own line, so this line break puts the
		// closing brace on its own line.
		mWriter.println();
		mWriter.endBlock();
		return out;
	}

	/**
	 * The unprefixed function name prints as returned, with any children after it.
	 */
	@Override
	public Object visit(final ASTUnprefixedFunctionName theNode, final Object theInput) throws VisitorException {
		mWriter.print(theNode.getFunctionName());
		return visitChildren(theNode, theInput, false);
	}

	/**
	 * A custom aggregate reuses the function form with its URI in angle brackets as the name, as
	 * in <uri>(?x); DISTINCT is added only if the node is an ASTAggregate with the flag set.
	 */
	@Override
	public Object visit(final ASTCustomAggregate theNode, final Object theInput) throws VisitorException {
		return visitFunctionArgs(theNode, "<" + theNode.getURI() + ">");
	}

	@Override
	public Object visit(final ASTHint theNode, final Object theInput) throws VisitorException {
		mWriter.println("#pragma " + theNode.getKey() + " " + theNode.getValue());
		return visitChildren(theNode, theInput, false);
	}

	/**
	 * The members of a negated property set are joined by "|" inside !( ), as in !(<a>|<b>).
	 */
	@Override
	public Object visit(final ASTPathNegatedPropertySet theNode, final Object theInput) throws VisitorException {
		mWriter.print("!(");
		final Object out = visitChildren(theNode, theInput, 0, "|", false);
		mWriter.print(")");
		return out;
	}

}

/*
 * Performs regex replacement on the label of a string literal, for the XPath replace identifier,
 * taking three or four arguments: input, pattern, replacement and optional flags. The public
 * constructor builds the SPARQL form, which demands simple literals for pattern, replacement and
 * flags, while swrl() builds a form that accepts any string literal there. Flags are turned into
 * java.util.regex options and the pattern is compiled on each call. The result keeps the input's
 * language tag; failing that, its datatype.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Range;

import java.util.regex.Pattern;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class Replace extends AbstractFunction implements StringFunction {

  /**
   * True for an instance built by the public constructor and false for one built by swrl(). It is
   * fixed at construction and decides which assertion the pattern, replacement and flags go
   * through.
   */
  private final boolean mSPARQLMode;
  public Replace() {

    this(true);
  }

  private Replace(boolean theSPARQLMode) {
    super(Range.closed(3, 4),
          XPathFunctions.ontology().replace.stringValue()
    );

    mSPARQLMode = theSPARQLMode;
  }

  public static final Replace swrl() {
    return new Replace(false);
  }

  @Override
  public String toString() {
    return "REPLACE";
  }

  @Override
  protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
    final Literal aArg = assertStringLiteral(theArgs[0]);
    final Literal aPattern = mSPARQLMode ? assertSimpleLiteral(theArgs[1]) : assertStringLiteral(theArgs[1]);
    final Literal aReplace = mSPARQLMode ? assertSimpleLiteral(theArgs[2]) : assertStringLiteral(theArgs[2]);

    // If we have an optional arg for flags, try to assert it so.
    final Literal aFlagsLiteral = theArgs.length == 4 && theArgs != null ? mSPARQLMode ? assertSimpleLiteral(theArgs[3]) : assertStringLiteral(theArgs[3]) : null;
    // Without a flags argument the string is empty, so the loop below adds no options and the
    // pattern compiles with 0.
    final String aFlags = aFlagsLiteral != null ? aFlagsLiteral.getLabel() : "";

    int aFlagAttr = 0;
    // Each flag letter ORs in one Pattern constant, so a repeated letter changes nothing. Example:
    // "is" gives CASE_INSENSITIVE | DOTALL. Any other letter aborts, and the whole flag string
    // goes into the message.
    for (char c : aFlags.toCharArray()) {
      switch (c) {
        case 'd':
          aFlagAttr |= Pattern.UNIX_LINES;
          break;
        case 'i':
          aFlagAttr |= Pattern.CASE_INSENSITIVE;
          break;
        case 'm':
          aFlagAttr |= Pattern.MULTILINE;
          break;
        case 's':
          aFlagAttr |= Pattern.DOTALL;
          break;
        case 'u':
          aFlagAttr |= Pattern.UNICODE_CASE;
          break;
        case 'x':
          aFlagAttr |= Pattern.COMMENTS;
          break;
        default:
          throw new FunctionEvaluationException("Invalid Regex flags: " + aFlags);
      }
    }

    // An invalid pattern makes Pattern.compile throw PatternSyntaxException, an unchecked
    // exception, not a FunctionEvaluationException.
    final Pattern aRegexPattern = Pattern.compile(aPattern.getLabel(), aFlagAttr);

    // replaceAll uses Java replacement syntax, so $n refers to a group and a backslash escapes the
    // next character. Example: "abc" with "(b)" and "[$1]" gives "a[b]c".
    final String aResult = aRegexPattern.matcher(aArg.getLabel()).replaceAll(aReplace.getLabel());

    if (aArg.getLanguage() != null) {
      return Values.literal(aResult, aArg.getLanguage());
    } else if (aArg.getDatatype() != null) {
      return Values.literal(aResult, aArg.getDatatype());
    } else {
      return Values.literal(aResult);
    }
  }
}

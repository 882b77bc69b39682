package com.selrobex.drasator.virtual.vega.csv;

import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.google.common.base.Charsets;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.io.AbstractRDFHandler;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates a CSV mapping in the older Drasator template syntax (a Turtle template whose terms hold
 * <code>{column}</code>, <code>{#column}</code> (hashed), <code>{_ROW_}</code> and <code>{_UUID_}</code>)
 * to an SMS2 <code>MAPPING FROM CSV</code>. Statements whose predicate is in the mapping namespace
 * configure the mapping and are dropped; a blank node stands for one new node per row.
 */
public class DelimitedMappingsTranslator {

	private static final String MAPPING_NS = "tag:drasator:api:mapping:";

	private static final Pattern VARIABLE = Pattern.compile("\\{(.*?)\\}");

	private final Map<String, Integer> mHeaderMap;

	private final String mHashFunction;

	/** Placeholder inserted in the template text -> the SMS2 expression giving its value. */
	private final Map<String, String> mPlaceholders = new LinkedHashMap<>();

	/** BIND lines of the WHERE block, in order of first use. */
	private final Set<String> mBinds = new LinkedHashSet<>();

	private final Map<Value, String> mTerms = new LinkedHashMap<>();

	private int mVarCount = 0;

	/**
	 * @param theHeaderMap  the CSV columns by name (the header, or "0", "1", ... without one)
	 * @param theHashFunction the hash used by <code>{#column}</code>: SHA1, MD5, SHA256, SHA384 or SHA512
	 */
	public DelimitedMappingsTranslator(final Map<String, Integer> theHeaderMap, final String theHashFunction) {
		mHeaderMap = theHeaderMap;
		mHashFunction = theHashFunction.toUpperCase().replace("-", "");
		if (!mHashFunction.matches("SHA1|MD5|SHA256|SHA384|SHA512")) {
			throw new IllegalArgumentException("Hash function not available in SMS2 mappings: " + theHashFunction);
		}
	}

	public String convertSmsToSms2(final String theMappings) {
		final String aTemplate = insertPlaceholders(theMappings);
		final List<String> aPatterns = new ArrayList<>();
		try {
			RDFParsers.forFormat(RDFFormats.TURTLE).get()
			          .parse(new ByteArrayInputStream(aTemplate.getBytes(Charsets.UTF_8)), new AbstractRDFHandler() {
				          @Override
				          public void handle(final Statement st) {
					          if (st.predicate().toString().startsWith(MAPPING_NS)) {
						          return;
					          }
					          aPatterns.add(term(st.subject()) + " " + term(st.predicate()) + " " + term(st.object()));
				          }
			          }, ParserConfigs.lax().set(ParserOptions.BASE_IRI, "urn:"));
		}
		catch (IOException e) {
			throw new DrasatorException(e);
		}

		StringBuilder aResult = new StringBuilder("MAPPING\nFROM CSV {\n}\nTO {\n");
		for (String aPattern : aPatterns) {
			aResult.append("  ").append(aPattern).append(" .\n");
		}
		aResult.append("} WHERE {\n");
		for (String aBind : mBinds) {
			aResult.append("  ").append(aBind).append('\n');
		}
		return aResult.append("}\n").toString();
	}

	/**
	 * Replaces each <code>{...}</code> by a random token, so the template parses as Turtle, and records the
	 * SMS2 expression (a variable) for the token.
	 */
	private String insertPlaceholders(final String theMappings) {
		Matcher aMatcher = VARIABLE.matcher(theMappings);
		StringBuffer aBuffer = new StringBuffer();
		while (aMatcher.find()) {
			String aPlaceholder = "x" + UUID.randomUUID().toString().replace("-", "");
			mPlaceholders.put(aPlaceholder, variableFor(aMatcher.group(1)));
			aMatcher.appendReplacement(aBuffer, aPlaceholder);
		}
		aMatcher.appendTail(aBuffer);
		return aBuffer.toString();
	}

	/** The SMS2 variable (without '?') holding the value of one template variable. */
	private String variableFor(final String theName) {
		boolean isHash = theName.startsWith("#");
		String aName = isHash ? theName.substring(1) : theName;
		if (aName.equalsIgnoreCase("_ROW_")) {
			return DelimitedDataMapping.ROW_NUMBER_VARIABLE_NAME;
		}
		if (aName.equalsIgnoreCase("_UUID_")) {
			String aVar = newVar("uuid");
			mBinds.add("BIND(STRUUID() AS ?" + aVar + ")");
			return aVar;
		}
		String aColumn = PlanVarInfo.Builder.toValidVarName(columnName(aName));
		if (!isHash) {
			return aColumn;
		}
		String aVar = aColumn + "_" + mHashFunction.toLowerCase();
		mBinds.add("BIND(" + mHashFunction + "(?" + aColumn + ") AS ?" + aVar + ")");
		return aVar;
	}

	/**
	 * A name of the header stands for itself; otherwise a single letter ("A" is the first column) or a
	 * number gives the column's position.
	 */
	private String columnName(final String theName) {
		if (mHeaderMap.containsKey(theName)) {
			return theName;
		}
		int aIndex;
		char aChar = theName.isEmpty() ? '0' : theName.charAt(0);
		try {
			aIndex = theName.length() == 1 && !Character.isDigit(aChar) ? Character.toUpperCase(aChar) - 'A' : Integer.parseInt(theName);
		}
		catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid variable: " + theName);
		}
		return mHeaderMap.entrySet().stream()
		                 .filter(e -> e.getValue() == aIndex)
		                 .map(Map.Entry::getKey)
		                 .findFirst()
		                 .orElseThrow(() -> new IllegalArgumentException("Invalid variable: " + theName));
	}

	private String newVar(final String theHint) {
		return theHint + "_" + (++mVarCount);
	}

	/** The SMS2 text of a template term: a constant, or a variable bound in the WHERE block. Equal terms share it. */
	private String term(final Value theValue) {
		String aTerm = mTerms.get(theValue);
		if (aTerm == null) {
			aTerm = newTerm(theValue);
			mTerms.put(theValue, aTerm);
		}
		return aTerm;
	}

	private String newTerm(final Value theValue) {
		if (theValue instanceof BNode) {
			String aVar = newVar("bnode");
			mBinds.add("BIND(BNODE(CONCAT(\"" + aVar + "_\", STR(?" + DelimitedDataMapping.ROW_NUMBER_VARIABLE_NAME + "))) AS ?" + aVar + ")");
			return "?" + aVar;
		}
		if (theValue instanceof IRI) {
			String aIri = theValue.toString();
			if (!hasPlaceholder(aIri)) {
				return "<" + aIri + ">";
			}
			StringBuilder aTemplate = new StringBuilder(aIri.replace("\\", "\\\\").replace("\"", "\\\""));
			for (Map.Entry<String, String> aEntry : mPlaceholders.entrySet()) {
				replaceAll(aTemplate, aEntry.getKey(), "{" + aEntry.getValue() + "}");
			}
			String aVar = newVar("iri");
			mBinds.add("BIND(template(\"" + aTemplate + "\") AS ?" + aVar + ")");
			return "?" + aVar;
		}

		Literal aLiteral = (Literal) theValue;
		String aLang = aLiteral.lang().isPresent() ? aLiteral.lang().get() : null;
		if (!hasPlaceholder(aLiteral.label()) && (aLang == null || !hasPlaceholder(aLang))) {
			return literal(aLiteral.label()) + (aLang != null ? "@" + aLang
			                                                  : aLiteral.datatypeIRI() != null ? "^^<" + aLiteral.datatypeIRI() + ">" : "");
		}
		String aExpr = stringExpr(aLiteral.label());
		if (aLang != null) {
			aExpr = "StrLang(" + aExpr + ", " + stringExpr(aLang) + ")";
		}
		else if (aLiteral.datatypeIRI() != null && !aLiteral.datatypeIRI().toString().equals("http://www.w3.org/2001/XMLSchema#string")) {
			aExpr = "StrDt(" + aExpr + ", <" + aLiteral.datatypeIRI() + ">)";
		}
		if (aExpr.startsWith("?")) {
			return aExpr;
		}
		String aVar = newVar("literal");
		mBinds.add("BIND(" + aExpr + " AS ?" + aVar + ")");
		return "?" + aVar;
	}

	/** A string expression for text with placeholders: a variable, or the CONCAT of its parts. */
	private String stringExpr(final String theText) {
		List<String> aParts = new ArrayList<>();
		int aStart = 0;
		while (aStart < theText.length()) {
			int aNext = -1;
			String aFound = null;
			for (String aPlaceholder : mPlaceholders.keySet()) {
				int i = theText.indexOf(aPlaceholder, aStart);
				if (i != -1 && (aNext == -1 || i < aNext)) {
					aNext = i;
					aFound = aPlaceholder;
				}
			}
			if (aFound == null) {
				aParts.add(literal(theText.substring(aStart)));
				break;
			}
			if (aNext > aStart) {
				aParts.add(literal(theText.substring(aStart, aNext)));
			}
			aParts.add("?" + mPlaceholders.get(aFound));
			aStart = aNext + aFound.length();
		}
		return aParts.size() == 1 ? aParts.get(0) : "CONCAT(" + String.join(", ", aParts) + ")";
	}

	private boolean hasPlaceholder(final String theText) {
		return mPlaceholders.keySet().stream().anyMatch(theText::contains);
	}

	private static void replaceAll(final StringBuilder theText, final String theFrom, final String theTo) {
		int i;
		while ((i = theText.indexOf(theFrom)) != -1) {
			theText.replace(i, i + theFrom.length(), theTo);
		}
	}

	private static String literal(final String theText) {
		return "\"" + theText.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
	}
}

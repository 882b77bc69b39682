/*
 * Finds mentions by matching a token-level regular expression over each sentence of a document and
 * turning the single capturing group of every match into a Span. The pattern is parsed once in the
 * constructor, and each atom of the pattern becomes a predicate over one token.
 */
package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.drasator.docs.nlp.Document;
import com.selrobex.drasator.docs.nlp.MentionExtractor;
import com.selrobex.drasator.docs.nlp.Span;
import com.selrobex.drasator.docs.nlp.Token;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import edu.washington.cs.knowitall.regex.Expression;
import edu.washington.cs.knowitall.regex.Match;
import edu.washington.cs.knowitall.regex.RegularExpression;
import edu.washington.cs.knowitall.regex.RegularExpressionParser;

import java.util.Arrays;
import java.util.List;

/**
 * Implements a token-based regex
 */
public class TokenRegex implements MentionExtractor {
	
	private final RegularExpression<Token> mRegex;
	
	public TokenRegex(String theRegex) {
		 mRegex = parse(theRegex);
	}

	private static RegularExpression<Token> parse(String theRegex) {
		RegularExpressionParser<Token> aParser = new RegularExpressionParser<Token>() {

			@Override
			public Expression.BaseExpression<Token> factory(String theString) {
				return new Expression.BaseExpression<Token>(theString) {

					@Override
					public boolean apply(Token theToken) {
						// Atoms have the form key=value with one wrapping character on each side
						// of the value, e.g. text='Paris' gives key text and value Paris; text
						// compares the token text exactly, while any other key checks whether the
						// token's value for that key contains it.
						String[] aParts = theString.split("=");
						String aKey = aParts[0];
						String aValue = aParts[1].substring(1, aParts[1].length()-1);
						if (aKey.equals("text")) {
							return theToken.text().equals(aValue);
						}
						else {
							return theToken.get(aKey).contains(aValue);
						}
					}
				};
			}
		};
		
		return aParser.parse(theRegex);
	}

	@Override
	public List<Span> apply(Document theDocument) {
		List<Span> aMentions = Lists.newArrayList();
		for (int i = 0; i < theDocument.size(); i++) {
			Token[] aSentence = theDocument.sentence(i);
			for (Match<Token> aMatch : mRegex.findAll(Arrays.asList(aSentence))) {
				// Group 0 is the whole match, so exactly one capturing group is required, and that
				// group alone defines the mention.
				Preconditions.checkState(aMatch.groups().size() == 2, "Regex %s needs to have exactly one group", mRegex.toString());
				Match.Group<Token> aGroup = aMatch.groups().get(1);
				// The end is passed as the group's end index plus one, e.g. a group over tokens 2
				// to 3 of sentence i becomes Span(doc, i, 2, 4).
				Span aMention = new Span(theDocument, i, aGroup.startIndex(), aGroup.endIndex() + 1);
				aMentions.add(aMention);
			}
		}
		return aMentions;
	}
}

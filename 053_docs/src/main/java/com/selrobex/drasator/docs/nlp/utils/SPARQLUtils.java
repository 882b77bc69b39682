package com.selrobex.drasator.docs.nlp.utils;

import com.drasator.stark.IRI;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class SPARQLUtils {

	// Builds a FROM statement for multiple graphs
	public static String from(IRI...theContexts) {
		// An empty array gives an empty string, so no FROM clause is emitted.
		return Arrays.stream(theContexts).map(aContext -> "FROM <" + aContext + ">").collect(Collectors.joining("\n"));
	}
	
	// Builds a union of properties for a given subject
	public static String union(IRI...theProperties) {
		// Every branch binds ?subj and ?obj, so the union can be used in place of one pattern.
		return Arrays.stream(theProperties).map(aProperty -> "{ ?subj <" + aProperty + "> ?obj }").collect(Collectors.joining(" UNION "));
	}

	// Builds a list of optional statements for every property, for multiple values, with they being numbered
	public static String numberedOptionals(IRI...theProperties) {
		// Each property binds a variable named by its index, ?0, ?1 and so on. An absent value
		// leaves that variable unbound.
		return IntStream.range(0, theProperties.length).mapToObj(aIndex -> String.format("OPTIONAL { ?subj <%s> ?%d }", theProperties[aIndex], aIndex))
				.collect(Collectors.joining(" \n "));
	}
}

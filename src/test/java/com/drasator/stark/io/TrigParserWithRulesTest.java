/*
 * Parses a TriG rule whose IF block holds a string with an escaped quote followed by '}', and
 * checks that the whole rule is kept.
 */
package com.drasator.stark.io;

import com.drasator.stark.Statement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A rule in a TriG document is kept whole as the content of a rule resource.
 */
public class TrigParserWithRulesTest {

    @Test
    public void escapedQuoteInRuleStringDoesNotEndIt() throws Exception {
        // In the TriG text the string reads "a\"}b". If \" ended the string, the '}' after it
        // would close the IF block early.
        final String aTrig = "@prefix ex: <http://example.org/> .\n"
                             + "RULE ex:r IF { ?x ex:name \"a\\\"}b\" } THEN { ?x a ex:C }\n";

        final List<Statement> aStatements = new ArrayList<>();
        new TrigParserWithRules().parse(new ByteArrayInputStream(aTrig.getBytes(StandardCharsets.UTF_8)),
                                        new CollectingRDFHandler<>(aStatements::add, () -> aStatements));

        // The second statement's object holds the rule text, which must keep "}b" and ex:C
        // expanded to its full IRI.
        assertEquals(2, aStatements.size());
        final String aContent = aStatements.get(1).object().toString();
        assertTrue(aContent, aContent.contains("}b") && aContent.contains("http://example.org/C"));
    }
}

/*
 * Finds entity mentions without linking them. It parses the text into a document and runs the
 * mention extractor on it. Each mention is cleaned with OpenNLPMentionFixer, and duplicates are
 * dropped before the spans are returned.
 */
package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.docs.nlp.Document;
import com.selrobex.drasator.docs.nlp.DocumentParser;
import com.selrobex.drasator.docs.nlp.EntityExtractor;
import com.selrobex.drasator.docs.nlp.MentionExtractor;
import com.selrobex.drasator.docs.nlp.Span;
import com.selrobex.drasator.docs.nlp.Spans;

import java.io.Reader;
import java.util.List;
import java.util.stream.Collectors;

public class BasicMentionExtractor implements EntityExtractor<Spans> {
    
    private final DocumentParser mParser;
    private final MentionExtractor mMentionExtractor;
    
    public BasicMentionExtractor(DocumentParser theParser, MentionExtractor theMentionExtractor) {
        mParser = theParser;
        mMentionExtractor = theMentionExtractor;
    }
    
    /**
     * Default setup uses the connection's OpenNLP parser and NER-based mention detection.
     */
    public static BasicMentionExtractor getDefault(Connection theConnection) {
        return new BasicMentionExtractor(OpenNLPDocumentParser.getDefault(theConnection),
                                         new NERMentionExtractor());
    }
    
    /**
     * @see com.selrobex.drasator.docs.nlp.EntityExtractor#extract(java.io.Reader)
     */
    @Override
    public Spans extract(Reader theText) throws Exception {
        Document aDoc = mParser.apply(theText);
        List<Span> aMentions = mMentionExtractor.apply(aDoc);
        // Fixed mentions are gathered into a Set, so mentions that are equal after fixing collapse
        // to one, and the text order is not kept.
        return Spans.of(aMentions.stream().map(new OpenNLPMentionFixer()).collect(Collectors.toSet()).stream());
    }
}

package com.selrobex.drasator.docs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * <p>The vocabulary of BITES raw data we add by default to every document we add.</p>
 *
 */
public final class BitesVocabulary {

	/**
	 * The BITES namespace
	 */
	public static final String NS = "tag:drasator:api:docs:";

	/**
	 * The text content of a document
	 */
	public static final IRI text = Values.iri(NS + "text");

	// Extraction of Entities

	/**
	 * Relates a Document to the entities it mentions
	 */
	public static final IRI hasEntity = Values.iri(NS + "hasEntity");
	
	/**
	 * Thing that holds a named entity.
	 */
	public static final IRI entityExtractor = Values.iri(NS + "entityExtractor");
	
	/**
	 * The text extracted from the document
	 */
	public static final IRI entityExtractorText = Values.iri(NS + "text");
	
	
	/**
	 * The mention of the entity in the text
	 */
	public static final IRI entityExtractorMention = Values.iri(NS + "mention");

	/**
	 * The IRI of the entity
	 */	
	public static final IRI entityExtractorEntity = Values.iri(NS + "entity");

	/**
	 * The type of the entity
	 */	
	public static final IRI entityExtractorType = Values.iri(NS + "type");

	/**
	 * The mode of the entity extraction
	 */	
	public static final IRI entityExtractorMode = Values.iri(NS + "mode");

	/**
	 * The type of an Extractor - extractor for the moment, eventually capable of managing
	 * other domains
	 */
	public static final IRI Extractor = Values.iri(NS + "extractor");

	/** 
	 * The basic type of the extractor
	 */
	public static final IRI BasicExtractor = Values.iri(NS + "Basic");
	
	/**
	 * The type of a Linker
	 */
	public static final IRI Linker = Values.iri(NS + "Linker");

	/**
	 * The type of a Dictionary - dictionary a source of facts about named entities 
	 */
	public static final IRI Dictionary = Values.iri(NS + "Dictionary");

	/**
	 * The type of a Document
	 */
	public static final IRI Document = Values.iri(NS + "Document");

	/**
	 * The size of a document's file
	 */
	public static final IRI fileSize = Values.iri(NS + "fileSize");


	/**
	 * Link the named entity IRI to the canonical named entity, an IRI needs to be created
	 * from the ner and type values, this isn't it.
	 * @param theNER the base value
	 */
	public static IRI ner(final String theNER) {
		try {
			// Trims, lowercases, then URL-decodes, so " New+York " becomes
			// "tag:drasator:api:docs:ner:new york". Escapes decoded after lowercasing can still
			// yield uppercase ("%41" gives "A"). A null argument fails on trim, and a malformed
			// escape makes URLDecoder throw an unwrapped IllegalArgumentException.
			return Values.iri(NS + "ner:" + URLDecoder.decode(theNER.trim().toLowerCase(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this only wraps the checked exception
			// that the decode signature declares.
			throw new BitesException(e);
		}
	}
}

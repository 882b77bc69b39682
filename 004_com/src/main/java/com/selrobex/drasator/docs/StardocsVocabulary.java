package com.selrobex.drasator.docs;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.rdf.model.DrasatorValueFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.openrdf.model.IRI;

public final class StardocsVocabulary extends Vocabulary {

	/**
	 * The sole instance of the stardocs vocabulary
	 */
	private static final StardocsVocabulary VOCAB = new StardocsVocabulary();

	/**
	 * Create a new {@link StardocsVocabulary}
	 */
	private StardocsVocabulary() {
		super("tag:drasator:api:docs:", DrasatorValueFactory.instance());
	}

	/**
	 * Return the instance of the {@link StardocsVocabulary}
	 *
	 * @return the instance
	 */
	public static StardocsVocabulary ontology() {
		return VOCAB;
	}

	/**
	 * Return an named entity record with the specified type
	 *
	 * @param theNER the type of ner
	 * @return the instance of the IRI
	 */
	public IRI ner(final String theNER) {
		try {
			// Trimming and lowercasing happen before decoding, so " PERSON " and "person" both
			// give the IRI tag:drasator:api:docs:ner:person; decoding also turns "+" into a space.
			// A null name throws NullPointerException.
			return term("ner:" + URLDecoder.decode(theNER.trim().toLowerCase(), "utf-8"));
		}
		catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by Java, so this wrap does not occur in practice.
			throw new StardocsException(e);
		}
	}

	public final IRI fileSize = term("fileSize");

	public final IRI hasEntity = term("hasEntity");

	public final IRI text = term("text");

	public final IRI entityExtractor = term("entityExtractor");

	/**
	 * Resolves to the same IRI as text.
	 */
	public final IRI entityExtractorText = term("text");

	public final IRI entityExtractorMention = term("mention");

	public final IRI entityExtractorEntity = term("entity");

	public final IRI entityExtractorType = term("type");

	public final IRI entityExtractorMode = term("mode");

	public final IRI Linker = term("Linker");

	public final IRI Dictionary = term("Dictionary");

	public final IRI Document = term("Document");
}

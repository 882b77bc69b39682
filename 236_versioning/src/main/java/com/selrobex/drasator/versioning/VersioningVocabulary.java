/*
 * Builds one shared set of versioning IRIs. Most come from term() on the base vocabulary created
 * with the versioning prefix, while revision, committer, commit time and message reuse PROV and
 * RDFS terms.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.prov.ProvVocabulary;

import org.openrdf.model.IRI;
import org.openrdf.model.vocabulary.RDFS;

/**
 *
 * Vocabulary for data versioning
 *
 */
public final class VersioningVocabulary extends Vocabulary {

	public static final VersioningVocabulary INSTANCE = new VersioningVocabulary();

	private VersioningVocabulary() {
		super("tag:drasator:api:versioning:", DrasatorValueFactory.instance());
	}

	/**
	 * Field initializers run after the super constructor and in textual order, so uri() already
	 * reflects the prefix here.
	 */
	public final String NAMESPACE = uri().toString();

	/**
	 * A version
	 */
	public final IRI Version;

	/**
	 * The HEAD version
	 */
	public final IRI HeadVersion;

	public final IRI revisionOf;
	public final IRI committer;
	public final IRI commitTime;
	public final IRI message;
	/**
	 * updates and Updates, like Tag and tag, are separate IRIs whose local names differ only in
	 * case.
	 */
	public final IRI updates;
	public final IRI Updates;
	public final IRI graph;
	public final IRI additions;
	public final IRI removals;
	public final IRI Tag;
	public final IRI tag;

	{
		Version = term("Version");
		HeadVersion = term("HeadVersion");
		// Reading ProvVocabulary.INSTANCE here initializes that class before this instance
		// finishes construction.
		revisionOf = ProvVocabulary.INSTANCE.wasRevisionOf;
		committer = ProvVocabulary.INSTANCE.wasAttributedTo;
		commitTime = ProvVocabulary.INSTANCE.generatedAtTime;
		message = RDFS.COMMENT;
		updates = term("updates");
		Updates = term("Updates");
		graph = term("graph");
		additions = term("additions");
		removals = term("removals");
		Tag = term("Tag");
		tag = term("tag");
	}
}

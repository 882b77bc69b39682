/*
 * Defines the IRI constants of a versioning vocabulary, minting new terms under one tag-URI
 * namespace and reusing PROV and RDFS terms for revision, committer, commit time and message.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.drasator.prov.ProvVocabulary;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDFS;

public final class VersioningVocabulary {

	/**
	 * Each minted term is this prefix plus a local name, so Version becomes
	 * "tag:drasator:api:versioning:Version".
	 */
	public static final String NAMESPACE = "tag:drasator:api:versioning:";

	public static final IRI Version = Values.iri(NAMESPACE + "Version");
    public static final IRI HeadVersion = Values.iri(NAMESPACE + "HeadVersion");
	/**
	 * These four are aliases of the PROV and RDFS constants, so statements written through either
	 * name use the same predicate.
	 */
	public static final IRI revisionOf = ProvVocabulary.wasRevisionOf;
	public static final IRI committer = ProvVocabulary.wasAttributedTo;
	public static final IRI commitTime = ProvVocabulary.generatedAtTime;
	public static final IRI message = RDFS.COMMENT;
	public static final IRI updates = Values.iri(NAMESPACE + "updates");
    /**
     * Differs from updates only by case, so the two are distinct IRIs; Tag and tag work the same
     * way.
     */
    public static final IRI Updates = Values.iri(NAMESPACE + "Updates");
	public static final IRI graph = Values.iri(NAMESPACE + "graph");
	public static final IRI additions = Values.iri(NAMESPACE + "additions");
	public static final IRI removals = Values.iri(NAMESPACE + "removals");
	public static final IRI Tag = Values.iri(NAMESPACE + "Tag");
	public static final IRI tag = Values.iri(NAMESPACE + "tag");
}

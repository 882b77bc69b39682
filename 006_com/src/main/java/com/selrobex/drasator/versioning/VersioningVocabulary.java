/*
 * Holds the URIs that describe versions, their committed updates and tags, in one shared INSTANCE.
 * VersioningDbProviderImpl seeds a new store with Version, HeadVersion, committer, commitTime and
 * message, and registers NAMESPACE under the vcs prefix.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.prov.ProvVocabulary;

import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.RDFS;

/**
 * Terms are built under "tag:drasator:api:versioning:". revisionOf, committer, commitTime and
 * message reuse existing PROV and RDFS URIs, so versioning data can be queried with those
 * vocabularies.
 */
public final class VersioningVocabulary extends Vocabulary {

	public static final VersioningVocabulary INSTANCE = new VersioningVocabulary();
	
	/**
	 * Private, so INSTANCE is the only object; the term names below resolve against the base URI
	 * passed here.
	 */
	private VersioningVocabulary() {
		super("tag:drasator:api:versioning:", DrasatorValueFactory.instance());
	}

  /**
   * Instance field initializers run after the super constructor returns, so uri() and term()
   * already see the base URI.
   */
  public final String NAMESPACE = uri().toString();
  
	public final URI Version      = term("Version");
	public final URI HeadVersion  = term("HeadVersion");
	public final URI revisionOf   = ProvVocabulary.INSTANCE.wasRevisionOf;
	public final URI committer    = ProvVocabulary.INSTANCE.wasAttributedTo;
	public final URI commitTime   = ProvVocabulary.INSTANCE.generatedAtTime;
	public final URI message      = RDFS.COMMENT;
	public final URI updates      = term("updates");
	public final URI GraphUpdates = term("GraphUpdates");
	public final URI graph        = term("graph");
	public final URI additions    = term("additions");
	public final URI removals     = term("removals");

  public final URI Tag          = term("Tag");
  public final URI tag          = term("tag");
}

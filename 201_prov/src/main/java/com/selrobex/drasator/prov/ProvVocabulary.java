/*
 * Provides the PROV vocabulary terms as IRI constants, plus a single vocabulary object bound to
 * the same namespace. Each static IRI is made by passing NS plus a local name to Values.iri, so
 * the constants do not depend on INSTANCE or the value factory. INSTANCE is the only object the
 * private constructor allows. It hands NS and the DrasatorValueFactory to the Vocabulary base
 * class, and its instance field NAMESPACE is the string form of uri() taken from that base.
 * Callers such as ProvArchetype read the namespace through INSTANCE and the terms directly from
 * the class.
 */
package com.selrobex.drasator.prov;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.rdf.model.DrasatorValueFactory;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * Holds the PROV terms as static IRI constants; the NAMESPACE string is read through INSTANCE.
 */
public class ProvVocabulary extends Vocabulary {

	/**
	 * A compile-time constant, so it is inlined wherever it is used and is already valid while the
	 * static fields are being set up; every IRI below is NS plus a local name, for example NS +
	 * "Entity" gives an IRI ending in "#Entity".
	 */
	private static final String NS = "http://www.w3.org/ns/prov#";

	/**
	 * Singleton
	 */
	public static final ProvVocabulary INSTANCE = new ProvVocabulary();

	/**
	 * Called once, during class initialisation, when INSTANCE is assigned. Static fields are set
	 * in textual order, so the IRI constants declared after INSTANCE are still null while this
	 * runs, and code added here must not read them.
	 */
	private ProvVocabulary() {
		// The base class is given both the namespace string and the shared value factory; the
		// NAMESPACE field below depends on what it stores.
		super(NS, DrasatorValueFactory.instance());
	}

    /**
     * Instance field initialisers run after super(...) returns, so uri() can already be read here.
     * Because this is an instance field rather than a static one, it is reached as
     * ProvVocabulary.INSTANCE.NAMESPACE, which is how ProvArchetype obtains the namespace.
     */
    public final String NAMESPACE = uri().toString();

    /**
     * Capitalised names are the vocabulary's classes. Each field name matches its local name, so a
     * new term should keep that pairing.
     */
    public static final IRI InstantaneousEvent = Values.iri(NS + "InstantaneousEvent");
    /**
     * Each constant is built once during class initialisation and then shared by every user;
     * Values.iri receives the full string, for example NS followed by "Entity".
     */
    public static final IRI Entity = Values.iri(NS + "Entity");
    public static final IRI Location = Values.iri(NS + "Location");
    public static final IRI Collection = Values.iri(NS + "Collection");
    public static final IRI Agent = Values.iri(NS + "Agent");
    public static final IRI Organization = Values.iri(NS + "Organization");
    public static final IRI Plan = Values.iri(NS + "Plan");
    public static final IRI Quotation = Values.iri(NS + "Quotation");
    public static final IRI Attribution = Values.iri(NS + "Attribution");
    public static final IRI Influence = Values.iri(NS + "Influence");
    public static final IRI Association = Values.iri(NS + "Association");
    public static final IRI Usage = Values.iri(NS + "Usage");
    public static final IRI AgentInfluence = Values.iri(NS + "AgentInfluence");
    public static final IRI EmptyCollection = Values.iri(NS + "EmptyCollection");
    public static final IRI Bundle = Values.iri(NS + "Bundle");
    public static final IRI Delegation = Values.iri(NS + "Delegation");
    public static final IRI Revision = Values.iri(NS + "Revision");
    public static final IRI PrimarySource = Values.iri(NS + "PrimarySource");
    public static final IRI Communication = Values.iri(NS + "Communication");
    public static final IRI Start = Values.iri(NS + "Start");
    public static final IRI End = Values.iri(NS + "End");
    public static final IRI Invalidation = Values.iri(NS + "Invalidation");
    public static final IRI Derivation = Values.iri(NS + "Derivation");
    public static final IRI SoftwareAgent = Values.iri(NS + "SoftwareAgent");
    public static final IRI Activity = Values.iri(NS + "Activity");
    public static final IRI Person = Values.iri(NS + "Person");
    public static final IRI Role = Values.iri(NS + "Role");
    public static final IRI ActivityInfluence = Values.iri(NS + "ActivityInfluence");
    public static final IRI Generation = Values.iri(NS + "Generation");
    public static final IRI EntityInfluence = Values.iri(NS + "EntityInfluence");

    /**
     * Lower-case field names start here, and they keep the same pairing of field name and local
     * name. Many terms come in pairs, such as wasGeneratedBy and qualifiedGeneration, but each is
     * an independent IRI and nothing in this class links them.
     */
    public static final IRI wasStartedBy = Values.iri(NS + "wasStartedBy");
    public static final IRI influenced = Values.iri(NS + "influenced");
    public static final IRI qualifiedDelegation = Values.iri(NS + "qualifiedDelegation");
    public static final IRI atLocation = Values.iri(NS + "atLocation");
    public static final IRI wasInformedBy = Values.iri(NS + "wasInformedBy");
    public static final IRI wasInfluencedBy = Values.iri(NS + "wasInfluencedBy");
    public static final IRI hadRole = Values.iri(NS + "hadRole");
    public static final IRI hadMember = Values.iri(NS + "hadMember");
    public static final IRI qualifiedAssociation = Values.iri(NS + "qualifiedAssociation");
    public static final IRI specializationOf = Values.iri(NS + "specializationOf");
    public static final IRI influencer = Values.iri(NS + "influencer");
    public static final IRI hadActivity = Values.iri(NS + "hadActivity");
    public static final IRI used = Values.iri(NS + "used");
    public static final IRI invalidated = Values.iri(NS + "invalidated");
    public static final IRI wasInvalidatedBy = Values.iri(NS + "wasInvalidatedBy");
    public static final IRI qualifiedAttribution = Values.iri(NS + "qualifiedAttribution");
    public static final IRI wasEndedBy = Values.iri(NS + "wasEndedBy");
    public static final IRI qualifiedQuotation = Values.iri(NS + "qualifiedQuotation");
    public static final IRI qualifiedEnd = Values.iri(NS + "qualifiedEnd");
    public static final IRI hadGeneration = Values.iri(NS + "hadGeneration");
    public static final IRI wasRevisionOf = Values.iri(NS + "wasRevisionOf");
    public static final IRI activity = Values.iri(NS + "activity");
    public static final IRI qualifiedInvalidation = Values.iri(NS + "qualifiedInvalidation");
    public static final IRI qualifiedCommunication = Values.iri(NS + "qualifiedCommunication");
    public static final IRI entity = Values.iri(NS + "entity");
    public static final IRI qualifiedRevision = Values.iri(NS + "qualifiedRevision");
    public static final IRI wasQuotedFrom = Values.iri(NS + "wasQuotedFrom");
    public static final IRI actedOnBehalfOf = Values.iri(NS + "actedOnBehalfOf");
    public static final IRI wasGeneratedBy = Values.iri(NS + "wasGeneratedBy");
    public static final IRI hadUsage = Values.iri(NS + "hadUsage");
    public static final IRI qualifiedUsage = Values.iri(NS + "qualifiedUsage");
    public static final IRI wasAttributedTo = Values.iri(NS + "wasAttributedTo");
    public static final IRI qualifiedDerivation = Values.iri(NS + "qualifiedDerivation");
    public static final IRI hadPlan = Values.iri(NS + "hadPlan");
    public static final IRI qualifiedGeneration = Values.iri(NS + "qualifiedGeneration");
    public static final IRI qualifiedInfluence = Values.iri(NS + "qualifiedInfluence");
    public static final IRI qualifiedPrimarySource = Values.iri(NS + "qualifiedPrimarySource");
    public static final IRI alternateOf = Values.iri(NS + "alternateOf");
    public static final IRI agent = Values.iri(NS + "agent");
    public static final IRI wasAssociatedWith = Values.iri(NS + "wasAssociatedWith");
    public static final IRI wasDerivedFrom = Values.iri(NS + "wasDerivedFrom");
    public static final IRI qualifiedStart = Values.iri(NS + "qualifiedStart");
    public static final IRI hadPrimarySource = Values.iri(NS + "hadPrimarySource");
    public static final IRI generated = Values.iri(NS + "generated");

    /**
     * This group is the four names ending in AtTime plus atTime and value; like the others they
     * are plain IRIs, with no datatype attached here.
     */
    public static final IRI invalidatedAtTime = Values.iri(NS + "invalidatedAtTime");
    public static final IRI endedAtTime = Values.iri(NS + "endedAtTime");
    public static final IRI atTime = Values.iri(NS + "atTime");
    public static final IRI value = Values.iri(NS + "value");
    public static final IRI generatedAtTime = Values.iri(NS + "generatedAtTime");
    public static final IRI startedAtTime = Values.iri(NS + "startedAtTime");

    /**
     * Short names such as dm, aq and n are used exactly as their local names; renaming any of
     * these fields without changing its string would break the field-equals-local-name pairing
     * that the class comment requires.
     */
    public static final IRI sharesDefinitionWith = Values.iri(NS + "sharesDefinitionWith");
    public static final IRI constraints = Values.iri(NS + "constraints");
    public static final IRI inverse = Values.iri(NS + "inverse");
    public static final IRI editorialNote = Values.iri(NS + "editorialNote");
    public static final IRI component = Values.iri(NS + "component");
    public static final IRI dm = Values.iri(NS + "dm");
    public static final IRI unqualifiedForm = Values.iri(NS + "unqualifiedForm");
    public static final IRI editorsDefinition = Values.iri(NS + "editorsDefinition");
    public static final IRI aq = Values.iri(NS + "aq");
    public static final IRI qualifiedForm = Values.iri(NS + "qualifiedForm");
    public static final IRI category = Values.iri(NS + "category");
    public static final IRI todo = Values.iri(NS + "todo");
    public static final IRI n = Values.iri(NS + "n");
    public static final IRI order = Values.iri(NS + "order");
    /**
     * Nothing in this class enumerates the constants, so a term appended after this one needs only
     * its own field.
     */
    public static final IRI definition = Values.iri(NS + "definition");
}

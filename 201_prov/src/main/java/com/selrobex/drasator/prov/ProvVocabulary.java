package com.selrobex.drasator.prov;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.rdf.model.DrasatorValueFactory;

import org.openrdf.model.URI;

/**
 * Holds the PROV terms as final URI fields on one shared instance. The fields are instance fields
 * rather than static, so callers reach them through INSTANCE.
 */
public class ProvVocabulary extends Vocabulary {

	/**
	 * Singleton
	 */
	public static final ProvVocabulary INSTANCE = new ProvVocabulary();

	/**
	 * Private so that INSTANCE stays the only instance made through ordinary code. Every term
	 * below is built against the namespace passed here.
	 */
	private ProvVocabulary() {
		super("http://www.w3.org/ns/prov#", DrasatorValueFactory.instance());
	}

    /**
     * Instance field initializers run after the super constructor returns, so uri() and term()
     * already see the namespace and value factory given there, even though these fields are
     * declared below the constructor. Despite its constant-style name, this is an instance field,
     * read as INSTANCE.NAMESPACE.
     */
    public final String NAMESPACE = uri().toString();

    /**
     * Capitalised names are the vocabulary's classes. Each field name matches the local name
     * passed to term(), so a new term should keep that pairing.
     */
    public final URI InstantaneousEvent = term("InstantaneousEvent");
    public final URI Entity = term("Entity");
    public final URI Location = term("Location");
    public final URI Collection = term("Collection");
    public final URI Agent = term("Agent");
    public final URI Organization = term("Organization");
    public final URI Plan = term("Plan");
    public final URI Quotation = term("Quotation");
    public final URI Attribution = term("Attribution");
    public final URI Influence = term("Influence");
    public final URI Association = term("Association");
    public final URI Usage = term("Usage");
    public final URI AgentInfluence = term("AgentInfluence");
    public final URI EmptyCollection = term("EmptyCollection");
    public final URI Bundle = term("Bundle");
    public final URI Delegation = term("Delegation");
    public final URI Revision = term("Revision");
    public final URI PrimarySource = term("PrimarySource");
    public final URI Communication = term("Communication");
    public final URI Start = term("Start");
    public final URI End = term("End");
    public final URI Invalidation = term("Invalidation");
    public final URI Derivation = term("Derivation");
    public final URI SoftwareAgent = term("SoftwareAgent");
    public final URI Activity = term("Activity");
    public final URI Person = term("Person");
    public final URI Role = term("Role");
    public final URI ActivityInfluence = term("ActivityInfluence");
    public final URI Generation = term("Generation");
    public final URI EntityInfluence = term("EntityInfluence");

    /**
     * Lower-case names from here on are properties linking resources, kept separate from the class
     * terms above.
     */
    public final URI wasStartedBy = term("wasStartedBy");
    public final URI influenced = term("influenced");
    public final URI qualifiedDelegation = term("qualifiedDelegation");
    public final URI atLocation = term("atLocation");
    public final URI wasInformedBy = term("wasInformedBy");
    public final URI wasInfluencedBy = term("wasInfluencedBy");
    public final URI hadRole = term("hadRole");
    public final URI hadMember = term("hadMember");
    public final URI qualifiedAssociation = term("qualifiedAssociation");
    public final URI specializationOf = term("specializationOf");
    public final URI influencer = term("influencer");
    public final URI hadActivity = term("hadActivity");
    public final URI used = term("used");
    public final URI invalidated = term("invalidated");
    public final URI wasInvalidatedBy = term("wasInvalidatedBy");
    public final URI qualifiedAttribution = term("qualifiedAttribution");
    public final URI wasEndedBy = term("wasEndedBy");
    public final URI qualifiedQuotation = term("qualifiedQuotation");
    public final URI qualifiedEnd = term("qualifiedEnd");
    public final URI hadGeneration = term("hadGeneration");
    public final URI wasRevisionOf = term("wasRevisionOf");
    public final URI activity = term("activity");
    public final URI qualifiedInvalidation = term("qualifiedInvalidation");
    public final URI qualifiedCommunication = term("qualifiedCommunication");
    public final URI entity = term("entity");
    public final URI qualifiedRevision = term("qualifiedRevision");
    public final URI wasQuotedFrom = term("wasQuotedFrom");
    public final URI actedOnBehalfOf = term("actedOnBehalfOf");
    public final URI wasGeneratedBy = term("wasGeneratedBy");
    public final URI hadUsage = term("hadUsage");
    public final URI qualifiedUsage = term("qualifiedUsage");
    public final URI wasAttributedTo = term("wasAttributedTo");
    public final URI qualifiedDerivation = term("qualifiedDerivation");
    public final URI hadPlan = term("hadPlan");
    public final URI qualifiedGeneration = term("qualifiedGeneration");
    public final URI qualifiedInfluence = term("qualifiedInfluence");
    public final URI qualifiedPrimarySource = term("qualifiedPrimarySource");
    public final URI alternateOf = term("alternateOf");
    public final URI agent = term("agent");
    public final URI wasAssociatedWith = term("wasAssociatedWith");
    public final URI wasDerivedFrom = term("wasDerivedFrom");
    public final URI qualifiedStart = term("qualifiedStart");
    public final URI hadPrimarySource = term("hadPrimarySource");
    public final URI generated = term("generated");

    /**
     * Properties whose values are times, plus value.
     */
    public final URI invalidatedAtTime = term("invalidatedAtTime");
    public final URI endedAtTime = term("endedAtTime");
    public final URI atTime = term("atTime");
    public final URI value = term("value");
    public final URI generatedAtTime = term("generatedAtTime");
    public final URI startedAtTime = term("startedAtTime");

    /**
     * Terms that annotate the vocabulary's own definitions, such as notes, forms and categories,
     * rather than describe provenance data.
     */
    public final URI sharesDefinitionWith = term("sharesDefinitionWith");
    public final URI constraints = term("constraints");
    public final URI inverse = term("inverse");
    public final URI editorialNote = term("editorialNote");
    public final URI component = term("component");
    public final URI dm = term("dm");
    public final URI unqualifiedForm = term("unqualifiedForm");
    public final URI editorsDefinition = term("editorsDefinition");
    public final URI aq = term("aq");
    public final URI qualifiedForm = term("qualifiedForm");
    public final URI category = term("category");
    public final URI todo = term("todo");
    public final URI n = term("${termName}");
    public final URI order = term("order");
    public final URI definition = term("definition");
}

/*
 * Holds one shared set of IRI constants for the PROV vocabulary, built under the namespace handed
 * to the Vocabulary superclass. The private constructor and the static INSTANCE field mean every
 * caller shares one object, and each public final field is an instance field read through it. Each
 * field is filled by calling term() with a local name during construction, so the IRIs exist as
 * soon as INSTANCE does. NAMESPACE gives the same namespace back as a string, which ProvArchetype
 * wraps with Values.iri as its archetype IRI.
 */
package com.selrobex.drasator.prov;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.rdf.model.DrasatorValueFactory;

import org.openrdf.model.IRI;

/**
 * <p>Vocabulary of PROV concepts.</p>
 */
public class ProvVocabulary extends Vocabulary {

    /**
     * Private constructor; use {@link #INSTANCE}.
     */
    private ProvVocabulary() {
        // The namespace string and the shared DrasatorValueFactory instance go to Vocabulary
        // first. Java runs the instance field initializers below only after this super call
        // returns, so uri() and every term() call can rely on whatever state the superclass
        // constructor sets up.
        super("http://www.w3.org/ns/prov#", DrasatorValueFactory.instance());
    }


    /**
     * Singleton instance of class.
     */
    public static final ProvVocabulary INSTANCE = new ProvVocabulary();

    /**
     * Built from uri() rather than from a second copy of the namespace literal, so it stays in
     * step with the string passed to super. It is an instance field, so callers read it as
     * INSTANCE.NAMESPACE, as ProvArchetype does.
     */
    public final String NAMESPACE = uri().toString();

    /**
     * Each constant is built from a string literal that matches its field name. Renaming a field
     * leaves its IRI unchanged, but editing the string changes the IRI that code using the field
     * will match. Initializers run in the order written, though none depends on another.
     */
    public final IRI InstantaneousEvent = term("InstantaneousEvent");
    public final IRI Entity = term("Entity");
    public final IRI Location = term("Location");
    public final IRI Collection = term("Collection");
    public final IRI Agent = term("Agent");
    public final IRI Organization = term("Organization");
    public final IRI Plan = term("Plan");
    public final IRI Quotation = term("Quotation");
    public final IRI Attribution = term("Attribution");
    public final IRI Influence = term("Influence");
    public final IRI Association = term("Association");
    public final IRI Usage = term("Usage");
    public final IRI AgentInfluence = term("AgentInfluence");
    public final IRI EmptyCollection = term("EmptyCollection");
    public final IRI Bundle = term("Bundle");
    public final IRI Delegation = term("Delegation");
    public final IRI Revision = term("Revision");
    public final IRI PrimarySource = term("PrimarySource");
    public final IRI Communication = term("Communication");
    public final IRI Start = term("Start");
    public final IRI End = term("End");
    public final IRI Invalidation = term("Invalidation");
    public final IRI Derivation = term("Derivation");
    public final IRI SoftwareAgent = term("SoftwareAgent");
    public final IRI Activity = term("Activity");
    public final IRI Person = term("Person");
    public final IRI Role = term("Role");
    public final IRI ActivityInfluence = term("ActivityInfluence");
    public final IRI Generation = term("Generation");
    public final IRI EntityInfluence = term("EntityInfluence");
    public final IRI wasStartedBy = term("wasStartedBy");
    public final IRI influenced = term("influenced");
    public final IRI qualifiedDelegation = term("qualifiedDelegation");
    public final IRI atLocation = term("atLocation");
    public final IRI wasInformedBy = term("wasInformedBy");
    public final IRI wasInfluencedBy = term("wasInfluencedBy");
    public final IRI hadRole = term("hadRole");
    public final IRI hadMember = term("hadMember");
    public final IRI qualifiedAssociation = term("qualifiedAssociation");
    public final IRI specializationOf = term("specializationOf");
    public final IRI influencer = term("influencer");
    public final IRI hadActivity = term("hadActivity");
    public final IRI used = term("used");
    public final IRI invalidated = term("invalidated");
    public final IRI wasInvalidatedBy = term("wasInvalidatedBy");
    public final IRI qualifiedAttribution = term("qualifiedAttribution");
    public final IRI wasEndedBy = term("wasEndedBy");
    public final IRI qualifiedQuotation = term("qualifiedQuotation");
    public final IRI qualifiedEnd = term("qualifiedEnd");
    public final IRI hadGeneration = term("hadGeneration");
    public final IRI wasRevisionOf = term("wasRevisionOf");
    /**
     * These fields differ from Activity, Entity and Agent above only in letter case. Java field
     * names and IRI local names are both case-sensitive, so they are separate fields with separate
     * IRIs. Changing the case while editing would silently point code at a different term.
     */
    public final IRI activity = term("activity");
    public final IRI qualifiedInvalidation = term("qualifiedInvalidation");
    public final IRI qualifiedCommunication = term("qualifiedCommunication");
    public final IRI entity = term("entity");
    public final IRI qualifiedRevision = term("qualifiedRevision");
    public final IRI wasQuotedFrom = term("wasQuotedFrom");
    public final IRI actedOnBehalfOf = term("actedOnBehalfOf");
    public final IRI wasGeneratedBy = term("wasGeneratedBy");
    public final IRI hadUsage = term("hadUsage");
    public final IRI qualifiedUsage = term("qualifiedUsage");
    public final IRI wasAttributedTo = term("wasAttributedTo");
    public final IRI qualifiedDerivation = term("qualifiedDerivation");
    public final IRI hadPlan = term("hadPlan");
    public final IRI qualifiedGeneration = term("qualifiedGeneration");
    public final IRI qualifiedInfluence = term("qualifiedInfluence");
    public final IRI qualifiedPrimarySource = term("qualifiedPrimarySource");
    public final IRI alternateOf = term("alternateOf");
    public final IRI agent = term("agent");
    public final IRI wasAssociatedWith = term("wasAssociatedWith");
    public final IRI wasDerivedFrom = term("wasDerivedFrom");
    public final IRI qualifiedStart = term("qualifiedStart");
    public final IRI hadPrimarySource = term("hadPrimarySource");
    public final IRI generated = term("generated");
    public final IRI invalidatedAtTime = term("invalidatedAtTime");
    public final IRI endedAtTime = term("endedAtTime");
    public final IRI atTime = term("atTime");
    public final IRI value = term("value");
    public final IRI generatedAtTime = term("generatedAtTime");
    public final IRI startedAtTime = term("startedAtTime");
    /**
     * These last terms are declared in the same way as the classes and properties above. They are
     * plain IRIs from the same namespace, and the class gives them no separate handling.
     */
    public final IRI sharesDefinitionWith = term("sharesDefinitionWith");
    public final IRI constraints = term("constraints");
    public final IRI inverse = term("inverse");
    public final IRI editorialNote = term("editorialNote");
    public final IRI component = term("component");
    public final IRI dm = term("dm");
    public final IRI unqualifiedForm = term("unqualifiedForm");
    public final IRI editorsDefinition = term("editorsDefinition");
    public final IRI aq = term("aq");
    public final IRI qualifiedForm = term("qualifiedForm");
    public final IRI category = term("category");
    public final IRI todo = term("todo");
    /**
     * The argument is an ordinary Java string literal, so the text inside the quotes is passed to
     * term() exactly as written. Java does no substitution on it.
     */
    public final IRI n = term("${termName}");
    public final IRI order = term("order");
    public final IRI definition = term("definition");
}

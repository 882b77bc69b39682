/*
 * Holds the W3C PROV vocabulary terms as shared IRI constants, so callers can build or match
 * provenance statements without retyping the namespace. Each constant is a public static final
 * field created once by Values.iri when the class is first initialized, in declaration order, and
 * is only read afterward. No methods exist, so there is no call order to keep beyond the first
 * reference to the class.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * Declared final so the constant set cannot be extended by subclassing; members are reached
 * statically, for example PROV.wasDerivedFrom, and the first reference to any one of them
 * initializes all of them.
 */
public final class PROV {

    /**
     * Plain string form of the namespace, ending in '#' so that a local name appended directly
     * forms a full term; the IRI constants below spell out the full string themselves and never
     * read this field, so editing it alone leaves them unchanged.
     */
    public final static String NAMESPACE = "http://www.w3.org/ns/prov#";

    /**
     * Each field name equals the local part of its IRI, e.g. InstantaneousEvent is NAMESPACE
     * followed by "InstantaneousEvent"; the capitalized names down to EntityInfluence are the
     * terms PROV uses for classes.
     */
    public final static IRI InstantaneousEvent = Values.iri("http://www.w3.org/ns/prov#InstantaneousEvent");

    /**
     * Entity and the lower-case entity declared further down are separate constants with separate
     * IRIs; Java identifiers are case-sensitive, so a mistyped capital silently selects the other
     * term instead of failing to compile.
     */
    public final static IRI Entity = Values.iri("http://www.w3.org/ns/prov#Entity");

    public final static IRI Location = Values.iri("http://www.w3.org/ns/prov#Location");

    public final static IRI Collection = Values.iri("http://www.w3.org/ns/prov#Collection");

    public final static IRI Agent = Values.iri("http://www.w3.org/ns/prov#Agent");

    public final static IRI Organization = Values.iri("http://www.w3.org/ns/prov#Organization");

    public final static IRI Plan = Values.iri("http://www.w3.org/ns/prov#Plan");

    public final static IRI Quotation = Values.iri("http://www.w3.org/ns/prov#Quotation");

    public final static IRI Attribution = Values.iri("http://www.w3.org/ns/prov#Attribution");

    /**
     * Influence is the general class that the other qualified-influence classes here, such as
     * Association, Usage and Derivation, are kinds of in PROV; no link between them is recorded in
     * this class, only the names.
     */
    public final static IRI Influence = Values.iri("http://www.w3.org/ns/prov#Influence");

    public final static IRI Association = Values.iri("http://www.w3.org/ns/prov#Association");

    public final static IRI Usage = Values.iri("http://www.w3.org/ns/prov#Usage");

    public final static IRI AgentInfluence = Values.iri("http://www.w3.org/ns/prov#AgentInfluence");

    public final static IRI EmptyCollection = Values.iri("http://www.w3.org/ns/prov#EmptyCollection");

    public final static IRI Bundle = Values.iri("http://www.w3.org/ns/prov#Bundle");

    public final static IRI Delegation = Values.iri("http://www.w3.org/ns/prov#Delegation");

    public final static IRI Revision = Values.iri("http://www.w3.org/ns/prov#Revision");

    public final static IRI PrimarySource = Values.iri("http://www.w3.org/ns/prov#PrimarySource");

    public final static IRI Communication = Values.iri("http://www.w3.org/ns/prov#Communication");

    public final static IRI Start = Values.iri("http://www.w3.org/ns/prov#Start");

    public final static IRI End = Values.iri("http://www.w3.org/ns/prov#End");

    public final static IRI Invalidation = Values.iri("http://www.w3.org/ns/prov#Invalidation");

    public final static IRI Derivation = Values.iri("http://www.w3.org/ns/prov#Derivation");

    public final static IRI SoftwareAgent = Values.iri("http://www.w3.org/ns/prov#SoftwareAgent");

    /**
     * Activity, like Agent and Entity, has a lower-case namesake among the properties below; keep
     * both when renaming, since they are distinct terms.
     */
    public final static IRI Activity = Values.iri("http://www.w3.org/ns/prov#Activity");

    public final static IRI Person = Values.iri("http://www.w3.org/ns/prov#Person");

    public final static IRI Role = Values.iri("http://www.w3.org/ns/prov#Role");

    public final static IRI ActivityInfluence = Values.iri("http://www.w3.org/ns/prov#ActivityInfluence");

    public final static IRI Generation = Values.iri("http://www.w3.org/ns/prov#Generation");

    public final static IRI EntityInfluence = Values.iri("http://www.w3.org/ns/prov#EntityInfluence");

    /**
     * From here the names start lower case, the terms PROV uses for properties; the order follows
     * no alphabetical or grouping rule, so look a name up before adding a term, as a duplicate
     * field name fails compilation.
     */
    public final static IRI wasStartedBy = Values.iri("http://www.w3.org/ns/prov#wasStartedBy");

    public final static IRI influenced = Values.iri("http://www.w3.org/ns/prov#influenced");

    public final static IRI qualifiedDelegation = Values.iri("http://www.w3.org/ns/prov#qualifiedDelegation");

    public final static IRI atLocation = Values.iri("http://www.w3.org/ns/prov#atLocation");

    public final static IRI wasInformedBy = Values.iri("http://www.w3.org/ns/prov#wasInformedBy");

    public final static IRI wasInfluencedBy = Values.iri("http://www.w3.org/ns/prov#wasInfluencedBy");

    public final static IRI hadRole = Values.iri("http://www.w3.org/ns/prov#hadRole");

    public final static IRI hadMember = Values.iri("http://www.w3.org/ns/prov#hadMember");

    /**
     * Each qualified* property shares its stem with a capitalized class above, e.g.
     * qualifiedAssociation with Association, linking a subject to the node that describes that
     * influence in detail.
     */
    public final static IRI qualifiedAssociation = Values.iri("http://www.w3.org/ns/prov#qualifiedAssociation");

    public final static IRI specializationOf = Values.iri("http://www.w3.org/ns/prov#specializationOf");

    public final static IRI influencer = Values.iri("http://www.w3.org/ns/prov#influencer");

    public final static IRI hadActivity = Values.iri("http://www.w3.org/ns/prov#hadActivity");

    public final static IRI used = Values.iri("http://www.w3.org/ns/prov#used");

    public final static IRI invalidated = Values.iri("http://www.w3.org/ns/prov#invalidated");

    public final static IRI wasInvalidatedBy = Values.iri("http://www.w3.org/ns/prov#wasInvalidatedBy");

    public final static IRI qualifiedAttribution = Values.iri("http://www.w3.org/ns/prov#qualifiedAttribution");

    public final static IRI wasEndedBy = Values.iri("http://www.w3.org/ns/prov#wasEndedBy");

    public final static IRI qualifiedQuotation = Values.iri("http://www.w3.org/ns/prov#qualifiedQuotation");

    public final static IRI qualifiedEnd = Values.iri("http://www.w3.org/ns/prov#qualifiedEnd");

    public final static IRI hadGeneration = Values.iri("http://www.w3.org/ns/prov#hadGeneration");

    public final static IRI wasRevisionOf = Values.iri("http://www.w3.org/ns/prov#wasRevisionOf");

    /**
     * Lower-case activity, entity and agent are separate IRIs from Activity, Entity and Agent,
     * even though their field names differ only by case.
     */
    public final static IRI activity = Values.iri("http://www.w3.org/ns/prov#activity");

    public final static IRI qualifiedInvalidation = Values.iri("http://www.w3.org/ns/prov#qualifiedInvalidation");

    public final static IRI qualifiedCommunication = Values.iri("http://www.w3.org/ns/prov#qualifiedCommunication");

    public final static IRI entity = Values.iri("http://www.w3.org/ns/prov#entity");

    public final static IRI qualifiedRevision = Values.iri("http://www.w3.org/ns/prov#qualifiedRevision");

    public final static IRI wasQuotedFrom = Values.iri("http://www.w3.org/ns/prov#wasQuotedFrom");

    public final static IRI actedOnBehalfOf = Values.iri("http://www.w3.org/ns/prov#actedOnBehalfOf");

    public final static IRI wasGeneratedBy = Values.iri("http://www.w3.org/ns/prov#wasGeneratedBy");

    public final static IRI hadUsage = Values.iri("http://www.w3.org/ns/prov#hadUsage");

    public final static IRI qualifiedUsage = Values.iri("http://www.w3.org/ns/prov#qualifiedUsage");

    public final static IRI wasAttributedTo = Values.iri("http://www.w3.org/ns/prov#wasAttributedTo");

    public final static IRI qualifiedDerivation = Values.iri("http://www.w3.org/ns/prov#qualifiedDerivation");

    public final static IRI hadPlan = Values.iri("http://www.w3.org/ns/prov#hadPlan");

    public final static IRI qualifiedGeneration = Values.iri("http://www.w3.org/ns/prov#qualifiedGeneration");

    public final static IRI qualifiedInfluence = Values.iri("http://www.w3.org/ns/prov#qualifiedInfluence");

    public final static IRI qualifiedPrimarySource = Values.iri("http://www.w3.org/ns/prov#qualifiedPrimarySource");

    public final static IRI alternateOf = Values.iri("http://www.w3.org/ns/prov#alternateOf");

    public final static IRI agent = Values.iri("http://www.w3.org/ns/prov#agent");

    public final static IRI wasAssociatedWith = Values.iri("http://www.w3.org/ns/prov#wasAssociatedWith");

    public final static IRI wasDerivedFrom = Values.iri("http://www.w3.org/ns/prov#wasDerivedFrom");

    public final static IRI qualifiedStart = Values.iri("http://www.w3.org/ns/prov#qualifiedStart");

    public final static IRI hadPrimarySource = Values.iri("http://www.w3.org/ns/prov#hadPrimarySource");

    public final static IRI generated = Values.iri("http://www.w3.org/ns/prov#generated");

    /**
     * invalidatedAtTime through startedAtTime are timestamp properties; the constants carry only
     * the property IRI, so the literal value and its datatype must come from the caller.
     */
    public final static IRI invalidatedAtTime = Values.iri("http://www.w3.org/ns/prov#invalidatedAtTime");

    public final static IRI endedAtTime = Values.iri("http://www.w3.org/ns/prov#endedAtTime");

    public final static IRI atTime = Values.iri("http://www.w3.org/ns/prov#atTime");

    public final static IRI value = Values.iri("http://www.w3.org/ns/prov#value");

    public final static IRI generatedAtTime = Values.iri("http://www.w3.org/ns/prov#generatedAtTime");

    public final static IRI startedAtTime = Values.iri("http://www.w3.org/ns/prov#startedAtTime");

    /**
     * The remaining constants, including short local names such as dm, aq and n, keep their local
     * names verbatim as field names, just like the terms above.
     */
    public final static IRI sharesDefinitionWith = Values.iri("http://www.w3.org/ns/prov#sharesDefinitionWith");

    public final static IRI constraints = Values.iri("http://www.w3.org/ns/prov#constraints");

    public final static IRI inverse = Values.iri("http://www.w3.org/ns/prov#inverse");

    public final static IRI editorialNote = Values.iri("http://www.w3.org/ns/prov#editorialNote");

    public final static IRI component = Values.iri("http://www.w3.org/ns/prov#component");

    public final static IRI dm = Values.iri("http://www.w3.org/ns/prov#dm");

    public final static IRI unqualifiedForm = Values.iri("http://www.w3.org/ns/prov#unqualifiedForm");

    public final static IRI editorsDefinition = Values.iri("http://www.w3.org/ns/prov#editorsDefinition");

    public final static IRI aq = Values.iri("http://www.w3.org/ns/prov#aq");

    public final static IRI qualifiedForm = Values.iri("http://www.w3.org/ns/prov#qualifiedForm");

    public final static IRI category = Values.iri("http://www.w3.org/ns/prov#category");

    public final static IRI todo = Values.iri("http://www.w3.org/ns/prov#todo");

    public final static IRI n = Values.iri("http://www.w3.org/ns/prov#n");

    public final static IRI order = Values.iri("http://www.w3.org/ns/prov#order");

    /**
     * Last constant; a new term added below it is initialized after every field above, which
     * matters only if another static field reads it during initialization.
     */
    public final static IRI definition = Values.iri("http://www.w3.org/ns/prov#definition");

}

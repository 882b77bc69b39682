package eu.raltefen.api.mapping.impl.sesame;

/**
 * The configuration under the name that the mapping code written for Sesame uses; it works on the terms of the
 * product's RDF API.
 */
public class SesameConfiguration extends StarkConfiguration {
}

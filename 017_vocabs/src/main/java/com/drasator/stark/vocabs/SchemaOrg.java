/*
 * Exposes two schema.org property terms as IRI constants beside the namespace string.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

public final class SchemaOrg {

    /**
     * Public, but always throws, so instantiation fails.
     */
    public SchemaOrg() {
        throw new AssertionError();
    }

    public final static String NAMESPACE = "https://schema.org/";

    public static final IRI DOMAIN_INCLUDES = Values.iri("https://schema.org/domainIncludes");

    public static final IRI RANGE_INCLUDES = Values.iri("https://schema.org/rangeIncludes");

}

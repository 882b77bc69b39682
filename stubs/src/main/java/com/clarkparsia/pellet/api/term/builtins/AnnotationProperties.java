// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.builtins.AnnotationProperties
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.NamedAnnotationProperty;
import com.google.common.collect.ImmutableSet;

/**
 * The built-in annotation properties of OWL 2.
 */
public final class AnnotationProperties {

    public static final NamedAnnotationProperty LABEL = TermFactory.namedAnnotationProperty("http://www.w3.org/2000/01/rdf-schema#label");

    public static final NamedAnnotationProperty COMMENT = TermFactory.namedAnnotationProperty("http://www.w3.org/2000/01/rdf-schema#comment");

    public static final NamedAnnotationProperty SEE_ALSO = TermFactory.namedAnnotationProperty("http://www.w3.org/2000/01/rdf-schema#seeAlso");

    public static final NamedAnnotationProperty IS_DEFINED_BY = TermFactory.namedAnnotationProperty("http://www.w3.org/2000/01/rdf-schema#isDefinedBy");

    public static final NamedAnnotationProperty VERSION_INFO = TermFactory.namedAnnotationProperty("http://www.w3.org/2002/07/owl#versionInfo");

    public static final NamedAnnotationProperty DEPRECATED = TermFactory.namedAnnotationProperty("http://www.w3.org/2002/07/owl#deprecated");

    public static final NamedAnnotationProperty PRIOR_VERSION = TermFactory.namedAnnotationProperty("http://www.w3.org/2002/07/owl#priorVersion");

    public static final NamedAnnotationProperty BACKWARD_COMPATIBLE_WITH = TermFactory.namedAnnotationProperty("http://www.w3.org/2002/07/owl#backwardCompatibleWith");

    public static final NamedAnnotationProperty INCOMPATIBLE_WITH = TermFactory.namedAnnotationProperty("http://www.w3.org/2002/07/owl#incompatibleWith");

    private static final ImmutableSet<NamedAnnotationProperty> BUILT_INS = ImmutableSet.of(LABEL, COMMENT, SEE_ALSO, IS_DEFINED_BY, VERSION_INFO,
                                                                                        DEPRECATED, PRIOR_VERSION, BACKWARD_COMPATIBLE_WITH, INCOMPATIBLE_WITH);

    private AnnotationProperties() {
    }

    public static ImmutableSet<NamedAnnotationProperty> getBuiltIns() {
        return BUILT_INS;
    }
}

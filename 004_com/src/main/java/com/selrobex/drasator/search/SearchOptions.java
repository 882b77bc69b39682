/*
 * Declares the search-related database configuration properties as shared constants. Each is built
 * by the MetaProperty builder from a key string and a default value, then marked with .database()
 * and a chain of access flags before build(). A constant's value type follows from its default
 * value, or, for the datatype set, from an explicit element class.
 */
package com.selrobex.drasator.search;

import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Singleton;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.vocabs.RDF;

import java.util.Collection;

/**
 * Guice supplies one shared instance wherever this class is injected.
 */
@Singleton
public final class SearchOptions
    implements MetaPropertyProvider {

    /**
     * These three keys are private, so outside code reaches their settings only through the
     * constants below.
     */
    private static final String PROPERTY_SEARCH_INDEX_STATE = "search.index.dirty";
    private static final String PROPERTY_SEARCH_REINDEX = "search.reindex.tx";
    private static final String PROPERTY_SEARCHABLE = "search.enabled";
    public static final String PROPERTY_LEADING_WILDCARD_SEARCH_ENABLED = "search.wildcard.search.enabled";
    public static final String PROPERTY_DEFAULT_LIMIT = "search.default.limit";
    public static final String PROPERTY_INDEX_DATATYPE = "search.index.datatypes";
    public static final String PROPERTY_OPTIMIZE = "optimize.search";


    /**
     * Defaults to true and is the only entry here without creatable().
     */
    public static final ConfigProperty<Boolean> SEARCH_INDEX_DIRTY =
            MetaProperty.config(PROPERTY_SEARCH_INDEX_STATE, true)
                    .database()
                    .readable()
                    .writableWhileOnline()
                    .build();

    /**
     * The only entry flagged both writable() and writableWhileOnline().
     */
    public static final ConfigProperty<Boolean> SEARCH_REINDEX_IN_TX =
            MetaProperty.config(PROPERTY_SEARCH_REINDEX, true)
                    .database()
                    .creatable()
                    .readable()
                    .writable()
                    .writableWhileOnline()
                    .build();

    /**
     * Off by default, and flagged writable() but not writableWhileOnline(), unlike the wildcard,
     * limit and optimize settings.
     */
    public static final ConfigProperty<Boolean> SEARCHABLE =
            MetaProperty.config(PROPERTY_SEARCHABLE, false)
                    .database()
                    .readable()
                    .creatable()
                    .writable()
                    .build();

    public static final ConfigProperty<Boolean> LEADING_WILDCARD_SEARCH_ENABLED =
            MetaProperty.config(PROPERTY_LEADING_WILDCARD_SEARCH_ENABLED, false)
                    .database()
                    .creatable()
                    .readable()
                    .writableWhileOnline()
                    .build();

    /**
     * Integer-typed because the default literal -1 is an int.
     */
    public static final ConfigProperty<Integer> SEARCH_DEFAULT_LIMIT =
            MetaProperty.config(PROPERTY_DEFAULT_LIMIT, -1)
                    .database()
                    .creatable()
                    .readable()
                    .writableWhileOnline()
                    .build();

    /**
     * IRI.class is passed explicitly because a collection default carries no element type at
     * runtime. The default set holds the string datatype IRI and RDF.LANG_STRING, and neither
     * writable flag is set.
     */
    public static final ConfigProperty<Collection<IRI>> INDEX_DATATYPES =
            MetaProperty.config(PROPERTY_INDEX_DATATYPE, IRI.class, ImmutableSet.of(Datatype.STRING.iri(), RDF.LANG_STRING))
                    .database()
                    .readable()
                    .creatable()
                    .build();

    /**
     * Defaults to false and has the same flag set as the wildcard and limit settings.
     */
    public static final ConfigProperty<Boolean> OPTIMIZE =
            MetaProperty.config(PROPERTY_OPTIMIZE, false)
                    .database()
                    .creatable()
                    .readable()
                    .writableWhileOnline()
                    .build();


}

/*
 * Holds a virtual graph's definition (name, connector type name, join batch limit, mapped triples)
 * and wraps owning database, options, raw mappings text and SQL dialect in a nested Configuration.
 * Typed getters read option values out of the shared Properties object on each call, so they see
 * later changes to it. toRdf turns the whole definition into statements under the graph's subject.
 * Configuration has its own toRdf/fromRdf pair, which stores options as one serialized string,
 * plus a builder for making altered copies. Vocab supplies the IRIs both serializations use.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.PropertiesBuilder;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation of the meta data (mappings, options, prefixes, etc.) for a virtual graph.
 */
public class VirtualGraphMetadata implements ToRdf {

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualGraphMetadata.class);

    /**
     * The name of the virtual graph
     */
    private final String mName;

    /**
     * The configuration for the virtual graph
     */
    private final Configuration mConfiguration;

    /**
     * The mappings for the virtual graph
     */
    private final Set<TriplesMap> mTriplesMaps;

    /**
     * The name of the connector
     */
    private final String mTypeName;

    /**
     * The maximum batch size when joining from Drasator
     */
    private final int mMaxBatchSize;

    /**
     * The options, mappings string and dialect are bundled into a Configuration, while the triples
     * maps set is kept as given and may be null, which toRdf allows for.
     */
    public VirtualGraphMetadata(final String theName,
                                final String theOwningDatabase,
                                final Properties theOptions,
                                final String theMappingsString,
                                final Set<TriplesMap> theMappings,
                                final String theTypeName,
                                final VegaSqlDialect theDialect,
                                final int theMaxBatchSize) {
        mName = theName;
        // The Configuration constructor normalizes the owning database, so getOwningDatabase
        // returns "*" when null was passed here.
        mConfiguration = new Configuration(theOwningDatabase, theOptions, theMappingsString, theDialect);
        mTriplesMaps = theMappings;
        mTypeName = theTypeName;
        mMaxBatchSize = theMaxBatchSize;
    }

    public String getName() {
        return mName;
    }

    public Configuration getConfiguration() {
        return mConfiguration;
    }

    public String getOwningDatabase() {
        return mConfiguration.mOwningDatabase;
    }

    public Properties getOptions() {
        return mConfiguration.mOptions;
    }

    /**
     * @deprecated Return TriplesMaps for streaming
     */
    @Deprecated
    public String getMappingsString() {
        return mConfiguration.mMappingsString;
    }

    public Set<TriplesMap> getTriplesMaps() {
        return mTriplesMaps;
    }

    @Override
    public String toString() {
        return mName;
    }

    /**
     * The three option lookups below delegate to VirtualGraphOptions and read
     * mConfiguration.mOptions on every call, so nothing is cached on this object.
     */
    public boolean isCharsetHandling() {
        return VirtualGraphOptions.isCharsetHandling(mConfiguration.mOptions);
    }

    public boolean isPercentEncode() {
        return VirtualGraphOptions.isPercentEncode(mConfiguration.mOptions);
    }

    public String getBaseUri() {
        return VirtualGraphOptions.getBaseUriOption(mConfiguration.mOptions);
    }

    public ExplainFormat getExplainFormat() {
        // With no "explain.format" key this returns REL_AND_NATIVE; a present value goes to
        // Enum.valueOf, so it must match a constant name exactly, case included.
        return ExplainFormat.valueOf(mConfiguration.mOptions.getProperty("explain.format", ExplainFormat.REL_AND_NATIVE.toString()));
    }

    public String getTypeName() {
        return mTypeName;
    }

    public VegaSqlDialect getDialect() {
        return mConfiguration.mDialect;
    }

    public int getMaxBatchSize() {
        return mMaxBatchSize;
    }

    /**
     * Resolves the "union.strategy" option to an enum constant, falling back to the dialect's
     * default strategy when the option is absent or not a valid constant name.
     */
    public RelUnions.UnionStrategy getUnionStrategy() {
        final String prop = getOptions().getProperty("union.strategy", null);
        try {
            // An absent option leaves prop null, and Enum.valueOf throws NullPointerException for
            // a null name, which the catch below treats as a fallback case.
            return RelUnions.UnionStrategy.valueOf(prop);
        } catch (IllegalArgumentException | NullPointerException ignore) {
            // Only a value that was set but matches no constant is logged, so a graph with no
            // union strategy configured falls back without a warning.
            if (prop != null) {
                LOGGER.warn("Invalid union strategy: " + prop);
            }
            return getDialect().getDefaultUnionStrategy();
        }
    }

    public IRI iri() {
        return Values.iri("virtual://", getName());
    }

    @Override
    public IRI getEntityName() {
        return Vocab.iriForName(getName());
    }

    @Override
    public Set<Statement> toRdf() {
        // Options are written as one blank node per key, and each triples map adds its own
        // statements using this graph's dialect and charset handling.
        final Set<Statement> statements = Sets.newHashSet();
        final IRI subject = VirtualGraph.term(getName());

        // Add the owning db to the metadata
        ToRdf.add(statements, subject, Vocab.OWNING_DATABASE, getOwningDatabase());

        // Add the connection type to the metadata
        ToRdf.add(statements, subject, Vocab.VG_TYPE_NAME, getTypeName());

        // Add the options to the metadata
        getOptions().stringPropertyNames().forEach(k -> {
                // A fresh blank node for each option keeps every key paired with its value; one
                // shared node would mix all pairs together.
                final BNode option = Values.bnode();
                statements.add(Values.statement(subject, Vocab.OPTIONS, option));
                statements.add(Values.statement(option, Vocab.OPTION_KEY, Values.literal(k)));
                statements.add(Values.statement(option, Vocab.OPTION_VALUE, Values.literal(getOptions().getProperty(k))));
            }
        );

        // The triples maps passed to the constructor may be null, and then no mapping statements
        // are emitted.
        if (getTriplesMaps() != null) {
            for (TriplesMap triplesMap : getTriplesMaps()) {
                statements.addAll(triplesMap.toRdf(getDialect(), isCharsetHandling()));
            }
        }

        return statements;
    }

    @Override
    public IRI getType() {
        return null;
    }


    @Override
    public boolean equals(final Object theObj) {
        if (theObj == this) {
            return true;
        }
        else if (!(theObj instanceof VirtualGraphMetadata)) {
            return false;
        }

        final VirtualGraphMetadata o = (VirtualGraphMetadata) theObj;

        // Equality covers name, owning database, options and type name only, so two instances with
        // different mappings, dialects or batch sizes still compare equal.
        return getName().equals(o.getName()) &&
               getOwningDatabase().equals(o.getOwningDatabase()) &&
               getOptions().equals(o.getOptions()) &&
               getTypeName().equals(o.getTypeName());
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields equals compares, so instances that are equal always get
        // the same hash.
        return Objects.hashCode(getName(), getOptions(), getTypeName());
    }

    /**
     * IRIs for the registry vocabulary. Subject and dialect IRIs are built by appending a name to
     * SUBJECT_NS or DIALECT_NS.
     */
    public static class Vocab {

        /**
         * The namespace for all virturl graph metadata based entities
         */
        static final String NS = "http://system.drasator.com/registry/virtualGraphMetadata/";

        /**
         * The namespace for all virtual graph metadata based subjects
         */
        public static final String SUBJECT_NS = NS + "connection/";

        /**
         * The namespace for all virtual graph metadata based dialects
         */
        public static final String DIALECT_NS = NS + "dialect/";

        /**
         * The type of the type of a VirtualGraph.  The subject is the VirtualGraph and the object should be a String literal of the connector type.
         */
        static final IRI VG_TYPE_NAME = Values.iri(NS + "typeName");

        /**
         * MAPPINGS and DIALECT are used only by Configuration's toRdf and fromRdf here, not by the
         * outer toRdf.
         */
        static final IRI MAPPINGS = Values.iri(NS, "mappings");

        static final IRI OPTIONS = Values.iri(NS, "options");

        static final IRI OWNING_DATABASE = Values.iri(NS, "owningDatabase");

        static final IRI DIALECT = Values.iri(NS, "vegaSqlDialect");

        static final IRI OPTION_KEY = Values.iri(NS, "optionKey");

        static final IRI OPTION_VALUE = Values.iri(NS, "optionValue");

        public static IRI iriForName(String name) {
            return Values.iri(SUBJECT_NS, name);
        }

        public static IRI iriForDialect(String name) {
            return Values.iri(DIALECT_NS, name);
        }
    }

    /**
     * The storable part of a virtual graph definition: owning database, options, raw mappings text
     * and dialect.
     */
    public static class Configuration {

        private final String mOwningDatabase;
        private final Properties mOptions;
        private final String mMappingsString;
        private final VegaSqlDialect mDialect;

        public Configuration(String owningDatabase, Properties options, String mappingsString, VegaSqlDialect dialect) {
            // A null or "*" owning database becomes "*", so getOwningDatabase never returns null;
            // for example null gives "*" and "sales" stays "sales".
            mOwningDatabase = owningDatabase == null || owningDatabase.equals("*") ? "*" : owningDatabase;
            mOptions = options;
            mMappingsString = mappingsString;
            mDialect = dialect;
        }

        public String getOwningDatabase() {
            return mOwningDatabase;
        }

        public Properties getOptions() {
            return mOptions;
        }

        public String getMappingsString() {
            return mMappingsString;
        }

        public VegaSqlDialect getDialect() {
            return mDialect;
        }

        /**
         * Unlike the outer toRdf, options are stored as one serialized string here, and the raw
         * mappings string is written as well.
         */
        public Set<Statement> toRdf(IRI subject) {
            final Set<Statement> statements = Sets.newHashSet();

            // Add the owning db to the metadata
            ToRdf.add(statements, subject, Vocab.OWNING_DATABASE, mOwningDatabase);

            // Add options & mappings
            ToRdf.add(statements, subject, Vocab.OPTIONS, PropertiesBuilder.propertiesToString(mOptions));
            ToRdf.add(statements, subject, Vocab.MAPPINGS, mMappingsString);

            // Add the dialect to the metadata
            if (mDialect != null) {
                // The dialect IRI reuses the subject's local name, so a subject ending in
                // "connection/sales" gets the dialect IRI DIALECT_NS + "sales".
                IRI dialectIri = Vocab.iriForDialect(subject.localName());
                ToRdf.add(statements, subject, Vocab.DIALECT, dialectIri);
                statements.addAll(mDialect.toRdf(dialectIri));
            }

            return statements;
        }

        /**
         * Reverses Configuration.toRdf by looking up each value under entityName, and it loads the
         * dialect only when a DIALECT statement exists.
         */
        public static Configuration fromRdf(IRI entityName, StatementsIndex statements) {

            String db = statements.lookupString(entityName, Vocab.OWNING_DATABASE);

            String optionsString = statements.lookupString(entityName, Vocab.OPTIONS);
            Properties options = PropertiesBuilder.propertiesFromString(optionsString);

            String mappingsString = statements.lookupString(entityName, Vocab.MAPPINGS);

            // Only the first DIALECT value is used, and a graph without one gets a null dialect.
            VegaSqlDialect dialect = statements.lookupValues(entityName, Vocab.DIALECT)
                .map(IRI.class::cast)
                .map((dialectIri) -> VegaSqlDialect.Loader.fromRdf(dialectIri, statements))
                .findFirst()
                .orElse(null);

            // Going through the constructor normalizes the owning database again, so a graph
            // stored with "*" reads back as "*".
            return new Configuration(db, options, mappingsString, dialect);
        }

        /**
         * Seeds a builder with this configuration's values so that callers can change single
         * fields, for example with setOption, and then build a new instance.
         */
        public ConfigurationBuilder toBuilder() {
            return new ConfigurationBuilder()
                .dialect(mDialect)
                .mappingsString(mMappingsString)
                .options(mOptions)
                .owningDatabase(mOwningDatabase);
        }

        /**
         * Defaults are a null owning database, which build turns into "*", empty options, an empty
         * mappings string and the default dialect.
         */
        public static class ConfigurationBuilder {
            private String mOwningDatabase = null;
            private PropertiesBuilder mOptions = PropertiesBuilder.create();
            private String mMappingsString = "";
            public VegaSqlDialect mDialect = VegaSqlDialect.getDefault();

            public ConfigurationBuilder owningDatabase(String owningDatabase) {
                mOwningDatabase = owningDatabase;
                return this;
            }

            public ConfigurationBuilder options(Properties options) {
                mOptions = PropertiesBuilder.create(options);
                return this;
            }

            public ConfigurationBuilder mappingsString(String mappingsString) {
                mMappingsString = mappingsString;
                return this;
            }

            public ConfigurationBuilder dialect(VegaSqlDialect dialect) {
                mDialect = dialect;
                return this;
            }

            /**
             * options replaces the whole PropertiesBuilder, so setOption calls must come after any
             * options call or they are lost.
             */
            public ConfigurationBuilder setOption(String key, String value) {
                mOptions.set(key, value);
                return this;
            }

            public Configuration build() {
                return new Configuration(mOwningDatabase, mOptions.build(), mMappingsString, mDialect);
            }
        }
    }
}

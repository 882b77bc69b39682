/*
 * Builds a JSON description of the options that data sources and virtual graphs accept, grouped by
 * family and by database platform, for clients that configure them. The constructor fills one Gson
 * tree in a fixed order: it copies the Swagger schema options and Tomcat pool properties, then
 * records which options each family requires, then lists each DatabasePlatform with its family,
 * labels, URLs and whether its driver class can be loaded. Small helpers turn schema values and
 * Java objects into Gson elements. The tree is built once per instance and returned as-is by
 * getDbTypeOptionsDescription.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.virtual.vega.RuntimeDriverLoader;
import com.selrobex.drasator.virtual.vega.dialect.DatabasePlatform;
import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.drasator.http.docs.swagger.Schemas;

import io.swagger.v3.oas.models.media.Schema;

import java.sql.Driver;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourcesDescriptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourcesDescriptor.class);

    /**
     * Option names shown without a group; addOption tags any schema option missing from this set
     * as "advanced options", so adding a name here moves it out of that group.
     */
    public static final Set<String> STANDARD_OPTIONS = ImmutableSet.of("base", "default.mapping.include.tables", "default.mapping.exclude.tables",

                                                                       "sql.functions", "unique.key.sets",
                                                                       "jdbc.url", "jdbc.username", "jdbc.password", "sql.default.catalog", "sql.catalogs",
                                                                       "sql.default.schema", "sql.schemas",

                                                                       "cassandra.contact.point",
                                                                       "cassandra.keyspace",
                                                                       "cassandra.username", "cassandra.password",

                                                                       "elasticsearch.rest.urls", "elasticsearch.indexes",
                                                                       "elasticsearch.username", "elasticsearch.password",

                                                                       "mongodb.uri",

                                                                       "sparql.url", "sparql.graphname",
                                                                       "sparql.username", "sparql.password");

    /**
     * Top-level data source options, also stored under DATA_SOURCE_OPTIONS in the root object, so
     * both references point to the same JSON.
     */
    private final JsonObject mAllDsOptions;
    private final JsonObject mAllVgOptions;

    /**
     * Root of the whole description; the getter returns this mutable object itself, so any change
     * a caller makes is seen by later callers.
     */
    private final JsonObject mRootJsonObject;


    public DataSourcesDescriptor() {

        // The raw Map cast adapts the schema's property map to Schema<?> values; copying into
        // LinkedHashMap keeps the schema's property order and lets keys be removed below without
        // touching the shared schema objects.
        Map<String, Schema<?>> vgProperties = new LinkedHashMap<String, Schema<?>>((Map) Schemas.vgOptions.getProperties());
        Map<String, Schema<?>> dsProperties = new LinkedHashMap<String, Schema<?>>((Map) Schemas.dsOptions.getProperties());
        // Remove options that are included in data source options from virtual graph options
        dsProperties.keySet().forEach(vgProperties::remove);

        // Create the root object that's returned
        mRootJsonObject = new JsonObject();

        // Add the ds options to the root object
        mAllDsOptions = new JsonObject();
        // Each schema property becomes an entry with its default, type, description and examples,
        // in the copied map's order.
        dsProperties.forEach((k, v) -> addOption(mAllDsOptions, k, v));
        // Pool property names get only an optionGroup and no type or description; Gson's add
        // replaces an existing member, so a pool name that also appears in the schema options
        // loses its schema details.
        for (String optionName : getTomcatPoolOptions()) {
            JsonObject option = new JsonObject();
            option.add("optionGroup", new JsonPrimitive("connection pool options"));
            mAllDsOptions.add(optionName, option);
        }
        mRootJsonObject.add("DATA_SOURCE_OPTIONS", mAllDsOptions);

        // Add the vg options to the root object
        mAllVgOptions = new JsonObject();
        vgProperties.forEach((k, v) -> addOption(mAllVgOptions, k, v));
        mRootJsonObject.add("VIRTUAL_GRAPH_OPTIONS", mAllVgOptions);


        // Now create the data source families
        final JsonObject families = new JsonObject();
        mRootJsonObject.add("DATA_SOURCE_FAMILIES", families);

        // First let's add options for the Cassandra platform
        JsonObject familyAttributes = new JsonObject();
        // Family keys use the platform's toString, which must match the family name
        // addDataSourceType writes for the same platform.
        families.add(DatabasePlatform.CASSANDRA.toString(), familyAttributes);
        JsonObject familyOptions = new JsonObject();
        // A family option records only whether it is required; its type and description come from
        // the top-level maps.
        addFamilyOption(familyOptions, "cassandra.contact.point", true);
        addFamilyOption(familyOptions, "cassandra.port", false);
        addFamilyOption(familyOptions, "cassandra.keyspace", true);
        addFamilyOption(familyOptions, "cassandra.username", true);
        addFamilyOption(familyOptions, "cassandra.password", true);
        familyAttributes.add("DATA_SOURCE_OPTIONS", familyOptions);
        // A new object is needed here because the data source options object was already attached
        // above; newCommonFamilyVgOptions returns a fresh object on every call, so families never
        // share mutable JSON.
        familyOptions = newCommonFamilyVgOptions();
        addFamilyOption(familyOptions, "cassandra.allow.filtering", false);
        familyAttributes.add("VIRTUAL_GRAPH_OPTIONS", familyOptions);

        // now add Elastic Search options
        familyAttributes = new JsonObject();
        families.add(DatabasePlatform.ELASTICSEARCH.toString(), familyAttributes);
        familyOptions = new JsonObject();
        addFamilyOption(familyOptions, "elasticsearch.rest.urls", true);
        addFamilyOption(familyOptions, "elasticsearch.indexes", false);
        addFamilyOption(familyOptions, "elasticsearch.username", false);
        addFamilyOption(familyOptions, "elasticsearch.password", false);
        familyAttributes.add("DATA_SOURCE_OPTIONS", familyOptions);
        familyAttributes.add("VIRTUAL_GRAPH_OPTIONS", newCommonFamilyVgOptions());

        // now add JDBC options
        familyAttributes = new JsonObject();
        // The literal "JDBC" is the family that every platform not listed explicitly points to
        // when the constructor adds the platform types.
        families.add("JDBC", familyAttributes);
        familyOptions = new JsonObject();
        addFamilyOption(familyOptions, "jdbc.url", true);
        addFamilyOption(familyOptions, "jdbc.username", false);
        addFamilyOption(familyOptions, "jdbc.password", false);
        addFamilyOption(familyOptions, "jdbc.driver", false);
        addFamilyOption(familyOptions, "sql.default.schema", false);
        addFamilyOption(familyOptions, "sql.schemas", false);
        addFamilyOption(familyOptions, "sql.dialect", false);
        // Add Tomcat data source / connection pool options
        for (String option : getTomcatPoolOptions()) {
            final JsonObject familyOption = new JsonObject();
            familyOption.add("required", new JsonPrimitive(false));
            familyOptions.add(option, familyOption);
        }
        familyAttributes.add("DATA_SOURCE_OPTIONS", familyOptions);
        familyOptions = newCommonFamilyVgOptions();
        addFamilyOption(familyOptions, "jdbc.statement.fetch.size", false);
        addFamilyOption(familyOptions, "charset.handling", false);
        addFamilyOption(familyOptions, "union.strategy", false);
        addFamilyOption(familyOptions, "parser.sql.quoting", false);
        addFamilyOption(familyOptions, "sql.functions", false);
        familyAttributes.add("VIRTUAL_GRAPH_OPTIONS", familyOptions);

        // now add MongoDb options
        familyAttributes = new JsonObject();
        families.add(DatabasePlatform.MONGODB.toString(), familyAttributes);
        familyOptions = new JsonObject();
        addFamilyOption(familyOptions, "mongodb.uri", true);
        familyAttributes.add("DATA_SOURCE_OPTIONS", familyOptions);
        familyAttributes.add("VIRTUAL_GRAPH_OPTIONS", newCommonFamilyVgOptions());

        // now add SPARQL options
        familyAttributes = new JsonObject();
        families.add(DatabasePlatform.SPARQL.toString(), familyAttributes);
        familyOptions = new JsonObject();
        addFamilyOption(familyOptions, "sparql.url", true);
        addFamilyOption(familyOptions, "sparql.graphname", true);
        addFamilyOption(familyOptions, "sparql.username", false);
        addFamilyOption(familyOptions, "sparql.password", false);
        familyAttributes.add("DATA_SOURCE_OPTIONS", familyOptions);
        // SPARQL does not start from the common virtual graph options, so its only virtual graph
        // option is the one added next.
        familyOptions = new JsonObject();
        addFamilyOption(familyOptions, "sparql.statsbasedoptimization", false);
        familyAttributes.add("VIRTUAL_GRAPH_OPTIONS", familyOptions);

        // Now add platform descriptions
        final JsonObject types = new JsonObject();
        mRootJsonObject.add("DATA_SOURCE_TYPES", types);

        // These four platforms are added before the stream below so they keep their own family
        // name.
        addDataSourceType(types, DatabasePlatform.CASSANDRA);
        addDataSourceType(types, DatabasePlatform.ELASTICSEARCH);
        addDataSourceType(types, DatabasePlatform.MONGODB);
        addDataSourceType(types, DatabasePlatform.SPARQL);

        // Any platform not already in types gets family "JDBC"; for example CASSANDRA is skipped
        // because it was added above, while every other platform is labelled as a JDBC type, so
        // these calls must stay after the explicit ones.
        Arrays.stream(DatabasePlatform.values())
              .filter(platform -> !types.keySet().contains(platform.toString()))
              .forEach(platform -> addDataSourceType(types, platform, "JDBC"));
    }

    public JsonObject getDbTypeOptionsDescription() {
        return mRootJsonObject;
    }


    /**
     * The anonymous subclass exists only to reach the inherited ALL_PROPERTIES array of Tomcat's
     * DataSourceFactory; Arrays.asList wraps that array as a fixed-size list.
     */
    private static Collection<String> getTomcatPoolOptions() {
        return Arrays.asList(new DataSourceFactory() {

            public String[] getAllPoolProperties() {
                return ALL_PROPERTIES;
            }
        }.getAllPoolProperties());
    }

    /**
     * Uses the platform's own name as its family, matching the family keys added in the
     * constructor.
     */
    private void addDataSourceType(JsonObject dataSourceTypes, final DatabasePlatform platform) {
        addDataSourceType(dataSourceTypes, platform, platform.toString());
    }

    /**
     * addAttribute skips null values, so a platform without a label, URL or quote character simply
     * omits that key.
     */
    private void addDataSourceType(JsonObject dataSourceTypes, final DatabasePlatform platform, String family) {
        final JsonObject dataSourceType = new JsonObject();
        addAttribute(dataSourceType, "label", platform.mLabel);
        addAttribute(dataSourceType, "dataSourceFamily", family);
        addAttribute(dataSourceType, "vendorClientDownloadUrl", platform.mVendorClientDownloadUrl);
        addAttribute(dataSourceType, "vendorClientDocumentationUrl", platform.mVendorClientDocumentationUrl);
        addAttribute(dataSourceType, "identifierQuoteCharacter", platform.mIdentifierQuoteCharacter);
        // A default JDBC driver takes precedence over a non-JDBC driver class; a platform with
        // neither gets no driverInstalled key at all.
        if (platform.mDefaultDriverClassName != null) {
            dataSourceType.add("driverInstalled", new JsonPrimitive(isJdbcDriverInstalled(platform)));
        } else if (platform.mNonJdbcDriverClass != null) {
            dataSourceType.add("driverInstalled", new JsonPrimitive(isNonJdbcDriverInstalled(platform)));
        }

        // Per-type data source options are written only when there is an example URL or default
        // driver; the example becomes a one-element JSON array, e.g. ["x"] for URL x.
        if ((platform.mJdbcUrlExample != null) || (platform.mDefaultDriverClassName != null)) {
            final JsonObject dsOptions = new JsonObject();
            if (platform.mJdbcUrlExample != null) {
                final JsonObject option = new JsonObject();
                option.add("examples", toJsonElement(new String[]{platform.mJdbcUrlExample}));
                dsOptions.add("jdbc.url", option);
            }
            if (platform.mDefaultDriverClassName != null) {
                final JsonObject option = new JsonObject();
                option.add("default", new JsonPrimitive(platform.mDefaultDriverClassName));
                dsOptions.add("jdbc.driver", option);
            }
            dataSourceType.add("DATA_SOURCE_OPTIONS", dsOptions);
        }

        dataSourceTypes.add(platform.toString(), dataSourceType);
    }

    /**
     * Checks the default driver under the class loader set by RuntimeDriverLoader, reading it
     * through the thread's context class loader.
     */
    private boolean isJdbcDriverInstalled(final DatabasePlatform platform) {

        return RuntimeDriverLoader.<Boolean>executeUnderClassLoader(() -> {
            try {
                Class<?> aClass = Thread.currentThread().getContextClassLoader().loadClass(platform.mDefaultDriverClassName);
                // A loadable class that does not implement Driver counts as not installed.
                if (!Driver.class.isAssignableFrom(aClass)) {
                    LOGGER.warn("Default driver " + platform.mDefaultDriverClassName +
                                " for platform " + platform.mLabel +
                                " is not an instance of " + Driver.class.getSimpleName());
                    return false;
                } else {
                    // Instantiating confirms the driver can actually be constructed, not only
                    // found; the instance is discarded.
                    aClass.newInstance();
                    return true;
                }
            } catch (ClassNotFoundException e) {
                LOGGER.debug("Driver " + platform.mDefaultDriverClassName + " not found for platform " + platform.mLabel, e);
                return false;
            } catch (IllegalAccessException | InstantiationException | RuntimeException e) {
                LOGGER.warn("Cannot instantiate " + platform.mDefaultDriverClassName + " for platform " + platform.mLabel,  e);
                return false;
            }
        });
    }

    /**
     * Only loads the class without creating an instance, so a present class counts as installed.
     */
    private boolean isNonJdbcDriverInstalled(final DatabasePlatform platform) {
        return RuntimeDriverLoader.<Boolean> executeUnderClassLoader(() -> {
            try {
                Thread.currentThread().getContextClassLoader().loadClass(platform.mNonJdbcDriverClass);
                return true;
            } catch (ClassNotFoundException e) {
                LOGGER.debug("Driver " + platform.mNonJdbcDriverClass + " not found for platform " + platform.mLabel, e);
                return false;
            } catch (RuntimeException e) {
                LOGGER.warn("Cannot load " + platform.mNonJdbcDriverClass + " for platform " + platform.mLabel,  e);
                return false;
            }
        });
    }

    /**
     * Virtual graph options shared by most families, all optional; a fresh object is built per
     * call so callers can add family-specific options to it.
     */
    private JsonObject newCommonFamilyVgOptions() {
        final JsonObject familyOptions = new JsonObject();
        addFamilyOption(familyOptions, "base", false);
        addFamilyOption(familyOptions, "mappings.syntax", false);
        addFamilyOption(familyOptions, "mappings.format", false);
        addFamilyOption(familyOptions, "default.mapping.include.tables", false);
        addFamilyOption(familyOptions, "default.mapping.exclude.tables", false);
        addFamilyOption(familyOptions, "schema.in.generated.mappings", false);
        addFamilyOption(familyOptions, "percent.encode", false);
        return familyOptions;
    }

    /**
     * An example set on the schema wins over its enum values; either becomes a JSON array through
     * addAttribute.
     */
    private void addOption(JsonObject jsonObject, String optionName, Schema<?> schema) {
        final JsonObject option = new JsonObject();
        addAttribute(option, "default", schema.getDefault());
        addAttribute(option, "type", schema.getType());
        addAttribute(option, "description", schema.getDescription());
        if (schema.getExampleSetFlag()) {
            addAttribute(option, "examples", new Object[]{schema.getExample()});
        } else if (schema.getEnum() != null) {
            addAttribute(option, "examples", schema.getEnum());
        }
        if (!STANDARD_OPTIONS.contains(optionName)) {
            option.add("optionGroup", new JsonPrimitive("advanced options"));
        }
        jsonObject.add(optionName, option);
    }

    private void addFamilyOption(JsonObject familyOptions, String optionName, boolean required) {
        final JsonObject familyOption = new JsonObject();
        familyOption.add("required", new JsonPrimitive(required));
        familyOptions.add(optionName, familyOption);
    }

    /**
     * A null value adds nothing, leaving the key absent from the JSON instead of writing null.
     */
    private void addAttribute(JsonObject jsonObject, String key, Object value) {
        if (value != null) {
            JsonElement jsonElement = toJsonElement(value);
            jsonObject.add(key, jsonElement);
        }
    }

    /**
     * Arrays are turned into lists and collections into JSON arrays, converting each element
     * recursively; for example new Object[]{"a", 1} becomes ["a",1], and nested collections become
     * nested arrays.
     */
    private JsonElement toJsonElement(Object value) {
        if (value instanceof Object[]) {
            return toJsonElement(Arrays.asList((Object[]) value));
        }
        if (value instanceof Collection) {
            JsonArray  array = new JsonArray();
            for (Object o : ((Collection) value)) {
                array.add(toJsonElement(o));
            }
            return array;
        }
        return toJsonPrimitive(value);
    }

    /**
     * Only Boolean, Number, String and Character are supported; any other type, such as a Map used
     * as a schema default, throws IllegalArgumentException and stops construction.
     */
    private JsonPrimitive toJsonPrimitive(Object value) {
        JsonPrimitive jp;
        if (value instanceof Boolean) {
            jp = new JsonPrimitive(((Boolean) value));
        } else if (value instanceof Number) {
           jp = new JsonPrimitive(((Number) value));
        } else if (value instanceof String) {
            jp = new JsonPrimitive(((String) value));
        } else if (value instanceof Character) {
            jp = new JsonPrimitive(((Character) value));
        } else {
            throw new IllegalArgumentException("Unsupported JSON primitive type: " + value.getClass().getSimpleName());
        }
        return jp;
    }
}

/*
 * Builds the OpenAPI request and response body schemas for the HTTP API as static Swagger model
 * objects, and publishes them through one immutable map from name to schema. Small factory methods
 * and shared constants produce the primitive schemas. The option schemas and the map entries then
 * compose these into nested objects, arrays and single-key wrappers. Entries point at one another
 * by map key through $ref, so a schema can nest itself, and the put order inside the map does not
 * matter. Everything is built once during class initialization in textual order, so each field
 * must sit above any initializer that reads it.
 */
package com.drasator.http.docs.swagger;

import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.examples.Example;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.DateSchema;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.media.UUIDSchema;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Has no instance fields, and every member is static. Each public Schema constant is one mutable
 * Swagger object, reused by every place that names it. Calling a setter such as description or
 * example on a constant therefore changes it everywhere. The factory methods return a new object
 * on each call so that callers can customize the result.
 */
public class Schemas  {
    /**
     * Unconstrained string schema shared by many fields below, such as usernames, passwords and
     * array items. Use STRING_WITH_DESCRIPTION or STRING_WITH_EXAMPLE when a field needs its own
     * text.
     */
    public static final Schema<String> STRING = new StringSchema();

    /**
     * Exactly one character, since the minimum and maximum lengths are both 1: "a" passes, while
     * "" and "ab" fail. USER_CREATE builds the same shape inline for the items of its password
     * array.
     */
    public static final Schema<String> CHAR =
        new StringSchema()
            .minLength(1)
            .maxLength(1);

    /**
     * Key under which the shared BOOLEAN schema is registered in SCHEMA_MAP. The other DATATYPE_
     * constants play the same role for their schemas.
     */
    public static final String DATATYPE_BOOLEAN = "BOOLEAN";
    public static final Schema<Boolean> BOOLEAN = new BooleanSchema();

    /**
     * Returns a new boolean schema that carries the description and no default, so the caller can
     * chain more setters without touching the shared BOOLEAN constant.
     */
    public static Schema<?> BOOLEAN(String theDescription) {
        return new BooleanSchema().description(theDescription);
    }

    /**
     * Like the one-argument form, but setDefault is called unconditionally with the boxed
     * primitive, so a default is always present. For example, cassandra.allow.filtering gets false
     * and percent.encode gets true.
     */
    public static Schema<?> BOOLEAN(String theDescription, boolean theDefaultValue) {
        final Schema<?> aSchema = new BooleanSchema().description(theDescription);
        aSchema.setDefault(theDefaultValue);
        return aSchema;
    }

    public static final String DATATYPE_INTEGER = "INTEGER";
    /**
     * Shared integer schema whose example is 42. PLAN_NODE's cardinality and the size in
     * CACHE_STATUS_LIST reuse this same instance.
     */
    public static final Schema<?> INTEGER =
        new IntegerSchema()
            .example(42);

    /**
     * New integer schema with the same example of 42 plus a description, built afresh on each call
     * so that descriptions never land on the shared INTEGER.
     */
    public static Schema<?> INTEGER(String theDescription) {
        return new IntegerSchema().example(42).description(theDescription);
    }

    /**
     * The boxed default goes straight to setDefault, so a null argument is passed through as it
     * is. vgOptions uses this form with 9042 for cassandra.port.
     */
    public static Schema<?> INTEGER(String theDescription, Integer theDefaultValue) {
        final Schema<?> aSchema = new IntegerSchema().example(42).description(theDescription);
        aSchema.setDefault(theDefaultValue);
        return aSchema;
    }

    public static final String DATATYPE_UUID = "UUID";
    /**
     * Shared UUID schema with a fixed sample identifier. The TRANSACTION id and the txid parameter
     * of both SPARQL request schemas use this one instance.
     */
    public static final Schema<?> UUID =
        new UUIDSchema()
            .example("4ea1ebac-48f0-459c-a9a7-6cad7189403d");

    /**
     * New string schema whose example is the given text. Most map entries use it to show a sample
     * value, such as "myDb" for a database name.
     */
    public static Schema<?> STRING_WITH_EXAMPLE(String theExample) {
        return new StringSchema().example(theExample);
    }

    /**
     * Delegates with a null default, which the two-argument form treats as having no default at
     * all.
     */
    public static Schema<?> STRING_WITH_DESCRIPTION(String theDescription) {
        return STRING_WITH_DESCRIPTION(theDescription, null);
    }

    /**
     * Builds a described string schema and sets a default only when theDefault is neither null nor
     * empty. For csv.separator the default "," is kept. An empty string would be dropped, so a
     * blank default cannot be expressed through this method.
     */
    public static Schema<?> STRING_WITH_DESCRIPTION(String theDescription, String theDefault) {
        final Schema<?> aSchema = new StringSchema().description(theDescription);
        if (!Strings.isNullOrEmpty(theDefault)) {
            aSchema.setDefault(theDefault);
        }
        return aSchema;
    }

    /**
     * Allowed values are the toString texts of the given constants, not necessarily their names.
     * The distinct step drops repeated texts and keeps the order of first occurrence. The map
     * calls it with ActionType, CoreResourceType and QueryInfo.Status values.
     */
    public static Schema<?> ENUM(final Enum<?>[] theExamples) {
        final StringSchema aSchema = new StringSchema();
        aSchema._enum(Arrays.stream(theExamples).map(Object::toString).distinct().collect(Collectors.toList()));
        return aSchema;
    }

    /**
     * Copies the given texts into the allowed values in the order given, keeping any duplicates.
     * Guava's copyOf throws NullPointerException on a null element, and during static
     * initialization that would stop the class from loading.
     */
    public static Schema<?> ENUM(final String ... theExamples) {
        final StringSchema aSchema = new StringSchema();
        aSchema._enum(ImmutableList.copyOf(theExamples));
        return aSchema;
    }

    /**
     * The same text serves as the SCHEMA_MAP key and as the format value written into URI string
     * schemas.
     */
    public static final String DATATYPE_URI = "URI";
    /**
     * Returns a new URI-format string schema so that callers can add a description or example
     * without altering the shared URI constant. The sparql.url option and the vendor link fields
     * use it this way.
     */
    public static Schema<?> URI() {
        return new StringSchema().format(DATATYPE_URI);
    }

    /**
     * Shared URI-format instance, registered under DATATYPE_URI. It is reused for baseURI, cache
     * names and the named_graph of file imports.
     */
    public static final Schema<?> URI = new StringSchema().format(DATATYPE_URI);

    public static final String DATATYPE_IP_ADDRESS = "IP_ADDRESS";
    public static final Schema<?> IP_ADDRESS =
        new StringSchema()
            .pattern("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(:[0-9]{3,5})?$")
            .example("203.0.113.42:5820");

    /**
     * Each of these names is both a SCHEMA_MAP key and, where the entry is referenced, the $ref
     * text, so references made through the constants follow a change of value. This entry is an
     * object with a required message string.
     */
    public static final String GENERIC_RESPONSE_MESSAGE = "GENERIC_RESPONSE_MESSAGE";
    /**
     * Same as the generic message, plus an optional code string. Only message is required.
     */
    public static final String GENERIC_RESPONSE_ERROR_MESSAGE = "GENERIC_RESPONSE_ERROR_MESSAGE";
    public static final String GENERIC_JSONLD = "GENERIC_JSONLD";
    /**
     * Same layout as GENERIC_JSONLD, but with long tag: identifiers in place of the urn:example
     * names and with no required lists at all.
     */
    public static final String GENERIC_JSONLD_OBF = "GENERIC_JSONLD_OBF";
    /**
     * Wraps a single required string: {"name": "..."}.
     */
    public static final String GENERIC_NAME = "GENERIC_NAME";
    public static final String JSON_NAMESPACES = "JSON_NAMESPACES";
    /**
     * An open map with at least one entry, from each option name to an object describing that
     * option. None of the describing fields is required, and possibleValues shows OFF, ON and FULL
     * as its example.
     */
    public static final String JSON_CONFIG_PROPERTIES = "JSON_CONFIG_PROPERTIES";

    /**
     * Shape is {"timeout": n}, with n in milliseconds.
     */
    public static final String DB_OFFLINE_ONLINE = "DB_OFFLINE_ONLINE";
    /**
     * The required root object needs dbname, options and files, and each files item needs only
     * filename, with context optional. Besides root, any other top-level property is allowed as a
     * string in binary format.
     */
    public static final String DB_CREATE = "DB_CREATE";
    /**
     * Both counts are required. The examples 29 and 42 are set after the INTEGER factory's own
     * example, so the removed count shows 29 rather than the factory's 42.
     */
    public static final String COMMIT_RESULT = "COMMIT_RESULT";
    /**
     * startTime is a 64-bit integer because its example, 1579812754096, is larger than 2147483647,
     * the largest 32-bit value. That is also why the example is written as a long literal.
     */
    public static final String TRANSACTION = "TRANSACTION";

    /**
     * Only query is required, even though the text may also be sent under update. Giving schema
     * turns reasoning on without the reasoning flag, according to its description.
     */
    public static final String SPARQL_QUERY = "SPARQL_QUERY";
    /**
     * Takes the same parameters as SPARQL_QUERY, except that the dataset is named by the
     * using-graph-uri and using-named-graph-uri fields. It adds insert-graph-uri and
     * remove-graph-uri for the target graphs.
     */
    public static final String SPARQL_UPDATE_QUERY = "SPARQL_UPDATE_QUERY";
    /**
     * Both head and results are required. A binding maps each variable name to a type and value
     * pair, for example head {"vars": ["s"]} with a binding {"s": {"type": "literal", "value":
     * "42"}}.
     */
    public static final String SPARQL_RESULTS_JSON = "SPARQL_RESULTS_JSON";
    /**
     * prefixes maps each prefix to a string, and dataset is an untyped object. plan is a reference
     * to PLAN_NODE. All three fields are required.
     */
    public static final String QUERY_PLAN_JSON = "QUERY_PLAN_JSON";
    /**
     * Its children array refers to PLAN_NODE by name, which lets a plan tree nest to any depth.
     * None of its fields is required.
     */
    public static final String PLAN_NODE = "PLAN_NODE";

    /**
     * jsonList("databases") describes {"databases": ["myDb"]}, with the array required.
     */
    public static final String DATABASE_LIST = "DATABASE_LIST";

    /**
     * Produced by jsonList("users"), so the shape is {"users": [...]} with the array of strings
     * required.
     */
    public static final String USER_LIST = "USER_LIST";
    public static final String USER_LIST_DETAILED = "USER_LIST_DETAILED";
    /**
     * The password is an array of one-character strings rather than a string, so "ab" is sent as
     * ["a", "b"]. Both username and password are required.
     */
    public static final String USER_CREATE = "USER_CREATE";
    /**
     * Here the password is a plain string, unlike the array of characters used by USER_CREATE.
     */
    public static final String USER_PASSWD = "USER_PASSWD";

    /**
     * Shape is {"roles": [...]} holding strings.
     */
    public static final String ROLE_LIST = "ROLE_LIST";
    public static final String ROLE_LIST_DETAILED = "ROLE_LIST_DETAILED";
    /**
     * Shape is {"rolename": "..."}.
     */
    public static final String ROLENAME = "ROLENAME";
    /**
     * ENABLED and SUPERUSER each wrap one required boolean under a lower-case key, such as
     * {"enabled": true}.
     */
    public static final String ENABLED = "ENABLED";
    public static final String SUPERUSER = "SUPERUSER";

    /**
     * All four fields are required. The permissions items refer to PERMISSION_WITH_EXPLICIT by
     * name, which means each entry may also carry the explicit flag.
     */
    public static final String USER = "USER";
    /**
     * action and resource_type are enums built from the toString texts of ActionType and
     * CoreResourceType. resource is an array of strings, and all three fields are required.
     */
    public static final String PERMISSION = "PERMISSION";
    /**
     * Same three required fields as PERMISSION plus an optional explicit boolean. The required
     * list is identical, so explicit may be absent.
     */
    public static final String PERMISSION_WITH_EXPLICIT = "PERMISSION_WITH_EXPLICIT";
    /**
     * Shape is {"permissions": [...]}, with items referring to PERMISSION by name.
     */
    public static final String PERMISSION_LIST = "PERMISSION_LIST";

    /**
     * Shape is {"processes": [...]}, with items referring to PROCESS.
     */
    public static final String PROCESS_LIST = "PROCESS_LIST";
    /**
     * Mirrors QUERY but adds a type field, shown as "query". It lacks kernelId, timeout and the
     * reasoning fields, and all seven of its fields are required.
     */
    public static final String PROCESS = "PROCESS";

    /**
     * Put into the map before QUERY, which works because its items reference QUERY by name only.
     */
    public static final String QUERY_LIST = "QUERY_LIST";
    /**
     * endTime is -1 while the query runs, and timeout is -1 when there is none. Both times are
     * 64-bit integers. Of its eleven fields, only reasoningSchema is optional.
     */
    public static final String QUERY = "QUERY";

    /**
     * Three named fields, none of them required, and any other property is allowed as a string in
     * binary format.
     */
    public static final String BITES_POST_DOC = "BITES_POST_DOC";

    /**
     * A bare string schema with an example query, not an object. GRAPHQL_QUERY_POST refers to it
     * by name.
     */
    public static final String GRAPHQL_QUERY = "GRAPHQL_QUERY";
    /**
     * Only query is required. operationName is a string, and variables is a free-form object.
     */
    public static final String GRAPHQL_QUERY_POST = "GRAPHQL_QUERY_POST";
    /**
     * Shape is {"data": [...]}, where each item is an object whose values are strings.
     */
    public static final String GRAPHQL_QUERY_RESULT = "GRAPHQL_QUERY_RESULT";
    /**
     * Shape is {"schemas": [...]}, holding names as strings.
     */
    public static final String GRAPHQL_SCHEMAS = "GRAPHQL_SCHEMAS";

    /**
     * Shape is {"query": "..."}. Its example is an Example object that refers by name to
     * ICV_SPARQL_QUERY.
     */
    public static final String ICV_SPARQL_QUERY = "ICV_SPARQL_QUERY";
    /**
     * Shape is {"valid": true} or {"valid": false}.
     */
    public static final String ICV_VALIDATION = "ICV_VALIDATION";

    /**
     * A bare boolean with a description, used without a wrapping object.
     */
    public static final String SHACL_TARGETCLASS_SIMPLE = "SHACL_TARGETCLASS_SIMPLE";

    /**
     * Five fields are required. useExistingDb is optional with a default of false, and port is an
     * integer schema without an example.
     */
    public static final String CACHE_TARGET = "CACHE_TARGET";
    /**
     * A bare array of references to CACHE_TARGET, not wrapped under a key as most of the lists
     * are.
     */
    public static final String CACHE_TARGET_LIST = "CACHE_TARGET_LIST";
    /**
     * Only name and target are required. query and graph are both optional here, and their
     * exclusivity lives only in the descriptions. registerOnly defaults to false.
     */
    public static final String CACHE_OBJ = "CACHE_OBJ";
    /**
     * A bare array whose items embed target as a reference to the CACHE_TARGET object, whereas
     * CACHE_OBJ takes target as a string. No field is required.
     */
    public static final String CACHE_QUERY_LIST = "CACHE_QUERY_LIST";
    /**
     * Same as CACHE_QUERY_LIST, with a graph string in place of the query.
     */
    public static final String CACHE_GRAPH_LIST = "CACHE_GRAPH_LIST";
    /**
     * type is either graph or query, and lastRefresh uses a date schema. size reuses the shared
     * INTEGER.
     */
    public static final String CACHE_STATUS_LIST = "CACHE_STATUS_LIST";

    /**
     * status is one of INFERRED, ASSERTED or VIOLATED. children refers to REASONING_PROOF itself,
     * so a proof can nest to any depth, and no field is required.
     */
    public static final String REASONING_PROOF = "REASONING_PROOF";
    /**
     * Shape is {"proofs": [...]}, with items referring to REASONING_PROOF.
     */
    public static final String REASONING_PROOF_LIST = "REASONING_PROOF_LIST";
    /**
     * Shape is {"consistent": true} or {"consistent": false}.
     */
    public static final String CONSISTENT = "CONSISTENT";

    /**
     * entityName, sharable and available are all required.
     */
    public static final String DATA_SOURCE = "DATA_SOURCE";
    /**
     * Wrapped under data_source_type_description as an object with four required maps. Their
     * property keys are string literals equal to these constants' values, so changing a constant's
     * value would not rename those keys. Each option entry refers to
     * DATA_SOURCE_OPTION_DESCRIPTION by name.
     */
    public static final String DATA_SOURCE_TYPE_DESCRIPTION = "DATA_SOURCE_TYPE_DESCRIPTION";
    public static final String DATA_SOURCE_NAME_LIST = "DATA_SOURCE_NAME_LIST";
    /**
     * Uses the same data_sources key as the name list, but here the items are DATA_SOURCE objects,
     * so the same key carries two shapes.
     */
    public static final String DATA_SOURCE_LIST = "DATA_SOURCE_LIST";
    /**
     * Shape is {"info": ...}, with the value referring to DATA_SOURCE.
     */
    public static final String SINGLE_DATA_SOURCE_INFO = "SINGLE_DATA_SOURCE_INFO";
    /**
     * Maps to dsOptions, the filtered subset of vgOptions.
     */
    public static final String DATA_SOURCE_OPTIONS = "DATA_SOURCE_OPTIONS";
    /**
     * Both name and options are required, and options refers to DATA_SOURCE_OPTIONS by name.
     */
    public static final String DATA_SOURCE_CREATE = "DATA_SOURCE_CREATE";
    /**
     * Only options is required, so the name cannot be changed through this shape.
     */
    public static final String DATA_SOURCE_UPDATE = "DATA_SOURCE_UPDATE";
    /**
     * Shape is {"available": true} or {"available": false}.
     */
    public static final String DATA_SOURCE_AVAILABLE = "DATA_SOURCE_AVAILABLE";
    /**
     * The single name field is optional. Its description lists table names with one, two or three
     * dot-separated parts.
     */
    public static final String DATA_SOURCE_REFRESH_TABLE = "DATA_SOURCE_REFRESH_TABLE";
    /**
     * Neither field is required. Its options refer to the virtual graph option set, not to
     * DATA_SOURCE_OPTIONS.
     */
    public static final String DATA_SOURCE_QUERY = "DATA_SOURCE_QUERY";

    /**
     * name and available are required, and database is optional.
     */
    public static final String VIRTUAL_GRAPH = "VIRTUAL_GRAPH";
    public static final String VIRTUAL_GRAPH_NAME_LIST = "VIRTUAL_GRAPH_NAME_LIST";
    public static final String VIRTUAL_GRAPH_LIST = "VIRTUAL_GRAPH_LIST";
    /**
     * Shape is {"info": ...}, with the value referring to VIRTUAL_GRAPH.
     */
    public static final String SINGLE_VIRTUAL_GRAPH_INFO = "SINGLE_VIRTUAL_GRAPH_INFO";
    /**
     * Maps to the full vgOptions schema.
     */
    public static final String VIRTUAL_GRAPH_OPTIONS = "VIRTUAL_GRAPH_OPTIONS";
    /**
     * name and mappings are required. According to the description, an empty mappings string asks
     * for mappings to be generated. data_source, db and options are optional.
     */
    public static final String VIRTUAL_GRAPH_CREATE = "VIRTUAL_GRAPH_CREATE";
    /**
     * Only mappings is required, with the same optional fields as the create shape.
     */
    public static final String VIRTUAL_GRAPH_UPDATE = "VIRTUAL_GRAPH_UPDATE";
    /**
     * The name and the value differ: the map key and any reference text is VIRTUAL_GRAPH_IMPORT,
     * without the _DB suffix. db, mappings, named_graph, remove_all and options are required, and
     * data_source is optional.
     */
    public static final String VIRTUAL_GRAPH_IMPORT_DB = "VIRTUAL_GRAPH_IMPORT";
    /**
     * Maps to importFileOptions.
     */
    public static final String IMPORT_FILE_OPTIONS = "IMPORT_FILE_OPTIONS";
    /**
     * Shape is {"available": true} or {"available": false}.
     */
    public static final String VIRTUAL_GRAPH_AVAILABLE = "VIRTUAL_GRAPH_AVAILABLE";
    /**
     * input_file_type is JSON or DELIMITED, and options refers to IMPORT_FILE_OPTIONS. named_graph
     * is the only optional field.
     */
    public static final String VIRTUAL_GRAPH_IMPORT_FILE = "VIRTUAL_GRAPH_IMPORT_FILE";

    /**
     * Shape is {"nodes": [...]}, with each item using the IP_ADDRESS pattern.
     */
    public static final String NODE_LIST = "NODE_LIST";
    /**
     * Each node item requires address, metadata, type and role. type is FULL or STANDBY, and role
     * is COORDINATOR, PARTICIPANT or STANDBY.
     */
    public static final String CLUSTER_STATUS = "CLUSTER_STATUS";
    /**
     * Shape is {"standbynodes": [...]}, holding IP_ADDRESS strings.
     */
    public static final String STANDBY_NODE_LIST = "STANDBY_NODE_LIST";
    /**
     * Uses the upper-case key STATE, whose value is one of WAITING, SYNCING, PAUSING or PAUSED.
     */
    public static final String STANDBY_PAUSED = "STANDBY_PAUSED";
    /**
     * checkpoints is an array of checkpoint and description pairs, with nothing required. The
     * create and restore shapes each carry only one of those two fields.
     */
    public static final String CHECKPOINT_LIST = "CHECKPOINT_LIST";
    public static final String CHECKPOINT_CREATE = "CHECKPOINT_CREATE";
    public static final String CHECKPOINT_RESTORE = "CHECKPOINT_RESTORE";

    public static final String DATA_SOURCE_FAMILIES = "DATA_SOURCE_FAMILIES";
    public static final String DATA_SOURCE_TYPES = "DATA_SOURCE_TYPES";
    /**
     * Maps to dsOptionDescription, which DATA_SOURCE_TYPE_DESCRIPTION references for every option
     * entry.
     */
    public static final String DATA_SOURCE_OPTION_DESCRIPTION = "DATA_SOURCE_OPTION_DESCRIPTION";

    /**
     * Most of these values are the JSON property names themselves, in lower camel case, used by
     * dsOptionDescription and the type description. OPTION_GROUP_ADVANCED and OPTION_GROUP_POOL
     * are instead the two allowed values of optionGroup.
     */
    public static final String DEFAULT = "default";
    public static final String TYPE = "type";
    public static final String DESCRIPTION = "description";
    public static final String OPTION_GROUP = "optionGroup";
    public static final String OPTION_GROUP_ADVANCED = "advanced options";
    public static final String OPTION_GROUP_POOL = "connection pool options";
    public static final String EXAMPLES = "examples";
    public static final String REQUIRED = "required";
    public static final String LABEL = "label";
    public static final String VENDOR_CLIENT_DOWNLOAD_URL = "vendorClientDownloadUrl";
    public static final String VENDOR_CLIENT_DOCUMENTATION_URL = "vendorClientDocumentationUrl";
    public static final String DATA_SOURCE_FAMILY = "dataSourceFamily";
    public static final String JDBC = "JDBC";
    public static final String DRIVER_INSTALLED = "driverInstalled";
    public static final String IDENTIFIER_QUOTE_CHARACTER = "identifierQuoteCharacter";

    /**
     * One link object shared by vgOptions, dsOptions and importFileOptions.
     */
    public static final ExternalDocumentation VG_OPTS_DOC_URL =
        new ExternalDocumentation().url("https://docs.example/virtual-graphs/virtual-graph-configuration#virtual-graph-properties");

    /**
     * Value schema for options that are not named explicitly. It becomes the additionalProperties
     * of vgOptions and dsOptions, and its pattern requires the text ext. followed by at least one
     * character.
     */
    public static final Schema<?> DS_EXT_PROPERTIES =
        new StringSchema()
            .pattern("ext\\..+")
            .description("Additional properties to pass directly to the JDBC driver");

    /**
     * Shared by vgOptions and importFileOptions, and carried into dsOptions through the subset, so
     * one text documents unique.key.sets in all three. The description's example value names two
     * keys: one made of a single column and one made of two columns.
     */
    public static final Schema<?> UNIQUE_KEY_SET_SCHEMA =
        STRING_WITH_DESCRIPTION("For data sources that do not express unique constraints in their metadata, either because unique constraints are not supported or because the data source did not include some or all of the valid constraints for reasons such as performance concerns, this property is used to define additional constraints manually. The property value is a comma-separated list of keys that define unique rows in a table. Each key is itself a comma-separated list of schema-qualified columns, enclosed in parentheses. For example, if table `APP.CUSTOMERS` has an `ID` column that serves as a primary key and a pair of columns, `FNAME` and `LNAME`, that together are a unique key, the value to express that is: `(APP.CUSTOMERS.ID),(APP.CUSTOMERS.FNAME,APP.CUSTOMERS.LNAME)`");


    /**
     * The full set of virtual graph options, one property per option name, grouped by backend
     * prefix. Any other name falls to DS_EXT_PROPERTIES. It is both the VIRTUAL_GRAPH_OPTIONS
     * entry and the source that dsOptions filters. An option added here reaches data sources only
     * once its name is also added to dsOptionSubset.
     */
    public static final Schema<?> vgOptions =
        new Schema()
            .addProperties("base", STRING_WITH_DESCRIPTION("Base IRI used to resolve relative IRIs from virtual graphs").format("URI"))
            .addProperties("jdbc.url", STRING_WITH_DESCRIPTION("The URL of the JDBC connection"))
            .addProperties("jdbc.username", STRING_WITH_DESCRIPTION("The username used to make the JDBC connection"))
            .addProperties("jdbc.password", STRING_WITH_DESCRIPTION("The password used to make the JDBC connection"))
            .addProperties("jdbc.driver", STRING_WITH_DESCRIPTION("The driver class name used to make the JDBC connection. If omitted, driver will be taken from registered Service Providers."))
            .addProperties("jdbc.statement.fetch.size", INTEGER("A hint as to the number of rows that should be fetched from the database at a time. Used to balance network traffic with memory use."))
            .addProperties("mappings.syntax", ENUM("R2RML", "DRASATOR", "SMS2"))
            .addProperties("mappings.format", STRING_WITH_DESCRIPTION("For R2RML, the RDF format of the mappings"))
            .addProperties("mongodb.uri", STRING_WITH_DESCRIPTION("The URI for a MongoDB connection"))
            .addProperties("elasticsearch.rest.urls", STRING_WITH_DESCRIPTION("Whitespace-delimited list of connection `scheme://host:port` values for Elasticsearch. Scheme defaults to `http`.").example("https://server1:9200 http://server2:9200 server3:9200"))
            .addProperties("elasticsearch.indexes", STRING_WITH_DESCRIPTION("Optional comma-delimited list of indexes to make visible to the data source. Defaults to all indexes.").example("my_index1,other_index"))
            .addProperties("elasticsearch.username", STRING)
            .addProperties("elasticsearch.password", STRING)
            .addProperties("cassandra.contact.point", STRING_WITH_DESCRIPTION("The address of the Cassandra node(s) that the driver uses to discover the cluster topology"))
            .addProperties("cassandra.port", INTEGER("The port to use to connect to the Cassandra host.", 9042))
            .addProperties("cassandra.keyspace", STRING_WITH_DESCRIPTION("The Cassandra keyspace to use for this session"))
            .addProperties("cassandra.username", STRING_WITH_DESCRIPTION("The username for the Cassandra cluster"))
            .addProperties("cassandra.password", STRING_WITH_DESCRIPTION("The password for the Cassandra cluster"))
            .addProperties("cassandra.allow.filtering", BOOLEAN("Whether to include the `ALLOW FILTERING` clause at the end of Cassandra CQL queries. Not recommended for production use.", false))
            .addProperties("sparql.url", URI().description("SPARQL query endpoint/connection string with database specified").example("http://myhost:26023/testdb/query"))
            .addProperties("sparql.username", STRING_WITH_DESCRIPTION("The username to access the SPARQL endpoint"))
            .addProperties("sparql.password", STRING_WITH_DESCRIPTION("The password to access the SPARQL endpoint"))
            .addProperties("sparql.graphname", STRING_WITH_DESCRIPTION("The graph name on the SPARQL endpoint to be mapped as virtual graph"))
            .addProperties("sparql.statsbasedoptimization", BOOLEAN("Whether to enable statistics-based optimization while accessing the SPARQL endpoint", true))
            .addProperties("parser.sql.quoting", STRING_WITH_DESCRIPTION("DB quoting convention used by the parser").example("ANSI"))
            .addProperties("sql.functions", STRING_WITH_DESCRIPTION("A comma-separated list of SQL function names to register with the parser"))
            .addProperties("percent.encode", BOOLEAN("Should IRI template strings be percent-encoded to be valid IRIs?", true))
            .addProperties("unique.key.sets", UNIQUE_KEY_SET_SCHEMA)
            .addProperties("sql.dialect", STRING_WITH_DESCRIPTION("The format of the generated SQL, for use when using an unsupported JDBC driver").example("MYSQL"))
            .addProperties("sql.schemas", STRING_WITH_DESCRIPTION("A comma-separated list of schemas to append to the schema search path"))
            .addProperties("sql.default.schema", STRING_WITH_DESCRIPTION("Override the default schema for the connected user"))
            .addProperties("default.mapping.include.tables", STRING_WITH_DESCRIPTION("A comma-separated list of tables to include when generating default mappings. Incompatible with `default.mapping.exclude.tables`"))
            .addProperties("default.mapping.exclude.tables", STRING_WITH_DESCRIPTION("A comma-separated list of tables to exclude when generating default mappings. Incompatible with `default.mapping.include.tables`"))
            .addProperties("schema.in.generated.mappings", BOOLEAN("Whether to include the name of the schema (along with the table name) in the templates for IRIs when automatically generating mappings"))
            .addProperties("union.strategy", ENUM("COALESCED", "EMBEDDED").description("Strategy for translating SPARQL UNION to SQL. For use when using an unsupported JDBC driver."))
            .addProperties("charset.handling", BOOLEAN("Whether to prefix SQL NVARCHAR string literals with N. The default is dialect-dependent. For use when using an unsupported JDBC driver."))
            .additionalProperties(DS_EXT_PROPERTIES)
            .externalDocs(VG_OPTS_DOC_URL);

    /**
     * Names of the 22 options that data sources accept. dsOptions keeps only the vgOptions entries
     * whose key is in this set, so a name here that vgOptions lacks adds nothing, and a misspelled
     * name removes that option from dsOptions.
     */
    public static final Set<String> dsOptionSubset =
        Sets.newHashSet("unique.key.sets", "jdbc.url", "jdbc.username", "jdbc.password", "jdbc.driver", "sql.schemas", "sql.dialect", "sql.default.schema",
        "mongodb.uri",
        "cassandra.contact.point", "cassandra.port", "cassandra.keyspace", "cassandra.username", "cassandra.password",
        "elasticsearch.rest.urls", "elasticsearch.indexes", "elasticsearch.username", "elasticsearch.password",
        "sparql.url", "sparql.username", "sparql.password", "sparql.graphname");
    /**
     * Derived rather than written out: it streams vgOptions' properties, keeps those named in
     * dsOptionSubset and adds each one to a new Schema under the same key. The property schema
     * object itself is carried over, not rebuilt. The combiner is empty because it runs only for
     * parallel streams, and this stream is sequential. For example, jdbc.url passes the filter,
     * while base and percent.encode do not.
     */
    public static final Schema<?> dsOptions =
        vgOptions
            .getProperties()
            .entrySet()
            .stream()
            .filter(e -> dsOptionSubset.contains(e.getKey()))
            .collect(
                Schema::new,
                (schema, entry) -> schema.addProperties(entry.getKey(), entry.getValue()),
                (a, b) -> {}
            )
            .additionalProperties(DS_EXT_PROPERTIES)
            .externalDocs(VG_OPTS_DOC_URL);

    /**
     * CSV import settings, with a default for most of them: "," for the separator, a double quote
     * for quoting, true for the header and skip.empty flags, and SHA1 for the hash function.
     * csv.class has no default. Unlike vgOptions, it sets no additionalProperties.
     */
    public static final Schema<?> importFileOptions =
        new Schema()
            .addProperties("csv.separator", STRING_WITH_DESCRIPTION("For CSV import, a single-character separator", ","))
            .addProperties("csv.quote", STRING_WITH_DESCRIPTION("For CSV import, a single character used to encapsulate values containing special characters", "\""))
            .addProperties("csv.header", BOOLEAN("For CSV import, should the import process read the header row?", true))
            .addProperties("csv.skip.empty", BOOLEAN("For CSV import, should empty values be skipped?", true))
            .addProperties("csv.class", STRING_WITH_DESCRIPTION("For CSV import, which class should imported rows be members of?"))
            .addProperties("csv.hash.function", STRING_WITH_DESCRIPTION("For CSV import, which hash function should be used when the # notation is used?", "SHA1"))
            .addProperties("unique.key.sets", UNIQUE_KEY_SET_SCHEMA)
            .externalDocs(VG_OPTS_DOC_URL);

    /**
     * Metadata for one option. default is untyped, so any JSON value fits, and examples is an
     * array of untyped items. required defaults to false, and optionGroup is limited to the two
     * group names.
     */
    public static final Schema<?> dsOptionDescription =
        new ObjectSchema()
            .addProperties(DEFAULT, new Schema().description("The default value for the option."))
            .addProperties(TYPE, STRING_WITH_DESCRIPTION("The data type of the option value"))
            .addProperties(DESCRIPTION, STRING_WITH_DESCRIPTION("A description of the option"))
            .addProperties(EXAMPLES, arrayOf(new Schema()).description("List of all possible values, or a list with a single template or example value"))
            .addProperties(REQUIRED, BOOLEAN("Whether the option is required for the family of data source types that support the option", false))
            .addProperties(OPTION_GROUP,
                ENUM(OPTION_GROUP_ADVANCED, OPTION_GROUP_POOL)
                    .description("The name of the group of options that an option belongs to, if any"));


    /**
     * Registry of every named schema. Guava's builder throws from build on a duplicate key or a
     * null value, and either would fail class initialization. Each key must therefore be unique,
     * and each value must already be assigned above. Entries that point to others by name may come
     * before their targets, because $ref is only a string. Iteration follows insertion order.
     */
    public static final Map<String, Schema<?>> SCHEMA_MAP =
        ImmutableMap.<String, Schema<?>>builder()
            .put(DATATYPE_BOOLEAN, BOOLEAN)
            .put(DATATYPE_INTEGER, INTEGER)
            .put(DATATYPE_UUID, UUID)
            .put(DATATYPE_URI, URI)
            .put(DATATYPE_IP_ADDRESS, IP_ADDRESS)
            .put(GENERIC_RESPONSE_MESSAGE, new Schema().addProperties("message", STRING_WITH_EXAMPLE("Successfully executed request")).required(ImmutableList.of("message")))
            .put(GENERIC_RESPONSE_ERROR_MESSAGE, new Schema().addProperties("message", STRING_WITH_EXAMPLE("Unexpected end of file [L9]")).addProperties("code", STRING_WITH_EXAMPLE("QEIVR2")).required(ImmutableList.of("message")))
            .put(GENERIC_JSONLD, new Schema()
                .addProperties("@id", STRING_WITH_EXAMPLE("urn:example:Entity1"))
                .addProperties("@type", STRING_WITH_EXAMPLE("urn:example:Entity"))
                .addProperties("urn:example:hasProp", arrayOf(
                    new Schema()
                        .addProperties("@type", STRING_WITH_EXAMPLE("http://www.w3.org/2001/XMLSchema#integer"))
                        .addProperties("@value", STRING_WITH_EXAMPLE("42"))
                        .required(ImmutableList.of("@value")))
                    .required(ImmutableList.of("@id")))
            )
            .put(GENERIC_JSONLD_OBF, new Schema()
                .addProperties("@id", STRING_WITH_EXAMPLE("tag:drasator:api:obf:b55b5d6354699b339940e8be603eb75c220e3110eb1d4143ffd6d3abd5679154"))
                .addProperties("@type", STRING_WITH_EXAMPLE("tag:drasator:api:obf:9f8e6dca5e5e240793e4ebf3c3a8b23f3654018b38457dbb58a6ba802a120a42"))
                .addProperties("tag:drasator:api:obf:223ca9493ab57efa04fdc9b245cb86c22d00c88cf6de8f99135f78d06fd10fab",
                    arrayOf(
                        new Schema()
                            .addProperties("@type", STRING_WITH_EXAMPLE("tag:drasator:api:obf:d00c88d06fd10fa223ca9493ab57efa04fdc9b245cb86c22b8cf6de8f99135f7"))
                            .addProperties("@value", STRING_WITH_EXAMPLE("c3ab8ff13720e8ad9047dd39466b3c8974e592c2fa383d4a3960714caef0c4f2"))))
            )
            .put(JSON_NAMESPACES, singleRequiredKey("namespaces", arrayOf(new Schema()
                .addProperties("prefix", STRING_WITH_EXAMPLE("rdfs"))
                .addProperties("name", STRING_WITH_EXAMPLE("http://www.w3.org/2000/01/rdf-schema#"))
                .required(ImmutableList.of("prefix", "name"))))
            )
            .put(JSON_CONFIG_PROPERTIES,
                new Schema()
                    .minProperties(1)
                    .additionalProperties(
                        new Schema()
                            .addProperties("name", STRING_WITH_EXAMPLE("reasoning.sameas"))
                            .addProperties("type", STRING_WITH_EXAMPLE("Enum"))
                            .addProperties("mutable", BOOLEAN)
                            .addProperties("mutableWhileOnline", BOOLEAN("Can be changed while the database is online"))
                            .addProperties("category", STRING_WITH_EXAMPLE("Reasoning"))
                            .addProperties("label", STRING_WITH_EXAMPLE("SameAs"))
                            .addProperties("description", STRING_WITH_EXAMPLE("Option to enable owl:sameAs reasoning. When this option is set to ON reflexive, symmetric, and transitive closure of the owl:sameAs triples in the database is computed. When it is set to FULL, owl:sameAs inferences are computed based on the schema axioms such as functional properties"))
                            .addProperties("possibleValues", arrayOf(STRING).example(new String[]{"OFF", "ON", "FULL"}))
                            .addProperties("defaultValue", STRING_WITH_EXAMPLE("OFF")))
            )
            .put(DB_OFFLINE_ONLINE, singleRequiredKey("timeout", INTEGER("timeout in ms")))
            .put(DB_CREATE, singleRequiredKey("root",
                    new Schema()
                        .addProperties("dbname", STRING_WITH_EXAMPLE("myDb"))
                        .addProperties("options", new Schema().type("object"))
                        .addProperties("files", arrayOf(new Schema().addProperties("filename", STRING_WITH_EXAMPLE("fileX.ttl")).addProperties("context", STRING_WITH_EXAMPLE("urn:my:graph")).required(ImmutableList.of("filename"))))
                        .required(ImmutableList.of("dbname", "options", "files"))
                        .example("{\"dbname\": \"myDb\", \"options\": {}, \"files\": [ {\"filename\": \"file1.ttl\"} ] }")
                ).additionalProperties(new StringSchema().format("binary"))
            )
            .put(COMMIT_RESULT, new Schema()
                    .addProperties("added", INTEGER("Approximate number of triples added").example(42))
                    .addProperties("removed", INTEGER("Approximate number of triples removed").example(29))
                    .required(ImmutableList.of("added", "removed")))
            .put(TRANSACTION, new Schema()
                    .addProperties("id", UUID)
                    .addProperties("db", STRING_WITH_EXAMPLE("myDb"))
                    .addProperties("user", STRING_WITH_EXAMPLE("admin"))
                    .addProperties("startTime", new Schema().type("integer").format("int64").description("Unix timestamp when transaction started").example(1579812754096L))
                    .required(ImmutableList.of("id", "db", "user", "startTime")))
            .put(SPARQL_QUERY, new Schema()
                    .addProperties("query", STRING_WITH_EXAMPLE("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\nPREFIX : <http://example.org/drasator#>\n \nSELECT ?s ?label WHERE {\n    ?s a :Example ;\n       rdfs:label ?label\n}"))
                    .addProperties("update", STRING_WITH_EXAMPLE("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\nPREFIX : <http://example.org/drasator#>\n \nSELECT ?s ?label WHERE {\n    ?s a :Example ;\n       rdfs:label ?label\n}"))
                    .addProperties("reasoning", BOOLEAN("Enable Reasoning"))
                    .addProperties("schema", STRING_WITH_DESCRIPTION("The name of the reasoning schema to use. Will automatically enable reasoning even without the 'reasoning' parameter"))
                    .addProperties("txid", UUID)
                    .addProperties("baseURI", URI)
                    .addProperties("timeout", INTEGER("The number of ms after which the query should timeout"))
                    .addProperties("limit", INTEGER("The maximum number of results to return"))
                    .addProperties("offset", INTEGER("How far into the result set to offset"))
                    .addProperties("useNamespaces", BOOLEAN("Use namespace substitution and prefix lines", false))
                    .addProperties("default-graph-uri", STRING_WITH_DESCRIPTION("URI(s) to be used as the default graph (equivalent to FROM)"))
                    .addProperties("named-graph-uri", STRING_WITH_DESCRIPTION("URI(s) to be used as named graphs (equivalent to FROM NAMED)"))
                    .required(ImmutableList.of("query"))
            )
            .put(SPARQL_UPDATE_QUERY, new Schema()
                    .addProperties("query", STRING_WITH_EXAMPLE("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\nPREFIX : <http://example.org/drasator#>\n \nINSERT {\n    ?s ?p ?newO\n}\nWHERE {\n    ?s ?p ?o .\n    BIND(CONCAT(?o, \" \", - New) as ?newO)\n}"))
                    .addProperties("update", STRING_WITH_EXAMPLE("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\nPREFIX : <http://example.org/drasator#>\n \nINSERT {\n    ?s ?p ?newO\n}\nWHERE {\n    ?s ?p ?o .\n    BIND(CONCAT(?o, \" \", - New) as ?newO)\n}"))
                    .addProperties("reasoning", BOOLEAN("Enable Reasoning"))
                    .addProperties("schema", STRING_WITH_DESCRIPTION("The name of the reasoning schema to use. Will automatically enable reasoning even without the 'reasoning' parameter"))
                    .addProperties("txid", UUID)
                    .addProperties("baseURI", URI)
                    .addProperties("timeout", INTEGER("The number of ms after which the query should timeout"))
                    .addProperties("limit", INTEGER("The maximum number of results to return"))
                    .addProperties("offset", INTEGER("How far into the result set to offset"))
                    .addProperties("useNamespaces", BOOLEAN("Use namespace substitution and prefix lines", false))
                    .addProperties("using-graph-uri", STRING_WITH_DESCRIPTION("URI(s) to be used as the default graph (equivalent to USING)"))
                    .addProperties("using-named-graph-uri", STRING_WITH_DESCRIPTION("URI(s) to be used as named graphs (equivalent to USING NAMED)"))
                    .addProperties("insert-graph-uri", STRING_WITH_DESCRIPTION("URI of the graph to be inserted into"))
                    .addProperties("remove-graph-uri", STRING_WITH_DESCRIPTION("URI of the graph to be removed from"))
                    .required(ImmutableList.of("query"))
            )
            .put(SPARQL_RESULTS_JSON, new Schema()
                    .addProperties("head", new Schema()
                            .addProperties("vars", arrayOf(STRING))
                            .required(ImmutableList.of("vars")))
                    .addProperties("results", new Schema()
                            .addProperties("bindings", arrayOf(
                                    new Schema().additionalProperties(new Schema()
                                            .addProperties("type", STRING_WITH_EXAMPLE("literal"))
                                            .addProperties("value", STRING_WITH_EXAMPLE("42"))
                                            .required(ImmutableList.of("type", "value")))))
                            .required(ImmutableList.of("bindings")))
                    .required(ImmutableList.of("head", "results"))
            )
            .put(QUERY_PLAN_JSON, new Schema()
                    .addProperties("prefixes", new Schema().additionalProperties(STRING))
                    .addProperties("dataset", new Schema().type("object"))
                    .addProperties("plan", new Schema().$ref(PLAN_NODE))
                    .required(ImmutableList.of("prefixes", "dataset", "plan"))
            )
            .put(PLAN_NODE, new Schema()
                    .addProperties("label", STRING_WITH_EXAMPLE("MergeJoin(?s)"))
                    .addProperties("cardinality", INTEGER)
                    .addProperties("children", arrayOf(PLAN_NODE))
            )
            .put(DATABASE_LIST, jsonList("databases"))
            .put(USER_LIST, jsonList("users"))
            .put(USER_CREATE, new Schema()
                    .addProperties("username", STRING)
                    .addProperties("password", new ArraySchema().items(new StringSchema().minLength(1).maxLength(1)).description("Array of chars"))
                    .required(ImmutableList.of("username", "password"))
            )
            .put(USER_PASSWD, new Schema()
                    .addProperties("password", STRING)
                    .required(ImmutableList.of("password"))
            )
            .put(ROLE_LIST, jsonList("roles"))
            .put(ROLENAME, singleRequiredKey("rolename", STRING))
            .put(GENERIC_NAME, singleRequiredKey("name", STRING))
            .put(ENABLED, singleRequiredKey("enabled", BOOLEAN))
            .put(SUPERUSER, singleRequiredKey("superuser", BOOLEAN))
            .put(USER, new Schema()
                    .addProperties("enabled", BOOLEAN)
                    .addProperties("superuser", BOOLEAN)
                    .addProperties("roles", arrayOf(STRING))
                    .addProperties("permissions", arrayOf(PERMISSION_WITH_EXPLICIT))
                    .required(ImmutableList.of("enabled", "superuser", "roles", "permissions"))
            )
            .put(PERMISSION, new Schema()
                    .addProperties("action", ENUM(ActionType.values()))
                    .addProperties("resource_type", ENUM(CoreResourceType.values()))
                    .addProperties("resource", arrayOf(STRING))
                    .required(ImmutableList.of("action", "resource_type", "resource"))
            )
            .put(PERMISSION_WITH_EXPLICIT, new Schema()
                    .addProperties("action", ENUM(ActionType.values()))
                    .addProperties("resource_type", ENUM(CoreResourceType.values()))
                    .addProperties("resource", arrayOf(STRING))
                    .addProperties("explicit", BOOLEAN("Whether this permission is explicitly granted to the user versus granted via a role"))
                    .required(ImmutableList.of("action", "resource_type", "resource"))
            )
            .put(PERMISSION_LIST, singleRequiredKey("permissions", arrayOf(PERMISSION)))
            .put(QUERY_LIST, singleRequiredKey("queries", arrayOf(QUERY)))
            .put(QUERY, new Schema()
                    .addProperties("query", STRING_WITH_EXAMPLE("SELECT * WHERE {?s ?p ?o}"))
                    .addProperties("db", STRING_WITH_DESCRIPTION("The database on which the query is running"))
                    .addProperties("endTime", new Schema().type("integer").format("int64").description("The UNIX timestamp at which the query ended, or -1 if it is still running"))
                    .addProperties("startTime", new Schema().type("integer").format("int64").description("The UNIX timestamp when the query started running"))
                    .addProperties("id", STRING)
                    .addProperties("kernelId", STRING)
                    .addProperties("timeout", new Schema().type("integer").format("int64").description("The amount of time (in ms) after which the query will time out, or -1 if it will not time out"))
                    .addProperties("user", STRING_WITH_DESCRIPTION("The user that initiated the query"))
                    .addProperties("reasoning", BOOLEAN("Whether reasoning/inference is enabled on the query"))
                    .addProperties("reasoningSchema", STRING)
                    .addProperties("status", ENUM(QueryInfo.Status.values()))
                    .required(ImmutableList.of("query", "db", "endTime", "startTime", "id", "kernelId", "timeout", "user", "reasoning", "status"))
            )
            .put(PROCESS_LIST, singleRequiredKey("processes", arrayOf(PROCESS)))
            .put(PROCESS, new Schema()
                    .addProperties("type", STRING_WITH_EXAMPLE("query"))
                    .addProperties("db", STRING_WITH_DESCRIPTION("The database on which the query is running"))
                    .addProperties("endTime", new Schema().type("integer").format("int64").description("The UNIX timestamp at which the process ended, or -1 if it is still running"))
                    .addProperties("startTime", new Schema().type("integer").format("int64").description("The UNIX timestamp when the process started running"))
                    .addProperties("id", STRING)
                    .addProperties("user", STRING_WITH_DESCRIPTION("The user that initiated the query"))
                    .addProperties("status", ENUM(QueryInfo.Status.values()))
                    .required(ImmutableList.of("type", "db", "endTime", "startTime", "id", "user", "status"))
            )
            .put(BITES_POST_DOC, new Schema()
                .addProperties("rdfExtractors", new StringSchema().example("tika,entities"))
                .addProperties("testExtractors", new StringSchema().example("tika"))
                .addProperties("keyAssertions", new BooleanSchema().description("Whether named graph contents should be retained for the document if it already exists"))
                .additionalProperties(
                    new StringSchema()
                        .format("binary")))
            .put(GRAPHQL_QUERY, STRING_WITH_EXAMPLE("{ Human { name } }"))
            .put(GRAPHQL_QUERY_POST, new Schema().addProperties("query", new Schema().$ref(GRAPHQL_QUERY)).addProperties("operationName", (Schema)new StringSchema()).addProperties("variables", (Schema)new ObjectSchema()).required(ImmutableList.of("query")))
            .put(GRAPHQL_QUERY_RESULT, singleRequiredKey("data", arrayOf(new ObjectSchema().additionalProperties(new StringSchema()))))
            .put(GRAPHQL_SCHEMAS, singleRequiredKey("schemas", arrayOf(STRING)))
            .put(ICV_SPARQL_QUERY, singleRequiredKey("query", new StringSchema().example(new Example().$ref(ICV_SPARQL_QUERY))))
            .put(ICV_VALIDATION, singleRequiredKey("valid", BOOLEAN))
            .put(SHACL_TARGETCLASS_SIMPLE, BOOLEAN("If true, sh:targetClass will be evaluated based on rdf:type triples only, without following rdfs:subClassOf relations"))
        .put(CACHE_TARGET, new Schema()
                .addProperties("name", STRING)
                .addProperties("hostname", STRING)
                .addProperties("port", (Schema)new IntegerSchema())
                .addProperties("username", STRING)
                .addProperties("password", STRING)
                .addProperties("useExistingDb", BOOLEAN("If true, check for an existing cache database to use before creating a new one", false))
                .required(ImmutableList.of("name", "hostname", "port", "username", "password")))
        .put(CACHE_TARGET_LIST, arrayOf(CACHE_TARGET))
        .put(CACHE_OBJ, new Schema()
                .addProperties("name", URI)
                .addProperties("target", STRING)
                .addProperties("database", STRING)
                .addProperties("refreshScript", STRING_WITH_DESCRIPTION("An optional SPARQL Insert query to run when refreshing the cache"))
                .addProperties("query", STRING_WITH_DESCRIPTION("Query to cache. Mutually exclusive with \"graph\""))
                .addProperties("graph", STRING_WITH_DESCRIPTION("Graph to cache. Mutually exclusive with \"query\""))
                .addProperties("registerOnly", BOOLEAN("If true, register a cached dataset without loading data from the source graph or query into the cache target's databases", false))
                .required(ImmutableList.of("name", "target")))
        .put(CACHE_QUERY_LIST, arrayOf(new Schema()
                .addProperties("name", URI)
                .addProperties("target", new Schema().$ref(CACHE_TARGET))
                .addProperties("database", STRING)
                .addProperties("refreshScript", STRING_WITH_DESCRIPTION("An optional SPARQL Insert query to run when refreshing the cache"))
                .addProperties("query", STRING)))
        .put(CACHE_GRAPH_LIST, arrayOf(new Schema()
                .addProperties("name", URI)
                .addProperties("target", new Schema().$ref(CACHE_TARGET))
                .addProperties("database", STRING)
                .addProperties("refreshScript", STRING_WITH_DESCRIPTION("An optional SPARQL Insert query to run when refreshing the cache"))
                .addProperties("graph", STRING)))
        .put(CACHE_STATUS_LIST, arrayOf(new Schema()
                .addProperties("name", URI)
                .addProperties("type", (Schema)new StringSchema()._enum(ImmutableList.of("graph", "query")))
                .addProperties("target", STRING)
                .addProperties("size", INTEGER)
                .addProperties("lastRefresh", (Schema)new DateSchema())))
        .put(REASONING_PROOF, new Schema()
                .addProperties("status", (Schema)new StringSchema()._enum(ImmutableList.of("INFERRED", "ASSERTED", "VIOLATED")))
                .addProperties("expression", STRING)
                .addProperties("children", arrayOf(REASONING_PROOF))
                .addProperties("namedGraphs", arrayOf(STRING)))
        .put(REASONING_PROOF_LIST, singleRequiredKey("proofs", arrayOf(REASONING_PROOF)))
        .put(CONSISTENT, singleRequiredKey("consistent", BOOLEAN))
        .put(DATA_SOURCE,
            new Schema()
                .addProperties("entityName", STRING).addProperties("sharable", BOOLEAN).addProperties("available", BOOLEAN)
                .required(ImmutableList.of("entityName", "sharable", "available")))
        .put(DATA_SOURCE_NAME_LIST, singleRequiredKey("data_sources", arrayOf(STRING_WITH_EXAMPLE("data-source://myDS"))))
        .put(DATA_SOURCE_LIST, singleRequiredKey("data_sources", arrayOf(DATA_SOURCE)))
        .put(SINGLE_DATA_SOURCE_INFO, singleRequiredKey("info", new Schema().$ref(DATA_SOURCE)))
        .put(DATA_SOURCE_OPTIONS, dsOptions)
        .put(DATA_SOURCE_CREATE,
            new Schema()
                .addProperties("name", STRING).addProperties("options", new Schema().$ref(DATA_SOURCE_OPTIONS))
                .required(ImmutableList.of("name", "options")))
        .put(DATA_SOURCE_UPDATE,
            new Schema()
                .addProperties("options", new Schema().$ref(DATA_SOURCE_OPTIONS))
                .required(ImmutableList.of("options")))
        .put(DATA_SOURCE_AVAILABLE, singleRequiredKey("available", BOOLEAN))
        .put(DATA_SOURCE_REFRESH_TABLE,
            new Schema()
                .addProperties("name", STRING_WITH_DESCRIPTION("Optional table to refresh. Example formats (case-sensitive): `catalog.schema.table`, `schema.table`, `table`")))
        .put(VIRTUAL_GRAPH, new Schema()
                .addProperties("name", STRING)
                .addProperties("database", STRING)
                .addProperties("available", BOOLEAN)
                .required(ImmutableList.of("name", "available")))
        .put(DATA_SOURCE_OPTION_DESCRIPTION, dsOptionDescription)
        .put(DATA_SOURCE_TYPE_DESCRIPTION,
            singleRequiredKey(
                "data_source_type_description",
                new ObjectSchema()
                    .addProperties("DATA_SOURCE_OPTIONS",
                        new ObjectSchema()
                            .description("Map of data source option names to their descriptions")
                            .additionalProperties(new ObjectSchema().$ref(DATA_SOURCE_OPTION_DESCRIPTION)))
                    .addProperties("VIRTUAL_GRAPH_OPTIONS",
                        new ObjectSchema()
                            .description("Map of virtual graph option names to their descriptions")
                            .additionalProperties(new ObjectSchema().$ref(DATA_SOURCE_OPTION_DESCRIPTION)))
                    .addProperties("DATA_SOURCE_FAMILIES",
                        new ObjectSchema()
                            .description("Map of data source type families - JDBC, CASSANDRA, etc.")
                            .addProperties("DATA_SOURCE_OPTIONS",
                                new ObjectSchema()
                                    .description("Additional descriptions of data source options that are supported by this family")
                                    .additionalProperties(new ObjectSchema().$ref(DATA_SOURCE_OPTION_DESCRIPTION)))
                            .addProperties("VIRTUAL_GRAPH_OPTIONS",
                                new ObjectSchema()
                                    .description("Additional descriptions of virtual graph options that are supported by this family")
                                    .additionalProperties(new ObjectSchema().$ref(DATA_SOURCE_OPTION_DESCRIPTION))))
                    .addProperties("DATA_SOURCE_TYPES",
                        new ObjectSchema()
                            .description("Map of data source types and their descriptions - ATHENA, ORACLE, CASSANDRA, MONGODB, etc.")
                            .addProperties(LABEL, STRING_WITH_DESCRIPTION("A display name for the data source type"))
                            .addProperties(DATA_SOURCE_FAMILY, ENUM(new String[]{"CASSANDRA", "ELASTICSEARCH", "JDBC", "MONGODB", "SPARQL"}).description("Which data source family this data source type belongs to"))
                            .addProperties(VENDOR_CLIENT_DOWNLOAD_URL, URI().description("A link to where the client driver for the data source can be downloaded"))
                            .addProperties(VENDOR_CLIENT_DOCUMENTATION_URL, URI().description("A link to the vendor documentation for the client driver"))
                            .addProperties(DRIVER_INSTALLED, BOOLEAN("Whether the client driver for the data source was detected by Drasator"))
                            .addProperties("DATA_SOURCE_OPTIONS",
                                new ObjectSchema()
                                    .description("Additional descriptions for data source options for this data source type")
                                    .addProperties("jdbc.url", new ObjectSchema().addProperties(Schemas.EXAMPLES, arrayOf((Schema)new StringSchema()).description("Singleton list containing a template connection string")))
                                    .addProperties("jdbc.driver", new ObjectSchema().addProperties(DEFAULT, STRING_WITH_DESCRIPTION("Default value for the jdbc client driver class name"))))
                            .required(ImmutableList.of(LABEL, DATA_SOURCE_FAMILY)))
                    .required(ImmutableList.of("DATA_SOURCE_OPTIONS", "VIRTUAL_GRAPH_OPTIONS", "DATA_SOURCE_FAMILIES", "DATA_SOURCE_TYPES"))))
        .put(VIRTUAL_GRAPH_NAME_LIST, singleRequiredKey("virtual_graphs", arrayOf(STRING_WITH_EXAMPLE("virtual://myVG"))))
        .put(VIRTUAL_GRAPH_LIST, singleRequiredKey("virtual_graphs", arrayOf(VIRTUAL_GRAPH)))
        .put(SINGLE_VIRTUAL_GRAPH_INFO, singleRequiredKey("info", new Schema().$ref(VIRTUAL_GRAPH)))
        .put(VIRTUAL_GRAPH_OPTIONS, vgOptions)
        .put(IMPORT_FILE_OPTIONS, importFileOptions)
        .put(VIRTUAL_GRAPH_CREATE,
            new Schema()
                .addProperties("name", STRING)
                .addProperties("data_source", STRING)
                .addProperties("db", STRING_WITH_DESCRIPTION("The database to associate with the virtual graph"))
                .addProperties("mappings", STRING_WITH_DESCRIPTION("The mappings from data source schema to RDF, or an empty string to generate the mappings"))
                .addProperties("options", new Schema().$ref(VIRTUAL_GRAPH_OPTIONS))
                .required(ImmutableList.of("name", "mappings")))
        .put(VIRTUAL_GRAPH_UPDATE,
            new Schema()
                .addProperties("data_source", STRING)
                .addProperties("db", STRING_WITH_DESCRIPTION("The database to associate with the virtual graph"))
                .addProperties("mappings", STRING_WITH_DESCRIPTION("The mappings from data source schema to RDF, or an empty string to generate the mappings"))
                .addProperties("options", new Schema().$ref(VIRTUAL_GRAPH_OPTIONS))
                .required(ImmutableList.of("mappings")))
        .put(VIRTUAL_GRAPH_IMPORT_DB, new Schema()
                .addProperties("db", STRING_WITH_DESCRIPTION("The database into which to import the graph"))
                .addProperties("mappings", STRING)
                .addProperties("data_source", STRING)
                .addProperties("named_graph", STRING)
                .addProperties("remove_all", BOOLEAN("Should the target named graph be cleared before importing?"))
                .addProperties("options", new Schema().$ref(VIRTUAL_GRAPH_OPTIONS))
                .required(ImmutableList.of("db", "mappings", "named_graph", "remove_all", "options")))
        .put(VIRTUAL_GRAPH_AVAILABLE, singleRequiredKey("available", BOOLEAN))
        .put(VIRTUAL_GRAPH_IMPORT_FILE, new Schema()
                .addProperties("database", STRING_WITH_DESCRIPTION("The database into which to import the file"))
                .addProperties("mappings", STRING)
                .addProperties("options", new Schema().$ref(IMPORT_FILE_OPTIONS))
                .addProperties("named_graph", URI)
                .addProperties("input_file_type", ENUM("JSON", "DELIMITED"))
                .addProperties("input_file", STRING)
                .required(ImmutableList.of("database", "mappings", "options", "input_file_type", "input_file")))
        .put(NODE_LIST, singleRequiredKey("nodes", arrayOf(IP_ADDRESS)))
        .put(CLUSTER_STATUS, new Schema().addProperties("nodes", arrayOf(new Schema()
                .addProperties("address", IP_ADDRESS)
                .addProperties("metadata", (Schema<?>) new ObjectSchema())
                .addProperties("type", ENUM("FULL", "STANDBY"))
                .addProperties("role", ENUM("COORDINATOR", "PARTICIPANT", "STANDBY"))
                .required(ImmutableList.of("address", "metadata", "type", "role"))
                ).required(ImmutableList.of("nodes"))))
        .put(STANDBY_NODE_LIST, singleRequiredKey("standbynodes", arrayOf(IP_ADDRESS)))
        .put(STANDBY_PAUSED, singleRequiredKey("STATE",  ENUM("WAITING", "SYNCING", "PAUSING", "PAUSED")))
        .put(CHECKPOINT_LIST, new Schema().addProperties("checkpoints",
            arrayOf(new Schema().addProperties("checkpoint", STRING_WITH_EXAMPLE("system_2021-05-14_02.34"))
              .addProperties("description", STRING_WITH_EXAMPLE("Prior to 8.0.1 upgrade")))))
        .put(CHECKPOINT_CREATE, new Schema().addProperties("description", STRING_WITH_EXAMPLE("Prior to 8.0.2 upgrade")))
        .put(CHECKPOINT_RESTORE, new Schema().addProperties("checkpoint", STRING_WITH_EXAMPLE("system_2021-05-14_04.56")))
        .put(DATA_SOURCE_QUERY,
            new Schema()
                .addProperty("query", STRING_WITH_DESCRIPTION("Data source native query string"))
                .addProperty("options", new Schema().$ref(VIRTUAL_GRAPH_OPTIONS))
        )
        .build();

    /**
     * Wraps a schema as the only property of a new object and marks that property required. For
     * example, singleRequiredKey("consistent", BOOLEAN) accepts {"consistent": true} but not {}.
     */
    private static Schema<?> singleRequiredKey(String theKey, Schema<?> theSchema) {
        return new Schema().addProperties(theKey, theSchema).required(ImmutableList.of(theKey));
    }

    /**
     * Shorthand for a required key holding an array of strings. For example, jsonList("roles")
     * describes {"roles": ["reader", "writer"]}.
     */
    private static Schema<?> jsonList(String theKey) {
        return singleRequiredKey(theKey, arrayOf(STRING));
    }

    /**
     * Embeds the item schema directly. Use it for anonymous schemas or shared constants.
     */
    public static Schema<?> arrayOf(Schema<?> theSchema) {
        return new ArraySchema().items(theSchema);
    }

    /**
     * Takes a SCHEMA_MAP key and makes the items a $ref to that key instead of embedding a schema.
     * This allows self-reference, as in PLAN_NODE and REASONING_PROOF, and lets the target be put
     * into the map later. A String argument selects this overload, so arrayOf("X") refers to entry
     * X rather than describing strings.
     */
    public static Schema<?> arrayOf(final String theSchema) {
        return new ArraySchema().items(new Schema().$ref(theSchema));
    }

}

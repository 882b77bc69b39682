/*
 * Builds fixed OpenAPI response descriptions, looked up by string key in RESPONSE_MAP, plus
 * PARAMETER_404S, which maps a request parameter key to a not-found response template. JSON
 * responses come from jsonResponseWithSchema, which names a schema for SwaggerUtils to resolve,
 * while RDF responses reuse prebuilt multi-format Content. Not-found responses come from
 * Response404, which can be merged with combineWith before being turned into an ApiResponse.
 * Everything is built once by static initializers running in source order.
 */
package com.drasator.http.docs.swagger;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.Map;

public class Responses {

    /**
     * As in the other tables, a constant's value is the map key and, for jsonResponseWithSchema
     * entries, usually also the schema name.
     */
    public static final String EMPTY_SUCCESS = "EMPTY_SUCCESS";

    public static final String GENERIC_RESPONSE_MESSAGE = "GENERIC_RESPONSE_MESSAGE";

    public static final String GENERIC_RESPONSE_ERROR_MESSAGE = "GENERIC_RESPONSE_ERROR_MESSAGE";

    public static final String INVALID_QUERY = "INVALID_QUERY";

    public static final String ROLE_LIST = "ROLE_LIST";
    public static final String ROLE_LIST_DETAILED = "ROLE_LIST_DETAILED";

    public static final String USER_LIST = "USER_LIST";
    public static final String USER_LIST_DETAILED = "USER_LIST_DETAILED";
    public static final String USER = "USER";
    public static final String PERMISSION_LIST = "PERMISSION_LIST";

    public static final String PROCESS_LIST = "PROCESS_LIST";
    public static final String PROCESS = "PROCESS";

    public static final String QUERY_LIST = "QUERY_LIST";
    public static final String QUERY = "QUERY";
    public static final String GRAPHQL_QUERY_RESULT = "GRAPHQL_QUERY_RESULT";

    public static final String REASONING_PROOF_LIST = "REASONING_PROOF_LIST";

    public static final String SHACL_VALIDATION_REPORT = "SHACL_VALIDATION_REPORT";

    public static final String ICV_CONSTRAINT_VALIDATION = "ICV_CONSTRAINT_VALIDATION";
    public static final String ICV_CONSTRAINT_VIOLATIONS = "ICV_CONSTRAINT_VIOLATIONS";

    public static final String DATABASE = "DATABASE";
    public static final String DATABASE_OBF = "DATABASE_OBF";

    public static final String REASONING_MODEL = "REASONING_MODEL";

    public static final String NAMED_GRAPH = "NAMED_GRAPH";

    public static final String STORED_QUERIES = "STORED_QUERIES";

    public static final String SPARQL_RESULTS = "SPARQL_RESULTS";

    /**
     * The key is the value "FUNCTIONALITY_NOT_SUPPORTED", not the field name, so a lookup by that
     * literal string finds this entry.
     */
    public static final String NOT_IMPLEMENTED = "FUNCTIONALITY_NOT_SUPPORTED";

    public static final String MALFORMED_REQUEST_400 = "MALFORMED_REQUEST_400";

    public static final String NAME_FUNCTION_404 = "NAME_FUNCTION_404";
    public static final String NAME_QUERY_404 = "NAME_QUERY_404";
    public static final String NAME_STORED_QUERY_404 = "NAME_STORED_QUERY_404";
    public static final String NAME_PROCESS_404 = "NAME_PROCESS_404";
    public static final String NAME_DOC_404 = "NAME_DOC_404";
    public static final String NAME_DS_404 = "NAME_DS_404";
    public static final String NAME_VG_404 = "NAME_VG_404";

    public static final String CHECKPOINT_LIST = "CHECKPOINT_LIST";
    public static final String CHECKPOINT_CREATE = "CHECKPOINT_CREATE";
    public static final String CHECKPOINT_RESTORE = "CHECKPOINT_RESTORE";

    /**
     * Declared above RESPONSE_MAP because static fields initialize in source order; moved below,
     * they would still be null when the map is built. GENERIC_RDF_CONTENT is one shared object
     * used by SHACL_VALIDATION_REPORT, DATABASE, REASONING_MODEL and NAMED_GRAPH.
     */
    private static final Content GENERIC_RDF_CONTENT = 
        SwaggerUtils.rdfExampleWithJsonSchema("GENERIC_TURTLE",
            "GENERIC_TRIG",
            "GENERIC_RDFXML",
            "GENERIC_NTRIPLES",
            "GENERIC_NQUADS",
            "GENERIC_JSONLD");

    /**
     * Same argument layout as GENERIC_RDF_CONTENT but with the _OBF example names; only
     * DATABASE_OBF uses it.
     */
    private static final Content GENERIC_RDF_CONTENT_OBFUSCATED =
        SwaggerUtils.rdfExampleWithJsonSchema("GENERIC_TURTLE_OBF",
            "GENERIC_TRIG_OBF",
            "GENERIC_RDFXML_OBF",
            "GENERIC_NTRIPLES_OBF",
            "GENERIC_NQUADS_OBF",
            "GENERIC_JSONLD_OBF");

    private static final Content STORED_QUERY_CONTENT
        = SwaggerUtils.rdfExampleWithNoJsonExample("STORED_QUERY_TURTLE",
            "STORED_QUERY_TRIG",
            "STORED_QUERY_RDFXML",
            "STORED_QUERY_NTRIPLESQUADS",
            "STORED_QUERY_NTRIPLESQUADS");


    /**
     * The schema is named by theSchema, which need not equal the map key. INVALID_QUERY and
     * MALFORMED_REQUEST_400 both pass GENERIC_RESPONSE_ERROR_MESSAGE and differ only in
     * description.
     */
    private static ApiResponse jsonResponseWithSchema(String theSchema, String theDescription) {
        return new ApiResponse().description(theDescription)
            .content(new Content().addMediaType("application/json", SwaggerUtils.mediaTypeWithSchema(theSchema)));
    }

    private static ApiResponse basicResponse(String theDescription, Content theContent) {
        ApiResponse aResponse = new ApiResponse().description(theDescription);
        // With null content the response carries a description only, as EMPTY_SUCCESS and
        // NOT_IMPLEMENTED do.
        if (theContent != null) {
            return aResponse.content(theContent);
        }
        return aResponse;
    }

    private static ApiResponse basicResponse(String theDescription) {
        return basicResponse(theDescription, null);
    }

    /**
     * SPARQL_RESULTS calls rdfExampleWithJsonSchema again instead of calling addMediaType on
     * GENERIC_RDF_CONTENT. addMediaType changes the Content it is called on, so using the shared
     * field would add the four result types to every response holding it. build() throws on a
     * repeated key.
     */
    public static final Map<String, ApiResponse> RESPONSE_MAP = ImmutableMap.<String, ApiResponse>builder()
        .put(EMPTY_SUCCESS, basicResponse("Operation successful"))
        .put(GENERIC_RESPONSE_MESSAGE, jsonResponseWithSchema(GENERIC_RESPONSE_MESSAGE, "Operation successful"))
        .put(GENERIC_RESPONSE_ERROR_MESSAGE, jsonResponseWithSchema(GENERIC_RESPONSE_ERROR_MESSAGE, "Error occurred"))
        .put(INVALID_QUERY, jsonResponseWithSchema(GENERIC_RESPONSE_ERROR_MESSAGE, "Invalid query sent"))
        .put(ROLE_LIST, jsonResponseWithSchema(ROLE_LIST, "List of Roles in system"))
        .put(USER_LIST, jsonResponseWithSchema(USER_LIST, "List of Users in system"))
        .put(MALFORMED_REQUEST_400, jsonResponseWithSchema(GENERIC_RESPONSE_ERROR_MESSAGE, "Malformed request body"))
        .put(PERMISSION_LIST, jsonResponseWithSchema(PERMISSION_LIST, "List of Permissions in system"))
        .put(QUERY_LIST, jsonResponseWithSchema(QUERY_LIST, "List of Queries in system"))
        .put(GRAPHQL_QUERY_RESULT, jsonResponseWithSchema(GRAPHQL_QUERY_RESULT, "Result of GraphQL query"))
        .put(REASONING_PROOF_LIST, jsonResponseWithSchema(REASONING_PROOF_LIST, "List of reasoning proofs"))
        .put(SHACL_VALIDATION_REPORT, basicResponse("SHACL validation report", GENERIC_RDF_CONTENT))
        .put(ICV_CONSTRAINT_VALIDATION, basicResponse("ICV Constraint Validation",
            new Content()
                .addMediaType("text/boolean", SwaggerUtils.mediaTypeWithSchema("BOOLEAN"))
                .addMediaType("application/json", SwaggerUtils.mediaTypeWithSchema("ICV_VALIDATION"))))
        .put(ICV_CONSTRAINT_VIOLATIONS, basicResponse("ICV Constraint Violations",
            new Content()
                .addMediaType("multipart/mixed", SwaggerUtils.mediaTypeWithExample("ICV_VIOLATIONS"))))
        .put(DATABASE, basicResponse("RDF serialization of the database", GENERIC_RDF_CONTENT))
        .put(DATABASE_OBF, basicResponse("Obfuscated RDF serialization of the database",
            GENERIC_RDF_CONTENT_OBFUSCATED))
        .put(REASONING_MODEL, basicResponse("RDF serialization of the reasoning model", GENERIC_RDF_CONTENT))
        .put(NAMED_GRAPH, basicResponse("RDF serialization of the named graph", GENERIC_RDF_CONTENT))
        .put(STORED_QUERIES, basicResponse("RDF serialization of server's stored queries", STORED_QUERY_CONTENT))
        .put(SPARQL_RESULTS, basicResponse("Query results", SwaggerUtils.rdfExampleWithJsonSchema("GENERIC_TURTLE",
                "GENERIC_TRIG", "GENERIC_RDFXML", "GENERIC_NTRIPLES", "GENERIC_NQUADS", "GENERIC_JSONLD")
            .addMediaType("application/sparql-results+xml",
                SwaggerUtils.mediaTypeWithExample("SPARQL_RESULTS_XML"))
            .addMediaType("application/sparql-results+json", SwaggerUtils.mediaTypeWithSchema("SPARQL_RESULTS_JSON"))
            .addMediaType("text/csv", SwaggerUtils.mediaTypeWithExample("SPARQL_RESULTS_CSV"))
            .addMediaType("text/tsv", SwaggerUtils.mediaTypeWithExample("SPARQL_RESULTS_TSV"))))
        .put(PROCESS, jsonResponseWithSchema(PROCESS, "Process"))
        .put(PROCESS_LIST, jsonResponseWithSchema(PROCESS_LIST, "List of Processes"))
        .put(NAME_FUNCTION_404, new Response404("Stored function", "QEFNF2").toApiResponse())
        .put(NAME_QUERY_404, new Response404("Query", "QEQNF2").toApiResponse())
        .put(NAME_STORED_QUERY_404, new Response404("Stored query", "QEQNF2").toApiResponse())
        .put(NAME_PROCESS_404, new Response404("Process", "QEQNF2").toApiResponse())
        .put(NAME_DOC_404, new Response404("Document", "BIUDE2").toApiResponse())
        .put(NAME_DS_404, new Response404("Data Source", null).toApiResponse())
        .put(NAME_VG_404, new Response404("Virtual Graph", null).toApiResponse())
        .put(CHECKPOINT_LIST, jsonResponseWithSchema(CHECKPOINT_LIST, "Checkpoint List"))
        .put(CHECKPOINT_CREATE, jsonResponseWithSchema(CHECKPOINT_CREATE, "Checkpoint Create"))
        .put(CHECKPOINT_RESTORE, jsonResponseWithSchema(CHECKPOINT_RESTORE, "Checkpoint Restore"))
        .put(NOT_IMPLEMENTED, basicResponse("Function not implemented"))
        .build();

    /**
     * Describes a 404 for one resource, or for several after combineWith. It becomes an
     * ApiResponse only when toApiResponse is called, which builds new swagger objects on each
     * call.
     */
    public static class Response404 {

        String mResourceName;
        String mErrorCode;
        /**
         * Holds the slash-joined names, which appear only in the response description; it starts
         * equal to mResourceName.
         */
        String mAllResourceNames;

        /**
         * A null theErrorCode selects the plain-text form in toApiResponse.
         */
        Response404(String theResourceName, String theErrorCode) {
            mResourceName = theResourceName;
            mAllResourceNames = theResourceName;
            mErrorCode = theErrorCode;
        }

        public ApiResponse toApiResponse() {
            // Example: Response404("Database", "0D0DU2") combined with one for "Transaction" gives
            // the description "Database/Transaction does not exist". The example message stays
            // "Database does not exist" because aDoesNotExist uses only the first name.
            String aDoesNotExist = String.format("%s does not exist", mResourceName);
            String aAllDoesNotExist = String.format("%s does not exist", mAllResourceNames);

            ApiResponse aResponse = new ApiResponse().description(aAllDoesNotExist);

            // Without an error code the body is a text/plain example, as for Data Source and
            // Virtual Graph. With one, it is a JSON object schema whose required "message" and
            // "code" string properties carry the message and the code as examples.
            if (mErrorCode == null) {
                return aResponse.content(new Content().addMediaType("text/plain",
                    new MediaType().example(aDoesNotExist)));
            } else {
                return aResponse.content(new Content().addMediaType("application/json", new MediaType()
                    .schema(new Schema<>()
                        .addProperties("message", Schemas.STRING_WITH_EXAMPLE(aDoesNotExist))
                        .addProperties("code", Schemas.STRING_WITH_EXAMPLE(mErrorCode))
                        .required(ImmutableList.of("message", "code")))));
            }
        }

        /**
         * Returns a new instance and leaves both this and theOther unchanged; the result keeps
         * this instance's name and error code. Only theOther's own mResourceName is appended, not
         * its combined names. So a.combineWith(b).combineWith(c) gives "A/B/C", but
         * a.combineWith(b.combineWith(c)) gives "A/B".
         */
        public Response404 combineWith(Response404 theOther) {
            Response404 aNewResponse404 = new Response404(mResourceName, mErrorCode);
            aNewResponse404.mAllResourceNames = String.format("%s/%s", mAllResourceNames,
                theOther.mResourceName);
            return aNewResponse404;
        }
    }

    /**
     * Keyed by the same strings as entries in Parameters.PARAMETER_MAP. These are templates to
     * combine or convert with toApiResponse, not finished responses, and codes can repeat, as
     * "User" and "Role" share one.
     */
    public static final Map<String, Response404> PARAMETER_404S = ImmutableMap.<String, Response404>builder()
        .put("db", new Response404("Database", "0D0DU2"))
        .put("txid", new Response404("Transaction", "0D0TU2"))
        .put("user", new Response404("User", "SERNF2"))
        .put("role", new Response404("Role", "SERNF2"))
        .put("schema", new Response404("Schema", "000012"))
        .build();
}

package com.selrobex.drasator.virtual.vega.elasticsearch.calcite;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends search, scroll and info requests for one Elasticsearch index through a low-level REST client, and reads
 * the responses as JSON.
 */
public final class ElasticsearchTransport {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchTransport.class);

    /**
     * How long Elasticsearch keeps a scroll context open between two requests.
     */
    static final String SCROLL_KEEP_ALIVE = "1m";

    private final RestClient restClient;

    private final ObjectMapper mapper;

    final String indexName;

    /**
     * Asked from the server once, when the transport is made.
     */
    final ElasticsearchVersion version;

    /**
     * Number of hits a scroll request returns at most.
     */
    final int fetchSize;

    ElasticsearchTransport(RestClient restClient, ObjectMapper mapper, String indexName, int fetchSize) {
        this.restClient = Objects.requireNonNull(restClient, "restClient");
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.indexName = Objects.requireNonNull(indexName, "indexName");
        this.fetchSize = fetchSize;
        this.version = readVersion();
    }

    RestClient restClient() {
        return restClient;
    }

    ObjectMapper mapper() {
        return mapper;
    }

    /**
     * The version the server reports in its info document (<code>GET /</code>, <code>version.number</code>).
     */
    private ElasticsearchVersion readVersion() {
        final JsonNode root = perform(new Request("GET", "/"));
        final JsonNode number = root.path("version").path("number");
        if (!number.isTextual()) {
            throw new IllegalStateException("Elasticsearch server info has no version number: " + root);
        }
        return ElasticsearchVersion.fromString(number.asText());
    }

    /**
     * The search endpoint of the index on the first node of the client, with the given request parameters.
     */
    public URI getURI(Map<String, String> theParams) {
        final String aHost = restClient.getNodes().isEmpty()
                             ? ""
                             : restClient.getNodes().get(0).getHost().toURI();
        final String aQuery = theParams.isEmpty()
                              ? ""
                              : theParams.entrySet().stream()
                                         .map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
                                         .collect(Collectors.joining("&", "?", ""));
        return URI.create(aHost + searchEndpoint() + aQuery);
    }

    private String searchEndpoint() {
        return "/" + indexName + "/_search";
    }

    private static String encode(String theValue) {
        try {
            return URLEncoder.encode(theValue, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs a search with the given body on the index.
     *
     * @param theQuery  the search body (query, _source, sort, from, size)
     * @param theParams URL parameters, e.g. <code>scroll</code> to open a scroll context
     */
    ElasticsearchJson.Result search(ObjectNode theQuery, Map<String, String> theParams) {
        final Request aRequest = new Request("POST", searchEndpoint());
        theParams.forEach(aRequest::addParameter);
        aRequest.setJsonEntity(theQuery.toString());
        LOGGER.debug("POST {} {}", aRequest.getEndpoint(), theQuery);
        return ElasticsearchJson.Result.of(perform(aRequest));
    }

    /**
     * Fetches the next page of an open scroll.
     */
    ElasticsearchJson.Result scroll(String theScrollId) {
        final ObjectNode aBody = mapper.createObjectNode();
        aBody.put("scroll", SCROLL_KEEP_ALIVE);
        aBody.put("scroll_id", theScrollId);
        final Request aRequest = new Request("POST", "/_search/scroll");
        aRequest.setJsonEntity(aBody.toString());
        return ElasticsearchJson.Result.of(perform(aRequest));
    }

    /**
     * Frees the server's scroll contexts.
     */
    void closeScroll(Iterable<String> theScrollIds) {
        final ObjectNode aBody = mapper.createObjectNode();
        final ArrayNode aIds = aBody.putArray("scroll_id");
        theScrollIds.forEach(aIds::add);
        if (aIds.size() == 0) {
            return;
        }
        final Request aRequest = new Request("DELETE", "/_search/scroll");
        aRequest.setJsonEntity(aBody.toString());
        try {
            restClient.performRequest(aRequest);
        }
        catch (IOException e) {
            // the contexts expire on their own after the keep-alive
            LOGGER.warn("Failed to close Elasticsearch scroll {}", theScrollIds, e);
        }
    }

    private JsonNode perform(Request theRequest) {
        try {
            final Response aResponse = restClient.performRequest(theRequest);
            try (InputStream is = aResponse.getEntity().getContent()) {
                return mapper.readTree(is);
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException("Elasticsearch request " + theRequest.getMethod() + " " + theRequest.getEndpoint()
                                           + " failed for index " + indexName, e);
        }
    }
}

package com.selrobex.drasator.virtual.vega.elasticsearch.calcite;

import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.tools.RelBuilder;
import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A filter, projection, sort and limit over a mapped Elasticsearch index become the search body the executor sends:
 * the filter as an exact constant-score query on the search fields, the source properties the columns read, the sort
 * and the size. The index's info and mapping come from an in-process HTTP stand-in of the server.
 */
public class RelToEsQueryConverterTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private HttpServer mServer;

    private RestClient mClient;

    private final List<String> mScrollRequests = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final String body;
            if (path.equals("/people/_mapping")) {
                body = "{\"people\":{\"mappings\":{\"properties\":{"
                       + "\"name\":{\"type\":\"text\",\"fields\":{\"raw\":{\"type\":\"keyword\"}}},"
                       + "\"age\":{\"type\":\"integer\"}}}}}";
            }
            else if (path.equals("/people/_stats/docs")) {
                body = "{\"_all\":{\"total\":{\"docs\":{\"count\":3,\"deleted\":0}}}}";
            }
            else if (path.equals("/people/_search")) {
                // first page of a scroll
                body = "{\"_scroll_id\":\"s1\",\"hits\":{\"hits\":[{\"_id\":\"1\",\"_source\":{\"age\":40}},{\"_id\":\"2\",\"_source\":{\"age\":50}}]}}";
            }
            else if (path.equals("/_search/scroll")) {
                mScrollRequests.add(exchange.getRequestMethod());
                body = mScrollRequests.size() == 1
                       ? "{\"_scroll_id\":\"s1\",\"hits\":{\"hits\":[{\"_id\":\"3\",\"_source\":{\"age\":60}}]}}"
                       : "{\"_scroll_id\":\"s1\",\"hits\":{\"hits\":[]}}";
            }
            else {
                body = "{\"version\":{\"number\":\"7.10.2\"}}";
            }
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        mServer.start();
        mClient = RestClient.builder(new HttpHost("127.0.0.1", mServer.getAddress().getPort())).build();
    }

    @After
    public void stopServer() throws IOException {
        mClient.close();
        mServer.stop(0);
    }

    @Test
    public void filterOverMappedIndexBecomesSearchBody() throws Exception {
        final SchemaPlus root = Frameworks.createRootSchema(true);
        final SchemaPlus es = root.add("es", new ElasticsearchSchema(mClient, MAPPER, Collections.singleton("people"), null));
        final RelBuilder b = RelBuilder.create(Frameworks.newConfigBuilder().defaultSchema(es).build());

        final RelNode rel = b.scan("people")
                             .filter(b.and(b.call(SqlStdOperatorTable.GREATER_THAN, b.field("age"), b.literal(30)),
                                           b.call(SqlStdOperatorTable.EQUALS, b.field("name.raw"), b.literal("bob"))))
                             .project(b.field("_id"), b.field("name.raw"), b.field("age"))
                             .sort(b.desc(b.field("age")))
                             .limit(0, 10)
                             .build();

        final RelToEsQueryConverter converter = new RelToEsQueryConverter();
        assertEquals(MAPPER.readTree("{\"query\":{\"constant_score\":{\"filter\":{\"bool\":{\"must\":["
                                     + "{\"range\":{\"age\":{\"gt\":30}}},{\"term\":{\"name.raw\":\"bob\"}}]}}}},"
                                     + "\"_source\":[\"name\",\"age\"],"
                                     + "\"sort\":[{\"age\":{\"order\":\"desc\",\"missing\":\"_first\"}}],"
                                     + "\"size\":10}").toString(),
                     converter.convert(rel).toString());
        // the multi-field column is read from its parent property of the document source
        assertEquals(Arrays.asList("_id", "name", "age"), converter.getSourceFields(rel));

        // analysed text has no exact match: the filter is left to the caller
        final RelNode onText = b.scan("people").filter(b.call(SqlStdOperatorTable.EQUALS, b.field("name"), b.literal("bob"))).build();
        try {
            new RelToEsQueryConverter().convert(onText);
            throw new AssertionError("a text field equality was converted");
        }
        catch (UnsupportedTranslation expected) {
            // the translator falls back to evaluating the filter itself
        }
    }

    /**
     * A search with no limit is read page by page through the scroll API, with the offset skipped on the client,
     * and the scroll is freed once read.
     */
    @Test
    public void unlimitedSearchScrollsThroughAllHits() throws Exception {
        final ElasticsearchTransport transport = new ElasticsearchTransport(mClient, MAPPER, "people", 2);
        final SchemaPlus es = Frameworks.createRootSchema(true).add("es", new ElasticsearchSchema(mClient, MAPPER, Collections.singleton("people"), null));
        final RelBuilder b = RelBuilder.create(Frameworks.newConfigBuilder().defaultSchema(es).build());
        final RelNode rel = b.scan("people").project(b.field("age")).limit(1, -1).build();

        final RelToEsQueryConverter converter = new RelToEsQueryConverter();
        final List<String> ids = new ArrayList<>();
        try (Scrolling.CloseableIterator<ElasticsearchJson.SearchHit> hits = new Scrolling(transport).query(converter.convert(rel), converter)) {
            hits.forEachRemaining(h -> ids.add(h.id() + "=" + h.sourceOrFields().get("age")));
        }
        assertEquals(Arrays.asList("2=50", "3=60"), ids);
        // two scroll pages, then the scroll context is deleted
        assertEquals(Arrays.asList("POST", "POST", "DELETE"), mScrollRequests);
    }
}

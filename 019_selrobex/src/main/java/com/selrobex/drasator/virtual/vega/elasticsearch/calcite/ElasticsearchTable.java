/*
 * Makes one Elasticsearch index queryable as a Calcite table. On construction it fetches the index
 * mapping over REST and flattens it into ordered (column, type) pairs with _id first. It also
 * records which _source property each column reads from. The pairs become a row type once, with
 * Elasticsearch types translated through ELASTIC_TYPE_TO_SQL. On the first getStatistic call,
 * statistics are fetched from the _stats endpoint and cached, combining the document count with
 * _id as primary key and any configured unique key sets; toRel gives the planner a plain logical
 * scan.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch.calcite;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.calcite.VegaStatistic;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.logical.LogicalTableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeImpl;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rel.type.RelProtoDataType;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.schema.TranslatableTable;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calcite table backed by an Elasticsearch index.
 */
public class ElasticsearchTable extends AbstractTable implements TranslatableTable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchTable.class);

    public final ElasticsearchTransport transport;

    final String indexName;

    public final ObjectMapper mapper;

    /**
     * getFieldType returns this string for date fields that have no format, so it doubles as a key
     * of ELASTIC_TYPE_TO_SQL. Date fields are keyed by their format rather than by "date". Any
     * format absent from the map, such as a custom pattern, becomes VARCHAR.
     */
    private static final String DEFAULT_DATE_FORMAT =
            "strict_date_optional_time||epoch_millis";

    /* Elastic types mapped to SQL types */
    private static final Map<String, SqlTypeName> ELASTIC_TYPE_TO_SQL = ImmutableMap.<String, SqlTypeName>builder()
            .put("text", SqlTypeName.VARCHAR)
            .put("keyword", SqlTypeName.VARCHAR)
            .put("long", SqlTypeName.BIGINT)
            .put("integer", SqlTypeName.INTEGER)
            .put("short", SqlTypeName.SMALLINT)
            .put("byte", SqlTypeName.TINYINT)
            .put("scaled_float", SqlTypeName.DECIMAL)
            .put("double", SqlTypeName.DOUBLE)
            .put("float", SqlTypeName.DOUBLE)
            .put("half_float", SqlTypeName.DOUBLE)
            .put("date_nanos", SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)

            // Default format for date fields without an explicit format
            .put(DEFAULT_DATE_FORMAT, SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)

            // Timestamp/datetime formats
            .put("epoch_millis", SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)
            .put("date_optional_time", SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)
            .put("strict_date_optional_time", SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)

            // Date formats
            .put("date", SqlTypeName.DATE)
            .put("strict_date", SqlTypeName.DATE)
            .put("date_hour_minute", SqlTypeName.TIMESTAMP)
            .put("strict_date_hour_minute", SqlTypeName.TIMESTAMP)
            .put("date_hour_minute_second", SqlTypeName.TIMESTAMP)
            .put("strict_date_hour_minute_second", SqlTypeName.TIMESTAMP)
            .put("date_hour_minute_second_fraction", SqlTypeName.TIMESTAMP)
            .put("strict_date_hour_minute_second_fraction", SqlTypeName.TIMESTAMP)
            .put("date_hour_minute_second_millis", SqlTypeName.TIMESTAMP)
            .put("strict_date_hour_minute_second_millis", SqlTypeName.TIMESTAMP)
            .put("date_time", SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)
            .put("strict_date_time", SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)
            .put("date_time_no_millis", SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)
            .put("strict_date_time_no_millis", SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)

            // Time formats
            .put("hour_minute", SqlTypeName.TIME)
            .put("strict_hour_minute", SqlTypeName.TIME)
            .put("hour_minute_second", SqlTypeName.TIME)
            .put("strict_hour_minute_second", SqlTypeName.TIME)
            .put("hour_minute_second_fraction", SqlTypeName.TIME)
            .put("strict_hour_minute_second_fraction", SqlTypeName.TIME)
            .put("hour_minute_second_millis", SqlTypeName.TIME)
            .put("strict_hour_minute_second_millis", SqlTypeName.TIME)
            .put("time", SqlTypeName.TIME_WITH_LOCAL_TIME_ZONE)
            .put("strict_time", SqlTypeName.TIME_WITH_LOCAL_TIME_ZONE)
            .put("time_no_millis", SqlTypeName.TIME_WITH_LOCAL_TIME_ZONE)
            .put("strict_time_no_millis", SqlTypeName.TIME_WITH_LOCAL_TIME_ZONE)

            // Year Month Day
            .put("year_month_day", SqlTypeName.DATE)
            .put("strict_year_month_day", SqlTypeName.DATE).build();

    /**
     * Maps each column to the _source property that holds its value; a subfield such as title.raw
     * maps to title. It is filled in insertion order while the mapping is read in the constructor.
     */
    final Map<String, String> sourceFieldsBySearch = Maps.newLinkedHashMap();

    private final ElasticsearchVersion version;

    /**
     * May be null, meaning no unique keys beyond _id.
     */
    private final Set<Set<String>> uniqueKeySetAdditions;

    private final RelProtoDataType relDataType;

    /**
     * Null until the first getStatistic call succeeds.
     */
    private Statistic statistic;

    /**
     * The iteration order fixes column ordinals, with _id at ordinal 0; PRIMARY_KEY and
     * uniqueFields depend on this.
     */
    public Set<Pair<String, String>> fields;

    /**
     * Ordinal 0 is always _id, because getMappingsFromElastic adds it first.
     */
    private static final ImmutableBitSet PRIMARY_KEY = ImmutableBitSet.of(0);

    ElasticsearchTable(ElasticsearchTransport transport, Set<Set<String>> uniqueKeySetAdditions) {
        this.transport = Objects.requireNonNull(transport, "transport");
        this.indexName = transport.indexName;
        this.mapper = transport.mapper();
        this.version = transport.version;
        this.uniqueKeySetAdditions = uniqueKeySetAdditions;
        // Order matters. getMappingsFromElastic needs indexName, mapper and version already set,
        // and getRelDataType reads fields, so it must come after it.
        this.fields = getMappingsFromElastic();
        this.relDataType = getRelDataType();
    }

    /**
     * ES2 uses _source, other versions params._source
     *
     * @return the appropriate prefix
     */
    String scriptedFieldPrefix() {
        return version == ElasticsearchVersion.ES2 ? "_source" : "params._source";
    }

    @Override
    public RelDataType getRowType(RelDataTypeFactory relDataTypeFactory) {
        // The prototype was built with a private type factory; applying it rebuilds the row type
        // in the caller's factory on each call.
        return relDataType.apply(relDataTypeFactory);
    }

    private RelProtoDataType getRelDataType() {
        RelDataTypeFactory typeFactory = new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT);
        RelDataTypeFactory.Builder fieldInfo = typeFactory.builder();
        for (Pair<String, String> field : fields) {
            String fieldName = field.first();
            // Only _id is declared NOT NULL; every other column is nullable.
            boolean isKey = fieldName.equals("_id");
            // Types missing from the map fall back to VARCHAR; for example a boolean field becomes
            // VARCHAR.
            SqlTypeName typeName = ELASTIC_TYPE_TO_SQL.getOrDefault(field.second(), SqlTypeName.VARCHAR);
            RelDataType sqlType = typeFactory.createSqlType(typeName);

            fieldInfo.add(fieldName, sqlType)
                    .nullable(!isKey);
        }
        return RelDataTypeImpl.proto(fieldInfo.build());
    }

    private Set<Pair<String, String>> getMappingsFromElastic() {
        // When the version supports type names, include_type_name=false asks for mappings without
        // a type level, so properties sit directly under mappings.
        String endpoint = "/" + indexName + "/_mapping" + (version.supportsTypeName() ? "?include_type_name=false" : "");
        final RestClient client = transport.restClient();
        try {
            final Response response = client.performRequest(new Request("GET", endpoint));

            try (InputStream is = response.getEntity().getContent()) {
                final JsonNode root = mapper.readTree(is);

                // The response must be an object with exactly one key, and that key must equal
                // indexName exactly, or the next check fails.
                if (!root.isObject() || root.size() != 1) {
                    String message = String.format(
                            "Invalid response for %s/%s. Expected object of size 1 got %s (of size %d).",
                            response.getHost(), response.getRequestLine(),
                            root.getNodeType(), root.size());
                    throw new IllegalStateException(message);
                }

                JsonNode index = root.get(indexName);
                if (index == null || index.size() == 0) {
                    throw new IllegalStateException(String.format("Index %s not found", indexName));
                }

                JsonNode mappings = index.get("mappings");
                if (mappings == null || mappings.size() == 0) {
                    throw new IllegalStateException(String.format("Index %s does not have any types", indexName));
                }

                JsonNode properties = mappings.get("properties");
                if (properties == null) {
                    throw new IllegalStateException(String.format("No properties JSON node returned from %s", endpoint));
                }

                Set<Pair<String, String>> fieldTypes = Sets.newLinkedHashSet();

                // _id is added explicitly as the first (key) field
                fieldTypes.add(Pair.create("_id", "keyword"));
                // _id reads from itself.
                sourceFieldsBySearch.put("_id", "_id");

                properties.fieldNames().forEachRemaining(property -> {
                    JsonNode propertyNode = properties.get(property);
                    final String propertyType = getFieldType(property, propertyNode);
                    // Fields whose type can't be determined, and object fields, are skipped
                    // together with their subfields. Only top-level properties are walked, so
                    // contents of nested objects never become columns.
                    if (propertyType != null && !"object".equals(propertyType)) {
                        fieldTypes.add(Pair.create(property, propertyType));
                        sourceFieldsBySearch.put(property, property);

                        JsonNode fieldsNode = propertyNode.get("fields");
                        if (fieldsNode != null) {
                            fieldsNode.fieldNames().forEachRemaining(fieldName -> {
                                JsonNode fieldNode = fieldsNode.get(fieldName);
                                // For example, property title with fields {raw: {type: keyword}}
                                // adds column title.raw of type keyword, which reads source
                                // property title.
                                String searchField = property + '.' + fieldName;
                                final String fieldType = getFieldType(searchField, fieldNode);
                                fieldTypes.add(Pair.create(searchField, fieldType));
                                sourceFieldsBySearch.put(searchField, property);
                            });
                        }
                    }
                });
                return fieldTypes;
            }

        } catch (IOException e) {
            // I/O failures become unchecked, so they surface from the constructor as
            // UncheckedIOException.
            throw new UncheckedIOException("Couldn't get mappings for " + indexName, e);
        }
    }

    /**
     * Returns the declared type. For a date it returns the format, or DEFAULT_DATE_FORMAT when
     * there is none; it returns "object" when there are properties but no type, and null
     * otherwise. For example, {"type":"date","format":"epoch_millis"} gives epoch_millis, which
     * maps to TIMESTAMP_WITH_LOCAL_TIME_ZONE.
     */
    private String getFieldType(String fieldName, JsonNode fieldNode) {
        final JsonNode typeNode = fieldNode.get("type");
        if (typeNode != null) {
            final String type = typeNode.asText();
            if ("date".equals(type)) {
                JsonNode formatNode = fieldNode.get("format");
                if (formatNode != null) {
                    return formatNode.asText();
                } else {
                    return DEFAULT_DATE_FORMAT;
                }
            } else {
                return type;
            }
        } else {
            final JsonNode propertiesNode = fieldNode.get("properties");
            if (propertiesNode != null) {
                LOGGER.warn("Object type not supported for field " + indexName + "." + fieldName);
                return "object";
            } else {
                LOGGER.warn("Unable to determine field type for field " + indexName + "." + fieldName);
                return null;
            }
        }
    }

    @Override
    public RelNode toRel(RelOptTable.ToRelContext context, RelOptTable relOptTable) {
        final RelOptCluster cluster = context.getCluster();
        // A logical scan with no hints; nothing here turns it into Elasticsearch operations.
        return LogicalTableScan.create(cluster, relOptTable, Collections.emptyList());
    }

    @Override
    public String toString() {
        return "ElasticsearchTable{" + getQualifiedTableName() + "}";
    }

    public String getQualifiedTableName() {
        return indexName;
    }

    @Override
    public Statistic getStatistic() {
        // Built once. estimateRowCount makes a REST call, so the first call does network I/O and
        // may throw; a failure leaves statistic null, and the next call tries again.
        if (statistic == null) {
            statistic = new VegaStatistic(estimateRowCount(),
                    uniqueFields(),
                    PRIMARY_KEY,
                    Collections.emptySet());
        }

        return statistic;

    }

    /**
     * The first entry is always PRIMARY_KEY, and each configured set becomes a bitset of column
     * ordinals. With columns [_id, name, name.raw, age], the set {name, age} gives bits {1, 3}. An
     * empty set adds an empty bitset, and an unknown name throws IllegalArgumentException listing
     * the valid names.
     */
    private List<ImmutableBitSet> uniqueFields() {
        List<ImmutableBitSet> uniqueKeyBitSets = new ArrayList<>();
        uniqueKeyBitSets.add(PRIMARY_KEY);

        if (uniqueKeySetAdditions != null) {
            // Ordinals come from the iteration order of fields, the same order that built the row
            // type.
            List<String> fields = this.fields.stream().map(Pair::first).collect(Collectors.toList());
            Map<String, Integer> indexesByField = IntStream.range(0, fields.size()).boxed()
                    .map(i -> Pair.create(i, fields.get(i))).collect(Collectors.toMap(Pair::second, Pair::first));

            for (Collection<String> key : uniqueKeySetAdditions) {
                ImmutableBitSet.Builder builder = ImmutableBitSet.builder();
                for (String field : key) {
                    Integer fieldIndex = indexesByField.get(field);
                    if (fieldIndex == null) {
                        throw new IllegalArgumentException("Invalid unique.key.sets field for Elasticsearch index '" +
                                getQualifiedTableName() + "': '" + field + "'. Valid values: " + indexesByField.keySet());
                    }
                    builder.set(fieldIndex);
                }
                uniqueKeyBitSets.add(builder.build());
            }
        }

        return uniqueKeyBitSets;
    }

    /**
     * Sends GET /{index}/_stats/docs and walks _all, then primaries or total, then docs, throwing
     * IllegalStateException at the first missing level.
     */
    private Double estimateRowCount() {
        // Document counts are read from _all.primaries.docs, i.e. across the primary shards only,
        // or from _all.total.docs when the response has no primaries section.
        String endpoint = "/" + indexName + "/_stats/docs";
        final RestClient client = transport.restClient();

        try {
            final Response response = client.performRequest(new Request("GET", endpoint));

            try (InputStream is = response.getEntity().getContent()) {
                final JsonNode root = mapper.readTree(is);

                // Unlike the mapping response, any non-empty object is accepted here.
                if (!root.isObject() || root.size() == 0) {
                    String message = String.format(
                            "Invalid response for %s/%s. Expected object, found %s.",
                            response.getHost(), response.getRequestLine(), root.getNodeType());
                    throw new IllegalStateException(message);
                }

                JsonNode all = root.get("_all");
                if (all == null || all.size() == 0) {
                    throw new IllegalStateException(String.format("_all not found in _stats for %s", indexName));
                }

                JsonNode total = all.has("primaries") ? all.get("primaries") : all.get("total");
                if (total == null || total.size() == 0) {
                    throw new IllegalStateException(String.format("_all/total not found in _stats for %s", indexName));
                }

                JsonNode docs = total.get("docs");
                if (docs == null || docs.size() == 0) {
                    throw new IllegalStateException(String.format("_all/total/docs not found in _stats for %s", indexName));
                }

                JsonNode countNode = docs.get("count");
                if (countNode == null || !countNode.isNumber()) {
                    throw new IllegalStateException(String.format("_all/total/docs/count not found in _stats for %s", indexName));
                }

                JsonNode deletedNode = docs.get("deleted");
                if (deletedNode == null || !countNode.isNumber()) {
                    throw new IllegalStateException(String.format("_all/total/docs/deleted not found in _stats for %s", indexName));
                }

                // The count already excludes deleted documents, e.g. count 1000 and deleted 20 give 1000.0.
                return (double) (countNode.asLong());
            }
        } catch (IOException e) {
            // Wrapped unchecked, so the failure surfaces from the first getStatistic call.
            throw new UncheckedIOException("Couldn't get statistics for " + indexName, e);
        }
    }

}

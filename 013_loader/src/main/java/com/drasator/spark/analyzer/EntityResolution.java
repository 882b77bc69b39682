package com.drasator.spark.analyzer;

import com.drasator.spark.datasource.DrasatorSource;
import com.drasator.spark.loader.CLI;
import com.drasator.spark.loader.Loader;
import com.drasator.spark.utils.Options;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.drasator.api.Connection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.similarity.JaroWinklerSimilarity;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.api.java.UDF2;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.spark.sql.functions.avg;
import static org.apache.spark.sql.functions.callUDF;
import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.max;

/**
 * The entity resolution job that external compute runs ({@code drasator entity-resolution resolve --compute}): it reads
 * the results of the select query {@code drasator.er.query} from the database {@code drasator.database}, compares the
 * entities (the IRIs bound to {@code drasator.er.iri.field.name}) in Spark as the server's in-process resolution does
 * (Jaro-Winkler similarity of the normalised values of each variable both entities bind, the best pair per variable,
 * averaged; a pair reaching {@code drasator.er.similarity.threshold}, default 0.9, is a duplicate) and writes an edge
 * {@code drasator.er.edge.label} from the entity met first to the other into the named graph {@code write.ng.iri},
 * through {@link DrasatorSource}.
 */
public class EntityResolution extends Loader {

    private static final Logger LOGGER = LoggerFactory.getLogger(EntityResolution.class);

    private static final StructType VALUES = new StructType().add("entity", DataTypes.StringType).add("position", DataTypes.IntegerType)
                                                             .add("field", DataTypes.StringType).add("value", DataTypes.StringType);

    public static void main(String[] args) {
        SparkSession spark = SparkSession.builder()
                                 .appName("entity-resolution")
                                 .getOrCreate();
        new EntityResolution().load(spark, new CLI(args));
    }

    @Override
    public void start(SparkSession spark, CLI cli) {
        cli.put(Options.SPARK_VERSION.getName(), spark.version());
        double aThreshold = Double.parseDouble(cli.getOrDefault("drasator.er.similarity.threshold", "0.9"));

        Dataset<Row> aValues = spark.createDataFrame(values(cli), VALUES);
        spark.udf().register("jaro_winkler", (UDF2<String, String, Double>) (a, b) -> new JaroWinklerSimilarity().apply(a, b), DataTypes.DoubleType);
        Dataset<Row> aPairs = aValues.toDF("a", "ai", "field", "av")
                                     .join(aValues.toDF("b", "bi", "field", "bv"), "field")
                                     .filter(col("ai").lt(col("bi")))
                                     .groupBy("a", "b", "field").agg(max(callUDF("jaro_winkler", col("av"), col("bv"))).as("score"))
                                     .groupBy("a", "b").agg(avg("score").as("score"))
                                     .filter(col("score").geq(aThreshold))
                                     .select("a", "b");

        cli.put(Options.WRITE_SMS.getName(), "MAPPING\nFROM CSV {\n}\nTO {\n  ?first <" + cli.getOrFail("drasator.er.edge.label") + "> ?second .\n" +
                                             "} WHERE {\n  BIND(IRI(?a) AS ?first)\n  BIND(IRI(?b) AS ?second)\n}\n");
        write(aPairs, cli);
    }

    /**
     * The rows (entity, position of the entity in the results, variable, normalised value) of the query results, read
     * from the server.
     */
    private static List<Row> values(CLI cli) {
        String aIriField = cli.getOrFail("drasator.er.iri.field.name");
        Map<String, Integer> aPositions = new LinkedHashMap<>();
        List<Row> aRows = new ArrayList<>();
        try (Connection aConn = DrasatorSource.connect(cli.namespace("drasator"));
             SelectQueryResult aResult = aConn.select(cli.getOrFail("drasator.er.query")).execute()) {
            while (aResult.hasNext()) {
                BindingSet aRow = aResult.next();
                Value aEntity = aRow.get(aIriField);
                if (!(aEntity instanceof IRI)) {
                    continue;
                }
                Integer aPosition = aPositions.computeIfAbsent(aEntity.toString(), e -> aPositions.size());
                for (String aVar : aRow.variables()) {
                    Value aValue = aRow.get(aVar);
                    if (!aVar.equals(aIriField) && aValue != null) {
                        aRows.add(RowFactory.create(aEntity.toString(), aPosition, aVar, normalise(Value.lex(aValue))));
                    }
                }
            }
        }
        LOGGER.info("Entity resolution: {} entities, {} values", aPositions.size(), aRows.size());
        return aRows;
    }

    // as the server's in-process resolution (EntityResolutionHttpService) normalises
    private static String normalise(String theValue) {
        return theValue.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}

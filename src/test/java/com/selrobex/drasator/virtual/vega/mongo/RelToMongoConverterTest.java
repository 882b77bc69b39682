/*
 * Builds Calcite plans and row expressions by hand and checks the MongoDB stages and $match
 * documents that the converters produce from them. The first test pushes an UnwoundRel over an
 * array field and runs RelToMongoConverter on a filter, projection, sort and limit above it, then
 * reads the collection, stages and projection the converter kept. The other two tests drive
 * RexToMongoExprConverter directly. Each gives it a lambda that maps input indexes to field paths
 * and translates a single predicate.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.json.PathElement;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.tools.RelBuilder;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A filter, projection and sort over a MongoDB collection with an unwound array become the aggregation pipeline
 * the executor sends, with SQL's rule that a missing or null field never satisfies a comparison.
 */
public class RelToMongoConverterTest {

    @Test
    public void filterOverUnwoundCollectionBecomesPipeline() {
        // The root schema has no tables, because the leaf of the plan is the UnwoundRel pushed
        // below rather than a scanned table.
        final RelBuilder b = RelBuilder.create(Frameworks.newConfigBuilder().defaultSchema(Frameworks.createRootSchema(true)).build());
        final RelDataTypeFactory tf = b.getTypeFactory();
        final PathRef id = new PathRef(ImmutableList.of(PathElement._ID), tf.createSqlType(SqlTypeName.VARCHAR));
        final PathRef age = new PathRef(ImmutableList.of(PathElement.ofField("age")), tf.createSqlType(SqlTypeName.INTEGER));
        final PathRef tags = new PathRef(ImmutableList.of(PathElement.ofField("tags")), tf.createSqlType(SqlTypeName.VARCHAR));
        // The tags path followed by the array-element marker denotes one element of the unwound
        // array, as distinct from the whole tags field declared above.
        final PathRef tag = new PathRef(ImmutableList.of(PathElement.ofField("tags"), PathElement.ARRAY_ELEMENT_LITERAL), tf.createSqlType(SqlTypeName.VARCHAR));

        // The field list pairs each path with a column name, giving the row type id, age, tag that
        // b.field resolves by name. The first set names tags as the unwound path.
        b.push(new UnwoundRel(b.getCluster(), tf, "people", 100, ImmutableSet.of(tags), ImmutableSet.of(ImmutableSet.of(id, tag)),
                              Arrays.asList(Pair.create(id, "id"), Pair.create(age, "age"), Pair.create(tag, "tag"))));
        // The != on tag is expected to become $nin with null added, so a row whose tag is null or
        // missing does not pass. The > on age gets no such guard in the expected stage.
        final RelNode rel = b.filter(b.and(b.call(SqlStdOperatorTable.GREATER_THAN, b.field("age"), b.literal(30)),
                                           b.call(SqlStdOperatorTable.NOT_EQUALS, b.field("tag"), b.literal("x"))))
                             .project(b.field("id"), b.field("tag"), b.call(SqlStdOperatorTable.PLUS, b.field("age"), b.literal(1)))
                             .sort(b.field(0))
                             .limit(0, 5)
                             .build();

        // convert fills the converter's state, which the getters below read afterwards.
        final RelToMongoConverter converter = new RelToMongoConverter();
        converter.convert(rel);

        assertEquals("people", converter.getCollectionName());
        // The $unwind comes first so $match sees single elements. The computed age + 1 is stored
        // as _vg0 by $addFields. Sorting on field 0 (id) becomes _id ascending. The limit of 5 is
        // written as $numberLong. $project comes last, keeping _id, _vg0 and tags.
        assertEquals(Arrays.asList(
                "{\"$unwind\": \"$tags\"}",
                "{\"$match\": {\"$and\": [{\"age\": {\"$gt\": 30}}, {\"tags\": {\"$nin\": [\"x\", null]}}]}}",
                "{\"$addFields\": {\"_vg0\": {\"$add\": [\"$age\", 1]}}}",
                "{\"$sort\": {\"_id\": 1}}",
                "{\"$limit\": {\"$numberLong\": \"5\"}}",
                "{\"$project\": {\"_id\": 1, \"_vg0\": 1, \"tags\": 1}}"),
                     converter.getAggregationStages());
        // Paths follow the output column order id, tag, age + 1. The unwound element's path string
        // is plain tags, because after $unwind the element sits at that field.
        final List<String> paths = converter.getProjection().stream().map(PathRef::getPathString).collect(Collectors.toList());
        assertEquals(Arrays.asList("_id", "tags", "_vg0"), paths);
    }

    /**
     * A comparison of two fields needs $expr, where MongoDB orders a missing field below every value: both sides must
     * be present for the comparison to hold, as in SQL.
     */
    @Test
    public void fieldComparisonGuardsMissingFields() {
        // A bare RexBuilder is enough here, since only a single expression is translated and no
        // plan is built.
        final RexBuilder rb = new RexBuilder(new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT));
        final RelDataType intType = rb.getTypeFactory().createSqlType(SqlTypeName.INTEGER);
        // Input 0 maps to age and every other index to bonus, both typed INTEGER.
        final RexToMongoExprConverter converter = new RexToMongoExprConverter(
                i -> new PathRef(ImmutableList.of(PathElement.ofField(i == 0 ? "age" : "bonus")), intType), true);

        // Each operand is guarded by $gt against null, because in $expr a null or missing value
        // orders below every other value. The guard therefore holds only when the field is present
        // and non-null, and only then is $lt evaluated.
        assertEquals("{\"$expr\": {\"$and\": [{\"$gt\": [\"$age\", null]}, {\"$gt\": [\"$bonus\", null]}, {\"$lt\": [\"$age\", \"$bonus\"]}]}}",
                     converter.translateMatch(rb.makeCall(SqlStdOperatorTable.LESS_THAN, rb.makeInputRef(intType, 0), rb.makeInputRef(intType, 1))).toJson());
    }
    /**
     * A negated LIKE over a computed value needs $expr, where $regexMatch is false for a missing field: the negation
     * must not keep such a row, as NOT of an unknown is still unknown in SQL.
     */
    @Test
    public void negatedLikeOnExpressionGuardsMissingField() {
        final RexBuilder rb = new RexBuilder(new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT));
        final RelDataType strType = rb.getTypeFactory().createSqlType(SqlTypeName.VARCHAR);
        // Every input index maps to the name field.
        final RexToMongoExprConverter converter = new RexToMongoExprConverter(
                i -> new PathRef(ImmutableList.of(PathElement.ofField("name")), strType), true);

        // LIKE 'A%' becomes an anchored regex that quotes the literal A between \Q and \E and
        // follows it with .*. The s option lets . match line breaks. NOT becomes $eq against
        // false, and the $gt null guard on the computed input keeps rows with a missing name out.
        assertEquals("{\"$expr\": {\"$and\": [{\"$gt\": [{\"$toUpper\": [\"$name\"]}, null]}, {\"$eq\": [{\"$regexMatch\": "
                     + "{\"input\": {\"$toUpper\": [\"$name\"]}, \"regex\": \"^\\\\QA\\\\E.*$\", \"options\": \"s\"}}, false]}]}}",
                     converter.translateMatch(rb.makeCall(SqlStdOperatorTable.NOT, rb.makeCall(SqlStdOperatorTable.LIKE,
                             rb.makeCall(SqlStdOperatorTable.UPPER, rb.makeInputRef(strType, 0)), rb.makeLiteral("A%")))).toJson());
    }
}

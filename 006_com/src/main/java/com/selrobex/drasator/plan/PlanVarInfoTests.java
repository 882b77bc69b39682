/*
 * Tests that the variable info built from a query has the expected ids, names, roles, counts and
 * projection. The same four-pattern query is built twice: once through an external query builder
 * converted by TupleExprVarInfoBuilder, and once as a PlanNode tree passed to PlanVarInfo.create
 * with a name lookup. Both results are checked by assertInfoForDefaultQuery. A further test checks
 * that Builder.build rejects a null projection, and the ignored tests have empty bodies.
 */
package com.selrobex.drasator.plan;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.openrdf.query.parser.ParsedTupleQuery;
import org.openrdf.queryrender.builder.QueryBuilder;
import org.openrdf.queryrender.builder.QueryBuilderFactory;

public class PlanVarInfoTests {
    /**
     * Sits in the same package, so the package-private setProjection can be called; the checkState
     * in build turns the null into IllegalStateException.
     */
    @Test(expected = IllegalStateException.class)
    public void createInvalidNullProjection() {
        PlanVarInfo.builder().setProjection(null).build();
    }

    @Test
    public void createFromSesameModel() throws Exception {
        // Selects a, b and c, which the shared assertions expect at ids 0, 3 and 7.
        QueryBuilder<ParsedTupleQuery> aBuilder = QueryBuilderFactory.select("a", "b", "c");

        // a and c each occur in two patterns, which gives the counts of 2 asserted later, and z is
        // the only context.
        aBuilder.group().atom("a", "p", "q").atom("b", "r", "s").atom("a", "j", "c").setContext("z").atom("d", "e", "c").closeGroup();

        ParsedTupleQuery aQuery = aBuilder.query();
        
        // TupleExprVarInfoBuilder does the conversion here, so this checks its id assignment
        // against the same expectations as the internal model.
        TupleExprVarInfoBuilder aVisitor = new TupleExprVarInfoBuilder();
        PlanVarInfo aInfo = aVisitor.buildInfo(aQuery.getTupleExpr());
        
        assertInfoForDefaultQuery(aInfo);
    }
    
    @Test
    @Ignore
    public void testCreateFromSesameWithConditions() {
    }
    
    @Test
    public void createFromInternalModel() {
        // Mirrors the same patterns with ids. Id 0 occurs in the first and third scans and id 7 in
        // the third and fourth, so both count 2, and the fourth scan's extra argument 10 is its
        // context.
        PlanNode aNode =
           PlanNodes.join(PlanNodes.join(PlanNodes.scan(PlanNodes.var(0),
                                                        PlanNodes.var(1),
                                                        PlanNodes.var(2)),
                                         PlanNodes.scan(PlanNodes.var(3),
                                                        PlanNodes.var(4),
                                                        PlanNodes.var(5))),
                         PlanNodes.join(PlanNodes.scan(PlanNodes.var(0),
                                                       PlanNodes.var(6),
                                                       PlanNodes.var(7)),
                                        PlanNodes.scan(PlanNodes.var(8),
                                                       PlanNodes.var(9),
                                                       PlanNodes.var(7),
                                                       PlanNodes.var(10))));

       // Projects 0, 7 and 3. addToProjection does not count them again because the lookup already
       // names them, so their counts stay at 2, 2 and 1.
       aNode = PlanNodes.projection(Projection.project(0, 7, 3), aNode);

       // Names every id, so that Builder.addVar(int) keeps these names instead of using decimal
       // strings.
       BiMap<Integer, String> aLookup = ImmutableBiMap.<Integer, String>builder()
                                                      .put(0, "a")
                                                      .put(1, "p")
                                                      .put(2, "q")
                                                      .put(3, "b")
                                                      .put(4, "r")
                                                      .put(5, "s")
                                                      .put(6, "j")
                                                      .put(7, "c")
                                                      .put(8, "d")
                                                      .put(9, "e")
                                                      .put(10, "z")
                                                      .build();

       PlanVarInfo aInfo = PlanVarInfo.create(aLookup, aNode);

       assertInfoForDefaultQuery(aInfo);
    }
    
    @Test
    @Ignore
    public void testCreateFromInternalPropertyFunctions() {
        
    }
    
    @Test
    @Ignore
    public void testCreateFromInternalReasoning() {
       
    }
    
    @Test
    @Ignore
    public void testCreateFromInternalConditions() {
        
    }
    
    private void assertInfoForDefaultQuery(final PlanVarInfo theInfo) {
        for (int aVar : ImmutableList.of(0, 7, 3)) {
            // isInProjection is true for any id when the projection is empty, so this holds if the
            // projection is empty or contains 0, 7 and 3.
            Assert.assertTrue(theInfo.isInProjection(aVar));
        }
        
        // Eleven ids, 0 to 10, one for each distinct variable.
        Assert.assertEquals(11, theInfo.getNumVariables());
        
        Assert.assertEquals("a", theInfo.getName(0));
        Assert.assertEquals("p", theInfo.getName(1));
        Assert.assertEquals("q", theInfo.getName(2));
        Assert.assertEquals("b", theInfo.getName(3));
        Assert.assertEquals("r", theInfo.getName(4));
        Assert.assertEquals("s", theInfo.getName(5));
        Assert.assertEquals("j", theInfo.getName(6));
        Assert.assertEquals("c", theInfo.getName(7));
        Assert.assertEquals("d", theInfo.getName(8));
        Assert.assertEquals("e", theInfo.getName(9));
        Assert.assertEquals("z", theInfo.getName(10));
        
        // The scan subjects are 0, 3, 0 and 8, and the set drops the repeated 0.
        Assert.assertEquals(ImmutableSet.of(0,3,8), theInfo.getSubjects());
        
        Assert.assertEquals(ImmutableSet.of(1,4,6,9), theInfo.getPredicates());
        
        // Id 7 is the object of two scans but appears once in the set.
        Assert.assertEquals(ImmutableSet.of(2,5,7), theInfo.getObjects());
        
        Assert.assertEquals(ImmutableSet.of(10), theInfo.getContexts());
        
        // An unknown name would give NO_ID and a count of 0, so these checks also confirm that the
        // names resolve.
        Assert.assertEquals(2, theInfo.getVarCount(theInfo.getVarId("a")));
        Assert.assertEquals(2, theInfo.getVarCount(theInfo.getVarId("c")));
        
        for (String aVar : ImmutableList.of("p", "q", "r", "s", "j", "d", "e", "z")) {
            Assert.assertEquals(1, theInfo.getVarCount(theInfo.getVarId(aVar)));
        }
        
        // The full count map, in which only ids 0 and 7 have a count of 2.
        Assert.assertEquals(ImmutableMap.builder().put(0, 2)
                                                  .put(1, 1)
                                                  .put(2, 1)
                                                  .put(3, 1)
                                                  .put(4, 1)
                                                  .put(5, 1)
                                                  .put(6, 1)
                                                  .put(7, 2)
                                                  .put(8, 1)
                                                  .put(9, 1)
                                                  .put(10, 1)
                                                  .build(),
                            theInfo.getVarCounts());
        
        Assert.assertEquals(0, theInfo.getVarId("a"));
        Assert.assertEquals(1, theInfo.getVarId("p"));
        Assert.assertEquals(2, theInfo.getVarId("q"));
        Assert.assertEquals(3, theInfo.getVarId("b"));
        Assert.assertEquals(4, theInfo.getVarId("r"));
        Assert.assertEquals(5, theInfo.getVarId("s"));
        Assert.assertEquals(6, theInfo.getVarId("j"));
        Assert.assertEquals(7, theInfo.getVarId("c"));
        Assert.assertEquals(8, theInfo.getVarId("d"));
        Assert.assertEquals(9, theInfo.getVarId("e"));
        Assert.assertEquals(10, theInfo.getVarId("z"));
    }
}

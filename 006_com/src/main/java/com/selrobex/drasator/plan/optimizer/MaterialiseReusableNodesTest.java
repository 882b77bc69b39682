/*
 * Tests MaterialiseReusableNodes and PlanNodeIsomorphismChecker on query plan trees built with the
 * PlanNodes builders. One test gives the isomorphism checker two merge-join trees that differ only
 * in variable ids, and then two altered pairs, and checks the renaming map it reports. The other
 * tests build a plan, run optimize, and walk the returned root with BasePlanNodeVisitor subclasses
 * that count MaterialisationPlanNode and ReusePlanNode instances before asserting the counts. A
 * helper also checks that each reuse node's source is a materialisation node that is really
 * present in the final tree. Each test builds its own plan and optimizer, so the only state the
 * tests share is the value factory.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.MaterialisationPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ReusePlanNode;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;
import org.junit.Test;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;

/**
 * Every optimizer test follows the same steps: build a plan, run optimize, then visit the returned
 * root and tally nodes. The tallies are the main result checked, and a few visitors also assert
 * the contents of the nodes they meet.
 */
public class MaterialiseReusableNodesTest {

    /**
     * Value factory used only to create the URI constants placed in scan patterns; no test changes
     * it.
     */
    private static final ValueFactory VF = DrasatorValueFactory.instance();

    /**
     * Compares the two merge-join trees from the isomorphic helpers, which share shape, predicates
     * and join kinds but use different variable ids, then repeats the check with one side or the
     * other altered.
     */
    @Test
    public void testBasicIsomorphismCheck() {

        // set returns the checker itself, so a pair can be loaded and checked in one expression,
        // and the same instance is loaded again below with other pairs.
        PlanNodeIsomorphismChecker res = new PlanNodeIsomorphismChecker().set(getLeftIsomorphicNode(), getRightIsomorphicNode());
        Assert.assertTrue(res.check());

        // The expected map goes from the right tree's ids to the left tree's: 8 to 5 for the
        // shared subject, 2 to 3 for the object of the issued scan, and 7 to 4 for the object of
        // the rdf:type scan. Variable 1, the creator object, has the same id on both sides and
        // gets no entry.
        Map<Integer, Integer> rightVarMap = Maps.newHashMap();
        rightVarMap.put(8, 5);
        rightVarMap.put(2, 3);
        rightVarMap.put(7, 4);
        // Map equality compares entries, so an extra identity entry such as 1 to 1 would make this
        // assertion fail.
        Assert.assertEquals(rightVarMap, res.getVarRenamingMap());

        // spoil the left
        Assert.assertFalse(res.set(getLeftIsomorphicNodeSpoiled(), getRightIsomorphicNode()).check());
        // The spoiled left tree uses variable 5 as both subject and object of its first scan,
        // while the right tree uses 8 and 2 there, so the check fails. The reused checker then
        // reports null instead of keeping the earlier map.
        Assert.assertNull(res.getVarRenamingMap());

        // spoil the right
        Assert.assertFalse(res.set(getLeftIsomorphicNode(), getRightIsomorphicNodeSpoiled()).check());
        // Here the mismatch is a constant rather than a variable: the spoiled right tree's first
        // scan uses rdf:type where the left uses the issued predicate. The map is null again after
        // the failed check.
        Assert.assertNull(res.getVarRenamingMap());
    }

    /**
     * makeTestPlan puts the left and right isomorphic trees in different branches of an outer
     * join. The default optimizer must then produce exactly one materialisation, whose argument is
     * a join, and exactly one reuse that carries the same renaming map the checker reports for
     * that pair.
     */
    @Test
    public void testInjectMaterialisationNodes() throws DrasatorException {

        PlanNode root = makeTestPlan();

        MaterialiseReusableNodes opt = new MaterialiseReusableNodes();

        // AtomicInteger is used as a mutable counter that the anonymous visitor can update,
        // because locals captured by an inner class must be effectively final.
        final AtomicInteger countMatOps = new AtomicInteger(0);
        final AtomicInteger countReuseOps = new AtomicInteger(0);
        // optimize returns the root to walk, which need not be the input node, so the result
        // replaces root before the visit. Both trailing arguments are null in every test here.
        root = opt.optimize(root, null, null);
        // Only the two node kinds of interest are overridden; every other node gets
        // BasePlanNodeVisitor's own handling.
        root.accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(MaterialisationPlanNode op) {
                countMatOps.incrementAndGet();
                // The stored argument must be a join node, so a whole joined subtree is
                // materialised rather than a single scan inside it.
                Assert.assertEquals(PlanNodeType.Join, op.getArg().getType());
            }

            @Override
            public void visit(ReusePlanNode op) {
                countReuseOps.incrementAndGet();
                // Each reuse must point back at some source node.
                Assert.assertNotNull(op.getSource());
                Map<Integer, Integer> rightVarMap = Maps.newHashMap();
                rightVarMap.put(8, 5);
                rightVarMap.put(2, 3);
                rightVarMap.put(7, 4);
                // Same mapping as the checker returns for this pair in testBasicIsomorphismCheck:
                // right-tree ids 8, 2 and 7 map to 5, 3 and 4, with no entry for the shared
                // variable 1.
                Assert.assertEquals(rightVarMap, op.getVarMapping());
            }
        });

        // The two subClassOf Document scans also differ only in their variable, 4 versus 7, yet
        // the test allows just one materialisation and one reuse in the whole plan.
        Assert.assertEquals(1, countMatOps.intValue());
        Assert.assertEquals(1, countReuseOps.intValue());
    }

    /**
     * Runs the optimizer with its boolean option on over a hash join whose right side is a union
     * of a hash join and a loop join. The assertions require two materialisations and three
     * reuses.
     */
    @Test
    public void testPlanWithUnion() throws DrasatorException {

        PlanNode root = makePlanWithUnion();

        // The constructor gets true here, unlike testInjectMaterialisationNodes and
        // testNestedWithUnion, which use the no-argument form. The expected counts hold for this
        // setting.
        MaterialiseReusableNodes opt = new MaterialiseReusableNodes(true);

        final AtomicInteger countMatOps = new AtomicInteger(0);
        final AtomicInteger countReuseOps = new AtomicInteger(0);
        root = opt.optimize(root, null, null);
        // This visitor only counts; it asserts nothing about the nodes it meets.
        root.accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(MaterialisationPlanNode op) {
                countMatOps.incrementAndGet();
            }

            @Override
            public void visit(ReusePlanNode op) {
                countReuseOps.incrementAndGet();
            }
        });

        // The plan has five scans, and each repeats a single variable id in all three positions,
        // so they differ only in that id. Two materialisations plus three reuses come to five
        // nodes in all.
        Assert.assertEquals(2, countMatOps.intValue());
        Assert.assertEquals(3, countReuseOps.intValue());
    }

    /**
     * Joins a sorted, filtered scan with another filtered scan. The two filters have different
     * constant conditions (1 and 2), while the scans beneath them differ only by variable id.
     */
    @Test
    public void testPlanWithTransitiveBeforeRelation() throws DrasatorException {

        PlanNode root = makePlanWithTransitiveBeforeRelation();

        // Boolean option on, as in testPlanWithUnion.
        MaterialiseReusableNodes opt = new MaterialiseReusableNodes(true);

        final AtomicInteger countMatOps = new AtomicInteger(0);
        final AtomicInteger countReuseOps = new AtomicInteger(0);
        root = opt.optimize(root, null, null);
        root.accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(MaterialisationPlanNode op) {
                countMatOps.incrementAndGet();
            }

            @Override
            public void visit(ReusePlanNode op) {
                countReuseOps.incrementAndGet();
            }
        });

        // One materialisation and one reuse are expected even though the left scan sits under both
        // a filter and a sort while the right one sits under a filter alone.
        Assert.assertEquals(1, countMatOps.intValue());
        Assert.assertEquals(1, countReuseOps.intValue());
    }

    /**
     * Runs the default optimizer on makeTestPlan2, whose two union branches repeat the same pair
     * of scans many times. Besides counting nodes, it checks that every reuse points at a
     * materialisation node kept in the final tree.
     */
    @Test
    public void testNestedWithUnion() throws DrasatorException {

        PlanNode root = makeTestPlan2();

        MaterialiseReusableNodes opt = new MaterialiseReusableNodes();

        final AtomicInteger countMatOps = new AtomicInteger(0);
        final AtomicInteger countReuseOps = new AtomicInteger(0);
        root = opt.optimize(root, null, null);
        // Counting only; source validity is checked separately by
        // checkSourcesOfMaterialisationNodes.
        root.accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(MaterialisationPlanNode op) {
                countMatOps.incrementAndGet();
            }

            @Override
            public void visit(ReusePlanNode op) {
                countReuseOps.incrementAndGet();
            }
        });

        // The source check compares node identity, so it fails when a reuse's source is an
        // equal-looking copy rather than the materialisation node that actually remains in the
        // returned tree.
        checkSourcesOfMaterialisationNodes(root);

        // The counts are two materialisations and four reuses, six nodes in total, for this plan
        // under the default setting.
        Assert.assertEquals(2, countMatOps.intValue());
        Assert.assertEquals(4, countReuseOps.intValue());
    }

    /**
     * Runs the default optimizer on a plan built from property-path nodes, unions and a hash join.
     * The result must contain no materialisation and no reuse at all.
     */
    @Test
    public void testPlanWithPropertyPaths() throws DrasatorException {

        PlanNode root = makePlanWithPropertyPaths();

        MaterialiseReusableNodes opt = new MaterialiseReusableNodes();

        final AtomicInteger countMatOps = new AtomicInteger(0);
        final AtomicInteger countReuseOps = new AtomicInteger(0);
        root = opt.optimize(root, null, null);
        root.accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(MaterialisationPlanNode op) {
                // A materialisation node without an argument is tallied as a reuse, and both
                // tallies must stay at zero.
                if (op.getArg() != null) {
                    countMatOps.incrementAndGet();
                }
                else {
                    countReuseOps.incrementAndGet();
                }
            }

            @Override
            public void visit(ReusePlanNode op) {
                countReuseOps.incrementAndGet();
            }
        });

        // Because of how the visitor sorts nodes, any materialisation node, with or without an
        // argument, and any reuse node makes one of these two assertions fail.
        Assert.assertEquals(0, countMatOps.intValue());
        Assert.assertEquals(0, countReuseOps.intValue());
    }

    /**
     * Verify that source for each reuse node is a materialisation node
     */
    private void checkSourcesOfMaterialisationNodes(PlanNode root) {
        // Identity hash codes are stored instead of the nodes, so two distinct but equal-looking
        // nodes are told apart. Only the exact objects found in the tree count as valid sources.
        final Set<Integer> validSources = Sets.newHashSet();
        // First pass: collect every materialisation node reachable from the root.
        root.accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(MaterialisationPlanNode op) {
                validSources.add(System.identityHashCode(op));
                // Walking the argument here lets the pass also collect materialisation nodes
                // nested under another one.
                op.getArg().accept(this);
            }
        });
        // The second pass starts only once the set is complete, so a reuse may come before its
        // source in visit order and still pass.
        root.accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(ReusePlanNode op) {
                // getSource() is looked up by identity. A source outside the tree, or a node of
                // some other kind, fails here, and the message includes the reuse node's text.
                Assert.assertTrue("Not valid sourse for " + op.toString(), validSources.contains(System.identityHashCode(op.getSource())));
            }
        });
    }

    /**
     * Builds filter(var2 < var3, leftOuterHashJoin(leftPath, bind(rightPath))). The left path
     * hash-joins the left isomorphic tree with a foaf:name scan on variable 1, its creator object,
     * and then with a subClassOf Document scan on variable 4, its type object. The right path
     * hash-joins the right isomorphic tree with a subClassOf Document scan on variable 7, and it
     * has no name scan.
     */
    private PlanNode makeTestPlan() {
        // the left path of the tree
        PlanNode node = PlanNodes.join().hash()
                                  .left(getLeftIsomorphicNode())
                                  .right(
                                          PlanNodes.scan().order(IndexOrder.PSO)
                                                             .bgp(new Variable(1), new Variable(-1, VF.createURI("http://xmlns.com/foaf/0.1/name"), -1L), new Variable(6))
                                                             .build())
                                  .build();

        // Variable 4 is also the object of the rdf:type scan inside the left isomorphic tree, so
        // this join has a variable in common with its left input.
        node = PlanNodes.join().hash()
                .left(node)
                .right(
                        PlanNodes.scan().order(IndexOrder.POS)
                                           .bgp(new Variable(4), new Variable(-1, RDFS.SUBCLASSOF, -1L), new Variable(-1, VF.createURI("http://xmlns.com/foaf/0.1/Document"), -1L))
                                           .build())
                .build();

        // the right path of the tree
        PlanNode node2 = PlanNodes.join().hash()
                .left(getRightIsomorphicNode())
                .right(
                        PlanNodes.scan().order(IndexOrder.POS)
                                           .bgp(new Variable(7), new Variable(-1, RDFS.SUBCLASSOF, -1L), new Variable(-1, VF.createURI("http://xmlns.com/foaf/0.1/Document"), -1L))
                                           .build())
                                  .build();
        // The bind sets variable 0 from variable 1 over the right path. Above their isomorphic
        // subtrees, the two branches therefore differ both in this bind and in the left path's
        // extra name scan.
        node2 = PlanNodes.bind().bindTo(0, ValueProviders.variable(1)).arg(node2).build();

        // The left outer join keeps both branches in one plan, each holding one copy of the
        // isomorphic trees.
        PlanNode join = PlanNodes.join().hash()
                       .outer(OuterType.LeftOuter)
                       .left(node)
                       .right(node2)
                       .build();
        // The filter compares variable 2, from the right copy, with variable 3, from the left
        // copy, so the outputs of both copies are used above the join.
        node = PlanNodes.filter(ValueProviders.lt(ValueProviders.variable(2), ValueProviders.variable(3)), join);

        return node;
    }

    /**
     * Builds hashJoin(scan0, union(hashJoin(scan1, scan2), loopJoin(scan3, scan4))). Every scan
     * uses PSO order and repeats one variable id in subject, predicate and object, so the scans
     * differ only in that id. The two inner joins also differ in join type.
     */
    private PlanNode makePlanWithUnion() {
        return
                PlanNodes.join().hash()
                        .left(PlanNodes.scan().order(IndexOrder.PSO).bgp(new Variable(0), new Variable(0), new Variable(0)).build())
                        .right(
                                PlanNodes.union()
                                            .left(PlanNodes.join().hash()
                                                    .left(PlanNodes.scan().order(IndexOrder.PSO).bgp(new Variable(1), new Variable(1), new Variable(1)).build())
                                                    .right(PlanNodes.scan().order(IndexOrder.PSO).bgp(new Variable(2), new Variable(2), new Variable(2)).build())
                                                    .build())
                                            .right(PlanNodes.join().loop()
                                                    .left(PlanNodes.scan().order(IndexOrder.PSO).bgp(new Variable(3), new Variable(3), new Variable(3)).build())
                                                    .right(PlanNodes.scan().order(IndexOrder.PSO).bgp(new Variable(4), new Variable(4), new Variable(4)).build())
                                                    .build())
                                            .build())
                        .build();
    }

    /**
     * Builds hashJoin(sort(filter(const 1, scan1)), filter(const 2, scan2)). Both scans use PSO
     * order and repeat one variable id in every position; the filters differ in their constant
     * condition.
     */
    private PlanNode makePlanWithTransitiveBeforeRelation() {
        return
                PlanNodes.join().hash()
                        .left(PlanNodes.sort().sort(1).arg(PlanNodes.filter().condition(ValueProviders.constant(1)).arg(PlanNodes.scan().order(IndexOrder.PSO).bgp(new Variable(1), new Variable(1), new Variable(1)).build()).build()).build())
                        .right(PlanNodes.filter().condition(ValueProviders.constant(2)).arg(PlanNodes.scan().order(IndexOrder.PSO).bgp(new Variable(2), new Variable(2), new Variable(2)).build()).build())
                        .build();
    }

    /**
     * merge(merge(scan, scan), scan)
     */
    private PlanNode getLeftIsomorphicNode() {
        // All three scans share subject variable 5. The objects are 3 for the issued predicate, 4
        // for rdf:type and 1 for creator, and every join is a merge join.
        return PlanNodes.join().merge()
                .left(
                        PlanNodes.join().merge()
                                .left(PlanNodes.scan().order(IndexOrder.PSO).bgp(new Variable(5), new Variable(-1, VF.createURI("http://purl.org/dc/terms/issued"), -1L), new Variable(3)).build())
                                .right(PlanNodes.scan().order(IndexOrder.PSO).bgp(new Variable(5), new Variable(-1, RDF.TYPE, -1L), new Variable(4)).build())
                                .build())
                .right(PlanNodes.scan().order(IndexOrder.PSO).bgp(new Variable(5), new Variable(-1, VF.createURI("http://purl.org/dc/elements/1.1/creator"), -1L), new Variable(1)).build())
                .build();
    }

    /**
     * This is a version of isomorphic tree but with a spoiling variable
     */
    private PlanNode getLeftIsomorphicNodeSpoiled() {
        // Differs from getLeftIsomorphicNode only in the first scan's object, which is 5 instead
        // of 3, so subject and object become the same variable there.
        return PlanNodes.join().merge()
                .left(
                        PlanNodes.join().merge()
                                .left(PlanNodes.scan().order(IndexOrder.PSO).bgp(new Variable(5), new Variable(-1, VF.createURI("http://purl.org/dc/terms/issued"), -1L), new Variable(5)).build())
                                .right(PlanNodes.scan().order(IndexOrder.PSO).bgp(new Variable(5), new Variable(-1, RDF.TYPE, -1L), new Variable(4)).build())
                                .build())
                .right(PlanNodes.scan().order(IndexOrder.PSO).bgp(new Variable(5), new Variable(-1, VF.createURI("http://purl.org/dc/elements/1.1/creator"), -1L), new Variable(1)).build())
                .build();
    }

    /**
     * merge(merge(scan, scan), scan) -- basically the same as above, though different
     * variable ids
     */
    private PlanNode getRightIsomorphicNode() {
        // Uses 8 for the shared subject and 2 and 7 for the first two objects, and keeps 1 for the
        // creator object, so it lines up with the left tree position by position.
        return PlanNodes.join().merge()
                .left(
                        PlanNodes.join().merge()
                                .left(PlanNodes.scan().order(IndexOrder.PSO).bgp(new Variable(8), new Variable(-1, VF.createURI("http://purl.org/dc/terms/issued"), -1L), new Variable(2)).build())
                                .right(PlanNodes.scan().order(IndexOrder.PSO).bgp(new Variable(8), new Variable(-1, RDF.TYPE, -1L), new Variable(7)).build())
                                .build())
                .right(PlanNodes.scan().order(IndexOrder.PSO).bgp(new Variable(8), new Variable(-1, VF.createURI("http://purl.org/dc/elements/1.1/creator"), -1L), new Variable(1)).build())
                .build();
    }

    /**
     * Same shape as the right isomorphic node, but with a different predicate in the first scan
     */
    private PlanNode getRightIsomorphicNodeSpoiled() {
        // The first scan uses rdf:type where getRightIsomorphicNode uses the issued predicate.
        // Every variable id is the same as in that tree.
        return PlanNodes.join().merge()
                .left(
                        PlanNodes.join().merge()
                                .left(PlanNodes.scan().order(IndexOrder.PSO).bgp(new Variable(8), new Variable(-1, RDF.TYPE, -1L), new Variable(2)).build())
                                .right(PlanNodes.scan().order(IndexOrder.PSO).bgp(new Variable(8), new Variable(-1, RDF.TYPE, -1L), new Variable(7)).build())
                                .build())
                .right(PlanNodes.scan().order(IndexOrder.PSO).bgp(new Variable(8), new Variable(-1, VF.createURI("http://purl.org/dc/elements/1.1/creator"), -1L), new Variable(1)).build())
                .build();
    }

    /**
     * Builds slice(offset 0, limit 1, distinct(project variable 0, union(...))). Every leaf is one
     * of two constant scans in SPO order: the j scan, with numbers 50, 7 and 51, or the i scan,
     * with numbers 47, 7 and 49. The loop join of the j scan with the i scan occurs six times,
     * three in each union branch, and binds over it set variables 0, 1, 2 or 3 to constant 0.
     */
    private PlanNode makeTestPlan2() {
        // Each union branch has the form loopJoin(hashJoin(X, Y), loopJoin(j scan, i scan)). The
        // hash key is 0 in the left branch and 2 in the right. In each branch, one hash input is a
        // filter over a bind of loopJoin(i scan, loopJoin(j scan, bind(loopJoin(j scan, i
        // scan)))).
        return PlanNodes.slice().offset(0).limit(1)
                .arg(PlanNodes.distinct(
                        PlanNodes.projection(Projection.project(new int[]{0}))
                                .arg(PlanNodes.union()
                                        .left(PlanNodes.join().joinKey(-1).joinType(JoinType.Loop).outer(OuterType.None)
                                                .left(PlanNodes.join().joinKey(0).joinType(JoinType.Hash).outer(OuterType.None)
                                                        .left(PlanNodes.bind().bindTo(0, ValueProviders.constant(0))
                                                                .arg(PlanNodes.join().joinKey(-1).joinType(JoinType.Loop).outer(OuterType.None)
                                                                        .left(PlanNodes.scan().subject(Variable.of(Values.uri("http://example.org#j"), 50)).predicate(Variable.of(Values.uri("http://example.org#p1"), 7)).object(Variable.of(Values.literal("bcdefg", Values.uri("http://www.w3.org/2001/XMLSchema#string")), 51)).order(IndexOrder.SPO).activeGraph(-1).build())
                                                                        .right(PlanNodes.scan().subject(Variable.of(Values.uri("http://example.org#i"), 47)).predicate(Variable.of(Values.uri("http://example.org#p1"), 7)).object(Variable.of(Values.literal("cdef", Values.uri("http://www.w3.org/2001/XMLSchema#string")), 49)).order(IndexOrder.SPO).activeGraph(-1).build())
                                                                        .build())
                                                                .build())
                                                        .right(PlanNodes.filter().condition(ValueProviders.constant(0))
                                                                .arg(PlanNodes.bind().bindTo(1, ValueProviders.constant(0))
                                                                        .arg(PlanNodes.join().joinKey(-1).joinType(JoinType.Loop).outer(OuterType.None)
                                                                                .left(PlanNodes.scan().subject(Variable.of(Values.uri("http://example.org#i"), 47)).predicate(Variable.of(Values.uri("http://example.org#p1"), 7)).object(Variable.of(Values.literal("cdef", Values.uri("http://www.w3.org/2001/XMLSchema#string")), 49)).order(IndexOrder.SPO).activeGraph(-1).build())
                                                                                .right(PlanNodes.join().joinKey(-1).joinType(JoinType.Loop).outer(OuterType.None)
                                                                                        .left(PlanNodes.scan().subject(Variable.of(Values.uri("http://example.org#j"), 50)).predicate(Variable.of(Values.uri("http://example.org#p1"), 7)).object(Variable.of(Values.literal("bcdefg", Values.uri("http://www.w3.org/2001/XMLSchema#string")), 51)).order(IndexOrder.SPO).activeGraph(-1).build())
                                                                                        .right(PlanNodes.bind().bindTo(0, ValueProviders.constant(0))
                                                                                                .arg(PlanNodes.join().joinKey(-1).joinType(JoinType.Loop).outer(OuterType.None)
                                                                                                        .left(PlanNodes.scan().subject(Variable.of(Values.uri("http://example.org#j"), 50)).predicate(Variable.of(Values.uri("http://example.org#p1"), 7)).object(Variable.of(Values.literal("bcdefg", Values.uri("http://www.w3.org/2001/XMLSchema#string")), 51)).order(IndexOrder.SPO).activeGraph(-1).build())
                                                                                                        .right(PlanNodes.scan().subject(Variable.of(Values.uri("http://example.org#i"), 47)).predicate(Variable.of(Values.uri("http://example.org#p1"), 7)).object(Variable.of(Values.literal("cdef", Values.uri("http://www.w3.org/2001/XMLSchema#string")), 49)).order(IndexOrder.SPO).activeGraph(-1).build())
                                                                                                        .build())
                                                                                                .build())
                                                                                        .build())
                                                                                .build())
                                                                        .build())
                                                                .build())
                                                        .build())
                                                .right(PlanNodes.join().joinKey(-1).joinType(JoinType.Loop).outer(OuterType.None)
                                                        .left(PlanNodes.scan().subject(Variable.of(Values.uri("http://example.org#j"), 50)).predicate(Variable.of(Values.uri("http://example.org#p1"), 7)).object(Variable.of(Values.literal("bcdefg", Values.uri("http://www.w3.org/2001/XMLSchema#string")), 51)).order(IndexOrder.SPO).activeGraph(-1).build())
                                                        .right(PlanNodes.scan().subject(Variable.of(Values.uri("http://example.org#i"), 47)).predicate(Variable.of(Values.uri("http://example.org#p1"), 7)).object(Variable.of(Values.literal("cdef", Values.uri("http://www.w3.org/2001/XMLSchema#string")), 49)).order(IndexOrder.SPO).activeGraph(-1).build())
                                                        .build())
                                                .build())
                                        .right(PlanNodes.join().joinKey(-1).joinType(JoinType.Loop).outer(OuterType.None)
                                                .left(PlanNodes.join().joinKey(2).joinType(JoinType.Hash).outer(OuterType.None)
                                                        .left(PlanNodes.filter().condition(ValueProviders.constant(0))
                                                                .arg(PlanNodes.bind().bindTo(3, ValueProviders.constant(0))
                                                                        .arg(PlanNodes.join().joinKey(-1).joinType(JoinType.Loop).outer(OuterType.None)
                                                                                .left(PlanNodes.scan().subject(Variable.of(Values.uri("http://example.org#i"), 47)).predicate(Variable.of(Values.uri("http://example.org#p1"), 7)).object(Variable.of(Values.literal("cdef", Values.uri("http://www.w3.org/2001/XMLSchema#string")), 49)).order(IndexOrder.SPO).activeGraph(-1).build())
                                                                                .right(PlanNodes.join().joinKey(-1).joinType(JoinType.Loop).outer(OuterType.None)
                                                                                        .left(PlanNodes.scan().subject(Variable.of(Values.uri("http://example.org#j"), 50)).predicate(Variable.of(Values.uri("http://example.org#p1"), 7)).object(Variable.of(Values.literal("bcdefg", Values.uri("http://www.w3.org/2001/XMLSchema#string")), 51)).order(IndexOrder.SPO).activeGraph(-1).build())
                                                                                        .right(PlanNodes.bind().bindTo(2, ValueProviders.constant(0))
                                                                                                .arg(PlanNodes.join().joinKey(-1).joinType(JoinType.Loop).outer(OuterType.None)
                                                                                                        .left(PlanNodes.scan().subject(Variable.of(Values.uri("http://example.org#j"), 50)).predicate(Variable.of(Values.uri("http://example.org#p1"), 7)).object(Variable.of(Values.literal("bcdefg", Values.uri("http://www.w3.org/2001/XMLSchema#string")), 51)).order(IndexOrder.SPO).activeGraph(-1).build())
                                                                                                        .right(PlanNodes.scan().subject(Variable.of(Values.uri("http://example.org#i"), 47)).predicate(Variable.of(Values.uri("http://example.org#p1"), 7)).object(Variable.of(Values.literal("cdef", Values.uri("http://www.w3.org/2001/XMLSchema#string")), 49)).order(IndexOrder.SPO).activeGraph(-1).build())
                                                                                                        .build())
                                                                                                .build())
                                                                                        .build())
                                                                                .build())
                                                                        .build())
                                                                .build())
                                                        .right(PlanNodes.bind().bindTo(2, ValueProviders.constant(0))
                                                                .arg(PlanNodes.join().joinKey(-1).joinType(JoinType.Loop).outer(OuterType.None)
                                                                        .left(PlanNodes.scan().subject(Variable.of(Values.uri("http://example.org#j"), 50)).predicate(Variable.of(Values.uri("http://example.org#p1"), 7)).object(Variable.of(Values.literal("bcdefg", Values.uri("http://www.w3.org/2001/XMLSchema#string")), 51)).order(IndexOrder.SPO).activeGraph(-1).build())
                                                                        .right(PlanNodes.scan().subject(Variable.of(Values.uri("http://example.org#i"), 47)).predicate(Variable.of(Values.uri("http://example.org#p1"), 7)).object(Variable.of(Values.literal("cdef", Values.uri("http://www.w3.org/2001/XMLSchema#string")), 49)).order(IndexOrder.SPO).activeGraph(-1).build())
                                                                        .build())
                                                                .build())
                                                        .build())
                                                .right(PlanNodes.join().joinKey(-1).joinType(JoinType.Loop).outer(OuterType.None)
                                                        .left(PlanNodes.scan().subject(Variable.of(Values.uri("http://example.org#j"), 50)).predicate(Variable.of(Values.uri("http://example.org#p1"), 7)).object(Variable.of(Values.literal("bcdefg", Values.uri("http://www.w3.org/2001/XMLSchema#string")), 51)).order(IndexOrder.SPO).activeGraph(-1).build())
                                                        .right(PlanNodes.scan().subject(Variable.of(Values.uri("http://example.org#i"), 47)).predicate(Variable.of(Values.uri("http://example.org#p1"), 7)).object(Variable.of(Values.literal("cdef", Values.uri("http://www.w3.org/2001/XMLSchema#string")), 49)).order(IndexOrder.SPO).activeGraph(-1).build())
                                                        .build())
                                                .build())
                                        .build())
                                .build()))
                .build();
    }

    /**
     * Builds slice(distinct(project variable 0, union(scan a p b, hashJoin on key 0 of two
     * unions))). The left union pairs a path of minimum length 1 from a to variable 0, over the
     * scan a p ?0, with a path of minimum length 0 from a to variable 0. The right union pairs
     * union(scan ?0 p b, scan ?0 q b), both in POS order, with a path of minimum length 0 from
     * variable 0 to b.
     */
    private PlanNode makePlanWithPropertyPaths() {
        // The constants a, p, b and q carry the numbers 1, 2, 3 and 12. The two zero-minimum paths
        // take PlanNodes.empty() as their path, so no scan sits beneath them.
        return PlanNodes.slice().offset(0).limit(1)
                .arg(PlanNodes.distinct(
                                PlanNodes.projection(
                                        Projection.project(new int[]{0}))
                                        .arg(
                                                PlanNodes.union()
                                                        .left(
                                                                PlanNodes.scan().subject(Variable.of(Values.uri("urn:test:a"), 1))
                                                                        .predicate(Variable.of(Values.uri("urn:test:p"), 2))
                                                                        .object(Variable.of(Values.uri("urn:test:b"), 3))
                                                                        .order(IndexOrder.SPO)
                                                                        .activeGraph(-1).build())
                                                        .right(
                                                                PlanNodes.join()
                                                                        .joinKey(0)
                                                                        .joinType(JoinType.Hash)
                                                                        .outer(OuterType.None)
                                                                        .left(
                                                                                PlanNodes.union()
                                                                                        .left(
                                                                                                PlanNodes.propertyPath()
                                                                                                        .minLength(1).pathStart(Variable.of(Values.uri("urn:test:a"), 1)).pathEnd(PlanNodes.var(0))
                                                                                                        .path(PlanNodes.scan().subject(Variable.of(Values.uri("urn:test:a"), 1))
                                                                                                                .predicate(Variable.of(Values.uri("urn:test:p"), 2))
                                                                                                                .object(PlanNodes.var(0))
                                                                                                                .order(IndexOrder.SPO)
                                                                                                                .activeGraph(-1).build())
                                                                                                        .activeGraph(-1).build())
                                                                                        .right(
                                                                                                PlanNodes.propertyPath()
                                                                                                        .minLength(0).pathStart(Variable.of(Values.uri("urn:test:a"), 1)).pathEnd(PlanNodes.var(0))
                                                                                                        .path(PlanNodes.empty())
                                                                                                        .activeGraph(-1).build())
                                                                                        .build())
                                                                        .right(
                                                                                PlanNodes.union()
                                                                                        .left(
                                                                                                PlanNodes.union().left(
                                                                                                        PlanNodes.scan().subject(PlanNodes.var(0))
                                                                                                                .predicate(Variable.of(Values.uri("urn:test:p"), 2))
                                                                                                                .object(Variable.of(Values.uri("urn:test:b"), 3))
                                                                                                                .order(IndexOrder.POS)
                                                                                                                .activeGraph(-1).build())
                                                                                                        .right(
                                                                                                                PlanNodes.scan().subject(PlanNodes.var(0))
                                                                                                                        .predicate(Variable.of(Values.uri("urn:test:q"), 12))
                                                                                                                        .object(Variable.of(Values.uri("urn:test:b"), 3))
                                                                                                                        .order(IndexOrder.POS)
                                                                                                                        .activeGraph(-1).build())
                                                                                                        .build())
                                                                                        .right(
                                                                                                PlanNodes.propertyPath()
                                                                                                        .minLength(0).pathStart(PlanNodes.var(0)).pathEnd(Variable.of(Values.uri("urn:test:b"), 3))
                                                                                                        .path(PlanNodes.empty())
                                                                                                        .activeGraph(-1).build())
                                                                                        .build())
                                                                        .build())
                                                        .build()).build())).build();
    }
}

package com.selrobex.drasator.plan.parser;

import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDescribeQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTEmbeddedTriplePattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphPatternGroup;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTObjectList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTProjectionElem;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPropertyList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSelect;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTriplesSameSubject;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVarOrBlankNodeOrIriOrLit;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTWhereClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.ReplacePlanNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QueryParserImpl implements QueryParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(QueryParserImpl.class);
    /**
     * Passed to every PlanNodes.find call in this class.
     */
    private static final Set<PlanNodes.Traverse> NO_SUBQUERY_TRAVERSAL = ImmutableSet.of();
    private final PlanContext mPlanContext;

    /**
     * Null data is passed when visiting child AST nodes.
     */
    private static final Object NO_DATA = null;

    /**
     * Visitor that generates the query plan from the parsed query AST.
     */
    public static final class GeneratePlan extends VariableBuilder {
        private final PlanContext mPlanContext;
        private final ExpressionBuilder mExprBuilder;

        /**
         * Marks every variable found in an expression as used.
         */
        private static final class MarkExpressionVariableUsages extends BaseExpressionVisitor {
            private final PlanVarInfo.Builder mVarInfoBuilder;

            MarkExpressionVariableUsages(PlanVarInfo.Builder theVarInfoBuilder) {
                mVarInfoBuilder = theVarInfoBuilder;
            }

            @Override
            public void visit(Variable theProvider) {
                mVarInfoBuilder.markAsUsed(theProvider.getName());
            }
        }

        public GeneratePlan(PlanContext theCtxt) {
            mPlanContext = theCtxt;
            // The expression builder is given this visitor, so variables inside expressions are
            // resolved by it.
            mExprBuilder = new ExpressionBuilder(mPlanContext, this);
        }

        @Override
        public PlanNode visit(ASTDescribeQuery node, Object theData) throws VisitorException {
            addVariableNamesForGraphQuery();
            if (node.getWhereClause() != null || !node.getDescribe().isWildcard()) {
                return query(node, node::getDescribe, NO_DATA);
            }

            // A wildcard DESCRIBE with no WHERE clause gets an implicit WHERE { ?subject
            // ?predicate ?object }, built as parser nodes so the normal query path can plan it.
            // The node type numbers passed to the constructors are left as they are.
            ASTVar sVar = new ASTVar(64);
            sVar.setName("subject");
            ASTVar pVar = new ASTVar(64);
            pVar.setName("predicate");
            ASTVar oVar = new ASTVar(64);
            oVar.setName("object");
            Node triple;
            // When querying all graphs, the triple is wrapped in a GRAPH pattern over ?context so
            // triples from every named graph are described too.
            if (mPlanContext.is(Plans.QUERY_ALL_GRAPHS)) {
                ASTVar gVar = new ASTVar(64);
                gVar.setName("context");

                ASTObjectList objList = new ASTObjectList(52);
                objList.jjtAppendChild(oVar);
                ASTPropertyList propList = new ASTPropertyList(51);
                propList.jjtAppendChild(pVar);
                propList.jjtAppendChild(objList);
                ASTTriplesSameSubject triples = new ASTTriplesSameSubject(49);
                triples.jjtAppendChild(sVar);
                triples.jjtAppendChild(propList);
                ASTGraphGraphPattern trips = new ASTGraphGraphPattern(42);
                trips.jjtAppendChild(gVar);
                trips.jjtAppendChild(triples);
                triple = trips;
            }
            else {
                ASTObjectList objList = new ASTObjectList(52);
                objList.jjtAppendChild(oVar);
                ASTPropertyList propList = new ASTPropertyList(51);
                propList.jjtAppendChild(pVar);
                propList.jjtAppendChild(objList);
                ASTTriplesSameSubject triples = new ASTTriplesSameSubject(49);
                triples.jjtAppendChild(sVar);
                triples.jjtAppendChild(propList);
                triple = triples;
            }

            ASTGraphPatternGroup gpg = new ASTGraphPatternGroup(39);
            gpg.jjtAppendChild(triple);

            ASTWhereClause whereClause = new ASTWhereClause(27);
            whereClause.jjtAppendChild(gpg);

            // This mutates the given AST node. After this, getWhereClause() is non-null, so a
            // second visit would take the early return above.
            node.jjtAppendChild(whereClause);

            return query(node, node::getDescribe, NO_DATA);
        }

        /**
         * Makes sure aliased aggregates in the projection are computed by a group node. A group
         * found in the plan is rebuilt with the extra aggregates. With no group, a new one is
         * wrapped around the whole plan.
         */
        PlanNode insertImplicitGroups(ASTSelect node, PlanNode theArg) throws VisitorException {
            // The search passes an empty Traverse set, so it uses no extra traversal options.
            GroupPlanNode group = (GroupPlanNode) PlanNodes.find(theArg, PlanNodes.is(GroupPlanNode.class), NO_SUBQUERY_TRAVERSAL).orElse(null);
            GroupPlanNode.GroupPlanNodeBuilder groupBuilder = null;
            Set<String> aliases = Sets.newHashSet();
            for (ASTProjectionElem projElemNode : node.getProjectionElemList()) {
                Node child = projElemNode.jjtGetChild(0);

                // check if expression uses aggregates without GROUP BY. If so, add an implicit group plan node.
                if (projElemNode.getAlias() != null) {
                    String alias = projElemNode.getAlias();
                    if (aliases.contains(alias)) {
                        // Each alias may appear only once in a projection, for example SELECT (1
                        // AS ?x) (2 AS ?x) fails here.
                        throw new VisitorException("duplicate use of alias '" + alias + "' in projection.");
                    }
                    aliases.add(alias);

                    int targetName = getVariableId(alias);

                    // register the aliased var as a 'used' var in the query...
                    getVarInfoBuilder().markAsUsed(targetName);

                    // if this var is an aggregate, associate it with any innner args.
                    Expression expr = (Expression) child.jjtAccept(mExprBuilder, NO_DATA);
                    if (expr instanceof Aggregate) {
                        // The explicit GROUP BY already computes this alias, and the builder
                        // either was not made yet or already holds it, so adding it again would
                        // duplicate the aggregate.
                        if (group != null && group.getAggregates().keySet().contains(targetName) && (groupBuilder == null || groupBuilder.isAggregatedVar(targetName))) {
                            continue;
                        }
                        // The builder is created lazily. It starts empty when there is no group,
                        // or as a copy of the existing group so its keys and aggregates are kept.
                        if (group == null && groupBuilder == null) {
                            groupBuilder = PlanNodes.group();
                        }
                        else if (groupBuilder == null) {
                            groupBuilder = group.toBuilder();
                        }
                        groupBuilder.withAggregate(targetName, (Aggregate) expr);
                    }

                    // if this expression _contains_ aggregates then we need to inject them into a 'group' or
                    // add to the existing 'group'. And, we need to re-write the projection expression to
                    // ensure we replace the inner aggregations with variable references for the aggregate key.
                    if (!expr.getArgs().isEmpty()) {
                        // use the group builder to determine the new aggregates to add. Combine with the group.
                        ExtractAggregatesFromProjectionExpression extractor = new ExtractAggregatesFromProjectionExpression(group, groupBuilder, getVarInfoBuilder());
                        extractor.extract(expr);

                        // The extractor may have created the builder, so it is taken back from
                        // there.
                        groupBuilder = extractor.aGroupBuilder;
                    }
                }
            }

            // Nothing is rebuilt unless an aggregate was actually found. Otherwise the plan is
            // returned unchanged.
            if (groupBuilder != null) {
                if (group != null) {
                    return ReplacePlanNode.replace(theArg, group, groupBuilder.arg(PlanNodes.empty()).build());
                }
                else {
                    return groupBuilder.arg(theArg).build();
                }
            }
            else {
                return theArg;
            }
        }

        @Override
        public PlanNode visit(ASTSelect node, Object data) throws VisitorException {
            // Builds the projection node, plus a bind node for aliased non-aggregate expressions,
            // over the plan of the WHERE clause.
            PlanNode arg = PlanNodes.nodeOrScopeUnwrapped((PlanNode) data);
            GroupPlanNode group = (GroupPlanNode) PlanNodes.find(arg, PlanNodes.is(GroupPlanNode.class), NO_SUBQUERY_TRAVERSAL).orElse(null);
            OrderPlanNode order = (OrderPlanNode) PlanNodes.find(arg, PlanNodes.is(OrderPlanNode.class), NO_SUBQUERY_TRAVERSAL).orElse(null);

            ImmutableList.Builder<ProjectionExpression> builder = new ImmutableList.Builder<>();

            BindPlanNode.BindPlanNodeBuilder bindBuilder = null;
            Set<String> aliases = Sets.newHashSet();

            if (node.isWildcard()) {
                // SELECT * projects every variable the argument plan binds.
                builder.add(ProjectionExpression.of(arg.getAllVars()));
            }
            else {
                ProjectionExpression.Builder projExprBuilder = ProjectionExpression.builder();
                for (ASTProjectionElem projElemNode : node.getProjectionElemList()) {
                    Node child = projElemNode.jjtGetChild(0);
                    if (projElemNode.getAlias() != null) {
                        String alias = projElemNode.getAlias();
                        if (aliases.contains(alias)) {
                            throw new VisitorException("duplicate use of alias '" + alias + "' in projection.");
                        }
                        aliases.add(alias);

                        int targetName = getVariableId(alias);

                        // register the aliased var as a 'used' var in the query...
                        getVarInfoBuilder().markAsUsed(targetName);

                        Expression expr = (Expression) child.jjtAccept(mExprBuilder, NO_DATA);

                        // Expressions that provide a long value go straight into the projection
                        // under the alias, with no bind node.
                        if (expr instanceof ProvidesLong) {
                            projExprBuilder.add((ProvidesLong) expr, targetName);
                            // register the variable as present in the current projection.
                            getVarInfoBuilder().addToProjection(targetName);
                            // TODO: be less restrictive here?
                            if (arg.getAllVars().contains(targetName)) {
                                throw new QueryParseException("Variable used when already in scope: " + alias);
                            }
                            continue;
                        }

                        // add target for the aliased name as it may or may not start with an expression.
                        projExprBuilder.add(targetName);
                        // register the variable as present in the current projection. Doesn't matter what source
                        // is, since it is an explicit alias and overrides any implicit names.
                        getVarInfoBuilder().addToProjection(targetName);

                        // non-aggregate expressions are handled as binds, unless the alias is already in scope
                        if (!(expr instanceof Aggregate)) {
                            if (bindBuilder == null) {
                                bindBuilder = PlanNodes.bind();
                            }

                            // bind the expression to the target
                            // the top-level expression needs to be <strong>wrapped</strong> in a new
                            // parent expression so that visitors can replace the arguments of any
                            // aggregate involved -- if any.
                            Root root = new Root(expr);
                            expr.accept(new ParentAwareExpressionVisitor() {
                                @Override
                                protected void defaultVisit(Expression theExpr) {
                                    // ensure any aggregates contained within the expr are replaced with
                                    // references to the appropriate var.
                                    if (group != null) {
                                        // An aggregate equal to one already computed by the group
                                        // is replaced with that aggregate's key variable. For
                                        // example, with ?k bound to SUM(?x), the bind for (SUM(?x)
                                        // * 2 AS ?y) becomes ?k * 2.
                                        group.getAggregates()
                                             .entrySet()
                                             .stream()
                                             .filter(theEntry -> theEntry.getValue().equals(theExpr))
                                             .forEach(theEntry -> getParent().replaceArg(theExpr, Expressions.variable(theEntry.getKey())));
                                    }
                                }
                            });
                            expr = root.getArg();

                            bindBuilder.bindTo(targetName, expr);
                            // mark any variables within the expression as 'used'.
                            expr.accept(new MarkExpressionVariableUsages(getVarInfoBuilder()));

                            // TODO: be less restrictive here?
                            if (arg.getAllVars().contains(targetName)) {
                                throw new QueryParseException("Variable used when already in scope: " + alias);
                            }
                        }
                    }
                    else if (child instanceof ASTVar) {
                        ASTVar varNode = (ASTVar) child;

                        QueryTerm varTerm = visit(varNode, NO_DATA);

                        projExprBuilder.add(varTerm.getName());
                        getVarInfoBuilder().addToProjection(varTerm.getName());
                    }
                    else {
                        // Only plain variables may be projected without AS.
                        throw new QueryParseException("Required alias for non-variable project element not found");
                    }
                }
                builder.add(projExprBuilder.build());
            }

            Projection projection = Projection.project(builder.build());

            // map of variables to expressions. From explicit binds (if present)
            ImmutableMap<Integer, Expression> bindings = ImmutableMap.of();
            // if we have a bind builder then we have to ensure a bind node is added.
            if (bindBuilder != null) {
                bindings = bindBuilder.getBindings();
                if (order != null) {
                    // special handling because the order and bind nodes need to be merged. Otherwise
                    // when we perform transformations it will be a disconnected graph.
                    if (arg == order) {
                        arg = order.toBuilder().arg(bindBuilder.arg(order.getArg()).build()).build();
                    }
                    else {
                        arg = ReplaceArg.replace(arg, order, bindBuilder.arg(order.getArg()).build());
                    }
                }
                else {
                    // With no order, the bind wraps the whole argument, so it sees every solution
                    // before projection.
                    arg = bindBuilder.arg(arg).build();
                }
            }

            // if non-empty group then validate the projection. Allowed expressions in projection:
            // - aggregate expressions
            // - group by variables or expressions
            // - projection expressions which use only a subset of group by ans explicit group bind vars.
            if (group != null) {
                // this level of validation is only for explicit group by.
                for (ProjectionExpression projExpr : projection) {
                    // if we have multiple projection elements then all elements must be
                    // group across.
                    for (ProjectionElement elem : projExpr) {
                        // Elements that contain an aggregate are exempt. That covers an aggregate
                        // directly, a group aggregate variable, or a bound variable whose
                        // expression holds one.
                        if (!hasAggregateInExpression(elem.getProjectionSource(), bindings, group.getAggregates())) {

                            // ensure the source does not use any variables outside of the group.
                            if (elem.getProjectionSource() instanceof Variable) {
                                int sourceVar = ((Variable) elem.getProjectionSource()).getName();
                                // The projection target must be a group key, an aggregate key or a
                                // declared alias.
                                if (!group.getGroupVars().contains(elem.getProjectionTarget()) &&
                                    !group.getAggregates().keySet().contains(elem.getProjectionTarget()) &&
                                    !group.getGroupVars().contains(elem.getProjectionTarget()) &&
                                    !aliases.contains(getVarInfoBuilder().getName(elem.getProjectionTarget()))) {
                                    throw new QueryParseException(String.format("Variable '%s' in projection is not present in GROUP BY", getVarInfoBuilder().getName(elem.getProjectionTarget())));
                                }
                                // The same rule applies to the source variable.
                                if (!group.getGroupVars().contains(sourceVar) &&
                                    !group.getAggregates().keySet().contains(sourceVar) &&
                                    !group.getGroupVars().contains(sourceVar) &&
                                    !aliases.contains(getVarInfoBuilder().getName(sourceVar))) {
                                    throw new QueryParseException(String.format("Variable %s in projection is not present in GROUP BY", getVarInfoBuilder().getName(sourceVar)));
                                }

                                // projection source var does not need to be a group var, it isn't an error if the value was bound beforehand. But then
                                // need to make sure the expression used to bind the value only contains group by vars or inlined aggregates

                                Expression originalSource = bindings.get(sourceVar);

                                Optional<Integer> nonGrouped;
                                // An unbound source must itself be a group key. For a bound
                                // source, every variable in its bind expression must be one. For
                                // example, with GROUP BY ?a, a bound expression ?a + ?b reports
                                // ?b.
                                if (originalSource == null) {
                                    nonGrouped = !group.getGroupVars().contains(sourceVar) ? Optional.of(sourceVar) : Optional.empty();
                                }
                                else {
                                    nonGrouped = Expressions.variables(originalSource).stream().map(Variable::getName).filter(groupVar -> !group.getGroupVars().contains(groupVar)).findAny();
                                }

                                if (nonGrouped.isPresent()) {
                                    throw new QueryParseException("Non-group key variable in SELECT expression: " + getVarInfoBuilder().getName(nonGrouped.get()));
                                }
                            }
                        }
                    }
                }
            }

            // DISTINCT and REDUCED wrap the projection, so they act on projected rows only.
            PlanNode result = PlanNodes.projection(projection).arg(arg).build();

            // check for distinct
            if (node.isDistinct()) {
                result = PlanNodes.distinct(result);
            }
            else if (node.isReduced()) {
                result = PlanNodes.reduced(result);
            }

            return result;
        }

        /**
         * Recurses through bindings, so a variable bound to an expression that itself uses a bound
         * aggregate variable also counts. A null bindings map is treated as having no binds.
         */
        private boolean hasAggregateInExpression(Expression theExpression, Map<Integer, Expression> theBindings,
                                                 Map<Integer, Aggregate> theAggs) {
            Predicate<Expression> isAggregate = Aggregate.class::isInstance;
            Predicate<Expression> isGroupAggregate = theExpr -> theExpr instanceof Variable && theAggs.containsKey(((Variable) theExpr).getName());
            Predicate<Expression> isBindAggregate = theExpr -> theExpr instanceof Variable &&
                                                               theBindings != null &&
                                                               theBindings.containsKey(((Variable) theExpr).getName()) &&
                                                               hasAggregateInExpression(theBindings.get(((Variable) theExpr).getName()), theBindings, theAggs);

            return Expressions.any(theExpression, isAggregate.or(isGroupAggregate).or(isBindAggregate));
        }

        /**
         * Replaces the aggregates nested in a projection expression with new variables and adds
         * those aggregates to a group.
         */
        private static final class ExtractAggregatesFromProjectionExpression extends ParentAwareExpressionVisitor {
            /** The group to add any aggregate expressions into */
            private final GroupPlanNode aGroup;
            /** The builder that will be used as the base group for any aggregates found while walking the projection expression. */
            private GroupPlanNode.GroupPlanNodeBuilder aGroupBuilder;
            /** The place to create new variables for aggregates found while walking the projection expression. */
            private final PlanVarInfo.Builder mVarInfoBuilder;

            ExtractAggregatesFromProjectionExpression(GroupPlanNode theGroup, GroupPlanNode.GroupPlanNodeBuilder theGroupBuilder, PlanVarInfo.Builder theVarInfoBuilder) {
                aGroup = theGroup;
                aGroupBuilder = theGroupBuilder;
                mVarInfoBuilder = theVarInfoBuilder;
            }

            /**
             * Walk the expression to find the aggregates
             *
             * @param theExpression Must be the top-level expression for the bind operator.
             */
            public void extract(Expression theExpression) {
                // don't want to visit the top-level expression since if
                // it is an aggregate we have to leave it as is.
                visitWithArgs(theExpression);
            }

            @Override
            public void visit(Aggregate theAggregate) {
                // The group builder is created on the first aggregate found, copying the existing
                // group when there is one so nothing already in it is lost.
                if (aGroupBuilder == null) {
                    if (aGroup == null) {
                        aGroupBuilder = PlanNodes.group();
                    }
                    else {
                        aGroupBuilder = aGroup.toBuilder();
                    }
                }

                // create a new variable to represent the aggregate
                Variable targetVar = mVarInfoBuilder.getNewVariable();
                aGroupBuilder.withAggregate(targetVar.getName(), theAggregate);

                // register the variable as present in the current projection.
                mVarInfoBuilder.addToProjection(targetVar.getName());

                // replace the aggregate with the new variable
                getParent().replaceArg(theAggregate, targetVar);
            }
        }

        /**
         * Replaces a node in a plan with a new node.
         */
        private static final class ReplaceArg extends TransformingPlanNodeVisitor {
            /**
             * The node to replace.
             */
            private final PlanNode mArgToReplace;
            private final PlanNode mNewArg;
            /**
             * Have we found the node to replace.
             */
            private boolean mReplaced = false;

            private ReplaceArg(PlanNode theNode, PlanNode theReplaceWith) {
                mArgToReplace = theNode;
                mNewArg = theReplaceWith;
            }

            public static PlanNode replace(PlanNode theRoot, PlanNode theNodeToReplace, PlanNode theNewArg) {
                ReplaceArg visitor = new ReplaceArg(theNodeToReplace, ((UnaryPlanNode) theNodeToReplace).toBuilder().arg(theNewArg).build());
                theRoot.accept(visitor);
                return visitor.getNode();
            }

            @Override
            protected PlanNode naryTransform(NaryPlanNode theNode) {
                currentParent(theNode);
                int i = 0;
                PlanNode[] mutatedChildren = new PlanNode[theNode.getChildNodes().size()];
                for (PlanNode child : theNode.getChildNodes()) {
                    if (child == mArgToReplace) {
                        mReplaced = true;
                        mutatedChildren[i++] = mNewArg;
                        continue;
                    }

                    if (!mReplaced) {
                        child.accept(this);
                        mutatedChildren[i++] = mNode;
                    }
                    else {
                        mutatedChildren[i++] = child;
                    }
                }

                resetParent();
                return theNode.toBuilder().children(new ArrayIterable<>(mutatedChildren)).build();
            }

            @Override
            protected PlanNode unaryTransform(UnaryPlanNode theNode) {
                // Only a direct child is matched, by identity. Once found, mReplaced stops further
                // searching.
                if (theNode.getArg() == mArgToReplace) {
                    mReplaced = true;
                    return theNode.toBuilder().arg(mNewArg).build();
                }
                return super.unaryTransform(theNode);
            }

            @Override
            protected PlanNode binaryTransform(BinaryPlanNode theNode) {
                // Identity match on either side. Left is checked first, so a node shared by both
                // sides is replaced only on the left.
                if (theNode.getLeft() == mArgToReplace) {
                    mReplaced = true;
                    return theNode.toBuilder().left(mNewArg).build();
                }
                else if (theNode.getRight() == mArgToReplace) {
                    mReplaced = true;
                    return theNode.toBuilder().right(mNewArg).build();
                }
                else {
                    BinaryPlanNodeBuilder<?> builder = theNode.toBuilder();
                    currentParent(theNode);
                    builder.getLeft().accept(this);
                    PlanNode leftNode = mNode;
                    // After the left subtree has made the replacement, the right subtree is kept
                    // as it is, so at most one occurrence is replaced.
                    if (!mReplaced) {
                        builder.getRight().accept(this);
                    }
                    else {
                        mNode = builder.getRight();
                    }
                    builder.left(leftNode).right(mNode);
                    resetParent();
                    return builder.build();
                }
            }
        }

        @Override
        public Object visit(final ASTEmbeddedTriplePattern node, final Object data) {
            // The guard avoids building the tree dump when debug logging is off.
            if (LOGGER.isDebugEnabled()) LOGGER.debug("ASTEmbeddedTriplePattern node:\n{}", node.dump(""));

            // Children are read in order as subject, predicate and object, and each must visit to
            // a QueryTerm.
            QueryTerm subject = (QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
            QueryTerm predicate = (QueryTerm) node.jjtGetChild(1).jjtAccept(this, NO_DATA);
            QueryTerm object = (QueryTerm) node.jjtGetChild(2).jjtAccept(this, NO_DATA);

            return createEmbeddedStatement(subject, predicate, object);
        }

        public Object visit(final ASTVarOrBlankNodeOrIriOrLit node, final Object data) {
            // This node wraps a single term, and the visit result of that child is returned.
            return (QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
        }
    }
}

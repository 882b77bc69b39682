package com.drasator.http.server.undertow;

import com.selrobex.common.base.Streams;
import com.selrobex.common.base.Strings2;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.protocols.http.server.DrasatorHttpServiceLoader;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.util.Providers;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

/**
 * This is a tree implementation of the {@link RouteSelector} to match the requesting path to an appropriate {@link Route} for handling.
 * The implementation uses a tree data structure where each node corresponds to a segment (ie split on /) of a route.
 * Variables take the form of {name} and will match on any segment.
 * <p>
 * Routes are split into segments once, at construct time.
 */
public final class TreeRouteSelector implements RouteSelector {

    private final RouteTree mRouteTree;

    /**
     * Routes are tokenized and inserted in iteration order, which also orders the selections that
     * share a node.
     */
    public TreeRouteSelector(Iterable<Route> theRoutes) {
        mRouteTree = RouteTree.build(theRoutes);
    }

    @Override
    @Nonnull
    public Iterable<RouteSelection> select(@Nonnull String thePath) {
        return mRouteTree.select(thePath);
    }

    /**
     * Tree data structure of {@link Route}s.  Each path is broken on '/'s and each resulting node is a constant or
     * variable segment.  See {@link RouteTreeNode} for more about the structure.
     */
    private static final class RouteTree implements RouteSelector {

        private final RouteTreeNode mRoot;

        public RouteTree(RouteTreeNode theRoot) {
            mRoot = theRoot;
        }

        static RouteTree build(Iterable<Route> theRoutes) {
            List<CompiledRoute> aCompiledRoutes = Streams.stream(theRoutes)
                    .map(CompiledRoute::create)
                    .collect(Collectors.toList());
            RouteTreeNode aRoot = buildTree(aCompiledRoutes);

            return new RouteTree(aRoot);
        }

        /**
         * Build a prefix based tree of routes. Routes sharing a prefix share the nodes of that prefix.
         */
        private static RouteTreeNode buildTree(List<CompiledRoute> theRoutes) {
            // The root's segment is never tested during selection. Matching starts at its
            // children.
            RouteTreeNode aRoot = new RouteTreeNode(new TreeRouteSelector.RootSegment());

            for (CompiledRoute aRoute : theRoutes) {
                // a route without segments is the root path '/'
                if (aRoute.size() == 0) {
                    aRoot.route(aRoute.route());
                } else {
                    addToSubtree(aRoot, aRoute, 0);
                }
            }
            return aRoot;
        }

        /**
         * Add a route to the subtree of {@code theNode}, starting at the segment at {@code theIndex}.  Missing nodes
         * are created, and the route is attached to the node of its last segment.
         */
        private static void addToSubtree(RouteTreeNode theNode, CompiledRoute theRoute, int theIndex) {
            RouteSegment aSegment = theRoute.get(theIndex);
            // Children are keyed by segment equality. Routes with the same constant, or the same
            // variable name, at a depth share a node, while {a} and {b} become sibling nodes.
            RouteTreeNode aNode = theNode.mChildren.get(aSegment);
            if (aNode == null) {
                aNode = new RouteTreeNode(aSegment);
                theNode.mChildren.put(aSegment, aNode);
            }

            // A route attaches only to the node of its last segment. Intermediate nodes stay
            // without routes unless another route ends there.
            if (theIndex + 1 < theRoute.size()) {
                addToSubtree(aNode, theRoute, theIndex + 1);
            } else {
                aNode.route(theRoute.route());
            }
        }

        @Override
        public String toString() {
            String indent = "";
            StringBuilder aBuilder = new StringBuilder("Routes:\n");
            aBuilder.append(mRoot.toString(""));
            return aBuilder.toString();
        }

        @Override
        @Nonnull
        public Iterable<RouteSelection> select(@Nonnull String thePath) {

            // These are the same split rules as tokenize, so "/a//b/ " gives [a, b] and lines up
            // with route segments.
            List<String> aPathTokens = Splitter.on('/')
                    .omitEmptyStrings()
                    .trimResults()
                    .splitToList(thePath);

            if (aPathTokens.isEmpty()) {
                // No tokens means the path was "/" or empty, so only routes attached to the root
                // can match.
                if (mRoot.hasRoutes()) {
                    return () -> mRoot
                            .routes()
                            .map(r -> new RouteSelection(r, ImmutableMap.of()))
                            .iterator();
                }
                return ImmutableList.of();
            } else {
                // This is lazy: the returned Iterable walks the tree again on each iteration. The
                // trailing slash is dropped before the route's own path match.
                return () -> select(mRoot, Strings2.withoutTrailingSlash(thePath), aPathTokens, 0).iterator();
            }
        }

        private static <T> Supplier<T> memoize(Supplier<T> theSuppler) {
            return new Supplier<T>() {
                private T mElem;

                @Override
                public T get() {
                    if (mElem == null) {
                        mElem = theSuppler.get();
                    }
                    return mElem;
                }
            };
        }

        private Stream<RouteSelection> select(@Nonnull RouteTreeNode theNode, @Nonnull String theFullPath, @Nonnull List<String> thePath, int thePathIndex) {
            // The index is always in range, because recursion stops at the last token.
            String aRouteSegment = thePath.get(thePathIndex);
            // constant children are matched before variable ones
            Stream<RouteTreeNode> aConsts = theNode.mChildren.keySet().stream()
                    .filter(theSegment -> theSegment.type() == SegmentType.Constant)
                    .map(theNode.mChildren::get)
                    .filter(node -> node.mSegment.matches(aRouteSegment));

            Stream<RouteTreeNode> aVarNodes = theNode.mChildren.keySet().stream()
                    .filter(theSegment -> theSegment.type() == SegmentType.Variable)
                    .map(theNode.mChildren::get)
                    .filter(node -> node.mSegment.matches(aRouteSegment));

            // Constants come first. For /a/b, a route ending in constant b is yielded before one
            // ending in {x}, and later branches are explored only as the stream is consumed.
            Stream<RouteTreeNode> aMatchingNodes = Stream.concat(aConsts, aVarNodes);

            // A node match only shortlists routes. The route's own path matcher must also accept
            // the full path, and its bindings become the selection; rejected routes are filtered
            // out.
            if (thePathIndex == thePath.size() - 1) {
                return aMatchingNodes.filter(RouteTreeNode::hasRoutes)
                        .flatMap(RouteTreeNode::routes)
                        .map(r -> r.path().match(theFullPath).map(m -> new RouteSelection(r, m)).orElse(null))
                        .filter(Objects::nonNull);
            } else {
                // The walk is depth-first, so every match under one child comes before any match
                // under the next. A path deeper than any route yields nothing, because leaf nodes
                // have no children.
                return aMatchingNodes.flatMap(n -> select(n, theFullPath, thePath, thePathIndex + 1));
            }
        }
    }

    /**
     * Each node represents a segment of a {@link Route} path in the tree.  Reading /a/{b}/c gives three nodes,
     * two constant matches of `a` and `c` and one var that matches all for `b`.
     * <p>
     * Since paths add prefix routes, a 'match' of `a` may not mean the route itself is valid.
     * For this reason, each node can be the end of any number of routes, including none.
     */
    private static final class RouteTreeNode {

        /**
         * The segment this tree node represents.  This can be either a constant or variable
         */
        private final RouteSegment mSegment;

        /**
         * If not empty, this node represents the matching of 1+ valid routes.
         */
        private final Set<Route> mRoutes = Sets.newLinkedHashSet();

        /**
         * Children subtrees, keyed by their segment.  For example, for /a/{b}, there is "a" and "{b}" children.
         */
        private final Map<RouteSegment, RouteTreeNode> mChildren = Maps.newLinkedHashMap();

        private RouteTreeNode(RouteSegment theSegment) {
            mSegment = theSegment;
        }

        private String toString(String theIdent) {
            StringBuilder aBuilder = new StringBuilder();
            aBuilder.append(theIdent).append(mSegment).append("\n");
            mChildren.values().stream()
                    .map(aNode -> aNode.toString(theIdent + "\t") + "\n")
                    .forEach(aBuilder::append);
            // Drops the final newline. Each child contributes its text plus "\n", so root "/" with
            // child "a" gives "/\n\ta".
            return aBuilder.deleteCharAt(aBuilder.length() - 1).toString();
        }

        public void route(Route theRoute) {
            // Being a set, adding the same route twice keeps a single entry at its first position.
            mRoutes.add(theRoute);
        }

        public boolean hasRoutes() {
            return !mRoutes.isEmpty();
        }

        public Stream<Route> routes() {
            return mRoutes.stream();
        }
    }

    /**
     * A route together with the segments of its path.  A segment is a constant or variable component of the path.
     */
    private static final class CompiledRoute implements RandomAccess, Iterable<RouteSegment> {
        private final List<RouteSegment> mSegments;
        private final Route mRoute;

        public CompiledRoute(List<RouteSegment> theSegments, Route theRoute) {
            mSegments = theSegments;
            mRoute = theRoute;
        }

        public Route route() {
            return mRoute;
        }

        public RouteSegment get(int theIndex) {
            return mSegments.get(theIndex);
        }

        public int size() {
            return mSegments.size();
        }

        @Override
        public Iterator<RouteSegment> iterator() {
            return mSegments.iterator();
        }

        static CompiledRoute create(Route theRoute) {
            return new CompiledRoute(tokenize(theRoute.path().toString()), theRoute);
        }

        /**
         * Empty tokens are skipped, so "/a//{b}/" yields a and {b}. A token starting with "{"
         * loses its first and last characters: "{txid}" gives variable "txid".
         */
        static List<RouteSegment> tokenize(String thePath) {
            List<RouteSegment> aRouteSegments = Lists.newArrayList();
            for (String aToken : Splitter.on('/')
                    .omitEmptyStrings()
                    .trimResults()
                    .split(thePath)) {
                if (aToken.startsWith("{")) {
                    aRouteSegments.add(new VariableSegment(aToken.substring(1, aToken.length() - 1)));
                } else {
                    aRouteSegments.add(new ConstantSegment(aToken));
                }
            }
            return aRouteSegments;
        }
    }

    private interface RouteSegment {
        boolean matches(String theSegment);

        SegmentType type();
    }

    private enum SegmentType {
        Variable, Constant;
    }

    private static final class VariableSegment implements RouteSegment {

        private final String mVar;

        public VariableSegment(String theVar) {
            mVar = theVar;
        }

        @Override
        public boolean matches(String theSegment) {
            // Any text matches here. Constraints on the value are left to the route path match at
            // the final node.
            return true;
        }

        @Override
        public SegmentType type() {
            return SegmentType.Variable;
        }

        @Override
        public String toString() {
            return "{" + mVar + "}";
        }

        public String var() {
            return mVar;
        }

        @Override
        public boolean equals(Object theObj) {
            // Equality is by variable name only, which is what lets routes using the same name
            // share a tree node.
            if (this == theObj) return true;
            if (theObj == null || getClass() != theObj.getClass()) return false;
            VariableSegment aObj = (VariableSegment) theObj;
            return Objects.equals(mVar, aObj.mVar);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mVar);
        }
    }

    private static final class ConstantSegment implements RouteSegment {

        private final String mName;

        public ConstantSegment(String theName) {
            mName = theName;
        }

        @Override
        public boolean matches(String theSegment) {
            return mName.equals(theSegment);
        }

        @Override
        public SegmentType type() {
            return SegmentType.Constant;
        }

        @Override
        public boolean equals(Object theObj) {
            if (this == theObj) return true;
            if (theObj == null || getClass() != theObj.getClass()) return false;
            ConstantSegment aObj = (ConstantSegment) theObj;
            return Objects.equals(mName, aObj.mName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mName);
        }

        @Override
        public String toString() {
            return mName;
        }

    }

    private static final class RootSegment implements RouteSegment {
        @Override
        public boolean matches(String theSegment) {
            // Matches anything and reports Constant. It is used only as the root, whose segment
            // selection never tests.
            return true;
        }

        @Override
        public SegmentType type() {
            return SegmentType.Constant;
        }

        @Override
        public String toString() {
            return "/";
        }
    }

    /**
     * Prints the loaded routes, the tree and sample selections for manual inspection. The service
     * loader is built with a kernel of no server and null and empty arguments.
     */
    public static void main(String[] args) {
        // the routes of the database service are made with the kernel's metrics: a kernel of no server, whose calls answer null
        Kernel aKernel = (Kernel) Proxy.newProxyInstance(Kernel.class.getClassLoader(), new Class<?>[] { Kernel.class }, (theProxy, theMethod, theArgs) -> null);
        DrasatorHttpServiceLoader aServiceLoader = new DrasatorHttpServiceLoader(OptionalConstructorParam.create(null),
                Providers.of(aKernel),
                null,
                Collections.emptySet());

        List<Route> aRoutes = StreamSupport.stream(aServiceLoader.services(HttpServiceLoader.ServerContext.create()).spliterator(), false)
                .flatMap(svc -> Streams.stream(svc.routes(HttpPath.ROOT)))
                .collect(Collectors.toList());

        System.err.println(aRoutes);

        TreeRouteSelector aSelector = new TreeRouteSelector(aRoutes);
        System.err.println(aSelector.mRouteTree.toString());

        System.err.println(ImmutableList.copyOf(aSelector.select("/does/not/match")));

        System.err.println(ImmutableList.copyOf(aSelector.select("/aDb/query")));
        System.err.println(ImmutableList.copyOf(aSelector.select("/aDb/not_tx/remove")));
        // Here "{txid}" is literal request text. Selection treats it like any other segment, so it
        // can match variable nodes.
        System.err.println(ImmutableList.copyOf(aSelector.select("/aDb/transaction/begin/{txid}")));
    }
}

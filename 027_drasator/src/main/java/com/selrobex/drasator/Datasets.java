package com.selrobex.drasator;

import com.selrobex.common.openrdf.query.ImmutableDataset;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ObjectArrays;
import com.google.common.collect.Sets;

import org.openrdf.model.URI;
import org.openrdf.query.Dataset;

/**
 * <p>Utility class for various functionality associated with Named Graphs and {@link Dataset datasets}.</p>
 * 
 */
public final class Datasets {

    /**
     * A {@link Dataset} instance that indicates an "empty" dataset should be used.
     */
    public static final Dataset NO_DATASET = ImmutableDataset.builder().build();

    /**
     * An empty {@link Dataset} instance.
     */
    public static final Dataset EMPTY = ImmutableDataset.builder().build();
    
    /**
     * A {@link Dataset} instance that indicates only the default graph should be used. Provides more of a nuanced usage
     * than just passing around null.
     */
    public static final Dataset DEFAULT_GRAPH = ImmutableDataset
                                                .builder()
                                                .defaultGraphs(ImmutableSet.of(org.openrdf.model.impl.SimpleValueFactory.getInstance().createIRI(Contexts.DEFAULT.toString())))
                                                .build();

    /**
     * A {@link Dataset} representing the union of all the named graphs (no default graph merged in).
     */
    public static final Dataset ALL_NAMED_GRAPHS = ImmutableDataset.builder().defaultGraphs(ImmutableSet.of(org.openrdf.model.impl.SimpleValueFactory.getInstance().createIRI(Contexts.NAMED.toString()))).build();

    /**
     * Returns a new {@link Dataset} instance which includes all of the provided graphs in the default graph set.
     * 
     * 
     * @param theGraph          the first graph to include
     * @param theOtherGraphs    the other graphs to include
     * @return                  a new {@link Dataset}  
     */
    public static final Dataset of(final URI theGraph, final URI... theOtherGraphs) {
        // The first graph comes first. Duplicates collapse in first-seen order, so of(a, b, a)
        // holds {a, b}. A null graph makes the set copy throw.
        return ImmutableDataset.builder()
                               .defaultGraphs(ImmutableSet.copyOf(ObjectArrays.concat(theGraph, theOtherGraphs)))
                               .build();

    }

    /**
     * Returns a new {@link Dataset} instance which includes all of the provided graphs as named graphs.
     * 
     * 
     * @param theGraph          the first graph to include
     * @param theOtherGraphs    the other graphs to include
     * @return                  a new {@link Dataset}  
     */
    public static final Dataset ofNamed(final URI theGraph, final URI... theOtherGraphs) {
        // This follows the same duplicate and null rules as of, but fills the named graphs and
        // leaves the default graphs empty.
        return ImmutableDataset.builder()
                .namedGraphs(ImmutableSet.copyOf(ObjectArrays.concat(theGraph, theOtherGraphs)))
                .build();

    }

    /**
     * <p>Utility method for taking two {@link Dataset} instances and form a new {@link Dataset} that includes the union
     * of both.</p>
     * 
     * 
     * @param theDataset        the first {@link Dataset}, may be null
     * @param theOtherDataset   the second, may be null
     * @return                  a new {@link Dataset}
     */
    public static Dataset union(final Dataset theDataset, final Dataset theOtherDataset) {
        // When either side is null, the other is returned unchanged, not copied. Two nulls give
        // EMPTY.
        if (theDataset == null && theOtherDataset == null) {
            return Datasets.EMPTY;
        } else if (theDataset == null && theOtherDataset != null) {
            return theOtherDataset;
        } else if (theDataset != null && theOtherDataset == null) {
            return theDataset;
        }

        // Default, named and remove graphs are merged. The insert graph is not merged: the first
        // dataset's wins when non-null, so union(x with g1, y with g2) keeps g1.
        return ImmutableDataset.builder()
               .defaultGraphs(Sets.union(theDataset.getDefaultGraphs(), theOtherDataset.getDefaultGraphs()))
               .namedGraphs(Sets.union(theDataset.getNamedGraphs(), theOtherDataset.getNamedGraphs()))
               .removeGraphs(Sets.union(theDataset.getDefaultRemoveGraphs(), theOtherDataset.getDefaultRemoveGraphs()))
               .insertGraph(theDataset.getDefaultInsertGraph() != null ? theDataset.getDefaultInsertGraph() : theOtherDataset.getDefaultInsertGraph())
               .build();
    }

    /**
     * A URI counts as present if it is in any of the four parts, including the remove graphs and
     * the insert graph. A null dataset throws, while a null URI just gives false.
     */
    public static boolean contains(final Dataset theDataset, final URI theURI) {
        Preconditions.checkNotNull(theDataset, "Dataset cannot be null");
        if (theURI == null) {
            return false;
        }

        return theDataset.getDefaultGraphs().contains(theURI)
            || theDataset.getNamedGraphs().contains(theURI)
            || theDataset.getDefaultRemoveGraphs().contains(theURI)
            || theURI.equals(theDataset.getDefaultInsertGraph());
    }

    public static Dataset copy(final Dataset theDataset) {
        // An ImmutableDataset is returned as is. Other datasets are copied field by field into a
        // new ImmutableDataset.
        if (theDataset instanceof ImmutableDataset) {
            return theDataset;
        }

        return ImmutableDataset.builder()
                               .defaultGraphs(theDataset.getDefaultGraphs())
                               .namedGraphs(theDataset.getNamedGraphs())
                               .removeGraphs(theDataset.getDefaultRemoveGraphs())
                               .insertGraph(theDataset.getDefaultInsertGraph())
                               .build();
    }

    /**
     * Returns <code>true</code> if the given {@code dataset} is considered empty.
     * <p/>
     * An empty dataset has all of its composing components ({@link Dataset#getDefaultGraphs()}, {@link
     * Dataset#getNamedGraphs()}, etc. empty.
     *
     * @param dataset the dataset to check
     * @return {@code true} if the dataset is considered empty, {@code false} otherwise
     */
    public static boolean isEmpty(final Dataset dataset) {
        // EMPTY and NO_DATASET both satisfy this, while DEFAULT_GRAPH does not. A null dataset
        // throws NullPointerException.
        return dataset.getDefaultInsertGraph() == null &&
                dataset.getDefaultRemoveGraphs().isEmpty() &&
                dataset.getDefaultGraphs().isEmpty() &&
                dataset.getNamedGraphs().isEmpty();
    }

    /**
     * <p>Util class -- do not instantiate.</p>
     */
    private Datasets() {
        // Throwing also blocks instantiation through reflection.
        throw new AssertionError();
    }

}

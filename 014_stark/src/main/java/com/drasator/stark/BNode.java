package com.drasator.stark;

import javax.annotation.Nonnull;

/**
 * A blank node. Two blank nodes are equal when their ids are equal.
 */
public interface BNode extends Resource {

    /**
     * The id of the blank node, without the "_:" prefix.
     */
    @Nonnull
    String id();
}

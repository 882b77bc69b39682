package com.drasator.stark;

/**
 * A value that can be the subject of a statement: an {@link IRI} or a {@link BNode}.
 */
public interface Resource extends Value {
}

package com.selrobex.tx.api.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * <p>Provides static utility methods around creating and working with {@link ObjectInputStream} objects.</p>
 */
public final class ObjectInputStreams {

    /**
     * Throws even when reached by reflection, so the class can never be instantiated.
     */
    private ObjectInputStreams() {
        throw new AssertionError();
    }

    /**
     * <p>Returns an {@link java.io.ObjectInputStream} which will transform class names provided by the given {@link InputStream}
     * given the match and transform predicates.</p>
     *
     * <p>Each {@link ObjectStreamClass} which is found within the input for which the match predicate returns true will
     * be looked up using the class name as provided by {@link ObjectStreamClass#getName()} and having the transform function applied to
     * it.</p>
     *
     * @param theInputStream the stream to read serialized data
     * @param theMatchPredicate the predicate to determine if a class should be transformed
     * @param theTransform the function to transform a class
     * @return an input stream which does the transformation
     * @throws IOException
     */
    public static ObjectInputStream transform(InputStream theInputStream, final Predicate<String> theMatchPredicate,
                                              final Function<String, String> theTransform) throws IOException {
        // Every class descriptor read from the stream passes through this override, including
        // those of nested objects.
        return new ObjectInputStream(theInputStream) {

            @Override
            protected Class<?> resolveClass(ObjectStreamClass theObjectStreamClass) throws IOException, ClassNotFoundException {
                if (theMatchPredicate.test(theObjectStreamClass.getName())) {
                    // A matching name is rewritten by theTransform and the descriptor rebuilt from
                    // the locally loaded class. If the rewritten name cannot be loaded,
                    // Class.forName throws ClassNotFoundException.
                    return super.resolveClass(ObjectStreamClass.lookup(Class.forName(theTransform.apply(theObjectStreamClass.getName()))));
                }

                // Names the predicate rejects resolve exactly as in a plain ObjectInputStream.
                return super.resolveClass(theObjectStreamClass);
            }
        };
    }
}

/*
 * Contract for entities kept in PersistentRegistry: a name, a type, their own statements and the
 * entities they depend on, which default to none. The static helpers pick dependencies out of a
 * set by class and build statements for toRdf, with add rejecting a null object and addNullable
 * silently skipping it.
 */
package com.selrobex.drasator.virtual.rdfio;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

public interface ToRdf {

    public IRI getEntityName();

    public Set<Statement> toRdf();

    public IRI getType();

    /**
     * With no dependencies, add writes no dependsOn triples and remove never blocks on this
     * entity.
     */
    default Set<ToRdf> getDependencies() {
        return Collections.emptySet();
    }

    static <T> Set<T> instances(Set<ToRdf> entities, Class<T> clazz) {
        return entities.stream()
                .filter(clazz::isInstance)
                .map(clazz::cast)
                .collect(Collectors.toSet());
    }

    static <T> T singleInstance(Set<ToRdf> entities, Class<T> clazz) {
        // Exactly one match is required: zero or two instances of the class both throw, and
        // getLast then returns the single element.
        Set<T> instances = instances(entities, clazz);
        if (instances.size() != 1) {
            throw new IllegalArgumentException("Failed to find one instance of " + clazz + " in " + instances);
        }
        return Iterables.getLast(instances);
    }

    static void addNullable(Set<Statement> statements, IRI subject, IRI predicate, String object) {
        if (object != null) {
            // A null string adds nothing; otherwise it becomes a literal and goes through the
            // Value overload.
            addNullable(statements, subject, predicate, Values.literal(object));
        }
    }

    static void add(Set<Statement> statements, IRI subject, IRI predicate, String object) {
        add(statements, subject, predicate, Values.literal(object));
    }

    static void addNullable(Set<Statement> statements, IRI subject, IRI predicate, Value object) {
        if (object != null) {
            statements.add(Values.statement(subject, predicate, object));
        }
    }

    static void add(Set<Statement> statements, IRI subject, IRI predicate, Value object) {
        // A null object fails with NullPointerException naming the subject and predicate, so a
        // required field left unset shows up when the entity is stored.
        Preconditions.checkNotNull(object, "%s is missing value for %s", subject, predicate);
        statements.add(Values.statement(subject, predicate, object));
    }
}

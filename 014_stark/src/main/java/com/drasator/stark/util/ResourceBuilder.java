/*
 * Adds statements about one subject to a GraphBuilder, turning each property value into an RDF
 * term first. The overloads for Value, String, primitives and ResourceBuilder each add one
 * statement, and the Collection overload builds an RDF list of blank nodes. The Object overload
 * dispatches at run time to the others and falls back to toValue for plain Java objects. Builders
 * created from the same GraphBuilder share its statement set, so linking them copies nothing,
 * while a linked builder from another graph has its statements copied in.
 */
package com.drasator.stark.util;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;
import java.util.Collection;
import java.util.Date;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.xml.datatype.XMLGregorianCalendar;

import com.drasator.stark.Datatype;

/**
 * Adds the properties of one resource to a graph. Values given as Java objects become literals (strings, numbers,
 * booleans, dates) or IRIs ({@link java.net.URI}); a {@link ResourceBuilder} value links to its resource and brings
 * its statements along; a collection becomes an RDF list; an empty {@link Optional} or null adds nothing.
 */
public class ResourceBuilder {

    /**
     * Shared with every builder the same GraphBuilder hands out; all additions go into its
     * statement set.
     */
    private final GraphBuilder mGraph;

    private final Resource mSubject;

    /**
     * A builder for the resource, with a graph of its own.
     */
    public ResourceBuilder(@Nonnull final Resource theSubject) {
        // Gets a fresh GraphBuilder, so what this builder adds stays out of other graphs until it
        // is linked into one.
        this(new GraphBuilder(), theSubject);
    }

    ResourceBuilder(@Nonnull final GraphBuilder theGraph, @Nonnull final Resource theSubject) {
        mGraph = theGraph;
        mSubject = theSubject;
    }

    @Nonnull
    public Resource subject() {
        return mSubject;
    }

    public ResourceBuilder addType(@Nonnull final IRI theType) {
        return addProperty(RDF.TYPE, theType);
    }

    public ResourceBuilder addLabel(@Nonnull final String theLabel) {
        return addProperty(RDFS.LABEL, theLabel);
    }

    public ResourceBuilder addComment(@Nonnull final String theComment) {
        return addProperty(RDFS.COMMENT, theComment);
    }

    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, final Value theValue) {
        // A null value adds nothing, and the builder is returned unchanged.
        if (theValue != null) {
            mGraph.add(Values.statement(mSubject, theProperty, theValue));
        }
        return this;
    }

    /**
     * Link to the other builder's resource, and add its statements to this graph.
     */
    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, final ResourceBuilder theValue) {
        if (theValue != null) {
            // Statements are copied only when the value belongs to a different GraphBuilder; the
            // copy takes that whole graph, not just the statements about its subject.
            if (theValue.mGraph != mGraph) {
                theValue.graph().forEach(mGraph::add);
            }
            // The link itself is a statement from this subject to the other builder's subject.
            addProperty(theProperty, theValue.subject());
        }
        return this;
    }

    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, final String theValue) {
        return theValue == null ? this : addProperty(theProperty, Values.literal(theValue));
    }

    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, final boolean theValue) {
        return addProperty(theProperty, Values.literal(theValue));
    }

    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, final int theValue) {
        return addProperty(theProperty, Values.literal(theValue));
    }

    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, final long theValue) {
        return addProperty(theProperty, Values.literal(theValue));
    }

    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, final double theValue) {
        return addProperty(theProperty, Values.literal(theValue));
    }

    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, final float theValue) {
        return addProperty(theProperty, Values.literal(theValue));
    }

    /**
     * Add the members as an RDF list (rdf:first / rdf:rest) that the property points to.
     */
    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, final Collection<?> theValues) {
        if (theValues == null) {
            return this;
        }
        // Builds the list backwards from rdf:nil: for [x, y], the node for y gets first y and rest
        // nil, then the node for x gets first x and rest the y node, and the property points to
        // the x node; an empty collection points straight to rdf:nil.
        Resource aHead = RDF.NIL;
        final Object[] aValues = theValues.toArray();
        for (int i = aValues.length - 1; i >= 0; i--) {
            // Nodes come from the shared GraphBuilder, so their statements land in this graph.
            final ResourceBuilder aNode = mGraph.bnode();
            // Members go through the Object overload, so a nested collection becomes a nested list
            // and a null member leaves its node without rdf:first.
            aNode.addProperty(RDF.FIRST, aValues[i]);
            aNode.addProperty(RDF.REST, aHead);
            aHead = aNode.subject();
        }
        return addProperty(theProperty, aHead);
    }

    /**
     * Add a value given as a Java object; see the class comment for the conversions.
     */
    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, final Object theValue) {
        // Java picks overloads at compile time, so a value typed as Object arrives here even when
        // it is a String; this method dispatches again on the run-time type, checking Value first,
        // then ResourceBuilder, Optional and Collection.
        if (theValue == null) {
            return this;
        }
        if (theValue instanceof Value) {
            return addProperty(theProperty, (Value) theValue);
        }
        if (theValue instanceof ResourceBuilder) {
            return addProperty(theProperty, (ResourceBuilder) theValue);
        }
        if (theValue instanceof Optional) {
            // An empty Optional becomes null and adds nothing; a present one is dispatched again,
            // so an Optional holding a list also builds a list.
            return addProperty(theProperty, ((Optional<?>) theValue).orElse(null));
        }
        if (theValue instanceof Collection) {
            return addProperty(theProperty, (Collection<?>) theValue);
        }
        return addProperty(theProperty, toValue(theValue));
    }

    private static Value toValue(final Object theValue) {
        // The checks run in order, which matters for date and time types: LocalDate is matched
        // before the general Temporal case.
        if (theValue instanceof String) {
            return Values.literal((String) theValue);
        }
        if (theValue instanceof Boolean) {
            return Values.literal((Boolean) theValue);
        }
        if (theValue instanceof Integer) {
            return Values.literal((int) (Integer) theValue);
        }
        if (theValue instanceof Long) {
            return Values.literal((long) (Long) theValue);
        }
        if (theValue instanceof Short) {
            return Values.literal((short) (Short) theValue);
        }
        if (theValue instanceof Byte) {
            return Values.literal((byte) (Byte) theValue);
        }
        if (theValue instanceof Double) {
            return Values.literal((double) (Double) theValue);
        }
        if (theValue instanceof Float) {
            return Values.literal((float) (Float) theValue);
        }
        if (theValue instanceof BigDecimal) {
            return Values.literal((BigDecimal) theValue);
        }
        if (theValue instanceof BigInteger) {
            return Values.literal((BigInteger) theValue);
        }
        if (theValue instanceof Date) {
            return Values.literal((Date) theValue);
        }
        if (theValue instanceof XMLGregorianCalendar) {
            return Values.literal((XMLGregorianCalendar) theValue);
        }
        if (theValue instanceof LocalDate) {
            // LocalDate.toString gives the ISO year-month-day form used as the date label.
            return Values.literal(theValue.toString(), Datatype.DATE);
        }
        if (theValue instanceof LocalDateTime || theValue instanceof OffsetDateTime || theValue instanceof ZonedDateTime) {
            // LocalDateTime is written without an offset; OffsetDateTime and ZonedDateTime are
            // written with their offset, and the zone ID of a ZonedDateTime is not kept.
            final String aLabel = theValue instanceof LocalDateTime ? DateTimeFormatter.ISO_LOCAL_DATE_TIME.format((LocalDateTime) theValue) : DateTimeFormatter.ISO_OFFSET_DATE_TIME.format((Temporal) theValue);
            return Values.literal(aLabel, Datatype.DATETIME);
        }
        if (theValue instanceof Temporal) {
            // Other temporals, such as LocalTime or Instant, become plain string literals of their
            // toString form.
            return Values.literal(theValue.toString());
        }
        if (theValue instanceof java.net.URI || theValue instanceof java.net.URL) {
            // URI and URL values become IRIs built from their string form.
            return Values.iri(theValue.toString());
        }
        // Anything else becomes a string literal of its toString result.
        return Values.literal(theValue.toString());
    }

    /**
     * The statements of the graph this builder adds to.
     */
    @Nonnull
    public Set<Statement> graph() {
        // The set is shared by every builder of the same GraphBuilder, so it also holds statements
        // about other subjects.
        return mGraph.graph();
    }
}

/*
 * Describes one HTTP route: the methods it answers, its URI template, its message type and
 * datatype, the media types it accepts and returns, and an optional body decoder and encoder.
 * Routes are made through the nested Builder, either directly or via the static verb factories,
 * which start a Builder with one method already added. At request time, allows checks the request
 * method, consumes checks the request Content-Type, and produces picks the response type from the
 * caller's ordered list of acceptable types.
 */
package com.selrobex.drasator.protocols.http.server.route;

import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.net.RDFMediaTypes;
import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.drasator.protocols.http.server.io.RequestBodyDecoder;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoder;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.net.MediaType;

import io.netty.handler.codec.http.HttpMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class HttpRoute {

	/**
	 * Single-element type lists used by the Builder's shortcut methods such as producesJSON and
	 * producesHTML.
	 */
	public static final ImmutableList<MediaType> MULTIPART_MIXED = ImmutableList.of(MediaTypes.MULTIPART_MIXED);
    public static final ImmutableList<MediaType> BOOLEAN = ImmutableList.of(RDFMediaTypes.SPARQL_BOOLEAN);
    public static final ImmutableList<MediaType> HTML = ImmutableList.of(MediaTypes.HTML);
    public static final ImmutableList<MediaType> HTML_UTF_8 = ImmutableList.of(MediaType.HTML_UTF_8);
    public static final ImmutableList<MediaType> JSON = ImmutableList.of(MediaTypes.JSON);
    public static final ImmutableList<MediaType> JSON_UTF_8 = ImmutableList.of(MediaType.JSON_UTF_8);
    public static final ImmutableList<MediaType> TEXT = ImmutableList.of(MediaTypes.TEXT);
    public static final ImmutableList<MediaType> TEXT_UTF_8 = ImmutableList.of(MediaType.PLAIN_TEXT_UTF_8);
    public static final ImmutableList<MediaType> ANY = ImmutableList.of(MediaType.ANY_TYPE);

    /**
     * Default for both Builder lists, so a route given no types rejects every Content-Type in
     * consumes and makes produces return null.
     */
    public static final ImmutableList<MediaType> NONE = ImmutableList.of();

    private final MessageType mMessageType;
    private final Datatype mDatatype;
    private final ImmutableSet<HttpMethod> mMethods;
    private final UriTemplate mTemplate;
    private final ImmutableList<MediaType> mProduces;
    private final ImmutableList<MediaType> mConsumes;
    /**
     * Absent when the Builder was given no decoder; the encoder field below works the same way.
     */
    private Optional<RequestBodyDecoder> mDecoder;
    private Optional<ResponseBodyEncoder> mEncoder;

    /**
     * ImmutableList.copyOf throws a NullPointerException if the consumes or produces list, or any
     * of its elements, is null.
     */
    private HttpRoute(MessageType theType, Datatype theDatatype, ImmutableSet<HttpMethod> theMethods, UriTemplate theTemplate, List<MediaType> theConsumes, List<MediaType> theProduces, RequestBodyDecoder theDecoder, ResponseBodyEncoder theEncoder) {
        mMessageType = theType;
        mDatatype = theDatatype;
        mMethods = theMethods;
        mTemplate = theTemplate;
        mConsumes = ImmutableList.copyOf(theConsumes);
        mProduces = ImmutableList.copyOf(theProduces);
        mDecoder = Optional.fromNullable(theDecoder);
        mEncoder = Optional.fromNullable(theEncoder);
    }

    public Optional<RequestBodyDecoder> getDecoder() {
        return mDecoder;
    }

    public Optional<ResponseBodyEncoder> getEncoder() {
        return mEncoder;
    }

    /**
     * Prints the method set followed by the template, for example "[GET] " plus whatever the
     * template prints.
     */
    @Override public String toString() {
        return mMethods.toString() + " " + mTemplate.toString();
    }

    /**
     * Compares all eight fields; the two type lists compare element by element in order, so the
     * same types in a different order make the routes unequal.
     */
    @Override
    public boolean equals(final Object theObj) {
        if (theObj == this) {
            return true;
        }

        if (theObj == null) {
            return false;
        }

        if (theObj instanceof HttpRoute) {
            HttpRoute aOtherRoute = (HttpRoute) theObj;
            return Objects.equal(mMessageType, aOtherRoute.mMessageType) &&
                    Objects.equal(mDatatype, aOtherRoute.mDatatype) &&
                    Objects.equal(mMethods, aOtherRoute.mMethods) &&
                    Objects.equal(mTemplate, aOtherRoute.mTemplate) &&
                    Objects.equal(mConsumes, aOtherRoute.mConsumes) &&
                    Objects.equal(mProduces, aOtherRoute.mProduces) &&
                    Objects.equal(mDecoder, aOtherRoute.mDecoder) &&
                    Objects.equal(mEncoder, aOtherRoute.mEncoder);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal routes get equal hash codes.
        return Objects.hashCode(
                mMessageType,
                mDatatype,
                mMethods,
                mTemplate,
                mConsumes,
                mProduces,
                mDecoder,
                mEncoder);
    }

    public ImmutableList<MediaType> getConsumes() {
        return mConsumes;
    }

    public MessageType getMessageType() {
        return mMessageType;
    }

    public Datatype getDatatype() {
        return mDatatype;
    }

    public ImmutableSet<HttpMethod> getMethods() {
        return mMethods;
    }

    /**
     * Compares by reference, not equals, so a method matches only if it is the same instance that
     * was registered.
     */
    public boolean allows(HttpMethod theHttpMethod) {
        for (HttpMethod aMethod : mMethods) {
            if (aMethod == theHttpMethod) {
                return true;
            }
        }

        return false;
    }

    public UriTemplate getTemplate() {
        return mTemplate;
    }

    public ImmutableList<MediaType> getProduces() {
        return mProduces;
    }

    /**
     * Starts a Builder with no methods, so build fails until at least one method is added.
     */
    public static Builder route(String theTemplate) {
        return new Builder(new UriTemplate(theTemplate));
    }

    /**
     * The String overloads here and below just wrap the text in a new UriTemplate and call the
     * UriTemplate overload.
     */
    public static Builder post(String theTemplate) {
        return post(new UriTemplate(theTemplate));
    }

    public static Builder post(UriTemplate theTemplate) {
        return new Builder(theTemplate).post();
    }

    public static Builder delete(String theTemplate) {
        return delete(new UriTemplate(theTemplate));
    }

    public static Builder delete(UriTemplate theTemplate) {
        return new Builder(theTemplate).delete();
    }

    public static Builder get(String theTemplate) {
        return get(new UriTemplate(theTemplate));
    }

    public static Builder get(UriTemplate theTemplate) {
        return new Builder(theTemplate).get();
    }

    public static Builder put(String theTemplate) {
        return put(new UriTemplate(theTemplate));
    }

    public static Builder put(UriTemplate theTemplate) {
        return new Builder(theTemplate).put();
    }

    public static Builder head(String theTemplate) {
        return head(new UriTemplate(theTemplate));
    }

    public static Builder head(UriTemplate theTemplate) {
        return new Builder(theTemplate).head();
    }

    public static Builder patch(String theTemplate) {
        return patch(new UriTemplate(theTemplate));
    }

    public static Builder patch(UriTemplate theTemplate) {
        return new Builder(theTemplate).patch();
    }

    /**
     * Returns true on the first consumed type that is compatible with the header in either
     * direction, so a route built with ANY accepts every header; an empty consumes list always
     * gives false.
     */
    public boolean consumes(MediaType theHeader) {
        for (MediaType aType : mConsumes) {
            if (areCompatible(theHeader, aType)) {
                return true;
            }
        }

        return false;
    }

    public MediaType produces(List<WeightedMediaType> theWeightedMediaTypes) {
        for (WeightedMediaType aWeightedMediaType : theWeightedMediaTypes) {
            for (MediaType aProduces : mProduces) {
                if (areCompatible(aWeightedMediaType.getMediaType(), aProduces)) {
                    return aProduces;
                }
            }
        }

        return null;
    }

    private boolean areCompatible(MediaType theType1, MediaType theType2) {
        return theType1.is(theType2) |  theType2.is(theType1);
    }

    /**
     * Collects route settings through chained calls, each returning this; build can be called more
     * than once and each call copies the current state.
     */
    public static final class Builder {

        /**
         * Each verb call adds to this set; repeated verbs collapse into one entry.
         */
        private Set<HttpMethod> mMethods = Sets.newHashSet();
        private UriTemplate mUriTemplate;
        private MessageType mType;
        private Datatype mDatatype;
        private List<MediaType> mProduces = NONE;
        private List<MediaType> mConsumes = NONE;
        private RequestBodyDecoder mDecoder;
        private ResponseBodyEncoder mEncoder;

        public Builder(UriTemplate theUriTemplate) {
            mUriTemplate = theUriTemplate;
        }

        public Builder decoder(RequestBodyDecoder theDecoder) {
            mDecoder = theDecoder;
            return this;
        }

        public Builder encoder(ResponseBodyEncoder theEncoder) {
            mEncoder = theEncoder;
            return this;
        }

        public Builder get() {
            return methods(HttpMethod.GET);
        }

        public Builder post() {
            return methods(HttpMethod.POST);
        }

        public Builder put() {
            return methods(HttpMethod.PUT);
        }

        public Builder delete() {
            return methods(HttpMethod.DELETE);
        }

        public Builder head() {
            return methods(HttpMethod.HEAD);
        }

        public Builder options() {
            return methods(HttpMethod.OPTIONS);
        }

        public Builder connect() {
            return methods(HttpMethod.CONNECT);
        }

        public Builder patch() {
            return methods(HttpMethod.PATCH);
        }

        public Builder trace() {
            return methods(HttpMethod.TRACE);
        }

        /**
         * Adds to the methods already chosen; a null element is kept here but makes
         * ImmutableSet.copyOf throw in build.
         */
        public Builder methods(HttpMethod theMethod, HttpMethod... theOtherMethods) {
            mMethods.add(theMethod);
            if (theOtherMethods != null) {
                Collections.addAll(mMethods, theOtherMethods);
            }
            return this;
        }

        /**
         * Unlike the varargs form, this replaces every method added so far.
         */
        public Builder methods(Set<HttpMethod> theMethods) {
            mMethods.clear();
            mMethods.addAll(theMethods);
            return this;
        }

        public Builder message(MessageType theType) {
            mType = theType;
            return this;
        }

        public Builder type(Datatype theDatatype) {
            mDatatype = theDatatype;
            return this;
        }

        /**
         * Keeps the caller's list by reference until build copies it, so changes made to that list
         * before build are seen.
         */
        public Builder produces(List<MediaType> theProduces) {
            mProduces = theProduces;
            return this;
        }

        /**
         * Replaces any earlier produces setting with a new list of the first type followed by the
         * rest.
         */
        public Builder produces(MediaType theType, MediaType... theTypes) {
            ArrayList<MediaType> aList = Lists.newArrayListWithExpectedSize(1 + theTypes.length);
            aList.add(theType);
            if (theTypes != null) {
                Collections.addAll(aList, theTypes);
            }
            return produces(aList);
        }

        /**
         * Replaces any earlier consumes setting with a new list of the first type followed by the
         * rest.
         */
        public Builder consumes(MediaType theType, MediaType... theConsumes) {
            ArrayList<MediaType> aList = Lists.newArrayListWithExpectedSize(1 + theConsumes.length);
            aList.add(theType);
            if (theConsumes != null) {
                Collections.addAll(aList, theConsumes);
            }
            return consumes(aList);
        }

        public Builder consumes(List<MediaType> theConsumes) {
            mConsumes = theConsumes;
            return this;
        }

        /**
         * These shortcuts replace rather than merge: producesJSON().producesHTML() leaves only
         * HTML.
         */
        public Builder producesMultipartMixed() {
            return produces(MULTIPART_MIXED);
        }

        public Builder producesHTML() {
            return produces(HTML);
        }

        public Builder producesBoolean() {
            return produces(BOOLEAN);
        }

        public Builder producesJSON() { return produces(JSON); }

        public Builder consumesJSON() { return consumes(JSON); }

        public Builder producesText() {
            return produces(TEXT);
        }

        public Builder producesTurtle() {
            return produces(RDFMediaTypes.TURTLE_TYPES);
        }

        public Builder consumesRDF() {
            return consumes(RDFMediaTypes.RDF_TYPES);
        }

        public Builder producesRDF() {
            return produces(RDFMediaTypes.RDF_TYPES);
        }

        public Builder producesSPARQL() {
            return produces(RDFMediaTypes.SPARQL_TYPES);
        }

        /**
         * Throws IllegalStateException if the message type, the datatype or every method is
         * missing; the template, decoder and encoder are not checked, and the media type lists
         * fall back to NONE.
         */
        public HttpRoute build() {
            Preconditions.checkState(mType != null, "You must specify the message type for this route");
            Preconditions.checkState(mDatatype != null, "You must specify the datatype type for this route");
            Preconditions.checkState(!mMethods.isEmpty(), "You must specify at least one method for this route");

            // The method set is copied, so changing this Builder afterwards does not change routes
            // it already built.
            return new HttpRoute(mType, mDatatype, ImmutableSet.copyOf(mMethods), mUriTemplate, mConsumes, mProduces, mDecoder, mEncoder);
        }
    }
}

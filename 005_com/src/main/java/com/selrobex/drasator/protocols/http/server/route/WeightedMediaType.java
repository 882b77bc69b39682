/*
 * Parses HTTP Accept header values into weighted media types and orders them so the most preferred
 * type comes first. parseAccept splits every header on commas and removes repeated entries. It
 * splits each entry on semicolons into a type and its parameters, takes out the q weight (1.0 when
 * absent) and builds a MediaType. It then sorts the list with compareTo, which ranks by weight,
 * then by wildcard specificity, then by parameter count, and negates the outcome so that the
 * larger side sorts first.
 */
package com.selrobex.drasator.protocols.http.server.route;

import com.google.common.base.Splitter;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.net.MediaType;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Ints;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A weighted MIME type
 * <p>
 * A MIME type with a quality weight. MIME types with weight are comparable according to weight, then
 * media type specificity, then parameter count, so that a higher weight or a more specific type
 * compares less and sorts first.
 */
public final class WeightedMediaType implements Comparable<WeightedMediaType> {
    /**
     * Media type without the q parameter, which parseAccept removes before building it.
     */
    private final MediaType mMimeType;
    /**
     * Quality weight taken from the q parameter, 1.0 when the entry had none.
     */
    private final double q;

    public WeightedMediaType(MediaType theMimeType, double theQ) {
        mMimeType = theMimeType;
        q = theQ;
    }

    /**
     * Given a list of HTTP Accept strings, convert them into a sorted list of weighted MIME types.
     */
    public static List<WeightedMediaType> parseAccept(Iterable<String> theAccepts) throws Exception {
        List<WeightedMediaType> aList = Lists.newArrayList();

        if (theAccepts == null) {
            return aList;
        }

        ImmutableSet.Builder<String> aMimes = ImmutableSet.builder();

        for (String aAccept : theAccepts) {
            aMimes.addAll(Splitter.on(",").trimResults().omitEmptyStrings().split(aAccept));
        }

        for (String mime : aMimes.build()) {
            Iterable<String> mimeTokens = Splitter.on(";").trimResults().omitEmptyStrings().split(mime);
            Iterator<String> aMimeIter = mimeTokens.iterator();
            // An entry made only of semicolons, such as ";", yields no tokens and aborts the whole
            // parse rather than being skipped.
            if (!aMimeIter.hasNext()) {
                throw new Exception("No mime type specified.");
            }
            String aMimeType = aMimeIter.next();
            if (aMimeType.equals("*")) {
                aMimeType = "*/*";
            }

            Multimap<String, String> aParamsMap = HashMultimap.create();
            while (aMimeIter.hasNext()) {
                // Parameters without exactly one "=" are dropped; the multimap keeps every
                // distinct value of a repeated key.
                final String[] aKeyValue = aMimeIter.next().split("=");
                if (aKeyValue.length == 2) {
                    aParamsMap.put(aKeyValue[0].trim(), aKeyValue[1].trim());
                }
            }

            double q = 1.0;
            if (aParamsMap.containsKey("q")) {
                // Removing q keeps it out of the built MediaType and out of the parameter-count
                // tie-break; a non-numeric q throws NumberFormatException out of parseAccept.
                q = Double.valueOf(Iterables.getFirst(aParamsMap.asMap().remove("q"), 1).toString());
            }

            try {
                // An entry without "/" such as "text" fails at index 1 and is skipped by the
                // catch; segments after the second, as in "a/b/c", are ignored.
                final String[] aMimeTokens = aMimeType.split("/");
                final String aType = aMimeTokens[0].trim();
                final String aSubtype = aMimeTokens[1].trim();
                aList.add(new WeightedMediaType(MediaType.create(aType, aSubtype).withParameters(aParamsMap), q));
            } catch (ArrayIndexOutOfBoundsException e) {
                // ignore invalid mime types
            }
        }

        // Ascending order under the negated compareTo puts the highest weight first.
        Collections.sort(aList);

        return aList;
    }

    /**
     * Returns the {@link MediaType}
     *
     * @return the media type
     */
    public MediaType getMediaType() {
        return mMimeType;
    }

    @Override
    public int compareTo(WeightedMediaType o) {
        int result = Doubles.compare(q, o.q);

        if (result == 0) {
            if ("*".equals(mMimeType.subtype())
                    && "*".equals(mMimeType.type())
                    && (!"*".equals(o.mMimeType.subtype())
                        || !"*".equals(o.mMimeType.type()))) {
                result = -1;
            }
            else if ((!"*".equals(mMimeType.subtype())
                    || !"*".equals(mMimeType.type()))
                    && "*".equals(o.mMimeType.subtype())
                    && "*".equals(o.mMimeType.type())) {
                result = 1;
            }
            else if ("*".equals(mMimeType.subtype())
                     && "*".equals(o.mMimeType.subtype())) {
                if ("*".equals(mMimeType.type())
                        && "*".equals(o.mMimeType.type())) {
                    result = 0;
                }
                else if (!"*".equals(mMimeType.type())
                        && "*".equals(o.mMimeType.type())) {
                    result = 1;
                }
                else if ("*".equals(mMimeType.type())
                        && !"*".equals(o.mMimeType.type())) {
                    result = -1;
                }
            }
            else if (!"*".equals(mMimeType.subtype())
                     && "*".equals(o.mMimeType.subtype())) {
                result = 1;
            }
            else if ("*".equals(mMimeType.subtype())
                     && !"*".equals(o.mMimeType.subtype())) {
                result = -1;
            }
        }

        if (result == 0) {
            // Still tied: more parameters counts as more specific, so text/html;level=1 sorts
            // before text/html.
            result = Ints.compare(mMimeType.parameters().size(), o.mMimeType.parameters().size());
        }

        // Negation turns "greater" into "sorts first" for Collections.sort.
        return -1 * result;
    }

    @Override
    public String toString() {
        // The weight is appended even when it was defaulted to 1.0.
        return mMimeType + ";q=" + q;
    }
}

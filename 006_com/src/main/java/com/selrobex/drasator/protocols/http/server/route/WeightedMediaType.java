package com.selrobex.drasator.protocols.http.server.route;

import com.google.common.base.Splitter;
import com.google.common.collect.HashMultimap;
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
 * <p>
 * Holder for a media type and accompanying q value.
 * </p>
 *
 */
public final class WeightedMediaType implements Comparable<WeightedMediaType> {

	/**
	 * The media type, with its parameters
	 */
	private final MediaType mMimeType;

	/*
	 * Preference weight from Accept header
	 */
	private final double q;

	public WeightedMediaType(MediaType theMimeType, double theQ) {
		mMimeType = theMimeType;
		q = theQ;
	}

    /**
     * Parse an Accept header, generating a list of weighted media types, sorted by their q value.  The first {@link WeightedMediaType}
     * will thus have the largest q value of all the media types in the Accept header.
     *
     * If there is a tie for the q value, the more specific media type comes first, then the one with more parameters.
     * See <a href="http://tools.ietf.org/html/rfc7231#section-5.3.2">RFC 7231</a> for more information.
     *
     * @param theAccept the accept header
     * @return the weighted media types
     * @throws Exception in case of error
     */
    public static List<WeightedMediaType> parseAccept(String theAccept) throws Exception{
        List<WeightedMediaType> aList = Lists.newArrayList();

        final Iterable<String> aMimes = Splitter.on(",").trimResults().omitEmptyStrings().split(theAccept);

        for (String mime : aMimes) {
            Iterable<String> mimeTokens = Splitter.on(";").trimResults().omitEmptyStrings().split(mime);

            Iterator<String> aMimeIter = mimeTokens.iterator();
            if (aMimeIter.hasNext()) {
                String aMimeType = aMimeIter.next();

                if (aMimeType.equals("*")) {
                    aMimeType = "*/*";
                }

                Multimap<String, String> aParams = HashMultimap.create();
                while (aMimeIter.hasNext()) {
                    String aParam = aMimeIter.next();
                    // Parameters without exactly one "=" are dropped, e.g. "level" or "a=b=c";
                    // identical key/value pairs collapse in the HashMultimap.
                    String[] aKeyValue = aParam.split("=");
                    if (aKeyValue.length == 2) {
                        aParams.put(aKeyValue[0].trim(), aKeyValue[1].trim());
                    }
                }

                // default of q is 1
                double q = 1;
                if (aParams.containsKey("q")) {
                    // q is removed so it neither becomes a MediaType parameter, which would keep
                    // MediaType.is in Router from matching produced types that lack it, nor counts
                    // in the parameter tiebreak of compareTo. A non-numeric q throws
                    // NumberFormatException.
                    q = Double.valueOf(Iterables.getFirst(aParams.asMap().remove("q"), 1).toString());
                }

                String[] aMimeTokens = aMimeType.split("/");
                final String aType = aMimeTokens[0].trim();
                // An entry other than "*" with no "/" throws ArrayIndexOutOfBoundsException here.
                final String aSubtype = aMimeTokens[1].trim();

                aList.add(new WeightedMediaType(MediaType.create(aType, aSubtype).withParameters(aParams), q));

            } else {
                // Reached for entries made only of ";" and spaces, such as " ; ".
                throw new Exception("No mime type specified.");
            }
        }

        // compareTo is negated, so this puts the highest q first.
        Collections.sort(aList);
        return aList;
    }
    
	public MediaType getMediaType() {
		return mMimeType;
	}

    /**
     * Orders by q value, then by how specific the media type is (wildcards last), then by the number of parameters,
     * so that the preferred media type sorts first.
     *
     * @param theOther the other weighted media type
     * @return the comparison result
     */
    @Override
    public int compareTo(WeightedMediaType theOther) {
        int result = Doubles.compare(q, theOther.q);
        if (result == 0) {
            if ("*".equals(mMimeType.subtype()) && "*".equals(mMimeType.type()) && (!"*".equals(theOther.mMimeType.subtype()) || !"*".equals(theOther.mMimeType.type()))) {
                result = -1;
            }
            else if (("*".equals(mMimeType.subtype()) && "*".equals(mMimeType.type())) || !"*".equals(theOther.mMimeType.subtype()) || !"*".equals(theOther.mMimeType.type())) {
                if ("*".equals(mMimeType.subtype()) && "*".equals(theOther.mMimeType.subtype())) {
                    if ("*".equals(mMimeType.type()) && "*".equals(theOther.mMimeType.type())) {
                        result = 0;
                    } else if (!"*".equals(mMimeType.type()) && "*".equals(theOther.mMimeType.type())) {
                        result = 1;
                    } else if ("*".equals(mMimeType.type()) && !"*".equals(theOther.mMimeType.type())) {
                        result = -1;
                    }
                }
                else if (!"*".equals(mMimeType.subtype()) && "*".equals(theOther.mMimeType.subtype())) {
                    result = 1;
                } else if ("*".equals(mMimeType.subtype()) && !"*".equals(theOther.mMimeType.subtype())) {
                    result = -1;
                }
            } else {
                result = 1;
            }
        }

        if (result == 0) {
            // After q and specificity, more parameters wins: "text/html;level=1" sorts before
            // "text/html".
            result = Ints.compare(mMimeType.parameters().size(), theOther.mMimeType.parameters().size());
        }

        // reversed so that the preferred media type sorts first
        return result * -1;
    }

	@Override
	public String toString() {
		return mMimeType + ";q=" + q;
	}
}

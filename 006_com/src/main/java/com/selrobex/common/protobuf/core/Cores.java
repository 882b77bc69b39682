/*
 * Static helpers that move values between Java types and the Core protobuf messages: UUIDs and
 * UIDs, string collections and maps, and password characters and UTF-8 bytes. Each method builds a
 * new message or Java object and keeps no state. The password pair clears its intermediate
 * buffers, so the secret text stays in fewer arrays.
 */
package com.selrobex.common.protobuf.core;

import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Conversions between the common protobuf messages of {@link Core} and their Java counterparts.
 */
public final class Cores {

    private Cores() {
    }

    /**
     * A new random id.
     */
    public static Core.UID uid() {
        // A random UUID from the JDK, stored as its two 64-bit halves.
        return uid(UUID.randomUUID());
    }

    public static Core.UID uid(final UUID theId) {
        return Core.UID.newBuilder()
                       .setMostSignificantBits(theId.getMostSignificantBits())
                       .setLeastSignificantBits(theId.getLeastSignificantBits())
                       .build();
    }

    public static UUID uuid(final Core.UID theId) {
        // Reverses uid(UUID): the two halves rebuild an equal UUID.
        return new UUID(theId.getMostSignificantBits(), theId.getLeastSignificantBits());
    }

    public static Core.ListOfStrings toStringList(final Collection<String> theStrings) {
        return Core.ListOfStrings.newBuilder().addAllStrings(theStrings).build();
    }

    public static Core.StringMap toStringMap(final Map<String, String> theMap) {
        final Core.StringMap.Builder aBuilder = Core.StringMap.newBuilder();
        for (Map.Entry<String, String> aEntry : theMap.entrySet()) {
            // Entries follow the map's iteration order; a null key or value fails in the protobuf
            // setter.
            aBuilder.addValues(Core.StringMapEntry.newBuilder().setKey(aEntry.getKey()).setValue(aEntry.getValue()));
        }
        return aBuilder.build();
    }

    public static Map<Integer, String> toIntStringMap(final Core.IntStringMap theMap) {
        return toIntStringMap(theMap.getEntriesList());
    }

    public static Map<Integer, String> toIntStringMap(final List<Core.IntStringMapEntry> theEntries) {
        // Sized at twice the entry count so that the map does not grow under the default load
        // factor; on a repeated key, the later entry wins.
        final Map<Integer, String> aMap = new HashMap<>(theEntries.size() * 2);
        for (Core.IntStringMapEntry aEntry : theEntries) {
            aMap.put(aEntry.getKey(), aEntry.getValue());
        }
        return aMap;
    }

    /**
     * The UTF-8 bytes of a password; the intermediate buffer is cleared.
     */
    public static ByteString toByteString(final char[] theChars) {
        final ByteBuffer aBuffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(theChars));
        // Copies only the encoded bytes, and does so from a duplicate so that the source buffer's
        // position is left alone.
        final ByteString aBytes = ByteString.copyFrom(aBuffer.duplicate());
        // Zeroes the whole backing array, spare capacity included, after the copy is taken.
        Arrays.fill(aBuffer.array(), (byte) 0);
        return aBytes;
    }

    /**
     * The characters of UTF-8 bytes written by {@link #toByteString(char[])}.
     */
    public static char[] toCharArray(final ByteString theBytes) {
        try {
            final CharBuffer aChars = StandardCharsets.UTF_8.newDecoder().decode(theBytes.asReadOnlyByteBuffer());
            // The decoded buffer's array can be longer than the text, so only the range from
            // position to limit is copied before the array is blanked.
            final char[] aResult = Arrays.copyOfRange(aChars.array(), aChars.position(), aChars.limit());
            Arrays.fill(aChars.array(), '\0');
            return aResult;
        }
        catch (CharacterCodingException e) {
            // A fresh decoder reports malformed bytes instead of replacing them, so bad input
            // fails here.
            throw new IllegalArgumentException("Not UTF-8 text", e);
        }
    }
}

/*
 * Encodes a spatial4j Shape to a byte array and decodes it back through a caller-supplied
 * BinaryCodec; read reverses write when both are given the same codec.
 */
package com.selrobex.drasator.spatial;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.locationtech.spatial4j.io.BinaryCodec;
import org.locationtech.spatial4j.shape.Shape;

/**
 * <p>Utilities for working with {@link Shape}</p>
 *
 */
public final class Shapes {

    /**
     * Throws so that the utility class is never instantiated, even through reflection.
     */
    private Shapes() {
        throw new AssertionError();
    }

    public static byte[] write(final BinaryCodec theCodec, final Shape theShape) throws IOException {
        ByteArrayOutputStream aOutput = new ByteArrayOutputStream();
        DataOutputStream aDataOutputStream = new DataOutputStream(aOutput);
        theCodec.writeShape(aDataOutputStream, theShape);
        // Flushing before toByteArray makes sure everything the codec wrote has reached the byte
        // array.
        aDataOutputStream.flush();

        return aOutput.toByteArray();
    }

    public static Shape read(final BinaryCodec theCodec, final byte[] theBytes) throws IOException {
        return theCodec.readShape(new DataInputStream(new ByteArrayInputStream(theBytes)));
    }
}

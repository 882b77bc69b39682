/*
 * Keeps a standby node's join flag, join time and member id in a metadata file named standby.state
 * under a given home directory. Each public method reads the file fresh, creating it with defaults
 * first if it is missing, and setUpgraded writes the whole metadata back. The public methods are
 * static synchronized, so within one JVM they are serialized on the class. I/O errors surface as
 * DrasatorException.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.common.io.ByteWriters;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * Used as a means to communicate state about the standby node between
 * different parts of the code base, persisted in the standby state file.
 */
public class StandbyNodeState implements MetaPropertyProvider {

    public static final String STANDBY_METADATA_FILENAME = "standby.state";
    
    private static final String JOIN_TIME = "join.time";
    private static final String JOIN_STATE = "join.state";
    private static final String MEMBER_ID = "member.id";

    public static final InfoProperty<Long> PROPERTY_JOIN_TIME =
            MetaProperty.info(JOIN_TIME, Long.class).readable().build();
    public static final InfoProperty<Boolean> PROPERTY_JOIN_STATE =
            MetaProperty.info(JOIN_STATE, Boolean.class).readable().build();
    public static final InfoProperty<String> PROPERTY_MEMBER_ID =
            MetaProperty.info(MEMBER_ID, String.class).readable().build();
    
    /**
     * Not synchronized itself; it relies on its synchronized public callers so that they do not
     * race on the exists check and the file creation.
     */
    private static Metadata getMetadata(final File theHome) {
        File aStateFile = new File(theHome, STANDBY_METADATA_FILENAME);
        if (!aStateFile.exists()) {
            createStateFile(aStateFile);
        }

        // I/O failures surface as an unchecked DrasatorException.
        try {
            return  MetadataIO.read(Paths.get(aStateFile.getAbsolutePath()));
        }
        catch (IOException aIOEx) {
            throw new DrasatorException(aIOEx);
        }
    }

    /**
     * FileOutputStream truncates, so the whole file is replaced by theMetadata. Write failures
     * become DrasatorException.
     */
    private static void writeMetadata(final File theHome, final Metadata theMetadata) {
        File aStateFile = new File(theHome, STANDBY_METADATA_FILENAME);

        try {
            OutputStream aStream = new FileOutputStream(aStateFile);
            try {
                MetadataIO.writeBytes(theMetadata, ByteWriters.asByteWriter(aStream));
            } finally {
                aStream.close();
            }
        }
        catch (IOException aIOEx) {
            throw new DrasatorException(aIOEx);
        }
    }

    private static void createStateFile(final File theFile) {
        // A new file starts not joined, with no join time and a fresh random member id; since the
        // id is persisted, later getMemberId calls return the same value until the file is
        // removed.
        Metadata aMetadata = Metadata.create().set(PROPERTY_JOIN_STATE, false)
                .set(PROPERTY_MEMBER_ID, UUID.randomUUID().toString());
        try {
            theFile.createNewFile();
            OutputStream aStream = new FileOutputStream(theFile);
            try {
                MetadataIO.writeBytes(aMetadata, ByteWriters.asByteWriter(aStream));
            } finally {
                aStream.close();
            }
        }
        catch (IOException aIoEx) {
            throw new DrasatorException(aIoEx);
        }
    }

    public static synchronized boolean getUpgraded(final File theDrasatorHome) {
        Metadata aMetadata = getMetadata(theDrasatorHome);
        // A freshly created file answers false here.
        return aMetadata.get(PROPERTY_JOIN_STATE);
    }

    public static synchronized void setUpgraded(final File theDrasatorHome) {
        Metadata aMetadata = getMetadata(theDrasatorHome);
        // If the node has already joined, nothing is written, so the first join time is kept
        // across repeated calls.
        if (aMetadata.get(PROPERTY_JOIN_STATE)) {
            return;
        }
        // Join time is stored as epoch milliseconds from the system clock.
        aMetadata.set(PROPERTY_JOIN_TIME, System.currentTimeMillis());
        aMetadata.set(PROPERTY_JOIN_STATE, true);
        writeMetadata(theDrasatorHome, aMetadata);
    }

    public static synchronized String getMemberId(final File theDrasatorHome) {
        Metadata aMetadata = getMetadata(theDrasatorHome);
        // Reading the id can itself create the file, so the first caller on a new home generates
        // the id.
        return aMetadata.get(PROPERTY_MEMBER_ID);
    }
}

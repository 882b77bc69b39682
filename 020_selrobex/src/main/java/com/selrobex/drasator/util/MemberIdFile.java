package com.selrobex.drasator.util;

import com.selrobex.common.io.ByteWriters;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperties;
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
 * Keeps this node's member id in "drasator.node-id" under the home directory. The file is created
 * once and is only read after that.
 */
public class MemberIdFile implements MetaPropertyProvider {

    private static final String OLD_STANDBY_METADATA_FILENAME = "standby.state";
    private static final String NODE_ID_FILENAME = "drasator.node-id";
    private static final String MEMBER_ID = "member.id";

    /* A string, the unique id of this Drasator node */
    public static final InfoProperty<String> PROPERTY_MEMBER_ID = MetaProperty.info(MEMBER_ID, String.class).readable().build();

    /**
     * Always return the node's metadata. If the file doesn't exist initialize it, but never overwrite it
     * @param theHome the Drasator home directory
     * @return the metadata */
    private static Metadata getMetadata(final File theHome) {
        final File aStateFile = new File(theHome, NODE_ID_FILENAME);

        // Migration runs only when the new file is missing. The old "standby.state" file is read
        // and left in place, and its metadata is written as is, with no id generated.
        if (! aStateFile.exists()) {
            final File oldStateFile = new File(theHome, OLD_STANDBY_METADATA_FILENAME);
            if (oldStateFile.exists()) {
                // Migrate the contents of the old standby state file
                try {

                    Metadata oldMeta = MetadataIO.read(Paths.get(oldStateFile.getAbsolutePath()));
                    createStateFile(aStateFile, oldMeta);

                } catch (IOException aIOEx) {
                    throw new DrasatorException(aIOEx);
                }
            } else {
                createStateFile(aStateFile, null);
            }
        }

        try {

            if (! MetaProperties.contains(MEMBER_ID)) {
                // Register these properties to the global list of properties known to the server
                MetaProperties.register(MemberIdFile.class);
            }

            return MetadataIO.read(Paths.get(aStateFile.getAbsolutePath()));

        } catch (IOException aIOEx) {
            throw new DrasatorException(aIOEx);
        }
    }

    /**
     * A null argument means a fresh node, and a new random UUID becomes the member id.
     */
    private static void createStateFile(File theFile, Metadata theMetadata) {
        Metadata aMetadata = theMetadata;

        if (null == aMetadata) {
            aMetadata = Metadata.create().set(PROPERTY_MEMBER_ID, UUID.randomUUID().toString());
        }

        try {

            theFile.createNewFile();
            OutputStream aStream = new FileOutputStream(theFile);
            // The finally block closes the stream even when the write fails. The IOException is
            // then rethrown as DrasatorException.
            try {
                MetadataIO.writeBytes(aMetadata, ByteWriters.asByteWriter(aStream));
            } finally {
                aStream.close();
            }

        } catch (IOException aIoEx) {

            throw new DrasatorException(aIoEx);

        }

    }

    /**
     * Returns the server member ID
     */
    public static synchronized String getMemberId(File theDrasatorHome) {
        // Runs under the class lock, and getMetadata is called only from here. So concurrent
        // callers in this JVM cannot both find the file missing and write different ids.
        Metadata aMetadata = getMetadata(theDrasatorHome);
        return aMetadata.get(PROPERTY_MEMBER_ID);
    }
}

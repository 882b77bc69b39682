/*
 * Reads the Lucene version that wrote an index from the header of its newest segments file,
 * returning null when the format is not one of those mapped.
 */
package com.selrobex.drasator.search.waldo;

import java.io.IOException;

import org.apache.lucene.codecs.CodecUtil;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.util.Version;

public final class LuceneIndexInfo {

    public static Version getIndexVersion(final Directory dir) throws IOException {
        // FindSegmentsFile locates the latest segments_N file and runs doBody on it, retrying if a
        // commit replaces it meanwhile.
        return new SegmentInfos.FindSegmentsFile<Version>(dir) {
            @Override
            protected Version doBody(String segmentFileName) throws IOException {
                try (IndexInput in = dir.openInput(segmentFileName, IOContext.READ)) {
                    // A file without the codec header magic yields null, which the factory's
                    // open() treats as obsolete.
                    if (CodecUtil.CODEC_MAGIC != in.readInt()) {
                        return null;
                    }

                    // maps the segments file format version to the Lucene version that wrote it
                    int actualVersion = CodecUtil.checkHeaderNoMagic(in, "segments", 6, Integer.MAX_VALUE);

                    // checkHeaderNoMagic has already thrown for a wrong codec name or a format
                    // below 6; formats above 9 fall through to null.
                    if (actualVersion == 6) {
                        return Version.fromBits(5, 3, 0);
                    }
                    else if (actualVersion == 7) {
                        return Version.fromBits(7, 0, 0);
                    }
                    else if (actualVersion == 8){
                        return Version.fromBits(7, 2, 0);
                    }
                    else if (actualVersion == 9) {
                        return Version.fromBits(7, 4, 0);
                    }
                    else {
                        return null;
                    }
                }
            }
        }.run();
    }

}

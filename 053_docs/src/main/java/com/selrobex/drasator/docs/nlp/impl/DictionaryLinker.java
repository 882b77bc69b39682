/*
 * Links mentions to IRIs by exact text lookup in dictionaries. Mentions come from
 * BasicMentionExtractor, and every span is looked up in every Linker. All IRIs found for a span
 * are merged into one result. The dictionaries are the "*.linker" files in the OpenNLP models
 * directory. Each file is gzip-compressed Kryo data in the format LinkerSerializer writes. Loaded
 * linkers are held in a static FileChangeCache shared by all instances. loadFrom and
 * clearLinkerCache synchronize on the class to guard that cache.
 */
package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.docs.BitesOptions;
import com.selrobex.drasator.docs.nlp.EntityExtractor;
import com.selrobex.drasator.docs.nlp.Span;
import com.selrobex.drasator.docs.nlp.Spans;
import com.selrobex.drasator.docs.nlp.utils.FileChangeCache;
import com.esotericsoftware.kryo.DefaultSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.filefilter.WildcardFileFilter;

public class DictionaryLinker implements EntityExtractor<Spans> {

    /**
     * Static, so every DictionaryLinker and every loadFrom call share the linkers loaded from a
     * given file.
     */
    private static final FileChangeCache MODEL_CACHE = new FileChangeCache(1, TimeUnit.HOURS);
    private final BasicMentionExtractor mExtractor;
    private final List<Linker> mDictionaries;

    public DictionaryLinker(BasicMentionExtractor theExtractor, List<Linker> theDictionaries) {
        mExtractor = theExtractor;
        mDictionaries = theDictionaries;
    }


    public static DictionaryLinker getDefault(Connection theConnection) {
        // The option names the directory, which loadFrom checks for existence and scans for linker
        // files.
        String aLocation = theConnection.getOption(BitesOptions.DOCS_OPENNLP_MODELS_PATH);
        return new DictionaryLinker(BasicMentionExtractor.getDefault(theConnection), loadFrom(new File(aLocation)));
    }


    /**
     * @see com.selrobex.drasator.docs.nlp.EntityExtractor#extract(java.io.Reader)
     */
    @Override
    public Spans extract(Reader theText) throws Exception {
        Multimap<Span, Resource> aLinked = HashMultimap.create();

        // The cast turns the stream's iterator method into an Iterable, so a for-each loop can
        // consume it.
        for (Span aSpan : (Iterable<Span>) mExtractor.extract(theText).stream()::iterator) {
            for (Linker aLinker : mDictionaries) {
                // The match is exact on the span text. putAll with an empty collection adds no
                // key, so a mention found in no dictionary is left out of the result.
                aLinked.putAll(aSpan, aLinker.get(aSpan));
            }
        }

        return Spans.of(aLinked);
    }

    public static synchronized List<Linker> loadFrom(File theDirectory) {
        Preconditions.checkArgument(theDirectory.isDirectory(), "Invalid NLP models directory " + theDirectory.getAbsolutePath());

        // Only files whose names end in ".linker" are loaded. Other model files in the same
        // directory are ignored.
        FileFilter aFilter = new WildcardFileFilter("*.linker");

        File[] aFiles = theDirectory.listFiles(aFilter);

        List<Linker> aLinkers = Lists.newArrayList();

        for (File aFile : aFiles) {
            // Each file is fetched through the shared cache, with Linker.from as the loader.
            aLinkers.add(MODEL_CACHE.get(aFile, Streams.unchecked(Linker::from), Linker.class));
        }

        // A directory with no linker files fails here with an IllegalStateException instead of
        // yielding a linker that never links.
        Preconditions.checkState(aLinkers.size() > 0, "Missing linker models (e.g., 'wiki.linker')");

        return aLinkers;
    }

    public static synchronized void clearLinkerCache() {
        MODEL_CACHE.clear();
    }

    /**
     * The annotation makes Kryo use LinkerSerializer for this class in both readClassAndObject and
     * writeClassAndObject.
     */
    @DefaultSerializer(LinkerSerializer.class)
    public static class Linker {
        private final ImmutableMultimap<String, IRI> mLinks;

        public Linker(ImmutableMultimap<String, IRI> theLinks) {
            mLinks = theLinks;
        }

        /**
         * Returns an empty collection when the text has no entry.
         */
        public Collection<IRI> get(Span theSpan) {
            return mLinks.get(theSpan.text());
        }

        public static Linker from(File theFile)
                throws IOException {
            try (InputStream aStream = Files.newInputStream(theFile.toPath());
                    GZIPInputStream aCompressed = new GZIPInputStream(aStream);
                    Input aInput = new Input(aCompressed)) {

                // Kryo reads the class tag first and then hands off to LinkerSerializer. The file
                // must have been written by to().
                return (Linker)new Kryo().readClassAndObject(aInput);
            }
        }

        /**
         * Closing the resources in reverse order flushes the Kryo output before the gzip stream
         * writes its trailer.
         */
        public void to(File theFile)
                throws IOException {
            try (OutputStream aStream = Files.newOutputStream(theFile.toPath());
                    GZIPOutputStream aCompressed = new GZIPOutputStream(aStream);
                    Output aOutput = new Output(aCompressed)) {

                new Kryo().writeClassAndObject(aOutput, this);
            }
        }
    }

    public static class LinkerSerializer extends Serializer<Linker> {
        @Override
        public void write(Kryo theKryo, Output theOutput, Linker theObject) {
            // The layout is the key count, then for each key its string, its value count and each
            // IRI as a string. For example, {"Paris" -> [a, b]} is written as 1, "Paris", 2, a, b.
            theOutput.writeInt(theObject.mLinks.keySet().size());
            for (Map.Entry<String, Collection<IRI>> aEntry : theObject.mLinks.asMap().entrySet()) {
                theOutput.writeString(aEntry.getKey());
                theOutput.writeInt(aEntry.getValue().size());
                for (IRI aValue : aEntry.getValue()) {
                    theOutput.writeString(aValue.toString());
                }
            }
        }

        @Override
        public Linker read(Kryo theKryo, Input theInput, Class<Linker> theType) {
            ImmutableMultimap.Builder<String, IRI> aBuilder = ImmutableMultimap.builder();
            int aNumberOfKeys = theInput.readInt();
            for (int i = 0; i < aNumberOfKeys; i++) {
                String aKey = theInput.readString();
                int aNumberOfValues = theInput.readInt();
                for (int j = 0; j < aNumberOfValues; j++) {
                    aBuilder.put(aKey, Values.iri(theInput.readString()));
                }
            }
            return new Linker(aBuilder.build());
        }
    }
}

/*
 * Checks that index metadata survives being written and read back, both through in-memory byte
 * streams and through a file, and that overwriting a file with smaller metadata reads back as the
 * smaller set. The shared assertMetaEquals helper compares versions and every expected option.
 * Other tests check that a Java object stream can follow a raw long in a memory byte writer, that
 * a disk index keeps its size after a metadata update and reopen, and that registering a property
 * provider adds new names without changing the secure flag of an existing one.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.impl.ByteReaderInputStream;
import com.selrobex.common.io.impl.ByteWriterOutputStream;
import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.io.mem.MemoryByteWriter;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;
import org.openrdf.model.URI;

public class IndexMetadataTests {

    @Test
    public void testReadWrite() throws IOException {
        // The options cover many value kinds (numbers, boolean, string, date, temp file,
        // Serializable object, list, URI, enum and a predefined database option), so the round
        // trip exercises each kind the metadata serializer must handle.
        final Metadata aOpts = Metadata.create();
        aOpts.set(MetaProperty.config("Integer", Integer.class).build(), 1);
        aOpts.set(MetaProperty.config("Double", Double.class).build(), 2.2);
        aOpts.set(MetaProperty.config("Float", Float.class).build(), Float.MIN_VALUE);
        aOpts.set(MetaProperty.config("Long", Long.class).build(), Long.MAX_VALUE);
        aOpts.set(MetaProperty.config("Short", Short.class).build(), (short) 99);
        aOpts.set(MetaProperty.config("Byte", Byte.class).build(), (byte) 34);
        aOpts.set(MetaProperty.config("Boolean", Boolean.class).build(), false);
        aOpts.set(MetaProperty.config("String", String.class).build(), "foobar");
        aOpts.set(MetaProperty.config("DateTime", DateTime.class).build(), DateTime.now());
        aOpts.set(MetaProperty.config("File", File.class).build(), File.createTempFile("foo", ".tmp"));
        aOpts.set(MetaProperty.config("SO", SerializableObject.class).build(), new SerializableObject());
        // The property is declared with an empty list as its default, while the stored value is a
        // five-element list.
        aOpts.set(MetaProperty.config("ListOfStrings", String.class, Collections.emptyList()).build(), Lists.newArrayList("a", "b", "c", "d", "e"));
        aOpts.set(MetaProperty.config("URI", URI.class).build(), DrasatorValueFactory.instance().createURI("urn:foo"));
        aOpts.set(MetaProperty.config("Strategy", IndexStrategy.class).build(), IndexStrategy.FULL_TRIPLES);
        aOpts.set(DatabaseOptions.NAME, "test");

        // The format version is an arbitrary number; assertMetaEquals checks that the same 10
        // comes back after reading.
        final long aFormatVer = 10;
        final IndexMetadata meta = new IndexMetadata(aFormatVer,
                                                                aOpts);

        final ByteArrayOutputStream aOut = new ByteArrayOutputStream();

        // Writes into memory; the resulting byte array then feeds IndexMetadata.read, so no file
        // is involved in this round trip.
        meta.write(aOut);

        aOut.flush();
        aOut.close();

        final ByteArrayInputStream aIn = new ByteArrayInputStream(aOut.toByteArray());

        final IndexMetadata inputMeta = IndexMetadata.read(aIn);

        assertMetaEquals(meta, inputMeta);
    }

    /**
     * The check runs one way: both version numbers must match, then every option in the expected
     * metadata must be present in the result with an equal value.
     */
    private void assertMetaEquals(final IndexMetadata theExpected, final IndexMetadata theResult) {
        Assert.assertEquals(theExpected.getMetadataVersion(), theResult.getMetadataVersion());
        Assert.assertEquals(theExpected.getIndexFormatVersion(), theResult.getIndexFormatVersion());

        for (MetaProperty<?> aOpt : theExpected.getOptions()) {
            // Checking membership first makes a missing option fail with the property's name in
            // the message, rather than as a value mismatch.
            Assert.assertTrue("Failed " + aOpt.toString(), theResult.getOptions().contains(aOpt));
            // Value comparison uses each value's equals, which is why SerializableObject overrides
            // equals to compare fields.
            Assert.assertEquals(theExpected.getOptions().get(aOpt), theResult.getOptions().get(aOpt));
        }
    }

    @Test
    public void testByteReaderWriterSerializableCompatibility() throws Exception {
        String aString = "adsf";
        File aFile = new File("foo.tmp");
        final MemoryByteWriter aWriter = new MemoryByteWriter();

        // The long goes into the writer before the object stream is wrapped around it, so the
        // object data follows the long in the same buffer.
        aWriter.writeLong(5);
        ObjectOutputStream aOut = new ObjectOutputStream(new ByteWriterOutputStream(aWriter));

        aOut.writeObject(aFile);
        aOut.writeObject("adsf");

        // Flushing and closing push the object stream's buffered data into the writer before
        // toArray copies it out.
        aOut.flush();
        aOut.close();

        ByteReader aReader = new MemoryByteReader(aWriter.toArray());

        long aLong = aReader.readLong();

        Assert.assertEquals(5, aLong);

        // ObjectInputStream reads the stream header when it is constructed, so the long must
        // already have been consumed from the reader; otherwise the header read would start at the
        // long's bytes.
        ObjectInputStream aIn = new ObjectInputStream(new ByteReaderInputStream(aReader));

        File aResultFile = (File) aIn.readObject();

        String aResult = (String) aIn.readObject();

        Assert.assertEquals("adsf", aResult);
        // File.equals compares path names, so a deserialized File matches the original even though
        // "foo.tmp" is never created on disk.
        Assert.assertEquals(aFile, aResultFile);

    }

    /**
     * Writes metadata with three options to a temp file and reads it back, then rewrites the same
     * file with one option; because FileOutputStream opened without append truncates the file, the
     * second read sees only the small metadata's bytes.
     */
    @Test
    public void testOverwrite() throws Exception {
        final MetaProperty<String> option1 = DatabaseOptions.NAME;
        final MetaProperty<String> option2 = MetaProperty.config("name2", String.class).build();
        final MetaProperty<String> option3 = MetaProperty.config("name3", String.class).build();

        final IndexMetadata small = new IndexMetadata(1,
                                               Metadata.of(option1, "value"));

        final IndexMetadata large = new IndexMetadata(1,
                                                                Metadata.create()
                                                                                   .set(option1, "value")
                                                                                   .set(option2, "value2")
                                                                                   .set(option3, "value3"));

        File f = File.createTempFile("foo", ".bar");
        OutputStream aFile = new FileOutputStream(f);
        large.write(aFile);
        aFile.close();

        IndexMetadata in = IndexMetadata.read(f);

        assertMetaEquals(large, in);

        aFile = new FileOutputStream(f);
        small.write(aFile);
        aFile.close();

        in = IndexMetadata.read(f);

        assertMetaEquals(small, in);
    }

    /**
     * Builds a disk index from the N-Triples data file, which yields 11 entries, adds two new
     * properties to its metadata, and reopens the directory to check the data is still intact
     * after the metadata rewrite.
     */
    @Test
    public void testOverwriteWithIOFile() throws Exception {
        final MetaProperty<String> option2 = MetaProperty.config("name2", String.class).build();
        final MetaProperty<String> option3 = MetaProperty.config("name3", String.class).build();

        File aDir = Files.createTempDir();

        Index idx = TestUtil.createDiskIndex(aDir, new File(TestEnvironment.projectHome(), "test/data/get_data.nt"));

        Assert.assertEquals(11, idx.size());

        idx.updateMetadata(Metadata.create().set(option2, "value").set(option3, "value"));

        // The index is closed before it is read again from the same directory.
        idx.close();

        idx = TestUtil.getIndexIO().read(aDir);

        // The close sits in finally so that the reopened index is released even when the size
        // assertion fails.
        try {
            Assert.assertEquals(11, idx.size());
        }
        finally {
            idx.close();
        }
    }

    /**
     * Every field has a fixed initializer, so any two instances, including one rebuilt by
     * deserialization, compare equal.
     */
    public static class SerializableObject implements Serializable {
        public final int i = 4;

        public final long l = 5;

        public final double d = 2.0;

        public final float f = 3.0f;

        public final String s = "asdf";

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final SerializableObject that = (SerializableObject) o;

            // Double.compare and Float.compare treat NaN as equal to itself and tell 0.0 apart
            // from -0.0, unlike ==.
            if (Double.compare(d, that.d) != 0) return false;
            if (Float.compare(f, that.f) != 0) return false;
            if (i != that.i) return false;
            if (l != that.l) return false;
            if (s != null ? !s.equals(that.s) : that.s != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int aresult = i;
            // Folds the long's upper 32 bits into the lower ones; for l = 5 the upper half is
            // zero, so 5 is added after multiplying by 31.
            aresult = 31 * aresult + (int) (l ^ (l >>> 32));
            long temp = Double.doubleToLongBits(d);
            aresult = 31 * aresult + (int) (temp ^ (temp >>> 32));
            // A zero float contributes 0; with f = 3.0f the raw bit pattern of the float is used
            // instead.
            aresult = 31 * aresult + (f != +0.0f ? Float.floatToIntBits(f) : 0);
            aresult = 31 * aresult + (s != null ? s.hashCode() : 0);
            return aresult;
        }

    }

    @Test
    public void testRegisterMetaProperty() {
        // Before registration the registry must not know MY_PROPERTY's name, so this test expects
        // MyPropertyProvider not to have been registered earlier in the same run.
        Assert.assertFalse(MetaProperties.contains(MyPropertyProvider.MY_PROPERTY.getName()));
        Assert.assertTrue(MetaProperties.get(DatabaseOptions.TRANSACTIONS_DURABLE.getName()).isSecure());

        // Registration adds MY_PROPERTY; the provider also declares a nonsecure property under
        // TRANSACTIONS_DURABLE's name, and the next assertion expects the registry to keep
        // reporting that name as secure.
        MetaProperties.register(MyPropertyProvider.class);

        Assert.assertTrue(MetaProperties.contains(MyPropertyProvider.MY_PROPERTY.getName()));
        Assert.assertTrue(MetaProperties.get(DatabaseOptions.TRANSACTIONS_DURABLE.getName()).isSecure());
    }

    public static class MyPropertyProvider implements MetaPropertyProvider {
        /**
         * Named after the provider class, with false as its default.
         */
        public static final ConfigProperty<Boolean> MY_PROPERTY = MetaProperty.config(MyPropertyProvider.class.getName(), false)
                                                                              .database()
                                                                              .readable()
                                                                              .creatable()
                                                                              .build();

        /**
         * Reuses an existing property's name with different flags (writable while online,
         * nonsecure) to test how registration treats a name that is already present.
         */
        public static final ConfigProperty<Boolean> TRANSACTIONS_DURABLE = MetaProperty.config(DatabaseOptions.TRANSACTIONS_DURABLE.getName(), false)
                                                                                       .database()
                                                                                       .readable()
                                                                                       .writableWhileOnline()
                                                                                       .nonsecure()
                                                                                       .creatable()
                                                                                       .build();
    }
}

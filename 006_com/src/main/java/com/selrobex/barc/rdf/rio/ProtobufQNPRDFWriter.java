/*
 * Encodes handled statements in the QNP packet layout. Namespaces, language tags and predicates
 * are replaced by numeric ids, and a subject or object equal to the previous statement's is left
 * out. handleStatement assigns ids as it goes and records each new id twice: once in a lookup kept
 * for the whole stream and once in a pending map. The inherited write batches statements into type
 * 63 packets, and before each packet prePacketWrite sends the pending namespace and predicate
 * dictionaries and clears them. endRDF flushes the rest through finish.
 */
package com.selrobex.barc.rdf.rio;

import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.ObjectIntOpenHashMap;
import com.carrotsearch.hppc.ObjectLongMap;
import com.carrotsearch.hppc.ObjectLongOpenHashMap;
import com.carrotsearch.hppc.cursors.ObjectIntCursor;
import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.io.StreamedPacketWriter;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protobuf.io.OutputStreamProtobufWriter;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RioSetting;
import org.openrdf.rio.WriterConfig;

/**
 * <p>Writer for QNP protocol buffer data</p>
 */
public final class ProtobufQNPRDFWriter extends StreamedPacketWriter implements RDFWriter {

    /**
     * Every string given an id so far, whether namespace, language tag or datatype namespace. All
     * of them share one id space, and the map is kept for the whole stream so each id is sent only
     * once.
     */
    private final ObjectIntMap<String> mLookup;

    /**
     * The part of mLookup added since the last dictionary packet; prePacketWrite empties it.
     */
    private final ObjectIntMap<String> mNewLookup;

    /**
     * Maps each predicate URI to its id for the whole stream; ids start at 1, as in the string
     * lookup.
     */
    private final ObjectLongMap<URI> mPredicateLookup;

    private final ObjectLongMap<URI> mNewPredicateLookup;

    private Statement mLastStatement = null;

    private long mLastPredicateId = -1;

    private final Core.UID mId;

    public ProtobufQNPRDFWriter(final OutputStream theWriter) {
        this(theWriter, Cores.uid());
    }

    public ProtobufQNPRDFWriter(final OutputStream theWriter, final Core.UID theId) {
        super(new OutputStreamProtobufWriter(theWriter), BARC.QNPGraph.getDefaultInstance(), 1, new DefaultBigPacketFactory(theId, 63, 63, null));
        mId = theId;
        mLookup = new ObjectIntOpenHashMap<String>();
        mNewLookup = new ObjectIntOpenHashMap<String>();
        mPredicateLookup = new ObjectLongOpenHashMap<URI>();
        mNewPredicateLookup = new ObjectLongOpenHashMap<URI>();
    }

    @Override
    public RDFFormat getRDFFormat() {
        return ProtobufRDFFormat.QNP;
    }

    @Override
    public void startRDF() throws RDFHandlerException {
        // noop
    }

    @Override
    public void endRDF() throws RDFHandlerException {
        try {
            finish();
        } catch (IOException e) {
            throw new RDFHandlerException(e);
        }
    }

    @Override
    public void handleStatement(final Statement theStatement) throws RDFHandlerException {
        final BARC.QNPStatement.Builder stmt = BARC.QNPStatement.newBuilder();

        // a new context potentially means we can't use the previous statement
        if (mLastStatement != null && theStatement.getContext() != null &&
            !theStatement.getContext().equals(mLastStatement.getContext())) {
            mLastStatement = null;
        }

        // The subject is left out when it equals the previous statement's subject; the reader then
        // copies it from the statement it decoded last.
        if (mLastStatement == null || !mLastStatement.getSubject().equals(theStatement.getSubject())) {
            stmt.setExtension(BARC.subject, toValue(theStatement.getSubject(), mLookup, mNewLookup));
        }

        // The map returns 0 for an absent key, so 0 marks a predicate that has no id yet. New ids
        // are size plus one, which gives 1, 2, 3 in first-seen order.
        long id = mPredicateLookup.get(theStatement.getPredicate());
        if (id == 0) {
            id = mPredicateLookup.size() + 1;

            mPredicateLookup.put(theStatement.getPredicate(), id);
            mNewPredicateLookup.put(theStatement.getPredicate(), id);
        }

        if (mLastPredicateId != id) {
            stmt.setExtension(BARC.predicate, id);
        }

        if (mLastStatement == null || !mLastStatement.getObject().equals(theStatement.getObject())) {
            stmt.setExtension(BARC.object, toValue(theStatement.getObject(), mLookup, mNewLookup));
        }

        // The context is written on every statement that has one, because the reader never
        // inherits it.
        if (theStatement.getContext() != null) {
            stmt.setExtension(BARC.context, toValue(theStatement.getContext(), mLookup, mNewLookup));
        }

        try {
            write(stmt.build());
        } catch (IOException e) {
            throw new RDFHandlerException(e);
        }

        // The statement is recorded only after a successful write, so a statement that failed to
        // write is never used for omission by the next one.
        mLastStatement = theStatement;
    }

    @Override
    protected void prePacketWrite() throws IOException {
        super.prePacketWrite();

        // The predicate dictionary is built first because encoding a predicate URI can give its
        // namespace a new id in mNewLookup, and the namespace dictionary built next must include
        // it. For example, with three strings already known, a predicate in an unseen namespace
        // gives that namespace id 4 here.
        BARC.PredicateDictionary aPredicateDictionary = mNewPredicateLookup.isEmpty() ? null : buildPredicateDictionary(mNewPredicateLookup);
        BARC.Dictionary aDictionary = mNewLookup.isEmpty() ? null : buildDictionary(mNewLookup);

        // The namespace dictionary goes out before the predicate dictionary, because the reader
        // decodes predicate entries with the namespace ids it already holds.
        if (aDictionary != null) {
            writeImmediately(PacketUtils.streamPacket(mId, 58, 58, null, aDictionary));
        }

        if (aPredicateDictionary != null) {
            writeImmediately(PacketUtils.streamPacket(mId, 61, 61, null, aPredicateDictionary));
        }

        // Only the pending maps are cleared; mLookup and mPredicateLookup keep their entries, so
        // later packets carry only ids that are new since this one.
        mNewLookup.clear();
        mNewPredicateLookup.clear();
    }

    @Override
    public void handleNamespace(final String prefix, final String uri) throws RDFHandlerException {
        // noop
    }

    @Override
    public void handleComment(final String theComment) throws RDFHandlerException {
        // noop
    }

    private BARC.Dictionary buildDictionary(final ObjectIntMap<String> theMap) {
        BARC.Dictionary.Builder aBuilder = BARC.Dictionary.newBuilder();

        Iterator<ObjectIntCursor<String>> aIter = theMap.iterator();

        while (aIter.hasNext()) {
            ObjectIntCursor<String> aEntry = aIter.next();
            // Entries are written as id to string, the reverse of the lookup, which matches the
            // key and value order the reader puts into its map.
            aBuilder.addMappings(Core.IntStringMapEntry.newBuilder().setKey(aEntry.value).setValue(aEntry.key).build());
        }

        return aBuilder.build();
    }

    private BARC.PredicateDictionary buildPredicateDictionary(final ObjectLongMap<URI> theDict) {
        BARC.PredicateDictionary.Builder aBuilder = BARC.PredicateDictionary.newBuilder();

        Iterator<ObjectLongCursor<URI>> aIter = theDict.iterator();

        while (aIter.hasNext()) {
            ObjectLongCursor<URI> aEntry = aIter.next();

            aBuilder.addEntries(BARC.PredicateEntry.newBuilder().setId(aEntry.value).setValue(toValue(aEntry.key, mLookup, mNewLookup)).build());
        }

        return aBuilder.build();
    }

    /**
     * Encodes one value as a CompressedValue. A URI becomes a namespace id plus a local name, a
     * blank node or untyped literal its string value, a language literal the language id plus its
     * label, and a typed literal the datatype's namespace id, local name and label. Language is
     * checked before datatype. Null maps to the shared null value, and any other kind of value
     * throws IllegalArgumentException. Ids come from, and are added to, the two maps passed in.
     */
    public static BARC.CompressedValue toValue(final Value theValue, final ObjectIntMap<String> theLookup, final ObjectIntMap<String> theNewLookup) {
        if (theValue == null) {
            return Converters.ToSNARL.CVALUE_NULL;
        }
        else {
            if (theValue instanceof URI) {
                URI aURI = (URI) theValue;
                int id = getOrCreateId(aURI.getNamespace(), theLookup, theNewLookup);
                return BARC.CompressedValue.newBuilder().setType(BARC.CValueType.QNAME).setValue(ByteString.copyFrom(BARC.QName.newBuilder().setNsid(id).setName(aURI.getLocalName()).build().toByteArray())).build();
            }
            else if (theValue instanceof BNode) {
                return BARC.CompressedValue.newBuilder().setType(BARC.CValueType.BNODE).setValue(ByteString.copyFrom(BARC.BNodeOrLiteral.newBuilder().setValue(theValue.stringValue()).build().toByteArray())).build();
            }
            else if (theValue instanceof Literal) {
                BARC.CompressedValue.Builder aLiteral = BARC.CompressedValue.newBuilder();

                Literal aLit = (Literal) theValue;

                if (aLit.getLanguage() != null) {
                    aLiteral.setType(BARC.CValueType.LANG_LITERAL);
                    aLiteral.setValue(ByteString.copyFrom(BARC.LangLiteral.newBuilder().setLang(getOrCreateId(aLit.getLanguage(), theLookup, theNewLookup)).setValue(aLit.getLabel()).build().toByteArray()));
                }
                else if (aLit.getDatatype() != null) {
                    aLiteral.setType(BARC.CValueType.TYPED_LITERAL);

                    aLiteral.setValue(ByteString.copyFrom(BARC.TypedLiteral.newBuilder().setNsid(getOrCreateId(aLit.getDatatype().getNamespace(), theLookup, theNewLookup)).setName(aLit.getDatatype().getLocalName()).setValue(aLit.getLabel()).build().toByteArray()));
                }
                else {
                    aLiteral.setType(BARC.CValueType.UNTYPED_LITERAL);

                    aLiteral.setValue(ByteString.copyFrom(BARC.BNodeOrLiteral.newBuilder().setValue(theValue.stringValue()).build().toByteArray()));
                }

                return aLiteral.build();
            }
        }

        throw new IllegalArgumentException();
    }

    /**
     * Returns the id for the token, giving an unseen token the next id and adding it to both maps.
     * For example, with two tokens known, a new token gets 3; a known token is returned without
     * changing either map.
     */
    private static int getOrCreateId(final String theToken, final ObjectIntMap<String> theLookup, final ObjectIntMap<String> theNewLookup) {
        int id = theLookup.get(theToken);
        if (id == 0) {
            id = theLookup.size() + 1;

            theLookup.put(theToken, id);
            theNewLookup.put(theToken, id);
        }

        return id;
    }

    @Override
    public Collection<RioSetting<?>> getSupportedSettings() {
        return Collections.emptySet();
    }

    @Override
    public void setWriterConfig(final WriterConfig theWriterConfig) {
        // noop
    }

    @Override
    public WriterConfig getWriterConfig() {
        // A new empty config is returned on every call, and setWriterConfig keeps nothing, so
        // settings have no effect.
        return new WriterConfig();
    }
}

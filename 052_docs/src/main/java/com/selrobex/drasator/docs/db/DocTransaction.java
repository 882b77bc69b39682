/*
 * Collects document store changes made during a transaction and replays them against the store at
 * commit, in the order they were recorded. prepare always succeeds. rollback does nothing, so
 * queued operations are simply never applied. The connection records puts, removals and clears,
 * and asks whether a name was put in this transaction.
 */
package com.selrobex.drasator.docs.db;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.docs.DocumentStore;
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransactionException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DocTransaction extends BaseResourceTransaction {

    private DocumentStore mDocumentStore;

    private enum OpType {
        PUT, REMOVE, CLEAR
    }

    /**
     * Parameter holds a Pair of name and file for PUT, a name for REMOVE, and is null for CLEAR.
     */
    private static class DocOp {
        private OpType mType;
        private Object mParam;

        DocOp(OpType theType) {
            this.mType = theType;
        }

        DocOp(OpType theType, Object theParam) {
            this.mType = theType;
            this.mParam = theParam;
        }
    }

    /**
     * Order matters: PUT a, then CLEAR, then PUT b leaves only b stored after commit.
     */
    private List<DocOp> mTxOps = new LinkedList<>();
    /**
     * Names put in this transaction, which let removeDocument accept a name not yet in the store.
     */
    private Set<String> mAddedDocNames = new HashSet<>();

    public static final byte[] RESOURCE_ID = "docs".getBytes();


    public DocTransaction(DocumentStore theDocumentStore) {
        super(RESOURCE_ID);
        mDocumentStore = theDocumentStore;
    }

    @Override
    protected PrepareResult prepare() throws ResourceTransactionException {
        return PrepareResult.success();
    }

    @Override
    protected void commit() throws ResourceTransactionException {
        mTxOps.forEach(this::processOp);
    }

    /**
     * A PUT opens the source file and hands the stream to the store under the document name; an
     * IOException is rethrown unchecked.
     */
    private void processOp(DocOp theOp) {
        switch (theOp.mType) {
            case PUT:
                try {
                    String aDocName = ((Pair<String, Path>) theOp.mParam).first;
                    Path aFile      = ((Pair<String, Path>) theOp.mParam).second;
                    mDocumentStore.update(aDocName, Files.newInputStream(aFile));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                break;
            case REMOVE:
                mDocumentStore.remove((String) theOp.mParam);
                break;
            case CLEAR:
                mDocumentStore.clear();
                break;
            default:
                break;
        }
    }

    @Override
    protected void rollback() throws ResourceTransactionException {
    }

    public void addCreatedDoc(String theDocName, Path theFile) {
        mTxOps.add(new DocOp(OpType.PUT, Pair.create(theDocName, theFile)));
        mAddedDocNames.add(theDocName);
    }

    public void addDocToDelete(String theDocName) {
        mTxOps.add(new DocOp(OpType.REMOVE, theDocName));
    }

    public boolean containsAddedDoc(String theDocName) {
        return mAddedDocNames.contains(theDocName);
    }

    public void clear() {
        mTxOps.add(new DocOp(OpType.CLEAR));
    }

    /**
     * True once the base transaction has finished, whether committed or rolled back.
     */
    public boolean isClosed() {
        return isDone();
    }
}

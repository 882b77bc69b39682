package com.selrobex.drasator.pack.replication.data;

import com.google.common.base.Charsets;

import java.io.IOException;

/**
 * A very simple ZKData implementation that encapsulates the conversion of String to byte[]
 *
 */
public final class StringData implements ZKData {

    private final String mData;

    public StringData(String data) {
        mData = data;
    }

    public String getData() {
        return mData;
    }

    @Override
    public byte[] toBytes() throws IOException {
        // UTF-8 makes the bytes the same on every platform. A null string throws
        // NullPointerException here.
        return mData.getBytes(Charsets.UTF_8);
    }
}

/*
 * Shared state of the SST buffers: the native writer handle they flush to and a record count.
 */
package com.drasator.starrocks.sstbuffers;

abstract class BaseSstBuffer {

  protected final long mSstFileWriterHandle;

  protected int mCount;

  BaseSstBuffer(final long theSstFileWriterHandle) {
    mSstFileWriterHandle = theSstFileWriterHandle;
    mCount = 0;
  }
}

/*
 * Contract for buffers that gather records, then flush them in bulk to a native SST writer.
 */
package com.drasator.starrocks.sstbuffers;

import com.selrobex.common.base.Disposable;

public interface SstBuffer extends Disposable {

  int available();
  int capacity();
  void flush();
  void write(final long theKey, final byte[] theValue, final int theLen);
  void reset();

  @Override
  void dispose();

}

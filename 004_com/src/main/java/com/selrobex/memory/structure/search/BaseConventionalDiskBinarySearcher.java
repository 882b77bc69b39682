package com.selrobex.memory.structure.search;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.search.resource.ConventionalResourceProvider;
import com.selrobex.memory.structure.search.resource.DiskConventionalResourceProvider;

import java.util.function.Supplier;

/**
 * <p>
 * Provides a basic implementation to retrieve the data of a slot through a
 * {@link DiskConventionalResourceProvider}, which resolves data stored on disk or in memory.
 */
abstract class BaseConventionalDiskBinarySearcher extends ConventionalBinarySearcher {
  /**
   * Created once per searcher and reused across init and close cycles. It turns an index position
   * into the slot's data input.
   */
  protected final ConventionalResourceProvider mIndexResourceProvider;

  public BaseConventionalDiskBinarySearcher(MemoryContext theMemoryContext,
                                            FileReader theDefaultFileReader,
                                            Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier,
                                            MemoryBlockChainFactory theMemoryBlockChainFactory) {
    super(theMemoryContext);
    mIndexResourceProvider = new DiskConventionalResourceProvider(theMemoryContext,
                                                                  theDefaultFileReader,
                                                                  theDataMemoryBlockChainSupplier,
                                                                  theMemoryBlockChainFactory);
  }

  /**
   * Initializes the searcher to use an index.
   *
   * @param theIndex - The index to use in the search
   */
  @Override
  public void init(BinaryIndex theIndex) {
    // The index must be open before the provider, because getDataInput passes mIndex to it.
    super.init(theIndex);

    mIndexResourceProvider.open();
  }

  @Override
  protected TapeElementInput getDataInput(long theIndexPosition) {
    return mIndexResourceProvider.getDataInput(mIndex, theIndexPosition);
  }

  /**
   * Closes and releases the binary index used by this searcher.
   */
  @Override
  public void close() {
    // The index is closed first, then the provider.
    super.close();

    mIndexResourceProvider.close();
  }

  @Override
  public void dispose() {
    // close() runs here and again inside super.dispose(), so both close paths must tolerate a
    // second call. The provider is disposed last.
    close();

    super.dispose();
    mIndexResourceProvider.dispose();
  }
}

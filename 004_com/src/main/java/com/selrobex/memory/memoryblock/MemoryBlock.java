package com.selrobex.memory.memoryblock;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.MemoryAccessor;

/**
 * A block is a data region of getBlockSize() bytes plus HEADER_SIZE bytes reserved for the block's
 * own bookkeeping.
 */
public interface MemoryBlock extends MemoryAccessor, Disposable{

    /**Size of  reserved space for blocking needs*/
    final static int HEADER_SIZE = 40;

    /**
     * Adds the fixed header to the data size. Example: 1024 data bytes give 1064 total bytes.
     */
    static int computeTotalBlockSize(int theBlockSize){
        return  theBlockSize + HEADER_SIZE;
    }

    /**Size of block in bytes in memory */
    int getBlockSize();

    /**Return size of block in bytes in memory with header*/
    default int getTotalBlockSize(){
        // Derived from getBlockSize(), so implementations only need to report the data size.
        return  computeTotalBlockSize(getBlockSize());
    }

    /**Return type of block. @see {@link MemoryType}*/
    MemoryType type();

    /**Return MemoryAccessor to reserved space (header) in block.
     * Block header should be used only for blocking needs.*/
    MemoryAccessor getHeader();

    /**
     * The method is used to copy data to block from reader.
     * It depends on block type how data will be transferred
     *
     * @param theReader
     * @param theDstOffset
     * @param theLength
     */
    void copyFromReader(ByteReader theReader, int theDstOffset, int theLength);

    /**
     * Method is equivalent to copying a portion of one array to another,
     * but it is executed by means of the block
     *
     * @param theSourceMemoryBlock from which data will be copied.
     * @param theSourceBlockOffset the offset from which the source block will be copied
     * @param theTargetBlockOffset the offset from which the method will start copying data to current block
     * @param theBytesToCopy       the length to be copied
     */
    void copyFromMemoryBlock(MemoryBlock theSourceMemoryBlock,
                             int theSourceBlockOffset,
                             int theTargetBlockOffset,
                             int theBytesToCopy);

    /**
     * Method is equivalent to copying a portion of one array to another,
     * but it is executed by means of the block
     *
     * @param theTargetData     the array to which the data will be written
     * @param theTargetOffset   the offset from which the target array will be copied
     * @param theSourceOffset   the offset from which the source array will be copied
     * @param theLength         the length to be copied
     */

    int read(byte[] theTargetData,
             int theTargetOffset,
             int theSourceOffset,
             int theLength);

    /**
     * Method is equivalent to copying a portion of one array to another,
     * but it is executed by means of the block
     *
     * @param theTargetAddress the address to which the data will be written
     * @param theSourceOffset   the offset from which the source array will be copied
     * @param theLength         the length to be copied
     */

    int read(long theTargetAddress,
             int theSourceOffset,
             int theLength);

}

/*
 * A stateless chain shared through INSTANCE that holds no block and keeps no counts. Because
 * isEmpty is true and obtainNext is false, DiskInput.checkMemoryBlock fails for it and DiskInput
 * serves every read straight from the file.
 */
package com.selrobex.memory.structure.input.impl;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;

import java.io.File;

/**
 * A chain that holds no blocks: it reports itself empty, other queries return 0, false or null, and every change is ignored.
 */
final class DummyMemoryBlockChain implements MemoryBlockChain {

	/**
	 * One shared instance suffices since nothing is stored; the private constructor keeps it the
	 * only one.
	 */
	static final MemoryBlockChain INSTANCE = new DummyMemoryBlockChain();

	private DummyMemoryBlockChain() {

	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public void clear() {

	}

	@Override
	public void reset() {

	}

	@Override
	public int currentBlockOffset() {
		return 0;
	}

	@Override
	public int currentIndex() {
		return 0;
	}

	@Override
	public boolean isEmpty() {
		// Reports empty, matching a size of 0, so isEmpty checks send callers down their
		// empty-chain path. current() and get() return null.
		return true;
	}

	@Override
	public boolean gotoNext() {
		return false;
	}

	/**
	 * The acquire, obtain and check calls all report that no block could be had, so callers never
	 * get a current block to write into.
	 */
	@Override
	public boolean acquireNext() {
		return false;
	}

	@Override
	public boolean obtainNext() {
		return false;
	}

	@Override
	public boolean checkNext() {
		return false;
	}

	/**
	 * Removal and lookup return null instead of a block.
	 */
	@Override
	public MemoryBlock remove(final int index) {
		return null;
	}

	@Override
	public MemoryBlock pop() {
		return null;
	}

	@Override
	public void chop() {

	}

	@Override
	public void release(final int index) {

	}

	@Override
	public MemoryBlock current() {
		return null;
	}

	@Override
	public MemoryBlock get(final int index) {
		return null;
	}

	@Override
	public void setCurrentBlock(final int index) {

	}

	@Override
	public void add(final MemoryBlock theMemoryBlock) {

	}

	/**
	 * No spilled file is ever recorded; setSpilledFile below drops its argument.
	 */
	@Override
	public File getSpilledFile() {
		return null;
	}

	@Override
	public void setSpilledFile(final File file) {

	}

	@Override
	public void releaseUnusedBlocks() {

	}

	@Override
	public int getActualBlocksCount() {
		return 0;
	}

	/**
	 * Every element and byte counter reads 0, and the setters and increments below leave it there.
	 */
	@Override
	public long getTotalElementsCount() {
		return 0;
	}

	@Override
	public long getMemoryElementsCount() {
		return 0;
	}

	@Override
	public long getTotalSpilledBytes() {
		return 0l;
	}

	@Override
	public void setCurrentBlockOffset(final int theOffset) {

	}

	@Override
	public void setActualBlocksCount(final int theActualBlocksCount) {

	}

	@Override
	public void setMemoryElementsCount(final long theMemoryElementsCount) {

	}

	@Override
	public void incrementTotalSpilledBytes(final long theSpilledBytes) {

	}

	@Override
	public void incrementActualBlocksCount() {

	}

	@Override
	public void incrementMemoryElementsCount() {

	}

	@Override
	public void incrementTotalElementsCount() {

	}

	@Override
	public void incrementCurrentBlockIndex() {

	}

	@Override
	public void setTotalElementsCount(final long theTotalElementsCount) {

	}

	@Override
	public void setTotalSpilledElementsCount(final long theTotalSpilledElementsCount) {

	}

	@Override
	public long getTotalSpilledElementsCount() {
		return 0l;
	}

	@Override
	public void setTotalSpilledBytes(final long theSpilledBytes) {

	}

	@Override
	public void setPayLoad(final long thePayLoad) {

	}

	@Override
	public long getPayLoad() {
		return 0l;
	}

	@Override
	public void setMemoryBlock(final int theDstIndex, final MemoryBlock theMemoryBlock) {

	}

	/**
	 * Holds nothing, so there is nothing to release.
	 */
	@Override
	public void dispose() {

	}
}

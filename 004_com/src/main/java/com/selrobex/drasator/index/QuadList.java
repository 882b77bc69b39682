/*
 * Fixed-capacity buffer of Quad references: add appends at size and returns true once the array is
 * full, adding past capacity throws ArrayIndexOutOfBoundsException, and clear only resets size.
 */
package com.selrobex.drasator.index;

public class QuadList {

	public final Quad [] data;
	public int size;

	public QuadList(int bucketSize) {
		data = new Quad[bucketSize];
		size = 0;
	}

	public boolean add(Quad stmt) {
		data[size++] = stmt;
		return size == data.length;
	}

	public boolean isEmpty() {
		return size==0;
	}

	public boolean isFull() {
		return size==data.length;
	}

	public void clear() {
		size = 0;
	}

	public int size() {
		return size;
	}

	public Quad[] quads() {
		return data;
	}

}

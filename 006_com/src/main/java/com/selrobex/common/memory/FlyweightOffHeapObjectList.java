package com.selrobex.common.memory;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.math.LongMath;

import java.util.Iterator;

/**
 * A flyweight off heap object list
 */
final class FlyweightOffHeapObjectList<T> implements OffHeapList<T>, MemoryFlyweight {



    private final MemoryPool mMemoryPool;

    private ObjectSerializer<T> mSerializer;

    private ListReference mListInfo;

    private FlyweightOffHeapObjectList(MemoryPool thePool, ObjectSerializer<T> theSerializer, ListReference theReference) {
        mSerializer = theSerializer;
        mListInfo = theReference;
        mMemoryPool = thePool;
    }

    /**
     * Creates a new off-heap list using the memory pool, the serializer and a default initial size
     *
     * @param thePool the memory pool
     * @param theSerializer the serializer for the elements
     * @return the info address
     */
    public static <T> long create(MemoryPool thePool, ObjectSerializer<T> theSerializer) {
        // Default capacity of 16 elements.
        return create(thePool, theSerializer, 16);
    }

    /**
     * Create a new off-heap list using the memory pool and the initial size
     *
     * @param thePool the memory pool
     * @param theSerializer the serializer for the elements
     * @param theExpectedSize the initial size
     * @return the info address
     */
    public static <T> long create(MemoryPool thePool, ObjectSerializer<T> theSerializer, long theExpectedSize) {
        // Rounds up to a power of two: 10 gives 16, 16 stays 16, and 17 gives 32.
        long aExpectedSize = LongMath.ceilingPowerOfTwo(Math.max(theExpectedSize, 1L));
        OffHeapObjectArray<T> aArray = OffHeapObjectArray.create(thePool, theSerializer, aExpectedSize);
        // The list info stores the array's address. The returned long is the info address, not the
        // array's.
        ListReference aRef = ListReference.allocate(thePool);
        aRef.objectAddress(aArray.address());
        return aRef.address();
    }

    /**
     * Create a flyweight view over the address in the memory arena
     *
     * @param thePool the memory pool
     * @param theSerializer the serializer for the elements
     * @param theInfoAddress the address of the list info
     * @param <T> the element type
     * @return the view
     */
    public static <T> FlyweightOffHeapObjectList<T> view(MemoryPool thePool, ObjectSerializer<T> theSerializer, long theInfoAddress) {
        return view(thePool, theSerializer, new ListReference(theInfoAddress));
    }

    /**
     * Create a view
     *
     * @param thePool the memory pool
     * @param theSerializer the serializer for the elements
     * @param theInfo the list info
     * @param <T> the element type
     * @return the view
     */
    public static <T> FlyweightOffHeapObjectList<T> view(MemoryPool thePool, ObjectSerializer<T> theSerializer, ListReference theInfo) {
        return new FlyweightOffHeapObjectList<T>(thePool, theSerializer, theInfo);
    }

    /**
     * Re-read from the list info on every call, so after a grow every view over the same info sees
     * the new array.
     */
    private OffHeapObjectArray<T> array() {
        return OffHeapObjectArray.view(mMemoryPool, mSerializer, mListInfo.objectAddress());
    }

    @Override
    public long address() {
        return mListInfo.address();
    }

    @Override
    public String toString() {
        return String.format("ObjectListView(%s/%s)", mListInfo.listSize(), array().length());
    }

    /**
     * Repoints this view at another list info; the serializer stays unless the two-argument
     * overload is used.
     */
    @Override
    public void setAddress(long theAccess) {
        mListInfo.setAddress(theAccess);
    }

    public void setAddress(long theAccess, ObjectSerializer<T> theSerializer) {
        setAddress(theAccess);
        mSerializer = theSerializer;
    }

    @Override
    public boolean add(T theObj) {
        OffHeapObjectArray<T> aArray = array();
        long aSize = mListInfo.listSize();
        // When size equals capacity, capacity doubles; for example, 16 full slots are copied into
        // a 32-slot array.
        if (mListInfo.listSize() == array().length()) {
            // grow
            OffHeapObjectArray<T> aNewArray = OffHeapArrays.copyOf(aArray, aArray.length() << 1);
            try {
                // The new address is recorded before the old array is disposed. The finally block
                // disposes the old array even if the update throws.
                mListInfo.updateListInfo(aNewArray.address(), aSize);
            } finally {
                aArray.dispose();
            }
            aArray = aNewArray;
        }

        // set the object in the array
        aArray.set(aSize, theObj);

        // increment list size
        mListInfo.listSize(aSize + 1);
        return true;
    }

    @Override
    public boolean contains(T theObj) {
        // Null never matches, because stored elements are compared with their own equals.
        if (theObj == null) {
            return false;
        }

        for (T aObj : this) {
            if (aObj.equals(theObj)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean addAll(Iterable<T> theElems) {
        Preconditions.checkNotNull(theElems);

        boolean aChanged = false;
        for (T aObj : theElems) {
            // add is evaluated before the || so it runs for every element. Since add always
            // returns true, any non-empty input reports a change.
            aChanged = add(aObj) || aChanged;
        }

        return aChanged;
    }

    @Override
    public long size() {
        return mListInfo.listSize();
    }

    @Override
    public boolean isEmpty() {
        return (mListInfo.listSize() == 0);
    }

    @Override
    public void clear() {
        // The backing array is cleared but not disposed, so its capacity is kept.
        array().clear();
        mListInfo.listSize(0);
    }

    @Override
    public boolean remove(T theObj) {
        // Unlike contains, a null argument is rejected here.
        Preconditions.checkNotNull(theObj);

        OffHeapObjectArray<T> aArray = array();

        long aSize = mListInfo.listSize();
        long aIndex = 0;
        // Only the first equal element is removed.
        for (T aObj : aArray) {
            if (Objects.equal(aObj, theObj)) {
                aArray.remove(aIndex);
                mListInfo.listSize(aSize - 1);
                return true;
            }
            aIndex++;
        }
        return false;
    }

    @Override
    public boolean removeAll(Iterable<T> theElems) {
        Preconditions.checkNotNull(theElems);

        boolean aChanged = false;

        for (T aObj : theElems) {
            // remove is evaluated first so each element gets its own removal attempt. One match
            // per element is removed.
            aChanged = remove(aObj) || aChanged;
        }

        return aChanged;
    }

    @Override
    public void dispose() {
        // TODO delete (or mark as empty) the objects being maintained as well

    }

    @Override
    public Iterator<T> iterator() {
        return new AbstractIterator<T>() {
            // The size is re-read on every step, so adds or removes made during iteration change
            // where it stops.
            private int mIndex = 0;

            @Override
            protected T computeNext() {
                if (mIndex >= mListInfo.listSize()) {
                    return endOfData();
                }
                return get(mIndex++);
            }
        };
    }

    @Override
    public void set(long theIndex, T theValue) {
        // Bounds are the list size, not the array capacity. Slots beyond the size cannot be
        // written through set.
        if ((theIndex < 0) || (theIndex >= mListInfo.listSize())) {
            throw new IndexOutOfBoundsException(String.format("%s : %s", theIndex, mListInfo.listSize()));
        }
        Preconditions.checkNotNull(theValue);
        array().set(theIndex, theValue);
    }

    @Override
    public T get(long theIndex) {
        if ((theIndex < 0) || (theIndex >= mListInfo.listSize())) {
            throw new IndexOutOfBoundsException(String.format("%s : %s", theIndex, mListInfo.listSize()));
        }
        return array().get(theIndex);
    }

    @Override
    public void remove(long theIndex) {
        if ((theIndex < 0) || (theIndex >= mListInfo.listSize())) {
            throw new IndexOutOfBoundsException(String.format("%s : %s", theIndex, mListInfo.listSize()));
        }
        array().remove(theIndex);
        mListInfo.listSize(mListInfo.listSize() - 1);
    }

    @Override
    public T get(long theIndex, T theInterface) {
        if ((theIndex < 0) || (theIndex >= mListInfo.listSize())) {
            throw new IndexOutOfBoundsException(String.format("%s : %s", theIndex, mListInfo.listSize()));
        }
        return array().get(theIndex, theInterface);
    }

}

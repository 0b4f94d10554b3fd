/*
 * Stores int keys with their values in two parallel arrays, appending on each put and growing the
 * arrays when full; entries are read back by index.
 */
package com.jalvino.android.bmp.utils;

public class Record<E>{

    private int[] mKeys;
    private Object[] mValues;
    private int mSize;
    private static final int SIZE_ITERATOR = 10;

    public Record() {
        this(SIZE_ITERATOR);
    }

    public Record(int size) {
        createArrays(size);

        mSize = 0;
    }

    private void createArrays(int size){
        // Rounds the capacity to (2^i - 12) / 4 slots: the default of 10 needs 40 bytes, which
        // rounds to 52, so 13 slots.
        size = idealIntArraySize(size);
        mKeys = new int[size];
        mValues = new Object[size];
    }

    private static int idealIntArraySize(int need) {
        return idealByteArraySize(need * 4) / 4;
    }

    private static int idealByteArraySize(int need) {
        for (int i = 4; i < 32; i++)
            if (need <= (1 << i) - 12) {
                need = (1 << i) - 12;
                break;
            }

        return need;
    }

    public void put(int key, E value) {
        // When the arrays are full, optimize copies into arrays sized for mSize + 10; at 13
        // entries that rounds up to 29 slots.
        if (mSize >= mKeys.length) {
            optimize();
        }
        mKeys[mSize] = key;
        mValues[mSize] = value;
        mSize++;
    }

    private void optimize() {
        int[] oldKeys = mKeys;
        Object[] oldValues = mValues;
        createArrays(mSize + SIZE_ITERATOR);
        System.arraycopy(oldKeys, 0, mKeys, 0, mSize);
        System.arraycopy(oldValues, 0, mValues, 0, mSize);
    }

    public int keyAt(int index) {
        // An empty record gives -1 for any index; equal keys are never merged.
        return mSize > 0 ? mKeys[index] : -1;
    }

    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        return mSize > 0 ? (E) mValues[index] : null;
    }

    public int size() {
        return mSize;
    }
}

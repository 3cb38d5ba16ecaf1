/*
 * Carries an array of InputRange objects through a Parcel by flattening each one into an int
 * array. A list built from InputRange objects holds wrappers and creates the int arrays only when
 * it is written. A list read from a Parcel holds only the int arrays and creates wrappers on first
 * request. Both forms are cached once built, and each wrapper uses its array itself rather than a
 * copy.
 */
package com.elnovex.recognizer.latest.impl.remote;

import android.os.Parcel;

import com.elnovex.recognizer.latest.InputRange;

public class InputRangeList {

    private int[][] mData;

    private InputRangeImpl[] mInputRangeArray;

    public InputRangeList(InputRange[] inputRanges) {
        mInputRangeArray = new InputRangeImpl[inputRanges.length];
        for (int i = 0; i < inputRanges.length; i++) {
            mInputRangeArray[i] = new InputRangeImpl(inputRanges[i]);
        }
    }

    public InputRangeList(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // Parcel layout is the number of ranges, then one int array per range as written by
        // writeIntArray, which carries its own length.
        int length = in.readInt();
        mData = new int[length][];
        for (int i = 0; i < length; i++) {
            mData[i] = in.createIntArray();
        }
    }

    public void writeToParcel(Parcel out) {
        prepareData();

        final int length = mData.length;
        out.writeInt(length);
        for (int i = 0; i < length; i++) {
            out.writeIntArray(mData[i]);
        }
    }

    public InputRange[] getInputRangeArray() {
        prepareInputRangeArray();

        return mInputRangeArray;
    }

    private void prepareInputRangeArray() {
        // This branch runs only for a list read from a Parcel, since the other constructor fills
        // the wrapper array at once.
        if (mInputRangeArray == null) {
            mInputRangeArray = new InputRangeImpl[mData.length];
            for (int i = 0; i < mData.length; i++) {
                mInputRangeArray[i] = new InputRangeImpl(mData[i]);
            }
        }
    }

    private void prepareData() {
        if (mData == null) {
            mData = new int[mInputRangeArray.length][];
            for (int i = 0; i < mData.length; i++) {
                mData[i] = mInputRangeArray[i].getData();
            }
        }
    }

    /**
     * Offsets skip slot 0, which holds the count.
     */
    private static int getStartStrokePosition(int index) {
        return 4 * index + 1;
    }

    private static int getStartPointPosition(int index) {
        return 4 * index + 2;
    }

    private static int getEndStrokePosition(int index) {
        return 4 * index + 3;
    }

    private static int getEndPointPosition(int index) {
        return 4 * index + 4;
    }

    private class InputRangeImpl implements InputRange {

        private int[] mInputRange;

        /**
         * Uses the given array as it is; its first int must be the entry count.
         */
        public InputRangeImpl(int[] data) {
            mInputRange = data;
        }

        public InputRangeImpl(InputRange inputRange) {
            int length = inputRange.getCount();
            // Slot 0 holds the entry count, followed by four ints per entry: start stroke, start
            // point, end stroke, end point. For a count of 2 the array has 9 ints, and entry 1
            // uses slots 5 to 8.
            int[] data = new int[4 * length + 1];
            data[0] = length;
            for (int i = 0; i < length; i++) {
                data[getStartStrokePosition(i)] = inputRange.getStartStroke(i);
                data[getStartPointPosition(i)] = inputRange.getStartPoint(i);
                data[getEndStrokePosition(i)] = inputRange.getEndStroke(i);
                data[getEndPointPosition(i)] = inputRange.getEndPoint(i);
            }
            mInputRange = data;
        }

        public int[] getData() {
            return mInputRange;
        }

        public int getCount() {
            return mInputRange[0];
        }

        public int getStartStroke(int index) {
            return mInputRange[getStartStrokePosition(index)];
        }

        public int getStartPoint(int index) {
            return mInputRange[getStartPointPosition(index)];
        }

        public int getEndStroke(int index) {
            return mInputRange[getEndStrokePosition(index)];
        }

        public int getEndPoint(int index) {
            return mInputRange[getEndPointPosition(index)];
        }

    }
}

/*
 * Holds an immutable int attribute value with type code 1; two values are equal when their ints
 * match.
 */
package com.elnovex.dom;

public final class IntValue extends Value {

    private final int mValue;

    public IntValue(int v) {
        this.mValue = v;
    }

    public int getType() {
        return 1;
    }

    public int getInt() {
        return mValue;
    }

    @Override
    public int hashCode() {
        // The int itself serves as the hash, so equal values hash alike.
        return mValue;
    }

    @Override
    public boolean equals(Object ob) {
        boolean result = false;

        if (ob instanceof IntValue) {
            IntValue b = (IntValue) ob;
            if (mValue == b.mValue) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "[" + mValue + "]";
    }
}

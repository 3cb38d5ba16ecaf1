/*
 * Holds an immutable float attribute value with type code 3, compared and hashed by its bit
 * pattern.
 */
package com.elnovex.dom;

public final class FloatValue extends Value {

    private final float mValue;

    public FloatValue(float v) {
        this.mValue = v;
    }

    public int getType() {
        return 3;
    }

    public float getFloat() {
        return mValue;
    }

    @Override
    public int hashCode() {
        // With bit patterns, NaN equals itself while 0.0 and -0.0 differ, and hashCode agrees with
        // equals.
        return Float.floatToIntBits(mValue);
    }

    @Override
    public boolean equals(Object ob) {
        boolean result = false;

        if (ob instanceof FloatValue) {
            FloatValue b = (FloatValue) ob;
            // Only identical float values compare equal, consistent with hashCode.
            if (Float.floatToIntBits(mValue) == Float.floatToIntBits(b.mValue)) {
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

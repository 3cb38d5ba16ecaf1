/*
 * Converts between a Transform attribute holding an android.graphics.Matrix and a DOM value under
 * local name 512. ValueUtils does the matrix encoding in both directions.
 */
package com.elnovex.eink.builder.bridge;

import android.graphics.Matrix;

import com.elnovex.dom.Value;
import com.elnovex.eink.style.Transform;
import com.elnovex.util.ValueUtils;

public class TransformBridge extends AbstractBridge {
    @Override
    public int getLocalName() {
        return 512;
    }

    @Override
    public Value buildValue(Object attribute) {
        Value value = null;
        if (attribute != null) {
            Transform transform = (Transform) attribute;
            Matrix mtx = transform.getValue();
            // A Transform without a matrix writes no value, the same as a null attribute.
            if (mtx != null) {
                value = ValueUtils.toValue(mtx);
            }
        }

        return value;
    }

    @Override
    public Transform buildAttribute(Value value) {
        Matrix mtx = ValueUtils.toTransform(value);
        // Returns null rather than a Transform when ValueUtils yields no matrix, unlike the
        // numeric bridges, which default to 0.
        return mtx == null ? null : new Transform(mtx);
    }

}

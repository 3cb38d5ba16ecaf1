/*
 * Stand-in for the pen manager service interface of the pen device's system (an AIDL interface of
 * the device firmware, which can't be had here). It has no remote proxy: asInterface answers only
 * a binder that is itself an IPenManager, so off the device the pen service is absent and
 * com.elnovex.util.PenUtilsOld reports it invalid.
 */
package com.elnovex.aidls;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IPenManager extends IInterface {

    abstract class Stub extends Binder implements IPenManager {
        private static final String DESCRIPTOR = "com.elnovex.aidls.IPenManager";

        public static IPenManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IPenManager ? (IPenManager) iin : null;
        }
    }
}

/*
 * Stand-in for WPS Office's AIDL interface cn.wps.moffice.service.OfficeService (WPS second-
 * development kit, not served by any registry). Only an in-process service can be reached: with no
 * WPS installed, asInterface gives null for any other binder.
 */
package cn.wps.moffice.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.wps.moffice.service.doc.Document;

public interface OfficeService extends IInterface {

	Document openWordDocument(String path, String password, Intent intent) throws RemoteException;

	abstract class Stub extends Binder implements OfficeService {

		private static final String DESCRIPTOR = "cn.wps.moffice.service.OfficeService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static OfficeService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof OfficeService) {
				return (OfficeService) local;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}

/*
 * Stand-in for WPS Office's AIDL interface cn.wps.moffice.service.doc.View (WPS second-development
 * kit, not served by any registry).
 */
package cn.wps.moffice.service.doc;

import android.os.RemoteException;

public interface View {

	void putShowRevisionsAndComments(boolean show) throws RemoteException;
}

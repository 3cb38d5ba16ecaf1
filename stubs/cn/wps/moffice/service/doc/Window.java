/*
 * Stand-in for WPS Office's AIDL interface cn.wps.moffice.service.doc.Window (WPS second-development
 * kit, not served by any registry).
 */
package cn.wps.moffice.service.doc;

import android.os.RemoteException;

public interface Window {

	View getView() throws RemoteException;
}

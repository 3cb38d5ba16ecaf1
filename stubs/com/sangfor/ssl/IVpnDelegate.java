/*
 * Stand-in for Sangfor's SSL VPN SDK interface com.sangfor.ssl.IVpnDelegate (vendor jar, not served
 * by any registry): the callbacks through which SangforAuth answers.
 */
package com.sangfor.ssl;

public interface IVpnDelegate {

	void vpnCallback(int vpnResult, int authType);

	void vpnRndCodeCallback(byte[] data);

	void reloginCallback(int status, int result);
}

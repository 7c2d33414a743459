/*
 * A stateless static check. An interface that is up says nothing about whether any remote host can
 * be reached.
 */
package com.Evvador.popsmoke;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells without a Context whether the device has a network: some interface other than loopback
 * is up.
 */
public final class ConnectivityChecker
{
	public static boolean isConnected()
	{
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces returns null when the device has no interfaces, which counts as
			// not connected.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		}
		catch (SocketException ex) {
			// No interfaces can be read
		}
		return false;
	}
}

package com.JalsaVo.Fullalbum;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** Whether the offline cache may be used now: the state of the external storage and of the network. */
public final class NetworkPolicy {

	private NetworkPolicy() {
	}

	/** The cache folder is on the external storage: it is there while that is mounted. */
	public static boolean isCacheAllowed() {
		// Storage that is mounted read-only does not count.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Downloads need the cache folder and a network interface that is up, other than loopback. */
	public static boolean isDownloadAllowed() {
		if (!isCacheAllowed())
			return false;
		try {
			// An interface that is up shows only that some link exists, not that the server is
			// reachable.
			for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (network.isUp() && !network.isLoopback())
					return true;
			}
		} catch (SocketException e) {
			// no interface can be read: no network
		}
		return false;
	}
}

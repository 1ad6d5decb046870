package com.telsarix.com;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Network checks for the audio cache.
 */
public final class NetworkUtils {

	/* static members only */
	private NetworkUtils() {
	}

	/***
	 * Queued tracks are downloaded automatically only when downloads are allowed and an unmetered
	 * link is up: a Wi-Fi ("wlan...") or Ethernet ("eth...") interface that is up and has an
	 * address. Mobile data ("rmnet...", "ccmni...") does not count. It takes no Context, so it
	 * reads the interfaces directly.
	 * @return true if automatic downloads are allowed
	 */
	public static boolean isAutoDownloadAllowed() {
		if (!DownloadPolicy.isDownloadAllowed())
			return false;
		try {
			// getNetworkInterfaces gives null when there are no interfaces
			Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface nif : nifs == null ? Collections.<NetworkInterface>emptyList() : Collections.list(nifs)) {
				String name = nif.getName();
				if ((name.startsWith("wlan") || name.startsWith("eth")) && nif.isUp() &&
						nif.getInetAddresses().hasMoreElements())
					return true;
			}
		}
		catch (SocketException x) {
			// interfaces cannot be read: treat as no unmetered link
		}
		return false;
	}
}

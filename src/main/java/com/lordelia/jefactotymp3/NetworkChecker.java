/*
 * Reports whether any non-loopback network interface is up, as a rough test that a network is
 * usable.
 */
package com.lordelia.jefactotymp3;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * True when an interface other than loopback is up.
     */
    static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The interface list may be null when none exist, which falls through to false.
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A listing failure counts as no network.
            e.printStackTrace();
        }
        return false;
    }
}

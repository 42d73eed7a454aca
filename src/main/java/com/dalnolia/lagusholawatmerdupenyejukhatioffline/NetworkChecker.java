package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device is connected to a network.
 */
final class NetworkChecker {

    private NetworkChecker() {
    }

    /** True when a network interface other than loopback is up and has an address. */
    static boolean isConnected() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback() && network.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}

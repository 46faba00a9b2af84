package com.dalnetor.lumba;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * Whether any network interface other than loopback is up. It says nothing of whether a host
     * can be reached; a download that fails reports that itself.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Null when the machine has no interface at all
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // Interfaces that cannot be read count as none
        }
        return false;
    }
}

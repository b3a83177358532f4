/*
 * Collects the text form of each address on the device's network interfaces, loopback left out.
 */
package com.talvivan.collect.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Network information of the device
 */
public class NetworkUtil {

    /**
     * The addresses of every network interface, loopback left out.
     */
    public static List<String> getIpAddresses() throws SocketException {
        List<String> ipAddresses = new ArrayList<>();
        // IPv4 and IPv6 addresses are both kept, in interface order. A device with only loopback
        // gives an empty list, and a failure to list the interfaces throws SocketException.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (!address.isLoopbackAddress()) {
                    ipAddresses.add(address.getHostAddress());
                }
            }
        }
        return ipAddresses;
    }
}

package com.sensorsdata.logagent.utils;

import com.sensorsdata.logagent.log.CustomDailyRollingFileAppender;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Appender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvUtils {
    private static final Logger logger = LoggerFactory.getLogger(EnvUtils.class);

    private EnvUtils() {}

    /**
     * 获取本地的Hostname.
     * @return Hostname of the Current Host
     * @throws UnknownHostException Will be thrown if the Hostname is unknown or empty
     */
    public static String getCanonicalHostName() throws UnknownHostException {
        // Unlike the overload that takes a default, an empty name is rejected with
        // UnknownHostException.
        String hostName = InetAddress.getLocalHost().getCanonicalHostName();

        if (StringUtils.isEmpty(hostName)) {
            throw new UnknownHostException("Hostname is empty.");
        }
        return hostName;
    }

    /**
     * 获取本地的Hostname. 当获取失败是，返回指定Hostname
     * @return Hostname of the Current Host
     */
    public static String getCanonicalHostName(String defaultName) {
        // Only UnknownHostException maps to defaultName; an empty name is returned as it is.
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return defaultName;
        }
    }

    /**
     * Provide instance locking capability by checking file lock and returns information whether
     * or not the lock was acquired. If we fail to lock the file, false is returned.
     * @param lockFile filename to lock
     * @return true if created/locked the specified file
     */
    public static boolean lockInstance(String lockFile) {
        // Returns false both when another process holds the lock and on any I/O error. On success
        // the file and lock stay open for the life of the JVM, because closing the channel would
        // release the lock.
        try {
            final File file = new File(lockFile);
            final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
            final FileLock fileLock = randomAccessFile.getChannel().tryLock();
            if (fileLock == null) {
                randomAccessFile.close();
                return false;
            }
            randomAccessFile.setLength(0);
            randomAccessFile.write(getMyPid().getBytes());
            // Remove file when shutting down and release file lockers
            Runtime.getRuntime()
                .addShutdownHook(
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The lock is released and the file closed before the delete, so
                                // the file is no longer held open when it is removed.
                                fileLock.release();
                                randomAccessFile.close();
                                Files.delete(Paths.get(lockFile));
                            } catch (Exception e) {
                                logger.error("Unable to remove lock file: " + lockFile, e);
                            }
                        }
                    });
            return true;
        } catch (Exception e) {
            logger.error("Unable to create and/or lock file: " + lockFile, e);
        }
        return false;
    }

    public static String getMyPid() {
        // On HotSpot the bean name has the form "pid@host", e.g. "12345@node1" gives "12345".
        return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    }

    /**
     * 从log4j的Appender中得到日志文件的目录.
     * @param logger Logger
     * @return String 日志文件的目录
     */
    public static String getLoggerOutputPathFromAllAppenders(org.apache.log4j.Logger logger) {
        // Only the first CustomDailyRollingFileAppender counts. Returns null when the logger has
        // none.
        String logPath = null;
        Enumeration enumeration = logger.getAllAppenders();
        while (enumeration.hasMoreElements()) {
            Appender appender = (Appender) enumeration.nextElement();
            if (appender instanceof CustomDailyRollingFileAppender) {
                logPath = ((CustomDailyRollingFileAppender) appender).getFile();
                break;
            }
        }
        if (logPath == null) {
            return null;
        }
        // Strips the file name and keeps the trailing separator, e.g. "/var/log/agent/agent.log"
        // gives "/var/log/agent/". lastIndexOf keeps a directory of the same name intact.
        String oldFileName = Paths.get(logPath).getFileName().toString();
        return logPath.substring(0, logPath.lastIndexOf(oldFileName));
    }

    /**
     * Checks if the IP address given is one of the local interfaces.
     *
     * @param host Host address to check.
     * @return true if the IP address given is an IP address of one of the local interfaces.
     *         false otherwise.
     */
    public static boolean isThisMyIpAddress(String host) {
        // Resolves names through DNS, so this may block. A name that does not resolve counts as
        // not local.
        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return false;
        }

        // Check if it's local address
        if (address.isAnyLocalAddress() || address.isLoopbackAddress()) {
            return true;
        }

        // Check if it's defined in Network Interfaces
        try {
            // Returns non-null only when some local interface is bound to exactly this address.
            return NetworkInterface.getByInetAddress(address) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    /**
     * Checks if hostA is same host with hostB.
     *
     * @param hostA Host A to check.
     * @param hostB Host B to check.
     * @return true if both are local addresses or resolve to the same address.
     *         false otherwise.
     */
    public static boolean isSameHost(String hostA, String hostB) {
        // Two different local names, e.g. "localhost" and the machine's own IP, count as the same
        // host even though their addresses differ.
        if (isThisMyIpAddress(hostA) && isThisMyIpAddress(hostB)) {
            return true;
        }
        try {
            InetAddress addressA = InetAddress.getByName(hostA);
            InetAddress addressB = InetAddress.getByName(hostB);
            return addressA.equals(addressB);
        } catch (Exception e) {
            logger.error("check same host " + hostA + " ," + hostB + " failed", e);
            return false;
        }
    }

    /**
     * Get NetworkInterface which is the network interface of routing table to access a target host.
     *
     * @param target The target host to check.
     * @return The network interface of given target host.
     */
    private static NetworkInterface getNetworkInterfaceByTarget(String target) {
        try {
            // Connecting a UDP socket makes the OS pick the local address it would route through
            // to reach the target, without sending any packet. Returns null when the target does
            // not resolve.
            try(DatagramSocket socket = new DatagramSocket();) {
                InetAddress targetAddress = InetAddress.getByName(target);
                // Since UDP is a connectionless transmission protocol,
                // connect() actually does nothing until send() or receive() is executed. Any port
                // but 0 does, since JDK 17 refuses to connect to port 0.
                socket.connect(targetAddress, 9);
                return NetworkInterface.getByInetAddress(socket.getLocalAddress());
            }
        } catch (SocketException | UnknownHostException e) {
            logger.warn("Get network interface by target '" + target + "' failed", e);
            return null;
        }
    }

    /**
     * Get mac address from network interface.
     *
     * @param networkInterface The network interface to read mac address from.
     * @return The mac address of given network interface.
     */
    private static String getMacAddressFromNetworkInterface(NetworkInterface networkInterface)
            throws SocketException {

        StringBuilder stringBuilder = new StringBuilder();

        // Null for interfaces without a hardware address, such as loopback.
        byte[] mac = networkInterface.getHardwareAddress();
        if (mac == null) {
            return null;
        }

        // Formats each byte as two upper-case hex digits joined by ':', e.g. 00 1A 2B 3C 4D 5E
        // gives "00:1A:2B:3C:4D:5E".
        for (int i = 0; i < mac.length; i++) {
            stringBuilder.append(String.format("%02X%s",
                    mac[i],
                    (i < mac.length - 1) ? ":" : ""));
        }

        return stringBuilder.toString();
    }

    /**
     * Get mac address of the network interface used to reach the target.
     *
     * @param target The target host to get mac address for.
     * @return The mac address of the matching network interface, or null if it cannot be determined.
     */
    private static String getMacAddressByTarget(String target) {
        NetworkInterface networkInterface = getNetworkInterfaceByTarget(target);

        if (networkInterface != null) {
            try {
                return getMacAddressFromNetworkInterface(networkInterface);
            } catch (SocketException e) {
                logger.warn("Get mac address by target '" + target + "' failed", e);
            }
        }

        return null;
    }

    /**
     * The host key will be used to distinguish the log data of which host we collect.
     *
     * @param target The target host to get host key. See getMacAddressByTarget.
     * @return the host key
     */
    public static String getHostKeyFromMacAddress(String target) {
        // Order of preference: the MAC of the interface routing to the target, then every MAC on
        // the host, then the host name or "Unknown" when an exception occurs. When no interface
        // has a MAC, the join returns an empty key.
        try {
            // mac address of given target should be first
            String toTargetMacAddress = getMacAddressByTarget(target);
            if (toTargetMacAddress != null) {
                return toTargetMacAddress;
            }

            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            List<String> macAddressList = new ArrayList<>();

            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                String macAddress = getMacAddressFromNetworkInterface(networkInterface);

                if (macAddress != null) {
                    macAddressList.add(macAddress);
                }
            }

            // Sort so the joined key does not depend on interface enumeration order
            Collections.sort(macAddressList);
            // Several MACs give a key like "00:1A:2B:3C:4D:5E;02:42:AC:11:00:02".
            return StringUtils.join(macAddressList, ';');
        } catch (Exception e) {
            logger.warn("Get mac address for host key failed", e);
        }

        // If MAC Address don't work, canonical host name should work
        return EnvUtils.getCanonicalHostName("Unknown");
    }

    /**
     * Takes the first environment variable whose name starts with JAVA_MAIN_CLASS. The environment
     * map has no fixed order, so with several matches any one may win.
     */
    public static String getMainClassName() {
        for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
            if (entry.getKey().startsWith("JAVA_MAIN_CLASS")) {
                return entry.getValue();
            }
        }

        // Falls back to the working directory from user.dir, so the result is not always a class
        // name. The exception is thrown only when user.dir is absent.
        for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
            if (entry.getKey() instanceof String && ((String) entry.getKey()).equals("user.dir")) {
                return (String) entry.getValue();
            }
        }
        throw new IllegalStateException("Cannot determine main class.");
    }
}

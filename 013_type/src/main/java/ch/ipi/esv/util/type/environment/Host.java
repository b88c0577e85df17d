package ch.ipi.esv.util.type.environment;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.primitives.Bytes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides name, full name, IP address, InetAddress and unique host UUID.
 */
public class Host {
    /**
     * Declared before INTERFACES_UUID because static fields initialise in order and computing that
     * UUID may log.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Host.class);
    private static final String MESSAGE = "Can't determine interface addresses";

    /**
     * 38 bits of milliseconds wrap after 2^38 ms, about 8.7 years, so sequences repeat with that
     * period.
     */
    private static final int TIME_BITS = 38;
    /**
     * With 38 time bits this allows 0 to 25 zero bits.
     */
    private static final int MAX_ZERO_BITS = 63 - TIME_BITS; // leave 1 spare bit for signum (even though value is non-negative)
    /**
     * Computed once per class load; the same interface addresses in the same enumeration order
     * give the same UUID.
     */
    private static final UUID INTERFACES_UUID = UUID.nameUUIDFromBytes(collectInterfaceAddresses());
    private static final InetAddress INET_ADDRESS;

    static {
        // A failure here aborts class initialisation, so no member of Host can be used afterwards.
        try {
            INET_ADDRESS = InetAddress.getLocalHost();
        } catch (final UnknownHostException e) {
            throw new RuntimeException("Couldn't determine localhost", e);
        }
    }

    private Host() {
    }

    /**
     * The host's name without the domain part (lower case).
     *
     * @return Host's name without the domain part.
     */
    public static String getName() {
        // Lower-cased before cutting at the first dot; a name without a dot is returned whole.
        return StringUtils.substringBefore(INET_ADDRESS.getHostName().toLowerCase(Locale.ENGLISH), ".");
    }

    /**
     * The host's full quallified domain name (lower case).
     *
     * @return host's full quallified name.
     */
    public static String getFullName() {
        return INET_ADDRESS.getCanonicalHostName().toLowerCase(Locale.ENGLISH);
    }

    /**
     * The host's IP address in string format, e.g. "203.0.113.10"
     *
     * @return Host's IP address as string.
     */
    public static String getIPAddress() {
        return INET_ADDRESS.getHostAddress();
    }

    /**
     * Gets InetAddress for the local host.
     *
     * @return the InetAddress for the local host
     */
    public static InetAddress getInetAddress() {
        return INET_ADDRESS;
    }

    /**
     * Solely bound on interface addresses, a UUID to a name based on UUIDFromBytes.
     *
     * @return Hash based on addresses of hosts interfaces.
     */
    @Nonnull
    public static UUID getId() {
        return INTERFACES_UUID;
    }

    /**
     * Unique machine's time stamp sequence base on current time in milliseconds.
     *
     * @return Current host's time stamp sequence...
     */
    @Nonnegative
    public static long hostTimeSequence() {
        return hostTimeSequence(System.currentTimeMillis());
    }

    /**
     * Unique machine's time stamp sequence base on the time in milliseconds.
     *
     * @param timeMillis Any point in time in milliseconds.
     * @return Current host's time stamp sequence...
     */
    @Nonnegative
    public static long hostTimeSequence(final long timeMillis) {
        return hostTimeSequence(timeMillis, 0);
    }

    /**
     * Unique machine's time stamp sequence base on the time in milliseconds.
     *
     * @param timeMillis Any point in time in milliseconds.
     * @param zeroBits   Lower number of zero bits in sequence.
     * @return Current host's time stamp sequence...
     */
    @Nonnegative
    public static long hostTimeSequence(final long timeMillis, final int zeroBits) {
        return uuidTimeSequence(INTERFACES_UUID, timeMillis, zeroBits);
    }

    /**
     * Gets a UUID time stamp sequence.
     *
     * @param uuid       UUID to get time stamp sequence from.
     * @param timeMillis Any time in milliseconds.
     * @param zeroBits   lower number of zero bits in sequence.
     * @return time stamp sequence for uuid & time in milliseconds
     */
    @Nonnegative
    @VisibleForTesting
    @SuppressFBWarnings(value = "BSHIFT_WRONG_ADD_PRIORITY",
            justification = "verified with UnitTest")
    static long uuidTimeSequence(final UUID uuid, final long timeMillis, final int zeroBits) {
        Validate.isTrue(zeroBits >= 0 && zeroBits <= MAX_ZERO_BITS, "only between 0 and " + MAX_ZERO_BITS + " zero bits allowed");
        // lower TIME_BITS + zeroBits bits set
        final long timeAndZeroMask = (1L << TIME_BITS + zeroBits) - 1;

        // 38 lower bits set
        final long timeMask = 0x3FFFFFFFFFL;

        final long base = Math.abs(uuid.getLeastSignificantBits());
        final long uuidComponent = base & ~timeAndZeroMask;

        // Only the low 38 bits of the time are kept, then moved above the zero bits.
        final long timeComponent = (timeMillis & timeMask) << zeroBits;

        // Example with zeroBits 10: bits 0 to 9 are zero, bits 10 to 47 hold the time, the bits
        // above come from the UUID.
        return uuidComponent | timeComponent;
    }

    /**
     * Hardware addresses are preferred; interfaces without one contribute their IP addresses
     * instead. On failure the bytes gathered so far are kept, possibly none.
     */
    private static byte[] collectInterfaceAddresses() {
        byte[] allAddresses = new byte[0];
        try {
            // The outer catch covers this listing call; the inner one covers failures while
            // iterating.
            final Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            try {
                // getNetworkInterfaces may return null when no interfaces are found.
                if (ifaces != null) {
                    while (ifaces.hasMoreElements()) {
                        final NetworkInterface iface = ifaces.nextElement();

                        final byte[] addr = iface.getHardwareAddress();
                        if (addr == null) {
                            for (final InterfaceAddress iaddr : iface.getInterfaceAddresses()) {
                                allAddresses = Bytes.concat(allAddresses, iaddr.getAddress().getAddress());
                            }
                            continue;
                        }
                        allAddresses = Bytes.concat(allAddresses, addr);
                    }
                }
            } catch (SocketException | RuntimeException e) {
                LOG.info(MESSAGE, e);
            }
        } catch (SocketException | RuntimeException e) {
            LOG.info(MESSAGE, e);
        }
        return allAddresses;
    }
}

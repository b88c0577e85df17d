package ch.ipi.esv.util.io;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.Locale;

/**
 * Helpers for running programs on linux hosts. Executing a program via this class (see
 * {@link ExecuteUtil execution util}) on a non-linux platform raises an {@link IllegalStateException}, see each
 * method's documentation for more details.
 */
public class LinuxHostExecuteUtil {

    /**
     * Absolute paths, so the PATH environment variable plays no part.
     */
    private static final String CMD_GREP = "/bin/grep";

    private static final String CMD_MODINFO = "/sbin/modinfo";

    private static final String CMD_LSMOD = "/sbin/lsmod";

    private static final String CMD_LSPCI = "/sbin/lspci";

    private static final String ARG_VERBOSE = "-v";

    /**
     * Matched as a plain substring of the lspci output.
     */
    private static final String VMWARE_PCI_STRING = "VMware Virtual Machine Chipset";

    private static final String VMWARE_MEMORY_DRIVER = "vmmemctl";

    private LinuxHostExecuteUtil() {
        // not instantiable
    }

    public static boolean runsOnLinux() {
        // A missing os.name defaults to "generic", which is not Linux. Only the prefix is
        // compared, after lower-casing.
        return System.getProperty("os.name", "generic").toLowerCase(Locale.getDefault()).startsWith("linux");
    }

    /**
     * Checks actively whether the running OS is linux and if the PCI chipset is VMWare's.
     * @throws IOException if there is an I/O error when probing
     * @throws InterruptedException if the underlying tasks I/O was interrupted
     */
    public static boolean runsLinuxOnVMWare() throws IOException, InterruptedException {
        // Short-circuits, so lspci is spawned only on Linux, and the IllegalStateException from
        // executeOnLinux cannot occur here.
        return runsOnLinux() && listPCI().contains(VMWARE_PCI_STRING);
    }

    /**
     * Executes the given command and it's arguments using java task execution.
     * @param cmdAndArgs first argument is the command and the rest is tokenized into the arguments
     * @return the stdout of the spawned processes decoded using {@code UTF-8}
     * @throws IOException propagate any I/O errors from the child process
     * @throws InterruptedException propagate any I/O errors from the child process
     * @throws IllegalStateException if not running on a linux host
     * @see ExecuteUtil#execute(String...)
     */
    public static CharBuffer executeOnLinux(final String... cmdAndArgs)
            throws IOException, InterruptedException, IllegalArgumentException {

        // Checked before anything is spawned, so nothing runs on other platforms.
        if (!runsOnLinux()) {
            throw new IllegalStateException("only works on linux hosts");
        }
        return ExecuteUtil.execute(cmdAndArgs);
    }

    /**
     * Will spawn {@code $(lspci -v)}.
     * @return the result of probing
     * @throws IOException propagate any I/O errors from the child process
     * @throws InterruptedException propagate any I/O errors from the child process
     * @see #executeOnLinux(String...)
     */
    public static String listPCI() throws IOException, InterruptedException {
        // The CharBuffer's toString yields the chars from its position to its limit, which is the
        // whole decoded output.
        return executeOnLinux(CMD_LSPCI, ARG_VERBOSE).toString();
    }

    /**
     * Will spawn {@code $(lsmod)}.
     * @return the result of probing
     * @throws IOException propagate any I/O errors from the child process
     * @throws InterruptedException propagate any I/O errors from the child process
     * @see #executeOnLinux(String...)
     */
    public static String listLoadedKernelModules() throws IOException, InterruptedException {
        return executeOnLinux(CMD_LSMOD).toString();
    }

    /**
     * Will spawn {@code $(modinfo moduleName)}.
     * @return the result of probing
     * @throws IOException propagate any I/O errors from the child process
     * @throws InterruptedException propagate any I/O errors from the child process
     * @see #executeOnLinux(String...)
     */
    public static String getKernelModuleInfo(final String moduleName) throws IOException, InterruptedException {
        return executeOnLinux(CMD_MODINFO, moduleName).toString();
    }

    /**
     * Will spawn {@code $(lsmod)} and search its output for {@link #VMWARE_MEMORY_DRIVER}.
     * @return the result of probing
     * @throws IOException propagate any I/O errors from the child process
     * @throws InterruptedException propagate any I/O errors from the child process
     * @see #executeOnLinux(String...)
     */
    public static boolean hasVMWareDriversLoaded() throws IOException, InterruptedException {
        // Any occurrence anywhere in the lsmod output counts, not only an exact module name.
        return listLoadedKernelModules().contains(VMWARE_MEMORY_DRIVER);
    }

    /**
     * Will spawn {@code $(modinfo vmmemctl)}.
     * @return the result of probing
     * @throws IOException propagate any I/O errors from the child process
     * @throws InterruptedException propagate any I/O errors from the child process
     * @see #getKernelModuleInfo(String)
     */
    public static String getVMWareDriverInfo() throws IOException, InterruptedException {
        return getKernelModuleInfo(VMWARE_MEMORY_DRIVER);
    }

    /**
     * Returns the grep of {@code $(grep "$buildNr =" /usr/bin/vmware-config-tools.pl)}, which is meant to fetch a
     * version identifier.
     * @return the grep for probing the version(s)
     * @throws IOException propagate any I/O errors from the child process
     * @throws InterruptedException propagate any I/O errors from the child process
     * @see #executeOnLinux(String...)
     */
    public static String getVMWareToolsVersion() throws IOException, InterruptedException {
        // Pattern and file go in as separate arguments without a shell, so "$buildNr" reaches grep
        // literally. If nothing matches, grep prints nothing and the result is an empty string.
        return executeOnLinux(CMD_GREP, "$buildNr =", "/usr/bin/vmware-config-tools.pl").toString();
    }

}

package core;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Helpers of the tests: the plotter's files in the working folder, the account server stand-in of
 * stubs/ (started once for all tests) and waiting for what a thread does.
 */
class TestSupport {

    static final String EMAIL = "farmer@example.com";
    static final String PASSWORD = "farmer-password";
    static final Path BASEDIR = Path.of(System.getProperty("basedir", "../.."));

    private static Process accountServer;

    /** ./chia_plot and ./predate.sh in the working folder, where a user puts them. */
    static void preparePlotter() throws IOException {
        Files.copy(BASEDIR.resolve("predate.sh"), Path.of("predate.sh"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        Files.copy(BASEDIR.resolve("stubs/chia_plot"), Path.of("chia_plot"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        Files.createDirectories(Path.of("logs"));
    }

    static synchronized void startAccountServer() throws Exception {
        if (accountServer != null) return;
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String gson = Path.of(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        accountServer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", gson,
                BASEDIR.resolve("stubs/AccountServer.java").toString(), String.valueOf(port),
                BASEDIR.resolve("stubs/accounts.txt").toString()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(accountServer::destroy));
        System.setProperty("accountServer", "http://localhost:" + port);
        waitFor(() -> {
            try (Socket socket = new Socket("localhost", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 30);
    }

    /** Signs the stand-in's account in; the test's own code then gives it credit in this program. */
    static void signInPaid() throws Exception {
        startAccountServer();
        Main.login(EMAIL, PASSWORD);
        Main.loggedInUser.setPlotsRemaining(5);
    }

    /** Running plots in the folder until it has no room for one more plot, whatever the disk's free space. */
    static void fillWithRunningPlots(FinalFolderSelector selector, String dir) {
        long runningToFill = Main.getFreeSpaceGB(dir) / Main.getFinalPlotSizeGB(32);
        for (int i = 0; i < runningToFill; i++) {
            selector.logFolderUsage(9, 9, i, dir);
        }
    }

    static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(200);
        }
        return true;
    }

    /** How many files this program holds open under the path. */
    static long openFilesUnder(String path) throws IOException {
        String absolute = Path.of(path).toAbsolutePath().normalize().toString();
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().startsWith(absolute);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    /** Whether a process runs with this text in its command line. */
    static boolean processRunsWith(String text) {
        try {
            return new ProcessBuilder("pgrep", "-f", text).start().waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Drives PlotRunner threads directly, built as PlotManager builds them for job 1, on both the
 * Linux and the Windows path. The runner notifies the shared notifier when it finishes, and the
 * tests wait on that object. They check the plot files left in the HDD folder, the per-plot log,
 * plotter.log, the account's credit and, after stopPlotting, that the plotter process is gone.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dto.OS_TYPE;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlotRunnerTest {

    // a line of the plotter as the log holds it, the date first
    private static final Pattern DATED_PHASE_4 = Pattern.compile("(?m)^\\w{3} \\w{3} \\d{2} \\d{2}:\\d{2}:\\d{2} \\w+ \\d{4} Phase 4 took \\d+ sec$");

    @TempDir
    Path tmp;

    /**
     * A distinct Integer used as a monitor, made the same way Main.startJob makes one.
     */
    @SuppressWarnings("removal")
    private final Integer notifier = new Integer(1);
    private String hdd;
    private String log;

    @BeforeEach
    void prepare() throws Exception {
        TestSupport.preparePlotter();
        TestSupport.signInPaid();
        hdd = tmp.resolve("hdd").toString();
    }

    /** A runner as PlotManager creates it for the first plot of job 1. */
    private PlotRunner runner(OS_TYPE osType, String farmerKey) {
        return runner(osType, farmerKey, hdd);
    }

    /** The same, plotting into another HDD folder with an SSD folder of its own. */
    private PlotRunner runner(OS_TYPE osType, String farmerKey, String hddFolder) {
        // The nanoTime id also names the per-plot log, so every runner writes a log file of its
        // own.
        long id = System.nanoTime();
        log = "." + File.separator + "logs" + File.separator + "plot_" + id + ".txt";
        // The SSD folder is derived from the HDD folder, so two runners with different HDD folders
        // don't share one.
        return new PlotRunner(id, osType, 1, 1, 1, null, farmerKey, "", "contract", hddFolder + "-ssd" + File.separator + 1, null,
                hddFolder, 32, 2, 0, log, true, notifier, 1L, false, 256);
    }

    /** Runs the runner until it notifies its manager; whether it did so in time. */
    private boolean runUntilNotified(PlotRunner runner) throws InterruptedException {
        // The lock is taken before start, so the runner can't notify until wait has released it,
        // and the notification can't be missed; wait returns silently on timeout, so the elapsed
        // time shows whether the notification came in time.
        synchronized (notifier) {
            long start = System.currentTimeMillis();
            runner.start();
            notifier.wait(90 * 1000);
            return System.currentTimeMillis() - start < 90 * 1000;
        }
    }

    private String[] plots() {
        return plots(hdd);
    }

    private static String[] plots(String folder) {
        return new File(folder).list((dir, name) -> name.matches("plot-k32-.*-[0-9a-f]{64}\\.plot"));
    }

    private static String loggedSince(long offset) throws IOException {
        // Reads the whole shared log and keeps only the part written after the given offset.
        return Files.readString(Path.of("plotter.log")).substring((int) offset);
    }

    @Test
    void linuxRunnerMakesThePlotThroughTheTerminal() throws Exception {
        assertTrue(runUntilNotified(runner(OS_TYPE.LINUX, "farmer")));

        assertEquals(1, plots().length);
        // The plot is the only file in the HDD folder, so no other files are left behind there.
        assertEquals(1, new File(hdd).list().length);
        assertTrue(DATED_PHASE_4.matcher(Files.readString(Path.of(log))).find());
        assertEquals(0, Main.loggedInUser.getPlotsRemaining());
        // 0 means nothing under the log path is still open once the runner has finished.
        assertEquals(0, TestSupport.openFilesUnder(log));
    }

    @Test
    void aLinuxPlotterThatEndsAtOnceEndsItsRunner() throws Exception {
        // With an empty farmer key the plotter exits at once with an error; the runner still
        // notifies, and since no plot is reported the credit stays at 5.
        assertTrue(runUntilNotified(runner(OS_TYPE.LINUX, "")));

        assertTrue(Files.readString(Path.of(log)).contains("a farmer key (-f) is needed"));
        assertEquals(5, Main.loggedInUser.getPlotsRemaining());
    }

    @Test
    void stoppingOneOfTwoLinuxRunnersLeavesTheOtherPlotting() throws Exception {
        String other = tmp.resolve("other").toString();
        long logged = Files.size(Path.of("plotter.log"));
        PlotRunner first = runner(OS_TYPE.LINUX, "farmer");
        first.start();
        Thread.sleep(1000);
        PlotRunner second = runner(OS_TYPE.LINUX, "farmer", other);
        second.start();
        assertTrue(TestSupport.waitFor(() -> {
            try {
                // Splitting with limit -1 keeps empty trailing parts, so 3 parts means two pid
                // lines: both plotters have started.
                return loggedSince(logged).split("madmax process pid: ", -1).length == 3;
            } catch (IOException e) {
                return false;
            }
        }, 20));
        first.stopPlotting();
        first.join(20 * 1000);

        // Stopping the first runner ends only its own plotter; the second runner finishes its plot
        // in the other folder, and the first folder gets none.
        assertFalse(TestSupport.processRunsWith(hdd));
        second.join(60 * 1000);
        assertEquals(0, plots().length);
        assertEquals(1, plots(other).length);
    }

    @Test
    void windowsRunnerMakesThePlotAndLogsTheFolderWhileRunning() throws Exception {
        PlotRunner runner = runner(OS_TYPE.WINDOWS, "farmer");
        FinalFolderSelector selector = FinalFolderSelector.getInstance();
        synchronized (notifier) {
            runner.start();
            // While the plotter runs, the selector counts one running plot for the HDD folder; the
            // count is back to 0 once the runner has notified.
            assertTrue(TestSupport.waitFor(() -> selector.getNumberOfRunningPlotsForDir(hdd, false) == 1, 10));
            notifier.wait(90 * 1000);
        }

        assertEquals(0, selector.getNumberOfRunningPlotsForDir(hdd, false));
        assertEquals(1, plots().length);
        assertTrue(DATED_PHASE_4.matcher(Files.readString(Path.of(log))).find());
        assertEquals(0, Main.loggedInUser.getPlotsRemaining());
    }

    @Test
    void aFailingPlotterReachesTheUser() throws Exception {
        long logged = Files.size(Path.of("plotter.log"));
        assertTrue(runUntilNotified(runner(OS_TYPE.WINDOWS, "")));

        // On the Windows path a failing plotter is reported in plotter.log as "MadMax run
        // problem", and the credit stays at 5.
        assertTrue(loggedSince(logged).contains("MadMax run problem"));
        assertTrue(Files.readString(Path.of(log)).contains("a farmer key (-f) is needed"));
        assertEquals(5, Main.loggedInUser.getPlotsRemaining());
    }

    @Test
    void stopPlottingEndsThePlotter() throws Exception {
        PlotRunner runner = runner(OS_TYPE.WINDOWS, "farmer");
        synchronized (notifier) {
            runner.start();
            assertTrue(TestSupport.waitFor(() -> TestSupport.processRunsWith(hdd), 10));
            // After stopPlotting the runner must notify within 10 seconds, its thread must end and
            // the plotter must leave no plot behind.
            runner.stopPlotting();
            long stopped = System.currentTimeMillis();
            notifier.wait(10 * 1000);
            assertTrue(System.currentTimeMillis() - stopped < 10 * 1000);
        }
        runner.join(10 * 1000);

        assertFalse(runner.isAlive());
        assertFalse(TestSupport.processRunsWith(hdd));
        assertEquals(0, plots().length);
    }
}

package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dto.OS_TYPE;

import java.io.File;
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
        long id = System.nanoTime();
        log = "." + File.separator + "logs" + File.separator + "plot_" + id + ".txt";
        return new PlotRunner(id, osType, 1, 1, 1, null, farmerKey, "", "contract", tmp.resolve("ssd") + File.separator + 1, null,
                hdd, 32, 2, 0, log, true, notifier, 1L, false, 256);
    }

    /** Runs the runner until it notifies its manager; whether it did so in time. */
    private boolean runUntilNotified(PlotRunner runner) throws InterruptedException {
        synchronized (notifier) {
            long start = System.currentTimeMillis();
            runner.start();
            notifier.wait(90 * 1000);
            return System.currentTimeMillis() - start < 90 * 1000;
        }
    }

    private String[] plots() {
        return new File(hdd).list((dir, name) -> name.matches("plot-k32-.*-[0-9a-f]{64}\\.plot"));
    }

    @Test
    void linuxRunnerMakesThePlotThroughTheTerminal() throws Exception {
        assertTrue(runUntilNotified(runner(OS_TYPE.LINUX, "farmer")));

        assertEquals(1, plots().length);
        assertEquals(1, new File(hdd).list().length);
        assertTrue(DATED_PHASE_4.matcher(Files.readString(Path.of(log))).find());
        assertEquals(0, Main.loggedInUser.getPlotsRemaining());
    }

    @Test
    void windowsRunnerMakesThePlotAndLogsTheFolderWhileRunning() throws Exception {
        PlotRunner runner = runner(OS_TYPE.WINDOWS, "farmer");
        FinalFolderSelector selector = FinalFolderSelector.getInstance();
        synchronized (notifier) {
            runner.start();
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

        assertTrue(Files.readString(Path.of("plotter.log")).substring((int) logged).contains("MadMax run problem"));
        assertTrue(Files.readString(Path.of(log)).contains("a farmer key (-f) is needed"));
        assertEquals(5, Main.loggedInUser.getPlotsRemaining());
    }

    @Test
    void stopPlottingEndsThePlotter() throws Exception {
        PlotRunner runner = runner(OS_TYPE.WINDOWS, "farmer");
        runner.start();
        assertTrue(TestSupport.waitFor(() -> TestSupport.processRunsWith(hdd), 10));
        runner.stopPlotting();
        runner.join(10 * 1000);

        assertFalse(runner.isAlive());
        assertFalse(TestSupport.processRunsWith(hdd));
        assertEquals(0, plots().length);
    }
}

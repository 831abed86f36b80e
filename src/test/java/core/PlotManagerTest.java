/*
 * Runs job 1 end to end through Main.startJob with the plotter and account server that TestSupport
 * prepares. Each test starts from fresh Settings, with job 1 writing to an SSD folder and a
 * staging folder under the temporary directory. The tests check Main.getJobStatus strings, the new
 * part of plotter.log, the plots in the staging folder and the account's remaining credit.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dto.HddFillType;
import dto.JobSettings;
import dto.OS_TYPE;
import dto.StagingConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlotManagerTest {

    @TempDir
    Path tmp;

    private JobSettings job;

    /** Job 1 of the window plots through a staging folder. */
    @BeforeEach
    void prepare() throws Exception {
        TestSupport.preparePlotter();
        TestSupport.startAccountServer();
        // Fixes the OS that the job's runners are built for, instead of the OS detected for the
        // host.
        Main.osType = OS_TYPE.LINUX;
        // Main.startJob reads Main.settings, so each test gets fresh defaults and no job settings
        // left over from earlier tests.
        Main.settings = new Settings();
        job = Main.settings.getJobSettings().get(0);
        job.setSsdFolder(tmp.resolve("ssd").toString());
        job.setFarmerKey("farmer");
        job.setContract("contract");
        job.setUseStaging(true);
        job.setStagingConfiguration(new StagingConfiguration(null, HddFillType.HIGHEST_FIRST, "Staging", tmp.resolve("staging").toString()));
    }

    private int stagedPlots() {
        String[] plots = tmp.resolve("staging").toFile().list((dir, name) -> name.endsWith(".plot"));
        // File.list returns null when the staging folder doesn't exist yet, which counts as 0
        // plots.
        return plots == null ? 0 : plots.length;
    }

    private boolean jobStatusIs(String status) {
        return Main.getJobStatus(1).equals(status);
    }

    @Test
    void anUnpaidJobStopsWithNoCredit() throws Exception {
        Main.login(TestSupport.EMAIL, TestSupport.PASSWORD);
        // Remembers the log size so that only the lines this test adds are searched.
        long logged = Files.size(Path.of("plotter.log"));
        Main.startJob(1);

        // Without credit the job stops before starting a plot and never creates its SSD folder;
        // the default iteration setting shows a maximum of 9999.
        assertTrue(TestSupport.waitFor(() -> jobStatusIs("Stopped, plots started 0 of 9999, plotters running 0"), 10));
        assertTrue(Files.readString(Path.of("plotter.log")).substring((int) logged).contains("No credit"));
        assertFalse(new File(tmp.toFile(), "ssd").exists());
    }

    @Test
    void aPaidOneIterationJobMakesItsPlotAndEnds() throws Exception {
        TestSupport.signInPaid();
        job.setPlotIterations(1);
        Main.startJob(1);

        assertTrue(TestSupport.waitFor(() -> jobStatusIs("Stopped, plots started 1 of 1, plotters running 0"), 90));
        assertEquals(1, stagedPlots());
        assertEquals(0, Main.loggedInUser.getPlotsRemaining());
    }

    @Test
    void stopNowEndsTheJobAndItsPlotter() throws Exception {
        TestSupport.signInPaid();
        Main.startJob(1);
        assertTrue(TestSupport.waitFor(() -> TestSupport.processRunsWith(tmp.toString()), 10));
        Main.stopJobAfterThisPlot(1);
        // The status text changes as soon as the stop is requested, while the plot already started
        // keeps its plotter running.
        assertTrue(jobStatusIs("Stopping after this plot, plots started 1 of 9999, plotters running 1"));

        Main.stopJobNow(1);
        // Stop now ends the job thread and its plotter process within 20 seconds, and no plot
        // reaches the staging folder.
        assertTrue(TestSupport.waitFor(() -> Main.getJobStatus(1).startsWith("Stopped")
                && !TestSupport.processRunsWith(tmp.toString()), 20));
        assertEquals(0, stagedPlots());
    }
}

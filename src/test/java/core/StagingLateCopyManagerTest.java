/*
 * Runs StagingLateCopyManager against temporary staging and HDD folders and watches the files and
 * its log lines. Before each test the account server is started once, the account signs in, and
 * the HDD folder is filled with running plots and four old plot files. startCopy then gives the
 * manager one staging configuration per folder and starts its thread. After each test stopCopy
 * ends that thread and requires it to finish within five seconds. The tests cover moving only
 * .plot files, passing over a missing folder, ending on app close, moving nothing while signed
 * out, and cleaning up after a failed copy.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dto.HddFillType;
import dto.HddGroup;
import dto.StagingConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HDD has room by its old plots under easy plot replace (the free space here is below one plot),
 * after running plots have taken whatever room the disk has.
 */
class StagingLateCopyManagerTest {

    /**
     * JUnit makes a fresh temporary folder for each test, so files from one test never reach
     * another.
     */
    @TempDir
    Path tmp;

    private File staging;
    private File hdd;
    /**
     * Set from getInstance after runIt rather than before it, so stopCopy acts on the instance
     * that getInstance returns once the copy has started.
     */
    private StagingLateCopyManager manager;

    @BeforeEach
    void prepare() throws Exception {
        TestSupport.startAccountServer();
        // Signing in sets Main.loggedInUser; signedOutNothingMoves clears it again to check the
        // signed-out case.
        Main.login(TestSupport.EMAIL, TestSupport.PASSWORD);
        staging = Files.createDirectories(tmp.resolve("staging")).toFile();
        hdd = Files.createDirectories(tmp.resolve("hdd")).toFile();
        // The count of running plots is the free space divided by the final k32 plot size, rounded
        // down; for example, room for 10.5 plots logs 10.
        TestSupport.fillWithRunningPlots(FinalFolderSelector.getInstance(), hdd.getPath());
        for (int i = 0; i < 4; i++) {
            Files.writeString(new File(hdd, "old" + i + ".plot").toPath(), "old plot");
        }
    }

    /** Starts the copy as the window does, with a configuration for each staging folder. */
    private void startCopy(File... stagingFolders) throws InterruptedException {
        // The group's timestamp is taken just after this sleep, so it is later than the moment
        // prepare wrote the old plot files.
        Thread.sleep(10);
        HddGroup group = new HddGroup(1, "HDDs", new ArrayList<>(List.of(hdd.getPath())), HddFillType.CYCLE, true, System.currentTimeMillis());
        ArrayList<StagingConfiguration> configurations = new ArrayList<>();
        for (File folder : stagingFolders) {
            // Every configuration points at the same one-HDD group, so every staging folder feeds
            // the same disk.
            configurations.add(new StagingConfiguration(new ArrayList<>(List.of(group)), HddFillType.LOWEST_FIRST, "Staging", folder.getPath()));
        }
        StagingLateCopyManager toStart = StagingLateCopyManager.getInstance();
        toStart.setStagingConfigurations(configurations);
        toStart.runIt();
        manager = StagingLateCopyManager.getInstance();
        assertTrue(manager.isAlive());
    }

    @AfterEach
    void stopCopy() throws InterruptedException {
        // The stop flag and onAppClose are both set, then the test waits up to five seconds for
        // the thread to end.
        manager.setStop(true);
        manager.onAppClose();
        manager.join(5000);
        assertFalse(manager.isAlive());
    }

    private boolean logged(String text) {
        // The log lines are copied to a new list before streaming, so the stream never walks the
        // manager's own list while its thread runs.
        return new ArrayList<>(manager.getLogLines()).stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void stagedPlotsMoveToTheHdd() throws Exception {
        // One 3 MiB plot, one small plot and a file without the .plot suffix; only the two plots
        // may move.
        Files.write(new File(staging, "a.plot").toPath(), new byte[3 * 1024 * 1024]);
        Files.writeString(new File(staging, "b.plot").toPath(), "plot b");
        Files.writeString(new File(staging, "notes.txt").toPath(), "not a plot");
        startCopy(staging);

        // waitFor polls every 200 ms and gives up after 20 seconds.
        assertTrue(TestSupport.waitFor(() -> !new File(staging, "a.plot").exists() && !new File(staging, "b.plot").exists(), 20));
        assertEquals(3 * 1024 * 1024, new File(hdd, "a.plot").length());
        assertEquals("plot b", Files.readString(new File(hdd, "b.plot").toPath()));
        assertArrayEquals(new String[]{"notes.txt"}, staging.list());
        // A copy goes through a .tmp name on the HDD, so none may be left once both plots have
        // arrived.
        assertEquals(0, hdd.list((dir, name) -> name.endsWith(".tmp")).length);
        // The text, spelling included, must match the manager's log line exactly.
        assertTrue(logged("File succesffully copied, deleting source file"));
    }

    @Test
    void aMissingStagingFolderIsPassedOver() throws Exception {
        Files.writeString(new File(staging, "a.plot").toPath(), "plot a");
        // The folder that does not exist comes first, and the plot in the second folder must still
        // arrive.
        startCopy(new File(tmp.toFile(), "missing"), staging);

        assertTrue(TestSupport.waitFor(() -> new File(hdd, "a.plot").exists(), 20));
        assertFalse(new File(staging, "a.plot").exists());
    }

    @Test
    void closingTheWindowEndsTheCopy() throws Exception {
        startCopy(staging);
        Thread.sleep(500);
        // onAppClose alone, without the stop flag, must end the thread within five seconds and log
        // "Ended"; stopCopy then calls it again on a thread that has already ended.
        manager.onAppClose();
        manager.join(5000);

        assertFalse(manager.isAlive());
        assertTrue(logged("Ended"));
    }

    @Test
    void signedOutNothingMoves() throws Exception {
        Main.loggedInUser = null;
        Files.writeString(new File(staging, "a.plot").toPath(), "plot a");
        startCopy(staging);
        // After two seconds with no signed-in user, the plot must still be in staging and not on
        // the HDD.
        Thread.sleep(2000);

        assertTrue(new File(staging, "a.plot").exists());
        assertFalse(new File(hdd, "a.plot").exists());
    }

    @Test
    void aFailedCopyLeavesNoTmpFile() throws Exception {
        // a staged file that reports no length but has content: the copy fails once it has begun
        Files.createSymbolicLink(new File(staging, "broken.plot").toPath(), Path.of("/proc/self/status"));
        startCopy(staging);

        // The log line reports whether the partial .tmp file was deleted, and the checks that
        // follow confirm that neither name is left on the HDD.
        assertTrue(TestSupport.waitFor(() -> logged("copy exception, deleted destination tmp file, success? YES"), 20));
        assertFalse(new File(hdd, "broken.plot.tmp").exists());
        assertFalse(new File(hdd, "broken.plot").exists());
        // The count comes from the links in /proc/self/fd, so zero means no stream into the HDD
        // folder stays open after the failure.
        assertEquals(0, TestSupport.openFilesUnder(hdd.getPath()));
    }
}

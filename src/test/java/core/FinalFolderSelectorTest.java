/*
 * Tests how FinalFolderSelector picks the final folder for a plot under each HddFillType when
 * every folder is full and room only comes from deleting old plots. The tests check which folder
 * each fill type picks, which old plot gets deleted, how running plots reported through
 * logFolderUsage count against a folder, that reports older than half an hour drop out, and that
 * plots not known to be old are kept.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dto.FinalFolderCandidate;
import dto.HddFillType;
import dto.HddGroup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The free space here is below one plot and differs between machines: each folder is first filled with
 * running plots until it has no room for one more, then old plots under easy plot replace give it room
 * by whole plots. Plots are old when made before the group's easyPlotReplaceTs, set once they are made.
 */
class FinalFolderSelectorTest {

    @TempDir
    Path tmp;

    private final FinalFolderSelector selector = new FinalFolderSelector();
    /**
     * One group is shared by every folder of a test: folder adds each directory to its HDD list,
     * and candidates builds the list from it.
     */
    private final HddGroup group = new HddGroup(1, "Group", null, HddFillType.HIGHEST_FIRST, true, 0);

    /** A folder with no room left, holding plots made one after the other. */
    private String folder(String name, int oldPlots) throws Exception {
        File dir = Files.createDirectories(tmp.resolve(name)).toFile();
        TestSupport.fillWithRunningPlots(selector, dir.getPath());
        for (int i = 0; i < oldPlots; i++) {
            Files.writeString(new File(dir, name + "-old" + i + ".plot").toPath(), "plot");
            // The 10 ms gaps give the old plots distinct, ordered times, so old0 is the oldest
            // plot in its folder.
            Thread.sleep(10);
        }
        group.getHdds().add(dir.getPath());
        return dir.getPath();
    }

    /** The plots made so far are old, those made later new. */
    private void replaceTsNow() throws InterruptedException {
        // The sleeps on both sides keep every plot's time strictly before or strictly after the
        // replace timestamp, never equal to it.
        Thread.sleep(10);
        group.setEasyPlotReplaceTs(System.currentTimeMillis());
        Thread.sleep(10);
    }

    private ArrayList<FinalFolderCandidate> candidates() {
        ArrayList<FinalFolderCandidate> candidates = new ArrayList<>();
        // Candidates keep the order in which the folders were made, which the CYCLE test relies
        // on.
        for (String hdd : group.getHdds()) {
            candidates.add(new FinalFolderCandidate(hdd, group));
        }
        return candidates;
    }

    private static boolean exists(String dir, String name) {
        return new File(dir, name).exists();
    }

    @Test
    void highestAndLowestFirstReplaceTheOldestPlotOfTheirFolder() throws Exception {
        String two = folder("two", 2);
        String four = folder("four", 4);
        replaceTsNow();

        // HIGHEST_FIRST picks the folder with more old plots (4 against 2) and deletes only its
        // oldest one.
        assertEquals(four, selector.getAppropriateFinalFolder(candidates(), HddFillType.HIGHEST_FIRST, null));
        assertFalse(exists(four, "four-old0.plot"));
        assertTrue(exists(four, "four-old1.plot"));

        // LOWEST_FIRST picks the folder with 2 old plots; four-old1 still being there shows the
        // first call deleted just one plot.
        assertEquals(two, selector.getAppropriateFinalFolder(candidates(), HddFillType.LOWEST_FIRST, null));
        assertFalse(exists(two, "two-old0.plot"));
        assertTrue(exists(two, "two-old1.plot"));
        assertTrue(exists(four, "four-old1.plot"));
    }

    @Test
    void cycleTakesTheFolderAfterTheLastOne() throws Exception {
        String a = folder("a", 3);
        String b = folder("b", 3);
        String c = folder("c", 3);
        replaceTsNow();

        // With no previous folder CYCLE starts at a; after b it takes c, and after c it wraps
        // round to a, so a loses its second-oldest plot too while b, never picked, keeps all of
        // its plots.
        assertEquals(a, selector.getAppropriateFinalFolder(candidates(), HddFillType.CYCLE, null));
        assertEquals(c, selector.getAppropriateFinalFolder(candidates(), HddFillType.CYCLE, b));
        assertEquals(a, selector.getAppropriateFinalFolder(candidates(), HddFillType.CYCLE, c));
        assertFalse(exists(a, "a-old1.plot"));
        assertTrue(exists(b, "b-old0.plot"));
    }

    @Test
    void runningPlotsCountAgainstTheirFolder() throws Exception {
        String four = folder("four", 4);
        String five = folder("five", 5);
        replaceTsNow();
        // Three running plots are charged to five, one of them under the quoted path, leaving five
        // room for 5 - 3 = 2 plots against four's 4, so four is picked.
        selector.logFolderUsage(1, 1, 1, "\"" + five + "\"");
        selector.logFolderUsage(2, 1, 1, five);
        selector.logFolderUsage(2, 1, 1, five);

        assertEquals(four, selector.getAppropriateFinalFolder(candidates(), HddFillType.HIGHEST_FIRST, null));
        assertTrue(exists(five, "five-old0.plot"));

        // Removing two reports, one of them quoted, leaves one running plot: five now has room for
        // 5 - 1 = 4 against four's 3, since four lost a plot above, so five is picked.
        selector.unlogFolderUsage(1, 1, 1, five);
        selector.unlogFolderUsage(2, 1, 1, "\"" + five + "\"");
        assertEquals(five, selector.getAppropriateFinalFolder(candidates(), HddFillType.HIGHEST_FIRST, null));
        assertFalse(exists(five, "five-old0.plot"));
    }

    @Test
    void aReportOlderThanHalfAnHourIsDropped() {
        selector.logFolderUsage(1, 1, 1, "/hdd");
        selector.logFolderUsage(1, 1, 2, "/hdd");
        // Moves the first report 31 minutes into the past: the count ignoring age still finds 2
        // plots, while the count that drops reports over half an hour old finds 1.
        selector.foldersUsageCounter.get("/hdd").get(0).reportedAt -= 31 * 60 * 1000;
        assertEquals(2, selector.getNumberOfRunningPlotsForDir("/hdd", false));
        assertEquals(1, selector.getNumberOfRunningPlotsForDir("/hdd", true));
    }

    @Test
    void noFolderWithRoomGivesNullAndNewerPlotsStay() throws Exception {
        String dir = folder("newer", 0);
        // a plot whose age can't be read (its link points at a disk that is gone) isn't known to be old
        Path unknownAge = Files.createSymbolicLink(Path.of(dir, "unknown-age.plot"), Path.of(dir, "gone", "x.plot"));
        replaceTsNow();
        File newer = new File(dir, "newer.plot");
        Files.writeString(newer.toPath(), "plot");
        File another = new File(dir, "another.plot");
        Files.writeString(another.toPath(), "plot");

        for (HddFillType fillType : HddFillType.values()) {
            // Every fill type gets null, because the folder's only plots are either newer than the
            // replace timestamp or of unknown age.
            assertNull(selector.getAppropriateFinalFolder(candidates(), fillType, null));
        }
        assertTrue(newer.exists() && another.exists());
        assertTrue(Files.isSymbolicLink(unknownAge));
    }
}

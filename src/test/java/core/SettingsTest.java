/*
 * Exercises Settings and the static helpers of Main by asserting on what they return. The first
 * test loads the settings.json under the test base folder and checks its HDD group, staging
 * configuration and three jobs. It also checks that a settings path that does not exist still
 * yields three jobs, and how OS names map to OS_TYPE. The other two tests build Settings in memory
 * and check adding and removing HDDs, HDD groups and staging configurations.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dto.HddFillType;
import dto.HddGroup;
import dto.JobSettings;
import dto.OS_TYPE;
import dto.StagingConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SettingsTest {

    @Test
    void startLoadsTheSettingsFileAndTheOsType() {
        // The file is expected to hold group 1 with hdd1 and hdd2, a configuration whose folder is
        // "staging" and which contains group 1, and three jobs, of which only the second uses
        // staging.
        Settings settings = Main.loadSettings(TestSupport.BASEDIR.resolve("settings.json").toString());

        HddGroup group = settings.getHddGroup(1);
        assertEquals(List.of("hdd1", "hdd2"), group.getHdds());
        StagingConfiguration staging = settings.getStagingConfiguration("staging");
        assertEquals("staging", staging.getStagingFolder());
        assertTrue(staging.containsHddGroup(1));

        List<JobSettings> jobs = settings.getJobSettings();
        assertEquals(3, jobs.size());
        assertEquals(1, jobs.get(0).getHddGroup().getId());
        assertFalse(jobs.get(0).isUseStaging());
        assertTrue(jobs.get(1).isUseStaging());
        assertEquals("staging", jobs.get(1).getStagingConfiguration().getStagingFolder());
        assertEquals("", jobs.get(2).getSsdFolder());

        // Loading a path that does not exist does not throw here and gives the same job count as
        // the real file.
        assertEquals(3, Main.loadSettings("no-such-settings.json").getJobSettings().size());
        // The OS name string decides the type: "Windows 10" still counts as WINDOWS, and a name
        // none of the cases take, such as "FreeBSD", gives UNKNOWN.
        assertEquals(OS_TYPE.LINUX, Main.getOsType("Linux"));
        assertEquals(OS_TYPE.WINDOWS, Main.getOsType("Windows 10"));
        assertEquals(OS_TYPE.MAC, Main.getOsType("Mac OS X"));
        assertEquals(OS_TYPE.UNKNOWN, Main.getOsType("FreeBSD"));
    }

    @Test
    void groupsAndTheirHdds() {
        Settings settings = new Settings();
        // The group starts with a null HDD list, and the three adds that follow succeed on it.
        HddGroup group = new HddGroup(7, "Group", null, HddFillType.CYCLE, false, 0);
        settings.addHddGroup(group);
        settings.addHddGroup(new HddGroup(8, "Other", null, HddFillType.CYCLE, false, 0));
        settings.addHddToGroup(group, "/mnt/a");
        settings.addHddToGroup(group, "/mnt/b");
        settings.addHddToGroup(group, "/mnt/c");
        // Removing a and c from [a, b, c] leaves [b].
        settings.removeHddsFromGroup(group, new ArrayList<>(List.of("/mnt/a", "/mnt/c")));
        assertEquals(List.of("/mnt/b"), settings.getHddGroup(7).getHdds());

        // no staging configurations at all
        settings.removeHddGroup(group);
        assertNull(settings.getHddGroup(7));
        // Group 8, added second, is now first in the list.
        assertEquals(8, settings.getHddGroups().get(0).getId());
    }

    @Test
    void stagingConfigurations() {
        Settings settings = new Settings();
        HddGroup group = new HddGroup(3, "Group", new ArrayList<>(List.of("/mnt/a")), HddFillType.CYCLE, false, 0);
        settings.addHddGroup(group);
        settings.addNewStagingConfiguration("Fast");
        settings.addNewStagingConfiguration("Slow");
        // The configuration was added as "Fast" and is found as "FAST" and later as "fast", so
        // lookups by name ignore case.
        StagingConfiguration fast = settings.getStagingConfiguration("FAST");
        // A configuration made by addNewStagingConfiguration has HIGHEST_FIRST as its fill type.
        assertEquals(HddFillType.HIGHEST_FIRST, fast.getFillType());
        fast.setHddGroups(new ArrayList<>(List.of(group)));

        // Removing the group also takes it out of the configuration that held it, while that same
        // configuration object stays registered.
        settings.removeHddGroup(group);
        assertSame(fast, settings.getStagingConfiguration("fast"));
        assertFalse(fast.containsHddGroup(3));
        assertNull(settings.getHddGroup(3));

        settings.removeStagingConfiguration("slow");
        assertNull(settings.getStagingConfiguration("Slow"));
        // Only "Fast" is left after "Slow" is removed by its lower-case name.
        assertEquals(1, settings.getStagingConfigurations().size());
    }
}

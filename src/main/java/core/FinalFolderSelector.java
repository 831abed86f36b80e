/*
 * Picks the destination folder for a finished plot from a list of candidates, and tracks how many
 * plots are currently headed to each folder. Jobs report a folder with logFolderUsage while they
 * use it and withdraw it with unlogFolderUsage, and removeUnusedReports drops entries not
 * refreshed within 30 minutes. getAppropriateFinalFolder estimates each candidate's usable space
 * as free space, minus one plot size per running plot, plus one plot size per old plot that may be
 * deleted, then chooses by fill type. When the chosen folder only fits a plot by replacement, the
 * single oldest eligible plot file is deleted before the path is returned. The usage map lives on
 * the instance that getInstance lazily creates and then reuses.
 */
package core;

import dto.FinalFolderCandidate;
import dto.HddFillType;
import dto.HddGroup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class FinalFolderSelector {
    private final String TAG = "FinalFolderSelector";
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, which is 30 minutes.
     */
    private final long maxTimeSinceLastReport = 1000 * 60 * 30; // report plot every 30 mins

    /**
     * Created on the first getInstance call; the public constructor still allows separate
     * instances, each with its own usage map.
     */
    private static FinalFolderSelector instance;
    /**
     * Keys are folder paths with one surrounding quote stripped from each end; each value holds
     * one entry per job, runner and iteration triple that reported the folder.
     */
    HashMap<String, ArrayList<FolderUsage>> foldersUsageCounter = new HashMap<>();

    public static FinalFolderSelector getInstance() {
        if (instance == null) instance = new FinalFolderSelector();
        return instance;
    }

    public FinalFolderSelector() {
    }

    /**
     * Registers or refreshes a claim on a folder. For example, "\"D:\\plots\"" and D:\plots end up
     * under the same key. An unknown folder gets a fresh list. A triple already present only has
     * its timestamp refreshed, so repeated reports never inflate the running-plot count.
     */
    public void logFolderUsage(int jobNumber, int runnerNumber, int iterationNumber, String folder) {
        String realFolder = folder;
        if (realFolder.startsWith("\"")) {
            realFolder = realFolder.substring(1);
        }
        if (realFolder.endsWith("\"")) {
            realFolder = realFolder.substring(0, realFolder.length() - 1);
        }
        if (!foldersUsageCounter.containsKey(realFolder))
            foldersUsageCounter.put(realFolder, new ArrayList<>());
        ArrayList<FolderUsage> usage = foldersUsageCounter.get(realFolder);
        // The loop does not stop at the first match, so every matching entry is refreshed.
        boolean found = false;
        for (FolderUsage f : usage) {
            if (f.matches(jobNumber, runnerNumber, iterationNumber)) {
                f.refreshReportedAt();
                found = true;
            }
        }
        if (!found) usage.add(new FolderUsage(jobNumber, runnerNumber, iterationNumber));
        foldersUsageCounter.put(realFolder, usage);
    }

    /**
     * Removes every entry matching the triple. An unknown folder still gets an empty list stored,
     * and later counts for it return 0.
     */
    public void unlogFolderUsage(int jobNumber, int runnerNumber, int iterationNumber, String folder) {
        String realFolder = folder;
        if (realFolder.startsWith("\"")) {
            realFolder = realFolder.substring(1);
        }
        if (realFolder.endsWith("\"")) {
            realFolder = realFolder.substring(0, realFolder.length() - 1);
        }
        if (!foldersUsageCounter.containsKey(realFolder))
            foldersUsageCounter.put(realFolder, new ArrayList<>());
        ArrayList<FolderUsage> usage = foldersUsageCounter.get(realFolder);
        if (usage != null) {
            // Removal goes through the iterator because removing from the list inside a for-each
            // loop would throw ConcurrentModificationException.
            Iterator<FolderUsage> iterator = usage.iterator();
            while (iterator.hasNext()) {
                FolderUsage f = iterator.next();
                if (f.matches(jobNumber, runnerNumber, iterationNumber))
                    iterator.remove();
            }
        }
        foldersUsageCounter.put(realFolder, usage);
    }

    /**
     * Returns the number of tracked entries for the path exactly as given, or 0 if the path has
     * none. Unlike the log methods, this lookup does not strip quotes. forceRefresh prunes stale
     * entries before counting.
     */
    public int getNumberOfRunningPlotsForDir(String dir, boolean forceRefresh) {
        if (forceRefresh) removeUnusedReports();
        if (foldersUsageCounter.get(dir) != null)
            return foldersUsageCounter.get(dir).size();
        else
            return 0;
    }

    /**
     * Drops entries whose last report is more than 30 minutes from now. Math.abs means a timestamp
     * that far in the future is dropped as well.
     */
    private void removeUnusedReports() {
        long now = System.currentTimeMillis();
        // Putting a value back for a key that already exists is not a structural change to the
        // HashMap, so iterating keySet here does not fail.
        for (String dir : foldersUsageCounter.keySet()) {
            ArrayList<FolderUsage> usage = foldersUsageCounter.get(dir);
            if (usage != null && usage.size() > 0) {
                Iterator<FolderUsage> iterator = usage.iterator();
                while (iterator.hasNext()) {
                    FolderUsage u = iterator.next();
                    if (Math.abs(now - u.getReportedAt()) > maxTimeSinceLastReport) {
                        Logger.logIt(TAG, "Removing FolderUsage " + u + " because it was not reported for more than 30s");
                        iterator.remove();
                    }
                }
            }
            foldersUsageCounter.put(dir, usage);
        }
    }

    /**
     * Returns .plot files directly inside the folder (no subfolders) whose creation time is at or
     * before the group's replace timestamp, sorted oldest first. The list is empty when the group
     * is null, replacement is off, or the folder cannot be listed.
     */
    private ArrayList<PlotFileInStage> getOldestNonPortablePlots(HddGroup group, String pathToSelectedFolder) {
        ArrayList<PlotFileInStage> plotFiles = new ArrayList<>();
        if (group != null && group.isEasyPlotReplace()) {
            long lastAllowedOldPlotTimestamp = group.getEasyPlotReplaceTs();
            File folder = new File(pathToSelectedFolder);
            File[] listFiles = folder.listFiles();
            if (listFiles != null) {
                for (File f : listFiles) {
                    if (f.getName().endsWith(".plot")) {

                        BasicFileAttributes attr;
                        try {
                            attr = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
                            // The comparison is inclusive: a plot created exactly at the cutoff
                            // millisecond counts as old.
                            if (attr.creationTime().toMillis() <= lastAllowedOldPlotTimestamp) {
                                plotFiles.add(new PlotFileInStage(attr.creationTime().toMillis(), f.getAbsolutePath(), f.getName()));
                            }
                        } catch (IOException ex) {
                            Logger.logIt(TAG, "Exception while getting file attributes: " + ex.getMessage());
                            // a plot of unknown age is not known to be old, so it is not offered for deletion
                        }
                    }
                }
            }
            // oldest plots first
            Collections.sort(plotFiles);
            Logger.logIt(TAG, "getOldestNonPortablePlots found " + plotFiles.size() + " old plots for group " + group.getGroupName() + " in folder " + pathToSelectedFolder);
            return plotFiles;
        }
        return plotFiles;
    }

    /**
     * Returns a folder path for the next plot, or null when no candidate qualifies. Stale usage
     * entries are pruned first, so crashed jobs stop reserving space. P below means the value
     * Main.getFinalPlotSizeGB(32) returns. A candidate qualifies only if its estimate exceeds one
     * P.
     */
    public String getAppropriateFinalFolder(ArrayList<FinalFolderCandidate> finalFolderCandidates, HddFillType fillType, String lastSelectedDir) {
        removeUnusedReports();
        Logger.logIt(TAG, "getAppropriateFinalFolder " + finalFolderCandidates + ", fillType " + fillType + ", lastSelectedDir " + lastSelectedDir);

        long cFreeSpace = 0;
        FinalFolderCandidate cFolder = null;
        ArrayList<String> foldersToSkip = new ArrayList<>();
        // Bounds the number of rounds to the candidate count. With an empty list no loop runs and
        // the method falls through to null, which also avoids a modulo by zero in CYCLE.
        int safetyCtr = finalFolderCandidates.size();

        switch (fillType) {
            case HIGHEST_FIRST:
                while (safetyCtr > 0) {
                    safetyCtr--;
                    cFolder = null;
                    cFreeSpace = 0;
                    for (FinalFolderCandidate folder : finalFolderCandidates) {
                        if (foldersToSkip.contains(folder.getPath())) continue;
                        // Example with P taken as 100: 500 GB free and 2 running plots give 500 -
                        // 200 = 300; with 3 deletable old plots the estimate becomes 300 + 300 =
                        // 600.
                        long freeSpace = Main.getFreeSpaceGB(folder.getPath());
                        int runningPlots = getNumberOfRunningPlotsForDir(folder.getPath(), false);
                        long realFreeSpaceGB = freeSpace - (Main.getFinalPlotSizeGB(32) * runningPlots);
                        if (folder.getGroup().isEasyPlotReplace()) {
                            ArrayList<PlotFileInStage> oldestPlots = getOldestNonPortablePlots(folder.getGroup(), folder.getPath());
                            realFreeSpaceGB += ((oldestPlots != null ? oldestPlots.size() : 0) * Main.getFinalPlotSizeGB(32));
                        }
                        // Both comparisons are strict. Ties keep the earlier candidate in list
                        // order, and a folder whose estimate is one P or less is never chosen.
                        if (realFreeSpaceGB > cFreeSpace && realFreeSpaceGB > Main.getFinalPlotSizeGB(32)) {
                            cFreeSpace = realFreeSpaceGB;
                            cFolder = folder;
                        }
                    }
                    if (cFolder != null) {
                        Logger.logIt(TAG, "getAppropriateFinalFolder HIGHEST_FIRST, inspecting " + cFolder.getPath() + " on iteration " + ((finalFolderCandidates.size() - safetyCtr)));
                        if (cFolder.getGroup().isEasyPlotReplace()) {
                            Logger.logIt(TAG, "getAppropriateFinalFolder HIGHEST_FIRST, folder is easy plot replace");
                            // Space is recomputed without the deletable plots, to decide whether a
                            // deletion is actually needed.
                            long freeSpace = Main.getFreeSpaceGB(cFolder.getPath());
                            int runningPlots = getNumberOfRunningPlotsForDir(cFolder.getPath(), false);
                            long realFreeSpaceGB = freeSpace - (Main.getFinalPlotSizeGB(32) * runningPlots);
                            if (realFreeSpaceGB > Main.getFinalPlotSizeGB(32)) {
                                // folder has enough space for another plot
                                Logger.logIt(TAG, "getAppropriateFinalFolder 22, no need to remove old plots yet from folder " + cFolder.getPath() + ", still has " + realFreeSpaceGB + " GB free");
                                return cFolder.getPath();
                            } else {
                                // query the oldest plots that can be deleted
                                ArrayList<PlotFileInStage> oldestPlots = getOldestNonPortablePlots(cFolder.getGroup(), cFolder.getPath());
                                Logger.logIt(TAG, "getAppropriateFinalFolder 22, removing old plot: " + oldestPlots.get(0).getPath() + ", number of all plots: " + oldestPlots.size());
                                // Only the single oldest eligible file is deleted per call.
                                boolean deleteSuccess = new File(oldestPlots.get(0).getPath()).delete();
                                Logger.logIt(TAG, "getAppropriateFinalFolder 22 deleteSuccess ? " + (deleteSuccess ? "YES" : "NO"));
                                if (deleteSuccess) return cFolder.getPath();

                                // After a failed delete the folder is excluded, and the next round
                                // picks the best of the remaining candidates.
                                foldersToSkip.add(cFolder.getPath());
                            }
                        } else {
                            Logger.logIt(TAG, "getAppropriateFinalFolder HIGHEST_FIRST, folder is NOT easy plot replace and still has space left");
                            return cFolder.getPath();
                        }
                    } else {
                        Logger.logIt(TAG, "getAppropriateFinalFolder HIGHEST_FIRST, no folder found");
                        // No candidate exceeds one plot size, so there is no point running further
                        // rounds.
                        return null;
                    }
                }
                break;
            case LOWEST_FIRST:
                while (safetyCtr > 0) {
                    safetyCtr--;
                    cFolder = null;
                    // Starting at Long.MAX_VALUE makes the first qualifying folder win. Later,
                    // smaller estimates replace it, so the fullest folder that still fits a plot
                    // is filled first.
                    cFreeSpace = Long.MAX_VALUE;
                    for (FinalFolderCandidate folder : finalFolderCandidates) {
                        if (foldersToSkip.contains(folder.getPath())) continue;
                        long freeSpace = Main.getFreeSpaceGB(folder.getPath());
                        int runningPlots = getNumberOfRunningPlotsForDir(folder.getPath(), false);
                        long realFreeSpaceGB = freeSpace - (Main.getFinalPlotSizeGB(32) * runningPlots);
                        if (folder.getGroup().isEasyPlotReplace()) {
                            ArrayList<PlotFileInStage> oldestPlots = getOldestNonPortablePlots(folder.getGroup(), folder.getPath());
                            realFreeSpaceGB += ((oldestPlots != null ? oldestPlots.size() : 0) * Main.getFinalPlotSizeGB(32));
                        }
                        // Same qualification rule as HIGHEST_FIRST, but it prefers the smallest
                        // estimate. Ties keep the earlier candidate.
                        if (realFreeSpaceGB < cFreeSpace && realFreeSpaceGB > Main.getFinalPlotSizeGB(32)) {
                            cFreeSpace = realFreeSpaceGB;
                            cFolder = folder;
                        }
                    }
                    if (cFolder != null) {
                        Logger.logIt(TAG, "getAppropriateFinalFolder LOWEST_FIRST, inspecting " + cFolder.getPath() + " on iteration " + ((finalFolderCandidates.size() - safetyCtr)));
                        if (cFolder.getGroup().isEasyPlotReplace()) {
                            // Space is recomputed without the deletable plots, so nothing is
                            // deleted while the folder still has room.
                            long freeSpace = Main.getFreeSpaceGB(cFolder.getPath());
                            int runningPlots = getNumberOfRunningPlotsForDir(cFolder.getPath(), false);
                            long realFreeSpaceGB = freeSpace - (Main.getFinalPlotSizeGB(32) * runningPlots);
                            if (realFreeSpaceGB > Main.getFinalPlotSizeGB(32)) {
                                // folder has enough space for another plot
                                Logger.logIt(TAG, "getAppropriateFinalFolder 23, no need to remove old plots yet from folder " + cFolder.getPath() + ", still has " + realFreeSpaceGB + " GB free");
                                return cFolder.getPath();
                            } else {
                                // query the oldest plots that can be deleted
                                ArrayList<PlotFileInStage> oldestPlots = getOldestNonPortablePlots(cFolder.getGroup(), cFolder.getPath());
                                Logger.logIt(TAG, "getAppropriateFinalFolder 23, removing old plot: " + oldestPlots.get(0).getPath() + ", number of all plots: " + oldestPlots.size());
                                // Only the single oldest eligible file is deleted per call.
                                boolean deleteSuccess = new File(oldestPlots.get(0).getPath()).delete();
                                Logger.logIt(TAG, "getAppropriateFinalFolder 23 deleteSuccess ? " + (deleteSuccess ? "YES" : "NO"));
                                if (deleteSuccess) return cFolder.getPath();

                                // After a failed delete the folder is excluded, so the next round
                                // can choose the next-smallest candidate.
                                foldersToSkip.add(cFolder.getPath());
                            }
                        } else {
                            Logger.logIt(TAG, "getAppropriateFinalFolder LOWEST_FIRST, folder is NOT easy plot replace and still has space left");
                            return cFolder.getPath();
                        }
                    } else {
                        Logger.logIt(TAG, "getAppropriateFinalFolder LOWEST_FIRST, no folder found");
                        return null;
                    }
                }
                break;
            case CYCLE:
                cFolder = null;
                // Stays -1 when lastSelectedDir is null or matches no candidate, so the cycle
                // starts at index 0. Only the first case-insensitive match sets it.
                int lastIdx = -1;
                int cIdx = 0;

                if (lastSelectedDir != null) {
                    for (FinalFolderCandidate folderCandidate : finalFolderCandidates) {
                        if (folderCandidate.getPath().equalsIgnoreCase(lastSelectedDir) && lastIdx == -1) {
                            lastIdx = cIdx;
                        }
                        cIdx++;
                    }
                }
                Logger.logIt(TAG, "getAppropriateFinalFolder cycle, last idx " + lastIdx);
                while (safetyCtr > 0) {
                    safetyCtr--;
                    // proceed to the next idx
                    cFolder = finalFolderCandidates.get((lastIdx + 1) % finalFolderCandidates.size());
                    long freeSpace = Main.getFreeSpaceGB(cFolder.getPath());
                    int runningPlots = getNumberOfRunningPlotsForDir(cFolder.getPath(), false);
                    long realFreeSpaceGB = freeSpace - (Main.getFinalPlotSizeGB(32) * runningPlots);
                    if (cFolder.getGroup().isEasyPlotReplace()) {
                        ArrayList<PlotFileInStage> oldestPlots = getOldestNonPortablePlots(cFolder.getGroup(), cFolder.getPath());
                        realFreeSpaceGB += ((oldestPlots != null ? oldestPlots.size() : 0) * Main.getFinalPlotSizeGB(32));
                    }

                    Logger.logIt(TAG, "getAppropriateFinalFolder CYCLE, inspecting " + cFolder.getPath() + " on iteration " + ((finalFolderCandidates.size() - safetyCtr)));
                    // The estimate here includes the deletable old plots. Whether a deletion is
                    // needed is decided below from the raw figure.
                    if (realFreeSpaceGB > Main.getFinalPlotSizeGB(32)) {
                        if (!cFolder.getGroup().isEasyPlotReplace()) {
                            Logger.logIt(TAG, "getAppropriateFinalFolder 24, easy plot replace disabled and folder has space for more plots");
                            return cFolder.getPath();
                        } else {
                            // Recomputed without the old plots. For example, with P at 100, 150 GB
                            // free and 1 running plot give 50, so the oldest plot must go.
                            realFreeSpaceGB = freeSpace - (Main.getFinalPlotSizeGB(32) * runningPlots);
                            if (realFreeSpaceGB > Main.getFinalPlotSizeGB(32)) {
                                // folder has enough space for another plot
                                Logger.logIt(TAG, "getAppropriateFinalFolder 24, no need to remove old plots yet from folder " + cFolder.getPath() + ", still has " + realFreeSpaceGB + " GB free");
                                return cFolder.getPath();
                            } else {
                                // query the oldest plots that can be deleted
                                ArrayList<PlotFileInStage> oldestPlots = getOldestNonPortablePlots(cFolder.getGroup(), cFolder.getPath());
                                Logger.logIt(TAG, "getAppropriateFinalFolder 24, removing old plot: " + oldestPlots.get(0).getPath() + ", number of all plots: " + oldestPlots.size());
                                boolean deleteSuccess = new File(oldestPlots.get(0).getPath()).delete();
                                Logger.logIt(TAG, "getAppropriateFinalFolder 24 deleteSuccess ? " + (deleteSuccess ? "YES" : "NO"));
                                // A failed delete falls through to lastIdx++ and the next
                                // candidate. The folder is not put on a skip list, but it is not
                                // revisited within this call.
                                if (deleteSuccess) return cFolder.getPath();
                            }
                        }
                    } else {
                        Logger.logIt(TAG, "getAppropriateFinalFolder CYCLE, folder has no more space for plots nor can delete some, try next!");
                    }
                    lastIdx++;
                }
                break;
        }
        // Reached when every round failed to return a folder.
        return null;
    }
}

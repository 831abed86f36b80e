/*
 * Schedules the plots of one job on its own thread. run() loops over the iterations, and for each
 * one it waits until the previous PlotRunner thread has ended. It then picks a final folder,
 * either the staging folder or one chosen by FinalFolderSelector from the HDD group, starts a new
 * PlotRunner, and blocks on the shared madmaxFinishedNotifier monitor until another thread
 * notifies it or the 10-hour timeout passes. Other threads steer the loop through the volatile
 * shouldRunMore and forceStop flags, which are checked before each wait and each start.
 * updateJobSettings changes the values that run() reads when it builds the next runner.
 */
package core;

import UI.MainFrame;

import dto.FinalFolderCandidate;
import dto.HddGroup;
import dto.JobSettings;
import dto.OS_TYPE;
import dto.StagingConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Runs as a thread for one plotting job.
 * <p>
 * For each iteration it waits until the previous plot runner is no longer
 * alive, picks a final folder, starts a new plot runner and then waits for
 * its notification that the plotter has finished before scheduling the next plot.
 */
class PlotManager extends Thread {
    private int jobNumber;
    /**
     * Clearing this through setShouldRunMore lets the current plot go on but starts no new one,
     * and after the loop it cuts maxNumberOfPlots down to startedPlots.
     */
    public volatile boolean shouldRunMore = true;
    /**
     * When set, the loop ends and run() calls stopPlotting on every runner stored in runners.
     */
    public volatile boolean forceStop = false;
    private String pathToChia;
    private String farmerKey;
    private String poolKey;
    private String contract;
    private String tempFolder;
    private String temp2Folder;
    private HddGroup finalFolderGroup;
    private boolean useStaging = false;
    private StagingConfiguration stagingConfiguration;
    private int threads;
    private int ram;
    private int size;
    private int iterations;
    private int numberOfParalelPlots;
    private int delayBetweenPlots;
    /**
     * Holds one slot per parallel plot, indexed by runner number minus 1. A slot stays null until
     * its first runner starts, and then keeps the most recently started runner.
     */
    private ArrayList<PlotRunner> runners;
    private boolean clearFolderBeforeStart;
    /**
     * Gives the iterations left per slot: it starts at iterations and drops by one on each start,
     * e.g. from 5 to 4 after the first plot.
     */
    private int[] iterationsCounter;
    private String TAG = "PlotManager";
    private int startedPlots;
    private int buckets;
    /**
     * Set to iterations times numberOfParalelPlots, e.g. 9999 × 1 = 9999. The int product is
     * computed before it is widened to long.
     */
    private long maxNumberOfPlots;
    /**
     * This monitor is handed to every PlotRunner, and run() calls wait on it after each start.
     */
    private Integer madmaxFinishedNotifier;
    private OS_TYPE osType;


    /**
     * Leaves runners null, so getNumberOfRunners returns 0 until run() has been called.
     */
    public PlotManager() {
    }

    public PlotManager(int jobNumber, OS_TYPE osType, JobSettings jobSettings, Integer madmaxFinishedNotifier) {
        this.TAG = "PlotManager (job #" + jobNumber + ")";
        this.osType = osType;
        this.jobNumber = jobNumber;
        tempFolder = jobSettings.getSsdFolder();
        temp2Folder = jobSettings.getSsd2Folder();
        finalFolderGroup = jobSettings.getHddGroup();
        threads = jobSettings.getPlottingThreads();
        farmerKey = jobSettings.getFarmerKey();
        poolKey = jobSettings.getPoolKey();
        contract = jobSettings.getContract();
        iterations = jobSettings.getPlotIterations();
        // A setting of -1 becomes 9999 iterations, which gives the for loop in run() an end.
        if (iterations == -1) iterations = 9999;
        size = 32; //default
        // Only 32 and 33 are accepted. Any other value, e.g. 34, keeps the default of 32.
        if (jobSettings.getPlotSize() == 32 || jobSettings.getPlotSize() == 33) {
            size = jobSettings.getPlotSize();
        }
        numberOfParalelPlots = jobSettings.getNumberOfParalelPlots();
        // This overrides the value from the settings, so runners, iterationsCounter and
        // maxNumberOfPlots all have exactly one slot.
        numberOfParalelPlots = 1; //we don't support it now
        shouldRunMore = true;
        forceStop = false;
        clearFolderBeforeStart = jobSettings.isForceDeleteFolderBeforePlot();
        useStaging = jobSettings.isUseStaging();
        this.stagingConfiguration = jobSettings.getStagingConfiguration();
        startedPlots = 0;
        maxNumberOfPlots = iterations * numberOfParalelPlots;
        this.madmaxFinishedNotifier = madmaxFinishedNotifier;
        this.buckets = jobSettings.getBuckets();
    }

    /**
     * Leaves iterations, jobNumber, osType and the notifier unchanged. run() reads the new
     * folders, keys, size, threads, buckets and staging choice only when it builds the next
     * PlotRunner, so a plot that is already running keeps its old values.
     */
    public void updateJobSettings(JobSettings jobSettings) {
        Logger.logIt(TAG, "UpdateSettings: " + jobSettings);
        tempFolder = jobSettings.getSsdFolder();
        temp2Folder = jobSettings.getSsd2Folder();
        finalFolderGroup = jobSettings.getHddGroup();
        threads = jobSettings.getPlottingThreads();
        farmerKey = jobSettings.getFarmerKey();
        poolKey = jobSettings.getPoolKey();
        contract = jobSettings.getContract();
        numberOfParalelPlots = 1;//only 1 is supported
        size = 32; //default
        if (jobSettings.getPlotSize() == 32 || jobSettings.getPlotSize() == 33) {
            size = jobSettings.getPlotSize();
        }
        if (delayBetweenPlots != -1) {
            delayBetweenPlots *= 1000;
        }
        clearFolderBeforeStart = jobSettings.isForceDeleteFolderBeforePlot();
        useStaging = jobSettings.isUseStaging();
        this.stagingConfiguration = jobSettings.getStagingConfiguration();
        this.buckets = jobSettings.getBuckets();
    }

    public void setShouldRunMore(boolean shouldRunMore) {
        Logger.logIt(TAG, "setShouldRunMore " + shouldRunMore);
        this.shouldRunMore = shouldRunMore;
    }

    public boolean isShouldRunMore() {
        return shouldRunMore;
    }

    @Override
    public void run() {
        Logger.logIt(TAG, "Run");
        // The list is filled with nulls so that get and set by slot index work before any runner
        // exists.
        runners = new ArrayList<>(numberOfParalelPlots);
        for (int j = 0; j < numberOfParalelPlots; j++) {
            runners.add(null);
        }
        // The path is relative to the working directory. Each runner writes its output to
        // plot_<id>.txt here, so the folder must exist before the first start.
        File theDir = new File("." + File.separator + "logs" + File.separator);
        if (!theDir.exists()) {
            theDir.mkdirs();
        }

        iterationsCounter = new int[numberOfParalelPlots];
        for (int a = 0; a < numberOfParalelPlots; a++) {
            iterationsCounter[a] = iterations;
        }

        String lastSelectedFinalFolder = null;
        // Counting runs from 1. When no final folder is found, currentIteration is decremented, so
        // the same number is tried again.
        for (int currentIteration = 1; currentIteration <= iterations; currentIteration++) {
            if (forceStop) {
                //cancel
                break;
            }
            if (!shouldRunMore) {
                break;
            }

            for (int currentRunnerNumber = 1; currentRunnerNumber <= numberOfParalelPlots; currentRunnerNumber++) {
                if (forceStop) {
                    //cancel
                    break;
                }
                if (!shouldRunMore) {
                    break;
                }

                // The licence is checked before each start. On failure an error is shown and run()
                // returns at once, which skips the forceStop cleanup after the loop.
                boolean isLicensed = Main.isAppLicensedToRun();
                if (!isLicensed) {
                    MainFrame.displayError("No credit", "You ran out of credit, plotting will not continue...");
                    return;
                }

                Logger.logIt(TAG, "check if Runner #" + currentRunnerNumber + " is alive (runnerSize " + runners.size() + ")");

                // The list was sized to numberOfParalelPlots and the runner number never exceeds
                // that, so the else branch only logs.
                if (runners.size() >= currentRunnerNumber) {
                    // Polls every 10 s while the slot's last runner thread is alive. Either flag
                    // breaks the wait, and an interrupt is only logged, so polling goes on.
                    while (runners.get(currentRunnerNumber - 1) != null && runners.get(currentRunnerNumber - 1).isAlive()) {
                        if (forceStop) {
                            break;
                        }
                        if (!shouldRunMore) {
                            break;
                        }

                        Logger.logIt(TAG, "Cannot start next iteration, plotter #" + currentRunnerNumber + " still running its #" + (currentIteration - 1) + " iteration");
                        try {
                            //sleep for 10 s
                            Thread.sleep(10 * 1000);
                        } catch (InterruptedException ex) {
                            Logger.logIt(TAG, "PlotManager interrupted 2");
                        }
                    }
                    Logger.logIt(TAG, "Runner #" + currentRunnerNumber + " is not alive");
                } else {
                    Logger.logIt(TAG, "checking failed due to if1");
                }

                // The flags are checked again here because the wait above may have ended because
                // of them and not because the runner finished.
                if (!forceStop && shouldRunMore) {
                    String temp2Dir = null;
                    // temp2 is used only when it is set and differs from temp, ignoring case. Each
                    // runner gets its own subfolder, e.g. temp2 "D:\t2" with runner 1 gives
                    // "D:\t2\1". Otherwise temp2Dir stays null.
                    if (temp2Folder != null && temp2Folder.length() > 0) {
                        if (!tempFolder.equalsIgnoreCase(temp2Folder)) {
                            temp2Dir = temp2Folder + File.separator + currentRunnerNumber;
                        }
                    }
                    String finalFolder = null;
                    // With staging, every plot goes to the staging folder, and 0 is passed as the
                    // group id in place of finalFolderGroup.getId().
                    if (useStaging) {
                        finalFolder = this.stagingConfiguration.getStagingFolder();
                    } else {
                        // A candidate is built for every HDD path in the group. The previous
                        // choice is passed to the selector along with the group's fill type.
                        ArrayList<String> folders = finalFolderGroup.getHdds();
                        ArrayList<FinalFolderCandidate> candidates = new ArrayList<>();
                        for (String f : folders) {
                            candidates.add(new FinalFolderCandidate(f, finalFolderGroup));
                        }

                        finalFolder = FinalFolderSelector.getInstance().
                                getAppropriateFinalFolder(candidates, finalFolderGroup.getFillType(), lastSelectedFinalFolder);
                        Logger.logIt(TAG, "Runner #" + currentRunnerNumber + " final folder selected: " + finalFolder);
                        // This is remembered for the next iteration's selection. In staging mode
                        // it stays null.
                        lastSelectedFinalFolder = finalFolder;
                    }


                    if (finalFolder != null) {
                        // The timestamp serves as both the runner id and the log file name, e.g.
                        // id 123456 gives ./logs/plot_123456.txt.
                        long id = System.currentTimeMillis();
                        PlotRunner r = new PlotRunner(id, osType, jobNumber, currentRunnerNumber,
                                currentIteration, pathToChia, farmerKey, poolKey, contract,
                                tempFolder + File.separator + currentRunnerNumber, temp2Dir,
                                finalFolder, size, threads, ram,
                                "." + File.separator + "logs" +
                                        File.separator + "plot_" + id + ".txt",
                                clearFolderBeforeStart, madmaxFinishedNotifier,
                                (useStaging ? 0L : finalFolderGroup.getId()),
                                useStaging, buckets);
                        Logger.logIt(TAG, "Starting plot runner #" + currentRunnerNumber + "/" + numberOfParalelPlots + " of iteration " + currentIteration + "/" + iterations);
                        // startedPlots counts starts, not finished plots. The runner is stored in
                        // its slot so that the next iteration's liveness wait and a forced stop
                        // can reach it.
                        r.start();
                        this.startedPlots++;
                        runners.set(currentRunnerNumber - 1, r);
                        iterationsCounter[currentRunnerNumber - 1] = iterationsCounter[currentRunnerNumber - 1] - 1;
                        try {
                            if (madmaxFinishedNotifier != null) {
                                // wait needs the monitor held, otherwise it throws
                                // IllegalMonitorStateException. The wait ends when another thread
                                // notifies on this object or after 10 hours, whichever comes
                                // first.
                                synchronized (madmaxFinishedNotifier) {
                                    //we've got the lock
                                    try {
                                        Logger.logIt(TAG, "Waiting until this runner (#" + currentRunnerNumber + ") is finished (" + new Date(System.currentTimeMillis()) + ")");
                                        madmaxFinishedNotifier.wait(10 * 60 * 60 * 1000);// 10 hours safety timeout
                                    } catch (InterruptedException e) {
                                        Logger.logIt(TAG, "InterruptedException " + e.getMessage());
                                    }
                                    Logger.logIt(TAG, "Notification about phase 1 received (" + new Date(System.currentTimeMillis()) + ")");
                                    //resuming
                                }
                            } else {
                                // Without a notifier, a fixed 4-hour sleep takes the place of the
                                // notification.
                                Logger.logIt(TAG, "Phase notifier is not present (internal ERR), forcing sleep thread for 4 hours");
                                Thread.sleep(4 * 60 * 60 * 1000);
                            }
                        } catch (InterruptedException ex) {
                            Logger.logIt(TAG, "PlotManager interrupted 1");
                        }
                    } else {
                        // Nothing was started, so after the error dialog and a one-minute pause
                        // the loop retries with the same iteration number. It repeats this until a
                        // folder is found or a flag is set.
                        Logger.logIt(TAG, "Sleeping for 1 minute -> no final folder could be found!");
                        MainFrame.displayError("Error selecting final folder", "No final folder could be found, maybe all disks in selected group full?");
                        try {
                            //sleep for 1 min
                            Thread.sleep(1 * 60 * 1000);
                        } catch (InterruptedException ex) {
                            Logger.logIt(TAG, "PlotManager interrupted 2");
                        }
                        // no plot was started, so this iteration is tried again
                        currentIteration--;
                    }

                } else {
                    // A flag is set here, so the inner loop is left, and the outer loop breaks on
                    // the same flags at its top.
                    break;
                }


                // This break stops the loop before it moves on to the next slot.
                if (forceStop || !shouldRunMore) {
                    break;
                }
            }
        }
        Logger.logIt(TAG, "Ended plot scheduler loop");
        // After a graceful stop, the reported maximum equals the number of plots actually started.
        if (!shouldRunMore) {
            maxNumberOfPlots = startedPlots;
        }
        // stopPlotting is sent to each stored runner whether or not its thread is still alive.
        // Slots that never got a runner are only logged.
        if (forceStop) {
            //force cancel options
            int runnerNumber = 1;
            for (int a = 0; a < runners.size(); a++) {
                PlotRunner runner = runners.get(a);
                if (runner != null) {
                    Logger.logIt(TAG, "Cleaning up plotter # " + runnerNumber + ", sending stop cmd");
                    runner.stopPlotting();
                } else {
                    Logger.logIt(TAG, "plotter # " + runnerNumber + " not running");
                }
                runnerNumber++;
            }

        }
    }

    public int getIterations() {
        return iterations;
    }

    /**
     * Counts the slots whose runner thread is alive. It returns 0 before run() creates the list.
     */
    int getNumberOfRunners() {
        int runnersRunning = 0;
        if (runners != null && runners.size() >= 1) {
            for (int a = 0; a < runners.size(); a++) {
                PlotRunner runner = runners.get(a);
                if (runner != null && runner.isAlive()) {
                    runnersRunning++;
                }
            }
        }
        return runnersRunning;
    }

    int getNumberOfParalelPlots() {
        return numberOfParalelPlots;
    }

    /**
     * Goes up by one each time a runner thread is started in run().
     */
    int getStartedPlotsCounter() {
        return startedPlots;
    }

    /**
     * Begins as iterations times slots, and is lowered to startedPlots if the job ended because
     * shouldRunMore was cleared.
     */
    long getMaxNumberOfPlots() {
        return maxNumberOfPlots;
    }

    /**
     * Arrays.toString prints "null" for iterationsCounter until run() has created it.
     */
    @Override
    public String toString() {
        return "PlotManager{" +
                "jobNumber=" + jobNumber +
                ", shouldRunMore=" + shouldRunMore +
                ", forceStop=" + forceStop +
                ", pathToChia=" + pathToChia +
                ", farmerKey=" + farmerKey +
                ", poolKey=" + poolKey +
                ", tempFolder=" + tempFolder +
                ", temp2Folder=" + temp2Folder +
                ", finalFolderGroup=" + finalFolderGroup +
                ", useStaging=" + useStaging +
                ", stagingConfig=" + ((stagingConfiguration != null) ? stagingConfiguration.toLogString() : "null") +
                ", threads=" + threads +
                ", ram=" + ram +
                ", size=" + size +
                ", iterations=" + iterations +
                ", numberOfParalelPlots=" + numberOfParalelPlots +
                ", delayBetweenPlots=" + delayBetweenPlots +
                ", clearFolderBeforeStart=" + clearFolderBeforeStart +
                ", iterationsCounter=" + Arrays.toString(iterationsCounter) +
                ", startedPlots=" + startedPlots +
                ", maxNumberOfPlots=" + maxNumberOfPlots +
                ", madmaxFinishedNotifier=" + madmaxFinishedNotifier +
                ", osType=" + osType +
                '}';
    }
}

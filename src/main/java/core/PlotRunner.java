/*
 * Runs one external plotting process on a background thread and follows it until it ends, on
 * Windows or Linux. The constructor normalizes the directories, bucket count and plot size, and
 * run() then builds a command line from them. On Windows the process output is read directly,
 * stamped with the time and appended to a log file. On Linux the command runs inside a terminal
 * window, and a shell script appends the output to the log file, which is then re-read to follow
 * progress. Both paths advance a phase counter from "Phase N took" lines, report the plot once
 * phase 3 ends, and notify a waiting manager through a shared monitor object when done.
 */
package core;

import UI.MainFrame;

import dto.OS_TYPE;
import dto.Plot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * A thread whose run() drives exactly one plot; stopPlotting() and removeMadmaxFinishedNotifier()
 * are the only ways other threads steer it after start().
 */
class PlotRunner extends Thread {

    private long id;

    private int jobNumber;
    private int runnerNumber;
    private int iteration;
    private String pathToChiaExe;
    private String farmerKey;
    private String contract;
    private String poolKey;
    private String tempDir;
    private long groupId;
    private boolean hddTargetIsStagingFolder;
    private String temp2Dir;
    private String finalDir;
    private int threads;
    private int ram;
    private int size;
    private String logToFile;
    /**
     * Volatile because stopPlotting() is called from another thread while run() polls this flag in
     * its read loops.
     */
    private volatile boolean stopPlotting;
    private boolean clearTempPlotFolderBeforeStart;
    private final String TAG = "PlotRunner";
    /**
     * Progress counter: 0 before launch, 1 while the plotter runs, then 2, 3, 4 and 5 as each
     * "Phase N took" line is seen.
     */
    private int phase = 0;
    private int buckets = 0;
    /**
     * Used only as a monitor: run() synchronizes on it and calls notify() to wake one thread
     * waiting on the same object; null means nobody is notified.
     */
    private Integer madmaxFinishedNotifier;
    private OS_TYPE osType;

    /**
     * Keeps the final directory exactly as passed in, before the separator and quotes are added,
     * so that logFolderUsage and unlogFolderUsage get the same key the caller knows.
     */
    private String finalDirForReporter;

    /**
     * Only stores and normalizes values; nothing is created on disk and no process is started
     * until run().
     */
    public PlotRunner(long id, OS_TYPE osType, int jobNumber, int runnerNumber, int iteration, String pathToChiaExe, String farmerKey, String poolKey, String contract, String tempDir, String temp2Dir, String finalDir, int size, int threads, int ram, String logToFile, boolean clearFolderBeforeStart, Integer madmaxFinishedNotifier, long hddGroupId, boolean hddTargetIsStagingFolder, int buckets) {

        this.id = id;
        this.jobNumber = jobNumber;
        this.osType = osType;
        this.groupId = hddGroupId;
        this.hddTargetIsStagingFolder = hddTargetIsStagingFolder;

        this.runnerNumber = runnerNumber;
        this.iteration = iteration;
        this.tempDir = tempDir;
        // A bucket count of 0 means "not set" and falls back to 256; any other value, even one the
        // plotter rejects, is kept.
        this.buckets = buckets == 0 ? 256 : buckets;
        // Each directory gets a trailing separator and, if it contains a space, surrounding
        // quotes. For example, on Windows "D:\My Plots" becomes "D:\My Plots\" and then "\"D:\My
        // Plots\\\"". A path that already starts with a quote is left unquoted.
        if (this.tempDir != null && !this.tempDir.endsWith("" + File.separatorChar)) {
            this.tempDir = this.tempDir + File.separatorChar;
        }
        if (this.tempDir != null && this.tempDir.contains(" ") && !this.tempDir.startsWith("\"")) {
            // a trailing backslash is doubled, else it escapes the closing quote on the Windows command line
            this.tempDir = "\"" + this.tempDir + (this.tempDir.endsWith("\\") ? "\\" : "") + "\"";
        }
        this.temp2Dir = temp2Dir;
        if (this.temp2Dir != null && !this.temp2Dir.endsWith("" + File.separatorChar)) {
            this.temp2Dir = this.temp2Dir + File.separatorChar;
        }
        if (this.temp2Dir != null && this.temp2Dir.contains(" ") && !this.temp2Dir.startsWith("\"")) {
            this.temp2Dir = "\"" + this.temp2Dir + (this.temp2Dir.endsWith("\\") ? "\\" : "") + "\"";
        }

        this.finalDirForReporter = finalDir;

        this.finalDir = finalDir;
        if (this.finalDir != null && !this.finalDir.endsWith("" + File.separatorChar)) {
            this.finalDir = this.finalDir + File.separatorChar;
        }
        if (this.finalDir != null && this.finalDir.contains(" ") && !this.finalDir.startsWith("\"")) {
            this.finalDir = "\"" + this.finalDir + (this.finalDir.endsWith("\\") ? "\\" : "") + "\"";
        }

        // Only k=32 and k=33 are accepted; any other size, for example 34 or 0, silently becomes
        // 32.
        this.size = 32;
        if (size == 32 || size == 33) {
            this.size = size;
        }

        this.threads = threads;
        this.ram = ram;

        this.logToFile = logToFile;

        this.pathToChiaExe = pathToChiaExe;

        this.stopPlotting = false;

        this.farmerKey = farmerKey;
        this.poolKey = poolKey;
        this.contract = contract;

        this.clearTempPlotFolderBeforeStart = clearFolderBeforeStart;

        this.phase = 0;

        this.madmaxFinishedNotifier = madmaxFinishedNotifier;

    }

    /**
     * Only sets the flag. The running thread notices it on its next poll, then kills the plotter
     * and leaves its loop.
     */
    public void stopPlotting() {
        this.stopPlotting = true;
    }

    public String getFinalDir() {
        return finalDir;
    }

    public long getGroupId() {
        return groupId;
    }

    public boolean isHddTargetIsStagingFolder() {
        return hddTargetIsStagingFolder;
    }

    /**
     * Branches on osType. Both branches swallow their exceptions after logging, so the thread
     * always ends normally, and any other OS type logs and returns at once.
     */
    @Override
    public void run() {

        Logger.logIt(TAG, "Run (job #" + jobNumber + " runner #" + runnerNumber + " @ iteration " + iteration + ") for OS " + osType);

        Date startTime = new Date();

        // On Windows the plotter is a direct child whose stdout this thread reads itself.
        if (osType == OS_TYPE.WINDOWS) {

            try {

                Runtime r = Runtime.getRuntime();
                phase = 0;

                // Flags in order: -r threads, -d final dir, -t temp dir, -u buckets, -k size, then
                // the optional -2 second temp dir, -f farmer key, -p pool key and -c contract.
                String cmd = "chia_plot.exe";
                cmd = cmd + " -r " + threads;
                cmd = cmd + " -d " + finalDir;
                cmd = cmd + " -t " + tempDir;

                cmd = cmd + " -u " + buckets;
                cmd = cmd + " -k " + size;

                // -2 is only added when a second temp dir is set and differs from the first; the
                // comparison ignores case.
                if (temp2Dir != null && temp2Dir.length() > 0) {
                    if (!tempDir.equalsIgnoreCase(temp2Dir)) {
                        cmd = cmd + " -2 " + temp2Dir;
                    }
                }

                // Empty or null keys are left out entirely rather than passed as empty arguments.
                if (farmerKey != null && farmerKey.length() > 0) {
                    cmd = cmd + " -f " + farmerKey;
                }
                if (poolKey != null && poolKey.length() > 0) {
                    cmd = cmd + " -p " + poolKey;
                }
                if (contract != null && contract.length() > 0) {
                    cmd = cmd + " -c " + contract;
                }

                Logger.logIt(TAG, "Runner #" + runnerNumber + ": Starting cmd " + cmd);
                // exec(String) splits the command on whitespace, so every value here ends up as a
                // separate token.
                Process p = r.exec(cmd);

                Logger.logIt(TAG, "Runner #" + runnerNumber + " Cmd started");

                // Folder usage is only reported for direct final targets; a staging folder is not
                // tracked through FinalFolderSelector.
                if (!hddTargetIsStagingFolder) {
                    FinalFolderSelector.getInstance().logFolderUsage(jobNumber, runnerNumber, iteration, finalDirForReporter);
                }

                // Each missing directory is created with all its parents; a null directory is
                // skipped.
                if (tempDir != null && !new File(tempDir).exists()) {
                    new File(tempDir).mkdirs();
                }

                if (temp2Dir != null && !new File(temp2Dir).exists()) {
                    new File(temp2Dir).mkdirs();
                }

                if (finalDir != null && !new File(finalDir).exists()) {
                    new File(finalDir).mkdirs();
                }

                // The header records every setting the runner used, so a log file can be matched
                // to its configuration; null values print as "NULL".
                String headerLine = "EXAMPLESOFT's CHIA PLOT MANAGER running MADMAX PLOTTER V0.1.6, SETTINGS USED:" + System.lineSeparator()
                        + "Runner #:" + runnerNumber
                        + "\tIteration #:" + iteration
                        + "\tssd :" + (tempDir != null ? tempDir : "NULL")
                        + "\tssd2 :" + (temp2Dir != null ? temp2Dir : "NULL")
                        + "\thdd :" + (finalDir != null ? finalDir : "NULL")
                        + "\tisStaging :" + hddTargetIsStagingFolder
                        + "\thddGroupId :" + groupId
                        + "\tthreads :" + threads
                        + "\tbuckets :" + buckets
                        + "\tsize :" + size
                        + "\tpool :" + (poolKey != null ? poolKey : "NULL")
                        + "\tfarmer :" + (farmerKey != null ? farmerKey : "NULL")
                        + "\tcontract :" + (contract != null ? contract : "NULL")
                        + System.lineSeparator();

                // CREATE plus APPEND creates the log on first write and otherwise adds to it, so
                // repeated iterations that share a file accumulate in it.
                Files.write(Paths.get(logToFile), headerLine.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);

                // The default-charset reader wraps the plotter's stdout; stderr is never read
                // here.
                BufferedReader is = new BufferedReader(new InputStreamReader(p.getInputStream()));

                String line;

                //read output stream while the plotter process is alive
                phase = 1;
                // Polls while the process lives. Each pass either drains every ready line or, when
                // nothing is ready, sleeps 1 s or handles a stop request.
                while (p != null && ((p.isAlive()))) {

                    // ready() avoids blocking on readLine(), so stop requests are still seen while
                    // the plotter is silent.
                    if (is == null || !is.ready()) {
                        if (!stopPlotting) {
                            try {

                                // Re-logged on every idle second, which keeps the folder marked as
                                // in use for as long as the plotter runs.
                                if (!hddTargetIsStagingFolder) {
                                    FinalFolderSelector.getInstance().logFolderUsage(jobNumber, runnerNumber, iteration, finalDirForReporter);
                                }
                                Thread.sleep(1000);

                            } catch (InterruptedException ex) {
                                Logger.logIt(TAG, "Runner #" + runnerNumber + " InterruptedException2", ex);
                            }
                        } else {
                            // The stop is only acted on when no output is pending; while output
                            // keeps flowing, the lines are drained first.
                            Logger.logIt(TAG, "Runner #" + runnerNumber + ": Stop plotting received");
                            try {
                                p.destroyForcibly();
                            } catch (Exception ex) {
                                Logger.logIt(TAG, "Runner #" + runnerNumber + " Exception while destroying forcibly", ex);
                            }
                            break;
                        }
                    } else {

                        // Reads only while data is already buffered, so the loop returns to the
                        // liveness check instead of blocking.
                        while (is.ready() && (line = is.readLine()) != null) {

                            Date d = new Date();
                            String lineToWrite = d.toString() + " " + line + System.lineSeparator();

                            Files.write(Paths.get(logToFile), lineToWrite.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);

                            // The plotter prints "Phase N took" when phase N ends, so the counter
                            // moves to the next phase number. Phase 3 ending sets phase 4 and
                            // triggers the report.
                            if (line.contains("Phase 1 took")) {
                                phase = 2;
                                Logger.logIt(TAG, "Runner #" + runnerNumber + ": Starting phase 2");
                            } else if (line.contains("Phase 2 took")) {
                                Logger.logIt(TAG, "Runner #" + runnerNumber + ": Starting phase 3");
                                phase = 3;
                            } else if (line.contains("Phase 3 took")) {

                                Logger.logIt(TAG, "Runner #" + runnerNumber + ": Starting phase 4");
                                phase = 4;

                                // The report is sent while phase 4 is still running and is marked
                                // 95 % complete; its end time is the time phase 3 ended.
                                try {

                                    Plot plot = new Plot();
                                    plot.setStartTime(startTime.toString());
                                    plot.setEndTime(new Date().toString());
                                    plot.setCurrentPhase(4);
                                    plot.setRam(ram);
                                    plot.setThreads(threads);
                                    plot.setRunnerNumber(runnerNumber);
                                    // A failure to report is logged and the output keeps being
                                    // read; the plot itself is not affected.
                                    plot.setCurrentProgressPercents(95);
                                    plot.setUsedStaging(hddTargetIsStagingFolder);
                                    plot.setId(String.valueOf(id));
                                    plot.setOsType(osType);
                                    plot.setPlotterVersion("0.1.6@mad");
                                    plot.setBuckets(buckets);
                                    plot.setSize(size);

                                    Main.reportPlotFinished(plot, Main.loggedInUser);

                                } catch (Exception e) {
                                    Logger.logIt(TAG, "Runner #" + runnerNumber + " Failed report plot finished " + e.getMessage());
                                }

                            } else if (line.contains("Phase 4 took")) {
                                Logger.logIt(TAG, "Runner #" + runnerNumber + ": Phase 4 completed");
                                phase = 5;
                            }
                        }
                    }

                }


                //send remaining output to file
                try {
                    // Once the process has exited, any buffered output is still appended with
                    // timestamps; only what is already ready() is taken.
                    if (is.ready() && ((line = is.readLine()) != null)) {
                        Logger.logIt(TAG, "Runner #" + runnerNumber + " has something left to say, lets log it...");
                        Date d = new Date();
                        String lineToWrite = d.toString() + " " + line + System.lineSeparator();
                        Files.write(Paths.get(logToFile), lineToWrite.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                        while (is.ready() && ((line = is.readLine()) != null)) {
                            d = new Date();
                            lineToWrite = d.toString() + " " + line + System.lineSeparator();
                            Files.write(Paths.get(logToFile), lineToWrite.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                        }
                    } else {
                        Logger.logIt(TAG, "Runner #" + runnerNumber + " has nothing left to say...");
                    }
                } catch (Exception e) {
                    Logger.logIt(TAG, "Exception when trying to extract what is left of the output stream when process finished. " + e.getMessage());
                }

                // After a stop request these status lines are skipped.
                if (!stopPlotting) {
                    if (p != null && p.isAlive()) {
                        Logger.logIt(TAG, "Runner #" + runnerNumber + ": Plotting process still alive");
                    } else {
                        Logger.logIt(TAG, "Runner #" + runnerNumber + ": Plotting process finished");
                    }
                }
                // waitFor() blocks until the process exits and returns its exit code; -999 stands
                // for having no process at all.
                int exitVal = p != null ? p.waitFor() : -999;

                // A nonzero exit shows an error dialog unless the stop was requested, since a
                // forced kill also gives a nonzero code.
                if (exitVal != 0 && !stopPlotting) {
                    MainFrame.displayError("MadMax run problem", "Something went wrong, exit value: " + exitVal);
                }

                Logger.logIt(TAG, "Runner #" + runnerNumber + ": Process done, exit status was " + exitVal);

                // Releases the folder usage marked at launch; the outer catch does the same on
                // failure, so the mark is released either way.
                if (!hddTargetIsStagingFolder) {
                    FinalFolderSelector.getInstance().unlogFolderUsage(jobNumber, runnerNumber, iteration, finalDirForReporter);
                }

                // The manager waiting on this monitor is woken last, after the log and the folder
                // usage are settled.
                try {
                    if (madmaxFinishedNotifier != null) {
                        synchronized (madmaxFinishedNotifier) {
                            Logger.logIt(TAG, "Runner #" + runnerNumber + ": Notify manager plotting finished");
                            madmaxFinishedNotifier.notify();
                        }
                    }
                } catch (Exception e) {
                    Logger.logIt(TAG, "Runner #" + runnerNumber + " Exception1: " + e.getMessage());
                }

            } catch (Exception ex) {
                // Any failure while launching or reading ends the runner here, after releasing the
                // folder usage and without notifying the manager.
                Logger.logIt(TAG, "Runner #" + runnerNumber + " Exception final", ex);
                if (!hddTargetIsStagingFolder) {
                    FinalFolderSelector.getInstance().unlogFolderUsage(jobNumber, runnerNumber, iteration, finalDirForReporter);
                }
                Logger.logIt(TAG, "Runner #" + runnerNumber + " closing");

            }
        } else if (osType == OS_TYPE.LINUX) {


            // On Linux the plotter runs inside a terminal window and writes through a pipe into
            // the log, so this thread follows progress by re-reading the log file.
            try {

                phase = 0;


                //Delete temp folder before creating a new plot
                if (clearTempPlotFolderBeforeStart) {
                    // With the option set, the whole temp directory is deleted recursively before
                    // launch; a failure is logged and the plot starts anyway.
                    File existingTempFolder = new File(tempDir);
                    try {
                        Logger.logIt(TAG, "Runner #" + runnerNumber + ": Deleting temp directory and its contents before start --> " + tempDir);
                        if (existingTempFolder.exists()) {
                            FileUtils.deleteDirectory(existingTempFolder);
                        }
                    } catch (Exception e) {
                        Logger.logIt(TAG, "Runner #" + runnerNumber + ": Exception when deleting folder contents", e);
                    }
                }

                // The plotter is started as ./chia_plot, relative to the working directory passed
                // to the terminal below.
                String cmd = "./chia_plot";
                cmd = cmd + " -r " + threads;
                cmd = cmd + " -d " + finalDir;
                cmd = cmd + " -t " + tempDir;

                cmd = cmd + " -u " + buckets;
                cmd = cmd + " -k " + size;

                if (temp2Dir != null && temp2Dir.length() > 0) {
                    if (!tempDir.equalsIgnoreCase(temp2Dir)) {
                        cmd = cmd + " -2 " + temp2Dir;
                    }
                }

                if (farmerKey != null && farmerKey.length() > 0) {
                    cmd = cmd + " -f " + farmerKey;
                }
                if (poolKey != null && poolKey.length() > 0) {
                    cmd = cmd + " -p " + poolKey;
                }
                if (contract != null && contract.length() > 0) {
                    cmd = cmd + " -c " + contract;
                }



                if (tempDir != null && !new File(tempDir).exists()) {
                    new File(tempDir).mkdirs();
                }

                if (temp2Dir != null && !new File(temp2Dir).exists()) {
                    new File(temp2Dir).mkdirs();
                }

                if (finalDir != null && !new File(finalDir).exists()) {
                    new File(finalDir).mkdirs();
                }

                File f = new File(logToFile);
                String absolutePath = f.getAbsolutePath();
                // The output is piped through ./predate.sh and appended to the log's absolute
                // path. A relative path such as "./logs/r1.log" run from "/home/u" gives
                // "/home/u/./logs/r1.log", which becomes "/home/u/logs/r1.log".
                cmd = cmd + " | ./predate.sh >> \"" + absolutePath.replace("/./", "/") + "\"";

                String headerLine = "EXAMPLESOFT's CHIA PLOT MANAGER running MADMAX PLOTTER V0.0.7, SETTINGS USED:" + System.lineSeparator()
                        + "Runner #:" + runnerNumber
                        + "\tIteration #:" + iteration
                        + "\tssd :" + (tempDir != null ? tempDir : "NULL")
                        + "\tssd2 :" + (temp2Dir != null ? temp2Dir : "NULL")
                        + "\thdd :" + (finalDir != null ? finalDir : "NULL")
                        + "\tisStaging :" + hddTargetIsStagingFolder
                        + "\thddGroupId :" + groupId
                        + "\tthreads :" + threads
                        + "\tbuckets :" + buckets
                        + "\tsize :" + size
                        + "\tpool :" + (poolKey != null ? poolKey : "NULL")
                        + "\tfarmer :" + (farmerKey != null ? farmerKey : "NULL")
                        + System.lineSeparator();

                Files.write(Paths.get(logToFile), headerLine.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                Logger.logIt(TAG, "Runner #" + runnerNumber + ": Starting cmd " + cmd);

                // "exec bash" replaces the finished command with an interactive shell, so the
                // terminal process p outlives the plotter. That is why the plotter's own pid is
                // looked up separately.
                String[] command = {"gnome-terminal", "--disable-factory", "--working-directory=" + new File(".").getAbsolutePath(), "-x", "bash", "-c", cmd + ";exec bash"};
                Process p = Runtime.getRuntime().exec(command);

                long pid = 0;

                try {

                    // Reads the private "pid" field of the process object through reflection. If
                    // that fails, pid stays 0; it is only used in log lines.
                    Field pidField = p.getClass().getDeclaredField("pid");
                    pidField.setAccessible(true);
                    pid = ((Integer) pidField.get(p)).intValue();
                    Logger.logIt(TAG, "Runner #" + runnerNumber + " Terminal pid is " + pid);

                } catch (Exception ex) {
                    Logger.logIt(TAG, "Runner #" + runnerNumber + ", exception retreiving pid:" + ex.getMessage());
                }

                // Zero means the plotter's pid has not been found yet; the loops below test this
                // value.
                long pidOfMadMaxPlotter = 0;

                Logger.logIt(TAG, "Runner #" + runnerNumber + " Cmd started, pid of terminal is " + pid);

                BufferedReader is = new BufferedReader(new InputStreamReader(p.getInputStream()));

                String line;

                // Cleared when the plotter can't be found or has exited; either one ends both
                // loops.
                boolean madMaxRunning = true;

                // The outer loop finds the plotter's pid, then the inner loop follows the plotter
                // until it ends or is stopped.
                while (p.isAlive() && madMaxRunning && !stopPlotting) {

                    try {

                        //try getting MadMax pid
                        if (pidOfMadMaxPlotter == 0) {

                            // Waits 5 s before the first lookup to give the terminal time to start
                            // the plotter.
                            Thread.sleep(5000);

                            Logger.logIt(TAG, "Runner #" + runnerNumber + " Trying to get MADMAX PLOTTER PID");

                            String[] pgrepCommand = {"pgrep", "chia_plot"};
                            // pgrep prints one pid per line for each process whose name matches
                            // "chia_plot", including those of other runners.
                            Process pgrep = Runtime.getRuntime().exec(pgrepCommand);

                            Thread.sleep(500);

                            // Waits for pgrep to finish so its output is complete before it is
                            // read.
                            pgrep.waitFor();

                            BufferedReader pgrepOutput = new BufferedReader(new InputStreamReader(pgrep.getInputStream()));

                            line = null;
                            while (pgrepOutput.ready() && (line = pgrepOutput.readLine()) != null) {

                                // only the plotter that this runner's terminal started, not another runner's
                                long candidatePid = Long.parseLong(line);
                                if (pidOfMadMaxPlotter == 0 && p.descendants().anyMatch(h -> h.pid() == candidatePid)) {
                                    Logger.logIt(TAG, "Runner #" + runnerNumber + " read madmax process pid: " + line);
                                    pidOfMadMaxPlotter = candidatePid;
                                }

                            }
                            if (pidOfMadMaxPlotter == 0) {
                                // the plotter has already ended (or never started), the terminal stays open
                                madMaxRunning = false;
                            }
                        }
                    } catch (Exception e) {
                        Logger.logIt(TAG, "Runner #" + runnerNumber + " Exception while reading pid of madmax: " + e.getMessage());
                    }

                    // Phase 1 is set only once the plotter lookup has been tried, so phase stays 0
                    // while the terminal is starting.
                    phase = 1;
                    // Each pass re-reads the whole log, checks whether the plotter is alive, then
                    // sleeps 5 s or kills it and breaks.
                    while (pidOfMadMaxPlotter != 0) {

                        // The file is read from the start on every pass, so the same phase lines
                        // are seen again and again.
                        FileReader fr = new FileReader(logToFile);
                        BufferedReader br = new BufferedReader(fr);
                        while ((line = br.readLine()) != null) {

                            // The phase == checks let each transition fire only once and in order,
                            // even though the file is re-read each time.
                            if (line.contains("Phase 1 took") && phase == 1) {
                                phase = 2;
                                Logger.logIt(TAG, "Runner #" + runnerNumber + ": Starting phase 2");
                            } else if (line.contains("Phase 2 took") && phase == 2) {
                                Logger.logIt(TAG, "Runner #" + runnerNumber + ": Starting phase 3");
                                phase = 3;
                            } else if (line.contains("Phase 3 took") && phase == 3) {

                                Logger.logIt(TAG, "Runner #" + runnerNumber + ": Starting phase 4");
                                phase = 4;

                                try {

                                    Plot plot = new Plot();
                                    plot.setStartTime(startTime.toString());
                                    plot.setEndTime(new Date().toString());
                                    plot.setCurrentPhase(4);
                                    plot.setRam(ram);
                                    plot.setThreads(threads);
                                    plot.setRunnerNumber(runnerNumber);
                                    plot.setCurrentProgressPercents(95);
                                    plot.setUsedStaging(hddTargetIsStagingFolder);
                                    plot.setId(String.valueOf(id));
                                    plot.setOsType(osType);
                                    plot.setPlotterVersion("0.1.6@mad");
                                    plot.setBuckets(buckets);
                                    plot.setSize(size);

                                    Main.reportPlotFinished(plot, Main.loggedInUser);

                                } catch (Exception e) {
                                    Logger.logIt(TAG, "Runner #" + runnerNumber + " Failed to report plot finished " + e.getMessage());
                                }

                            } else if (line.contains("Phase 4 took") && phase == 4) {
                                Logger.logIt(TAG, "Runner #" + runnerNumber + ": Phase 4 completed");
                                phase = 5;
                            }
                        }
                        br.close();

                        if (pidOfMadMaxPlotter != 0) {

                            //ps prints only its header line once the process is gone
                            String[] psCommand = {"ps", "-p", "" + pidOfMadMaxPlotter};
                            Process ps = Runtime.getRuntime().exec(psCommand);
                            Thread.sleep(500);
                            ps.waitFor();
                            BufferedReader psOutput = new BufferedReader(new InputStreamReader(ps.getInputStream()));
                            line = null;
                            // ps -p prints a header line, plus one more line if the process
                            // exists. Starting at 2 and counting down, a header alone leaves 1
                            // (gone) and a live process leaves 0.
                            int lineCount = 2;
                            while (psOutput.ready() && (line = psOutput.readLine()) != null) {
                                lineCount--;
                            }
                            // If ps has printed nothing by the time ready() is checked, the count
                            // stays 2 and the plotter is treated as still running.
                            if (lineCount == 1) {
                                madMaxRunning = false;
                            }
                        }

                        // Sleeps between log re-reads. Otherwise it sends kill -9 to the recorded
                        // plotter pid, both on stop and on a normal finish, and then force-closes
                        // the terminal.
                        if (!stopPlotting && madMaxRunning) {
                            try {

                                Thread.sleep(5000);

                            } catch (InterruptedException ex) {
                                Logger.logIt(TAG, "Runner #" + runnerNumber + " InterruptedException2: " + ex.getMessage());
                            }
                        } else {
                            if (stopPlotting) {
                                Logger.logIt(TAG, "Runner #" + runnerNumber + ": Stop plotting received");
                            } else {
                                Logger.logIt(TAG, "Runner #" + runnerNumber + ": MadMax process " + pidOfMadMaxPlotter + " not running anymore");
                            }
                            // kill -9 cannot be caught by the target, so the plotter ends at once
                            // whether or not it was still running.
                            String[] killCmd = {"kill", "-9", pidOfMadMaxPlotter + ""};
                            Process kill = Runtime.getRuntime().exec(killCmd);
                            kill.waitFor();
                            p.destroyForcibly();
                            madMaxRunning = false;

                            break;
                        }

                    }

                }
                // After a stop request these status lines are skipped.
                if (!stopPlotting) {
                    if (p.isAlive()) {
                        Logger.logIt(TAG, "Runner #" + runnerNumber + ": Plotting process still alive");
                    } else {
                        Logger.logIt(TAG, "Runner #" + runnerNumber + ": Plotting process finished");
                    }
                }
                // The terminal is always force-closed here, since its trailing shell would
                // otherwise keep it open; waitFor() then returns its exit status for the log.
                p.destroyForcibly();
                Logger.logIt(TAG, "Runner #" + runnerNumber + ": Process done, exit status was " + p.waitFor());

                try {
                    // Same hand-off as on Windows: wakes one thread waiting on the shared monitor
                    // once plotting has ended.
                    if (madmaxFinishedNotifier != null) {
                        synchronized (madmaxFinishedNotifier) {
                            Logger.logIt(TAG, "Runner #" + runnerNumber + ": Notify manager plotting finished");
                            madmaxFinishedNotifier.notify();
                        }
                    }
                } catch (Exception e) {
                    Logger.logIt(TAG, "Runner #" + runnerNumber + " Exception1: " + e.getMessage());
                }

            } catch (Exception ex) {
                Logger.logIt(TAG, "Runner #" + runnerNumber + " Exception", ex);
                Logger.logIt(TAG, "Runner #" + runnerNumber + " closing");
            }
        } else {
            // Only WINDOWS and LINUX are handled; any other value logs this and the thread ends
            // without notifying anyone.
            Logger.logIt(TAG, "Runner #" + runnerNumber + " closing due to unsupported os type (" + osType + ")");
        }
    }

    /**
     * Clearing the field means that a run() reaching its notify step afterwards skips the
     * notification, so a manager that stopped waiting is not woken.
     */
    public void removeMadmaxFinishedNotifier() {
        Logger.logIt(TAG, "Removing phase notifier on runner #" + runnerNumber);
        madmaxFinishedNotifier = null;
    }

}

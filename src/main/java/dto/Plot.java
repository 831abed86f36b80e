/*
 * A mutable record of one plot run: identity, resources, status, four phase durations, copy and
 * total times, start and end strings, current phase and progress, file name, runner and iteration
 * numbers, source, destination and whether staging was used. The twenty-argument constructor fills
 * most fields. osType, plotterVersion and buckets are set only through their setters, and
 * tokenType only by its initializer. The no-argument constructor leaves every field at its
 * default, so fields can be filled one setter at a time.
 */
package dto;

public class Plot {

    String id;
    int threads;
    int ram;
    /**
     * Starts at 32, but the long constructor always overwrites it with its size argument, so only
     * the no-argument constructor keeps 32.
     */
    int size = 32;
    String status;
    int ph1Duration;
    int ph2Duration;
    int ph3Duration;
    int ph4Duration;
    /**
     * A long field, while the constructor takes an int that widens on assignment. setCopyTime
     * accepts the full long range.
     */
    long copyTime;
    int duration;
    String startTime;
    String endTime;
    int currentPhase;
    /**
     * Progress starts at 0 and neither constructor sets it. Only setCurrentProgressPercents
     * changes it.
     */
    int currentProgressPercents = 0;
    String filename;
    int runnerNumber;
    int iterationNumber;
    String source;
    String destination;
    boolean usedStaging;
    /**
     * These three private fields are assigned only by their setters, so after the long constructor
     * osType and plotterVersion are null and buckets is 0.
     */
    private String plotterVersion;
    private OS_TYPE osType;
    private int buckets;
    /**
     * Has an initializer but no getter or setter here, so only code in package dto can change or
     * read it directly.
     */
    String tokenType = "chia";

    /**
     * Arguments are positional and many share the int type: ram comes before status, and size
     * comes last after usedStaging. Swapping two int arguments still compiles and silently stores
     * wrong values.
     */
    public Plot(String id, int threads, int ram, String status, int ph1Duration, int ph2Duration, int ph3Duration,
                int ph4Duration, int copyTime, int duration, String startTime, String endTime, int currentPhase, String filename, int runnerNumber, int iterationNumber, String source, String destination, boolean usedStaging, int size) {
        this.id = id;
        this.threads = threads;
        this.ram = ram;
        this.status = status;
        this.ph1Duration = ph1Duration;
        this.ph2Duration = ph2Duration;
        this.ph3Duration = ph3Duration;
        this.ph4Duration = ph4Duration;
        this.copyTime = copyTime;
        this.duration = duration;
        this.startTime = startTime;
        this.endTime = endTime;
        this.currentPhase = currentPhase;
        this.filename = filename;
        this.runnerNumber = runnerNumber;
        this.iterationNumber = iterationNumber;
        this.source = source;
        this.destination = destination;
        this.usedStaging = usedStaging;
        this.size = size;
    }

    /**
     * Leaves size at 32, progress at 0, tokenType at its initializer, other numbers at 0 and
     * references null.
     */
    public Plot() {
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getPlotterVersion() {
        return plotterVersion;
    }

    /**
     * Null unless setOsType has been called, since neither constructor assigns it.
     */
    public OS_TYPE getOsType() {
        return osType;
    }

    public long getCopyTime() {
        return copyTime;
    }

    public void setCopyTime(long copyTime) {
        this.copyTime = copyTime;
    }

    public int getRunnerNumber() {
        return runnerNumber;
    }

    public void setRunnerNumber(int runnerNumber) {
        this.runnerNumber = runnerNumber;
    }

    public int getIterationNumber() {
        return iterationNumber;
    }

    public void setIterationNumber(int iterationNumber) {
        this.iterationNumber = iterationNumber;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public boolean isUsedStaging() {
        return usedStaging;
    }

    public void setUsedStaging(boolean usedStaging) {
        this.usedStaging = usedStaging;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }


    public int getCurrentProgressPercents() {
        return currentProgressPercents;
    }

    public void setCurrentProgressPercents(int currentProgressPercents) {
        this.currentProgressPercents = currentProgressPercents;
    }

    public int getCurrentPhase() {
        return currentPhase;
    }

    public void setCurrentPhase(int currentPhase) {
        this.currentPhase = currentPhase;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getThreads() {
        return threads;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public int getRam() {
        return ram;
    }

    public void setRam(int ram) {
        this.ram = ram;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPh1Duration() {
        return ph1Duration;
    }

    public void setPh1Duration(int ph1Duration) {
        this.ph1Duration = ph1Duration;
    }

    public int getPh2Duration() {
        return ph2Duration;
    }

    public void setPh2Duration(int ph2Duration) {
        this.ph2Duration = ph2Duration;
    }

    public int getPh3Duration() {
        return ph3Duration;
    }

    public void setPh3Duration(int ph3Duration) {
        this.ph3Duration = ph3Duration;
    }

    public int getPh4Duration() {
        return ph4Duration;
    }

    public void setPh4Duration(int ph4Duration) {
        this.ph4Duration = ph4Duration;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }


    /**
     * Only the id and status are included: id "p1" and status "running" give "Plot [ID: p1,
     * progress: running".
     */
    @Override
    public String toString() {
        return "Plot [ID: " + getId() + ", progress: " + getStatus();
    }

    public void setOsType(OS_TYPE osType) {
        this.osType = osType;
    }

    public void setPlotterVersion(String plotterVersion) {
        this.plotterVersion = plotterVersion;
    }

    public void setBuckets(int buckets) {
        this.buckets = buckets;
    }

    public int getBuckets() {
        return buckets;
    }
}

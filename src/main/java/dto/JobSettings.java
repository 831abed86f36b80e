/*
 * A mutable set of options for a plotting job: two folder strings, a target HddGroup, optional
 * staging, key and contract strings, and numeric counts and sizes. Every field except
 * stagingConfiguration has a default, so a new instance can be used without calling every setter.
 * No method validates values or keeps useStaging and stagingConfiguration consistent, so callers
 * must check both. toString joins all fields into one line for logging.
 */
package dto;

public class JobSettings {

    /**
     * Both folder strings default to empty, not null, so callers that look for an unset folder
     * must test for emptiness.
     */
    private String ssdFolder = "";
    private String ssd2Folder = "";
    /**
     * No target group is set by default, so getHddGroup returns null until setHddGroup is called.
     */
    private HddGroup hddGroup = null;

    /**
     * The flag and stagingConfiguration are independent. stagingConfiguration has no initializer
     * and stays null unless it is set, even when useStaging is true.
     */
    private boolean useStaging = false;
    private StagingConfiguration stagingConfiguration;

    /**
     * The key and contract strings also default to empty rather than null.
     */
    private String farmerKey = "";
    private String poolKey = "";
    private String contract = "";

    private int numberOfParalelPlots = 1;
    /**
     * Defaults to -1, unlike the parallel-plot and thread counts, which default to 1. No setter
     * range-checks any of these numbers.
     */
    private int plotIterations = -1;
    private int plottingThreads = 1;
    /**
     * Plot size starts at 32 and buckets at 256, and the setters accept any int, including zero or
     * negative values.
     */
    private int plotSize = 32;
    private int buckets = 256;

    /**
     * Defaults to true, so a new instance keeps the delete-before-plot behaviour unless a caller
     * turns it off.
     */
    private boolean forceDeleteFolderBeforePlot = true;

    public String getContract() {
        return contract;
    }

    public void setContract(String contract) {
        this.contract = contract;
    }

    public String getSsdFolder() {
        return ssdFolder;
    }

    public void setSsdFolder(String ssdFolder) {
        this.ssdFolder = ssdFolder;
    }

    public String getSsd2Folder() {
        return ssd2Folder;
    }

    public void setSsd2Folder(String ssd2Folder) {
        this.ssd2Folder = ssd2Folder;
    }

    public HddGroup getHddGroup() {
        return hddGroup;
    }

    public void setHddGroup(HddGroup hddGroup) {
        this.hddGroup = hddGroup;
    }

    public boolean isUseStaging() {
        return useStaging;
    }

    public void setUseStaging(boolean useStaging) {
        this.useStaging = useStaging;
    }

    public StagingConfiguration getStagingConfiguration() {
        return stagingConfiguration;
    }

    public void setStagingConfiguration(StagingConfiguration stagingConfiguration) {
        this.stagingConfiguration = stagingConfiguration;
    }

    public String getFarmerKey() {
        return farmerKey;
    }

    public void setFarmerKey(String farmerKey) {
        this.farmerKey = farmerKey;
    }

    public String getPoolKey() {
        return poolKey;
    }

    public void setPoolKey(String poolKey) {
        this.poolKey = poolKey;
    }

    public int getNumberOfParalelPlots() {
        return numberOfParalelPlots;
    }

    public void setNumberOfParalelPlots(int numberOfParalelPlots) {
        this.numberOfParalelPlots = numberOfParalelPlots;
    }

    public int getPlotIterations() {
        return plotIterations;
    }

    public void setPlotIterations(int plotIterations) {
        this.plotIterations = plotIterations;
    }

    public int getPlottingThreads() {
        return plottingThreads;
    }

    public void setPlottingThreads(int plottingThreads) {
        this.plottingThreads = plottingThreads;
    }

    public int getPlotSize() {
        return plotSize;
    }

    public void setPlotSize(int plotSize) {
        this.plotSize = plotSize;
    }

    public boolean isForceDeleteFolderBeforePlot() {
        return forceDeleteFolderBeforePlot;
    }

    public void setForceDeleteFolderBeforePlot(boolean forceDeleteFolderBeforePlot) {
        this.forceDeleteFolderBeforePlot = forceDeleteFolderBeforePlot;
    }

    public int getBuckets() {
        return buckets;
    }

    public void setBuckets(int buckets) {
        this.buckets = buckets;
    }

    /**
     * hddGroup and stagingConfiguration print through their own toString, so only their names
     * appear. Unset references print as null.
     */
    @Override
    public String toString() {
        return "JobSettings{" +
                "ssdFolder=" + ssdFolder +
                ", ssd2Folder=" + ssd2Folder +
                ", hddGroup=" + hddGroup +
                ", useStaging=" + useStaging +
                ", stagingConfiguration=" + stagingConfiguration +
                ", farmerKey=" + farmerKey +
                ", poolKey=" + poolKey +
                ", contract=" + contract +
                ", numberOfParalelPlots=" + numberOfParalelPlots +
                ", plotIterations=" + plotIterations +
                ", plottingThreads=" + plottingThreads +
                ", plotSize=" + plotSize +
                ", buckets=" + buckets +
                ", forceDeleteFolderBeforePlot=" + forceDeleteFolderBeforePlot +
                '}';
    }
}

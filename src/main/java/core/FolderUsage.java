/*
 * Records one claim on a folder by a job, runner and iteration triple, together with the
 * wall-clock millisecond time it was last reported, which FinalFolderSelector uses to expire stale
 * claims.
 */
package core;

import java.util.Date;

class FolderUsage {
    /**
     * Epoch milliseconds, set at construction and by refreshReportedAt.
     */
    long reportedAt;
    int jobNumber;
    int runnerNumber;
    int iterationNumber;

    public FolderUsage(int jobNumber, int runnerNumber, int iterationNumber) {
        this.reportedAt = System.currentTimeMillis();
        this.jobNumber = jobNumber;
        this.runnerNumber = runnerNumber;
        this.iterationNumber = iterationNumber;
    }

    public void refreshReportedAt() {
        this.reportedAt = System.currentTimeMillis();
    }

    public long getReportedAt() {
        return reportedAt;
    }

    public int getJobNumber() {
        return jobNumber;
    }

    public int getRunnerNumber() {
        return runnerNumber;
    }

    public int getIterationNumber() {
        return iterationNumber;
    }

    /**
     * True only when all three numbers are equal; the timestamp plays no part, so a refreshed
     * claim still matches.
     */
    public boolean matches(int jobNumber, int runnerNumber, int iterationNumber) {
        return jobNumber == this.jobNumber
                && this.runnerNumber == runnerNumber
                && this.iterationNumber == iterationNumber;
    }

    @Override
    public String toString() {
        return "FolderUsage{" +
                "reportedAt=" + new Date(reportedAt) +
                ", jobNumber=" + jobNumber +
                ", runnerNumber=" + runnerNumber +
                ", iterationNumber=" + iterationNumber +
                '}';
    }
}

/*
 * Records a plot file's creation time in epoch milliseconds, its absolute path and its name.
 */
package core;

class PlotFileInStage implements Comparable {
    long created;
    String path;
    String filename;

    public PlotFileInStage(long created, String path, String filename) {
        this.created = created;
        this.path = path;
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public long getCreated() {
        return created;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int compareTo(Object other) {
        long compareage = ((PlotFileInStage) other).getCreated();
        if (this.getCreated() < compareage) {
            return -1;
        } else if (this.getCreated() > compareage) {
            return 1;
        }
        return 0;
    }
}

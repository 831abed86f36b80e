/*
 * Pairs a path with a free-space figure in GB. Its natural order ascends by free space, so sorting
 * puts the folder with the least space first.
 */
package core;

class FoldersByMaxFreeSpace implements Comparable {
    long freeSpaceInGB;
    String path;

    public FoldersByMaxFreeSpace(long freeSpaceInGB, String path) {
        this.freeSpaceInGB = freeSpaceInGB;
        this.path = path;
    }

    public long getFreeSpaceInGB() {
        return freeSpaceInGB;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int compareTo(Object other) {
        // The raw Comparable cast throws ClassCastException if the other object is a different
        // type.
        long compareSize = ((FoldersByMaxFreeSpace) other).getFreeSpaceInGB();
        if (this.getFreeSpaceInGB() < compareSize) {
            return -1;
        } else if (this.getFreeSpaceInGB() > compareSize) {
            return 1;
        }
        return 0;
    }
}

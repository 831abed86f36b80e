/*
 * Pairs an HDD folder path with its HddGroup, forming one entry in the candidate list that the
 * final folder selector chooses from.
 */
package dto;

public class FinalFolderCandidate {

    private String path;
    private HddGroup group;

    public FinalFolderCandidate(String path, HddGroup group) {
        this.path = path;
        this.group = group;
    }

    public String getPath() {
        return path;
    }

    public HddGroup getGroup() {
        return group;
    }

    @Override
    public String toString() {
        return "FinalFolderCandidate{" +
                "path=" + path +
                ", group=" + group +
                '}';
    }
}

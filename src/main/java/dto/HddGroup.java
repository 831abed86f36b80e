/*
 * A mutable record of a named group: a numeric id, a list of strings called hdds, a fill type and
 * an easy-plot-replace flag with its timestamp. The constructor turns a null list into an empty
 * one, but setHdds can still store null. toString gives only the group name, while toLogString
 * lists every field for logs.
 */
package dto;

import java.util.ArrayList;

public class HddGroup {

    private long id;
    private String groupName;
    private ArrayList<String> hdds;
    private HddFillType fillType;
    private boolean easyPlotReplace;
    private long easyPlotReplaceTs;

    public HddGroup(long id, String groupName, ArrayList<String> hdds, HddFillType fillType, boolean easyPlotReplace, long easyPlotReplaceTs) {
        this.id = id;
        this.groupName = groupName;
        this.hdds = hdds;
        // A null list becomes an empty one, so callers can iterate getHdds straight after
        // construction.
        if(this.hdds == null) {
            this.hdds = new ArrayList<>();
        }
        this.fillType = fillType;
        this.easyPlotReplace = easyPlotReplace;
        this.easyPlotReplaceTs = easyPlotReplaceTs;
    }



    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes entries changes this group.
     */
    public ArrayList<String> getHdds() {
        return hdds;
    }

    public void setHdds(ArrayList<String> hdds) {
        this.hdds = hdds;
    }

    public HddFillType getFillType() {
        return fillType;
    }

    public void setFillType(HddFillType fillType) {
        this.fillType = fillType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isEasyPlotReplace() {
        return easyPlotReplace;
    }

    public void setEasyPlotReplace(boolean easyPlotReplace) {
        this.easyPlotReplace = easyPlotReplace;
    }

    public long getEasyPlotReplaceTs() {
        return easyPlotReplaceTs;
    }

    public void setEasyPlotReplaceTs(long easyPlotReplaceTs) {
        this.easyPlotReplaceTs = easyPlotReplaceTs;
    }

    /**
     * Only the name is returned, so two groups with the same name print the same. Use toLogString
     * to see the id and other fields.
     */
    @Override
    public String toString() {
        return groupName;
    }

    public String toLogString(){
        return "HddGroup{" +
                "id=" + id +
                ", groupName=" + groupName +
                ", hdds=" + hdds +
                ", fillType=" + fillType +
                ", easyPlotReplace=" + easyPlotReplace +
                ", easyPlotReplaceTs=" + easyPlotReplaceTs +
                '}';
    }

}

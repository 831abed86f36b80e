/*
 * A named staging setup with a list of HddGroup objects, a fill type and a folder string. Groups
 * are matched by numeric id, so containsHddGroup and removeHddGroup work from ids, not object
 * identity. Two of the three constructors leave hddGroups null, and both lookups treat a null or
 * empty list as holding no groups.
 */
package dto;

import java.util.ArrayList;
import java.util.Iterator;

public class StagingConfiguration {

    private ArrayList<HddGroup> hddGroups;
    private HddFillType fillType;
    private String name;
    private String stagingFolder;

    public StagingConfiguration(ArrayList<HddGroup> hddGroups, HddFillType fillType, String name, String stagingFolder) {
        this.hddGroups = hddGroups;
        this.fillType = fillType;
        this.name = name;
        this.stagingFolder = stagingFolder;
    }

    /**
     * Leaves every field null for filling through setters.
     */
    public StagingConfiguration() {
    }

    /**
     * Leaves hddGroups and stagingFolder null, so a caller must call setHddGroups before adding
     * groups through getHddGroups.
     */
    public StagingConfiguration(String name, HddFillType fillType) {
        this.fillType = fillType;
        this.name = name;
    }

    public ArrayList<HddGroup> getHddGroups() {
        return hddGroups;
    }

    /**
     * Returns true at the first group whose id equals the argument. A null or empty list gives
     * false.
     */
    public boolean containsHddGroup(long id){
        if(hddGroups != null && hddGroups.size() > 0) {
            for (HddGroup g : hddGroups) {
                if (g.getId() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    public void removeHddGroup(long id){
        if(hddGroups != null && hddGroups.size() > 0) {
            // The iterator's own remove lets the list shrink while it is being walked, and it
            // removes every group with a matching id, not just the first. Calling hddGroups.remove
            // inside a for-each loop can throw ConcurrentModificationException.
            Iterator<HddGroup> iterator = hddGroups.iterator();
            while (iterator.hasNext()) {
                HddGroup g = iterator.next();
                if (g.getId() == id) {
                    iterator.remove();
                }
            }
        }
    }

    public void setHddGroups(ArrayList<HddGroup> hddGroups) {
        this.hddGroups = hddGroups;
    }

    public HddFillType getFillType() {
        return fillType;
    }

    public void setFillType(HddFillType fillType) {
        this.fillType = fillType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStagingFolder() {
        return stagingFolder;
    }

    public void setStagingFolder(String stagingFolder) {
        this.stagingFolder = stagingFolder;
    }


    /**
     * Only the name is returned, or null if it is unset. toLogString gives every field, with
     * groups shown by name through HddGroup.toString.
     */
    @Override
    public String toString() {
        return name;
    }

    public String toLogString() {
        return "StagingConfiguration{" +
                "hddGroups=" + hddGroups +
                ", fillType=" + fillType +
                ", name=" + name +
                ", stagingFolder=" + stagingFolder +
                '}';
    }
}

/*
 * Holds the program's settings: a list of HDD groups, a list of staging configurations and a list
 * of job settings that is kept at three or more entries. The group and configuration lists can
 * start out null, and the mutators create an empty list before they use one. HDD groups are
 * matched by id rather than by object identity, and staging configurations by name ignoring case.
 * Removing a group also strips its id from every staging configuration, so no configuration keeps
 * pointing at a group that is gone.
 */
package core;

import dto.HddFillType;
import dto.HddGroup;
import dto.JobSettings;
import dto.StagingConfiguration;

import java.util.ArrayList;
import java.util.Iterator;

public class Settings {
    
    private ArrayList<HddGroup> hddGroups;
    private ArrayList<StagingConfiguration> stagingConfigurations;
    /**
     * Created with room for three but empty; the no-argument constructor fills it to the three
     * entries the rest of the class expects.
     */
    private ArrayList<JobSettings> jobSettings=new ArrayList<>(3);

    public Settings() {
        
        if (this.jobSettings==null||this.jobSettings.size()<3){
            this.jobSettings=this.jobSettings==null?new ArrayList<>(3):this.jobSettings;
            for (int i=this.jobSettings.size();i<3;i++){
                this.jobSettings.add(new JobSettings());
            }
        }
        
    }

    /**
     * Takes the given lists as they are, without copying. A job settings list shorter than three
     * is padded in place with new JobSettings, so the caller's list grows too, and a null one is
     * replaced by three defaults.
     */
    public Settings(ArrayList<HddGroup> hddGroups, ArrayList<StagingConfiguration> stagingSettings,ArrayList<JobSettings> jobSettings) {
        this.hddGroups = hddGroups;
        this.stagingConfigurations = stagingSettings;
        this.jobSettings = jobSettings;
        
        if (this.jobSettings==null||this.jobSettings.size()<3){
            this.jobSettings=this.jobSettings==null?new ArrayList<>(3):this.jobSettings;
            for (int i=this.jobSettings.size();i<3;i++){
                this.jobSettings.add(new JobSettings());
            }
        }
        
    }

    public ArrayList<HddGroup> getHddGroups() {
        return hddGroups;
    }
    
    /**
     * Linear search by id; returns the first match, or null when no groups are set or none has
     * that id.
     */
    public HddGroup getHddGroup(long id){
        if (hddGroups!=null){
            for (HddGroup g:hddGroups){
                if (g.getId()==id){
                    return g;
                }
            }
        }
        return null;
    }

    public void setHddGroups(ArrayList<HddGroup> hddGroups) {
        this.hddGroups = hddGroups;
    }

    public void addHddGroup(HddGroup g) {
        if (hddGroups == null) {
            hddGroups = new ArrayList<>();
        }

        hddGroups.add(g);
    }

    /**
     * Matches by id, so the argument only has to carry the right id. The path is appended to each
     * group with that id, duplicates are not checked, and nothing changes if no group matches.
     */
    public void addHddToGroup(HddGroup hddGroup, String absolutePath) {
        if (hddGroups == null) {
            hddGroups = new ArrayList<>();
        }
        
        for (HddGroup g : hddGroups) {
            if (g.getId() == hddGroup.getId()) {
                g.getHdds().add(absolutePath);
            }

        }
    }
    public void removeHddsFromGroup(HddGroup hddGroup, ArrayList<String> hddsToRemove) {
        if (hddGroups == null) {
            hddGroups = new ArrayList<>();
        }
        
        for (HddGroup g : hddGroups) {
            if (g.getId() == hddGroup.getId()) {
                
                // Builds a new list without the given paths and hands it to setHdds instead of
                // removing entries while iterating; a path to remove that is not in the group is
                // ignored.
                ArrayList<String> newHddList=new ArrayList<>();
                ArrayList<String> hdds=g.getHdds();
                
                for (String s:hdds){
                    if (!hddsToRemove.contains(s)){
                        newHddList.add(s);
                    }
                }
                
                g.setHdds(newHddList);
            }

        }
    }

    public void removeHddGroup(HddGroup g) {
        if (hddGroups == null) {
            hddGroups = new ArrayList<>();
        }
        // Only the first group with the id is removed, then the loop stops.
        for (int i = 0; i < hddGroups.size(); i++) {
            if (hddGroups.get(i).getId() == g.getId()) {
                hddGroups.remove(i);
                break;
            }
        }
        if (stagingConfigurations == null) {
            stagingConfigurations = new ArrayList<>();
        }
        for (int i = 0; i < stagingConfigurations.size(); i++) {
            stagingConfigurations.get(i).removeHddGroup(g.getId());
        }
    }

    public ArrayList<StagingConfiguration> getStagingConfigurations() {
        return stagingConfigurations;
    }

    public void setStagingConfigurations(ArrayList<StagingConfiguration> stagingConfigurations) {
        this.stagingConfigurations = stagingConfigurations;
    }
    
    /**
     * Expects the configurations list to be set; returns the first whose name matches ignoring
     * case, or null.
     */
    public StagingConfiguration getStagingConfiguration(String name){
        for (StagingConfiguration c:stagingConfigurations){
            if (c.getName().equalsIgnoreCase(name)){
                return c;
            }
        }
        return null;
    }

    public ArrayList<JobSettings> getJobSettings() {
        // Pads lazily because setJobSettings stores whatever it is given, so callers always get at
        // least three entries back. Example: a stored list of one entry gains two defaults here.
        if (this.jobSettings==null||this.jobSettings.size()<3){
            this.jobSettings=this.jobSettings==null?new ArrayList<>(3):this.jobSettings;
            for (int i=this.jobSettings.size();i<3;i++){
                this.jobSettings.add(new JobSettings());
            }
        }
        return jobSettings;
    }

    public void setJobSettings(ArrayList<JobSettings> jobSettings) {
        this.jobSettings = jobSettings;
    }
    
    

    public void addNewStagingConfiguration(String name) {
        if (this.stagingConfigurations==null){
            this.stagingConfigurations=new ArrayList<>();
        }
        // New configurations start with the HIGHEST_FIRST fill type; names are not checked for
        // duplicates.
        this.stagingConfigurations.add(new StagingConfiguration(name,HddFillType.HIGHEST_FIRST));
    }

    public void removeStagingConfiguration(String name) {
        if (this.stagingConfigurations!=null){
            // Removes every configuration whose name matches ignoring case; going through the
            // iterator's remove avoids the ConcurrentModificationException a for-each loop would
            // throw.
            Iterator<StagingConfiguration> iterator=this.stagingConfigurations.iterator();
            while (iterator.hasNext()){
                StagingConfiguration c=iterator.next();
                if (c.getName().equalsIgnoreCase(name)){
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Settings{");
        sb.append("hddGroups=").append(hddGroups);
        sb.append(", stagingConfigurations=").append(stagingConfigurations);
        sb.append(", jobSettings=").append(jobSettings);
        sb.append('}');
        return sb.toString();
    }
    
    
}

/*
 * Runs as a background thread that moves finished .plot files from staging folders to HDD folders.
 * Every 30 seconds, while a user is logged in, it lists each staging configuration's folder, sorts
 * the .plot files found, builds destination candidates from the configuration's HDD groups, asks
 * FinalFolderSelector for a folder and copies each file there through doCopy. doCopy writes to a
 * .tmp file, renames it and deletes the source only when the sizes match, so a file whose copy
 * does not complete stays in staging and is found again on the next pass. Each event goes both to
 * Logger and, dated, to the shared logLines list, which survives restarts through runIt.
 */
package core;

import dto.FinalFolderCandidate;
import dto.HddGroup;
import dto.StagingConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class StagingLateCopyManager extends Thread {

    /**
     * Read on every pass of run, so a list replaced through the setter is picked up on the next
     * scan.
     */
    private ArrayList<StagingConfiguration> stagingConfigurations;
    /**
     * Dated event lines; runIt passes the same list on to a replacement thread, so entries
     * accumulate across restarts.
     */
    private ArrayList<String> logLines;

    private final String TAG="StagingLateCopyManager";

    /**
     * Shared instance; since a Thread can be started only once, it is replaced whenever the held
     * one is not running.
     */
    private static StagingLateCopyManager instance;
    /**
     * Volatile because it is written by other threads and polled by run; it is checked after each
     * copied file and at the top of each pass.
     */
    private volatile boolean stop;
    private boolean deleteAfterCopy=true;
    
    public StagingLateCopyManager() {
        this.logLines=new ArrayList<>();
        this.stagingConfigurations=new ArrayList<>();
        this.stop=false;
    }
    

    /**
     * Used by runIt to carry state over to a fresh thread; stop keeps its default of false.
     */
    public StagingLateCopyManager(ArrayList<StagingConfiguration> stagingConfigurations, ArrayList<String> logLines) {
        this.stagingConfigurations = stagingConfigurations;
        this.logLines = logLines;
        
    }

    /**
     * Returns a new instance when none exists or the held one is not alive, which includes one
     * that was created but not yet started.
     */
    public static StagingLateCopyManager getInstance() {
        if (instance == null||!instance.isAlive()) {
            instance = new StagingLateCopyManager();
        }
        return instance;
    }

    /**
     * Requests the stop and interrupts the thread so it leaves its 30 second sleep at once. An
     * interrupt during a copy closes the file channel in use, which surfaces as a copy exception
     * and triggers cleanup of the partial files.
     */
    public void onAppClose() {

        try {
            this.stop = true;
            if (this.isAlive()) {
                this.interrupt();
            }
        } catch (Exception e) {
           
        }
    }

    public ArrayList<StagingConfiguration> getStagingConfigurations() {
        return stagingConfigurations;
    }

    public void setStagingConfigurations(ArrayList<StagingConfiguration> stagingConfigurations) {
        this.stagingConfigurations = stagingConfigurations;
    }

    public ArrayList<String> getLogLines() {
        return logLines;
    }

    public void setLogLines(ArrayList<String> logLines) {
        this.logLines = logLines;
    }

    /**
     * Works on the static instance rather than this object: a finished instance is replaced by a
     * new thread holding the same configurations and log lines, then the instance is started.
     */
    public void runIt() {
        if (instance!=null&&!instance.isAlive()){
            instance=new StagingLateCopyManager(instance.getStagingConfigurations(), instance.getLogLines());
        }
        instance.start();
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    
  
    @Override
    public void run() {
        

        Logger.logIt(this.TAG, "Started");
        logLines.add(new Date() + "\tStarted");
        
        // Remembers, per staging folder path, the destination chosen last, which is handed to the
        // selector as the previous choice. Configurations sharing a folder share an entry, and the
        // map lives only for this run.
        HashMap<String,String> lastSelectedDirForConfiguration=new HashMap<>();

        while (!stop){
                
            if (stagingConfigurations!=null&&stagingConfigurations.size()>0){
                // No work is done while nobody is logged in; the thread just sleeps and checks
                // again.
                if (Main.loggedInUser!=null){
                    Iterator<StagingConfiguration> iterator=stagingConfigurations.iterator();
                    while (iterator.hasNext()){
                        StagingConfiguration config=iterator.next();

                        ArrayList<PlotFileInStage> plotFiles=new ArrayList<>();
                        
                        String currentStagingFolder=config.getStagingFolder();
                        File folder=new File(currentStagingFolder);


                        File[] listFiles=folder.listFiles();
                        if (listFiles==null){
                            // the staging folder is missing or can't be read: nothing to copy from it
                            continue;
                        }

                        for (File f:listFiles){
                            // Only .plot files are picked up; a failed attribute read still lists
                            // the file, with creation time 0.
                            if (f.getName().endsWith(".plot")){
                                try{

                                    BasicFileAttributes attr = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
                                    plotFiles.add(new PlotFileInStage(attr.creationTime().toMillis(), f.getAbsolutePath(),f.getName()));
                                }catch (IOException ex){
                                    Logger.logIt(TAG, "Exception while getting file attributes: "+ex.getMessage());
                                    plotFiles.add(new PlotFileInStage(0,f.getAbsolutePath(),f.getName()));
                                }  
                            }
                        }

                        // PlotFileInStage's own ordering decides which file is copied first.
                        Collections.sort(plotFiles);
                        
                       
                        
                        if (plotFiles.size()>0){
                            String log="Found "+plotFiles.size()+" files to copy from staging folder "+currentStagingFolder;
                            Logger.logIt(this.TAG, log);
                            logLines.add(new Date() + "\t" + log);
                        }
                        
                        // Goes false when no destination is found or a stop is requested, ending
                        // work on this configuration until the next pass.
                        boolean shouldWork=true;
                        for (int i=0;i<plotFiles.size()&&shouldWork;i++){ 
                             
                            PlotFileInStage fileToCopy=plotFiles.get(i);
                            ArrayList<FinalFolderCandidate> finalFolders=new ArrayList<>();
                             
                            // Each HDD path of each group becomes one candidate paired with its
                            // group; with no groups the candidate list stays empty.
                            if (config.getHddGroups().size()>0){
                                 
                                Iterator<HddGroup> groups=config.getHddGroups().iterator();
                                 
                                while (groups.hasNext()){
                                     
                                    HddGroup group=groups.next();
                                      
                                    Iterator<String> hdds=group.getHdds().iterator();
                                    while (hdds.hasNext()){
                                         
                                        finalFolders.add(new FinalFolderCandidate(hdds.next(), group));
                                         
                                    }
                                }
                                 
                            }

                            String lastSelectedDir = lastSelectedDirForConfiguration.containsKey(currentStagingFolder)?lastSelectedDirForConfiguration.get(currentStagingFolder):null;
                            
                            String appropriateFinalFolder = FinalFolderSelector.getInstance().getAppropriateFinalFolder(finalFolders,config.getFillType(),lastSelectedDir);

                            if (appropriateFinalFolder != null) {
                                 
                                // Recorded before copying, so a failed copy still counts as the
                                // last choice for this folder.
                                lastSelectedDirForConfiguration.put(currentStagingFolder, appropriateFinalFolder);
                                
                                try{
                                    doCopy(fileToCopy.getPath(), fileToCopy.getFilename(), appropriateFinalFolder);
                                }catch (Exception ex){
                                    // On failure both the final file and the .tmp file are deleted
                                    // if present, so no partial plot is left at the destination;
                                    // the source stays in staging and the loop moves on to the
                                    // next file.
                                    String log="Exception while copying: "+ex.getMessage();
                                    Logger.logIt(this.TAG, log);
                                    logLines.add(new Date() + "\t" + log);
                                    
                                    try {
                                        String finalDestinationPathAndName = appropriateFinalFolder+File.separatorChar+ fileToCopy.getFilename();
                                        File destinationFile = new File(finalDestinationPathAndName);
                                        if (destinationFile.exists()) {
                                            boolean success=destinationFile.delete();
                                            log="copy exception, deleted destination file, success? "+(success?"YES":"NO");
                                            Logger.logIt(this.TAG, log);
                                            logLines.add(new Date() + "\t" +log);
                                        }else{
                                            log="copy exception, but destination file doesnt exist, great";
                                            Logger.logIt(this.TAG, log);
                                            logLines.add(new Date() + "\t" +log);
                                        }
                                        finalDestinationPathAndName=appropriateFinalFolder+File.separatorChar+ fileToCopy.getFilename()+".tmp";
                                        destinationFile = new File(finalDestinationPathAndName);
                                        if (destinationFile.exists()) {
                                            boolean success=destinationFile.delete();
                                            log="copy exception, deleted destination tmp file, success? "+(success?"YES":"NO");
                                            Logger.logIt(this.TAG, log);
                                            logLines.add(new Date() + "\t" +log);
                                        }else{
                                            log="copy exception, but destination tmp file doesnt exist, great";
                                            Logger.logIt(this.TAG, log);
                                            logLines.add(new Date() + "\t" +log);
                                        }
                                    } catch (Exception e1) {
                                        Logger.logIt(this.TAG, "Exception while manipulating with destination file in copy failed case",e1);
                                    }
                                }
                            } else {
                                // Skips this configuration's remaining files for this pass; the
                                // next configuration is still processed.
                                Logger.logIt(this.TAG, "ERROR, no elegible destination folder found!");
                                shouldWork=false;
                            }

                            if(stop){
                                shouldWork=false;
                            }

                        }                   

                    }
                }
                
               
            }
            
            try{
                // Waits 30000 ms (30 s) between passes; an interrupt from onAppClose ends the wait
                // early and is only logged, after which the loop condition sees stop.
                Thread.sleep(30000);
            }catch (Exception ex){
                Logger.logIt(this.TAG,"Exception while in sleep: "+ex.getMessage());
            }
        }
        
        String log = "Ended";
        Logger.logIt(this.TAG, log);
        logLines.add(new Date() + "\t" + log);
        
         
    }
    
    
    /**
     * Copies one plot into toFolder under the same name. Example: source /s/a.plot and toFolder /d
     * give /d/a.plot, written first as /d/a.plot.tmp. The source is deleted only when the finished
     * destination has the source's length.
     */
    private void doCopy(String fromAbsFile, String filename, String toFolder) throws FileNotFoundException, IOException {
        FileInputStream fis = new FileInputStream(fromAbsFile);
        String finalDestinationPathAndName = toFolder + File.separatorChar + filename;
        long entireSizeInBytes = new File(fromAbsFile).length();
        
        if (new File(finalDestinationPathAndName).exists()){
            // An existing destination of equal length is taken as already copied: the input stream
            // is closed first so the source is not held open, then the source is deleted without
            // copying.
            if (new File(finalDestinationPathAndName).length()==new File(fromAbsFile).length()){
                String log = "File " + filename + " alredy exists in destination folder and has same length! No copy needed and deleting source file!";
                Logger.logIt(this.TAG, log);
                logLines.add(new Date() + "\t" + log);
                fis.close();
                new File(fromAbsFile).delete();
                return;
            }else{
                String log = "File " + filename + " alredy exists in destination folder but has different length ("+new File(finalDestinationPathAndName).length()+" <> "+new File(fromAbsFile).length()+", overwrite it";
                Logger.logIt(this.TAG, log);
                logLines.add(new Date() + "\t" + log);            
            }
        }
        
        
        // copy into a .tmp file first, it is renamed to the final name once complete
        String destinationForCopy=finalDestinationPathAndName+".tmp";
        // both files are closed whatever happens, the .tmp file before it is renamed
        try (fis; FileOutputStream fos = new FileOutputStream(destinationForCopy)) {
        
            FileChannel inputChannel = fis.getChannel();
            FileChannel outputChannel = fos.getChannel();
            // Reads up to 52,428,800 bytes (50 MiB) per call.
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024 * 50);

            long start = System.currentTimeMillis();
            String log = "Started late copy from " + fromAbsFile + " to " + destinationForCopy;
            Logger.logIt(this.TAG, log);
            logLines.add(new Date() + "\t" + log);
            long bytesRead = 0;
            int read;

            boolean perctsReported25=false;
            boolean perctsReported50=false;
            boolean perctsReported75=false;
            boolean perctsReported99=false;
        
            // An empty source returns -1 at once, so the percentage checks below never divide by
            // its zero length.
            while ((read = inputChannel.read(buffer))!=-1){
                bytesRead = bytesRead + read;
            
                // Integer percentage, each threshold logged once through its flag. Example: a
                // 209,715,200 byte source after one full 50 MiB read gives
                // 52,428,800*100/209,715,200 = 25, so 25% is logged; a read that crosses several
                // thresholds logs each of them.
                if ((bytesRead * 100 / entireSizeInBytes)>=25&&!perctsReported25){
                    perctsReported25=true;
                    log="Copied 25%";
                    Logger.logIt(this.TAG, log);
                    logLines.add(new Date() + "\t" + log);
                }
                if ((bytesRead * 100 / entireSizeInBytes)>=50&&!perctsReported50){
                    perctsReported50=true;
                    log="Copied 50%";
                    Logger.logIt(this.TAG, log);
                    logLines.add(new Date() + "\t" + log);
                }
                if ((bytesRead * 100 / entireSizeInBytes)>=75&&!perctsReported75){
                    perctsReported75=true;
                    log="Copied 75%";
                    Logger.logIt(this.TAG, log);
                    logLines.add(new Date() + "\t" + log);
                }
                if ((bytesRead * 100 / entireSizeInBytes)>=99&&!perctsReported99){
                    perctsReported99=true;
                    log="Copied 99%";
                    Logger.logIt(this.TAG, log);
                    logLines.add(new Date() + "\t" + log);
                }
                // flip makes the bytes just read available for writing, and clear readies the
                // buffer for the next read.
                buffer.flip();
                outputChannel.write(buffer);
                buffer.clear();
            }

            inputChannel.close();
            outputChannel.close();
            log = "Late copy ended, time needed: " + ((System.currentTimeMillis() - start) / 1000) + " s";
            Logger.logIt(this.TAG, log);
            logLines.add(new Date() + "\t" + log);
        }
        
        // If the rename fails the .tmp file is left and the source is kept, so the file is copied
        // again on a later pass.
        boolean renameTo = new File(destinationForCopy).renameTo(new File(finalDestinationPathAndName));
        String log = "Rename TMP to plot file? "+(renameTo?"SUCCESS":"FAILED");
        logLines.add(new Date() + "\t" + log);
        Logger.logIt(this.TAG, log);
        
        
        if (renameTo){
            // Final size check before deleting the source; on a mismatch the source stays in
            // staging and is picked up again, and doCopy then overwrites the destination.
            if (new File(finalDestinationPathAndName).length()==new File(fromAbsFile).length()){
                log = "File succesffully copied, deleting source file";
                Logger.logIt(this.TAG, log);
                logLines.add(new Date() + "\t" + log);
                new File(fromAbsFile).delete();
            }
        }
    }

    /**
     * True only while the thread is still running after a stop has been requested.
     */
    public boolean isStopping() {
        return this.isAlive()&&stop;
    }
}

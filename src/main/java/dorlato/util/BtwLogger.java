/*
 * Appends text lines to a file and, when a size limit is set, moves it to numbered backups once
 * its length exceeds the limit, checked before each write. init opens the writer in append mode
 * and has to run before log; log checks the length on disk, calls rotateFile when over, then
 * writes. Each println is flushed, so the on-disk length tracks what has been logged.
 */
package dorlato.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BtwLogger {

    static private SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private String fileName;
    private java.io.PrintWriter writer;

    private int maxFiles;
    private long maxSize;

    public static String getTimeString(){
        return DATE_FORMAT.format(new Date());
    }

    public static void main(String[] arg){

       try{
         BtwLogger logger = new BtwLogger();
         logger.init("/user/extended/work/test/logger.log", 4, 1000);
         for(int i=0; i<30; i++){
            logger.log(i + ": Log Test Log Test Log Test Log Test Log Test");
         }
       }catch(Exception e){
           e.printStackTrace();
       }
    }

    boolean isWithinSizeLimit(){
        File file = new File(fileName);

        // A maxSize of 0, as the one-argument init sets, turns rotation off; a missing file has
        // length 0 and so counts as within the limit.
        if(maxSize == 0) return true;

        if(file.length() > maxSize)
            return false;

        return true;
    }

    public void init(String fileName){
        this.fileName = fileName;

        maxSize = 0;

        try{
            writer = new java.io.PrintWriter( new java.io.FileWriter( this.fileName, true ), true);
        }catch( java.io.IOException e ){
            System.err.println("<!> Con't open the log file: " + this.fileName);
            // If the file cannot be opened, output goes to standard error instead.
            writer = new java.io.PrintWriter(System.err);
        }
    }

    public void init( String fileName, int maxFiles, int maxSize)
    {
        this.fileName = fileName;
        this.maxFiles = maxFiles;
        this.maxSize = maxSize;
         try {
             writer = new java.io.PrintWriter( new java.io.FileWriter( fileName, true ), true);
         }catch( java.io.IOException e ){
             System.err.println("<!> Con't open the log file: " + fileName);
             writer = new java.io.PrintWriter(System.err);
         }
    }

    public void log( String msg ){
       try {
         if (isWithinSizeLimit() == false) {
            rotateFile();
         }
         logWrite(msg);
       }catch(Exception ex){
           logWrite(msg);
       }
    }

    public void logWrite( String msg  ) {
        writer.println( msg );
    }

    public void rotateFile() throws IOException {
        writer.close();

        // With maxFiles 4 and base name log.txt, log.txt3 is deleted, then log.txt2 moves to
        // log.txt3, log.txt1 to log.txt2 and log.txt0 to log.txt1; rename results are not checked,
        // so missing backups are passed over.
        int backupNum = maxFiles - 1;
        String delFile = fileName + backupNum;
        File f = new File(delFile);

        if(f.exists()) {
            f.delete();
        }
        File prevFile = null;

        for(int j = backupNum; j >= 0; j--){
            String curFile = fileName + (j - 1);

            f = new File(curFile);
            String nextFile = fileName + j;
            prevFile = new File(nextFile);
            f.renameTo(prevFile);
        }

        File newFile = new File(fileName);
        // After the loop prevFile names the base name plus 0, so the live file becomes backup 0
        // and a new empty file is opened under the base name.
        newFile.renameTo(prevFile);

        FileWriter rof = new FileWriter(fileName, true);
        writer = new java.io.PrintWriter(rof, true);
    }
}

/*
 * Writes a timestamped text log to external storage under the bmp folder and trims it from the
 * front. logInFile appends one row per call and resets the Logger row count when it has to create
 * the file. cutLog copies every row after the first rowAmount rows into tmp.log, deletes the old
 * log and renames the copy into its place.
 */
package com.jalvino.android.bmp.utils;

import android.os.Environment;
import android.util.Log;

import com.jalvino.android.bmp.managers.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SDUtil 
{
    /**
     * The leading slashes are needed because DIR_NAME is joined to the storage path by string
     * concatenation.
     */
    private static final String DIR_NAME = "/bmp";
    private static final String FILE_NAME = "/bmp.log";
    private static final String TEMP_FILE_NAME = "/tmp.log";
    
    public static boolean isAvailable ()
    {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    public static File getSDPath ()
    {
        // mkdir is attempted on every call, and its result is ignored when the folder already
        // exists.
        File logDir = new File(Environment.getExternalStorageDirectory() + DIR_NAME);
        logDir.mkdir();
        return logDir;
    }
    
    private static String getTimeLabel ()
    {
        // Produces ">>>" plus day.month.two-digit-year and 24-hour time, then " - ", as the prefix
        // of each row.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
        String time = sdf.format(new Date());
        return ">>>" + time + " - ";
    }
    
    /**
     * Does not check isAvailable; any failure is only written to logcat, and the row is lost.
     */
    public static void logInFile (String text)
    {
        File log = new File(getSDPath(), FILE_NAME);
        try {
            if(!log.exists())
            {
                Log.d( "bmp", "SDUtil.logInFile.createFile" );
                log.createNewFile();
                // A newly created file has no rows, so the row count kept by Logger restarts at 0.
                Logger.setRowAmount( 0 );
            }
            // Opens in append mode; try-with-resources closes and flushes the writer after the
            // single row.
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(log, true))) {
                String logRow = getTimeLabel() + text + "\n";
                buf.append(logRow);
            }
        } 
        catch (Exception e)
        {
            Log.d( "bmp", "SDUtil.logInFile.exception: " + e.toString() );
        }
    }
    
    /**
     * Returns -1 when storage is not mounted or any step throws; otherwise returns the number of
     * rows kept. For example, 10 rows with rowAmount 4 skip rows 1 to 4, write 6 and return 6; a
     * rowAmount of 0 or less keeps every row.
     */
    public static int cutLog ( int rowAmount )
    {
        if(!isAvailable()) return -1;
        
        int newRowAmount = 0;
        
        File oldLog = new File( getSDPath(), FILE_NAME );
        File newLog = new File( getSDPath(), TEMP_FILE_NAME );
        
        try {            
            Log.d( "bmp", "SDUtil.cutLog.startCutting" );
            if(!newLog.exists())
                newLog.createNewFile();
            
            // A missing bmp.log makes this throw, so the method returns -1.
            BufferedReader oldLogReader = new BufferedReader( new FileReader(oldLog) );
            // tmp.log is overwritten, so lines left by an earlier failed cut are dropped.
            BufferedWriter newLogWriter = new BufferedWriter( new FileWriter(newLog, false) );
            
            String currentLogRow = null;
            int logRowCount = 0;
            
            while ( (currentLogRow = oldLogReader.readLine()) != null ) {
                logRowCount++;
                if ( logRowCount <= rowAmount )
                    continue;
                
                newLogWriter.append( currentLogRow + "\n" );
                newRowAmount++;
            }
            // The reader is closed before the delete and the writer is flushed and closed before
            // the rename, so the renamed file holds all copied rows.
            oldLogReader.close();
            oldLog.delete();
            newLogWriter.flush();
            newLogWriter.close();
            // The rename's boolean result is not checked, so a failed rename still returns the
            // kept-row count.
            newLog.renameTo( new File( getSDPath(), FILE_NAME ) );
            
            Log.d( "bmp", "SDUtil.cutLog.stopCutting: " + newRowAmount );
        } 
        catch (Exception e)
        {
            Log.d( "bmp", "SDUtil.cutLog.exception: " + e.toString() );
            newRowAmount = -1;
        }
        return newRowAmount;
    }
    
}

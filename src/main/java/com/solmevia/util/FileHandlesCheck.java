/*
 * Measures how many files the current JVM holds open by running bash, lsof, wc, diff, grep and
 * sed, and reports growth against a baseline. Construction takes a snapshot of the open-file list
 * and its count, and later calls compare fresh lsof listings against it. All snapshot state is
 * static, so every instance shares it and each new instance resets the baseline. Snapshots are
 * written to temp files so diff can compare them. The PIDs to inspect are found by holding a temp
 * file open and asking lsof which processes have it.
 */
package com.solmevia.util;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileHandlesCheck {
    private static final String Prefix = "filehandlescheck.";
    private static final String Suffix = ".tmp";
    private static FileHandlesCheck defaultInstance = null;
    synchronized public static FileHandlesCheck getDefaultInstance() {
        if (defaultInstance == null) {
            defaultInstance = new FileHandlesCheck();
        }
        return defaultInstance;
    }
    private static int initialFileCount;
    private static String initialLsofOutput;
    private static String initialLsofOutputFile;
    private static String lastLsofOutput;
    private static String lastLsofOutputFile;
    private static Log log = new LogFile();
    /**
     * Counts the lines of a fresh lsof listing with wc on a temp copy, and stores the text in
     * lastLsofOutput for init; on IOException the count stays 0.
     */
    public static int getFileHandlesInUse() {
        int count = 0;
        try {
            String lsofOutput = getLsof();
            String lsofOutFile = writeTempFile(lsofOutput);
            lastLsofOutput = lsofOutput;
            String[] wcCommand = { "bash", "-c", "wc -l <" + lsofOutFile };
            String wcLines = Subprogram.getCommandOutput(wcCommand);
            new File(lsofOutFile).delete();
            count = Integer.parseInt(wcLines.trim());
            // One line is taken off the count, never going below zero: wc reporting 42 lines
            // yields 41.
            if (count > 0) count--;
        } catch (IOException ioe) {
            log.print(ioe);
        }
        return count;
    }
    /**
     * Returns the PIDs as a comma-separated list for lsof -p, or null when lsof prints nothing or
     * the temp file can't be used.
     */
    private final static String getCurrentPIDs() {
        String currentPID = null;
        try {
            // lsof -t on a file held open by this process lists our own PIDs
            File tmpfile = File.createTempFile(Prefix, Suffix);
            tmpfile.deleteOnExit();
            FileWriter writer = null;
            try {
                writer = new FileWriter(tmpfile);
                writer.write("this file was opened by our process");
                String[] pidCommand = { "lsof", "-t", tmpfile.getAbsolutePath() };
                String lsofOutput = Subprogram.getCommandOutput(pidCommand);
                if (lsofOutput != null && lsofOutput.length() > 0) {
                    // lsof -t prints one PID per line, so 123 and 456 on two lines become 123,456.
                    currentPID = replaceChar(lsofOutput.trim(), '\n', ',');
                } else {
                    log.println("no lsof output");
                }
            } finally {
                if (writer != null) writer.close();
                tmpfile.delete();
            }
        } catch (IOException ioe) {
            log.print(ioe);
        }
        return currentPID;
    }
    /**
     * With -F n, lsof emits name fields prefixed by n; sort and uniq drop paths repeated across
     * descriptors, and sed strips the prefix so that listings diff as plain paths.
     */
    private final static String getLsof() {
        String[] lsofCommand = {
            "bash",
            "-c",
            "lsof -p " + getCurrentPIDs() + " -F n | sort | uniq | sed 's/^n//'"
        };
        String lsofOutput = Subprogram.getCommandOutput(lsofCommand);
        if (lsofOutput != null && lsofOutput.length() > 0) {
            lsofOutput = lsofOutput.trim();
        } else {
            log.println("no lsof output");
            // Empty output becomes an empty string so callers can still write it to a file and
            // count it.
            lsofOutput = "";
        }
        log.println("lsof output:\n" + lsofOutput);
        return lsofOutput;
    }
    /**
     * Records the baseline, reading lastLsofOutput right after getFileHandlesInUse has set it; the
     * baseline file also seeds lastLsofOutputFile, so the first getRecentlyOpenedFiles compares
     * against the baseline.
     */
    private final static void init() {
        initialFileCount = getFileHandlesInUse();
        initialLsofOutput = lastLsofOutput;
        try {
            initialLsofOutputFile = writeTempFile(initialLsofOutput);
            lastLsofOutputFile = initialLsofOutputFile;
        } catch (IOException ioe) {
            log.print(ioe);
        }
    }
    private final static String replaceChar(String source,
                                            char fromChar,
                                            char toChar)
    {
        // Works on the raw bytes of the platform encoding, so it matches single-byte characters
        // such as newline and comma.
        byte[] sourceChars = source.getBytes();
        for (int i = 0; i < sourceChars.length; i++) {
            if (sourceChars[i] == (byte) fromChar) {
                sourceChars[i] = (byte) toChar;
            }
        }
        return new String(sourceChars);
    }
    private final static String writeTempFile(String output) throws IOException {
        File tmpfile = File.createTempFile(Prefix, Suffix);
        tmpfile.deleteOnExit();
        FileWriter writer = null;
        try {
            writer = new FileWriter(tmpfile);
            writer.write(output);
        } finally {
            if (writer != null) writer.close();
        }
        return tmpfile.getAbsolutePath();
    }
    public int getFileHandlesLeaked() {
        int leaks = getFileHandlesInUse() - initialFileCount;
        // Clamped at zero: with a baseline of 50, a count of 48 reports 0 and a count of 53
        // reports 3.
        if (leaks < 0) leaks = 0;
        return leaks;
    }
    public String getOpenedFiles() {
        return getOpenedFilesSince(initialLsofOutputFile);
    }
    public String getRecentlyOpenedFiles() {
        return getOpenedFilesSince(lastLsofOutputFile);
    }
    public String toString() {
        return "File handles leaked: " + getFileHandlesLeaked();
    }
    /**
     * The diff keeps only lines marked with >, which are the paths present only in the new
     * listing, and removes that marker.
     */
    private final String getOpenedFilesSince(String sinceLsofFile) {
        String diffOutput = null;
        try {
            String lsofOutputFile = writeTempFile(getLsof());
            log.println("comparing " + sinceLsofFile + " to " + lsofOutputFile);
            String[] diffCommand = { "bash", "-c",
                                     "diff " + sinceLsofFile + ' ' + lsofOutputFile
                                     + " | grep '>' | sed 's/^> //'" };
            diffOutput = Subprogram.getCommandOutput(diffCommand);
            // The baseline snapshot stays for getOpenedFiles.
            if (lastLsofOutputFile != null && !lastLsofOutputFile.equals(initialLsofOutputFile)) {
                new File(lastLsofOutputFile).delete();
            }
            // Whichever public method called, the new listing becomes the reference for the next
            // getRecentlyOpenedFiles.
            lastLsofOutputFile = lsofOutputFile;
        } catch (IOException ioe) {
            log.print(ioe);
            // Callers get an error string rather than null when a snapshot can't be written.
            diffOutput = "error: " + ioe.getMessage();
        }
        return diffOutput;
    }
    public FileHandlesCheck() {
        init();
    }
}

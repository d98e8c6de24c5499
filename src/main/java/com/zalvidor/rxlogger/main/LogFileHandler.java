/*
 * Appends text lines to a numbered series of log files on disk and rotates them by size. The
 * constructor opens file 0 of the series. If that file is empty it writes the header line into it;
 * if its first line differs from the expected headers it rotates it aside first. publish writes
 * each message through an OutputStreamWriter over a byte-counting stream, then flushes so the
 * count is current, and calls rotate once the limit is reached. With fewer than two files, publish
 * instead purges the single file before a message would overflow it, and rotate shifts each file
 * one index up and reopens a fresh file 0.
 */
package com.zalvidor.rxlogger.main;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class LogFileHandler {

    public static final String TAG = "LogFileHandler";
    public static final int DEFAULT_COUNT = 2;
    /**
     * Size limit in kilobytes; the constructors multiply it by 1024, so the default limit is
     * 524288 bytes.
     */
    public static final int DEFAULT_MAX_SIZE = 512;//In KB

    /**
     * Counts the bytes of the current file, starting from its size when opened; publish and rotate
     * compare this count against mLimit.
     */
    private  MeasuredStream mOutputStream;
    private OutputStreamWriter mWriter;

    /**
     * Number of files in the series; values below 2 switch publish and rotate to single-file purge
     * mode.
     */
    private int mCount = DEFAULT_COUNT;
    private int mLimit = DEFAULT_MAX_SIZE*1024;

    private String mHeaders = null;

    private String mBaseFileName = "";
    private String mExtension = null;

    /**
     * maxSize is in kilobytes and a null ext falls back to ".csv"; the first file is opened right
     * away, so file I/O happens during construction.
     */
    public LogFileHandler(String filename, String headers, String ext, int count, int maxSize) {
        mBaseFileName = filename;
        mHeaders = headers;
        mExtension = ext == null ? ".csv" : ext;
        mCount = count;
        mLimit = maxSize*1024;
        openFiles();

    }

    public LogFileHandler() {
        this("", null, null, DEFAULT_COUNT, DEFAULT_MAX_SIZE);
    }

    public LogFileHandler(String filename, String headers, String ext) {
        this(filename, headers, ext, DEFAULT_COUNT, DEFAULT_MAX_SIZE);
    }

    /**
     * Open the specified file
     *
     * This API will make sure the dirs are created.
     */
    private void open(File fname) throws IOException {
        // Taking the existing length first lets the byte count continue from the current file
        // size, because the stream below appends rather than truncates.
        int len = (int)fname.length();
        Log.d(TAG, "Opening " + fname + ", current size: " + len);
        // Creates any missing parent directories so that opening a file in a new folder does not
        // fail.
        fname.getParentFile().mkdirs();

        FileOutputStream fout = new FileOutputStream(fname.toString(), true);
        BufferedOutputStream bout = new BufferedOutputStream(fout);
        mOutputStream = new MeasuredStream(bout, len);
        mWriter = new OutputStreamWriter(mOutputStream);

        // Headers go only into an empty file, so reopening a partly filled file does not repeat
        // them; they are buffered and reach the disk with the next flush.
        if(len==0 && mHeaders!=null) {
            Log.d(TAG, "File is empty, writing headers");
            mWriter.write(mHeaders + "\n");
        }
    }

    /**
     * Checks if the headers of file fname are same as mHeaders
     *
     * Assumes that the first line of logfile fname is its header line
     */

    private Boolean checkValidHeaders(File fname) {
        // Returns true when no headers are configured; otherwise true only if the file's first
        // line equals mHeaders exactly, and false on any read error.
        Boolean bRet = false;

        if (mHeaders == null)
            bRet = true;
        else {
            FileInputStream fin;
            try {
                fin = new FileInputStream(fname);
                BufferedReader br = new BufferedReader(new InputStreamReader(fin, Charset.forName("UTF-8")));
                String fileHeaders = br.readLine();

                if (fileHeaders.contentEquals(mHeaders))
                    bRet = true;

                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bRet;
    }

    /**
     * Get a file in the sequence
     */
    File getFile(int index) {
        // Joins base, index and extension with no separator, so base "log" with index 2 and the
        // default extension gives "log2.csv".
        return new File(mBaseFileName + index + mExtension);
    }

    /**
     * Open the associated files
     *
     * This API will open the first log file
     */
    private void openFiles() {
        // A negative limit is clamped to 0, which turns off the size check that follows each write
        // in publish.
        if(mLimit<0) mLimit = 0;
        File first = getFile(0);

        // A non-empty file whose first line does not match is moved aside by rotate (or deleted in
        // single-file mode), so the file written to next starts with the current header line.
        if(first.length()>0 && !checkValidHeaders(first)) {	//If already exists, but of invalid headers
            rotate();
        }
        else {
            try {
                open(first);
            } catch(IOException ioe) {
                Log.e(TAG, "Exception opening log file:"+ioe.getMessage());
                // On failure both fields stay null, and publish then ignores every message.
                mOutputStream = null;
                mWriter = null;
            }
        }
    }

    /**
     * Close output stream properly
     */
    public synchronized void close() {
        Log.d(TAG, "closing log file:"+mBaseFileName);
        if(mOutputStream!=null) {
            try {
                // Text still buffered in the writer, such as a header line, reaches the file first.
                mWriter.flush();
                mOutputStream.close();
            } catch(IOException io) {
                Log.e(TAG, "Error closing log file", io);
            }
        }
    }

    /**
     * Publish a log record
     * 
     * This API will check to see if the message can fit in existing file. If it ends up >max, the log file will get rotated with a new file started to output into
     *
     * Arguments:
     * 1. logMessage - message string to log into the file.
     */
    public synchronized void publish(String logMessage) {

        // Messages are dropped silently when the file could not be opened or external storage is
        // not mounted.
        if (mWriter == null || logMessage == null || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return;

        if(mCount<2) {
            // Single file: purge before the message would exceed the limit
            int strToBytes = logMessage.getBytes().length;
            try{
                strToBytes = logMessage.getBytes(mWriter.getEncoding()).length;
            } catch(UnsupportedEncodingException ignored) {
            }
            // Example: with a 512 KB limit of 524288 bytes, 524000 bytes already written and a
            // 400-byte message, 524400 exceeds the limit, so the file is purged before the message
            // is written.
            if((mOutputStream.written + strToBytes) > mLimit) {
                Log.i(TAG, "About to purge file:"+mLimit+">"+strToBytes+" + "+mOutputStream.written);
                rotate();
            }
        }
        try {
            if (logMessage.length() > 0) {

                // A newline is appended only when missing, so each message ends one line; empty
                // messages are skipped entirely.
                if (logMessage.endsWith("\n")) {
                    mWriter.write(logMessage);
                } else {
                    mWriter.write(logMessage + "\n");
                }

            }
        } catch(IOException io) {
            Log.e(TAG, "Error writing to log file", io);
        }

        try {
            // The OutputStreamWriter buffers characters, so the byte count in mOutputStream only
            // advances after this flush; the limit check below relies on it.
            mWriter.flush();
        } catch(IOException ignored2) {
            Log.e(TAG, "Error flushing log file", ignored2);
        }

        // In multi-file mode this is the only rotation trigger, so rotation follows the write that
        // reaches the limit and a file may end slightly larger than mLimit.
        if(mLimit>0 && mOutputStream.written >= mLimit) {
            rotate();
        }
    }

    /**
     * Rotate the files
     */
    private synchronized void rotate() {

        Log.d(TAG, "Rotating log files");
        // The current file must be closed before it is renamed or deleted.
        close();

        if (mCount > 1) {

            // Walks from the highest index down so each file moves into a slot just emptied.
            // Example with mCount 3: file 1 replaces file 2, then file 0 becomes file 1, and the
            // old file 2 is deleted.
            for(int i = mCount-2; i>=0; i--) {
                File f1 = getFile(i);
                File f2 = getFile(i+1);

                if(f1.exists()) {
                    if(f2.exists()) {
                        f2.delete();
                    }
                    f1.renameTo(f2);
                }
            }

        } else {	//Count < 2, so only 1 file
            Log.i(TAG, "Only 1 log file - purge contents.");
            File first = getFile(0);
            first.delete();
        }

        try {
            // The reopened file 0 is empty at this point, so open writes the header line into it
            // when headers are set.
            open(getFile(0));
        } catch(IOException ioe) {
            Log.e(TAG, "Exception opening file after rotate", ioe);
        }
    }

    /**
     * Wraps the buffered file stream and counts every byte passed through it; LogFileHandler reads
     * and compares the count field directly.
     */
    private class MeasuredStream extends OutputStream {

        OutputStream out;
        int written;

        MeasuredStream(OutputStream out, int written) {
            this.out = out;
            this.written = written;
        }

        /**
         * All three write overloads forward to the wrapped stream and add the bytes handed over,
         * so bytes are counted when passed on, before any flush to disk.
         */
        @Override
        public void write(int b) throws IOException {
            out.write(b);
            written++;
        }

        @Override
        public void write(byte[] buff) throws IOException {
            out.write(buff);
            written += buff.length;
        }

        @Override
        public void write(byte[] buff, int off, int len) throws IOException {
            out.write(buff, off, len);
            written += len;
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public void close() throws IOException {
            out.close();
        }

    }
}

/*
 * Records the latest upload progress that Commons FileUpload reports, so another caller can read
 * it back as a percentage.
 */
package com.brasato.bitframe.utils;

import org.apache.commons.fileupload.ProgressListener;

public class UploadProgressListener implements ProgressListener {

    /**
     * With these defaults, percentComplete reports 0.0 until the first update arrives.
     */
    private long bytesRead = -1;
    private long contentLength = 0;
    private int itemNo = 0;
    private Exception error;

    @Override
    public void update(long read, long total, int item) {
        this.bytesRead = read;
        this.contentLength = total;
        this.itemNo = item;
    }

    /**
     * A set error forces 100.0 before any other check; otherwise, e.g., 512 of 2048 bytes gives
     * 25.0, and an unknown length of -1 gives 0.0.
     */
    public Double percentComplete() {
        if (error != null) {
            return 100.0;
        }
        if (itemNo == 0) {
            return 0.0;
        }
        if (bytesRead <= 0 || contentLength <= 0) {
            return 0.0;
        }
        return ((double) bytesRead) / contentLength * 100.0;
    }

    public void setError(Exception e) {
        this.error = e;
    }

}

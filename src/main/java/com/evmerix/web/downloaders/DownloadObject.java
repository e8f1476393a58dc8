/*
 * Holds a download's percentage and status in two public mutable fields set by the constructor.
 */
package com.evmerix.web.downloaders;

import com.evmerix.core.Enum.DownloadStatus;

public class DownloadObject {

    public short progress;
    public DownloadStatus downloadStatus;

    public DownloadObject(short progress, DownloadStatus downloadStatus) {
        this.progress = progress;
        this.downloadStatus = downloadStatus;
    }
}

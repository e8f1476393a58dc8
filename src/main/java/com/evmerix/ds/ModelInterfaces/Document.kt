/*
 * Declares the title and download status that a document model exposes.
 */
package com.evmerix.ds.ModelInterfaces

import com.evmerix.core.Enum.DownloadStatus

interface Document {
    val title: String
    val downloadStatus: DownloadStatus
}

/*
 * Runs S3 transfers through a TransferUtility that is built on first use over an S3 client, which
 * is also built on first use. The client's credentials come from AWSAuthService, so a signed-in
 * session must exist before getTransferUtility is first called. The remaining methods forward
 * per-transfer actions by id, copy a content URI into a private file, or turn a TransferObserver's
 * progress into a map of display values.
 */
package com.evmerix.aws;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.evmerix.core.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * pause, resume, cancel and delete use transferUtility directly, so getTransferUtility must run
 * first.
 */
public class AWSFileTransferService {

    private TransferUtility transferUtility;
    private AmazonS3Client s3Client;

    public boolean cancel(int id) {
        return transferUtility.cancel(id);
    }

    public void cancelAll() {
        transferUtility.cancelAllWithType(TransferType.ANY);
    }

    /**
     * Streams the content into a new, uniquely named file in the app-private SampleImagesDir
     * directory; try-with-resources closes both streams even when a read throws.
     */
    public File copyContentUriToFile(Context ctx, Uri fileUri)
            throws IOException {
        try (InputStream inputStream = ctx.getContentResolver()
                .openInputStream(fileUri)) {
            File outputFile = new File(
                    ctx.getDir("SampleImagesDir", Context.MODE_PRIVATE), UUID
                    .randomUUID().toString());
            outputFile.createNewFile();
            try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                int read = 0;
                int bufferSize = 2046;
                byte[] buffers = new byte[bufferSize];
                // read returns -1 at the end of the stream; writing only the bytes just read keeps
                // leftover buffer data out of the file after a short last read.
                while ((read = inputStream.read(buffers)) != -1) {
                    outputStream.write(buffers, 0, read);
                }
                outputStream.flush();
            }

            return outputFile;
        }
    }

    public void delete(int id) {
        transferUtility.deleteTransferRecord(id);
    }

    public void fillMap(Map<String, Object> map, TransferObserver observer,
                        boolean isChecked) {
        // Computed in double and then truncated; for example, 512 of 2048 bytes gives 25.
        int progress = (int) ((double) observer.getBytesTransferred() * 100 / observer
                .getBytesTotal());
        map.put("id", observer.getId());
        map.put("checked", isChecked);
        map.put("fileName", observer.getAbsoluteFilePath());
        map.put("progress", progress);
        map.put("bytes", getBytesString(observer.getBytesTransferred()) + "/"
                + getBytesString(observer.getBytesTotal()));
        map.put("state", observer.getState());
        map.put("percentage", progress + "%");
    }

    public String getBucketNameFromPath(String fullPath) {
        Uri uri = Uri.parse(fullPath);
        String pathOfFile = uri.getPath();
        File fileInfo = new File(pathOfFile);

        return fileInfo.getParent();
    }

    /**
     * Divides by 1024 before the first check, so the result starts in KB and moves up one unit
     * until the size is below 512. For example, 1048576 bytes gives 1024 KB (not below 512) and
     * then "1.00 MB", while 300 bytes gives "0.29 KB". A size still at 512 or more after TB gives
     * an empty string.
     */
    public String getBytesString(long bytes) {
        String[] quantifiers = new String[] { "KB", "MB", "GB", "TB" };
        double size = bytes;
        for (int i = 0;; i++) {
            if (i >= quantifiers.length) {
                return "";
            }
            size /= 1024;
            if (size < 512) {
                return String.format("%.2f", size) + " " + quantifiers[i];
            }
        }
    }

    public void getFileFrom(Uri uri) {

    }

    /**
     * For example, "/docs/a.pdf" gives "a.pdf".
     */
    public String getFileNameFromPath(String fullPath) {
        Uri uri = Uri.parse(fullPath);
        return uri.getLastPathSegment();
    }

    /**
     * Captures whatever credentials provider AWSAuthService holds when the client is first built.
     */
    public AmazonS3Client getS3Client() {
        if (s3Client == null) {
            s3Client = new AmazonS3Client(AWSAuthService.getInstance().getCredProvider());
            s3Client.setRegion(Region.getRegion(AWSConstants.S3_BUCKET_REGION));
        }
        return s3Client;
    }

    public TransferUtility getTransferUtility() {
        if (transferUtility == null) {
            transferUtility = TransferUtility.builder().context(AppContext.mcontext)
                    .s3Client(getS3Client()).defaultBucket(AWSConstants.S3_BUCKET_NAME).build();
        }

        return transferUtility;
    }

    /**
     * True whenever the system reports an active network.
     */
    public boolean isNetworkConnected() {
        return ((ConnectivityManager) AppContext.mcontext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo() != null;
    }

    public boolean pause(int id) {
        return transferUtility.pause(id);
    }

    public void pauseAll() {
        transferUtility.pauseAllWithType(TransferType.ANY);
    }

    public TransferObserver resume(int id) {
        return transferUtility.resume(id);
    }

    public List<TransferObserver> resumeAll() {
        return transferUtility.resumeAllWithType(TransferType.ANY);
    }
}

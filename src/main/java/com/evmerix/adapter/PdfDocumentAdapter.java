/*
 * Hands an existing file to the Android print framework. onLayout reports a document whose page
 * count is unknown, and onWrite copies the file's bytes to the print destination in 16 KB chunks,
 * checking for cancellation between chunks.
 */
package com.evmerix.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PdfDocumentAdapter extends PrintDocumentAdapter {

	/**
	 * Set by the constructor; the file at this path is read again on each onWrite.
	 */
	String path = "";
	
	
	public PdfDocumentAdapter(Context context,String path) {

		this.path = path;

	}

	@Override
	public void onLayout(PrintAttributes oldAttributes,
			PrintAttributes newAttributes, CancellationSignal cancellationSignal,
			LayoutResultCallback callback, Bundle metadata) {
		
		// A layout request already cancelled is reported as cancelled without building document
		// info.
		if (cancellationSignal.isCanceled()) {
			
			callback.onLayoutCancelled();
			return;
		}

		PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(" file name")
				.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
				.setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build();

		// The second argument tells the framework the layout changed whenever the new print
		// attributes differ from the old ones.
		callback.onLayoutFinished(pdi, !(newAttributes.equals(oldAttributes)));

	}

	@Override
	public void onWrite(final PageRange[] pages,
			final ParcelFileDescriptor destination,
			final CancellationSignal cancellationSignal,
			final WriteResultCallback callback) {
		
		
		InputStream input = null;
		OutputStream output = null;		
		
		try {   
			
			
			
			final File file = new File(path);

			input = new FileInputStream(file);
			output = new FileOutputStream(destination.getFileDescriptor());

			byte[] buf = new byte[16384];
			int bytesRead;
			// Stops at end of file (read returns -1) or as soon as cancellation is seen after a
			// chunk.
			while ((bytesRead = input.read(buf)) >= 0 && !cancellationSignal.isCanceled()) {
				output.write(buf, 0, bytesRead);
			}
			if (cancellationSignal.isCanceled()){
				callback.onWriteCancelled();
			}
			else{
				// Reports all pages whatever range was requested, since the whole file is always
				// copied.
				callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
			}
			
			
		} catch (Exception e) {
			
			// Any failure, including a missing file, ends the job through onWriteFailed with the
			// exception's message.
			callback.onWriteFailed(e.getMessage());
			
		}finally{
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
				
			} catch (IOException e) {
			
			}
			
			
		}
	

	}

}

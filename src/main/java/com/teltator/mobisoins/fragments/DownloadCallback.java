/*
 * Handles one file download started from the document tree: a progress notification is posted when
 * the request starts, then the returned payload is turned into a stream, written into the
 * fragment's download directory and offered to the user to open in an app of their choice. Every
 * notification uses the FileGed id as its notification id, so the final success or failure
 * notification replaces the progress one for the same file. All contexts, the storage directory,
 * the service and patient ids, the notification manager and the URI helper are read from the
 * owning fragment through the click listener. A failure at any step ends with the failure
 * notification and a toast.
 */
package com.teltator.mobisoins.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.TeltatorRemoteFileInfo;
import com.teltator.mobisoins.entities.FileGed;
import com.teltator.mobisoins.service.AsyncCallback;
import com.teltator.mobisoins.service.AsyncResult;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.FileUtils;
import com.teltator.mobisoins.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Download Task callback
 */
final class DownloadCallback implements AsyncCallback {

    /**
     * Gives access to the owning fragment, which supplies the contexts, storage directory, ids and
     * notification manager used below.
     */
    final TreeItemClickListener clickListener;
    /**
     * The file being downloaded; its id keys the notifications and its name fills the result
     * messages.
     */
    final FileGed fileGed;

    DownloadCallback(TreeItemClickListener clickListener, FileGed fileGed) {
        this.clickListener = clickListener;
        this.fileGed = fileGed;
    }

    /**
     * Show the download running notification
     */
    @Override
    public void onStarted() {
        Context context =
                clickListener.fragment.getApplicationInstance().getApplicationContext();
        // The same transfer identifier string is passed by the upload callback, so downloads and
        // uploads are built alike.
        android.support.v4.app.NotificationCompat.Builder builder = AppUtils.createNotificationBuilder(context, "com.teltator.mobisoins.TRANSFERT");
        builder.setContentTitle(clickListener.fragment.getString(R.string.transfert_notification_title));
        builder.setContentText(clickListener.fragment.activity.getString(R.string.transfert_notification_download_running));
        // A zero maximum with indeterminate set shows a running bar without a percentage, since
        // the size is not known when the download starts.
        builder.setProgress(0, 0, true);
        // Keyed by the file id, so the later result notification for this file replaces this
        // running one.
        clickListener.fragment.notificationManager.notify(this.fileGed.getId(), builder.build());
    }

    /**
     * Save and open the downloaded file, then show the result notification and, on error, a toast
     */
    @Override
    public void onResult(AsyncResult result) {
        // Set by every failure path; it chooses between the success and failure notifications and
        // decides whether the closing toast is shown.
        boolean error = false;

        // If download error
        if (result.error != null) {
            // A transport error posts the failure notification here and skips all file handling;
            // only the closing toast follows.
            Context context = clickListener.fragment.getApplicationInstance().getApplicationContext();
            android.support.v4.app.NotificationCompat.Builder builder = AppUtils.createNotificationBuilder(context, "com.teltator.mobisoins.TRANSFERT");
            builder.setContentTitle(clickListener.fragment.getString(R.string.transfert_notification_title));
            builder.setContentText(clickListener.fragment.activity.getString(R.string.transfert_notification_download_error));
            // Indeterminate off with a zero maximum removes the progress bar left by onStarted.
            builder.setProgress(0, 0, false);
            android.support.v4.app.NotificationCompat.BigTextStyle bigTextStyle = new android.support.v4.app.NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(context.getString(R.string.transfert_notification_failure, this.fileGed.getFileName()));
            builder.setStyle(bigTextStyle);
            clickListener.fragment.notificationManager.notify(this.fileGed.getId(), builder.build());
            error = true;
        } else {
            try {
                // A value of another type throws ClassCastException, which the outer catch turns
                // into a download error.
                TeltatorRemoteFileInfo fileInfo = (TeltatorRemoteFileInfo) result.value;
                // Write file to local storage
                File currentFile = null;
                try {
                    // A null value leaves currentFile null, which leads to the save-failure toast
                    // and the error flag below.
                    if (fileInfo != null) {
                        InputStream is = null;
                        // The payload may be an MTOM parsed part, a byte array or a stream, and
                        // each is turned into an InputStream; an AttachmentPart ends in
                        // IOException and any other type leaves the stream null, so nothing is
                        // written.
                        Object attachmentObject = fileInfo.FileByteStream.getValue();
                        if (attachmentObject instanceof com.calnetra.client.mtom.ParsedPart) {
                            com.calnetra.client.mtom.ParsedPart attachmentPartInfo = (com.calnetra.client.mtom.ParsedPart) fileInfo.FileByteStream.getValue();
                            is = attachmentPartInfo.store.openInputStream(attachmentPartInfo.contentId);
                        } else if (attachmentObject instanceof byte[]) {
                            byte[] data = (byte[]) attachmentObject;
                            is = new ByteArrayInputStream(data);
                        } else if (attachmentObject instanceof InputStream) {
                            is = (InputStream) attachmentObject;
                        } else if (attachmentObject instanceof com.calnetra.client.mtom.AttachmentPart) {
                            // Caught by the IOException handler below, which marks the download as
                            // failed.
                            throw new IOException("OutputSoapAttachment handle : Not yet implemented");
                        }

                        if (is != null) {
                            // getName keeps only the last path segment, so "docs/report.pdf"
                            // becomes "report.pdf" and no folder from the server reaches the local
                            // path.
                            String fileName = fileInfo.FileName != null
                                    ? new File(fileInfo.FileName).getName()
                                    : null;
                            // The stored name is serviceId_patientId_name; with service "S1",
                            // patient "42" and name "report.pdf" it is "S1_42_report.pdf", and a
                            // null name gives "S1_42_null".
                            currentFile = FileUtils.writeStreamToFile(is, clickListener.fragment.storageDir,
                                    String.format("%s_%s_%s",
                                            clickListener.fragment.service.getId(),
                                            clickListener.fragment.patient.getId(),
                                            fileName));
                        }
                    }

                    // When nothing was written, a toast is shown and error is set, so the
                    // error notification is posted.
                    if (currentFile != null) {
                        String extension, mimeType = null;
                        // The extension is taken from the file URI string, so "S1_42_report.pdf"
                        // yields "pdf", which is lower-cased before the MIME lookup and maps to
                        // "application/pdf".
                        Uri fileUrl = Uri.fromFile(currentFile);
                        extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl.toString());
                        if (extension != null) {
                            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                        }

                        // A missing or unknown extension falls back to text/plain, so the chooser
                        // still gets a type to match apps against.
                        if (mimeType == null) {
                            mimeType = "text/plain";
                        }

                        if (!StringUtils.isEmpty(mimeType)) {
                            // Open file
                            Intent openFile = new Intent(Intent.ACTION_VIEW);
                            // The fragment gives a content URI from Android N on and a file URI
                            // before; the read flag lets the chosen app open that URI.
                            openFile.setDataAndType(clickListener.fragment.getUriForFile(currentFile), mimeType);
                            openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // The chooser makes the user pick the app every time instead of using
                            // a default.
                            clickListener.fragment.startActivity(Intent.createChooser(openFile,
                                    clickListener.fragment.activity.getString(R.string.dialog_transfert_choose_app)));
                        } else {
                            Toast.makeText(clickListener.fragment.getActivity(),
                                    R.string.error_transfert_open_file, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // No file was written, either because the value or the stream was missing
                        // or because writing returned nothing.
                        Toast.makeText(clickListener.fragment.getActivity(),
                                R.string.error_transfert_save_file, Toast.LENGTH_SHORT).show();
                        error = true;
                    }
                } catch (IOException e) {
                    // Opening or writing the stream failed, so the download counts as failed.
                    e.getMessage();
                    error = true;
                }
            } catch (Exception e) {
                // Any other exception, including a failed cast of the result value, also counts as
                // a failed download.
                e.getMessage();
                error = true;
            }

            // Success notification with the file name in its expanded text, replacing the running
            // notification for this file id.
            if (!error) {
                Context context = clickListener.fragment.getApplicationInstance().getApplicationContext();
                android.support.v4.app.NotificationCompat.Builder builder = AppUtils.createNotificationBuilder(context, "com.teltator.mobisoins.TRANSFERT");
                builder.setContentTitle(clickListener.fragment.getString(R.string.transfert_notification_title));
                builder.setContentText(clickListener.fragment.activity.getString(R.string.transfert_notification_downloaded));
                builder.setProgress(0, 0, false);
                android.support.v4.app.NotificationCompat.BigTextStyle bigTextStyle = new android.support.v4.app.NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(context.getString(R.string.transfert_notification_success, this.fileGed.getFileName()));
                builder.setStyle(bigTextStyle);
                clickListener.fragment.notificationManager.notify(this.fileGed.getId(), builder.build());
            } else {
                // Same failure notification as for a transport error, used when the payload could
                // not be saved or opened.
                Context context = clickListener.fragment.getApplicationInstance().getApplicationContext();
                android.support.v4.app.NotificationCompat.Builder builder = AppUtils.createNotificationBuilder(context, "com.teltator.mobisoins.TRANSFERT");
                builder.setContentTitle(clickListener.fragment.getString(R.string.transfert_notification_title));
                builder.setContentText(clickListener.fragment.activity.getString(R.string.transfert_notification_download_error));
                builder.setProgress(0, 0, false);
                android.support.v4.app.NotificationCompat.BigTextStyle bigTextStyle = new android.support.v4.app.NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(context.getString(R.string.transfert_notification_failure, this.fileGed.getFileName()));
                builder.setStyle(bigTextStyle);
                clickListener.fragment.notificationManager.notify(this.fileGed.getId(), builder.build());
            }
        }

        // Shown for transport errors and for every processing failure, in addition to any toast
        // already shown above.
        if (error) {
            Toast.makeText(clickListener.fragment.activity,
                    R.string.transfert_notification_download_error, Toast.LENGTH_SHORT).show();
        }
    }
}

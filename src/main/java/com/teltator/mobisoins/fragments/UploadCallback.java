/*
 * Reports the progress and outcome of one picture upload through notifications keyed by the file
 * name's hash code, so each upload's result replaces its own running notification. When the call
 * completes, the service's reply is read as a boolean and shown as success or failure, then the
 * camera photo is deleted along with its media entry and the fragment reloads its file list so the
 * tree reflects the change. A transport error only posts the failure notification.
 */
package com.teltator.mobisoins.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.MediaStore;

import com.teltator.mobisoins.R;
import com.teltator.mobisoins.service.AsyncCallback;
import com.teltator.mobisoins.service.AsyncResult;
import com.teltator.mobisoins.utils.AppUtils;

/**
 * Upload Task callback
 */
final class UploadCallback implements AsyncCallback {

    private final GedTreeFragment fragment;
    /**
     * Name without extension, used both in the messages and as the notification key.
     */
    final String fileName;

    UploadCallback(GedTreeFragment fragment, String fileName) {
        this.fragment = fragment;
        this.fileName = fileName;
    }

    @Override
    public void onStarted() {
        Context context = fragment.getApplicationInstance().getApplicationContext();
        android.support.v4.app.NotificationCompat.Builder builder = AppUtils.createNotificationBuilder(context, "com.teltator.mobisoins.TRANSFERT");
        builder.setContentTitle(fragment.getString(R.string.transfert_notification_title));
        builder.setContentText(fragment.getString(R.string.transfert_notification_upload_running));
        builder.setProgress(0, 0, true);
        // Two uploads with the same name share one notification id, so each replaces the other's
        // notification.
        fragment.notificationManager.notify(this.fileName.hashCode(), builder.build());
    }

    @Override
    public void onResult(AsyncResult result) {
        // On a transport error the photo is kept and the list is not reloaded.
        if (result.error != null) {
            Context context = fragment.getApplicationInstance().getApplicationContext();
            android.support.v4.app.NotificationCompat.Builder builder = AppUtils.createNotificationBuilder(context, "com.teltator.mobisoins.TRANSFERT");
            builder.setContentTitle(fragment.getString(R.string.transfert_notification_title));
            builder.setContentText(fragment.getString(R.string.transfert_notification_upload_error));
            builder.setProgress(0, 0, false);
            android.support.v4.app.NotificationCompat.BigTextStyle bigTextStyle = new android.support.v4.app.NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(context.getString(R.string.transfert_notification_failure, this.fileName));
            builder.setStyle(bigTextStyle);
            fragment.notificationManager.notify(this.fileName.hashCode(), builder.build());
        } else {
            String saved = result.value.toString();
            // Only the text "true", in any case, counts as success; "True" passes while "1" or
            // "yes" counts as failure.
            boolean ok = Boolean.parseBoolean(saved);
            int messageId = ok ? R.string.transfert_notification_success : R.string.transfert_notification_failure;
            Context context = fragment.getApplicationInstance().getApplicationContext();
            android.support.v4.app.NotificationCompat.Builder builder = AppUtils.createNotificationBuilder(context, "com.teltator.mobisoins.TRANSFERT");
            builder.setContentTitle(fragment.getString(R.string.transfert_notification_title));
            builder.setContentText(fragment.getString(messageId, this.fileName));
            builder.setProgress(0, 0, false);
            android.support.v4.app.NotificationCompat.BigTextStyle bigTextStyle = new android.support.v4.app.NotificationCompat.BigTextStyle();
            if (ok) {
                bigTextStyle.bigText(context.getString(R.string.transfert_notification_success, this.fileName));
            } else {
                bigTextStyle.bigText(context.getString(R.string.transfert_notification_failure, this.fileName));
            }
            builder.setStyle(bigTextStyle);
            fragment.notificationManager.notify(this.fileName.hashCode(), builder.build());
            // The photo is removed whatever the reply; the media row matching its path is deleted
            // only after the file itself was deleted.
            if (fragment.photoFile != null && fragment.photoFile.exists()) {
                String path = fragment.photoFile.getPath();
                if (fragment.photoFile.delete()) {
                    ContentResolver resolver = fragment.getActivity().getContentResolver();
                    resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{path});
                }
            }
            // Reload files
            fragment.loadFiles();
        }
    }
}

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
    final String fileName;

    UploadCallback(GedTreeFragment fragment, String fileName) {
        this.fragment = fragment;
        this.fileName = fileName;
    }

    /**
     * Posts the running notification under the hash of fileName, the same id that onResult later
     * replaces.
     */
    @Override
    public void onFinished() {
        Context context = fragment.getApplicationInstance().getApplicationContext();
        android.support.v4.app.w.b builder = AppUtils.createNotificationBuilder(context, "com.teltator.mobisoins.TRANSFERT");
        builder.a(fragment.a(R.string.transfert_notification_title));
        builder.b(fragment.a(R.string.transfert_notification_upload_running));
        builder.r = 0;
        builder.s = 0;
        builder.t = true;
        fragment.notificationManager.a(this.fileName.hashCode(), builder.e());
    }

    @Override
    public void onResult(AsyncResult result) {
        // On a transport error only the notification is shown; the photo is kept and the files are
        // not reloaded.
        if (result.error != null) {
            Context context = fragment.getApplicationInstance().getApplicationContext();
            android.support.v4.app.w.b builder = AppUtils.createNotificationBuilder(context, "com.teltator.mobisoins.TRANSFERT");
            builder.a(fragment.a(R.string.transfert_notification_title));
            builder.b(fragment.a(R.string.transfert_notification_upload_error));
            builder.r = 0;
            builder.s = 0;
            builder.t = false;
            android.support.v4.app.w.c bigTextStyle = new android.support.v4.app.w.c();
            bigTextStyle.a(context.getString(R.string.transfert_notification_failure, this.fileName));
            builder.a(bigTextStyle);
            fragment.notificationManager.a(this.fileName.hashCode(), builder.e());
        } else {
            // A reply of "true", ignoring case, counts as success; any other text counts as
            // failure. Either way the photo is removed and the tree is reloaded.
            String saved = result.value.toString();
            boolean ok = Boolean.parseBoolean(saved);
            int messageId = ok ? R.string.transfert_notification_success : R.string.transfert_notification_failure;
            Context context = fragment.getApplicationInstance().getApplicationContext();
            android.support.v4.app.w.b builder = AppUtils.createNotificationBuilder(context, "com.teltator.mobisoins.TRANSFERT");
            builder.a(fragment.a(R.string.transfert_notification_title));
            builder.b(fragment.a(messageId, this.fileName));
            builder.r = 0;
            builder.s = 0;
            builder.t = false;
            android.support.v4.app.w.c bigTextStyle = new android.support.v4.app.w.c();
            if (ok) {
                bigTextStyle.a(context.getString(R.string.transfert_notification_success, this.fileName));
            } else {
                bigTextStyle.a(context.getString(R.string.transfert_notification_failure, this.fileName));
            }
            builder.a(bigTextStyle);
            fragment.notificationManager.a(this.fileName.hashCode(), builder.e());
            // The captured photo is deleted after any reply without an error. Its MediaStore row,
            // matched by path in the _data column, is removed only if the file deletion succeeded.
            if (fragment.photoFile != null && fragment.photoFile.exists()) {
                String path = fragment.photoFile.getPath();
                if (fragment.photoFile.delete()) {
                    ContentResolver resolver = fragment.i().getContentResolver();
                    resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{path});
                }
            }
            // Reload files
            fragment.loadFiles();
        }
    }
}

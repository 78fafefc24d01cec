/*
 * Carries out the choice made in the upload action dialog: action 0 starts the camera with a new
 * temporary JPEG as its output, action 1 opens the gallery picker, and any other index does
 * nothing. The photo path and file are written into the fragment, whose onActivityResult reads
 * them when the matching request code comes back.
 */
package com.teltator.mobisoins.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import com.teltator.mobisoins.AppConfig;
import com.teltator.mobisoins.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Upload method action click listener
 */
final class UploadActionListener implements DialogInterface.OnClickListener {

    private final GedTreeFragment fragment;

    UploadActionListener(GedTreeFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int action) {
        File photoFile = null;
        Intent intent;

        switch (action) {
            case 0: // Camera
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Build picture file name
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", AppConfig.locale).format(new Date());
                String imageFileName = "IMG_" + timeStamp + "_";

                // Check Directory if it's ready to open and save the image
                File pictureStorageDir = null;
                String state = Environment.getExternalStorageState();
                // A directory is only resolved when external storage is mounted.
                if (Environment.MEDIA_MOUNTED.equals(state)) {

                    pictureStorageDir = fragment.storage.resolveDirectory(fragment.getString(R.string.app_name));

                    // mkdirs also returns false when the directory already exists, so only a
                    // directory that is still missing is dropped; with a null directory
                    // createTempFile uses the default temporary directory.
                    if (!pictureStorageDir.mkdirs()) {
                        if (!pictureStorageDir.exists()) {
                            pictureStorageDir = null;
                        }
                    }
                } else {
                    fragment.getString(R.string.app_name);
                }

                try {
                    photoFile = File.createTempFile(
                            imageFileName,
                            ".jpg",
                            pictureStorageDir
                    );

                    fragment.photoPath = photoFile.getAbsolutePath();
                    fragment.photoFile = photoFile;

                    fragment.photoPath = photoFile.getAbsolutePath();
                    // The URI comes from getUriForFile, so camera apps can write to it from
                    // Android N on.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fragment.getUriForFile(photoFile));
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // A null path makes onActivityResult skip decoding for this capture.
                    fragment.photoPath = null;
                }

                // The camera starts even when no output file could be created.
                fragment.startActivityForResult(intent, GedTreeFragment.REQUEST_CAMERA_PICTURE);
                break;

            case 1: // Gallery
                intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                fragment.startActivityForResult(intent, GedTreeFragment.SELECT_PICTURE);
                break;
        }
    }
}

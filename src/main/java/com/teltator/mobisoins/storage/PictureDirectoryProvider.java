package com.teltator.mobisoins.storage;

import android.os.Environment;

import java.io.File;

/**
 * Resolveur de dossier dans le dossier public des images
 */
public final class PictureDirectoryProvider extends DirectoryProvider {

    /**
     * {@inheritDoc}
     */
    @Override
    public File resolveDirectory(String path) {
        // The path is resolved under the shared public pictures directory; building the File does
        // not create the directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), path);
    }
}

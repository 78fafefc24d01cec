package com.teltator.mobisoins.fragments;

import com.teltator.mobisoins.entities.FileGed;
import com.teltator.mobisoins.libs.IconTreeItemHolder;
import com.teltator.mobisoins.service.DownloadTask;
import com.teltator.mobisoins.service.SoapServiceClient;

/**
 * Tree item onClick listener
 */
final class TreeItemClickListener implements com.unnamed.b.atv.b.a_2.b {

    final GedTreeFragment fragment;

    TreeItemClickListener(GedTreeFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Download the clicked file
     */
    @Override
    public void a(Object value) {
        // Only leaves holding a FileGed start a download. Theme nodes carry a file count instead
        // and are ignored. DownloadCallback reports progress under the file's id.
        IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) value;
        if (item.isFile && item.value != null && item.value instanceof FileGed) {

            final FileGed fileGed = (FileGed) item.value;
            SoapServiceClient client = new SoapServiceClient(fragment.i(), new DownloadCallback(TreeItemClickListener.this, fileGed), fragment.getSession());
            client.executeAsync(new DownloadTask(client, fileGed.getFileName(), fileGed.getId(), fragment.patient.getId(), fragment.service.getId()));
        }
    }
}

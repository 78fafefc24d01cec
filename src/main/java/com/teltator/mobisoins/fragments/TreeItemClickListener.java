/*
 * Starts a download when a file leaf in the document tree is tapped, passing the file's name and
 * id with the fragment's patient and service ids to a DownloadTask, whose start and result go to a
 * new DownloadCallback for that file.
 */
package com.teltator.mobisoins.fragments;

import com.teltator.mobisoins.entities.FileGed;
import com.teltator.mobisoins.libs.IconTreeItemHolder;
import com.teltator.mobisoins.service.DownloadTask;
import com.teltator.mobisoins.service.SoapServiceClient;

/**
 * Tree item onClick listener
 */
final class TreeItemClickListener implements com.unnamed.b.atv.model.TreeNode.TreeNodeClickListener {

    final GedTreeFragment fragment;

    TreeItemClickListener(GedTreeFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Download the clicked file
     */
    @Override
    public void onClick(com.unnamed.b.atv.model.TreeNode node, Object value) {
        IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) value;
        // Theme nodes and any item without a FileGed tag are ignored.
        if (item.leaf && item.tag != null && item.tag instanceof FileGed) {

            final FileGed fileGed = (FileGed) item.tag;
            SoapServiceClient client = new SoapServiceClient(fragment.getActivity(), new DownloadCallback(TreeItemClickListener.this, fileGed), fragment.getSession());
            client.executeAsync(new DownloadTask(client, fileGed.getFileName(), fileGed.getId(), fragment.patient.getId(), fragment.service.getId()));
        }
    }
}

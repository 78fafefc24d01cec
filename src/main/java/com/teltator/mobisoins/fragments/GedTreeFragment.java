/*
 * Displays a patient's documents for the current service as an expandable tree of themes and lets
 * the user add a picture to it. initData loads themes from the local database into a parent and
 * child hierarchy, then starts a GetFiles web-service request; deliver parses the returned JSON
 * list, attaches files to matching themes and rebuilds the tree view, whose file nodes download
 * through TreeItemClickListener. The add button opens UploadActionListener, which starts the
 * camera or the gallery; onActivityResult decodes the image into the bitmap field, shows the send
 * dialog and, when it returns, compresses the bitmap to JPEG and starts an UploadTask whose
 * callback reloads the file list. The bitmap, photoPath and photoFile fields carry state between
 * these separate steps.
 */
package com.teltator.mobisoins.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.FileGed;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Permission;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.ThemeGed;
import com.teltator.mobisoins.entities.datasources.ThemeGedDto;
import com.teltator.mobisoins.entities.enumerations.UserPermissions;
import com.teltator.mobisoins.libs.IconTreeItemHolder;
import com.teltator.mobisoins.libs.PermissionFragment;
import com.teltator.mobisoins.libs.WsVersion;
import com.teltator.mobisoins.service.SoapServiceClient;
import com.teltator.mobisoins.service.UploadFileDialog;
import com.teltator.mobisoins.service.UploadParams;
import com.teltator.mobisoins.service.UploadTask;
import com.teltator.mobisoins.storage.DirectoryProvider;
import com.teltator.mobisoins.storage.PictureDirectoryProvider;
import com.teltator.mobisoins.utils.FileUtils;
import com.teltator.mobisoins.webservice.KeyValueEntry;
import com.teltator.mobisoins.webservice.ResultCallback;
import com.teltator.mobisoins.webservice.WsServiceTask;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.acra.ACRA;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Shows the patient's documents for the current service as a tree of themes, and lets the user add
 * a photo from the camera or the gallery. Web-service results come back through deliver.
 */
public class GedTreeFragment extends PermissionFragment implements ResultCallback<Object> {

    /**
     * Request codes that tell apart the three results handled in onActivityResult.
     */
    static final int REQUEST_CAMERA_PICTURE = 1;
    static final int SELECT_PICTURE = 2;
    static final int REQUEST_SEND_DIALOG = 3;
    private ViewGroup treeContainer;
    public Service service;
    public Patient patient;
    private View rootView;
    /**
     * Decoded camera or gallery image, kept until the send dialog returns; a null value makes the
     * upload step do nothing.
     */
    private Bitmap bitmap;
    /**
     * Root themes with their sub-themes nested; built once in initData, then read by deliver and
     * passed to the send dialog.
     */
    private ArrayList<ThemeGed> themes;
    /**
     * Last parsed file list; loadFiles clears it and deliver fills it again.
     */
    private List<FileGed> files;
    /**
     * Download directory
     **/
    String storageDir;
    /**
     * Uploaded file path
     */
    String photoPath;
    /**
     * Uploaded file
     */
    File photoFile;
    /**
     * Set only at the end of initData; UploadActionListener uses it to find the directory for
     * camera pictures.
     */
    DirectoryProvider storage = null;
    /**
     * Shared with the download and upload callbacks, which post their transfer notifications
     * through it.
     */
    android.support.v4.app.NotificationManagerCompat notificationManager;

    @Override
    public Permission getPermission() {
        return buildPermission(UserPermissions.GED);
    }

    @Override
    public void initViews() {
        // Set layout
        setContentLayoutId(R.layout.fragment_ged_tree);
    }

    /**
     * onCreateView must have set rootView first, and the host must be a DossierActivity. Themes
     * are loaded before files because deliver attaches the files to the loaded themes.
     */
    @Override
    public void initData(Bundle savedInstanceState) {
        // rootView comes from onCreateView, which must have run before this lookup.
        treeContainer = (ViewGroup) rootView.findViewById(R.id.treeview_container);
        service = ((DossierActivity) activity).getService();
        patient = ((DossierActivity) activity).patient;

        // Prepare storage path
        File nullableStorageDir = FileUtils.getFilesDirectory(getActivity());
        // Stays null when no files directory is returned; DownloadCallback writes downloads into
        // this directory.
        storageDir = nullableStorageDir != null ? nullableStorageDir.getPath() : null;

        // Loading themes
        themes = loadThemes();

        // Created before the request starts, because the transfer callbacks rely on it.
        notificationManager = android.support.v4.app.NotificationManagerCompat.from(getActivity().getApplicationContext());

        // Load files
        try {
            // This only starts an asynchronous request; the tree is built later in deliver. If
            // starting it throws, the error is reported and the rest of the setup is skipped, so
            // the button listener and storage are never set.
            loadFiles();
        } catch (Exception ex) {
            ACRA.getErrorReporter().handleException(ex);
            return;
        }

        Button addImageButton = (Button) rootView.findViewById(R.id.send_image);
        // Each tap builds a fresh dialog; the index of the chosen entry is the action number
        // UploadActionListener switches on, 0 for camera and 1 for gallery.
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.dialog_upload_file_select_title));
                UploadActionListener listener = new UploadActionListener(GedTreeFragment.this);
                builder.setItems(R.array.select_upload_action, listener);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
        });

        // The add button is shown only when canCreate allows it.
        if (!canCreate()) {
            addImageButton.setVisibility(View.GONE);
        } else {
            addImageButton.setVisibility(View.VISIBLE);
        }

        // Only reached when the file request started without throwing.
        storage = new PictureDirectoryProvider();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so initData can look up its views after the base class inflates the layout.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set when decoding runs out of memory, so the send dialog is not opened.
        boolean memoryError = false;

        switch (requestCode) {
            case REQUEST_CAMERA_PICTURE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // photoPath is null when UploadActionListener could not create the
                        // temporary file; bitmap is then null, and although the dialog still
                        // opens, the upload step skips sending.
                        if (photoPath != null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = false;
                            // A sample size of 1 decodes the camera picture at full resolution.
                            options.inSampleSize = 1;
                            bitmap = null;
                            bitmap = BitmapFactory.decodeFile(photoPath, options);
                            // Scan for new an update medias
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri contentUri = Uri.fromFile(new File(photoPath));
                            mediaScanIntent.setData(contentUri);
                            getActivity().sendBroadcast(mediaScanIntent);
                            // Cleared so a later camera result cannot decode the same path again.
                            photoPath = null;
                        } else {
                            bitmap = null;
                        }
                    } catch (OutOfMemoryError e) {
                        Toast.makeText(activity, "Traitement impossible : mémoire insuffisante", Toast.LENGTH_SHORT).show();
                        memoryError = true;
                    }
                    // Show send dialog
                    if (!memoryError) {
                        showSendDialog();
                    }
                }

                break;

            case SELECT_PICTURE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // Content URI of the picture chosen in the gallery.
                        Uri imageUri = data.getData();
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // First pass reads only the width and height into options, without
                            // allocating pixels.
                            options.inJustDecodeBounds = true;
                            InputStream boundsStream = getActivity().getContentResolver().openInputStream(imageUri);
                            try {
                                BitmapFactory.decodeStream(boundsStream, null, options);
                            } finally {
                                closeQuietly(boundsStream);
                            }
                            options.inJustDecodeBounds = false;
                            // Second pass decodes the pixels, downscaled by the factor worked out
                            // from those dimensions.
                            options.inSampleSize = calculateSampleSize(options);
                            InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                            try {
                                bitmap = BitmapFactory.decodeStream(imageStream, null, options);
                            } finally {
                                closeQuietly(imageStream);
                            }
                        } catch (FileNotFoundException e) {
                            getString(R.string.app_name);
                            e.getMessage();
                            bitmap = null;
                            Toast.makeText(activity, "Traitement impossible : image introuvable", Toast.LENGTH_SHORT).show();
                            break;
                        } catch (OutOfMemoryError e) {
                            e.getMessage();
                            bitmap = null;
                            // Rethrown so the outer catch shows the memory toast and skips the
                            // dialog. A FileNotFoundException instead leaves bitmap null, shows its
                            // own message and skips the dialog.
                            throw e;
                        }
                    } catch (OutOfMemoryError e) {
                        Toast.makeText(activity, "Traitement impossible : mémoire insuffisante", Toast.LENGTH_SHORT).show();
                        memoryError = true;
                    }
                    // Show send dialog
                    if (!memoryError) {
                        showSendDialog();
                    }
                }

                break;

            case REQUEST_SEND_DIALOG:
                if (resultCode == Activity.RESULT_OK) {

                    // Nothing is uploaded when no image was decoded or when the dialog sent no
                    // extras.
                    if (bitmap != null && data != null) {

                        String fileName = data.getStringExtra("fileName");
                        String fileTheme = data.getStringExtra("fileTheme");
                        Bitmap imageBitmap = bitmap;

                        // normalising file name: accent and special chars
                        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(fileName = Normalizer.normalize(fileName, Normalizer.Form.NFD)
                                .replaceAll("[^\\p{ASCII}]", "")
                                .replaceAll("[^a-zA-Z0-9.-]", "_"))) {

                            // The condition also replaces fileName with its normalised form.
                            // Example: "Éléonore 1" becomes "Eleonore 1" after NFD and ASCII
                            // stripping, then "Eleonore_1". A name that is empty before or after
                            // normalising, such as one of Cyrillic letters only, gets a name made
                            // from the time, as a camera picture does.
                            fileName = "IMG_" + System.currentTimeMillis();
                        }

                        // The callback gets the name without extension; it keys the notifications
                        // and fills their messages.
                        SoapServiceClient client = new SoapServiceClient(getActivity(), new UploadCallback(this, fileName), getSession());

                        // Creates an ByteArrayOutputStream. It will contain all the bytes from the file.
                        int size = -1;
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                        // Quality 70 JPEG; size is the compressed byte count sent with the upload
                        // parameters.
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
                        byte[] wholebytearray = byteArrayOutputStream.toByteArray();
                        size = wholebytearray.length;

                        com.calnetra.client.mtom.ByteStream fileByteStream = new com.calnetra.client.mtom.ByteStream(wholebytearray);

                        // The extension is always .jpg, matching the JPEG compression, so
                        // "Eleonore_1" is sent as "Eleonore_1.jpg".
                        String fileNameWithExt = fileName + ".jpg";

                        UploadParams params = new UploadParams(client, fileByteStream, fileNameWithExt, (long) size,
                                patient.getId(), service.getId(), fileTheme);
                        new UploadTask(client, params).execute();
                    }
                } else {
                    // Any result other than OK, including a cancelled dialog, shows the empty-name
                    // toast.
                    Toast.makeText(getActivity(), R.string.dialog_transfert_empty_name, Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    /**
     * A null stream is ignored and a failure while closing does not propagate, so the finally
     * blocks above cannot replace a decode result with an exception.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.getMessage();
        }
    }

    /**
     * Build sample size fitting the screen dimensions
     */
    private int calculateSampleSize(BitmapFactory.Options options) {
        // Works out the largest power of two that keeps both halved image sides at least as large
        // as the screen; for an 8000x6000 image on a 1080x1920 screen, the halves 3000 and 4000
        // allow a factor of 2 but not 4, so the image decodes at 4000x3000.
        int sampleSize = 1;
        int preScaledHeight, preScaledWidth, requiredHeight, requiredWidth;
        android.support.v4.app.FragmentActivity ctx = getActivity();

        // Without an attached activity there are no screen metrics, so the image decodes at full
        // size.
        if (ctx != null) {
            // Get destination parameters
            preScaledHeight = options.outHeight;
            preScaledWidth = options.outWidth;
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            requiredWidth = dm.widthPixels;
            requiredHeight = dm.heightPixels;
        } else {
            return sampleSize;
        }

        // An image no larger than the screen on both sides keeps a factor of 1.
        if (preScaledHeight > requiredHeight || preScaledWidth > requiredWidth) {
            final int halfHeight = preScaledHeight / 2;
            final int halfWidth = preScaledWidth / 2;

            while ((halfHeight / sampleSize) >= requiredHeight && (halfWidth / sampleSize) >= requiredWidth) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    /**
     * Show send dialog
     */
    private void showSendDialog() {

        // The dialog reports back through onActivityResult with REQUEST_SEND_DIALOG, because this
        // fragment is set as its target with that code.
        UploadFileDialog uploadFileDialog = UploadFileDialog.newInstance(themes);
        uploadFileDialog.setTargetFragment(GedTreeFragment.this, GedTreeFragment.REQUEST_SEND_DIALOG);
        uploadFileDialog.show(getFragmentManager(), "dialog_send_file");
    }

    @Override
    public void deliver(Object result) {
        // Every result is expected to be a KeyValueEntry; only GetFiles answers with a
        // SoapPrimitive payload are handled, and all others are ignored.
        KeyValueEntry entryResult = (KeyValueEntry) result;

        if (entryResult.key.equals("GetFiles") && entryResult.getValue() instanceof SoapPrimitive) {
            SoapPrimitive resultList = (SoapPrimitive) entryResult.getValue();

            com.google.gson.Gson gson = new com.google.gson.Gson();
            // Parse files list
            files = gson.fromJson(resultList.toString(), new com.google.gson.reflect.TypeToken<ArrayList<FileGed>>() {
            }.getType());

            // Assign files to themes
            if (themes != null && themes.size() > 0) {
                // Runs before the tree is built, because buildTreeNode and countFiles read the
                // items that assignFiles sets.
                for (ThemeGed themeGed : themes) {
                    assignFiles(files, themeGed);
                }
            }

            // Load tree
            com.unnamed.b.atv.model.TreeNode root = com.unnamed.b.atv.model.TreeNode.root();

            if (themes != null && themes.size() > 0) {
                List<com.unnamed.b.atv.model.TreeNode> themeNodeList = new ArrayList<>();
                for (ThemeGed themeGed : themes) {

                    // The count includes files of all sub-themes, and it is shown on the theme
                    // node.
                    int filesCount = countFiles(themeGed);
                    com.unnamed.b.atv.model.TreeNode child = buildTreeNode(themeGed, filesCount);
                    if (child != null) {
                        themeNodeList.add(child);
                    }
                }

                if (themeNodeList.size() > 0) {
                    root.addChildren(themeNodeList);
                }
            }

            // Add nodes to the tree
            treeContainer.removeAllViews();
            com.unnamed.b.atv.view.AndroidTreeView tv = new com.unnamed.b.atv.view.AndroidTreeView(getActivity(), root);
            tv.setDefaultAnimation(true);
            tv.setDefaultContainerStyle(R.style.TreeNodeStyle);

            tv.setDefaultViewHolder(IconTreeItemHolder.class);
            // Clicks on file nodes start downloads through this listener.
            tv.setDefaultNodeClickListener(new TreeItemClickListener(GedTreeFragment.this));
            View view = tv.getView();
            treeContainer.addView(view);
        }
    }

    /**
     * Load theme items
     */
    private ArrayList<ThemeGed> loadThemes() {
        ArrayList<ThemeGed> themes;

        ThemeGedDto themeDto = new ThemeGedDto(getActivity());
        themeDto.open();

        try {
            // Themes come from the local database for the current service; a failure is reported
            // and handled like an empty list.
            themes = themeDto.getList(service.getId());
        } catch (Exception ex) {
            ex.getMessage();
            ACRA.getErrorReporter().handleException(ex);
            themes = null;
        }

        if (themes == null || themes.size() == 0) {
            themes = new ArrayList<>();
        } else {
            // Sorted by the natural order ThemeGed defines.
            Collections.sort(themes);
        }

        // Add empty theme
        themes.add(0, ThemeGed.getChooseTheme());

        if (getApplicationInstance() != null) {
            getApplicationInstance();
        }

        // Add unclassified theme
        boolean versionAboveTheme = !WsVersion.isBelow("1.84.8.0");
        ThemeGed unclassifiedTheme = null;

        // Move existing unclassified theme to the second position
        if (versionAboveTheme) {
            for (ThemeGed theme : themes) {
                if (theme.getLibelle().equalsIgnoreCase(ThemeGed.getUnclassifiedTheme().getLibelle())) {
                    unclassifiedTheme = theme;
                    break;
                }
            }

            if (unclassifiedTheme != null) {
                themes.remove(unclassifiedTheme);
                themes.add(1, unclassifiedTheme);
            }
        } else {
            themes.add(1, ThemeGed.getUnclassifiedTheme());
        }

        // Build theme hierarchy
        return buildThemeTree(themes);
    }

    /**
     * Build theme group
     */
    private ArrayList<ThemeGed> buildThemeTree(ArrayList<ThemeGed> themes) {
        // Themes with group id 0 become roots and the rest are attached below the theme whose id
        // equals their group id, at any depth; a theme whose chain reaches no root is left out of
        // the result.
        if (themes == null || themes.size() == 0) {
            return themes;
        }

        ArrayList<ThemeGed> parents = new ArrayList<>();
        ArrayList<ThemeGed> childs = new ArrayList<>();
        for (ThemeGed theme : themes) {
            if (theme.getGroupeId() == 0) {
                parents.add(theme);
            } else {
                childs.add(theme);
            }
        }

        if (parents.size() > 0) {
            for (ThemeGed parent : parents) {
                // For A (id 5, group 0), B (id 7, group 5) and C (id 9, group 7), A becomes a root
                // holding B, and B holds C.
                parent.getSubThemes().addAll(collectSubThemes(childs, parent));
            }
        }

        return parents;
    }

    /**
     * Collect subthemes to parent theme
     */
    private ArrayList<ThemeGed> collectSubThemes(ArrayList<ThemeGed> themes, ThemeGed parent) {
        // Searches the whole list of non-root themes at every level, filling each found theme's
        // own sub-themes before adding it.
        ArrayList<ThemeGed> subThemes = new ArrayList<>();
        if (themes != null && themes.size() > 0) {
            for (ThemeGed theme : themes) {
                if (theme.getGroupeId() == parent.getId()) {
                    theme.getSubThemes().addAll(collectSubThemes(themes, theme));
                    subThemes.add(theme);
                }
            }
        }

        return subThemes;
    }

    /**
     * Load files for current service
     */
    final void loadFiles() {
        // The new list arrives asynchronously in deliver. The parameters go out in insertion
        // order: indi_code, then serv_code.
        files = null;
        // Call webservice to get files documents

        LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
        // Parameters are sent in insertion order: patient code first, then service code.
        parameters.put("indi_code", patient.getId());
        parameters.put("serv_code", service.getId());

        // This fragment is passed as the result callback, so the answer arrives in deliver.
        WsServiceTask task = new WsServiceTask(getActivity(), this, getSession(),
                "GetFiles", parameters, true);
        task.execute();
    }

    /**
     * Assign files to themes
     */
    private void assignFiles(List<FileGed> files, ThemeGed themeGed) {
        // Themes with a negative id and empty file lists are skipped, leaving their items as they
        // were.
        if (files == null || files.size() == 0 || themeGed == null || themeGed.getId() < 0) {
            return;
        }

        // Strip leading dashes from theme label
        themeGed.setLibelle(themeGed.getLibelle().replaceAll("^-*", "").trim());

        // Assign files
        List<FileGed> themeFiles = new ArrayList<>();
        for (FileGed file : files) {
            // A file whose theme id matches no theme in the tree appears nowhere in it.
            if (file.getThemeId() == themeGed.getId()) {
                themeFiles.add(file);
            }
        }
        themeGed.setItems(themeFiles);

        // Assign files to sub themes
        if (themeGed.getSubThemes() != null && themeGed.getSubThemes().size() > 0) {
            for (ThemeGed subTheme : themeGed.getSubThemes()) {
                assignFiles(files, subTheme);
            }
        }
    }

    /**
     * Build tree view item entries
     */
    private com.unnamed.b.atv.model.TreeNode buildTreeNode(ThemeGed themeGed, int filesCount) {
        // A theme with a negative id gets no node, and its sub-themes are skipped with it.
        if (themeGed == null || themeGed.getId() < 0) {
            return null;
        }

        com.mikepenz.iconics.typeface.IIcon icon;
        List<com.unnamed.b.atv.model.TreeNode> subThemeNodes = new ArrayList<>();
        List<com.unnamed.b.atv.model.TreeNode> subFiles = new ArrayList<>();

        // Create sub themes nodes
        if (themeGed.getSubThemes() != null && themeGed.getSubThemes().size() > 0) {
            for (ThemeGed subTheme : themeGed.getSubThemes()) {
                int subTheFilesCount = countFiles(subTheme);
                com.unnamed.b.atv.model.TreeNode child = buildTreeNode(subTheme, subTheFilesCount);
                if (child != null) {
                    subThemeNodes.add(child);
                }
            }
        }

        // Create sub files nodes
        if (filesCount > 0) {
            for (FileGed file : themeGed.getItems()) {
                subFiles.add(new com.unnamed.b.atv.model.TreeNode(new IconTreeItemHolder.IconTreeItem(
                        FileGed.getIcon(file), file.getFileName(), file)));
            }
        }

        // Build node icon
        icon = (subThemeNodes.size() > 0
                ? CommunityMaterial.Icon.cmd_folder_multiple
                : GoogleMaterial.Icon.gmd_folder);

        // Build node
        com.unnamed.b.atv.model.TreeNode node = new com.unnamed.b.atv.model.TreeNode(
                new IconTreeItemHolder.IconTreeItem(icon, themeGed.getLibelle(), filesCount));
        // Sub-theme nodes are added before file nodes, so folders appear above files.
        if (subThemeNodes.size() > 0) {
            node.addChildren(subThemeNodes);
        }
        if (subFiles.size() > 0) {
            node.addChildren(subFiles);
        }

        return node;
    }

    /**
     * Calculate files count of a theme and its sub themes
     */
    private int countFiles(ThemeGed themeGed) {
        // Example: a theme with 2 files and one sub-theme with 3 gives 5; a theme with a negative
        // id counts 0, and so does its branch.
        if (themeGed == null || themeGed.getId() < 0) {
            return 0;
        }

        int total = 0;
        if (themeGed.getItems() != null) {
            total += themeGed.getItems().size();
        }

        if (themeGed.getSubThemes() != null && themeGed.getSubThemes().size() > 0) {
            for (ThemeGed subTheme : themeGed.getSubThemes()) {
                total += countFiles(subTheme);
            }
        }

        return total;
    }

    /**
     * Process file access url, through the file provider from Android N
     */
    Uri getUriForFile(File file) {
        Uri url;

        // From Android N on, files are shared as content URIs from the FileProvider whose
        // authority is the package name plus ".provider"; older versions use a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context ctx = (DossierActivity) activity;
            url = FileProvider.getUriForFile(ctx.getApplicationContext(),
                    ctx.getApplicationContext().getPackageName() + ".provider",
                    file);
        } else {
            url = Uri.fromFile(file);
        }

        return url;
    }
}

/*
 * A tree-view node holder that builds each node's row: a label, a tinted icon, and a pin-count
 * badge. The badge is shown only for folder nodes with a positive count. createNodeView records
 * the node's icon, whether it is a folder, and the icon view. toggle later relies on that state to
 * switch a folder's icon to an open-folder icon while the node is expanded, and back to its own
 * icon when it collapses. IconTreeItem carries the data and has one constructor for leaves, which
 * hold a source object, and one for folders, which hold a count.
 */
package com.teltator.mobisoins.libs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltator.mobisoins.R;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.unnamed.b.atv.model.TreeNode;

public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {

    /**
     * Set in createNodeView; before that it is false and iconView is null, so toggle does nothing.
     */
    private boolean isFolder;
    private ImageView iconView;
    private IIcon selectedIcon;

    public IconTreeItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, IconTreeItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.layout_icon_node, null, false);

        // The view is inflated with no parent, so it gets no layout params of its own; full width
        // and content height are set explicitly here.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Définir l'icône par défaut et si le nœud est un dossier
        selectedIcon = value.icon;
        isFolder = !value.leaf;

        final TextView tvValue = view.findViewById(R.id.node_value);
        LinearLayout layoutPinContainer = view.findViewById(R.id.ged_pin_container);
        TextView tvPinCount = view.findViewById(R.id.pin_count);
        iconView = view.findViewById(R.id.icon);

        // Example: a folder with count 3 shows the badge reading "3"; a folder with count 0 and
        // any leaf hide it, although the text is still set.
        layoutPinContainer.setVisibility(value.leaf || value.count <= 0 ? View.GONE : View.VISIBLE);
        tvValue.setText(value.label);
        setIcon(iconView, selectedIcon);
        tvPinCount.setText(String.valueOf(value.count));

        return view;
    }

    @Override
    public void toggle(boolean active) {
        // Leaves keep their icon. A folder shows the open-folder icon when active, and its
        // original icon from the item when not.
        if (isFolder)
            setIcon(iconView, active ? GoogleMaterial.Icon.gmd_folder_open : selectedIcon);
    }

    private void setIcon(ImageView icon, IIcon iconId) {
        setIcon(icon, iconId, R.color.teltator_blue);
    }

    private void setIcon(ImageView icon, IIcon iconId, int color) {
        // A null view or icon leaves the current image unchanged.
        if (icon == null || iconId == null) {
            return;
        }
        IconicsDrawable drawable = new IconicsDrawable(context).icon(iconId);
        // The color is a resource id that the drawable resolves itself, not a color value.
        drawable.colorRes(color);
        icon.setImageDrawable(drawable);
    }

    public static class IconTreeItem {
        public IIcon icon;
        public String label;
        public boolean leaf;
        public Object tag;
        public int count;

        /**
         * Leaf form: the count is fixed at 0 and the source object is kept in tag.
         */
        public IconTreeItem(IIcon icon, String label, Object source) {
            this(icon, label, 0, true, source);
        }

        /**
         * Folder form: the tag is null and the count feeds the pin badge.
         */
        public IconTreeItem(IIcon icon, String label, int count) {
            this(icon, label, count, false, null);
        }

        private IconTreeItem(IIcon icon, String label, int count, boolean leaf, Object source) {
            this.icon = icon;
            this.label = label;
            this.count = count;
            this.leaf = leaf;
            this.tag = source;
        }
    }
}

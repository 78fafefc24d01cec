package com.teltator.mobisoins.libs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltator.mobisoins.R;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.b_2;

/**
 * Tree node view showing a label, an icon tinted with the app blue and, for folders only, a
 * pin-count badge.
 */
public class IconTreeItemHolder extends com.unnamed.b.atv.b.a_2.a_3<IconTreeItemHolder.IconTreeItem> {

    private boolean isFolder;
    private ImageView iconView;
    private com.mikepenz.iconics.b.a_2 selectedIcon;

    public IconTreeItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(com.unnamed.b.atv.b.a_2 node, IconTreeItem value) {
        final LayoutInflater inflater = LayoutInflater.from(d);
        // Inflated without a parent, so the params set next apply: full width, wrapped height.
        final View view = inflater.inflate(R.layout.layout_icon_node, null, false);

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Définir l'icône par défaut et si le nœud est un dossier
        selectedIcon = value.icon;
        // These fields are overwritten on each createNodeView; toggle uses them.
        isFolder = !value.leaf;

        final TextView tvValue = view.findViewById(R.id.node_value);
        LinearLayout layoutPinContainer = view.findViewById(R.id.ged_pin_container);
        TextView tvPinCount = view.findViewById(R.id.pin_count);
        iconView = view.findViewById(R.id.icon);

        // The badge appears only for folders with a count above zero; zero or a negative count
        // hides it.
        layoutPinContainer.setVisibility(value.leaf || value.count <= 0 ? View.GONE : View.VISIBLE);
        tvValue.setText(value.label);
        setIcon(iconView, selectedIcon);
        tvPinCount.setText(String.valueOf(value.count));

        return view;
    }

    @Override
    public void toggle(boolean active) {
        // Leaves keep their icon. Folders show the open-folder icon while active and their own
        // icon otherwise.
        if (isFolder)
            setIcon(iconView, active ? GoogleMaterial.a_2.gmd_folder_open : selectedIcon);
    }

    private void setIcon(ImageView icon, com.mikepenz.iconics.b.a_2 iconId) {
        setIcon(icon, iconId, R.color.teltator_blue);
    }

    private void setIcon(ImageView icon, com.mikepenz.iconics.b.a_2 iconId, int color) {
        // A null view or icon does nothing, so a toggle before any view is created is ignored.
        if (icon == null || iconId == null) {
            return;
        }
        b_2 drawable = new b_2(d).a(iconId);
        drawable.d = ColorStateList.valueOf(ContextCompat.getColor(drawable.a, color));
        drawable.a();
        icon.setImageDrawable(drawable);
    }

    /**
     * A leaf has a count of 0 and keeps its source object in tag. A folder has a count and a null
     * tag.
     */
    public static class IconTreeItem {
        public com.mikepenz.iconics.b.a_2 icon;
        public String label;
        public boolean leaf;
        public Object tag;
        public int count;

        public IconTreeItem(com.mikepenz.iconics.b.a_2 icon, String label, Object source) {
            this(icon, label, 0, true, source);
        }

        public IconTreeItem(com.mikepenz.iconics.b.a_2 icon, String label, int count) {
            this(icon, label, count, false, null);
        }

        private IconTreeItem(com.mikepenz.iconics.b.a_2 icon, String label, int count, boolean leaf, Object source) {
            this.icon = icon;
            this.label = label;
            this.count = count;
            this.leaf = leaf;
            this.tag = source;
        }
    }
}

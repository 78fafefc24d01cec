/*
 * Bridges Iconics icons and TextViews: an icon name gets its underscores turned into hyphens, and
 * a TextView's text is set and then processed by an Iconics builder bound to that view.
 */
package com.teltator.mobisoins.utils;

import android.widget.TextView;

public final class IconUtils {

    public static String getIconName(com.mikepenz.iconics.typeface.IIcon icon) {
        return icon.getName().replace("_", "-");
    }

    public static void setIconText(TextView textView, String iconName) {
        textView.setText(iconName);
        com.mikepenz.iconics.Iconics.IconicsBuilder iconDrawable = new com.mikepenz.iconics.Iconics.IconicsBuilder();
        iconDrawable.ctx(textView.getContext());
        iconDrawable.on(textView)
                .build();
    }
}

package com.teltator.mobisoins.utils;

import android.widget.TextView;

public final class IconUtils {

    /**
     * Replaces every underscore with a hyphen, for example "ic_home" becomes "ic-home".
     */
    public static String getIconName(com.mikepenz.iconics.b.a_2 icon) {
        return icon.a().replace("_", "-");
    }

    public static void setIconText(TextView textView, String iconName) {
        textView.setText(iconName);
        com.mikepenz.iconics.a_2.a_3 iconDrawable = new com.mikepenz.iconics.a_2.a_3();
        iconDrawable.a = textView.getContext();
        iconDrawable.a(textView)
                .a();
    }
}

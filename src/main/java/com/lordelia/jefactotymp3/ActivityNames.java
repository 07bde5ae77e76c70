package com.lordelia.jefactotymp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The label of the screen at this index of activity_000_classes, or the app's name for an
     * index outside it.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index >= 0) && (index < classes.length)) {
            PackageManager pm = context.getPackageManager();
            try {
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getString(R.string.app_name);
    }
}

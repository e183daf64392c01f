package com.qualario.agsdlink510.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

    private static PermissionHelper instance = null;

    /**
     * Not synchronized, unlike LogHelper.instance(), so concurrent first calls may create two
     * instances.
     */
    public static PermissionHelper instance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    private int PERMISSIONS_REQUEST = 1;

    public void check(Activity activity, String permission) {

        if (ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {

            // The request is made again after an earlier denial too; no rationale is shown and the
            // caller gets no result.
            ActivityCompat.requestPermissions(activity,
                    new String[]{permission}, PERMISSIONS_REQUEST);
        }
    }
}

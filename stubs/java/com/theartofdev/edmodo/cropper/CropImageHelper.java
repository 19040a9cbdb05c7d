// Stand-in for com.theartofdev.edmodo.cropper.CropImageHelper (Android-Image-Cropper, not served by
// the registry): starts the platform's image picker for result 200 and reads the picked Uri back.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CropImageHelper {

    private static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;

    private CropImageHelper() {
    }

    public static void startPickImageActivity(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    public static Uri getPickImageResultUri(Context context, Intent data) {
        return data != null ? data.getData() : null;
    }
}

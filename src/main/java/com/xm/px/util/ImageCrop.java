/*
 * Gets a square-cropped or plain copy of an image chosen from the camera or the gallery, always
 * ending in the same cache file. getAppleDialog starts the camera or gallery activity, and the
 * host passes each onActivityResult to capituredImage. That method either copies the picked image
 * straight to the result file or starts the system crop screen, whose answer comes back as a
 * second result with REQUEST_CROP. Both the camera output and the result use fixed names in
 * BaipeiContext's image cache dir, so each run overwrites the last.
 */
package com.xm.px.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.xm.px.ui.PopupWinDialog;

import java.io.File;
import java.io.IOException;

/**
 * Takes a picture (camera or gallery) and crops it. The host forwards onActivityResult to
 * capituredImage; request code 3004 with true means the cropped file is ready at
 * getImageCaptureUriCutted().
 */
public class ImageCrop {
    /**
     * The three codes tell capituredImage which step a result belongs to, so the host must not use
     * them for its own requests.
     */
    public static final int REQUEST_CAMERA = 3002;
    public static final int REQUEST_GALLERY = 3003;
    public static final int REQUEST_CROP = 3004;

    private Activity activity;
    private boolean crop;
    /**
     * Crop output size in pixels, used only when crop is true; the default gives 100 by 100.
     */
    private int cropWidth = 100;
    private int cropHeight = 100;

    /** crop false: the picture is copied as it is instead of going through the crop screen. */
    public ImageCrop(Activity activity, boolean crop) {
        this.activity = activity;
        this.crop = crop;
    }

    public void setCropWidth(int cropWidth) {
        this.cropWidth = cropWidth;
    }

    public void setCropHeight(int cropHeight) {
        this.cropHeight = cropHeight;
    }

    /** The choice between camera and gallery. */
    public PopupWinDialog getAppleDialog() {
        final PopupWinDialog dialog = new PopupWinDialog(activity, "选择图片");
        dialog.addItems(new String[]{"拍照", "从相册选择"});
        dialog.setItemOnClickListener(new PopupWinDialog.OnClickListener() {
            public void onClick(int position, View v) {
                dialog.dismiss();
                if (position == 0) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes its full picture to the fixed cache file, and the intent's
                    // result data is not used; capituredImage reopens this same file.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile()));
                    activity.startActivityForResult(intent, REQUEST_CAMERA);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    activity.startActivityForResult(intent, REQUEST_GALLERY);
                }
            }
        });
        return dialog;
    }

    /** True once the result file is ready (request 3004, or 3002/3003 when not cropping). */
    public boolean capituredImage(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return false;
        }
        Uri picked = null;
        if (requestCode == REQUEST_CAMERA) {
            picked = Uri.fromFile(cameraFile());
        } else if (requestCode == REQUEST_GALLERY && data != null) {
            picked = data.getData();
        } else if (requestCode == REQUEST_CROP) {
            // The crop screen wrote straight to the result file, so its presence is the success
            // test; the file was deleted before the crop started, so an older result cannot count.
            return cuttedFile().exists();
        }
        // Unknown request codes also end up here with nothing picked.
        if (picked == null) {
            return false;
        }
        // Clearing the old result first matters to the REQUEST_CROP check above.
        cuttedFile().delete();
        if (!crop) {
            try {
                // Reading through the ContentResolver handles both the camera's file uri and the
                // gallery's content uri.
                BaipeiContext.saveFileTo(activity.getContentResolver().openInputStream(picked), cuttedFile());
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(picked, "image/*");
        intent.putExtra("crop", "true");
        // Aspect 1:1 forces a square crop, and outputX/outputY scale it to cropWidth by
        // cropHeight.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", cropWidth);
        intent.putExtra("outputY", cropHeight);
        intent.putExtra("scale", true);
        // With return-data false the cropped image is written to EXTRA_OUTPUT instead of being
        // returned as a bitmap in the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageCaptureUriCutted());
        activity.startActivityForResult(intent, REQUEST_CROP);
        // False because the crop screen was only started; the ready signal comes with the later
        // REQUEST_CROP result.
        return false;
    }

    public Uri getImageCaptureUriCutted() {
        return Uri.fromFile(cuttedFile());
    }

    private File cameraFile() {
        return new File(BaipeiContext.getImgCacheDir(), "head_camera.jpg");
    }

    private File cuttedFile() {
        return new File(BaipeiContext.getImgCacheDir(), "head_cutted.jpg");
    }
}

/*
 * Runs the photo flow for MgpActivity. openPhoto or openCamera starts another activity under
 * PHOTO_REQUEST, and the activity routes the answer to onResult. onResult decodes the image to a
 * Bitmap, has compress shrink and re-encode it, and passes the bytes to the engine. m_cameraFile
 * links the two steps: once openCamera has set it, onResult reads that file rather than the
 * returned content URI.
 */
package com.jallevex.mgp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.jallevex.mgp.member.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Asks the gallery or the camera for a photo and hands it to the engine as JPEG bytes through
 * onFile; a cancel or an unreadable image gives onFile(null).
 */
public final class MgpPhoto {
    
    private MgpActivity m_activity;
    private int m_maxSize = 0;
    /**
     * The camera app writes its picture here, because EXTRA_OUTPUT points to this file.
     */
    private File m_cameraFile = null;
    
    public MgpPhoto(MgpActivity activity) {
        m_activity = activity;
    }
    
    /**
     * True when external storage is mounted; otherwise R.string.need_sdcard is shown.
     */
    public static boolean checkSDCard(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        Toast.makeText(context, R.string.need_sdcard, Toast.LENGTH_LONG).show();
        return false;
    }
    
    /**
     * The longest side handed to the engine, in pixels; 0 or less keeps the photo's own size.
     */
    public void setMaxSize(int size) {
        m_maxSize = size;
    }
    
    public void openPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        m_activity.startActivityForResult(intent, MgpActivity.PHOTO_REQUEST);
    }
    
    public void openCamera() {
        // The name is fixed, so each camera shot overwrites the last one in the external storage
        // root.
        m_cameraFile = new File(Environment.getExternalStorageDirectory(), "mgp_camera.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(m_cameraFile));
        m_activity.startActivityForResult(intent, MgpActivity.PHOTO_REQUEST);
    }
    
    public void onResult(int requestCode, int resultCode, Intent data) {
        byte[] jpeg = null;
        // Any other result code, a cancel included, leaves jpeg null, and onFile still runs.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;
            if (m_cameraFile != null) {
                bitmap = BitmapFactory.decodeFile(m_cameraFile.getPath());
            } else if (data != null && data.getData() != null) {
                try {
                    InputStream input = m_activity.getContentResolver().openInputStream(data.getData());
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                } catch (IOException e) {
                    Log.w("Mgp", "MgpPhoto.onResult: io");
                }
            }
            // decodeFile and decodeStream give null when the data is not an image, and then jpeg
            // stays null.
            if (bitmap != null) {
                jpeg = compress(bitmap);
            }
        }
        // Every call reaches this line once, so the engine gets an answer for each request, null
        // or bytes.
        m_activity.m_engine.onFile(jpeg);
    }
    
    /**
     * Scales down to m_maxSize on the longest side, keeping the proportions: 400x200 with 100 gives
     * 100x50.
     */
    private byte[] compress(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longest = Math.max(width, height);
        if (m_maxSize > 0 && longest > m_maxSize) {
            // Integer division: 401x200 with a maximum of 100 gives 100x49. Math.max stops a thin
            // side from becoming 0, so 1000x1 gives 100x1.
            width = Math.max(1, width * m_maxSize / longest);
            height = Math.max(1, height * m_maxSize / longest);
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The output is always JPEG at quality 90, whatever the source format was.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        return output.toByteArray();
    }
    
}

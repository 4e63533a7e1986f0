/*
 * Saves a bundled QR image to the public DCIM folder and registers it with the media gallery. The
 * save button decodes the drawable and stops with a toast if the target file already exists. It
 * then branches on API level. On Android 10 and later, saveToGallery inserts a MediaStore row and
 * writes the JPEG through the returned Uri. On older versions, ImgUtils writes the file directly,
 * a row pointing at its path is inserted through the plugin provider client, and scanFile asks the
 * media scanner to index it. Each outcome ends in a success or failure toast.
 */
package com.bririrex.app.ui.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;

import com.fennera.ddppluginmain.R;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.loader.p.PluginProviderClient;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.VToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;

/**
 * 微信公众号扫描界面
 */
public class WeChatPublicActivity extends AbsActionbarActivity {
    private static final String TAG = "WeChatPublicActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_public);

        setTitle(R.string.ddpai_wechat_public);

        // All the work runs synchronously on the UI thread inside this click listener, including
        // decoding and writing.
        findViewById(R.id.tv_wechat_public_save).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Without usable external storage the click does nothing and shows no message.
                if (!CommonUtil.sdCardIsAvailable()) {
                    return;
                }
                // decodeResource returns null when the drawable cannot be decoded, and that case
                // falls through to the failure toast.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wechat_icon_public_service);
                if (bitmap != null) {
                    // The file name is fixed, so a repeated save of DCIM/ddpai_wechat_qrcode.jpg
                    // finds the earlier file and hits the exists check below.
                    String saveFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "ddpai_wechat_qrcode.jpg";
                    File file = new File(saveFilePath);
                    // An existing file counts as already saved: the "already exists" pattern is
                    // filled with the image label, and nothing is overwritten.
                    if (file.exists()) {
                        VToast.makeShort(MessageFormat.format(getString(R.string.comm_param_exist), getString(R.string.image_lable_descr_text)).trim());
                        return;
                    }
                    VLog.v(TAG, "save path = " + saveFilePath);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Scoped storage: the gallery refuses a _data path, so it gets the name and
                        // the folder, places the file itself and takes the bitmap through its Uri.
                        saveToGallery(bitmap, file.getName());
                        return;
                    }
                    // The file is written first, so the MediaStore row and the scan below both
                    // refer to a file that already exists on disk.
                    if (ImgUtils.saveBitmapToFile(bitmap, saveFilePath)) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.ImageColumns.DATA, saveFilePath);
                        getContentResolver();
                        // The insert goes through RePlugin's PluginProviderClient with the plugin
                        // context, not through this activity's content resolver.
                        PluginProviderClient.insert(RePlugin.getPluginContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        scanFile(new String[] { saveFilePath });
                        VToast.makeShort(R.string.comm_msg_save_success);
                    } else {
                        VToast.makeShort(R.string.comm_msg_save_failed);
                    }
                } else {
                    VToast.makeShort(R.string.comm_msg_save_failed);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Inserts a MediaStore row under DCIM with the display name, JPEG MIME type and relative path,
     * then writes the bitmap at quality 100 through the returned Uri. A null Uri or an IOException
     * leaves saved false and produces the failure toast.
     */
    private void saveToGallery(Bitmap bitmap, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        Uri uri = PluginProviderClient.insert(RePlugin.getPluginContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        boolean saved = false;
        if (uri != null) {
            // try-with-resources closes the stream whether or not compress succeeds.
            try (OutputStream out = RePlugin.getPluginContext().getContentResolver().openOutputStream(uri)) {
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                VLog.e(TAG, "save to gallery", e);
            }
        }
        VToast.makeShort(saved ? R.string.comm_msg_save_success : R.string.comm_msg_save_failed);
    }

    /**
     * 扫描文件列表
     */
    public boolean scanFile(String[] pathlist) {
        // Returns true for any non-empty list, even if the scan or a broadcast threw. The result
        // means a scan was attempted, not that it succeeded.
        boolean hasScan = false;
        if (pathlist != null && pathlist.length > 0) {
            try {
                // Passing null MIME types lets the scanner infer the type from the file extension,
                // and no completion callback is registered. A per-path
                // ACTION_MEDIA_SCANNER_SCAN_FILE broadcast is also sent through the application
                // context.
                MediaScannerConnection.scanFile(this, pathlist, null, null);
                Uri uri = null;
                Intent intent = null;
                for (String path : pathlist) {
                    uri = Uri.fromFile(new File(path));
                    intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    AppLib.getInstance().appContext.sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            hasScan = true;
        }
        return hasScan;
    }
}

/*
 * WebChromeClient that shows page-load progress in the activity's wait_progress bar and answers
 * file-upload requests with a system image chooser. Each openFileChooser variant stores the
 * WebView's callback and starts the chooser with request code 16. The activity is expected to pass
 * the chosen Uri, or null when cancelled, to onImgeSelected when that result arrives, and that
 * method delivers it once and clears the callback.
 */
package com.bririrex.app.ui.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.fennera.ddppluginmain.R;
import com.bririrex.app.sdk.utils.VLog;

public class VWebChromeViewClient extends WebChromeClient {

	public ValueCallback<Uri> mUploadMessage;
	public static final int FILECHOOSER_RESULTCODE = 16;
	private ProgressBar bar;
	private Activity mContext;
	private String tag = "VWebChromeViewClient";

	public VWebChromeViewClient(Activity context) {
		super();
		mContext = context;
		// The bar is looked up once, so the activity's layout must already be set when this client
		// is created.
		bar = (ProgressBar) context.findViewById(R.id.wait_progress);
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		mUploadMessage = uploadMsg;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		i.putExtra("upload_forum", true);
		mContext.startActivityForResult(Intent.createChooser(i, mContext.getString(R.string.app_name)), FILECHOOSER_RESULTCODE);
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		mUploadMessage = uploadMsg;

		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		i.putExtra("upload_forum", true);
		mContext.startActivityForResult(Intent.createChooser(i, mContext.getString(R.string.app_name)), FILECHOOSER_RESULTCODE);

	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		mUploadMessage = uploadMsg;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		i.putExtra("upload_forum", true);
		mContext.startActivityForResult(Intent.createChooser(i, mContext.getString(R.string.app_name)), FILECHOOSER_RESULTCODE);
	}

	@Override
	public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
		System.out.println();
		// The page is left without asking the user.
		result.confirm();
		return true;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		bar.setMax(100);
		VLog.d(tag, "onProgressChanged newProgress:" + newProgress);
		// Any progress below 100 shows and updates the bar, and 100 hides it until the next load
		// reports again.
		if (newProgress < 100) {
			if (bar.getVisibility() == View.GONE) {
				bar.setVisibility(View.VISIBLE);
			}
			bar.setProgress(newProgress);
		} else{
			bar.setVisibility(View.GONE);
		}
		super.onProgressChanged(view, newProgress);
	}

	public void onImgeSelected(Uri uri) {
		// A null Uri (the chooser was cancelled) is delivered too, so the page stops waiting.
		if (null == mUploadMessage) {
			return;
		}

		mUploadMessage.onReceiveValue(uri);
		mUploadMessage = null;
	}

}

/*
 * Downloads an update APK over HTTP into the app's external cache, checks that it is signed like
 * the installed app, and then opens the system installer for it. downLoadApk shows a
 * non-cancelable horizontal progress dialog and runs downloadFile and then installApk on a new
 * thread. downloadFile advances that same dialog in kilobytes as it copies the stream.
 * hasSameSignatures gates the result, so a mismatched file is deleted and never reaches
 * installApk. bytes2kb is a separate size formatter.
 */
package com.bririren.epb_handheld.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.bririren.epb_handheld.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class AppInnerDownLoder {
	private static final String TAG = AppInnerDownLoder.class.getSimpleName();

	public static final String SD_FOLDER = Environment
			.getExternalStorageDirectory() +"/patch/";
	public static Context context = null;
	/**
	 * Returns as soon as the thread starts. On that thread, any failure (missing storage, network
	 * error or signature mismatch) only dismisses the dialog, and nothing reaches the caller.
	 */
	@SuppressWarnings("resource")
	public static void downLoadApk(final Context mContext, final String downURL,
			final String appName) throws Exception {
		final ProgressDialog pd; // 进度条对话框
		pd = new ProgressDialog(mContext);
		pd.setCancelable(false);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		final String string_message_downloading = mContext.getString(R.string.string_message_downloading);
		final String string_message_upgrade = mContext.getString(R.string.string_message_upgrade);
		pd.setMessage(string_message_downloading);
		pd.setTitle(string_message_upgrade);

		pd.show();

		new Thread() {
			@Override
			public void run() {
				File file;
				try {
					file = downloadFile(mContext, downURL, appName, pd);
					// Waits three seconds after the download, with the dialog still showing,
					// before starting the installer.
					sleep(3000);
					installApk(mContext, file);
					pd.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					pd.dismiss();
				}
			}
		}.start();
	}

	private static File downloadFile(Context context, String downURL, String appName, ProgressDialog pd) throws Exception{
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			URL url = new URL(downURL);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			int fileLength = conn.getContentLength();
			// Progress counts whole kilobytes: a 2,560,000-byte file gives a maximum of 2500, and
			// each 1024-byte read adds about one tick.
			pd.setMax(fileLength / 1024); // 设置进度条的最大刻度为文件的长度

			InputStream is = conn.getInputStream();
			File file = null;
				File path = context.getExternalCacheDir();
				// Saved as <external cache>/patch/<appName>.apk, replacing any earlier download
				// with the same name.
				file = new File(path +"/patch/"+appName+".apk");
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}

			FileOutputStream fos = new FileOutputStream(file);

			BufferedInputStream bis = new BufferedInputStream(is);

			byte[] buffer = new byte[1024];
			int len;
			int total = 0;

			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				pd.setProgress(total / 1024); // 设置进度条的当前刻度

			}
			fos.close();
			bis.close();
			is.close();
			if (!hasSameSignatures(context, file)) {
				file.delete();
				throw new IOException("APK signature does not match installed application");
			}
			return file;

		} else {
			throw new IOException("Not find SD card");
		}
	}

	/**
	 * Compares the two signature arrays as sets, so their order does not matter. An unparseable
	 * archive, an empty list on either side or a missing own package all give false.
	 */
	private static boolean hasSameSignatures(Context context, File file) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo self = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (self.signatures == null || self.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(self.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 安装应用
	public static void installApk(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// From Android 7.0 the file goes through the FileProvider authority as a content URI with
		// read permission granted. setFlags replaces the flags, so each branch carries only its
		// own flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			//判读版本是否在7.0以上
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			//provider authorities
			Uri apkUri = FileProvider.getUriForFile(context, "com.bririren.epb_handheld.fileprovider", file);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	private static double getLocalVersion(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		PackageInfo pi;
		double localVersion = 0;
		try {
			pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			localVersion = Double.valueOf(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "获取应用程序版本失败，原因：" + e.getMessage());
		}

		return localVersion;
	}

	/**
	 * Uses MB only when the value, rounded up to two decimals, exceeds 1. 512,000 bytes gives 0.49
	 * and falls through to 500.0KB, and exactly 1,048,576 bytes gives 1.00 and so 1024.0KB.
	 */
	public static String bytes2kb(long bytes) {
		BigDecimal filesize = new BigDecimal(bytes);
		BigDecimal megabyte = new BigDecimal(1024 * 1024);
		float returnValue = filesize.divide(megabyte, 2, BigDecimal.ROUND_UP)
				.floatValue();
		if (returnValue > 1)
			return (returnValue + "MB");
		BigDecimal kilobyte = new BigDecimal(1024);
		returnValue = filesize.divide(kilobyte, 2, BigDecimal.ROUND_UP)
				.floatValue();
		return (returnValue + "KB");
	}
}

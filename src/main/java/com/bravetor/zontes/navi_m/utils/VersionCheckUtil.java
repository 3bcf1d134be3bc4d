/*
 * Checks a server for a newer app version and, when one exists, asks the user, downloads the APK
 * into the external cache directory and starts the system installer. Creating the object starts
 * the check. init builds a VersionCheckCallback whose hooks forward to this class's abstract
 * methods, then runs CheckAsyncTask. That task posts "method=getVersion" in the background and
 * compares the reply's appVersionCode with the installed code on the UI thread. A higher server
 * code leads to haveNewVersion's dialog, then downloadApk on a worker thread, then installApk. A
 * lower or equal code goes to noNewVersion, and a reply without the expected JSON keys goes to
 * checkError.
 */
package com.bravetor.zontes.navi_m.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.bravetor.zontes.navi_m.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  <p> 检查版本并更新 </p>
 *
 */

public abstract class VersionCheckUtil {
    private static final String TAG = "VersionCheckUtil";
    /**
     * Used to read the installed version code, to detect a finishing Activity, and to inflate the
     * download progress layout.
     */
    private Context mContext;
    private VersionCheckCallback mCallback;
    private String checkVersionUrl;

    /**
     * @param context 上下文
     * @param url 检查更新地址
     */
    public VersionCheckUtil(Context context, String url) {
        mContext = context;
        this.checkVersionUrl = url;
        // init starts the network check at once, so mContext and checkVersionUrl must be assigned
        // before this call.
        init();
    }

    private void init() {
        // Each of the four hooks routes to an outer abstract method, with versionDataError mapped
        // to checkError. haveNewVersion is not overridden, so its built-in dialog flow is what
        // runs for a newer version.
        mCallback = new VersionCheckCallback(mContext) {
            @Override
            public void noNewVersion(Map<String, Object> versionInfo) {
                VersionCheckUtil.this.noNewVersion(versionInfo);
            }

            @Override
            public void versionDataError() {
                VersionCheckUtil.this.checkError();
            }

            @Override
            public void cancelUpdate() {
                VersionCheckUtil.this.cancelUpdate();
            }
            @Override
            public void beforeInstall() {
                VersionCheckUtil.this.beforeInstall();
            }
        };
        // Each VersionCheckUtil performs exactly one check, started here; AsyncTask.execute must
        // be called from the UI thread.
        CheckAsyncTask task = new CheckAsyncTask(this);
        task.execute();
    }

    /**
     * 异步获取服务端版本数据
     */
    private static class CheckAsyncTask extends AsyncTask<Void, Integer, String> {
        private WeakReference<VersionCheckUtil> mReference;
        private VersionCheckUtil versionCheckUtil;

        CheckAsyncTask(VersionCheckUtil versionCheckUtil) {
            mReference = new WeakReference<>(versionCheckUtil);
            // The weak reference is read once here and the result kept in a strong field, so the
            // outer object stays reachable for as long as the task holds it.
            this.versionCheckUtil = mReference.get();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The request body carries the single pair method=getVersion; the reply string is
            // parsed in onPostExecute.
            List<BasicNameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("method", "getVersion"));
            return HttpConnectUtils.postQuest(versionCheckUtil.checkVersionUrl, nameValuePairs);
        }

        @Override
        protected void onPostExecute(String versionString) {
            super.onPostExecute(versionString);
            // A screen left while the check ran gets no dialog and no next screen.
            if (versionCheckUtil.mContext instanceof Activity && ((Activity) versionCheckUtil.mContext).isFinishing()) {
                return;
            }
            try {
                // getVersionCode returns -1 when the package lookup fails, so any server code of 0
                // or more then counts as newer.
                long localVersionCode = versionCheckUtil.getVersionCode(versionCheckUtil.mContext);
                JSONObject appVersionJson = new JSONObject(versionString);
                // A missing key, or a value that cannot be read as a number, throws JSONException
                // and ends in versionDataError.
                long appVersionCode = appVersionJson.getLong("appVersionCode");
                Map<String, Object> data = new HashMap<>();
                data.put("versionCode", appVersionCode);
                data.put("versionName", appVersionJson.getString("appVersionName"));
                // The server's appFile value is stored as appName; it later becomes both the saved
                // file name and the suffix of the download URL.
                data.put("appName", appVersionJson.getString("appFile"));
                data.put("downloadUrl", appVersionJson.getString("downloadUrl"));
                data.put("updateContent", appVersionJson.getString("updateContent"));

                // The comparison is strict: local 12 and server 12 gives noNewVersion, while
                // server 13 gives haveNewVersion.
                if (appVersionCode > localVersionCode) {
                    versionCheckUtil.mCallback.haveNewVersion(data);
                } else {
                    versionCheckUtil.mCallback.noNewVersion(data);
                }
            } catch (JSONException e) {
                // Only JSON errors are caught here; any other exception from this method
                // propagates.
                versionCheckUtil.mCallback.versionDataError();
                LogUtils.e(TAG, "CheckAsyncTask.onPostExecute: " + e.toString());
            }
        }
    }

    private long getVersionCode(Context context) {
        long versionCode = -1;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // From Android P the long code includes the major-version bits; older releases only
            // expose the int field.
            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.P){
                versionCode = packageInfo.getLongVersionCode();
            }else{
                versionCode = packageInfo.versionCode;//int值的版本号
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 无新版本
     * @param versionData 版本信息
     */
    public abstract void noNewVersion(Map<String, Object> versionData);

    /**
     * 版本数据错误
     */
    public abstract void checkError();

    /**
     * 取消更新
     */
    public abstract void cancelUpdate();

    public abstract void beforeInstall();

    /**
     * <p> 检查更新过程方法 </p>
     */
    public abstract class VersionCheckCallback {
        private Context innerContext;
        private Dialog downloadDialog;
        private ProgressBar mProgressBar;

        /**
         * Set only by downloadApk's worker thread; installApk and isInsideSaveDir depend on that
         * having happened first.
         */
        private String apkSavePath;
        private String apkName;

        public VersionCheckCallback(Context context) {
            innerContext = context;
        }

        /** 判断有新版本要做的 */
        public void haveNewVersion(final Map<String, Object> versionData) {
            // String concatenation turns a missing appName into the text "null" rather than a null
            // reference.
            apkName = "" + versionData.get("appName");
            AlertDialog.Builder builder = new AlertDialog.Builder(innerContext);
            builder.setTitle("发现新版本 V" + versionData.get("versionName"))
                    .setMessage("" + versionData.get("updateContent"))
                    .setIcon(R.drawable.left_drawer_icon_setting)
                    .setPositiveButton("升级", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The URL is plain concatenation, so downloadUrl must end with a path
                            // separator, with appName following it.
                            downloadApk(String.valueOf(versionData.get("downloadUrl")) + versionData.get("appName"));
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This unqualified call resolves to the callback's own abstract
                            // cancelUpdate, which init's subclass forwards to the outer method.
                            cancelUpdate();
                        }
                    })
                    .setCancelable(false).show();
        }

        /**
         * 下载
         * @param url 下载地址
         */
        public void downloadApk(final String url) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.progress_download, null);
            mProgressBar = v.findViewById(R.id.download_progress_bar);
            AlertDialog.Builder progressBuilder = new AlertDialog.Builder(innerContext);
            progressBuilder.setTitle("正在下载...")
                    .setView(v);
            downloadDialog = progressBuilder.create();
            downloadDialog.setCancelable(false);
            downloadDialog.show();

            // Network and file work run on a new thread, and the progress updates and dialog
            // dismissals below are issued from this thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        URL httpUrl = new URL(url);
                        HttpURLConnection urlConnection = (HttpURLConnection) httpUrl.openConnection();
                        urlConnection.connect();
                        // getContentLength returns -1 when the server sends no length.
                        int length = urlConnection.getContentLength();
                        boolean downloadEnd = false;
                        is = urlConnection.getInputStream();
                        apkSavePath = innerContext.getExternalCacheDir().getAbsolutePath();
                        File apkSavePathFile = new File(apkSavePath);
                        if (!apkSavePathFile.exists()) {
                            apkSavePathFile.mkdirs();
                        }
                        File apkPath = new File(apkSavePath, apkName);
                        // Canonical resolution makes a name such as "../x" fail this check; the
                        // IOException is caught below, which dismisses the dialog.
                        if (!isInsideSaveDir(apkPath)) {
                            throw new IOException("Invalid apk file name: " + apkName);
                        }
                        os = new FileOutputStream(apkPath);
                        int count;
                        long downloaded = 0;
                        byte[] buffer = new byte[1024];
                        while ((count = is.read(buffer)) > 0) {
                            downloaded += count;
                            // For example, with length 2,000,000 and 1,980,000 bytes read, percent
                            // is 99, so the download is marked done. With length -1 the result is
                            // negative and never reaches 99.
                            int percent = Math.round(downloaded / (float) length * 100);
                            mProgressBar.setProgress(percent);
                            // Once the threshold is reached, dismiss runs again for every
                            // remaining chunk. The loop keeps writing until the stream ends.
                            if(percent >= 99) {
                                downloadEnd = true;
                                downloadDialog.dismiss();
                            }
                            os.write(buffer, 0, count);
                        }
                        // With no length given, the download ends when the stream does.
                        if (length < 0) {
                            downloadEnd = true;
                            downloadDialog.dismiss();
                        }

                        // If a stream with a known length ends below 99 percent, installApk is not
                        // called.
                        if (downloadEnd) {
                            // Installation is started from the worker thread, and only after the
                            // whole stream has been written.
                            installApk();
                        }

                    } catch (MalformedURLException ex) {
                        // Failures are only logged and the dialog dismissed; no callback reports
                        // them to the outer class.
                        ex.printStackTrace();
                        downloadDialog.dismiss();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        downloadDialog.dismiss();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }

        /** 安装 */
        public void installApk() {
            // Rebuilds the path that downloadApk wrote and returns silently if it lies outside the
            // save directory or does not exist.
            File apkPath = new File(apkSavePath, apkName);
            if (!isInsideSaveDir(apkPath) || !apkPath.exists()) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            // NEW_TASK lets startActivity work even when innerContext is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(innerContext, "com.bravetor.zontes.FileProvider", apkPath);
            } else {
                uri = Uri.fromFile(apkPath);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            innerContext.startActivity(intent);
            // This runs once the installer has been requested, not after installation finishes.
            beforeInstall();
        }

        private boolean isInsideSaveDir(File file) {
            try {
                // The trailing separator stops a sibling folder from matching. With base
                // "/a/cache/", the path "/a/cache2/x" fails while "/a/cache/x" passes. If
                // resolution throws IOException, the file counts as outside.
                String base = new File(apkSavePath).getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }

        /** 取消更新 */
        public abstract void cancelUpdate();

        /** 启动安装之后调用 */
        public abstract void beforeInstall();

        /**
         * 已经是最新版本
         * @param versionData 版本信息
         */
        public abstract void noNewVersion(Map<String, Object> versionData);

        /** 版本信息错误, 通常是服务端传回的数据不正确 */
        public abstract void versionDataError();
    }
}

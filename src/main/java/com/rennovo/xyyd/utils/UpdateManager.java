/*
 * Checks whether the server's version number is newer than the local one and, if so, takes the
 * user through several steps: a notice dialog, an optional storage-permission step, a progress
 * dialog, a background download of the APK into the app's external cache directory, and finally
 * the package installer. The download thread writes the shared fields progress and cancelFlag and
 * posts messages to mHandler. The handler updates the progress bar on its own thread and starts
 * installation when the stream ends. forceUpdate removes the "later" and cancel options.
 * showNoticeDialog must run first, because it stores the AppListener that the later dialogs call.
 */
package com.rennovo.xyyd.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.rennovo.xyyd.R;
import com.rennovo.xyyd.base.BaseActivity;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionNo;
import com.yanzhenjie.permission.PermissionYes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * @ClassName UpdateManager
 * @Description 升级管理器
 */
public class UpdateManager {
    /* 下载中 */
    private static final int DOWNLOADING = 1;
    /* 下载完成 */
    private static final int DOWNLOADED = 2;
    /* 下载失败 */
    private static final int DOWNLOAD_FAILED = 3;
    /**
     * These are static, so every instance shares them; each constructor call overwrites both, and
     * the most recently built manager decides where any instance downloads and installs.
     */
    private static String savePath = "";
    private static String saveFileName = savePath + "coslock.apk";
    /**
     * Written on the UI thread and read by the download loop after each chunk; nothing in the
     * class sets it back to false.
     */
    private boolean cancelFlag = false;
    private Context mContext;
    private String apkUrl;
    private String updateDescription = "更新描述";//文本
    private ProgressBar mProgress;
    private AlertDialog noticeDialog;
    private AlertDialog downloadDialog;
    /**
     * The whole-number percentage (0 to 100 for a known length) written by the download thread and
     * read by mHandler when it handles DOWNLOADING.
     */
    private int progress;
    private boolean forceUpdate;
    private AppListener callback;

    /**
     * @param context
     * @param apkUrl
     * @Description 升级管理器构造函数
     */
    public UpdateManager(Context context, String apkUrl, int forceUpdate) {
        this.mContext = context;
        this.apkUrl = apkUrl;
        // The APK lands in the app-specific external cache, for example <cache dir>/coslock.apk.
        savePath = mContext.getExternalCacheDir().getPath();
        saveFileName = savePath + "/coslock.apk";
        // Any value other than 1, including 0 or negatives, makes the update optional.
        if (forceUpdate == 1) {
            this.forceUpdate = true;
        } else {
            this.forceUpdate = false;
        }
    }

    /**
     * @Description 版本比较，如有新版本, 弹出提示版本更新对话框
     */
    public void showNoticeDialog(int serverVersion, int localVersion, AppListener callback) {
        this.callback = callback;
        // An equal or older server version skips every dialog and reports onOK at once.
        if (serverVersion <= localVersion) {
            callback.onOK();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("发现新版本");
        builder.setMessage(updateDescription);
        builder.setPositiveButton("现在更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                chekPermission();
            }
        });

        // With no negative button and setCancelable(false), a forced notice can only be left
        // through the update button.
        if (!forceUpdate) {
            builder.setNegativeButton("待会更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onRefuse();
                    dialog.dismiss();
                }
            });
        }

        noticeDialog = builder.create();
        noticeDialog.setCancelable(false);
        noticeDialog.show();
    }

    /**
     * @Description 软件更新
     */
    public void showDownloadDialog() {
        // The dialog is shown and downloadAPK starts in the same call, so the progress bar exists
        // before the first DOWNLOADING message is handled.
        downloadDialog = new AlertDialog.Builder(mContext, R.style.TransparentDialog).create();
        View view = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
        mProgress = view.findViewById(R.id.update_progress);

        TextView cancel = view.findViewById(R.id.tv_cancel);

        // The cancel view is made visible and given a handler only for optional updates; for
        // forced updates its visibility stays as the layout defines it.
        if (!forceUpdate) {
            cancel.setVisibility(View.VISIBLE);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadDialog.dismiss();
                    // The worker stops after its current chunk and sends no DOWNLOADED message, so
                    // the partly written file is never installed.
                    cancelFlag = true;
                    callback.onRefuse();
                }
            });
        }


        downloadDialog.setView(view);
        downloadDialog.setCancelable(false);
        downloadDialog.show();

        downloadAPK();
    }

    /**
     * @Description 下载apk文件
     */
    public void downloadAPK() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(apkUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // HttpURLConnection reports -1 here when the server sends no length.
                    int tolength = conn.getContentLength();
                    InputStream is = conn.getInputStream();
                    File file = new File(savePath);
                    /* 判断文件夹是否存在,如果不存在则新建文件夹 */
                    if (!file.exists()) {
                        // mkdir creates only the last path segment.
                        file.mkdir();
                    }
                    File apkFile = new File(saveFileName);
                    // Opening the stream replaces any APK left by an earlier download.
                    FileOutputStream fos = new FileOutputStream(apkFile);


                    int count = 0;
                    byte[] buf = new byte[1024];
                    do {
                        int numRead = is.read(buf);
                        count += numRead;
                        // Float division avoids integer truncation to zero; for example, 512000
                        // bytes of 1024000 gives 0.5 * 100 = 50.
                        progress = (int) (((float) count / tolength) * 100);
                        // One message is posted per 1024-byte chunk; the handler reads progress
                        // when it runs, so it may show a newer value than the one current at
                        // posting.
                        mHandler.sendEmptyMessage(DOWNLOADING);
                        // read returns -1 at end of stream, which posts DOWNLOADED; the handler
                        // then dismisses the dialog and installs.
                        if (numRead <= 0) {
                            mHandler.sendEmptyMessage(DOWNLOADED);
                            break;
                        }
                        fos.write(buf, 0, numRead);
                    } while (!cancelFlag);//点击取消就停止下载
                    fos.close();
                    is.close();
                } catch (Exception e) {
                    // Any failure in URL parsing, connection or I/O ends the download and leads to
                    // the failure toast.
                    mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * @Description 安装apk
     */
    public void installAPK() {
        File file = new File(saveFileName);
        // Returns silently when no downloaded file is present.
        if (!file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String authority = mContext.getPackageName() + ".provider";
            apkUri = FileProvider.getUriForFile(mContext, authority, file);
        } else {
            apkUri = Uri.fromFile(file);
        }

        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }

    /**
     * @Description :接口监听方法点击"更新","取消"，回调
     */
    public interface AppListener {
        void onOK();

        void onRefuse();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the manager, so that
     * thread must be the UI thread for the dialog and progress bar updates.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOADING: // 正在下载更新
                    mProgress.setProgress(progress);
                    break;
                case DOWNLOADED: // 下载完毕
                    if (downloadDialog != null) {
                        downloadDialog.dismiss();
                    }
                    installAPK();
                    break;
                // Only a toast is shown; the download dialog stays open.
                case DOWNLOAD_FAILED:
                    Toast.makeText(mContext, "网络断开，请稍候再试", Toast.LENGTH_LONG).show();
                default:
                    break;
            }
        }
    };

    private void chekPermission() {
        // Below Android 13 the write-storage permission is checked first, and if it is missing an
        // explanation dialog comes before the request; from 13 on the download starts directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (!AndPermission.hasPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showSaveDialog();
            } else {
                showDownloadDialog();
            }
        } else {
            showDownloadDialog();
        }
    }

    /**
     * AndPermission routes the result of request code 122, made in showSaveDialog, to these
     * annotated methods; a grant starts the download.
     */
    @PermissionYes(122)
    void getLocationAndPhoneStateYes(List<String> grantPermissions) {
        showDownloadDialog();
    }

    /**
     * A denial casts mContext to BaseActivity and closes all activities, so on this path the
     * context must be a BaseActivity.
     */
    @PermissionNo(122)
    void getLocationAndPhoneStateNo(List<String> grantPermissions) {
        ((BaseActivity) mContext).finishAllActivity();
    }

    /**
     * Shows an explanation dialog whose next button dismisses it and requests
     * WRITE_EXTERNAL_STORAGE with code 122, naming this object as the callback target.
     */
    private void showSaveDialog() {
        final Dialog dialog = new Dialog(mContext, R.style.TransparentDialog);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_sav_hint, null);// 将xml布局转化为view对象
        TextView tv_next = view.findViewById(R.id.tv_next);
        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AndPermission.with(mContext)
                        .requestCode(122)
                        .callback(UpdateManager.this)
                        .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .start();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }
}

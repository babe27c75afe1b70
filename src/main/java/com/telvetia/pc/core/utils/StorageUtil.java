/*
 * Resolves app directories for cache, logs and temp data. When shared external storage is mounted,
 * it prefers a named subfolder under Android/data/<package>; otherwise it uses internal app
 * storage. Each public getter checks the mount state and asks getExternalAppDir to build and
 * create the folder. If that helper returns null, the getter substitutes an internal directory.
 * The helper creates the folder only on first use and places a .nomedia marker in it.
 */
package com.telvetia.pc.core.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * 스토리지 유틸
 */
public class StorageUtil {

    /**
     * Tag passed to LogUtil for the warnings raised by getExternalAppDir.
     */
    private static final String TAG = StorageUtil.class.getSimpleName();

    private StorageUtil() {
    }

    /**
     * 외부 저장소 마운트 상태 체크
     * 
     * @return 상태
     */
    public static boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();
        // Only the plain mounted state counts, so read-only mounted storage returns false.
        if (Environment.MEDIA_MOUNTED.equals(state))
            return true;
        return false;
    }

    /**
     * 캐시 디렉토리
     * 
     * @param context
     * @return 캐시 디렉토리
     */
    public static File getCacheDirectory(Context context) {
        File appCacheDir = null;
        String externalStorageState = Environment.getExternalStorageState();
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            appCacheDir = getExternalAppDir(context, "cache");
        }
        // Null here means storage was not mounted or the folder could not be created; cache then
        // falls back to the internal cache dir, unlike the other getters, which use the files dir.
        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }
        return appCacheDir;
    }

    /**
     * 로그 디렉토리
     * 
     * @param context
     * @return 로그 디렉토리
     */
    public static File getLogDirectory(Context context) {
        File appLogDir = null;
        String externalStorageState = Environment.getExternalStorageState();
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            appLogDir = getExternalAppDir(context, "log");
        }
        if (appLogDir == null) {
            // The fallback is the files dir root, with no "log" subfolder.
            appLogDir = context.getFilesDir();
        }
        return appLogDir;
    }

    /**
     * 임시 디렉토리
     * 
     * @param context
     * @return 임시 디렉토리
     */
    public static File getTempDirectory(Context context) {
        File appTempDir = null;
        String externalStorageState = Environment.getExternalStorageState();
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            appTempDir = getExternalAppDir(context, "temp");
        }
        if (appTempDir == null) {
            appTempDir = context.getFilesDir();
        }
        return appTempDir;
    }

    /**
     * 매개변수의 디렉토리 취득
     * 
     * @param context
     * @param dir
     * @return 임시 디렉토리
     */
    public static File getTempDirectory(Context context, String dir) {
        // The caller picks the subfolder name, e.g. "img" gives Android/data/<package>/img; the
        // fallback ignores dir and returns the files dir root.
        File appDir = null;
        String externalStorageState = Environment.getExternalStorageState();
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            appDir = getExternalAppDir(context, dir);
        }
        if (appDir == null) {
            appDir = context.getFilesDir();
        }
        return appDir;
    }

    /**
     * 외부 디렉토리 취득
     * 
     * @param context
     * @param dataDir
     * @return 외부 디렉토리
     */
    private static File getExternalAppDir(Context context, String dataDir) {
        File dataDirectory = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        File appDir = new File(new File(dataDirectory, context.getPackageName()), dataDir);
        // An existing folder is returned as is, without checking for a .nomedia marker.
        if (!appDir.exists()) {
            if (!appDir.mkdirs()) {
                LogUtil.w(context, TAG, "Unable to create external cache directory");
                // Returning null makes every public getter fall back to internal storage.
                return null;
            }
            try {
                new File(appDir, ".nomedia").createNewFile();
            } catch (IOException e) {
                // A failed marker write is only logged; the directory is still returned.
                LogUtil.w(context, TAG, "Can't create \".nomedia\" file in application external cache directory", e);
            }
        }
        return appDir;
    }

}

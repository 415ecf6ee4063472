/*
 * Static helpers that extract up to three zip archives from the APK assets into the app's data
 * folder and its external Android/data and Android/obb folders, showing a progress dialog, plus
 * small manifest, permission, logging and stream utilities. Callers must run isFirstRun first,
 * because it creates m_ProgressDialog, and then run copy_data on a worker thread. copy_data opens
 * the matching assets and sums their sizes into m_siMaxDatasizes. unZip_data then walks each
 * archive, while copyFile2where writes each entry and adds to m_siCurDatasizes. Progress reaches
 * the UI only through messages to m_Handler, which reads these shared static counters.
 */
package cn.ralleza;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils
{
    /**
     * Holds the context last passed to copy_data.
     */
    static Context m_Context;

    /**
     * Sum of the archive sizes measured by copy_data; used as the dialog's maximum.
     */
    static int m_siMaxDatasizes = 0;

    /**
     * Running total of bytes written by copyFile2where across all entries and archives, shown as
     * the dialog's progress.
     */
    static int m_siCurDatasizes = 0;

    static ProgressDialog m_ProgressDialog;

    /**
     * Asset root listing, filled once and shared by copy_data and hasSomeFileInAssetsFileNames.
     */
    static String[] m_strAssetsFileNames = null;

    static String m_strLogTag = "releasedata";

    static String m_strCopyTips = "拷贝数据中, 请稍候....";
    static String m_strGameStartClassNamekey = "GameStartActivityClassName";

    /**
     * Asset names of the three optional archives; each one found is extracted to its own
     * destination below.
     */
    static String m_strDataZipFileName = "data.save";
    static String m_strExtDataZipFileName = "extdata.save";
    static String m_strExtObbZipFileName = "extobb.save";
    static String m_strSharedFileName = "savegame";
    static String m_strIsFirstRunKey = "isfirst";

    /**
     * Each destination gets the package name appended, e.g. /data/data/ followed by the package
     * name for data.save.
     */
    static String m_strDestPathData = "/data/data/";
    /**
     * Built once from the external storage root, when the class loads.
     */
    static String m_strDestPathExtData = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/";
    static String m_strDestPathExtObb = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/";


    /**
     * Created with the class, which ReleaseDataActivity first loads from onCreate on the main
     * thread, so messages sent from the copy thread are handled there and may touch the dialog.
     * Message 0 shows the dialog, 1 shows it and sets the current progress, and -1 dismisses it.
     */
    public static Handler m_Handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                //初始化进度条
                case 0:
                    m_ProgressDialog.setMax(m_siMaxDatasizes);
                    m_ProgressDialog.setTitle(m_strCopyTips);
                    m_ProgressDialog.setCancelable(false);
                    m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    m_ProgressDialog.show();
                    break;

                //更新进度条
                case 1:
                    // Repeating the setup means every update re-shows the dialog with the current
                    // maximum before the progress is set.
                    m_ProgressDialog.setMax(m_siMaxDatasizes);
                    m_ProgressDialog.setTitle(m_strCopyTips);
                    m_ProgressDialog.setCancelable(false);
                    m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    m_ProgressDialog.show();
                    m_ProgressDialog.setProgress(m_siCurDatasizes);
                    break;

                //关闭进度条
                case -1:
                    m_ProgressDialog.dismiss();
                    break;
            }
            ;
        }
    };

    /**
     * Requires m_ProgressDialog from isFirstRun. Assets matching none of the three archive names
     * are ignored, and a missing archive is skipped. Any asset or write failure is thrown to the
     * caller after the dialog is dismissed.
     */
    public static void copy_data(Context context) throws Exception
    {
        m_Context = context;
        AssetManager assetManager = context.getAssets();
        InputStream inputStream_data = null;
        InputStream inputStream_extdata = null;
        InputStream InputStream_extobb = null;

        String strDestPathData = m_strDestPathData + context.getPackageName();
        String strDestPathExtData = m_strDestPathExtData + context.getPackageName();
        String strDestPathExtObb = m_strDestPathExtObb + context.getPackageName();
        String strFileName = "";
        // Caches the listing so that later calls, and hasSomeFileInAssetsFileNames, do not list
        // the assets again.
        if (m_strAssetsFileNames == null)
            m_strAssetsFileNames = getAssetsFileNames(assetManager);
        for (int i = 0; i < m_strAssetsFileNames.length; i++)
        {
            strFileName = m_strAssetsFileNames[i];
            if (strFileName.equals(m_strDataZipFileName))
            {
                inputStream_data = assetManager.open(m_strDataZipFileName);
                // available() on the freshly opened asset is taken as its size, e.g. archives
                // reporting 3,000,000 and 500,000 bytes give a maximum of 3,500,000.
                m_siMaxDatasizes += inputStream_data.available();

            } else if (strFileName.equals(m_strExtDataZipFileName))
            {
                inputStream_extdata = assetManager.open(m_strExtDataZipFileName);
                m_siMaxDatasizes += inputStream_extdata.available();
            } else if (strFileName.equals(m_strExtObbZipFileName))
            {
                InputStream_extobb = assetManager.open(m_strExtObbZipFileName);
                m_siMaxDatasizes += InputStream_extobb.available();
            }
        }

        // All archives are opened and measured first, so the dialog starts with the full maximum.
        m_Handler.sendEmptyMessage(0);

        try
        {
            // Archives are extracted one after another, in the order data, extdata, extobb; an
            // exception in one stops the rest.
            if (inputStream_data != null)
            {
                unZip_data(inputStream_data, strDestPathData);
            }

            if (inputStream_extdata != null)
            {
                unZip_data(inputStream_extdata, strDestPathExtData);
            }

            if (InputStream_extobb != null)
            {
                unZip_data(InputStream_extobb, strDestPathExtObb);
            }

            // Recorded only once every archive is copied, so a copy that fails or is cut short runs
            // again on the next launch.
            SharedPreferences.Editor editor = context.getSharedPreferences(m_strSharedFileName, Context.MODE_PRIVATE).edit();
            editor.putBoolean(m_strIsFirstRunKey, false);
            editor.commit();
        } finally
        {
            // Also when an archive fails to extract: the streams are closed and the dialog dismissed.
            if (inputStream_data != null) inputStream_data.close();
            if (inputStream_extdata != null) inputStream_extdata.close();
            if (InputStream_extobb != null) InputStream_extobb.close();
            m_Handler.sendEmptyMessage(-1);
        }
    }

    /**
     * Recreates the archive's tree under strFileDirPath: directory entries become folders, and
     * each file entry is written to strFileDirPath/entryName after its parent folders are made,
     * since an archive may list a file before its folder or omit the folder entry. Closing the zip
     * stream at the end also closes the given stream.
     */
    public static void unZip_data(InputStream inputStream, String strFileDirPath) throws Exception
    {

        ZipEntry zipEntry;
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        File file = new File(strFileDirPath);
        // mkdirs also creates any missing parents, e.g. the package folder under Android/obb.
        if (!file.exists())
            file.mkdirs();

        while ((zipEntry = zipInputStream.getNextEntry()) != null)
        {
            if (zipEntry.isDirectory())
            {
                new File(strFileDirPath + File.separator + zipEntry.getName()).mkdirs();
                continue;
            }

            File fileParentDir = new File(new File(strFileDirPath + File.separator + zipEntry.getName()).getParent());
            if (!fileParentDir.exists())
                fileParentDir.mkdirs();
            copyFile2where(zipInputStream, strFileDirPath + File.separator + zipEntry.getName());
        }
        zipInputStream.closeEntry();
        zipInputStream.close();
    }

    /**
     * Copies until read returns 0 or -1, which on a ZipInputStream marks the end of the current
     * entry. The input is left open so unZip_data can move on to the next entry. The output file
     * is created or overwritten, and it is closed even when a read or write fails.
     */
    public static void copyFile2where(InputStream inputStream, String strFileCopyPath) throws Exception
    {

        int iReadLenth;
        // 1 MiB buffer, so each read copies at most 1,048,576 bytes.
        byte byteBuff[] = new byte[1024 * 1024];
        FileOutputStream fileOutputStream = new FileOutputStream(strFileCopyPath);
        long curTime1 = System.currentTimeMillis();
        try
        {
            while ((iReadLenth = inputStream.read(byteBuff)) > 0)
            {
                m_siCurDatasizes += iReadLenth;
                long curTime2 = System.currentTimeMillis();
                // Sends at most one update per 200 ms per file: reads finishing 150 and 250 ms
                // after the file was opened post only one message, at 250 ms.
                if (curTime2 - curTime1 > 200)
                {
                    curTime1 = curTime2;
                    m_Handler.sendEmptyMessage(1);
                }
                fileOutputStream.write(byteBuff, 0, iReadLenth);
                fileOutputStream.flush();
            }
        } finally
        {
            fileOutputStream.close();
        }
    }


    /**
     * Creates the dialog as a side effect. The first run counts as done only once copy_data has
     * copied every archive.
     */
    public static boolean isFirstRun(Context context)
    {
        m_ProgressDialog = new ProgressDialog(context);
        SharedPreferences SP = context.getSharedPreferences(m_strSharedFileName, Context.MODE_PRIVATE);
        return SP.getBoolean(m_strIsFirstRunKey, true);
    }


    /**
     * Before Android 6.0 (M), storage permission is granted at install time, so it counts as held;
     * from M onward, the runtime check decides.
     */
    public static boolean HasWriteExternalPermission(Activity activity)
    {
        boolean bRet= false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                bRet=true;
            }
        }
        else
        {
            bRet=true;
        }
        return bRet;
    }


    /**
     * Request code 1 is matched in ReleaseDataActivity.onRequestPermissionsResult; below M nothing
     * is requested.
     */
    public static void PermissionWriteExternal(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Reads the GameStartActivityClassName string from the application's manifest meta-data.
     * Returns an empty string when the app has no meta-data or its package is not found, and
     * whatever Bundle.getString gives, null included, when the key is absent.
     */
    public static String getGameStartActivityName(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        String strStartActivityName = "";
        try
        {
            Bundle bundle = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (bundle != null)
            {
                strStartActivityName = bundle.getString(m_strGameStartClassNamekey);
            }
        } catch (NameNotFoundException e)
        {

        }
        return strStartActivityName;
    }

    /**
     * Logs at debug level under the fixed tag releasedata.
     */
    public static void MyLog(String strMsg)
    {
        Log.d(m_strLogTag, strMsg);
    }

    public static void MyLog(String strTag, String strMsg)
    {
        Log.d(strTag, strMsg);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 11 dp at density 1.5 gives
     * 16.5, then 17.0, hence 17.
     */
    public static int dip2px(Activity context, float dpValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    //获取assets目录所有文件文件名
    public static String[] getAssetsFileNames(AssetManager assetManager) throws IOException
    {
        // Listing the empty path returns only the names at the assets root, not those inside
        // subfolders.
        return assetManager.list("");
    }


    //获取zip文件内的一个文件名
    private static String getFileNameInZip(InputStream inputStream) throws IOException
    {
        String strResult;
        ZipEntry zipEntry;
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        while ((zipEntry = zipInputStream.getNextEntry()) != null)
        {
            strResult = zipEntry.getName();
            if (strResult != null)
            {
                zipInputStream.close();
                return strResult;
            }
        }
        return null;
    }

    /**
     * Returns the manifest versionCode as a decimal string, e.g. 12 becomes "12"; throws if the
     * package cannot be found.
     */
    public static String getVersionCode(Context context) throws NameNotFoundException
    {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        return String.valueOf(packageInfo.versionCode);
    }

    /**
     * Exact, case-sensitive match against the cached asset root listing.
     */
    public static boolean hasSomeFileInAssetsFileNames(String strFileName, Context context) throws IOException
    {
        if (m_strAssetsFileNames == null)
            m_strAssetsFileNames = getAssetsFileNames(context.getAssets());

        for (int i = 0; i < m_strAssetsFileNames.length; i++)
        {
            String strName = m_strAssetsFileNames[i];
            if (strName.equals(strFileName))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Decodes the input as UTF-8 and joins its lines with no separator, so lines a and b become
     * ab; closing the scanner also closes the stream.
     */
    public static String inputString2String(InputStream inputStream) throws IOException
    {
        StringBuilder stringBuilder = new StringBuilder();
        Scanner scanner = new Scanner(inputStream, "utf-8");
        while (scanner.hasNextLine())
        {
            stringBuilder.append(scanner.nextLine());
        }
        scanner.close();
        return stringBuilder.toString();
    }
}

/*
 * Shows nothing of its own: it makes sure write access to external storage is held, has Utils
 * extract the bundled data archives on first run, and then hands over to the activity named in the
 * app's manifest meta-data. onCreate either calls copyData directly or requests the permission,
 * and the permission callback calls copyData once the permission is granted or can no longer be
 * prompted for. On every path, copyData sets m_bDataIsCopy and posts message 0 to
 * m_SplashActivityHandler with a 2-second delay; that message launches the next activity.
 */
package cn.ralleza;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class ReleaseDataActivity extends Activity
{
    /**
     * Set before each delayed message is posted, so the handler moves on only once the copy has
     * ended or was not needed.
     */
    private boolean m_bDataIsCopy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (Utils.HasWriteExternalPermission(this))
            copyData();
        else
            Utils.PermissionWriteExternal(this);
    }

    private void copyData()
    {
        // isFirstRun also creates the progress dialog that Utils.copy_data shows, so it runs here
        // on the main thread before the worker thread starts.
        if (Utils.isFirstRun(this))
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    super.run();
                    try
                    {
                        Utils.copy_data(ReleaseDataActivity.this);
                        m_bDataIsCopy = true;
                        m_SplashActivityHandler.sendEmptyMessageDelayed(0, 2000);
                    } catch (Exception e)
                    {
                        // A failed copy still leads on to the start activity after the same delay.
                        e.printStackTrace();
                        m_bDataIsCopy = true;
                        m_SplashActivityHandler.sendEmptyMessageDelayed(0, 2000);
                    }

                }
            }.start();
        } else
        {
            m_bDataIsCopy = true;
            m_SplashActivityHandler.sendEmptyMessageDelayed(0, 2000);
        }
    }

    /**
     * Created in a field initializer on the main thread, so handleMessage runs there and may start
     * activities.
     */
    private Handler m_SplashActivityHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    if (m_bDataIsCopy)
                    {
                        String strActivityName = Utils.getGameStartActivityName(ReleaseDataActivity.this);
                        Intent intent = new Intent();
                        // The class name comes from the GameStartActivityClassName meta-data and
                        // is resolved inside this app's own package.
                        intent.setClassName(getPackageName(), strActivityName);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ReleaseDataActivity.this.startActivity(intent);
                        // Finishing removes this activity, so Back does not return to it.
                        ReleaseDataActivity.this.finish();
                    }
                    break;
            }
            ;
        }
    };

    @Override
    public void onRequestPermissionsResult(int RequestCode, String[] Permissions, int[] GrantResults)
    {
        super.onRequestPermissionsResult(RequestCode, Permissions, GrantResults);
        // Request code 1 is the code that Utils.PermissionWriteExternal requests with.
        switch (RequestCode)
        {
            case 1:
                // A denied write-storage permission is asked again, so the prompt repeats until it
                // is granted. Once the device no longer shows the prompt, the copy goes ahead without it.
                for (int i = 0; i < Permissions.length; i++)
                {
                    String srtPermissions = Permissions[i];
                    int iGrantResults = GrantResults[i];
                    if (srtPermissions.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && (iGrantResults == PackageManager.PERMISSION_GRANTED || !shouldShowRequestPermissionRationale(srtPermissions)))
                    {
                        copyData();
                    } else
                    {
                        Utils.PermissionWriteExternal(this);
                    }
                }
                break;
        }
    }
}

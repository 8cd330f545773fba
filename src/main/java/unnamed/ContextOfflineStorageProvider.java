package unnamed;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;

import java.io.File;

/**
 * Offline storage in the app's files directory and in the app's directory on a removable SD card,
 * which is used when the user prefers the SD card.
 */
public final class ContextOfflineStorageProvider
    implements OfflineStorageProvider,
               DownloadHelper.SdCardPreference
{
    public static final String PREF_KEY_OFFLINE_SD_CARD = "pref_offline_sd_card";

    private final Context context;
    private DownloadHelper.OfflineStorageDirs offlineStorageDirs;

    public ContextOfflineStorageProvider(Context context)
    {
        this.context = context;
    }

    @Override
    public final synchronized DownloadHelper.OfflineStorageDirs getOfflineStorageDirectories(boolean updateDirsInfo,
                                                                                             boolean scanForMounts)
    {
        if (offlineStorageDirs == null || scanForMounts)
        {
            DownloadHelper.OfflineStorageDirs dirs = new DownloadHelper.OfflineStorageDirs();
            dirs.setInternalDir(context.getFilesDir().getAbsolutePath());
            // the first external files dir is the emulated primary storage, a second one is the SD card:
            File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
            if (externalFilesDirs.length > 1 && externalFilesDirs[1] != null)
            {
                dirs.setSdCard(externalFilesDirs[1].getAbsolutePath(),
                                Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(externalFilesDirs[1])));
            }
            offlineStorageDirs = dirs;
        }
        if (updateDirsInfo)
        {
            offlineStorageDirs.updateSizes();
        }
        return offlineStorageDirs;
    }

    @Override
    public final void refresh()
    {
        getOfflineStorageDirectories(true, true);
    }

    @Override
    public final Boolean isSdCardPreferred()
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_OFFLINE_SD_CARD, false);
    }
}

package unnamed;

/**
 * Supplies the directories that offline downloads are stored in, and keeps their info up to date.
 */
public interface OfflineStorageProvider
{
    DownloadHelper.OfflineStorageDirs getOfflineStorageDirectories(boolean updateDirsInfo, boolean scanForMounts);

    void refresh();
}

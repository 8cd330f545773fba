/*
 * Keeps AES-encrypted offline copies of tracks on internal storage or an SD card and reports each
 * track's state through a serialized status subject. Callers queue track ids, and
 * startDownloadThreadIfNeeded starts a single DownloadThread that walks the shared synchronized
 * queue, checks connectivity and free space before each track, streams the HTTPS body through a
 * CipherOutputStream into a temporary file under a "part" subdirectory, and renames it into place
 * on success. File names are Hashids encodings of track ids, and lookup, cleanup and moves all
 * rely on them. The queue, failed ids, shutdownRequested and downloadThread are shared with caller
 * threads, and onDownloadThreadFinished resets the thread state so another thread can start.
 */
package unnamed;

import com.supapass.kit.database.model.Album;
import com.supapass.kit.database.model.Artist;
import com.supapass.kit.database.model.FreeTrack;
import com.supapass.kit.database.model.Track;
import com.supapass.kit.networking.RESTException;
import com.supapass.kit.networking.download.FreeStorageSpaceException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.hashids.Hashids;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * One instance owns the download queue and at most one running DownloadThread at a time. The
 * nested static classes describe storage locations and progress and are also used by code that
 * only reads results.
 */
public class DownloadHelper
{
    private static final Logger   staticLog   = new Logger(DownloadHelper.class.getSimpleName());
    /**
     * Named trace channels: storageLog covers deletion and mounts, downloadLog covers download
     * decisions, and downloadViewLog covers each status event pushed to statusSubject.
     */
    public static final Logger    storageLog  = new Logger("trace.storage");
    public static final Logger    downloadLog = new Logger("trace.download");
    public static final Logger    downloadViewLog = new Logger("trace.downloadView");
    private static final ReentrantLock staticLock = new ReentrantLock();
    /**
     * Accepts regular files only. countFiles and getDirSize use it, so the "part" temp
     * subdirectory inside an offline directory is never counted as a track or added to a size.
     */
    public static final FileFilter fileFilter = new FileFilter()
    {
        @Override
        public final boolean accept(File paramFile)
        {
            return paramFile.isFile();
        }
    };
    private final Logger log;
    /**
     * Track ids still to download, in queue order. DownloadThread removes an id once downloadTrack
     * says it is finished, deleteDownloads removes ids being deleted, and shutdownDownloads clears
     * the list. It is a synchronized list because caller threads and the download thread both
     * change it.
     */
    private List<Integer>             downloadQueue;
    /**
     * Ids whose last download ended as ERRORED. getTrackOfflineInfo reports ERRORED for them until
     * downloadTrack retries the id or deleteDownloads removes it.
     */
    private List<Integer>             failedTrackIds;
    /**
     * Syncer that onStorageChanged asks to resynchronise, passing this helper.
     */
    private final LibrarySyncer       downloadListener;
    private final ApiClientManager    apiClientManager;
    /**
     * Single AES key. downloadTrack encrypts with it while writing, and getCipher hands out a
     * decrypting cipher built from the same key, so stored files are readable only with this key.
     */
    private final SecretKey           secretKey;
    /**
     * Supplies the network-side disallow reason checked before storage, and the
     * internet-availability flag written into failure logs.
     */
    private final ApiClientManager.ClientStatus connectivityChecker;
    private final SdCardPreference    sdCardPreference;
    private final String              sessionKey;
    private final List<Interceptor>   networkInterceptors;
    /**
     * Shared by all instances and built on first use by getIdCodec. Every track file name is
     * produced and parsed through this codec.
     */
    private static Hashids            idCodec;
    /** whether downloading should be stopped after shutting down downloadThread */
    private boolean shutdownRequested;
    /**
     * Used only through tryLock in startDownloadThreadIfNeeded. A concurrent caller skips starting
     * a thread instead of waiting for the lock.
     */
    private final ReentrantLock downloadLock;
    /**
     * Non-null from the moment startDownloadThreadIfNeeded creates the thread until
     * onDownloadThreadFinished clears it. getTrackOfflineInfo also reads it: when it is null,
     * queued tracks are reported as REQUESTED_DOWNLOADS_PAUSED rather than REQUESTED_QUEUED.
     */
    private DownloadThread downloadThread;
    /**
     * Carries one TrackOfflineInfo per status change. Because it is a PublishSubject, a subscriber
     * sees only events sent after it subscribes, so publishQueuedStatuses exists to re-send the
     * current states.
     */
    private final Subject<TrackOfflineInfo, TrackOfflineInfo> statusSubject;

    private final OfflineStorageProvider offlineStorageProvider;
    /**
     * Time in milliseconds of the last onMountChangeNotified call. It is null when there has been
     * none, or after waitForMountChange finds the two-second window has passed.
     */
    private Long mountChangeTime;

    /**
     * Null storage provider or api client are only logged, and construction continues. The storage
     * scan and temp cleanup run on their own thread, so they may still be running when the
     * constructor returns.
     */
    public DownloadHelper(final LibrarySyncer librarySyncer,
                          ApiClientManager apiClientManager,
                          OfflineStorageProvider offlineStorageProvider,
                          SecretKey secretKey,
                          final boolean deleteEncryptedDownloads,
                          final SdCardPreference sdCardPreference,
                          final ApiClientManager.ClientStatus connectivityChecker,
                          final String sessionKey)
    throws InvalidKeySpecException,
           NoSuchAlgorithmException,
           UnsupportedEncodingException
    {
        this.log               = new Logger(getClass().getSimpleName());
        // Both lists are wrapped so that single calls such as add, remove and contains are atomic.
        // DownloadThread.run additionally synchronizes on downloadQueue so that a size check and
        // the following get act as one step.
        this.downloadQueue     = Collections.synchronizedList(new ArrayList<Integer>());
        this.failedTrackIds    = Collections.synchronizedList(new ArrayList<Integer>());
        this.shutdownRequested = false;
        this.downloadLock      = new ReentrantLock();
        this.downloadThread    = null;
        // toSerialized lets the download thread and caller threads call onNext concurrently
        // without breaking the Rx rule that events are delivered one at a time.
        this.statusSubject     = PublishSubject.<TrackOfflineInfo>create().toSerialized();
        this.mountChangeTime   = null;
        // Each warning logs a new Throwable so the stack trace shows who constructed the helper
        // with a missing dependency.
        if (null == offlineStorageProvider && log.isWarnEnabled())
        {
            log.warn("DownloadHelper",
                  "constructed with null offlineStorageDirsProvider", new Throwable());
        }
        if (null == apiClientManager && log.isWarnEnabled())
        {
            log.warn("DownloadHelper",
                  "constructed with null apiClientManager", new Throwable());
        }
        this.offlineStorageProvider = offlineStorageProvider;
        this.downloadListener = librarySyncer;
        this.apiClientManager = apiClientManager;
        this.secretKey = secretKey;
        this.sdCardPreference = sdCardPreference;
        this.connectivityChecker = connectivityChecker;
        this.networkInterceptors = null;
        this.sessionKey = sessionKey;
        // The scan with scanForMounts true comes first, so the offline directories are known
        // before deleteTempFiles and the optional full deletion look them up.
        new NamedTaskThread("DownloadHelperConstructorStorageScanner") {
            @Override
            protected final void runTask()
            {
                final boolean updatedCacheInfo = false;
                // Passing true for scanForMounts makes the provider look for an SD card, which
                // later calls pass false and skip.
                getOfflineStorageDirectories2(updatedCacheInfo, true);
                deleteTempFiles();

                // When the caller sets this flag, every stored download is removed, with "new key"
                // as the logged reason.
                if (deleteEncryptedDownloads)
                {
                    deleteAllEncryptedDownloads("new key");
                }
            }
        }.start();
    }

    /**
     * Java resolves the leading slash in the child relative to the parent. For example,
     * "/data/app/files/offline" gives "/data/app/files/offline/part", the folder where
     * downloadTrack writes its .part files.
     */
    public static File getPartFile(final File cacheDir)
    {
        return new File(cacheDir, "/part");
    }

    public final OfflineStorageDirs getOfflineStorageDirectories2(boolean updateDirsInfo,
                                                                  boolean scanForMounts)
    {
        return offlineStorageProvider.getOfflineStorageDirectories(updateDirsInfo, scanForMounts);
    }

    /**
     * Removes only the regular files inside each offline directory's "part" folder; the folder
     * itself stays. It runs at startup, on shutdownDownloads and on pauseDownloading, so an
     * interrupted .part file does not outlive the download it belonged to.
     */
    public final void deleteTempFiles()
    {
        OfflineStorageDirs offlineStorageDirs = getOfflineStorageDirectories2(false, false);

        if (null == offlineStorageDirs)
        {
            if (log.isWarnEnabled())
            {
                log.warn("deleteTempFiles()",
                      "called when getOfflineStorageDirectories() returned null",
                      new Throwable());
            }
            return;
        }

        for (File offlineDir : offlineStorageDirs.getOfflineDirs())
        {
            File partDir = getPartFile(offlineDir);
            if (partDir.isDirectory())
            {
                for (File tmpFile : partDir.listFiles())
                {
                    // Subdirectories and null entries are left alone; only plain files are
                    // deleted.
                    if (tmpFile != null && tmpFile.isFile())
                    {
                        if (log.isInfoEnabled())
                        {
                            new StringBuilder("deleting file '").append(tmpFile.getAbsolutePath()).append("'...");
                        }
                        tmpFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Deletes every regular file directly inside each offline directory. Downloads stored there
     * are removed, while the "part" subdirectory is skipped because it is not a file. The reason
     * string appears only in log output.
     */
    public final void deleteAllEncryptedDownloads(String reason)
    {
        OfflineStorageDirs offlineStorageDirs = getOfflineStorageDirectories2(false, false);

        if (null == offlineStorageDirs)
        {
            if (log.isWarnEnabled())
            {
                log.warn("deleteAllEncryptedDownloads()",
                      "called when offlineStorageDirectories is null",
                      new Throwable());
            }
            return;
        }

        MoveProgress moveProgress = new MoveProgress();

        for (File offlineDir : offlineStorageDirs.getOfflineDirs())
        {
            if (offlineDir.isDirectory())
            {
                for (File existingFile : offlineDir.listFiles())
                {
                    if (existingFile != null && existingFile.isFile())
                    {
                        if (log.isInfoEnabled())
                        {
                            new StringBuilder("deleteAllEncryptedDownloads('").append(reason).append("')");
                            new StringBuilder("deleting file '").append(existingFile.getAbsolutePath()).append("'...");
                        }
                        existingFile.delete();
                    }
                }
            }
        }

        // Refreshing tells the provider that the stored files changed, so cached counts and sizes
        // are recomputed.
        offlineStorageProvider.refresh();
    }

    /**
     * Collects the ids of every track of every album of every artist, plus every free track, then
     * deletes offline files whose decoded id is not among them. No scheduler is given, so the
     * whole Rx chain, deletions included, runs synchronously on the calling thread before this
     * method returns.
     */
    public final void deleteFilesNotInDatabase(DatabaseHelper databaseHelper)
        throws SQLException
    {
        // collect the ids of all tracks of all artists and of all free tracks in the database:
        Observable<Artist>      artistsObservable        = Observable.from(Artist.getAll(databaseHelper));
        // flatMap flattens artist to albums to tracks into one stream. An artist with no albums,
        // or an album with no tracks, simply contributes nothing.
        final Observable<Track> tracksInLibraryObservable = artistsObservable
            .flatMap( new Func1<Artist, Observable<Track>>() {
                @Override
                public final Observable<Track> call(Artist artist)
                {
                    if (log.isDebugEnabled())
                    {
                        new StringBuilder("artist '").append(artist.name).append("'").append(" has ").append(artist.albums.size()).append(" albums:");
                    }
                    // turn the artist's albums into their tracks
                    Observable<Album> albumsObservable = Observable.from(artist.albums);
                    Observable<Track> artistTrackIdsObservable = albumsObservable.flatMap(new Func1<Album, Observable<Track>>() {
                        @Override
                        public final Observable<Track> call(Album album)
                        {
                            if (log.isDebugEnabled())
                            {
                                new StringBuilder(" album '").append(album.name).append("' has ")
                                    .append(album.tracks.size()).append(" tracks:");
                            }
                            return Observable.from(album.tracks);
                        }
                    });
                    return artistTrackIdsObservable;
                }
            });

        // Only the numeric ids are kept, because files are matched by their decoded name alone.
        final Observable<Integer> tracksDatabaseObservable = tracksInLibraryObservable.map(new Func1<Track, Integer>()
            {
                @Override
                public final Integer call(Track track)
                {
                    if (log.isDebugEnabled())
                    {
                        new StringBuilder("  track: ").append(track.id).append(": ").append(track.name);
                    }
                    return track.id;
                }
            });
        final Observable<Integer> freeTracksDatabaseObservable = Observable.from(FreeTrack.getAll(databaseHelper, FreeTrack.class))
            .map(new Func1<FreeTrack, Integer>()
            {
                @Override
                public final Integer call(FreeTrack freeTrack)
                {
                    if (log.isDebugEnabled())
                    {
                        new StringBuilder(" freeTrack: ").append(freeTrack.id);
                    }
                    return freeTrack.id;
                }
            });
        // concatWith appends the free-track ids after the library ids, and toList emits them as
        // one list exactly once. An id present in both sources appears twice, which is harmless
        // because the later check uses contains.
        tracksDatabaseObservable
            .concatWith(freeTracksDatabaseObservable)
            .toList()
            .subscribe(new Action1<List<Integer>>()
            {
                @Override
                public final void call(List<Integer> trackIdsToKeep)
                {
                    // Sorting only orders the debug listing; deleteFilesNotInList searches with
                    // contains, which does not depend on order.
                    Collections.sort(trackIdsToKeep);
                    if (log.isDebugEnabled())
                    {
                        new StringBuilder("all ").append(trackIdsToKeep.size()).append(" trackIds:");
                    }
                    for (Integer trackId : trackIdsToKeep)
                    {
                        if (log.isDebugEnabled())
                        {
                            new StringBuilder(" ").append(trackId);
                        }
                    }

                    // A null subscriber means no progress events and no completion callback are
                    // sent.
                    deleteFilesNotInList(null, trackIdsToKeep);
                }
            });

    }

    /**
     * Scans each offline directory and deletes every regular file whose decoded id is not in
     * keepTrackIds. With a subscriber, each deletion bumps doneCount and emits the same
     * MoveProgress instance, and onCompleted follows the scan.
     */
    private void deleteFilesNotInList(final Subscriber<MoveProgress> deletingSubscriber,
                                       List<Integer> keepTrackIds)
    {
        OfflineStorageDirs offlineStorageDirs = getOfflineStorageDirectories2(false, false);

        if (null == offlineStorageDirs)
        {
            if (log.isWarnEnabled())
            {
                log.warn("deleteFilesNotInList()",
                      "called when offlineStorageDirectories is null",
                      new Throwable());
            }
            return;
        }

        if (log.isDebugEnabled())
        {
            new StringBuilder("called with ").append(keepTrackIds.size()).append(" keepTrackIds...");
        }

        if (null == keepTrackIds)
        {
            // A null list is replaced by an empty one, which means every file counts as not kept
            // and is deleted.
            keepTrackIds = new ArrayList<>();
        }

        MoveProgress moveProgress = new MoveProgress();

        for (File offlineDir : offlineStorageDirs.getOfflineDirs())
        {
            if (offlineDir.isDirectory())
            {
                for (File existingFile : offlineDir.listFiles())
                {
                    // Checked before each file. An unsubscribe stops the current directory's loop;
                    // the next directory's loop stops at its first file for the same reason, and
                    // onCompleted is still sent.
                    if (deletingSubscriber != null && deletingSubscriber.isUnsubscribed())
                    {
                        break;
                    }

                    if (existingFile != null && existingFile.isFile())
                    {
                        // If decoding throws or yields no number, idLong stays null. A stray file
                        // whose name is not a codec output is therefore treated as not kept and
                        // deleted.
                        Long idLong = null;
                        try
                        {
                            idLong = decodeTrackId(existingFile.getName());
                        }
                        catch (Throwable ignored)
                        {
                        }

                        // The decoded long is narrowed to int so that contains compares it with
                        // the Integer ids in the list.
                        boolean isInkeepTrackIds = idLong != null && keepTrackIds.contains(idLong.intValue());

                        if (isInkeepTrackIds)
                        {
                            if (log.isDebugEnabled())
                            {
                                new StringBuilder("file '").append(existingFile.getName())
                                    .append("' is trackId ").append(idLong)
                                    .append(", found in list, keeping");
                            }
                        }
                        else
                        {
                            if (log.isInfoEnabled())
                            {
                                new StringBuilder("deleting file '").append(existingFile.getAbsolutePath())
                                    .append("', idLong: ").append(idLong)
                                    .append(" is not in keepTrackIds...");
                            }
                            try
                            {
                                existingFile.delete();
                            }
                            catch (Throwable deleteFailure)
                            {
                                if (log.isWarnEnabled())
                                {
                                    log.warn("deleteFilesNotInList()",
                                          "could not delete file '" + existingFile.getAbsolutePath() + "'.",
                                          deleteFailure);
                                }
                            }
                            // doneCount counts attempted deletions, including files whose delete
                            // call failed.
                            if (deletingSubscriber != null)
                            {
                                moveProgress.doneCount++;
                                deletingSubscriber.onNext(moveProgress);
                            }
                        }
                    }
                }
            }
        }
        if (deletingSubscriber != null)
        {
            deletingSubscriber.onCompleted();
        }
    }

    /**
     * Removes the given tracks from the queue and the failed list and cancels them if one is
     * downloading. It then deletes every readable, non-empty copy on each storage, publishes each
     * track's new status, and refreshes storage info. A subscriber gets progress per file and can
     * stop the loop by unsubscribing. A caller-supplied moveProgress lets counts add up across
     * several calls.
     */
    public final void deleteDownloads(final List<Track> tracksAsList,
                                                final Subscriber<? super MoveProgress> deletingSubscriber,
                                                MoveProgress moveProgress)
    {
        if (storageLog.isDebugEnabled())
        {
            new StringBuilder("called with tracksAsList size: '")
                .append(null != tracksAsList ? (Object) tracksAsList.size() : "null")
                .append("'. Thread: ").append(Thread.currentThread().getName());
            Throwable eofStackTrace = new Throwable();
        }

        List<Integer> tracksToDeleteIds = new ArrayList<>();

        for (Track track : tracksAsList)
        {
            // Dequeuing first keeps the download thread from starting one of these tracks while
            // its files are being deleted.
            this.downloadQueue.remove(track.id);
            tracksToDeleteIds.add(track.id);
        }

        // cancel current download, if any:
        if (downloadThread != null)
        {
            for (Integer trackIdToDelete : tracksToDeleteIds)
            {
                if (downloadThread.currentTrackId != null &&
                    downloadThread.currentTrackId.equals(trackIdToDelete))
                {
                    // Passing true lets the queue continue after the cancel. The reason text must
                    // stay identical to the string downloadTrack compares against, so that this
                    // cancel is logged at debug level and the track ends with a null status
                    // instead of ERRORED.
                    downloadThread.cancelCurrentDownload(
                        true,
                        "deleteEncryptedDownloads() called");
                }
            }
        }

        // remove from failed up-front:
        this.failedTrackIds.removeAll(tracksToDeleteIds);

        boolean deletionOfSubscriberRequested = false;

        if (moveProgress == null)
        {
            moveProgress = new MoveProgress();
            moveProgress.doneCount = 0;
        }

        for (Track track : tracksAsList)
        {
            // Only readable, non-empty copies are returned, so a zero-length file is not deleted
            // here. A null result means no file was found at all and leads to the debug branch
            // below.
            List<FileLocation> existingTrackFiles = getExistingTrackFiles(track.id);

            if (existingTrackFiles != null)
            {
                for (FileLocation trackFileLocation : existingTrackFiles)
                {
                    if (storageLog.isDebugEnabled())
                    {
                        new StringBuilder(" deleting file '").append(trackFileLocation.file).append("'...");
                    }

                    // delete:
                    trackFileLocation.file.delete();

                    if (storageLog.isDebugEnabled())
                    {
                        new StringBuilder(" deleted file '").append(trackFileLocation.file).append("'.");
                    }

                    moveProgress.doneCount++;

                    if (storageLog.isDebugEnabled())
                    {
                        new StringBuilder(" deletingSubscriber: ").append(deletingSubscriber);
                    }

                    // The unsubscribe check happens after the current file is deleted. Stopping
                    // therefore leaves that file deleted, publishes that track's status, and then
                    // leaves the outer loop.
                    if (deletingSubscriber != null)
                    {
                        if (deletingSubscriber.isUnsubscribed())
                        {
                            deletionOfSubscriberRequested = true;
                            break;
                        }

                        deletingSubscriber.onNext(moveProgress);
                    }

                }
            }
            else
            {
                if (storageLog.isDebugEnabled())
                {
                    new StringBuilder(" getCheckedFileAndStorageType(").append(track.id)
                        .append("') returned null, filename: '").append(encodeTrackFileName(track.id))
                        .append("', track: '").append(track).append("'.");
                }
            }

            // offlineRequested false yields a null status unless the track is still the download
            // thread's active track. The cancel above only sets a flag, so the thread's own status
            // may be reported instead.
            TrackOfflineInfo trackOfflineInfo = getTrackOfflineInfo(track.id, false);
            if (downloadViewLog.isDebugEnabled())
            {
                new StringBuilder("calling mOfflineStatusChangePublishSubject.onNext() for track '")
                    .append(track.name).append("' with trackOfflineInfo: ").append(trackOfflineInfo);
            }
            this.statusSubject.onNext(trackOfflineInfo);

            if (deletionOfSubscriberRequested)
            {
                if (storageLog.isDebugEnabled())
                {
                }
                break;
            }
        }

        this.offlineStorageProvider.refresh();

    }

    /**
     * Maps the user's SD card preference onto a usable storage type. TRUE with an available card
     * gives SDCARD. TRUE without a card gives null, meaning no usable storage. FALSE or an unset
     * preference gives INTERNAL. Missing storage directories also give null.
     */
    public final StorageType getSelectedStorageType()
    {
        OfflineStorageDirs offlineStorageDirectories = getOfflineStorageDirectories2(false, false);

        if (null == offlineStorageDirectories)
        {
            if (log.isWarnEnabled())
            {
                log.warn("getUserSelectedAndAvailableStorageType()",
                      "called when mOfflineStorageDirectories is null",
                      new Throwable());
            }
            return null;
        }

        Boolean useSDCardPref = sdCardPreference.isSdCardPreferred();

        if (downloadLog.isDebugEnabled())
        {
            new StringBuilder("useSDCardPref: ").append(useSDCardPref)
                .append(", SdCardIsInserted: ").append(offlineStorageDirectories.isSdCardInserted())
                .append(", offlineStorageDirectories.getSdCardOfflineDir(): '").append(offlineStorageDirectories.getSdCardOfflineDir()).append("'");
        }

        // Boolean.TRUE.equals treats a null preference as not preferring the SD card.
        if (Boolean.TRUE.equals(useSDCardPref))
        {
            if (!offlineStorageDirectories.isSdCardAvailable())
            {
                return null;
            }

            return StorageType.SDCARD;
        }

        return StorageType.INTERNAL;
    }

    /**
     * Returns just the directory of getSelectedLocation, or null when no storage is selectable.
     * getStorageDisallowReason reads that null as SDCARD_NOT_MOUNTED.
     */
    private File getSelectedOfflineDir()
    {
        FileLocation selectedLocation = getSelectedLocation();

        if (selectedLocation != null)
        {
            if (downloadLog.isDebugEnabled())
            {
                new StringBuilder("returning: '").append(selectedLocation.file).append("'");
            }
            return selectedLocation.file;
        }

        return null;
    }

    /**
     * Pairs the selected storage type with that storage's offline directory, for example INTERNAL
     * with the internal base path plus "/offline". getNewFileLocation builds new download targets
     * inside it.
     */
    private FileLocation getSelectedLocation()
    {
        OfflineStorageDirs offlineStorageDirectories = getOfflineStorageDirectories2(false, false);

        if (null == offlineStorageDirectories)
        {
            if (log.isWarnEnabled())
            {
                log.warn("getUserSelectedOfflineDirAndStorageType()",
                      "called when getOfflineStorageDirectories() returned null",
                      new Throwable());
            }
            return null;
        }

        StorageType selectedStorageType = getSelectedStorageType();
        if (selectedStorageType != null)
        {
            FileLocation trackFileLocation = new FileLocation();
            trackFileLocation.storageType = selectedStorageType;
            if (selectedStorageType == StorageType.INTERNAL)
            {
                trackFileLocation.file = new File(offlineStorageDirectories.getInternalOfflineDir());
            }
            else
            {
                trackFileLocation.file = new File(offlineStorageDirectories.getSdCardOfflineDir());
            }

            return trackFileLocation;
        }

        return null;
    }

    /**
     * Free bytes on the selected storage, or null when none is selected or its directory is
     * unknown. getStorageDisallowReason treats null the same as too little space.
     */
    private Long getSelectedFreeSpace()
    {
        OfflineStorageDirs offlineStorageDirectories = getOfflineStorageDirectories2(false, false);

        if (null == offlineStorageDirectories)
        {
            if (log.isWarnEnabled())
            {
                log.warn("getUserSelectedOfflineDirFreeSpace()",
                      "called when mOfflineStorageDirectories is null",
                      new Throwable());
            }
            return null;
        }

        Long freeSpace = null;

        StorageType selectedStorageType = getSelectedStorageType();
        if (selectedStorageType != null)
        {
            freeSpace = offlineStorageDirectories.getFreeSpace(selectedStorageType);
        }

        if (downloadLog.isDebugEnabled())
        {
            new StringBuilder("returning: '").append(freeSpace).append("'");
        }

        return freeSpace;
    }

    /**
     * @param trackId                 TrackId
     * @param storageTypeRestriction  if set, files are only searched for on storage of the given type. If null, searched for on all available storage types.
     */
    private static List<FileLocation> findTrackFiles(OfflineStorageDirs offlineStorageDirs,
                                                     int trackId,
                                                     StorageType storageTypeRestriction)
    {
        // The SD card is checked before internal storage, so callers that take the first entry
        // prefer the SD copy. Because only one name is tried per storage, the list holds at most
        // two entries, and at most one when storageTypeRestriction is set.
        List<FileLocation> existingFiles = new ArrayList<>();
        String encodedTrackFileName = encodeTrackFileName(trackId);

        // The SD card is searched only when its path is known and the card is flagged as inserted.
        // A null inserted flag counts as not inserted.
        if ((storageTypeRestriction == null || storageTypeRestriction == StorageType.SDCARD) &&
            offlineStorageDirs.getSdCardOfflineDir() != null &&
            Boolean.TRUE.equals(offlineStorageDirs.isSdCardInserted()))
        {
            File sdCardOfflineDownloadFile = new File(offlineStorageDirs.getSdCardOfflineDir(), encodedTrackFileName);

            if (sdCardOfflineDownloadFile.exists())
            {
                FileLocation trackFileLocation = new FileLocation();
                trackFileLocation.file = sdCardOfflineDownloadFile;
                trackFileLocation.storageType = StorageType.SDCARD;

                existingFiles.add(trackFileLocation);
            }
        }

        if (storageTypeRestriction == null || storageTypeRestriction == StorageType.INTERNAL)
        {
            File internalOfflineDownloadFile = new File(offlineStorageDirs.getInternalOfflineDir(), encodedTrackFileName);

            if (internalOfflineDownloadFile.exists())
            {
                FileLocation trackFileLocation = new FileLocation();
                trackFileLocation.file = internalOfflineDownloadFile;
                trackFileLocation.storageType = StorageType.INTERNAL;

                existingFiles.add(trackFileLocation);
            }
        }

        return existingFiles;
    }

    /**
     * Returns where a track's file already is, preferring the SD card, or else a new path on the
     * selected storage. downloadTrack relies on this: an existing file at the returned path makes
     * it skip the download.
     */
    private FileLocation getTrackFileLocation(int trackId)
    {
        // get the FileLocation of the existing file:
        OfflineStorageDirs offlineStorageDirs = getOfflineStorageDirectories2(false, false);
        if (null == offlineStorageDirs)
        {
            if (log.isWarnEnabled())
            {
                log.warn("getDownloadFileToPathAndStorageType()",
                      "called when mOfflineStorageDirectories is null",
                      new Throwable());
            }
            return null;
        }

        List<FileLocation> trackFileLocations = findTrackFiles(offlineStorageDirs, trackId, null);
        if (trackFileLocations.size() > 0)
        {
            return trackFileLocations.get(0);
        }

        // Returns null when nothing is selectable, which downloadTrack treats as an error that
        // drops the track from the queue.
        return getNewFileLocation(trackId);
    }

    /**
     * Builds the target path from the selected directory and the encoded file name. Nothing is
     * created on disk here.
     */
    private FileLocation getNewFileLocation(int trackId)
    {
        FileLocation selectedLocation = getSelectedLocation();

        if (selectedLocation != null)
        {
            FileLocation trackFileLocation = new FileLocation();
            String encodeTrackId = encodeTrackFileName(trackId);
            trackFileLocation.file = new File(selectedLocation.file, encodeTrackId);
            trackFileLocation.storageType = selectedLocation.storageType;
            return trackFileLocation;
        }

        return null;
    }

    /**
     * The second Hashids constructor argument is the minimum hash length, so every encoded file
     * name has at least 16 characters. Changing the salt or that length would leave existing files
     * undecodable: findTrackFiles would no longer find them and deleteFilesNotInList would delete
     * them.
     */
    private static Hashids getIdCodec()
    {
        if (idCodec == null)
        {
            final String idSalt = "gdjy$p89[;gvf@h8 94w64b-dv";
            final int hashModulo = 16;
            idCodec = new Hashids(idSalt, hashModulo);
        }
        return idCodec;
    }

    private static String encodeTrackFileName(int trackId)
    {
        // Each id is encoded alone as a one-element array. decodeTrackId therefore reads only the
        // first decoded number.
        return getIdCodec().encode(new long[] { trackId });
    }

    private static Long decodeTrackId(String trackFileName)
    {
        // An empty decode result makes this method return null, which callers treat as "not a
        // track file".
        long[] longs = getIdCodec().decode(trackFileName);
        if (longs.length > 0)
        {
            return longs[0];
        }

        return null;
    }

    /**
     * Checks files in all available storages, and returns those matching the given trackId that can be read
     * and are not empty.
     */
    public final List<FileLocation> getExistingTrackFiles(int trackId)
    {
        final boolean updateCacheInfo = false;
        final boolean scanForMounts   = false;
        // Neither a refresh nor a mount scan is requested, so this check uses the provider's
        // cached directory state.
        OfflineStorageDirs offlineStorageDirs = getOfflineStorageDirectories2(updateCacheInfo, scanForMounts);

        if (null == offlineStorageDirs)
        {
            if (log.isWarnEnabled())
            {
                log.warn("getCheckedFileAndStorageType()",
                      "getOfflineStorageDirectories(false, false) returned null",
                      new Throwable());
            }
            return null;
        }

        // Result contract: null when the storage directories are unknown or no file exists on any
        // storage, and a possibly empty list when files exist. An empty list means none of them is
        // readable with a non-zero length.
        List<FileLocation> trackFileReferences = findTrackFiles(offlineStorageDirs, trackId, null);

        if (trackFileReferences.size() > 0)
        {
            List<FileLocation> readableFileReferences = new ArrayList<>();
            for (FileLocation trackFileReference : trackFileReferences)
            {
                // A zero-length or unreadable file is not counted as a usable copy, so such a
                // track still counts as needing download.
                if (   trackFileReference != null
                    && trackFileReference.file.exists()
                    && trackFileReference.file.canRead()
                    && trackFileReference.file.length() > 0)
                {
                    if (downloadLog.isDebugEnabled())
                    {
                        new StringBuilder("file '").append(trackFileReference.file).append("' has length and is readable");
                    }

                    readableFileReferences.add(trackFileReference);
                }
                else
                {
                    if (downloadLog.isDebugEnabled())
                    {
                        new StringBuilder("file '").append(trackFileReference.file).append("' not ok: ")
                            .append(trackFileReference.file != null ?
                                "f.exists(): " + trackFileReference.file.exists() + ", " +
                                "f.canRead(): " + trackFileReference.file.canRead() + ", " +
                                "f.length(): " + trackFileReference.file.length()
                                :
                                "f is null");
                    }
                }
            }

            return readableFileReferences;
        }

        if (downloadLog.isDebugEnabled())
        {
            new StringBuilder("getFileWithStorageType(").append(trackId).append(") returned no files");
        }

        return null;
    }

    /**
     * Collapses getExistingTrackFiles into TRUE when at least one usable copy exists, and FALSE
     * for both null and an empty list.
     */
    private Boolean isTrackFileAvailable(int trackId)
    {
        List<FileLocation> existingTrackFiles = this.getExistingTrackFiles(trackId);

        if (existingTrackFiles != null && existingTrackFiles.size() > 0)
        {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * Sends the current status of every queued id, computed as offline-requested. Subscribers that
     * missed earlier events thereby learn whether each track is queued, paused, cached or failed.
     */
    public final void publishQueuedStatuses()
    {
        if (this.downloadQueue != null && this.downloadQueue.size() > 0)
        {
            // The size is read again on each pass because the download thread may remove ids while
            // this loop runs.
            for (int i = 0; i < this.downloadQueue.size(); i++)
            {
                Integer trackId = this.downloadQueue.get(i);
                TrackOfflineInfo trackOfflineInfo = getTrackOfflineInfo(trackId, true);
                if (downloadViewLog.isDebugEnabled())
                {
                    new StringBuilder("calling mOfflineStatusChangePublishSubject.onNext() for trackId '")
                        .append(trackId).append("' with trackOfflineInfo: ").append(trackOfflineInfo);
                }
                this.statusSubject.onNext(trackOfflineInfo);
            }
        }
    }

    /**
     * Queues the tracks that lack a usable local copy. If any were newly queued, it tries to start
     * the download thread and publishes queued statuses. The return value is whether a new thread
     * started, so it is false when a running thread will simply pick up the added ids.
     */
    public final boolean queueDownloadsIfRequired(List<Track> tracks)
    {
        if (downloadLog.isDebugEnabled())
        {
            new StringBuilder("checking if any of the passed ").append(tracks.size()).append(" tracks need to be ")
                .append("downloaded...");
        }

        boolean atLeastOneTrackAddedToDownloadQueue = false;

        for (Track track : tracks)
        {
            if (downloadLog.isDebugEnabled())
            {
                new StringBuilder("calling initiateDownloadIfRequired(")
                    .append(track.id).append(", '").append(track.name).append("')...");
            }
            boolean addedToQueue = this.addToDownloadQueueIfRequired(track);
            if (downloadLog.isDebugEnabled())
            {
                new StringBuilder("initiateDownloadIfRequired('")
                    .append(track.name).append("') returned addedToQueue: ").append(addedToQueue);
            }
            // Latches to true once any track was queued; later tracks cannot reset it.
            if (!atLeastOneTrackAddedToDownloadQueue)
            {
                if (addedToQueue)
                {
                    atLeastOneTrackAddedToDownloadQueue = true;
                }
            }
        }

        if (atLeastOneTrackAddedToDownloadQueue)
        {
            // start downloads for tracks initiated for download, if there is no download thread in progress:
            boolean downloadThreadStarted = this.startDownloadThreadIfNeeded();

            // notify listeners of whatever track has been queued:
            this.publishQueuedStatuses();
            return downloadThreadStarted;
        }

        return false;
    }

    /**
     * @return whether the track is in the download queue after this call
     */
    public final boolean addToDownloadQueueIfRequired(Track track)
    {
        // Returns true when the id was already queued or is queued now, and false when a usable
        // copy already exists. A track with only a zero-length file counts as missing and gets
        // queued.
        if (!downloadQueue.contains(track.id))
        {
            Boolean trackAvailableInTargetStorage = isTrackFileAvailable(track.id);

            if (Boolean.FALSE.equals(trackAvailableInTargetStorage))
            {
                if (downloadLog.isDebugEnabled())
                {
                    new StringBuilder("downloading of track required: ").append(track)
                        .append(" - current Thread: ").append(Thread.currentThread().getName());
                }
                // Re-checking just before add makes a duplicate entry less likely when two callers
                // queue the same track at about the same moment.
                if (!downloadQueue.contains(track.id))
                {
                    this.downloadQueue.add(track.id);
                    return true;
                }
            }
            else if (Boolean.TRUE.equals(trackAvailableInTargetStorage))
            {
                if (downloadLog.isDebugEnabled())
                {
                    new StringBuilder("downloaded copy of track available: ").append(track);
                }
            }
            else
            {
                if (downloadLog.isWarnEnabled())
                {
                    downloadLog.warn("addToDownloadQueueIfRequired()",
                                  "isOfflineTrackFileAvailable() returned null for track: " + track);
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Checks storage only. No selectable directory gives SDCARD_NOT_MOUNTED, and less than 10 MiB
     * free (10,485,760 bytes) gives NOT_ENOUGH_FREE_SPACE. For example, 9 MiB free on the selected
     * storage blocks downloads.
     */
    private DownloadDisallowedReason getStorageDisallowReason()
    {
        File selectedOfflineDir = getSelectedOfflineDir();

        if (selectedOfflineDir == null)
        {
            return DownloadDisallowedReason.SDCARD_NOT_MOUNTED;
        }

        final long minimumFreeSpaceBytes = 10L * 1024L * 1024L;  // 10 MB
        Long selectedFreeSpace = getSelectedFreeSpace();

        if (selectedFreeSpace == null || selectedFreeSpace < minimumFreeSpaceBytes)
        {
            return DownloadDisallowedReason.NOT_ENOUGH_FREE_SPACE;
        }

        return DownloadDisallowedReason.OK;
    }

    /**
     * The connectivity reason wins; storage is checked only when the network side returns OK. With
     * no connection, the caller therefore sees the network reason even if storage is also short.
     */
    public final DownloadDisallowedReason getDisallowDownloadReason2()
    {
        DownloadDisallowedReason connectionDisallowedReason = this.connectivityChecker.getDisallowDownloadReason();

        if (connectionDisallowedReason == DownloadDisallowedReason.OK)
        {
            // only when connection is otherwise OK, check storage:
            return getStorageDisallowReason();
        }

        return connectionDisallowedReason;
    }

    /**
     * @return whether a new download thread was started
     */
    public final boolean startDownloadThreadIfNeeded()
    {
        // Double-checked start: a cheap null test, then a non-blocking tryLock, then a second null
        // test under the lock. If another caller holds the lock, this call returns false without
        // waiting.
        boolean started = false;

        if (log.isDebugEnabled())
        {
            new StringBuilder("called, downloadThread already: ").append(this.downloadThread);
        }

        if (this.downloadThread == null)
        {
            if (this.downloadLock.tryLock())
            {
                try
                {
                    if (this.downloadThread == null)
                    {
                        // A thread is started only if something is queued and the combined
                        // disallow reason is OK. Otherwise the queue stays as it is until a later
                        // attempt.
                        if (this.downloadQueue != null && this.downloadQueue.size() > 0)
                        {
                            // no download thread running, but downloads are needed:

                            DownloadDisallowedReason downloadDisallowedReason = getDisallowDownloadReason2();

                            if (downloadDisallowedReason == DownloadDisallowedReason.OK)
                            {
                                this.downloadThread = new DownloadThread();
                                downloadThread.start();
                                started = true;
                            }
                            else
                            {
                                if (downloadLog.isInfoEnabled())
                                {
                                    new StringBuilder("not downloading now because: ").append(downloadDisallowedReason);
                                }
                            }
                        }
                    }
                }
                finally
                {
                    this.downloadLock.unlock();
                }
            }
        }
        else
        {
            started = false;
        }

        return started;
    }

    /**
     * Returns a fresh cipher set to decrypt with the shared key. The bare "AES" transformation
     * leaves mode and padding to the provider's default, and downloadTrack encrypts with the same
     * string, so both sides use matching settings.
     */
    public final Cipher getCipher()
        throws InvalidKeyException,
               NoSuchPaddingException,
               NoSuchAlgorithmException
    {
        final String transformation = "AES";
        Cipher cipher;

        cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, this.secretKey);

        return cipher;
    }


    /**
     * Called from DownloadThread's finally block. Clearing the thread reference and the shutdown
     * flag allows the next start. Queued tracks are republished, and because downloadThread is now
     * null they show as REQUESTED_DOWNLOADS_PAUSED.
     */
    private void onDownloadThreadFinished()
    {
        downloadThread = null;
        this.shutdownRequested = false;

        this.publishQueuedStatuses();
    }

    /**
     * Stops all downloading. The flag ends the queue loop and the streaming loop, the queue is
     * emptied, and the active download is cancelled without retry. Temp files are then removed.
     * The flag is reset only when the running thread finishes.
     */
    public final void shutdownDownloads(final String shutdownReason)
    {
        this.shutdownRequested = true;

        if (this.downloadQueue != null)
        {
            this.downloadQueue.clear();
        }

        if (this.downloadThread != null)
        {
            this.downloadThread.cancelCurrentDownload(false, "shutdownDownloadThreadAndClearQueue called with reason: " + shutdownReason);
        }

        this.deleteTempFiles();
    }

    /**
     * Unlike shutdownDownloads, this keeps the queue, so tryStartDownloads can resume it later.
     * The shutdown flag is set only when a thread exists. The return value tells whether a thread
     * was running. DownloadThread.run also calls this on itself when the disallow reason changes.
     */
    private boolean pauseDownloading(String pauseReason)
    {
        boolean wasRunning;

        if (this.downloadThread != null)
        {
            this.shutdownRequested = true;

            this.downloadThread.cancelCurrentDownload(false, "pauseDownloading() called with reason: " + pauseReason);

            wasRunning = true;
        }
        else
        {
            wasRunning = false;
        }

        this.deleteTempFiles();

        return wasRunning;
    }

    public final Subject<TrackOfflineInfo, TrackOfflineInfo> getStatusSubject()
    {
        return this.statusSubject;
    }

    /**
     * Nothing is computed until subscription. The status is then worked out on whatever thread
     * subscribes, which allows file checks away from the caller's thread.
     */
    public final Observable<TrackOfflineInfo> getTrackOfflineInfoAsync(final Integer trackId, final Boolean offlineRequested)
    {
        return Observable.fromCallable(new Callable<TrackOfflineInfo>() {
            @Override
            public final TrackOfflineInfo call()
                throws Exception {
                if (downloadViewLog.isDebugEnabled())
                {
                    new StringBuilder("calling getTrackOfflineInfo() for trackId ").append(trackId)
                        .append(", Thread: ").append(Thread.currentThread());
                }
                return getTrackOfflineInfo(trackId, offlineRequested);
            }
        });
    }

    /**
     * Decides a track's status in order. The active download returns the thread's live status
     * object. offlineRequested FALSE gives a null status. A failed id gives ERRORED. A usable file
     * gives CACHED. A queued id gives REQUESTED_QUEUED while a thread runs and
     * REQUESTED_DOWNLOADS_PAUSED otherwise. Anything else gives a null status.
     */
    public final TrackOfflineInfo getTrackOfflineInfo(Integer trackId, Boolean offlineRequested)
    {
        if (downloadLog.isDebugEnabled())
        {
            new StringBuilder("called with trackId: ")
                .append(trackId).append(" and offlineRequested: ").append(offlineRequested)
                .append(". Thread: ").append(Thread.currentThread().getName());
        }

        List<Integer>  activeTrackIds      = this.getActiveTrackIds();
        TrackOfflineInfo trackOfflineInfo = null;

        if (activeTrackIds.contains(trackId))
        {
            // track is being downloaded right now: use the download thread's status
            trackOfflineInfo = this.getCurrentDownloadThread().getStatus();
        }
        else
        {
            // Only an explicit FALSE means offline is not wanted; a null offlineRequested is
            // handled like TRUE.
            if (Boolean.FALSE.equals(offlineRequested))
            {
                trackOfflineInfo = new TrackOfflineInfo(trackId, null);
            }
            else if (this.failedTrackIds.contains(trackId))
            {
                trackOfflineInfo = new TrackOfflineInfo(trackId, Track.OfflineStatus.ERRORED);
            }
            else
            {
                Boolean trackAvailableInTargetStorage = this.isTrackFileAvailable(trackId);
                if (downloadLog.isDebugEnabled())
                {
                    new StringBuilder("isOfflineTrackFileAvailable(")
                        .append(trackId).append(") returned: ").append(trackAvailableInTargetStorage);
                }

                if (Boolean.TRUE.equals(trackAvailableInTargetStorage))
                {
                    trackOfflineInfo = new TrackOfflineInfo(trackId, Track.OfflineStatus.CACHED);
                }
                else
                {

                    // Logged only if availability comes back null; the status then falls through
                    // to the queue check like a missing file.
                    if (null == trackAvailableInTargetStorage && log.isWarnEnabled())
                    {
                        log.warn(new StringBuilder("isOfflineTrackFileAvailable(")
                                .append(trackId).append(") returned null")
                                .toString(),
                              new Throwable());
                    }

                    if (this.downloadQueue != null && this.downloadQueue.contains(trackId))
                    {
                        if (downloadLog.isDebugEnabled())
                        {
                            new StringBuilder("track '").append(trackId)
                                .append("' in downloadQueue, downloadThread: ").append(downloadThread)
                                .append(", shutdownDownloadThread: ").append(shutdownRequested);
                        }

                        Track.OfflineStatus status;
                        if (this.downloadThread != null)
                        {
                            status = Track.OfflineStatus.REQUESTED_QUEUED;
                        }
                        else
                        {
                            status = Track.OfflineStatus.REQUESTED_DOWNLOADS_PAUSED;
                        }

                        trackOfflineInfo = new TrackOfflineInfo(trackId, status);
                    }
                }
            }

            // Reached when offline is requested but the track is neither stored nor queued, for
            // example right after its file was deleted.
            if (trackOfflineInfo == null)
            {
                trackOfflineInfo = new TrackOfflineInfo(trackId, null);
            }
        }
        return trackOfflineInfo;
    }

    private DownloadThread getCurrentDownloadThread()
    {
        return this.downloadThread;
    }

    /**
     * Get all trackIds that are currently downloading.
     * <b>Always</b> at most one (1) trackId.
     */
    private List<Integer> getActiveTrackIds()
    {
        // The list holds the current track id only while downloadTrack has one set.
        List<Integer> trackIds = new ArrayList<>();
        if (this.downloadThread != null)
        {
            Integer activeTrackId = this.downloadThread.getCurrentTrackId();
            if (activeTrackId != null)
            {
                trackIds.add(activeTrackId);
            }
        }
        return trackIds;
    }

    /**
     * Moving starts only when the returned Observable is subscribed, and runs on the subscribing
     * thread. Each subscription performs a separate move.
     */
    public final Observable<MoveProgress> moveDownloadedFiles(final StorageType sourceStorage,
                                                              final StorageType destStorage,
                                                              final List<Artist> artistsAsList,
                                                              final DatabaseHelperProvider databaseHelperProvider
    )
    {
        return Observable.create(new Observable.OnSubscribe<MoveProgress>() {
                                @Override
                                public final void call(Subscriber<? super MoveProgress> subscriber)
                                {
                                    moveFilesBetweenStorage(sourceStorage, destStorage,
                                                            artistsAsList,
                                                            databaseHelperProvider,
                                                            subscriber);
                                }
        });
    }

    /**
     * @param artistsAsList  null means "all available", otherwise filter for given list
     */
    private void moveFilesBetweenStorage(final StorageType sourceStorage,
                                         final StorageType destStorage,
                                         List<Artist> artistsAsList,
                                         final DatabaseHelperProvider databaseHelperProvider,
                                         final Subscriber<? super MoveProgress> filesMovedSubscriber)
    {
        // Gathers the first file of each given track on the source storage and checks that the
        // total size fits the destination's free space. It then moves files one by one, emitting
        // the same mutable MoveProgress after each, refreshes storage info, and completes. Any
        // exception escaping the steps ends in onError.
        try
        {
            List<File>         sourceFiles;
            List<Artist>       artists;
            OfflineStorageDirs offlineStorageDirs = null;

            // With no artist list, all artists are loaded from the database. If the provider is
            // also null, artists stays null, nothing is moved, and the subscriber only sees the
            // refresh and onCompleted.
            if (   null == artistsAsList
                && null != databaseHelperProvider)
            {
                artists = Artist.getDao(databaseHelperProvider.getDatabaseHelper()).queryForAll();
            }
            else
            {
                artists = artistsAsList;
            }

            if (artists != null && artists.size() > 0 && sourceStorage != null && destStorage != null)
            {
                offlineStorageDirs = getOfflineStorageDirectories2(false, false);

                // 1. source file list:
                sourceFiles = new ArrayList<>();
                for (Artist artist : artists)
                {
                    for (Album album : artist.albums)
                    {
                        for (Track track : album.tracks)
                        {
                            // Restricting the search to sourceStorage yields at most one file per
                            // track. A track with no file there is simply skipped.
                            List<FileLocation> trackFileReferences = findTrackFiles(offlineStorageDirs, track.id, sourceStorage);
                            if (trackFileReferences.size() > 0)
                            {
                                sourceFiles.add(trackFileReferences.get(0).file);
                            }
                        }
                    }
                }

                if (sourceFiles.size() > 0)
                {
                    if (staticLog.isDebugEnabled())
                    {
                        new StringBuilder("moving ").append(sourceFiles.size()).append(" files from ")
                            .append(sourceStorage).append("' to '").append(destStorage).append("'...");
                    }

                    // The free space comes back as a Long. If the destination is an SD card that
                    // is not available, it is null, and unboxing it throws a NullPointerException
                    // that the outer catch turns into onError.
                    long destinationDirectoryFreeSpace = offlineStorageDirs.getFreeSpace(destStorage);
                    String destinationDirectoryPath = offlineStorageDirs.getOfflineDir(destStorage);

                    // check if there is enough free space on destination:
                    if (staticLog.isDebugEnabled())
                    {
                        new StringBuilder("checking dest has enough free space - ").append(destinationDirectoryFreeSpace)
                            .append(" bytes available, counting ").append(sourceFiles.size()).append(" tracks...");
                    }

                    long filesSize = 0L;
                    for (File file : sourceFiles)
                    {
                        filesSize += file.length();
                    }

                    // The comparison is strict. For example, 500,000,000 bytes to move with
                    // exactly 500,000,000 free is refused with a FreeStorageSpaceException.
                    if (filesSize < destinationDirectoryFreeSpace)
                    {
                        File destinationDirectory = new File(destinationDirectoryPath);
                        // The destination offline directory may not exist yet, for instance on a
                        // newly inserted card.
                        destinationDirectory.mkdirs();

                        if (staticLog.isDebugEnabled())
                        {
                            new StringBuilder("enough free space for ").append(sourceFiles.size()).append(" tracks of ")
                                .append(filesSize).append(" bytes - ").append(destinationDirectoryFreeSpace)
                                .append(" bytes available.");
                        }

                        // prepare progress object:
                        MoveProgress moveProgress = new MoveProgress();
                        moveProgress.totalCount = sourceFiles.size();
                        moveProgress.sourceStorage = sourceStorage;
                        moveProgress.destStorage = destStorage;

                        // The first event carries totalCount with doneCount 0, so a progress
                        // display can be set up before any file moves.
                        if (filesMovedSubscriber != null)
                        {
                            filesMovedSubscriber.onNext(moveProgress);
                        }

                        // move files:
                        try
                        {
                            for (File sourceFile : sourceFiles)
                            {
                                File destinationFile = new File(destinationDirectory, sourceFile.getName());

                                // moveFile records per-file failures in moveProgress.error without
                                // throwing, so the loop goes on with the remaining files.
                                moveFile(sourceFile, destinationFile, moveProgress);

                                if (filesMovedSubscriber != null)
                                {
                                    filesMovedSubscriber.onNext(moveProgress);
                                }

                                // Unsubscribing is checked after each file, so the file in
                                // progress always finishes moving before the loop stops.
                                if (filesMovedSubscriber != null && filesMovedSubscriber.isUnsubscribed())
                                {
                                    moveProgress.cancelled = true;
                                    break;
                                }
                            }
                            // One failed file is enough for completedOk to be FALSE. For example,
                            // with 10 files and one failure, doneCount is 9 and completedOk is
                            // FALSE, while the other nine files are still moved.
                            if (!moveProgress.cancelled && moveProgress.error == null)
                            {
                                moveProgress.completedOk = Boolean.TRUE;
                            }
                            else
                            {
                                moveProgress.completedOk = Boolean.FALSE;
                            }
                        }
                        catch (Throwable moveFilesFailure)
                        {
                            if (staticLog.isWarnEnabled())
                            {
                                staticLog.warn("FileMoverThread.run()",
                                            "error moving files from '" + sourceStorage + "' to '" + destinationDirectory + "'",
                                            moveFilesFailure);
                            }
                            moveProgress.completedOk = Boolean.FALSE;
                            moveProgress.error = moveFilesFailure;
                        }
                        if (staticLog.isDebugEnabled())
                        {
                            new StringBuilder("doneCount ").append(moveProgress.doneCount).append("/").append(moveProgress.totalCount).append(" files from ")
                                .append(sourceStorage).append("' to '").append(destinationDirectoryPath).append("', subscriber.isUnsubscribed(): ")
                                .append(filesMovedSubscriber.isUnsubscribed()).append(" .");
                        }

                        // This final event carries the completedOk verdict, which the per-file
                        // events leave null.
                        if (filesMovedSubscriber != null)
                        {
                            filesMovedSubscriber.onNext(moveProgress);
                        }
                    }
                    else
                    {
                        if (staticLog.isWarnEnabled())
                        {
                            staticLog.warn("FileMoverThread.run()",
                                        "not enough free space on '" + destinationDirectoryPath + "' - " +
                                        destinationDirectoryFreeSpace + " bytes available, " +
                                        filesSize + " bytes needed",
                                        new Throwable());
                        }

                        // The exception carries the path, storage type, available bytes and needed
                        // bytes, so a subscriber can show the exact shortfall.
                        FreeStorageSpaceException onError = new FreeStorageSpaceException(destinationDirectoryPath,
                                                                                             destStorage,
                                                                                             destinationDirectoryFreeSpace,
                                                                                             filesSize);
                        if (filesMovedSubscriber != null)
                        {
                            filesMovedSubscriber.onError(onError);
                        }
                    }
                }
                else
                {
                    if (staticLog.isDebugEnabled())
                    {
                        new StringBuilder("0 files found in sourceStorage '").append(sourceStorage).append("'");
                    }
                }
            }

            // get OfflineStorageDirectories instance with updated info:
            offlineStorageProvider.getOfflineStorageDirectories(true, true);

            // Reached on both the moved and the refused paths, after the storage information above
            // has been rescanned.
            if (filesMovedSubscriber != null)
            {
                filesMovedSubscriber.onCompleted();
            }
        }
        catch (Throwable threadFailure)
        {
            if (staticLog.isWarnEnabled())
            {
                staticLog.warn("FileMoverThread.run()",
                            "error moving files from '" + sourceStorage + "' to '" + destStorage + "'",
                            threadFailure);
            }
            if (filesMovedSubscriber != null)
            {
                filesMovedSubscriber.onError(threadFailure);
            }
        }
    }

    /**
     * Moves by copy, check, delete. The source is deleted only when the copy's length equals the
     * source's. A missing destination is copied, and a failure deletes the partial copy. An
     * existing destination of equal length just deletes the source, without counting it in
     * doneCount. An existing destination of different length leaves both files alone.
     */
    public static void moveFile(File sourceFile, File destinationFile, MoveProgress moveProgress)
    {
        boolean success;

        if (!destinationFile.exists())
        {
            if (staticLog.isDebugEnabled())
            {
                new StringBuilder(" moving '").append(sourceFile).append("' to '").append(destinationFile).append("'...");
            }
            success = false;
            try
            {
                copyFile(sourceFile, destinationFile);

                // Comparing lengths is the only check done. A short copy leaves the source in
                // place, and the copy stays at the destination because no exception was thrown.
                if (destinationFile.exists() && destinationFile.length() == sourceFile.length())
                {
                    // Owner-only read and write, and not executable, on the new copy.
                    destinationFile.setExecutable(false);
                    destinationFile.setReadable(true, true);
                    destinationFile.setWritable(true, true);

                    // move ok
                    success = true;

                    sourceFile.delete();

                    if (moveProgress != null)
                    {
                        moveProgress.doneCount++;
                    }

                    if (staticLog.isDebugEnabled())
                    {
                        new StringBuilder(" doneCount '").append(sourceFile).append("' to '").append(destinationFile).append("' ok.");
                    }
                }
                else
                {
                    if (staticLog.isWarnEnabled())
                    {
                        staticLog.warn("moveFile()",
                                    "copied file '" + sourceFile + "' to '" + destinationFile + "' " +
                                    "but lengths are not the same" +
                                    " - source: " + sourceFile.length() + ", target: " + destinationFile.length());
                    }
                }
            }
            catch (Throwable moveFileError)
            {
                if (staticLog.isWarnEnabled())
                {
                    staticLog.warn("moveFile()",
                                "error whilst moving file '" + sourceFile + "' to '" + destinationFile + "'",
                                moveFileError);
                }
                if (moveProgress != null)
                {
                    moveProgress.error = moveFileError;
                }

                // Once success is set, a later exception does not delete the verified destination
                // copy, since the source may already be gone.
                if (!success)
                {
                    // clear out the possibly incomplete target file:
                    try
                    {
                        if (destinationFile.exists())
                        {
                            destinationFile.delete();
                        }
                    }
                    catch (Throwable deleteError)
                    {
                        if (staticLog.isWarnEnabled())
                        {
                            staticLog.warn("moveFile()",
                                        "error cleaning out target file after moving file '" + sourceFile + "' to '" +
                                        destinationFile + "' errored",
                                        deleteError);
                        }
                    }
                }
            }
        }
        else
        {
            // The destination already exists, typically from an earlier interrupted move. With
            // equal lengths it is taken as the finished copy, so only the duplicate source is
            // deleted.
            if (destinationFile.length() == sourceFile.length())
            {
                sourceFile.delete();
                if (staticLog.isWarnEnabled())
                {
                    staticLog.warn("moveFile()",
                                "target file already existed at: '" + destinationFile + "', size was same as source so deleted source,",
                                new Throwable());
                }
            }
            else
            {
                if (staticLog.isWarnEnabled())
                {
                    staticLog.warn("moveFile()",
                                "target file already existed at: '" + destinationFile + "'" +
                                ". target.length(): " + destinationFile.length() +
                                ", source.length(): " + sourceFile.length(),
                                new Throwable());
                }
            }
        }
    }



    /**
     * Copies the whole file through FileChannel.transferTo in one call. transferTo may move fewer
     * bytes than requested, which moveFile's length comparison detects.
     */
    private static void copyFile(File sourceFile,
                                 File destinationFile)
    throws IOException
    {
        FileInputStream  sourceStream = null;
        FileOutputStream destStream   = null;

        try
        {
            sourceStream = new FileInputStream(sourceFile);
            destStream = new FileOutputStream(destinationFile);

            FileChannel src = sourceStream.getChannel();
            FileChannel dst = destStream.getChannel();

            // Transfers from position 0 through the source's size at open time.
            src.transferTo(0L, src.size(), dst);
        }
        finally
        {
            if (sourceStream != null)
            {
                sourceStream.close();
            }
            if (destStream != null)
            {
                destStream.close();
            }
        }
    }

    /**
     * Asks the library syncer to resynchronise with this helper. The null argument's meaning lies
     * in LibrarySyncer.
     */
    public final void onStorageChanged()
    {
        if (downloadListener != null)
        {
            downloadListener.sync(this, null);
        }
    }

    /**
     * A network change may allow or forbid downloads, so the same check that starts or pauses the
     * thread is re-run.
     */
    public final void onConnectivityChanged()
    {
        this.tryStartDownloads("onConnectivityChanged");
    }

    /**
     * Tri-state result: TRUE when a new download thread started, FALSE when a running thread was
     * paused, and null when nothing changed. Queued statuses are republished only in the first two
     * cases.
     */
    public final Boolean tryStartDownloads(String tryReason)
    {
        Boolean downloadStarted = null; // null means no action performed

        // check for conditions changed that allow downloading:
        DownloadDisallowedReason downloadDisallowedReason = this.getDisallowDownloadReason2();
        if (downloadDisallowedReason == DownloadDisallowedReason.OK)
        {
            boolean threadStarted = this.startDownloadThreadIfNeeded();
            if (threadStarted)
            {
                downloadStarted = true;
            }
        }
        else
        {
            // The disallow reason is appended to the caller's reason so the cancel text in logs
            // explains why the pause happened.
            boolean start = pauseDownloading(tryReason + " and getDisallowDownloadReason() " +
                                                            "returned: " + downloadDisallowedReason);
            if (start)
            {
                downloadStarted = false;
            }
        }

        if (downloadStarted != null)
        {
            // notify listeners of the queued tracks' status:
            this.publishQueuedStatuses();
        }

        return downloadStarted;
    }

    /**
     * Waits until two seconds have passed since the last notified mount change.
     */
    public final void waitForMountChange()
    {
        // Lets storage settle after a mount change. For example, with a notification at time T and
        // a call at T+500 ms, the thread sleeps 1,500 ms. A call at T+2,500 ms does not sleep and
        // clears mountChangeTime. After a sleep the time is kept, so only a later call clears it.
        if (storageLog.isDebugEnabled())
        {
            new StringBuilder("mountChangeNotifiedAt: ").append(mountChangeTime);
        }
        if (mountChangeTime != null)
        {
            long sleepMs = mountChangeTime + 2000L - System.currentTimeMillis();
            if (sleepMs > 0)
            {
                if (storageLog.isDebugEnabled())
                {
                    new StringBuilder("sleeping for ").append(sleepMs)
                        .append("ms...");
                }
                try
                {
                    // An interrupt just ends the wait early; the interrupted status is not
                    // restored.
                    Thread.sleep(sleepMs);
                }
                catch (InterruptedException ignored)
                {
                }
                if (storageLog.isDebugEnabled())
                {
                }
            }
            else
            {
                mountChangeTime = null;
            }
        }
    }

    /**
     * Records the time for waitForMountChange. downloadTrack waits for this window after a "write
     * failed:" error before deciding whether storage is still usable.
     */
    public final void onMountChangeNotified()
    {
        mountChangeTime = System.currentTimeMillis();
    }

    /************************************* inner classes *************************************/

    public interface SdCardPreference
    {
        /**
         * @return TRUE if the user has selected the SD card for offline downloads
         */
        Boolean isSdCardPreferred();
    }

    /**
     * Each storage kind carries a fixed integer code, independent of declaration order.
     */
    public enum StorageType
    {
        INTERNAL(0),
        SDCARD(1);

        private int code;

        StorageType(int code)
        {
            this.code = code;
        }

        public final int getCode()
        {
            return this.code;
        }
    }

    /**
     * Mutable pair of a file or directory and the storage it is on. Both fields may be null until
     * the builder methods set them.
     */
    public static final class FileLocation
    {
        public File        file;
        public StorageType storageType;
    }

    /**
     * Status snapshot for one track. The two-argument constructor sets progress to -1, meaning no
     * progress applies. Only the download thread mutates an instance after creating it, which is
     * why it publishes copies.
     */
    public static final class TrackOfflineInfo implements Cloneable
    {
        /**
         * Fixed at construction, while status and progress stay mutable for the download thread's
         * live object.
         */
        final   Integer      trackId;
        /** status is <i>null</i> for tracks with offline mode disabled */
        Track.OfflineStatus status;
        /**
         * Percentage from 0 to 100 while downloading. toString prints it only for DOWNLOADING.
         */
        short               progress;

        TrackOfflineInfo(Integer track, Track.OfflineStatus status)
        {
            this(track, status, (short) -1);
        }

        TrackOfflineInfo(Integer track, Track.OfflineStatus status, short progress)
        {
            this.trackId = track;
            this.status = status;
            this.progress = progress;
        }

        public final Track.OfflineStatus getStatus()
        {
            return status;
        }

        public final short getProgress()
        {
            return progress;
        }

        public final Integer getTrackId()
        {
            return trackId;
        }

        @Override
        public final String toString()
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("trackId: '").append(trackId).append("', status: ");
            if (status == null)
            {
                stringBuilder.append("null");
            }
            else
            {
                stringBuilder.append("'").append(status.toString()).append("'");
                if (status == Track.OfflineStatus.DOWNLOADING)
                {
                    stringBuilder.append(": ").append(progress).append("%");
                }
            }
            return stringBuilder.toString();
        }

        /**
         * A shallow clone, so a published event keeps the values of the moment it was sent even as
         * the live status changes. The class implements Cloneable, so clone does not throw here
         * and the null return is not reached.
         */
        public final TrackOfflineInfo copy()
        {
            try
            {
                return (TrackOfflineInfo) clone();
            }
            catch (CloneNotSupportedException ignored)
            {
            }

            return null;
        }
    }

    /**
     * OK is the only value that allows downloading. getStorageDisallowReason returns only OK,
     * SDCARD_NOT_MOUNTED or NOT_ENOUGH_FREE_SPACE, and other values reach callers through
     * connectivityChecker.
     */
    public enum DownloadDisallowedReason
    {
        OK,
        NO_CONNECTION,
        CELLULAR_DOWNLOAD_DISALLOWED,
        SDCARD_NOT_MOUNTED,
        NOT_ENOUGH_FREE_SPACE
    }

    /**
     * Runs the queue on its own thread, sharing the outer instance's queue, failed list, shutdown
     * flag and subject. The cancel fields are set from other threads through cancelCurrentDownload
     * and read by the streaming loop.
     */
    final class DownloadThread
        extends    Thread
    {
        /** status of the trackId currently being downloaded */
        private TrackOfflineInfo status;

        /**
         * Reset at the start of each queue iteration, so a cancel applies only to the download in
         * progress when it was requested.
         */
        private boolean cancelRequested = false;
        private String cancelReason = null;
        /** whether the queue goes on after a cancel; reset after each download */
        private boolean retryAfterCancel = false;
        /**
         * Set by downloadTrack once storage is known and cleared when it finishes normally.
         * getActiveTrackIds and deleteDownloads read it to find the track being downloaded.
         */
        private Integer currentTrackId = null;

        DownloadThread()
        {
        }

        @Override
        public final void run()
        {
            // The finally block always runs onDownloadThreadFinished, even when the loop throws,
            // so downloadThread never stays set after the thread ends.
            try
            {
                if (log.isDebugEnabled())
                {
                    new StringBuilder("called, downloadQueue.size(): ").append(downloadQueue.size());
                }

                // i only advances when a track stays in the queue
                for (int i = 0; i < downloadQueue.size() && !shutdownRequested; )
                {
                    if (log.isDebugEnabled())
                    {
                        new StringBuilder("in while loop with i: ").append(i)
                            .append(" - downloadQueue.size(): ").append(downloadQueue.size());
                    }

                    cancelRequested = false;
                    cancelReason = null;

                    Integer         trackId;
                    // A synchronized list locks on itself, so holding its monitor makes the bounds
                    // check and get one step against concurrent removals.
                    synchronized (downloadQueue)
                    {
                        if (i >= downloadQueue.size())
                        {
                            break;
                        }
                        trackId = downloadQueue.get(i);
                    }
                    boolean         done    = false;

                    try
                    {
                        // Conditions are re-checked before every track, so a network loss or full
                        // storage between tracks stops the queue instead of failing each remaining
                        // track.
                        DownloadDisallowedReason disallowReason = getDisallowDownloadReason2();
                        if (disallowReason != DownloadDisallowedReason.OK)
                        {
                            if (log.isDebugEnabled())
                            {
                                new StringBuilder("DownloadDisallowedReason not ok ('")
                                    .append(disallowReason).append("'), calling pauseDownloading() and breaking out of queue loop...");
                            }
                            // Pausing from inside the thread sets shutdownRequested, then the
                            // break ends the loop. The finally block resets the flag, and the
                            // queue keeps its ids for a later restart.
                            pauseDownloading("getDisallowDownloadReason() returned: " + disallowReason);
                            break;
                        }
                        else
                        {
                            if (log.isDebugEnabled())
                            {
                                new StringBuilder("DownloadDisallowedReason '")
                                    .append(disallowReason).append("', calling downloadTrack('")
                                    .append(trackId).append("')...");
                            }
                            done = this.downloadTrack(trackId);
                        }
                    }
                    catch (Throwable downloadFailure)
                    {
                        if (log.isWarnEnabled())
                        {
                            log.warn("DownloadThread.run()",
                                         "cannot download track " + trackId,
                                         downloadFailure);
                        }

                        // An exception escaping downloadTrack drops the track from the queue
                        // without adding it to failedTrackIds.
                        done = true;
                    }
                    // Index trace with queue [5, 7, 9]: if 5 is done it is removed and i stays 0,
                    // so 7 is next. If 7 is not done, i becomes 1 and 9 is next, while 7 stays
                    // queued for a later thread.
                    if (done)
                    {
                        downloadQueue.remove(trackId);
                    }
                    else
                    {
                        i++;
                    }
                }
            }
            finally
            {
                if (log.isDebugEnabled())
                {
                }
                DownloadHelper.this.onDownloadThreadFinished();
            }
        }

        public final Integer getCurrentTrackId()
        {
            return currentTrackId;
        }

        /**
         * @return whether the track should be removed from the download queue
         */
        private boolean downloadTrack(final Integer trackId)
        {
            // Downloads one track and returns whether to drop it from the queue. It resolves the
            // target path, checks free space and the temp folder, fetches a signed HTTPS URL, and
            // streams the pinned response through AES into a .part file. On success it renames
            // that file into place. Either way it sets the final status, publishes it, and clears
            // currentTrackId.
            boolean downloadSuccess = false;

            OfflineStorageDirs offlineStorageDirs = getOfflineStorageDirectories2(false, false);

            if (null == offlineStorageDirs)
            {
                if (log.isWarnEnabled())
                {
                    log.warn("downloadTrack()",
                          "called when mOfflineStorageDirectories is null",
                          new Throwable());
                }
                // Returning false keeps the id queued, so unknown storage directories never count
                // as a failed download.
                return false;
            }

            currentTrackId = trackId;

            // Clearing an earlier failure first means this track shows DOWNLOADING rather than
            // ERRORED while it runs.
            failedTrackIds.remove(trackId);
            status = new DownloadHelper.TrackOfflineInfo(
                trackId,
                Track.OfflineStatus.DOWNLOADING,
                (short) 0);
            status.progress = 0;

            InputStream inputStream = null;
            OutputStream outputStream = null;
            Throwable readFailure = null;
            String urlString = null;
            Response response = null;
            // The 100 KiB buffer (102,400 bytes) is also the step at which cancel and shutdown
            // flags are noticed.
            final int BUFFER_SIZE = 100 * 1024;
            // The sentinels show in failure logs how far a download got: -2 means the response
            // size was never read, and -1 means streaming never began.
            long downloadSizeBytes = -2;
            long bytesReadSoFar = -1;
            int  downloadProgressAsPercent;
            long startedAt = 0;
            File targetFile = null;
            File partsDirectory;
            File partFile = null;

            try
            {
                if (log.isDebugEnabled())
                {
                    new StringBuilder("called for trackId: '").append(trackId).append("'");
                }

                FileLocation trackFileLocation = getTrackFileLocation(trackId);

                if (trackFileLocation == null || trackFileLocation.file == null)
                {
                    if (log.isWarnEnabled())
                    {
                        log.warn("downloadTrack()",
                              new StringBuilder("Could not get path to file for id '")
                                  .append(trackId).append("'")
                                  .toString(),
                              new Throwable());
                    }
                    return true; // caller should remove trackId, not retry download
                }

                targetFile = trackFileLocation.file;
                if (log.isDebugEnabled())
                {
                    new StringBuilder("targetFile: ").append(targetFile);
                }

                // getTrackFileLocation returns an existing file before a new path, so this catches
                // a copy already present on either storage and drops the id without downloading.
                if (targetFile.exists())
                {
                    if (log.isWarnEnabled())
                    {
                        log.warn("downloadTrack()",
                              "called for track which already exists, skipping: '" + trackId + "'",
                              new Throwable());
                    }
                    return true;
                }
                else
                {
                    File targetDirectory = targetFile.getParentFile();

                    if (!targetDirectory.exists())
                    {
                        targetDirectory.mkdirs();
                    }

                    final long MIN_BYTES_FREE_LEFT = 10L * 1024L * 1024L;
                    // Checked on the actual target directory rather than the selected storage. The
                    // minimum is 10 MiB, matching getStorageDisallowReason.
                    if (targetDirectory.getFreeSpace() < MIN_BYTES_FREE_LEFT)
                    {
                        throw new FreeStorageSpaceException(targetDirectory.getAbsolutePath() +
                                                               " has only " + targetDirectory.getFreeSpace() +
                                                               " bytes free, need at least " +
                                                               MIN_BYTES_FREE_LEFT);
                    }

                    if (log.isDebugEnabled())
                    {
                        new StringBuilder("free space in '")
                            .append(targetDirectory).append("': ").append(targetDirectory.getFreeSpace())
                            .append(" bytes");
                    }

                    // The temp folder is a child of the target directory, so the final renameTo
                    // stays within one directory tree on the same volume.
                    partsDirectory = getPartFile(targetDirectory);

                    partsDirectory.mkdirs();

                    // mkdirs does not throw when it fails, so the folder's existence and
                    // writability are checked explicitly.
                    if (!partsDirectory.exists() ||
                        !partsDirectory.isDirectory() ||
                        !partsDirectory.canWrite())
                    {
                        throw new IOException("Cannot write to temp directory '" +
                                                  partsDirectory.getAbsolutePath() + "'.");
                    }

                    // A fresh URL is requested for every track using the session key.
                    urlString = apiClientManager.getDownloadUrl(trackId, sessionKey);

                    if (urlString == null)
                    {
                        throw new RESTException("Server did not return url for trackId '" + trackId + "'");
                    }

                    if (!urlString.substring(0, 8).equalsIgnoreCase("https://"))
                    {
                        throw new RESTException("Server returned insecure url for trackId '" + trackId + "'");
                    }

                    if (log.isDebugEnabled())
                    {
                    }

                    // pin cloudfront and s3 servers:
                    CertificatePinner certificatePinner = new CertificatePinner.Builder()
                        .add("*.s3.amazonaws.com", "sha256/56higu/MFWb/c2b0avLE5oN2ECS2C43RvzSUgx/2xIE=")
                        .add("*.cloudfront.net", ApiClientManager.CLOUDFRONT_PIN)
                        .build();

                    // A new client is built for each track, carrying the pinner and any configured
                    // network interceptors. OkHttp applies pins only to hosts that match the
                    // patterns.
                    OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder().certificatePinner(certificatePinner);

                    if (networkInterceptors != null)
                    {
                        okHttpClientBuilder.networkInterceptors().addAll(networkInterceptors);
                    }

                    OkHttpClient okHttpClient = okHttpClientBuilder.build();

                    Request request = new Request.Builder()
                        .url(urlString)
                        .build();

                    // execute is synchronous and blocks this download thread until the response
                    // headers arrive.
                    response = okHttpClient.newCall(request).execute();

                    if (!response.isSuccessful())
                    {
                        throw new IOException("Unexpected code " + response);
                    }

                    // OkHttp reports -1 when the length is unknown. Progress then stays at 0, and
                    // success depends only on the stream ending without a cancel.
                    downloadSizeBytes = response.body().contentLength();

                    if (log.isDebugEnabled())
                    {
                        new StringBuilder("connected to download URL, download size: ").append(downloadSizeBytes)
                            .append(" bytes");
                    }

                    // process the response

                    startedAt = System.currentTimeMillis();

                    // The encoded track name is used as the temp prefix, and createTempFile adds a
                    // unique middle part, so several attempts for one track do not collide.
                    partFile = File.createTempFile(targetFile.getName(),
                                                   ".part",
                                                   partsDirectory);
                    if (log.isDebugEnabled())
                    {
                        new StringBuilder("downloading to tempFile: '").append(partFile).append("'...");
                    }
                    partFile.createNewFile();

                    // Bytes are encrypted before they reach the buffer and the disk, so the .part
                    // file never holds plain audio. CipherOutputStream writes its final padded
                    // block only on close, not on flush.
                    FileOutputStream fileOutputStream = new FileOutputStream(partFile);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    Cipher encryptCipher = Cipher.getInstance("AES");
                    encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
                    outputStream = new CipherOutputStream(bufferedOutputStream, encryptCipher);

                    byte[] buffer  = new byte[BUFFER_SIZE];

                    inputStream = response.body().byteStream();
                    int bytesRead = inputStream.read(buffer);

                    bytesReadSoFar = 0;

                    short downloadProgressPercentLast = -1;

                    if (downloadViewLog.isDebugEnabled())
                    {
                        new StringBuilder("before download loop, calling mOfflineStatusChangePublishSubject.onNext()")
                            .append(" for trackId '").append(trackId).append("' with trackOfflineInfo: '")
                            .append(status).append("'...");

                    }
                    // An initial 0% snapshot tells subscribers the track has started, before the
                    // first buffer arrives.
                    statusSubject.onNext(status.copy());

                    // The loop ends at end of stream, on a cancel or on a shutdown. The flags are
                    // checked once per read, so a cancel takes effect after the current read
                    // returns.
                    while (bytesRead != -1 && !cancelRequested  && !shutdownRequested)
                    {
                        outputStream.write(buffer, 0, bytesRead);
                        bytesReadSoFar += bytesRead;

                        // Worked example: 1,500,000 of 3,000,000 bytes read gives 100 × 1,500,000
                        // / 3,000,000 = 50. Multiplying in long before dividing keeps the
                        // whole-number percentage exact for large files.
                        downloadProgressAsPercent = downloadSizeBytes > 0 ? (int) (100L * bytesReadSoFar / downloadSizeBytes) : 0;
                        status.progress = (short) downloadProgressAsPercent;

                        // Events are sent only when the whole percentage rises, so a download
                        // emits at most about 101 progress snapshots however many buffers it
                        // reads.
                        if (downloadProgressPercentLast < status.progress)
                        {
                            downloadProgressPercentLast = status.progress;
                            if (downloadViewLog.isDebugEnabled())
                            {
                                new StringBuilder("in download loop, calling mOfflineStatusChangePublishSubject.onNext(): ")
                                    .append(status);
                            }
                            statusSubject.onNext(status.copy());
                        }

                        bytesRead = inputStream.read(buffer);
                    }

                    outputStream.flush();

                    if (log.isDebugEnabled())
                    {
                        new StringBuilder("exited streaming loop: downloadSizeBytes: ").append(downloadSizeBytes)
                            .append(", bytesReadSoFar: ").append(bytesReadSoFar)
                            .append(", cancelCurrentDownload: ")
                            .append(cancelRequested)
                            .append(", targetFile: ").append(targetFile);
                    }

                    // a server may leave out Content-Length (-1): the whole stream then is the file
                    if (!cancelRequested && !shutdownRequested && (downloadSizeBytes == -1 || bytesReadSoFar == downloadSizeBytes))
                    {
                        // This is the only place that sets CACHED. The .part file is renamed only
                        // after the streams are closed further down.
                        downloadSuccess = true;
                        status.status = Track.OfflineStatus.CACHED;
                        status.progress = 0;
                    }
                }
            }
            catch (Throwable caughtThrowable)
            {
                // Any failure, including IO, REST, storage-space and cipher errors, is kept and
                // handled with cancels in the shared decision code below.
                readFailure = caughtThrowable;
            }
            finally
            {
                // The body and the response are closed in all cases. A failure while closing is
                // swallowed so it cannot replace the real outcome.
                if (response != null)
                {
                    try
                    {
                        response.body().close();
                    }
                    catch (Throwable ignored)
                    {
                    }
                    try
                    {
                        response.close();
                    }
                    catch (Throwable ignored)
                    {
                    }
                }
            }

            if (log.isDebugEnabled())
            {
                new StringBuilder("in finally(), downloadSuccess: ").append(downloadSuccess)
                    .append(", exception");
            }
            // Closing the cipher stream writes its final block, which must happen before the
            // rename. Otherwise the renamed file would lack its last encrypted block.
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (Throwable ignored)
                {
                }
            }
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Throwable ignored)
                {}
            }

            boolean removeFromQueue;

            if (!downloadSuccess)
            {
                // A cancel from deleteDownloads is expected, so it is logged at debug level. Every
                // other failure, including other cancels, is logged as an error with the cause or
                // a new Throwable.
                if (cancelRequested && "deleteEncryptedDownloads() called".equals(this.cancelReason))
                {
                    if (log.isDebugEnabled())
                    {
                        new StringBuilder("Download of '").append(trackId).append("' not successful")
                            .append(", cancelCurrentDownload: ").append(cancelRequested)
                            .append(", cancelCurrentDownloadReason: '").append(this.cancelReason)
                            .append("', isInternetAvailable: '").append(connectivityChecker.isInternetAvailable())
                            .append("', downloadSizeBytes: ").append(downloadSizeBytes)
                            .append(", bytesReadSoFar: ").append(bytesReadSoFar)
                            .append(", tempFile: ").append(partFile)
                            .append((partFile == null
                                         ?
                                     ""
                                         :
                                     ", free space: " + partFile.getFreeSpace() +
                                     ", urlString: '" + urlString + "'"));

                        if (readFailure == null)
                        {
                            Throwable etdError = new Throwable();
                        }
                    }
                }
                else
                {
                    Logger.prepareError();
                    log.error(new StringBuilder("Download of '").append(trackId).append("' not successful")
                                  .append(", cancelCurrentDownload: ").append(cancelRequested)
                                  .append(", cancelCurrentDownloadReason: '").append(this.cancelReason)
                                  .append("', isInternetAvailable: '").append(connectivityChecker.isInternetAvailable())
                                  .append("', downloadSizeBytes: ").append(downloadSizeBytes)
                                  .append(", bytesReadSoFar: ").append(bytesReadSoFar)
                                  .append(", tempFile: ").append(partFile)
                                  .append((partFile == null ? "" : ", free space: " + partFile.getFreeSpace() + ", urlString: '" + urlString + "'"))
                                  .toString(),
                              readFailure != null ? readFailure : new Throwable());
                }

                // Whatever was written is deleted, so no partial encrypted file is left in the
                // temp folder.
                if (partFile != null)
                {
                    // delete potentially corrupted output temp file:
                    partFile.delete();
                }

                boolean pauseDownloadingNow;

                // A cancel with retryAfterCancel set (from deleteDownloads) lets the queue
                // continue. Cancels from shutdownDownloads or pauseDownloading leave it false, so
                // the track is marked paused.
                if (cancelRequested)
                {
                    // cancel means "stop downloading now", unless the queue is to go on:
                    pauseDownloadingNow = true;

                    if (retryAfterCancel)
                    {
                        pauseDownloadingNow = false;
                    }
                }
                else
                {
                    // download was not cancelled, check if download can resume:

                    if (readFailure != null && readFailure instanceof IOException &&
                        readFailure.getMessage() != null &&
                        readFailure.getMessage().startsWith("write failed:") &&
                        offlineStorageDirs.getSdCardOfflineDir() != null)
                    {
                        // potential cause could be SD card unmounted, wait for mount changes to settle:
                        if (log.isDebugEnabled())
                        {
                        }

                        waitForMountChange();

                        if (log.isDebugEnabled())
                        {
                        }
                    }

                    if (log.isDebugEnabled())
                    {
                    }

                    // When conditions still allow downloading, the failure is blamed on the track
                    // itself. When they do not, the track is kept for later.
                    DownloadDisallowedReason disallowDownloadReason = getDisallowDownloadReason2();

                    if (log.isDebugEnabled())
                    {
                        new StringBuilder("getDisallowDownloadReason() returned: '")
                            .append(disallowDownloadReason).append("'.");
                    }

                    if (disallowDownloadReason == DownloadDisallowedReason.OK)
                    {
                        // no reason to stop now, continue to next track:
                        pauseDownloadingNow = false;
                    }
                    else
                    {
                        if (log.isDebugEnabled())
                        {
                        }

                        pauseDownloadingNow = true;
                    }
                }

                // pause whole download thread or continue to next download?

                if (pauseDownloadingNow)
                {
                    // The id stays queued. When the cause was a changed condition, the run loop
                    // moves on, finds the same reason before the next track, and pauses the whole
                    // queue.
                    status.status = Track.OfflineStatus.REQUESTED_DOWNLOADS_PAUSED;
                    removeFromQueue = false;
                }
                else
                {
                    if (log.isDebugEnabled())
                    {
                    }

                    // A real failure marks the track ERRORED and records it in failedTrackIds. A
                    // cancel for deletion gives a null status, because the track is no longer
                    // wanted offline.
                    if (!retryAfterCancel)
                    {
                        status.status = Track.OfflineStatus.ERRORED;
                        failedTrackIds.add(trackId);
                    }
                    else
                    {
                        status.status = null;
                    }

                    removeFromQueue = true;
                }
            }
            else
            {
                long timeTaken = System.currentTimeMillis() - startedAt;
                // The temp file is in a subfolder of the target's directory, so the rename moves
                // it within the same volume.
                partFile.renameTo(targetFile);
                if (log.isDebugEnabled())
                {
                    new StringBuilder("Download of '").append(trackId)
                        .append("' ok in ").append(timeTaken).append(" ms. bytesReadSoFar: ")
                        .append(bytesReadSoFar)
                        .append(", targetFile: ").append(targetFile);
                }

                // all good. Update current offline storage info:
                removeFromQueue = true;
                // Rescanning with updated info lets the provider's sizes and counts include the
                // new file.
                offlineStorageProvider.getOfflineStorageDirectories(true, true);
            }

            // Reset after every download, so a retry request applies only to the download that was
            // cancelled.
            retryAfterCancel = false;

            if (downloadViewLog.isDebugEnabled())
            {
                new StringBuilder("calling mOfflineStatusChangePublishSubject.onNext() with trackOfflineInfo: '")
                    .append(status).append("'");
            }
            // A copy is published, so subscribers keep this final state even if the live object is
            // reused.
            statusSubject.onNext(status.copy());

            // Clearing the id ends this track's reporting as active. getTrackOfflineInfo then
            // falls back to checking the file and the queue.
            currentTrackId = null;

            return removeFromQueue;
        }

        public final TrackOfflineInfo getStatus()
        {
            // Returns the live object, not a copy. Its progress and status can change after the
            // caller reads it.
            return status;
        }

        /**
         * Cancels the current download.
         * @param retryImmediately whether the download queue goes on after cancelling
         * @param cancelReason reason why download cancellation was triggered. Mostly used for logging.
         */
        public final void cancelCurrentDownload(boolean retryImmediately,
                                                String cancelReason)
        {
            // Only flags are set here; the streaming loop sees them at its next read. Because the
            // flags are cleared per track in run, a cancel arriving between tracks is lost when
            // the next iteration starts.
            this.cancelRequested = true;
            this.cancelReason = cancelReason;
            this.retryAfterCancel = retryImmediately;
        }
    }

    /**
     * Holds the base storage paths and derives each storage's "/offline" directory, free space,
     * file count and total size. Counts and sizes are computed lazily and cached per instance.
     */
    public static final class OfflineStorageDirs
    {
        /**
         * Base paths without the "/offline" suffix, which the getters append.
         */
        private String      internalDir     = null;
        private String      sdCardDir   = null;
        private Boolean     sdCardInserted = null;
        /**
         * Cached on first request and never recalculated within this instance; a missing directory
         * is cached as 0.
         */
        private Integer     internalTrackCount = null;
        private Integer     sdCardTrackCount = null;
        /**
         * Cached byte totals that getInternalSize and getSdCardSize recompute when forced or still
         * null.
         */
        private Long        internalSize = null;
        private Long        sdCardSize   = null;

        public final void setSdCard(String sdCardFilesDir,
                                     Boolean sdCardInserted)
        {
            // A non-null path is accepted only if it is longer than 20 characters and contains a
            // fixed marker substring. A rejected path leaves both the directory and the inserted
            // flag unchanged. For example, a 15-character card root is ignored, while null is
            // accepted and clears the SD directory.
            if (sdCardFilesDir != null && (sdCardFilesDir.length() <= 20 || !sdCardFilesDir.contains("supapass")))
            {
                if (downloadLog.isWarnEnabled())
                {
                    downloadLog.warn("setSdCard()",
                          "called with unexpected path: '" + sdCardFilesDir + "', ignoring.");
                }
                return;
            }

            this.sdCardDir   = sdCardFilesDir;
            this.sdCardInserted = sdCardInserted;
        }

        public final String getSdCardOfflineDir()
        {
            // For example, a card directory "/storage/ABCD/files" gives
            // "/storage/ABCD/files/offline".
            return this.sdCardDir != null ? this.sdCardDir + "/offline" : null;
        }

        public final String getSdCardCacheDir()
        {
            if (this.sdCardDir != null)
            {
                // The cache folder is a sibling of the files directory. For example,
                // "/storage/ABCD/files" gives "/storage/ABCD/cache".
                return new File(this.sdCardDir).getParentFile() + "/cache";
            }
            return null;
        }

        public final Long getSdCardFreeSpace()
        {
            // Free space is reported only when the card is both known and inserted. It is measured
            // on the base directory, which shares its volume with the offline folder.
            if (isSdCardAvailable())
            {
                File sdCardFile = new File(this.sdCardDir);
                return sdCardFile.getFreeSpace();
            }
            else
            {
                return null;
            }
        }

        public final Long getInternalFreeSpace()
        {
            if (this.internalDir != null)
            {
                File internalFile = new File(this.internalDir);
                return internalFile.getFreeSpace();
            }
            else
            {
                return null;
            }
        }

        /**
         * Dispatches by storage type. The return after the switch is the fallback when no case
         * matches.
         */
        public final Long getFreeSpace(StorageType storageType)
        {
            switch (storageType)
            {
                case SDCARD:
                    return getSdCardFreeSpace();
                case INTERNAL:
                    return getInternalFreeSpace();
            }
            return null;
        }

        public final String getOfflineDir(StorageType storageType)
        {
            switch (storageType)
            {
                case SDCARD:
                    return getSdCardOfflineDir();
                case INTERNAL:
                    return getInternalOfflineDir();
            }
            return null;
        }

        public final Boolean isSdCardInserted()
        {
            return this.sdCardInserted;
        }

        public final String getInternalOfflineDir()
        {
            return this.internalDir != null ? this.internalDir + "/offline" : null;
        }

        public final void setInternalDir(String internalFilesDir)
        {
            this.internalDir = internalFilesDir;
        }

        /**
         * Available means a known path and an inserted flag of TRUE; a null flag counts as not
         * inserted.
         */
        public final boolean isSdCardAvailable()
        {
            return getSdCardOfflineDir() != null && Boolean.TRUE.equals(isSdCardInserted());
        }

        @Override
        public final String toString()
        {
            return "sdCardFilesDir: '" + this.sdCardDir + "', inserted: " + this.sdCardInserted;
        }

        /**
         * Lists the SD card directory first, then internal storage, so cleanup loops handle the
         * card first. An SD offline path of 20 characters or fewer is left out, keeping deletion
         * loops away from very short paths.
         */
        public final List<File> getOfflineDirs()
        {
            List<File> directories = new ArrayList<>();
            String sdCardOfflineDir = getSdCardOfflineDir();
            if (sdCardOfflineDir != null && Boolean.TRUE.equals(this.sdCardInserted))
            {
                // guards against using a too short path such as the SD card root:
                if (sdCardOfflineDir.length() > 20)
                {
                    directories.add(new File(sdCardOfflineDir));
                }
            }
            String internalOfflineDir = getInternalOfflineDir();
            if (internalOfflineDir != null)
            {
                directories.add(new File(internalOfflineDir));
            }
            return directories;
        }

        /**
         * Counted only once per instance, so files added later are not seen until a new
         * OfflineStorageDirs is built.
         */
        private Integer getInternalTrackCount()
        {
            if (internalTrackCount == null)
            {
                internalTrackCount = countTracks(StorageType.INTERNAL);
                if (internalTrackCount == null)
                {
                    internalTrackCount = 0;
                }
            }
            return internalTrackCount;
        }

        private Integer getSdCardTrackCount()
        {
            if (sdCardTrackCount == null)
            {
                sdCardTrackCount = countTracks(StorageType.SDCARD);
                if (sdCardTrackCount == null)
                {
                    sdCardTrackCount = 0;
                }
            }
            return sdCardTrackCount;
        }

        /**
         * Adds the two per-storage counts, treating a missing count as 0.
         */
        public final int getTotalTrackCount()
        {
            Integer internalTrackCount = getTrackCount(StorageType.INTERNAL);
            Integer sdcardTrackCount   = getTrackCount(StorageType.SDCARD);
            return (internalTrackCount != null ? internalTrackCount : 0) +
                   (sdcardTrackCount   != null ? sdcardTrackCount : 0);
        }

        /**
         * Returns null when the storage has no offline directory, and getInternalTrackCount and
         * getSdCardTrackCount turn that null into 0.
         */
        private Integer countTracks(StorageType storageType)
        {
            Integer trackCount = null;
            String offlineDir = getOfflineDirPath(storageType);
            if (offlineDir != null && offlineDir.length() > 0)
            {
                trackCount = countFiles(offlineDir);
            }
            return trackCount;
        }

        public final Integer getTrackCount(StorageType storageType)
        {
            switch (storageType)
            {
                case SDCARD:
                    return getSdCardTrackCount();
                case INTERNAL:
                    return getInternalTrackCount();
            }
            return null;
        }

        private String getOfflineDirPath(StorageType storageType)
        {
            switch (storageType)
            {
                case SDCARD:
                    return getSdCardOfflineDir();
                case INTERNAL:
                    return getInternalOfflineDir();
            }
            return null;
        }

        /**
         * Counts only regular files directly in the directory, excluding the "part" folder. A
         * missing directory gives null rather than 0.
         */
        private static Integer countFiles(String dirPath)
        {
            File dir = new File(dirPath);
            if (dir.exists())
            {
                return dir.listFiles(fileFilter).length;
            }
            return null;
        }

        /**
         * Sums the lengths of regular files directly in the directory. It returns 0 for an
         * existing empty directory and null for a missing one, so callers can tell "none stored"
         * from "no storage".
         */
        private static Long getDirSize(String dirPath)
        {
            Long size = null;
            if (dirPath != null)
            {
                File dir = new File(dirPath);
                if (dir.exists())
                {
                    size = 0L;
                    File[] artistDirs = dir.listFiles(fileFilter);

                    if (artistDirs.length > 0)
                    {
                        for (File file : artistDirs)
                        {
                            size += file.length();
                        }
                    }
                }
            }
            return size;
        }

        /**
         * forceUpdate recomputes the size; otherwise the cached value is returned if one exists.
         */
        public final Long getInternalSize(boolean forceUpdate)
        {
            if (this.internalSize == null || forceUpdate)
            {
                this.internalSize = getDirSize(getInternalOfflineDir());
            }
            return this.internalSize;
        }

        public final Long getSdCardSize(boolean forceUpdate)
        {
            if (this.sdCardSize == null || forceUpdate)
            {
                this.sdCardSize = getDirSize(getSdCardOfflineDir());
            }
            return this.sdCardSize;
        }

        /**
         * Forces both sizes to be recomputed, for example after files were added or removed.
         */
        public final void updateSizes()
        {
            getSdCardSize(true);
            getInternalSize(true);
        }

        /**
         * A null storage type gives the sum of both cached sizes, with a missing size counted as
         * 0. For example, 300 internal bytes and no SD card gives 300.
         */
        public final Long getSize(StorageType storageType)
        {
            if (storageType != null)
            {
                switch (storageType)
                {
                    case SDCARD:
                        return getSdCardSize(false);
                    case INTERNAL:
                        return getInternalSize(false);
                }
            }
            else
            {
                Long internalSize = getInternalSize(false);
                Long sdCardSize   = getSdCardSize(false);
                return (internalSize != null ? internalSize : 0) +
                    (sdCardSize != null ? sdCardSize : 0);
            }
            return null;
        }
    }

    /**
     * A mutable progress record. The same instance is emitted again and again, so a subscriber
     * holding a reference sees later changes unless it copies the fields.
     */
    public static final class MoveProgress
    {
        /**
         * Set only by moveFilesBetweenStorage. It is null in deletion progress, where only
         * doneCount is filled in.
         */
        public Integer    totalCount;
        public int        doneCount           = 0;
        public StorageType sourceStorage;
        public StorageType destStorage;
        /**
         * Null while a move is running. TRUE or FALSE only in the final event of
         * moveFilesBetweenStorage.
         */
        public Boolean    completedOk = null;
        public boolean    cancelled = false;
        public Throwable  error = null;

        @Override
        public final String toString()
        {
            return "doneCount " + this.doneCount + "/" + this.totalCount + " files from '" + this.sourceStorage + "' to '" + this.destStorage + "'" +
                "" + ", cancelled: " + this.cancelled +
                ", completedOk: " + this.completedOk +
                ", error: " + this.error;
        }
    }
}

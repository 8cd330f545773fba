/*
 * An ExoPlayer DataSource for downloaded files. open builds a decrypting stream over the file at
 * the uri's path, using the DownloadHelper's cipher, and skips to the requested position. read
 * then hands out decrypted bytes until the requested length runs out. The base class's transfer
 * callbacks fire in this order: initializing and started in open, transferred on each read, and
 * ended on close.
 */
package unnamed;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.CipherInputStream;

/**
 * Reads a downloaded track's file for the player, decrypting it with the DownloadHelper's cipher.
 */
public final class EncryptedFileDataSource extends BaseDataSource {
    private final DownloadHelper downloadHelper;
    private Uri uri;
    private InputStream inputStream;
    private long bytesRemaining;
    private boolean opened;

    public EncryptedFileDataSource(DownloadHelper downloadHelper) {
        // false marks this source as not a network source for the base class's transfer listeners.
        super(false);
        this.downloadHelper = downloadHelper;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        transferInitializing(dataSpec);
        try {
            inputStream = new CipherInputStream(new BufferedInputStream(new FileInputStream(uri.getPath())),
                                                downloadHelper.getCipher());
        } catch (GeneralSecurityException e) {
            // Cipher setup failures are wrapped, so callers see an IOException like any other read
            // failure.
            throw new IOException(e);
        }
        // the file decrypts from its start only, so the bytes before the position are read and dropped
        byte[] skipBuffer = new byte[8192];
        long skipped = 0;
        // Example: a position of 20000 asks for at most 8192, 8192 and then 3616 bytes. A read may
        // return fewer bytes, so the loop runs until the full count is skipped. Reaching the end
        // of the file first throws EOFException.
        while (skipped < dataSpec.position) {
            int read = inputStream.read(skipBuffer, 0, (int) Math.min(skipBuffer.length, dataSpec.position - skipped));
            if (read == -1) {
                throw new EOFException();
            }
            skipped += read;
        }
        // This may be C.LENGTH_UNSET. In that case read puts no cap on a request and counts
        // nothing down.
        bytesRemaining = dataSpec.length;
        opened = true;
        transferStarted(dataSpec);
        return dataSpec.length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int read = inputStream.read(buffer, offset,
                bytesRemaining == C.LENGTH_UNSET ? readLength : (int) Math.min(bytesRemaining, readLength));
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= read;
        }
        bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        // Cleanup sits in finally, so a failing close still drops the stream. Resetting opened
        // means transferEnded fires only once per open.
        uri = null;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            inputStream = null;
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }
}

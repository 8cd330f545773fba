package com.supapass.kit.networking.download;

import java.io.IOException;

import unnamed.DownloadHelper;

/**
 * A storage has too little free space for a download or a move.
 */
public class FreeStorageSpaceException extends IOException {
	public FreeStorageSpaceException(String message) {
		super(message);
	}

	public FreeStorageSpaceException(String path, DownloadHelper.StorageType storageType, long freeBytes, long neededBytes) {
		super("not enough free space on " + storageType + " '" + path + "': " + freeBytes + " bytes free, " + neededBytes + " bytes needed");
	}
}

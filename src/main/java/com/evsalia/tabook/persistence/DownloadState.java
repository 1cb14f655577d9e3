package com.evsalia.tabook.persistence;

/**
 * Where an issue of a customer's library stands with its download.
 */
public enum DownloadState {
    NOT_DOWNLOADED,
    DOWNLOADING,
    DOWNLOADED
}

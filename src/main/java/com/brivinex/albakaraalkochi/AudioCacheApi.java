package com.brivinex.albakaraalkochi;

/**
 * Marks the audio cache service. Clients reach the service itself through LocalBinder and call
 * its public methods directly, so nothing is called through this interface.
 */
public interface AudioCacheApi {
}

package com.mivorio.dev445584.app458852;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups: each gets its result in the background and reports it, or its
 * cancellation, to its listener on the main thread. The result tells whether the lookup worked.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Boolean> {
}

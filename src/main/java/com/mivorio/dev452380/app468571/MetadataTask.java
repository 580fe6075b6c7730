package com.mivorio.dev452380.app468571;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks (MetadataFetchTask, AssetInfoTask, StreamInfoTask): a
 * screen keeps the running one in a field of this type and only cancels it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

package com.JalsaVo.Fullalbum;

import android.os.AsyncTask;

/**
 * The background task behind the track-info dialog: a screen keeps the running one to cancel it. Its result
 * goes to the task's listener on the main thread, and not at all once cancelled.
 */
abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

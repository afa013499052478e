package com.prinenix.socialone;

import android.os.AsyncTask;

/**
 * TrackInfoTask
 * 
 * Common type of the track info tasks, so that Radio73799 can keep and cancel whichever one runs.
 * A cancelled task does not call back.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

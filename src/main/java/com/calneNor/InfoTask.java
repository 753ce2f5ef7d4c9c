package com.calneNor;

import android.os.AsyncTask;

/** A cancellable background lookup of a track's info. */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

package com.lordelia.jefactotymp3;

import android.os.AsyncTask;

/**
 * Base of the track info lookups shown behind the loading dialog. The screen keeps the running
 * one as currentTask and stops it with cancel(true) when that dialog is cancelled or the screen
 * is destroyed; a cancelled task reports no result.
 */
abstract class LoadingTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}

/*
 * Logs when a scheduled job starts and returns false from both callbacks, so each job counts as
 * finished at once and is not rescheduled when stopped.
 */
package com.evmerix.web.firebase;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class FirebaseJobService extends JobService {
    private static final String TAG = "FirebaseJobService";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(TAG, "Performing long running task in scheduled job");
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}

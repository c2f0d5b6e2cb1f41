/*
 * Serves as a scheduled job entry point: it logs, starts the locate service through LocateManager,
 * reports the job finished at once, and asks for no reschedule when the job is stopped.
 */
package com.garbenor.waiqing.locate;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.garbenor.core.FileLogger;

public class LocateJobService extends JobService
{
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        FileLogger.getInstance("locate").log("onStartJob");
        LocateManager.startLocateService(null);
        // Returning false tells the scheduler that no work continues on another thread.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}

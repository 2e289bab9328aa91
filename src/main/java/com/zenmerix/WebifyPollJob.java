/*
 * Runs one background job: it shows a scheduled local notification when the job's extras carry
 * one, and polls for new notifications otherwise.
 */
package com.zenmerix;

import android.app.job.JobParameters;
import android.app.job.JobService;

import org.json.JSONObject;

/** Job that shows a scheduled local notification or polls for new notifications. */
public class WebifyPollJob extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Work runs on its own thread; returning true tells the scheduler the job continues until
        // jobFinished.
        new Thread(() -> {
            try {
                WebifyConfig cfg = WebifyConfig.load(this);
                String local = params.getExtras() == null ? null : params.getExtras().getString("local");
                if (local != null) {
                    WebifyPush.show(this, cfg, new JSONObject(local));
                } else {
                    WebifyPush.poll(this, cfg);
                }
            } catch (Exception ignored) {
            } finally {
                // Always reports completion without rescheduling, even after an error.
                jobFinished(params, false);
            }
        }, "webify-poll").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to run the job again after a stop.
        return true; // reschedule
    }
}

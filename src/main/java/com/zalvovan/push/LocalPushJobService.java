/*
 * Handles the job on the main thread: it copies the job's persisted extras into a Bundle for
 * LocalPushService.show. onStartJob returns false to mark the work as done, and onStopJob returns
 * false to ask for no reschedule.
 */
package com.zalvovan.push;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;
import android.os.PersistableBundle;

/** Shows a local notification when JobScheduler runs its job (PushImpl.setLocalNotificationWithJobScheduler). */
public class LocalPushJobService extends JobService {
	@Override
	public boolean onStartJob(JobParameters params) {
		PersistableBundle extras = params.getExtras();
		LocalPushService.show(this, extras.getString("message"), extras.getInt("notificationId"), new Bundle(extras));
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}

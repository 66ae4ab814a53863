/*
 * Schedules and cancels a periodic JobScheduler job that runs HereIAmService, with the period
 * taken from a stored preference. scheduleHereIAm saves the context, cancels any job with the same
 * id, then reads the interval and either stops (disabled) or builds and schedules a new periodic
 * job. cancelHereIAm and getHereIAmInterval read the saved context, so scheduleHereIAm must have
 * run first on each instance.
 */
package com.evdelix;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.evdelix.comms.HereIAmService;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.util.MLog;

public class HereIAm {
	
    Context context;
    Object hereIAmTask = null;
	
    public void scheduleHereIAm(Context cntxt) {
    	context = cntxt;
    	// Cancelling before the interval check means a preference switched to DISABLED removes the
    	// job scheduled earlier.
    	this.cancelHereIAm();
    	if (getHereIAmInterval() == -1) {
    		MLog.info("HereIAm Disabled.");
    		return;
    	} else {
    		MLog.info("Scheduling HereIAm");
    	}
    	try {
    		ComponentName serviceComponent = new ComponentName(context, HereIAmService.class);
	        JobInfo.Builder builder = new JobInfo.Builder(HereIAmService.JOBID, serviceComponent);
	        builder.setPeriodic(this.getHereIAmInterval());
	        builder.setRequiresCharging(false);
	        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
	        JobInfo jobInfo = builder.build();
	        this.hereIAmTask = jobInfo;
	        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
	        jobScheduler.schedule(jobInfo);
    	} catch(Exception e) {
    		MLog.error("Could not schedule HereIAm", e);
    	}
    }
    
    public void cancelHereIAm() {
    	MLog.info("Cancelling HereIAm");
    	try {
    		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    		jobScheduler.cancel(HereIAmService.JOBID);
    	} catch (Exception e) {
    		MLog.error("Could not cancel HereIAm", e);
    	}
    }
    
    /**
     * Returns milliseconds for setPeriodic: DEFAULT_VALUE maps to
     * Settings.defaultHereIAmJobInterval (3,600,000) and DISABLED to -1; any other non-numeric or
     * null value makes parseLong throw.
     */
    public long getHereIAmInterval() {
    	String jobInterval = PreferenceHelper.getPreference(context, "hereIAmJobInterval");
    	if("DEFAULT_VALUE".equals(jobInterval)) {
    		jobInterval = "" + Settings.defaultHereIAmJobInterval;
    	} else if ("DISABLED".equals(jobInterval)) {
    		return -1;
    	}
    	return Long.parseLong(jobInterval);
    }

	public void onHereIAmPreferenceChange(Context context) {
		MLog.info("HereIAm Preference Change.");
		this.scheduleHereIAm(context);		
	}

}

/*
 * Runs a background sync of SchoolFiles when the job scheduler starts this job.
 */
package za.co.cyririx.submissions;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class SyncJob extends JobService {
    volatile boolean stopped;
    /**
     * Returning true keeps the job open until jobFinished, which the finally block always calls
     * without a reschedule. The stopped flag is checked only before the sync begins.
     */
    @Override public boolean onStartJob(JobParameters params){stopped=false;new Thread(()->{try{SchoolFiles f=SchoolFiles.get(this);if(!stopped)f.sync();}catch(Exception ignored){}finally{jobFinished(params,false);}},"SubmissionsSync").start();return true;}
    /**
     * Returning true asks the scheduler to run the job again.
     */
    @Override public boolean onStopJob(JobParameters params){stopped=true;return true;}
}

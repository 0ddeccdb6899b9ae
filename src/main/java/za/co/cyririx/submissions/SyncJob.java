/*
 * Runs a background sync of SchoolFiles when the job scheduler starts this job.
 */
package za.co.cyririx.submissions;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class SyncJob extends JobService {
    volatile boolean stopped;
    /**
     * Returning true keeps the job open until jobFinished, which the finally block always calls,
     * asking for a reschedule when the sync threw. The stopped flag is checked only before the
     * sync begins.
     */
    @Override public boolean onStartJob(JobParameters params){stopped=false;new Thread(()->{boolean failed=true;try{SchoolFiles f=SchoolFiles.get(this);if(!stopped)f.sync();failed=false;}catch(Exception ignored){}finally{jobFinished(params,failed);}},"SubmissionsSync").start();return true;}
    /**
     * Returning true asks the scheduler to run the job again.
     */
    @Override public boolean onStopJob(JobParameters params){stopped=true;return true;}
}

/*
 * Keeps the block list refreshed through one persisted periodic JobScheduler job. schedule
 * registers it unless already pending and cancel removes it; when the system starts it, onStartJob
 * runs Blocker.sync on its own thread and reports back through jobFinished.
 */
package com.dorlarex.adblock

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import java.util.concurrent.TimeUnit

/**
 * Periodically refreshes the block list in the background.
 *
 * One periodic job, network-gated and battery-gated.
 */
class ListJob : JobService() {

    @Volatile private var worker: Thread? = null

    override fun onStartJob(params: JobParameters): Boolean {
        Blocker.init(this)
        val t = Thread({
            // Never raise from here; any failure counts as unsuccessful and asks for a reschedule.
            val ok = runCatching { Blocker.sync() }.getOrDefault(false)
            // A sync that returns false or throws passes true here, asking the system to retry the
            // job with backoff.
            jobFinished(params, !ok)
        }, "list-job")
        t.start()
        worker = t
        // Returning true keeps the job open until jobFinished runs on the worker thread.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        worker?.interrupt()
        return true
    }

    companion object {
        private const val DAILY = 1

        fun schedule(ctx: Context) {
            val js = ctx.getSystemService(JobScheduler::class.java)
            // An already pending job keeps its schedule, so calling this again does not restart
            // the 24-hour period.
            if (js.getPendingJob(DAILY) != null) return
            val job = JobInfo.Builder(DAILY, ComponentName(ctx, ListJob::class.java))
                .setPeriodic(TimeUnit.HOURS.toMillis(24), TimeUnit.HOURS.toMillis(6))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setRequiresBatteryNotLow(true)
                .setPersisted(true)
                .build()
            js.schedule(job)
        }

        fun cancel(ctx: Context) {
            ctx.getSystemService(JobScheduler::class.java).cancel(DAILY)
        }
    }
}

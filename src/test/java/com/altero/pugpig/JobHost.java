package com.altero.pugpig;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The system's job scheduler for the app's JobIntentServices (AppService, DownloadService), which Robolectric's keeps
 * without running: each enqueued work item goes to a new instance of its service, on a thread of its own, as the
 * system hands work to onHandleWork (with @Config(shadows = JobHost.class)).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Both enqueue and run() use this queue, possibly from different threads, so every access
     * holds its lock.
     */
    private static final Deque<Intent> work = new ArrayDeque<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        synchronized (work) {
            // The work intent is copied and pointed at the job's service, so run() knows which
            // service class to build for it.
            work.add(new Intent(item.getIntent()).setComponent(job.getService()));
        }
        // Robolectric's scheduler still records the job, so its own queries keep seeing it.
        return super.enqueue(job, item);
    }

    /** Hands the work enqueued so far to its services; returns how many items it handed on. */
    static int run() throws Exception {
        int handed = 0;
        // The loop drains until the queue is empty. Items enqueued after that wait for the next
        // call.
        for (Intent next; (next = poll()) != null; handed++) {
            JobIntentService service = Robolectric.buildService(Class.forName(next.getComponent().getClassName())
                    .asSubclass(JobIntentService.class), next).create().get();
            // onHandleWork is protected, so it is reached by reflection.
            Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            Intent intent = next;
            // Each item runs on its own thread, so run() returns before the work ends. An
            // exception on that thread goes to the thread, not to run()'s caller.
            new Thread(() -> {
                try {
                    onHandleWork.invoke(service, intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }, "JobHost " + next.getComponent().getShortClassName()).start();
        }
        return handed;
    }

    private static Intent poll() {
        synchronized (work) {
            return work.poll();
        }
    }
}

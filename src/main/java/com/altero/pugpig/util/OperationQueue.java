/*
 * Runs Runnables in the order they are added, each on an AsyncTask background thread, and tells
 * observers about queue-size changes under the key "operationCount". operations and operationNames
 * are parallel lists kept index-aligned, and index 0 holds the operation being run or about to
 * run. Adding to an empty queue starts a Task. When a Task finishes, onPostExecute calls back into
 * the queue on the main thread, which removes that operation and starts the new head, so queued
 * work normally runs one operation after another.
 */
package com.altero.pugpig.util;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;

public class OperationQueue implements Observable
{
    private ArrayList<Runnable> operations;
    private Observable.ObservationManager observationManager;
    /**
     * Holds the name for the entry at the same index in operations; the name becomes the worker
     * thread's name.
     */
    public ArrayList<String> operationNames;

    public OperationQueue()
    {
        observationManager = new ObservationManager(this);
        operations = new ArrayList<Runnable>();
        operationNames = new ArrayList<String>();
    }

    public void addNamedOperation(String name, Runnable operation)
    {
        // Both lists change between the will/did notifications, so observers see one count change
        // per call.
        willChangeValueForKey("operationCount");
        operationNames.add(name);
        operations.add(operation);
        didChangeValueForKey("operationCount");

        // If the queue was empty before, start it off.
        if (operations.size() == 1)
        {
            // Only an operation added to an empty queue needs starting here; later ones are
            // started by finishedOperation as each predecessor completes. The Task constructor
            // starts execution itself.
            new Task(this, operationNames.get(0), operations.get(0));
        }
    }

    public void setMaxConcurrentOperationCount(int maxConcurrentOperationCount)
    {
        // Not implemented - always 1.
    }

    /**
     * Clears pending entries but does not stop a Task that is already running; when that Task
     * finishes, finishedOperation finds nothing to remove and so starts nothing.
     */
    public void cancelAllOperations()
    {
        willChangeValueForKey("operationCount");
        operationNames.clear();
        operations.clear();
        didChangeValueForKey("operationCount");
    }

    /**
     * Called from Task once it has completed.
     */
    private void finishedOperation(Runnable operation)
    {
        // Matching uses reference identity rather than equals, so a Runnable queued twice is
        // removed one entry at a time, earliest first.
        boolean found = false;
        for (int i = 0; i < operations.size(); ++i)
        {
            if (operations.get(i) == operation)
            {
                willChangeValueForKey("operationCount");
                operationNames.remove(i);
                operations.remove(i);
                didChangeValueForKey("operationCount");
                found = true;
                break;
            }
        }

        // Start the next operation in the queue if there is one.
        if (found && operations.size() > 0)
        {
            new Task(this, operationNames.get(0), operations.get(0));
        }
    }

    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context)
    {
        observationManager.addObserver(observer, keyPath, options, context);
    }

    @Override
    public void removeObserver(Object observerObject, String keyPath)
    {
        observationManager.removeObserver(observerObject, keyPath);
    }

    @Override
    public void willChangeValueForKey(String key)
    {
        observationManager.willChangeValueForKey(key);
    }

    @Override
    public void didChangeValueForKey(String key)
    {
        observationManager.didChangeValueForKey(key);
    }

    /**
     * The count includes the operation currently running, because an entry is removed only after
     * it finishes.
     */
    public int operationCount()
    {
        return operations.size();
    }

    /**
     * A background task that runs one queued operation.
     */
    private static class Task extends AsyncTask<Runnable, Object, Runnable>
    {
        private OperationQueue queue;
        private String name;

        public Task(OperationQueue queue, String name, Runnable operation)
        {
            this.queue = queue;
            this.name = name;
            // The operation is passed as the first vararg; doInBackground reads only param[0], so
            // the trailing null is ignored.
            execute(operation, null);
        }

        @Override
        protected Runnable doInBackground(Runnable ... param)
        {
            // A null or empty name leaves the thread's name unchanged.
            if (!TextUtils.isEmpty(name))
            {
                Thread.currentThread().setName(name);
            }

            Runnable operation = param[0];
            operation.run();
            return operation;
        }

        @Override
        protected void onPostExecute(Runnable result)
        {
            // onPostExecute runs on the main thread, so the queue's lists are changed from there
            // rather than from the worker.
            queue.finishedOperation(result);
        }
    }
}

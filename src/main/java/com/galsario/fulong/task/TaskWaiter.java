/*
 * Turns a task into a blocking call: it makes itself the task's listener, and await() starts the
 * task once and waits on this object until a notification reports finished or cancel() is called,
 * then returns the last reported result.
 */
package com.galsario.fulong.task;

public class TaskWaiter implements FulongTask.TaskListener {
    private final FulongTask task;
    private boolean started = false;
    private boolean stopped = false;
    private boolean finished = false;
    private int result;

    public TaskWaiter(FulongTask ptask) {
        task = ptask;
        task.setListener(this);
    }

    public FulongTask getTask() {
        return task;
    }

    public int await() {
        synchronized (this) {
            // If cancel came before waiting, await stops the task again and returns RESULT_UNKNOWN
            // without starting it.
            if (stopped) {
                task.stop();
                return FulongTask.RESULT_UNKNOWN;
            }

            if (!started) {
                started = true;
                task.start();
            }

            // Interrupts are ignored; cancel reaches onTaskStateChanged through stop(), which
            // leaves RESULT_CANCELED as the returned result.
            while (!finished && !stopped)
                try {
                    wait();
                } catch (InterruptedException ignored) {
                }
        }

        return result;
    }

    public synchronized void start() {
        started = true;
        task.start();
    }

    public synchronized void cancel() {
        stopped = true;
        task.stop();
        notifyAll();
    }

    @Override
    public synchronized void onTaskStateChanged(FulongTask task, int result, boolean finished) {
        this.result = result;
        this.finished = finished;
        notifyAll();
    }
}

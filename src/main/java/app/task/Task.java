package app.task;

/**
 * A unit of work handed to TaskDispatcher, run on a background thread or the main thread.
 */
public interface Task {
    void run();
}

package com.velvatra.core.threads;

/**
 * Runnable task that renames its thread, notifies an optional listener before and after
 * execute(), and carries a delay, an enabled flag and a state.
 */
public abstract class ThreadTask implements Runnable {

   /**
   * Listener for task lifecycle events.
   */
  public TaskListener listener;
  /**
   * Whether the task is enabled.
   */
  public boolean enabled = true;
  /**
   * Task delay execution time in milliseconds.
   */
  public long delayMillis = 0L;
  /**
   * Task name, applied to the executing thread.
   */
  public String threadName = "velvatra_default_thread";

  /**
   * Set the delay execution time in milliseconds.
   *
   * @param milliseconds Delay time in milliseconds.
   */
  public void setDelayMillis(long milliseconds) {
    // Only stored here. run() does not read the delay.
    this.delayMillis = milliseconds;
  }

  /**
   * Set the task name, applied to the executing thread.
   *
   * @param name Task name.
   */
  public void setThreadName(String name) {
    this.threadName = name;
  }

  /**
   * Executes the task with lifecycle event callbacks.
   */
  @Override
  public void run() {
    // The rename lasts only while the task runs. A pool worker gets its own name back, so
    // isThreadNamed checks such as isMediationThread still know it afterwards.
    Thread thread = Thread.currentThread();
    String workerName = thread.getName();
    thread.setName(threadName);
    try {
      if (listener != null) {
        listener.onTaskStart(this);
      }
      // If execute throws, onTaskEnd is skipped and the exception leaves run().
      execute();
      if (listener != null) {
        listener.onTaskEnd(this);
      }
    } finally {
      thread.setName(workerName);
    }
  }

  /**
   * Returns the delay execution time in milliseconds.
   *
   * @return Delay time in milliseconds.
   */
  public long getDelayMillis() {
    return delayMillis;
  }

  /**
   * Returns the task name.
   *
   * @return Task name.
   */
  public String getThreadName() {
    return threadName;
  }

  /**
   * Callback method triggered during task execution.
   *
   * @param msg A string message describing the event or state.
   */
  public void onEvent(String msg) {
  }

  /**
   * The core execution logic of the task.
   */
  public abstract void execute();

  /**
   * Task state: Newly created, not yet executed.
   */
  public static final int STATE_NEW = 1;

  /**
   * Task state: Currently running.
   */
  public static final int STATE_RUNNING = 2;

  /**
   * Task state: Execution completed.
   */
  public static final int STATE_DONE = 3;

  /**
   * Current task state.
   */
  public int state = STATE_NEW;

  /**
   * Sets a listener for task lifecycle events.
   */
  public void setListener(TaskListener listener) {
    // Only one listener is held. A new one replaces the old, and null disables callbacks.
    this.listener = listener;
  }
}

package com.velvatra.core.threads;

/**
 * Listener for Task lifecycle events.
 */
public interface TaskListener {

  /**
   * Called on the executing thread after it is renamed and before execute().
   */
  void onTaskStart(ThreadTask task);

  /**
   * Called only when execute() returns normally.
   */
  void onTaskEnd(ThreadTask task);
}

package com.wellerix.hivecommon.core;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The connection's thread pool; after each task it drops the worker thread's entry from
 * BackgroundFetcherExecutionContextMap, so a reused thread never finds a stale context.
 */
public class ThreadPoolExecutorExt extends ThreadPoolExecutor {

  public ThreadPoolExecutorExt(int in_corePoolSize, int in_maximumPoolSize, long in_keepAliveTime,
      TimeUnit in_unit, BlockingQueue<Runnable> in_workQueue) {
    super(in_corePoolSize, in_maximumPoolSize, in_keepAliveTime, in_unit, in_workQueue);
  }

  @Override
  protected void afterExecute(Runnable in_task, Throwable in_error) {
    super.afterExecute(in_task, in_error);
    // afterExecute runs on the worker thread and even when the task threw, so the entry removed is
    // the one that thread set.
    BackgroundFetcherExecutionContextMap.removeContext(Thread.currentThread().getId());
  }
}

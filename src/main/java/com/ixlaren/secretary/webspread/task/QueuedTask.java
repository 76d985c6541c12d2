package com.ixlaren.secretary.webspread.task;

/**
 * TaskQueue中排队的任务
 */
public interface QueuedTask extends Runnable {
}

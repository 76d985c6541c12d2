/*
 * A holder for a public, mutable LinkedList of QueuedTask that the constructor creates; callers
 * use items directly.
 */
package com.ixlaren.secretary.webspread.cache;

import com.ixlaren.secretary.webspread.task.QueuedTask;

import java.util.LinkedList;

public final class TaskQueue {

    /**
     * 任务队列
     */
    public LinkedList<QueuedTask> items;

    public TaskQueue() {
        if (null == this.items) {
            this.items = new LinkedList<>();
        }
    }

}

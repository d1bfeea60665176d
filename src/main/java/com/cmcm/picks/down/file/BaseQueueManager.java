/*
 * Runs queued download items one at a time on a background worker thread. Adding items appends
 * them under the queue's lock, or puts one at the front via handelQueueToFirst, and then makes
 * sure a worker is running. The worker takes the head item, passes it to doAction and pauses 100
 * ms between items. When it finds the queue empty it clears the manager's thread reference, calls
 * doFinish and exits, so the next add starts a new worker.
 */
package com.cmcm.picks.down.file;

import android.content.Context;
import android.util.Log;

import com.cmcm.picks.down.logic.bean.DownloadInfo;
import com.cmcm.utils.DebugLogger;

import java.util.Collection;
import java.util.LinkedList;

public abstract class BaseQueueManager {

	protected static final String TAG = "BaseQueueManager";
	private QueueThread thread = null;
	protected LinkedList<BaseQueue> queryObjects = new LinkedList<BaseQueue>();

	public void handelQueue(Collection<? extends BaseQueue> querys, Context context) {
		synchronized (queryObjects) {
			for (BaseQueue item : querys) {
				put(item);
			}
		}
		execute(context);
	}

	public void handelQueueToFirst(BaseQueue query, Context context) {
		synchronized (queryObjects) {
			if (query != null) {
				queryObjects.add(0, query);
			}
		}
		execute(context);
	}

	public void handelQueue(BaseQueue query, Context context) {
		synchronized (queryObjects) {
			put(query);
		}
		execute(context);
	}

	/**
	 * Not synchronized itself; callers hold the queryObjects lock, as the worker does.
	 */
	protected int getSize() {
		return queryObjects.size();
	}

	private void put(BaseQueue query) {
		if (query == null) {
			return;
		}
		queryObjects.add(query);
	}
	private BaseQueue get() {
		BaseQueue base = null;
		if (queryObjects.size() > 0) {
			base = queryObjects.get(0);
			queryObjects.remove(0);
		}
		return base;
	}

	/**
	 * A new worker is started only when none is alive or the current one has already found the
	 * queue empty.
	 */
	private void execute(Context context) {
		synchronized (queryObjects) {
			if (thread == null || !thread.isAlive()) {
				thread = new QueueThread(context);
				thread.isrun = true;
				thread.start();
			}
		}
	}

	/**
	 * With the queue emptied and the flag cleared, a running worker finishes its current item,
	 * still calls doFinish, and exits.
	 */
	public void Stop() {
		synchronized (queryObjects) {
			queryObjects.clear();
		}
		if (thread != null) {
			thread.isrun = false;
		}
	}

	public boolean doAction(Object object, Context context) {
		return false;
	}

	public void doFinish() {

	}

	private class QueueThread extends Thread {

		public boolean isrun = false;
		public Context context = null;

		public QueueThread(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			while (isrun) {
				int size = 0;
				BaseQueue temps = null;
				synchronized (queryObjects) {
					temps = get();
				}
				if (temps != null) 
				{	DownloadInfo downloadInfo=(DownloadInfo)temps;
					Log.e("pei", "down load title is "+downloadInfo.getAppname());
					doAction(temps, context);//任务下载
				}

				synchronized (queryObjects) {
					size = getSize();
					// Clears the reference only while it still points to this worker, so a newer
					// worker started in the meantime is not lost.
					if (size == 0 && BaseQueueManager.this.thread == this) {
						BaseQueueManager.this.thread = null;
					}
				}
				if (size == 0) {

					doFinish();
					isrun = false;
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
                        if(DebugLogger.isDebug){
                            e.printStackTrace();
                        }
					}
				}
			}
		}
	}
}

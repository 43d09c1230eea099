package com.zenretor.android.ubwall.lib;

import java.util.Vector;

/**
 * Executes Workers (Worker) in multi-threaded environment. It has a input queue
 * and spawns a number of threads. The class guarantees that up to
 * "T=maxCount" threads will run. If T Workers (Worker) are already running,
 * then a new one is added to the queue and executed later. If fewer than T
 * Workers are running, then Worker is launched immediately.
 * 
 * 
 */
public class WorkerFunnel {
	/**
	 * Number of running threads. Both count and queue are guarded by the queue monitor.
	 */
	private int count = 0;
	/**
	 * With 0 or less, addWorker only queues, and nothing ever runs.
	 */
	private int maxCount = 0;
	private final Vector<Worker> queue = new Vector<Worker>();

	/*
	 * Constructor
	 */
	public WorkerFunnel(int maxCount) {
		this.maxCount = maxCount;
	}

	/**
	 * Removes all pending Workers from the waiting queue
	 * 
	 */
	public void clearWorkers() {
		// Running workers are not stopped; only waiting ones are removed.
		synchronized (queue) {
			queue.clear();
			queue.notify();
		}
	}

	/*
	 * Perform a work in a new thread. When it completes, the next waiting
	 * Worker is started if there are less than MAX threads running
	 */
	private void runWorker(final Worker worker) {
		synchronized (queue) {
			// Raised before the thread starts, so a concurrent addWorker already sees the slot as
			// taken.
			count++;
		}
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Object workResult = null;
				try {
					workResult = worker.getThreadFunction().doWork();
				} catch (RuntimeException rte) {
					rte.toString();
				} catch (Exception ex) {
					ex.toString();
				} finally {
					synchronized (queue) {
						// Freeing the slot and starting the next worker happen under one lock. The
						// head of the queue goes first, so priority workers run before normal
						// ones.
						count--;
						if (queue.size() > 0) {
							if (count < maxCount) {
								Worker nextWorker = queue.firstElement();
								queue.removeElementAt(0);
								runWorker(nextWorker);
							}
						}
					}
					// Runs on the worker thread, outside the lock, after the next worker was
					// started. It receives null if doWork threw.
					if (worker.getCallBack() != null) {
						try {
							worker.getCallBack().onWorkDone(workResult);
						} catch (Exception ex) {
						}
					}
				}
			}
		};
		Thread th = new Thread(runnable);
		th.start();
	}

	/*
	 * Put the Worker into the waiting queue and execute if the number of
	 * running threads does not exceed MAX
	 */
	public void addWorker(final Worker worker) {
		synchronized (queue) {
			// runWorker is called while holding the lock, and since the monitor is reentrant its
			// own synchronized block does not block.
			if (count < maxCount)
				runWorker(worker);
			else
				queue.addElement(worker);
		}
	}

	/*
	 * Put the Worker into the in the beginning of queue and execute if the
	 * number of running threads does not exceed MAX
	 */
	public void addPriorityWorker(final Worker worker) {
		synchronized (queue) {
			if (count < maxCount)
				runWorker(worker);
			else
				queue.add(0, worker);
		}
	}
}

package com.zenretor.android.ubwall.lib;

/**
 * Pairs a task with an optional callback, and WorkerFunnel reads both through the package-private
 * getters.
 */
public class Worker {
	private IThreadFunction threadFct = null;
	private ICallBack callBack = null;

	public interface IThreadFunction {
		Object doWork();
	}

	public interface ICallBack {
		void onWorkDone(Object param);
	}

	/**
	 * The constructor for the class
	 * 
	 * @param threadFct
	 *            The function to be executed if free queue slots available
	 */
	public Worker(IThreadFunction threadFct) {
		// Without a callback, the value returned by doWork() is discarded.
		this.threadFct = threadFct;
	}

	/**
	 * The constructor for the class
	 * 
	 * @param threadFct
	 *            The function to be executed if free queue slots available
	 * @param callBack
	 *            The callback to be called after doWork() completes
	 */
	public Worker(IThreadFunction threadFct, ICallBack callBack) {
		this.threadFct = threadFct;
		this.callBack = callBack;
	}

	IThreadFunction getThreadFunction() {
		return threadFct;
	}

	ICallBack getCallBack() {
		return callBack;
	}
}

/*
 * Runs a SingleWorkerRunnable on a background thread and blocks the caller for up to timeout ms.
 * While a worker thread is alive, other StartWork calls join that thread instead of starting a new
 * one, and their own param is unused. The result is null on timeout, interruption, an exception in
 * the runnable, or a null return.
 */
package com.zenretor.android.ubwall.lib;

public class SingleWorker{
	private Object result = null;
	private Thread workingThread = null;
	private SingleWorkerRunnable workerRunnable = null;
	private int timeout = 60 * 1000;
	
	public interface SingleWorkerRunnable{
		public Object run(Object param);
	}
	
	public SingleWorker(SingleWorkerRunnable runnable, int timeout){
		this.timeout = timeout;
		workerRunnable = runnable;
	}
	
	public Object StartWork(final Object param){
		Runnable runnable = new Runnable() {
		    public void run() {
		    	Object r = null;
		    	try{
		    		r = workerRunnable.run(param);
		    	}catch (Exception e){}
		    	synchronized(SingleWorker.this){
		    		// The value is stored only while this thread is the registered worker or none
		    		// is registered, so a thread whose caller gave up after a timeout still writes
		    		// result.
		    		if (workingThread == null || workingThread == Thread.currentThread()){
		    			result = r;
		    		}
		    	}
		    }
		};
		
		Thread th;
		synchronized(this){
			if (workingThread == null || !workingThread.isAlive()){
				result = null;
				workingThread = new Thread(runnable);
				workingThread.start();
			}
			th = workingThread;
		}
		
		try{
			th.join(timeout);
		}
		catch (Exception e){
			synchronized(this){
				workingThread = null;
			}
			return null;
		}
		
		synchronized(this){
			workingThread = null;
			return th.isAlive() ? null : result;
		}
	}
}

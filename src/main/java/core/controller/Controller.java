package core.controller;

import core.util.AmountDoneListener;
import core.util.ExceptionHandler;
import core.util.Function;
import core.view.AbstractMainDialog;
import core.view.util.StatusBar;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton that runs each Function on its own thread, named after the function, and keeps it in
 * funcMap until its amount done reaches 1.0.
 */
public class Controller implements AmountDoneListener {
	private Controller() {
		
	}
	
	public static Controller getInstance() {
		return ControllerHolder.instance;
	}

	private static class ControllerHolder {
		private static Controller instance = new Controller();
	}
	
	// Worker threads remove their entries while the caller adds and looks up others.
	private ConcurrentHashMap<Function,Thread> funcMap = new ConcurrentHashMap<Function,Thread>();

	public void executeFunction(final Function f) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					if(!f.isRunnable()){
						throw new IllegalArgumentException("Some parameters are not propably set.\nPlease recheck your input.");
					}
					f.run();
					AbstractMainDialog.getInstance().getStatus().setStatusMode(StatusBar.SUCCESFULMODE);
				} catch (Exception e) {
					AbstractMainDialog.getInstance().getStatus().setStatusMode(StatusBar.EXCEPTIONMODE);
					ExceptionHandler.handleException(e);
				} finally {
					// Runs in finally, so the amount reaches 1.0 on success, on error and when
					// isRunnable fails.
					f.setAmountDone(1.0);
				}
			}
		});
		t.setName(f.toString());
		// Stored before start, so the entry exists before the thread can finish. An equal Function
		// replaces the earlier thread here. This controller listens, so the entry leaves funcMap
		// when the amount done reaches 1.0.
		funcMap.put(f, t);
		f.addAmountDoneListener(this);
		t.start();
	}
	
	public void abortExecution(Function f){
		Thread t = funcMap.get(f);
		if(t != null) t.interrupt();
		f.setAmountDone(f.getAmountDone());
	}

	public boolean isFunctionRunning(Function f){
		// An interrupted thread counts as not running, even before it has exited.
		Thread t = funcMap.get(f);
		if(t != null && !t.isInterrupted()){
			return true;
		}
		return false;
	}

	public void updateAmountDone(Function f, double amountDone) {
		if(amountDone >= 1.0){
			funcMap.remove(f);
		}
	}
	
	public void killAll(){
		for(Thread t : funcMap.values()){
			t.interrupt();
		}
	}
}

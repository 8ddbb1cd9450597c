package core.util;

import core.view.util.StdDialogs;

/**
 * All exceptions of the forcomp will be handled over this class
 * 
 *
 */
public class ExceptionHandler {
	
	
	/**
	 * This method handles the exceptions, creates dialogs to be
	 * more friendly to the user
	 * 
	 * @param e the occured exception e.g. during running the comparison
	 */
	public static void handleException(Exception e){
		if(e instanceof InterruptedException){
			//if comparison algorithms where interrupted 
			Runnable r = new Runnable(){
				// The dialog for an interruption is raised on a new thread, so this method returns
				// without waiting for it.
				public void run() {
					StdDialogs.error("Thread interrupted", e.getMessage());
				}
			};
			new Thread(r).start();
		}else if(e instanceof IllegalArgumentException){
			StdDialogs.error("Illegal arguments parsed", e.getMessage());
		}else{
			// The simple class name becomes the title, e.g. java.io.IOException gives
			// "IOException".
			StdDialogs.error(e.getClass().getName().substring(e.getClass().
					getName().lastIndexOf('.')+1), e.getMessage());
		}	
		e.printStackTrace();
	}
	
	public static void handleException(Exception e, String title){
		StdDialogs.error(title, e.getMessage());	
		e.printStackTrace();
	}
	
	public static void handleException(Exception e, String title, String message){
		StdDialogs.error(title, message);	
		// e may be null, in which case only the dialog is shown.
		if(e!=null)
		e.printStackTrace();
	}

}

package core.controller;

import static org.junit.Assert.assertFalse;

import core.TestProgram;
import core.util.Function;

import org.junit.Test;

/**
 * The Controller runs a Function on its own thread and forgets it once it has finished.
 */
public class ControllerTest {

	@Test
	public void finishedFunctionIsNoLongerRunning() throws Exception {
		TestProgram.start();
		Function f = new Function() {
			public void run() {
			}

			public boolean isRunnable() {
				return true;
			}
		};
		Controller.getInstance().executeFunction(f);
		for (int i = 0; i < 50 && Controller.getInstance().isFunctionRunning(f); i++)
			Thread.sleep(100);
		assertFalse(Controller.getInstance().isFunctionRunning(f));
	}
}

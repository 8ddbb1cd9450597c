/*
 * Base for the main tabs: the constructor stores the shared Controller and status bar, then has
 * the subclass build its view and settings, and run() hands the subclass's Function to the
 * controller after resetting the global status bar.
 */
package core.view.panels.main;

import core.controller.Controller;
import core.util.Function;
import core.view.AbstractMainDialog;
import core.view.util.StatusBar;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * All Main-LeftPanels against a security-function should implement this controller
 * 
 *
 */
public abstract class AbstractMainPanel extends JPanel{

	private static final long serialVersionUID = 8862667279279862844L;
	
	protected Controller controller;
	
	private JTabbedPane tabPane;
	
	protected StatusBar status;
	
	/**
	 * initDialogView runs here, before a subclass's own field initializers, so subclass fields
	 * assigned there must have no initializer or they are overwritten.
	 */
	public AbstractMainPanel(StatusBar status) {
		controller = Controller.getInstance();
		this.status = status;
        initDialogView();
        initDialogSettings();
    }
	
	public JTabbedPane getTabPane() {
		return tabPane;
	}
	public void setTabPane(JTabbedPane tabPane) {
		this.tabPane = tabPane;
	}

	public void run() {
		Function func = getFunction();
		// The status bar gets NORMALMODE and the function before execution starts.
		AbstractMainDialog.getInstance().getStatus().setStatusMode(StatusBar.NORMALMODE);
		AbstractMainDialog.getInstance().getStatus().setFunc(func);
		controller.executeFunction(func);
	}

	protected abstract void initDialogView();

	protected abstract void initDialogSettings();
	
	protected abstract String getActionName();

	protected abstract Function getFunction();

}

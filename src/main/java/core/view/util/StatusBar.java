package core.view.util;

import core.controller.Controller;
import core.util.AmountDoneListener;
import core.util.Function;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EtchedBorder;

/**
 * This class represents the status bar of the main window. It shows a progressbar,
 * the status and a cancel button when an action is running.<br>
 * <br>
 * <b>Hint:</b> <code>StatusBar</code> needs a {@link Function} which reports 
 * its amount done to interact properly. 
 *
 *
 */
public class StatusBar extends JPanel implements AmountDoneListener {
	
	/**
	 * Auto generated serial ID.
	 */
	private static final long serialVersionUID = -7716819837621500221L;

	
	/**
	 * This flag means the status text is shown simple and without any color usage.
	 */
	public static final int NORMALMODE = 0;
	
	/**
	 * If this flag is set, a successful execution or round will make the status text green.
	 */
	public static final int SUCCESFULMODE = 1;
	
	/**
	 * If this flag is set, an Exception in the given round will make the status text red.
	 */
	public static final int EXCEPTIONMODE = 2;
	
	
	/**
	 * This is the Color which is used by default for the status text
	 * of this bar. This value is set by the constructor by browsing 
	 * the current foreground color of the JLabel.
	 */
	private Color stdLabelForegroundColor;
	
	
	/**
	 * Shows the status text. If there is nothing to show it is empty.
	 */
	private JLabel status;
	
	/**
	 * This progress bar is only active when the {@link #func} is active
	 * and has enabled the aborting feature. (So a 'Cancel' button is
	 * shown.)
	 */
	private JProgressBar progress;
	
	/**
	 * This button allows aborting a process and is only active 
	 * when the is a {@link #func} which runs non blocking and with 
	 * isAbortable enabled.
	 */
	private JButton cancel;

	/**
	 * Currently running function or <code>null</code>
	 */
	private Function func;


	/**
	 * Both icons come from the classpath. ImageIcon throws on the null URL that getResource
	 * returns when a resource is missing.
	 */
	private final ImageIcon stopIcon_active;
	private final ImageIcon stopIcon_inactive;

	
	
	/**
	 * Creates a new instance of this class. If you want to show a "simple"
	 * action, then this is all you have to initialize. For complete support
	 * to the function, please call 
	 * <code>setFunc(Function func)</code>.
	 * 
	 * @param text the initial text to show in the status bar JLabel
	 */
	public StatusBar(String text) {
		// loading icons
		stopIcon_active = new ImageIcon( StatusBar.class.getResource("/resources/stop_active.png") );
		stopIcon_inactive = new ImageIcon( StatusBar.class.getResource("/resources/stop_inactive.png") );
		
		// status text:
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();
		
		// One constraints object is reused for all three components. GridBagLayout stores a copy
		// on each addLayoutComponent, so later changes do not affect cells already added.
		cons.insets = new Insets(4, 5, 4, 5);
		cons.gridx = 0;
		cons.gridy = 0;
		cons.weightx = 1.0D;
		cons.anchor = GridBagConstraints.WEST;
		status = new JLabel(text, JLabel.LEFT);
		gridbag.addLayoutComponent(status, cons);
		add(status);
		// The label's initial colour is saved so NORMALMODE can restore the look-and-feel default
		// after green or red.
		stdLabelForegroundColor = status.getForeground();
		
		// progress bar:
		cons.gridx = 1;
		// Only the status label has horizontal weight, so it takes all extra width and the
		// progress bar and button keep their preferred size.
		cons.weightx = 0;
		cons.anchor = GridBagConstraints.EAST;	// EAST = RIGHT
		progress = new JProgressBar();
		progress.setIndeterminate(true);	// presumable the deadline is unknown
		gridbag.addLayoutComponent(progress, cons);
		add(progress);
		
		// cancel button:
		cons.gridx = 2;
		
		cancel = new JButton(stopIcon_inactive);
		// A disabled JButton still delivers mouse events, so the isEnabled check below is what
		// stops clicks after a function has finished or been aborted.
		cancel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// if the current function is really active, disable the button again and 
				// inform the controller to abort the execution:
				if(func != null && cancel.isEnabled()) {
					// The button is disabled after the abort request so a second click cannot send
					// another request.
					Controller.getInstance().abortExecution(func);
					cancel.setIcon(stopIcon_inactive);
					cancel.setEnabled(false);
				}
			}
		});
		// setLayout runs after all components and their constraints are registered on the gridbag.
		gridbag.addLayoutComponent(cancel, cons);
		add(cancel);
		
		// apply the layout, the border and make it opaque:
		setLayout(gridbag);
		setBorder(new EtchedBorder());
		setOpaque(true);
	}
	
	
	
	/**
	 * Returns the current text of the status JLabel. 
	 * 
	 * @return the current text
	 * @see JLabel#getText() 
	 */
	public String getText() {
		return status.getText();
	}
	
	
	
	/**
	 * Sets a new text for the status JLabel.
	 * 
	 * @param newText the new text
	 * @see JLabel#setText(String)
	 */
	public void setText(String newText) {
		status.setText(newText);
	}

	
	
	/**
	 * Sets the status text field to the new mode with the given color to highlight
	 * some behaviour or a mode which should be shown. <code>mode</code> can be the 
	 * following values: {@link #NORMALMODE}, {@link #SUCCESFULMODE}, {@link #EXCEPTIONMODE}
	 * 
	 * @param mode the mode to set for the status text
	 */
	public void setStatusMode(int mode) {
		// A mode other than the three constants leaves the colour unchanged.
		if (mode == StatusBar.NORMALMODE)
			status.setForeground(stdLabelForegroundColor);
		else if (mode == StatusBar.SUCCESFULMODE)
			status.setForeground(new Color(82, 134, 64));
		else if (mode == StatusBar.EXCEPTIONMODE)
			status.setForeground(Color.RED);
	}

	
	
	/**
	 * Sets the function which this statusbar just runs for showing its progress
	 * on this action and sets the abort button active.
	 * 
	 * @param func the function running in this statusbar
	 */
	public void setFunc(Function func) {
		// func must not be null. This bar registers as a listener on every function it is given.
		// Reports from earlier functions are ignored, because updateAmountDone compares against
		// the current func.
		this.func = func;
		func.addAmountDoneListener(this);
		cancel.setIcon(stopIcon_active);
		cancel.setEnabled(true);
		// The bar stays indeterminate while the function runs. updateAmountDone stops the
		// animation when it finishes.
		progress.setIndeterminate(true);
	}
	
	
	
	/**
	 * Only updates if there is the function of interest, checks if the function is finished
	 * (so if 100% are done or the function isn't running anymore) and then disables
	 * the cancel button and stops the progress bar.
	 */
	public void updateAmountDone(Function func, double amountDone) {
		// this.func is non-null here because only setFunc registers this listener. Finished means
		// an amount of exactly 1.0, or the controller reporting that the function no longer runs.
		if(this.func.equals(func) && (amountDone == 1 || !Controller.getInstance().isFunctionRunning(func))) {
			cancel.setIcon(stopIcon_inactive);
			cancel.setEnabled(false);
			progress.setIndeterminate(false);
		}
	}

	
	
}

/*
 * Builds a bordered Swing form that picks a file and an overwrite count, and hands the run request
 * to the owning WipeMainPanel. The constructor lays out a label and FilePanel row, four radio
 * buttons in one ButtonGroup for the iteration count, and a "Delete File" button. Clicking the
 * button calls the owner's run(), which can then read the choice through getFile and
 * getIterationCount.
 */
package core.view.panels.help;

import core.view.panels.main.WipeMainPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;

public class WipePanel extends JPanel {

	private static final long serialVersionUID = 9151974127405253696L;

	// Overwrite iteration counts for each security level
	private static final int ITERATIONS_FEW = 2;
	/**
	 * The radio button labels spell out these same counts as text, so changing a value here also
	 * means changing its label.
	 */
	private static final int ITERATIONS_MANY = 32;
	private static final int ITERATIONS_DEFAULT = 8;
	private static final int ITERATIONS_PARANOID = 128;

	/**
	 * Owner set once by the constructor; its run() is what the Delete button triggers.
	 */
	private WipeMainPanel wipeDialog;
	private JButton runButton;
	private JLabel fileLabel, securityLevelLabel;
	private FilePanel file;
	private JRadioButton fewIterationsButton, defaultIterationsButton,
			manyIterationsButton, paranoidIterationsButton;
	private ButtonGroup iterationsButtons;

	public WipePanel(WipeMainPanel wipe) {
		wipeDialog = wipe;
		initPanelView();
	}

	private void initPanelView() {
		GridBagLayout gridbag = new GridBagLayout();
		// One constraints object is reused and changed for every component, which works because
		// GridBagLayout stores its own copy when each component is registered.
		GridBagConstraints cons = new GridBagConstraints();
		cons.insets = new Insets(2, 10, 2, 10);
		cons.fill = GridBagConstraints.HORIZONTAL;
		cons.gridx = 0;
		cons.gridy = 0;
		cons.weightx = 0;
		cons.anchor = GridBagConstraints.EAST;
		fileLabel = new JLabel("File", JLabel.RIGHT);
		// Constraints are registered straight on the layout object because it is only installed on
		// the panel at the end, so add() alone would not carry them.
		gridbag.addLayoutComponent(fileLabel, cons);
		add(fileLabel);

		cons.gridx = 1;
		cons.gridy = 0;
		cons.weightx = 0;
		cons.anchor = GridBagConstraints.WEST;
		file = new FilePanel(FilePanel.OPEN);
		gridbag.addLayoutComponent(file, cons);
		add(file);

		cons.gridx = 0;
		cons.gridy = 1;
		cons.weightx = 0;
		cons.anchor = GridBagConstraints.EAST;
		securityLevelLabel = new JLabel("Select security level:", JLabel.RIGHT);
		gridbag.addLayoutComponent(securityLevelLabel, cons);
		add(securityLevelLabel);

		// The group makes the four radio buttons mutually exclusive, so at most one count is
		// selected at a time.
		iterationsButtons = new ButtonGroup();

		cons.gridx = 1;
		cons.gridy = 1;
		fewIterationsButton = new JRadioButton("low security (2 Iterations)");
		iterationsButtons.add(fewIterationsButton);
		gridbag.addLayoutComponent(fewIterationsButton, cons);
		add(fewIterationsButton);

		cons.gridx = 1;
		cons.gridy = 2;
		defaultIterationsButton = new JRadioButton(
				"medium security (8 Iterations)");
		iterationsButtons.add(defaultIterationsButton);
		gridbag.addLayoutComponent(defaultIterationsButton, cons);
		// Preselecting medium means that, until the user picks another button, getIterationCount
		// returns 8 and iterationSelected returns true.
		defaultIterationsButton.setSelected(true);
		add(defaultIterationsButton);

		cons.gridx = 1;
		cons.gridy = 3;
		manyIterationsButton = new JRadioButton(
				"high security (32 Iterations)");
		iterationsButtons.add(manyIterationsButton);
		gridbag.addLayoutComponent(manyIterationsButton, cons);
		add(manyIterationsButton);

		cons.gridx = 1;
		cons.gridy = 4;
		paranoidIterationsButton = new JRadioButton(
				"Paranoid security (128 Iterations)");
		iterationsButtons.add(paranoidIterationsButton);
		gridbag.addLayoutComponent(paranoidIterationsButton, cons);
		add(paranoidIterationsButton);

		cons.gridx = 1;
		cons.gridy = 5;
		cons.weightx = 0;
		cons.anchor = GridBagConstraints.WEST;
		runButton = new JButton("Delete File");
		runButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The run request is forwarded only while the clicked button is enabled.
				if (((JButton) e.getSource()).isEnabled())
					wipeDialog.run();
			}
		});
		gridbag.addLayoutComponent(runButton, cons);
		add(runButton);

		// Installing the layout here applies every constraint registered above. Component
		// positions then follow gridx and gridy: column 0 holds labels and column 1 holds
		// controls, rows 0 to 5.
		setLayout(gridbag);
		setBorder(new EtchedBorder());
	}

	/**
	 * Returns the file selected for wiping.
	 */
	public File getFile() {
		return file.getFile();
	}

	/**
	 * Returns the overwrite iteration count for the selected security level.
	 */
	public int getIterationCount() {
		// Checks go low, high, paranoid in turn. Anything else, including medium or no selection,
		// falls through to 8.
		if (fewIterationsButton.isSelected())
			return ITERATIONS_FEW;
		else if (manyIterationsButton.isSelected())
			return ITERATIONS_MANY;
		else if (paranoidIterationsButton.isSelected())
			return ITERATIONS_PARANOID;

		return ITERATIONS_DEFAULT;

	}

	/**
	 * Verifies that some security level has been selected.
	 */
	public boolean iterationSelected() {
		// Returns true when any of the four buttons is selected, and false only if the group has
		// no selection.
		if (fewIterationsButton.isSelected()
				|| manyIterationsButton.isSelected()
				|| paranoidIterationsButton.isSelected()
				|| defaultIterationsButton.isSelected())
			return true;

		return false;
	}

}

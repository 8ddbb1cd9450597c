/*
 * Shows a read-only about box: a panel holding a tabbed pane with an information tab, a
 * participants tab and a license tab. The constructor calls initialize, which adds the tabbed
 * pane. Each component is built lazily by its own private getter, which creates it on the first
 * call, stores it in a field and returns that same instance afterwards. The getters chain
 * downward: asking for the tabbed pane builds the tab panels, those build their scroll panes, and
 * the scroll panes build the text areas.
 */
package core.view.panels.help;

/**
 * This is a help-panel about the FlexiCrypt.
 * 
 */
public class AboutDescriptionPanel extends javax.swing.JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Null until getJTabbedPane first runs. Every component field below follows the same rule: its
	 * getter sets it once and then reuses it, so no getter builds a second instance.
	 */
	private javax.swing.JTabbedPane jTabbedPane = null;
	private javax.swing.JPanel infoPanel = null;
	private javax.swing.JPanel participantsPanel = null;
	private javax.swing.JPanel licencePanel = null;
	private javax.swing.JTextArea infoTextArea = null;

	private javax.swing.JTextArea participantsTextArea = null;

	private javax.swing.JScrollPane licenceScrollPane = null;

	private javax.swing.JTextArea licenceTextArea = null;

	private javax.swing.JScrollPane infoScrollPane = null;

	/**
	 * This is the default constructor
	 */
	public AboutDescriptionPanel() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setLayout(new java.awt.BorderLayout());
		// This sets only the initial bounds; a parent layout manager that lays this panel out
		// replaces them.
		this.setSize(300, 200);
		// Placing the tabbed pane in CENTER of the BorderLayout lets it take all of the panel's
		// space.
		this.add(getJTabbedPane(), java.awt.BorderLayout.CENTER);

	}

	/**
	 * This method initializes jTabbedPane
	 * 
	 * @return javax.swing.JTabbedPane
	 */
	private javax.swing.JTabbedPane getJTabbedPane() {
		if (jTabbedPane == null) {
			jTabbedPane = new javax.swing.JTabbedPane();
			// Tabs are added in this order, so Info is index 0 and is the tab shown first. The
			// null arguments mean no icon and no tooltip.
			jTabbedPane.addTab("Info", null, getInfoPanel(), null);
			jTabbedPane.addTab("Participants", null, getParticipantsPanel(),
					null);
			jTabbedPane.addTab("License", null, getLicencePanel(), null);
		}
		return jTabbedPane;
	}

	/**
	 * This method initializes infoPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private javax.swing.JPanel getInfoPanel() {
		if (infoPanel == null) {
			infoPanel = new javax.swing.JPanel();
			infoPanel.setLayout(new java.awt.BorderLayout());
			// Only the info panel gets a component name; addTab takes the tab title from its own
			// first argument, not from this name.
			infoPanel.setName("Info");
			infoPanel.add(getInfoScrollPane(), java.awt.BorderLayout.CENTER);
		}
		return infoPanel;
	}

	/**
	 * This method initializes participantsPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private javax.swing.JPanel getParticipantsPanel() {
		if (participantsPanel == null) {
			participantsPanel = new javax.swing.JPanel();
			participantsPanel.setLayout(new java.awt.BorderLayout());
			// Unlike the other two tabs, this text area is added without a scroll pane, so it
			// cannot be scrolled and any content taller than the tab stays out of view.
			participantsPanel.add(getParticipantsTextArea(),
					java.awt.BorderLayout.CENTER);
		}
		return participantsPanel;
	}

	/**
	 * This method initializes licencePanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private javax.swing.JPanel getLicencePanel() {
		if (licencePanel == null) {
			licencePanel = new javax.swing.JPanel();
			licencePanel.setLayout(new java.awt.BorderLayout());
			licencePanel.add(getLicenceScrollPane(), java.awt.BorderLayout.CENTER);
		}
		return licencePanel;
	}

	/**
	 * This method initializes infoTextArea
	 * 
	 * @return javax.swing.JTextArea
	 */
	private javax.swing.JTextArea getInfoTextArea() {
		if (infoTextArea == null) {
			infoTextArea = new javax.swing.JTextArea();
			// The text is set once here and this class never changes it; each double newline
			// produces a blank line between paragraphs.
			infoTextArea.setText("FlexiCrypt Version 1.1\n\n"
							+ "FlexiCrypt is a free cryptographical tool based upon "
							+ "the crytographical provider FlexiProvider published "
							+ "by the Darmstadt University of Technology.\n\n"
							+ "It enables you to fullfil following tasks:\n"
							+ " - Generate and manage your keys and certificates\n"
							+ " - Encrypt and decrypt any files\n"
							+ " - Sign any files and verify their signatures\n"
							+ " - Securely wipe files from your disk\n"
							+ " - Compute hash values\n"
							+ " - Estimate the fastest algorithms on your machine\n"
							+ " - Export and import keys and certificates\n\n"
							+ "The CA view of FlexiCrypt enables you to:\n"
							+ " - Generate and sign certificates of users and\n"
							+ " - revoke known certificates");
			// Line wrapping, combined with the scroll pane's HORIZONTAL_SCROLLBAR_NEVER policy,
			// makes long sentences wrap at the viewport width; setWrapStyleWord below makes the
			// breaks fall between words rather than inside them.
			infoTextArea.setLineWrap(true);
			// Read-only; the text can still be selected.
			infoTextArea.setEditable(false);
			infoTextArea.setWrapStyleWord(true);
		}
		return infoTextArea;
	}

	/**
	 * This method initializes participantsTextArea
	 * 
	 * @return javax.swing.JTextArea
	 */
	private javax.swing.JTextArea getParticipantsTextArea() {
		if (participantsTextArea == null) {
			participantsTextArea = new javax.swing.JTextArea();
			participantsTextArea.setText("FlexiCrypt was developed by the \"FlexiRiders\" group.\n"
							+ "It participants are:\n"
							+ " - Alex Morgan\n"
							+ " - Chris Taylor\n"
							+ " - Jordan Lee\n"
							+ " - Sam Parker\n\n"
							+ "You can contact the developers by using the email address\n"
							+ "devs@lists.example");
			// With no scroll pane around this area, wrapping is the only thing that keeps long
			// lines within the tab width.
			participantsTextArea.setLineWrap(true);
			participantsTextArea.setEnabled(true);
			participantsTextArea.setEditable(false);
			participantsTextArea.setWrapStyleWord(true);
		}
		return participantsTextArea;
	}

	/**
	 * This method initializes licenceScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private javax.swing.JScrollPane getLicenceScrollPane() {
		if (licenceScrollPane == null) {
			licenceScrollPane = new javax.swing.JScrollPane();
			// With no horizontal bar and line wrapping on the text area, the viewport width drives
			// the wrapping. The vertical bar keeps its default as-needed policy, so it still
			// appears when the text is taller than the view.
			licenceScrollPane
					.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			// This is the only call to getLicenceTextArea, so the license text area is first
			// created here.
			licenceScrollPane.setViewportView(getLicenceTextArea());
		}
		return licenceScrollPane;
	}

	/**
	 * This method initializes licenceTextArea
	 * 
	 * @return javax.swing.JTextArea
	 */
	private javax.swing.JTextArea getLicenceTextArea() {
		if (licenceTextArea == null) {
			licenceTextArea = new javax.swing.JTextArea();
			licenceTextArea
					.setText("Copyright (c) 2006 Chris Taylor\n"
							+ "Copyright (c) 2006-2007 Sam Parker\n"
							+ "Copyright (c) 2006 Jordan Lee\n"
							+ "Copyright (c) 2006 Alex Morgan\n\n"
							+ "FlexiCrypt is free software; you can redistribute it "
							+ "and/or modify it under the terms of the GNU General "
							+ "Public License as published by the Free Software "
							+ "Foundation; either version 2 of the License, or (at "
							+ "your option) any later version.\n\n"
							+ "FlexiCrypt is distributed in the hope that it will be "
							+ "useful, but WITHOUT ANY WARRANTY; without even the "
							+ "implied warranty of MERCHANTABILITY or FITNESS FOR A "
							+ "PARTICULAR PURPOSE.  See the GNU General Public "
							+ "License for more details.");
			licenceTextArea.setLineWrap(true);
			licenceTextArea.setEditable(false);
			licenceTextArea.setWrapStyleWord(true);
		}
		return licenceTextArea;
	}

	/**
	 * This method initializes infoScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private javax.swing.JScrollPane getInfoScrollPane() {
		if (infoScrollPane == null) {
			infoScrollPane = new javax.swing.JScrollPane();
			infoScrollPane
					.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			// As with the license pane, this is the only call to getInfoTextArea, so the info text
			// area is first created here.
			infoScrollPane.setViewportView(getInfoTextArea());
		}
		return infoScrollPane;
	}

}

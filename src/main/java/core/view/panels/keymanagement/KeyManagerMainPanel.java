/*
 * Builds the key manager as a tab pane with seven panels: four key viewers, import, secret key
 * generation and certificate generation. Each panel shares this panel's status bar and is told
 * which tab pane holds it.
 */
package core.view.panels.keymanagement;

import core.util.Function;
import core.view.panels.main.AbstractMainPanel;
import core.view.util.StatusBar;

import java.awt.GridLayout;

import javax.swing.JTabbedPane;
import javax.swing.border.EtchedBorder;

/**
 * Main dialog of the key manager. Displays several tabs.
 * 
 */
public class KeyManagerMainPanel extends AbstractMainPanel {

	private static final long serialVersionUID = -8175862986405226131L;
	private JTabbedPane tabs; // pane for different key management tabs

	public KeyManagerMainPanel(final StatusBar status) {
		super(status);
	}

	@Override
	protected void initDialogView() {
		this.tabs = new JTabbedPane();

		// One variable is reused for every tab, and each panel gets the tab pane before it is
		// added.
		AbstractMainPanel view = new KeyViewMainPanel(this.status);
		view.setTabPane(this.tabs);
		this.tabs.add("Key Viewer", view);

		view = new KeyViewCertPanel(this.status);
		view.setTabPane(this.tabs);
		this.tabs.add("Key Viewer (Certificates)", view);

		view = new KeyViewSecretPanel(this.status);
		view.setTabPane(this.tabs);
		this.tabs.add("Key Viewer (Secret Keys)", view);

		view = new KeyViewPairPanel(this.status);
		view.setTabPane(this.tabs);
		this.tabs.add("Key Viewer (Key Pairs)", view);

		view = new ImportKeyCertMainPanel(this.status);
		view.setTabPane(this.tabs);
		this.tabs.add("Import key/cert", view);

		view = new GenerateSecretKeyMainPanel(this.status);
		view.setTabPane(this.tabs);
		this.tabs.add("Generate secret key", view);

		view = new GenerateCertMainPanel(this.status);
		view.setTabPane(this.tabs);
		this.tabs.add("Generate certificate", view);

		this.add(this.tabs);
		// A one-cell grid lets the tab pane fill the whole panel.
		this.setLayout(new GridLayout(1, 1));
		this.setBorder(new EtchedBorder());
	}

	@Override
	protected void initDialogSettings() {
		// nothing to do here
	}

	@Override
	protected String getActionName() {
		return "key managing";
	}

	@Override
	protected Function getFunction() {
		// The panel has no action of its own; all work is done by its tabs.
		return Function.EMPTYFUNCTION;
	}

	/**
	 * Sets the selection of the tabs to the first one.
	 */
	public void showView() {
		// Selects the "Key Viewer" tab; the tabs exist only once initDialogView has run.
		this.tabs.setSelectedIndex(0);
	}
}

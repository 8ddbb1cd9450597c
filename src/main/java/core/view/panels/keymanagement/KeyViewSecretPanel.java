package core.view.panels.keymanagement;

import core.view.util.KeyCertComboBox;
import core.view.util.StatusBar;

/**
 * Key view that lists only the secret keys, without CRLs.
 */
public class KeyViewSecretPanel extends KeyViewMainPanel {

	private static final long serialVersionUID = -7730519318843566112L;

	/**
	 * Creates the view and registers it with the KeyStoreProvider.
	 *
	 * @param status the status bar of the main window
	 */
	public KeyViewSecretPanel(StatusBar status) {
		super(status);
	}

	@Override
	protected int entryTypeMask() {
		return KeyCertComboBox.SECRET_ENTRY_TYPE;
	}

	@Override
	protected boolean showsCrls() {
		return false;
	}
}

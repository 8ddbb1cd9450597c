package core.view.panels.keymanagement;

import core.view.util.KeyCertComboBox;
import core.view.util.StatusBar;

/**
 * Key view that lists only the key pairs (private keys with their certificates), without CRLs.
 */
public class KeyViewPairPanel extends KeyViewMainPanel {

	private static final long serialVersionUID = 2284960781253740345L;

	/**
	 * Creates the view and registers it with the KeyStoreProvider.
	 *
	 * @param status the status bar of the main window
	 */
	public KeyViewPairPanel(StatusBar status) {
		super(status);
	}

	@Override
	protected int entryTypeMask() {
		return KeyCertComboBox.PRIVATE_AND_CERTIFICATE_ENTRY_TYPE;
	}

	@Override
	protected boolean showsCrls() {
		return false;
	}
}

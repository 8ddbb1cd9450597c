package core.view.panels.keymanagement;

import core.view.util.KeyCertComboBox;
import core.view.util.StatusBar;

/**
 * Key view that lists only the trusted certificates (also CSRs and signed CSRs), without CRLs.
 */
public class KeyViewCertPanel extends KeyViewMainPanel {

	private static final long serialVersionUID = 5187403217765943291L;

	/**
	 * Creates the view and registers it with the KeyStoreProvider.
	 *
	 * @param status the status bar of the main window
	 */
	public KeyViewCertPanel(StatusBar status) {
		super(status);
	}

	@Override
	protected int entryTypeMask() {
		return KeyCertComboBox.CERTIFICATE_ENTRY_TYPE;
	}

	@Override
	protected boolean showsCrls() {
		return false;
	}
}

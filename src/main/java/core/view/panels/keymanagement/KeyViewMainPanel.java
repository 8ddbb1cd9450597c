package core.view.panels.keymanagement;

import codec.x509.X509Crl;

import core.crypto.SimplePrincipal;
import core.model.KeyStoreProvider;
import core.util.Function;
import core.util.Quicksort;
import core.util.StringTools;
import core.view.AbstractMainDialog;
import core.view.panels.keymanagement.KeyViewMouseAdapters.DeleteCRLMouseAdapter;
import core.view.panels.keymanagement.KeyViewMouseAdapters.DeleteEntryMouseAdapter;
import core.view.panels.keymanagement.KeyViewMouseAdapters.ExportCRLMouseAdapter;
import core.view.panels.keymanagement.KeyViewMouseAdapters.ExportEntryCSRMouseAdapter;
import core.view.panels.keymanagement.KeyViewMouseAdapters.ExportEntryMouseAdapter;
import core.view.panels.keymanagement.KeyViewMouseAdapters.IllegalArgumentMouseAdapter;
import core.view.panels.keymanagement.KeyViewMouseAdapters.SignCSRMouseAdapter;
import core.view.panels.keymanagement.KeyViewMouseAdapters.ViewPropertiesCRLMouseAdapter;
import core.view.panels.keymanagement.KeyViewMouseAdapters.ViewPropertiesMouseAdapter;
import core.view.panels.main.AbstractMainPanel;
import core.view.util.KeyCertComboBox;
import core.view.util.StatusBar;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/**
 * Lists the entries of the KeyStore and its CRLs, one row each, with buttons for the actions that
 * fit the row (properties, export, delete, CSR export or signing). Follows every change of the
 * KeyStoreProvider. Subclasses narrow the list by overriding {@link #entryTypeMask()} and
 * {@link #showsCrls()}.
 */
public class KeyViewMainPanel extends AbstractMainPanel implements Observer {

	private static final long serialVersionUID = -3261542946125587413L;

	/**
	 * Holds one row per entry and CRL. Built in initDialogView, which runs before field
	 * initialisers, so it must not have one.
	 */
	private JPanel rows;

	/**
	 * Creates the view and registers it with the KeyStoreProvider.
	 *
	 * @param status the status bar of the main window
	 */
	public KeyViewMainPanel(StatusBar status) {
		super(status);
		KeyStoreProvider.getInstance().addObserver(this);
	}

	/**
	 * The kinds of entries listed, as a mask of the KeyCertComboBox entry types.
	 *
	 * @return 7 for all entries
	 */
	protected int entryTypeMask() {
		return KeyCertComboBox.SECRET_ENTRY_TYPE | KeyCertComboBox.CERTIFICATE_ENTRY_TYPE
				| KeyCertComboBox.PRIVATE_AND_CERTIFICATE_ENTRY_TYPE;
	}

	/**
	 * Whether the CRLs are listed below the entries.
	 *
	 * @return true
	 */
	protected boolean showsCrls() {
		return true;
	}

	@Override
	protected void initDialogView() {
		rows = new JPanel(new GridLayout(0, 1));
		// The rows stay at the top instead of being stretched over the whole height.
		JPanel top = new JPanel(new BorderLayout());
		top.add(rows, BorderLayout.NORTH);
		setLayout(new BorderLayout());
		add(new JScrollPane(top), BorderLayout.CENTER);
		setBorder(new EtchedBorder());
		updateRows();
	}

	@Override
	protected void initDialogSettings() {
		setEnabled(true);
		setVisible(true);
	}

	@Override
	protected String getActionName() {
		return "key viewing";
	}

	@Override
	protected Function getFunction() {
		return Function.EMPTYFUNCTION;
	}

	/**
	 * Rebuilds the rows on the event thread when the entries, the CRLs or the read-only state
	 * change.
	 */
	@Override
	public void update(Observable o, Object arg) {
		if (arg.equals(KeyStoreProvider.KEY_UPDATE) || arg.equals(KeyStoreProvider.ACCESS_UPDATE)) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateRows();
				}
			});
		}
	}

	/**
	 * One line of the view: its sort label and its component.
	 */
	private static class Row {
		String label;
		JPanel panel;

		Row(String label, JPanel panel) {
			this.label = label;
			this.panel = panel;
		}
	}

	/**
	 * Reads the entries and CRLs from the KeyStoreProvider and replaces the rows.
	 */
	private void updateRows() {
		KeyStoreProvider ksp = KeyStoreProvider.getInstance();
		ArrayList<Row> entryRows = new ArrayList<Row>();
		try {
			Enumeration<String> aliases = ksp.getAllAliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// One unreadable entry must not hide the others.
				try {
					Row row = entryRow(alias, ksp.getEntry(alias));
					if (row != null)
						entryRows.add(row);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			// the KeyStore changed while it was read; the next update shows the rest
		}
		ArrayList<Row> crlRows = new ArrayList<Row>();
		if (showsCrls()) {
			for (X509Crl crl : new ArrayList<X509Crl>(ksp.getCrls()))
				crlRows.add(crlRow(crl));
		}

		rows.removeAll();
		addSorted(entryRows);
		addSorted(crlRows);
		if (rows.getComponentCount() == 0)
			rows.add(new JLabel("No entries."));
		rows.revalidate();
		rows.repaint();
	}

	/**
	 * Adds the rows sorted by their labels.
	 */
	private void addSorted(List<Row> list) {
		Row[] array = list.toArray(new Row[0]);
		final Collator collator = Collator.getInstance();
		new Quicksort().sort(array, new Comparator<Row>() {
			@Override
			public int compare(Row a, Row b) {
				return collator.compare(a.label, b.label);
			}
		});
		for (Row row : array)
			rows.add(row.panel);
	}

	/**
	 * Builds the row of one entry, or returns null if its kind is not listed here. The alias reads
	 * "owner:type:n".
	 */
	private Row entryRow(String alias, KeyStore.Entry entry) {
		int first = alias.indexOf(':');
		int last = alias.lastIndexOf(':');
		String owner = StringTools.firstLetterUpperCaseOfEachWord(first < 0 ? alias : alias.substring(0, first));
		String tag = first < last ? alias.substring(first + 1, last) : "";
		String name = first < 0 ? owner : owner + " #" + alias.substring(last + 1);

		String kind;
		String algo;
		X509Certificate cert = null;
		int mask = entryTypeMask();
		if (entry instanceof KeyStore.SecretKeyEntry) {
			if ((mask & KeyCertComboBox.SECRET_ENTRY_TYPE) == 0)
				return null;
			kind = "secret key";
			algo = ((KeyStore.SecretKeyEntry) entry).getSecretKey().getAlgorithm();
		} else if (entry instanceof KeyStore.TrustedCertificateEntry) {
			if ((mask & KeyCertComboBox.CERTIFICATE_ENTRY_TYPE) == 0)
				return null;
			kind = tag.equals("csr") ? "CSR" : tag.equals("signed csr") ? "signed CSR" : "certificate";
			cert = (X509Certificate) ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate();
			algo = cert.getSigAlgName();
		} else if (entry instanceof KeyStore.PrivateKeyEntry) {
			if ((mask & KeyCertComboBox.PRIVATE_AND_CERTIFICATE_ENTRY_TYPE) == 0)
				return null;
			kind = "key pair";
			cert = (X509Certificate) ((KeyStore.PrivateKeyEntry) entry).getCertificate();
			algo = cert.getSigAlgName();
		} else {
			return null;
		}

		String label = name + ": " + kind + ": " + algo;
		if (cert != null && KeyStoreProvider.getInstance().getRevokedSerials().contains(cert.getSerialNumber()))
			label += " (revoked)";

		JPanel row = rowPanel(label);
		addAction(row, "Properties", new ViewPropertiesMouseAdapter(alias, entry, status));
		addAction(row, "Export", new ExportEntryMouseAdapter(alias, entry, status));
		if (entry instanceof KeyStore.PrivateKeyEntry)
			addAction(row, "Export CSR", new ExportEntryCSRMouseAdapter(name, alias, entry, status, this));
		if (kind.equals("CSR"))
			addSignCSRAction(row, new SignCSRMouseAdapter(name, kind, alias, entry, status));
		if (KeyStoreProvider.getInstance().isReadOnly())
			addAction(row, "Delete", new IllegalArgumentMouseAdapter("The KeyStore is read-only. Entries cannot be deleted.", status));
		else
			addAction(row, "Delete", new DeleteEntryMouseAdapter(alias, name, kind, status));
		return new Row(label, row);
	}

	/**
	 * Builds the row of one CRL, named after the common name of its issuer.
	 */
	private Row crlRow(X509Crl crl) {
		String name = new SimplePrincipal(crl.getIssuerDN()).getCommonName();
		if (name == null)
			name = "unknown issuer";
		String label = "CRL: " + name;
		JPanel row = rowPanel(label);
		addAction(row, "Properties", new ViewPropertiesCRLMouseAdapter(crl, status));
		addAction(row, "Export", new ExportCRLMouseAdapter(name, crl, status));
		addAction(row, "Delete", new DeleteCRLMouseAdapter(name, crl, status));
		return new Row(label, row);
	}

	/**
	 * Creates a row panel that starts with the label.
	 */
	private JPanel rowPanel(String label) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 1));
		row.add(new JLabel(label));
		return row;
	}

	/**
	 * Adds a small button that runs the adapter once per click.
	 */
	private void addAction(JPanel row, String text, final MouseAdapter adapter) {
		JButton button = new JButton(text);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				adapter.mouseClicked(null);
			}
		});
		row.add(button);
	}

	/**
	 * Adds the button for signing a CSR, which is refused outside CA mode. The mode is read on
	 * click, because the main window may not exist yet when the rows are built.
	 */
	private void addSignCSRAction(JPanel row, final SignCSRMouseAdapter sign) {
		final MouseAdapter refused = new IllegalArgumentMouseAdapter("CSRs can only be signed in CA mode.", status);
		JButton button = new JButton("Sign CSR");
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				(AbstractMainDialog.getInstance().isCA() ? sign : refused).mouseClicked(null);
			}
		});
		row.add(button);
	}
}

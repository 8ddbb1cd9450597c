/*
 * Shows a read-only dialog with the details of one key store entry, or of the key store
 * certificates whose serials a CRL lists. The first constructor picks a panel builder by entry
 * type (secret key, trusted certificate, or private key with its certificate) and makes that panel
 * the content pane. The second constructor lists a CRL's revoked serials in a combo box, looks
 * each chosen serial up through the KeyStoreProvider singleton, and rewrites shared label fields
 * through updateView. While the dialog is open its owner frame is disabled and unfocusable. The
 * Close buttons, the window's close request and a failed first constructor all go through close(),
 * which gives the owner back and disposes the dialog.
 */
package core.view.panels.keymanagement;

import codec.x509.CRLEntry;
import codec.x509.X509Crl;

import core.crypto.Certificates;
import core.crypto.SimplePrincipal;
import core.model.KeyStoreProvider;
import core.util.ExceptionHandler;
import core.util.StringTools;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.SecretKey;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * The dialog is not made modal; the owner is blocked by disabling it in the constructors and
 * re-enabling it in close().
 */
public class KeyCertPropertyViewer extends JDialog
{
	private static final long serialVersionUID = 1489347305849549606L;

	/**
	 * Frame to re-enable on close; it stays null when the first constructor gets a null owner, and
	 * close() then skips the owner steps.
	 */
	private Frame owner;
	/**
	 * Alias and certificate currently shown by the CRL view; only the CRL constructor and its
	 * combo-box listener set them, and updateView reads them.
	 */
	private String alias;
	private X509Certificate cert;
	/**
	 * Value labels of the CRL view, kept as fields so updateView can rewrite their text when
	 * another serial is chosen; the entry panels use local labels instead.
	 */
	private JLabel type;
	private JLabel internalID;
	private JLabel sigAlg;
	private JLabel CN;
	private JLabel orga;
	private JLabel orgaUnit;
	private JLabel city;
	private JLabel country;
	private JLabel email;
	private JLabel time;
	private JTextArea pubCode;

	/**
	 * Any exception a panel builder throws is rethrown after the dialog is closed, e.g. a
	 * ClassCastException when a certificate is not X.509.
	 */
	public KeyCertPropertyViewer(Frame owner, String alias, KeyStore.Entry entry) throws Exception
	{
		super(owner, "Propertiy viewer");
		// The default locale is English while the panel is built, so the DateFormat LONG dates
		// read in English; the finally block restores the old default on every exit, including the
		// early return. The default is JVM-wide, so other threads also see English meanwhile.
		Locale old = Locale.getDefault();
		Locale.setDefault(Locale.ENGLISH);
		try
		{
			// Disabling the owner gives modal-like blocking; close() undoes both calls.
			if (owner != null)
			{
				this.owner = owner;
				owner.setEnabled(false);
				owner.setFocusable(false);
			}
			JPanel content = new JPanel();
			// Each known entry type replaces this placeholder panel; the else branch returns
			// before it is used.
			if (entry instanceof KeyStore.SecretKeyEntry)
				content = getSecretKeyPanel(alias,
						((KeyStore.SecretKeyEntry) entry).getSecretKey());
			else if (entry instanceof KeyStore.TrustedCertificateEntry)
				content = getCertPanel(alias,
						(X509Certificate) ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate());
			else if (entry instanceof KeyStore.PrivateKeyEntry)
			{
				// Each chain certificate is cast to X509Certificate; a non-X.509 one raises
				// ClassCastException, which the catch below turns into close() and a rethrow.
				Certificate[] certChain = ((KeyStore.PrivateKeyEntry) entry).getCertificateChain();
				X509Certificate[] chain = new X509Certificate[certChain.length];
				for (int i = 0; i < certChain.length; i++)
					chain[i] = (X509Certificate) certChain[i];
				content = getPrivateWithChainPanel(alias,
						((KeyStore.PrivateKeyEntry) entry).getPrivateKey(),
						(X509Certificate) ((KeyStore.PrivateKeyEntry) entry).getCertificate(),
						chain);
			}
			else
			{
				// close() re-enables the owner for an unknown entry type, and nothing is shown.
				ExceptionHandler.handleException(null,"Unknown entry type", "The properties of the chosen entry can not be viewed.");
				close();
				return;
			}

			// The panel replaces the content pane, then pack() sizes the dialog to the panel's
			// preferred size before it is centred on the owner and shown.
			content.setOpaque(true);
			setContentPane(content);

			setEnabled(true);
			setResizable(false);
			pack();
			setLocationRelativeTo(owner);
			setVisible(true);
		}
		catch (Exception e)
		{
			// Re-enables the owner before the exception leaves, so a failed build does not leave
			// the frame locked.
			close();
			throw e;
		}
		finally
		{
			Locale.setDefault(old);
		}
	}
	
	/**
	 * Builds the CRL view. Owner methods are called here without a null check, so owner must not
	 * be null; the dialog itself is created without an owner or a title, and its dates follow the
	 * current default locale.
	 */
	public KeyCertPropertyViewer(Frame owner, X509Crl crl)
	{
		this.owner = owner;
		owner.setEnabled(false);
		owner.setFocusable(false);
		
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();
		cons.insets = new Insets(4, 4, 4, 4);
		cons.fill = GridBagConstraints.HORIZONTAL;
		
		// Grid row counter; each detail row increments it and puts its caption in column 0 and its
		// value in column 1.
		int line = 0;
		
		JPanel p = new JPanel();
		
		cons.gridx = 0;
		cons.gridy = line;
		JLabel lab = new JLabel("Certificates serial:", SwingConstants.RIGHT);
		// addLayoutComponent copies the constraints into the GridBagLayout, so changing cons for
		// the next cell does not move this one; the layout is attached to the panel only at the
		// end.
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		
		cons.gridx = 1;
		cons.gridy = line;
		final JComboBox box = new JComboBox();
		// Items are added before the listener is registered, so the automatic selection of the
		// first added serial runs no lookup; that serial is looked up directly below instead.
		for (Object o : crl.getRevokedCertificates())
			box.addItem(((CRLEntry) o).getSerialNumber());
		box.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				// One change fires a DESELECTED and a SELECTED event; only the SELECTED one runs
				// the lookup and updateView.
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;

				// Combo items are the BigInteger serials taken from the CRL entries, so the cast
				// holds for every item.
				BigInteger serial = (BigInteger)box.getSelectedItem();
				
				try
				{
					// Private-key entries are searched first and trusted-certificate entries only
					// when none matches, so a serial found in both shows the private-key entry's
					// certificate and alias.
					KeyStore.Entry entry = KeyStoreProvider.getInstance().getPrivateKeyEntryByCertificateId(serial);
					X509Certificate cert;
					if (entry == null)
					{
						entry = KeyStoreProvider.getInstance().getTrustedCertificateEntryByCertificateId(serial);
						if (entry == null)
							throw new CertificateException("The certificate represented by the chosen serial is not\npresent in your KeyStore.");
						cert = (X509Certificate) ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate();
					}
					else
						cert = (X509Certificate) ((KeyStore.PrivateKeyEntry) entry).getCertificate();

					// The alias comes from the found entry, so the identifier row and the CSR
					// check follow the chosen certificate.
					KeyCertPropertyViewer.this.alias = KeyStoreProvider.getInstance().getAlias(entry);
					KeyCertPropertyViewer.this.cert = cert;
					updateView();
				}
				catch (Exception ex)
				{
					// A serial absent from the key store leaves the previous certificate's details
					// on screen and only reports the error.
					ExceptionHandler.handleException(ex);
				}
			}
		});
		gridbag.addLayoutComponent(box, cons);
		p.add(box);
		
		line++;
		// With items present this is the first serial, which DefaultComboBoxModel selected when it
		// was added; with an empty CRL it is null.
		BigInteger serial = (BigInteger)box.getSelectedItem();
		try
		{
			KeyStore.Entry entry = KeyStoreProvider.getInstance().getPrivateKeyEntryByCertificateId(serial);
			X509Certificate cert;
			if (entry == null)
			{
				entry = KeyStoreProvider.getInstance().getTrustedCertificateEntryByCertificateId(serial);
				if (entry == null)
					throw new CertificateException("The certificate represented by the chosen serial is not\npresent in your KeyStore.");
				cert = (X509Certificate) ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate();
			}
			else
				cert = (X509Certificate) ((KeyStore.PrivateKeyEntry) entry).getCertificate();

			KeyCertPropertyViewer.this.alias = KeyStoreProvider.getInstance().getAlias(entry);
			KeyCertPropertyViewer.this.cert = cert;
		}
		catch (Exception e)
		{
			// Fresh empty labels keep the fields non-null; when the CRL has serials, the rows
			// built below replace them.
			type = new JLabel();
			internalID = new JLabel();
			sigAlg = new JLabel();
			CN = new JLabel();
			orga = new JLabel();
			orgaUnit = new JLabel();
			city = new JLabel();
			country = new JLabel();
			email = new JLabel();
			time = new JLabel();
			pubCode = new JTextArea();
			this.cert = null;
			this.alias = null;

			ExceptionHandler.handleException(e);
		}
		// The detail rows are built whenever the CRL lists a serial. cert and alias are the fields
		// set in the try block, not its locals; they are null when the lookup of the first serial
		// failed, and the rows then show no certificate until a serial that is present is chosen.
		if (box.getItemCount() > 0)
		{
			
			cons.gridx = 0;
			cons.gridy = line;
			lab = new JLabel("Type:", SwingConstants.RIGHT);
			gridbag.addLayoutComponent(lab, cons);
			p.add(lab);
			
			cons.gridx = 1;
			cons.gridy = line;
			// alias is tested for null first because a failed lookup leaves it null and isCsr
			// would dereference it.
			if (alias != null && isCsr(alias))
				type = new JLabel("CSR", SwingConstants.LEFT);
			else
				type = new JLabel("Certifiacte", SwingConstants.LEFT);
			gridbag.addLayoutComponent(type, cons);
			p.add(type);
			
			line++;
			cons.gridx = 0;
			cons.gridy = line;
			lab = new JLabel("Internal identifier:", SwingConstants.RIGHT);
			gridbag.addLayoutComponent(lab, cons);
			p.add(lab);
			
			cons.gridx = 1;
			cons.gridy = line;
			internalID = new JLabel(alias, SwingConstants.LEFT);
			gridbag.addLayoutComponent(internalID, cons);
			p.add(internalID);
			
			line++;
			cons.gridx = 0;
			cons.gridy = line;
			lab = new JLabel("Sign algorithm:", SwingConstants.RIGHT);
			gridbag.addLayoutComponent(lab, cons);
			p.add(lab);
			
			cons.gridx = 1;
			cons.gridy = line;
			// After a failed lookup cert is null, so this row and the subject rows below start
			// empty.
			sigAlg = new JLabel(cert == null ? "" : cert.getSigAlgName(), SwingConstants.LEFT);
			gridbag.addLayoutComponent(sigAlg, cons);
			p.add(sigAlg);
			
			line++;
			SimplePrincipal princ = cert == null ? new SimplePrincipal() : new SimplePrincipal(cert.getSubjectDN());
			cons.gridx = 0;
			cons.gridy = line;
			lab = new JLabel("Common name:", SwingConstants.RIGHT);
			gridbag.addLayoutComponent(lab, cons);
			p.add(lab);
			
			cons.gridx = 1;
			cons.gridy = line;
			CN = new JLabel(
					princ.getCommonName() == null ? "" : princ.getCommonName(),
							SwingConstants.LEFT);
			gridbag.addLayoutComponent(CN, cons);
			p.add(CN);
			
			line++;
			cons.gridx = 0;
			cons.gridy = line;
			lab = new JLabel("Organisation:", SwingConstants.RIGHT);
			gridbag.addLayoutComponent(lab, cons);
			p.add(lab);
			
			cons.gridx = 1;
			cons.gridy = line;
			orga = new JLabel(
					princ.getOrganization() == null ? "" : princ.getOrganization(),
							SwingConstants.LEFT);
			gridbag.addLayoutComponent(orga, cons);
			p.add(orga);
			
			line++;
			cons.gridx = 0;
			cons.gridy = line;
			lab = new JLabel("Organisation unit:", SwingConstants.RIGHT);
			gridbag.addLayoutComponent(lab, cons);
			p.add(lab);
			
			cons.gridx = 1;
			cons.gridy = line;
			orgaUnit = new JLabel(
					princ.getOrganizationUnit() == null ? "" : princ.getOrganizationUnit(),
							SwingConstants.LEFT);
			gridbag.addLayoutComponent(orgaUnit, cons);
			p.add(orgaUnit);
			
			line++;
			cons.gridx = 0;
			cons.gridy = line;
			lab = new JLabel("City:", SwingConstants.RIGHT);
			gridbag.addLayoutComponent(lab, cons);
			p.add(lab);
			
			cons.gridx = 1;
			cons.gridy = line;
			city = new JLabel(
					princ.getLocationCity() == null ? "" : princ.getLocationCity(),
							SwingConstants.LEFT);
			gridbag.addLayoutComponent(city, cons);
			p.add(city);
			
			line++;
			cons.gridx = 0;
			cons.gridy = line;
			lab = new JLabel("Country:", SwingConstants.RIGHT);
			gridbag.addLayoutComponent(lab, cons);
			p.add(lab);
			
			cons.gridx = 1;
			cons.gridy = line;
			country = new JLabel(
					princ.getCountry() == null ? "" : princ.getCountry(),
							SwingConstants.LEFT);
			gridbag.addLayoutComponent(country, cons);
			p.add(country);
			
			line++;
			cons.gridx = 0;
			cons.gridy = line;
			lab = new JLabel("Email:", SwingConstants.RIGHT);
			gridbag.addLayoutComponent(lab, cons);
			p.add(lab);
			
			cons.gridx = 1;
			cons.gridy = line;
			try
			{
				// The certificate is re-parsed from its DER encoding into the codec
				// X509Certificate that Certificates.getEmail takes; a null cert or a parse error
				// ends in the catch and leaves the row empty.
				email = new JLabel(Certificates.getEmail(new codec.x509.X509Certificate(cert.getEncoded())) == null
						? "" : Certificates.getEmail(new codec.x509.X509Certificate(cert.getEncoded())), SwingConstants.LEFT);
			}
			catch (Exception e)
			{
				email = new JLabel("", SwingConstants.LEFT);
			}
			gridbag.addLayoutComponent(email, cons);
			p.add(email);
			
			line++;
			cons.gridx = 0;
			cons.gridy = line;
			lab = new JLabel("Validity:", SwingConstants.RIGHT);
			gridbag.addLayoutComponent(lab, cons);
			p.add(lab);
			String notBefore, notAfter;
			// Each date is formatted on its own, so a failure on one side prints "unknown" for
			// that side only; with a null cert both sides read "unknown".
			try
			{
				Date date = cert.getNotBefore();
				DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
				notBefore = df.format(date);
			}
			catch (Exception e)
			{
				notBefore = "unknown";
			}
			try
			{
				Date date = cert.getNotAfter();
				DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
				notAfter = df.format(date);
			}
			catch (Exception e)
			{
				notAfter = "unknown";
			}
			cons.gridx = 1;
			cons.gridy = line;
			time = new JLabel(notBefore + " to " + notAfter, SwingConstants.LEFT);
			// checkValidity compares against the current time; an out-of-range certificate turns
			// the label red and appends a suffix such as " (expired)", while a null cert only
			// turns it red through the NullPointerException branch.
			try
			{
				cert.checkValidity();
			}
			catch (CertificateExpiredException e)
			{
				time.setForeground(Color.RED);
				time.setText(time.getText() + " (expired)");
			}
			catch (CertificateNotYetValidException e)
			{
				time.setForeground(Color.RED);
				time.setText(time.getText() + " (not yet valid)");
			}
			catch (NullPointerException npe)
			{
				time.setForeground(Color.RED);
			}
			gridbag.addLayoutComponent(time, cons);
			p.add(time);
			
			line++;
			// b is null when no certificate was found and is handed to StringTools as it is.
			byte[] b = cert == null ? null : cert.getPublicKey().getEncoded();
			cons.gridx = 0;
			cons.gridy = line;
			lab = new JLabel("Encoded public key:", SwingConstants.RIGHT);
			gridbag.addLayoutComponent(lab, cons);
			p.add(lab);
			
			cons.gridx = 1;
			cons.gridy = line;
			// Four rows by forty columns sets the area's preferred size; longer key dumps scroll
			// inside the JScrollPane.
			pubCode = new JTextArea(4, 40);
			pubCode.setEditable(false);
			pubCode.setText(StringTools.getFormatedStringOfBytes(b, "box"));
			JScrollPane scroll = new JScrollPane(pubCode);
			gridbag.addLayoutComponent(scroll, cons);
			p.add(scroll);
			
			line++;
			cons.gridx = 1;
			cons.gridy = line;
			JButton close = new JButton("Close");
			close.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					close();
				}
			});
			gridbag.addLayoutComponent(close, cons);
			p.add(close);
			
			line++;
			// The gridbag is set only here, so an empty CRL leaves the panel with JPanel's default
			// FlowLayout, holding just the serial caption and the empty combo box and no Close
			// button; closing the window still goes through processWindowEvent.
			p.setLayout(gridbag);
			
		}
		add(p);
		
		// Points the combo box at the first serial, the one the rows above were built from.
		if (box.getItemCount() > 0)
			box.setSelectedIndex(0);
		
		p.setOpaque(true);
		setEnabled(true);
		setResizable(false);
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}
	
	/**
	 * Tells whether the alias is a CSR's. The text between the first and the last ':' of the
	 * alias is a type tag; for "name:csr:7" it is "csr". With fewer than two ':' there is no tag,
	 * and the entry reads as a certificate.
	 */
	private static boolean isCsr(String alias)
	{
		return alias.indexOf(':') < alias.lastIndexOf(':')
				&& alias.substring(alias.indexOf(':') + 1, alias.lastIndexOf(':')).equals("csr");
	}
	
	/**
	 * Rewrites every value label of the CRL view from the alias and cert fields. It runs only
	 * after a successful lookup, so both are non-null here; its steps mirror the row building in
	 * the CRL constructor but set text on the existing labels instead of adding components.
	 */
	private void updateView()
	{
		if (isCsr(alias))
			type.setText("CSR");
		else
			type.setText("Certificate");
		internalID.setText(alias);
		sigAlg.setText(cert.getSigAlgName());
		SimplePrincipal princ = new SimplePrincipal(cert.getSubjectDN());
		// A name part that SimplePrincipal returns as null is passed straight to setText, and the
		// JLabel then shows no text.
		CN.setText(princ.getCommonName());
		orga.setText(princ.getOrganization());
		orgaUnit.setText(princ.getOrganizationUnit());
		city.setText(princ.getLocationCity());
		country.setText(princ.getCountry());
		try
		{
			email.setText(Certificates.getEmail(new codec.x509.X509Certificate(cert.getEncoded())) == null
					? "" : Certificates.getEmail(new codec.x509.X509Certificate(cert.getEncoded())));
		}
		catch (Exception e)
		{
			email.setText("");
		}
		String notBefore, notAfter;
		try
		{
			Date date = cert.getNotBefore();
			DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
			notBefore = df.format(date);
		}
		catch (Exception e)
		{
			notBefore = "unknown";
		}
		try
		{
			Date date = cert.getNotAfter();
			DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
			notAfter = df.format(date);
		}
		catch (Exception e)
		{
			notAfter = "unknown";
		}
		time.setText(notBefore + " to " + notAfter);
		// Red from a previously shown certificate is reset to the plain label colour.
		time.setForeground(sigAlg.getForeground());
		try
		{
			cert.checkValidity();
		}
		catch (CertificateExpiredException e)
		{
			time.setForeground(Color.RED);
			time.setText(time.getText() + " (expired)");
		}
		catch (CertificateNotYetValidException e)
		{
			time.setForeground(Color.RED);
			time.setText(time.getText() + " (not yet valid)");
		}
		catch (NullPointerException npe)
		{
			time.setForeground(Color.RED);
		}
		// The key dump is guarded as a whole; any failure empties the area rather than leaving the
		// previous certificate's key on screen.
		try
		{
			byte[] b = cert.getPublicKey().getEncoded();
			pubCode.setText(StringTools.getFormatedStringOfBytes(b, "box"));
		}
		catch (Exception e)
		{
			pubCode.setText("");
		}
	}

	@Override
	protected void processWindowEvent(WindowEvent e)
	{
		// Closing is routed to close() and not passed to super, so the default close operation
		// never runs and the owner is re-enabled before dispose.
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
			close();
		else
			super.processWindowEvent(e);
	}

	/**
	 * Undoes the owner lock set by the constructors and disposes the dialog; transferFocus asks
	 * AWT to move keyboard focus on from the owner.
	 */
	private void close()
	{
		if (owner != null)
		{
			owner.setEnabled(true);
			owner.setFocusable(true);
			owner.transferFocus();
		}
		dispose();
	}

	/**
	 * Builds the symmetric-key rows and the Close button; the rows use fixed gridy values 0 to 6
	 * instead of a counter.
	 */
	private JPanel getSecretKeyPanel(String alias, SecretKey secretKey)
	{
		JPanel p = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();
		cons.insets = new Insets(4, 4, 4, 4);
		cons.fill = GridBagConstraints.HORIZONTAL;
		cons.gridx = 0;
		cons.gridy = 0;
		JLabel lab = new JLabel("Type:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = 0;
		lab = new JLabel("Symmetric key", SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 0;
		cons.gridy = 1;
		lab = new JLabel("Owner:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = 1;
		// The owner name is the alias text before the first ':', e.g. "bob:aes:1" gives "bob"
		// before StringTools changes its case; an alias without ':' makes substring(0, -1) throw,
		// and the constructor then closes and rethrows.
		String name = alias.substring(0, alias.indexOf(':'));
		lab = new JLabel(StringTools.firstLetterUpperCaseOfEachWord(name), SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 0;
		cons.gridy = 2;
		lab = new JLabel("Internal identifier:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = 2;
		lab = new JLabel(alias, SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 0;
		cons.gridy = 3;
		lab = new JLabel("Key algorithm:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = 3;
		lab = new JLabel(secretKey.getAlgorithm(), SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 0;
		cons.gridy = 4;
		lab = new JLabel("Strength (in bits):", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		// Strength is the encoded length in bits, e.g. a 16-byte key shows 128; the same bytes
		// fill the encoded-key area.
		byte[] b = secretKey.getEncoded();
		cons.gridx = 1;
		cons.gridy = 4;
		lab = new JLabel(b.length * 8 + "", SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 0;
		cons.gridy = 5;
		lab = new JLabel("Encoded key:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = 5;
		JTextArea area = new JTextArea(4, 40);
		area.setEditable(false);
		area.setText(StringTools.getFormatedStringOfBytes(b, "box"));
		JScrollPane scroll = new JScrollPane(area);
		gridbag.addLayoutComponent(scroll, cons);
		p.add(scroll);
		cons.gridx = 1;
		cons.gridy = 6;
		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				close();
			}
		});
		gridbag.addLayoutComponent(close, cons);
		p.add(close);

		p.setLayout(gridbag);
		return p;
	}

	/**
	 * Builds the trusted-certificate rows: a type from the alias tag via isCsr, the serial, the
	 * alias, the signature algorithm, subject name parts, email, validity and the encoded public
	 * key. Date and email failures fall back to "unknown" or empty text; the serial, subject and
	 * public-key calls are unguarded and their exceptions reach the constructor.
	 */
	private JPanel getCertPanel(String alias, X509Certificate cert) throws CertificateEncodingException,
			NoSuchAlgorithmException
			{
		JPanel p = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();
		cons.insets = new Insets(4, 4, 4, 4);
		cons.fill = GridBagConstraints.HORIZONTAL;

		int line = 0;

		cons.gridx = 0;
		cons.gridy = line;
		JLabel lab = new JLabel("Type:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		if (isCsr(alias))
			lab = new JLabel("CSR", SwingConstants.LEFT);
		else
			lab = new JLabel("Certifiacte", SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Serial number:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		lab = new JLabel(cert.getSerialNumber().toString(), SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Internal identifier:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		lab = new JLabel(alias, SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Sign algorithm:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		lab = new JLabel(cert.getSigAlgName(), SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		// SimplePrincipal splits the subject DN into the parts shown in the next rows; a missing
		// part shows as empty text.
		SimplePrincipal princ = new SimplePrincipal(cert.getSubjectDN());
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Common name:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		lab = new JLabel(
				princ.getCommonName() == null ? "" : princ.getCommonName(),
						SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Organisation:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		lab = new JLabel(
				princ.getOrganization() == null ? "" : princ.getOrganization(),
						SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Organisation unit:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		lab = new JLabel(
				princ.getOrganizationUnit() == null ? "" : princ.getOrganizationUnit(),
						SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("City:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		lab = new JLabel(
				princ.getLocationCity() == null ? "" : princ.getLocationCity(),
						SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Country:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		lab = new JLabel(
				princ.getCountry() == null ? "" : princ.getCountry(),
						SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Email:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		try
		{
			lab = new JLabel(Certificates.getEmail(new codec.x509.X509Certificate(cert.getEncoded())) == null
					? "" : Certificates.getEmail(new codec.x509.X509Certificate(cert.getEncoded())), SwingConstants.LEFT);
		}
		catch (Exception e)
		{
			lab = new JLabel("", SwingConstants.LEFT);
		}
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Validity:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		String notBefore, notAfter;
		try
		{
			Date date = cert.getNotBefore();
			DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
			notBefore = df.format(date);
		}
		catch (Exception e)
		{
			notBefore = "unknown";
		}
		try
		{
			Date date = cert.getNotAfter();
			DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
			notAfter = df.format(date);
		}
		catch (Exception e)
		{
			notAfter = "unknown";
		}
		cons.gridx = 1;
		cons.gridy = line;
		lab = new JLabel(notBefore + " to " + notAfter, SwingConstants.LEFT);
		try
		{
			cert.checkValidity();
		}
		catch (CertificateExpiredException e)
		{
			lab.setForeground(Color.RED);
			lab.setText(lab.getText() + " (expired)");
		}
		catch (CertificateNotYetValidException e)
		{
			lab.setForeground(Color.RED);
			lab.setText(lab.getText() + " (not yet valid)");
		}
		catch (NullPointerException npe)
		{
			lab.setForeground(Color.RED);
		}
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		byte[] b = cert.getPublicKey().getEncoded();
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Encoded public key:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		cons.gridx = 1;
		cons.gridy = line;
		JTextArea area = new JTextArea(4, 40);
		area.setEditable(false);
		area.setText(StringTools.getFormatedStringOfBytes(b, "box"));
		JScrollPane scroll = new JScrollPane(area);
		gridbag.addLayoutComponent(scroll, cons);
		p.add(scroll);

		line++;
		cons.gridx = 1;
		cons.gridy = line;
		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				close();
			}
		});
		gridbag.addLayoutComponent(close, cons);
		p.add(close);

		line++;
		p.setLayout(gridbag);
		return p;
	}

	/**
	 * Builds the private-key view: the same certificate rows as getCertPanel for the entry's own
	 * certificate, with a fixed type and an extra area for the private key's encoding.
	 */
	private JPanel getPrivateWithChainPanel(String alias, PrivateKey privateKey, X509Certificate cert,
			X509Certificate[] chain) throws CertificateEncodingException
	{
		JPanel p = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();
		cons.insets = new Insets(4, 4, 4, 4);
		cons.fill = GridBagConstraints.HORIZONTAL;

		int line = 0;

		cons.gridx = 0;
		cons.gridy = line;
		JLabel lab = new JLabel("Type:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		lab = new JLabel("Certifiacte", SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Serial number:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		lab = new JLabel(cert.getSerialNumber().toString(), SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Internal identifier:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		lab = new JLabel(alias, SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Sign algorithm:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		lab = new JLabel(cert.getSigAlgName(), SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		SimplePrincipal princ = new SimplePrincipal(cert.getSubjectDN());
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Common name:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		lab = new JLabel(
				princ.getCommonName() == null ? "" : princ.getCommonName(),
						SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Organisation:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		lab = new JLabel(
				princ.getOrganization() == null ? "" : princ.getOrganization(),
						SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Organisation unit:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		lab = new JLabel(
				princ.getOrganizationUnit() == null ? "" : princ.getOrganizationUnit(),
						SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("City:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		lab = new JLabel(
				princ.getLocationCity() == null ? "" : princ.getLocationCity(),
						SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Country:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		lab = new JLabel(
				princ.getCountry() == null ? "" : princ.getCountry(),
						SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Email:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		cons.gridx = 1;
		cons.gridy = line;
		// No try guards this call, so an encoding or parse failure propagates to the constructor,
		// which closes the dialog and rethrows.
		lab = new JLabel(
				Certificates.getEmail(new codec.x509.X509Certificate(cert.getEncoded())) == null
				? ""
						: Certificates.getEmail(new codec.x509.X509Certificate(cert.getEncoded())),
						SwingConstants.LEFT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Validity:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);
		// The dates are formatted without a fallback; the English default locale set by the
		// constructor governs the month names.
		Date date = cert.getNotBefore();
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
		String notBefore = df.format(date);
		date = cert.getNotAfter();
		df = DateFormat.getDateInstance(DateFormat.LONG);
		String notAfter = df.format(date);
		cons.gridx = 1;
		cons.gridy = line;
		lab = new JLabel(notBefore + " to " + notAfter, SwingConstants.LEFT);
		// cert was already dereferenced by the rows above, so only the two validity outcomes are
		// handled.
		try
		{
			cert.checkValidity();
		}
		catch (CertificateExpiredException e)
		{
			lab.setForeground(Color.RED);
			lab.setText(lab.getText() + " (expired)");
		}
		catch (CertificateNotYetValidException e)
		{
			lab.setForeground(Color.RED);
			lab.setText(lab.getText() + " (not yet valid)");
		}
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		line++;
		byte[] b = cert.getPublicKey().getEncoded();
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Encoded public key:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		cons.gridx = 1;
		cons.gridy = line;
		JTextArea area = new JTextArea(4, 40);
		area.setEditable(false);
		area.setText(StringTools.getFormatedStringOfBytes(b, "box"));
		JScrollPane scroll = new JScrollPane(area);
		gridbag.addLayoutComponent(scroll, cons);
		p.add(scroll);

		line++;
		// The private key's encoding goes into a second area built the same way as the public
		// key's.
		b = privateKey.getEncoded();
		cons.gridx = 0;
		cons.gridy = line;
		lab = new JLabel("Encoded private key:", SwingConstants.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		p.add(lab);

		cons.gridx = 1;
		cons.gridy = line;
		area = new JTextArea(4, 40);
		area.setEditable(false);
		area.setText(StringTools.getFormatedStringOfBytes(b, "box"));
		scroll = new JScrollPane(area);
		gridbag.addLayoutComponent(scroll, cons);
		p.add(scroll);

		line++;
		cons.gridx = 1;
		cons.gridy = line;
		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				close();
			}
		});
		gridbag.addLayoutComponent(close, cons);
		p.add(close);

		line++;
		p.setLayout(gridbag);
		return p;
	}
}

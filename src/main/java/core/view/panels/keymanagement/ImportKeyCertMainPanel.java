/*
 * Imports one chosen file into the key store by trying one reader after another until one
 * succeeds: secret key XML, PEM certificate, DER certificate, PKCS#12 private key with
 * certificate, CRL and, only when the main dialog runs as a CA, a CSR. Each step sits in the catch
 * block of the step before it, so its exception stays in scope and the final error can list every
 * reader's message. initDialogView builds the file chooser, the password field and the import
 * button, whose click calls the inherited run. Newly inserted key store entries get an alias
 * "name:type:n", where n is one above the highest number already used for that prefix.
 */
package core.view.panels.keymanagement;

import codec.asn1.ASN1OctetString;
import codec.asn1.ASN1SetOf;
import codec.pkcs10.CertificationRequest;
import codec.x501.Attribute;
import codec.x509.AlgorithmIdentifier;
import codec.x509.X509Crl;

import core.crypto.Certificates;
import core.crypto.ExportImport;
import core.crypto.Signatures;
import core.crypto.SimplePrincipal;
import core.model.KeyStoreProvider;
import core.util.ExceptionHandler;
import core.util.Function;
import core.view.AbstractMainDialog;
import core.view.panels.help.FilePanel;
import core.view.panels.main.AbstractMainPanel;
import core.view.util.StatusBar;
import core.view.util.StdDialogs;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;

import javax.crypto.SecretKey;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

/**
 * Main panel for importing {@link SecretKey}s, {@link Certificate}s, private keys, CRLs and CSRs.
 * The file is tried as secret key XML, PEM certificate, DER certificate, PKCS#12, CRL and, for a CA,
 * as CSR.
 * 
 */
public class ImportKeyCertMainPanel extends AbstractMainPanel {

	private static final long serialVersionUID = 1829443301319949613L;
	private JLabel importFileLabel; // label for key/cert to import
	private FilePanel importFilePanel; // panel for specifying the key/cert file
	private JLabel passLabel; // label for password
	private JPasswordField pass; // entering password
	private JButton importButton; // button for importing

	public ImportKeyCertMainPanel(final StatusBar status) {
		super(status);
	}

	/**
	 * Builds two etched sub-panels stacked vertically: the file label above the file chooser, then
	 * the password row with the import button under the field. One GridBagConstraints object is
	 * reused for all three layouts, so each field set on it carries over until it is reassigned.
	 */
	@Override
	protected void initDialogView() {
		// init content panel
		final JPanel content = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		final GridBagConstraints cons = new GridBagConstraints();
		// These insets are never reset, so every component in all three layouts gets the same
		// padding.
		cons.insets = new Insets(2, 10, 2, 10);
		cons.fill = GridBagConstraints.HORIZONTAL;

		// init file panel
		final JPanel filePanel = new JPanel();
		this.importFileLabel = new JLabel("Open: key/cert");
		this.importFilePanel = new FilePanel(FilePanel.OPEN);

		cons.gridx = 0;
		cons.gridy = 0;
		gridbag.addLayoutComponent(this.importFileLabel, cons);
		filePanel.add(this.importFileLabel);

		cons.gridx = 0;
		cons.gridy = 1;
		gridbag.addLayoutComponent(this.importFilePanel, cons);
		filePanel.add(this.importFilePanel);

		filePanel.setBorder(new EtchedBorder());
		filePanel.setLayout(gridbag);

		// init rest panel
		gridbag = new GridBagLayout();
		final JPanel restPanel = new JPanel();
		this.passLabel = new JLabel("Password", SwingConstants.RIGHT);
		this.pass = new JPasswordField();
		this.importButton = new JButton("Import key/cert");
		this.importButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent event) {
				ImportKeyCertMainPanel.this.run();
			}
		});

		cons.gridx = 0;
		cons.gridy = 0;
		// Extra width goes to the password label and field; weightx is put back to 0 before the
		// button, so the button and the outer layout get none.
		cons.weightx = 1.0f;
		gridbag.addLayoutComponent(this.passLabel, cons);
		restPanel.add(this.passLabel);

		cons.gridx = 1;
		cons.gridy = 0;
		gridbag.addLayoutComponent(this.pass, cons);
		restPanel.add(this.pass);

		restPanel.setLayout(gridbag);

		cons.weightx = 0f;
		cons.gridx = 1;
		cons.gridy = 1;
		// The constraints are registered directly on the layout, so adding the button after
		// setLayout still places it in column 1, row 1, under the password field.
		gridbag.addLayoutComponent(this.importButton, cons);
		restPanel.add(this.importButton);

		restPanel.setBorder(new EtchedBorder());

		// add all
		gridbag = new GridBagLayout();
		cons.gridx = 0;
		cons.gridy = 0;
		gridbag.addLayoutComponent(filePanel, cons);
		content.add(filePanel);

		cons.gridx = 0;
		cons.gridy = 1;
		gridbag.addLayoutComponent(restPanel, cons);
		content.add(restPanel);

		content.setLayout(gridbag);

		this.add(content);
	}

	@Override
	protected void initDialogSettings() {
		this.setEnabled(true);
		this.setVisible(true);
	}

	@Override
	protected String getActionName() {
		return "key/certificate importing";
	}

	@Override
	protected Function getFunction() {
		return new Function() {

			// A step runs only when every earlier step threw. A success either returns or simply
			// falls out of its catch block, so later readers are not tried.
			@Override
			public void run() throws Exception {
				final File file = ImportKeyCertMainPanel.this.importFilePanel.getFile();

				// 1. try to read secret key XML
				try {
					// The password from the field is used to read the XML; a wrong password or
					// another format makes this throw and starts the PEM attempt.
					final SecretKey key = ExportImport.readSecretKeyXML(file, ImportKeyCertMainPanel.this.pass.getPassword());

					String name;
					// Asks until the name is valid. Cancelling the dialog gives null and aborts
					// with an InterruptedException, which leads into the other readers. ':' is
					// refused because it separates the alias parts, and '/' and '\' are refused as
					// well.
					while (true) {
						name = StdDialogs.input("Name of the key-owner?", "Please enter the name of the key-owner:");
						if (name == null) {
							throw new InterruptedException("User interrupted key importation");
						}
						if ((name.length() != 0) && !name.contains(":") && !name.contains("/") && !name.contains("\\")) {
							break;
						}
						ExceptionHandler.handleException(null, "Invalid characters",
								"The name must not be empty and the following characters are not allowed in the name of the owner: \n/ , \\ , :");
					}
					String type = "Symm Key";
					final String pre = (name.toLowerCase() + ":" + type.toLowerCase());
					// Finds the highest number used so far under this prefix. Example: with
					// aliases "alice:symm key:0" and "alice:symm key:2", max becomes 2 and the new
					// entry gets number 3; with no match, max stays -1 and the number is 0.
					int max = -1;
					final Enumeration<String> aliases = KeyStoreProvider.getInstance().getAllAliases();
					while (aliases.hasMoreElements()) {
						final String alias = aliases.nextElement();
						// Only aliases that start with the prefix and a ':' count, so
						// "xtest:symm key:1" does not count toward "test:symm key". A non-numeric
						// tail after the last ':' makes parseInt throw.
						if (alias.startsWith(pre + ":")) {
							int i = alias.lastIndexOf(':');
							i = Integer.parseInt(alias.substring(i + 1, alias.length()));
							if (i > max) {
								max = i;
							}
						}
					}
					// key-entryname is: "name:Symm Key:NR"
					KeyStoreProvider.getInstance().insertEntry(
							name + ":" + type + ":" + (max + 1), new KeyStore.SecretKeyEntry(key));

					ImportKeyCertMainPanel.this.status.setText("Secret key " + "succesful imported");
					return;
				} catch (final Exception keyException) {
					// 2. try to read PEM certificate contained in a base64-encoded file
					try {
						ImportKeyCertMainPanel.this.status.setText("Importing certificate PEM...");
						final X509Certificate cert = ExportImport.readCertificateBase64(ImportKeyCertMainPanel.this.importFilePanel
								.getFile());
						// A private key entry whose certificate has this serial number gets the
						// certificate instead of a new trusted entry being made.
						final KeyStore.PrivateKeyEntry myEntry = KeyStoreProvider.getInstance().getPrivateKeyEntryByCertificateId(
								cert.getSerialNumber());

						// simply insert new entry:
						if (myEntry == null) {
							// The alias name comes from the subject CN, as in the DER and PKCS#12
							// steps. It ends at the next comma, or at the end of the name when the
							// CN is the last component.
							String name = cert.getSubjectDN().getName();
							// Example: the subject "CN=Alice/x, O=Org" gives nameStart 0 and
							// nameEnd 9, so substring(3, 9) is "Alice/x", and the cut at '/'
							// leaves "Alice".
							final int nameStart = name.indexOf("CN=");
							final int nameEnd = name.indexOf(",", nameStart);
							name = name.substring(nameStart + 3, nameEnd < 0 ? name.length() : nameEnd);
							if (name.contains("/")) {
								name = name.substring(0, name.indexOf('/'));
							}
							final String type = "certificate";
							final String pre = (name.toLowerCase() + ":" + type.toLowerCase());
							int max = -1;
							final Enumeration<String> aliases = KeyStoreProvider.getInstance().getAllAliases();
							while (aliases.hasMoreElements()) {
								final String alias = aliases.nextElement();
								if (alias.startsWith(pre + ":")) {
									int i = alias.lastIndexOf(':');
									i = Integer.parseInt(alias.substring(i + 1, alias.length()));
									if (i > max) {
										max = i;
									}
								}
								// Progress rises by 0.01 for each alias scanned and stops growing
								// once it reaches about 0.6.
								if (this.getAmountDone() < 0.6) {
									this.setAmountDone(this.getAmountDone() + 0.01);
								}
							}

							// key-entryname is: "name:certificate:NR"
							KeyStoreProvider.getInstance().insertEntry(
									name + ":" + type + ":" + (max + 1),
									new KeyStore.TrustedCertificateEntry(cert));
							ImportKeyCertMainPanel.this.status.setText("Certificate successfully imported");
						} else {
							final String myAlias = KeyStoreProvider.getInstance().getAlias(myEntry);
							// update entry by adding the certificate:
							if (myAlias != null) {
								// The updated entry keeps the private key, but its chain is
								// replaced by this single certificate.
								final KeyStore.PrivateKeyEntry newMyEntry = new KeyStore.PrivateKeyEntry(myEntry.getPrivateKey(),
										new Certificate[] { cert });
								KeyStoreProvider.getInstance().updateEntry(myAlias, newMyEntry);
								ImportKeyCertMainPanel.this.status.setText("Entry successful updated");
							} else {
								throw new KeyStoreException("No alias could be found for the entry to update.");
							}
						}
						// This check runs after the store has already been changed, so a cancel
						// here is reported without undoing the insert or update.
						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedException("User canceled certificate importing.");
						}
					} catch (final Exception pemException) {
						// 3: try to read DER certificate
						try {
							ImportKeyCertMainPanel.this.status.setText("Importing certificate DER...");
							final X509Certificate cert = ExportImport.readCertificateDER(ImportKeyCertMainPanel.this.importFilePanel
									.getFile());
							final KeyStore.PrivateKeyEntry myEntry = KeyStoreProvider.getInstance().getPrivateKeyEntryByCertificateId(
									cert.getSerialNumber());

							// simply insert new entry:
							if (myEntry == null) {
								String name = cert.getSubjectDN().getName();
								final int nameStart = name.indexOf("CN=");
								final int nameEnd = name.indexOf(",", nameStart);
								name = name.substring(nameStart + 3, nameEnd < 0 ? name.length() : nameEnd);
								if (name.contains("/")) {
									name = name.substring(0, name.indexOf('/'));
								}
								final String type = "certificate";
								final String pre = (name.toLowerCase() + ":" + type.toLowerCase());
								int max = -1;
								final Enumeration<String> aliases = KeyStoreProvider.getInstance().getAllAliases();
								while (aliases.hasMoreElements()) {
									final String alias = aliases.nextElement();
									if (alias.startsWith(pre + ":")) {
										int i = alias.lastIndexOf(':');
										i = Integer.parseInt(alias.substring(i + 1, alias.length()));
										if (i > max) {
											max = i;
										}
									}
									if (this.getAmountDone() < 0.6) {
										this.setAmountDone(this.getAmountDone() + 0.01);
									}
								}

								// key-entryname is: "name:certificate:NR"
								KeyStoreProvider.getInstance().insertEntry(
										name + ":" + type + ":" + (max + 1),
										new KeyStore.TrustedCertificateEntry(cert));
								ImportKeyCertMainPanel.this.status.setText("Certificate successful imported");
							} else {
								final String myAlias = KeyStoreProvider.getInstance().getAlias(myEntry);
								// update entry by adding the certificate:
								if (myAlias != null) {
									final KeyStore.PrivateKeyEntry newMyEntry = new KeyStore.PrivateKeyEntry(myEntry.getPrivateKey(),
											new Certificate[] { cert });
									KeyStoreProvider.getInstance().updateEntry(myAlias, newMyEntry);
									ImportKeyCertMainPanel.this.status.setText("Entry successful updated");
								} else {
									throw new KeyStoreException("No alias could be found for the entry to update.");
								}
							}
							if (Thread.currentThread().isInterrupted()) {
								throw new InterruptedException("User canceled certificate importing.");
							}
						} catch (final Exception derException) {
							keyException.printStackTrace();
							// 4. try to read certificate and private key from pkcs12 DER file
							try {
								ImportKeyCertMainPanel.this.status.setText("Importing private key and certificate...");
								final KeyStore.PrivateKeyEntry entry = ExportImport.readCertificatePrivateKeyPKCS12DER(
										ImportKeyCertMainPanel.this.importFilePanel.getFile(), ImportKeyCertMainPanel.this.pass.getPassword());
								// The entry's first certificate is cast to X509Certificate so its
								// subject DN can supply the alias name.
								final X509Certificate cert = (X509Certificate) entry.getCertificate();
								String name = cert.getSubjectDN().getName();
								final int nameStart = name.indexOf("CN=");
								final int nameEnd = name.indexOf(",", nameStart);
								name = name.substring(nameStart + 3, nameEnd < 0 ? name.length() : nameEnd);
								if (name.contains("/")) {
									name = name.substring(0, name.indexOf('/'));
								}
								final String type = "private & cert";
								final String pre = (name.toLowerCase() + ":" + type.toLowerCase());
								int max = -1;
								final Enumeration<String> aliases = KeyStoreProvider.getInstance().getAllAliases();
								while (aliases.hasMoreElements()) {
									final String alias = aliases.nextElement();
									if (alias.startsWith(pre + ":")) {
										int i = alias.lastIndexOf(':');
										i = Integer.parseInt(alias.substring(i + 1, alias.length()));
										if (i > max) {
											max = i;
										}
									}
									if (this.getAmountDone() < 0.6) {
										this.setAmountDone(this.getAmountDone() + 0.01);
									}
								}
								// Whatever the alias scan reached, progress is fixed at 0.6 before
								// the insert and set to 0.9 after it.
								this.setAmountDone(0.6);
								// key-entryname is: "name:private & cert:NR"
								KeyStoreProvider.getInstance().insertEntry(
										name + ":" + type + ":" + (max + 1), entry);
								this.setAmountDone(0.9);
								ImportKeyCertMainPanel.this.status.setText("Certificate successfully imported");
								if (Thread.currentThread().isInterrupted()) {
									throw new InterruptedException("User canceled private key and certificate importing.");
								}
								return;
							} catch (final Exception privKeyException) {
								// 5. try to read a CRL
								try {
									final X509Crl crl = Certificates.getCRLfromFile(ImportKeyCertMainPanel.this.importFilePanel.getFile());
									// The issuer is looked up by the CRL's issuer DN; when none is
									// found, the user decides whether to import unverified.
									final X509Certificate issuersCert = Certificates.findIssuersCert(crl.getIssuerDN(), null);
									if (issuersCert != null) {
										// The CRL names its own signature algorithm, which may differ
										// from the one of the issuer's certificate.
										final String crlSigAlg = ((X509CRL) CertificateFactory.getInstance("X.509").generateCRL(
												new ByteArrayInputStream(crl.getEncoded()))).getSigAlgOID();
										// A failed verification throws, which skips addCrl and
										// moves on to the CSR step or the final error.
										Signatures.verify(crl.getTBSCertList(), crl.getSignature(), issuersCert.getPublicKey(), crlSigAlg);
									} else {
										// Any answer other than YES cancels the import.
										if (StdDialogs.confirm("Unauthenticated certificate",
												"The CRL you just tried to import has an issuer unknown to FlexiCrypt.\n"
														+ "Do you want to import it anyway?") != StdDialogs.YES) {
											throw new InterruptedException("User interrupted Certificate importation.");
										}
									}
									KeyStoreProvider.getInstance().addCrl(crl);
									ImportKeyCertMainPanel.this.status.setText("CRL successfully imported");
								} catch (final Exception crlException) {
									// Outside CA mode the CSR step is never tried, and the
									// exception joins the messages of all five failed readers.
									if (!AbstractMainDialog.getInstance().isCA()) {
										ImportKeyCertMainPanel.this.status.setText("Importing failed");
										keyException.printStackTrace();
										pemException.printStackTrace();
										derException.printStackTrace();
										privKeyException.printStackTrace();
										crlException.printStackTrace();
										throw new IllegalArgumentException("Secret key: " + keyException.getMessage() + "\n\n"
												+ "Certificate PEM: " + pemException.getMessage() + "\n\n" + "Certificate DER: "
												+ derException.getMessage() + "\n\n" + "Priv & Cert: " + privKeyException.getMessage() + "\n\n"
												+ "CRL: " + crlException.getMessage());
									}
									// 6. a CA may import a CSR
									try {
										ImportKeyCertMainPanel.this.status.setText("Importing CSR...");
										final CertificationRequest csr = Certificates.getCSRfromFile(ImportKeyCertMainPanel.this.importFilePanel
												.getFile());
										try {
											// If verification fails, the user may still go on; any
											// answer other than YES rethrows the verification
											// error.
											csr.verify();
										} catch (final Exception csrExcept) {
											if (StdDialogs.confirm("Unsecure import",
													"The verification of the CSR failed. Its integrity might be corrupted.\n"
															+ "Do you want to import it anyway?") != StdDialogs.YES) {
												throw csrExcept;
											}
										}
										final List attributes = csr.getAttributes();
										// The serial is read as an octet string from the first
										// value of the first CSR attribute. If any part is missing
										// or of another type, the exception is ignored and the
										// serial stays zero.
										BigInteger serial = BigInteger.ZERO;
										try {
											final Attribute att = (Attribute) attributes.get(0);
											final ASN1SetOf data = (ASN1SetOf) att.get(1);
											final ASN1OctetString octetString = (ASN1OctetString) data.get(0);
											serial = new BigInteger(octetString.getByteArray());
										} catch (final Exception serialException) {
										}
										final Principal p = new SimplePrincipal(csr.getSubjectDN());
										final PublicKey pkey = csr.getPublicKey();
										// unsigned placeholder certificate holding the CSR's data
										final codec.x509.X509Certificate cert = Certificates.createCertificate(pkey, null, null, p, null, p, Certificates.USAGE_ALL, true,
												Certificates.EXTENDED_USAGE_ALL, false, new GregorianCalendar(), new GregorianCalendar(), serial, false, false);
										cert.setSignatureAlgorithm(new AlgorithmIdentifier("0.0"));
										cert.setSignature(new byte[2]);

										// Example: "CN=Bob,O=Org" gives "Bob,O=Org" after skipping
										// three characters, then "Bob:CSR", then "bob:csr", so the
										// first such entry is "bob:csr:0".
										String pre = csr.getSubjectDN().getName();
										// This finds the first "CN" anywhere in the DN and skips
										// three characters. The name ends at the next comma, or
										// at the end when the CN is the last component.
										pre = pre.substring(pre.indexOf("CN") + 3, pre.length());
										pre = pre.substring(0, pre.indexOf(',') < 0 ? pre.length() : pre.indexOf(',')) + ":" + "CSR";
										pre = pre.toLowerCase();
										int max = -1;
										final Enumeration<String> aliases = KeyStoreProvider.getInstance().getAllAliases();
										while (aliases.hasMoreElements()) {
											final String alias = aliases.nextElement();
											if (alias.startsWith(pre + ":")) {
												int i = alias.lastIndexOf(':');
												i = Integer.parseInt(alias.substring(i + 1, alias.length()));
												if (i > max) {
													max = i;
												}
											}
										}

										final String alias = pre + ":" + (max + 1);
										// The CSR is kept in the key store as this certificate,
										// under a lowercased alias.
										KeyStoreProvider.getInstance().insertEntry(alias, new KeyStore.TrustedCertificateEntry(cert));
										ImportKeyCertMainPanel.this.status.setText("CSR successfully imported");

									} catch (final Exception csrException) {
										ImportKeyCertMainPanel.this.status.setText("Importing failed");
										keyException.printStackTrace();
										pemException.printStackTrace();
										derException.printStackTrace();
										privKeyException.printStackTrace();
										crlException.printStackTrace();
										csrException.printStackTrace();
										throw new IllegalArgumentException("Secret key: " + keyException.getMessage() + "\n\n"
												+ "Certificate PEM: " + pemException.getMessage() + "\n\n" + "Certificate DER: "
												+ derException.getMessage() + "\n\n" + "Priv & Cert: " + privKeyException.getMessage() + "\n\n"
												+ "CRL: " + crlException.getMessage() + "\n\n" + "CSR: " + csrException.getMessage());
									}
								}
							}
						}
					}
				}
			}

			@Override
			public boolean isRunnable() {
				// The import function is only offered to run when the chosen file exists.
				return ImportKeyCertMainPanel.this.importFilePanel.getFile().exists();
			}
		};
	}
}

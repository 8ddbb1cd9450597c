/*
 * Builds a Swing form for creating a key pair with an X.509 certificate and runs the generation
 * when the user presses the button. initDialogView creates every widget and stores it in a field;
 * the Function returned by getFunction later reads those same fields, so it can only be used after
 * the view has been built. isRunnable checks the owner, signature algorithm, password and date
 * inputs. run builds the subject, creates the entry either with or without a chosen CA key, stores
 * it under the next free numbered alias for the owner, and can then hand it to the CSR export.
 */
package core.view.panels.keymanagement;

import codec.x509.X509Certificate;

import com.toedter.calendar.JDateChooser;

import core.crypto.Asymmetric;
import core.crypto.Certificates;
import core.crypto.SimplePrincipal;
import core.model.KeyStoreProvider;
import core.util.ExceptionHandler;
import core.util.Function;
import core.util.Quicksort;
import core.view.AbstractMainDialog;
import core.view.panels.main.AbstractMainPanel;
import core.view.util.AlgorithmComboBox;
import core.view.util.KeyStrengthComboBox;
import core.view.util.StatusBar;
import core.view.util.StdDialogs;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.KeyStore;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class GenerateCertMainPanel extends AbstractMainPanel {
	private static final long serialVersionUID = -13625653514525445L;

	/**
	 * Default validity span. The "to" date starts at the current time plus this many years.
	 */
	public static final int EXPIRESIN_YEARS = 2;

	/**
	 * Set only by the two-argument constructor. When it is true and the main dialog reports CA
	 * mode, run signs the new certificate with a CA entry the user picks instead of the selected
	 * signature algorithm.
	 */
	private boolean genCAsigned;

	// owner
	private JLabel ownerLabel;
	/**
	 * Its text is both the certificate common name and the start of the store alias. The
	 * ownerLabel field above is reused for every row label, so after setup it holds the last label
	 * created.
	 */
	private JTextField ownerField;
	// key algorithm
	private JLabel keyAlgoLabel;
	private AlgorithmComboBox keyAlgoBox;
	// signature algorithm
	private JLabel sigAlgoLabel;
	private AlgorithmComboBox sigAlgoBox;
	// strength
	private JLabel strengthLabel;
	private KeyStrengthComboBox strengthBox;
	// password guarded
	private JLabel passwordGuardedLabel;
	private JCheckBox passwordGuarded;
	// password
	private JLabel passLabel;
	private JPasswordField pass;

	// generate button
	private JButton generateButton;

	// subject (X509)
	// email
	private JTextField emailField;
	// country
	private JComboBox countryBox;
	// organization
	private JTextField orgaField;
	// organization unit
	private JTextField orgaUnitField;
	// city
	private JTextField cityField;
	// before / after date(from ... to...)
	private JLabel dateFromLab;
	private JLabel dateToLab;
	private JDateChooser fromDate;
	private JDateChooser toDate;

	private JCheckBox exportCSRafterwards;

	/**
	 * Uses the normal mode, where the entry is not signed by a chosen CA entry.
	 */
	public GenerateCertMainPanel(StatusBar status) {
		this(status, false);
	}

	public GenerateCertMainPanel(StatusBar status, boolean genCAsigned) {
		super(status);
		this.genCAsigned = genCAsigned;
	}

	@Override
	protected void initDialogView() {
		JPanel content = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();
		cons.insets = new Insets(2, 10, 2, 10);
		cons.fill = GridBagConstraints.HORIZONTAL;

		// owner
		cons.gridx = 0;
		cons.gridy = 0;
		cons.anchor = GridBagConstraints.EAST;
		ownerLabel = new JLabel("Owner:", JLabel.RIGHT);
		gridbag.addLayoutComponent(ownerLabel, cons);
		content.add(ownerLabel);

		cons.gridx = 1;
		cons.gridy = 0;
		cons.anchor = GridBagConstraints.WEST;
		ownerField = new JTextField();
		ownerField.setEditable(true);
		ownerField.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
				// Typed colons, slashes and backslashes are rejected. The colon also separates the
				// owner part of an alias from its trailing number in run. Consuming the event
				// stops the character from reaching the field; characters that arrive other than
				// by typing are not checked here.
				if (e.getKeyChar() == ':' || e.getKeyChar() == '/' || e.getKeyChar() == '\\') {
					ExceptionHandler
							.handleException(null, "Invalid characters",
									"The following characters are not allowed in the name of the owner: \n/ , \\ , :");

					e.consume();
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}
		});

		gridbag.addLayoutComponent(ownerField, cons);
		content.add(ownerField);

		// Organisation:
		cons.gridx = 0;
		cons.gridy = 1;
		cons.anchor = GridBagConstraints.EAST;
		ownerLabel = new JLabel("Organisation:", JLabel.RIGHT);
		gridbag.addLayoutComponent(ownerLabel, cons);
		content.add(ownerLabel);

		cons.gridx = 1;
		cons.gridy = 1;
		cons.anchor = GridBagConstraints.WEST;
		orgaField = new JTextField();
		orgaField.setEditable(true);
		gridbag.addLayoutComponent(orgaField, cons);
		content.add(orgaField);

		// Organisation unit:
		cons.gridx = 0;
		cons.gridy = 2;
		cons.anchor = GridBagConstraints.EAST;
		ownerLabel = new JLabel("Organisation unit:", JLabel.RIGHT);
		gridbag.addLayoutComponent(ownerLabel, cons);
		content.add(ownerLabel);

		cons.gridx = 1;
		cons.gridy = 2;
		cons.anchor = GridBagConstraints.WEST;
		orgaUnitField = new JTextField();
		orgaUnitField.setEditable(true);
		gridbag.addLayoutComponent(orgaUnitField, cons);
		content.add(orgaUnitField);

		// City:
		cons.gridx = 0;
		cons.gridy = 3;
		cons.anchor = GridBagConstraints.EAST;
		ownerLabel = new JLabel("City:", JLabel.RIGHT);
		gridbag.addLayoutComponent(ownerLabel, cons);
		content.add(ownerLabel);

		cons.gridx = 1;
		cons.gridy = 3;
		cons.anchor = GridBagConstraints.WEST;
		cityField = new JTextField();
		cityField.setEditable(true);
		gridbag.addLayoutComponent(cityField, cons);
		content.add(cityField);

		// country
		cons.gridx = 0;
		cons.gridy = 4;
		cons.anchor = GridBagConstraints.EAST;
		ownerLabel = new JLabel("Country:", JLabel.RIGHT);
		gridbag.addLayoutComponent(ownerLabel, cons);
		content.add(ownerLabel);

		cons.gridx = 1;
		cons.gridy = 4;
		cons.anchor = GridBagConstraints.WEST;

		// Collects the country code of every available locale that has one. Codes are not
		// de-duplicated, so a country shared by several locales can appear more than once before
		// sorting.
		Locale[] locales = Locale.getAvailableLocales();
		ArrayList<String> countries = new ArrayList<String>();
		for (int i = 0; i < locales.length; i++) {
			if (!locales[i].getCountry().equals("")) {
				countries.add(locales[i].getCountry());
			}
		}
		String[] countriesArray = countries.toArray(new String[0]);
		Quicksort qs = new Quicksort();
		// Sorts with the default-locale Collator rather than plain String order.
		qs.sort(countriesArray, Collator.getInstance());
		countryBox = new JComboBox(countriesArray);
		// Preselects the default locale's country. If that leaves nothing selected and the list is
		// not empty, the first code is used. The box is then made editable, so run may receive a
		// typed String that is not in the list.
		countryBox.setSelectedItem(Locale.getDefault().getCountry());
		if (countryBox.getSelectedIndex() == -1 && countryBox.getItemCount() > 0) {
			countryBox.setSelectedIndex(0);
		}
		countryBox.setEditable(true);
		gridbag.addLayoutComponent(countryBox, cons);
		content.add(countryBox);

		// email
		cons.gridx = 0;
		cons.gridy = 5;
		cons.anchor = GridBagConstraints.EAST;
		ownerLabel = new JLabel("E-Mail:", JLabel.RIGHT);
		gridbag.addLayoutComponent(ownerLabel, cons);
		content.add(ownerLabel);

		cons.gridx = 1;
		cons.gridy = 5;
		cons.anchor = GridBagConstraints.WEST;
		emailField = new JTextField();
		emailField.setEditable(true);
		gridbag.addLayoutComponent(emailField, cons);
		content.add(emailField);

		// from
		cons.gridx = 0;
		cons.gridy = 6;
		cons.anchor = GridBagConstraints.EAST;
		dateFromLab = new JLabel("Valid from:", JLabel.RIGHT);
		gridbag.addLayoutComponent(dateFromLab, cons);
		content.add(dateFromLab);

		cons.gridx = 1;
		cons.gridy = 6;
		cons.anchor = GridBagConstraints.WEST;
		fromDate = new JDateChooser(new Date());
		fromDate.getDateEditor().addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Only "date" property changes are handled. Each new start date becomes the
				// earliest date the "to" chooser will offer, so the picker cannot go below it.
				// isRunnable still checks the order of the two dates.
				if (evt.getPropertyName().equals("date")) {
					toDate.setMinSelectableDate(fromDate.getDate());
				}
			}
		});
		gridbag.addLayoutComponent(fromDate, cons);
		content.add(fromDate);
		// to
		cons.gridx = 0;
		cons.gridy = 7;
		cons.anchor = GridBagConstraints.EAST;
		dateToLab = new JLabel("to:", JLabel.RIGHT);
		gridbag.addLayoutComponent(dateToLab, cons);
		content.add(dateToLab);

		cons.gridx = 1;
		cons.gridy = 7;
		cons.anchor = GridBagConstraints.WEST;
		// Example: opened at some moment T, the end date defaults to T plus 2 years, and no date
		// before the current time can be chosen.
		Calendar cal = new GregorianCalendar();
		cal.add(Calendar.YEAR, EXPIRESIN_YEARS);
		toDate = new JDateChooser(new Date(cal.getTimeInMillis()));
		cal = null;
		toDate.setMinSelectableDate(new Date());
		gridbag.addLayoutComponent(toDate, cons);
		content.add(toDate);

		// key algo
		cons.gridx = 0;
		cons.gridy = 8;
		cons.anchor = GridBagConstraints.EAST;
		keyAlgoLabel = new JLabel("Keypair algorithm:", JLabel.RIGHT);
		gridbag.addLayoutComponent(keyAlgoLabel, cons);
		content.add(keyAlgoLabel);

		cons.gridx = 1;
		cons.gridy = 8;
		cons.anchor = GridBagConstraints.WEST;
		keyAlgoBox = new AlgorithmComboBox(AlgorithmComboBox.KEYPAIRGEN);
		keyAlgoBox.addItemListener(new ItemListener() {
			Object oldAlgo = null;

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Item events fire on both deselection and selection. The last seen item is
				// remembered so that a repeat event for the same item does not reset the strength
				// box. The algorithm name comes from the box's current selection, not from the
				// event item. strengthBox is assigned further down, which works because the
				// listener only runs after setup has finished.
				if (oldAlgo == null || !oldAlgo.equals(e.getItem())) {
					oldAlgo = e.getItem();
					strengthBox.setAlgorithmName(keyAlgoBox.getSelectedAlgorithmName());
				}
			}
		});
		gridbag.addLayoutComponent(keyAlgoBox, cons);
		content.add(keyAlgoBox);

		// strength
		cons.gridx = 0;
		cons.gridy = 9;
		cons.anchor = GridBagConstraints.EAST;
		strengthLabel = new JLabel("Strenght:", JLabel.RIGHT);
		gridbag.addLayoutComponent(strengthLabel, cons);
		content.add(strengthLabel);

		cons.gridx = 1;
		cons.gridy = 9;
		cons.anchor = GridBagConstraints.WEST;
		strengthBox = new KeyStrengthComboBox();
		strengthBox.setEditable(true);
		gridbag.addLayoutComponent(strengthBox, cons);
		content.add(strengthBox);

		// signatur algo
		cons.gridx = 0;
		cons.gridy = 10;
		cons.anchor = GridBagConstraints.EAST;
		sigAlgoLabel = new JLabel("Signature algorithm:", JLabel.RIGHT);
		gridbag.addLayoutComponent(sigAlgoLabel, cons);
		content.add(sigAlgoLabel);

		cons.gridx = 1;
		cons.gridy = 10;
		cons.anchor = GridBagConstraints.WEST;
		sigAlgoBox = new AlgorithmComboBox();
		sigAlgoBox.setType(AlgorithmComboBox.SIGNATURE);
		gridbag.addLayoutComponent(sigAlgoBox, cons);
		content.add(sigAlgoBox);

		// ---------------------------------------
		// password guarded
		cons.gridx = 0;
		cons.gridy = 11;
		cons.anchor = GridBagConstraints.EAST;
		passwordGuardedLabel = new JLabel("Password guarded?", JLabel.RIGHT);
		gridbag.addLayoutComponent(passwordGuardedLabel, cons);
		content.add(passwordGuardedLabel);

		cons.gridx = 1;
		cons.gridy = 11;
		cons.anchor = GridBagConstraints.WEST;
		passwordGuarded = new JCheckBox();
		passwordGuarded.setSelected(true);
		passwordGuarded.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Turns the password field and its label on or off together with the checkbox.
				// isRunnable only requires a password while the box is ticked, and it starts
				// ticked.
				if (passwordGuarded.isSelected()) {
					pass.setEnabled(true);
					passLabel.setEnabled(true);
				} else {
					pass.setEnabled(false);
					passLabel.setEnabled(false);
				}
			}
		});
		gridbag.addLayoutComponent(passwordGuarded, cons);
		content.add(passwordGuarded);

		// password
		cons.gridx = 0;
		cons.gridy = 12;
		cons.anchor = GridBagConstraints.EAST;
		passLabel = new JLabel("Password:", JLabel.RIGHT);
		gridbag.addLayoutComponent(passLabel, cons);
		content.add(passLabel);

		cons.gridx = 1;
		cons.gridy = 12;
		cons.anchor = GridBagConstraints.WEST;
		pass = new JPasswordField();
		gridbag.addLayoutComponent(pass, cons);
		content.add(pass);

		// ---------------------------------------
		// export csr
		cons.gridx = 0;
		cons.gridy = 13;
		cons.anchor = GridBagConstraints.EAST;
		JLabel lab = new JLabel("Export CSR afterwards?", JLabel.RIGHT);
		gridbag.addLayoutComponent(lab, cons);
		content.add(lab);

		cons.gridx = 1;
		cons.gridy = 13;
		cons.anchor = GridBagConstraints.WEST;
		exportCSRafterwards = new JCheckBox();
		exportCSRafterwards.setSelected(false);
		gridbag.addLayoutComponent(exportCSRafterwards, cons);
		content.add(exportCSRafterwards);

		// ---------------------------------------
		// generate key button
		cons.gridx = 1;
		cons.gridy = 14;
		cons.anchor = GridBagConstraints.WEST;
		generateButton = new JButton("Generate certificate");
		// The button calls run, which is inherited from the base panel; it presumably checks the
		// Function below, though that behaviour is defined elsewhere.
		generateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				run();
			}
		});
		gridbag.addLayoutComponent(generateButton, cons);
		content.add(generateButton);

		content.setLayout(gridbag);
		this.add(content);
	}

	@Override
	protected void initDialogSettings() {
		setEnabled(true);
		setVisible(true);
	}

	@Override
	protected String getActionName() {
		return "certificate generation";
	}

	@Override
	protected Function getFunction() {
		return new Function() {
			@Override
			public void run() throws Exception {
				// setAmountDone values report progress from 0.0 to 1.0. They rise in fixed steps
				// and are not measured.
				setAmountDone(0.0);
				String sigAlgo = sigAlgoBox.getSelectedAlgorithmName();

				setAmountDone(0.05);
				status.setText("Generating certificate...");
				String ownerName = ownerField.getText();
				KeyStore.PrivateKeyEntry privateKeyEntry = null;

				try {
					String asymAlgo = keyAlgoBox.getSelectedAlgorithmName();
					setAmountDone(0.1);

					// get next free alias (same owner name + next free number)
					String pre = ownerField.getText() + ":" + "Private & Cert";
					pre = pre.toLowerCase();
					int max = -1;
					Enumeration<String> aliases = KeyStoreProvider.getInstance().getAllAliases();
					while (aliases.hasMoreElements()) {
						String alias = aliases.nextElement();
						if (alias.startsWith(pre + ":")) {
							int i = alias.lastIndexOf(':');
							// Reads the number after the last colon. A matching alias whose suffix
							// is not an integer makes parseInt throw NumberFormatException; the
							// catch below sets the failure status and rethrows it.
							i = Integer.parseInt(alias.substring(i + 1, alias.length()));
							if (i > max) {
								max = i;
							}
						}

					}
					setAmountDone(0.76);

					SimplePrincipal simplePrincipal = new SimplePrincipal();
					simplePrincipal.setCommonName(ownerName);
					simplePrincipal.setCountry((String) countryBox.getSelectedItem());
					simplePrincipal.setLocationCity(cityField.getText());
					simplePrincipal.setOrganization(orgaField.getText());
					simplePrincipal.setOrganizationUnit(orgaUnitField.getText());

					int usage = Certificates.USAGE_ALL;
					boolean isUsageCritical = false;
					int extendedUsage = Certificates.EXTENDED_USAGE_ALL;
					boolean isExtendedUsageCritical = false;
					// CA mode comes from the shared main dialog, not from this panel. It decides
					// the branch below and, outside the signed branch, is passed through as the CA
					// flag of the new certificate.
					boolean isCA = AbstractMainDialog.getInstance().isCA();

					boolean isCACritical = false;

					Calendar notBefore = fromDate.getCalendar();
					Calendar notAfter = toDate.getCalendar();

					setAmountDone(0.8);
					// In the signed branch, the chosen CA entry's certificate is parsed again as a
					// codec X509Certificate to read its signature algorithm OID. That OID replaces
					// the value from sigAlgoBox. The new certificate is created with both CA flags
					// false and gets the CA private key and certificate as issuer data.
					if (isCA && genCAsigned) {
						privateKeyEntry = StdDialogs
								.caPrivCertChooser("Choose a certificate to sign the user certificate with:");
						X509Certificate caCert = new X509Certificate(privateKeyEntry.getCertificate().getEncoded());

						privateKeyEntry = Asymmetric.getNewPrivateKeyEntry(asymAlgo, caCert.getSigAlgOID(),
								strengthBox.getSelectedStrenght(), simplePrincipal, emailField.getText(), notBefore,
								notAfter, usage, isUsageCritical, extendedUsage, isExtendedUsageCritical, false, false,
								privateKeyEntry.getPrivateKey(), caCert);
					} else {
						privateKeyEntry = Asymmetric.getNewPrivateKeyEntry(asymAlgo, sigAlgo,
								strengthBox.getSelectedStrenght(), simplePrincipal, emailField.getText(), notBefore,
								notAfter, usage, isUsageCritical, extendedUsage, isExtendedUsageCritical, isCA,
								isCACritical);
					}

					setAmountDone(0.82);
					// insert into store
					String newAlias = pre + ":" + (max + 1);
					KeyStoreProvider.getInstance().insertEntry(newAlias, privateKeyEntry);

					status.setText("Private key and certificate successful generated");

					// Reuses the CSR export action by calling its click handler directly with a
					// null event. It works on the entry and alias that were just stored.
					if (exportCSRafterwards.isSelected()) {
						new KeyViewMouseAdapters.ExportEntryCSRMouseAdapter(ownerName, newAlias, privateKeyEntry,
								status, GenerateCertMainPanel.this).mouseClicked(null);
					}

				} catch (Exception e) {
					status.setText("Certificate genation failed!");
					// this will start the normal exception handling of runnable
					// functions
					throw e;
				}

				// Reached only on success, because the catch rethrows every exception.
				StdDialogs.inform("Key Pair", "Private key and certificate successful generated");

				setAmountDone(1.0);
			}

			@Override
			public boolean isRunnable() {
				// All four conditions must hold. The owner text must not be empty. A signature
				// algorithm must be selected. A non-empty password is needed only when guarding is
				// ticked, since && binds tighter than || in that clause. The start date must not
				// be after the end date, so equal dates are accepted.
				if (!ownerField.getText().equals("")
						&& sigAlgoBox.getSelectedAlgorithmName() != null
						// password run check
						&& (!passwordGuarded.isSelected() || pass.getPassword() != null
								&& pass.getPassword().length > 0)
						// date run check
						&& (fromDate.getDate().before(toDate.getDate()) || fromDate.getDate().equals(
								toDate.getDate()))) {
					return true;
				}
				return false;
			}
		};
	}

}

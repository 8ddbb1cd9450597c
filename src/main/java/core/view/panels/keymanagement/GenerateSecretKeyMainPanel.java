/*
 * Swing form that collects an owner name, a key algorithm and strength, and an optional password,
 * then generates a symmetric secret key and stores it in the shared key store under a numbered
 * alias. initDialogView builds the grid and wires the listeners: the algorithm box refreshes the
 * strength box, the checkbox enables or disables the password row, and the button calls the
 * inherited run(). getFunction supplies a Function whose isRunnable checks the inputs and whose
 * run creates and inserts the key, reporting progress through setAmountDone and the status bar.
 */
package core.view.panels.keymanagement;

import core.crypto.Symmetric;
import core.model.KeyStoreProvider;
import core.util.ExceptionHandler;
import core.util.Function;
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
import java.security.KeyStore;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class GenerateSecretKeyMainPanel extends AbstractMainPanel {

	private static final long serialVersionUID = -13625653514525445L;

	private JLabel ownerLabel;
	private JTextField ownerField;

	private JLabel algoLabel;
	private AlgorithmComboBox algoBox;

	private JLabel strengthLabel;
	private KeyStrengthComboBox strengthBox;

	private JLabel passwordGuardedLabel;
	private JCheckBox passwordGuarded;

	private JLabel passLabel;
	private JPasswordField pass;

	private JButton generateButton;

	public GenerateSecretKeyMainPanel(StatusBar status) {
		super(status);
	}

	@Override
	protected void initDialogView() {

		JPanel content = new JPanel();

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();

		cons.insets = new Insets(2, 10, 2, 10);
		cons.fill = GridBagConstraints.HORIZONTAL;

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
		// Typed colons, slashes and backslashes are consumed, so they never reach the field; the
		// owner text becomes the leading part of a colon-separated alias in getFunction.
		ownerField.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == ':' || e.getKeyChar() == '/'
						|| e.getKeyChar() == '\\') {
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

		cons.gridx = 0;
		cons.gridy = 1;
		cons.anchor = GridBagConstraints.EAST;
		algoLabel = new JLabel("Algorithm:", JLabel.RIGHT);
		gridbag.addLayoutComponent(algoLabel, cons);
		content.add(algoLabel);

		cons.gridx = 1;
		cons.gridy = 1;
		cons.anchor = GridBagConstraints.WEST;
		algoBox = new AlgorithmComboBox();
		algoBox.setType(AlgorithmComboBox.KEYGEN);
		algoBox.addItemListener(new ItemListener() {

			// Remembers the last item handled, because a combo box change fires one event for the
			// deselected item and one for the selected item. Switching from A to B gives event A,
			// which matches oldAlgo and is ignored, then event B, which refreshes the strength
			// list once.
			Object oldAlgo = null;

			@Override
			public void itemStateChanged(ItemEvent e) {
				if (oldAlgo == null || !oldAlgo.equals(e.getItem())) { // prevent
																		// duplicate
																		// notification
					oldAlgo = e.getItem();
					strengthBox.setAlgorithmName(algoBox
							.getSelectedAlgorithmName());
				}
			}
		});
		gridbag.addLayoutComponent(algoBox, cons);
		content.add(algoBox);

		cons.gridx = 0;
		cons.gridy = 2;
		cons.anchor = GridBagConstraints.EAST;
		strengthLabel = new JLabel("Strenght:", JLabel.RIGHT);
		gridbag.addLayoutComponent(strengthLabel, cons);
		content.add(strengthLabel);

		cons.gridx = 1;
		cons.gridy = 2;
		cons.anchor = GridBagConstraints.WEST;
		// The algorithm listener reads strengthBox, so it must be assigned before any selection
		// change reaches that listener; it starts with the strengths for the algorithm selected at
		// this point.
		strengthBox = new KeyStrengthComboBox(
				algoBox.getSelectedAlgorithmName());
		strengthBox.setEditable(true);
		gridbag.addLayoutComponent(strengthBox, cons);
		content.add(strengthBox);

		cons.gridx = 0;
		cons.gridy = 3;
		cons.anchor = GridBagConstraints.EAST;
		passwordGuardedLabel = new JLabel("Password guarded?", JLabel.RIGHT);
		gridbag.addLayoutComponent(passwordGuardedLabel, cons);
		content.add(passwordGuardedLabel);

		cons.gridx = 1;
		cons.gridy = 3;
		cons.anchor = GridBagConstraints.WEST;
		passwordGuarded = new JCheckBox();
		// The checkbox starts checked before its listener is added, which matches the password
		// field and label starting enabled.
		passwordGuarded.setSelected(true);
		passwordGuarded.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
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

		cons.gridx = 0;
		cons.gridy = 4;
		cons.anchor = GridBagConstraints.EAST;
		passLabel = new JLabel("Password:", JLabel.RIGHT);
		gridbag.addLayoutComponent(passLabel, cons);
		content.add(passLabel);

		cons.gridx = 1;
		cons.gridy = 4;
		cons.anchor = GridBagConstraints.WEST;
		pass = new JPasswordField();
		gridbag.addLayoutComponent(pass, cons);
		content.add(pass);

		cons.gridx = 1;
		cons.gridy = 5;
		cons.anchor = GridBagConstraints.WEST;
		generateButton = new JButton("Generate secrete key");
		generateButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				GenerateSecretKeyMainPanel.this.run();
			}
		});
		gridbag.addLayoutComponent(generateButton, cons);
		content.add(generateButton);

		// Constraints were registered directly on the layout with addLayoutComponent, so the
		// components can be added first and the layout set afterwards.
		content.setLayout(gridbag);

		add(content);
	}

	@Override
	protected void initDialogSettings() {
		setEnabled(true);
		setVisible(true);
	}
	
	@Override
	protected String getActionName() {
		return "secret key generation";
	}

	@Override
	protected Function getFunction() {
		return new Function() {
			
			@Override
			public void run() throws Exception {
				
				setAmountDone(0);
				
				String algo = algoBox.getSelectedAlgorithmName();
				setAmountDone(0.05);
				status.setText("Generating secret key...");
				try {
					KeyStore.SecretKeyEntry skey = new KeyStore.SecretKeyEntry(Symmetric.getNewKey(algo, strengthBox.getSelectedStrenght()));
					// The prefix is the owner text plus ":Symm key", lower-cased next; an owner of
					// "Team" gives "team:symm key".
					String pre = new StringBuilder(ownerField.getText()).append(":").append("Symm key").toString();
					pre = pre.toLowerCase();
					// Starting at -1 means the first key for a prefix gets suffix 0.
					int max = -1;	
					setAmountDone(0.2);
					Enumeration<String> aliases = KeyStoreProvider.getInstance().getAllAliases();
					while(aliases.hasMoreElements()) {
						String alias = aliases.nextElement();
						// Only aliases beginning with the prefix and a colon are counted, and the
						// text after the last colon is parsed as the counter. With "team:symm
						// key:0" and "team:symm key:3" present, max becomes 3 and the new alias is
						// "team:symm key:4". A suffix that is not an integer throws
						// NumberFormatException, which the catch below handles.
						if(alias.startsWith(pre + ":")) {
							int i = alias.lastIndexOf(':');
							i = Integer.parseInt(alias.substring(i + 1, alias.length()));
							if(i > max) {
								max = i;
							}
						}
						// Progress rises by 0.01 per alias but stops growing once it reaches 0.75,
						// so a large key store cannot push it past the fixed 0.8 step.
						if(getAmountDone() < 0.75) {
							setAmountDone(getAmountDone() + 0.01);
						}
					}
					setAmountDone(0.8);
					KeyStoreProvider.getInstance().insertEntry(new StringBuilder(pre).append(":").append(max + 1).toString(), skey);
				} catch(Exception e) {
					status.setText("Secrete key genation failed!");
					throw e;
				}
				status.setText("Secret key successful generated");
				StdDialogs.inform("Secret key", "Secret key successful generated");
				
				setAmountDone(1.0);
			}
			
			@Override
			public boolean isRunnable() {
				// Runnable only when the owner is non-empty, an algorithm is selected, and, if the
				// key is password guarded, the password field holds at least one character.
				if (!ownerField.getText().equals("") && algoBox
						.getSelectedAlgorithmName() != null 
						&& (!passwordGuarded.isSelected()
								|| ( pass.getPassword() != null && pass
										.getPassword().length > 0))) {
					return true;
				}
				return false;
			}
		};
	}
}

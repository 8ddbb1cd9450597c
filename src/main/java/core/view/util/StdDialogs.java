package core.view.util;

import core.crypto.SimplePrincipal;
import core.model.KeyStoreProvider;
import core.util.Quicksort;
import core.view.AbstractMainDialog;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.JOptionPane;

/**
 * This class is a collection of static methods that are useful for standard dialogs.
 * <p>
 * To confirm a message to the user use
 * </p>
 * <pre>
 * if (StdDialogs.confirm(title, question) == StdDialogs.YES)
 * 	// do things
 * </pre>
 * 
 *
 */
public class StdDialogs {
	
	/**
	 * Represents the integer value for 'yes'. Should be equal to JOptionPane.YES_OPTION.
	 * @see javax.swing.JOptionPane#YES_OPTION
	 */
	public static final int YES = 0;
	
	/**
	 * Represents the integer value for 'no'. Should be equal to JOptionPane.NO_OPTION.
	 * @see javax.swing.JOptionPane#NO_OPTION
	 */
	public static final int NO = 1;
	
	
	
	/**
	 * Sends an information to the user (information message) which can then have the chance to close it
	 * with one button.
	 * 
	 * @param title title for the output message
	 * @param msg information to send to the user
	 * 
	 * @see JOptionPane
	 */
	public static final void inform(String title, String msg) {
		// The dialog is modal and placed over the main dialog. The call blocks until the user
		// closes it.
		JOptionPane.showMessageDialog(AbstractMainDialog.getInstance(), msg, title, JOptionPane.INFORMATION_MESSAGE);
	}
	
	
	
	/**
	 * Sends an error message to the user which can then have the chance to close it
	 * with one button.
	 * 
	 * @param title title for the output message
	 * @param msg error message to send to the user
	 * 
	 * @see JOptionPane
	 */
	public static final void error(String title, String msg) {
		JOptionPane.showMessageDialog(AbstractMainDialog.getInstance(), msg, title, JOptionPane.ERROR_MESSAGE);
	}
	
	
	
	/**
	 * Sends a query to the user which can be answered with yes or no.<br>
	 * Returns one of the static constants of this class {@link #YES} or {@link #NO}.
	 * The statement <code>confirm(title, question) == StdDialogs.YES</code> can be used
	 * in a <code>if</code> condition to validate the user confirmation in an easy way.
	 * 
	 * @param title title for the output message
	 * @param question message to send to the user to be answered
	 * @return {@link #YES} or {@link #NO}
	 * 
	 * @see JOptionPane
	 */
	public static final int confirm(String title, String question) {
		// JOptionPane's code is returned directly. YES and NO equal its YES and NO codes, but
		// closing the window returns CLOSED_OPTION (-1), which is neither.
		return JOptionPane.showConfirmDialog(AbstractMainDialog.getInstance(), question, title, JOptionPane.YES_NO_OPTION);
	}
	
	
	/**
	 * Request the user a password, with a pop-up asking to input the password for an action.
	 * 
	 * @param title the title for the input message
	 * @param msg the info text to be shown for what this action is required
	 * @return the typed input value by the user, or <code>null</code> if the user cancels
	 * @deprecated Strings are not a secure method to store passwords and types in Java.
	 * 	Furthermore Strings are treated as immutable, meaning that it will leak the typed password!
	 */
	@Deprecated
	public static final char[] password(String title, String msg) {
		// When the user cancels, input returns null, which is passed on.
		String input = input(title, msg);
		return input == null ? null : input.toCharArray();
	}
	
	
	
	/**
	 * Request the user a message, value or string, with a pop-up asking to input the string for an action.
	 * Identical to password except return type is a String.
	 * 
	 * @param title the title for the input message
	 * @param msg the info text to be shown for what this action is required
	 * @return the typed input value by the user
	 * 
	 * @see StdDialogs#password(String, String)
	 */
	public static String input(String title, String msg) {
		// Returns null on cancel and an empty string when OK is pressed with no text.
		return JOptionPane.showInputDialog(AbstractMainDialog.getInstance(), msg, title, JOptionPane.QUESTION_MESSAGE);
	}
	
	
	
	/**
	 * Use this method (the shorter version) to get a <code>KeyStore.PrivateKeyEntry</code>,
	 * used to sign something from the {@link KeyStoreProvider} by dialog for selecting a 
	 * private certificate form your repository.
	 * <p>
	 * &nbsp;
	 * </p>
	 * <p>
	 * The {@link #caPrivCertChooser(String)} method is for purposes, on which you want to specify, 
	 * what this choice will be used for.
	 * 
	 * @return the <code>KeyStore.PrivateKeyEntry</code> or <code>null</code>
	 * 
	 * @throws Exception if the access to init. the filling of {@link KeyStoreProvider} fails
	 * 
	 * @see KeyStoreProvider
	 */
	public static KeyStore.PrivateKeyEntry caPrivCertChooser() throws Exception {
		// This only supplies the default prompt text.
		return caPrivCertChooser("Choose a certificate");
	}
	
	
	/**
	 * See Also {@link #caPrivCertChooser()}.
	 * 
	 * @return the <code>KeyStore.PrivateKeyEntry</code> or <code>null</code>
	 * 
	 * @throws Exception if the access to init. the filling of {@link KeyStoreProvider} fails
	 * 
	 * @see KeyStoreProvider
	 */
	public static KeyStore.PrivateKeyEntry caPrivCertChooser(String msg) throws Exception {
		HashMap<String, KeyStore.PrivateKeyEntry> map = new HashMap<String, KeyStore.PrivateKeyEntry>();
		Enumeration<String> en = KeyStoreProvider.getInstance().getAllAliases();

		String alias;
		ArrayList<String> list = new ArrayList<String>();
		X509Certificate cert;
		KeyStore.PrivateKeyEntry entry;
		String name;
		
		while (en.hasMoreElements()) {
			alias = en.nextElement();
			// Only PrivateKeyEntry aliases are offered. Secret keys and trusted certificates are
			// skipped.
			if(!(KeyStoreProvider.getInstance().getEntry(alias) instanceof KeyStore.PrivateKeyEntry))
				continue;
			
			entry = (KeyStore.PrivateKeyEntry) KeyStoreProvider.getInstance().getEntry(alias);
			// The certificate is cast to X509Certificate. Any other certificate class throws
			// ClassCastException to the caller.
			cert = (X509Certificate) entry.getCertificate();
			
			// The label is "common name, signature algorithm". A label already listed gets the
			// alias appended, so each choice returns its own entry.
			name = new SimplePrincipal(cert.getSubjectDN()).getCommonName() + ", " + cert.getSigAlgName();
			if (map.containsKey(name))
				name += " (" + alias + ")";
			
			map.put(name, entry);
			list.add(name);
		}
		
		
		String[] selectionInput = list.toArray(new String[0]);
		
		// With no entries the method throws before the dialog opens. This also guarantees that
		// selectionInput[0] below exists as the preselected value.
		if(selectionInput.length <= 0)
			throw new IllegalArgumentException("There are no private CA certificates.");
		
		// sort:
		Quicksort qs = new Quicksort();
		qs.sort(selectionInput, Collator.getInstance());
		
		// The parent is null, so this dialog is centered on the screen rather than over the main
		// dialog.
		String chose = (String) JOptionPane.showInputDialog(null, msg, "CA cert chooser", JOptionPane.QUESTION_MESSAGE, null, selectionInput, selectionInput[0]);
		
		// Cancelling gives a null choice, and the map returns null for it.
		return map.get(chose);
	}

	
}

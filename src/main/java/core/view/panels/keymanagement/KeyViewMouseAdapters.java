/*
 * Swing mouse listeners for the key-management view, one per entry or CRL action: delete, export,
 * CSR export, CSR signing, property viewing, and showing a fixed error. Each click builds an
 * anonymous Function that does the work and updates a StatusBar, stores it in the shared static
 * field, then calls run(status) to hand it to the Controller. Every Function's isRunnable returns
 * true, so the action body alone decides success; failures set a status text and are rethrown so
 * they reach the Controller's execution path.
 */
package core.view.panels.keymanagement;

import codec.x501.Name;
import codec.x509.X509Crl;
import codec.x509.X509Certificate;

import core.controller.Controller;
import core.crypto.Certificates;
import core.crypto.Digest;
import core.crypto.Signatures;
import core.model.KeyStoreProvider;
import core.util.Function;
import core.view.AbstractMainDialog;
import core.view.util.StatusBar;
import core.view.util.StdDialogs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.security.KeyStore.Entry;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStore.TrustedCertificateEntry;
import java.util.Enumeration;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class KeyViewMouseAdapters
{
	/**
	 * Only the nested adapters are meant to be created; the outer class just holds the shared
	 * state and the run helper.
	 */
	private KeyViewMouseAdapters()
	{
	}

	private static final long serialVersionUID = 1771284932743373603L;

	/**
	 * Written by every mouseClicked just before it calls run, which reads it; the two steps must
	 * stay in that order or the previous click's Function would run again.
	 */
	private static Function function;

	/**
	 * Puts the main window's status bar into normal mode and attaches the Function to it and to
	 * the caller's bar before execution, so progress and error text written during the run reach
	 * both.
	 */
	private static void run(StatusBar status)
	{
		AbstractMainDialog.getInstance().getStatus().setStatusMode(StatusBar.NORMALMODE);
		AbstractMainDialog.getInstance().getStatus().setFunc(function);
		status.setFunc(function);
		Controller.getInstance().executeFunction(function);
	}

	public static class DeleteEntryMouseAdapter extends MouseAdapter
	{

		/**
		 * Keystore key for removeEntry, while name and type only fill the confirmation text.
		 */
		String	alias;
		String	type;
		String	name;

		StatusBar	status;

		public DeleteEntryMouseAdapter(String alias, String name, String type, StatusBar status)
		{
			this.alias = alias;
			this.name = name;
			this.type = type;
			this.status = status;
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			KeyViewMouseAdapters.function = new Function()
			{

				@Override
				public void run() throws Exception
				{
					// Any answer other than YES leaves the keystore and the status text untouched.
					if (StdDialogs.confirm(
						"Delete entry?",
						"Do you really want to delete the "
							+ type
							+ " \n" + name
							+ "?") == JOptionPane.YES_OPTION)
					{
						status.setText("Removing entry " + name + "...");
						try
						{
							KeyStoreProvider.getInstance().removeEntry(
								alias);
							status.setText("Entry succesful removed");
						}
						catch (Exception e)
						{
							status.setText("Entry removing failed");
							// Rethrown after the status is set so the failure still propagates out
							// of the Function.
							throw e;
						}
					}
				}

				@Override
				public boolean isRunnable() throws Exception
				{
					return true;
				}

			};
			KeyViewMouseAdapters.run(status);
		}

	}

	public static class ExportEntryMouseAdapter extends MouseAdapter
	{

		String				alias;
		Entry	entry;

		StatusBar status;

		public ExportEntryMouseAdapter(String alias, Entry entry, StatusBar status)
		{
			this.alias = alias;
			this.entry = entry;
			this.status = status;
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			KeyViewMouseAdapters.function = new Function()
			{
				@Override
				public boolean isRunnable() throws Exception
				{
					return true;
				}

				@Override
				public void run() throws Exception
				{
					status.setText("Showing export dialog");
					// The dialog receives the alias and entry and does all export work itself;
					// this Function only shows it.
					new ExportKeyCertDialog(AbstractMainDialog.getInstance(), alias, entry);
				}
			};
			KeyViewMouseAdapters.run(status);
		}

	}

	public static class ExportEntryCSRMouseAdapter extends MouseAdapter
	{

		String		name;
		String 		alias;
		Entry	entry;

		StatusBar status;
		JPanel owner;

		public ExportEntryCSRMouseAdapter(String name, String alias, Entry entry, StatusBar status, JPanel owner)
		{
			this.name = name;
			this.alias = alias;
			this.entry = entry;
			this.status = status;
			this.owner = owner;
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			KeyViewMouseAdapters.function = new Function()
			{

				@Override
				public void run() throws Exception
				{
					status.setText("Exporting entry " + name + "...");
					try
					{
						// Both the public key and the private key are needed to build a signed
						// request, so trusted-certificate entries are rejected before any dialog
						// opens.
						if (!(entry instanceof PrivateKeyEntry))
						{
							throw new IllegalArgumentException(
									"Only certificates with private keys are exportable as a CSR.");
						}

						JFileChooser chooser = new JFileChooser();
						// The proposed file name is the alias text before its first colon, e.g.
						// alias "test:key:0" gives "~/test.csr"; an alias without a colon makes
						// substring(0, -1) throw, which lands in the catch below.
						chooser.setSelectedFile(new File(System
								.getProperty("user.home")
								+ "/" + alias.substring(0, alias.indexOf(":")) + ".csr"));

						int returnVal = chooser.showSaveDialog(owner);
						// Cancelling the chooser is reported as a failure with "No file has been
						// chosen" rather than ignored.
						if (returnVal == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null)
						{
							// The request reuses the certificate's serial number, public key,
							// subject name and signature algorithm OID, so it describes the same
							// identity as the stored certificate; a certificate that is not X.509
							// fails the casts with ClassCastException.
							Certificates.writeCSRtoFile(
								((java.security.cert.X509Certificate) ((PrivateKeyEntry) entry).getCertificate())
									.getSerialNumber(),
								((PrivateKeyEntry) entry)
									.getCertificate().getPublicKey(),
								((PrivateKeyEntry) entry)
									.getPrivateKey(),
								new Name(((java.security.cert.X509Certificate) ((PrivateKeyEntry) entry)
									.getCertificate()).getSubjectDN()
									.toString()),
								chooser.getSelectedFile(),
								((java.security.cert.X509Certificate) ((PrivateKeyEntry) entry)
										.getCertificate())
										.getSigAlgOID());

						} else
						{
							throw new IllegalArgumentException("No file has been chosen");
						}
						status.setText("CSR succesful exported");
					}
					catch (Exception e)
					{
						status.setText("CSR exporting failed");
						throw e;
					}
				}

				@Override
				public boolean isRunnable() throws Exception
				{
					return true;
				}
			};
			KeyViewMouseAdapters.run(status);
		}

	}

	public static class SignCSRMouseAdapter extends MouseAdapter
	{

		String		name;
		String		type;
		String		alias;
		Entry	entry;

		StatusBar status;

		public SignCSRMouseAdapter(String name, String type, String alias,
				Entry entry, StatusBar status)
		{
			this.name = name;
			this.type = type;
			this.alias = alias;
			this.entry = entry;
			this.status = status;
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			KeyViewMouseAdapters.function = new Function()
			{

				@Override
				public void run() throws Exception
				{
					status.setText("Signing CSR " + name + "...");
					try
					{
						// The comparison is exact and case-sensitive, so only a type of exactly
						// "CSR" passes.
						if (!type.equals("CSR"))
						{
							throw new IllegalArgumentException(
									"Only CSRs can be signed here.");
						}
						PrivateKeyEntry caEntry = StdDialogs.caPrivCertChooser("Choose a certificate to sign the CSR with:");
						// A null chooser result is treated as cancellation and reported as a
						// failure.
						if (caEntry == null)
						{
							throw new IllegalArgumentException("No cert has been chosen.");
						}

						// Pending CSRs are kept as trusted-certificate entries; the encoded
						// certificate is re-parsed into the codec type so its extensions can be
						// edited.
						X509Certificate cert = new X509Certificate(
								((TrustedCertificateEntry) entry)
									.getTrustedCertificate()
									.getEncoded());
						// SHA-1 over the CA's encoded public key, as in the CA's subject key
						// identifier, giving 20 bytes.
						byte[] authorityKeyIdent = Digest.getDigest(caEntry
								.getCertificate()
								.getPublicKey()
								.getEncoded(), "SHA1");
						// Applied before the certificate is passed to Signatures.sign, so the CA's
						// key identifier and serial number are part of what gets signed.
						Certificates.setAuthorityKeyIdentifier(cert, authorityKeyIdent,
								((java.security.cert.X509Certificate) caEntry.getCertificate()).getSerialNumber());
						X509Certificate newUserCert = Signatures.sign(cert, caEntry);

						// Keeps the alias up to and including its first colon, lowercased, e.g.
						// "Test:csr:0" becomes "test:signed csr"; with no colon indexOf gives -1,
						// the prefix is empty and the result is just "signed csr".
						String newAlias = alias.substring(0, alias.indexOf(":") + 1).toLowerCase() + "signed csr";
						// find the highest index already used for this alias prefix
						int max = -1;
						Enumeration<String> aliases = KeyStoreProvider.getInstance().getAllAliases();
						while (aliases.hasMoreElements())
						{
							String storedAlias = aliases.nextElement();
							// The trailing colon in the prefix keeps aliases such as "test:signed
							// csr2" out of the count.
							if (storedAlias.startsWith(newAlias + ":"))
							{
								int i = storedAlias.lastIndexOf(':');
								// Parses the text after the last colon, e.g. "test:signed csr:2"
								// gives 2. A non-numeric suffix throws NumberFormatException,
								// which aborts the signing with the CSR entry kept.
								i = Integer.parseInt(storedAlias.substring(i + 1, storedAlias.length()));
								if (i > max)
								{
									max = i;
								}
							}
						}
						// With no matching aliases max stays -1, so the first signed copy gets
						// ":0"; with "test:signed csr:0" and "test:signed csr:2" present the new
						// alias ends in ":3", leaving gaps unfilled.
						newAlias += ":" + (max + 1);
						KeyStoreProvider.getInstance().insertEntry(newAlias, new TrustedCertificateEntry(newUserCert));
						// The CSR entry is removed only once the signed certificate is stored.
						KeyStoreProvider.getInstance().removeEntry(alias);
						status.setText("CSR succesfully signed");
					}
					catch (Exception e)
					{
						status.setText("CSR signing failed");
						throw e;
					}
				}

				@Override
				public boolean isRunnable() throws Exception
				{
					return true;
				}
			};
			KeyViewMouseAdapters.run(status);
		}

	}

	public static class ViewPropertiesMouseAdapter extends MouseAdapter
	{

		String	alias;
		Entry	entry;

		StatusBar status;

		public ViewPropertiesMouseAdapter(String alias, Entry entry,
				StatusBar status)
		{
			this.alias = alias;
			this.entry = entry;
			this.status = status;
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			KeyViewMouseAdapters.function = new Function()
			{
				@Override
				public void run() throws Exception
				{
					status.setText("Showing properties");
					// The viewer gets the alias and entry and is not kept; this Function only
					// opens it.
					new KeyCertPropertyViewer(AbstractMainDialog.getInstance(), alias, entry);
				}

				@Override
				public boolean isRunnable() throws Exception
				{
					return true;
				}
			};
			KeyViewMouseAdapters.run(status);
		}

	}

	public static class DeleteCRLMouseAdapter extends MouseAdapter
	{

		String	name;
		X509Crl	crl;

		StatusBar status;

		public DeleteCRLMouseAdapter(String name, X509Crl crl, StatusBar status)
		{
			this.name = name;
			this.crl = crl;
			this.status = status;
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			KeyViewMouseAdapters.function = new Function()
			{

				@Override
				public void run() throws Exception
				{
					// Declining leaves the CRL list and the status text unchanged.
					if (StdDialogs.confirm(
						"Delete CRL?",
						"Do you really want to delete the  CRL \nfrom " + name
							+ "?") == JOptionPane.YES_OPTION)
					{
						status.setText("Removing CRL " + name + "...");
						try
						{
							// The CRL object itself identifies what to remove; name is used only
							// in messages.
							KeyStoreProvider.getInstance().removeCrl(crl);
							status.setText("CRL succesfully removed");
						}
						catch (Exception e)
						{
							status.setText("CRL removing failed");
							// Status reports the failure, then the exception continues to the
							// Controller like the entry deletion above.
							throw e;
						}
					}
				}

				@Override
				public boolean isRunnable() throws Exception
				{
					return true;
				}
			};
			KeyViewMouseAdapters.run(status);
		}

	}

	public static class ExportCRLMouseAdapter extends MouseAdapter
	{

		String	name;
		X509Crl	crl;

		StatusBar status;

		public ExportCRLMouseAdapter(String name, X509Crl crl, StatusBar status)
		{
			this.name = name;
			this.crl = crl;
			this.status = status;
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			KeyViewMouseAdapters.function = new Function()
			{
				@Override
				public boolean isRunnable() throws Exception
				{
					return true;
				}

				@Override
				public void run() throws Exception
				{
					status.setText("Showing export dialog");
					// Same dialog class as entry export, opened through its CRL constructor with
					// the CRL and its name.
					new ExportKeyCertDialog(AbstractMainDialog.getInstance(), crl, name);
				}
			};
			KeyViewMouseAdapters.run(status);
		}

	}

	public static class ViewPropertiesCRLMouseAdapter extends MouseAdapter
	{

		X509Crl	crl;

		StatusBar status;

		public ViewPropertiesCRLMouseAdapter(X509Crl crl, StatusBar status)
		{
			this.crl = crl;
			this.status = status;
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			KeyViewMouseAdapters.function = new Function()
			{
				@Override
				public void run() throws Exception
				{
					status.setText("Showing properties");
					// Same viewer class as entry properties, opened through its CRL constructor.
					new KeyCertPropertyViewer(AbstractMainDialog.getInstance(), crl);
				}

				@Override
				public boolean isRunnable() throws Exception
				{
					return true;
				}
			};
			KeyViewMouseAdapters.run(status);
		}

	}

	/**
	 * Bound to actions that are unavailable for an entry, so a click reports msg through the same
	 * Function and Controller path as a real failure.
	 */
	public static class IllegalArgumentMouseAdapter extends MouseAdapter
	{
		StatusBar	status;
		String		msg;

		public IllegalArgumentMouseAdapter(String msg, StatusBar status)
		{
			this.msg = msg;
			this.status = status;
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			KeyViewMouseAdapters.function = new Function()
			{

				@Override
				public boolean isRunnable() throws Exception
				{
					return true;
				}

				@Override
				public void run() throws Exception
				{
					// Cleared first so an earlier status message does not remain next to the
					// error.
					status.setText("");
					// Always throws, so this Function never completes normally; msg is the only
					// content of the error.
					throw new IllegalArgumentException(msg);
				}
			};
			KeyViewMouseAdapters.run(status);
		}
	}

}

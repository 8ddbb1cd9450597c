package core.view.panels.keymanagement;

import codec.x509.X509Crl;

import core.crypto.Certificates;
import core.model.KeyStoreProvider;
import core.util.Function;
import core.util.Quicksort;
import core.util.StringTools;
import core.view.panels.main.AbstractMainPanel;
import core.view.util.StatusBar;
import core.view.util.StdDialogs;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * Dieses Fenster implementiert den Dialog zur Erzeugung einer Certificate Revocation List (CRL).
 * Der Benutzer kann mit der Hilfe dieses Dialogs Zertifikate der KeyStore im Datenspeicher sperren
 * und eine CRL erzeugen.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class GenerateCRLMainPanel extends AbstractMainPanel implements Observer {
    /**
     * Die serialVersionUID der Klasse für Serialisierungszwecke.
     */
    private static final long serialVersionUID = 1953218699853510318L;

    /**
     * Dieses Tabelle dient der Verwaltung von Zertifikaten mit ihren Aliases. Es wird vor allem
     * für die Übersicht über die im Datenspeicher abgelegten Aliases benötigt.
     */
    private HashMap<String, X509Certificate> map; // Map from display name to certificate

    /**
     * Beschriftung der Zertifikatsliste.
     */
    private JLabel certListLab;

    /**
     * Diese Liste ist eine Repräsentation aller Zertifikate, die im Datenspeicher vorhanden sind.
     */
    private JList certList;

    /**
     * Eine Scrollbar für die Zertifikatsliste.
     */
    private JScrollPane certScroller;


    /**
     * Dieser Knopf stößt die Aktion dieses Fensters an. Mit ihm wird die Aktion bestätigt
     * und die Berechnungen beginnen.
     */
    private JButton revokeButton;


    /**
     * Dieser Konstruktor erzeugt eine neues GenerateCRLMainPanel mit den Standardwerten
     * seiner Komponenten.
     */
    public GenerateCRLMainPanel(StatusBar status) {
        super(status);
        // Registering with the provider lets update() refresh the list on the provider's
        // notifications.
        KeyStoreProvider.getInstance().addObserver(this);
    }

    @Override
    protected void initDialogView() {
        // Layout
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints cons = new GridBagConstraints();
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.insets = new Insets(2, 2, 2, 2);

        // Kollektion Panel
        JPanel content = new JPanel();


        // Beschriftung der Zertifikatsliste
        cons.gridx = 0;
        cons.gridy = 0;
        certListLab = new JLabel("Choose the certificates to revoke:", SwingConstants.LEFT);
        // Constraints are registered on the layout directly because the components are added
        // without constraints and the layout is only set afterwards.
        gridbag.addLayoutComponent(certListLab, cons);
        content.add(certListLab);


        // Hinweis an Benutzer
        cons.gridx = 0;
        cons.gridy = 1;
        JLabel helpLab = new JLabel("(Hold the 'CTRL'-key to select multiple certificates)", SwingConstants.LEFT);
        gridbag.addLayoutComponent(helpLab, cons);
        content.add(helpLab);


        // Zertifikatsliste
        cons.gridx = 0;
        cons.gridy = 2;
        certList = new JList<>();
        certScroller = new JScrollPane(certList);
        gridbag.addLayoutComponent(certScroller, cons);
        content.add(certScroller);


        // Sperren
        cons.fill = GridBagConstraints.NONE;
        cons.gridx = 0;
        cons.gridy = 3;
        revokeButton = new JButton("Revoke selected certificates");
        revokeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                run();
            }
        });
        gridbag.addLayoutComponent(revokeButton, cons);
        content.add(revokeButton);


        // Kollektion Layout anwenden
        content.setLayout(gridbag);
        add(content);


        // Zertifikate in die Liste eintragen
        updateCertList();
    }

    @Override
    protected void initDialogSettings() {
        setEnabled(true);
        setVisible(true);
    }


    /**
     * Diese Methode aktualisiert die Zertifikatsliste des Dialogs. Sie ermittelt zunächst alle
     * Aliases der im Datenspeicher abgelegten Einheiten und übernimmt nur die Einträge in die
     * Liste, die ein Zertifikat enthalten.
     */
    private void updateCertList() {
        try {
            // Alle Aliases holen...
            Enumeration<String> aliases = KeyStoreProvider.getInstance().getAllAliases();

            // Vorbereiten...
            map = new HashMap<>();
            ArrayList<String> list = new ArrayList<>();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();

                // Zertifikat finden...
                int first = alias.indexOf(':');
                int second = alias.lastIndexOf(':');
                KeyStore.Entry entry;
                // One unreadable entry must not hide the others.
                try {
                    entry = KeyStoreProvider.getInstance().getEntry(alias);
                } catch (Exception e) {
                    continue;
                }
                X509Certificate cert = null;
                if (entry instanceof KeyStore.TrustedCertificateEntry) {
                    cert = (X509Certificate) ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate();
                } else if (entry instanceof KeyStore.PrivateKeyEntry) {
                    cert = (X509Certificate) ((KeyStore.PrivateKeyEntry) entry).getCertificate();
                }
                // Entries that are neither trusted certificates nor private keys with a
                // certificate are left out of both the list and the map.
                if (cert == null) {
                    continue;
                }

                // Anzeigename aus dem Alias bilden: "Name #Suffix (Typ)". The type tells apart entries of
                // one owner with the same number; an alias without two ':' is shown as it is.
                String displayName = first < second ? StringTools.firstLetterUpperCaseOfEachWord(alias.substring(0, first)) + " #"
                        + alias.substring(second + 1) + " (" + alias.substring(first + 1, second) + ")" : alias;

                // Und zur Liste hinzufügen...
                map.put(displayName, cert);
                list.add(displayName);
            }


            // Liste an Quicksort weitergeben...
            String[] names = list.toArray(new String[0]);
            Quicksort qs = new Quicksort();
            qs.sort(names, Collator.getInstance());


            // Sortierte Liste holen und Zertifikatsliste aktualisieren
            DefaultListModel model = new DefaultListModel();
            for (String s : names)
                model.addElement(s);
            // The selection is carried over by name, so entries added or removed in between do not
            // move it to other certificates.
            Object[] selected = certList.getSelectedValues();
            certList.setModel(model);
            for (Object s : selected)
                certList.addSelectionInterval(model.indexOf(s), model.indexOf(s));
        } catch (Exception e) {
        }
    }

    @Override
    protected String getActionName() {
        return "CRL generation";
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Only KEY_UPDATE notifications trigger a refresh.
        if (arg.equals(KeyStoreProvider.KEY_UPDATE))
            updateCertList();
    }

    @Override
    protected Function getFunction() {
        return new Function() {
            @Override
            public void run() throws Exception {
                try {
                    status.setText("Generating CRL...");

                    KeyStore.PrivateKeyEntry caEntry = StdDialogs.caPrivCertChooser();
                    X509Certificate caCert = (X509Certificate) caEntry.getCertificate();
                    PrivateKey caKey = caEntry.getPrivateKey();

                    // Zertifikate ermitteln, die gesperrt werden sollen...
                    Object[] toRevokeObjects = certList.getSelectedValues();
                    X509Certificate[] toRevoke = new X509Certificate[toRevokeObjects.length];
                    for (int i = 0; i < toRevoke.length; ++i) {
                        X509Certificate cert = map.get(toRevokeObjects[i]);

                        // Only serial numbers are compared. One match aborts the whole generation
                        // before any CRL is built.
                        if (cert.getSerialNumber().equals(caCert.getSerialNumber()))
                            throw new IllegalArgumentException("Cannot sign a CRL with a certificate that is inside the CRL.");

                        toRevoke[i] = cert;
                    }

                    X509Crl crl = Certificates.createCRL(caCert, caKey, toRevoke);
                    // The new CRL is handed to the provider rather than returned.
                    KeyStoreProvider.getInstance().addCrl(crl);

                    status.setText("CRL successfully generated");
                } catch (Exception e) {
                    status.setText("CRL generation failed");
                    // The status is set first and the exception is then rethrown, so the caller
                    // still sees the failure.
                    throw e;
                }
            }

            @Override
            public boolean isRunnable() throws Exception {
                // Always runnable; the selected certificates are only checked inside run().
                return true;
            }
        };
    }
}

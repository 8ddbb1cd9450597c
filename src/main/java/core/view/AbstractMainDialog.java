package core.view;

import core.crypto.threads.AsymmetricServicesThread;
import core.crypto.threads.DigestServicesThread;
import core.crypto.threads.SignatureServicesThread;
import core.crypto.threads.SymmetricServicesThread;
import core.model.KeyStoreProvider;
import core.view.util.StatusBar;

import java.awt.event.KeyEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/*
 * Abstracts methods and data from AdminDialog and MainDialog.
 */
public abstract class AbstractMainDialog extends JFrame {

	/* class data */
	
	static Logger logger = Logger.getRootLogger();
	
	/**
	 * Serial Version ID
	 */
	static final long serialVersionUID = 1L;
	
	/**
	 * The instance to the MainDialog.
	 */
	protected static AbstractMainDialog mainDialog = null;
	
	/**
	 * Specifies if a XML file for settings and a XML file for database is
	 * used or not.
	 */
	public static boolean USEXML = true;

	/**
	 * The image that will be displayed as icon for the Dialog.
	 */
	private final static ImageIcon FLEXI_ICON = new ImageIcon(
			AbstractMainDialog.class.getResource("/resources/icons/v1_48.gif"));

	/* dialog objects */
	
	/**
	 * The menu bar
	 */
	protected JMenuBar menu;

	/**
	 * The JTabbedPane holding the panels.
	 */
	protected JTabbedPane tabs;

	/**
	 * The status bar
	 */
	protected StatusBar status;

	/**
	 * A HashMap used for associating LookAndFeel class names to their menu
	 * items.
	 */
	protected HashMap<String, JMenuItem> LAFtoMenuItem = new HashMap<String, JMenuItem>();

	/**
	 * The Menu item for changing the KeyStoreProvider from read-only to
	 * read-write and vice versa.
	 */
	protected JMenuItem keyStoreReadOnly;
	
	/**
	 * Whether the application runs in CA mode.
	 */
	private static boolean CA = false;

	
	public static void main(String[] args) {
		BasicConfigurator.configure();
		logger.setLevel(Level.ERROR);
		// Providers are inserted at positions 1..n in array order, so DEFAULTPROVIDERS[0] becomes
		// the most preferred and all of them come before the providers already installed.
		// insertProviderAt returns -1 for a provider already present, which keeps its old
		// position.
		for (int i = 0; i < KeyStoreProvider.DEFAULTPROVIDERS.length; i++) {
			Security.insertProviderAt(KeyStoreProvider.DEFAULTPROVIDERS[i],
					i + 1);
		}
		// Applies only to frames created afterwards, so it must come before getInstance.
		JFrame.setDefaultLookAndFeelDecorated(true);
		// If the system look and feel cannot be set, the current default stays in effect.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		
		}
		int current = 0;
		// Options are case-insensitive and may repeat; unknown ones are reported and skipped. CA
		// and USEXML must be final before getInstance, which is why the dialog is created only
		// after parsing. -help exits before any dialog exists.
		while (current < args.length) {
			if (args[current].toUpperCase().equals("-CA")) {
				CA = true;
				current++;
			} else if (args[current].toUpperCase().equals("-NOXML")) {
				USEXML = false;
				current++;
			} else if (args[current].toUpperCase().equals("-HELP")) {
				System.out.println("-CA\t\t-\trun FlexiCrypt in CA mode");
				System.out.println("-help\t\t-\tshow this help");
				System.out.println("-noXML\t\t-\trun FlexiCrypt without XML support");
				System.exit(0);
			} else {
				System.err.println("Unknown option '"+args[current]+"', ignoring it!");
				System.err.println("  ignoring it");
				System.err.println("use '-help' to show all possible options");
				current++;
			}
		}
		AbstractMainDialog.getInstance();
	}
	
	/**
	 * Private so that subclasses must call the titled constructor, which sets the window icon.
	 */
	private AbstractMainDialog() {
	}

	protected AbstractMainDialog(String title) {
		super(title);
		setIconImage(FLEXI_ICON.getImage());
	}

	
	/**
	 * CA is read on each call, so changing it later switches which dialog is returned.
	 */
	public static AbstractMainDialog getInstance() {
		if (CA) {
			return AdminDialog.getAdminInstance();
		} else {
			return MainDialog.getMainInstance();
		}
	}
	
	/**
	 * Saves everything that has to be saved like the keyStore or application
	 * data.
	 */
	protected abstract void exit();

	/**
	 * Returns the first free KeyEvent VK_ key from an ArrayList.
	 * 
	 * @param usedKeys
	 *            an ArrayList of used KeyEvent VK_ keys
	 * @param text
	 *            the text that will be searched on for a free KeyEvent VK_ key
	 * @return the first free KeyEvent VK_ key found
	 */
	protected int findFreeKey(ArrayList<Integer> usedKeys, String text) {
		// Each character is upper-cased and mapped through reflection to KeyEvent.VK_<char>. Only
		// characters with such a constant, like letters and digits, yield their key code. Any
		// other character maps to 0 and is skipped. For "Save" with VK_S used, VK_A is returned.
		for (int j = 0; j < text.length(); j++) {
			int k = 0;
			try {
				k = KeyEvent.class.getField("VK_" + Character.toUpperCase(text.charAt(j))).getInt(
						KeyEvent.class);
			} catch (Exception e) {
			}
			if (k != 0 && !usedKeys.contains(k)) {
				return k;
			}
		}
		// Also returned for an empty text or when every character's key is already used.
		return 0;
	}

	/**
	 * Get the status bar
	 * 
	 * @return Status bar
	 */
	public StatusBar getStatus() {
		return status;
	}


	
	public boolean isCA() {
		return CA;
	}


	/**
	 * Initializes the GUI
	 */
	protected abstract void initMenu();

	/**
	 * Initialises the general settings, like the layout and default values of
	 * the panels.
	 */
	protected abstract void initSettings();

	/**
	 * Initializes the GUI
	 */
	protected abstract void initStatus();

	/**
	 * Initializes the GUI
	 */
	protected abstract void initTabs();

	/**
	 * Called when all of the KeyStoreProvider-data has been loaded from the
	 * keyStore.
	 */
	public abstract void loadingFinished();

	/**
	 * Loads or creates a keyStore.
	 * 
	 * @param readOnly
	 *            if true, the keyStore will be read only
	 */
	protected abstract void loadKeyStore(boolean readOnly);
	
	/**
	 * Returns the default KeyStore path
	 */
	public abstract String getDefaultKeyStorePath();
	
	/**
	 * Returns the default CRL path
	 */
	public abstract String getDefaultCRLPath();

	/**
	 * Reads out the File to get the provider information and their services.
	 * 
	 * @param db
	 *            a File describing the file that contains the algorithm
	 *            database
	 */
	protected void readAlgoDB(File db) {
		if (USEXML) {
			readAlgoDBXML(db);
		} else {
			readAlgoDBPlain(db);
		}
	}

	/**
	 * Reads out the File to get the provider information and their services.
	 * 
	 * @param db
	 *            a File describing the file that contains the algorithm
	 *            database
	 */
	protected void readAlgoDBPlain(File db) {
		if (db.exists()) {
			try {
				BufferedReader in = new BufferedReader(new FileReader(db));
				// The file must begin with two lines per default provider, in array order: the
				// canonical class name, then its hashCode in decimal. A different, reordered or
				// changed provider list throws here and forces regeneration.
				for (int i = 0; i < KeyStoreProvider.DEFAULTPROVIDERS.length; i++) {
					// At end of file readLine returns null and the equals call throws
					// NullPointerException, so a truncated file is handled as corrupted too.
					String line = in.readLine();
					if (!line
							.equals(KeyStoreProvider.DEFAULTPROVIDERS[i]
									.getClass().getCanonicalName())) {
						throw new Exception("need to redo");
					}
					line = in.readLine();
					if (Integer.parseInt(line) != KeyStoreProvider.DEFAULTPROVIDERS[i]
							.hashCode()) {
						throw new Exception("need to redo");
					}
				}
				// ignore blank line;
				in.readLine();
				// Each section holds one entry per line and ends at an empty line or end of file,
				// so an empty section is a single blank line. Asymmetric and symmetric lines are a
				// name followed by whitespace-separated key sizes; "RSA 1024 2048" maps RSA to
				// {1024, 2048}. A size that is not an integer throws NumberFormatException and
				// triggers regeneration.
				HashMap<String, Set<Integer>> map = new HashMap<String, Set<Integer>>();
				String line;
				while ((line = in.readLine()) != null && !line.equals("")) {
					StringTokenizer tokenizer = new StringTokenizer(line);
					String algo = tokenizer.nextToken();
					HashSet<Integer> set = new HashSet<Integer>();
					while (tokenizer.hasMoreTokens()) {
						set.add(Integer.parseInt(tokenizer.nextToken()));
					}
					map.put(algo, set);
				}
				KeyStoreProvider.getInstance().setAsymmAlgosWithStrenths(map);

				map = new HashMap<String, Set<Integer>>();
				while ((line = in.readLine()) != null && !line.equals("")) {
					StringTokenizer tokenizer = new StringTokenizer(line);
					String algo = tokenizer.nextToken();
					HashSet<Integer> set = new HashSet<Integer>();
					while (tokenizer.hasMoreTokens()) {
						set.add(Integer.parseInt(tokenizer.nextToken()));
					}
					map.put(algo, set);
				}
				KeyStoreProvider.getInstance().setSymmAlgosWithStrenths(map);

				// Digest and signature sections list one name per line, ended the same way.
				Set<String> set = new HashSet<String>();
				while ((line = in.readLine()) != null && !line.equals("")) {
					set.add(line);
				}
				KeyStoreProvider.getInstance().setDigestAlgos(set);

				set = new HashSet<String>();
				while ((line = in.readLine()) != null && !line.equals("")) {
					set.add(line);
				}
				KeyStoreProvider.getInstance().setSignAlgos(set);

				in.close();
			} catch (Exception e) {
				System.out
						.println("NOTICE: The algorithm database file has been corrupted. Regenerating it...");
				e.printStackTrace();
				// Regeneration comes before the re-read so the retry parses the newly written
				// file; readAlgoDB dispatches on USEXML again. A file that could not be written
				// is not read again.
				createAlgoDBFile(db);
				if (db.canWrite())
					readAlgoDB(db);
			}
		} else {
			System.out
					.println("NOTICE: The algorithm database file could not be found. Generating it...");
			createAlgoDBFile(db);
			if (db.canWrite())
				readAlgoDB(db);
		}
	}

	/**
	 * Reads out the XML file to get the provider information and their
	 * services.
	 * 
	 * @param xmlFile
	 *            a File describing the file that contains the algorithm
	 *            database
	 */
	protected void readAlgoDBXML(File xmlFile) {
		if (xmlFile.exists()) {
			try {
				SAXBuilder xmlBuilder = new SAXBuilder();
				// do not resolve external entities
				xmlBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				FileInputStream in = new FileInputStream(xmlFile);
				Document doc;
				try {
					doc = xmlBuilder.build(in);
				} finally {
					in.close();
				}
				// check if everything is ok

				Element root = doc.getRootElement();

				List listMainElements = root.getChildren();

				// Provider children are compared by position with DEFAULTPROVIDERS. Fewer children
				// than default providers throws ArrayIndexOutOfBoundsException, which also leads
				// to regeneration, while extra children are ignored. Without a Provider element no
				// provider check runs.
				for (int i = 0; i < listMainElements.size(); i++) {
					Element elMain = (Element) listMainElements.get(i);
					if (elMain != null) {
						
						if (elMain.getName().equals("Provider")) {
							List listChildElements = elMain.getChildren();
							String[] provider = new String[listChildElements
									.size()];
							String[] hashCode = new String[listChildElements
									.size()];

							for (int j = 0; j < listChildElements.size(); j++) {
								Element elChild = (Element) listChildElements
										.get(j);
								if (elChild != null) {
									provider[j] = elChild.getName();
									hashCode[j] = elChild.getText();
								}
							}

							for (int j = 0; j < KeyStoreProvider.DEFAULTPROVIDERS.length; j++) {
								if (!provider[j]
										.equals(KeyStoreProvider.DEFAULTPROVIDERS[j]
												.getClass().getCanonicalName())) {
									throw new Exception("need to redo");
								}
								if (Integer.parseInt(hashCode[j]) != KeyStoreProvider.DEFAULTPROVIDERS[j]
										.hashCode()) {
									throw new Exception("need to redo");
								}
							}
						}
					}
				}

				// Each section is found by element name among the root's children. Repeated
				// sections merge, and a later entry with the same algorithm name replaces the
				// earlier one. Unknown top-level elements are ignored.
				HashMap<String, Set<Integer>> map = new HashMap<String, Set<Integer>>();
				for (int i = 0; i < listMainElements.size(); i++) {
					Element elMain = (Element) listMainElements.get(i);
					if (elMain != null) {
						if (elMain.getName().equals("Asymmetric")) {
							List listChildElements = elMain.getChildren();
							for (int j = 0; j < listChildElements.size(); j++) {
								Element elChild = (Element) listChildElements
										.get(j);
								if (elChild != null) {
									HashSet<Integer> set = new HashSet<Integer>();
									List listSubChildElements = elChild
											.getChildren();
									for (int k = 0; k < listSubChildElements
											.size(); k++) {
										Element elSubChild = (Element) listSubChildElements
												.get(k);
										if (elSubChild != null) {
											// Every child of an algorithm element is read as a key
											// size, whatever its name. Text that is not an integer
											// throws and forces regeneration.
											set.add(Integer.parseInt(elSubChild
													.getText()));
										}
									}

									map.put(elChild.getName(), set);
								}
							}
						}
					}
				}
				KeyStoreProvider.getInstance().setAsymmAlgosWithStrenths(map);

				map = new HashMap<String, Set<Integer>>();
				for (int i = 0; i < listMainElements.size(); i++) {
					Element elMain = (Element) listMainElements.get(i);
					if (elMain != null) {
						if (elMain.getName().equals("Symmetric")) {
							List listChildElements = elMain.getChildren();
							for (int j = 0; j < listChildElements.size(); j++) {
								Element elChild = (Element) listChildElements
										.get(j);
								if (elChild != null) {
									HashSet<Integer> set = new HashSet<Integer>();
									List listSubChildElements = elChild
											.getChildren();
									for (int k = 0; k < listSubChildElements
											.size(); k++) {
										Element elSubChild = (Element) listSubChildElements
												.get(k);
										if (elSubChild != null) {
											set.add(Integer.parseInt(elSubChild
													.getText()));
										}
									}

									map.put(elChild.getName(), set);
								}
							}
						}
					}
				}
				KeyStoreProvider.getInstance().setSymmAlgosWithStrenths(map);

				Set<String> set = new HashSet<String>();
				for (int i = 0; i < listMainElements.size(); i++) {
					Element elMain = (Element) listMainElements.get(i);
					if (elMain != null) {
						if (elMain.getName().equals("Digest")) {
							List listChildElements = elMain.getChildren();
							for (int j = 0; j < listChildElements.size(); j++) {
								Element elChild = (Element) listChildElements
										.get(j);
								if (elChild != null) {
									// Digest and signature entries carry only their element name;
									// text and attributes are ignored.
									set.add(elChild.getName());
								}
							}
						}
					}
				}
				KeyStoreProvider.getInstance().setDigestAlgos(set);

				set = new HashSet<String>();
				for (int i = 0; i < listMainElements.size(); i++) {
					Element elMain = (Element) listMainElements.get(i);
					if (elMain != null) {
						if (elMain.getName().equals("Signatures")) {
							List listChildElements = elMain.getChildren();
							for (int j = 0; j < listChildElements.size(); j++) {
								Element elChild = (Element) listChildElements
										.get(j);
								if (elChild != null) {
									set.add(elChild.getName());
								}
							}
						}
					}
				}
				KeyStoreProvider.getInstance().setSignAlgos(set);

			} catch (Exception e) {
				System.out
						.println("NOTICE: The algorithm database file has been corrupted. Regenerating it...");
				e.printStackTrace();
				// Errors while regenerating are only printed; the file is read again only when
				// it was written.
				try {
					createAlgoDBFileXML(xmlFile);
					readAlgoDBXML(xmlFile);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} else {
			System.out
					.println("NOTICE: The algorithm database file could not be found. Generating it...");
			try {
				createAlgoDBFileXML(xmlFile);
				readAlgoDBXML(xmlFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the configuration file and sets the LookAndFeel, the write access
	 * and the position of the MainDialog.
	 * 
	 * @param conf
	 *            a File describing the file that contains the configuration
	 *            data
	 */
	protected void readConfig(File conf) {
		if (USEXML) {
			try {
				// readConfigXML handles its own read and parse errors. Only exceptions raised
				// while regenerating the file reach these handlers.
				readConfigXML(conf);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JDOMException e) {
				e.printStackTrace();
			}
		} else {
			readConfigPlain(conf);
		}
	}

	/**
	 * Reads the configuration file and sets the LookAndFeel, the write access
	 * and the position of the MainDialog.
	 * 
	 * @param conf
	 *            a File describing the file that contains the configuration
	 *            data
	 */
	protected void readConfigPlain(File conf) {
		if (conf.exists()) {
			try {
				BufferedReader in = new BufferedReader(new FileReader(conf));
				// set KeyStoreProvider read only when possible and user selected
				// it
				int readOnly = Integer.parseInt(in.readLine());
				KeyStoreProvider.getInstance().setReadOnly((readOnly == 1));
				// select the read only item when possible and user wants it
				keyStoreReadOnly.setSelected(readOnly == 1);
				// select the UIManager and select it in the Menu
				String lafClassPath = in.readLine();
				// A class name without a menu entry makes get return null. The resulting
				// NullPointerException counts as corruption, and the file is rewritten with
				// defaults. LAFtoMenuItem must therefore hold the Metal class name that the
				// defaults write.
				LAFtoMenuItem.get(lafClassPath).setSelected(true);
				updateLookAndFeel(lafClassPath);
				// get the values
				int posx = Integer.parseInt(in.readLine());
				int posy = Integer.parseInt(in.readLine());
				int width = Integer.parseInt(in.readLine());
				int height = Integer.parseInt(in.readLine());
				// set position and size
				setLocation(posx, posy);
				setSize(width, height);

				in.close();
			} catch (Exception e) {
				System.out
						.println("NOTICE: The config file has been corrupted. Regenerating it...");
				createConfigFile(conf);
				readConfig(conf);
			}
		} else {
			System.out
					.println("NOTICE: The config file could not be found. Generating it...");
			createConfigFile(conf);
			readConfig(conf);
		}
	}

	/**
	 * Reads the configuration file and sets the LookAndFeel, the write access
	 * and the position of the MainDialog.
	 * 
	 * @param xmlFile
	 *            a File describing the file that contains the configuration
	 *            data
	 * @throws JDOMException
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	protected void readConfigXML(File xmlFile) throws FileNotFoundException,
			IOException, JDOMException {
		if (xmlFile.exists()) {
			try {
				SAXBuilder xmlBuilder = new SAXBuilder();
				// do not resolve external entities
				xmlBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document config = xmlBuilder.build(new FileInputStream(xmlFile));

				Element root = config.getRootElement();
				List listMainElements = root.getChildren();

				for (int i = 0; i < listMainElements.size(); i++) {

					// Entries are matched on their id attribute only; element and root names are
					// not checked. This accepts both the saveConfigFileXML and createConfigFileXML
					// layouts. An entry that is absent leaves that setting unchanged.
					Element element = (Element) listMainElements.get(i);
					if (element != null) {
						if (element.getAttributeValue("id") != null
								&& element.getAttributeValue("id")
										.equals("readonly")) {
							// Any value other than "true" means read-write. A missing value
							// attribute throws and triggers regeneration.
							if (element.getAttributeValue("value").equals(
									"true")) {
								// set KeyStoreProvider read only when possible
								// and user selected it
								KeyStoreProvider.getInstance()
										.setReadOnly(true);
								// select the read only item when possible and
								// user wants it
								keyStoreReadOnly.setSelected(true);
							} else {
								KeyStoreProvider.getInstance().setReadOnly(
										false);
								keyStoreReadOnly.setSelected(false);
							}
						}
						if (element.getAttributeValue("id") != null
								&& element.getAttributeValue("id").equals(
										"lookandfeel")) {
							// select the UIManager and select it in the Menu
							String lafClassPath = element
									.getAttributeValue("value");
							LAFtoMenuItem.get(lafClassPath).setSelected(true);
							updateLookAndFeel(lafClassPath);
						}
						if (element.getAttributeValue("id") != null
								&& element.getAttributeValue("id").equals(
										"window")) {
							// set position and size of the main window
							int posx = Integer.parseInt(element
									.getAttributeValue("posx"));
							int posy = Integer.parseInt(element
									.getAttributeValue("posy"));
							int width = Integer.parseInt(element
									.getAttributeValue("width"));
							int height = Integer.parseInt(element
									.getAttributeValue("height"));
							setLocation(posx, posy);
							setSize(width, height);
						}
					}
				}
			} catch (Exception e) {
				System.out
						.println("NOTICE: The config has been corrupted. Regenerating it...");
				// Exceptions from regeneration are not caught here and propagate to the caller.
				createConfigFileXML(xmlFile);
				readConfigXML(xmlFile);
			}
		} else {
			System.out
					.println("NOTICE: The config file could not be found. Generating it...");
			createConfigFileXML(xmlFile);
			readConfigXML(xmlFile);
		}
	}

	/**
	 * Saves a File describing the file containing the algorithm database.
	 * 
	 * @param db
	 *            a File describing the file that contains the algorithm
	 *            database
	 */
	protected void saveAlgoDBFile(File db) {
		if (USEXML) {
			try {
				saveAlgoDBFileXML(db);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			saveAlgoDBFilePlain(db);
		}
	}

	/**
	 * Saves a File describing the file containing the algorithm database.
	 * 
	 * @param db
	 *            a File describing the file that contains the algorithm
	 *            database
	 */
	protected void saveAlgoDBFilePlain(File db) {
		try {
			BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(db));
			// Writes the layout readAlgoDBPlain expects: the provider header, a blank line, then
			// four sections, each closed by a blank line. Text uses the platform default charset,
			// the same one FileReader decodes with.
			for (int i = 0; i < KeyStoreProvider.DEFAULTPROVIDERS.length; i++) {
				out
						.write((KeyStoreProvider.DEFAULTPROVIDERS[i].getClass()
								.getCanonicalName() + "\n").getBytes());
				out
						.write((KeyStoreProvider.DEFAULTPROVIDERS[i].hashCode() + "\n")
								.getBytes());
			}
			out.write("\n".getBytes());

			HashMap<String, Set<Integer>> map = KeyStoreProvider.getInstance()
					.getAsymmAlgosWithStrenths();
			if (map != null) {
				Iterator<String> it = map.keySet().iterator();
				while (it.hasNext()) {
					String algo = it.next();
					// Algorithm names must contain no whitespace or line breaks, since the reader
					// splits on whitespace. Sizes are separated by single spaces with no trailing
					// space, in HashSet iteration order. An empty set leaves just the name and one
					// space, which reads back as an empty set.
					out.write((algo + " ").getBytes());
					Set<Integer> set = map.get(algo);
					for (Iterator<Integer> sizeIt = set.iterator(); sizeIt.hasNext();) {
						Integer next = sizeIt.next();
						if (sizeIt.hasNext()) {
							out.write((next + " ").getBytes());
						} else {
							out.write((next + "").getBytes());
						}
					}
					out.write("\n".getBytes());
				}
			}

			out.write("\n".getBytes());

			map = KeyStoreProvider.getInstance().getSymmAlgosWithStrenths();
			if (map != null) {
				Iterator<String> it = map.keySet().iterator();
				while (it.hasNext()) {
					String algo = it.next();
					out.write((algo + " ").getBytes());
					Set<Integer> set = map.get(algo);
					for (Iterator<Integer> sizeIt = set.iterator(); sizeIt.hasNext();) {
						Integer next = sizeIt.next();
						if (sizeIt.hasNext()) {
							out.write((next + " ").getBytes());
						} else {
							out.write((next + "").getBytes());
						}
					}
					out.write("\n".getBytes());
				}
			}

			out.write("\n".getBytes());

			Set<String> set = KeyStoreProvider.getInstance().getDigestAlgos();
			if (set != null) {
				for (Iterator<String> it = set.iterator(); it.hasNext();) {
					// An empty name would write an empty line and end the section early when read
					// back.
					out.write((it.next() + "\n").getBytes());
				}
			}

			out.write("\n".getBytes());

			set = KeyStoreProvider.getInstance().getSignAlgos();
			if (set != null) {
				for (Iterator<String> it = set.iterator(); it.hasNext();) {
					out.write((it.next() + "\n").getBytes());
				}
			}

			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves a File describing the file containing the algorithm database.
	 * 
	 * @param xmlFile
	 *            a File describing the file that contains the algorithm
	 *            database
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	protected void saveAlgoDBFileXML(File xmlFile) throws FileNotFoundException,
			IOException {
		Element root = new Element("Flexicrypt");
		// The reader checks neither this version attribute nor the root name.
		root.setAttribute("AlgorithmDBVersion", "1");

		Document xml = new Document(root);

		if (xml != null) {

			Element provider = new Element("Provider");
			Element asymmetric = new Element("Asymmetric");
			Element symmetric = new Element("Symmetric");
			Element digest = new Element("Digest");
			Element signatures = new Element("Signatures");
			Element[] providers = new Element[KeyStoreProvider.DEFAULTPROVIDERS.length];

			for (int i = 0; i < KeyStoreProvider.DEFAULTPROVIDERS.length; i++) {
				// Class and algorithm names become element names, so each must be a legal XML
				// name; JDOM throws IllegalNameException otherwise. Dotted class names are legal.
				providers[i] = new Element(
						KeyStoreProvider.DEFAULTPROVIDERS[i].getClass()
								.getCanonicalName());
				providers[i]
						.setText(String
								.valueOf(KeyStoreProvider.DEFAULTPROVIDERS[i]
										.hashCode()));
				provider.addContent(providers[i]);
			}

			Element[] asymAlgos = null;
			HashMap<String, Set<Integer>> tempMap = KeyStoreProvider
					.getInstance().getAsymmAlgosWithStrenths();
			if (tempMap != null) {
				asymAlgos = new Element[tempMap.size()];
				int i = 0;
				Iterator<String> iter = tempMap.keySet().iterator();
				while (iter.hasNext()) {
					String element = iter.next();
					asymAlgos[i] = new Element(element);
					Set<Integer> set = tempMap.get(element);
					Element strength;
					for (Integer size : set) {
						strength = new Element("strength");
						strength.setText(String.valueOf(size));
						asymAlgos[i].addContent(strength);
					}
					i++;
				}
			}

			tempMap = null;
			Element[] symAlgos = null;
			tempMap = KeyStoreProvider.getInstance().getSymmAlgosWithStrenths();
			if (tempMap != null) {
				symAlgos = new Element[tempMap.size()];
				int i = 0;
				Iterator<String> iter = tempMap.keySet().iterator();
				while (iter.hasNext()) {
					String element = iter.next();
					symAlgos[i] = new Element(element);
					Set<Integer> set = tempMap.get(element);
					Element strength;
					for (Integer size : set) {
						strength = new Element("strength");
						strength.setText(String.valueOf(size));
						symAlgos[i].addContent(strength);
					}
					i++;
				}
			}

			Element[] digestAlgos = null;
			Set<String> tempSet = KeyStoreProvider.getInstance()
					.getDigestAlgos();
			if (tempSet != null) {
				digestAlgos = new Element[tempSet.size()];
				int i = 0;
				Iterator<String> iter = tempSet.iterator();
				while (iter.hasNext()) {
					String algo = iter.next();
					digestAlgos[i] = new Element(algo);
					i++;
				}
			}

			Element[] signAlgos = null;
			tempSet = KeyStoreProvider.getInstance().getSignAlgos();
			if (tempSet != null) {
				signAlgos = new Element[tempSet.size()];
				int i = 0;
				Iterator<String> iter = tempSet.iterator();
				while (iter.hasNext()) {
					String algo = iter.next();
					signAlgos[i] = new Element(algo);
					i++;
				}
			}

			for (int i = 0; i < asymAlgos.length; i++) {
				asymmetric.addContent(asymAlgos[i]);
			}
			for (int i = 0; i < symAlgos.length; i++) {
				symmetric.addContent(symAlgos[i]);
			}
			for (int i = 0; i < digestAlgos.length; i++) {
				digest.addContent(digestAlgos[i]);
			}
			for (int i = 0; i < signAlgos.length; i++) {
				signatures.addContent(signAlgos[i]);
			}

			xml.getRootElement().addContent(provider);
			xml.getRootElement().addContent(asymmetric);
			xml.getRootElement().addContent(symmetric);
			xml.getRootElement().addContent(digest);
			xml.getRootElement().addContent(signatures);

			XMLOutputter xmlOut = new XMLOutputter();

			xmlOut.setFormat(Format.getPrettyFormat());
			xmlOut.output(xml, new FileOutputStream(xmlFile));
		}
	}

	/**
	 * Saves the configuration of the FlexiCrypt
	 * 
	 * @param conf
	 *            a File describing the file that contains the configuration
	 *            data
	 */
	protected void saveConfigFile(File conf) {
		if (USEXML) {
			try {
				saveConfigFileXML(conf);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			saveConfigFilePlain(conf);
		}
	}

	/**
	 * Saves the configuration of the FlexiCrypt
	 * 
	 * @param conf
	 *            a File describing the file that contains the configuration
	 *            data
	 */
	protected void saveConfigFilePlain(File conf) {
		try {
			BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(conf));
			// save read only info
			int readOnly = (KeyStoreProvider.getInstance().isReadOnly()) ? 1
					: 0;
			// Writes the six lines in the order readConfigPlain reads them. The stored
			// look-and-feel class needs a menu entry, or the next read regenerates the config.
			out.write((readOnly + "\n").getBytes());
			// save the UI manager
			out.write((UIManager.getLookAndFeel().getClass().getName() + "\n")
					.getBytes());
			// save the windows position
			out.write((getX() + "\n").getBytes());
			out.write((getY() + "\n").getBytes());
			// save the windows size
			out.write((getWidth() + "\n").getBytes());
			out.write((getHeight() + "\n").getBytes());

			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the configuration of the FlexiCrypt
	 * 
	 * @param xmlFile
	 *            a File describing the file that contains the configuration
	 *            data
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	protected void saveConfigFileXML(File xmlFile) throws FileNotFoundException,
			IOException {
		Element root = new Element("flexicrypt");
		root.setAttribute("version", "1");
		root.setAttribute("config", "true");

		Document xml = new Document(root);

		if (xml != null) {
			// The stored look-and-feel class must exist in LAFtoMenuItem when read back, or the
			// config is regenerated.
			Element lafnode = new Element("Config");
			lafnode.setAttribute("id", "lookandfeel");
			lafnode.setAttribute("value", UIManager.getLookAndFeel().getClass()
					.getName());
			Element writenode = new Element("Config");
			writenode.setAttribute("id", "readonly");
			// Stored as "true" or "false"; the reader treats anything but "true" as read-write.
			if (KeyStoreProvider.getInstance().isReadOnly()) {
				writenode.setAttribute("value", "true");
			} else {
				writenode.setAttribute("value", "false");
			}

			Element windowNode = new Element("Config");
			windowNode.setAttribute("id", "window");
			windowNode.setAttribute("posx", String.valueOf(this.getX()));
			windowNode.setAttribute("posy", String.valueOf(this.getY()));
			windowNode.setAttribute("width", String.valueOf(this.getWidth()));
			windowNode.setAttribute("height", String.valueOf(this.getHeight()));

			xml.getRootElement().addContent(lafnode);
			xml.getRootElement().addContent(writenode);
			xml.getRootElement().addContent(windowNode);

			XMLOutputter xmlOut = new XMLOutputter();

			xmlOut.setFormat(Format.getPrettyFormat());
			xmlOut.output(xml, new FileOutputStream(xmlFile));
		}
	}

	/**
	 * forced and useJobQueue are passed through to the subclass implementation.
	 */
	protected abstract void saveKeyStore(boolean forced, boolean useJobQueue);

	public abstract void savingFinished();

	/**
	 * Updates the LookAndFeel
	 * 
	 * @param className
	 *            the classname of the new LookAndFeel
	 */
	protected abstract void updateLookAndFeel(String className);

	/**
	 * Updates the LookAndFeel.
	 * 
	 * @param laf
	 *            the new LookAndFeel
	 */
	protected abstract void updateLookAndFeel(LookAndFeel laf);
	
	/**
	 * Creates the Algorithm Database file.
	 * @param db
	 */
	protected void createAlgoDBFile(File db) {
		if (USEXML) {
			try {
				createAlgoDBFileXML(db);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			createAlgoDBFilePlain(db);
		}
	}

	/**
	 * Generates a File describing the file containing the algorithm database.
	 * 
	 * @param db
	 *            a File describing the file that contains the algorithm
	 *            database
	 */
	protected void createAlgoDBFilePlain(File db) {
		try {
			BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(db));
			for (int i = 0; i < KeyStoreProvider.DEFAULTPROVIDERS.length; i++) {
				out
						.write((KeyStoreProvider.DEFAULTPROVIDERS[i].getClass()
								.getCanonicalName() + "\n").getBytes());
				out
						.write((KeyStoreProvider.DEFAULTPROVIDERS[i].hashCode() + "\n")
								.getBytes());
			}
			out.write("\n".getBytes());

			// generate the service lookup threads
			AsymmetricServicesThread asymServicesThread = new AsymmetricServicesThread();
			SymmetricServicesThread symmServicesThread = new SymmetricServicesThread();
			DigestServicesThread digestServicesThread = new DigestServicesThread();
			SignatureServicesThread signatureServicesThread = new SignatureServicesThread();

			Thread asymThread = new Thread(asymServicesThread);
			Thread symThread = new Thread(symmServicesThread);
			Thread digestThread = new Thread(digestServicesThread);
			Thread signThread = new Thread(signatureServicesThread);

			// Only the asymmetric lookup keeps normal priority; the other three run at minimum
			// priority. All four run at the same time.
			symThread.setPriority(Thread.MIN_PRIORITY);
			digestThread.setPriority(Thread.MIN_PRIORITY);
			signThread.setPriority(Thread.MIN_PRIORITY);

			asymThread.start();
			symThread.start();
			digestThread.start();
			signThread.start();

			// busy-wait until all threads have finished
			while (asymThread.isAlive() || symThread.isAlive()
					|| digestThread.isAlive() || signThread.isAlive()) {
			}

			// The loop above ends only after every lookup thread has terminated. Seeing isAlive()
			// return false also makes each thread's writes visible here, so getServices must not
			// be read before this point.
			HashMap<String, Set<Integer>> map = asymServicesThread
					.getServices();

			if (map != null) {
				Iterator<String> it = map.keySet().iterator();
				while (it.hasNext()) {
					String algo = it.next();
					out.write((algo + " ").getBytes());
					Set<Integer> set = map.get(algo);
					for (Iterator<Integer> sizeIt = set.iterator(); sizeIt.hasNext();) {
						Integer next = sizeIt.next();
						if (sizeIt.hasNext()) {
							out.write((next + " ").getBytes());
						} else {
							out.write((next + "").getBytes());
						}
					}
					out.write("\n".getBytes());
				}

			}

			out.write("\n".getBytes());

			map = symmServicesThread.getServices();
			if (map != null) {
				Iterator<String> it = map.keySet().iterator();
				while (it.hasNext()) {
					String algo = it.next();
					out.write((algo + " ").getBytes());
					Set<Integer> set = map.get(algo);
					for (Iterator<Integer> sizeIt = set.iterator(); sizeIt.hasNext();) {
						Integer next = sizeIt.next();
						if (sizeIt.hasNext()) {
							out.write((next + " ").getBytes());
						} else {
							out.write((next + "").getBytes());
						}
					}
					out.write("\n".getBytes());
				}
			}

			out.write("\n".getBytes());

			Set<String> set = digestServicesThread.getServices();
			if (set != null) {
				for (Iterator<String> it = set.iterator(); it.hasNext();) {
					out.write((it.next() + "\n").getBytes());
				}
			}

			out.write("\n".getBytes());

			set = signatureServicesThread.getServices();
			if (set != null) {
				for (Iterator<String> it = set.iterator(); it.hasNext();) {
					out.write((it.next() + "\n").getBytes());
				}
			}

			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Generates a File describing the file containing the algorithm database.
	 * 
	 * @param xmlFile
	 *            a File describing the file that contains the algorithm
	 *            database
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	protected void createAlgoDBFileXML(File xmlFile)
			throws FileNotFoundException, IOException {
		Element root = new Element("Flexicrypt");
		root.setAttribute("AlgorithmDBVersion", "1");

		Document xml = new Document(root);

		if (xml != null) {

			Element provider = new Element("Provider");
			Element asymmetric = new Element("Asymmetric");
			Element symmetric = new Element("Symmetric");
			Element digest = new Element("Digest");
			Element signatures = new Element("Signatures");
			Element[] providers = new Element[KeyStoreProvider.DEFAULTPROVIDERS.length];

			for (int i = 0; i < KeyStoreProvider.DEFAULTPROVIDERS.length; i++) {
				providers[i] = new Element(
						KeyStoreProvider.DEFAULTPROVIDERS[i].getClass()
								.getCanonicalName());
				providers[i]
						.setText(String
								.valueOf(KeyStoreProvider.DEFAULTPROVIDERS[i]
										.hashCode()));
				provider.addContent(providers[i]);
			}

			AsymmetricServicesThread asymServicesThread = new AsymmetricServicesThread();
			SymmetricServicesThread symmServicesThread = new SymmetricServicesThread();
			DigestServicesThread digestServicesThread = new DigestServicesThread();
			SignatureServicesThread signatureServicesThread = new SignatureServicesThread();

			Thread asymThread = new Thread(asymServicesThread);
			Thread symThread = new Thread(symmServicesThread);
			Thread digestThread = new Thread(digestServicesThread);
			Thread signThread = new Thread(signatureServicesThread);

			symThread.setPriority(Thread.MIN_PRIORITY);
			digestThread.setPriority(Thread.MIN_PRIORITY);
			signThread.setPriority(Thread.MIN_PRIORITY);

			asymThread.start();
			symThread.start();
			digestThread.start();
			signThread.start();

			// Polls every 100 ms until all four lookups have terminated. A false isAlive() makes
			// each thread's results visible, so the getServices calls below must stay after this
			// loop.
			while (asymThread.isAlive() || symThread.isAlive()
					|| digestThread.isAlive() || signThread.isAlive()) {

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}

			Element[] asymAlgos = null;
			HashMap<String, Set<Integer>> tempMap = asymServicesThread
					.getServices();
			if (tempMap != null) {
				asymAlgos = new Element[tempMap.size()];
				int i = 0;
				Iterator<String> iter = tempMap.keySet().iterator();
				while (iter.hasNext()) {
					String element = iter.next();
					// Same naming rule as when saving: every algorithm name must be a legal XML
					// element name.
					asymAlgos[i] = new Element(element);
					Set<Integer> set = tempMap.get(element);
					Element strength;
					for (Integer size : set) {
						strength = new Element("strength");
						strength.setText(String.valueOf(size));
						asymAlgos[i].addContent(strength);
					}
					i++;
				}
			}

			tempMap = null;
			Element[] symAlgos = null;
			// und wieder die symmetrischen Algos
			tempMap = symmServicesThread.getServices();
			if (tempMap != null) {
				symAlgos = new Element[tempMap.size()];
				int i = 0;
				Iterator<String> iter = tempMap.keySet().iterator();
				while (iter.hasNext()) {
					String element = iter.next();
					symAlgos[i] = new Element(element);
					Set<Integer> set = tempMap.get(element);
					Element strength;
					for (Integer size : set) {
						strength = new Element("strength");
						strength.setText(String.valueOf(size));
						symAlgos[i].addContent(strength);
					}
					i++;
				}
			}

			Element[] digestAlgos = null;
			Set<String> tempSet = digestServicesThread.getServices();
			if (tempSet != null) {
				digestAlgos = new Element[tempSet.size()];
				int i = 0;
				Iterator<String> iter = tempSet.iterator();
				while (iter.hasNext()) {
					String algo = iter.next();
					digestAlgos[i] = new Element(algo);
					i++;
				}
			}

			Element[] signAlgos = null;
			tempSet = signatureServicesThread.getServices();
			if (tempSet != null) {
				signAlgos = new Element[tempSet.size()];
				int i = 0;
				Iterator<String> iter = tempSet.iterator();
				while (iter.hasNext()) {
					String algo = iter.next();
					signAlgos[i] = new Element(algo);
					i++;
				}
			}

			// Null arrays and null entries are skipped, so a lookup that returns null yields an
			// empty section.
			if (asymAlgos != null) {
				for (int i = 0; i < asymAlgos.length; i++) {
					if (asymAlgos[i] != null) {
						asymmetric.addContent(asymAlgos[i]);
					}
				}
			}
			if (symAlgos != null) {
				for (int i = 0; i < symAlgos.length; i++) {
					if (symAlgos[i] != null) {
						symmetric.addContent(symAlgos[i]);
					}
				}
			}
			if (digestAlgos != null) {
				for (int i = 0; i < digestAlgos.length; i++) {
					if (digestAlgos[i] != null) {
						digest.addContent(digestAlgos[i]);
					}
				}
			}
			if (signAlgos != null) {
				for (int i = 0; i < signAlgos.length; i++) {
					if (signAlgos[i] != null) {
						signatures.addContent(signAlgos[i]);
					}
				}
			}

			xml.getRootElement().addContent(provider);
			xml.getRootElement().addContent(asymmetric);
			xml.getRootElement().addContent(symmetric);
			xml.getRootElement().addContent(digest);
			xml.getRootElement().addContent(signatures);

			XMLOutputter xmlOut = new XMLOutputter();

			xmlOut.setFormat(Format.getPrettyFormat());
			xmlOut.output(xml, new FileOutputStream(xmlFile));
		}
	}

	/**
	 * Generates the configuration of the FlexiCrypt.
	 * 
	 * @param conf
	 *            a File describing the file that contains the configuration
	 *            data
	 */
	protected void createConfigFile(File conf) {
		if (USEXML) {
			try {
				createConfigFileXML(conf);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			createConfigFilePlain(conf);
		}
	}

	/**
	 * Generates the configuration of the FlexiCrypt.
	 * 
	 * @param conf
	 *            a File describing the file that contains the configuration
	 *            data
	 */
	protected void createConfigFilePlain(File conf) {
		try {
			BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(conf));
			// save read only info
			out.write("0\n".getBytes());
			// save the UI manager
			out.write("javax.swing.plaf.metal.MetalLookAndFeel\n".getBytes());
			// save the windows position
			JFrame tmpFrame = new JFrame();
			// A throwaway 800x600 frame, never shown, is centred on screen to get the default
			// position. On a 1920x1080 screen, setLocationRelativeTo(null) places it at x = (1920
			// - 800) / 2 = 560 and y = (1080 - 600) / 2 = 240.
			tmpFrame.setSize(800, 600);
			tmpFrame.setLocationRelativeTo(null);
			out.write((tmpFrame.getX() + "\n").getBytes());
			out.write((tmpFrame.getY() + "\n").getBytes());
			// save the windows size
			out.write((tmpFrame.getWidth() + "\n").getBytes());
			out.write((tmpFrame.getHeight() + "\n").getBytes());

			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Generates the configuration of the FlexiCrypt.
	 * 
	 * @param xmlFile
	 *            a File describing the file that contains the configuration
	 *            data
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	protected void createConfigFileXML(File xmlFile)
			throws FileNotFoundException, IOException {
		Element root = new Element("Flexicrypt");
		// readConfigXML ignores the root name and attributes, so they need not match those written
		// by saveConfigFileXML.
		root.setAttribute("Version", "1");
		root.setAttribute("Config", "true");

		Document xml = new Document(root);

		if (xml != null) {
			Element lafnode = new Element("Config");
			lafnode.setAttribute("id", "lookandfeel");
			lafnode.setAttribute("value",
					"javax.swing.plaf.metal.MetalLookAndFeel");
			Element writenode = new Element("Config");
			writenode.setAttribute("id", "readonly");
			writenode.setAttribute("value", "false");

			Element windowNode = new Element("Config");
			windowNode.setAttribute("id", "window");
			JFrame tmpFrame = new JFrame();
			// Same centring as in createConfigFilePlain; the width and height written below must
			// match this size.
			tmpFrame.setSize(800, 600);
			tmpFrame.setLocationRelativeTo(null);
			windowNode.setAttribute("posx",
					String.valueOf(tmpFrame.getX()));
			windowNode.setAttribute("posy",
					String.valueOf(tmpFrame.getY()));
			windowNode.setAttribute("width", "800");
			windowNode.setAttribute("height", "600");

			xml.getRootElement().addContent(lafnode);
			xml.getRootElement().addContent(writenode);
			xml.getRootElement().addContent(windowNode);

			XMLOutputter xmlOut = new XMLOutputter();

			xmlOut.setFormat(Format.getPrettyFormat());
			xmlOut.output(xml, new FileOutputStream(xmlFile));
		}
	}

}

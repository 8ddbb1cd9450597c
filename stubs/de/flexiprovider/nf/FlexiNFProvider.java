// Stand-in for the outside JCA provider library: its number field provider. BouncyCastle has no
// such algorithms, so it offers no services.
package de.flexiprovider.nf;

import de.flexiprovider.common.StandInProvider;

/**
 * A provider without services.
 */
public class FlexiNFProvider extends StandInProvider {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the provider "FlexiNF".
	 */
	public FlexiNFProvider() {
		super("FlexiNF", "Number field provider (no services)");
	}
}

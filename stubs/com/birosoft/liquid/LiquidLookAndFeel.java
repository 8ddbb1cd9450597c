// Stand-in for the outside Liquid look and feel: a plain Metal look and feel under its own name.
package com.birosoft.liquid;

import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The look and feel behind the "Liquid Look and Feel" menu item.
 */
public class LiquidLookAndFeel extends MetalLookAndFeel {

	@Override
	public String getName() {
		return "Liquid";
	}

	@Override
	public String getID() {
		return "Liquid";
	}

	@Override
	public String getDescription() {
		return "Liquid look and feel (stand-in based on Metal)";
	}
}

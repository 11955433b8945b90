/*
 * Stand-in for the Nokia UI API's FullCanvas, which is not served by any registry: an abstract
 * MIDP Canvas that takes the whole screen, with no command area.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}

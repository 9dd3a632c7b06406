// Stand-in for the device's Nokia UI API (com.nokia.mid.ui), which the phone itself provides and
// no package registry serves. It holds only what MenuGameCanvas uses: a Canvas that covers the
// whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub declares none of its soft-key constants such as
 * KEY_SOFTKEY1.
 */
public abstract class FullCanvas extends Canvas{
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}

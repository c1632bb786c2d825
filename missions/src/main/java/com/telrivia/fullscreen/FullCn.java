/*
 * Canvas base that enters full-screen mode when built and reports a fixed 128x160 size.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas // полноэкранный холст 
{  
	/**
	 * Overrides the device's real size, so subclasses always lay out for 128x160.
	 */
	public int getWidth() { return 128; }
	public int getHeight(){ return 160; }  
	
	protected FullCn(){setFullScreenMode(true);}
}

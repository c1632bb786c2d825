/*
 * MIDlet entry point: the constructor stores itself in a static field, creates the canvas, makes
 * it the current display and runs it on its own thread. Each startApp resumes the canvas's
 * renderer and gets the small proportional font again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class BioMain extends MIDlet {

	public static BioMain instance = null;
	public static GameCanvas gameCanvas = null;

	public BioMain() {
		instance = this;
		gameCanvas = new GameCanvas();
        Display.getDisplay(this).setCurrent( gameCanvas );

		new Thread( gameCanvas ).start();	
    }
	
	public void startApp() {
		if( gameCanvas != null ) {
			
			// Only play state 7 also switches the renderer to screen 4 after resuming.
			if( gameCanvas.renderer.playState == 7 ) {				
				gameCanvas.renderer.resume();
				gameCanvas.renderer.setScreen( 4 );	
			} else {
				gameCanvas.renderer.resume();
			}
			
			// drop and reload the font
			gameCanvas.renderer.font = null;
			System.gc();
			gameCanvas.renderer.font = Font.getFont( 
					javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
					javax.microedition.lcdui.Font.STYLE_PLAIN,
					javax.microedition.lcdui.Font.SIZE_SMALL);			
		}
	}
	
	public void pauseApp() {
	}

	public void destroyApp( boolean unconditional ) {
	}
	
	/**
	 * MIDP does not call destroyApp on notifyDestroyed, so it is called here first; any exception
	 * is dropped.
	 */
	public synchronized void quit() {
		try {
			destroyApp( false );
			notifyDestroyed();
		} catch( Exception e ) {
			
		}
	}
}

import javax.microedition.midlet.MIDlet;

public class X extends MIDlet{

	public StrategyGame core;
	
	public X() {
		core = new StrategyGame();
	}
	
	/**
	 * The platform calls this at launch and again after every resume from pause.
	 */
	public final void startApp() {
		((MenuGameCanvas)core).start2(this);
	}

	public final void pauseApp() {
		((MenuGameCanvas)core).pause();
	}

	public final void destroyApp(boolean unconditional) {
		((MenuGameCanvas)core).stop();
	}

}

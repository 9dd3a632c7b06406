/*
 * MIDlet lifecycle shell that builds a StrategyGame when constructed and forwards each start,
 * pause and destroy call to it.
 */
import javax.microedition.midlet.MIDlet;

public class X extends MIDlet{

	public StrategyGame core;
	
	public X() {
		core = new StrategyGame();
	}
	
	public final void startApp() {
		core.start(this);
	}

	public final void pauseApp() {
		core.pause();
	}

	public final void destroyApp(boolean unconditional) {
		core.stop();
	}

}

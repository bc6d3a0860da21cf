/*
 * Maps MIDlet lifecycle calls to Clock states: the first start registers the MIDlet, later starts
 * resume, and pause enters state 2.
 */
import javax.microedition.midlet.MIDlet;

public class RMIDlet extends MIDlet {
	protected void startApp() {
		if (Clock.midlet == null) {
			Clock.midlet = this;
			Clock.setState(1);
		} else {
			Clock.setState(3);
		}
	}

	protected void pauseApp() {
		Clock.setState(2);
		notifyPaused();
	}

	protected void destroyApp(boolean unconditional) {
		Clock.release();
	}
}

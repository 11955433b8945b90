/*
 * Lifecycle entry point that runs a trial check once, then creates or reuses a single GameScreen;
 * pausing asks that screen to exit, and destroying saves its state only after it has loaded.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet {

	
    public Display display;
    GameScreen gameScreen;
    /**
     * Static, so the trial check below runs at most once, even when startApp is called again after
     * a pause.
     */
    private static boolean isMasTrialStarted = false;

    protected void startApp() throws MIDletStateChangeException {
    	
    	if(!isMasTrialStarted)
    		
    {
        	isMasTrialStarted = true;

        	// When this returns true, startGame is skipped and no screen is shown.
        	if((TrialOnLaunches.expirationOnLaunches(this))){
        		return;
        	}
        	TrialOnLaunches.aptxsCheckedExpiration();
    	}
        startGame();
    }

    protected void destroyApp(boolean unconditional) {
    	if(gameScreen != null && gameScreen.loaded) {
    	gameScreen.saveState();

    	}
    }

    protected void pauseApp() {
    	
    	if(gameScreen!=null) {
    		gameScreen.requestExit();
    	}
    }
    
    /**
     * Creates and shows the game canvas.
     * If it's been created before, the flag is set and the canvas is repainted.
     *
     */
    protected void startGame(){

    	if (gameScreen == null){
    		display = Display.getDisplay(this);
            gameScreen = new GameScreen(this);
            display.setCurrent(gameScreen);
    	}else{
    		GameScreen.exitRequested = true;
    		gameScreen.refresh();
    	}

    }

}

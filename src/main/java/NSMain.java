/*
 * Builds a GameCanvas, makes it the current display and runs its game loop on start, then resumes
 * its sounds after an interruption.
 */
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.PhoneSystem;

public class NSMain extends IApplication{
	GameCanvas game = null;
	
	public void start(){
		PhoneSystem.setAttribute( 0, 1 );
		
		game = new GameCanvas();
		Display.setCurrent( game );
		game.gameLoop();
	}
	public void resume(){
		// The null check makes resume do nothing when it runs before start has created the canvas.
		if( game != null ){ game.resumeAllSounds(); }
	}
	
}

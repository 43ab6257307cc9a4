/*
 * Runs a maze game on a MIDP device. Key, pointer and menu callbacks only change settings and push
 * integer commands onto a queue. One game thread, started at launch, takes commands off that
 * queue, rebuilds or redraws the maze view into an off-screen image and asks the canvas to
 * repaint. Painting copies that image to the display, turned 90 degrees when screen rotation is
 * on, under the same canvas lock the drawing code holds. Settings, position and elapsed time are
 * read from a record store when the map is first set up and written back on destroy, in one fixed
 * record order.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TMazeMidlet extends MIDlet implements CommandListener, Runnable {
	/**
	 * Codes carried by the command queue from the UI callbacks to run(); COMMAND_NONE is what
	 * readCommand returns when no command arrives within its wait, and it drives the splash
	 * timeout and the animation redraws.
	 */
	private static final int COMMAND_NONE        	= 0;
	private static final int COMMAND_LEFT        	= 1;
	private static final int COMMAND_RIGHT       	= 2;
	private static final int COMMAND_UP          	= 3;
	private static final int COMMAND_DOWN        	= 4;
	private static final int COMMAND_INIT_MAP    	= 10;
	private static final int COMMAND_PREPARE_MAP 	= 11;
	private static final int COMMAND_REFRESH_MAP 	= 12;
	private static final int COMMAND_WAY_MODE    	= 13;
	private static final int COMMAND_REINIT_MAP    	= 14; 
	
	/**
	 * Startup states in the order run() passes through them; paint acts on the current state and
	 * then copies it to paintedAppState, which waitForAppState polls.
	 */
	private static final int APP_STARTING        	= 2;
	private static final int APP_STARTED         	= 3;
	private static final int APP_SPLASH_SCREEN   	= 4;
	private static final int APP_MAIN_SCREEN     	= 5;
	
	private Image splashImage;
	/**
	 * Off-screen frame of screenWidth by screenHeight pixels; it is replaced by prepareMapHandler
	 * and drawn by drawCommandHandler and paint, always while holding the canvas lock.
	 */
	private Image screenImage; 
	private Image menuImage;
	private Image directionImage;
    private Image upImage;
    private Image downImage;
    private Image leftImage;
    private Image rightImage;
    private Image solvedImage;
	
	private Display display;
	private TCanvas canvas;
	private List mainMenu;
	private List mazeList;
	private Form optionsForm;
	private Form aboutForm;
	private Form mapDetailsForm;
	private Command selectCommand;
	private Command okCommand;
	private Command cancelCommand;
	
	/**
	 * Option controls are created anew each time the options form is shown, and they are read back
	 * only when its Ok command arrives.
	 */
	private ChoiceGroup animationEnChoice;
    private ChoiceGroup rotateEnChoice;
    private ChoiceGroup rightWayEnChoice;
    private ChoiceGroup trackWayEnChoice;
    private ChoiceGroup statusEnChoice;
    private Gauge perspectiveGradientGauge;
    private Gauge perspectiveDepthGauge;
    private Gauge screenDepthGauge;
		
	private Thread gameThread;
	/**
	 * FIFO of Integer command codes; sendCommand appends and notifies, and readCommand on the game
	 * thread removes from the front.
	 */
	private Vector commands;
	private int appState;
	private int paintedAppState;
	/**
	 * Time of the last successful move; the matching arrow image is overlaid for one second after
	 * it.
	 */
	private long directionImageStartTime;

	private Vector mazeFileList;
	
	/**
	 * Set by any key press, so the splash screen can end before its 2 second limit.
	 */
	private boolean keyPressed;	
        
    /**
     * Canvas size, taken from the clip when the splash screen is painted; the screen size below
     * equals it, or has width and height swapped when rotation is on.
     */
    private int graphicsWidth; 
    private int graphicsHeight; 
    private int screenWidth;  
    private int screenHeight;
    
    private int perspectiveGradient;  
    private int perspectiveDepth;
    private int screenDepth;
    private boolean rightWayEn;
    private boolean trackWayEn;
    private boolean screenRotateEn;
    private boolean animationEn;
    private boolean statusEn;
    /**
     * True until a save has run; old_da writes false in the last record it saves.
     */
    private boolean firstRun;
        
    private int[] rgb;
	/**
	 * solutionTime holds whole seconds from earlier runs, and solutionStartTime marks when the
	 * current run's timing began; the live total is their sum, as in getSolutionTime.
	 */
	private long solutionStartTime;
	private int solutionTime;
	
	private TConfig 	config;
	private TMap    	map;
	private TMapData	mapData;
	private String  	mapFileName;
	
	
	/**
	 * The return value of mr_startApp picks the path: 0 builds the app through old_con and then
	 * calls old_sa, 2 calls only old_sa, and any other value does nothing.
	 */
	protected final void startApp() throws MIDletStateChangeException {		
		int startState = MobileRated.mr_startApp(this);
		if (startState == 0) {
			old_con();
			old_sa();
		} else if (startState == 2) {
			old_sa();
		}
	}

	/**
	 * The state is saved through old_da first; the exception is thrown afterwards only when
	 * mr_destroyApp returns true.
	 */
	protected final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		old_da(unconditional);
		if (MobileRated.mr_destroyApp(unconditional)) {
			throw new MIDletStateChangeException();
		}
	}

	/**
	 * Saves the state without throwing, for the Exit menu entry, which calls notifyDestroyed2
	 * straight after.
	 */
	public final void destroyApp2(boolean unconditional) {
		try {
			old_da(unconditional);
		} catch (MIDletStateChangeException e) {
		}
	}

	public final void notifyDestroyed2() {
		if (!MobileRated.mr_notifyDestroyed()) {
			notifyDestroyed();
		}
	}

	public TMazeMidlet() {
	}
	
    private void updateDirectionImage(Image img) {
    	directionImage = img;
		directionImageStartTime = System.currentTimeMillis();
    }
	
    /**
     * Blocks the calling thread, repainting every 100 ms, until paint has run while in the given
     * state; for example, run() does not load the splash image until a paint has switched the
     * canvas to full screen.
     */
    private void waitForAppState(int state) {
    	appState = state;
		while (paintedAppState != appState) {
    		canvas.repaint();
	    	delay(100);
	    }
    }

	private void delay(int ms) {
		try { Thread.sleep(ms); } catch (Exception e) {}
	}
	    
    /**
     * Must run before the next draw whenever rotation or view settings change, which is why
     * callers queue PREPARE_MAP ahead of REFRESH_MAP. With rotation on, the maze is drawn upright
     * into a frame whose width and height are swapped, and paint turns it by 90 degrees to fill
     * the display.
     */
    private void prepareMapHandler() {
    	if (screenRotateEn) {
    		screenWidth = graphicsHeight;
    		screenHeight = graphicsWidth; 
    	} else {
    		screenWidth = graphicsWidth;
    		screenHeight = graphicsHeight;    		
    	}
    	// The frame is swapped under the canvas lock so that paint never draws an image being
    	// replaced.
    	synchronized (canvas) {
    		screenImage = Image.createImage(screenWidth, screenHeight);
    	}
	    map.setScreen(
	    			screenWidth, 
			    	screenHeight, 
			    	10, 
			    	10, 
			    	10, 
			    	10);
	    map.setView(perspectiveGradient, perspectiveDepth, screenDepth);
	    map.setWayMode(rightWayEn, trackWayEn);	    
	    map.prepare();
    }
	    
	/**
	 * Only a move up adds the current run's seconds to solutionTime when it leaves the map solved;
	 * getSolutionTime and old_da stop counting live time once the map reports solved.
	 */
	private void upCommandHandler() {
    	if (map.moveUp()) {
    		if (map.getSolved())	// the clock stops at the solve
    			solutionTime += (int) (System.currentTimeMillis()-solutionStartTime) / 1000;
			updateDirectionImage(upImage);
    		drawCommandHandler(); 
    	}
    } 
	
	private void rightCommandHandler() {
    	if (map.moveRight()) {
			updateDirectionImage(rightImage);
    		drawCommandHandler(); 
    	}
    } 
    
	private void leftCommandHandler() {
    	if (map.moveLeft()) {
			updateDirectionImage(leftImage);
    		drawCommandHandler(); 
    	}
    } 
    
	private void downCommandHandler() {
    	if (map.moveDown()) {
			updateDirectionImage(downImage);    		
    		drawCommandHandler(); 
    	}
    }
	    
	/**
	 * Renders the map into the off-screen frame, then overlays the position, the optional draw
	 * time, the arrow for the last move, the menu icon and the solved banner, and asks for a
	 * repaint.
	 */
	private void drawCommandHandler() {
    	long ts = System.currentTimeMillis();
        rgb = map.draw();
        long te;

        synchronized (canvas) {            
        	Graphics g = screenImage.getGraphics();
        	g.drawRGB(
            		rgb, 
            		0, 
            		screenWidth, 
            		0, 
            		0, 
            		screenWidth, 
            		screenHeight, 
            		false);
        	
        	// te covers map.draw and the pixel copy, and it is shown in milliseconds when
        	// performance display is on.
        	te = System.currentTimeMillis() - ts;
        	
        	g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        	String str = map.getPosX() + ":" + map.getPosY();        
        	g.setColor(0xff0000);
        	g.drawString(str, 2, 2, Graphics.TOP|Graphics.LEFT);

        	if (statusEn) {  
	        	str = "" + te;        
	        	g.setColor(0xff0000);
	        	g.drawString(str, 
			    					screenWidth-2, 
			    					2, 
			    					Graphics.TOP|Graphics.RIGHT);
        	}
        	
            // The arrow stays visible for 1000 ms after a move only because idle ticks in run()
            // keep redrawing while animation is on.
            if (animationEn
            		&& directionImageStartTime
        				+ 1000 
        				> System.currentTimeMillis()) {
            	g.drawImage(
            			directionImage, 
            			screenWidth,
            			screenHeight, 
            			Graphics.BOTTOM|Graphics.RIGHT);
            }        
            
            // The menu icon sits at the bottom left of the frame; pointerPressed checks the same
            // area, in display coordinates, to open the menu.
            if (canvas.hasPointerEvents()) {
            	g.drawImage(
                		menuImage, 
                		0, 
                		screenHeight, 
                		Graphics.LEFT|Graphics.BOTTOM);
            }
            
            if (map.getSolved()) {
            	// Each centred line starts at (screenWidth - itemWidth) >> 1, and y moves down by
            	// the height of the item above plus an 8 pixel gap.
            	int y = 20;
            	g.drawImage(
                		solvedImage, 
                		(screenWidth-solvedImage.getWidth())>>1, 
                		y, 
                		Graphics.TOP|Graphics.LEFT);

            	y+= solvedImage.getHeight()+8;
            	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            	g.setFont(font);
            	String text = "Solution time:";
            	g.setColor(0xff0000);
            	g.drawString(
            			text, 
            			(screenWidth-font.stringWidth(text))>>1, 
            			y, 
            			Graphics.TOP|Graphics.LEFT);            	
            	y+= font.getHeight()+8;
            	text = getSolutionTime();
            	g.setColor(0xff0000);
            	g.drawString(
            			text, 
            			(screenWidth-font.stringWidth(text))>>1, 
            			y, 
            			Graphics.TOP|Graphics.LEFT);            	
            }
        }
        
        canvas.repaint();
    }    
	    
	/**
	 * Starts the selected maze from scratch: the view settings go back to the middle of each range
	 * and the timer restarts from zero. If loading fails, the previous map data is reused.
	 */
	private void reinitMapHandler() {
    	try {
    		mapData = loadMapData(mapFileName);
    	} catch (Exception e) {
    	}
    	map = new TMap(); 
    	map.setMap(mapData);
    	// Each setting starts at the middle of its range, for example min 10 and max 30 give 10 +
    	// (20 >> 1) = 20.
    	screenDepth = mapData.screenDepthMin
	      			+ ((mapData.screenDepthMax - mapData.screenDepthMin) >> 1);
	    perspectiveGradient = mapData.perspectiveGradientMin
		      			+ ((mapData.perspectiveGradientMax - mapData.perspectiveGradientMin) >> 1);
	    perspectiveDepth = mapData.perspectiveDepthMin
		      			+ ((mapData.perspectiveDepthMax - mapData.perspectiveDepthMin) >> 1);
		solutionStartTime = System.currentTimeMillis(); 					
		solutionTime = 0; 					
    }
	
	/**
	 * Reads the saved records in the fixed order 1 to 14, the same order old_da writes them, so
	 * adding or moving a record means changing both methods. Each default passed in is used when
	 * no saved value exists.
	 */
	private void initMapHandler() {
		config.open();
		int index = 1;
		mapFileName = config.getRecord(index++, "/map01.bin");
		try {
			mapData = loadMapData(mapFileName);
		} catch (Exception e) {
			// A maze that fails to load falls back to an empty map data object, so the map can
			// still be built.
			mapData = new TMapData();
		}
    	map = new TMap(); 
    	map.setMap(mapData);
    	screenDepth = config.getRecord(
    			index++, 
    			mapData.screenDepthMin
	    		+ ((mapData.screenDepthMax - mapData.screenDepthMin) >> 1));
    	perspectiveGradient = config.getRecord(
    			index++, 
    			mapData.perspectiveGradientMin
    			+ ((mapData.perspectiveGradientMax - mapData.perspectiveGradientMin) >> 1));
    	perspectiveDepth = config.getRecord(
    			index++, 
    			mapData.perspectiveDepthMin
    			+ ((mapData.perspectiveDepthMax - mapData.perspectiveDepthMin) >> 1));
    	screenRotateEn = config.getRecord(
    			index++, 
    			false);
    	rightWayEn = config.getRecord(
    			index++, 
    			false);
    	trackWayEn = config.getRecord(
    			index++, 
    			false);
    	animationEn = config.getRecord(
    			index++, 
    			true);
    	statusEn = config.getRecord(
    			index++, 
    			false);
    	solutionTime = config.getRecord(
    			index++, 
    			0);
    	// Record 11 restores the map's tracked path, and records 12 and 13 restore the position,
    	// so a saved game resumes where it stopped.
    	map.setTrackWay(config.getRecord(
    			index++, 
    			map.getTrackWay()));
    	map.setPosX(config.getRecord(
    			index++, 
    			0));
    	map.setPosY(config.getRecord(
    			index++, 
    			0));
    	firstRun = config.getRecord(
    			index++, 
    			true);
    	config.close();
    	// Timing restarts from now, while solutionTime keeps the seconds saved in record 10.
    	solutionStartTime = System.currentTimeMillis(); 					
	}
	
   /**
    * The commands are shared by every list and form, and commandAction tells them apart by
    * identity.
    */
   private void initUI() {
    	cancelCommand = new Command("Cancel", Command.CANCEL, 90);
    	selectCommand = new Command("Select", Command.OK, 20);
    	okCommand = new Command("Ok", Command.OK, 10);
	}
	
	/**
	 * The menu order matters: commandAction maps selected indexes 0 to 4 to these entries in this
	 * order.
	 */
	private void showMainMenu() {
		mainMenu = new List("Menu", Choice.IMPLICIT);
		
		mainMenu.append("Options", null);
		mainMenu.append("Select maze", null);
		mainMenu.append("Maze details", null);
		mainMenu.append("About", null);
		mainMenu.append("Exit", null);
		
		mainMenu.addCommand(selectCommand);
		mainMenu.addCommand(cancelCommand);
		mainMenu.setSelectCommand(selectCommand);
		mainMenu.setCommandListener(this);
		
		display.setCurrent(mainMenu);
	}
	
	/**
	 * Probes the resources /map00.bin to /map09.bin and skips any that fail to load. mazeFileList
	 * is kept parallel to the list entries, so a selected index gives the matching file name.
	 */
	private void showMazeList() {
		mazeList = new List("Mazes", Choice.IMPLICIT);
		mazeFileList = new Vector();
		for (int i = 0; i < 10; i++) {
			try {
				String fileName = "/map" + formatDec(i) + ".bin";  
				TMapData data = loadMapData(fileName);
				String str = 
								data.width 
								+ "*" 
								+ data.depth
								+ " - "
								+ data.name;
				mazeList.append(str, null);
				mazeFileList.addElement(fileName);
			} catch (Exception e) {}
		}
		
		mazeList.addCommand(selectCommand);
		mazeList.addCommand(cancelCommand);
		mazeList.setSelectCommand(selectCommand);
		mazeList.setCommandListener(this);
		
		display.setCurrent(mazeList);
	}

	private void showOptionsForm() {
		optionsForm = new Form("Options");

		// Each option is a single-entry MULTIPLE choice group, so index 0 works as an on/off
		// switch.
		animationEnChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE); 
		animationEnChoice.append("Animation", null);
		animationEnChoice.setSelectedIndex(0, animationEn);
		optionsForm.append(animationEnChoice);

	    rotateEnChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE); 
	    rotateEnChoice.append("Screen Rotate", null);
	    rotateEnChoice.setSelectedIndex(0, screenRotateEn);
		optionsForm.append(rotateEnChoice);

	    // map flag 1: "show right way" is allowed
	    if ((mapData.flags & TMapData.RIGHT_WAY_EN) != 0) {
			rightWayEnChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE); 
			rightWayEnChoice.append("Show Right Way", null);
			rightWayEnChoice.setSelectedIndex(0, rightWayEn);
			optionsForm.append(rightWayEnChoice);
	    }

	    // map flag 2: "track my way" is allowed
	    if ((mapData.flags & TMapData.TRACK_WAY_EN) != 0) {
	    	trackWayEnChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE); 
	    	trackWayEnChoice.append("Track My Way", null);
	    	trackWayEnChoice.setSelectedIndex(0, trackWayEn);
			optionsForm.append(trackWayEnChoice);
	    }

    	statusEnChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
    	statusEnChoice.append("Show Performance", null);
    	statusEnChoice.setSelectedIndex(0, statusEn);
		optionsForm.append(statusEnChoice);

    	// Gauges run from 0 to max minus min and hold the setting minus its minimum; for example,
    	// min 5, max 25 and value 12 give a range of 20 and a position of 7. The Ok handler adds
    	// the minimum back.
    	perspectiveGradientGauge = new Gauge(
    			"Gradient", 
    			true, 
    			mapData.perspectiveGradientMax - mapData.perspectiveGradientMin, 
    			perspectiveGradient - mapData.perspectiveGradientMin);
		optionsForm.append(perspectiveGradientGauge);

    	perspectiveDepthGauge = new Gauge(
    			"Perspective", 
    			true, 
    			mapData.perspectiveDepthMax - mapData.perspectiveDepthMin, 
	    		perspectiveDepth - mapData.perspectiveDepthMin);
		optionsForm.append(perspectiveDepthGauge);

    	screenDepthGauge = new Gauge(
    			"Depth", 
    			true, 
    			mapData.screenDepthMax - mapData.screenDepthMin, 
		    	screenDepth - mapData.screenDepthMin);
		optionsForm.append(screenDepthGauge);
		
	    optionsForm.addCommand(okCommand);
	    optionsForm.addCommand(cancelCommand);
		optionsForm.setCommandListener(this);
		
		display.setCurrent(optionsForm);
	}
	
	private void showMapDetailsForm() {
		mapDetailsForm = new Form("Maze details");		
		
		mapDetailsForm.append(
			new StringItem(
				"Name: ", 
				mapData.name + "\n"));
		mapDetailsForm.append(
				new StringItem(
					"Author: ", 
					mapData.author + "\n"));
		mapDetailsForm.append(
				new StringItem(
					"WWW: ", 
					mapData.www + "\n"));
		mapDetailsForm.append(
				new StringItem(
					"Email: ", 
					mapData.email + "\n"));
		mapDetailsForm.append(
					new StringItem(
						"Build Date: ", 
						mapData.date + "\n"));
		mapDetailsForm.append(
						new StringItem(
							"Size: ", 
							mapData.width + "*" + mapData.depth + "\n"));
		mapDetailsForm.append(
							new StringItem(
								"Position: ", 
								map.getPosX() + "*" + map.getPosY() + "\n"));
		// Progress is the row reached as a share of the depth, for example posY 5 in depth 20
		// gives 100*5/20 = 25%.
		mapDetailsForm.append(
					new StringItem(
							"Solution Progress: ", 
							map.getSolved()
										? "100%\n"
										:(100*map.getPosY()/mapData.depth) + "%\n"));
		mapDetailsForm.append(
								new StringItem(
										"Solution Time: ", 
										getSolutionTime()));

	    mapDetailsForm.addCommand(okCommand);
		mapDetailsForm.setCommandListener(this);
		display.setCurrent(mapDetailsForm);
	}

	private void showAboutForm() {
		aboutForm = new Form("About MazePipe");
		
		aboutForm.append(
				new StringItem(
					"Version: ", 
					"1.0" + "\n"));
		aboutForm.append(
				new StringItem(
					"Author: ", 
					"Jane Doe" + "\n"));
		aboutForm.append(
					new StringItem(
						"WWW: ", 
						"www.maze-games.example" + "\n"));
		aboutForm.append(
					new StringItem(
							null, 
							"Download free maze map editor (java applet) from www.maze-games.example and build your own labyrinth."));

	    aboutForm.addCommand(okCommand);
		aboutForm.setCommandListener(this);
		
		display.setCurrent(aboutForm);
	}

	/**
	 * Reads a map from a resource on the application's classpath; a missing or bad resource
	 * reaches the caller as an exception, and each caller catches it.
	 */
	private TMapData loadMapData(String fileName) throws Exception {
		InputStream is = getClass().getResourceAsStream(fileName);
		TMapData data = new TMapData();
		data.load(new DataInputStream(is));
		return data;
	}	
	
	/**
	 * Pads to at least two digits: 7 gives "07" and 12 gives "12".
	 */
	private String formatDec(int n){
		String str = "";
		if (n < 10) str+= "0"; 
		str+= Integer.toString(n);
		return str;
	}
	
	/**
	 * Adds live seconds unless the map is solved, then splits the total; for example, 3725 s gives
	 * h = 1, m = 2 and s = 5, which formats as "01:02:05".
	 */
	private String getSolutionTime() {
		int i = solutionTime + (map.getSolved() ? 0 : (int) (System.currentTimeMillis()-solutionStartTime) / 1000);
		int h = i / 3600;
		int m = (i % 3600) / 60;
		int s = (i % 3600) % 60;
		
		String time = formatDec(h) + ":";
		time+= formatDec(m) + ":";
		time+= formatDec(s);		
		return time;
	}
	
	/**
	 * Handles keys only on the main screen while the canvas is visible. Moves and view changes
	 * become queued commands, and any key with no case opens the main menu.
	 */
	public synchronized void keyPressed(int keyCode, int gameAction) {
		keyPressed = true;
		if (appState== APP_MAIN_SCREEN) {
			if (! canvas.isShown()) {
				return;
			}
			// game actions are handled as the matching numeric keys
			switch (gameAction) {
			case TCanvas.LEFT:
				keyCode = TCanvas.KEY_NUM4;
				break;
			case TCanvas.RIGHT:
				keyCode = TCanvas.KEY_NUM6;
				break;
			case TCanvas.UP:
				keyCode = TCanvas.KEY_NUM2;
				break;
			case TCanvas.DOWN:
				keyCode = TCanvas.KEY_NUM8;
				break;
			// FIRE is passed through only as the 5 key, so any other FIRE key ends up in the
			// default case and opens the menu.
			case TCanvas.FIRE:
				if (keyCode != TCanvas.KEY_NUM5) {
					keyCode = TCanvas.KEY_STAR;
				}
				break;
			}
        	switch(keyCode) {
        	case TCanvas.KEY_NUM1:
        		// Gradient and depth are changed one step at a time and kept within the map's min
        		// and max; each change rebuilds the view before the redraw.
        		if (perspectiveGradient 
        				< mapData.perspectiveGradientMax){
        			perspectiveGradient++;
        			sendCommand(COMMAND_PREPARE_MAP);
        			sendCommand(COMMAND_REFRESH_MAP);
        		}
        		break;
        	case TCanvas.KEY_NUM2:
        		// With rotation on, the keys are remapped so that they move in the direction shown
        		// on the turned display: 2 gives left, 4 down, 6 up and 8 right.
        		if (screenRotateEn) { 
        			sendCommand(COMMAND_LEFT);
        		} else {
        			sendCommand(COMMAND_UP);
        		}
        		break;
        	case TCanvas.KEY_NUM3:
        		if (perspectiveDepth 
        				< mapData.perspectiveDepthMax){
        			perspectiveDepth++;
        			sendCommand(COMMAND_PREPARE_MAP);
        			sendCommand(COMMAND_REFRESH_MAP);
        		}
        		break;
        	case TCanvas.KEY_NUM4:
        		if (screenRotateEn) { 
        			sendCommand(COMMAND_DOWN);
        		} else {
        			sendCommand(COMMAND_LEFT);
        		}
        		break;
        	case TCanvas.KEY_NUM5:
        		// Track mode can be toggled only when the map's flags allow it; WAY_MODE only
        		// updates the map's mode, so REFRESH_MAP follows to redraw.
        		if ((mapData.flags & TMapData.TRACK_WAY_EN) != 0) {
        			trackWayEn = !trackWayEn;
        			sendCommand(COMMAND_WAY_MODE);
        			sendCommand(COMMAND_REFRESH_MAP);
        		}
        		break;
        	case TCanvas.KEY_NUM6:
        		if (screenRotateEn) { 
        			sendCommand(COMMAND_UP);
        		} else {
        			sendCommand(COMMAND_RIGHT);
        		}
        		break;
        	case TCanvas.KEY_NUM7:
        		if (perspectiveGradient 
        				> mapData.perspectiveGradientMin){
        			perspectiveGradient--;
        			sendCommand(COMMAND_PREPARE_MAP);
        			sendCommand(COMMAND_REFRESH_MAP);
        		}
        		break;
        	case TCanvas.KEY_NUM8:
        		if (screenRotateEn) { 
        			sendCommand(COMMAND_RIGHT);
        		} else {
        			sendCommand(COMMAND_DOWN);
        		}
        		break;
        	case TCanvas.KEY_NUM9:
        		if (perspectiveDepth 
        				> mapData.perspectiveDepthMin){
        			perspectiveDepth--;
        			sendCommand(COMMAND_PREPARE_MAP);
        			sendCommand(COMMAND_REFRESH_MAP);
        		}
        		break;
               	case TCanvas.KEY_NUM0:
            		animationEn = !animationEn;
            		sendCommand(COMMAND_REFRESH_MAP);
            		break;
        	case TCanvas.KEY_POUND:
        		screenRotateEn = !screenRotateEn;
        		sendCommand(COMMAND_PREPARE_MAP);
        		sendCommand(COMMAND_REFRESH_MAP);
        		break;
        	default:
        		showMainMenu();
        	}         
		}
	}
	
    /**
     * Runs for the canvas, and it is synchronized with keyPressed on this object. The splash state
     * also records the canvas size. Setting paintedAppState at the end is what releases
     * waitForAppState.
     */
    public synchronized void paint(Graphics g) { 
		switch (appState) {
		case APP_STARTED :
            canvas.setFullScreenMode(true);
            break;
		case APP_SPLASH_SCREEN :
            graphicsWidth = g.getClipWidth();
            graphicsHeight = g.getClipHeight();
            drawLogo(g);
            break;
		case APP_MAIN_SCREEN:
            synchronized(canvas) {
            	if (screenRotateEn) {
            		// Drawing the region with TRANS_ROT90 turns the screenWidth by screenHeight
            		// frame into a graphicsWidth by graphicsHeight image.
            		g.drawRegion(screenImage, 
            				0, 
            				0, 
            				screenWidth , 
            				screenHeight, 
            				(Sprite.TRANS_ROT90), 
            				0, 
            				0, 
            				Graphics.TOP|Graphics.LEFT);
            	} else {
            		g.drawImage(screenImage, 
            				0, 
            				0, 
            				Graphics.TOP|Graphics.LEFT);
            	}
    		}
            break;
		default :
		}   
		paintedAppState = appState;
    }
    
	public void pauseApp() {
	}

	public void pointerDragged(int x, int y) {
	}

    private void drawLogo(Graphics g){
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, graphicsWidth, graphicsHeight);
        if (splashImage != null) {
        	g.drawImage(splashImage, 
	        			(graphicsWidth-splashImage.getWidth())>>1, 
	        			(graphicsHeight-splashImage.getHeight())>>1, 
	        			Graphics.TOP|Graphics.LEFT);
        }
    }
	    
	/**
	 * Taps choose the move whose axis is farther from the map's screen position, and a tie goes to
	 * the vertical axis. For example, without rotation, a screen position of (100,120) and a tap
	 * at (150,130) give dx = 50 and dy = 10, so the move is RIGHT.
	 */
	public void pointerPressed(int x, int y) {
		int dx, dy, cmdX, cmdY;
		if (screenRotateEn) {
			// With rotation on, the menu icon drawn at the frame's bottom left appears at the
			// display's top left, and frame x runs down the display while frame y runs leftwards
			// from its right edge.
			if (x < menuImage.getWidth() && y < menuImage.getHeight() ) {
				showMainMenu();
				return;
			}
			if (x > (graphicsWidth- map.getScreenPosY())) { 
				dx = x - graphicsWidth + map.getScreenPosY();
				cmdX = COMMAND_UP;
			} else {
				dx = graphicsWidth - map.getScreenPosY() - x;
				cmdX = COMMAND_DOWN;
			}
			if (y > map.getScreenPosX()) { 
				dy = y - map.getScreenPosX();
				cmdY = COMMAND_RIGHT;
			} else {
				dy = map.getScreenPosX() - y;
				cmdY = COMMAND_LEFT;
			}
			if (dx > dy) {
				sendCommand(cmdX);
			} else {
				sendCommand(cmdY);
			}
		} else {
			if (x < menuImage.getWidth() && y 
					> ((graphicsHeight- menuImage.getHeight()))) {
				showMainMenu();
				return;
			}
			if (x > map.getScreenPosX()) { 
				dx = x - map.getScreenPosX();
				cmdX = COMMAND_RIGHT;
			} else {
				dx = map.getScreenPosX() - x;
				cmdX = COMMAND_LEFT;
			}
			if (y > map.getScreenPosY()) { 
				dy = y - map.getScreenPosY();
				cmdY = COMMAND_DOWN;
			} else {
				dy = map.getScreenPosY() - y;
				cmdY = COMMAND_UP;
			}
			if (dx > dy) {
				sendCommand(cmdX);
			} else {
				sendCommand(cmdY);
			}
		}
	}

	public void pointerReleased(int x, int y) {
	}

	/**
	 * Waits at most 200 ms for a command, so the game loop also gets regular idle ticks returned
	 * as COMMAND_NONE.
	 */
	private int readCommand() {
		synchronized (commands) {
			if (commands.size() == 0) {
				try { commands.wait(200); } catch (Exception ex) {};
			}
			if (commands.size() >0 ) {
				int command = ((Integer)commands.elementAt(0))
				.intValue();
				commands.removeElementAt(0);
				return command;
			}
			else {
				return COMMAND_NONE;
			}
		}
	}
	
	/**
	 * Safe to call from any UI callback; notify wakes a game thread that is waiting in
	 * readCommand.
	 */
	private void sendCommand( int command) {
		synchronized (commands) {
			commands.addElement(new Integer(command));
			commands.notify();
		}
	}
	
	/**
	 * The displayable checks are separate if statements, not else-if, but at most one can match a
	 * given displayable. Closing any screen queues REFRESH_MAP, which also makes the canvas
	 * current again.
	 */
	public void commandAction(Command c, Displayable d) {
		if (d == mainMenu){
			if (c == selectCommand) {
    			switch (mainMenu.getSelectedIndex()) {
    			case 0:
    				showOptionsForm();
    				break;
    			case 1:
    				showMazeList();
    				break;
    			case 2:
    				showMapDetailsForm();
    				break;
    			case 3:
    				showAboutForm();
    				break;
    			case 4:
					destroyApp2(false);
					notifyDestroyed2();
    				break;
    			}
			} else if (c == cancelCommand) {
				sendCommand(COMMAND_REFRESH_MAP);
			}
		} if (d == optionsForm){
			if (c == okCommand) {
				screenRotateEn = rotateEnChoice.isSelected(0);				
				// The right-way and track-way controls exist only when the map's flags allowed
				// them, so they are read only under the same flag tests.
				if ((mapData.flags & TMapData.RIGHT_WAY_EN) != 0) {
					rightWayEn = rightWayEnChoice.isSelected(0);				
				}
				if ((mapData.flags & TMapData.TRACK_WAY_EN) != 0) {
					trackWayEn = trackWayEnChoice.isSelected(0);				
				}
				animationEn = animationEnChoice.isSelected(0);
				statusEn = statusEnChoice.isSelected(0);				
				perspectiveGradient = perspectiveGradientGauge.getValue() + mapData.perspectiveGradientMin;
				perspectiveDepth = perspectiveDepthGauge.getValue() + mapData.perspectiveDepthMin;
				screenDepth = screenDepthGauge.getValue() + mapData.screenDepthMin;
				sendCommand(COMMAND_PREPARE_MAP);
				sendCommand(COMMAND_REFRESH_MAP);
            } else if (c == cancelCommand) {
            	sendCommand(COMMAND_REFRESH_MAP);
            }
		} if (d == aboutForm){
			sendCommand(COMMAND_REFRESH_MAP);
		} if (d == mapDetailsForm){
			sendCommand(COMMAND_REFRESH_MAP);
		} if (d == mazeList){
			if (c == selectCommand) {
    			try {
    				// With an empty maze list the selected index is -1, the lookup throws, and
    				// only the refresh is queued.
    				mapFileName = (String)mazeFileList.elementAt(mazeList.getSelectedIndex());    				
    				sendCommand(COMMAND_REINIT_MAP);
    				sendCommand(COMMAND_PREPARE_MAP);
    			} catch (Exception ex) {
    			}
    			sendCommand(COMMAND_REFRESH_MAP);
			} else if (c == cancelCommand) {
				sendCommand(COMMAND_REFRESH_MAP);
			}
		}
	}

	/**
	 * The game thread. It steps through the startup states, loads the images, queues the initial
	 * load, layout and draw, and then handles one command at a time forever. Every map change and
	 * every frame is drawn on this thread.
	 */
	public void run() {
		waitForAppState(APP_STARTED);
        try {
    		splashImage = Image.createImage("/logo.png");
        } catch (Exception e) {}
		
        waitForAppState(APP_SPLASH_SCREEN);
		keyPressed = false;
		long ts = System.currentTimeMillis();
		initUI();
    	try {
			menuImage = Image.createImage("/menu.png");
			upImage = Image.createImage("/up.png");
			downImage = Image.createImage("/down.png");
			leftImage = Image.createImage("/left.png");
			rightImage = Image.createImage("/right.png");
			solvedImage = Image.createImage("/solved.png");
		} catch (Exception e) {}
		config = new TConfig("MazePipe");
		// The order is required: INIT_MAP creates the map, PREPARE_MAP sizes the frame and sets up
		// the view, and only then can REFRESH_MAP draw.
		sendCommand(COMMAND_INIT_MAP);
		sendCommand(COMMAND_PREPARE_MAP);
		sendCommand(COMMAND_REFRESH_MAP);
		while (true) {
			int command = readCommand();
			switch ( command) {
			case COMMAND_NONE:
				// keep the splash screen for up to 2 seconds unless a key is pressed
				if (appState == APP_SPLASH_SCREEN	
						&& !keyPressed
						&& (System.currentTimeMillis() - ts) < 2000) {
					break;
				}
            	// With animation off, the main screen is drawn once on entry, and later redraws
            	// come only from commands. With animation on, every idle tick redraws so that the
            	// arrow overlay can expire.
            	if (appState != APP_MAIN_SCREEN
            			&& !animationEn) {
            		appState = APP_MAIN_SCREEN;
            		drawCommandHandler(); 
            	}
				appState = APP_MAIN_SCREEN;
				splashImage = null;
            	if (canvas.isShown()
            			&& animationEn) {
            		drawCommandHandler();
            	}
			break;		
			case COMMAND_UP:
				upCommandHandler();
				break;		

			case COMMAND_DOWN:
				downCommandHandler();
				break;		

			case COMMAND_LEFT:
				leftCommandHandler();
				break;		

			case COMMAND_RIGHT:
				rightCommandHandler();
				break;		

			case COMMAND_INIT_MAP:
				initMapHandler();
				break;		

			case COMMAND_REINIT_MAP:
				reinitMapHandler();
				break;		

			case COMMAND_PREPARE_MAP:
				prepareMapHandler();
				break;		

			case COMMAND_WAY_MODE:
				map.setWayMode(rightWayEn, trackWayEn);
				canvas.repaint();
				break;		

			case COMMAND_REFRESH_MAP:
				// Returning from a menu or form sets the canvas as the current screen again before
				// drawing.
				if (!canvas.isShown()) {
					display.setCurrent(canvas);
				}
				drawCommandHandler();
				break;		
			}
		}
	}

	public void old_sa() {
	}

	/**
	 * Builds the app state and starts the game thread; appState and paintedAppState both begin at
	 * APP_STARTING so the first wait in run() holds until a paint has run.
	 */
	public void old_con() {
		appState = APP_STARTING;
		paintedAppState = APP_STARTING;
		animationEn = true;
		commands 					= new Vector();
		display = Display.getDisplay(this);
		canvas = new TCanvas(this);
		display.setCurrent(canvas);
		gameThread = new Thread(this);
		gameThread.start();
		
	}

	/**
	 * Writes the records in the same order that initMapHandler reads them, and finishes by saving
	 * false for firstRun. Any failure, including a map that was never created, is caught and the
	 * save is skipped.
	 */
	public void old_da(boolean unconditional) throws MIDletStateChangeException {

	try{
		int index;
		int addDiv;
		// on the first run every record is written with index -1 and no step
	    if (firstRun) {
	    	index = -1;
	    	addDiv = 0;
	    } else {
	    	index = 1;
	    	addDiv = 1;
	    }
	    config.open();
	    config.setRecord(
	    		index, 
	    		mapFileName);
	    index+= addDiv;
	    config.setRecord(
	    		index, 
	    		screenDepth);
	    index+= addDiv;
	    config.setRecord(
	    		index, 
	    		perspectiveGradient);
	    index+= addDiv;
	    config.setRecord(
	    		index, 
	    		perspectiveDepth);
	    index+= addDiv;
	    config.setRecord(
	    		index, 
	    		screenRotateEn);
	    index+= addDiv;
	    config.setRecord(
	    		index, 
	    		rightWayEn);
	    index+= addDiv;
	    config.setRecord(
	    		index, 
	    		trackWayEn);
	    index+= addDiv;
	    config.setRecord(
	    		index, 
	    		animationEn);
	    index+= addDiv;
	    config.setRecord(
	    		index, 
	    		statusEn);
	    index+= addDiv;
	    // The saved time includes the current run's seconds unless the map is solved; a solve
	    // through a move up has already added them to solutionTime.
	    config.setRecord(
	    		index,
	    		solutionTime 
	    		+ (map.getSolved() ? 0 : (int)(System.currentTimeMillis()-solutionStartTime) / 1000));
	    index+= addDiv;
	    config.setRecord(
	    		index,
	    		map.getTrackWay());
	    index+= addDiv;
	    config.setRecord(
	    		index,
	    		map.getPosX());
	    index+= addDiv;
	    config.setRecord(
	    		index,
	    		map.getPosY());
	    index+= addDiv;
	    config.setRecord(index, false);
	    config.close();
	} catch (Exception e) {}

	}
}

/*
 * Runs a touch-screen game shell as a numbered screen state machine. paint draws whichever screen
 * the state field selects, then overlays a 17-button keypad below the 360-pixel play area.
 * pointerPressed maps a touch on keypad buttons 0 to 6 to an action for the current state, usually
 * by changing state. Play moves from loading (1001) through the sound prompt, intro and main menu
 * to car selection, then hands the display to a new RaceCanvas through states 1011 and 1012. High
 * scores and player details are parsed from DataStore once, in the constructor. Screen images load
 * lazily in paint and are dropped by releaseImages or releaseLoadingImage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas class for the game. Handles rendering of all screens (menus, gameplay, etc.),
 * user input handling, and game flow management.
 *
 */
public final class GameCanvas extends Canvas {
  
	// Current game state
	/**
	 * Current screen state (1001 loading ... 1015 submit)
	 */
	public int state = 1001;
  
  
	// Input handling
	/**
	 * True if a key is currently being pressed
	 */
	public boolean keyHeld;
	/**
	 * Code of the key currently being pressed (0-16)
	 */
	public int pressedKey;
  
  
	/**
	 * X-coordinates of keyboard overlay buttons
	 */
	int[] keyXs;
	/**
	 * Y-coordinates of keyboard overlay buttons
	 */
	int[] keyYs;
	/**
	 * Images for pressed state of keyboard buttons
	 */
	Image[] pressedKeyImages;
	/**
	 * Images for normal state of keyboard buttons
	 */
	Image[] keyImages;
  
	// UI elements
	/**
	 * Loading bar Y-offset below the loading image
	 */
	private int loadBarOffset;
	/**
	 * Current background image
	 */
	private Image screenImage;
  
	// Menu selections
	/**
	 * Currently selected main menu item index
	 */
	private int menuIndex;
 
	/**
	 * General purpose step counter for animations and timing
	 */
	private int stepCounter;
  
	// Score data
	/**
	 * Top 5 high scores
	 */
	public int[] scores;
	/**
	 * Names associated with high scores
	 */
	public String[] scoreNames;
 
	/**
	 * Current score of the player
	 */
	public int score;
  
	// Animation timing
	/**
	 * Frame counter for animations (0-2000)
	 */
	private int tickCounter;
  
	/**
	 * Current progress value (0-40) for the loading bar
	 */
	public int progress;
  
	
  
	// Pause menu selection
	private int listIndex;
  
	/**
	 * Currently selected car option
	 */
	public int optionIndex;
  
  
  
	/**
	 * Whether sound is enabled
	 */
	public boolean soundOn;
  
	/**
	 * Value shown next to the race time label on the scorecard
	 */
	String raceTimeText;
	/**
	 * Value shown next to the score label on the scorecard
	 */
	String scoreText;

	/**
	 * Constructor initializes the game canvas and loads resources
	 */
	public GameCanvas() {
		Launcher.attachCanvas(this);
		// Keypad layout. Indices 0-2 form the top row at y 360 with 90 px cells; index 1 sits at x
		// 90 and is hit-tested 180 px wide. Indices 3-6 are a four-cell row at y 430, and 7-16 are
		// two five-cell rows of 72 px at y 500 and 570. Position i pairs with keyImages[i] and
		// pressedKeyImages[i].
		keyXs=new int[]{0, 90, 270, 0, 90, 180, 270, 0, 72, 144, 216, 288, 0, 72, 144, 216, 288};
		keyYs=new int[]{360, 360, 360, 430, 430, 430, 430, 500, 500, 500, 500, 500, 570, 570, 570, 570, 570};
		pressedKeyImages=new Image[17];
		keyImages=new Image[17];
		loadBarOffset=30;
		stepCounter=0;
		scores=new int[5];
		// These defaults stay in place when no saved data exists, or for every field after the
		// point where parsing fails.
		scoreNames=new String[]{"A", "B", "C", "D", "E"};
		
		tickCounter=0;
		progress=0;
		listIndex=0;
		optionIndex=0;
		
		
		soundOn=true;
		raceTimeText="12.2";
		scoreText="323";

		setFullScreenMode(true);

		// Saved data layout: name@score/name*score~name^score(name)score!name#score%text&text$
		DataStore.load();
		// Each field is cut out between two delimiter characters, in a fixed order. For example,
		// "Ann@120/Bob*90~..." gives scoreNames[0]="Ann", scores[0]=120 and scoreNames[1]="Bob". A
		// missing delimiter makes indexOf return -1, so substring throws. The catch keeps the
		// fields read so far and leaves the rest at their defaults. indexOf takes the first
		// occurrence, so names must not contain any delimiter character.
		if (DataStore.data != null && !DataStore.data.equals("")) {
			try {
				scoreNames[0] = DataStore.data.substring(0, DataStore.data.indexOf('@'));
				scores[0] = Integer.parseInt(DataStore.data.substring(DataStore.data.indexOf('@') + 1, DataStore.data.indexOf('/')));
				scoreNames[1] = DataStore.data.substring(DataStore.data.indexOf('/') + 1, DataStore.data.indexOf('*'));
				scores[1] = Integer.parseInt(DataStore.data.substring(DataStore.data.indexOf('*') + 1, DataStore.data.indexOf('~')));
				scoreNames[2] = DataStore.data.substring(DataStore.data.indexOf('~') + 1, DataStore.data.indexOf('^'));
				scores[2] = Integer.parseInt(DataStore.data.substring(DataStore.data.indexOf('^') + 1, DataStore.data.indexOf('(')));
				scoreNames[3] = DataStore.data.substring(DataStore.data.indexOf('(') + 1, DataStore.data.indexOf(')'));
				scores[3] = Integer.parseInt(DataStore.data.substring(DataStore.data.indexOf(')') + 1, DataStore.data.indexOf('!')));
				scoreNames[4] = DataStore.data.substring(DataStore.data.indexOf('!') + 1, DataStore.data.indexOf('#'));
				scores[4] = Integer.parseInt(DataStore.data.substring(DataStore.data.indexOf('#') + 1, DataStore.data.indexOf('%')));
				GameResources.playerName = DataStore.data.substring(DataStore.data.indexOf('%') + 1, DataStore.data.indexOf('&'));
				GameResources.mobileNumber = DataStore.data.substring(DataStore.data.indexOf('&') + 1, DataStore.data.indexOf('$'));
				System.out.println("gameData:" + DataStore.data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// init runs after parsing, so GameResources.playerName and mobileNumber already hold the
		// saved values when it starts.
		GMIDlet.midlet.init();

		// The loading image stays in screenImage until the bar completes; state 1001 measures it
		// to place the bar.
		screenImage = GameResources.loadImage("/loading.png");

	
		// File numbers are 1-based, so index 0 uses keypad_1_0.png for the normal image and
		// keypad_1_1.png for the pressed one.
		for (int i = 0; i < pressedKeyImages.length; i++) {
			pressedKeyImages[i] = GameResources.loadImage("/keypad/keypad_" + (i + 1) + "_1.png");
			keyImages[i] = GameResources.loadImage("/keypad/keypad_" + (i + 1) + "_0.png");
		}
	}

	/**
	 * Releases the loading screen image from memory
	 */
	private void releaseLoadingImage()
	{
		// Clearing screenImage also lets the sound prompt and intro load their own images into the
		// same field, because those states load only while it is null.
		if(screenImage!=null)
		{
			screenImage = null;
			System.gc();
		}
	}
	
  
	/**
	 * Menu background image
	 */
	public Image menuImage;
  
	/**
	 * Unselected menu button image
	 */
	private Image buttonImage;
  
  
	/**
	 * Selected menu button image
	 */
	private Image buttonSelImage;
  
  
	/**
	 * Empty volume bar image
	 */
	private Image volumeOffImage;
  
	/**
	 * Filled volume bar image
	 */
	private Image volumeOnImage;
  
  
	/**
	 * Left arrow image of the car selection screen
	 */
	private Image arrowLeftImage;
	
  
	
	/**
	 * Right arrow image of the car selection screen
	 */
	private Image arrowRightImage;
  
	/**
	 * Game over screen image
	 */
	private Image gameOverImage;

	/**
	 * Draws a menu with the given items
	 * @param g Graphics context
	 * @param items Menu item labels
	 * @param selected Index of selected item
	 * @param itemY Starting Y position for menu items
	 */
	private void drawMenu(Graphics g, String[] items, int selected, int itemY) {
		
	
		// Loaded once and kept until releaseImages. The volume bar images are loaded here because
		// the main menu draws them right after this call.
		if (menuImage == null) {
			menuImage = GameResources.loadImage("/menu.png");
		}

		if (buttonImage == null) {
			buttonImage = GameResources.loadImage("/menu_btn0.png");
		}

		if (buttonSelImage == null) {
			buttonSelImage = GameResources.loadImage("/menu_btn1.png");
		}

		if (volumeOffImage == null) {
			volumeOffImage = GameResources.loadImage("/vol0.png");
		}

		if (volumeOnImage == null) {
			volumeOnImage = GameResources.loadImage("/vol1.png");
		}

		g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		// Items are spaced 35 px apart starting at itemY, and the button sits 2 px below the text
		// centre. With itemY 98, item 2 centres its text at 168 and its button at 170. The
		// selected item differs only in its button image.
		for (int i = 0; i < items.length; i++) {
			if (i == selected) {
				g.drawImage(buttonSelImage, GameResources.centerX, itemY + i * 35 + 2,
							Graphics.HCENTER | Graphics.VCENTER);
				GMIDlet.textRenderer.drawString(g, items[i], GameResources.centerX, itemY + i * 35,
								  Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.drawImage(buttonImage, GameResources.centerX, itemY + i * 35 + 2,
							Graphics.HCENTER | Graphics.VCENTER);
				GMIDlet.textRenderer.drawString(g, items[i], GameResources.centerX, itemY + i * 35,
								  Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		
	}

	
  
	/**
	 * Car images of the car selection screen
	 */
	private Image[] optionImages;
  
	/**
	 * Empty and filled stat bar images
	 */
	private Image[] barImages;
  
  /**
   * Releases all image resources from memory
   */
  private void releaseImages() {

	  // Only menu and car-selection images are cleared here. gameOverImage, screenImage and the
	  // keypad arrays are left untouched.
	  if(menuImage!=null)
	  {
		  menuImage = null;
	  }
	  
	  	  
	  if(buttonImage!=null)
	  {
		  buttonImage = null;
	  }
	  
	  
	  if(buttonSelImage!=null)
	  {
		  buttonSelImage = null;
	  }
	  
	  
	  if(volumeOffImage!=null)
	  {
		  volumeOffImage = null;
	  }
	
	  
	  if(volumeOnImage!=null)
	  {
		  volumeOnImage = null;
	  }
	
	  
	  if(optionImages!=null)
	  {
		  for(int i=0; i<optionImages.length; i++)
		  {
			  optionImages[i] = null;
		  }
		  optionImages=null;
	  }
	  
	  
	  if(arrowLeftImage!=null)
	  {
		  arrowLeftImage = null;
	  }
	  
	  
	  if(arrowRightImage!=null)
	  {
		  arrowRightImage = null;
	  }
	  
	  
	  if(barImages!=null)
	  {
		  for(int i=0; i<barImages.length; i++)
		  {
			  barImages[i] = null;
		  }
		  barImages=null;
	  }
	  
	  
	  // Every image field is nulled before this call, so the collector can reclaim them. The
	  // screens reload them on demand.
	  System.gc();
  }
  
  /**
	 * Draws the standard footer with back button
	 * @param g Graphics context
	 */
  public static void drawFooter(Graphics g)
  {
	  // Draws a black strip one text line high along the bottom of the 360 px area, with the back
	  // label right-aligned in it. On the screens that draw this footer, key 2 at the top right
	  // returns to the main menu.
	  g.setColor(0);
	  g.fillRect(0,GameResources.screenHeight-GMIDlet.textRenderer.getLineHeight(),GameResources.screenWidth,GMIDlet.textRenderer.getLineHeight());
	  GMIDlet.textRenderer.drawString(g, GameResources.backLabel, GameResources.screenWidth, GameResources.screenHeight, Graphics.BOTTOM|Graphics.RIGHT);
  }

	
  public final void paint(Graphics g) {
	  
	  
	  // Height is fixed at 360 regardless of getHeight(). This leaves the area below for the
	  // keypad rows, which start at y 360, and makes centerY 180.
	  GameResources.screenWidth=getWidth();
	  GameResources.screenHeight=360;
	  GameResources.centerX=GameResources.screenWidth/2;
	  GameResources.centerY=GameResources.screenHeight/2;
	  

		// tickCounter cycles from 0 up to 2000 and then wraps to 0. Only its parity is read, by
		// the loading bar.
		if (tickCounter < 2000) {
			tickCounter++;
		} else {
			tickCounter = 0;
		}

		// Music starts only after the sound prompt has been answered; from then on playMusic is
		// called on every frame.
		if (state != 1001 && state != 1002) {
			GMIDlet.playMusic();
		}


		switch (state) {
		case 1001: // loading screen
			g.setColor(0xffffff);
			g.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
			g.drawImage(screenImage, GameResources.centerX, GameResources.centerY, Graphics.HCENTER | Graphics.VCENTER);

			// progress rises on every other frame. The fill is 5*progress wide, so progress 40
			// fills the full 200 px inside the 201x8 outline. Step 41 falls to the else branch,
			// which resets progress, frees the image and shows the sound prompt after about 82
			// frames.
			if(tickCounter%2==0)
				progress++;
			
			if(progress<=40)
			{
				g.setColor(0x000000);
				// The bar starts at the loading image's left edge and sits loadBarOffset px below
				// its bottom edge.
				g.drawRect(GameResources.centerX - (screenImage.getWidth()/2), GameResources.centerY+(screenImage.getHeight()/2) + loadBarOffset, 200 + 1, 7 + 1);
				g.setColor(0xff0000);
				g.fillRect(GameResources.centerX - (screenImage.getWidth()/2) + 1, GameResources.centerY+(screenImage.getHeight()/2) + loadBarOffset + 1, 5*progress, 7);
			}
			
			else
			{
				progress=0;
				
				releaseLoadingImage();
				
				state=1002;
			}
			break;
		case 1002: // sound prompt
			g.setColor(255,255,255);
    		g.fillRect(0,0,GameResources.screenWidth,GameResources.screenHeight);
    		
    		// Loads the prompt image once into the field emptied by releaseLoadingImage. Key 0
    		// (yes, left) and key 2 (no, right) answer it and free it again for the intro.
    		if (screenImage == null) {
    			screenImage = GameResources.loadImage("/sound.png");
    		}
    		g.drawImage(screenImage, GameResources.centerX,GameResources.centerY, Graphics.HCENTER | Graphics.VCENTER);
    		
    		g.setColor(0);
    		g.fillRect(0,GameResources.screenHeight-GMIDlet.textRenderer.getLineHeight(),GameResources.screenWidth,GMIDlet.textRenderer.getLineHeight());
    		GMIDlet.textRenderer.drawString(g, GameResources.yesLabel, 1, GameResources.screenHeight, Graphics.BOTTOM|Graphics.LEFT);
    		GMIDlet.textRenderer.drawString(g, GameResources.noLabel, GameResources.screenWidth, GameResources.screenHeight, Graphics.BOTTOM|Graphics.RIGHT);
			
			break;
		case 1003: // intro
			
			// Key 1 leaves the intro for the main menu; the intro image stays in screenImage.
			if (screenImage == null) {
    			screenImage = GameResources.loadImage("/intro.png");
    		}
			g.drawImage(screenImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			
			break;
			
			
    case 1004: // main menu
      	  
      	  // The third main menu label mirrors soundOn. Key 1 on index 2 toggles the setting.
      	  if (soundOn) {
      			GameResources.mainMenuItems[2] = GameResources.soundOnLabel;
      		} else {
      			GameResources.mainMenuItems[2] = GameResources.soundOffLabel;
      		}
      	  
      	drawMenu(g, GameResources.mainMenuItems, menuIndex,98);
      	  
      	  
      	  // The filled bar is clipped to 5 px per volume step, starting 9 px into the empty bar.
      	  // Keys 3 and 6 keep volumeLevel within 0..5, so level 3 shows 15 px. Resetting the clip
      	  // keeps the keypad drawing from being cut.
      	  if(soundOn)
      	  {
      		  
      		  g.drawImage(volumeOffImage, GameResources.screenWidth/2  +47, 162,  Graphics.TOP | Graphics.LEFT);
      		  
      		  g.setClip(GameResources.screenWidth/2  +47+9, 163,5*GMIDlet.volumeLevel,15); 
  			  
      		  g.drawImage(volumeOnImage, GameResources.screenWidth/2  +47+9, 163,  Graphics.TOP | Graphics.LEFT);
      		  
      		  g.setClip(0, 0,GameResources.screenWidth, GameResources.screenHeight);
			    	  
      	  }
      	  
    	  break;
    	  
    	  
      case 1005: // controls help
    	  
    	  // This screen draws menuImage without loading it, so it depends on drawMenu having
    	  // loaded it on the main menu. Keys 4 and 5 scroll the text through Marquee.scrollOffset.
    	  g.drawImage(menuImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
    	  
    	  
    	  Marquee.drawText(g, GameResources.controlsHelpText, 80, 12, 18,  200, GMIDlet.textRenderer,Graphics.TOP | Graphics.LEFT,0xffffff);
    	  
    	 drawFooter(g);
    	  
    	  break;
    	  
    	  
      case 1006: // top five
    	  
    	  
    	  g.drawImage(menuImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
    	  
   	  
    	  // Six 25 px rows alternate two greys. Loop pass i draws row 2i at 97+50i, since i*25<<1
    	  // parses as (i*25)<<1, and row 2i+1 at 97+25(2i+1). The rows span y 97 to 247, matching
    	  // the 150 px divider below.
    	  for(int i=0; i< 3; i++)
		  {
		    	  g.setColor(0x3E3E3E);
		    	  g.fillRect(GameResources.centerX-92, 97+(i*25<<1), 184, 25);
		    	  g.setColor(0x2A2A2A);
		    	  g.fillRect(GameResources.centerX-92, 97+(25*(1+(i<<1))), 184, 25);
		
		  }
    	  	  
    	  g.setColor(0xffffff);
   		  g.fillRect(GameResources.centerX, 97, 1, 25* 6);
    	  
  		   				
    	  GMIDlet.textRenderer.drawString(g,GameResources.rankLabel,GameResources.centerX-45, 110,  Graphics.HCENTER | Graphics.VCENTER);
		    	  
    	  GMIDlet.textRenderer.drawString(g,GameResources.scoreHeader,GameResources.centerX+45, 110,  Graphics.HCENTER | Graphics.VCENTER);
		    	  
		    				
		    	  // Row texts centre at 110+25(i+1), so rank 1 sits at y 135, just under the
		    	  // header at 110. A stored score of 0 shows as "---".
		    	  for(int i=0; i<5; i++)
		    	  {
		    		  String scString="";
		    		  if(scores[i]==0)
		    			 scString="---";
		    		  else
		    			  scString=String.valueOf(scores[i]);
		    			  
		    			  
		    		  String rankString=String.valueOf(i+1);
		    			  
		    			  GMIDlet.textRenderer.drawString(g,rankString,GameResources.centerX-45, 110+(25*(i+1)),  Graphics.HCENTER | Graphics.VCENTER);
		    						    		    
		    			  GMIDlet.textRenderer.drawString(g,scString,GameResources.centerX+45, 110+(25*(i+1)),  Graphics.HCENTER | Graphics.VCENTER);
		    				
		    	}
		    	
		    	 drawFooter(g);
			    	  
			    	  break;
    	  
    	  
    case 1007: // retrieve notice
    	  
    	  
    	  g.drawImage(menuImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
    	  
    	  
    	  Marquee.drawText(g, GameResources.retrievalNoticeText, 140, 12, 18,  200, GMIDlet.textRenderer,Graphics.TOP | Graphics.LEFT,0xffffff);
    	  
    	  
    	  // Continue is on the left, where key 0 opens the ScorecardCanvas screen. Back is on the
    	  // right, where key 2 returns to the main menu.
    	  g.setColor(0);
		  g.fillRect(0,GameResources.screenHeight-GMIDlet.textRenderer.getLineHeight(),GameResources.screenWidth,GMIDlet.textRenderer.getLineHeight());
		  GMIDlet.textRenderer.drawString(g, GameResources.continueLabel, 1, GameResources.screenHeight,Graphics.BOTTOM|Graphics.LEFT);
   		 GMIDlet.textRenderer.drawString(g, GameResources.backLabel, GameResources.screenWidth, GameResources.screenHeight, Graphics.BOTTOM|Graphics.RIGHT);
    	  
    	  break;
    	  
    case 1008: // about
    	  
    	  
    	  g.drawImage(menuImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
    	  
    	  
    	  Marquee.drawText(g, GameResources.aboutText, 100,10, 20,  200, GMIDlet.textRenderer,Graphics.TOP | Graphics.LEFT,0xffffff);
    	  
    	 drawFooter(g);
    	  
    	  break;
    	 
    case 1009: // pause menu
      				
    	  // Reuses the main menu layout, with listIndex moved by keys 4 and 5 and acted on by key
    	  // 1.
    	  drawMenu(g, GameResources.pauseMenuItems, listIndex, 98);
    	  
    	  break;
    	  
    case 1010: // car selection

      	  // These loads cover entry from the pause menu, where releaseImages may have cleared the
      	  // menu image.
      	  if (menuImage == null) {
    			menuImage = GameResources.loadImage("/menu.png");
    		}
      	  
      	  if(optionImages==null)
		  {
		    	  optionImages=new Image[3];
		    	  
		    	  for(int i=0; i< optionImages.length; i++)
		    		  optionImages[i]=GameResources.loadImage("/s_"+(i+1)+".png");
		    	  
		  }
		
    	  if(arrowLeftImage==null)
		    	 arrowLeftImage=GameResources.loadImage("/arrL.png");

    	  if(arrowRightImage==null)
		    	 arrowRightImage=GameResources.loadImage("/arrR.png");
		    	  
		  if(barImages==null)
		  {
			  barImages=new Image[2];
			  
			  for(int i=0; i< barImages.length; i++)
				  barImages[i]=GameResources.loadImage("/sbar"+i+".png");
			  
		  }
      				
      				g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      				
      				GMIDlet.textRenderer.drawString(g, GameResources.selectCarTitle, GameResources.centerX, 70, Graphics.TOP | Graphics.HCENTER);
      				
      				// All car-area placement uses the size of optionImages[0], so the three car
      				// images are laid out as if they share that size.
      				g.drawImage(optionImages[optionIndex], GameResources.centerX,70+GMIDlet.textRenderer.getLineHeight()+2 , Graphics.TOP | Graphics.HCENTER);
      				
      				// The left arrow sits 10 px outside the car image's left edge and the right
      				// arrow 15 px outside its right edge. Both are vertically centred on the car
      				// image.
      				g.drawImage(arrowLeftImage, GameResources.centerX - optionImages[0].getWidth()/2-10,70+GMIDlet.textRenderer.getLineHeight()+2+optionImages[0].getHeight()/2-arrowLeftImage.getHeight()/2, Graphics.TOP | Graphics.HCENTER);
      				
      				g.drawImage(arrowRightImage, GameResources.centerX + optionImages[0].getWidth()/2+15,70+GMIDlet.textRenderer.getLineHeight()+2+optionImages[0].getHeight()/2-arrowLeftImage.getHeight()/2, Graphics.TOP | Graphics.HCENTER);
      				
      				GMIDlet.textRenderer.drawString(g, GameResources.carNames[optionIndex], GameResources.centerX, 70+GMIDlet.textRenderer.getLineHeight()+4+optionImages[0].getHeight(), Graphics.TOP | Graphics.HCENTER);
					    
					    // Stat bars: the filled image is clipped to the car's level out of 5
					    GMIDlet.textRenderer.drawString(g, GameResources.engineLabel, 80, 70+(GMIDlet.textRenderer.getLineHeight()<<1)+6+optionImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
					     // The filled width is (barWidth/5)*level in integer steps. A 100 px bar
					     // at level 3 shows 60 px; a 102 px bar tops out at 100 px at level 5.
					     g.drawImage(barImages[0], 180, 70+(GMIDlet.textRenderer.getLineHeight()<<1)+6+optionImages[0].getHeight()+4, Graphics.TOP | Graphics.LEFT);
					    g.setClip(180,  70+(GMIDlet.textRenderer.getLineHeight()<<1)+6+optionImages[0].getHeight()+4, (barImages[0].getWidth()/5)*GameResources.engineLevels[optionIndex], barImages[0].getHeight());
					    g.drawImage(barImages[1], 180, 70+(GMIDlet.textRenderer.getLineHeight()<<1)+6+optionImages[0].getHeight()+4, Graphics.TOP | Graphics.LEFT);
					    g.setClip(0, 0,GameResources.screenWidth, GameResources.screenHeight);
							
							// Stat rows sit one line height plus 2 px apart, at offsets
							// lineHeight*2+6, *3+8 and *4+10 below y 70 plus the car height.
							GMIDlet.textRenderer.drawString(g, GameResources.topSpeedLabel, 80, 70+GMIDlet.textRenderer.getLineHeight()*3+8+optionImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
							
							 g.drawImage(barImages[0], 180, 70+GMIDlet.textRenderer.getLineHeight()*3+8+optionImages[0].getHeight()+4, Graphics.TOP | Graphics.LEFT);
			 				    g.setClip(180,  70+GMIDlet.textRenderer.getLineHeight()*3+8+optionImages[0].getHeight()+4, (barImages[0].getWidth()/5)*GameResources.topSpeedLevels[optionIndex], barImages[0].getHeight());
			 				    g.drawImage(barImages[1], 180, 70+GMIDlet.textRenderer.getLineHeight()*3+8+optionImages[0].getHeight()+4, Graphics.TOP | Graphics.LEFT);
			 				    g.setClip(0, 0,GameResources.screenWidth, GameResources.screenHeight);
							
							GMIDlet.textRenderer.drawString(g, GameResources.handlingLabel, 80, 70+(GMIDlet.textRenderer.getLineHeight()<<2)+10+optionImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
					        
							g.drawImage(barImages[0], 180, 70+(GMIDlet.textRenderer.getLineHeight()<<2)+10+optionImages[0].getHeight()+4, Graphics.TOP | Graphics.LEFT);
			 				    g.setClip(180,  70+(GMIDlet.textRenderer.getLineHeight()<<2)+10+optionImages[0].getHeight()+4,(barImages[0].getWidth()/5)*GameResources.handlingLevels[optionIndex], barImages[0].getHeight());
			 				    g.drawImage(barImages[1], 180, 70+(GMIDlet.textRenderer.getLineHeight()<<2)+10+optionImages[0].getHeight()+4, Graphics.TOP | Graphics.LEFT);
			 				    g.setClip(0, 0,GameResources.screenWidth, GameResources.screenHeight);

      				break;
    
      case 1011: // loading the race, releasing menu images
    	  
    	  g.setColor(0);
		  g.fillRect(0,0,GameResources.screenWidth,GameResources.screenHeight);
    	  
    	  GMIDlet.textRenderer.drawString(g, GameResources.loadingText, GameResources.centerX, GameResources.centerY,Graphics.HCENTER|Graphics.VCENTER);
	    	  
	    		// Stays on this screen for 20 frames, calling releaseImages each frame. It then
	    		// resets stepCounter to 0, which state 1012 needs to create the race once.
	    		if(stepCounter<20)
	    		{
	    				stepCounter++;
	    				releaseImages();
	    		}
	    			else
	    			{
	    				stepCounter=0;
	    				state=1012;
	    			}
	    		
      				 break;
      
      case 1012: // starting the race
    	  
    	  g.setColor(0);
		  g.fillRect(0,0,GameResources.screenWidth,GameResources.screenHeight);
    	  
    	  GMIDlet.textRenderer.drawString(g, GameResources.loadingText, GameResources.centerX, GameResources.centerY,Graphics.HCENTER|Graphics.VCENTER);
    	  
    	  // The stepCounter guard builds and shows the RaceCanvas only once, even if this canvas
    	  // paints again. stepCounter stays 1 until key 1 on car selection resets it.
    	  if(stepCounter==0)
    	  {
    		  GMIDlet.raceCanvas = new RaceCanvas();
	    		  
    		  progress=0;
    		  GMIDlet.raceCanvas.paused = false;
	    	  GMIDlet.display.setCurrent(GMIDlet.raceCanvas);
	    			stepCounter=1;
    	  }
      	  
      	  break;
    	  
    
      case 1013: // game over
    	  
    	  if(gameOverImage==null)
    		  gameOverImage=GameResources.loadImage("/gameover.png");
    	  
    	  // A 20 px black strip at the bottom carries the OK prompt. Key 1 saves the score and
    	  // opens the scorecard.
    	  g.setClip(0, 0,GameResources.screenWidth, GameResources.screenHeight);
    	  g.drawImage(gameOverImage, GameResources.centerX, GameResources.centerY, Graphics.HCENTER | Graphics.VCENTER);
    	  g.setColor(0);
    	  g.fillRect(0,GameResources.screenHeight-20,GameResources.screenWidth,20);
    	  GMIDlet.textRenderer.drawString(g, GameResources.pressOkText, GameResources.screenWidth/2, GameResources.screenHeight-20, Graphics.HCENTER|Graphics.TOP);
    	  
    	  break;
    	 
     
     case 1014: // scorecard
    	  
    	  // Every scorecard frame drops the game over image and calls
    	  // GMIDlet.raceCanvas.releaseImages. raceCanvas must therefore be set, as state 1012
    	  // does.
    	  if(gameOverImage!=null)
      			gameOverImage=null;
    	  
    	  GMIDlet.raceCanvas.releaseImages();
    			
    	 	if (menuImage == null) {
			menuImage = GameResources.loadImage("/menu.png");
		}

    			g.drawImage(menuImage, 0, 0,
								  Graphics.TOP | Graphics.LEFT);
    	        
          		    String buffer=GameResources.scorecardTitle;

          		    GMIDlet.textRenderer.drawString(g, buffer, GameResources.screenWidth/2, 93,Graphics.HCENTER|Graphics.VCENTER);
          		  
			    	   g.setColor(72, 72, 72);
			    	   g.fillRect(20,123,200,92);
			    			 
			    			 GMIDlet.textRenderer.drawString(g,GameResources.raceTimeLabel, 30, 123, Graphics.LEFT| Graphics.TOP);
			    			GMIDlet.textRenderer.drawString(g,raceTimeText, 160, 123, Graphics.LEFT| Graphics.TOP);
			    			 
			    			 GMIDlet.textRenderer.drawString(g,GameResources.scoreLabel,30, 183,Graphics.LEFT | Graphics.TOP);
			    			 
			    			 GMIDlet.textRenderer.drawString(g,scoreText, 160, 183, Graphics.LEFT| Graphics.TOP);
			    			
			    			// The menu label is on the left, where key 0 goes to the main menu.
			    			// Submit is on the right, where key 2 opens the submit notice.
			    			GMIDlet.textRenderer.drawString(g, GameResources.menuLabel, 0, GameResources.screenHeight, Graphics.BOTTOM|Graphics.LEFT);
	    		    	        GMIDlet.textRenderer.drawString(g, GameResources.submitLabel, GameResources.screenWidth, GameResources.screenHeight, Graphics.BOTTOM|Graphics.RIGHT);
    	  
    	  break;
    	  
     case 1015: // submit notice
    	  
    	 	g.setColor(0);
	        g.fillRect(0,0,GameResources.screenWidth,GameResources.screenHeight);
	        
	        if (menuImage == null) {
    			menuImage = GameResources.loadImage("/menu.png");
    		}

    			g.drawImage(menuImage, 0, 0,
								  Graphics.TOP | Graphics.LEFT);
	        	
	        	  Marquee.drawText(g, GameResources.submitNoticeText, 140, 12, 18,  200, GMIDlet.textRenderer,Graphics.TOP | Graphics.LEFT,0xffffff);
	        	  
	        	 	g.setColor(0);
	        		    	    g.fillRect(0,GameResources.screenHeight-GMIDlet.textRenderer.getLineHeight(),GameResources.screenWidth,GMIDlet.textRenderer.getLineHeight());
	        		    	      // No is on the left, where key 0 returns to the main menu. Yes
	        		    	      // is on the right, where key 2 stages the score and shows
	        		    	      // GMIDlet.dataStore.
	        		    	      GMIDlet.textRenderer.drawString(g,GameResources.noLabel, 1, GameResources.screenHeight, Graphics.BOTTOM|Graphics.LEFT);
	        		    	      	GMIDlet.textRenderer.drawString(g, GameResources.yesLabel, GameResources.screenWidth, GameResources.screenHeight, Graphics.BOTTOM|Graphics.RIGHT);
    	  
    	  break;
    }
		
		
		
		// Drawn last, so the keypad overlay sits on top of every screen. The pressed image is used
		// only while a press on that key is still held. The screens clip to the top 360 px, so the
		// clip is opened to the whole canvas first.
		g.setClip(0, 0, getWidth(), getHeight());
		// paint never changes keyHeld or pressedKey. They are set by pointerPressed and cleared by
		// pointerReleased.
		for(int i=0; i<pressedKeyImages.length; i++)
    {
				if(keyHeld && pressedKey==i)
					g.drawImage(pressedKeyImages[i], keyXs[i], keyYs[i],Graphics.TOP | Graphics.LEFT);
				else
					g.drawImage(keyImages[i], keyXs[i], keyYs[i],Graphics.TOP | Graphics.LEFT);
    }
	}

	/**
	 * Tests keypad cells in the order 4, 5, 1, 2, 0, 3, 6 and acts only on the first hit. Touches
	 * on cells 7-16, or outside every tested cell, change nothing. A hit records the key as held
	 * until pointerReleased, so the next paint shows its pressed image. Cells are 90x70, except
	 * key 1, which is 180x70.
	 */
	public final void pointerPressed(int pointerX, int pointerY)
  {
	  
	  if(isPointInRect(pointerX,pointerY,keyXs[4],keyYs[4],90,70))
	  {
		  pressedKey=4;
		  keyHeld=true;
	   
		  
    switch (state) {
    
    case 1004:

        // Moves up, wrapping from index 0 to mainMenuItems.length-1.
        menuIndex = menuIndex <= 0 ? menuIndex + (GameResources.mainMenuItems.length - 1) : menuIndex - 1;
        break;
    
    	case 1005:
    	case 1007:
    	case 1008:
    	case 1015:
    		
    			// On the text screens, up and down move the Marquee scroll offset by one. No bound
    			// is applied here.
    			Marquee.scrollOffset--;
    		
    			break;
    			
    	case 1009:

            listIndex = listIndex <= 0 ? listIndex + (GameResources.pauseMenuItems.length - 1) : listIndex - 1;
            break;
    }
	  }
	  
	  
	  else if(isPointInRect(pointerX,pointerY,keyXs[5],keyYs[5],90,70))
	  {
		  pressedKey=5;
		  keyHeld=true;
	   
		  
		    switch (state) {
		    
		    case 1004:

		        // Moves down, wrapping from the last item back to 0.
		        menuIndex = menuIndex >= GameResources.mainMenuItems.length - 1 ? 0 : menuIndex + 1;
		        break;
		        
		    case 1005:
		    case 1007:
		    case 1008:
		    case 1015:
		    
		    	Marquee.scrollOffset++;
		    	
		    	break;
		    	
		    case 1009:

	            listIndex = listIndex >= GameResources.pauseMenuItems.length - 1 ? 0 : listIndex + 1;
	            break;
		    }
	    }
	  else if(isPointInRect(pointerX,pointerY,keyXs[1],keyYs[1],180,70))
	  {
		  pressedKey=1;
		  keyHeld=true;
	    
	    	switch (state) {
	    	
	        case 1003:
			    	state = 1004;
			    	
			    	break;
	    	
	        case 1004:

	        {
	            // These indices must match the order of mainMenuItems. paint overwrites index 2
	            // with the current sound label.
	            switch (menuIndex) {
	    
	            case 0:
	    			
	            	state = 1010;
	    			break;
	            	                
	            case 1:
	    			
	            	state = 1005;
	    			
	    			break;
	    			
	    	    case 2:
	            
	            	// Turning sound off stops the music at once. Turning it on starts it again,
	            	// and paint keeps calling playMusic from then on.
	            	if( soundOn ) {
	            		
	            		soundOn=false;
	        			GMIDlet.stopMusic();
	    
	            	} else {
	    			
	    				soundOn=true;
	    				GMIDlet.playMusic();
	    				
	            	}
	                
	                break;
	            case 3:
	            	
	            	state = 1006;
	            	
	                		break;
	    
	            case 4:
	            	
	            	state = 1007;
	            	
	                		break;
	          
	    	    case 5:
	    	    	
	    	    	state = 1008;
	            	
	                		break;
	    	    case 6:
	            	
	            	exitApp();
	                		break;

	            default: {
	            }
	    
	            }
	        }
	            break;
	         
	        case 1009:
	        	
	            // The pause menu order is resume, restart at car selection, quit to the main menu,
	            // and exit.
	            switch (listIndex) {
	    
	            case 0:
	            	
	            	// Resume frees this canvas's menu images before handing the display back to
	            	// the race.
	            	releaseImages();
	            	
	            	GMIDlet.raceCanvas.paused = false;
	            	GMIDlet.display.setCurrent(GMIDlet.raceCanvas);
	                break;
	            case 1:
	            	
	            	// Frees the race images and resets the race through stopGame before returning
	            	// to a menu screen, which reloads its own images on paint.
	            	GMIDlet.raceCanvas.releaseImages();
	            	stopGame();
	            	state = 1010;
	                break;
	            case 2:
	            
	            	GMIDlet.raceCanvas.releaseImages();
	            	stopGame();
	            	state = 1004;
	                break;
	    
	            case 3:

	            	stopGame();
	                exitApp();
	                break;
	    	    default: {
	            }
	    
	            }
	    	
	            break;
	            
	        case 1010:
	        	// stepCounter must be 0 both for the 20-frame count in 1011 and for the one-time
	        	// race creation in 1012.
	        	stepCounter=0;
	        	state = 1011;
					break;
	            
	        case 1013:
	            	// The score is copied to DataStore and saved before the scorecard appears.
	            	DataStore.score=score;
	            	GMIDlet.dataStore.save();
	            	state = 1014;
	            break;
	    }
	  }
	  
	  else if(isPointInRect(pointerX,pointerY,keyXs[2],keyYs[2],90,70))
	  {
		  pressedKey=2;
		  keyHeld=true;
		
    switch (state) {
    	
    case 1002:
    	
    	// "No" frees the prompt image so the intro can load its own, turns sound off and shows the
    	// intro.
    	releaseLoadingImage();
    	
     		soundOn=false;
			GMIDlet.stopMusic();
	    
	    state=1003;
	    
     	break;
    	case 1005:
    	case 1006:
     	case 1007:
     	case 1008:
   	 
    			state = 1004;
    			break;
    
        case 1014:

        		state = 1015;
        	
            break;
            
    	case 1015:

    			DataStore.score=score;
				
    			// The score is staged in DataStore before the display passes to GMIDlet.dataStore.
    			GMIDlet.display.setCurrent(GMIDlet.dataStore);
    			break;
    	
    }
		
	  }
	  
	  else if(isPointInRect(pointerX,pointerY,keyXs[0],keyYs[0],90,70))
	  {
		  pressedKey=0;
		  keyHeld=true;
		
    switch (state) {
    	
    case 1002:
    	
    	// "Yes" frees the prompt image and enables sound. Music then starts on the first intro
    	// frame.
    	releaseLoadingImage();
    	
     		soundOn=true;
	    
	    state=1003;
	    
     	break;
     	
    case 1007:
    	
    	// The ScorecardCanvas is created on the first visit and reused afterwards.
    	if(GMIDlet.retrieveScreen==null)
    		GMIDlet.retrieveScreen = new ScorecardCanvas();
    	
    	GMIDlet.display.setCurrent(GMIDlet.retrieveScreen);
    	break;
    	
    case 1014:
    case 1015:
    	
    	state = 1004;
    	break;
    }
		
	  }
	  
	  else if(isPointInRect(pointerX,pointerY,keyXs[3],keyYs[3],90,70))
	  {
		  pressedKey=3;
		  keyHeld=true;
	   
    	 switch (state) {
    	     
    	     case 1004:
    	     {
    	    	
    	    	 // On the main menu, left lowers the volume only while the sound item is selected
    	    	 // and sound is on, stopping at 0. The mixer level is volumeLevel*20, giving
    	    	 // 0..100.
    	    	 if(menuIndex==2 && soundOn)
    	    	 {
    	    	 if(GMIDlet.volumeLevel>0)
    	    	 {
    	    		 GMIDlet.volumeLevel--;
    	    		 
    	    		 GMIDlet.volumeControl.setLevel(GMIDlet.volumeLevel*20);
    	    	 }
    	    	 }
    		    
    	     }
    	          break;
    	          
    case 1010:

    	// Selects the previous car, wrapping from 0 through -1 to 2 in one press. The range 0..2
    	// matches the three car images.
    	if (optionIndex != -1) {   
    		optionIndex--;
    	}
    	if (optionIndex == -1) {   
    		optionIndex = 2;
    	}

		    break;
    	}
	  }
	  
	  else if(isPointInRect(pointerX,pointerY,keyXs[6],keyYs[6],90,70))
	  {
		  pressedKey=6;
		  keyHeld=true;
		    
	    	 switch (state) {
	    	     
	    	     case 1004:
	    	     {
	    	    	 if(menuIndex==2 && soundOn)
	    	    	 {
	    	    	 
	    	    	 if(GMIDlet.volumeLevel<5)
	    	    	 {
	    	    		 GMIDlet.volumeLevel++;
	    	    		 
	    	    		 GMIDlet.volumeControl.setLevel(GMIDlet.volumeLevel*20);
	    	    	 }
	    	    	 }
	    	    
	    	     }
	    	          break;
	    	 case 1010:

	 	// Selects the next car, wrapping from 2 through 3 to 0 in one press.
	 	if (optionIndex != 3) {   
	 		optionIndex++;
	 	}
	 	if (optionIndex == 3) {   
	 		optionIndex = 0;
	 	}

		    break;
	    	}
	  }
    
  }

	public final void pointerReleased(int pointerX, int pointerY) {
		// Any release, wherever it lands, clears the held flag.
		keyHeld=false;
		
	}

  

  /**
   * Music resumes when the canvas is shown again, except during loading and the sound prompt,
   * following the same rule as paint.
   */
  protected final void showNotify() {
		if (state != 1001 && state != 1002) {
			GMIDlet.playMusic();
		}
  }
	
	protected final void hideNotify() {
		GMIDlet.stopMusic();
  }


public static void stopGame() {
		// Clears the race's paused flag and then calls resetRace on GMIDlet.raceCanvas.
		GMIDlet.raceCanvas.paused = false;

		if (GMIDlet.raceCanvas != null) {
			GMIDlet.raceCanvas.resetRace();
		}
}


public static boolean isPointInRect(int xPos, int yPos, int xPosRect, int yPosRect, int widthRect, int heightRect)
{
	
	// All four bounds are exclusive, so a touch exactly on a cell edge misses it. A 90 px cell at
	// x 0 accepts x from 1 to 89, and x 90 hits neither key 0 nor key 1.
	if(xPos<=xPosRect || xPos>=(xPosRect+widthRect)  || yPos<=yPosRect || yPos>=(yPosRect+heightRect)  )
	{
		
		return false;
	}
	
	else
		return true;
	
}

private static void exitApp() 
{
		// Cancels the timer and clears its reference before destroyApp(true). notifyDestroyed then
		// tells the platform that the MIDlet has ended.
		if (GMIDlet.timer != null) {
			GMIDlet.timer.cancel();
			GMIDlet.timer = null;
		} 
		
		GMIDlet.midlet.destroyApp(true);
		
		GMIDlet.midlet.notifyDestroyed();
}

}

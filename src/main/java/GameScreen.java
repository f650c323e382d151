/*
 * Runs a phone game's menu screens as one full-screen canvas: a state number in screenState picks
 * what paint draws and how keyPressed reacts. The constructor restores five high scores and two
 * player fields from one delimited DataStore string, then starts the loading bar. paint advances
 * timed states on its own (loading bar, pre-race delay, race canvas creation), while keys move
 * between the menu, text pages, car select, pause menu, game over and score card. Images load
 * lazily when their field is null and are nulled before the race canvas takes over, so every
 * drawing path must reload what it uses.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas {

    /**
     * State ids run consecutively from 1001; paint and keyPressed both switch on them, so a new
     * state needs a case in each switch where it should draw or react to keys.
     */
    private static final int STATE_LOAD1 = 1001;
    private static final int STATE_LOAD2_PROMPT = 1002;
    private static final int STATE_INTRO_SCREEN = 1003;
    private static final int STATE_MENU = 1004;
    private static final int STATE_INSTRUCTIONS_VIEW = 1005;
    private static final int STATE_HIGH_SCORE_VIEW = 1006;
    private static final int STATE_RETRIEVE_HIGHSCORE = 1007;
    private static final int STATE_ABOUT = 1008;
    private static final int STATE_PAUSE = 1009;
    private static final int STATE_CAR_SELECT = 1010;
    private static final int STATE_LOADING_GAME = 1011;
    private static final int STATE_CLEAR = 1012;
    private static final int STATE_GAME_OVER = 1013;
    private static final int STATE_SCORECARD = 1014;
    private static final int STATE_SUBMIT_CONFIRM = 1015;
    /**
     * High-score names, parallel to scores; index i is shown as rank i + 1 in the score table.
     */
    public String[] names;
    /**
     * High-score values, parallel to names; a value of 0 is drawn as "---" in the table.
     */
    public int[] scores;

    /** Current game state identifier (one of the STATE_* constants). */
    public int screenState;
    /** Loading progress counter used by the loading screen. */
    public int loadProgress;
    /** Index of the currently highlighted menu item in the pause menu. */
    private int subMenuIndex;
    /** General purpose timer counter used for delayed transitions. */
    private int timer;
    /**
     * One slot reused in turn for the loading, sound-prompt and intro images; each state reloads
     * its own file only when the slot is null, so the slot must be released between those states.
     */
    private Image loadingImage;
    /**
     * Vertical gap in pixels between the bottom of the loading image and the top of the progress
     * bar.
     */
    private int barOffset;
    /**
     * Sound preference: set by the opening prompt, toggled by menu item 2, and controls the menu
     * label and volume slider.
     */
    public boolean soundOn;
    private Image arrowLeft;
    private Image arrowRight;
    /**
     * The three car images for car select, indexed by optionIndex; loaded on entry to that screen
     * and nulled by releaseImages.
     */
    private Image[] spriteImages;
    /**
     * Frame counter advanced once per paint and wrapped to 0 after 2000; the loading bar grows
     * only on even values.
     */
    private int tick;
    /**
     * Rating slider pair: index 0 is drawn whole as the track, and index 1 is drawn over it,
     * clipped to the rating.
     */
    private Image[] sliderBars;
    public Image menuBackground;
    private Image buttonNormal;
    private Image buttonSelected;
    /**
     * Volume slider frame; volumeIcon1 is the fill drawn over it, clipped to the current level.
     */
    private Image volumeIcon0;
    private Image volumeIcon1;
    private Image gameOverImage;
    /**
     * Selected car, kept in 0..2 by the left/right wrap; it indexes spriteImages, carNames and the
     * three rating arrays.
     */
    public int optionIndex;
    /** Index of the currently highlighted item in the main menu. */
    private int menuIndex;
    /**
     * Last race score; it is copied into DataStore.score when game over is confirmed and when a
     * submit is chosen.
     */
    public int score;
    /**
     * Text drawn beside the race-time and score labels on the score card screen.
     */
    String raceTimeText;
    String scoreText;

//////////////////////////////////////////////////////////////////////
// CONSTRUCTOR
//////////////////////////////////////////////////////////////////////


    public GameScreen() {

        Launcher.attachCanvas(this);
        // Every run starts on the loading bar; paint moves on from there without input.
        this.screenState = STATE_LOAD1;
        this.barOffset = 30;
        this.timer = 0;
        // Defaults used when nothing is stored or parsing fails: five zero scores (drawn as "---")
        // under placeholder names.
        this.scores = new int[5];
        this.names = new String[] {"A","B","C","D","E"};
        this.tick = 0;
        this.loadProgress = 0;
        this.subMenuIndex = 0;
        this.optionIndex = 0;
        this.soundOn = true;
        this.raceTimeText = "12.2";
        this.scoreText = "323";
        // paint reads the canvas size again on every frame, so the layout follows the full-screen
        // size set here.
        setFullScreenMode(true);

        // The load must come before the parse below, which reads DataStore.data.
        DataStore.load();

        //restore high scores from data store
        if(DataStore.data != null && !DataStore.data.equals("")) {
            // try parsing the data from the datstore
            try {

                // Record layout is
                // name@score/name*score~name^score(name)score!name#score%playerName&mobileNumber$;
                // for example "A@50/B*40~C^30(D)20!E#10%" followed by the two player fields fills
                // rows 1 to 5 with 50, 40, 30, 20 and 10.
                names[0] = DataStore.data.substring(0, DataStore.data.indexOf('@'));
                // indexOf finds the first match, so a delimiter character inside a name shifts
                // every later field; a bad number throws NumberFormatException into the catch
                // below.
                scores[0] = Integer.parseInt(DataStore.data.substring(DataStore.data.indexOf('@') + 1, DataStore.data.indexOf('/')));
                names[1] = DataStore.data.substring(DataStore.data.indexOf('/') + 1, DataStore.data.indexOf('*'));
                scores[1] = Integer.parseInt(DataStore.data.substring(DataStore.data.indexOf('*') + 1, DataStore.data.indexOf('~')));
                names[2] = DataStore.data.substring(DataStore.data.indexOf('~') + 1, DataStore.data.indexOf('^'));
                scores[2] = Integer.parseInt(DataStore.data.substring(DataStore.data.indexOf('^') + 1, DataStore.data.indexOf('(')));
                names[3] = DataStore.data.substring(DataStore.data.indexOf('(') + 1, DataStore.data.indexOf(')'));
                scores[3] = Integer.parseInt(DataStore.data.substring(DataStore.data.indexOf(')') + 1, DataStore.data.indexOf('!')));
                names[4] = DataStore.data.substring(DataStore.data.indexOf('!') + 1, DataStore.data.indexOf('#'));
                scores[4] = Integer.parseInt(DataStore.data.substring(DataStore.data.indexOf('#') + 1, DataStore.data.indexOf('%')));
                // These two GameResources fields are overwritten only if all five score pairs parsed
                // first, because any earlier exception skips them.
                GameResources.playerName = DataStore.data.substring(DataStore.data.indexOf('%') + 1, DataStore.data.indexOf('&'));
                GameResources.mobileNumber = DataStore.data.substring(DataStore.data.indexOf('&') + 1, DataStore.data.indexOf('$'));
                System.out.println("gameData:" + DataStore.data);
            }
            catch (Exception e) {
                // After a failure the entries parsed so far keep their new values and the rest
                // keep their defaults, so a partly read record still gives a usable table.
                e.printStackTrace();
            }
        }

        // The midlet is set up only after the stored scores and player fields have been restored.
        GMIDlet.midlet.init();
        // The first image shown; paint's loading state draws it until the bar fills.
        this.loadingImage = Resources.loadImage("/loading.png");

    }


    /**
    * Safely free the loading image resource and run the garbage collector.
    */
    private void releaseLoadingImage() {
        // The null check means gc is requested only when an image was actually held.
        if (loadingImage != null) {
            loadingImage= null;
            System.gc();
        }
    }

    /**
    * Helper renderer for drawing field and label menus.
    */
    private void drawMenu(Graphics graphics, String[] items, int index, int y) {
        // Each image is loaded only while its field is null, so after releaseImages the next menu
        // draw reloads all five, including the volume icons that the main menu draws right after
        // this call.
        if (menuBackground == null) menuBackground = Resources.loadImage("/menu.png");
        if (buttonNormal == null) buttonNormal = Resources.loadImage("/menu_btn0.png");
        if (buttonSelected == null) buttonSelected = Resources.loadImage("/menu_btn1.png");
        if (volumeIcon0 == null) volumeIcon0 = Resources.loadImage("/vol0.png");
        if (volumeIcon1 == null) volumeIcon1 = Resources.loadImage("/vol1.png");

        graphics.drawImage(menuBackground,0,0, Graphics.TOP | Graphics.LEFT);
        // Row i is centred at y + 28 * i with its button image 2 px lower; with y = 98 and seven
        // items, the rows run from 98 to 266.
        for (int i=0;i<items.length;i++) {
            // Only the row at index gets the highlighted button; the label is drawn the same way
            // in both branches.
            if (i==index) {
                graphics.drawImage(buttonSelected, Resources.centerX, y + i * 28 + 2, Graphics.HCENTER | Graphics.VCENTER);
                GMIDlet.textRenderer.drawString(graphics,items[i],Resources.centerX, y + i*28, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                graphics.drawImage(buttonNormal, Resources.centerX, y + i * 28 + 2, Graphics.HCENTER | Graphics.VCENTER);
                GMIDlet.textRenderer.drawString(graphics,items[i],Resources.centerX, y + i*28, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Frees every menu and car-select image before the race canvas loads; each lazy loader checks
     * for null, so the next screen reloads them as needed.
     */
    private void releaseImages() {
        if(this.menuBackground != null) {
            this.menuBackground = null;
        }
        if(this.buttonNormal != null) {
            this.buttonNormal = null;
        }
        if(this.buttonSelected != null) {
            this.buttonSelected = null;
        }
        if(this.volumeIcon0 != null) {
            this.volumeIcon0 = null;
        }
        if(this.volumeIcon1 != null) {
            this.volumeIcon1 = null;
        }
        if(this.arrowLeft != null) {
            this.arrowLeft = null;
        }
        if(this.arrowRight != null) {
            this.arrowRight = null;
        }
        // Elements are nulled before the array itself so that no other reference to the array
        // keeps the images alive.
        if(this.spriteImages != null) {
            for(int i = 0;i < this.spriteImages.length;++i) {
                this.spriteImages[i] = null;
            }
            this.spriteImages = null;
        }
        if(this.arrowLeft != null) {
            this.arrowLeft = null;
        }
        if(this.arrowRight != null) {
            this.arrowRight = null;
        }
        // Both slider images go here, so the next car-select visit reloads them through its own
        // null check.
        if(this.sliderBars != null) {
            for(int i = 0;i < this.sliderBars.length;++i) {
                this.sliderBars[i] = null;
            }
            this.sliderBars = null;
        }
        // gc is requested once, after all references are cleared, so the memory is free for the
        // race canvas that is created next.
        System.gc();
    }

    /**
     * Black strip one text line high across the bottom, with the back label at the right; the
     * static text pages draw it last so it covers any text scrolled that far.
     */
    public static void drawFooter(Graphics g) {
        g.setColor(0);
        g.fillRect(0, Resources.screenHeight - GMIDlet.textRenderer.getLineHeight(), Resources.screenWidth, GMIDlet.textRenderer.getLineHeight());
        GMIDlet.textRenderer.drawString(g, Resources.backLabel, Resources.screenWidth, Resources.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws the screen for the current state and advances the timed states; input only changes
     * screenState, and each repaint then acts on the new value.
     */
    public final void paint(Graphics g) {
        // Screen size and centre are stored in Resources on every frame, so all layout below and
        // in drawMenu uses the current canvas size.
        Resources.screenWidth = getWidth();
        Resources.screenHeight = getHeight();
        Resources.centerX = Resources.screenWidth / 2;
        Resources.centerY = Resources.screenHeight / 2;

        // tick counts 0..2000 and then resets, so even and odd frames keep alternating across the
        // wrap.
        if (this.tick < 2000) {
            ++this.tick;
        } else {
            this.tick = 0;
        }
        if (this.screenState != STATE_LOAD1 && this.screenState != STATE_LOAD2_PROMPT) {
            //sound plays in every state except the first load states
            GMIDlet.playMusic();
        }
        switch(this.screenState) {
            case STATE_LOAD1: {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, Resources.screenWidth, Resources.screenHeight);
                g.drawImage(this.loadingImage, Resources.centerX, Resources.centerY, Graphics.HCENTER | Graphics.VCENTER);
                // Progress rises on every second frame, so the bar takes about 46 frames to fill.
                if(this.tick % 2 == 0) {
                    ++this.loadProgress;
                }
                // At most 22 steps of 5 px give a 110 px fill, which fits inside the 111 px
                // outline once the 1 px inset is added; on step 23 the state moves on.
                if(this.loadProgress <= 22) {
                    g.setColor(0);
                    g.drawRect(Resources.centerX - this.loadingImage.getWidth() / 2, Resources.centerY + this.loadingImage.getHeight() / 2 + this.barOffset, 111, 8);
                    g.setColor(0xFF0000);
                    g.fillRect(Resources.centerX - this.loadingImage.getWidth() / 2 + 1, Resources.centerY + this.loadingImage.getHeight() / 2 + this.barOffset + 1, this.loadProgress * 5, 7);
                } else {
                    // The loading image is released before the switch, so the sound prompt's null
                    // check loads its own image into the shared slot.
                    this.loadProgress = 0;
                    this.releaseLoadingImage();
                    this.screenState = STATE_LOAD2_PROMPT;
                }
                break;
            }
            case STATE_LOAD2_PROMPT: {
                // ask preference to play audio
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, Resources.screenWidth, Resources.screenHeight);
                // The slot is null here because the loading state released it just before
                // switching.
                if(this.loadingImage == null) this.loadingImage = Resources.loadImage("/sound.png");
                g.drawImage(this.loadingImage, Resources.centerX, Resources.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0);
                g.fillRect(0, Resources.screenHeight - GMIDlet.textRenderer.getLineHeight(), Resources.screenWidth, GMIDlet.textRenderer.getLineHeight());
                GMIDlet.textRenderer.drawString(g, Resources.yesLabel, 1, Resources.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                GMIDlet.textRenderer.drawString(g, Resources.noLabel, Resources.screenWidth, Resources.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            case STATE_INTRO_SCREEN: {
                // show intro screen
                if(this.loadingImage == null) {
                    // Loaded only when the slot is null; both answers to the sound prompt release
                    // the slot before entering this state.
                    this.loadingImage = Resources.loadImage("/intro.png");
                }
                g.drawImage(this.loadingImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case STATE_MENU: {
                // The sound item's label is rewritten on every frame so it matches soundOn after a
                // toggle.
                if(this.soundOn) {
                    Resources.menuItems[2] = Resources.soundOnLabel;
                } else {
                    Resources.menuItems[2] = Resources.soundOffLabel;
                }
                // drawMenu must run first because it loads volumeIcon0 and volumeIcon1, which are
                // drawn just below.
                drawMenu(g, Resources.menuItems, this.menuIndex,98);
                if(this.soundOn) {
                    g.drawImage(this.volumeIcon0, Resources.screenWidth / 2 + 47,147, Graphics.TOP | Graphics.LEFT);
                    // The clip shows 5 px of fill per volume step, so the 0..5 level gives a fill
                    // 0 to 25 px wide.
                    g.setClip(Resources.screenWidth / 2 + 47 + 9, 148, 5 * GMIDlet.volumeLevel, 15);
                    g.drawImage(this.volumeIcon1, Resources.screenWidth / 2 + 47 + 9, 148, Graphics.TOP | Graphics.LEFT);
                    // The clip is reset to the full screen; otherwise later drawing would be cut
                    // to the slider.
                    g.setClip(0, 0, Resources.screenWidth, Resources.screenHeight);
                }
                break;
            }
            case STATE_INSTRUCTIONS_VIEW: {
                // In this class these text pages are entered only from the main menu, whose
                // drawMenu has already loaded menuBackground.
                g.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                Marquee.drawText(g, Resources.instructionsText, 80, 12, 18, 200, GMIDlet.textRenderer, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
                drawFooter(g);
                break;
            }
            case STATE_HIGH_SCORE_VIEW: {
                //draw scoring table
                g.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Each pass draws a lighter band at 97 + 50 * i and a darker one 25 px below it,
                // giving six 25 px rows from 97 to 247; the 150 px divider spans the same height.
                for(int i = 0;i < 3;++i) {
                    g.setColor(0x3E3E3E);
                    g.fillRect(Resources.centerX - 92, 97 + (i * 25 << 1), 184, 25);
                    g.setColor(0x2A2A2A);
                    g.fillRect(Resources.centerX - 92, 97 + 25 * (1 + (i << 1)), 184, 25);
                }
                g.setColor(0xFFFFFF);
                g.fillRect(Resources.centerX, 97, 1, 150);

                // The header sits at y = 110, the centre of the first band; entry i is drawn at
                // 110 + 25 * (i + 1), the centre of band i + 1.
                GMIDlet.textRenderer.drawString(g, Resources.rankLabel, Resources.centerX - 45, 110, Graphics.HCENTER | Graphics.VCENTER);
                GMIDlet.textRenderer.drawString(g, Resources.scoreLabel, Resources.centerX + 45, 110, Graphics.HCENTER | Graphics.VCENTER);

                for(int i = 0;i < 5;++i) {
                    String s;
                    // A zero score is drawn as "---", so an unused slot and a real score of 0 look
                    // the same.
                    if(this.scores[i] == 0) {
                        s = "---";
                    }else{
                        s = String.valueOf(this.scores[i]);
                    }
                    String s2 = String.valueOf(i + 1);
                    GMIDlet.textRenderer.drawString(g, s2, Resources.centerX - 45, 110 + 25 * (i + 1), Graphics.HCENTER | Graphics.VCENTER);
                    GMIDlet.textRenderer.drawString(g, s, Resources.centerX + 45, 110 + 25 * (i + 1), Graphics.HCENTER | Graphics.VCENTER);
                }

                drawFooter(g);
                break;
            }
            case STATE_RETRIEVE_HIGHSCORE: {
                //draw prompt about retrieving data
                g.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Uses the same background reliance as the other text pages; continue starts
                // retrieval and back returns to the menu through the soft keys.
                Marquee.drawText(g, Resources.retrievalNote, 140, 12, 18, 200, GMIDlet.textRenderer, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
                g.setColor(0);
                g.fillRect(0, Resources.screenHeight - GMIDlet.textRenderer.getLineHeight(), Resources.screenWidth, GMIDlet.textRenderer.getLineHeight());
                GMIDlet.textRenderer.drawString(g, Resources.continueLabel, 1, Resources.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                GMIDlet.textRenderer.drawString(g, Resources.backLabel, Resources.screenWidth, Resources.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            case STATE_ABOUT: {
                g.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                Marquee.drawText(g, Resources.aboutText, 100, 10, 20, 200, GMIDlet.textRenderer, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
                drawFooter(g);
                break;
            }
            case STATE_PAUSE: {
                // draw pause menu
                drawMenu(g, Resources.pauseMenuItems, this.subMenuIndex,98);
                break;
            }
            case STATE_CAR_SELECT: {
                //draw car selection screen
                if(this.menuBackground == null) {
                    // Every car-select image is loaded on demand here, because releaseImages
                    // clears them before each race.
                    this.menuBackground = Resources.loadImage("/menu.png");
                }
                if(this.spriteImages == null) {
                    this.spriteImages = new Image[3];
                    for(int i = 0;i < this.spriteImages.length;++i) {
                        this.spriteImages[i] = Resources.loadImage("/s_" + (i + 1) + ".png");
                    }
                }
                if(this.arrowLeft == null) {
                    this.arrowLeft = Resources.loadImage("/arrL.png");
                }
                if(this.arrowRight == null) {
                    this.arrowRight = Resources.loadImage("/arrR.png");
                }
                if(this.sliderBars == null) {
                    this.sliderBars = new Image[2];
                    for(int i = 0;i < this.sliderBars.length;++i) {
                        this.sliderBars[i] = Resources.loadImage("/sbar" + i + ".png");
                    }
                }

                g.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                GMIDlet.textRenderer.drawString(g, Resources.selectTitle, Resources.centerX, 70, Graphics.HCENTER | Graphics.TOP);
                // Arrows, the car name and the slider rows are laid out from car 0's size, so all
                // three car images are assumed to be the same size.
                g.drawImage(this.spriteImages[this.optionIndex], Resources.centerX, 70 + GMIDlet.textRenderer.getLineHeight() + 2, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(this.arrowLeft, Resources.centerX - this.spriteImages[0].getWidth() / 2 - 10, 70 + GMIDlet.textRenderer.getLineHeight() + 2 + this.spriteImages[0].getHeight() / 2 - this.arrowLeft.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(this.arrowRight, Resources.centerX + this.spriteImages[0].getWidth() / 2 + 15, 70 + GMIDlet.textRenderer.getLineHeight() + 2 + this.spriteImages[0].getHeight() / 2 - this.arrowLeft.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                GMIDlet.textRenderer.drawString(g, Resources.carNames[this.optionIndex], Resources.centerX, 70 + GMIDlet.textRenderer.getLineHeight() + 4 + this.spriteImages[0].getHeight(), Graphics.HCENTER | Graphics.TOP);
                // The rows step down by one text line plus 2 px each: engine at two lines + 6, top
                // speed at three lines + 8, handling at four lines + 10, all below the car image.
                GMIDlet.textRenderer.drawString(g, Resources.engineLabel, 40, 70 + (GMIDlet.textRenderer.getLineHeight() << 1) + 6 + this.spriteImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.sliderBars[0], 120, 70 + (GMIDlet.textRenderer.getLineHeight() << 1) + 6 + this.spriteImages[0].getHeight() + 4, Graphics.TOP | Graphics.LEFT);
                // The fill is clipped to a fifth of the track width times the rating, with the
                // division done first; for a 102 px track and a rating of 3 that is 20 * 3 = 60
                // px.
                g.setClip(120, 70 + (GMIDlet.textRenderer.getLineHeight() << 1) + 6 + this.spriteImages[0].getHeight() + 4, this.sliderBars[0].getWidth() / 5 * Resources.engineRatings[this.optionIndex], this.sliderBars[0].getHeight());
                g.drawImage(this.sliderBars[1], 120, 70 + (GMIDlet.textRenderer.getLineHeight() << 1) + 6 + this.spriteImages[0].getHeight() + 4, Graphics.TOP | Graphics.LEFT);
                // The clip is restored after each slider so the next label is not cut off.
                g.setClip(0, 0, Resources.screenWidth, Resources.screenHeight);
                GMIDlet.textRenderer.drawString(g, Resources.topSpeedLabel, 40, 70 + GMIDlet.textRenderer.getLineHeight() * 3 + 8 + this.spriteImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.sliderBars[0], 120, 70 + GMIDlet.textRenderer.getLineHeight() * 3 + 8 + this.spriteImages[0].getHeight() + 4, Graphics.TOP | Graphics.LEFT);
                g.setClip(120, 70 + GMIDlet.textRenderer.getLineHeight() * 3 + 8 + this.spriteImages[0].getHeight() + 4, this.sliderBars[0].getWidth() / 5 * Resources.speedRatings[this.optionIndex], this.sliderBars[0].getHeight());
                g.drawImage(this.sliderBars[1], 120, 70 + GMIDlet.textRenderer.getLineHeight() * 3 + 8 + this.spriteImages[0].getHeight() + 4, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, Resources.screenWidth, Resources.screenHeight);
                GMIDlet.textRenderer.drawString(g, Resources.handlingLabel, 40, 70 + (GMIDlet.textRenderer.getLineHeight() << 2) + 10 + this.spriteImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.sliderBars[0], 120, 70 + (GMIDlet.textRenderer.getLineHeight() << 2) + 10 + this.spriteImages[0].getHeight() + 4, Graphics.TOP | Graphics.LEFT);
                g.setClip(120, 70 + (GMIDlet.textRenderer.getLineHeight() << 2) + 10 + this.spriteImages[0].getHeight() + 4, this.sliderBars[0].getWidth() / 5 * Resources.handlingRatings[this.optionIndex], this.sliderBars[0].getHeight());
                g.drawImage(this.sliderBars[1], 120, 70 + (GMIDlet.textRenderer.getLineHeight() << 2) + 10 + this.spriteImages[0].getHeight() + 4, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, Resources.screenWidth, Resources.screenHeight);
                break;
            }
            // Entered from car select with timer reset to 0; the black loading screen stays up for
            // 20 frames before the race is built.
            case STATE_LOADING_GAME: {
                g.setColor(0);
                g.fillRect(0, 0, Resources.screenWidth, Resources.screenHeight);
                GMIDlet.textRenderer.drawString(g, Resources.loadingText, Resources.centerX, Resources.centerY, Graphics.HCENTER | Graphics.VCENTER);
                // Images are released on each of the 20 frames before the state switch, so the
                // memory is free before the race canvas is built.
                if(this.timer >= 20) {
                    // timer is left at 0 for STATE_CLEAR, whose one-time creation check depends on
                    // it.
                    this.timer = 0;
                    this.screenState = STATE_CLEAR;
                    break;
                }
                ++this.timer;
                releaseImages();
                break;
            }
            case STATE_CLEAR: {
                g.setColor(0);
                g.fillRect(0, 0, Resources.screenWidth, Resources.screenHeight);
                GMIDlet.textRenderer.drawString(g, Resources.loadingText, Resources.centerX, Resources.centerY, Graphics.HCENTER | Graphics.VCENTER);
                // timer is set to 1 after the race canvas is created, so a repaint while this
                // state is still current does not build a second canvas.
                if(this.timer == 0) {
                    // A new RaceCanvas is built on every entry to this state, and it is made
                    // current unpaused.
                    GMIDlet.raceCanvas = new RaceCanvas();
                    this.loadProgress = 0;
                    GMIDlet.raceCanvas.paused = false;
                    GMIDlet.display.setCurrent(GMIDlet.raceCanvas);
                    timer = 1;
                }
                break;
            }
            case STATE_GAME_OVER: {
                // show game over image
                if(this.gameOverImage == null) {
                    // Loaded only once; the score card screen nulls it so it is loaded again after
                    // the next race.
                    this.gameOverImage = Resources.loadImage("/gameover.png");
                }
                g.setClip(0, 0, Resources.screenWidth, Resources.screenHeight);
                g.drawImage(this.gameOverImage, Resources.centerX, Resources.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0);
                g.fillRect(0, Resources.screenHeight - 20, Resources.screenWidth, 20);
                GMIDlet.textRenderer.drawString(g, Resources.pressOkText, Resources.screenWidth / 2, Resources.screenHeight - 20, Graphics.HCENTER | Graphics.TOP);
                break;
            }
            // Runs on every repaint of the score card, clearing the game-over image and the race
            // canvas images each time.
            case STATE_SCORECARD: {
                // show score card dialogue
                if(this.gameOverImage != null) {
                    this.gameOverImage = null;
                }
                // raceCanvas must be non-null here; this state is reached after a race has been
                // created.
                GMIDlet.raceCanvas.releaseImages();
                if(this.menuBackground == null) {
                    // Reloaded because releaseImages nulled it before the race.
                    this.menuBackground = Resources.loadImage("/menu.png");
                }
                g.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                GMIDlet.textRenderer.drawString(g, Resources.scorecardTitle, Resources.screenWidth / 2, 93, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(72, 72, 72);
                g.fillRect(20, 123, 200, 92);
                GMIDlet.textRenderer.drawString(g, Resources.raceTimeLabel, 30, 123, Graphics.TOP | Graphics.LEFT);
                // The two value strings sit at x = 160 on the same rows as their labels, 60 px
                // apart.
                GMIDlet.textRenderer.drawString(g, this.raceTimeText, 160, 123, Graphics.TOP | Graphics.LEFT);
                GMIDlet.textRenderer.drawString(g, Resources.raceScoreLabel, 30, 183, Graphics.TOP | Graphics.LEFT);
                GMIDlet.textRenderer.drawString(g, this.scoreText, 160, 183, Graphics.TOP | Graphics.LEFT);
                GMIDlet.textRenderer.drawString(g, Resources.menuLabel, 0, Resources.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                GMIDlet.textRenderer.drawString(g, Resources.submitLabel, Resources.screenWidth, Resources.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            case STATE_SUBMIT_CONFIRM: {
                g.setColor(0);
                g.fillRect(0, 0, Resources.screenWidth, Resources.screenHeight);
                if(this.menuBackground == null) {
                    this.menuBackground = Resources.loadImage("/menu.png");
                }
                g.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                Marquee.drawText(g, Resources.submitNote, 140, 12, 18, 200, GMIDlet.textRenderer, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
                g.setColor(0);
                g.fillRect(0, Resources.screenHeight - GMIDlet.textRenderer.getLineHeight(), Resources.screenWidth, GMIDlet.textRenderer.getLineHeight());
                GMIDlet.textRenderer.drawString(g, Resources.noLabel, 1, Resources.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                GMIDlet.textRenderer.drawString(g, Resources.yesLabel, Resources.screenWidth, Resources.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
        }
    }






//////////////////////////////////////////////////////////////////////
// HANDLE KEYPRESSES
//////////////////////////////////////////////////////////////////////

    /**
    * Input handling for arrow keys, navigation and state changes.
    */
    protected final void keyPressed(int keycode) {

        // Each direction accepts three key codes; a key pressed in a state with no case for it is
        // ignored.
        if (keycode == GameKeys.UP || keycode == GameKeys.UP_ALT || keycode == GameKeys.UP_ALT2) {
            //up
            switch (this.screenState) {
                case STATE_MENU:
                    // Pressing up at the top wraps to the last item; with seven items, index 0
                    // becomes 6.
                    if (this.menuIndex<=0) this.menuIndex+= (Resources.menuItems.length-1);
                    else this.menuIndex--;
                    break;
                case STATE_PAUSE:
                    if (this.subMenuIndex<=0) this.subMenuIndex+= (Resources.pauseMenuItems.length-1);
                    else this.subMenuIndex--;
                    break;
                case STATE_RETRIEVE_HIGHSCORE:
                case STATE_ABOUT:
                case STATE_INSTRUCTIONS_VIEW:
                case STATE_SUBMIT_CONFIRM:
                    // Text screens scroll by changing the shared offset; Marquee applies it
                    // when it draws the text.
                    Marquee.scrollOffset--;
                    break;
            }
        }else if (keycode == GameKeys.DOWN || keycode == GameKeys.DOWN_ALT || keycode == GameKeys.DOWN_ALT2) {
            //down
            switch (this.screenState) {
                case STATE_MENU:
                    // Pressing down at the last item wraps back to 0.
                    if (this.menuIndex>= Resources.menuItems.length-1) {
                        this.menuIndex=0;
                    } else {
                        this.menuIndex++;
                    }
                    break;
                case STATE_PAUSE:
                    if (this.subMenuIndex>= Resources.pauseMenuItems.length-1) {
                        this.subMenuIndex=0;
                    } else {
                        this.subMenuIndex++;
                    }
                    break;
                // Down moves the shared scroll offset the other way from up; any bounds on it are
                // left to Marquee.
                case STATE_RETRIEVE_HIGHSCORE:
                case STATE_ABOUT:
                case STATE_INSTRUCTIONS_VIEW:
                case STATE_SUBMIT_CONFIRM:
                    Marquee.scrollOffset++;
                    break;
            }
        }else if (keycode == GameKeys.LEFT || keycode == GameKeys.LEFT_ALT || keycode == GameKeys.LEFT_ALT2) {
            //left
            switch (this.screenState) {
                case STATE_CAR_SELECT:
                    // Left from car 0 goes to -1 and is then wrapped to 2, so the index stays in
                    // 0..2.
                    if (this.optionIndex!=-1) {
                        this.optionIndex--;
                    }
                    if (this.optionIndex==-1) {
                        this.optionIndex=2;
                    }
                    break;
                case STATE_MENU:
                    // Volume changes only while the sound item is selected and sound is on, and
                    // never goes below 0.
                    if (this.menuIndex== 2 && this.soundOn && GMIDlet.volumeLevel > 0) {
                        GMIDlet.volumeLevel--;
                        // The 0..5 level is scaled by 20 to the 0..100 range used by the volume
                        // control.
                        GMIDlet.volumeControl.setLevel(GMIDlet.volumeLevel*20);

                    }
                    break;
            }
        }else if (keycode == GameKeys.RIGHT || keycode == GameKeys.RIGHT_ALT || keycode == GameKeys.RIGHT_ALT2) {
            //right
            switch (this.screenState) {
                case STATE_CAR_SELECT:
                    // Right from car 2 goes to 3 and is then wrapped to 0, matching the three car
                    // images.
                    if (this.optionIndex!=3) {
                        this.optionIndex++;
                    }
                    if (this.optionIndex==3) {
                        this.optionIndex=0;
                    }
                    break;
                case STATE_MENU:
                    // Volume is capped at 5, giving at most 100 after scaling.
                    if (this.menuIndex== 2 && this.soundOn && GMIDlet.volumeLevel < 5) {
                        GMIDlet.volumeLevel++;
                        GMIDlet.volumeControl.setLevel(GMIDlet.volumeLevel*20);
                    }
                    break;
            }
        }else if (keycode == GameKeys.FIRE || keycode == GameKeys.FIRE_ALT || keycode == GameKeys.FIRE_ALT2) {
            //fire
            switch (this.screenState) {
                case STATE_INTRO_SCREEN:
                    this.screenState = STATE_MENU;
                    break;
                case STATE_CAR_SELECT:
                    // timer is reset because STATE_CLEAR leaves it at 1; without this the next
                    // loading delay would be shorter and the race canvas would never be created.
                    this.timer=0;
                    this.screenState = STATE_LOADING_GAME;
                    break;
                case STATE_MENU:
                    // Menu positions are fixed: 0 play, 1 instructions, 2 sound, 3 high scores, 4
                    // retrieve, 5 about, 6 exit, so menuItems must keep this order.
                    switch (this.menuIndex) {
                        case 0:
                            this.screenState = STATE_CAR_SELECT;
                            break;
                        case 1:
                            this.screenState = STATE_INSTRUCTIONS_VIEW;
                            break;
                        case 2:
                            // Turning sound off stops the music at once; turning it on starts it
                            // again without leaving the menu.
                            if (this.soundOn) {
                                this.soundOn = false;
                                GMIDlet.stopMusic();
                            } else {
                                this.soundOn=true;
                                GMIDlet.playMusic();
                            }
                            break;
                        case 3:
                            this.screenState = STATE_HIGH_SCORE_VIEW;
                            break;
                        case 4:
                            this.screenState = STATE_RETRIEVE_HIGHSCORE;
                            break;
                        case 5:
                            this.screenState = STATE_ABOUT;
                            break;
                        case 6:
                            exitApp();
                            break;
                    }
                    break;
                case STATE_PAUSE:
                    switch (this.subMenuIndex) {
                        case 0:
                            // Resuming a paused game releases the menu images before switching
                            // back to the existing race canvas.
                            releaseImages();
                            // Resume reuses the existing race canvas, so the race goes on from
                            // where it was paused.
                            GMIDlet.raceCanvas.paused = false;
                            GMIDlet.display.setCurrent(GMIDlet.raceCanvas);
                            break;
                        case 1:
                            // Restart and quit-to-menu free the race images and reset the race
                            // before showing the menu screens again.
                            GMIDlet.raceCanvas.releaseImages();
                            stopGame();
                            this.screenState = STATE_CAR_SELECT;
                            break;
                        case 2:
                            GMIDlet.raceCanvas.releaseImages();
                            stopGame();
                            this.screenState = STATE_MENU;
                            break;
                        case 3:
                            // Exit resets the race state first, then shuts the app down.
                            stopGame();
                            exitApp();
                            break;
                    }
                    break;
                case STATE_GAME_OVER:
                    // go to the score card screen
                    DataStore.score = this.score;
                    GMIDlet.dataStore.save();
                    this.screenState = STATE_SCORECARD;
                    break;
                default:
                    break;
            }
        }else if (keycode == GameKeys.SOFT_LEFT || keycode == GameKeys.SOFT_LEFT_ALT || keycode == KEY_POUND) {
            //soft key left (or '#')
            switch (this.screenState) {
                case STATE_LOAD2_PROMPT:
                    // Releasing here clears the shared slot, so the intro state loads its own
                    // image.
                    releaseLoadingImage();
                    // This answer turns sound off and stops the music; the right soft key sets
                    // sound on instead.
                    this.soundOn = false;
                    GMIDlet.stopMusic();
                    screenState = STATE_INTRO_SCREEN;

                    break;
                case STATE_INSTRUCTIONS_VIEW:
                case STATE_ABOUT:
                case STATE_RETRIEVE_HIGHSCORE:
                case STATE_HIGH_SCORE_VIEW:
                    screenState = STATE_MENU;
                    break;
                case STATE_SCORECARD:
                    screenState = STATE_SUBMIT_CONFIRM;
                    break;
                case STATE_SUBMIT_CONFIRM:
                    // The score is copied again, then the DataStore screen becomes current and
                    // this canvas is hidden.
                    DataStore.score = this.score;
                    GMIDlet.display.setCurrent(GMIDlet.dataStore);
                    break;
                default:
                    break;
            }
        }else if (keycode == GameKeys.SOFT_RIGHT || keycode == GameKeys.SOFT_RIGHT_ALT || keycode == KEY_STAR) {
            //soft key right (or '*')
            switch (this.screenState) {
                case STATE_LOAD2_PROMPT:
                    releaseLoadingImage();
                    this.soundOn = true;
                    screenState = STATE_INTRO_SCREEN;

                    break;
                case STATE_RETRIEVE_HIGHSCORE:
                    // The retrieval canvas is created only once and reused on later visits.
                    if(GMIDlet.retrieveScreen == null) {
                        GMIDlet.retrieveScreen = new ScorecardCanvas();
                    }
                    GMIDlet.display.setCurrent(GMIDlet.retrieveScreen);
                    break;
                case STATE_SUBMIT_CONFIRM:
                case STATE_SCORECARD:
                    // Both the submit prompt and the score card return straight to the main menu
                    // on this key.
                    screenState = STATE_MENU;
                    break;
                default:
                    break;
            }
        }

    }

    /**
    * Called when the canvas becomes visible.
    */
    protected final void showNotify() {
        // Music resumes when the canvas is shown again, except while the loading bar or sound
        // prompt is up, matching paint.
        if(this.screenState != STATE_LOAD1 && this.screenState != STATE_LOAD2_PROMPT) {
            GMIDlet.playMusic();
        }
    }

    /**
    * Called when the canvas is hidden or paused.
    */
    protected final void hideNotify() {
        // Music stops whenever this canvas is hidden, for example when the race canvas or another
        // screen becomes current.
        GMIDlet.stopMusic();
    }


    /**
     * Clears the pause flag and asks the race canvas to reset its race; both pause-menu exits and
     * restarts call it.
     */
    public static void stopGame() {
        // paused is written before the null check, so this call needs raceCanvas to be set.
        GMIDlet.raceCanvas.paused=false;
        if (GMIDlet.raceCanvas!=null) {
            GMIDlet.raceCanvas.resetRace();
        }
    }


    private static void exitApp() {

        // The shared timer is cancelled and its field cleared before the midlet is destroyed, so
        // no timer task keeps running.
        if (GMIDlet.timer != null) {
            GMIDlet.timer.cancel();
            GMIDlet.timer = null;
        }
        // destroyApp(true) releases the midlet's resources, and notifyDestroyed then tells the
        // platform that the app has ended.
        GMIDlet.midlet.destroyApp(true);
        GMIDlet.midlet.notifyDestroyed();
    }


}

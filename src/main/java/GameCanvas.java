/*
 * Runs a whole game on a 128 by 128 full-screen canvas from one thread: run drains a Vector of
 * events that the key callbacks fill, then queues one update and one repaint for the next frame,
 * paced to about 100 ms per frame. A state byte, with a sub-state inside the game, decides what
 * update, handleKeyPress and paint do, and setState and setSubState are the only places those
 * bytes change, together with their side effects such as stage loading, music, scroll reset and
 * repaints. Start-up follows a fixed order: the constructor reads the strings, the first paint in
 * the loading state clears awaitingPaint, and only then does update build the sound manager, store
 * and menus and move to the splash screen. loadStage drops the images and sprites of the previous
 * stage before loading the next one. Help and about share a wrapped-text layout cached in
 * textLines, whose height also bounds scrolling.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable
{

   /**
    * Each pass handles every event queued so far, in order; Vector's enumeration reads the live
    * size, so events appended during the pass, such as the repaint from setSubState or a shutdown
    * from the menu, are handled and counted in the same pass. A shutdown returns straight out of
    * run, so the notifyDestroyed and destroyApp calls at the end run only when midlet.running
    * turns false.
    */
   public final void run()
   {
      while (midlet.running)
      {
         // prevTime briefly holds the previous frame's start, then is reused below for how long
         // this frame's work took.
         prevTime = currentTime;
         currentTime = System.currentTimeMillis();


         // Counts the events handled in this pass so that exactly that many are removed from the
         // front afterwards.
         int handled = 0;

         for (Enumeration e = events.elements(); e.hasMoreElements(); handled++)
         {
            // Stays set to the last handled event after the pass ends.
            currentEvent = (Event) e.nextElement();

            switch (currentEvent.kind)
            {
               case EVENT_SHUTDOWN:

                  // Sound is stopped before quitting, and the return skips the removal and requeue
                  // below.
                  sound.stop();
                  midlet.quit();
                  return;


               case EVENT_KEY_PRESS:

                  // Key events carry the key code boxed in an Integer, as queued by keyPressed and
                  // keyReleased.
                  handleKeyPress(((Integer) currentEvent.data).intValue());
                  break;


               case EVENT_KEY_RELEASE:

                  handleKeyRelease(((Integer) currentEvent.data).intValue());
                  break;


               case EVENT_REPAINT:

                  // serviceRepaints blocks until paint has run, so the frame is drawn before the
                  // next queued event is handled.
                  repaint();
                  serviceRepaints();
                  break;


               case EVENT_UPDATE:

                  // update always gets the fixed value 6553, whatever time really passed;
                  // stateTime and the level advance by this amount once per frame.
                  update(6553);
                  break;


            }

         }


         // Only the events handled above are removed, so a key queued after the pass is handled
         // first in the next frame; then come an update and a repaint, followed by any keys queued
         // in the meantime.
         while (handled-- > 0)
         {
            events.removeElementAt(0);
         }

         // Every frame requeues one update followed by one repaint, so the loop keeps updating and
         // drawing with no input at all.
         events.addElement(new Event(EVENT_UPDATE, null));
         events.addElement(new Event(EVENT_REPAINT, null));

         try
         {
            // Worked example: 30 ms of work sleeps 70 ms, keeping frames at least 100 ms apart;
            // work of 100 ms or more, or a negative time from a clock change, skips the sleep.
            prevTime = System.currentTimeMillis() - currentTime;

            if (prevTime >= 0 && prevTime < 100)
            {
               Thread.sleep(100 - prevTime);
            }
         }
         catch (final Exception exception)
         {

         }

      }

      // Reached only when midlet.running is cleared outside this loop; the shutdown event returns
      // earlier without these calls.
      midlet.notifyDestroyed();
      midlet.destroyApp(true);


   }



   static final int COLOR_BACKGROUND = 0x000000;
   static final int COLOR_BORDER = 0x89A5AA;
   static final int COLOR_HILIGHT = 0xFFFF00;
   static final int COLOR_HUD = 0xFFFF7F;
   static final int COLOR_BACKGROUND_HUD = 0xFACD8A;
   /**
    * drawWrappedText fills its box with colors[0], borders it with colors[1], and a line style's
    * low four bits 1 to 3 pick colors[2] to colors[4].
    */
   static final int colors[] = {COLOR_BACKGROUND, COLOR_BORDER, COLOR_HILIGHT, COLOR_HUD, COLOR_BACKGROUND_HUD};

   // kinds of queued events
   static final int EVENT_REPAINT = 16;
   static final int EVENT_UPDATE = 32;
   static final int EVENT_KEY_PRESS = 48;
   static final int EVENT_KEY_RELEASE = 64;
   static final int EVENT_SHUTDOWN = 80;

   // id stored in front of the saved configuration
   static final byte CONFIG = 13;

   Random random;

   /* updates are skipped until the first frame has been painted */
   boolean awaitingPaint = true;

   Event currentEvent;
   /**
    * Shared by the key callbacks, which append, and by run, which reads and removes; Vector's
    * methods are synchronized. Starts with room for 10 events and grows by 2.
    */
   final Vector events = new Vector(10, 2);
   /**
    * Start time of the current frame, taken at the top of each pass of run.
    */
   long currentTime;
   long prevTime;

   /**
    * The sound manager is built before loadConfig, which writes sound.setting, and before the
    * sound stage is loaded into it.
    */
   final void initMenus()
   {
      sound = new SoundManager((byte) 0xFF, (byte) 9);
      // Silent by default, so an empty store, or one whose first byte is not the id, leaves sound
      // off.
      sound.setting = 0;
      dialog = new Controller(this, 8);
      // The same store is used by saveConfig and loadConfig.
      store = new RecordStore("Nightmare");
      // Must run before the sound submenu below is built, because the single entry added there is
      // chosen by the loaded setting.
      loadConfig();

      MenuNode submenu,
              root;
      mainMenu = new MenuNavigator(this);

      root = mainMenu.root;
      root.label = strings[0];
      // The second argument matches the action values handleKeyPress dispatches on: 10 starts the
      // game, 16 opens help and 18 opens about.
      root.addChild(1, 10, strings[1]);
      root.addChild(2, MenuNavigator.KIND_SUBMENU, strings[2]);
      root.addChild(4, 16, strings[4]);
      root.addChild(5, 18, strings[5]);
      root.addChild(6, MenuNavigator.KIND_SUBMENU, strings[6]);

      // The cursor starts on the first top-level entry.
      mainMenu.current = (MenuNode) root.children.elementAt(0);

      // The second top-level entry, id 2, is the sound submenu.
      submenu = (MenuNode) root.children.elementAt(1);

      // Exactly one toggle entry is added, labelled for the current setting 0, 1 or 2; its action
      // 100 cycles the setting and relabels that node. A setting outside 0 to 2 adds no entry.
      if (sound.setting == 0)
      {
         submenu.addChild(21, 100, strings[7]);
      }


      if (sound.setting == 1)
      {
         submenu.addChild(22, 100, strings[8]);
      }

      if (sound.setting == 2)
      {
         submenu.addChild(23, 100, strings[9]);
      }

      // The fifth top-level entry holds action 2, which queues the shutdown, and a back entry.
      submenu = (MenuNode) root.children.elementAt(4);

      submenu.addChild(61, 2, strings[10]);
      submenu.addChild(62, MenuNavigator.KIND_BACK, strings[11]);

      optionsMenu = new MenuNavigator(this);

      root = optionsMenu.root;
      root.label = strings[12];
      root.addChild(10, 20, strings[14]);
      root.addChild(11, 21, strings[15]);



      optionsMenu.current = (MenuNode) root.children.elementAt(0);

      // Order matters: every loadStage call first nulls splashImage and the other stage fields, so
      // the splash stage has to be loaded last to keep its image for the splash screen.
      loadStage(RES_SOUNDS);
      loadStage(RES_SPLASH);




   }

   RecordStore store;
   final GameMIDlet midlet;
   MenuNavigator mainMenu,
           optionsMenu;
   Controller dialog;
   Level level;
   SoundManager sound;

   /* background colors, indexed by the level */
   int palette[] = {0x12233F, 0x010101, 0x010101};


   /**
    * Writes the id byte, then the setting, the order loadConfig reads them back in.
    */
   final void saveConfig()
   {
      store.open();
      store.write(CONFIG);
      store.write(sound.setting);
      store.close();
   }

   /**
    * Reads the layout written by saveConfig: the CONFIG id byte, then the sound setting. An empty
    * store or a different first byte leaves the setting unchanged.
    */
   final void loadConfig()
   {
      final int size = store.size();

      if (size > 0)
      {
         if (CONFIG != store.read())
         {
            return;
         }

         sound.setting = store.read();

      }

      store.close();
   }


   /**
    * Reset to 0 by each setSubState and advanced by updateLevel with each game update's deltaTime.
    */
   long tickCount = 0;

   // GAME STATES (substates)
   byte state = STATE_LOADING;
   long stateTime = 0; // in ms, update every frame


   public static final byte STATE_LOADING = 1;
   public static final byte STATE_SPLASH = 2;
   public static final byte STATE_MENU = 3;
   public static final byte STATE_GAME = 4;
   public static final byte STATE_HELP = 5;
   public static final byte STATE_ABOUT = 6;
   public static final byte STATE_DIALOG = 7;
   public static final byte STATE_BANNER = 8;

   public static final byte SUBSTATE_NONE = 0;
   public static final byte SUBSTATE_START = 1;
   public static final byte SUBSTATE_RUN = 2;
   public static final byte SUBSTATE_PAUSED = 3;
   public static final byte SUBSTATE_GAMEOVER = 5;
   public static final byte SUBSTATE_EXIT = 6;
   /**
    * Only read while state is STATE_GAME; switchToMainMenu sets it back to SUBSTATE_NONE.
    */
   byte subState = SUBSTATE_NONE;

   /** Scroll offset of the text screens (in pixels) */
   int scrollY;

   /** Height of the clipping area the wrapped text was last drawn into */
   int clipHeight;

   Image logoImage;

   /**
    * Selects the /lvl resource read in SUBSTATE_START and the extra images loadStage adds for the
    * game; the menu's start action sets it to 1.
    */
   int levelIndex;
   /**
    * carriedHealth, carriedScore, carriedBadge and carriedKey are copied into the new level's
    * player only when levelIndex is above 1.
    */
   int carriedHealth;
   byte carriedScore;
   boolean carriedBadge;
   boolean carriedKey;

   /** Remaining flashes of the splash screen */
   int splashFrames = 6;
   /**
    * Wall-clock time the splash began, set only after initMenus has finished, so loading time does
    * not count against the 9000 ms splash.
    */
   long splashStart;

   /**
    * Per-unit bar widths computed by loadStage when the game stage loads, from the widths of the
    * HUD bar images.
    */
   int healthBarWidth;
   int manaBarWidth;

   /** Prefixes drawn in front of the soft key labels */
   String softLeftPrefix = "";
   String softRightPrefix = "";

   /**
    * Held-key flags: handleKeyPress sets them after its state dispatch, handleKeyRelease clears
    * them, and update reads upHeld and downHeld to scroll help and about text. Pressing left
    * clears right and the reverse.
    */
   boolean leftHeld;
   boolean rightHeld;
   boolean upHeld;
   boolean downHeld;


   /**
    * Only the strings are read here, so strings[23] is ready for the loading screen that paint
    * shows before initMenus runs; menus, sound and the store wait for the first update after that
    * paint.
    */
   GameCanvas(GameMIDlet parentMidlet)
   {
      Font.getDefaultFont();
      level = null;

      midlet = parentMidlet;
      loadStrings(new DataInputStream(getClass().getResourceAsStream("/str")));

      awaitingPaint = true;
      levelIndex = 0;

      random = new Random(System.currentTimeMillis());
   }

   /**
    * Stage ids for loadStage; setState loads RES_MENU and SUBSTATE_START loads RES_GAME.
    */
   static final byte RES_SOUNDS = 0;
   static final byte RES_SPLASH = 1;
   static final byte RES_MENU = 2;
   static final byte RES_GAME = 3;
   /**
    * Slot ids in the sound manager, loaded in loadStage and played through playSoundEffect.
    */
   static final byte SOUND_0 = 0;
   static final byte SOUND_1 = 1;
   static final byte SOUND_2 = 2;
   static final byte SOUND_3 = 3;
   static final byte SOUND_4 = 4;
   static final byte SOUND_5 = 5;
   static final byte SOUND_6 = 6;
   static final byte SOUND_7 = 7;
   static final byte SOUND_8 = 8;


   // x and y offsets of the enemies' attack pose, by typeIndex
   byte[][] enemyAttackOffsets =
   {
      {
         0, -1
      },
      {
         3, -1
      },
      {
         5, 2
      },
      {
         0, 0
      },
      {
         0, -3
      }
   };

   Image bannerTop;
   Image bannerBottom;
   Image[] itemImages;
   Image fieldImage;
   Image[] hudImages;
   Image[][] tileImages;
   Image[][] propImages;
   Sprite2 redSprite;
   Sprite2 redFlashSprite;
   Sprite2 redDownSprite;
   Sprite2 blueSprite;
   Sprite2 mineSprite;
   Sprite2 friendlySprite;
   Sprite2 trailSprite;
   Sprite2 statueSprite;
   Sprite2 fireballSprite;
   Sprite2[][] sprites;

   /**
    * Every call first drops the stage images and sprites held in fields, logoImage excepted, and
    * asks for a collection, then loads only the requested stage. Any exception, such as a missing
    * resource, is swallowed and leaves the rest of that stage's fields null.
    */
   public final void loadStage(int stage)
   {

      try
      {
         splashImage = null;
         bannerTop = null;
         bannerBottom = null;
         itemImages = null;
         redSprite = null;
         redFlashSprite = null;
         redDownSprite = null;
         blueSprite = null;
         mineSprite = null;
         friendlySprite = null;
         sprites = null;
         hudImages = null;
         tileImages = null;
         propImages = null;
         trailSprite = null;
         fieldImage = null;
         statueSprite = null;
         fireballSprite = null;

         // ask for new/usable memory
         System.gc();
         Runtime.getRuntime().gc();
         Thread.yield();

         switch (stage)
         {


            // An unknown stage id only frees the current resources.
            default:
               break;


            case RES_SOUNDS:

               // The music slot is loaded with a different last argument than the eight effect
               // slots.
               sound.load(SOUND_0, "/music.ott", "audio/ott", (byte) 2);

               sound.load(SOUND_1, "/h.ott", "audio/ott", (byte) 1);

               sound.load(SOUND_2, "/p.ott", "audio/ott", (byte) 1);

               sound.load(SOUND_3, "/s.ott", "audio/ott", (byte) 1);

               sound.load(SOUND_4, "/f.ott", "audio/ott", (byte) 1);

               sound.load(SOUND_5, "/l.ott", "audio/ott", (byte) 1);

               sound.load(SOUND_6, "/w.ott", "audio/ott", (byte) 1);

               sound.load(SOUND_7, "/t.ott", "audio/ott", (byte) 1);

               sound.load(SOUND_8, "/g.ott", "audio/ott", (byte) 1);

               break;

            case RES_SPLASH:

               splashImage = Image.createImage("/t");

               break;


            case RES_MENU:
               bannerTop = Image.createImage("/tdt");
               bannerBottom = Image.createImage("/tdl");

               logoImage = Image.createImage("/ms");

               break;


            case RES_GAME:

               // load sprites

               itemImages = new Image[3];

               itemImages[0] = Image.createImage("/p");

               itemImages[1] = Image.createImage("/cr");

               itemImages[2] = Image.createImage("/k");


               // Each sprite is bounded to the full 128 by 128 screen right after it is created.
               redSprite = new Sprite2(Image.createImage("/r"), 5, 2);
               redSprite.setBounds(0, 0, 128, 128);


               redFlashSprite = new Sprite2(Image.createImage("/rf"), 2, 2);

               redFlashSprite.setBounds(0, 0, 128, 128);

               redDownSprite = new Sprite2(Image.createImage("/rd"), 3, 2);
               redDownSprite.setBounds(0, 0, 128, 128);


               blueSprite = new Sprite2(Image.createImage("/bl"), 2, 1);
               blueSprite.setBounds(0, 0, 128, 128);


               mineSprite = new Sprite2(Image.createImage("/me"), 5, 1);
               mineSprite.setBounds(0, 0, 128, 128);


               friendlySprite = new Sprite2(Image.createImage("/fri"), 3, 1);
               friendlySprite.setBounds(0, 0, 128, 128);




               sprites = new Sprite2[5][];

               sprites[2] = new Sprite2[1];
               sprites[2][0] = new Sprite2(Image.createImage("/b"), 3, 2);
               sprites[2][0].setBounds(0, 0, 128, 128);




               sprites[3] = new Sprite2[1];
               sprites[3][0] = new Sprite2(Image.createImage("/sp"), 4, 2);
               sprites[3][0].setBounds(0, 0, 128, 128);




               sprites[4] = new Sprite2[3];
               sprites[4][0] = new Sprite2(Image.createImage("/fr"), 4, 2);
               sprites[4][0].setBounds(0, 0, 128, 128);


               sprites[4][1] = new Sprite2(Image.createImage("/frf"), 2, 2);
               sprites[4][1].setBounds(0, 0, 128, 128);


               sprites[4][2] = new Sprite2(Image.createImage("/frd"), 5, 1);
               sprites[4][2].setBounds(0, 0, 128, 128);




               // load HUD

               hudImages = new Image[3];

               hudImages[0] = Image.createImage("/hud");

               hudImages[1] = Image.createImage("/hb");

               hudImages[2] = Image.createImage("/hst");


               // Rows are filled per level in the switch below; entries inside a row that are not
               // loaded there, such as every slot of tileImages[0] except index 6, stay null.
               tileImages = new Image[3][];

               propImages = new Image[2][];

               // Extra resources depend on levelIndex, and 2 and 3 share one set. Rows of
               // tileImages and propImages not loaded here stay null, as do sprites[0] and
               // sprites[1].
               switch (levelIndex)
               {
                  case 0:

                     trailSprite = new Sprite2(Image.createImage("/trl"), 2, 1);
                     trailSprite.setBounds(0, 0, 128, 128);


                     fieldImage = Image.createImage("/f");



                     tileImages[0] = new Image[11];


                     tileImages[0][6] = Image.createImage("/d06");




                     propImages[0] = new Image[3];


                     propImages[0][0] = Image.createImage("/d0c");



                     propImages[0][1] = Image.createImage("/d0o");



                     propImages[0][2] = Image.createImage("/d0ol");


                     break;


                  case 1:

                     statueSprite = new Sprite2(Image.createImage("/st"), 2, 1);
                     statueSprite.setBounds(0, 0, 128, 128);



                     propImages[1] = new Image[3];


                     propImages[1][0] = Image.createImage("/d1c");



                     propImages[1][1] = Image.createImage("/d1o");


                     propImages[1][2] = Image.createImage("/d1ol");


                     break;


                  case 2:
                  case 3:

                     fireballSprite = new Sprite2(Image.createImage("/fb"), 3, 1);
                     fireballSprite.setBounds(0, 0, 128, 128);


                     tileImages[2] = new Image[6];



                     tileImages[2][3] = Image.createImage("/d23");



                     tileImages[2][4] = Image.createImage("/d24");



                     break;


                  default:
                     break;


               }


               // bar width per unit, in 16.16 fixed point
               healthBarWidth = FixedMath.divide(hudImages[1].getWidth() << 16, 6553600);
               manaBarWidth = FixedMath.divide(hudImages[2].getWidth() << 16, 655360000);




               break;



         }
      }
      catch (Exception exception)
      {
      }

   } // loadStage()

   /**
    * Entering SUBSTATE_START queues a repaint, so paint's loading text shows before the next
    * update does the slow loading in that sub-state; the event is handled in the same pass because
    * run's enumeration sees appended events. Every call resets tickCount.
    */
   final void setSubState(byte subStt)
   {
      switch (subState = subStt)
      {
         case SUBSTATE_START:

            events.addElement(new Event(EVENT_REPAINT, null));
            break;

      }

      tickCount = 0;
   }


   /**
    * Runs the entry side effects of the new state, then records it and resets stateTime to 0.
    */
   final void setState(byte stt)
   {
      // 'state' still holds the previous state here
      switch (stt)
      {


         case STATE_MENU:

            // Banner images are reloaded only after a state whose stage replaced them or never
            // loaded them; help, about and banner draw the same banner images, so returning from
            // them keeps the loaded stage.
            if ( (state == STATE_LOADING) || (state == STATE_SPLASH) || (state == STATE_GAME))
            {
               loadStage(RES_MENU);
            }



            // Music starts again only when coming from outside help, about and banner, so it keeps
            // playing across those screens. Setting 2 is the only one that starts it.
            if ( (state != STATE_BANNER) && (state != STATE_HELP) && (state != STATE_ABOUT) && (sound.setting == 2))
               playSoundEffect(SOUND_0);

            break;


         case STATE_GAME:

            setSubState(SUBSTATE_START);
            break;


         case STATE_HELP:

         case STATE_ABOUT:

            // Help and about always open scrolled to the top.
            scrollY = 0;
            break;
      }


      state = stt;
      stateTime = 0;
   }


   /** Labels to display in the menus */
   String[] strings = new String[0];


   /**
    * Text of the current overlay, set by showMessage and drawn by drawGame while hasMessage is
    * true.
    */
   String message;



   boolean hasMessage;
   int textTimer;
   final void updateLevel(int deltaTime)
   {
      level.update(deltaTime); // tickCount is not updated here => level has its own timing

      tickCount += deltaTime;

      // Counts down by 100 per game update whatever deltaTime is. Example: a duration of 1000
      // lasts 10 updates and the 11th clears hasMessage, about 1.1 s at the 100 ms frame pace.
      if (textTimer > 0)
      {
         textTimer -= 100;
      }
      else
      {
         hasMessage = false;
         textTimer = 0;
      }


   }

   /**
    * Synchronized with paint, so a frame is never painted half-way through a state change.
    */
   public final synchronized void update(int deltaTime)
   {
      // awaitingPaint stays true until paint has shown the loading screen once, so initMenus
      // below runs only after the loading text is visible.
      if (awaitingPaint)
      {
         return;
      }

      // Advances in every state past loading, even while paused or in the menu, by the fixed 6553
      // from run.
      stateTime += deltaTime;



      try
      {
         // Exceptions from initMenus are swallowed; state then stays STATE_LOADING and the next
         // update calls initMenus again.
         if (state == STATE_LOADING)
         {
            initMenus();

            setState(STATE_SPLASH);

            splashStart = System.currentTimeMillis();
         }
      }
      catch (Exception exception)
      {
      }

      switch (state)
      {
         case STATE_SPLASH:

            // The splash lasts 9000 ms of wall-clock time unless a key skips it; paint shows text
            // for the first 5000 ms and then the flashing image.
            if (System.currentTimeMillis() - splashStart > 9000)
            {
               setState(STATE_MENU);
               // Dropping the reference lets the splash image be collected; handleKeyPress does
               // the same when a key skips the splash.
               splashImage = null;
               return;
            }

            break;


         // The menu has no timed behaviour; it changes only on key events.
         case STATE_MENU:
            return;


         case STATE_ABOUT:
         case STATE_HELP:




            // Scrolls only when the text is taller than the window from the last paint, at 14 px
            // per line and 7 px per update. Example: the 84 px help window with 10 lines (140 px)
            // gives minPos = 84 - 140 = -56, reached after 8 updates with down held; up stops at
            // 0.
            if (clipHeight < textLines[0] * 14)
            {
               if (upHeld)
               {
                  if (scrollY < 0)
                  {
                     scrollY += 7;
                  }

                  if (scrollY > 0)
                  {
                     scrollY = 0;
                  }
               }

               if (downHeld)
               {
                  int minPos = clipHeight - (textLines[0] * 14);

                  if (scrollY > minPos)
                  {
                     scrollY -= 7;
                  }

                  if (scrollY < minPos)
                  {
                     scrollY = minPos;
                  }
               }
            }
            break;


         case STATE_GAME:



            switch (subState)
            {

               case SUBSTATE_RUN:

                  updateLevel(deltaTime);


                  break;

               // Loads the game stage for levelIndex, then builds the level from the resource /lvl
               // plus the index, e.g. /lvl1 for levelIndex 1.
               case SUBSTATE_START:
                  loadStage(RES_GAME);
                  level = new Level(this);
                  level.loadLevel("/lvl" + levelIndex);
                  // With the timer at 0, the next updateLevel clears any message left over from
                  // before.
                  textTimer = 0;


                  // levelIndex 0 and 1 keep the player values loadLevel set; later levels take the
                  // carried values.
                  if (levelIndex > 1)
                  {
                     level.player.score = carriedScore;
                     level.player.body.health = carriedHealth;
                     level.player.hasBadge = carriedBadge;
                     level.player.hasKey = carriedKey;

                  }

                  setSubState(SUBSTATE_RUN);

                  break;


            }

            return;


         case STATE_BANNER:
            return;
      }

   }


   /**
    * Runs on the run thread for each queued key press: first the state's own handling, then the
    * held-key flags, which are updated in every state. In the menu the navigator turns the key
    * into an action code that the second switch acts on.
    */
   public final void handleKeyPress(int keyCode)
   {
      int action = 0;

      switch (state)
      {
         case STATE_SPLASH:
            // Key 5 and the codes -5, -6 and -7 skip the rest of the splash.
            if ( (keyCode == Canvas.KEY_NUM5) || (keyCode == -5) || (keyCode == -6) || (keyCode == -7))
            {
               setState(STATE_MENU);

               splashImage = null;
            }

            break;



         case STATE_GAME:

            switch (subState)
            {

               case SUBSTATE_RUN:
                  // -6 pauses, and that key is not passed on to the player.
                  if (keyCode == -6)
                  {
                     setSubState(SUBSTATE_PAUSED);
                     break;
                  }

                  level.player.handleKey(keyCode);

                  break;

               case SUBSTATE_GAMEOVER:
               case SUBSTATE_EXIT:
                  // Either end screen waits for -5, -6 or -7 before returning to the menu.
                  if ( (keyCode == -6) || (keyCode == -5) || (keyCode == -7))
                  {
                     switchToMainMenu();
                  }

                  break;


               case SUBSTATE_PAUSED:
                  // -6 resumes and -7 leaves for the menu; other keys do nothing while paused.
                  if (keyCode == -6)
                  {

                     setSubState(SUBSTATE_RUN);

                  }

                  if (keyCode == -7)
                  {
                     // back to menu
                     switchToMainMenu();
                  }

                  break;
            }


            break;
         case STATE_MENU:


            switch (keyCode)
            {
               case -7:
                  // back to the parent menu, unless already at the top level
                  if (mainMenu.current.parent.parent != null)
                  {
                     mainMenu.current = mainMenu.current.parent;
                  }

                  break;

               case Canvas.KEY_NUM5:
               case -5:
               case -6:
                  // select
                  action = mainMenu.navigate(MenuNavigator.FIRE);
                  break;

               case -2:
               case Canvas.KEY_NUM8:
                  // down
                  action = mainMenu.navigate(MenuNavigator.DOWN);

                  break;

               case -1:
               case Canvas.KEY_NUM2:
                  // up
                  action = mainMenu.navigate(MenuNavigator.UP);

                  break;
            }

            switch (action)
            {
               // The shutdown event is appended while run is enumerating, so it is handled later
               // in the same pass.
               case 2:

                  events.addElement(new Event(EVENT_SHUTDOWN, null));

                  break;
               // Starting from the menu always begins at levelIndex 1.
               case 10:

                  levelIndex = 1;

                  setState(STATE_GAME);
                  break;


               case 14:
                  setState(STATE_BANNER);
                  break;


               case 16:
                  setState(STATE_HELP);
                  break;


               case 18:
                  setState(STATE_ABOUT);
                  break;

               case 100:
                  // Cycles 0, 1, 2 and back to 0: from 2, 3 % 3 gives 0. Setting 1 stops the music
                  // but still allows effects, since playSoundEffect returns early only on 0;
                  // setting 2 restarts the music. mainMenu.current is relabelled and the choice is
                  // saved.
                  sound.setting++;
                  sound.setting = sound.setting % 3;

                  if (sound.setting == 0)
                  {
                     mainMenu.current.label = strings[7];
                     sound.stop();
                  }

                  if (sound.setting == 1)
                  {
                     mainMenu.current.label = strings[8];
                     sound.stop();
                  }

                  if (sound.setting == 2)
                  {
                     mainMenu.current.label = strings[9];
                     playSoundEffect(SOUND_0);
                  }

                  saveConfig();
                  break;
            }


            break;






         case STATE_HELP:

            if ( (keyCode == -7) || (keyCode == -5) || (keyCode == Canvas.KEY_NUM5))
            {
               setState(STATE_MENU);
            }

            break;

         case STATE_ABOUT:

            if ( (keyCode == -7) || (keyCode == -5) || (keyCode == Canvas.KEY_NUM5))
            {
               setState(STATE_MENU);
            }

            break;

         case STATE_DIALOG:

            // -7 steps the dialog back, -6 saves the configuration, and any other key goes to the
            // dialog.
            if (keyCode == -7)
            {
               dialog.back();
            }
            else if (keyCode == -6)
            {
               saveConfig();
            }
            else
            {
               dialog.handleKey(keyCode);
            }


            break;

         case STATE_BANNER:
            if ( (keyCode == -7) || (keyCode == -5) || (keyCode == Canvas.KEY_NUM5))
            {
               setState(STATE_MENU);
            }

            break;

      } // switch (state)

      // Done after the state dispatch, so in the game the player sees the press before these flags
      // change.
      if ( (keyCode == Canvas.KEY_NUM4) || (keyCode == -3))
      {
         leftHeld = true;
         rightHeld = false;
      }

      if ( (keyCode == Canvas.KEY_NUM6) || (keyCode == -4))
      {
         leftHeld = false;
         rightHeld = true;
      }


      if ( (keyCode == Canvas.KEY_NUM2) || (keyCode == -1))
      {
         upHeld = true;
      }

      if ( (keyCode == Canvas.KEY_NUM8) || (keyCode == -2))
      {
         downHeld = true;
      }


   }

   /**
    * A release only clears the flag for its own direction; releasing left does not bring back a
    * right key that is still held.
    */
   public final void handleKeyRelease(int keyCode)
   {
      if ( (keyCode == Canvas.KEY_NUM4) || (keyCode == -3))
      {
         leftHeld = false;
      }

      if ( (keyCode == Canvas.KEY_NUM6) || (keyCode == -4))
      {
         rightHeld = false;
      }

      if ( (keyCode == Canvas.KEY_NUM2) || (keyCode == -1))
      {
         upHeld = false;
      }

      if ( (keyCode == Canvas.KEY_NUM8) || (keyCode == -2))
      {
         downHeld = false;
      }
   }

   /**
    * Stops all sound whenever the canvas is hidden.
    */
   public final void hideNotify()
   {
      sound.stop();
   }

   /**
    * Called on the UI thread; it only queues the key, so all handling happens in order on the run
    * thread. Keys pressed during loading are dropped.
    */
   public final void keyPressed(int keyCode)
   {
      if (state == STATE_LOADING)
      {
         return;
      }

      events.addElement(new Event(EVENT_KEY_PRESS, new Integer(keyCode)));
   }

   /**
    * Queued like presses, so a release is handled after any earlier press.
    */
   public final void keyReleased(int keyCode)
   {
      if (state == STATE_LOADING)
      {
         return;
      }

      events.addElement(new Event(EVENT_KEY_RELEASE, new Integer(keyCode)));
   }

   /**
    * The repaint is queued before the state change and handled in the same pass; setSubState
    * clears the game sub-state, and setState reloads the menu stage because the previous state is
    * the game.
    */
   final void switchToMainMenu()
   {
      events.addElement(new Event(EVENT_REPAINT, null));

      setSubState(SUBSTATE_NONE);
      setState(STATE_MENU);
   }

   /**
    * Copies the text into a new String; duration is in the units from which updateLevel subtracts
    * 100 per update.
    */
   public final void showMessage(String msg, int duration)
   {

      message = new String(msg);
      textTimer = duration;
      hasMessage = true;
   }

   /**
    * Draws on the full screen, the box first so the text sits on top, both centred on 64, 64.
    */
   public final void drawMessage(Graphics g)
   {

      g.setClip(0, 0, 128, 128);


      // draw message
      drawLabelBox(g, message);
      drawText(g, message, 64, 64, Graphics.HCENTER | Graphics.VCENTER);

   }


   /**
    * Line breaks of the last wrapped text: [0] = number of lines, then start, end and style of each line.
    * Lines break at '^' or where the text no longer fits on the screen.
    */
   int[] textLines = new int[361];
   /**
    * Cache key for textLines and textWidth, compared by reference, so only the very same String
    * object reuses the stored layout.
    */
   String lastText;
   /**
    * Usable line width: the clip width, less 8 px for the scroll bar when scrolling.
    */
   int textWidth;

   /**
    * Draw text from 'position', wrapping the words as needed.
    * Returns false if nothing was drawn, otherwise true.
    */
   public final boolean drawWrappedText(Graphics g, String text, int position, int anchor, boolean drawBox, boolean scroll)
   {
      boolean drawn = false;

      // Lays out only when the text object changed: the slot counter starts at 1 and each line
      // appends start, end and style, so the 361-entry array holds up to 120 lines.
      if (lastText != text)
      {
         // cached results!
         textLines[0] = 1;
         textWidth = g.getClipWidth() - ( scroll ? 8 : 0);

         int start = 0, next = 0, style = 0;
         int end = 0;

         // first break the text up to the newline modifiers
         if ( (end = text.indexOf('^', start)) < 0)
         {
            end = text.length();
         }

         while (start <= end)
         {
            // check color style
            if ((next = text.indexOf('&', start + 1)) >= 0 && next <= end)
            {
               style = Integer.parseInt(text.substring(start, next));
               start = next + 1;
            }
            else
            {
               // Without a prefix the style is -1, which at draw time is neither positive nor 0,
               // so the line keeps the previous line's color and alignment.
               style = -1;
            }

            // try to fit into one line
            if (g.getFont().stringWidth(text.substring(start, end)) > textWidth)
            {
               int oldStart = start;

               // save word beginning & end
               while (start <= end)
               {
                  if ( (next = text.indexOf(' ', start)) < 0 || next > end)
                  {
                     next = end;
                  }

                  if (g.getFont().stringWidth(text.substring(oldStart, next)) > textWidth)
                  {
                     // doesn't fit into line => save new line
                     textLines[textLines[0]++] = oldStart; // start
                     textLines[textLines[0]++] = start - 1; // end, ignore trailing space
                     textLines[textLines[0]++] = style; // color style
                     oldStart = start;
                  }

                  start = next + 1;
               }

               // reached end of line => save line
               textLines[textLines[0]++] = oldStart; // start
               textLines[textLines[0]++] = end; // end
               textLines[textLines[0]++] = style; // color style
            }
            else
            {
               // fits into a single line => all is well
               if (start != end)
               {
                  // ...with at least one character
                  textLines[textLines[0]++] = start; // start
                  textLines[textLines[0]++] = end; // end
                  textLines[textLines[0]++] = style; // color style
               }
            }

            start = end + 1;

            if ((end = text.indexOf('^', start)) < 0)
            {
               end = text.length();
            }
         }

         // textLines[0] = number of lines
         textLines[0] = (textLines[0] - 1) / 3;
         lastText = text;

         System.gc();
      }



      // bx is the x handed to drawString, matched to the caller's horizontal anchor; the HCENTER
      // case rounds half the width up. Example: a 118 px clip with scroll leaves 110, half of
      // which is 55, so a clip at x 5 gives bx 60.
      int bx = g.getClipX();

      if ( (anchor & Graphics.RIGHT) == Graphics.RIGHT)
      {
         bx = g.getClipX() + g.getClipWidth() - ( scroll ? 8 : 0); // optimization for drawString
      }
      else if ( (anchor & Graphics.HCENTER) == Graphics.HCENTER)
      {
         // force to even values
         int txtw = ((g.getClipWidth() - ( scroll ? 8 : 0)) & 1) == 1 ? ((g.getClipWidth() - ( scroll ? 8 : 0))+1) >> 1 : ((g.getClipWidth() - ( scroll ? 8 : 0))) >> 1;
         // call hcenter of the clipping area on the mid coordinate
         bx = g.getClipX() + txtw;
      }

      // position is a vertical offset from the clip top; help and about pass scrollY, which is 0
      // or negative.
      int stringY = position + g.getClipY();

      // BOTTOM and VCENTER are turned into a top y from the 14 px line height and removed from the
      // anchor, since drawString is then always given TOP. Example: three lines centred in a 128
      // px clip start 64 - 21 = 43 px below the clip top, plus position.
      if ( (anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
      {
         stringY += g.getClipHeight() - (textLines[0] * 14);
         anchor ^= Graphics.BOTTOM;
      }
      else if ( (anchor & Graphics.VCENTER) == Graphics.VCENTER)
      {
         stringY += (g.getClipHeight() >> 1) - ((textLines[0] * 14) >> 1);
         anchor ^= Graphics.VCENTER;
      }

      // override to get top anchor
      anchor |= Graphics.TOP;


      int colorTemp;
      int oldColor = g.getColor();
      boolean shadow = false;

      if (drawBox)
      {
         // use a border
         g.setColor(GameCanvas.colors[0]);
         g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
         g.setColor(GameCanvas.colors[1]);
         g.drawRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
         g.setColor(oldColor);
      }
      // update reads this to bound scrolling, so the scroll limits follow the most recent paint.
      clipHeight = g.getClipHeight();
      if (scroll)
      {
         g.setColor(0xF7B111);

         g.drawRect(g.getClipX() + g.getClipWidth() - 5, g.getClipY(), 4, g.getClipHeight()-1);

         // Thumb height is the clip height scaled by the visible fraction, and its offset follows
         // -position at the same scale; this needs at least one line. Example: an 84 px window
         // over 10 lines (140 px) gives height 84 * 84 / 140 = 50 and, at position -56, offset 56
         // * 84 / 140 = 33.
         int y = g.getClipHeight() * g.getClipHeight() / (14 * textLines[0]);
         int fill = (-position) * g.getClipHeight() / (textLines[0] * 14);
         g.fillRect(g.getClipX() + g.getClipWidth() - 5, g.getClipY() + fill, 4, Math.max(3, y+1));
         

      }
      // the anchor to return to when a line has no style
      int oldAnchor = anchor;

      for (int i = 0; i < textLines[0]; ++i)
      {
         if ((colorTemp = textLines[i * 3 + 3]) > 0)
         {
            if ((colorTemp & 0x0F) > 0)
            {
               // bottom 4 bits select a color from 'colors', starting at its second entry
               g.setColor(GameCanvas.colors[(colorTemp & 0x0F) + 1]);
            }

            // if 0x40 is found, a shadow is enabled for the text
            shadow = (colorTemp & 0x40) == 0x40;

            // Bits 4 and 5 choose the alignment: 1 left, 2 centred, 3 right, while 0 keeps the
            // current anchor and bx.
            switch ((colorTemp & 0x30) >> 4)
            {
               case 1:

                  // LEFT
                  anchor = Graphics.LEFT | Graphics.TOP; // default for strings
                  bx = g.getClipX();
                  break;

               case 2:
                  // CENTER

                  // force to even values
                  int txtw = ((g.getClipWidth() - ( scroll ? 8 : 0)) & 1) == 1 ? ((g.getClipWidth() - ( scroll ? 8 : 0))+1) >> 1 : ((g.getClipWidth() - ( scroll ? 8 : 0))) >> 1;
                  // call hcenter of the clipping area on the mid coordinate
                  bx = g.getClipX() + txtw;

                  anchor = Graphics.HCENTER | Graphics.TOP; // default for strings

                  break;

               case 3:

                  // RIGHT
                  anchor = Graphics.RIGHT | Graphics.TOP; // default for strings
                  bx = g.getClipX() + g.getClipWidth() - ( scroll ? 8 : 0); // optimization for drawString
                  break;

               default:
                  break;
            } // switch ((clr & 0x30) >> 4)
         } // color style found
         else if (colorTemp == 0)
         {
            // default color style
            g.setColor(oldColor);

            // no text modifiers in the line
            shadow = false;
            anchor = oldAnchor;
            bx = g.getClipX(); // reset current position to the old drawing point

            if ((oldAnchor & Graphics.RIGHT) == Graphics.RIGHT)
            {
               bx = g.getClipX() + g.getClipWidth() - ( scroll ? 8 : 0); // optimization for drawString
            }
            else if ((oldAnchor & Graphics.HCENTER) == Graphics.HCENTER)
            {
               // force to even values
               int txtw = ((g.getClipWidth() - ( scroll ? 8 : 0)) & 1) == 1 ? ((g.getClipWidth() - ( scroll ? 8 : 0))+1) >> 1 : ((g.getClipWidth() - ( scroll ? 8 : 0))) >> 1;
               // call hcenter of the clipping area on the mid coordinate
               bx = g.getClipX() + txtw;
            }

         } // black or 0 found

         // draw one text line
         if (stringY >= g.getClipY() - 14 && stringY <= g.getClipY() + g.getClipHeight())
         {
            if (shadow)
            {
               drawShadowText(g, text.substring(textLines[i * 3 + 1], textLines[i * 3 + 2]), bx, stringY, anchor);
            }
            else
            {
               drawText(g, text.substring(textLines[i * 3 + 1], textLines[i * 3 + 2]), bx, stringY, anchor);
            }

            // Set only for lines inside the visible band, with tops from 14 px above the clip down
            // to its bottom; off-screen lines still advance y but do not count.
            drawn = true;
         }

         // next Y
         stringY += 14;
      }


      // Restores the caller's color, which the per-line styles may have changed.
      g.setColor(oldColor);
      return drawn;
   }

   /**
    * VCENTER is not a valid anchor for drawString, so it is turned into TOP with y raised by half
    * the font height; the text is always drawn in this method's own color.
    */
   final void drawText(Graphics g, String text, int x, int y, int anchor)
   {
      if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
      {
         y -= g.getFont().getHeight() >> 1;
         anchor = (anchor ^ Graphics.VCENTER) | Graphics.TOP;
      }

      g.setColor(0xFE0101);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Same anchor conversion as drawText, in the title color used by help and about.
    */
   final void drawTitle(Graphics g, String text, int x, int y, int anchor)
   {
      if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
      {
         y -= g.getFont().getHeight() >> 1;
         anchor = (anchor ^ Graphics.VCENTER) | Graphics.TOP;
      }

      g.setColor(0xB04F94);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Sizes the box from the text width and the font height, centred on 64, 64 with 3 px of
    * horizontal and 2 px of vertical padding. Example: 40 px of text in a 12 px font gives a 46 by
    * 16 box at 41, 56.
    */
   private void drawLabelBox(Graphics g, String text)
   {
      g.setColor(0x010101);
      g.fillRect(64 - (g.getFont().stringWidth(text) >> 1) - 3,
              64 - (g.getFont().getHeight() >> 1) - 2, g.getFont().stringWidth(text) + 6,
              g.getFont().getHeight() + 4);
      g.setColor(0xFE0101);
      g.drawRect(64 - (g.getFont().stringWidth(text) >> 1) - 3,
              64 - (g.getFont().getHeight() >> 1) - 2, g.getFont().stringWidth(text) + 6,
              g.getFont().getHeight() + 4);
   }

   /** Draws the soft key labels; " " means no label */
   final void drawSoftKeys(Graphics g, String left, String right)
   {
      String leftPrefix = "";
      String rightPrefix = "";
      // Resets the clip, since help and about narrow it to the text window before calling this.
      g.setClip(0, 0, 128, 128);

      // A real label gets a dark backing as wide as the label text, and its stored prefix.
      if (!left.equals(" "))
      {
         g.setColor(0x010101);
         g.fillRect(0, 128 - g.getFont().getHeight(), g.getFont().stringWidth(left),
                 g.getFont().getHeight());
         leftPrefix = softLeftPrefix;
      }

      if (!right.equals(" "))
      {
         g.setColor(0x010101);
         g.fillRect(128 - g.getFont().stringWidth(right), 128 - g.getFont().getHeight(),
                 g.getFont().stringWidth(right), g.getFont().getHeight());
         rightPrefix = softRightPrefix;
      }

      // Both labels are anchored at their bottom edge in the lower corners; a " " label is still
      // drawn, as a blank.
      drawText(g, leftPrefix + left, 0, 128, Graphics.LEFT | Graphics.BOTTOM);
      drawText(g, rightPrefix + right, 128, 128, Graphics.RIGHT | Graphics.BOTTOM);
   }

   /**
    * Same VCENTER handling as drawText, drawn in its own color for menu labels and the HUD.
    */
   final void drawTextAlt(Graphics g, String text, int x, int y, int anchor)
   {
      if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
      {
         y -= g.getFont().getHeight() >> 1;
         anchor = (anchor ^ Graphics.VCENTER) | Graphics.TOP;
      }

      g.setColor(0xF7D9A5);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Draws the text twice, once one pixel right and down and once in place, restoring the caller's
    * color in between.
    */
   final void drawShadowText(Graphics g, String text, int x, int y, int anchor)
   {
      int color = g.getColor();
      g.setColor(0);
      drawText(g, text, x + 1, y + 1, anchor);
      g.setColor(color);
      drawText(g, text, x, y, anchor);
   }

   /**
    * Besides drawing, the loading branch completes the start-up handshake: clearing awaitingPaint
    * lets the next update run initMenus with the loading text already on screen.
    */
   public final synchronized void paint(Graphics g)
   {
      if (state == STATE_LOADING)
      {
         g.setClip(0, 0, 128, 128);
         g.setColor(0x010101);
         g.fillRect(0, 0, 128, 128);
         g.setColor(0xFE0101);
         g.drawString(strings[23], 64, 58, Graphics.HCENTER | Graphics.TOP);
         awaitingPaint = false;
         return;
      }

      // Every screen but the game starts from a dark clear; drawGame fills the game screen itself.
      if (state != STATE_GAME)
      {
         g.setClip(0, 0, 128, 128);
         g.setColor(0x010101);
         g.fillRect(0, 0, 128, 128);
      }

      switch (state)
      {
         case STATE_SPLASH:
            g.setClip(0, 0, 128, 128);

            // Timeline: text for the first 5000 ms, then flashing until update leaves the splash
            // at 9000 ms.
            if (System.currentTimeMillis() - splashStart < 5000)
            {
               g.setColor(0x010101);
               g.fillRect(0, 0, 128, 128);
               drawWrappedText(g, strings[29], 0, Graphics.HCENTER | Graphics.VCENTER, false, false);
               return;
            }

            // flash before showing the splash image
            if (splashFrames >= 0 && splashFrames % 2 == 0)
            {
               // With splashFrames starting at 6, the paints at 6, 4, 2 and 0 are fills and those
               // at 5, 3 and 1 show the image; from -1 on the image stays.
               g.setColor(267382782);
               g.fillRect(0, 0, 128, 128);
            }
            else
            {
               g.drawImage(splashImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
            }

            splashFrames--;
            return;

         case STATE_MENU:
            // Without the banner images, as before the menu stage is loaded or after it failed,
            // only the loading text is shown.
            if (bannerTop != null && bannerBottom != null)
            {
               g.setClip(0, 0, 128, 128);
               g.drawImage(bannerTop, 64, 0, Graphics.HCENTER | Graphics.TOP);
               g.drawImage(bannerBottom, 64, 128, Graphics.HCENTER | Graphics.BOTTOM);
               mainMenu.paint(g);

               // Same test as the -7 handling: the right back label appears only inside a submenu.
               if (mainMenu.current.parent.parent != null)
               {
                  drawSoftKeys(g, strings[19], strings[13]);
                  return;
               }

               drawSoftKeys(g, strings[19], " ");
               return;
            }

            g.setClip(0, 0, 128, 128);
            g.setColor(0x010101);
            g.fillRect(0, 0, 128, 128);
            drawText(g, strings[23], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
            return;

         case STATE_GAME:
            switch (subState)
            {
               // Shown by the repaint that setSubState queues, before the next update loads the
               // level.
               case SUBSTATE_START:
                  g.setClip(0, 0, 128, 128);
                  g.setColor(0x010101);
                  g.fillRect(0, 0, 128, 128);
                  drawText(g, strings[23], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                  break;

               case SUBSTATE_RUN:
                  drawGame(g, 0, 0);
                  drawSoftKeys(g, strings[12], " ");
                  break;

               // The game field stays visible under the pause box; update does not advance the
               // level while paused.
               case SUBSTATE_PAUSED:
                  drawGame(g, 0, 0);
                  g.setClip(0, 0, 128, 128);
                  drawLabelBox(g, strings[12]);
                  drawText(g, strings[12], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                  drawSoftKeys(g, strings[25], strings[26]);
                  break;

               case SUBSTATE_GAMEOVER:
                  drawGame(g, 0, 0);
                  drawLabelBox(g, strings[24]);
                  drawText(g, strings[24], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                  drawSoftKeys(g, strings[19], " ");
                  break;

               case SUBSTATE_EXIT:
                  drawGame(g, 0, 0);
                  g.setClip(0, 0, 128, 128);
                  drawLabelBox(g, strings[27]);
                  drawText(g, strings[27], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                  drawSoftKeys(g, strings[19], " ");
                  break;

               default:
                  break;
            }

            return;

         case STATE_HELP:
            g.setClip(0, 0, 128, 128);
            g.drawImage(bannerTop, 64, 0, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(bannerBottom, 64, 128, Graphics.HCENTER | Graphics.BOTTOM);
            drawTitle(g, strings[4], 64, 22, Graphics.HCENTER | Graphics.TOP);
            // Narrows drawing to the 118 by 84 text window, whose height becomes clipHeight for
            // scrolling.
            g.setClip(5, 38, 118, 84);
            drawWrappedText(g, strings[20], scrollY, Graphics.HCENTER | Graphics.TOP, false, true);
            drawSoftKeys(g, " ", strings[13]);
            return;

         case STATE_ABOUT:
            g.setClip(0, 0, 128, 128);
            g.drawImage(bannerTop, 64, 0, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(bannerBottom, 64, 128, Graphics.HCENTER | Graphics.BOTTOM);
            drawTitle(g, strings[5], 64, 22, Graphics.HCENTER | Graphics.TOP);
            g.setClip(5, 38, 118, 84);
            drawWrappedText(g, strings[21], scrollY, Graphics.HCENTER | Graphics.TOP, false, true);
            drawSoftKeys(g, " ", strings[13]);
            return;

         case STATE_DIALOG:
            g.setClip(0, 0, 128, 128);
            g.drawImage(bannerTop, 64, 0, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(bannerBottom, 64, 128, Graphics.HCENTER | Graphics.BOTTOM);
            drawText(g, strings[18], 64, 59, Graphics.HCENTER | Graphics.BOTTOM);
            dialog.draw(g, 64, 69);
            drawSoftKeys(g, strings[19], strings[22]);
            break;

         case STATE_BANNER:
            g.setClip(0, 0, 128, 128);
            g.drawImage(bannerTop, 64, 0, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(bannerBottom, 64, 128, Graphics.HCENTER | Graphics.BOTTOM);
            drawSoftKeys(g, " ", strings[13]);
            return;

         default:
            break;
      }
   }

   /**
    * Fills the screen in the level's palette color, lets the level draw its tiles, and puts any
    * message overlay on top.
    */
   final void drawGame(Graphics g, int x, int y)
   {
      g.setClip(0, 0, 128, 128);
      // levelId must be 0 to 2, the size of palette.
      g.setColor(palette[level.levelId]);
      g.fillRect(0, 0, 128, 128);
      level.drawTiles(g);

      if (hasMessage)
      {
         drawMessage(g);
      }
   }

   /**
    * Setting 0 silences every sound. Effects 1 and 2 play each other's slots; all others play
    * their own.
    */
   public final void playSoundEffect(byte effect)
   {
      if (sound.setting == 0) return;
      switch (effect)
      {
         case SOUND_0:
            sound.play(SOUND_0, -1);
            break;

         case SOUND_1:
            sound.play(SOUND_2, 1);
            break;

         case SOUND_2:
            sound.play(SOUND_1, 1);
            break;

         case SOUND_3:
            sound.play(SOUND_3, 1);
            break;

         case SOUND_4:
            sound.play(SOUND_4, 1);
            break;

         case SOUND_5:
            sound.play(SOUND_5, 1);
            break;

         case SOUND_6:
            sound.play(SOUND_6, 1);
            break;

         case SOUND_7:
            sound.play(SOUND_7, 1);
            break;

         case SOUND_8:
            sound.play(SOUND_8, 1);
            break;

      }

   }

   /**
    * Reads an int count, an int highest id, then count pairs of an int id and a UTF string. The
    * array grows to maxId + 1 when needed, keeping earlier entries; an id above maxId throws, and
    * the catch ends loading with the remaining strings unset.
    */
   final void loadStrings(DataInputStream input)
   {
      try
      {
         int numLabels = input.readInt();
         int maxId = input.readInt();

         if (maxId > strings.length - 1)
         {
            String[] newStrings = strings;
            strings = new String[maxId+1];
            System.arraycopy(newStrings, 0, strings, 0, newStrings.length);
         }

         for (int i = 0; i < numLabels; ++i)
         {
            int id = input.readInt();
            strings[id] = input.readUTF();
            System.gc();
         }

         input.close();
      }
      catch (final Exception ex)
      {
      }

      // insert the version number into the about text
      final int num = strings[21].indexOf("$VER$");
      // Replaces the first "$VER$" marker, 5 characters long, with the MIDlet-Version attribute;
      // this runs outside the try, so strings[21] must be loaded and must contain the marker.
      strings[21] = strings[21].substring(0, num) + midlet.getAppProperty("MIDlet-Version") + strings[21].substring(num + 5);
   }

   /**
    * Set by the splash stage and cleared when the splash ends or when any other stage loads.
    */
   Image splashImage;

   /**
    * Only persists the configuration; the state is left unchanged.
    */
   final void saveAndBack()
   {
      saveConfig();
   }
}

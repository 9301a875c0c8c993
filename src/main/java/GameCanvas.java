/*
 * Runs a full-screen game loop and draws the active screen. A thread started by startGameLoop
 * repaints the canvas every frameDelay milliseconds. Each paint asks the active screen for a next
 * screen id. That screen is a CannonGame for id 5 and a GameScreen otherwise. The paint then
 * redraws a four-part backdrop for a few frames after a change and paints the screen inside a
 * 176x208 area. Key events go to whichever screen exists. When the display is wider than tall, a
 * wrapped text message covers the canvas and the game is paused.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
   public static final int backdropSheet;
   public static final int maxLevel;
   /**
    * Counts the remaining paints that redraw the backdrop: switchScreen adds 2, sizeChanged adds
    * 3, and each paint that draws it takes one away.
    */
   public int tickCount = 1;
   private boolean needsClear = true;
   private int screenId = 1;
   private SpriteSheet topLeftSprite;
   private SpriteSheet topRightSprite;
   private SpriteSheet bottomLeftSprite;
   private SpriteSheet bottomRightSprite;
   private CannonGame cannonGame = null;
   private GameScreen gameScreen = null;
   private int screenHeight = 0;
   private int screenWidth = 0;
   private boolean needsLayout = true;
   /**
    * run keeps looping only while its own thread equals this field, so setting it to null or to a
    * new thread ends an older loop after its current wait.
    */
   private volatile Thread gameThread = null;
   private long currentTime = 0L;
   private long lastFrameTime = 0L;
   private int translateX = 0;
   private int translateY = 0;
   private static boolean usesFixedOffset;
   private static int frameDelay;
   private static int fixedOffsetX;
   private static int fixedOffsetY;
   private static int offsetX;
   private static int offsetY;

   private static boolean isLandscape = false;
   /**
    * The GameApp.pendingAction value for which messageLines was last loaded; the starting value
    * 255 makes the first landscape change load text.
    */
   private static int messageLanguage = 255;
   private static String[] messageLines = null;
   private static int landscapeHeight;
   private static int landscapeWidth;

   public GameCanvas(int mode) {
   }

   public static final int getFrameDelay() {
      return frameDelay;
   }

   public static final void setFrameDelay(int delay) {
      frameDelay = delay;
   }

   /**
    * In landscape only presses are dropped; releases still go through. If getGameAction throws,
    * gameAction stays 0. GameScreen receives only the game action on release.
    */
   private void dispatchKey(boolean pressed, int keyCode) {
      int gameAction = 0;
      if(pressed && isLandscape) {
        return;
      }

      try {
         gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
         ;
      }

      if(this.cannonGame != null) {
         if(pressed) {
            this.cannonGame.onKeyPressed(keyCode, gameAction);
         } else {
            this.cannonGame.onKeyReleased(keyCode, gameAction);
         }
      }

      if(this.gameScreen != null) {
         if(pressed) {
            this.gameScreen.onKeyPressed(keyCode, gameAction);
         } else {
            this.gameScreen.onKeyReleased(gameAction);
         }
      }

   }

   /**
    * A value of 0 means stay on the current screen. Both screen references are cleared and a
    * collection is requested before the new screen is built, so the old one can be reclaimed
    * first. After this at most one of cannonGame and gameScreen is non-null.
    */
   private void switchScreen(int nextScreen) {
      if(nextScreen != 0) {
         this.cannonGame = null;
         this.gameScreen = null;
         System.gc();
         frameDelay = 25;
         this.screenId = nextScreen;
         if(this.screenId == 5) {
            this.cannonGame = new CannonGame();
         } else {
            this.gameScreen = new GameScreen(this.screenId);
         }

         this.currentTime = System.currentTimeMillis();
         this.tickCount += 2;
      }
   }

   protected final void hideNotify() {
      GameApp.pauseGame();
   }

   protected final void keyPressed(int keyCode) {
      this.dispatchKey(true, keyCode);
   }

   protected final void keyReleased(int keyCode) {
      this.dispatchKey(false, keyCode);
   }

   private static byte[] resourceData = null;

   /**
    * Loads the blob on first use; an index past its end reads as 0. Bytes are signed, so callers
    * mask with 255 to get 0 to 255.
    */
   public static final int readByte(int index) {
      if(resourceData == null) {
         resourceData = GameApp.loadBlob();
      }

      return index < resourceData.length?resourceData[index]:0;
   }

   static {
      backdropSheet = readByte(29);
      maxLevel = readByte(30);
      frameDelay = 25;
      usesFixedOffset = false;
      fixedOffsetX = readByte(34) & 255;
      fixedOffsetY = readByte(35) & 255;
      offsetX = 32;
      offsetY = 56;
   }

   protected final void paint(Graphics g) {
      if(this.needsClear) {
         this.needsClear = false;
         g.setColor(0);
         g.fillRect(0, 0, 1024, 1024);
      }

      // Layout happens once, on the first paint. The logical screen is fixed at 240x320, and
      // sizeChanged is called with the real size only to set the landscape state.
      if(this.needsLayout) {
         this.needsLayout = false;
         this.screenWidth = 240;
         this.screenHeight = 320;
         this.sizeChanged(this.getWidth(), this.getHeight());

         // If either offset byte is nonzero, four separate backdrop resources are used. Otherwise
         // one resource is loaded four times with different first arguments.
         if(fixedOffsetX > 0 || fixedOffsetY > 0) {
            usesFixedOffset = true;
            offsetX = fixedOffsetX;
            offsetY = fixedOffsetY;
            this.topLeftSprite = new SpriteSheet(0, "/k78.hex");
            this.topRightSprite = new SpriteSheet(0, "/k79.hex");
            this.bottomLeftSprite = new SpriteSheet(0, "/k80.hex");
            this.bottomRightSprite = new SpriteSheet(0, "/k81.hex");
         } else {
            this.topLeftSprite = new SpriteSheet(0, "/k81.hex");
            this.topRightSprite = new SpriteSheet(32, "/k81.hex");
            this.bottomLeftSprite = new SpriteSheet(1024, "/k81.hex");
            this.bottomRightSprite = new SpriteSheet(1056, "/k81.hex");
         }

         this.switchScreen(this.screenId);
         if (usesFixedOffset) {
           translateX = fixedOffsetX;
           translateY = fixedOffsetY;
         } else {
           // Centres the 176x208 game area: (240-176)>>1 = 32 and (320-208)>>1 = 56, the same as
           // the default offsetX and offsetY.
           translateX = this.screenWidth - 176 >> 1;
           translateY = this.screenHeight - 208 >> 1;
         }

      }

      int nextScreen = 0;
      // After translating, screens draw in coordinates from 0,0 to 176,208.
      g.translate(translateX, translateY);

      try {
         if(this.gameScreen != null) {
            ++this.gameScreen.frameCounter;
         }

         if(this.gameScreen != null) {
            nextScreen = this.gameScreen.getNextState();
         }

         if(this.cannonGame != null) {
            nextScreen = this.cannonGame.getExitCode();
         }

         this.switchScreen(nextScreen);
         if(this.tickCount > 0) {
            --this.tickCount;
            // This clip covers the whole 240x320 logical screen in translated coordinates, so the
            // backdrop can extend beyond the game area.
            g.setClip(-translateX, -translateY, this.screenWidth, this.screenHeight);
            if(this.topLeftSprite.getImage(0) != null) {
               if(usesFixedOffset) {
                  this.topLeftSprite.drawFrame(g, 0, 0 - offsetX, 0 - offsetY);
                  this.topRightSprite.drawFrame(g, 0, this.topLeftSprite.frameWidth - offsetX, 0 - offsetY);
                  this.bottomLeftSprite.drawFrame(g, 0, 0 - offsetX, this.topLeftSprite.frameHeight - offsetY);
                  this.bottomRightSprite.drawFrame(g, 0, this.topLeftSprite.frameWidth - offsetX, this.topLeftSprite.frameHeight - offsetY);
               } else {
                  // Draws frames 0 and 1 of each sheet at the quadrant corners -32,-56, 88,-56,
                  // -32,104 and 88,104, with 88 and 104 being half of 176 and 208.
                  this.topLeftSprite.drawFrame(g, 0, -offsetX, -offsetY);
                  this.topLeftSprite.drawFrame(g, 1, -offsetX, -offsetY);
                  this.topRightSprite.drawFrame(g, 0, 88, -offsetY);
                  this.topRightSprite.drawFrame(g, 1, 88, -offsetY);
                  this.bottomLeftSprite.drawFrame(g, 0, -offsetX, 104);
                  this.bottomLeftSprite.drawFrame(g, 1, -offsetX, 104);
                  this.bottomRightSprite.drawFrame(g, 0, 88, 104);
                  this.bottomRightSprite.drawFrame(g, 1, 88, 104);
               }
            }
         }

         // Screens are clipped to the game area.
         g.setClip(0, 0, 176, 208);
         if(this.gameScreen != null) {
            this.gameScreen.paint(g);
         }

         if(this.cannonGame != null) {
            this.cannonGame.paint(g);
         }
      } catch (Exception e) {
         ;
      }

      g.translate(-translateX, -translateY);

      if (isLandscape && messageLines != null) {
         g.setClip(0, 0, landscapeWidth, landscapeHeight);
         g.setColor(0x404040);
         g.fillRect(0, 0, landscapeWidth, landscapeHeight);
         // Centres the block of lines vertically: for example, height 240, rowStep 20 and three
         // lines give (240-60)>>1 = 90.
         int msgY = (landscapeHeight - GameScreen.rowStep * messageLines.length >> 1);
         for (int i = 0; i < messageLines.length; ++i) {
            // A call with null graphics is used only for its return value, the line width, which
            // centres each line horizontally.
            int msgX = (landscapeWidth - GameApp.drawText(null, messageLines[i], 0, 0) >> 1);
            GameApp.drawText(g, messageLines[i], msgX, msgY + i * GameScreen.rowStep);
         }
         return;
      }
   }

   /**
    * Once the loop has run at least once, leaving it calls GameApp.exitGame, whether through
    * stopGameLoop or an exception.
    */
   public final void run() {
      boolean running = false;

      try {
         while(Thread.currentThread() == this.gameThread) {
            running = true;
            this.currentTime = System.currentTimeMillis();
            // A gap of more than 2500 ms between iterations, as after the device suspends the
            // thread, pauses the game.
            if(this.lastFrameTime != 0L && this.currentTime - this.lastFrameTime > 2500L) {
               GameApp.pauseGame();
            }

            this.lastFrameTime = this.currentTime;
            if(this.gameThread != null) {
               this.repaint();
               this.serviceRepaints();
            }

            // Sleeps for what is left of the frame: with frameDelay 25 and 10 ms of work it waits
            // 15 ms. An overrun still waits 2 ms, which yields the processor.
            long delay = this.currentTime + (long)frameDelay - System.currentTimeMillis();
            if(delay <= 0L) {
               delay = 2L;
            }

            synchronized(this) {
               this.wait(delay);
            }
         }
      } catch (Exception e) {
         ;
      }

      if(running) {
         GameApp.exitGame();
      }

   }

   /**
    * The backdrop is redrawn for the next three paints. The display counts as landscape when its
    * height is less than its width.
    */
   protected final void sizeChanged(int w, int h) {
      tickCount += 3;
      if(h < w) {
         isLandscape = true;
         landscapeWidth = w;
         landscapeHeight = h;
         if(messageLanguage != GameApp.pendingAction) {
           String text;
           // Text entry (pendingAction<<1)+1 is read and wrapped to the display width. It is
           // reloaded only when pendingAction changes; if the read returns null, the earlier lines
           // stay.
           if((text = GameApp.readTextEntry((GameApp.pendingAction << 1) + 1, "/k49.hex")) != null) {
             messageLines = GameApp.wrapText(text, GameApp.getDisplayWidth());
           }
           messageLanguage = GameApp.pendingAction;
         }

         // The game is paused on every landscape change for which message lines exist.
         if(messageLines != null) {
           GameApp.pauseGame();
         }

         return;
       }

       isLandscape = false;
   }

   /**
    * Synchronized with stopGameLoop; a second call replaces gameThread, so the earlier thread's
    * loop condition fails and it stops.
    */
   public final synchronized void startGameLoop() {
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   public final synchronized void stopGameLoop() {
      this.gameThread = null;
   }
}

package monkey;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseCanvas;
import unnamed.GameCanvas;

/**
 * The MIDlet: builds the game canvas once and hands the host's pause and resume to it.
 */
public class Monkey extends MIDlet {
   private GameCanvas canvas;

   protected void startApp() {
      // startApp runs again after pauseApp, so the canvas is only built on the first start.
      if(this.canvas == null) {
         // The optional "more games" link; without it the menu hides that entry.
         BaseCanvas.exitUrl = this.getAppProperty("MIDlet-Info-URL");
         BaseCanvas.hasSpecial = BaseCanvas.exitUrl != null;
         this.canvas = new GameCanvas(this);
         this.canvas.setFullScreenMode(true);
         Display.getDisplay(this).setCurrent(this.canvas);
         this.canvas.start();
      } else {
         // A restart after pauseApp takes the same call that showNotify makes when the canvas is
         // shown again.
         this.canvas.tick();
      }
   }

   protected void pauseApp() {
      // This is the call hideNotify makes, so a host pause and a hidden canvas are handled alike.
      this.canvas.resume();
   }

   protected void destroyApp(final boolean unconditional) {
   }

   public final void quitApp() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }

   public final void exitToURL(final String url) {
      try {
         // The host opens the page once the MIDlet has ended, which is why it quits right after.
         this.platformRequest(url);
      } catch (Throwable e) {
         // A failed request is only printed; the MIDlet still quits below.
         e.printStackTrace();
      }

      this.quitApp();
   }
}

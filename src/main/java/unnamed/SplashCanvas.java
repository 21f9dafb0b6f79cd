/*
 * Shows a full-screen splash sequence on its own thread. The constructor sizes the canvas, loads
 * two images and starts run. run repaints the orange logo screen every 200 ms, then shows the
 * black sound-prompt screen once for 2 s. paint picks what to draw from the static flags
 * showingLogo and showingSoundAsk, which run clears in that order. When run ends, normally or by
 * exception, it drops the images and calls the MIDlet's startBaseApp. Because the flags and
 * tickCount are static and never reset, a second instance skips both screens.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import syvovio.midp20.MIDlet;

public final class SplashCanvas extends Canvas implements Runnable{
    public int screenWidth;
    public int screenHeight;
    public static MIDlet midlet;
    public static boolean finished = false;
    private static boolean showingLogo = true;
    private static boolean showingSoundAsk = true;
    public Image logoImage;
    public Image soundAskImage;
    private volatile Thread thread;//canvas thread
    public static int tickCount = 0;
    
    public SplashCanvas(MIDlet midlet){
        SplashCanvas.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        loadImages();
        // The thread starts only after loadImages returns, so the first repaint finds the images
        // already assigned.
        thread = new Thread(this);
        thread.start();
    }
    
    public void paint(Graphics g){
        g.setColor(0xffffff);//fill the background with white
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        if(showingLogo){//paint logo
            g.setColor(0xff9000);//orange
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(logoImage, screenWidth/2, screenHeight/2, Graphics.VCENTER|Graphics.HCENTER);
        }
        else if(showingSoundAsk){
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(soundAskImage, screenWidth/2, screenHeight/2, Graphics.VCENTER|Graphics.HCENTER);
        }
        else{
            g.setColor(0xffffff);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
    }
    
    public synchronized void stopThread(){
        if (thread != null) {
            // Only the reference is cleared; a running thread is not interrupted by this.
            thread = null;
        }
    }
    
    /**
     * shows the logo and sound screens, then starts the application
     */
    public void run(){
        try{
            tickCount++;
            //Show game logo
            while (showingLogo) {
                tickCount++;
                repaint();
                serviceRepaints();
                Thread.sleep(200);
                // tickCount is 1 on entry and rises once per pass, so the loop ends on the pass
                // that reaches 21: 20 passes of 200 ms, about 4 s.
                if(tickCount > 20){
                    showingLogo = false;
                }
            }
            //Show sound ask
            while (showingSoundAsk) {
                repaint();
                serviceRepaints();
                Thread.sleep(2000);
                showingSoundAsk = false;
            }
        }
        catch(Exception e){
        }
        finally{
            // The finally block runs even if a sleep is interrupted, so startBaseApp is reached on
            // every exit from run.
            releaseImages();
            stopThread();
            midlet.startBaseApp();
        }
    }
    
    public void loadImages(){
        try{
            logoImage = Image.createImage("/gameLogo.png");
            soundAskImage = Image.createImage("/soundAsk.png");
        }
        catch(Exception e){
            System.out.println("there is a error when init");
        }
    }
    
    public void releaseImages(){
        logoImage = null;
        soundAskImage = null;
    }
}

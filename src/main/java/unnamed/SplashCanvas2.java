/*
 * Shows a timed splash sequence on a fixed 240x320 full-screen canvas, run by its own thread
 * started from the constructor. A logo shows for 2 s, then a sound question waits for a left or
 * right key choice and may start MIDI music, then three more logos show for 1.5 s each on white.
 * The thread polls about every 15 ms and advances the static stage counter. At stage 5 it stops,
 * starts the main app and drops the images and the player.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import syvovio.midp20.MIDlet;

public final class SplashCanvas2 extends Canvas implements Runnable {
    private Image[] images = new Image[5];
    private static final String[] imageNames = new String[]{"gameLogo", "soundAsk", "xlogo2", "xlogo3", "xlogo4"};
    public int width;
    public int height;
    public static MIDlet midlet;
    public static boolean soundOn = false;
    private static int stage = 0;
    /**
     * Right means sound on and left means off, swapped when AppConfig.leftHanded is set.
     */
    public int leftKey;
    public int rightKey;
    private volatile Thread thread;
    /**
     * When false, the sound question stage is skipped and its image is not loaded.
     */
    private static boolean soundAskShown = true;
    private static boolean choiceMade;
    /**
     * Start time of the current stage; 0 until the thread's first loop sets it.
     */
    private static long stageStartTime = 0L;
    private static boolean running = true;
    private static Player player;

    public final int getWidth() {
        return 240;
    }

    public final int getHeight() {
        return 320;
    }

    public SplashCanvas2(MIDlet midlet) {
        super();
        setFullScreenMode(true);
        SplashCanvas2.midlet = midlet;
        leftKey = -6;
        rightKey = -7;
        width = getWidth();
        height = getHeight();
        soundAskShown = true;
        loadImages();
        Display.getDisplay(SplashCanvas2.midlet).setCurrent(this);
        thread = new Thread(this);
        thread.start();
    }

    public final void keyPressed(int keyCode) {
        if (soundAskShown && stage == 1) {
            if (AppConfig.leftHanded) {
                if (keyCode == leftKey) {
                    soundOn = true;
                    choiceMade = true;
                } else if (soundAskShown && keyCode == rightKey) {
                    soundOn = false;
                    choiceMade = true;
                }
            } else if (keyCode == rightKey) {
                soundOn = true;
                choiceMade = true;
            } else if (soundAskShown && keyCode == leftKey) {
                soundOn = false;
                choiceMade = true;
            }
        }
    }

    private static void advanceStage() {
        stageStartTime = System.currentTimeMillis();
        stage++;
    }

    public final void paint(Graphics g) {
        // Black background for stages 0 to 2, white (0xFFFFFF) from stage 3 on.
        g.setColor(stage >= 3 ? 16777215 : 0);
        g.fillRect(0, 0, width, height);
        switch (stage) {
            case 0:
                // Anchor 20 is TOP | LEFT, so the logo is drawn from the top-left corner.
                g.drawImage(images[0], 0, 0, 20);
                return;
            case 1:
                if (soundAskShown) {
                    g.drawImage(images[0], 0, 0, 20);
                    // Anchor 36 is BOTTOM | LEFT, pinning the question image to the bottom edge.
                    g.drawImage(images[1], 0, height, 36);
                    return;
                }
                break;
            case 2:
                // Anchor 3 is HCENTER | VCENTER, centring the logo on screen.
                g.drawImage(images[2], width >> 1, height >> 1, 3);
                return;
            case 3:
                g.drawImage(images[3], width >> 1, height >> 1, 3);
                return;
            case 4:
                g.drawImage(images[4], width >> 1, height >> 1, 3);
                return;
            default:
                return;
        }
    }

    public final void run() {
        try {
            while (running) {
                if (stageStartTime == 0L) {
                    stageStartTime = System.currentTimeMillis();
                }
                // Stage 0 lasts 2000 ms; timed stages 2 to 4 last 1500 ms each.
                int interval = stage == 0 ? 2000 : 1500;
                switch (stage) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                        if (System.currentTimeMillis() - stageStartTime > interval) {
                            advanceStage();
                        }
                        break;
                    case 1:
                        // Stage 1 has no timeout; it ends only on a key choice or when the
                        // question is turned off.
                        if (!soundAskShown) {
                            advanceStage();
                        } else if (choiceMade) {
                            // Music starts only if sound was chosen and AppConfig.noSound is off;
                            // any media failure is ignored and the sequence goes on.
                            if (soundOn && !AppConfig.noSound) {
                                try {
                                    player = Manager.createPlayer((SplashCanvas2.midlet).getClass().getResourceAsStream("/sound1.mid"), "audio/midi");
                                    player.realize();
                                    VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                                    if (vc != null) {
                                        vc.setLevel(60);
                                    }
                                    player.start();
                                } catch (Exception ignored) {
                                }
                            }
                            advanceStage();
                        }
                        break;
                    case 5:
                        running = false;
                        // The main app starts before images and player are released; closing the
                        // player here stops any splash music.
                        midlet.startBaseApp();
                        releaseResources();
                        break;
                }
                repaint();
                serviceRepaints();
                Thread.sleep(15L);
            }
        } catch (Exception e) {
            // Any exception moves one stage on, but the thread then ends because the loop is not
            // entered again.
            advanceStage();
        }
    }

    public final void loadImages() {
        try {
            for (int i = 0; i < 5; i++) {
                // Images that fail to load stay null, because loadImage returns null on any
                // failure.
                if (soundAskShown || i != 1) {
                    images[i] = loadImage("/" + imageNames[i] + ".png");
                }
            }
        } catch (Exception ignored) {
        }
    }

    public final void releaseResources() {
        int i;
        for (i = 0; i < 5; i++) {
            images[i] = null;
        }
        images = null;
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }
}

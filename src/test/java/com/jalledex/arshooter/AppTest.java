/*
 * Shared base for the Robolectric tests: each test launches MainActivity fully, finds the preview
 * and GameView in the view tree, and drives the game by sending touches straight to GameView and
 * drawing frames by hand into an offscreen bitmap. Time moves only through frame(), which advances
 * the clock before each draw, so game timing in tests is counted in those steps. Each frame
 * records its texts and the crosshair position for assertions, and private state such as targets
 * is read by reflection.
 */
package com.jalledex.arshooter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity as Android does, on an 800x400 landscape screen at density 1 (so dp are
 * pixels), and drives its GameView with touches and draws.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers="w800dp-h400dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    // Centres of GameView.layout()'s controls at 800x400
    static final float[] BOW={300,29}, M416={400,29}, AKM={500,29}, BACK={29,29}, SETTINGS={744,29}, HUD={100,80},
            RELOAD={531,359}, FIRE={736,240}, CLOSE={584,44}, OUTSIDE={100,300},
            MISS={400,320}; // below every target's reach, above the bottom panel
    /**
     * Row i of the settings toggle column, 36.67 px apart from y 130.3; toggle(2), for example, is
     * (400, 203.64).
     */
    static float[] toggle(int i){return new float[]{400,130.3f+i*36.67f};}

    ActivityController<MainActivity> ctl;
    MainActivity act;
    GameView game;
    SurfaceView preview;
    /**
     * Erased and redrawn by every frame, so getPixel reads the latest frame.
     */
    final Bitmap frameBitmap=Bitmap.createBitmap(800,400,Bitmap.Config.ARGB_8888);
    /**
     * Cleared at the start of every frame and returned by it, so a returned list holds only the
     * newest frame's texts.
     */
    final List<String> texts=new ArrayList<>();
    /**
     * Set only when a circle of radius 1.8 is drawn; otherwise they keep earlier values.
     */
    float aimX, aimY;

    /** Camera 0 faces back and camera 1 front (CAMERA_FACING_BACK is 0). */
    @Before public void cameras(){
        // Registered before every test, so startCamera finds the back camera at id 0 and the front
        // one at id 1.
        for(int id=0;id<2;id++){Camera.CameraInfo info=new Camera.CameraInfo();info.facing=id;ShadowCamera.addCameraInfo(id,info);}
    }

    void start(){
        // setup() takes the activity through create, start and resume, so the permission request
        // and onResume's startCamera have both run.
        ctl=Robolectric.buildActivity(MainActivity.class).setup();
        act=ctl.get();
        // The content view's only child is the FrameLayout built in onCreate; its children are
        // preview, then game, in the order they were added.
        ViewGroup root=(ViewGroup)((ViewGroup)act.findViewById(android.R.id.content)).getChildAt(0);
        preview=(SurfaceView)root.getChildAt(0);
        game=(GameView)root.getChildAt(1);
        frame(); // the first frame, as Android draws it
    }

    SharedPreferences prefs(){return RuntimeEnvironment.getApplication().getSharedPreferences("arshooter_settings",Context.MODE_PRIVATE);}

    void touch(int action,float[] at){
        long t=SystemClock.uptimeMillis();
        MotionEvent e=MotionEvent.obtain(t,t,action,at[0],at[1],0);game.dispatchTouchEvent(e);e.recycle();
    }
    void tap(float[] at){touch(MotionEvent.ACTION_DOWN,at);touch(MotionEvent.ACTION_UP,at);}
    /** Holds a touch for one frame. */
    void press(float[] at){touch(MotionEvent.ACTION_DOWN,at);frame();touch(MotionEvent.ACTION_UP,at);}

    /** Advances the clock by step ms and draws one frame, recording its texts and crosshair. */
    List<String> frame(long step){
        SystemClock.sleep(step);texts.clear();frameBitmap.eraseColor(0);
        // A Canvas subclass catches every text and circle GameView draws while still painting them
        // into frameBitmap.
        game.draw(new Canvas(frameBitmap){
            @Override public void drawText(String s,float x,float y,Paint p){texts.add(s);super.drawText(s,x,y,p);}
            @Override public void drawCircle(float x,float y,float r,Paint p){if(r==1.8f){aimX=x;aimY=y;}super.drawCircle(x,y,r,p);}
        });
        return texts;
    }
    List<String> frame(){return frame(16);}
    /**
     * Draws floor(ms/step) frames and returns the last one's texts: frames(100) runs t=16..80 and
     * then a final frame, six frames or 96 ms; with ms under twice step only one frame is drawn.
     */
    List<String> frames(long ms,long step){for(long t=step;t+step<=ms;t+=step)frame(step);return frame(step);}
    List<String> frames(long ms){return frames(ms,16);}

    /** Reads a private field, for what the app does not show on screen. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner,String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses.
        java.lang.reflect.Field f=owner.getClass().getDeclaredField(name);f.setAccessible(true);
        return (T)f.get(owner);
    }
    /** The game's targets, read since GameView shows them only as drawn shapes. */
    List<GameView.Target> targets() throws Exception {return field(game,"targets");}
    GameView.Target lowestTarget() throws Exception {
        GameView.Target low=null;
        // A larger y is lower on screen; returns null when no target is alive.
        for(GameView.Target t:targets()) if(t.alive&&(low==null||t.y>low.y)) low=t;
        return low;
    }
}

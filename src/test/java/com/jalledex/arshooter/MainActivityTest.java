/*
 * Checks how MainActivity lays out the preview and the game, asks for the camera, reacts to a
 * granted or denied answer, switches facing from the settings, finishes from the back button, and
 * releases and reopens the camera across pause and resume. Camera state is read from Robolectric's
 * ShadowCamera and from the activity's private camera field.
 */
package com.jalledex.arshooter;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity hosts GameView over the camera preview. */
public class MainActivityTest extends AppTest {
    static final String[] CAMERA={Manifest.permission.CAMERA};

    /** Answers the permission request, then creates the preview surface as a device would. */
    void answer(boolean granted){
        if(granted) shadowOf(act.getApplication()).grantPermissions(CAMERA);
        act.onRequestPermissionsResult(1,CAMERA,new int[]{granted?PackageManager.PERMISSION_GRANTED:PackageManager.PERMISSION_DENIED});
        // surfaceReady is false until surfaceCreated runs, so startCamera returns early inside
        // onRequestPermissionsResult, and this loop is what opens the camera.
        for(SurfaceHolder.Callback cb:((ShadowSurfaceView.FakeSurfaceHolder)preview.getHolder()).getCallbacks()) cb.surfaceCreated(preview.getHolder());
    }
    Camera camera() throws Exception {return field(act,"camera");}

    @Test public void startShowsGameOverFullScreenPreviewAndAsksForCamera() throws Exception {
        start();
        assertEquals(800,preview.getWidth());assertEquals(400,preview.getHeight());
        assertEquals(800,game.getWidth());assertEquals(400,game.getHeight());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,act.getPackageManager().getActivityInfo(act.getComponentName(),0).screenOrientation);
        assertArrayEquals(CAMERA,shadowOf(act).getLastRequestedPermission().requestedPermissions);
        // Before any answer no camera is open, so GameView shows its starting text.
        assertThat(frame(),hasItem("相机启动中…"));
    }

    @Test public void deniedCameraShowsTheBoxAndTheGameStillPlays(){
        start();answer(false);
        assertThat(frame(),hasItem("未获得相机权限"));
        tap(M416);touch(MotionEvent.ACTION_DOWN,MISS);
        // With the camera denied, holding fire on the M416 for 96 ms still spends a round.
        assertThat(frames(100),hasItem("29"));
    }

    @Test public void grantedCameraPreviewsAndHidesTheBox() throws Exception {
        start();answer(true);
        // front starts false, so the back camera with id 0 is the one opened.
        assertEquals(0,ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertThat(frame(),not(hasItem("相机启动中…")));
    }

    @Test public void settingsToggleSwitchesToTheFrontCamera() throws Exception {
        start();answer(true);Camera back=camera();
        // Row 4 reaches switchCamera, which releases the back camera before opening id 1.
        tap(SETTINGS);tap(toggle(4));
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1,ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertThat(frame(),hasItem("前置"));
    }

    @Test public void backButtonFinishes(){
        start();tap(BACK);
        assertTrue(act.isFinishing());
    }

    @Test public void pauseSavesStatsAndLetsTheCameraGoResumeReopensIt() throws Exception {
        start();answer(true);Camera first=camera();
        tap(M416);touch(MotionEvent.ACTION_DOWN,MISS);frames(100);
        ctl.pause();
        assertTrue(shadowOf(first).isReleased());
        assertEquals(1,prefs().getInt("stat_shots",0));
        // surfaceReady stays true through pause, so startCamera in onResume reopens the camera
        // without a new surfaceCreated.
        ctl.resume();
        assertTrue(shadowOf(camera()).isPreviewing());
        assertThat(frame(),not(hasItem("相机启动中…")));
    }
}

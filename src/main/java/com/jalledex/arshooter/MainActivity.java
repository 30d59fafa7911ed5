/*
 * Puts a full-screen camera preview under a transparent GameView and ties the camera's lifetime to
 * permission, activity and surface state. Four paths lead to startCamera: the permission answer,
 * onResume, surfaceCreated and switchCamera. It opens a camera only once none is held, the surface
 * exists and permission is granted, so whichever of these arrives last is the one that opens it.
 * stopCamera undoes it on pause and on surface loss, and always tells GameView the camera is not
 * ready.
 */
package com.jalledex.arshooter;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/** 宿主：全屏相机预览，GameView（透明）盖在上面。 */
public class MainActivity extends Activity implements SurfaceHolder.Callback {

    private SurfaceView preview;
    private GameView game;
    private Camera camera;
    /**
     * front picks the facing startCamera looks for; surfaceReady is true only between
     * surfaceCreated and surfaceDestroyed.
     */
    private boolean front, surfaceReady;

    @Override protected void onCreate(Bundle state){
        super.onCreate(state);
        preview=new SurfaceView(this);preview.getHolder().addCallback(this);
        game=new GameView(this,this);
        FrameLayout root=new FrameLayout(this);root.addView(preview);root.addView(game);
        setContentView(root);
        // When permission is already granted no request is made, and onResume or surfaceCreated
        // opens the camera instead.
        if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA},1);
    }

    @Override public void onRequestPermissionsResult(int code,String[] perms,int[] results){
        if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED) startCamera();
        else game.setCameraDenied(true); // 没有相机也能玩
    }

    @Override protected void onResume(){super.onResume();game.onHostResume();startCamera();}
    @Override protected void onPause(){game.onHostPause();stopCamera();super.onPause();}
    @Override protected void onDestroy(){game.release();super.onDestroy();}

    public boolean isFrontFacing(){return front;}
    /**
     * The held camera is released first because startCamera returns at once while one is held.
     */
    public void switchCamera(){front=!front;stopCamera();startCamera();}

    // 预览要等 Surface 建好才能开始
    @Override public void surfaceCreated(SurfaceHolder h){surfaceReady=true;startCamera();}
    @Override public void surfaceChanged(SurfaceHolder h,int format,int w,int hgt){}
    @Override public void surfaceDestroyed(SurfaceHolder h){surfaceReady=false;stopCamera();}

    /** Opens the camera facing the chosen way; any failure leaves the game's camera state false. */
    private void startCamera(){
        // On first launch onResume runs before any answer and returns here, and so does
        // surfaceCreated until permission is granted.
        if(camera!=null||!surfaceReady||checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED) return;
        int want=front?Camera.CameraInfo.CAMERA_FACING_FRONT:Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info=new Camera.CameraInfo();
        for(int i=0;i<Camera.getNumberOfCameras();i++){
            Camera.getCameraInfo(i,info); if(info.facing!=want) continue;
            try{camera=Camera.open(i);camera.setPreviewDisplay(preview.getHolder());camera.startPreview();game.setCameraReady(true);}
            catch(Exception e){stopCamera();}
            // Only the first camera with the wanted facing is tried; if none matches, the loop
            // ends and no camera opens.
            return;
        }
    }
    private void stopCamera(){
        // Setting camera to null lets a later startCamera open one again.
        if(camera!=null){camera.stopPreview();camera.release();camera=null;}
        game.setCameraReady(false);
    }
}

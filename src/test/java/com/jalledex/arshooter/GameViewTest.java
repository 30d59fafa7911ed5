/*
 * Plays the game end to end through the started app. Taps pick weapons and settings by their
 * screen centres, and held touches charge or fire. Assertions read the drawn texts, the crosshair,
 * the bitmap, SharedPreferences, the vibrator shadow and reflected targets. Timings are pinned by
 * bracketing: a value is asserted unchanged after one span of frames and changed after the next
 * short span, so the event falls between the two elapsed totals.
 */
package com.jalledex.arshooter;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import org.junit.Test;

import java.util.List;

import static android.view.MotionEvent.*;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** GameView's play, settings and HUD, and the rules they rest on, through the started app. */
public class GameViewTest extends AppTest {

    /**
     * Aims dropPx above the target's centre, so a falling arrow lands on it.
     */
    static float[] at(GameView.Target t,float dropPx){return new float[]{t.x,t.y-dropPx};}
    /**
     * A full teardown and a fresh activity, so only what was written to SharedPreferences carries
     * over.
     */
    void restart(){ctl.pause().stop().destroy();start();}
    /**
     * Opens the panel, flips toggle row i and closes it again; rows 1, 2, 3 and 5 are autoReload,
     * infiniteAmmo, muted and fixedAim in these tests.
     */
    void setting(int i){tap(SETTINGS);tap(toggle(i));tap(CLOSE);}
    long vibratedMs(){return shadowOf((Vibrator)act.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();}
    /** A second finger lands on `at` while the first stays on `first`. */
    void secondFinger(float[] first,float[] at){
        MotionEvent.PointerCoords a=new MotionEvent.PointerCoords(),b=new MotionEvent.PointerCoords();
        a.x=first[0];a.y=first[1];b.x=at[0];b.y=at[1];long t=SystemClock.uptimeMillis();
        // POINTER_DOWN with pointer index 1 in the action bits and two pointers, ids 0 and 1, so
        // the second finger is the one landing.
        MotionEvent e=MotionEvent.obtain(t,t,ACTION_POINTER_DOWN|(1<<ACTION_POINTER_INDEX_SHIFT),2,new int[]{0,1},
                new MotionEvent.PointerCoords[]{a,b},0,1,1,0,0,0,0);
        game.dispatchTouchEvent(e);e.recycle();
    }

    @Test public void topButtonsSwitchWeaponRefillAndPlaceTargetsAnew() throws Exception {
        start();
        // The bow starts selected with three targets; switching weapon resets the count and moves
        // them.
        assertEquals(3,targets().size());
        float oldX=targets().get(0).x0;
        tap(M416);
        assertThat(frame(),hasItems("M416  ·  命中 0%  ·  0 发","30","/ 30","换弹"));
        assertEquals(4,targets().size());
        assertNotEquals(oldX,targets().get(0).x0,0.001f);
        tap(BOW);
        assertThat(frame(),hasItems("MC 弓箭  ·  命中 0%  ·  0 发","蓄力 0%"));
        assertEquals(3,targets().size());
    }

    @Test public void heldBowLoosesAnArrowThatHitsAndTheTargetComesBack() throws Exception {
        start();
        GameView.Target t=lowestTarget();
        touch(ACTION_DOWN,at(t,0));
        // 78 frames of 16 ms, 1248 ms held.
        assertThat(frames(1250),hasItem("满蓄  MAX"));
        touch(ACTION_MOVE,at(t,13));touch(ACTION_UP,at(t,13)); // full charge drops height*0.13*0.25
        assertThat(frames(400),hasItems("得分 210   连击 x1","MC 弓箭  ·  命中 100%  ·  1 发"));
        float x0=t.x0;
        assertFalse(t.alive);
        frames(700);
        // 700 ms after the hit the same Target object is alive again at a new x0.
        assertTrue(t.alive);assertNotEquals(x0,t.x0,0.001f);
        // a tap under 4% charge looses nothing
        press(MISS);
        // The one frame press holds is 16 ms, so the shot count stays at 1.
        assertThat(frames(1000),hasItem("MC 弓箭  ·  命中 100%  ·  1 发"));
        touch(ACTION_DOWN,MISS);frames(600);touch(ACTION_UP,MISS); // an arrow that misses breaks the combo
        assertThat(frames(1000),hasItems("得分 210   连击 x0","MC 弓箭  ·  命中 50%  ·  2 发"));
    }

    @Test public void heldGunFiresAtItsRateSpendsAmmoAndScores() throws Exception {
        start();tap(M416);frame();
        GameView.Target t=lowestTarget();
        touch(ACTION_DOWN,at(t,0));
        assertThat(frame(43),hasItem("得分 120   连击 x1"));
        touch(ACTION_MOVE,MISS); // the shots that miss break the combo
        // 19 steps of 43 ms, 817 ms, half the 86 ms fire interval each, so no shot falls between
        // frames unseen.
        assertThat(frames(817,43),hasItems("20","得分 120   连击 x0")); // 10 shots 86 ms apart
    }

    @Test public void emptyMagazineReloadsByItselfOrClicksEmpty(){
        start();tap(AKM);
        touch(ACTION_DOWN,MISS);
        // Holding the AKM on MISS for 3 s empties the magazine, and with autoReload on by default
        // the reload starts by itself.
        assertThat(frames(3000,50),hasItems("0","换弹中…"));
        assertThat(frames(1100,50),hasItem("29")); // refilled after 1.05 s, still firing
        touch(ACTION_UP,MISS);
        // setting(1) turns autoReload off before the M416 is emptied.
        setting(1);tap(M416);
        touch(ACTION_DOWN,MISS);
        List<String> shown=frames(3000,43);
        assertThat(shown,hasItems("0","M416  ·  命中 0%  ·  61 发"));
        assertThat(shown,not(hasItem("换弹中…")));
        assertEquals(8,vibratedMs());
    }

    @Test public void reloadButtonRefillsAfterReloadTimeButNotAFullMagazine(){
        start();tap(M416);
        tap(RELOAD);
        // With a full magazine RELOAD starts nothing.
        assertThat(frame(),not(hasItem("换弹中…")));
        press(MISS);
        tap(RELOAD);
        assertThat(frame(),hasItems("换弹中…","29"));
        // 16 ms from frame() plus 1264 ms: still 29 at 1280 ms after the tap, and 30 by 1312 ms.
        assertThat(frames(1264),hasItem("29"));
        assertThat(frames(32),hasItems("30","换弹"));
    }

    @Test public void crosshairFollowsTheFingerScaledBySensitivity(){
        start();
        press(new float[]{500,250});
        assertEquals(500,aimX,0.01);assertEquals(250,aimY,0.01);
        tap(SETTINGS);tap(new float[]{586,100});tap(CLOSE); // slider's right end: 1.50
        touch(ACTION_DOWN,new float[]{500,250});frame();
        // The offset from the screen centre is scaled: (500-400, 250-200) is (100, 50), times 1.5
        // is (150, 75), giving (550, 275).
        assertEquals(550,aimX,0.01);assertEquals(275,aimY,0.01);
        touch(ACTION_MOVE,new float[]{790,390});frame(); // clamped to 96% and 90%
        // (390, 190) times 1.5 would reach (985, 485), so it is cut to 800*0.96=768 and
        // 400*0.9=360.
        assertEquals(768,aimX,0.01);assertEquals(360,aimY,0.01);
    }

    @Test public void settingsAreChangedSavedAndReadBackAtNextStart(){
        start();
        tap(SETTINGS);
        assertThat(frame(),hasItem("准心跟随倍率"));
        touch(ACTION_DOWN,new float[]{214,100});touch(ACTION_MOVE,new float[]{351.64f,100}); // 0.87 snaps to 0.85
        assertEquals(1.0f,prefs().getFloat("sensitivity",0),0); // saved only when the finger lifts
        touch(ACTION_UP,new float[]{351.64f,100});
        assertEquals(0.85f,prefs().getFloat("sensitivity",0),0.0001f);
        // Rows 0 to 2 flip showTargets, autoReload and infiniteAmmo, each saved at once.
        tap(toggle(0));tap(toggle(1));tap(toggle(2));
        assertFalse(prefs().getBoolean("showTargets",true));
        assertFalse(prefs().getBoolean("autoReload",true));
        assertTrue(prefs().getBoolean("infiniteAmmo",false));
        tap(new float[]{300,60}); // inside the panel, on no control
        assertThat(frame(),hasItem("准心跟随倍率"));
        tap(OUTSIDE);
        assertThat(frame(),not(hasItem("准心跟随倍率")));
        tap(SETTINGS);tap(CLOSE);
        assertThat(frame(),not(hasItem("准心跟随倍率")));
        // The panel after restart shows the saved 0.85 and the three flipped rows.
        restart();tap(SETTINGS);
        assertThat(frame(),hasItems("0.85×","隐藏","关闭","无限"));
    }

    @Test public void fixedAimFiresOnlyFromTheFireButton(){
        start();setting(5);
        assertTrue(prefs().getBoolean("fixedAim",false));
        // The second finger lands on the M416 button, so a weapon tap still works while another
        // finger is down.
        touch(ACTION_DOWN,MISS);secondFinger(MISS,M416);touch(ACTION_UP,MISS);
        touch(ACTION_DOWN,MISS); // away from the fire button
        assertThat(frames(200),hasItems("M416  ·  自由射击  ·  0 发","30"));
        touch(ACTION_UP,MISS);
        // In fixed aim the crosshair stays at the screen centre (400, 200) whatever the finger
        // does.
        assertEquals(400,aimX,0.01);assertEquals(200,aimY,0.01);
        touch(ACTION_DOWN,FIRE);
        assertThat(frames(100),hasItem("M416  ·  自由射击  ·  1 发"));
    }

    @Test public void statsAreSavedEvery2sComeBackAndAreResetByHoldingTheHud() throws Exception {
        start();tap(M416);frame();
        GameView.Target t=lowestTarget();
        press(at(t,0));
        // Nothing is saved yet right after the shot.
        assertEquals(0,prefs().getInt("stat_shots",0));
        frames(2000);
        assertEquals(120,prefs().getInt("stat_score",0));
        restart();
        assertThat(frame(),hasItems("得分 120   连击 x1","MC 弓箭  ·  命中 100%  ·  1 发"));
        touch(ACTION_DOWN,HUD);
        assertThat(frames(800),hasItem("得分 120   连击 x1"));
        // 800 ms of holding leaves the stats, while 1008 ms in all resets them and writes the
        // reset to prefs.
        assertThat(frames(200),hasItems("得分 0   连击 x0","MC 弓箭  ·  命中 0%  ·  0 发"));
        assertEquals(0,prefs().getInt("stat_shots",-1));
    }

    @Test public void soundToggleIsSavedAndShotsAndHitsVibrate() throws Exception {
        start();setting(3);
        assertTrue(prefs().getBoolean("muted",false));
        tap(M416);
        press(MISS);
        // A miss adds 12 ms and a hit brings the total to 22 ms while muted.
        assertEquals(12,vibratedMs());
        GameView.Target t=lowestTarget();
        press(at(t,0));
        assertEquals(22,vibratedMs());
    }

    @Test public void bowAndGunsAreDrawnFromTheirAssets(){
        start();
        assertEquals(0xFF9A6B3F,frameBitmap.getPixel(640,288)); // bow_standby.png at the bow's place
        tap(M416);frame();
        assertEquals(0xFF7CD8FF,frameBitmap.getPixel(740,375));
        tap(AKM);frame();
        assertEquals(0xFFFFB066,frameBitmap.getPixel(740,375));
    }

    @Test public void hitScoresDamageByChargePlusCappedComboBonus() throws Exception {
        // Written before start so the game loads a combo of 40; the hit then shows x41.
        prefs().edit().putInt("stat_combo",40).commit();
        start();
        GameView.Target t=lowestTarget();
        touch(ACTION_DOWN,at(t,0));frames(600,50); // half charge: damage 0.8+0.5*1.1
        touch(ACTION_MOVE,at(t,39));touch(ACTION_UP,at(t,39)); // drops height*0.13*0.75
        assertThat(frames(700),hasItem("得分 735   连击 x41"));
    }

    @Test public void reloadIsRefusedWhileReloadingAndWithInfiniteAmmo(){
        start();tap(M416);
        press(MISS);
        tap(RELOAD);frames(640);tap(RELOAD); // the second press does not restart it
        // 640 + 672 = 1312 ms after the first press, within the refill window measured above; had
        // the second press restarted the reload, only 672 ms would have passed.
        assertThat(frames(672),hasItem("30"));
        press(MISS);
        // With infinite ammo on, RELOAD is refused; the toggle is then turned off again before
        // waiting.
        setting(2);tap(RELOAD);setting(2);
        assertThat(frames(1400),hasItems("29","换弹"));
    }

    @Test public void storedSensitivityIsResetOnceToOne(){
        // A value saved before sens_v2 exists is replaced by 1.00 on the next start, and the flag
        // is set so this happens once.
        prefs().edit().putFloat("sensitivity",1.3f).commit();
        start();tap(SETTINGS);
        assertThat(frame(),hasItem("1.00×"));
        assertTrue(prefs().getBoolean("sens_v2",false));
    }
}

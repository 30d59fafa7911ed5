/*
 * Runs and draws a single-player shooting game on a transparent view. It has a bow mode and two
 * gun modes, which share one set of target, effect and HUD code. Touches in onTouchEvent only set
 * flags (holding, charging, firing) and the aim point. Each onDraw calls update, which advances
 * timers, fires the held gun at its interval, flies arrows, resolves hits against bobbing targets
 * and ages every effect list; onDraw then paints the frame and schedules the next one. Settings
 * and stats persist in SharedPreferences: stats are written every two seconds and on pause. shoot
 * reads the muzzle point that drawGun computed on the previous frame.
 */
package com.jalledex.arshooter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** 单人 AR 射击的全部逻辑与绘制：弓箭 / M416 / AKM。 */
public class GameView extends View {

    /**
     * Fixed tuning for one gun. kick and shake are added to recoil and screen shake on each shot,
     * and gapMs is the minimum time between automatic shots. damage scales the base score of a
     * hit.
     */
    static class Gun {
        final String name; final int mag; final long gapMs; final float kick, shake;
        /**
         * vib is the vibration length in ms for each shot, and accent is the ARGB colour used for
         * the ammo pips, the active buttons and the hit particles.
         */
        final String sound, reloadSound; final int vib; final float damage; final int accent;
        final long reloadMs;   // 换弹时长（毫秒）
        final long fireTailMs; // 统计近期开火次数的时间窗口（毫秒），用于连发时压低枪声音量
        /**
         * Arguments follow the field order: name, magazine size, gap, kick, shake, fire sound,
         * reload sound, vibration, damage, accent, reload ms, tail window ms.
         */
        Gun(String n,int m,long g,float k,float sh,String s,String rs,int v,float dmg,int ac,long rel,long tail){
            name=n;mag=m;gapMs=g;kick=k;shake=sh;sound=s;reloadSound=rs;vib=v;damage=dmg;accent=ac;reloadMs=rel;fireTailMs=tail;
        }
    }

    /**
     * Mode values double as indices into GUNS, modeRects and the HUD label and colour arrays, so
     * their order must stay in step with all of them.
     */
    private static final int MODE_BOW=0, MODE_M416=1, MODE_AKM=2;
    // 按模式下标排列，0 号（弓箭）没有枪械参数
    private static final Gun[] GUNS = {
        null,
        new Gun("M416",30,86,2.5f,3.4f,"m416_fire.wav","m416_reload.wav",12,1.00f,0xFF7CD8FF,1300,550),
        new Gun("AKM", 30,100,4.1f,5.6f,"akm_fire.wav", "akm_reload.wav", 18,1.35f,0xFFFFB066,1050,350),
    };
    /**
     * Milliseconds to reach full bow charge; update sets charge to elapsed/CHARGE_MAX, so holding
     * 600 ms gives 0.5.
     */
    private static final long CHARGE_MAX = 1200;

    /** 设置面板开关顺序（显示靶子 / 自动换弹 / 无限弹药 / 游戏音效 / 前后镜头 / 固定准心）。 */
    private static final String[] TOGGLE_NAMES = {"显示靶子","自动换弹","无限弹药","游戏音效","前后镜头","固定准心"};

    /**
     * Used to finish the activity, switch camera and read which camera faces the player.
     */
    private final MainActivity host;
    /**
     * Screen density used by px to turn dp values into pixels.
     */
    private final float density;
    private SharedPreferences prefs;
    private Vibrator vib;

    /**
     * The paints are shared by all draw helpers, and each helper sets colour, stroke width and
     * typeface before drawing, so no draw call may rely on a value left by an earlier one.
     */
    private final Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Antialiasing, dithering and bitmap filtering are all off so small pixel-art sprites keep
     * hard edges when scaled up.
     */
    private final Paint pPixel = new Paint();
    /**
     * pGlow gets a gradient shader just before each fill and has it cleared right after, so the
     * next plain fill is not tinted.
     */
    private final Paint pGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface tfNorm = Typeface.create("sans-serif", Typeface.NORMAL);
    private final Typeface tfBold = Typeface.create("sans-serif", Typeface.BOLD);
    private final Typeface tfMono = Typeface.create("monospace", Typeface.BOLD);

    /**
     * Index 0 is the standby bow; indices 1–3 are picked by charge thresholds in drawBow.
     */
    private final Bitmap[] bowFrames = new Bitmap[4];
    /**
     * Each bitmap stays null if its asset fails to decode, and the draw code skips a null sprite.
     */
    private Bitmap bArrow,bM416,bAkm;

    // 音效（分用途音量 + 连发时的音量扣减 + 加载保险）
    private SoundPool sp; private final Map<String,Integer> sounds=new HashMap<>();
    /**
     * loaded holds only sample ids whose load reported success. audioReady turns true once that
     * count reaches loadTotal, and before that play checks each id on its own.
     */
    private final Set<Integer> loaded=new HashSet<>(); private int loadTotal=0; private boolean audioReady=false;
    // 最近的开火时间（连发时压低音量用，换枪时清空）
    private final java.util.ArrayList<Long> fireTimes=new java.util.ArrayList<>();
    /**
     * Uniform float in [0,1) used for all jitter, spawn positions and particle spread.
     */
    private float rnd(){return (float)Math.random();}

    // 设置面板（持久化到 SharedPreferences）
    private float sensitivity=1.0f;
    /**
     * These five flags and sensitivity are the persisted settings read in loadSettings and written
     * in saveSettings.
     */
    private boolean showTargets=true, autoReload=true, infiniteAmmo=false, muted=false, fixedAim=false;
    /**
     * While settingsOpen is true, every touch goes to handleSettingsTouch. sliderDragging lets
     * ACTION_MOVE keep moving the slider after the press.
     */
    private boolean settingsOpen=false, sliderDragging=false;
    /**
     * Time of the last throttled stats write; starting at 0 makes the first update write at once.
     */
    private long lastStatSave=0;

    /**
     * Start-up mode is the bow; mode changes only through setMode.
     */
    private int mode=MODE_BOW;
    /**
     * paused stops both update and onDraw until onHostResume restarts the frame loop.
     */
    private boolean cameraReady=false, cameraDenied=false, paused=false;
    private float aimX, aimY;          // 瞄准点 == 准心位置
    /**
     * holding is a press on the play area or fire button. charging means the bow is being drawn
     * and firing means a gun trigger is held. fullNotified makes the full-charge cue play once per
     * draw.
     */
    private boolean charging, firing, holding, fullNotified;
    /**
     * Bow draw strength from 0 to 1; it is reset to 0 on release, cancel, mode change and when
     * settings open.
     */
    private float charge;
    /**
     * lastShot starts far in the past so the first gun shot is never delayed by gapMs. drawSfxAt
     * paces the repeating draw sound.
     */
    private long chargeStart, lastShot=-9999, drawSfxAt, firstHintUntil;

    /**
     * Running stats that persist across restarts; accuracy is derived from hits and shots.
     */
    private int score, combo, shots, hits;
    /**
     * Time of the last hit; the crosshair turns red and shows the hit marker for 260 ms after it.
     */
    private long hitMark;
    // 隐藏复位（长按左上角 HUD 清零战绩）
    private long hudDownAt=0; private boolean hudResetDone=false;

    /**
     * Starts with a full M416 magazine although the start mode is the bow; setMode sets ammo again
     * on every mode change.
     */
    private int ammo=GUNS[MODE_M416].mag; private boolean reloading; private long reloadStart;
    /**
     * Feedback values pushed up in shoot and fireArrow and decayed each frame in update; muzzleT
     * is the muzzle flash strength from 1 down to 0.
     */
    private float recoil,spread,shake,muzzleT;
    /**
     * Screen position of the gun muzzle, updated in drawGun from the gun sprite's transform.
     */
    private float muzzleX,muzzleY;

    /**
     * Live world objects. update removes them by walking each list backwards by index, so a
     * removal never skips the next element.
     */
    private final java.util.ArrayList<Target> targets=new java.util.ArrayList<>();
    private final java.util.ArrayList<Arrow> arrows=new java.util.ArrayList<>();
    private final java.util.ArrayList<Particle> parts=new java.util.ArrayList<>();
    private final java.util.ArrayList<Decal> decals=new java.util.ArrayList<>();
    private final java.util.ArrayList<Shell> shells=new java.util.ArrayList<>();
    private final java.util.ArrayList<Tracer> tracers=new java.util.ArrayList<>();
    private final java.util.ArrayList<FloatText> floatTexts=new java.util.ArrayList<>();
    /**
     * lastFrame 0 means the next update takes dt as 0 instead of the whole gap since the last
     * frame.
     */
    private long lastFrame; private int width,height;

    /**
     * Hit and draw rectangles set in layout from the current view size; the RectF arrays get their
     * entries on the first layout call.
     */
    private final RectF[] modeRects=new RectF[3];
    private final RectF backRect=new RectF(), settingsRect=new RectF(), panelRect=new RectF(), reloadRect=new RectF();
    private final RectF settingsPanelRect=new RectF(), settingsCloseRect=new RectF(), sliderRect=new RectF();
    private final RectF[] toggleRects=new RectF[6];
    private final RectF fireRect=new RectF(), hudRect=new RectF();

    /**
     * Builds paints, reads the vibrator, loads settings, stats, sprites and sounds, and starts the
     * on-screen hint timer.
     */
    public GameView(Context ctx, MainActivity host){
        super(ctx);
        this.host=host;
        density=ctx.getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.TRANSPARENT);
        setFocusable(true);
        pStroke.setStyle(Paint.Style.STROKE);
        pPixel.setAntiAlias(false); pPixel.setDither(false); pPixel.setFilterBitmap(false);
        pGlow.setStyle(Paint.Style.FILL);
        vib=(Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE);
        // loadSettings must run first because it sets prefs, and loadStats returns without reading
        // when prefs is null.
        loadSettings(); loadStats(); loadBitmaps(); initAudio();
        // The start hint stays 5.2 s; drawHud fades it over its last 0.7 s.
        firstHintUntil=SystemClock.uptimeMillis()+5200;
    }

    /**
     * Converts dp to pixels; at density 2.0, px(10) is 20 pixels.
     */
    private float px(float dp){return density*dp;}
    private float clamp(float v,float a,float b){return v<a?a:(v>b?b:v);}

    private static final String PREFS="arshooter_settings";
    /**
     * Reads every persisted setting with its default. The sensitivity value is forced back to 1.0
     * once, guarded by the sens_v2 flag.
     */
    private void loadSettings(){
        prefs=getContext().getSharedPreferences(PREFS,Context.MODE_PRIVATE);
        sensitivity=prefs.getFloat("sensitivity",1.0f);
        // 敏感度一次性重置为 1.0（以 sens_v2 标记），之后照常记忆
        if(!prefs.getBoolean("sens_v2",false)){
            sensitivity=1.0f;
            prefs.edit().putBoolean("sens_v2",true).putFloat("sensitivity",1.0f).apply();
        }
        showTargets=prefs.getBoolean("showTargets",true);
        autoReload=prefs.getBoolean("autoReload",true);
        infiniteAmmo=prefs.getBoolean("infiniteAmmo",false);
        muted=prefs.getBoolean("muted",false);
        // 固定准心：准心定在屏幕正中，只用开火按钮射击
        fixedAim=prefs.getBoolean("fixedAim",false);
    }
    /**
     * Writes all settings in one asynchronous apply; it is called after each toggle and on slider
     * release.
     */
    private void saveSettings(){
        if(prefs==null) return;
        prefs.edit().putFloat("sensitivity",sensitivity).putBoolean("showTargets",showTargets)
            .putBoolean("autoReload",autoReload).putBoolean("infiniteAmmo",infiniteAmmo).putBoolean("muted",muted).putBoolean("fixedAim",fixedAim).apply();
    }

    // ---- 持久化战绩：杀进程重开能接着上次打的分；按 2 秒节流自动存盘 ----
    private void loadStats(){
        // Needs prefs, so it must run after loadSettings.
        if(prefs==null) return;
        score=prefs.getInt("stat_score",0);
        combo=prefs.getInt("stat_combo",0);
        shots=prefs.getInt("stat_shots",0);
        hits =prefs.getInt("stat_hits",0);
    }
    /**
     * apply writes in the background; called every two seconds from update, on pause and right
     * after a HUD reset.
     */
    private void saveStats(){
        if(prefs==null) return;
        prefs.edit().putInt("stat_score",score).putInt("stat_combo",combo)
             .putInt("stat_shots",shots).putInt("stat_hits",hits).apply();
    }

    /**
     * Targets count only when shown and aim is not fixed, so fixed aim hides them whatever
     * showTargets holds. This one test gates hit checks, target drawing, the wanted target count
     * and the HUD accuracy text.
     */
    private boolean targetsActive(){return showTargets&&!fixedAim;}

    // ---- bitmaps ----
    private Bitmap load(String n){try{InputStream in=getContext().getAssets().open(n);Bitmap b=BitmapFactory.decodeStream(in);in.close();return b;}catch(Exception e){return null;}}
    /**
     * Any sprite that fails to load is left null, and drawBow and drawGun skip null bitmaps.
     */
    private void loadBitmaps(){
        bowFrames[0]=load("bow_standby.png");bowFrames[1]=load("bow_0.png");bowFrames[2]=load("bow_1.png");bowFrames[3]=load("bow_2.png");
        bArrow=load("arrow.png");bM416=load("m416.png");bAkm=load("akm.png");
    }

    // ---- audio ----
    private void initAudio(){
        // Every sound is loaded up front; loadTotal is the number of names, so audioReady needs
        // all of them to succeed.
        String[] names={"akm_fire.wav","akm_reload.wav","m416_fire.wav","m416_reload.wav","hit.wav","bow_draw.wav","bow_release.wav","arrow_hit.wav","target_pop.wav","full_charge.wav","ui.wav","empty.wav","switch.wav"};
        loadTotal=names.length;
        // Game usage with sonification content type, for short effect sounds.
        AudioAttributes aa=new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        // 连发时需要较多同时播放的流
        sp=new SoundPool.Builder().setMaxStreams(32).setAudioAttributes(aa).build();
        // Status 0 marks a successful load. A failed load never enters loaded, so audioReady then
        // stays false and each sound plays only once its own id is present.
        sp.setOnLoadCompleteListener((pool,sid,status)->{if(status==0)loaded.add(sid);if(loaded.size()>=loadTotal)audioReady=true;});
        // The descriptor is closed right after SoundPool.load is called. A name whose asset cannot
        // be opened never enters sounds, and play then returns 0 for it.
        for(String n:names){try{AssetFileDescriptor afd=getContext().getAssets().openFd(n);int id=sp.load(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength(),1);afd.close();sounds.put(n,id);}catch(Exception ignored){}}
    }
    /**
     * Plays a loaded sample at playback rate and equal left/right volume with no loop. It returns
     * 0 when muted, released, unknown or not yet loaded.
     */
    private int play(String n,float rate,float v){
        if(muted||sp==null) return 0;
        Integer id=sounds.get(n); if(id==null||id==0) return 0;
        if(!audioReady&&!loaded.contains(id)) return 0;
        // 返回流 id
        return sp.play(id,v,v,1,0,rate);
    }
    /**
     * On API 26 and up it uses a one-shot effect at amplitude 110 of 255; older devices get the
     * duration-only call. Failures are swallowed.
     */
    private void vibrate(int ms){ if(vib==null||!vib.hasVibrator()) return; try{ if(Build.VERSION.SDK_INT>=26) vib.vibrate(VibrationEffect.createOneShot(ms,110)); else vib.vibrate(ms);}catch(Exception ignored){} }

    /**
     * Both camera setters redraw at once so the camera status box in drawHud updates.
     */
    public void setCameraReady(boolean ok){cameraReady=ok;invalidate();}
    public void setCameraDenied(boolean d){cameraDenied=d;invalidate();}
    /**
     * Clears all held input so a trigger or bow draw does not carry on after resume, cancels any
     * pending HUD long-press and writes stats.
     */
    public void onHostPause(){paused=true;firing=false;charging=false;holding=false;hudDownAt=0;saveStats();} // 切走前落一次盘
    /**
     * Zeroing lastFrame makes the first frame after resume use dt 0 rather than the whole pause
     * length, and the post restarts the draw loop.
     */
    public void onHostResume(){paused=false;lastFrame=0;postInvalidateOnAnimation();}
    /**
     * After release sp is null, so every later play returns 0.
     */
    public void release(){if(sp!=null){sp.release();sp=null;}}

    /**
     * Aim resets to the centre (fixed) or 46% height (following), rects are rebuilt, and four
     * targets are spawned. In bow mode update trims them to three on the next frame.
     */
    @Override protected void onSizeChanged(int w,int h,int ow,int oh){
        width=w;height=h;aimX=width*.5f;aimY=fixedAim?height*.5f:height*.46f; // 固定准心定在屏幕正中
        layout();
        targets.clear(); for(int i=0;i<4;i++) spawnTarget(SystemClock.uptimeMillis());
    }
    /**
     * Lays out every control from the view size. The three mode buttons are 92 dp wide with 8 dp
     * gaps, 292 dp in all, centred at the top; back sits on the left and settings on the right.
     */
    private void layout(){
        float bw=px(92),bh=px(38),gap=px(8),total=3*bw+2*gap,x0=(width-total)/2f,y0=px(10);
        for(int i=0;i<3;i++) modeRects[i]=new RectF(x0+i*(bw+gap),y0,x0+i*(bw+gap)+bw,y0+bh);
        backRect.set(px(10),y0,px(10)+bh,y0+bh);
        // The stats box under the back button; a long press on it resets the stats.
        hudRect.set(px(10),px(58),px(10)+px(224),px(58)+px(52));
        settingsRect.set(width-px(10)-bw,y0,width-px(10),y0+bh);
        // Bottom panel width is 46% of the screen, capped at 420 dp; the reload button fills its
        // right end.
        float pw=Math.min(width*.46f,px(420)),ph=px(58);
        panelRect.set((width-pw)/2f,height-ph-px(12),(width+pw)/2f,height-px(12));
        reloadRect.set(panelRect.right-px(96),panelRect.top+px(9),panelRect.right-px(10),panelRect.bottom-px(9));
        // 设置面板（居中浮层）
        float swPanel=Math.min(width*.52f,px(560)),shPanel=Math.min(height-px(24),px(360)),sx0=(width-swPanel)/2f,sy0=(height-shPanel)/2f;
        settingsPanelRect.set(sx0,sy0,sx0+swPanel,sy0+shPanel);
        settingsCloseRect.set(settingsPanelRect.right-px(42),sy0+px(6),settingsPanelRect.right-px(6),sy0+px(42));
        float mg=px(22),iw=swPanel-2*mg,px0=sx0+mg,py0=sy0+px(46);
        sliderRect.set(px0,py0+px(28),px0+iw,py0+px(40));
        // Row height is what is left after the 46 dp header, 48 dp slider block and 46 dp footer,
        // split six ways; a 360 dp panel gives (360-140)/6 ≈ 36.7 dp per row.
        float rowTop=py0+px(48),rowH=(shPanel-px(46)-px(48)-px(46))/6f;  // 6 行开关
        // Each toggle row gives up 4 dp at its bottom as a gap to the next row.
        for(int i=0;i<6;i++) toggleRects[i]=new RectF(px0,rowTop+i*rowH,px0+iw,rowTop+i*rowH+rowH-px(4));
        // 右侧开火按钮（固定准心模式）
        float fr=Math.min(px(52),height*.105f), cx=width-fr-px(22), cy=height*.6f;
        // Fire button circle of radius up to 52 dp (or 10.5% of height) near the right edge;
        // fireHit tests the circle, not this square.
        fireRect.set(cx-fr,cy-fr,cx+fr,cy+fr);
    }

    // ---- targets ----
    static class Target { float x,y,x0,y0,r; long born; float phase; boolean alive=true; long deadAt; }
    /**
     * New targets record their birth time so drawTargets can grow them in over 260 ms.
     */
    private void spawnTarget(long now){Target t=new Target();resetTarget(t);t.born=now;targets.add(t);}
    /**
     * Picks a spot in the middle 20–80% of width and 24–66% of height. Up to 12 draws try to keep
     * it 100 dp from every other live target; if all fail, the last candidate is used unchecked.
     */
    private void resetTarget(Target t){
        float x=width*(0.2f+rnd()*0.6f),y=height*(0.24f+rnd()*0.42f);
        for(int k=0;k<12;k++){boolean ok=true;for(Target o:targets) if(o!=t&&o.alive&&Math.hypot(o.x-x,o.y-y)<px(100)){ok=false;break;}if(ok)break;x=width*(0.2f+rnd()*0.6f);y=height*(0.24f+rnd()*0.42f);}
        // x0/y0 is the anchor that update bobs the target around. Radius is 32 dp in bow mode and
        // 30 dp for guns, and a random phase stops targets bobbing in step.
        t.x0=t.x=x;t.y0=t.y=y;t.r=px(mode==MODE_BOW?32:30);t.phase=rnd()*6.28f;
    }

    // ---- input ----
    @Override public boolean onTouchEvent(MotionEvent e){
        // Handles one MotionEvent. Extra fingers, the settings overlay, top buttons and the HUD
        // long-press are each checked before a touch can start aiming or shooting.
        int act=e.getActionMasked(); float x=e.getX(),y=e.getY(); long now=SystemClock.uptimeMillis();
        // 第二根手指（固定准心模式）：只处理设置与按钮
        if(act==MotionEvent.ACTION_POINTER_DOWN){
            // Uses the pointer that just went down, not pointer 0, which is still holding the fire
            // button.
            int idx=e.getActionIndex();float sx=e.getX(idx),sy=e.getY(idx);
            // Extra fingers act only in fixed-aim mode with settings closed; in follow mode they
            // are ignored so they cannot jump the aim.
            if(fixedAim&&!settingsOpen){
                if(settingsRect.contains(sx,sy)){settingsOpen=true;firing=false;charging=false;holding=false;charge=0;play("ui.wav",1.0f,0.7f);}
                else handleButton(sx,sy,now); // back/modes/reload
            }
            return true;
        }
        // An open overlay takes every event, so nothing underneath can fire.
        if(settingsOpen){handleSettingsTouch(act,x,y);return true;}
        if(act==MotionEvent.ACTION_DOWN){
            // Opening settings also drops any held trigger or bow draw.
            if(settingsRect.contains(x,y)){settingsOpen=true;firing=false;charging=false;holding=false;charge=0;play("ui.wav",1.0f,0.7f);return true;}
            // 长按左上角 HUD 约 0.9s → 清零战绩（交给 update 的计时判定，这里只记起点）
            if(hudRect.contains(x,y)){hudDownAt=now;hudResetDone=false;return true;}
            // Back, mode and reload buttons win over shooting.
            if(handleButton(x,y,now))return true;
            // fixed aim: only the dedicated fire button shoots; touches elsewhere are ignored
            if(fixedAim&&!fireHit(x,y))return true;
            // The bow starts charging and plays the first draw sound. Guns set firing with
            // lastShot far in the past, so update fires on the very next frame.
            holding=true;
            if(!fixedAim) setAimFromTouch(x,y);   // 手指一按下准心就移过去
            if(mode==MODE_BOW){charging=true;chargeStart=now;charge=0;fullNotified=false;drawSfxAt=now; play("bow_draw.wav",0.92f,0.32f);}
            else {firing=true;lastShot=-9999;}
            return true;
        }
        // Aim follows the finger only while a shot press is held and aim is not fixed.
        if(act==MotionEvent.ACTION_MOVE){ if(holding&&!fixedAim) setAimFromTouch(x,y); return true; }
        if(act==MotionEvent.ACTION_UP || act==MotionEvent.ACTION_CANCEL){
            hudDownAt=0; // 松手即取消长按判定
            // An arrow leaves only on a real lift with charge above 0.04, which is about 48 ms of
            // holding; ACTION_CANCEL drops the draw.
            if(holding&&mode==MODE_BOW&&charging&&charge>0.04f&&act==MotionEvent.ACTION_UP) fireArrow(now);
            holding=false;charging=false;firing=false;charge=0;
            return true;
        }
        return true;
    }
    /**
     * Scales the finger's offset from screen centre by sensitivity. At width 1000, touch x 800 and
     * sensitivity 0.5, aimX is 500+300×0.5 = 650. The result is clamped to 4–96% of width and
     * 8–90% of height.
     */
    private void setAimFromTouch(float x,float y){
        aimX=clamp(width*0.5f+(x-width*0.5f)*sensitivity,width*0.04f,width*0.96f);
        aimY=clamp(height*0.5f+(y-height*0.5f)*sensitivity,height*0.08f,height*0.9f);
    }
    /**
     * Circle test against the fire button: distance to its centre must be within half its width.
     */
    private boolean fireHit(float x,float y){return Math.hypot(x-fireRect.centerX(),y-fireRect.centerY())<=fireRect.width()*0.5f;}
    /**
     * On press it checks close, then the slider, then each toggle row, then taps outside the
     * panel, which close it. A tap inside the panel that hits no control does nothing.
     */
    private void handleSettingsTouch(int act,float x,float y){
        if(act==MotionEvent.ACTION_DOWN){
            if(settingsCloseRect.contains(x,y)){settingsOpen=false;play("ui.wav",1.0f,0.7f);return;}
            // The slider hit area is widened 12 dp on each side and 18 dp above and below its
            // centre line, so a thin bar is easy to grab.
            if(x>=sliderRect.left-px(12)&&x<=sliderRect.right+px(12)&&Math.abs(y-sliderRect.centerY())<px(18)){sliderDragging=true;setSensFromX(x);return;}
            for(int i=0;i<6;i++) if(toggleRects[i].contains(x,y)){toggleSetting(i);return;}
            if(!settingsPanelRect.contains(x,y))settingsOpen=false;
        }else if(act==MotionEvent.ACTION_MOVE&&sliderDragging){setSensFromX(x);}
        else if(act==MotionEvent.ACTION_UP||act==MotionEvent.ACTION_CANCEL){
            // The settings are saved on every lift or cancel inside the overlay, whether or not
            // the slider moved.
            sliderDragging=false;
            saveSettings(); // 松手才落盘
        }
    }
    /**
     * Maps the slider fraction to 0.5–1.5 in steps of 0.05. At fraction 0.37, 0.87×20 = 17.4
     * rounds to 17, giving 0.85.
     */
    private void setSensFromX(float x){
        float t=clamp((x-sliderRect.left)/sliderRect.width(),0,1);
        sensitivity=Math.round((0.5f+t*1.0f)*20f)/20f; // 0.50-1.50，步长 0.05
    }
    /**
     * Index order matches TOGGLE_NAMES and toggleRects. Each toggle saves, clicks and gives a
     * short vibration.
     */
    private void toggleSetting(int i){
        switch(i){case 0:showTargets=!showTargets;break;
        case 1:autoReload=!autoReload;break;
        // Turning infinite ammo off in a gun mode with an empty magazine refills it at once.
        case 2:infiniteAmmo=!infiniteAmmo; if(!infiniteAmmo&&mode!=MODE_BOW&&ammo<=0) ammo=GUNS[mode].mag; break;
        case 3:muted=!muted;break;
        // The camera toggle keeps no local state; drawSettings reads the result back from
        // host.isFrontFacing.
        case 4:host.switchCamera();break;
        // Switching aim mode drops any held input and centres the aim when locking. When unlocked,
        // the aim stays centred until the next touch moves it.
        default:fixedAim=!fixedAim;holding=false;charging=false;firing=false;charge=0;if(fixedAim){aimX=width*.5f;aimY=height*.5f;} break;}
        saveSettings(); play("ui.wav",1.0f,0.7f); vibrate(10);
    }
    /**
     * Returns true when the touch hit a top button or the reload button, so the caller stops
     * there; back closes the host activity.
     */
    private boolean handleButton(float x,float y,long now){
        if(backRect.contains(x,y)){ play("ui.wav",1.0f,0.7f); host.finish(); return true; }
        for(int i=0;i<3;i++) if(modeRects[i].contains(x,y)){setMode(i,now);return true;}
        // Reload is offered only in gun modes; startReload also ignores it when already full or
        // reloading.
        if(mode!=MODE_BOW&&reloadRect.contains(x,y)){startReload(now,false);return true;}
        return false;
    }
    /**
     * Tapping the current mode also runs the full reset: a fresh magazine, cleared effects and
     * moved targets. The bow gets 0 ammo, which bow code never reads.
     */
    private void setMode(int m,long now){
        mode=m;charging=false;firing=false;charge=0;recoil=spread=shake=muzzleT=0;reloading=false;
        ammo=(m==MODE_BOW)?0:GUNS[m].mag;
        // Clearing the fire record means the new gun's first shots play at full volume.
        fireTimes.clear(); // 换枪重置开火记录
        play("switch.wav",1.0f,0.6f); vibrate(12);
        arrows.clear();decals.clear();tracers.clear();
        // Every existing target is moved and revived; update then trims or adds to reach this
        // mode's count.
        for(Target t:targets){resetTarget(t);t.alive=true;t.born=now;}
    }
    /**
     * Does nothing for the bow, during a reload, with infinite ammo or with a full magazine.
     * keepFiring leaves a held trigger active, so auto-fire resumes when the reload ends.
     */
    private void startReload(long now,boolean keepFiring){
        if(mode==MODE_BOW||reloading||infiniteAmmo||ammo>=GUNS[mode].mag) return;
        reloading=true;reloadStart=now;if(!keepFiring) firing=false;
        // 换弹音效 2 倍速播放；换弹时长由 reloadMs 控制
        play(GUNS[mode].reloadSound,2.0f,0.80f); vibrate(14);
    }
    /**
     * Fires one round from the current aim. It spends ammo, adds recoil and spread, spawns tracer,
     * shell and flash particles, and scores the first live target under the impact point.
     */
    private void shoot(long now){
        Gun g=GUNS[mode];
        // Shots count toward accuracy even with infinite ammo.
        if(!infiniteAmmo) ammo--;lastShot=now;shots++;
        // 剔除早于 tail 窗口的旧开火记录
        while(!fireTimes.isEmpty()&&(now-fireTimes.get(0))>g.fireTailMs) fireTimes.remove(0);
        // 窗口内开火越多，单发音量越低（∝1/√(1+0.65n)）
        float vol=0.80f/(float)Math.sqrt(1.0+fireTimes.size()*0.65f);
        // The time is added after vol is computed, so a shot does not quieten itself. With three
        // M416 shots still inside the 550 ms window, vol = 0.80/√2.95 ≈ 0.47.
        fireTimes.add(now);
        // Recoil is capped at 30, spread at 1.8 and shake at 14; muzzle flash jumps to full.
        play(g.sound,1.0f,vol); vibrate(g.vib);recoil=Math.min(30,recoil+g.kick);spread=Math.min(1.8f,spread+0.17f);shake=Math.min(14,shake+g.shake);muzzleT=1f;
        // The impact point scatters up to ±spread×13 dp on each axis and climbs by 0.35×recoil; at
        // maximum spread that is ±23.4 dp.
        float sx=aimX+(rnd()-.5f)*2*spread*px(13),sy=aimY+(rnd()-.5f)*2*spread*px(13)-recoil*0.35f;
        // Tracer runs from the muzzle point that drawGun stored on the last frame.
        Tracer tr=new Tracer();tr.x1=muzzleX;tr.y1=muzzleY;tr.x2=sx;tr.y2=sy;tr.born=now;tracers.add(tr);
        Shell sh=new Shell();sh.x=muzzleX+px(30);sh.y=muzzleY-px(6);sh.vx=px(150)*(0.7f+rnd()*0.6f);sh.vy=-px(110)*(0.6f+rnd()*0.7f);sh.rot=rnd()*360;sh.vr=(rnd()-.5f)*900;sh.born=now;shells.add(sh);
        for(int i=0;i<5;i++) addParticle(muzzleX,muzzleY,(rnd()-.5f)*px(160),(rnd()-.5f)*px(160),0.18f+rnd()*0.18f,px(2)+rnd()*px(3),0xFFFFD08A,false);
        boolean hit=false;
        // Only the first live target whose radius covers the point is hit, even if targets
        // overlap.
        if(targetsActive()) for(Target t:targets) if(t.alive&&Math.hypot(sx-t.x,sy-t.y)<t.r){hitTarget(t,sx,sy,g.damage,now);hit=true;break;}
        // A miss breaks the combo and leaves a bullet-hole decal; hits leave no decal.
        if(!hit){combo=0;Decal dc=new Decal();dc.x=sx;dc.y=sy;dc.born=now;dc.type=0;decals.add(dc);}
        // Auto-reload starts on the last round, keeping the trigger held so fire resumes after the
        // reload.
        if(!infiniteAmmo&&ammo<=0){ if(autoReload) startReload(now,true); }
    }
    /**
     * Kills the target, then scores 100×damage plus 20 per combo step, with the bonus capped at
     * 600 (combo 30). An AKM hit at combo 5 gives 135+100 = 235; the int cast drops fractions.
     */
    private void hitTarget(Target t,float x,float y,float dmg,long now){
        t.alive=false;t.deadAt=now;hits++;combo++;int pts=(int)(100*dmg+Math.min(600,combo*20));score+=pts;
        play("hit.wav",1.0f,0.50f); play("target_pop.wav",1.04f+rnd()*0.16f,0.50f); vibrate(22);hitMark=now;
        FloatText ft=new FloatText();ft.s="+"+pts;ft.x=x;ft.y=y-px(20);ft.born=now;ft.color=0xFFFFD166;floatTexts.add(ft);
        // Burst colour is green for the bow and the gun's accent otherwise.
        int col=(mode==MODE_BOW)?0xFF7CD85A:GUNS[mode].accent;
        // Twenty particles in random directions; every third is white and every second is square.
        for(int i=0;i<20;i++){float a=rnd()*6.283f,speed=px(60)*(0.4f+rnd());addParticle(x,y,(float)Math.cos(a)*speed,(float)Math.sin(a)*speed,0.35f+rnd()*0.45f,px(2)+rnd()*px(5),i%3==0?0xFFFFFFFF:col,i%2==0);}
    }
    /**
     * Launches an arrow from a fixed bow position toward the aim point at release. Flight lasts
     * 0.95−0.58×charge seconds: 0.37 s at full charge and about 0.93 s at the minimum.
     */
    private void fireArrow(long now){
        float c=clamp(charge,0.04f,1f);shots++;
        play("bow_release.wav",0.90f+0.22f*c,0.90f); vibrate((int)(12+16*c));
        Arrow a=new Arrow();a.sx=width*.73f;a.sy=height*.66f;a.ex=aimX;a.ey=aimY;a.t=0;a.dur=0.95f-0.58f*c;a.power=c;a.px=a.sx;a.py=a.sy;a.x=a.sx;a.y=a.sy;arrows.add(a);
        // The kick is set rather than added, since arrows cannot stack the way automatic fire
        // does.
        recoil=5+5*c;shake=3+3*c;charge=0;fullNotified=false;
    }

    /**
     * max keeps the starting life so drawing can fade and shrink by life/max.
     */
    private void addParticle(float x,float y,float vx,float vy,float life,float size,int c,boolean sq){Particle p=new Particle();p.x=x;p.y=y;p.vx=vx;p.vy=vy;p.life=life;p.max=life;p.size=size;p.color=c;p.square=sq;parts.add(p);}

    // ---- update ----
    private void update(long now){
        // The first frame after start or resume gets dt 0.
        if(lastFrame==0) lastFrame=now;
        // dt is capped at 50 ms so a stalled frame cannot throw particles or arrows far ahead.
        float dt=Math.min(0.05f,(now-lastFrame)/1000f);lastFrame=now;
        // While paused only lastFrame moves, so no timers or physics advance.
        if(paused) return; // 暂停时只推进 lastFrame

        // 固定准心：每帧把准心钉在屏幕正中
        if(fixedAim){aimX=width*.5f;aimY=height*.5f;}

        // 定时存盘：2 秒落一次盘兼顾不丢与少写
        if(now-lastStatSave>2000){lastStatSave=now;saveStats();}
        // 长按左上角约 0.9s → 清零战绩（提示音 + 振动确认）
        if(hudDownAt>0&&!hudResetDone&&now-hudDownAt>900){
            // hudResetDone keeps the reset from repeating while the finger stays down; lifting
            // clears hudDownAt.
            hudResetDone=true;score=0;combo=0;shots=0;hits=0;saveStats();
            play("ui.wav",1.20f,0.70f); vibrate(20);
        }

        // Charge is derived from elapsed time, not accumulated dt. The full-charge sound and
        // vibration fire once per draw.
        if(charging){charge=Math.min(1f,(now-chargeStart)/(float)CHARGE_MAX);if(charge>=1f&&!fullNotified){fullNotified=true;play("full_charge.wav",1.0f,0.75f);vibrate(20);}
            // Repeats the draw creak every 460 ms until full, with pitch and volume rising with
            // charge.
            if(now-drawSfxAt>460&&charge<1f){play("bow_draw.wav",0.95f+charge*0.25f,0.22f+charge*0.20f);drawSfxAt=now;}}
        // 空枪时：开启自动换弹则换弹，否则播放空枪音效并在 350ms 后再试
        if(firing&&!reloading&&mode!=MODE_BOW){Gun g=GUNS[mode];if(now-lastShot>=g.gapMs){if(ammo<=0&&!infiniteAmmo){if(autoReload) startReload(now,true); else {play("empty.wav",1.0f,0.7f);vibrate(8);lastShot=now+350;}}else shoot(now);}}
        // When the reload time passes the magazine refills. lastShot is set one gap back, so a
        // held trigger fires on the next frame.
        if(reloading&&mode!=MODE_BOW&&now-reloadStart>=GUNS[mode].reloadMs){reloading=false;ammo=GUNS[mode].mag;lastShot=now-GUNS[mode].gapMs;play("switch.wav",1.12f,0.50f);}

        // Recoil and shake decay exponentially (recoil falls to about half in 0.1 s). Spread falls
        // 1.9 per second, so 1.8 clears in about 0.95 s, and the flash fades in 0.125 s.
        recoil*=Math.exp(-dt*6.5f);spread=Math.max(0,spread-dt*1.9f);shake*=Math.exp(-dt*10f);muzzleT=Math.max(0,muzzleT-dt*8f);

        // Position is a straight line from start to aim plus a drop of
        // height×0.13×(1.25−power)×t². That is 3.25% of height at full power and about 16% for a
        // weak shot. px/py keep the last position so drawArrows can point the arrow along its
        // path.
        for(int i=arrows.size()-1;i>=0;i--){Arrow a=arrows.get(i);a.t+=dt/a.dur;a.px=a.x;a.py=a.y;float t=Math.min(1f,a.t);a.x=a.sx+(a.ex-a.sx)*t;a.y=a.sy+(a.ey-a.sy)*t+height*0.13f*(1.25f-a.power)*t*t;
            // The arrow lands when its progress reaches 1, and the hit test uses the dropped
            // landing point, not the aim point.
            if(a.t>=1f){arrows.remove(i);play("arrow_hit.wav",0.95f+rnd()*0.12f,0.75f);vibrate(16);
                boolean hit=false;
                // Arrow damage ranges from 0.8 to 1.9, so a full draw scores a base of 190.
                if(targetsActive()) for(Target tg:targets) if(tg.alive&&Math.hypot(a.x-tg.x,a.y-tg.y)<tg.r){hitTarget(tg,a.x,a.y,0.8f+a.power*1.1f,now);hit=true;break;}
                if(!hit) combo=0;
                // An arrow leaves a stuck-arrow decal whether it hit or not.
                Decal dc=new Decal();dc.x=a.x;dc.y=a.y;dc.born=now;dc.type=1;decals.add(dc);
                for(int k=0;k<10;k++){float ang=rnd()*6.283f,speed=px(70)*(0.3f+rnd());addParticle(a.x,a.y,(float)Math.cos(ang)*speed,(float)Math.sin(ang)*speed,0.3f+rnd()*0.3f,px(2)+rnd()*px(3),hit?0xFFFFD166:0xFFC7A46B,true);} }
        }
        // Particles fall at 240 dp/s², lose horizontal speed, and are removed when their life runs
        // out.
        for(int i=parts.size()-1;i>=0;i--){Particle p=parts.get(i);p.life-=dt;if(p.life<=0)parts.remove(i);else{p.x+=p.vx*dt;p.y+=p.vy*dt;p.vy+=px(240)*dt;p.vx*=Math.exp(-dt*1.6f);}}
        // Shells fall faster than particles and are removed 1.1 s after ejection.
        for(int i=shells.size()-1;i>=0;i--){Shell s=shells.get(i);if(now-s.born>1100)shells.remove(i);else{float st=(now-s.born)/1000f;s.x+=s.vx*dt;s.y+=s.vy*dt;s.vy+=px(520)*dt;s.rot+=s.vr*dt;if(st>1f)shells.remove(i);}}
        // These lifetimes match the fade spans in drawDecals, drawTracers and drawFloatTexts, so
        // items are dropped just as they turn invisible.
        for(int i=decals.size()-1;i>=0;i--) if(now-decals.get(i).born>2600)decals.remove(i);
        for(int i=tracers.size()-1;i>=0;i--) if(now-tracers.get(i).born>90)tracers.remove(i);
        for(int i=floatTexts.size()-1;i>=0;i--) if(now-floatTexts.get(i).born>900)floatTexts.remove(i);
        // A dead target respawns 620 ms later at a new spot. Live ones bob up to 13 dp sideways
        // and 9 dp vertically around their anchor at different rates.
        for(Target t:targets){t.phase+=dt;if(!t.alive&&now-t.deadAt>620){resetTarget(t);t.alive=true;t.born=now;}t.x=t.x0+(float)Math.sin(t.phase*0.85f)*px(13);t.y=t.y0+(float)Math.sin(t.phase*1.25f+1.6f)*px(9);}
        // Three targets in bow mode, four for guns and none when targets are inactive; extras are
        // dropped from the end of the list.
        int want=targetsActive()?(mode==MODE_BOW?3:4):0;
        while(targets.size()<want) spawnTarget(now);
        while(targets.size()>want) targets.remove(targets.size()-1);
    }

    // ---- draw ----
    @Override protected void onDraw(Canvas c){
        // Returns without posting another frame, so the loop stays stopped until onHostResume
        // posts one.
        if(paused) return;
        // The simulation steps inside drawing, so its rate follows the display's frame rate.
        long now=SystemClock.uptimeMillis(); update(now);
        // The random shake shifts only the world layer; crosshair, HUD, fire button and settings
        // are drawn after restore and stay still.
        c.save(); if(shake>.25f) c.translate((rnd()-.5f)*shake,(rnd()-.5f)*shake);
        drawVignette(c); drawTargets(c,now); drawDecals(c,now); drawTracers(c,now); drawArrows(c); drawWeapon(c,now); drawParticles(c); drawShells(c,now); drawFloatTexts(c,now);
        c.restore();
        drawCrosshair(c,now); drawHud(c,now); drawFireButton(c,now); drawSettings(c);
        // Requests the next frame at once, keeping a continuous loop while not paused.
        postInvalidateOnAnimation();
    }
    /**
     * Darkens the edges with a radial gradient and adds dark bands behind the top buttons and
     * bottom panel; the gradients are rebuilt every frame.
     */
    private void drawVignette(Canvas c){pGlow.setShader(new RadialGradient(width/2f,height/2f,Math.max(width,height)*0.72f,0,Color.argb(125,0,0,0),Shader.TileMode.CLAMP));c.drawRect(0,0,width,height,pGlow);pGlow.setShader(null);
        pGlow.setShader(new LinearGradient(0,0,0,px(96),Color.argb(150,4,8,14),0,Shader.TileMode.CLAMP));c.drawRect(0,0,width,px(96),pGlow);pGlow.setShader(null);
        pGlow.setShader(new LinearGradient(0,height-px(105),0,height,0,Color.argb(170,4,8,14),Shader.TileMode.CLAMP));c.drawRect(0,height-px(105),width,height,pGlow);pGlow.setShader(null);}
    /**
     * Radial glow from the given colour at the centre to transparent at radius r; it skips radius
     * zero or less.
     */
    private void glow(Canvas c,float x,float y,float r,int col){if(r<=0)return;pGlow.setShader(new RadialGradient(x,y,r,col,0,Shader.TileMode.CLAMP));c.drawCircle(x,y,r,pGlow);pGlow.setShader(null);}

    /**
     * Targets grow from nothing to full size over 260 ms. The bow mode draws a swaying block with
     * a bullseye, and gun modes draw ringed targets with tick marks.
     */
    private void drawTargets(Canvas c,long now){
        if(!targetsActive()) return;
        for(Target t:targets){ if(!t.alive) continue; float age=now-t.born,pop=Math.min(1f,age/260f),r=t.r*pop; if(r<1)continue;
            glow(c,t.x,t.y,r*2.1f,Color.argb(70,90,220,255));
            if(mode==MODE_BOW){ float rr=r*2;
                // Sways the block up to 5° with the target's phase.
                c.save();c.translate(t.x,t.y);c.rotate((float)Math.sin(t.phase*0.6f)*5);
                pFill.setColor(0xE86A4C2A);c.drawRect(-r,-r,r,r,pFill);
                pFill.setColor(0xE85B9B3E);c.drawRect(-r,-r,r,-r+0.22f*rr,pFill);
                pFill.setColor(0xFF3E7A2C);for(int i=0;i<5;i++){float gx=-r+(i+0.3f)*rr/5f;c.drawRect(gx,-r,gx+0.07f*rr,-r+0.28f*rr,pFill);}
                pFill.setColor(0xFF6B4A2F);c.drawRect(0.55f*-r,0.05f*-r,0.35f*-r,r*0.4f,pFill);c.drawRect(r*0.32f,r*0.25f,r*0.48f,r*0.7f,pFill);
                pStroke.setColor(0xFFF2F2F2);pStroke.setStrokeWidth(px(2));c.drawCircle(0,0,0.52f*r,pStroke);
                pFill.setColor(0xFFE84141);c.drawCircle(0,0,0.34f*r,pFill);pFill.setColor(0xFFFFFFFF);c.drawCircle(0,0,0.16f*r,pFill);c.restore();
            } else {
                pFill.setColor(Color.argb(45,40,200,230));c.drawCircle(t.x,t.y,r,pFill);
                pStroke.setColor(Color.argb(215,130,240,255));pStroke.setStrokeWidth(px(2));c.drawCircle(t.x,t.y,r,pStroke);c.drawCircle(t.x,t.y,0.66f*r,pStroke);c.drawCircle(t.x,t.y,0.32f*r,pStroke);
                pFill.setColor(0xFFE85050);c.drawCircle(t.x,t.y,0.15f*r,pFill);
                pStroke.setStrokeWidth(px(1.4f));c.drawLine(t.x-1.15f*r,t.y,t.x-0.78f*r,t.y,pStroke);c.drawLine(t.x+0.78f*r,t.y,t.x+1.15f*r,t.y,pStroke);c.drawLine(t.x,t.y-1.15f*r,t.x,t.y-0.78f*r,pStroke);c.drawLine(t.x,t.y+0.78f*r,t.x,t.y+1.15f*r,pStroke);
            }
        }
    }
    /**
     * Decals fade linearly over 2600 ms. Type 0 is a bullet hole with two cracks; type 1 is an
     * arrow stuck at a tilt.
     */
    private void drawDecals(Canvas c,long now){
        for(Decal dc:decals){float a=1f-(now-dc.born)/2600f;if(a<=0)continue;
            if(dc.type==0){glow(c,dc.x,dc.y,px(13),Color.argb((int)(70*a),0,0,0));pFill.setColor(Color.argb((int)(220*a),12,14,18));c.drawCircle(dc.x,dc.y,px(4.5f),pFill);pStroke.setColor(Color.argb((int)(150*a),190,195,205));pStroke.setStrokeWidth(px(1));c.drawLine(dc.x-px(7),dc.y-px(5),dc.x+px(5),dc.y+px(7),pStroke);c.drawLine(dc.x+px(6),dc.y-px(6),dc.x-px(4),dc.y+px(6),pStroke);}
            else{pFill.setColor(Color.argb((int)(215*a),226,229,235));c.save();c.translate(dc.x,dc.y);c.rotate(-28);c.drawRect(-px(2),-px(26),px(2),px(6),pFill);pFill.setColor(Color.argb((int)(215*a),150,106,66));c.drawRect(-px(4),px(2),px(4),px(11),pFill);pFill.setColor(Color.argb((int)(215*a),240,240,240));c.drawRect(-px(7),-px(4),px(7),px(1),pFill);c.restore();}
        }
    }
    /**
     * Each tracer fades out over its 90 ms life.
     */
    private void drawTracers(Canvas c,long now){for(Tracer tr:tracers){float a=1f-(now-tr.born)/90f;if(a<=0)continue;pStroke.setColor(Color.argb((int)(150*a),255,225,150));pStroke.setStrokeWidth(px(2.2f));c.drawLine(tr.x1,tr.y1,tr.x2,tr.y2,pStroke);}}
    /**
     * Each arrow turns along its last step and shrinks to 20% by landing, so it seems to fly away.
     * Its glow shows only for the first 90% of the flight.
     */
    private void drawArrows(Canvas c){for(Arrow a:arrows){float t=Math.min(1f,a.t),s=1-0.8f*t;float ang=(float)Math.atan2(a.y-a.py,a.x-a.px)*180f/3.14159f,len=px(58)*s;c.save();c.translate(a.x,a.y);c.rotate(ang);c.scale(s,s);pFill.setColor(0xFF8B5A2B);c.drawRect(-px(29),-px(2),px(18),px(2),pFill);pFill.setColor(0xFFE6E9EE);c.drawRect(px(18),-px(3),px(29),px(3),pFill);pFill.setColor(0xFFB9C0CC);Path hd=new Path();hd.moveTo(px(29),-px(5));hd.lineTo(px(38),0);hd.lineTo(px(29),px(5));hd.close();c.drawPath(hd,pFill);pFill.setColor(0xFFF4F6FA);c.drawRect(-px(29),-px(7),-px(19),-px(2),pFill);c.drawRect(-px(29),px(2),-px(19),px(7),pFill);c.restore();if(t<0.9f)glow(c,a.x,a.y,len*0.7f,Color.argb(38,255,230,170));}}
    private void drawWeapon(Canvas c,long now){if(mode==MODE_BOW)drawBow(c,now);else drawGun(c,now);}

    /**
     * Draws the arm and hand, the bow sprite frame for the current charge, the string and nocked
     * arrow while drawing, and a spare-arrow icon. Recoil pushes the whole bow down.
     */
    private void drawBow(Canvas c,long now){
        float cx=width*0.80f,cy=height*0.72f+recoil*0.6f,bs=Math.min(width,height)*0.29f;
        c.save();c.translate(cx,cy);c.rotate(-15);pFill.setColor(0xFF00A2A2);c.drawRect(-px(26),px(58),px(26),height,pFill);pFill.setColor(0xFF007A7A);c.drawRect(px(12),px(58),px(26),height,pFill);pFill.setColor(0xFFC68B5E);c.drawRect(-px(23),px(16),px(23),px(66),pFill);pFill.setColor(0xFFA9714A);c.drawRect(-px(23),px(46),px(23),px(54),pFill);pFill.setColor(0xFFD9A477);c.drawRect(-px(18),px(10),px(18),px(24),pFill);c.restore();
        // Frame thresholds: up to 0.01 is standby, below 0.36 frame 1, below 0.72 frame 2, else
        // frame 3. A charge of 0.5 picks frame 2.
        int f=charge<=0.01f?0:(charge<0.36f?1:(charge<0.72f?2:3));Bitmap b=bowFrames[f];
        // Centring on (8,8) and scaling by bs/16 sizes a 16-pixel sprite to bs; the bow tilts
        // slightly and moves up-left as charge rises.
        if(b!=null){if(charge>=1f)glow(c,cx,cy,bs*0.85f,Color.argb(105,255,205,80));Matrix m=new Matrix();m.postTranslate(-8,-8);m.postScale(bs/16f,bs/16f);m.postRotate(-20+charge*5);m.postTranslate(cx-px(8)*charge,cy-px(10)*charge);c.drawBitmap(b,m,pPixel);}
        // The string pulls back by up to 30 dp with charge, and a guide line grows brighter as
        // charge rises.
        if(charge>0.02f){float ax=cx-px(8)*charge,ay=cy-px(10)*charge,pull=px(30)*charge;pStroke.setColor(0xFFF0F2F6);pStroke.setStrokeWidth(px(3));c.drawLine(ax-pull,ay+px(14),ax+px(30),ay-px(16),pStroke);pFill.setColor(0xFFDDE3EA);c.drawCircle(ax+px(30),ay-px(16),px(4),pFill);pFill.setColor(0xFFF5F7FA);c.save();c.translate(ax-pull,ay+px(14));c.rotate(-28);c.drawRect(-px(8),-px(2),px(2),px(2),pFill);c.drawRect(-px(8),-px(6),px(2),-px(2),pFill);c.restore();pStroke.setColor(Color.argb((int)(120+charge*100),255,220,120));pStroke.setStrokeWidth(px(2));c.drawLine(cx-0.32f*bs,cy-bs*0.34f,cx+0.28f*bs,cy+bs*0.34f,pStroke);}
        if(bArrow!=null){float s=px(26)/16f;Matrix m=new Matrix();m.postTranslate(-8,-8);m.postScale(s,s);m.postTranslate(width*.93f,height*.88f);c.drawBitmap(bArrow,m,pPixel);}
    }

    /**
     * The gun is scaled to 46% of screen width. During a reload, bell = sin(π×progress) peaks
     * mid-reload, tilting the gun up to 20° and lowering it up to 80 dp, so it dips and returns.
     */
    private void drawGun(Canvas c,long now){
        Bitmap b=(mode==MODE_M416)?bM416:bAkm;if(b==null)return;
        float bw=b.getWidth(),bh=b.getHeight();float sc=width*0.46f/bw;float cx=width*0.75f,cy=height-bh*sc*0.30f;
        float rp=reloading?Math.min(1f,(float)(now-reloadStart)/GUNS[mode].reloadMs):0,bell=reloading?(float)Math.sin(rp*3.14159f):0;
        // Each gun has its own resting tilt; recoil tips the muzzle up and pushes the gun down.
        float baseRot=(mode==MODE_M416)?10:-9,rot=baseRot-recoil*0.3f+bell*20,dy=recoil*0.85f+px(80)*bell;
        Matrix m=new Matrix();m.postTranslate(-bw/2,-bh/2);m.postScale(sc,sc);m.postRotate(rot);m.postTranslate(cx,cy+dy);c.drawBitmap(b,m,pFill);
        // A fixed point in the sprite's own coordinates is mapped through the same matrix. That
        // gives the on-screen muzzle point that shoot uses for tracers, shells and flash.
        float[] mp=(mode==MODE_M416)?new float[]{0.04f*bw,bh*0.45f}:new float[]{bw*0.10f,0.30f*bh};m.mapPoints(mp);muzzleX=mp[0];muzzleY=mp[1];
        // The magazine drops for the first half of the reload and rises back for the second.
        if(reloading){float mx=cx+px(20),my=cy+dy+px(40),fall=rp<0.5f?rp*2:0,rise=rp>=0.5f?1-(rp-0.5f)*2:1;c.save();c.translate(mx,my+px(120)*fall+px(70)*rise);c.rotate(55*fall-bell*12);pFill.setColor(0xFF2A2F36);c.drawRect(-px(10),-px(19),px(10),px(19),pFill);pFill.setColor(0xFF424A55);c.drawRect(-px(10),-px(19),px(10),-px(12),pFill);c.restore();}
        // A hand shape is drawn over the grip, placed in proportion to the scaled sprite.
        pFill.setColor(0xFF171C22);c.save();c.translate(cx+bw*sc*(mode==MODE_M416?0.16f:0.10f),cy+dy+bh*sc*(mode==MODE_M416?0.22f:0.16f));c.rotate(-9);c.drawRoundRect(new RectF(-px(30),-px(28),px(34),px(42)),px(10),px(10),pFill);pStroke.setColor(0xFF2D353E);pStroke.setStrokeWidth(px(2));for(int i=0;i<3;i++)c.drawLine(-px(24),-px(16)+i*px(15),px(28),-px(16)+i*px(15),pStroke);c.restore();
        // Draws a twelve-point star with alternating long and short rays at randomised angles,
        // plus a bright core. Its size and alpha follow muzzleT.
        if(muzzleT>0.01f){float r=px(40)*(0.55f+rnd()*0.45f)*muzzleT;glow(c,muzzleX,muzzleY,r*2.4f,Color.argb((int)(150*muzzleT),255,185,70));Path st=new Path();for(int i=0;i<12;i++){float ang=i*3.14159f/6+rnd()*0.15f,rr=(i%2==0)?r:0.42f*r,px2=muzzleX+(float)Math.cos(ang)*rr,py2=muzzleY+(float)Math.sin(ang)*rr;if(i==0)st.moveTo(px2,py2);else st.lineTo(px2,py2);}st.close();pFill.setColor(Color.argb((int)(235*muzzleT),255,226,130));c.drawPath(st,pFill);pFill.setColor(Color.argb((int)(230*muzzleT),255,255,235));c.drawCircle(muzzleX,muzzleY,0.32f*r,pFill);} 
    }

    /**
     * Particles fade with remaining life and shrink to 40% of their size.
     */
    private void drawParticles(Canvas c){for(Particle p:parts){float a=clamp(p.life/p.max,0,1);pFill.setColor(Color.argb((int)(Color.alpha(p.color)*a),Color.red(p.color),Color.green(p.color),Color.blue(p.color)));float s=p.size*(0.4f+0.6f*a);if(p.square)c.drawRect(p.x-s,p.y-s,p.x+s,p.y+s,pFill);else c.drawCircle(p.x,p.y,s,pFill);}}
    private void drawShells(Canvas c,long now){for(Shell s:shells){float a=1f-(now-s.born)/1100f;if(a<=0)continue;c.save();c.translate(s.x,s.y);c.rotate(s.rot);pFill.setColor(Color.argb((int)(235*a),214,165,74));c.drawRect(-px(6),-px(2.5f),px(6),px(2.5f),pFill);pFill.setColor(Color.argb((int)(235*a),255,214,120));c.drawRect(-px(6),-px(2.5f),px(-3),px(2.5f),pFill);c.restore();}}
    private void drawFloatTexts(Canvas c,long now){for(FloatText f:floatTexts){float a=1f-(now-f.born)/900f;if(a<=0)continue;int col=Color.argb((int)(Color.alpha(f.color)*a),Color.red(f.color),Color.green(f.color),Color.blue(f.color));text(c,f.s,f.x,f.y-(1f-a)*px(38),px(20),col,tfBold,Paint.Align.CENTER);}}
    /**
     * Gap = 9 dp + spread×15 dp + recoil×0.25, so the crosshair opens during bursts. A red X shows
     * for 260 ms after a hit, and the bow adds a charge ring that sweeps clockwise from the top.
     */
    private void drawCrosshair(Canvas c,long now){boolean marked=now-hitMark<260;int fg=marked?0xFFFF6B6B:0xFFF2F6FA;float gap=px(9)+spread*px(15)+recoil*0.25f,len=px(11);pStroke.setColor(fg);pStroke.setStrokeWidth(px(2.2f));c.drawLine(aimX-gap-len,aimY,aimX-gap,aimY,pStroke);c.drawLine(aimX+gap,aimY,aimX+gap+len,aimY,pStroke);c.drawLine(aimX,aimY-gap-len,aimX,aimY-gap,pStroke);c.drawLine(aimX,aimY+gap,aimX,aimY+gap+len,pStroke);pFill.setColor(fg);c.drawCircle(aimX,aimY,px(1.8f),pFill);if(marked){pStroke.setStrokeWidth(px(2.4f));c.drawLine(aimX-px(7),aimY-px(7),aimX-px(2),aimY-px(2),pStroke);c.drawLine(aimX+px(7),aimY-px(7),aimX+px(2),aimY-px(2),pStroke);c.drawLine(aimX-px(7),aimY+px(7),aimX-px(2),aimY+px(2),pStroke);c.drawLine(aimX+px(7),aimY+px(7),aimX+px(2),aimY+px(2),pStroke);}if(mode==MODE_BOW&&charge>0.01f){RectF arc=new RectF(aimX-px(27),aimY-px(27),aimX+px(27),aimY+px(27));pStroke.setColor(Color.argb(120,255,255,255));pStroke.setStrokeWidth(px(2));c.drawArc(arc,-90,360,false,pStroke);pStroke.setColor(charge>=1f?0xFFFFC94D:0xFFFFA53D);pStroke.setStrokeWidth(px(3.4f));c.drawArc(arc,-90,charge*360,false,pStroke);} }

    /**
     * Accuracy is rounded hits/shots and shows 0 before any shot; with targets inactive it shows a
     * free-fire label instead.
     */
    private void drawHud(Canvas c,long now){
        // The box turns reddish while a long-press reset is pending.
        roundRect(c,hudRect,px(10),hudDownAt>0?Color.argb(210,60,30,18):Color.argb(160,10,16,24));
        int acc=shots==0?0:Math.round(hits*100f/shots);
        text(c,"得分 "+score+"   连击 x"+combo,hudRect.left+px(12),hudRect.top+px(17),px(14),0xFFFFD166,tfBold,Paint.Align.LEFT);
        String gun=mode==MODE_BOW?"MC 弓箭":GUNS[mode].name;
        String accLabel = targetsActive() ? ("命中 "+acc+"%") : "自由射击";
        text(c,gun+"  ·  "+accLabel+"  ·  "+shots+" 发",hudRect.left+px(12),hudRect.top+px(38),px(12),0xFFC9D4E2,tfNorm,Paint.Align.LEFT);
        text(c,"长按清零 · 战绩自动保存",hudRect.left+px(12),hudRect.bottom+px(14),px(10),0xFF8FA0B2,tfNorm,Paint.Align.LEFT);
        // Labels and colours are in mode-index order; the current mode's button is drawn active.
        String[] labels={"MC 弓箭","M416","AKM"};int[] ac={0xFF8BD45A,0xFF7CD8FF,0xFFFFB066};for(int i=0;i<3;i++)button(c,modeRects[i],labels[i],mode==i,ac[i]);
        button(c,backRect,"←",false,0xFFFFFFFF);
        button(c,settingsRect,"设置",false,0xFF9FE8FF);
        drawBottomPanel(c,now);
        // 开局操作提示，最后 0.7 秒渐隐
        if(now<firstHintUntil){float a2=clamp((firstHintUntil-now)/700f,0,1);String hint; if(fixedAim) hint=(mode==MODE_BOW)?"准心已锁定中央 · 按住右下角按钮蓄力，松手放箭":"准心已锁定中央 · 按住右下角按钮连发";
            else hint=(mode==MODE_BOW)?"按住屏幕拉弓蓄力 · 松手放箭 · 准心跟随手指":"按住屏幕连发 · 准心跟随手指 · 右上角设置可调全部选项";
            text(c,hint,width/2f,height*0.74f,px(15),Color.argb((int)(230*a2),240,246,255),tfBold,Paint.Align.CENTER);}
        // Covers the centre until the camera is ready; the text changes when permission was
        // denied.
        if(!cameraReady){RectF box=new RectF(width/2f-px(170),height/2f-px(52),width/2f+px(170),height/2f+px(52));roundRect(c,box,px(14),Color.argb(205,10,16,24));text(c,cameraDenied?"未获得相机权限":"相机启动中…",width/2f,height/2f-px(14),px(18),0xFFFFFFFF,tfBold,Paint.Align.CENTER);text(c,cameraDenied?"可在系统设置开启权限，游戏仍可游玩":"授予相机权限后即可看到实景战场",width/2f,height/2f+px(15),px(12),0xFFB8C4D4,tfNorm,Paint.Align.CENTER);}
    }
    /**
     * The bow shows a charge bar split into thirds with its percentage. Guns show the round count
     * (or ∞), the magazine size, one pip per round and a reload button with a progress strip.
     */
    private void drawBottomPanel(Canvas c,long now){
        roundRect(c,panelRect,px(14),Color.argb(175,10,16,24));
        if(mode==MODE_BOW){RectF bar=new RectF(panelRect.left+px(14),panelRect.top+px(15),panelRect.right-px(14),panelRect.top+px(30));roundRect(c,bar,px(7),Color.argb(190,30,36,46));float fw=bar.width()*charge;if(fw>0){RectF fillR=new RectF(bar.left,bar.top,bar.left+fw,bar.bottom);int fc=charge>=1f?0xFFFFC94D:(charge>0.66f?0xFFFF9A3D:0xFFFFD166);roundRect(c,fillR,px(7),fc);}pStroke.setColor(Color.argb(120,255,255,255));pStroke.setStrokeWidth(px(1.5f));for(int i=1;i<3;i++){float x=bar.left+bar.width()*i/3f;c.drawLine(x,bar.top,x,bar.bottom,pStroke);}String t=charge>=1f?"满蓄  MAX":"蓄力 "+Math.round(charge*100)+"%";text(c,t,panelRect.centerX(),panelRect.bottom-px(14),px(13),charge>=1f?0xFFFFC94D:0xFFE7EDF5,tfBold,Paint.Align.CENTER);}
        else{Gun g=GUNS[mode];String big=infiniteAmmo?"∞":String.valueOf(ammo);text(c,big,panelRect.left+px(26),panelRect.centerY(),px(30),infiniteAmmo?0xFFFFD166:(ammo>0?0xFFFFFFFF:0xFFFF6B6B),tfMono,Paint.Align.CENTER);text(c,infiniteAmmo?"无限":("/ "+g.mag),panelRect.left+px(62),panelRect.centerY()+px(2),px(14),0xFF9FAFBE,tfBold,Paint.Align.LEFT);float bx=panelRect.left+px(100),bw=(reloadRect.left-bx-px(16))/g.mag;int shown=infiniteAmmo?g.mag:ammo;for(int i=0;i<g.mag;i++){float l=bx+i*bw;pFill.setColor(i<shown?g.accent:Color.argb(70,160,170,185));c.drawRect(l,panelRect.top+px(17),l+Math.max(px(2),bw*0.65f),panelRect.bottom-px(17),pFill);} String btn=infiniteAmmo?"无限弹药":(reloading?"换弹中…":"换弹");button(c,reloadRect,btn,reloading&&!infiniteAmmo,g.accent);if(reloading){float rp=clamp((float)(now-reloadStart)/g.reloadMs,0,1);RectF pr=new RectF(reloadRect.left,reloadRect.bottom+px(2),reloadRect.left+reloadRect.width()*rp,reloadRect.bottom+px(5));pFill.setColor(g.accent);c.drawRect(pr,pFill);} }
    }

    // ---- 右侧开火按钮（固定准心模式）：按住开火 / 蓄力 ----
    private void drawFireButton(Canvas c,long now){
        // Only fixed-aim mode shows the fire button, and it hides while the settings overlay is
        // open.
        if(!fixedAim||settingsOpen) return;
        float cx=fireRect.centerX(), cy=fireRect.centerY(), r=fireRect.width()*0.5f;
        // holding here can only come from a press inside the button, since fixed aim ignores other
        // play-area touches.
        boolean active=holding;
        int accent=(mode==MODE_BOW)?0xFF8BD45A:GUNS[mode].accent;
        pFill.setColor(active?Color.argb(225,58,30,18):Color.argb(170,12,18,26));
        c.drawCircle(cx,cy,r,pFill);
        pStroke.setColor(active?accent:Color.argb(185,150,200,225));
        pStroke.setStrokeWidth(px(3));c.drawCircle(cx,cy,r,pStroke);
        if(mode==MODE_BOW&&charge>0.01f){
            RectF arc=new RectF(cx-r+px(7),cy-r+px(7),cx+r-px(7),cy+r-px(7));
            pStroke.setColor(charge>=1f?0xFFFFC94D:0xFFFFA53D);pStroke.setStrokeWidth(px(5));c.drawArc(arc,-90,charge*360,false,pStroke);
        }
        text(c,(mode==MODE_BOW)?"蓄力":"开火",cx,cy-px(2),px(22),active?accent:0xFFF2F6FA,tfBold,Paint.Align.CENTER);
        String sub=(mode==MODE_BOW)?(active?(charge>=1f?"满蓄 · 松手放箭":"松开即射"):"按住拉弓"):(active?"连发中…":"按住连发");
        text(c,sub,cx,cy+px(22),px(11),0xFFB8C4D4,tfNorm,Paint.Align.CENTER);
    }

    // ---- settings ----
    private void drawSettings(Canvas c){
        // Drawn last so it covers everything, with a dimmed full-screen backdrop.
        if(!settingsOpen)return;
        pFill.setColor(Color.argb(155,0,0,0));c.drawRect(0,0,width,height,pFill);
        roundRect(c,settingsPanelRect,px(16),0xF20F1620);
        pStroke.setColor(Color.argb(150,140,170,200));pStroke.setStrokeWidth(px(1.5f));c.drawRoundRect(settingsPanelRect,px(16),px(16),pStroke);
        text(c,"设置",settingsPanelRect.left+px(22),settingsPanelRect.top+px(24),px(20),0xFFFFFFFF,tfBold,Paint.Align.LEFT);
        button(c,settingsCloseRect,"✕",false,0xFF9FE8FF);
        float mg=px(22),lx=settingsPanelRect.left+mg,rx=settingsPanelRect.right-mg,sy=settingsPanelRect.top+px(52);
        text(c,fixedAim?"准心跟随倍率（锁定中）":"准心跟随倍率",lx,sy,px(14),0xFFE8EEF6,tfBold,Paint.Align.LEFT);
        text(c,String.format("%.2f×",sensitivity),rx,sy,px(14),0xFFFFC94D,tfMono,Paint.Align.RIGHT);
        roundRect(c,sliderRect,px(6),0xFF2A3440);
        // Maps sensitivity 0.5–1.5 to a fill fraction of 0–1 for the slider bar and knob.
        float frac=clamp((sensitivity-0.5f)/(1.5f-0.5f),0,1);
        RectF sf=new RectF(sliderRect.left,sliderRect.top,sliderRect.left+sliderRect.width()*frac,sliderRect.bottom);roundRect(c,sf,px(6),0xFFF2A900);
        pFill.setColor(0xFFFFFFFF);c.drawCircle(sf.right,sliderRect.centerY(),px(9),pFill);
        pFill.setColor(0xFFF2A900);c.drawCircle(sf.right,sliderRect.centerY(),px(5),pFill);
        for(int i=0;i<6;i++){
            RectF r=toggleRects[i];roundRect(c,r,px(9),Color.argb(28,255,255,255));
            text(c,TOGGLE_NAMES[i],r.left+px(12),r.centerY(),px(14),0xFFE8EEF6,tfBold,Paint.Align.LEFT);
            boolean on;String onTxt,offTxt;
            // Row 0 shows targetsActive, so under fixed aim it reads off and is labelled as locked
            // both ways, even if showTargets is on.
            switch(i){case 0:on=targetsActive();onTxt=fixedAim?"锁定":(on?"显示":"隐藏");offTxt=fixedAim?"锁定":"隐藏";break;
                case 1:on=autoReload;onTxt="开启";offTxt="关闭";break;
                case 2:on=infiniteAmmo;onTxt="无限";offTxt="正常";break;
                case 3:on=!muted;onTxt="开启";offTxt="静音";break;
                // Reads the camera direction live from the host on each draw.
                case 4:on=host.isFrontFacing();onTxt="前置";offTxt="后置";break;
                default:on=fixedAim;onTxt="锁定";offTxt="跟随";break;}
            RectF sw=new RectF(r.right-px(76),r.centerY()-px(12),r.right-px(8),r.centerY()+px(12));
            roundRect(c,sw,px(11),on?0xFFF2A900:0xFF3A4450);
            text(c,on?onTxt:offTxt,sw.centerX(),sw.centerY(),px(11),on?0xFF101820:0xFFC2CDD9,tfBold,Paint.Align.CENTER);
        }
        text(c,"作者：哔哩哔哩 @示例作者",settingsPanelRect.centerX(),settingsPanelRect.bottom-px(31),px(12),0xFFFFC94D,tfBold,Paint.Align.CENTER);
        text(c,fixedAim?"固定准心模式下靶子自动隐藏 · 设置自动保存":"设置自动保存 · 点击面板外或 ✕ 关闭",settingsPanelRect.centerX(),settingsPanelRect.bottom-px(13),px(11),0xFF93A2B4,tfNorm,Paint.Align.CENTER);
    }

    // ---- helpers ----
    private void button(Canvas c,RectF r,String t,boolean active,int accent){roundRect(c,r,px(10),active?Color.argb(225,22,28,38):Color.argb(155,12,18,26));if(active){pStroke.setColor(accent);pStroke.setStrokeWidth(px(2));c.drawRoundRect(r,px(10),px(10),pStroke);}text(c,t,r.centerX(),r.centerY(),px(13),active?accent:0xFFD7DEE8,tfBold,Paint.Align.CENTER);}
    /**
     * Fills a rounded rectangle through the shared fill paint.
     */
    private void roundRect(Canvas c,RectF r,float rad,int color){pFill.setColor(color);c.drawRoundRect(r,rad,rad,pFill);}
    /**
     * Centres text vertically on y by shifting the baseline by half of ascent+descent; horizontal
     * placement follows align.
     */
    private void text(Canvas c,String s,float x,float y,float size,int color,Typeface tf,Paint.Align align){pText.setColor(color);pText.setTextSize(size);pText.setTypeface(tf);pText.setTextAlign(align);Paint.FontMetrics fm=pText.getFontMetrics();c.drawText(s,x,y-(fm.ascent+fm.descent)/2f,pText);}  

    /**
     * sx,sy and ex,ey are the flight's start and end; x,y is the current point and px,py the
     * previous one. t is progress over dur seconds, and power is the clamped charge.
     */
    static class Arrow{float sx,sy,ex,ey,x,y,px,py,t,dur,power;}
    /**
     * life counts down in seconds from max; square picks a square over a circle when drawn.
     */
    static class Particle{float x,y,vx,vy,life,max,size;int color;boolean square;}
    /**
     * Ejected casing with velocity, rotation and spin in degrees per second; it lives 1100 ms.
     */
    static class Shell{float x,y,vx,vy,rot,vr;long born;}
    /**
     * type 0 is a bullet hole and type 1 a stuck arrow; both live 2600 ms.
     */
    static class Decal{float x,y;long born;int type;}
    /**
     * Line from the muzzle to the impact point, shown for 90 ms.
     */
    static class Tracer{float x1,y1,x2,y2;long born;}
    /**
     * Score popup that rises 38 dp while fading over 900 ms.
     */
    static class FloatText{String s;int color;float x,y;long born;}
}

/*
 * Runs a camera screen that samples a preview frame about every 100 ms, finds at most one face in
 * it with the platform FaceDetector, draws corner brackets round it, and on a shutter tap crops
 * the face, runs a five-second progress ring and then shows a result card with a randomly drawn
 * weight. A gallery picture can stand in for the camera: a background task searches it under up to
 * eight orientations, then feeds the same crop. Flags such as needScan, uploadPhoto and
 * imageUploaded, and the face fields fpx, fpy and distance, are shared by these paths. Nothing
 * past the permission screen is built unless camera permission was held at creation.
 */
package com.ixritec.face.scanner.weight;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.FaceDetector;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKCaptchaDialog;
import com.vk.sdk.dialogs.VKShareDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance receives the surface, preview-frame, autofocus and accelerometer callbacks, and all
 * of them read and write the same fields. The camera is opened from onResume on the main thread,
 * so per the Camera API the preview frames arrive on the main looper and touch views directly.
 */
public class MainActivity extends ActionBarActivity implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback, SensorEventListener {
    /**
     * Permission scope requested from VK through VKSdk.authorize whenever postVKWall or the
     * token-expired callback finds no usable session.
     */
    private final static String[] sMyScope = new String[]{
            "wall",
            "photos",
            "nohttps"
    };
    /**
     * TAG, VK_ID and FOLDER are loaded from string resources only in the permitted branch of
     * onCreate; on the permission screen they stay empty, so onStart and onStop log with an empty
     * tag.
     */
    private String TAG = "";
    private String VK_ID = "";
    private String FOLDER = "";

    /**
     * Rotation angles that SearchFace tries in this order (0, 90, -90, 180), first unmirrored and
     * then mirrored, for up to eight detection attempts.
     */
    ArrayList<Integer> degrees;
    /**
     * Delay in ms before the analysis overlay gives way to the result card; it is posted as
     * WAITING + 200, which is 5200 ms after the shutter tap.
     */
    private final int WAITING = 5000;
    /**
     * Upper bound in ms on the loading overlay: hideLoad runs after this delay even if the
     * interstitial never reports onAdLoaded.
     */
    private final int AD_WAITING = 5000;
    private final int DIALOG_WAITING = 1000;
    /**
     * Snapshot of the finished result card, taken in shotUpdater. The save, share, Instagram and
     * VK buttons read it, and it stays null until the first result, so those buttons do nothing
     * (or VK posts with no image) before that.
     */
    private Bitmap bitmap = null;
    private Bitmap bbitmap = null;
    /**
     * Latest sampled preview frame after rotation, mirroring and scaling to the preview surface
     * size. fpx, fpy and distance from setFace are in this bitmap's pixel space, which is why the
     * shutter crop can use them on it directly.
     */
    private Bitmap cam_bmp;
    private File imageFile;
    /**
     * Incremented on every preview frame; watchdogRun copies it into old_watchdog every 500 ms
     * while scanning, and equal values on the next tick mean no frame arrived in that span.
     */
    private long watchdog = 0;
    private long old_watchdog = 0;
    private boolean camInited = false;

    private String vk_text = "";
    private String vk_title = "";
    private String vk_link = "";

    /**
     * Face midpoint of the latest detection, one entry since count is clamped to 1. setFace writes
     * it for camera frames and setFacePhoto for gallery images; it stays null until some face is
     * found, which is why the shutter tap first checks count > 0.
     */
    private int fpx[] = null;
    private int fpy[] = null;
    private int fpx_eye[] = null;
    private int fpy_eye[] = null;
    private Bitmap vk_bitmap;
    private Bitmap photo_bmp_temp;

    /**
     * One and a half times the detector's eye distance. setFace uses it as the half-side of the
     * drawn bracket square, and the shutter tap uses three times it as the side of the cropped
     * square.
     */
    private float distance = 0;
    private float eyesdist = 0;
    /**
     * Faces found in the most recent detection, clamped to 1 when any are found and set to 0 at
     * the start of each detection; the shutter tap needs it above zero.
     */
    private int count = 0;

    private SurfaceView mCamSV;
    private SurfaceHolder mCamSH;
    private Camera mCam;
    // for sensor
    private SensorManager senSensorManager;
    private Sensor senAccelerometer;

    /**
     * True from the Start button until the shutter tap or repeat. It gates face detection in
     * setFace, stall checks in watchdogRun and the tilt hint in onSensorChanged.
     */
    private boolean needScan = false;
    /**
     * Ratio of menu width to result-card side: makeScreen divides the menu width by it, so a 1080
     * px menu gives a 981 px card, and (KS - 1) / 2 of the card side becomes the gap before the
     * lower panel.
     */
    private final float KS = 1.1f;
    /**
     * Size of every FaceDetector face array and detector limit, so each detection reports at most
     * one face.
     */
    private final int MAX_FACES = 1;

    // screen flags
    private int state = 0;
    private int screen = 0;
    private boolean needStart = false;
    private boolean startFlg = true;
    /**
     * Set by findUpdater every 100 ms and cleared by onPreviewFrame when it converts a frame, so
     * at most one frame is decoded per tick however fast the camera delivers them.
     */
    private boolean screenshot = false;
    /**
     * Lets the shutter sound start only once per tap; it is cleared while the sound is started and
     * set again once the analysis overlay is shown.
     */
    private boolean checkPhoto = true;
    /**
     * Preview surface size computed in surfaceCreated from the preview aspect ratio.
     */
    private int w, h;
    private RelativeLayout.LayoutParams lp = null;
    /**
     * Centre of the last face found, or -1000 on both axes after a detection with no face.
     */
    private float ox = 0, oy = 0;
    private int DELTA = 20;

    /**
     * Decode options for sampled frames; onCreate sets RGB_565, the only bitmap format the
     * platform FaceDetector accepts.
     */
    BitmapFactory.Options options = new BitmapFactory.Options();
    /**
     * Starts at the back camera and is switched to the front one in onCreate when the device has
     * more than one camera; the switch button then toggles it.
     */
    private int currentCameraId = CameraInfo.CAMERA_FACING_BACK;
    private String result_str = "";
    private Bitmap photo_bmp;
    private int news_counter = 0;

    Timer timer;
    DonutProgress donutProgress;
    private MediaPlayer end;
    private MediaPlayer camera_click;
    ImageView start_scan;
    private SharedPreferences sPref;

    private boolean startAD = true;
    public InterstitialAd interstitial;

    public Tracker newTracker;
    ProgressDialog progressD;
    private String[] results;
    private ArrayList<Integer> rImages;
    /**
     * Request code of the gallery pick started by the gallery button and matched in
     * onActivityResult.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    boolean previewing = false;
    /**
     * True while a gallery image is the face source. onPreviewFrame ignores frames, the tilt hint
     * stops updating, and the shutter crops photo_bmp instead of cam_bmp.
     */
    boolean uploadPhoto = false;
    /**
     * Set by onActivityResult when the picked image decoded; onResume then posts the face search,
     * and SearchFace clears it when done so a later resume does not search again.
     */
    boolean imageUploaded = false;
    int allClickCounts = 0;
    /**
     * Counts Start presses and splits the interstitial: odd games show it when Start is pressed,
     * even games when the result appears, so games 1 and 2 each get one at a different point.
     */
    private int countGames = 0;
    private boolean showAdv = false;
    /**
     * True only when camera permission was held in onCreate. Views, sensors, players and handlers
     * are set up only then, so every lifecycle method checks it before touching them.
     */
    private boolean inited = false;

    /**
     * Code 108 is the camera request: granting it recreates the activity so onCreate runs again
     * and builds the full screen. Code 109 is the storage request from checkWritePermission; no
     * action follows, and the user taps the share or save button again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 108: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    recreate();
                } else {
                }
                return;
            }
            case 109: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
                return;
            }
        }
    }

    /**
     * Returns true only when write access is already held. When it is denied the request dialog
     * opens and false is returned, so the tapped save or share action is skipped this time.
     */
    private boolean checkWritePermission() {
        boolean permission = false;
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    109);
        } else {
            permission = true;
        }
        return permission;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without camera permission only the permission layout is shown, its button asks again,
        // and inited stays false so the rest of the class stays dormant until recreate.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, 108);
            setContentView(R.layout.activity_must);
            findViewById(R.id.allow_but).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, 108);
                }
            });
        } else {
            inited = true;
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_main);

            setTip();

            TAG = getResources().getString(R.string.log_tag);
            VK_ID = getResources().getString(R.string.vk_id);
            FOLDER = getResources().getString(R.string.folder);

            // First stall check after 100 ms; watchdogRun then reposts itself every 500 ms.
            watchdogHdl.postDelayed(watchdogRun, 100);
            senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

            VKUIHelper.onCreate(this);
            // Registers sdkListener, which drives the authorize-then-post round trip used by
            // postVKWall.
            VKSdk.initialize(sdkListener, VK_ID);

            // Store page link for this package, attached to VK posts and passed as text in the
            // Facebook share.
            vk_link = "https://play.google.com/store/apps/details?id=" + this.getPackageName();


            findViewById(R.id.info_anal).setVisibility(View.VISIBLE);

            // The interstitial is reloaded each time it is closed, so showAdRun finds a loaded ad
            // on later calls instead of showing nothing.
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(getString(R.string.banner_inter));
            final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            String[] testers = getResources().getStringArray(R.array.testersId);
            for (int i = 0; i < testers.length; i++) {
                adRequestBuilder.addTestDevice(testers[i]);
            }
            final AdRequest adRequest = adRequestBuilder.build();
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    interstitial.loadAd(adRequest);
                }

                @Override
                public void onAdLoaded() {
                    // The loading overlay is hidden as soon as an ad has loaded, or after
                    // AD_WAITING by the handler below, whichever comes first; hideLoad can run
                    // twice without harm to the layout.
                    hideLoad();
                }
            });
            interstitial.loadAd(adRequest);

            AdView adView = (AdView) this.findViewById(R.id.adVi);
            AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();
            for (int i = 0; i < testers.length; i++) {
                adRequestBannerBuilder.addTestDevice(testers[i]);
            }
            AdRequest adRequestBanner = adRequestBannerBuilder.build();
            adView.loadAd(adRequestBanner);

            Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(),
                    "fonts/MYRIADPROCOND.OTF");
            ((TextView) findViewById(R.id.menu_start_button)).setTypeface(tf);
            ((TextView) findViewById(R.id.menu_more_button)).setTypeface(tf);
            ((TextView) findViewById(R.id.loading_text)).setTypeface(tf);
            ((TextView) findViewById(R.id.topbar_text)).setTypeface(tf);
            ((TextView) findViewById(R.id.start_anal_text)).setTypeface(tf);
            ((TextView) findViewById(R.id.stop_anal_text)).setTypeface(tf);
            ((TextView) findViewById(R.id.tip)).setTypeface(tf);
            ((TextView) findViewById(R.id.portrait_text)).setTypeface(tf);
            ((TextView) findViewById(R.id.tresult1)).setTypeface(tf);
            ((TextView) findViewById(R.id.tresult)).setTypeface(tf);

            Handler adHdl = new Handler();
            adHdl.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoad();
                }
            }, AD_WAITING);

            newTracker = ((GoogleAnalyticsApp) getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
            newTracker.send(new HitBuilders.AppViewBuilder().build());
            // Starts the 100 ms frame-sampling loop. onDestroy ends it.
            findHdl.post(findUpdater);

            // The two sounds are created once and rewound with seekTo(0) before each play, then
            // released in onDestroy.
            end = MediaPlayer.create(this, R.raw.ok);
            camera_click = MediaPlayer.create(this, R.raw.camera_click);
            // Pulses the analysing label between half and full opacity, reversing every second,
            // without end.
            AlphaAnimation aa = new AlphaAnimation(0.5f, 1);
            aa.setRepeatCount(Animation.INFINITE);
            aa.setRepeatMode(Animation.REVERSE);
            aa.setDuration(1000);

            findViewById(R.id.analyzing).startAnimation(aa);

            donutProgress = (DonutProgress) findViewById(R.id.donut_progress);
            degrees = new ArrayList<Integer>();
            degrees.add(0);
            degrees.add(90);
            degrees.add(-90);
            degrees.add(180);
            // Empty listeners on the loading and menu overlays make them consume taps so the
            // controls beneath do not react.
            findViewById(R.id.loading).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                }
            });

            findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                }
            });

            // Opens a picker for images; the chosen picture comes back through onActivityResult
            // with RESULT_LOAD_IMAGE and is searched on the next onResume.
            findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    newTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Click button")
                            .setAction("Choose from gallery").build());
                    findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
                    Intent i = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    i.setType("image/*");

                    startActivityForResult(
                            Intent.createChooser(i, "Select Picture"),
                            RESULT_LOAD_IMAGE);
                }
            });


            findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Acts only while scanning, with a face counted and the button at full
                    // opacity; setFace and SearchFace raise the alpha to 1 only when a face is
                    // found, so the alpha doubles as the ready flag.
                    if (needScan && count > 0 && findViewById(R.id.photo).getAlpha() == 1) {
                        // Clearing needScan stops setFace from overwriting fpx, fpy and distance
                        // before the crop below uses them, and makes a second tap do nothing.
                        needScan = false;
                        if (checkPhoto) {
                            if (camera_click.isPlaying()) {
                                camera_click.pause();
                            }
                            camera_click.seekTo(0);
                            camera_click.start();
                            checkPhoto = false;
                        }
                        int myWeight = 0;


                        // The shown weight is drawn at random, not taken from the image: below
                        // 0.05 gives 101 to 120, below 0.2 gives 51 to 100, below 0.45 gives 20 to
                        // 29, and the rest give 30 to 50, so the bands have 5, 15, 25 and 55
                        // percent odds.
                        double rand = Math.random();
                        if (rand < 0.05) {
                            myWeight = new Random().nextInt(20) + 101;
                        } else if (rand < 0.2) {
                            myWeight = new Random().nextInt(50) + 51;
                        } else if (rand < 0.45) {
                            myWeight = new Random().nextInt(10) + 20;

                        } else {
                            myWeight = new Random().nextInt(21) + 30;
                        }

                        ((TextView) findViewById(R.id.tresult)).setText(String.valueOf(myWeight) + getString(R.string.kilo));
                        Bitmap cutface = null;


                        if (uploadPhoto == false) {

                            // The crop is a square of side 3 x distance, centred on the face
                            // horizontally and starting 1.2 x distance above the midpoint, so more
                            // lies below the centre. Eyes 40 px apart give distance 60; with
                            // midpoint (300, 400) the square is 180 px at left 210, top 328.
                            float aspect = 3.0f;


                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                    1, 1);
                            lp.topMargin = (int) (fpy[0]
                                    - distance * 0.8 * aspect / 2.0);
                            lp.leftMargin = (int) ((fpx[0] - distance * aspect / 2));
                            lp.height = (int) ((distance * aspect));
                            lp.width = (int) ((distance * aspect));
                            // Negative margins are moved to 0 without shrinking the square, then
                            // width and height are trimmed to the bitmap edge, so
                            // Bitmap.createBitmap gets a rectangle inside cam_bmp.
                            if (lp.topMargin < 0) {
                                lp.topMargin = 0;
                            }
                            if (lp.leftMargin < 0) {
                                lp.leftMargin = 0;

                            }
                            if (lp.topMargin + lp.height > cam_bmp.getHeight()) {
                                lp.height = cam_bmp.getHeight()
                                        - lp.topMargin;

                            }
                            if (lp.leftMargin + lp.width > cam_bmp.getWidth()) {
                                lp.width = cam_bmp.getWidth()
                                        - lp.leftMargin;

                            }
                            cutface = Bitmap.createBitmap(cam_bmp,
                                    lp.leftMargin,
                                    lp.topMargin,
                                    lp.width,
                                    lp.height);


                        } else {
                            // Same crop as above, applied to photo_bmp, the gallery image in the
                            // orientation where SearchFace found the face.
                            float aspect = 3.0f;


                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                    1, 1);
                            lp.topMargin = (int) (fpy[0]
                                    - distance * 0.8 * aspect / 2.0);
                            lp.leftMargin = (int) ((fpx[0] - distance * aspect / 2));
                            lp.height = (int) ((distance * aspect));
                            lp.width = (int) ((distance * aspect));
                            if (lp.topMargin < 0) {
                                lp.topMargin = 0;
                            }
                            if (lp.leftMargin < 0) {
                                lp.leftMargin = 0;

                            }
                            if (lp.topMargin + lp.height > photo_bmp.getHeight()) {
                                lp.height = photo_bmp.getHeight()
                                        - lp.topMargin;

                            }
                            if (lp.leftMargin + lp.width > photo_bmp.getWidth()) {
                                lp.width = photo_bmp.getWidth()
                                        - lp.leftMargin;

                            }
                            cutface = Bitmap.createBitmap(photo_bmp,
                                    lp.leftMargin,
                                    lp.topMargin,
                                    lp.width,
                                    lp.height);
                        }

                        start_scan =
                                (ImageView) findViewById(R.id.cutface_anal);
                        start_scan.setImageBitmap(cutface);

                        // The analysis overlay takes the face view's size from its last layout
                        // pass; before the view has been laid out both values are 0.
                        int ssh = start_scan.getHeight();
                        int ssw = start_scan.getWidth();
                        findViewById(R.id.anal_text).clearAnimation();
                        findViewById(R.id.linear_anal).requestLayout();
                        findViewById(R.id.linear_anal)
                                .getLayoutParams().height = ssh;
                        findViewById(R.id.linear_anal)
                                .getLayoutParams().width = ssw;
                        findViewById(R.id.anal_text).requestLayout();
                        findViewById(R.id.anal_text)
                                .getLayoutParams().width = ssw;
                        findViewById(R.id.adLayout).setBackgroundResource(0);


                        findViewById(R.id.anal).setVisibility(View.VISIBLE);
                        checkPhoto = true;

                        // TimerTask runs on the timer thread, so each step is posted to the UI
                        // thread. After a 100 ms delay the ring gains 1 every 50 ms and reaches
                        // 100 about 5050 ms after the tap, when the task cancels its timer.
                        timer = new Timer();
                        timer.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        donutProgress.setProgress(donutProgress
                                                .getProgress() + 1);
                                        if (donutProgress.getProgress() == 100) {
                                            timer.cancel();
                                        }
                                    }
                                });
                            }
                        }, 100, 50);


                        ((ImageView) findViewById(R.id.cutface)).setImageBitmap(cutface);


                        findViewById(R.id.mask).setVisibility(View.VISIBLE);
                        findViewById(R.id.iv).setVisibility(View.INVISIBLE);
                        // 5200 ms lets the ring finish at about 5050 ms before shotUpdater
                        // replaces the overlay with the result card.
                        shotHdl.postDelayed(shotUpdater, WAITING + 200);
                    }
                }
            });

            // Start begins scanning: needScan lets setFace draw brackets on sampled frames, and
            // the analysis views are sized from the menu width by makeScreen.
            findViewById(R.id.menu_start).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    needScan = true;
                    findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                    findViewById(R.id.menu_inner).setVisibility(View.INVISIBLE);
                    findViewById(R.id.iv).setVisibility(View.VISIBLE);
                    screen = 0;
                    state = 1;
                    countGames++;
                    if (countGames % 2 != 0) {
                        showAdHandle.post(showAdRun);
                    }
                    findViewById(R.id.adLayout).setBackgroundResource(R.drawable.down);
                    // The menu was only made INVISIBLE, not GONE, so it keeps its laid-out width
                    // and makeScreen can size the card from it.
                    makeScreen();
                    newTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Click button")
                            .setAction("Start game").build());
                }
            });

            // With one camera the switch is hidden and the back camera stays selected; otherwise
            // the front camera is the starting one.
            final ImageView useOtherCamera = (ImageView) findViewById(R.id.useOtherCamera);
            if (Camera.getNumberOfCameras() == 1) {
                Log.d(TAG, "Just one camera :((");
                useOtherCamera.setVisibility(View.INVISIBLE);
            } else {
                currentCameraId = CameraInfo.CAMERA_FACING_FRONT;
                useOtherCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        newTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Click button")
                                .setAction("Change camera").build());
                        // The open camera is detached and released first, because a camera can be
                        // held by only one open handle; surfaceCreated then binds the newly opened
                        // camera to the existing holder, or only stores the holder if the open
                        // failed.
                        if (mCam != null) {
                            mCam.setPreviewCallback(null);
                            mCam.stopPreview();
                            mCam.release();
                            mCam = null;
                        }
                        if (currentCameraId == CameraInfo.CAMERA_FACING_BACK) {
                            currentCameraId = CameraInfo.CAMERA_FACING_FRONT;
                        } else {
                            currentCameraId = CameraInfo.CAMERA_FACING_BACK;
                        }
                        try {
                            mCam = Camera.open(currentCameraId);
                        } catch (Exception e) {
                        }

                        surfaceCreated(mCamSH);
                    }

                });
            }

            // PREVIEW STUFF
            mCamSV = (SurfaceView) findViewById(R.id.surface_camera);
            // The holder reports surface creation to this activity; the push-buffers type is
            // needed only on old platform versions and ignored on newer ones.
            mCamSH = mCamSV.getHolder();
            mCamSH.addCallback(this);
            mCamSH.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            options.inPreferredConfig = Bitmap.Config.RGB_565;


            // Shares the result snapshot on VK; when bitmap is still null the VK dialog opens
            // without an image attachment.
            ImageView vk = (ImageView) findViewById(R.id.vk);
            vk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (checkWritePermission()) {
                        vk_bitmap = bitmap;
                        vk_text = getString(R.string.post_desc);
                        vk_title = getString(R.string.post_title);
                        postVKWall();
                        newTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Click button")
                                .setAction("VK share").build());
                    }
                }
            });

            // Writes the result snapshot as a quality-80 JPEG named s_ plus the current
            // milliseconds into a folder under the public Pictures directory, then hands its file
            // URI to a plain send intent; the Instagram and save buttons below use the same write.
            findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (checkWritePermission()) {
                        if (bitmap != null) {
                            newTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Click button")
                                    .setAction("Share").build());
                            File wallpaperDirectory = new File(
                                    Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_PICTURES) + "/" + FOLDER + "/");
                            wallpaperDirectory.mkdirs();
                            String mPath = "s_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                            imageFile = new File(wallpaperDirectory, mPath);

                            OutputStream fout = null;
                            try {
                                fout = new FileOutputStream(imageFile);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                                fout.flush();
                                fout.close();
                                createShareIntent(Uri.fromFile(imageFile), getString(R.string.post_title) + " " + getString(R.string.post_desc) + " " + getString(R.string.applink));

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });


            // Menu share to VK posts the launcher icon with the app name and the promotional text
            // rather than a result.
            findViewById(R.id.vk_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (checkWritePermission()) {
                        vk_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                        vk_text = getString(R.string.post_text_vk);
                        vk_title = getString(R.string.app_name);
                        postVKWall();
                        newTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Click button")
                                .setAction("VK menu share").build());
                    }
                }
            });

            findViewById(R.id.fb_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (checkWritePermission()) {
                        newTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Click button")
                                .setAction("FB menu share").build());

                        boolean sel = false;
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, vk_link);
                        // The first installed send target whose package starts with the Facebook
                        // app's package name is targeted directly; if none matches, the web sharer
                        // page opens in a browser with the store link.
                        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
                        for (ResolveInfo info : matches) {
                            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                                share.setPackage(info.activityInfo.packageName);
                                sel = true;
                                break;
                            }
                        }
                        if (!sel) {
                            String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + vk_link;
                            share = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
                            startActivity(share);
                        } else {
                            startActivity(share);
                        }
                    }
                }
            });

            findViewById(R.id.in).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (checkWritePermission()) {
                        if (bitmap != null) {
                            newTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Click button")
                                    .setAction("INSTA share").build());
                            File wallpaperDirectory = new File(
                                    Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_PICTURES) + "/" + FOLDER + "/");
                            wallpaperDirectory.mkdirs();
                            String mPath = "s_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                            imageFile = new File(wallpaperDirectory, mPath);

                            OutputStream fout = null;
                            try {
                                fout = new FileOutputStream(imageFile);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                                fout.flush();
                                fout.close();
                                // Opens Instagram directly when installed, otherwise a chooser,
                                // with the saved JPEG and a caption.
                                createInstagramIntent(Uri.fromFile(imageFile), getString(R.string.post_desc) + " " + getString(R.string.applink));

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });


            findViewById(R.id.tw_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (checkWritePermission()) {
                        newTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Click button")
                                .setAction("TW menu share").build());
                        String str_post = getString(R.string.twitter_desc);
                        createTwitterIntentText(str_post);
                    }
                }
            });

            findViewById(R.id.gal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (checkWritePermission()) {
                        if (bitmap != null) {
                            newTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Click button")
                                    .setAction("Save to gallery").build());
                            File wallpaperDirectory = new File(
                                    Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_PICTURES) + "/" + FOLDER + "/");
                            wallpaperDirectory.mkdirs();
                            String mPath = "s_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                            imageFile = new File(wallpaperDirectory, mPath);

                            OutputStream fout = null;
                            try {
                                fout = new FileOutputStream(imageFile);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                                fout.flush();
                                fout.close();
                                // After the JPEG is written, createGalleryIntent asks the media
                                // scanner to index it and confirms with a dialog.
                                createGalleryIntent(Uri.fromFile(imageFile), getString(R.string.post_desc));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            // Consumes taps on the analysis overlay so nothing underneath reacts during the
            // countdown.
            findViewById(R.id.anal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                }
            });

            // The repeat button and both back buttons return to the menu the same way.
            findViewById(R.id.repeat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    repeat();
                }
            });

            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    repeat();
                }
            });

            findViewById(R.id.back2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    repeat();
                }
            });


            findViewById(R.id.menu_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    moreTests();
                    newTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Click button")
                            .setAction("More tests").build());

                }
            });

            // Tries the store app's market scheme first and falls back to the store web page when
            // no app can open it.
            findViewById(R.id.rate_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id="
                                        + getPackageName())));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id="
                                        + getPackageName())));
                    }
                    newTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Click button")
                            .setAction("Rate app").build());
                }
            });
        }

    }

    /**
     * Sizes the result card from the menu width. With a 1080 px menu the side is 981, text size 78
     * px, face margins 147 px top and bottom and 156 px left and right, result text 255 px down,
     * and mask3 starts 981 + 49 px plus back2's height from the top.
     */
    private void makeScreen() {
        int size = (int) (findViewById(R.id.menu).getWidth() / KS);

        RelativeLayout.LayoutParams lpmask2 = (RelativeLayout.LayoutParams) (findViewById(R.id.mask2))
                .getLayoutParams();
        lpmask2.width = size;
        lpmask2.height = size;
        (findViewById(R.id.mask2)).setLayoutParams(lpmask2);

        ((TextView) findViewById(R.id.tresult)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (float) (size * 0.08));
        ((TextView) findViewById(R.id.tresult1)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (float) (size * 0.08));

        Log.d("sizes", String.valueOf(size));

        RelativeLayout.LayoutParams cutfaceMask = (RelativeLayout.LayoutParams) (findViewById(R.id.cutface)).getLayoutParams();
        cutfaceMask.topMargin = (int) (0.15 * size);
        cutfaceMask.leftMargin = (int) (0.16 * size);
        cutfaceMask.rightMargin = (int) (0.16 * size);
        cutfaceMask.bottomMargin = (int) (0.15 * size);
        (findViewById(R.id.cutface)).setLayoutParams(cutfaceMask);


        RelativeLayout.LayoutParams topMarginText = (RelativeLayout.LayoutParams) (findViewById(R.id.tresult)).getLayoutParams();
        topMarginText.topMargin = (int) (0.26 * size);
        (findViewById(R.id.tresult)).setLayoutParams(topMarginText);

        RelativeLayout.LayoutParams lpmask1 = (RelativeLayout.LayoutParams) (findViewById(R.id.mask1))
                .getLayoutParams();
        lpmask1.width = size;
        lpmask1.height = size;
        lpmask1.topMargin = 0;
        (findViewById(R.id.mask1)).setLayoutParams(lpmask1);

        RelativeLayout.LayoutParams lpmask3 = (RelativeLayout.LayoutParams) (findViewById(R.id.mask3)).
                getLayoutParams();
        lpmask3.topMargin = lpmask1.topMargin + lpmask1.height + (int) (size * (KS - 1) / 2.0f) + findViewById(R.id.back2).getHeight();
        (findViewById(R.id.mask3)).setLayoutParams(lpmask3);
    }

    /**
     * Opens the publisher search in the store app, or in the browser when no store app handles the
     * market scheme.
     */
    private void moreTests() {
        try {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://search?q="
                            + "pub:IxriTec")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/search?q="
                            + "pub:IxriTec")));
        }
    }


    /**
     * Reads a string from this package's private preference file, returning an empty string for a
     * missing key or any failure.
     */
    private String getVar(String key) {
        String s = "";
        try {
            sPref = this.getSharedPreferences("var_" + this.getPackageName(),
                    Activity.MODE_PRIVATE);
            s = sPref.getString(key, "");
        } catch (Exception e) {
            // NOOP
        }
        return s;
    }

    /**
     * Writes a string to the same preference file with a synchronous commit; failures are
     * swallowed.
     */
    private void setVar(String key, String val) {
        try {
            sPref = this.getSharedPreferences("var_" + this.getPackageName(),
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putString(key, val);
            ed.commit();
        } catch (Exception e) {
            // NOOP
        }
    }


    /**
     * On start
     */
    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
        if (inited) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    /**
     * On stop
     */
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
        if (inited) {
            // A pending ad is dropped so an interstitial is not shown after the activity has left
            // the screen.
            showAdHandle.removeCallbacks(showAdRun);
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }

    /**
     * On pause
     */
    @Override
    public void onPause() {
        super.onPause();
        if (inited) {
            // Stopping the watchdog and releasing the camera go together: with the camera gone, no
            // frames arrive, and the watchdog would otherwise keep seeing a stall. The preview
            // callback is removed before release so no frame reaches onPreviewFrame afterwards.
            watchdogHdl.removeCallbacks(watchdogRun);
            senSensorManager.unregisterListener(this);

            if (mCam != null) {
                mCam.setPreviewCallback(null);
                mCam.stopPreview();
                mCam.release();
                mCam = null;
            }
        }
    }

    /**
     * On resume
     */
    @Override
    public void onResume() {
        super.onResume();
        if (inited) {
            VKUIHelper.onResume(this);
            senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            try {
                // The camera is reopened here but not bound to the surface; that happens in
                // surfaceCreated when the surface is recreated, or through the watchdog, which
                // restarts after 500 ms and rebinds when scanning finds no new frames.
                mCam = Camera.open(currentCameraId);
            } catch (Exception e) {
            }


            watchdogHdl.removeCallbacks(watchdogRun);
            watchdogHdl.postDelayed(watchdogRun, 500);
            Log.d(TAG, "onResume()");
            // A decoded gallery pick is searched 500 ms after resume through imageUploadedRun,
            // once onActivityResult has set the flag.
            if (imageUploaded == true) {
                imageUploadedHdl.postDelayed(imageUploadedRun, 500);
            }
        }
    }

    /**
     * On destroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (inited) {
            VKUIHelper.onDestroy(this);
            findHdl.removeCallbacks(findUpdater);
            shotHdl.removeCallbacks(shotUpdater);
            end.release();
            camera_click.release();
        }
    }

    /**
     * Menu key
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * back key pressed
     */
    @Override
    public void onBackPressed() {
        // On the scanning or result screens the menu is hidden, so back returns to it through
        // repeat instead of closing the activity.
        if (!inited) {
            super.onBackPressed();
        } else if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
            repeat();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSensorChanged(final SensorEvent sensorEvent) {
        Sensor mySensor = sensorEvent.sensor;
        // Only while scanning with the camera, a sideways tilt shows the reset hint: |x| over 5
        // m/s^2 means gravity has moved onto the x axis, such as about 9.8 with the phone on its
        // side and near 0 when upright. While a gallery image is in use the hint is left as it is.
        if (uploadPhoto == false) {
            if (needScan) {
                if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    float x = sensorEvent.values[0];
                    float y = sensorEvent.values[1];
                    float z = sensorEvent.values[2];
                    Log.d(TAG, String.valueOf(x) + "," + String.valueOf(y) + "," + String.valueOf(z));
                    if (Math.abs(x) > 5) {
                        findViewById(R.id.reset).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.reset).setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                findViewById(R.id.reset).setVisibility(View.INVISIBLE);
            }
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    Handler showAdHandle = new Handler();
    /**
     * Shows the interstitial only if one is loaded; otherwise the call does nothing and is not
     * retried.
     */
    Runnable showAdRun = new Runnable() {
        public void run() {
            if (interstitial != null && interstitial.isLoaded())
                interstitial.show();
        }
    };

    /**
     * Returns every screen flag and view to the menu state, ending the gallery mode and clearing
     * the face-ready alpha; an interstitial is offered on each repeat.
     */
    private void repeat() {
        findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.image_gallery)).setImageResource(0);
        findViewById(R.id.image_gallery).setVisibility(View.INVISIBLE);
        findViewById(R.id.adLayout).setBackgroundResource(0);
        newTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Click button")
                .setAction("Repeat game").build());

        // An analysis still running is ended with its ring and its pending result.
        shotHdl.removeCallbacks(shotUpdater);
        if (timer != null) {
            timer.cancel();
        }
        findViewById(R.id.anal).setVisibility(View.INVISIBLE);
        donutProgress.setProgress(0);
        findViewById(R.id.adLayout).setBackgroundResource(0);
        findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.image_gallery)).setImageResource(0);
        findViewById(R.id.image_gallery).setVisibility(View.INVISIBLE);
        setTip();
        uploadPhoto = false;
        imageUploaded = false;
        findViewById(R.id.mask).setVisibility(View.INVISIBLE);
        findViewById(R.id.photo).setAlpha(0.5f);
        findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
        findViewById(R.id.menu).setVisibility(View.VISIBLE);
        findViewById(R.id.menu_inner).setVisibility(View.VISIBLE);
        showAdHandle.post(showAdRun);
        needScan = false;
        // The scroll to the top is posted 10 ms later so it runs after the now-visible views have
        // been laid out.
        findViewById(R.id.mask).postDelayed(new Runnable() {
            public void run() {
                ((ScrollView) findViewById(R.id.mask)).fullScroll(ScrollView.FOCUS_UP);
            }
        }, 10);
    }

    /**
     * Picks a random tip from the tips array; the array needs at least one entry, since nextInt(0)
     * throws.
     */
    private void setTip() {
        Random rnd = new Random();
        String[] tips = getResources().getStringArray(R.array.tips);
        ((TextView) findViewById(R.id.tip)).setText(tips[rnd.nextInt(tips.length)]);
    }

    /**
     * Create Instagram intent
     */
    private void createInstagramIntent(Uri uri, String caption) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, caption);
        boolean sel = false;
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.instagram.android")) {
                share.setPackage(info.activityInfo.packageName);
                sel = true;
                break;
            }
        }
        if (!sel) {
            startActivity(Intent.createChooser(share, "Share to"));
        } else {
            startActivity(share);
        }
    }

    /**
     * Sends the image and caption with no chooser, leaving the target to the system's own
     * resolver.
     */
    private void createShareIntent(Uri uri, String caption) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, caption);
        startActivity(share);
    }


    /**
     * Targets the installed Twitter app with the image and caption; without it a web tweet page
     * opens using the post_text resource, not the caption.
     */
    private void createTwitterIntent(Uri uri, String caption) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, caption);
        boolean sel = false;
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
                share.setPackage(info.activityInfo.packageName);
                sel = true;
                break;
            }
        }

        if (!sel) {
            String s = "https://twitter.com/intent/tweet?text=" + getString(R.string.post_text);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
        } else {
            startActivity(share);
        }
    }


    /**
     * Text-only variant of the above; the browser fallback also uses the post_text resource.
     */
    private void createTwitterIntentText(String caption) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, caption);
        boolean sel = false;
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
                share.setPackage(info.activityInfo.packageName);
                sel = true;
                break;
            }
        }

        if (!sel) {
            String s = "https://twitter.com/intent/tweet?text=" + getString(R.string.post_text);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
        } else {
            startActivity(share);
        }
    }

    /**
     * Asks the media scanner to index the saved file so gallery apps list it, then shows a
     * cancelable confirmation dialog.
     */
    private void createGalleryIntent(Uri uri, String caption) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        sendBroadcast(mediaScanIntent);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(getString(R.string.saved));
        builder1.setCancelable(true);
        builder1.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Post wall in vk
     */
    private void postVKWall() {
        // Without a session VK authorization starts and nothing is posted now.
        // sdkListener.onReceiveNewToken later reruns this method, which then opens the share
        // dialog with the same vk_bitmap, vk_text and vk_title set before the first call.
        if (!VKSdk.wakeUpSession()) {
            VKSdk.authorize(sMyScope);
        } else {
            VKShareDialog sh = new VKShareDialog();
            if (vk_bitmap != null) {
                sh.setAttachmentImages(new VKUploadImage[]{
                        new VKUploadImage(vk_bitmap, VKImageParameters.pngImage())
                });
            }
            sh.setText(vk_text)
                    .setAttachmentLink(vk_title, vk_link)
                    .setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
                        @Override
                        public void onVkShareComplete(int postId) {
                        }

                        @Override
                        public void onVkShareCancel() {
                        }


                    })
                    .show(getSupportFragmentManager(), "VK_SHARE_DIALOG");
        }
    }

    /**
     * VK listener
     */
    private final VKSdkListener sdkListener = new VKSdkListener() {
        // Receives VK session events; a new token reruns the pending post and an expired one
        // starts authorization again.
        @Override
        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            VKSdk.authorize(sMyScope);
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            // The pending post is rerun 200 ms later through vkRunnable, which calls postVKWall
            // with the session now awake.
            vkHandler.postDelayed(vkRunnable, 200);
        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {
        }
    };

    private Handler vkHandler = new Handler();
    private Runnable vkRunnable = new Runnable() {
        @Override
        public void run() {
            postVKWall();
        }
    };

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passed to VKUIHelper first so VK's own authorization results are handled. Those and a
        // cancelled pick land in the else branch below, which shows the camera surface again and
        // clears both photo flags.
        VKUIHelper.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
                && null != data) {
            Uri selectedImage = data.getData();
            // The picked content URI is resolved to a file path through the MediaStore DATA
            // column, and the file is then decoded directly. A provider without that column (a
            // cloud or document provider) is read through the URI itself.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            String picturePath = null;
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (cursor.moveToFirst() && columnIndex >= 0) {
                    picturePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }
            Log.d("selectedImage", String.valueOf(selectedImage));

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            // Decoding is done only here; the face search waits for onResume, as noted below.
            photo_bmp_temp = BitmapFactory.decodeFile(picturePath, opts);
            if (photo_bmp_temp == null) {
                try {
                    InputStream in = getContentResolver().openInputStream(selectedImage);
                    photo_bmp_temp = BitmapFactory.decodeStream(in, null, opts);
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Only a flag here. The search itself starts from onResume, which runs after this
            // result is delivered. A pick that gives no image is not searched.
            imageUploaded = photo_bmp_temp != null;


        } else {
            findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);
            uploadPhoto = false;
            imageUploaded = false;
        }
        Log.d("imageuploaded", "imageuploaded");
    }

    /**
     * The loading view is absent on the permission layout, so both timed and ad-driven calls do
     * nothing there.
     */
    public void hideLoad() {
        View loading = findViewById(R.id.loading);
        if (loading != null) {
            loading.setVisibility(View.INVISIBLE);
            findViewById(R.id.menu_inner).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Watchdog
     */
    private Handler watchdogHdl = new Handler();
    /**
     * Every 500 ms while scanning, an unchanged frame counter since the last tick means the
     * preview has stopped, and surfaceCreated rebinds the current camera to the stored holder. At
     * 30 frames per second a healthy preview moves the counter by about 15 per tick.
     */
    private Runnable watchdogRun = new Runnable() {
        public void run() {
            if (needScan) {
                if (watchdog == old_watchdog && mCamSH != null) {
                    Log.d(TAG, "watchdog");
                    surfaceCreated(mCamSH);
                }
            }
            if (needScan) {
                old_watchdog = watchdog;
            }
            watchdogHdl.postDelayed(watchdogRun, 500);
        }
    };


    /**
     * Surface changed
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * On surface created
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Besides the holder callback, this is called by the camera switch and the watchdog. With
        // no camera open it only stores the holder for later rebinding.
        if (mCam == null) {
            mCamSH = holder;
        } else {
            try {
                mCam.setPreviewDisplay(holder);
                mCam.setPreviewCallback(this);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Camera.Size previewSize = mCam.getParameters().getPreviewSize();

            float previewRatio = (float) previewSize.width
                    / previewSize.height;
            int previewSurfaceWidth = mCamSV.getWidth();
            int previewSurfaceHeight = mCamSV.getHeight();
            // In portrait the display is turned 90 degrees and the sensor's landscape ratio is
            // applied to the height. A 1280x720 preview gives ratio 1.78, so a 1080 px wide
            // surface becomes 1080 x 1920; in landscape the height is kept and the width is height
            // x ratio.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                try {
                    mCam.setDisplayOrientation(90);
                } catch (Exception e) {
                    //NOOP
                }
                w = previewSurfaceWidth;
                h = (int) (previewSurfaceWidth * previewRatio);
            } else {
                try {
                    mCam.setDisplayOrientation(0);
                } catch (Exception e) {
                    //NOOP
                }
                w = (int) (previewSurfaceHeight * previewRatio);
                h = previewSurfaceHeight;
            }
            // The surface is resized to the computed size and placed under the top bar; its new
            // size is what onPreviewFrame scales frames to.
            lp = new RelativeLayout.LayoutParams(w, h);
            int top = findViewById(R.id.topbar).getHeight();
            lp.topMargin = top;

            findViewById(R.id.surface_camera).setLayoutParams(lp);
            mCam.startPreview();
            camInited = true;
        }
    }

    /**
     * Destroy surface
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Autofocus
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }


    /**
     * Get preview
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Every frame counts for the watchdog, but only a frame after findUpdater set the flag is
        // converted, and none while a gallery image is in use.
        watchdog++;
        if (screenshot) {
            if (!uploadPhoto) {
                screenshot = false;

                Camera.Parameters parameters = camera.getParameters();
                int width = parameters.getPreviewSize().width;
                int height = parameters.getPreviewSize().height;

                // The raw preview arrives as NV21, so it is compressed to a quality-90 JPEG
                // through YuvImage and decoded back into an RGB_565 bitmap for the detector.
                ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                Rect rect = new Rect(0, 0, width, height);
                YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width,
                        height, null);
                yuvimage.compressToJpeg(rect, 90, outstr);
                // In any orientation other than landscape the frame is rotated 90 degrees to match
                // the upright display. Frames from the front camera are also mirrored, so the face
                // lies where the user sees it.
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    if (currentCameraId == CameraInfo.CAMERA_FACING_BACK) {
                        cam_bmp = RotateBitmap(
                                BitmapFactory.decodeByteArray(outstr.toByteArray(),
                                        0, outstr.size(), options),
                                90, false);
                    } else {
                        cam_bmp = RotateBitmap(
                                BitmapFactory.decodeByteArray(outstr.toByteArray(),
                                        0, outstr.size(), options),
                                90, true);
                    }
                } else {
                    cam_bmp = BitmapFactory.decodeByteArray(outstr.toByteArray(), 0,
                            outstr.size(), options);
                }

                // Scaling the frame to the surface size puts face coordinates in the same space as
                // the on-screen preview and the bracket overlay; before the surface has a size the
                // frame is dropped.
                if (mCamSV.getWidth() > 0 && mCamSV.getHeight() > 0) {
                    cam_bmp = Bitmap.createScaledBitmap(cam_bmp, mCamSV.getWidth(),
                            mCamSV.getHeight(), false);
                    setFace();
                }
            }
        }
    }

    /**
     * Rotate
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle, boolean flip) {
        Matrix matrix = new Matrix();
        if (flip) {
            matrix.preScale(-1.0f, 1.0f);
        }
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), matrix, true);
    }

    /**
     * Detect face on camera frame and draw its frame
     */
    public void setFace() {
        // Runs on the main thread for each sampled frame. Any exception from the detector is
        // logged and the frame skipped with count left at 0.
        if (needScan) {
            FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
            PointF midpoint = new PointF();
            int width = cam_bmp.getWidth();
            int height = cam_bmp.getHeight();
            count = 0;
            FaceDetector fd = null;
            try {
                fd = new FaceDetector(width, height, MAX_FACES);
                count = fd.findFaces(cam_bmp, faces);
            } catch (Exception e) {
                Log.e("face", "setFace(): " + e.toString());
                return;
            }
            Log.d(TAG, "face cnt " + String.valueOf(count));
            if (count > 0) {
                findViewById(R.id.info_anal).setVisibility(View.INVISIBLE);
                findViewById(R.id.photo).setAlpha(1);
                count = 1;
                fpx = new int[count];
                fpy = new int[count];
                fpx_eye = new int[count * 2];
                fpy_eye = new int[count * 2];
                // Transparent overlay the size of cam_bmp, drawn over the preview in the iv view.
                Bitmap bmOverlay = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmOverlay);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                for (int i = 0; i < count; i++) {
                    try {
                        faces[i].getMidPoint(midpoint);
                        fpx[i] = (int) midpoint.x;
                        fpy[i] = (int) midpoint.y;
                        ox = fpx[i];
                        oy = fpy[i];
                        // Eight strokes draw four corner brackets of a square with half-side
                        // distance, each arm distance/2 long. Eyes 40 px apart give distance 60,
                        // so at midpoint (300, 400) the square spans 240 to 360 across and 340 to
                        // 460 down, with 30 px arms.
                        distance = faces[i].eyesDistance() * 1.5f;
                        paint.setStrokeWidth(4);
                        canvas.drawLine(fpx[i] - distance, fpy[i] - distance,
                                fpx[i] - distance / 2, fpy[i] - distance, paint);
                        canvas.drawLine(fpx[i] + distance / 2, fpy[i] - distance,
                                fpx[i] + distance, fpy[i] - distance, paint);
                        canvas.drawLine(fpx[i] - distance, fpy[i] - distance,
                                fpx[i] - distance, fpy[i] - distance / 2, paint);
                        canvas.drawLine(fpx[i] - distance, fpy[i] + distance / 2,
                                fpx[i] - distance, fpy[i] + distance, paint);
                        canvas.drawLine(fpx[i] + distance, fpy[i] - distance,
                                fpx[i] + distance, fpy[i] - distance / 2, paint);
                        canvas.drawLine(fpx[i] + distance, fpy[i] + distance / 2,
                                fpx[i] + distance, fpy[i] + distance, paint);
                        canvas.drawLine(fpx[i] - distance, fpy[i] + distance,
                                fpx[i] - distance / 2, fpy[i] + distance, paint);
                        canvas.drawLine(fpx[i] + distance / 2, fpy[i] + distance,
                                fpx[i] + distance, fpy[i] + distance, paint);

                        Log.d(TAG, "face " + String.valueOf(fpx[i]) + ", "
                                + String.valueOf(fpy[i]));
                    } catch (Exception e) {
                        Log.e(TAG, "setFace(): face " + i + ": " + e.toString());
                    }
                }
                ((ImageView) findViewById(R.id.iv)).setImageBitmap(bmOverlay);
                findViewById(R.id.iv).setVisibility(View.VISIBLE);
            } else {

                findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
                findViewById(R.id.iv).setVisibility(View.INVISIBLE);
                findViewById(R.id.photo).setAlpha(0.5f);
                // -1000 places the stored centre far outside any bitmap to mark that no face is
                // present.
                ox = -1000;
                oy = -1000;

            }
        }
    }

    /**
     * Same detection as setFace on photo_bmp without drawing or view changes, because it runs on
     * SearchFace's background thread; it still writes the shared count, fpx, fpy and distance that
     * the shutter tap reads later on the UI thread.
     */
    public boolean setFacePhoto() {
        boolean facedetect = false;
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        PointF midpoint = new PointF();
        int width = photo_bmp.getWidth();
        int height = photo_bmp.getHeight();
        count = 0;
        FaceDetector fd = null;
        try {
            fd = new FaceDetector(width, height, MAX_FACES);
            count = fd.findFaces(photo_bmp, faces);
        } catch (Exception e) {
            Log.e("face", "setFace(): " + e.toString());
            return facedetect;
        }
        Log.d(TAG, "face cnt photo " + String.valueOf(count));
        if (count > 0) {
            count = 1;
            fpx = new int[count];
            fpy = new int[count];
            for (int i = 0; i < count; i++) {
                try {
                    faces[i].getMidPoint(midpoint);
                    fpx[i] = (int) midpoint.x;
                    fpy[i] = (int) midpoint.y;
                    ox = fpx[i];
                    oy = fpy[i];
                    distance = faces[i].eyesDistance() * 1.5f;
                    Log.d(TAG, "face " + String.valueOf(fpx[i]) + ", "
                            + String.valueOf(fpy[i]));
                } catch (Exception e) {
                    Log.e(TAG, "setFace(): face " + i + ": " + e.toString());
                }
            }
            facedetect = true;
        } else {
            ox = -1000;
            oy = -1000;
            facedetect = false;
        }
        return facedetect;
    }

    final Handler shotHdl = new Handler();
    /**
     * Ends the analysis: the frame image is swapped to the share version only while the card is
     * captured from its drawing cache, so the saved snapshot carries it while the screen keeps the
     * plain frame. The copy made by createBitmap outlives the disabled cache.
     */
    final Runnable shotUpdater = new Runnable() {
        @Override
        public void run() {
            findViewById(R.id.anal).setVisibility(View.INVISIBLE);
            timer.cancel();
            if (end.isPlaying()) {
                end.pause();
            }
            end.seekTo(0);
            end.start();
            ((ImageView) findViewById(R.id.ramka)).setImageResource(R.drawable.ramka_share);

            findViewById(R.id.mask2).setDrawingCacheEnabled(true);
            bitmap = Bitmap.createBitmap(findViewById(R.id.mask2).getDrawingCache());
            findViewById(R.id.mask2).setDrawingCacheEnabled(false);
            ((ImageView) findViewById(R.id.ramka)).setImageResource(R.drawable.ramka);

            Animation animBounce_cutface = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.bounce_scale);
            Animation animBounce_re = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.bounce_scale);
            Animation animBounce_vk = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.bounce_scale);
            Animation animBounce_in = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.bounce_scale);
            Animation animBounce_sv = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.bounce_scale);
            Animation animBounce_sh = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.bounce_scale);
            // The buttons bounce one after another at 200 ms steps, from 400 ms for repeat to 1200
            // ms for share.
            animBounce_re.setStartOffset(400);
            animBounce_sv.setStartOffset(600);
            animBounce_vk.setStartOffset(800);
            animBounce_in.setStartOffset(1000);
            animBounce_sh.setStartOffset(1200);
            findViewById(R.id.mask2).startAnimation(animBounce_cutface);
            findViewById(R.id.repeat).startAnimation(animBounce_re);
            findViewById(R.id.gal).startAnimation(animBounce_sv);
            findViewById(R.id.vk).startAnimation(animBounce_vk);
            findViewById(R.id.in).startAnimation(animBounce_in);
            findViewById(R.id.share).startAnimation(animBounce_sh);
            // Even-numbered games show their interstitial here, after the result, since odd ones
            // showed it at Start.
            if (countGames % 2 == 0) {
                showAdHandle.post(showAdRun);
            }
        }
    };

    final Handler findHdl = new Handler();
    final Runnable findUpdater = new Runnable() {
        @Override
        public void run() {
            // Only a flag; the frame is converted in the next onPreviewFrame, so a slow camera
            // yields fewer samples than ticks.
            screenshot = true;
            findHdl.postDelayed(findUpdater, 100);
        }
    };

    /**
     * Every third call logs an analytics event and offers an interstitial, such as on calls 3, 6
     * and 9.
     */
    public void allClickCounts() {
        allClickCounts++;
        if (allClickCounts % 3 == 0) {
            newTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Click button")
                    .setAction("Show advertising")
                    .setLabel("Clicks:" + String.valueOf(allClickCounts)).build());
            showAdHandle.post(showAdRun);
        }
    }

    /**
     * Draws the bitmap with a white circle of radius 10 on each estimated eye, placed half the eye
     * distance left and right of the face midpoint at the midpoint's height, and shows it in the
     * analysis view.
     */
    public void detecFaceBitmap(Bitmap myBitmap) {
        FaceDetector.Face[] myFace = new FaceDetector.Face[MAX_FACES];
        FaceDetector myFaceDetect = new FaceDetector(
                myBitmap.getWidth(),
                myBitmap.getHeight(), MAX_FACES);
        int numberOfFaceDetected = myFaceDetect.findFaces(myBitmap,
                myFace);
        PointF myMidPoint = new PointF();
        Bitmap bmOverlayFace = Bitmap.createBitmap(
                myBitmap.getWidth(),
                myBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasFace = new Canvas(bmOverlayFace);
        canvasFace.drawBitmap(myBitmap, 0, 0, null);
        Paint myPaint = new Paint();
        myPaint.setColor(Color.WHITE);
        myPaint.setStrokeWidth(2);
        fpx_eye = new int[count * 2];
        fpy_eye = new int[count * 2];
        Log.d("numberOfFaceDetected", String.valueOf(numberOfFaceDetected));
        for (int i = 0; i < numberOfFaceDetected; i++) {
            myFace[i].getMidPoint(myMidPoint);
            eyesdist = myFace[i].eyesDistance();
            // (x,y) = Coordinates of left eye
            fpx_eye[i * 2] = (int) (myMidPoint.x - eyesdist / 2);
            fpy_eye[i * 2] = (int) (myMidPoint.y);
            // (x1, y1) = Coordinates of right eye
            fpx_eye[i * 2 + 1] = (int) (myMidPoint.x + eyesdist / 2);
            fpy_eye[i * 2 + 1] = (int) (myMidPoint.y);
            Log.d("eye_x", String.valueOf(fpx_eye[i * 2]));
            Log.d("eye_y", String.valueOf(fpy_eye[i * 2 + 1]));
            canvasFace.drawCircle(fpx_eye[i * 2], fpy_eye[i * 2], 10,
                    myPaint); // left eye
            canvasFace.drawCircle(fpx_eye[i * 2 + 1],
                    fpy_eye[i * 2 + 1], 10, myPaint); // right eye
        }
        ((ImageView) findViewById(R.id.cutface_anal)).setImageBitmap(bmOverlayFace);
    }

    /**
     * Takes true to skip the search. Otherwise it rotates the gallery image by each angle in
     * degrees, then the same angles mirrored, stopping at the first orientation with a face;
     * photo_bmp keeps the last orientation tried.
     */
    private class SearchFace extends
            AsyncTask<Boolean, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean facedetect = params[0];
            if (!facedetect) {
                for (Integer degree : degrees) {
                    photo_bmp = MainActivity.RotateBitmap(
                            photo_bmp_temp, degree, false);
                    facedetect = setFacePhoto();
                    if (facedetect) {
                        break;
                    }
                }
            }
            if (!facedetect) {
                for (Integer degree : degrees) {
                    photo_bmp = MainActivity.RotateBitmap(
                            photo_bmp_temp, degree, true);
                    facedetect = setFacePhoto();
                    if (facedetect) {
                        break;
                    }
                }
            }
            return facedetect;
        }

        @Override
        protected void onPostExecute(Boolean facedetect) {
            // Runs on the UI thread. A found face shows the image and a dialog whose OK simulates
            // the shutter tap, which crops photo_bmp because uploadPhoto is still true; no face
            // restores the camera view and leaves gallery mode.
            progressD.dismiss();
            imageUploaded = false;
            if (facedetect) {
                findViewById(R.id.image_gallery).setVisibility(View.VISIBLE);

                AlertDialog.Builder builder4 = new AlertDialog.Builder(MainActivity.this);
                builder4.setMessage(getString(R.string.found));
                builder4.setCancelable(true);
                builder4.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                findViewById(R.id.photo).performClick();
                            }
                        });
                AlertDialog alert14 = builder4.create();
                alert14.show();
                findViewById(R.id.photo).setAlpha(1);
                ((ImageView) (findViewById(R.id.image_gallery)))
                        .setImageBitmap(photo_bmp);
            } else {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(MainActivity.this);
                builder2.setMessage(getString(R.string.notfound));
                builder2.setCancelable(true);
                builder2.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert12 = builder2.create();
                alert12.show();
                findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
                findViewById(R.id.photo).setAlpha(0.5f);
                ((ImageView) findViewById(R.id.image_gallery)).setImageResource(0);
                findViewById(R.id.image_gallery).setVisibility(View.INVISIBLE);
                findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);

                uploadPhoto = false;
            }
        }
    }

    private Handler imageUploadedHdl = new Handler();
    /**
     * The flag is checked again because repeat or a cancelled result may have cleared it during
     * the 500 ms delay. uploadPhoto is set before the task starts so camera frames are ignored
     * during the search, and the progress dialog cannot be cancelled until onPostExecute dismisses
     * it.
     */
    private Runnable imageUploadedRun = new Runnable() {
        @Override
        public void run() {
            Log.d("imageUploaded", String.valueOf(imageUploaded));
            if (imageUploaded == true) {
                progressD = new ProgressDialog(MainActivity.this);
                progressD.setMessage(getString(R.string.loading));
                progressD.show();
                progressD.setCancelable(false);

                findViewById(R.id.iv).setVisibility(View.INVISIBLE);
                findViewById(R.id.surface_camera).setVisibility(View.INVISIBLE);

                uploadPhoto = true;

                new SearchFace().execute(false);
            }
        }
    };
}

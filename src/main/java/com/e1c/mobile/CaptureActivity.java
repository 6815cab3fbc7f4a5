/*
 * Full-screen activity that captures one photo, audio clip or video and hands the saved file's
 * path and MIME type to native code through NativeOnResult, with a null path on cancel or failure.
 * show starts it with a native handle and a mode in the intent extras, and onCreate reads them and
 * builds either a microphone screen with a timer or a camera preview, each with one capture
 * button. Clicks are routed by mode: photo runs autofocus, then takePicture, then onPictureTaken,
 * while audio and video toggle a MediaRecorder between start and stop. mIsRecording, mCamera and
 * mMediaRecorder are shared across the lifecycle callbacks, which release them as the screen
 * pauses, finishes or is destroyed.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CaptureActivity extends Activity implements OnClickListener, AutoFocusCallback, PictureCallback
{
    /**
     * Intent extras keys written by show and read by loadExtras, so both sides depend on the same
     * strings.
     */
    public static final String NATIVE_KEY = "native";
    public static final String MODE_KEY = "mode";

    /**
     * Values of mMode. Any other value takes the camera branch of onCreate and matches no case in
     * onClick.
     */
    static final int MODE_PHOTO = 0;
    static final int MODE_AUDIO = 1;
    static final int MODE_VIDEO = 2;

    private ImageButton mCaptureButton;

    /**
     * Opaque handle from native code, passed back unchanged to every NativeOnResult call; it stays
     * 0 if the intent had no extras.
     */
    private long mNativeClass;
    private int mMode;
    private Camera mCamera;
    private int mNumberOfCameras;
    private MediaRecorder mMediaRecorder;
    /**
     * Track recorder state so releaseMediaRecorder calls stop and reset only in the states where
     * they apply; only the video path sets mIsPrepared.
     */
    private boolean mIsPrepared;
    private boolean mIsRecording;
    private CameraPreview mCameraPreview;
    private Chronometer mDurationTime;
    /**
     * Wall-clock time when the audio layout is built, used later to shift the chronometer base so
     * it reads zero when recording starts.
     */
    private long mLastTime;
    private String mOutFile;

    /**
     * Must run before setContentView, because requestWindowFeature is rejected once content is
     * set; onCreate calls it first.
     */
    void setFullScreen()
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Asks the package manager of whatever activity UIThread reports as current, so such an
     * activity must exist.
     */
    public static boolean isCameraSupported()
    {
        PackageManager pm = UIThread.getCurActivity().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Launches the capture screen from the current activity; the result arrives later through
     * NativeOnResult, not as a return value.
     */
    public static void show(long aNative, int aMode)
    {
        Activity curActivity = UIThread.getCurActivity();
        Intent intent = new Intent(curActivity, CaptureActivity.class);

        Bundle extras = new Bundle();
        extras.putLong(NATIVE_KEY, aNative);
        extras.putInt(MODE_KEY, aMode);
        intent.putExtras(extras);
        curActivity.startActivity(intent);
    }

    @Override
    public void finish()
    {
        // A recording still running when the screen closes is stopped and reported as a null
        // result.
        if (mIsRecording)
        {
            releaseMediaRecorder();
            NativeOnResult(mNativeClass, null, null);
        }

        releaseCamera();

        super.finish();
    }

    /**
     * Leaving before anything is recorded or taken reports a null result; while recording, finish
     * reports it.
     */
    @Override
    public void onBackPressed()
    {
        if (!mIsRecording)
            NativeOnResult(mNativeClass, null, null);
        super.onBackPressed();
    }

    /**
     * Without extras, mNativeClass stays 0 and mMode stays MODE_PHOTO.
     */
    void loadExtras()
    {
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            mNativeClass = extras.getLong(NATIVE_KEY);
            mMode = extras.getInt(MODE_KEY);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setFullScreen();
       
        loadExtras();

        // Video recording is locked to landscape.
        if(mMode == MODE_VIDEO)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        FrameLayout layout= new FrameLayout(this); //root
        layout.setBackgroundColor(Color.BLACK);
                
        // Audio mode needs no camera: a microphone image, a chronometer and a start button on a
        // light background.
        if(mMode == MODE_AUDIO)
        {
            ImageView image = new ImageView(this);
            int padding = Utils.dp2px(this, 20);
            // Landscape drops the vertical padding so the image keeps more of the short height.
            if(Utils.isLandscape())
                image.setPadding(padding, 0, padding, 0);
            else
                image.setPadding(padding, padding, padding, padding);
            
            image.setAdjustViewBounds(true);
            image.setImageBitmap(Utils.loadEmbededBitmap(this, "mobui/microphone.png"));
            
            LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            p.gravity = Gravity.CENTER;
            p.bottomMargin = Utils.dp2px(this, 30);
            
            layout.addView(image, p);

            mDurationTime = new Chronometer(this);
            mLastTime = System.currentTimeMillis();
            mDurationTime.setTextSize(60);
            mDurationTime.setGravity(Gravity.CENTER);
            mDurationTime.setTextColor(Color.BLACK);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.bottomMargin = Utils.dp2px(this, 50);
            layout.addView(mDurationTime, lp);

            mCaptureButton= new ImageButton(this);
            mCaptureButton.setImageBitmap(Utils.loadEmbededBitmap(this, "mobui/camera_start_btn.png"));         
            mCaptureButton.setScaleType(ScaleType.FIT_CENTER);
            mCaptureButton.setOnClickListener(this);

            lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Utils.dp2px(this, 50));
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // Each side margin is a quarter of the shorter screen side; on a 720 px wide portrait
            // screen the margins are 180 px, leaving a 360 px wide button.
            lp.leftMargin = lp.rightMargin = Utils.minScreenDimention() / 4;
            layout.addView(mCaptureButton, lp);

            // Replaces the black background set on the root above.
            layout.setBackgroundColor(0xFFFDFBEB);
            setContentView(layout);
        }
        else
        {
            // Photo and video need the back camera; if it cannot be opened, a null result is
            // reported and the activity closes at once.
            openCamera();

            if(mCamera != null)
            {
                mCameraPreview = new CameraPreview(this, mCamera);

                LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                p.gravity = Gravity.CENTER;
                layout.addView(mCameraPreview, p);

                mCaptureButton= new ImageButton(this);
                mCaptureButton.setImageBitmap(Utils.loadEmbededBitmap(this, (mMode== MODE_VIDEO) ? "mobui/camera_start_btn.png": "mobui/camera_photo_btn.png"));         
                mCaptureButton.setScaleType(ScaleType.FIT_CENTER);
                mCaptureButton.setOnClickListener(this);

                int margin = Utils.dp2px(this, 60);
                // The button is a 60 dp square centred at the bottom over the preview.
                LayoutParams lp= new FrameLayout.LayoutParams(margin, margin);
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                layout.addView(mCaptureButton, lp);

                setContentView(layout);

            } else
            {
                NativeOnResult(mNativeClass, null, null);
                // super.finish bypasses the override's recording check and camera release, which
                // have nothing to release here since no camera was opened.
                super.finish();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // A running operation detaches the click listener so repeated taps cannot start it twice;
        // the start helpers reattach it on success.
        switch (mMode)
        {
        case MODE_PHOTO:
            mCaptureButton.setOnClickListener(null);
            // The picture is taken from onAutoFocus, so the shutter waits for the focus attempt.
            mCamera.autoFocus(this);
            break;

        case MODE_AUDIO:
            if(mIsRecording)
            {
                mDurationTime.stop();

                mCaptureButton.setOnClickListener(null);
                releaseMediaRecorder();
                // The recorder is stopped before the path is reported, so native code receives a
                // finished file.
                NativeOnResult(mNativeClass, mOutFile, "audio/3gpp");
                finish();
            } else
                if(startAudioRecording())
            {
                mCaptureButton.setImageBitmap(Utils.loadEmbededBitmap(this, "mobui/camera_stop_btn.png"));
                // Shifts the base forward by the time since the layout was built: clicking 5000 ms
                // after onCreate moves it 5000 ms ahead, so the timer starts from 0:00.
                mDurationTime.setBase(mDurationTime.getBase() + System.currentTimeMillis() - mLastTime);
                mDurationTime.start();
            }
            break;

        case MODE_VIDEO:           
            if (mIsRecording)
            {
                mCaptureButton.setOnClickListener(null);
                releaseMediaRecorder();
                NativeOnResult(mNativeClass, mOutFile, "video/mp4");
                finish();
            } else
                if(startVideoRecording())
                    mCaptureButton.setImageBitmap(Utils.loadEmbededBitmap(this, "mobui/camera_stop_btn.png"));

            break;
        }
    }

    /**
     * Does nothing if a camera is already held. Any failure releases a partly opened camera and
     * leaves mCamera null, which onCreate treats as no camera.
     */
    void openCamera()
    {
        if (mCamera == null)
        try
        {
            // Before Gingerbread there is no camera index, so the default camera is opened and
            // counted as one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            {
                mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                mNumberOfCameras= Camera.getNumberOfCameras();
            }
            else
            {
                mCamera = Camera.open();
                mNumberOfCameras= 1;
            }

            Camera.Parameters param = mCamera.getParameters();

            param.setJpegQuality(80);
            mCamera.setParameters(param);
        }
        catch (Exception e)
        {
            releaseCamera();
            mNumberOfCameras= 0;
        }
    } 

    /**
     * Stops only while recording and resets only after prepare, then releases and clears the
     * recorder; with no recorder the call does nothing.
     */
    private void releaseMediaRecorder()
    {
        if (mMediaRecorder != null)
        {
            if (mIsRecording)
            {
                mMediaRecorder.stop();
                mIsRecording= false;               
            }
            if (mIsPrepared)
            {
                mMediaRecorder.reset();
                mIsPrepared= false;
            }
            mMediaRecorder.release();
            mMediaRecorder= null;
        }
    }

    /**
     * The camera must stop its preview and be unlocked before MediaRecorder can take it, and the
     * recorder calls follow the order MediaRecorder requires: sources, profile, output file,
     * preview surface, prepare, start.
     */
    private boolean startVideoRecording()
    {
        try
        {
            mCaptureButton.setOnClickListener(null);
            mCamera.stopPreview();

            mMediaRecorder= new MediaRecorder();

            mCamera.unlock();

            mMediaRecorder.setCamera(mCamera);

            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // The high-quality profile supplies output format, encoders and size in one step.
            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            mMediaRecorder.setProfile(profile);

            mOutFile= Utils.generateFileFromTimeTemplate("multimedia/video", ".mp4");
            mMediaRecorder.setOutputFile(mOutFile);

            mMediaRecorder.setPreviewDisplay(mCameraPreview.getHolder().getSurface());

            mMediaRecorder.prepare();
            mIsPrepared= true;
            mMediaRecorder.start();
            mIsRecording= true;

            mCaptureButton.setOnClickListener(this);

            return true;
        }
        catch (Exception e)
        {
            // Any failure frees the recorder and returns false, leaving the button image
            // unchanged.
            e.printStackTrace();
            releaseMediaRecorder();
            return false;
        }
    }

    /**
     * Audio sets format and encoder by hand as 3GPP with AMR narrowband, matching the audio/3gpp
     * type reported on stop.
     */
    private boolean startAudioRecording()
    {
        try
        {
            mMediaRecorder= new MediaRecorder();

            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            mOutFile= Utils.generateFileFromTimeTemplate("multimedia/audio", ".3gp");
            mMediaRecorder.setOutputFile(mOutFile);

            mMediaRecorder.prepare();
            mMediaRecorder.start();
            mIsRecording= true;

            mCaptureButton.setOnClickListener(this);

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            releaseMediaRecorder();
            return false;
        }
    }

    /**
     * A second call finds mCamera null and does nothing.
     */
    private void releaseCamera()
    {
        if (mCamera != null)
        {
            if (mCameraPreview != null)
                mCameraPreview.setCamera(null);
            mCamera.release();
            mCamera= null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Camera modes reopen the camera released in onPause and hand it to the preview;
        // openCamera keeps a camera still held from a recording.
        if(mMode != MODE_AUDIO)
        {
            openCamera();
            mCameraPreview.setCamera(mCamera);
        }
    }

    @Override 
    protected void onPause() 
    { 
        super.onPause();
        // A recording keeps its camera while the screen is away; onDestroy releases both.
        if (!mIsRecording)
            releaseCamera();
    }

    /**
     * Destroyed while still recording, as when the screen turns in audio mode: the recording is
     * stopped and released and a null result reported, as finish does.
     */
    @Override
    protected void onDestroy()
    {
        if (mIsRecording)
        {
            releaseMediaRecorder();
            NativeOnResult(mNativeClass, null, null);
        }
        releaseCamera();
        super.onDestroy();
    }

    /**
     * The success flag is ignored, so a picture is taken after any focus attempt, with the JPEG
     * bytes delivered to onPictureTaken.
     */
    public void onAutoFocus(boolean success, Camera camera)
    {
        mCamera.takePicture(null, null, this);
    }

    /**
     * The JPEG is written once as it came, so ExifInterface can read its orientation from the
     * file. The image is then rotated to match and written again over the same file at quality 80.
     * An I/O error reports a null path.
     */
    public void onPictureTaken(byte[] data, Camera camera)
    {
        camera.cancelAutoFocus();
        camera.stopPreview();

        File imageFile= Utils.openFileFromTimeTemplate("multimedia/photo", ".jpg");

        try
        {
            // save raw asis
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile));
            bos.write(data);
            bos.flush();
            bos.close();

            // reread exif and fix orientation
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            // Yields -1 when the tag is missing, which leaves the matrix as identity and the image
            // unrotated.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            Matrix m = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                m.postRotate(90);
            else if( orientation== ExifInterface.ORIENTATION_ROTATE_180 )
                m.postRotate(180);
            else if( orientation== ExifInterface.ORIENTATION_ROTATE_270 )
                m.postRotate(270);

            // Decoded from the in-memory bytes rather than the file; with an identity matrix
            // createBitmap keeps the same pixels.
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);                
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);

            OutputStream output = new BufferedOutputStream(new FileOutputStream(imageFile));
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, output);

            output.flush();
            output.close();
        }
        catch (IOException e)
        {
            imageFile = null;
        }
        
        // After an I/O error the path is null but the MIME type is still sent.
        NativeOnResult(mNativeClass, imageFile != null ? imageFile.getAbsolutePath() : null, "image/jpeg");

        finish();
    }

    /**
     * Implemented in native code; receives the handle passed to show, the file path, and the MIME
     * type.
     */
    static native void NativeOnResult(long nativeClass, String aPath, String aContentType);
}

/*
 * Plays a startup video full screen, then opens CheckVersionActivity. onCreate looks for the video
 * in app-private storage and copies it there from a raw resource if it is missing. It then hands
 * the file to playVideo, which starts playback once the player is prepared and, on completion,
 * starts the next screen and finishes this one. onDestroy stops playback.
 */
package com.bravetor.zontes.navi_m.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravetor.zontes.navi_m.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 开机视频页
 */
public class WelcomeActivity extends AppCompatActivity {
    private VideoView mVideoView;

    public static final String VIDEO_NAME = "welcome_tayo.mp4";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webcome_activity);

        // The translucent status bar flag is only applied on KITKAT and later, the first level
        // that has it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        mVideoView = findViewById(R.id.videoView);


        // getFileStreamPath points at the same private file that openFileOutput writes, so this
        // check finds a copy made on an earlier launch and skips copying again.
        File videoFile = getFileStreamPath(VIDEO_NAME);
        if (!videoFile.exists()) {
            videoFile = copyVideoFile();
        }
        playVideo(videoFile);

    }

    private void playVideo(File videoFile) {
        mVideoView.setVideoPath(videoFile.getPath());
        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Playback can only begin once the player is prepared, so start is called from this
        // callback rather than right after setVideoPath.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Intent intent = new Intent(WelcomeActivity.this, CheckVersionActivity.class);
                startActivity(intent);
                // Finishing removes the welcome screen from the back stack, so pressing back from
                // the next screen does not replay the video.
                finish();
            }
        });
    }

    private File copyVideoFile() {
        try (FileOutputStream outputStream = openFileOutput(VIDEO_NAME, Context.MODE_PRIVATE);
             InputStream inputStream = getResources().openRawResource(R.raw.welcome_tayo)) {
            // Copies in 1024-byte chunks until read returns -1; only the len bytes actually read
            // are written, since the last chunk is usually shorter.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Copy errors are only printed above; this existence check decides the outcome, and if no
        // file was created the RuntimeException propagates out of onCreate.
        File videoFile = getFileStreamPath(VIDEO_NAME);
        if (!videoFile.exists()) {
            throw new RuntimeException("video file not found");
        }
        return videoFile;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback so the player does not keep running after the activity is destroyed.
        mVideoView.stopPlayback();
    }

}

/*
 * Shows the .mp4 clips found in CaptureActivity.resFolderName as a list and lets the user play,
 * share or delete them. loadVideos rebuilds the videos list in place and then calls
 * notifyDataSetChanged on the VideosAdapter that was built with that list. The adapter reports
 * selection changes through a broadcast, which the activity registers for in onCreate and
 * unregisters in onDestroy; the receiver uses it to show or hide the action bar and the Share
 * button. Share and Delete read isSelected() from the same list. Taps on a row arrive through
 * onItemClick, which plays the clip after a media scan.
 */
package com.velrera.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrera.camera.adapter.VideosAdapter;
import com.velrera.camera.data.mVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Lists the clips in CaptureActivity.resFolderName. A tap plays a clip; selected clips can be
 * shared (one at a time) or deleted.
 */
public class VideoListActivity extends AppCompatActivity implements VideosAdapter.OnItemClickListener
{
    /**
     * loadVideos clears and refills this instance rather than replacing it, then only notifies the
     * adapter that was constructed with it.
     */
    private List<mVideo> videos = new ArrayList<>();
    private VideosAdapter adapter;
    /**
     * Holds the selection actions; it is hidden after each reload until the adapter broadcasts
     * again.
     */
    private View actions;
    private View share;

    // The adapter broadcasts how many clips are selected: "show" for the action bar, "share" for
    // Share, which works on one clip only.
    private BroadcastReceiver showActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as false, so an intent without "show" hides the bar.
            actions.setVisibility(intent.getBooleanExtra("show", false) ? View.VISIBLE : View.GONE);
            share.setVisibility(intent.getBooleanExtra("share", false) ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);

        actions = findViewById(R.id.actions);
        share = findViewById(R.id.button_share);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The activity passes itself as the click listener, which routes row taps to onItemClick.
        adapter = new VideosAdapter(this, videos, this);
        list.setAdapter(adapter);

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the first selected clip in list order and stops there; with nothing
                // selected the click does nothing.
                for (mVideo video : videos) {
                    if (video.isSelected()) {
                        CaptureActivity.shareVideo(VideoListActivity.this, video.getTitle(), video.getPath());
                        return;
                    }
                }
            }
        });

        findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (mVideo video : videos) {
                    if (video.isSelected()) {
                        // The result of delete is not checked, and the reload that follows rereads
                        // the folder, so a file that stayed on disk shows up again.
                        new File(video.getPath()).delete();
                    }
                }
                // The list is rebuilt after the loop instead of removing items inside it, since
                // removing from videos during the for-each would throw
                // ConcurrentModificationException.
                loadVideos();
            }
        });

        // Paired with unregisterReceiver in onDestroy; the action string has to match the one the
        // adapter sends.
        registerReceiver(showActionReceiver, new IntentFilter("com.velrera.camera.SHOW_ACTION"));
        loadVideos();
    }

    private void loadVideos()
    {
        videos.clear();
        // listFiles returns null when the folder is missing or unreadable, and the null check then
        // leaves the list empty.
        File[] files = new File(CaptureActivity.resFolderName).listFiles();
        if (files != null) {
            for (File file : files) {
                // The suffix test is case-sensitive, so a file ending in .MP4 is not listed.
                if (file.getName().endsWith(".mp4")) {
                    // VideosAdapter.size() takes the size in KB.
                    videos.add(new mVideo(file.getPath(), new Date(file.lastModified()), file.length() / 1024, file.getName()));
                }
            }
        }
        // The order comes from mVideo's own compareTo, not from listFiles, which promises no
        // order.
        Collections.sort(videos);
        // Any selection made before the reload belonged to the old items, so the bar stays hidden
        // until the adapter reports a new one.
        actions.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Plays the clip. Like shareVideo, it scans the file first so that the player gets a content
     * Uri; a file:// Uri fails on Android 7 and later.
     */
    @Override
    public void onItemClick(mVideo item)
    {
        // The scan is asynchronous: startActivity runs in the callback once the scan ends, using
        // the Uri that the scan handed back.
        MediaScannerConnection.scanFile(this, new String[]{item.getPath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The wildcard type lets any app that plays video take the intent.
                        intent.setDataAndType(uri, "video/*");
                        startActivity(intent);
                    }
                });
    }

    @Override
    public void onBackPressed()
    {
        // CaptureActivity closed itself when it opened this list.
        startActivity(new Intent(this, CaptureActivity.class));
        // Finishing takes the list off the back stack, so the camera screen just started is what
        // Back leads to next.
        finish();
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters before super.onDestroy, matching the single registration made in onCreate.
        unregisterReceiver(showActionReceiver);
        super.onDestroy();
    }
}

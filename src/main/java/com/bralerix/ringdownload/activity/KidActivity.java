/*
 * Runs a locked kid mode that lists a fixed set of songs and streams the tapped one through a
 * single shared MediaPlayer. initData builds one RingItem per name in the kidSongs string array
 * and hands them to a RingAdapter. A tap calls playTrack, which resets the player, starts
 * asynchronous preparation and shows the loading dialog until preparedListener or errorListener
 * dismisses it. Back and Home keys are swallowed, so the screen is left only through the password
 * dialog, which clears the pwd_open preference and opens MainActivity.
 */
package com.bralerix.ringdownload.activity;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import adapter.RingAdapter;

import com.bralerix.ringdownload.util.RingLinearLayoutManager;
import com.bralerix.ringdownload.widget.MarqueeText;
import com.bralerix.ringdownload.widget.PasswordDialog;

import base.BaseActivity;

import model.RingItem;

import util.PrefsHelper;

import dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import res.DrawableIds;
import res.LayoutIds;
import res.StringArrayIds;
import res.StyleIds;
import res.ViewIds;

public class KidActivity extends BaseActivity implements View.OnClickListener {

    public RecyclerView songList;
    public TextView passwordButton;
    public MediaPlayer mediaPlayer;
    public RingAdapter songAdapter;
    public String[] songNames;
    public ImageView playButton;
    public RelativeLayout playerPanel;
    public MarqueeText titleText;
    public TextView indexText;
    public List songItems;
    /**
     * Tracks whether the user wants playback, not the player's real state; onClick toggles it and
     * onPrepared sets it back to true for each new song.
     */
    public boolean playing = true;
    public LoadingDialog loadingDialog;

    public MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Preparation finished, so the dialog shown by playTrack comes down and the button
            // switches to the playing icon before playback starts.
            loadingDialog.dismiss();
            playing = true;
            playButton.setImageResource(DrawableIds.iconPlaying);
            if (!mp.isPlaying()) {
                mp.start();
            }
        }
    };

    // A song that cannot load takes the loading dialog away.
    public MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            loadingDialog.dismiss();
            // Returning true marks the error as handled, so MediaPlayer does not go on to call an
            // OnCompletionListener.
            return true;
        }
    };

    /**
     * Back is consumed here before it can reach onBackPressed, which is emptied as well, so no key
     * path closes the screen.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 拦截返回键事件
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true; // 直接拦截，不传递给系统
        }
        return super.dispatchKeyEvent(event);
    }
    @Override
    public void onBackPressed() {
        // 空实现：禁用返回键逻辑，无任何效果
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 拦截HOME键
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void initData() {
        // Relies on initViews having already created songList, since the adapter is attached to it
        // at the end.
        songItems = new ArrayList();
        songNames = getResources().getStringArray(StringArrayIds.kidSongs);
        for (String songName : songNames) {
            // Each URL is the shared upload path followed by the song name and .mp3, so names in
            // the array must match the remote file names exactly.
            songItems.add(new RingItem(songName,"http://203.0.113.10:18040/wp-content/uploads/2026/06/"+songName+".mp3",
                    randomListenCount(),randomDuration()));
        }
        // 初始化适配器
        songAdapter = new RingAdapter(context, songItems);
        // 设置歌曲项点击事件
        songAdapter.setOnItemClickListener(new RingAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The size check guards against a position past the list, otherwise a short
                // "loading, please wait" toast appears; the index passed on is one-based, so
                // position 0 shows as 1.
                if (songItems.size() > position) {
                    playTrack(position + 1,
                            ((RingItem) songItems.get(position)).getName(),
                            ((RingItem) songItems.get(position)).getUrl());
                } else {
                    Toast.makeText(KidActivity.this.context, "加载中，请稍等", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onItemEditClick(int position) {
            }

        });
        // 设置适配器
        songList.setAdapter(songAdapter);
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.activityKid;
    }

    @Override
    public void initViews() {
        initTopBar(ViewIds.topBar, Color.TRANSPARENT);
        songList = findViewById(ViewIds.songList);
        mediaPlayer = new MediaPlayer();
        loadingDialog = new LoadingDialog(this.context, StyleIds.loadingDialog);
        // 设置 RecyclerView 的布局管理器
        songList.setLayoutManager(new RingLinearLayoutManager(context));
        playButton = findViewById(ViewIds.playButton);
        playButton.setOnClickListener(this);
        titleText = findViewById(ViewIds.titleText);
        indexText = findViewById(ViewIds.indexText);
        playerPanel = findViewById(ViewIds.playerPanel);
        passwordButton = findViewById(ViewIds.passwordButton);
        passwordButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == ViewIds.playButton) {
            if (this.playing) {
                if (this.mediaPlayer.isPlaying()) {
                    this.mediaPlayer.pause();
                }
                this.playButton.setImageResource(DrawableIds.iconPaused);
                this.playing = false;
                return;
            }
            if (!this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.start();
            }
            this.playButton.setImageResource(DrawableIds.iconPlaying);
            this.playing = true;
        } else if (viewId == ViewIds.passwordButton) {
            String password= (String) PrefsHelper.get(context, "ring_data",
                    "pwd_data","");
            PasswordDialog dialog=new PasswordDialog(context, new PasswordDialog.ResultCallback() {
                @Override
                public void onResult(String input) {
                    // Exact string match; on success kid mode is switched off through the pwd_open
                    // flag before the main screen opens, and any other input shows a
                    // wrong-password toast.
                    if (password.equals(input)) {
                        PrefsHelper.put(KidActivity.this.context, "ring_data",
                                "pwd_open", Boolean.FALSE);
                        startActivity(new Intent(KidActivity.this, MainActivity.class));
                        // kid mode is off: the kid screen closes, and onDestroy stops its song
                        finish();
                    } else {
                        Toast.makeText(KidActivity.this.context, "密码错误", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Receives the stream URL and expects the player to be idle, which playTrack ensures with
     * reset; any exception from setDataSource or prepareAsync is printed and the loading dialog
     * dismissed so the screen is not stuck.
     */
    public final void prepareMedia(String songName) {
        try {
            mediaPlayer.setDataSource(songName);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnErrorListener(errorListener);
        } catch (Exception e) {
            e.printStackTrace();
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player's native resources; it must come after all other use, since a released
        // player cannot be started again.
        mediaPlayer.release();
    }

    public final void playTrack(int index, String title, String songPath) {
        if (this.loadingDialog != null) {
            this.loadingDialog.show();
        }
        // stop and reset move the player from any earlier song back to idle, which setDataSource
        // requires.
        this.mediaPlayer.stop();
        this.mediaPlayer.reset();
        prepareMedia(songPath);
        this.playerPanel.setVisibility(View.VISIBLE);
        // Focus, a single line and horizontal scrolling are all needed for MARQUEE ellipsize to
        // scroll a long title.
        this.titleText.setFocusable(true);
        this.titleText.setFocusableInTouchMode(true);
        this.titleText.setMarqueeRepeatLimit(Integer.MAX_VALUE);
        this.titleText.setSingleLine();
        this.titleText.setHorizontallyScrolling(true);
        this.titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        this.titleText.setText(title);
        // Concatenating with an empty string turns the int into text, so setText does not treat it
        // as a resource id.
        this.indexText.setText("" + index);
    }
    public final String randomListenCount() {
        // nextInt(200) gives 0 to 199, so the label runs from 20 to 219 followed by 万; for example
        // a draw of 57 yields 77万.
        return new Random().nextInt(200) + 20 + "万";
    }
    public final String randomDuration() {
        // Gives 48 to 77 followed by 秒; a draw of 0 yields 48秒 and 29 yields 77秒.
        return new Random().nextInt(30) + 48 + "秒";
    }
}

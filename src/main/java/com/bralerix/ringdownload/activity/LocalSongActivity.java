/*
 * Lists the files already saved in the app's ringDownLoad folder with their sizes; initViews
 * builds the folder path, and initData attaches an adapter over an empty list before
 * loadLocalFiles fills it.
 */
package com.bralerix.ringdownload.activity;

import android.graphics.Color;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import base.BaseActivity;

import model.LocalSongItem;

import res.LayoutIds;
import res.ViewIds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalSongActivity extends BaseActivity {

    public ListView songList;
    public ImageView backButton;
    public List fileItems;
    public String downloadDir;
    public adapter.LocalSongAdapter songAdapter;

    @Override
    public int getLayoutId() {
        return LayoutIds.activityLocalSong;
    }

    @Override
    public void initViews() {
        initTopBar(ViewIds.topBar, Color.TRANSPARENT);
        // The path is built here rather than in initData, so loadLocalFiles depends on initViews
        // having run first.
        downloadDir = context.getExternalFilesDir(null) + File.separator + "ringDownLoad";
        songList = findViewById(ViewIds.localSongList);
        backButton = findViewById(ViewIds.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void initData() {
        fileItems = new ArrayList();
        songAdapter = new adapter.LocalSongAdapter(context, fileItems);
        songList.setAdapter(songAdapter);
        loadLocalFiles();
    }

    public final void loadLocalFiles() {
        File rootDir = new File(downloadDir);
        File[] files = rootDir.listFiles();
        // listFiles returns null when the folder does not exist yet or cannot be read, leaving the
        // list empty.
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            // Every entry is added, subdirectories included, with its byte length turned into a
            // readable size string by Formatter.
            long fileSize = files[i].length();
            fileItems.add(new LocalSongItem(files[i].getName(), Formatter.formatFileSize(context, fileSize)));
        }
        songAdapter.setData(fileItems);

    }
}

/*
 * Builds the ring chart page from a string array resource. Each name becomes a RingItem with a
 * download URL built from it, a random play count and a random duration, and the list is shown
 * through RingAdapter in a vertical RecyclerView. Row taps and more-icon taps both go to
 * OnChartSelectListener with a 1-based index, the name and the URL. mainHandler answers message
 * codes posted from elsewhere with toasts or by opening a downloaded file, using savePath and
 * ringList set up in onCreateView.
 */
package app.ringtone.list;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.ringdownload.util.RingLinearLayoutManager;

import adapter.RingAdapter;
import base.BaseFragment;
import model.RingItem;
import util.FileUtil;
import res.LayoutIds;
import res.StringArrayIds;
import res.ViewIds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ChartFragment extends BaseFragment {
    public RecyclerView recyclerView;
    public RingAdapter adapter;
    /**
     * Filled in onCreateView before the adapter is made and shared with it by reference. Its order
     * defines both the row positions and the indexes that mainHandler's code 4 expects.
     */
    public List<RingItem> ringList;
    public String savePath;
    public OnChartSelectListener selectListener;
    public String[] ringNames;
    public int spareIndex = 0;
    public int spareCount = 0;

    /**
     * Codes 2 and 3 show result toasts and 4 opens a downloaded file. Codes 88 and 1 have no
     * branch here, so they are ignored.
     */
    public Handler mainHandler = new Handler() {
        // The no-argument Handler is tied to the looper of the thread that creates the fragment,
        // so handleMessage runs on that thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (what == 2) {
                Toast.makeText(context, "设置来电铃声成功！", Toast.LENGTH_SHORT).show();
            } else if (what == 3) {
                Toast.makeText(context, "下载成功 保存于localSong文件夹下", Toast.LENGTH_SHORT).show();
            } else if (what == 4) {
                // msg.obj must be a boxed Integer index into ringList.
                int index = (int) msg.obj;
                // The path is <savePath>/ringDownLoad/<name>.mp3, using the same name that ends
                // the item's URL.
                File mPath = new File(savePath + File.separator + "ringDownLoad", ringList.get(index).getName() + ".mp3");
                FileUtil.openFile(context, mPath);
            }
        }
    };

    public void setOnChartSelectListener(OnChartSelectListener listener) {
        selectListener = listener;
    }

    private void loadRingList() {
        ringList = new ArrayList<>();
        ringNames = getResources().getStringArray(StringArrayIds.ringHotNames);
        // One item is added per array entry, in array order, so adapter positions match array
        // indexes.
        for (String name : ringNames) {
            // The name goes into the URL as it stands, with no encoding, followed by ".mp3".
            String url = "http://203.0.113.10:18040/wp-content/uploads/2026/06/" + name + ".mp3";
            // Each item gets its own random play count and duration, so the values differ every
            // time the page is created.
            ringList.add(new RingItem(name, url, randomPlayCount(), randomDuration()));
        }
    }

    private void setupRecycler(View rootView) {
        recyclerView = rootView.findViewById(ViewIds.ringRecyclerView);
        recyclerView.setLayoutManager(new RingLinearLayoutManager(context));
        adapter = new RingAdapter(context, ringList);
        // The listener is set before setAdapter, so the first bind already wires the click
        // handlers.
        adapter.setOnItemClickListener(new RingAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Positions at or past the end of the list show a wait toast instead.
                // selectListener must be set before any tap, because this branch calls it with no
                // null check.
                if (ringList.size() > position) {
                    // The index passed on is 1-based, so position 0 becomes 1.
                    selectListener.onChartSelected(position + 1, ringList.get(position).getName(), ringList.get(position).getUrl());
                } else {
                    Toast.makeText(context, "加载中，请稍等", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onItemEditClick(int position) {
                if (ringList.size() > position) {
                    // The more icon does exactly the same as a row tap here.
                    selectListener.onChartSelected(position + 1, ringList.get(position).getName(), ringList.get(position).getUrl());
                } else {
                    Toast.makeText(context, "加载中，请稍等", Toast.LENGTH_SHORT).show();
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private String randomPlayCount() {
        // The range is 10 to 209, lower than the other lists. For example, nextInt returning 0
        // gives "10万".
        return (new Random().nextInt(200) + 10) + "万";
    }

    /**
     * Example: nextInt returning 29 gives "39秒".
     */
    private String randomDuration() {
        // The range is 10 to 39 seconds.
        return (new Random().nextInt(30) + 10) + "秒";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.fragmentRingHot, container, false);
        // getExternalFilesDir(null) is the app's own external files folder, and code 4 in
        // mainHandler builds its file paths under it.
        savePath = context.getExternalFilesDir(null).getPath();
        // This must run before setupRecycler, which hands ringList to the adapter.
        loadRingList();
        setupRecycler(rootView);
        return rootView;
    }

    public interface OnChartSelectListener {
        void onChartSelected(int index, String name, String url);
    }
}

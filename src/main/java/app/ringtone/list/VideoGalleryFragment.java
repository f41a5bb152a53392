/*
 * Shows a three-column grid of 75 video thumbnails whose URLs are built by index, and opens
 * VideoActivity with the matching video URL when a cell is tapped. thumbUrls and videoUrls are
 * filled in one loop, so index i of one pairs with index i of the other, and the tapped position
 * selects both. SpaceItemDecoration spaces the cells. onClick handles a WeChat login button by
 * sending an authorization request through the IWXAPI client created in initGrid. onCreateView
 * builds everything, and onStart asks the adapter to redraw each time the fragment starts.
 */
package app.ringtone.list;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.VideoAdapter;
import base.BaseFragment;
import dialog.ShareDialog;
import res.LayoutIds;
import res.ViewIds;

import com.bralerix.ringdownload.activity.VideoActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

public class VideoGalleryFragment extends BaseFragment implements View.OnClickListener {

    public List<String> thumbUrls;
    public List<String> videoUrls;
    public RecyclerView recyclerView;
    public VideoAdapter adapter;

    // 微信API
    public IWXAPI wxApi;

    public ShareDialog shareDialog;

    // 空构造函数
    public VideoGalleryFragment() {
    }

    private void initGrid(View rootView) {
        // A new client is created on each initGrid call; false turns off signature checking.
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);

        videoUrls = new ArrayList<>();
        thumbUrls = new ArrayList<>();
        // i runs from 1 to 75, giving 75 pairs; i = 1 gives thumbnail "slt-_1_.jpg" and video
        // "s-_1_.mp4".
        for (int i = 1; i < 76; i++) {
            thumbUrls.add("http://203.0.113.10:18040/wp-content/uploads/2025/01/slt-_" + i + "_.jpg");
            videoUrls.add("http://203.0.113.10:18040/wp-content/uploads/2025/01/s-_" + i + "_.mp4");
        }

        recyclerView = rootView.findViewById(ViewIds.recycler_view);
        // 垂直方向
        // 每行3列
        GridLayoutManager manager = new GridLayoutManager(context, 3);
        recyclerView.setLayoutManager(manager);

        // 添加分割线
        recyclerView.addItemDecoration(new SpaceItemDecoration(10));

        // The adapter receives only the thumbnails; the click listener looks up the video by the
        // same position in videoUrls.
        adapter = new VideoAdapter(context, thumbUrls);
        adapter.setOnItemClickListener(new VideoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View clickitem, int position) {
                // 当点击item时，播放视频
                Intent intent = new Intent(getActivity(), VideoActivity.class);
                // 传入该位置对应的视频地址
                intent.putExtra("videoPath", videoUrls.get(position));
                startActivity(intent);
            }
        });

        recyclerView.setAdapter(adapter);
    }

    // 分割线类
    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * Gap in pixels, applied to the left and bottom of each cell.
         */
        public int space;

        public SpaceItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // 左侧和底部设置间隔
            outRect.left = space;
            outRect.bottom = space;
            // 第一列的 left  为 0
            if (parent.getChildLayoutPosition(view) % 3 == 0) {
                outRect.left = 0;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only this button id is handled; the share dialog is dismissed before the install check.
        if (v.getId() == ViewIds.wechatLoginButton) {
            shareDialog.dismiss();
            // 判断是否安装微信
            if (!wxApi.isWXAppInstalled()) {
                // Without the client installed, the method returns after the toast and sends no
                // request.
                Toast.makeText(context, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
                return;
            }

            // 授权登陆微信
            SendAuth.Req req = new SendAuth.Req();
            // SDK 向微信发送网页授权请求
            req.scope = "snsapi_userinfo";
            // The scope asks for user-info authorization; state is a fixed string sent along with
            // the request.
            req.state = "wechat_sdk_demo_test";
            wxApi.sendReq(req);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载布局
        View rootView = inflater.inflate(LayoutIds.fragment_video, container, false);
        initTopBar(rootView, ViewIds.top_bar, Color.TRANSPARENT);

        initGrid(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is built in onCreateView, which runs before onStart, so it is set by this
        // point.
        adapter.notifyDataSetChanged();
    }

}

/*
 * Binds a list of VipHorInfo entries to RecyclerView items, each showing a name and an image from
 * a drawable resource id. The list can be swapped later through setData, which refreshes every
 * item, and a null list is shown as empty.
 */
package com.bralerix.ringdownload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.ringdownload.R;
import com.bralerix.ringdownload.bean.VipHorInfo;

import java.util.List;

public class VipHorAdapter extends RecyclerView.Adapter<VipHorAdapter.VideoHolder> {

    private List<VipHorInfo> mDatas;
    private Context mContext;

    public VipHorAdapter(Context mContext, List<VipHorInfo> mDatas){
        this.mContext = mContext;
        this.mDatas = mDatas;
    }

    /**
     * Stores the given list reference without copying it, and redraws all items without per-item
     * change animations.
     */
    public void setData(List<VipHorInfo> list) {
        mDatas = list;
        //刷新adapter
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflates with a null parent, so the item root's XML layout parameters are not resolved
        // against the RecyclerView.
        return new VideoHolder(LayoutInflater.from(mContext).inflate(R.layout.item_vip_hor,null,false));
    }

    @Override
    public void onBindViewHolder(VideoHolder videoHolder, int i) {
        VipHorInfo videos = mDatas.get(i);
        videoHolder.tvName.setText(videos.getName());
        // getPic supplies an int resource id, so the image is loaded from the app's own resources.
        videoHolder.ivVipHor.setImageResource(videos.getPic());
    }

    class VideoHolder extends RecyclerView.ViewHolder {

        ImageView ivVipHor;
        TextView tvName;

        /**
         * Child views are looked up once per holder and reused on every bind.
         */
        public VideoHolder(View itemView) {
            super(itemView);
            ivVipHor = itemView.findViewById(R.id.iv_vip_hor);
            tvName = itemView.findViewById(R.id.tv_name);
        }
    }

}

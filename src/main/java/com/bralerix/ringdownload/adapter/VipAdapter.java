/*
 * Shows VipInfo entries as list rows with a price and a time, and highlights at most one row
 * through a shared map from position to selection flag. The map starts with position 1 selected.
 * Callers change the selection through setIsSelected, which rewrites every flag and triggers a
 * redraw so that getView swaps each row's background.
 */
package com.bralerix.ringdownload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralerix.ringdownload.R;
import com.bralerix.ringdownload.bean.VipInfo;

import java.util.HashMap;
import java.util.List;

public class VipAdapter extends BaseAdapter {

    private Context mContext;
    private List<VipInfo> mList;
    /**
     * Holds the selection flag for positions 0 to 3 only. It is public and is also returned by
     * getIsSelected, so outside code shares and can change this same map.
     */
    public HashMap<Integer, Boolean> isselected;

    public VipAdapter(Context context, List<VipInfo> list) {
        mContext = context;
        mList = list;

        isselected = new HashMap<Integer, Boolean>();
        // 初始化数据
        for (int i = 0; i < 4; i++) {
            if (i == 1) {
                isselected.put(i, true);
            } else {
                isselected.put(i, false);
            }
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Rows are recycled: a view is inflated and its children are cached in a ViewHolder tag
        // only once, and later calls reuse that tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_vip, parent, false);
            holder.rlBg = convertView.findViewById(R.id.rl_bg);
            holder.tvName = convertView.findViewById(R.id.tv_name);
            holder.tvTime = convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvName.setText(mList.get(position).getPrise());
        holder.tvTime.setText(mList.get(position).getTime());
        // The lookup unboxes the stored flag, so the position must be one of the four keys in the
        // map.
        if (getIsSelected().get(position)) {
            holder.rlBg.setBackground(mContext.getResources().getDrawable(R.drawable.input_over));
        } else {
            holder.rlBg.setBackground(mContext.getResources().getDrawable(R.drawable.login_input));
        }


        return convertView;
    }


    public HashMap<Integer, Boolean> getIsSelected() {
        return isselected;
    }

    public void setIsSelected(int position) {
        // 仅选中指定项
        for (int i = 0; i < 4; i++) {
            if (position == i) {
                isselected.put(i, true);
            } else {
                isselected.put(i, false);
            }
        }
        // Redraws the rows so that getView applies the new backgrounds.
        notifyDataSetChanged();
    }

    class ViewHolder {
        TextView tvName, tvTime;
        RelativeLayout rlBg;
    }
}

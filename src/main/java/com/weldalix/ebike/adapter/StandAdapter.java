/*
 * Binds stand entries to item_stand rows that show each name and place. A row tap passes its
 * position to the optional OnItemSelectListener, and the caller can use that position to index its
 * own list. setData replaces the list reference and redraws all rows. A null list yields an empty
 * view.
 */
package com.weldalix.ebike.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldalix.ebike.R;
import com.weldalix.ebike.entity.StandInfo;

import java.util.List;

public class StandAdapter extends RecyclerView.Adapter<StandAdapter.MyViewHolder> {

    private Context context;
    /**
     * Held by reference, not copied, so changes the caller makes show only after a notify call
     * such as the one in setData.
     */
    private List<StandInfo> mData;
    private OnItemSelectListener listener;

    public StandAdapter(Context c, List<StandInfo> data) {
        context = c;
        mData = data;
    }

    // 声明一个接口
    public interface OnItemSelectListener {
        void onClick(int position);
    }

    // 通过方法传递接口对象
    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_stand, parent, false));
    }

    public void setData(List<StandInfo> data){
        mData = data;
        // The whole list is reported changed, since rows may have been added or removed.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        StandInfo info = mData.get(position);
        holder.name.setText(info.getName());
        holder.place.setText(info.getPlace());

        // Set again on every bind so the captured position matches the row's current data.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, taps do nothing.
                if (listener != null) {
                    listener.onClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reports zero rows while mData is null.
        return mData == null ? 0 : mData.size();
    }


    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView place;
        public MyViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            place = itemView.findViewById(R.id.place);
        }
    }
}

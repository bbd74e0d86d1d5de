/*
 * Binds trip records to item_trip rows. Each row shows the ID prefixed with "NO.", the money, and
 * the finish time split into date and time. Row taps go as positions to the optional
 * OnItemSelectListener, and setData swaps the list and redraws every row.
 */
package com.weldalix.ebike.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldalix.ebike.R;
import com.weldalix.ebike.entity.TripItemInfo;
import com.weldalix.ebike.utils.DateTimeUtils;

import java.text.DecimalFormat;
import java.util.List;

public class TripAdapter extends RecyclerView.Adapter<TripAdapter.MyViewHolder> {

    private Context context;
    private List<TripItemInfo> mData;
    private OnItemSelectListener listener;
    /**
     * "##0.00" pads to two decimals, e.g. 12 becomes "12.00" and 0.3 becomes "0.30".
     */
    DecimalFormat  decimalFormat;

    public TripAdapter(Context c, List<TripItemInfo> data) {
        context = c;
        mData = data;
        decimalFormat = new DecimalFormat("##0.00");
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
                LayoutInflater.from(context).inflate(R.layout.item_trip, parent, false));
    }

    /**
     * The whole list is reported changed, since rows may have been added or removed.
     */
    public void setData(List<TripItemInfo> data){
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        TripItemInfo info = mData.get(position);
        holder.mNoTextView.setText("NO." + info.getsID());
        // Only money is shown, unlike BatteryAdapter, which adds a second amount.
        holder.mMoneyTextView.setText(decimalFormat.format(info.getMoney()));
        // dateFormat and timeFormat are applied to the same finish time, giving separate date and
        // time columns.
        holder.mDateTextView.setText(DateTimeUtils.getDateTimeString(DateTimeUtils.dateFormat, info.getFinishTime()));
        holder.mTimeTextView.setText(DateTimeUtils.getDateTimeString(DateTimeUtils.timeFormat, info.getFinishTime()));

        // The listener captures the position given at bind time; setData's full refresh rebinds
        // rows, so positions follow the new list.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can be created before its data arrives.
        return mData == null ? 0 : mData.size();
    }


    /**
     * Looks up the four text views once per holder, so binding only sets text.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView mNoTextView;
        TextView mMoneyTextView;
        TextView mDateTextView;
        TextView mTimeTextView;
        public MyViewHolder(View itemView) {
            super(itemView);
            mNoTextView = itemView.findViewById(R.id.no);
            mMoneyTextView = itemView.findViewById(R.id.money);
            mDateTextView = itemView.findViewById(R.id.date);
            mTimeTextView = itemView.findViewById(R.id.time);
        }
    }
}

/*
 * Turns typed text into place suggestions and hands the picked place's coordinates back to the
 * caller. Each edit either clears the list or starts an asynchronous input-tips query. Its results
 * replace two parallel lists: mTips holds the Tip objects and mItems holds the rows the
 * SimpleAdapter shows. The two lists stay aligned by index, so a tapped row's position finds its
 * Tip.
 */
package com.weldalix.ebike.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.weldalix.ebike.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Place search: typed text gives input tips; a tap returns resultCode 100 with "Latitude" and
 * "Longitude" to MainActivity, which moves the map there.
 */
public class MapSearchActivity extends BaseActivity {
    /**
     * Holds the Tip behind each row at the same index as mItems; showTips always clears and
     * refills both together.
     */
    private final List<Tip> mTips = new ArrayList<>();
    /**
     * The adapter keeps a reference to this list, so it is cleared and refilled in place, never
     * replaced by a new list.
     */
    private final List<Map<String, String>> mItems = new ArrayList<>();
    private SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_search);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView lvTips = findViewById(R.id.lv_tips);
        // The keys "name" and "address" fill the first and second text lines of the platform's
        // two-line row layout.
        adapter = new SimpleAdapter(this, mItems, android.R.layout.simple_list_item_2,
                new String[]{"name", "address"}, new int[]{android.R.id.text1, android.R.id.text2});
        lvTips.setAdapter(adapter);
        lvTips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LatLonPoint point = mTips.get(position).getPoint();
                // A tip with no point is ignored and the screen stays open, so only rows with
                // coordinates return a result.
                if (point != null) {
                    Intent intent = new Intent();
                    intent.putExtra("Latitude", point.getLatitude());
                    intent.putExtra("Longitude", point.getLongitude());
                    setResult(100, intent);
                    finish();
                }
            }
        });
        ((EditText) findViewById(R.id.et_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString().trim();
                // Clearing the field empties the list without sending a query.
                if (keyword.isEmpty()) {
                    showTips(new ArrayList<Tip>());
                } else {
                    search(keyword);
                }
            }
        });
    }

    private void search(String keyword) {
        Inputtips inputtips = new Inputtips(this, new InputtipsQuery(keyword, ""));
        inputtips.setInputtipsListener(new Inputtips.InputtipsListener() {
            @Override
            public void onGetInputtips(List<Tip> tips, int rCode) {
                // Only rCode 1000 updates the list; any other code leaves the previous suggestions
                // on screen.
                if (rCode == 1000) {
                    showTips(tips);
                }
            }
        });
        inputtips.requestInputtipsAsyn();
    }

    /**
     * Rebuilds both lists from tips and notifies the adapter once; an empty tips list clears all
     * rows.
     */
    private void showTips(List<Tip> tips) {
        mTips.clear();
        mItems.clear();
        for (Tip tip : tips) {
            Map<String, String> item = new HashMap<>();
            item.put("name", tip.getName());
            item.put("address", tip.getAddress());
            mTips.add(tip);
            mItems.add(item);
        }
        adapter.notifyDataSetChanged();
    }
}

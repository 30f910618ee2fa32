/*
 * Builds the launcher list from the activities this package's own manifest declares, leaving out
 * this class. galleries and titles are filled in the same order, so a tapped row's position picks
 * the matching ActivityInfo.
 */
package com.mivorio.dev728754.app796829;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the galleries that the manifest declares, by title, and opens the one tapped.
 * It is the parent that R.array.activity_000_classes names.
 */
public class MainActivity extends MivorioActivity {

    @Override
    protected void setContentView() {
        final List<ActivityInfo> galleries = new ArrayList<>();
        List<CharSequence> titles = new ArrayList<>();
        try {
            PackageManager pm = getPackageManager();
            // GET_ACTIVITIES is what makes activities filled in. A NameNotFoundException for the
            // app's own package is rethrown unchecked.
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Only the entry whose name equals this class's name is skipped. Every other
                // declared activity becomes a row.
                if (!info.name.equals(getClass().getName())) {
                    galleries.add(info);
                    titles.add(info.loadLabel(pm));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Starts the tapped activity by class name within this package; the listener reads
                // galleries, which is why it is final.
                startActivity(new Intent().setClassName(MainActivity.this, galleries.get(position).name));
            }
        });
        setContentView(list);
    }
}

// Stand-in for the directory picker library com.macao.directorypicker, which no registry serves;
// only the members the app calls: an activity, built in code, that walks the folders of external
// storage and returns RESULT_OK with the chosen folder's path in the extra e_2.f.
package com.macao.directorypicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class directoryPicker extends Activity {

    private File start;
    private File current;
    private boolean onlyDirs;
    private TextView pathView;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onlyDirs = getIntent().getBooleanExtra(e_2.a, false);
        start = Environment.getExternalStorageDirectory();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        Button choose = new Button(this);
        choose.setText("Choose");
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra(e_2.f, current.getAbsolutePath()));
                finish();
            }
        });
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = adapter.getItem(position);
                File next = name.equals("..") ? current.getParentFile() : new File(current, name);
                if (next.isDirectory()) show(next);
            }
        });
        layout.addView(pathView);
        layout.addView(choose);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        show(start);
    }

    private void show(File folder) {
        current = folder;
        pathView.setText(folder.getAbsolutePath());
        ArrayList<String> names = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() || !onlyDirs) names.add(child.getName());
            }
        }
        Collections.sort(names);
        if (!folder.equals(start)) names.add(0, "..");
        adapter.clear();
        adapter.addAll(names);
    }
}

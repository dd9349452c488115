/*
 * Shows the installed apps that have a launch intent, with their labels and icons, lets the user
 * filter them by label, and returns the picked icon as a Bitmap in the result intent. onCreate
 * wires the search box and clear button, then starts a thread that loads and sorts the apps and
 * posts a message. messageHandler then builds the first adapter on the UI thread. Typing, clearing
 * and that first load all rebuild the adapter from appList through getFilteredList. A row click
 * converts the icon to a bitmap, sets the result and finishes the activity.
 */
package pato.filewidget.appiconpicker;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pato.filewidget.R;

public class AppIconPickerActivity extends ListActivity {

    /**
     * Key under which onListItemClick puts the picked icon's Bitmap in the result intent.
     */
    public static String INTENT_EXTRA_ICON = "icon";

    private ArrayList<App> appList;
    private EditText etSearch;
    private Button btnClear;
    private AppListAdapter adapter;

    /**
     * Both the query and each label are lowercased, so matching is a case-insensitive substring
     * test; an empty query matches every label, because contains("") is true.
     */
    TextWatcher textWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void afterTextChanged(Editable s) {
            String query = s.toString().toLowerCase();
            refreshAdapter(getFilteredList(query));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_icon_picker_layout);
        etSearch = (EditText)findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(textWatcher);
        btnClear = (Button)findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");
                refreshAdapter(appList);
            }
        });

        // Starts empty so that a filter run before loading finishes returns an empty list instead
        // of reading a null appList; the thread later replaces the reference rather than filling
        // this list.
        appList = new ArrayList<App>();
        Thread t = new Thread() {
            @Override
            public void run() {
                // Scanning packages and loading icons happens off the UI thread. The list is
                // sorted before appList points at it, so a search never reads it half sorted.
                ArrayList<App> apps = getInstalledApps();
                Collections.sort(apps, new AppLabelComparator());
                appList = apps;
                messageHandler.sendMessage(Message.obtain(messageHandler, 0));
            }
        };
        t.start();
    }

    /**
     * This handler is bound to the thread that built the activity, so the adapter is set on the UI
     * thread when message 0 arrives. The message value itself is not read. A query typed while
     * the apps loaded still filters the list.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            refreshAdapter(getFilteredList(etSearch.getText().toString().toLowerCase()));
        }
    };

    /**
     * Keeps only packages that have a launch intent, in the order the package manager returns
     * them, and loads each label and icon up front, so this is the slow step the background thread
     * exists for.
     */
    private ArrayList<App> getInstalledApps()
    {
        ArrayList<App> apps = new ArrayList<App>();
        PackageManager pm = getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        for (int i=0;i<packs.size();i++) {
            PackageInfo p = packs.get(i);
            if (pm.getLaunchIntentForPackage(p.applicationInfo.packageName) != null) {
                // Skip apps without launcher function
                App item = new App();
                item.setLabel(p.applicationInfo.loadLabel(getPackageManager()).toString());
                item.setIcon(p.applicationInfo.loadIcon(getPackageManager()));
                apps.add(item);
            }
        }
        return apps;
    }

    /**
     * String.compareTo compares by character code, so the order is case-sensitive: "Zoo" sorts
     * before "apple".
     */
    class AppLabelComparator implements Comparator<App> {
        public int compare(App o1, App o2) {
            String label1 = o1.getLabel();
            String label2 = o2.getLabel();
            return label1.compareTo(label2);
        }
    }

    /**
     * Builds a new list and leaves appList unchanged; with the query "ma", the labels "Maps" and
     * "Gmail" both match because their lowercased forms contain "ma".
     */
    private ArrayList<App> getFilteredList(String query)
    {
        ArrayList<App> result = new ArrayList<App>();

        for (int i=0;i<appList.size();i++) {
            String label = appList.get(i).getLabel().toLowerCase();
            if (label.contains(query)) {
                result.add(appList.get(i));
            }
        }

        return result;
    }

    /**
     * A new adapter replaces the old one on every call, and onListItemClick reads this field, so
     * click positions always refer to the list currently on screen.
     */
    private void refreshAdapter(ArrayList<App> list) {
        adapter = new AppListAdapter(this, list);
        adapter.notifyDataSetChanged();
        setListAdapter(adapter);
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes the filtered list held by the adapter, not appList.
        Drawable icon = adapter.getItem(position).getIcon();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getApplicationWindowToken(), 0);

        // Adaptive and vector icons hold no bitmap, so they are drawn into one at their own size.
        Bitmap bitmap;
        if (icon instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)icon).getBitmap();
        } else {
            // The bitmap takes the drawable's intrinsic size; for example, an icon reporting 108
            // by 108 is drawn with bounds 0,0,108,108 into a 108 by 108 ARGB bitmap.
            bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        }

        Intent intent = new Intent();
        intent.putExtra(INTENT_EXTRA_ICON, bitmap);
        setResult(RESULT_OK, intent);
        finish();

        super.onListItemClick(l, v, position, id);
    }
}

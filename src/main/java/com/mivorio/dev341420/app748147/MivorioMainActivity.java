/*
 * Builds the main menu from two resource arrays, one of activity class names and one of titles,
 * and starts the class at the tapped row. The base onCreate calls setContentView() before it looks
 * up the toolbar.
 */
package com.mivorio.dev341420.app748147;

import android.content.Intent;
import android.content.res.TypedArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The main menu: lists the audio screens by title and opens the chosen one. */
public class MivorioMainActivity extends MivorioActivity {

    /**
     * Turning the toolbar on makes the base onCreate look up R.id.toolbar, which the main_menu
     * layout set below must contain.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.main_menu);
        // Row i opens classes[i], so this array must line up with main_menu_titles and be at least
        // as long.
        final String[] classes = getResources().getStringArray(R.array.main_menu_classes);
        // A TypedArray has to be recycled once read, which happens right after the titles are
        // copied out.
        TypedArray titles = getResources().obtainTypedArray(R.array.main_menu_titles);
        String[] names = new String[titles.length()];
        for (int i = 0; i < names.length; i++) {
            names[i] = titles.getString(i);
        }
        titles.recycle();
        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setClassName(context, name) uses the app's own package, so each entry must be a
                // class name in this app.
                startActivity(new Intent().setClassName(MivorioMainActivity.this, classes[position]));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu_options, menu);
        // The base three-argument overload always returns true, so the inflated menu is shown.
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, MivorioAboutActivity.class));
            return true;
        }
        // Any other item, including home, falls through to the base class's up navigation.
        return super.onOptionsItemSelected(item);
    }
}

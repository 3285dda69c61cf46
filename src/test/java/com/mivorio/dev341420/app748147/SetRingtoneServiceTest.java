package com.mivorio.dev341420.app748147;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String S = "com.mivorio.dev341420.app748147.SetRingtoneService.";

    private final List<String> received = new ArrayList<>();
    private Context context;
    private Playlist playlist;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // the filter a screen registers (Audio272474.onStart)
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction().substring(S.length()));
            }
        }, filter);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio272740/playlist_748147_341420_272740";
        playlist = expander.fromResources(context, R.array.Audio272740_track_files, R.array.Audio272740_track_titles,
                R.array.Audio272740_track_descriptions, R.array.Audio272740_track_types).build();
    }

    /** What Audio272474.setRingtone sends. */
    private void setRingtone(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(S + "AUDIO_ITEM", item);
        intent.putExtra(S + "AUDIO_FOLDER", folder);
        intent.putExtra(S + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheNotificationSound() throws IOException {
        AudioItem item = playlist.getItem(0);
        assertTrue(item.isAsset());

        setRingtone(item, playlist.folder, RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("[RINGTONE_SET]", received.toString());
        // the default notification sound is now a MediaStore copy of the asset
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = context.getContentResolver().openInputStream(sound);
             InputStream asset = context.getAssets().open(item.uri)) {
            assertArrayEquals(readAll(asset), readAll(copy));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void missingTrackReportsAnErrorAndSetsNothing() {
        setRingtone(playlist.getItem(0), "no-such-folder", RingtoneManager.TYPE_ALARM);

        assertEquals("[ERROR]", received.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}

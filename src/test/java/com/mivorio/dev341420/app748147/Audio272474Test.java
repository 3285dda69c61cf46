/*
 * Robolectric tests for Audio272474. Setup binds a real AudioService, starts the screen, and feeds
 * it a two-track expanded playlist the way the playlist manager would, so every test begins with
 * an asset track in row 0. Tests call the screen's own handlers (context menu, options menu,
 * permission and activity results) and check the intents, dialogs, toasts and icons that follow.
 * Helpers build the context menu through a proxy, flip the WRITE_SETTINGS app-op, grant storage
 * for an expected request code, and idle the main looper until a dialog shows.
 */
package com.mivorio.dev341420.app748147;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the reference screen, each driven through the screen's own handlers. */
@RunWith(RobolectricTestRunner.class)
public class Audio272474Test {

    /**
     * Tests append "action.EXPAND" or "broadcast.PLAYLIST_EXPANDED" to this prefix to get the
     * manager's full names.
     */
    private static final String MANAGER = "com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.";
    /**
     * Appending RINGTONE_TYPE or AUDIO_ITEM gives the same keys as SetRingtoneService's extra
     * constants.
     */
    private static final String RINGTONE = "com.mivorio.dev341420.app748147.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Audio272474 activity;
    private AudioItem first;

    @Before
    public void openScreen() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Registering the service's binder lets the screen's bindService connect to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(app, AudioService.class)));
        // setup runs create, start and resume, so the screen binds and requests its playlist.
        activity = Robolectric.buildActivity(Audio272474.class).setup().get();
        idle();
        // The loop body is empty because the call itself removes each queued intent. Draining them
        // here means later getNextStartedService calls see only intents a test causes.
        while (shadowOf(app).getNextStartedService() != null) {
            // the bind and the manager's LOAD request
        }
        // The list holds a remote playlist, so the manager expands it; its result is delivered as the
        // manager does, with the two asset tracks.
        Playlist expanded = new Playlist.PlaylistExpander("Audio272474", "tones").expand(assetRows(R.array.Audio272474_track_files),
                assetRows(R.array.Audio272474_track_titles), assetRows(R.array.Audio272474_track_descriptions),
                assetRows(R.array.Audio272474_track_types)).build();
        // The playlist is stored before the broadcast is sent, so anything reading the manager's
        // current playlist on receipt finds it.
        Audio272474_PlaylistManager.setCurrentPlaylist(expanded);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MANAGER + "broadcast.PLAYLIST_EXPANDED"));
        // The local broadcast is delivered on the main looper, so idling runs the screen's
        // receiver.
        idle();
        // Row 0, the same row contextItem builds its menu for.
        first = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0);
    }

    @Test
    public void trackInfoShowsTheAssetTracksTags() throws Exception {
        // Every file descriptor handed to the retriever is mapped to the key "asset", so the tags
        // registered under that key are what an asset track reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");

        activity.onContextItemSelected(contextItem(R.string.audio_context_menu_track_info));

        // Tags are read on a background task, so the test polls until the task's result has shown
        // dialog 2.
        Dialog dialog = waitForDialog(2);
        assertEquals("Morning", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        // No album tag is registered, and the album line is expected to be hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void ringtoneWithWriteSettingsAsksForStorageThenStartsTheService() {
        // With write access already allowed, the screen goes straight to the storage request.
        allowWriteSettings(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        activity.onContextItemSelected(contextItem(R.string.audio_context_menu_ringtone));
        // The ringtone entry's storage request must carry code 1.
        grantStorage(1);

        // The first start after setup's drain must be SetRingtoneService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, started.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        assertEquals(first.uri, ((AudioItem) started.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);
    }

    @Test
    public void ringtoneWithoutWriteSettingsGoesThroughTheSettingsScreenFirst() {
        allowWriteSettings(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        activity.onContextItemSelected(contextItem(R.string.audio_context_menu_alarm_sound));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for this app's package.
        assertEquals("package:com.mivorio.dev341420.app748147", settings.intent.getDataString());

        // Access is allowed before the result arrives, so a check of canWrite on return passes.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        // The alarm entry's storage request must carry code 3.
        grantStorage(3);

        Intent started = shadowOf(app).getNextStartedService();
        // The alarm entry passes TYPE_ALARM to the service.
        assertEquals(RingtoneManager.TYPE_ALARM, started.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
    }

    @Test
    public void shareSendsTheTracksText() {
        activity.onContextItemSelected(contextItem(R.string.audio_context_menu_share));

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the listening_to string formatted with row 0's title.
        assertEquals(activity.getString(R.string.listening_to, first.title), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatButtonsChangeTheModeWithToastAndIcon() {
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        ImageView play = (ImageView) activity.findViewById(R.id.play);

        // While shuffle is off, its tint differs from the play button's. Once on, it matches.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter()); // off: the secondary tint
        shuffle.performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());

        repeat.performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Repeat cycles on each tap: first repeat-one with its icon, then repeat-all.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void refreshStartsTheManagersExpand() {
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);

        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(MANAGER + "action.EXPAND", expand.getAction());
        // The expand request names the files array and asks the manager to save after expanding.
        assertEquals(R.array.Audio272474_track_files,
                expand.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", 0));
        assertTrue(expand.getBooleanExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
    }

    @Test
    public void upGoesToTheMainMenu() {
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        // Up opens the main menu and finishes this screen.
        assertEquals(MivorioMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopBeforeTheServiceConnectsUnbindsSoTheNextStartBindsAgain() {
        // Counts are taken first, because setup's screen has already bound and started.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        ActivityController<Audio272474> screen = Robolectric.buildActivity(Audio272474.class).create().start();
        // Stopped before the service connection callback has run.
        screen.stop(); // the connection has not arrived yet

        // Stopping must unbind even though no connection arrived yet.
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
        int bound = shadowOf(app).getBoundServiceConnections().size();
        screen.start();
        // The next start must bind again rather than count on the old binding.
        assertEquals(bound + 1, shadowOf(app).getBoundServiceConnections().size());
    }

    /** The screen builds its context menu for the first row; this returns the entry with that title. */
    private MenuItem contextItem(int titleRes) {
        // A one-element array, because the lambda can only write into an effectively final holder.
        MenuItem[] found = new MenuItem[1];
        // The proxy answers only the four-argument add(groupId, itemId, order, titleRes) with a
        // RoboMenuItem. Every other call returns null.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
                        item.setGroupId((Integer) args[0]);
                        // The entry whose title resource matches is recorded, and every entry is
                        // still returned to the screen.
                        if (args[3].equals(titleRes)) found[0] = item;
                        return item;
                    }
                    return null;
                });
        activity.onCreateItemContextMenu(menu, 0);
        // The test fails here if the screen added no entry with that title.
        assertNotNull(found[0]);
        return found[0];
    }

    /** Settings.System.canWrite reads the app's WRITE_SETTINGS app-op. */
    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED makes canWrite report false, and MODE_ALLOWED makes it report true.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void grantStorage(int requestCode) {
        // Checks the code of the last permission request, then answers it with one GRANTED entry.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    private Dialog waitForDialog(int id) throws InterruptedException {
        // Up to 500 rounds of 10 ms sleep, about five seconds plus idle time, before failing.
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog dialog = shadowOf(activity).getDialogById(id);
            if (dialog != null && dialog.isShowing()) return dialog;
            Thread.sleep(10);
        }
        throw new AssertionError("dialog " + id + " not shown");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The first two rows of a track array: the asset tracks. */
    private String[] assetRows(int arrayRes) {
        // copyOf to length 2 keeps the first two entries, which are the asset tracks.
        return Arrays.copyOf(activity.getResources().getStringArray(arrayRes), 2);
    }

    private static void idle() {
        // Runs every task already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

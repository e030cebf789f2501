/*
 * Tests two paths: setting a library song as the default ringtone, and the editor activity that
 * cuts part of a song into a WAV file in the public ringtones folder and can give it to a contact.
 * Songs come either from a JSON library made by AppHost.library and opened through the app's
 * menus, or from AppHost.registerSong together with MediaStoreProvider registered under the
 * "media" authority. Expected file sizes are 44 header bytes plus frames × CHANNELS × 2 bytes for
 * each 16-bit sample. tearDown also clears the media.library system property so the next test
 * starts without a library.
 */
package com.peltalio.laguremixdancel;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.SeekBar;

import com.peltalio.laguremixdancel.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import stub.media.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/** Job 16: set a song as the ringtone; the ringtone maker. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private AppHost host;

    @After
    public void tearDown() {
        // host stays null in tests that open the editor without starting the app.
        if (host != null) host.stop();
        System.clearProperty("media.library");
    }

    /**
     * Returns the IS_RINGTONE flag of the row behind uri. The result of moveToFirst is not
     * checked, so an unknown uri makes getInt throw instead of returning 0.
     */
    private static int isRingtone(Uri uri) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[]{MediaStore.Audio.Media.IS_RINGTONE}, null, null, null);
        c.moveToFirst();
        int value = c.getInt(0);
        c.close();
        return value;
    }

    private EditSoundActivity openEditor(Intent intent) throws Exception {
        EditSoundActivity editor = Robolectric.buildActivity(EditSoundActivity.class, intent).setup().get();
        // waitFor needs an AppHost; when no app was started, a bare one is made just for waiting.
        // The wait ends when saving is enabled, which means decoding finished, or when the editor
        // is finishing, which means decoding failed.
        AppHost waiter = host != null ? host : new AppHost();
        waiter.waitFor(() -> editor.findViewById(R.id.editSave).isEnabled() || editor.isFinishing());
        return editor;
    }

    private static String text(RecyclerView list, int position) {
        // The row's texts joined with spaces; for a contact row this is just the name.
        return String.join(" ", AppHost.texts(list.findViewHolderForAdapterPosition(position).itemView));
    }

    private static void drag(SeekBar bar, int millis) {
        // Calls the listener with fromUser true, as a finger drag would, so the test sees the
        // editor's own reaction, including pushing the other bar.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis, true);
    }

    @Test
    public void setsTheSongAsRingtoneThenSavesAPartAndGivesItToAContact() throws Exception {
        File dir = AppHost.library("{\"title\": \"Bell Song\", \"artist\": \"A\", \"album\": \"B\", \"duration\": 4000, \"path\": \"bell.mp3\"}");
        host = AppHost.start();
        host.openSideMenuItem(R.id.myMenuItemNewAdded);
        host.pageList(R.id.my_recycler_view, 1).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.idleFor(400);

        host.chooseFromPopupMenu(host.main.findViewById(R.id.myImageButtonMore), R.string.action_song_set_ringtone);
        String path = new File(dir, "bell.mp3").getAbsolutePath();
        // The library holds one song, so its media row is "1" under the content URI for its path.
        Uri song = Uri.withAppendedPath(MediaStore.Audio.Media.getContentUriForPath(path), "1");
        host.waitFor(() -> song.equals(RingtoneManager.getActualDefaultRingtoneUri(host.main, RingtoneManager.TYPE_RINGTONE)));
        assertEquals(1, isRingtone(song));

        host.chooseFromPopupMenu(host.main.findViewById(R.id.myImageButtonMore), R.string.action_song_ringtone_maker);
        Intent intent = shadowOf(host.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        EditSoundActivity editor = openEditor(intent);
        drag((SeekBar) editor.findViewById(R.id.editStart), 1000);
        drag((SeekBar) editor.findViewById(R.id.editEnd), 3000);
        editor.findViewById(R.id.editPlay).performClick();
        assertEquals(editor.getString(R.string.ringtone_stop), ((Button) editor.findViewById(R.id.editPlay)).getText());
        editor.findViewById(R.id.editSave).performClick();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Bell Song.wav");
        // Start 1000 ms and end 3000 ms give two seconds, so the file is 44 + 2 × RATE × CHANNELS
        // × 2 bytes.
        assertEquals(44 + 2 * AppHost.RATE * AppHost.CHANNELS * 2, saved.length());

        RecyclerView contacts = (RecyclerView) editor.findViewById(R.id.editContacts);
        // Measuring and laying out the list binds its rows; without this,
        // findViewHolderForAdapterPosition returns null.
        contacts.measure(0, 0);
        contacts.layout(0, 0, 480, 800);
        assertEquals(Arrays.asList("Ann", "Ben", "Cleo"), Arrays.asList(text(contacts, 0), text(contacts, 1), text(contacts, 2)));
        // Tapping Ben, at position 1, gives that contact the ringtone flagged in its third cursor
        // column. Ann's stays null, and the editor then finishes.
        contacts.findViewHolderForAdapterPosition(1).itemView.performClick();
        Cursor c = editor.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        c.moveToPosition(1);
        assertEquals(1, isRingtone(Uri.parse(c.getString(2))));
        c.moveToPosition(0);
        assertNull(c.getString(2));
        c.close();
        assertTrue(editor.isFinishing());
    }

    private EditSoundActivity editorFor(String path) throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        return openEditor(new Intent(Intent.ACTION_EDIT, Uri.parse(path)).putExtra("FILETITLE", "Part"));
    }

    @Test
    public void thePartStaysInOrderAndOnlyItsFramesAreSaved() throws Exception {
        AppHost.registerSong("/music/four.mp3", 4000);
        EditSoundActivity editor = editorFor("/music/four.mp3");
        SeekBar start = (SeekBar) editor.findViewById(R.id.editStart);
        SeekBar end = (SeekBar) editor.findViewById(R.id.editEnd);
        // The end bar starts at the song's full 4000 ms.
        assertEquals(4000, end.getProgress());

        // End at 1000 ms, then start at 1500 ms, pushes the end up to 1500. Dragging the end to
        // 500 then pulls the start down to 500, so the start never passes the end.
        drag(end, 1000);
        drag(start, 1500);
        assertEquals(1500, end.getProgress());
        drag(end, 500);
        assertEquals(500, start.getProgress());
        assertEquals(500, end.getProgress());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Part.wav");
        // The part from 500 to 500 is empty: nothing is written, and the ringtone_empty_part toast
        // is shown.
        editor.findViewById(R.id.editSave).performClick();
        assertFalse(saved.exists());
        assertEquals(editor.getString(R.string.ringtone_empty_part), ShadowToast.getTextOfLatestToast());

        drag(end, 3000);
        editor.findViewById(R.id.editSave).performClick();
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(saved.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The part is now 500 to 3000 ms, 2500 ms long, so frames = 2500 × RATE / 1000.
        int frames = 2500 * AppHost.RATE / 1000;
        assertEquals(44 + frames * AppHost.CHANNELS * 2, wav.capacity());
        // In the standard 44-byte WAV header, offset 24 holds the sample rate and offset 40 holds
        // the data size in bytes.
        assertEquals(AppHost.RATE, wav.getInt(24));
        assertEquals(frames * AppHost.CHANNELS * 2, wav.getInt(40));
        // The first stored sample must equal (short)(500 × RATE / 1000 × CHANNELS), the sample
        // index where the 500 ms start falls. This shows the data begins at the part's start, not
        // at the song's start.
        assertEquals((short) (500 * AppHost.RATE / 1000 * AppHost.CHANNELS), wav.getShort(44));
    }

    @Test
    public void aSongThatCantBeDecodedClosesTheEditorAndAFileMissingFromTheLibraryIsAddedOrRefused() throws Exception {
        // A path with no registered song cannot be decoded: the editor closes with the error_file
        // toast.
        EditSoundActivity editor = editorFor("/music/unknown.mp3");
        assertTrue(editor.isFinishing());
        assertEquals(editor.getString(R.string.error_file), ShadowToast.getTextOfLatestToast());

        // A real file outside the library is accepted and flagged as a ringtone. A path that does
        // not exist returns false and leaves the default ringtone unchanged.
        File file = File.createTempFile("tone", ".mp3");
        assertTrue(AppUtils.setRingtone(editor, file.getPath()));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(editor, RingtoneManager.TYPE_RINGTONE);
        assertEquals(1, isRingtone(uri));
        assertFalse(AppUtils.setRingtone(editor, file.getPath() + ".gone"));
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(editor, RingtoneManager.TYPE_RINGTONE));
    }
}

/*
 * Cuts a part out of an audio file and saves it as a ringtone. onCreate reads the title and the
 * caller flag from the intent, then LoadTask decodes the file off the UI thread. Only after that
 * succeeds are the play and save buttons enabled and both seek bars sized to the song length in
 * milliseconds. The two bars feed setRange, which keeps range consistent and stops any preview.
 * Saving writes a WAV and registers it in the media store, then either returns its URI to the
 * caller or lists contacts so that a tap in onPosition sets it as that contact's ringtone.
 */
package com.peltalio.laguremixdancel;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peltalio.laguremixdancel.adapters.ContactAdapter;
import com.peltalio.laguremixdancel.listeners.OnPositionListener;
import com.peltalio.laguremixdancel.model.ItemInfo;
import com.peltalio.laguremixdancel.model.TimeRange;
import com.peltalio.laguremixdancel.soundfile.SoundFile;
import com.peltalio.laguremixdancel.util.AppUtils;
import com.peltalio.laguremixdancel.util.MessageHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The ringtone maker: loads a song, previews the chosen part, saves it as a ringtone and can give it
 * to one contact.
 */
public class EditSoundActivity extends AppCompatActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, OnPositionListener {

    private SoundFile soundFile;
    private PcmPlayer player;
    /**
     * Times are in milliseconds, the same unit as the seek bars; setRange keeps 0 <= start <= end
     * <= the bars' max, with duration = end - start.
     */
    private TimeRange range = new TimeRange();
    private String title;
    /**
     * True when the screen was opened to pick content: a successful save then returns the ringtone
     * URI as the result instead of offering contacts.
     */
    private boolean wasGetContentIntent;
    /**
     * Set only by saveRingtone and null until a save succeeds; onPosition reads it.
     */
    private Uri ringtoneUri;
    /**
     * Contact ids in the same order as the rows built by showContacts, so a row position indexes
     * straight into this list.
     */
    private List<Long> contactIds = new ArrayList<>();

    private TextView titleView;
    private TextView rangeView;
    private SeekBar startBar;
    private SeekBar endBar;
    private Button playButton;
    private Button saveButton;
    private RecyclerView contactList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sound);
        title = getIntent().getStringExtra("FILETITLE");
        wasGetContentIntent = getIntent().getBooleanExtra("was_get_content_intent", false);

        titleView = (TextView) findViewById(R.id.editTitle);
        rangeView = (TextView) findViewById(R.id.editRange);
        startBar = (SeekBar) findViewById(R.id.editStart);
        endBar = (SeekBar) findViewById(R.id.editEnd);
        playButton = (Button) findViewById(R.id.editPlay);
        saveButton = (Button) findViewById(R.id.editSave);
        contactList = (RecyclerView) findViewById(R.id.editContacts);
        contactList.setLayoutManager(new LinearLayoutManager(this));
        titleView.setText(title);
        rangeView.setText(R.string.loading);
        playButton.setEnabled(false);
        saveButton.setEnabled(false);
        playButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        startBar.setOnSeekBarChangeListener(this);
        endBar.setOnSeekBarChangeListener(this);

        // The thread pool executor keeps decoding off the UI thread and stops it waiting behind
        // other AsyncTasks on the serial executor.
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getIntent().getData().getPath());
    }

    /**
     * Decodes the file in the background; an IOException becomes a null result, which
     * onPostExecute treats as failure.
     */
    class LoadTask extends AsyncTask<String, Void, SoundFile> {
        @Override
        protected SoundFile doInBackground(String... paths) {
            try {
                return SoundFile.create(paths[0]);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(SoundFile result) {
            // On failure the screen shows the error and closes, so the buttons stay disabled and
            // soundFile is never used while null.
            if (result == null) {
                MessageHelper.getInstance(EditSoundActivity.this).show(getString(R.string.error_file));
                finish();
                return;
            }
            soundFile = result;
            // Song length in milliseconds; the 1000L keeps the product in long arithmetic. For
            // example, 441000 frames at 44100 Hz gives 10000 ms.
            int duration = (int) (soundFile.getNumFrames() * 1000L / soundFile.getSampleRate());
            startBar.setMax(duration);
            endBar.setMax(duration);
            setRange(0, duration);
            playButton.setEnabled(true);
            saveButton.setEnabled(true);
        }
    }

    /**
     * Keeps the chosen part inside the song, with its start not after its end.
     */
    private void setRange(long start, long end) {
        long max = startBar.getMax();
        // Start is clamped into 0..max and end into start..max, so the duration is never negative.
        // With max 10000, setRange(12000, 5000) gives start 10000, end 10000 and duration 0.
        range.start = Math.max(0, Math.min(start, max));
        range.end = Math.max(range.start, Math.min(end, max));
        range.duration = range.end - range.start;
        startBar.setProgress((int) range.start);
        endBar.setProgress((int) range.end);
        rangeView.setText(AppUtils.formatDuration(range.start) + " - " + AppUtils.formatDuration(range.end));
        // Any change of the part ends a running preview, because that player was built with the
        // old end.
        stopPreview();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setRange itself calls setProgress, which fires this callback again with fromUser false;
        // returning here stops that loop.
        if (!fromUser) {
            return;
        }
        if (seekBar == startBar) {
            // Dragging the start past the end pushes the end along, and dragging the end before
            // the start pulls the start back, so the bar being moved always wins.
            setRange(progress, Math.max(progress, range.end));
        } else {
            setRange(Math.min(progress, range.start), progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Converts milliseconds to frames: 2500 ms at 44100 Hz is 110250. It reads soundFile, so it
     * works only after loading.
     */
    private int toFrame(long msec) {
        return (int) (msec * soundFile.getSampleRate() / 1000);
    }

    @Override
    public void onClick(View v) {
        if (v == playButton) {
            // The play button toggles: a running preview is stopped; otherwise a new player starts
            // if the part is not empty.
            if (player != null) {
                stopPreview();
            } else if (range.duration > 0) {
                // The player ends at the chosen end: it is given the frames up to there.
                player = new PcmPlayer(soundFile.getSamples(), soundFile.getSampleRate(),
                        soundFile.getChannels(), toFrame(range.end));
                player.setListener(new PcmPlayer.PlaybackListener() {
                    @Override
                    public void onFinished() {
                        // stopPreview changes the button text, so the finish callback is posted to
                        // the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopPreview();
                            }
                        });
                    }
                });
                player.seekTo((int) range.start);
                player.play();
                playButton.setText(R.string.ringtone_stop);
            }
        } else if (v == saveButton) {
            stopPreview();
            if (range.duration > 0) {
                saveRingtone();
            } else {
                MessageHelper.getInstance(this).show(getString(R.string.ringtone_empty_part));
            }
        }
    }

    private void stopPreview() {
        if (player != null) {
            player.release();
            player = null;
            playButton.setText(R.string.ringtone_play);
        }
    }

    /**
     * Writes the chosen part as a WAV file in the ringtones folder and adds it to the media
     * database as a ringtone.
     */
    private void saveRingtone() {
        try {
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
            folder.mkdirs();
            // Any character other than a word character, space, dot or hyphen becomes an
            // underscore, so "A/B:C" becomes "A_B_C.wav"; a null title becomes "null" through
            // String.valueOf.
            File file = new File(folder, String.valueOf(title).replaceAll("[^\\w .-]", "_") + ".wav");
            soundFile.writeWav(file, toFrame(range.start), toFrame(range.end));

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
            // DURATION is stored in milliseconds, the unit of range.
            values.put(MediaStore.Audio.Media.DURATION, range.duration);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // insert returns null when no row is added, and the check below treats that the same
            // as an exception.
            ringtoneUri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        } catch (Exception e) {
            // Any failure in writing or inserting is folded into a null URI, so one check handles
            // both.
            ringtoneUri = null;
        }
        if (ringtoneUri == null) {
            MessageHelper.getInstance(this).show(getString(R.string.ringtone_save_failed));
            return;
        }
        MessageHelper.getInstance(this).show(getString(R.string.ringtone_saved));
        // A content picker gets the new URI back as the result; otherwise the user can give the
        // ringtone to a contact.
        if (wasGetContentIntent) {
            setResult(RESULT_OK, new Intent().setData(ringtoneUri));
            finish();
        } else {
            showContacts();
        }
    }

    private void showContacts() {
        List<ItemInfo> contacts = new ArrayList<>();
        // Cleared so that a second save does not leave old ids ahead of the new rows.
        contactIds.clear();
        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                null, null, ContactsContract.Contacts.DISPLAY_NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ItemInfo item = new ItemInfo();
                item.label = cursor.getString(1);
                // Each row's position is its index, which matches the id appended to contactIds in
                // the same step.
                item.position = contacts.size();
                contacts.add(item);
                contactIds.add(cursor.getLong(0));
            }
            cursor.close();
        }
        // This activity is the row listener, so a tap comes back to onPosition with the row's
        // position.
        contactList.setAdapter(new ContactAdapter(this, contacts, this));
        contactList.setVisibility(View.VISIBLE);
    }

    /**
     * Gives the saved ringtone to the tapped contact.
     */
    @Override
    public void onPosition(int position) {
        ContentValues values = new ContentValues();
        // This runs only after showContacts, which runs only once a save has set ringtoneUri.
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtoneUri.toString());
        int rows = getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
                ContactsContract.Contacts._ID + " = ?", new String[]{String.valueOf(contactIds.get(position))});
        MessageHelper.getInstance(this).show(getString(rows > 0 ? R.string.ringtone_contact_set
                : R.string.fail_set_ringtone));
        // The screen stays open after a failed update so that another contact can be tried.
        if (rows > 0) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        stopPreview();
        super.onDestroy();
    }
}

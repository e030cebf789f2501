package com.peltalio.laguremixdancel.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.database.PlayStatsStore;
import com.peltalio.laguremixdancel.listeners.OnTextListener;
import com.peltalio.laguremixdancel.model.Song;

/**
 * Renames a playlist and hands the new name to the text listener.
 */
public class PlaylistDialog2 extends Dialog implements View.OnClickListener {

    private EditText nameView;
    private Song playlist;
    private OnTextListener textListener;

    public PlaylistDialog2(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_playlist);
        ((TextView) findViewById(R.id.myTextViewDialogTitle)).setText(R.string.action_edit_playlist);
        nameView = (EditText) findViewById(R.id.myEditTextName);
        findViewById(R.id.myButtonOk).setOnClickListener(this);
        findViewById(R.id.myButtonCancel).setOnClickListener(this);
    }

    public void setSong(Song playlist) {
        this.playlist = playlist;
        nameView.setText(playlist.name);
    }

    public void setOnTextListener(OnTextListener textListener) {
        this.textListener = textListener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.myButtonOk) {
            String name = nameView.getText().toString().trim();
            if (name.equals("")) {
                return;
            }
            playlist.name = name;
            PlayStatsStore.getInstance(getContext()).updatePlaylist(playlist);
            if (textListener != null) {
                textListener.onText(name);
            }
        }
        dismiss();
    }
}

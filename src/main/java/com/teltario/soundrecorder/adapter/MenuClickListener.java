/*
 * Turns a popup menu choice for one row into an action: delete, details and rename are broadcast
 * with the row position for a receiver to carry out, while share builds a send intent and starts a
 * chooser itself.
 */
package com.teltario.soundrecorder.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.common.utils.FileUtilsKt;

import java.io.File;

final class MenuClickListener implements PopupMenu.OnMenuItemClickListener {

    private RecordListAdapter listAdapter;
    private int position;

    public MenuClickListener(RecordListAdapter adapter, int position) {
        listAdapter = adapter;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Stays true for every handled id; only an unknown id falls to default and reports the
        // click as not consumed.
        boolean result = true;
        Intent localIntent;
        switch (item.getItemId()) {
            case R.id.delete:
                // The receiver finds the row from the "position" extra, an index into the
                // adapter's data as it was when the menu was built.
                localIntent = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER_DELETE");
                localIntent.putExtra("position", position);
                listAdapter.mContext.sendBroadcast(localIntent);
                break;

            case R.id.details:
                localIntent = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER_INFO");
                localIntent.putExtra("position", position);
                listAdapter.mContext.sendBroadcast(localIntent);
                break;

            case R.id.rename:
                localIntent = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER_RENAME");
                localIntent.putExtra("position", position);
                listAdapter.mContext.sendBroadcast(localIntent);
                break;

            case R.id.share:
                // An empty adapter skips sharing, and an item with a null or empty path also skips
                // it without any message.
                if (listAdapter.getCount() != 0) {
                    RecordItem localItem = listAdapter.getRecordItem(position);
                    if (localItem != null && localItem.path != null && localItem.path.length() > 0) {
                        String path = localItem.path;
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("audio/3gpp");
                        // Flag value 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, letting the
                        // chosen app read the content URI.
                        intent.addFlags(1);
                        // A content URI from MediaStore: a file URI may not leave the app.
                        Uri uri = FileUtilsKt.getAudioUri(new File(path));
                        intent.putExtra("android.intent.extra.STREAM", uri);
                        Intent chooser = Intent.createChooser(intent,
                                listAdapter.mContext.getString(R.string.share_audio_file_label));
                        // The adapter's context may not be an Activity, and starting an activity
                        // from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        listAdapter.mContext.startActivity(chooser);
                    }
                }
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

}

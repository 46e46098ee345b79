/*
 * Backs the recordings list: each element is a RecordItem, drawn with a folder layout when it is a
 * folder and a file layout otherwise, and recycled rows of the two kinds are told apart by the
 * holder's isHeader flag. Binding a file row whose duration is still empty starts an asynchronous
 * MediaStore query; QueryHandler fills the duration in and posts refreshRunnable on mHandler to
 * redraw. Each bound row gets a CheckChangeListener for its checkbox and an ItemClickListener for
 * its menu button, and these listeners reach back into the package-private fields here.
 */
package com.teltario.soundrecorder.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.soundrecorder.PagesEnum;
import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

public final class RecordListAdapter extends ArrayAdapter {
    /**
     * Package-private so the row listeners can send broadcasts and start activities through it.
     */
    Context mContext;
    /**
     * Bound to the looper of the thread that constructs the adapter; QueryHandler posts the
     * delayed redraw here.
     */
    Handler mHandler;
    /**
     * The one open row popup, or null; ItemClickListener sets it and dismissPopup clears it.
     */
    PopupMenu popupMenu;
    /**
     * A single shared instance, so removeCallbacks in QueryHandler can cancel a refresh that is
     * still pending.
     */
    Runnable refreshRunnable;
    private LayoutInflater mInflater;

    public RecordListAdapter(Context ctx) {
        super(ctx, R.layout.file_list_item);
        mContext = getContext();
        mHandler = new Handler();
        refreshRunnable = new RefreshRunnable(this);
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The argument holds a duration in milliseconds as text, not a path: "65000" becomes 65
     * seconds before formatting. Null or non-numeric text throws NumberFormatException to the
     * caller.
     */
    public static String formatDuration(String path) {
        return AsusCommon.d(Long.parseLong(path)
                / 1000L);
    }

    /**
     * Maps the "CurrentView" preference to a PagesEnum constant; a stored name matching no
     * constant makes valueOf throw, which falls back to recordingpage.
     */
    private PagesEnum getCurrentPage() {
        PrefsUtil.getInstance(mContext);
        PagesEnum currentPage = PagesEnum.recordingpage;
        try {
            currentPage = Enum
                    .valueOf(PagesEnum.class, PrefsUtil.getString2("CurrentView", PagesEnum.recordingpage.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentPage;
    }

    private View bindItemView(View itemView, View convertView, RecordItem item) {
        View itemView1;
        ViewHolder holder;
        // With no view to recycle a fresh file row is inflated; otherwise the recycled row's
        // holder is reused and checked below.
        if (itemView == null) {
            itemView1 = mInflater.inflate(R.layout.file_list_item, null);
            holder = new ViewHolder(this, (byte) 0);
            holder.titleView = (TextView) itemView1.findViewById(R.id.text1);
            holder.infoView = (TextView) itemView1.findViewById(R.id.text2);
            holder.durationView = (TextView) itemView1.findViewById(R.id.newduration);
            holder.checkBox = (CheckBox) itemView1.findViewById(R.id.checkbox);
            holder.subtitleView = (TextView) itemView1.findViewById(R.id.newsubtext2);

            LinearLayout  linear = (LinearLayout) itemView1.findViewById(R.id.item_text_layout);
            Configuration config = mContext.getResources().getConfiguration();
            float fontScale = config.fontScale;
            int process;

            // bottom margin shrinks as the font scale grows
            if (fontScale == 0.85f) {
                process = 15;
            }else if (fontScale == 1.0f) {
                process = 10;
            }else if (fontScale == 1.15f) {
                process = 5;
            }else if (fontScale == 1.3f) {
                process = 0;
            }else {
                // Scales are compared exactly, so only the four listed values pick their own
                // margin; any other, such as 2.0, gets 5.
                process = 5;
            }

            RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) linear.getLayoutParams();
            mLayoutParams.setMargins(0, 0, 0, process);
            linear.setLayoutParams(mLayoutParams);

            // isHeader false marks the file layout, so getView and the check below can tell this
            // row from a recycled folder row.
            holder.isHeader = false;
            itemView1.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            itemView1 = convertView;
        }

        // A recycled folder row has the wrong layout for a file, so a new file row is built; this
        // path leaves subtitleView unset, which is why the call-recording branch looks it up again
        // and the other branch null-checks it.
        if (holder.isHeader) {
            itemView1 = mInflater.inflate(R.layout.file_list_item, null);
            holder = new ViewHolder(this, (byte) 0);
            holder.titleView = (TextView) itemView1.findViewById(R.id.text1);
            holder.infoView = (TextView) itemView1.findViewById(R.id.text2);
            int infoMaxWidth = (int) mContext.getResources().getDimension(
                    R.dimen.filebrowser_item_info_with_subtext_max_width);
            holder.infoView.setMaxWidth(infoMaxWidth);
            holder.durationView = (TextView) itemView1.findViewById(R.id.newduration);
            holder.checkBox = (CheckBox) itemView1.findViewById(R.id.checkbox);
            holder.isHeader = false;
            itemView1.setTag(holder);
        }

        try {
            holder.titleView.setText(item.displayName);
            String info = "   " + AsusCommon.c(item.size);
            int infoMaxWidth = (int) mContext.getResources().getDimension(
                    R.dimen.filebrowser_item_info_with_subtext_max_width);
            holder.infoView.setMaxWidth(infoMaxWidth);
            // With no date text the info line stays blank rather than showing the size alone.
            if (item.dateText == null) {
                holder.infoView.setText("");
            } else {
                holder.infoView.setText(item.dateText + info);
            }
            holder.durationView.setText(item.description);

            // Attaching the new listener before setChecked means the listener left on a recycled
            // checkbox, bound to another item, does not fire and cannot copy this item's state
            // onto that item; setChecked then broadcasts through the new listener only if the
            // state changes.
            holder.checkBox.setOnCheckedChangeListener(new CheckChangeListener(this, item));
            holder.checkBox.setChecked(item.isChecked);

            if (item.isCallRecording) {
                final String size = AsusCommon.c(item.size);
                holder.subtitleView = (TextView) itemView1.findViewById(R.id.newsubtext2);
                holder.subtitleView.setVisibility(View.VISIBLE);
                if (item.dateText == null) {
                    holder.subtitleView.setText("");
                } else {
                    String textString = item.dateText;
                    if (itemView1 != null) {
                        // On phones only the first space-separated token of the date text is kept,
                        // so "x y" shows as "x"; tablets show the whole text.
                        if (!itemView1.getContext().getResources().getBoolean(R.bool.is_tablet)) {
                            String[] parts = item.dateText.split(" ");
                            if (parts.length > 1) {
                                textString = parts[0];
                            }
                        }
                    }
                    holder.subtitleView.setText(textString + "   " + size);
                }

                int callInfoMaxWidth = (int) mContext.getResources().getDimension(
                        R.dimen.filebrowser_item_info_with_subcalltext_max_width);
                // Call recordings use a different info width and show the item's title there, with
                // date and size moved to the subtitle line.
                holder.infoView.setMaxWidth(callInfoMaxWidth);
                holder.infoView.setText(item.title);

                // drop a 16-character "xxxxxxxx_xxxxxx_" prefix from the shown name
                String text = item.displayName;
                // For example "abcdefgh_ijklmn_Call" has underscores at indexes 8 and 15 and is
                // shown as "Call"; the length check needs at least one character after the prefix.
                if (text.length() > 16
                        && "_".equals(text.substring(8, 9))
                        && "_".equals(text.substring(15, 16))) {
                    holder.titleView.setText(text.substring(16, text.length()));
                }
            } else {
                if (holder.subtitleView != null) {
                    holder.subtitleView.setVisibility(View.GONE);
                }
            }

            // In selection mode the checkbox is shown but not focusable, since a focusable child
            // in a list row keeps the row from receiving item clicks.
            if (item.selected) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setFocusable(false);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.infoView.setVisibility(View.VISIBLE);
            }

            String whereClause = Media.DATA + " = ?";
            String[] whereArgs = new String[] {
                    item.path
            };
            String[] projection = new String[] {
                    Media.DISPLAY_NAME, Media.DURATION
            };
            // Only an empty description starts a lookup, so once QueryHandler stores a duration
            // later binds do not query again; the query matches the MediaStore file whose DATA
            // column equals the item's path.
            if ("".equals(item.description)) {
                try {
                    Uri filesUri = MediaStore.Files.getContentUri("external");
                    QueryHandler queryHandler =
                            new QueryHandler(this, mContext.getContentResolver(), item);
                    // The token tells QueryHandler which kind of item the query was started for;
                    // the cookie is unused.
                    queryHandler.startQuery(item.isCallRecording ? 1 : 0, null, filesUri,
                            projection, whereClause, whereArgs, Media.YEAR + " desc");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Any failure while filling the row is logged and the partly bound row is still
            // returned.
            e.printStackTrace();
        }

        if (item.isCallRecording) {
            String[] parts = item.displayName.split("-|;|~|\\.");
            if (parts != null) {
                for (int i = 0; i < parts.length; i++) {
                    String str = parts[i];
                    if (str.length() > 16 && "_".equals(str.substring(8, 9)) && "_".equals(str.substring(15, 16))) {
                        parts[i] = str.substring(16, str.length());
                    }
                }
            }
            List<String> sList = new ArrayList<String>();
            boolean z = true;
            String s = "";

            for (int s2 = 0; s2 < parts.length; s2++) {
                String s3 = parts[s2];
                if (s3 != null && s3.length() > 1 && !s3.contains("p")) {
                    if (s2 == parts.length - 1) {
                        s = s + "'" + s3 + "'";
                    } else {
                        s = s + "'" + s3 + "',";
                    }
                    sList.add(s3);
                }
            }

            if (s.endsWith(",") && s.length() > 0) {
                s = s.substring(0, s.length() - 1);
            }

            if (parts.length <= 0 || s.length() <= 1
                    || (!Character.isDigit(s.charAt(1)) && s.charAt(1) != '+')) {
                z = false;
            }

            if (z) {
                String selection = "normalized_number in (?)";
                selection.replace("?", s);
            }
        }

        return itemView1;
    }

    /**
     * Elements are stored untyped, so each must be a RecordItem or this cast throws.
     */
    public final RecordItem getRecordItem(int position) {
        return (RecordItem) super.getItem(position);
    }

    /**
     * Clearing the reference makes repeat calls no-ops.
     */
    public final void dismissPopup() {
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }

    public final int getCount() {
        return super.getCount();
    }

    public final Object getItem(int position) {
        return getRecordItem(position);
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        View row;
        if (convertView == null) {
            mInflater.inflate(R.layout.file_list_item, parent, false);
        }

        RecordItem item = getRecordItem(position);
        ViewHolder holder;
        // Folder rows use the folder layout with isHeader true; a recycled file row fails the
        // isHeader check below and is replaced.
        if (item.isFolder) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.dir_list_item, null);
                holder = new ViewHolder(this, (byte) 0);
                holder.titleView = (TextView) convertView.findViewById(R.id.dirtext1);
                holder.iconView = (ImageView) convertView.findViewById(R.id.diricon);
                holder.stateIcon = (ImageView) convertView.findViewById(R.id.dirstateicon);
                holder.isHeader = true;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (!holder.isHeader) {
                convertView = mInflater.inflate(R.layout.dir_list_item, null);
                holder = new ViewHolder(this, (byte) 0);
                holder.titleView = (TextView) convertView.findViewById(R.id.dirtext1);
                holder.iconView = (ImageView) convertView.findViewById(R.id.diricon);
                holder.stateIcon = (ImageView) convertView.findViewById(R.id.dirstateicon);
                holder.isHeader = true;
                convertView.setTag(holder);
            }

            // Message folders get the mailbox icon and call folders the call icon; on the
            // directory pages a header item switches to the plain folder icon and hides the state
            // icon.
            if (item.isMessageRecording) {
                holder.iconView.setImageResource(R.drawable.asus_ic_list_mailbox);
            } else if (item.isCallRecording) {
                holder.iconView.setImageResource(R.drawable.asus_ic_list_callrecord);
            }

            holder.stateIcon.setVisibility(View.VISIBLE);
            holder.titleView.setText(item.displayName);

            if ((getCurrentPage() == PagesEnum.recording_dirpage
                    || getCurrentPage() == PagesEnum.message_recording_dirpage)
                    && item.isHeader) {
                holder.iconView.setImageResource(R.drawable.asus_ic_list_folder);
                holder.stateIcon.setVisibility(View.INVISIBLE);
            }

            row = convertView;
        } else {
            row = bindItemView(convertView, convertView, item);
        }

        // Only layouts containing the menu button get a listener, which carries this row's
        // position into the popup.
        RelativeLayout menuBtn = (RelativeLayout) row.findViewById(R.id.addtogo);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(new ItemClickListener(this, position));
        }

        // A hidden item takes the hidden background even when it is a folder.
        if (item.hidden) {
            row.setBackgroundResource(R.drawable.asus_recorder_list_selector_holo_hide_dark);
        } else if (item.isFolder) {
            row.setBackgroundResource(R.drawable.asus_recorder_list_selector_holo_folder_dark);
        } else {
            row.setBackgroundResource(R.drawable.asus_recorder_list_selector_holo_light);
        }

        return row;
    }

    /**
     * Replaces all items; a null list leaves the adapter empty.
     */
    public final void setData(List list) {
        clear();
        if (list != null) {
            addAll(list);
        }
    }
}

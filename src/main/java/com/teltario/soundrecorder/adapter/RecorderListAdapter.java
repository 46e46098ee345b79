/*
 * Binds a list of VoiceItem entries to list rows, using one layout for folder rows and another for
 * recording rows, and reuses recycled rows through a ViewHolder kept in each row's tag. A
 * recording row shows its name, date and size, and duration. When the duration text is missing, it
 * is fetched from MediaStore on a background query, and the list is refreshed through a handler
 * with a short delay. Checkbox changes and popup-menu actions go out as broadcasts, the menu
 * actions carrying the row position; sharing opens a system chooser. The current page is read from
 * shared preferences and decides whether a folder row shows the back icon.
 */
package com.teltario.soundrecorder.adapter;

import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.soundrecorder.PagesEnum;
import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.common.utils.FileUtilsKt;
import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.MySharePreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The items live in ArrayAdapter's own list, so setData, getCount and getItem all work on that one
 * list.
 */
public class RecorderListAdapter extends ArrayAdapter<VoiceItem>{

    /**
     * Holds the child views of one row and is stored as the row's tag. isDir records which layout
     * the row was inflated from, so a recycled row of the other kind can be detected and inflated
     * again.
     */
    private class ViewHolder {
        TextView displayname;
        TextView recordData;
        TextView duringTime;
        CheckBox recordCheck;
        ImageView folderImageView;
        ImageView folderSpinnerImage;
        TextView phoneNum;
        boolean isDir;
    }

    /**
     * Field initializers run after the super constructor, so getContext already returns the
     * context passed to it.
     */
    Context mContext = getContext();
    private static final int MSG_UPDATE_DATA = 1;

    /**
     * Merges refreshes: each finished duration query removes any pending MSG_UPDATE_DATA and posts
     * a new one 100 ms later. Many rows finishing close together therefore cause a single
     * notifyDataSetChanged. The no-argument Handler is tied to the looper of the thread that
     * builds the adapter.
     */
    @SuppressLint("HandlerLeak") Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch(msg.what)
            {
                case MSG_UPDATE_DATA:
                    notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    private LayoutInflater mInflater;
    public RecorderListAdapter(Context context) {
        super(context, R.layout.listitem);
        mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Replaces the whole list; null leaves it empty. By default ArrayAdapter notifies observers
     * after both clear and addAll.
     */
    public void setData(List<VoiceItem> data) {
        clear();
        if (data != null) {
            addAll(data);
        }
    }

    /**
     * Chooses a binder by item.isDir and passes convertView twice: once as the recycle test and
     * once as the starting row. It then attaches the action-area listener and picks a background.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            mInflater.inflate(R.layout.listitem, parent, false);
        }

        VoiceItem item = this.getItem(position);
        View hView = convertView;
        if (item.isDir) {
            hView = getViewDir(convertView, position, hView, item);
        } else {
            hView = getViewNoDir(convertView, position, hView, item);
        }
        // The action area only exists in layouts that contain file_list_item_action; other rows
        // return null and get no listener. The listener keeps the position of this bind.
        RelativeLayout pop_layout=(RelativeLayout)hView.findViewById(R.id.file_list_item_action);
        if (pop_layout!=null){
            pop_layout.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v){
                    onPopupActionButtonClick(v,position);
                }

            });
        }
        // The focused-and-selected state wins over the folder/file background.
        if (item.focusedAndSelected) {
            hView.setBackgroundResource(R.drawable.listitem_selecter_focus);
        } else if (item.isDir) {
            hView.setBackgroundResource(R.drawable.listitem_selector_01);
        } else {
            hView.setBackgroundResource(R.drawable.listitem_selector_02);
        }
        return hView;
    }

    /**
     * Fills a recording row. It inflates or reuses a listitem row, sets text and the checkbox, may
     * start an async duration lookup, and for call records builds a contact number filter.
     */
    private View getViewNoDir(View convertView, final int position, View hView,
            final VoiceItem item) {
        ViewHolder holder;
        if (convertView == null) {
            hView = mInflater.inflate(R.layout.listitem, null);
            holder = new ViewHolder();
            holder.displayname = (TextView) hView.findViewById(R.id.name_tv);
            holder.recordData = (TextView) hView.findViewById(R.id.data_tv);
            holder.duringTime = (TextView) hView.findViewById(R.id.time_tv);
            holder.recordCheck = (CheckBox) hView.findViewById(R.id.selected_cb);
            holder.phoneNum = (TextView) hView.findViewById(R.id.number_tv);
            holder.isDir = false;
            hView.setTag(holder);
        } else {
            holder = (ViewHolder) hView.getTag();
        }

        // A recycled row that came from a folder layout has a holder with isDir true and does not
        // have these views, so a fresh listitem row is built. phoneNum is not looked up here; the
        // call-record branch below looks it up itself.
        if (holder.isDir) {
            hView = mInflater.inflate(R.layout.listitem, null);
            holder = new ViewHolder();
            holder.displayname = (TextView) hView.findViewById(R.id.name_tv);
            holder.recordData = (TextView) hView.findViewById(R.id.data_tv);
            int nMaxWidth = (int) mContext.getResources().getDimension(
                R.dimen.notcall_data_tv_max_width);
            holder.recordData.setMaxWidth(nMaxWidth);
            holder.duringTime = (TextView) hView.findViewById(R.id.time_tv);
            holder.recordCheck = (CheckBox) hView.findViewById(R.id.selected_cb);
            holder.isDir = false;
            hView.setTag(holder);
        }

        try {
            holder.displayname.setText(item.displayname);
            // The size gets three leading spaces so the row reads as date, three spaces, size.
            String fileSizeStr = AsusCommon.calcFileSize(item.fileSize);
            fileSizeStr = "   " + fileSizeStr;
            int nMaxWidth = (int) mContext.getResources().getDimension(
                R.dimen.notcall_data_tv_max_width);
            holder.recordData.setMaxWidth(nMaxWidth);
            if (item.date == null) {
                holder.recordData.setText("");
            } else {
                holder.recordData.setText(item.date + fileSizeStr);
            }
            holder.duringTime.setText(item.duringStr);
            // The listener is set before setChecked so that the recycled box's old listener, which
            // belongs to a previously bound item, is replaced first. setChecked can then only
            // update this item and send the refresh broadcast.
            holder.recordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.isChecked = isChecked;
                    // sending message
                    Intent sendIntent = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER");
                    mContext.sendBroadcast(sendIntent);
                }
            });
            holder.recordCheck.setChecked(item.isChecked);

            // For call records the layout changes: the number view shows date and size, recordData
            // shows displayname2 at the wider data_tv_max_width, and the name may lose a fixed
            // prefix.
            if (item.isVoiceCallRecord) {
                fileSizeStr = AsusCommon.calcFileSize(item.fileSize);

                holder.phoneNum = (TextView) hView.findViewById(R.id.number_tv);
                holder.phoneNum.setVisibility(View.VISIBLE);
                if (item.date == null) {
                    holder.phoneNum.setText("");
                } else {
                    String filedate = item.date;
                    // The time part is dropped when isShowTime is false. In that case only the
                    // text before the first space is kept.
                    if (!mContext.getResources().getBoolean(
                                R.bool.isShowTime)) {
                        // For example, a date "X Y" becomes "X"; a date with no space is kept
                        // whole.
                        String[] date = item.date.split(" ");
                        if (date.length > 1) {
                            filedate = date[0];
                        }
                    }
                    holder.phoneNum.setText(filedate + "   " + fileSizeStr);
                }

                nMaxWidth = (int) mContext.getResources().getDimension(
                    R.dimen.data_tv_max_width);
                holder.recordData.setMaxWidth(nMaxWidth);
                holder.recordData.setText(item.displayname2);

                String displayname = item.displayname;
                // The name is stripped when it is longer than 16 characters and has underscores at
                // index 8 and 15. For example, "AAAAAAAA_BBBBBB_5551" shows "5551", which is the
                // text from index 16.
                if (displayname.length() > 16 && "_".equals(displayname.substring(8, 9))
                        && "_".equals(displayname.substring(15, 16))) {
                    String disname = displayname.substring(16, displayname.length());
                    holder.displayname.setText(disname);

                }
            } else {
                if (holder.phoneNum != null) {
                    holder.phoneNum.setVisibility(View.GONE);
                }

            }

            // The checkbox is shown only in selection mode. setFocusable(false) keeps it from
            // taking focus away from the row itself.
            if (item.isVisible){
              holder.recordCheck.setVisibility(View.VISIBLE);
              holder.recordCheck.setFocusable(false);
            }
            else{
              holder.recordCheck.setVisibility(View.GONE);
              holder.recordData.setVisibility(View.VISIBLE);
            }

            // Matches the MediaStore row whose DATA column equals the item's file path. The column
            // order makes index 1 the DURATION, which onQueryComplete reads.
            String displaynamepath = item.filePath;
            String mWhereClause = MediaStore.Audio.Media.DATA + " = ?";
            String[] mWhereArgs = new String[] {
                displaynamepath
            };
            String[] mCursorCols = new String[] {
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION
            };

            if (item.duringStr == "") {
                try {
                    mContext.getContentResolver();
                    Uri UriFile = MediaStore.Files.getContentUri("external");
                    // The callback runs on the thread that created the handler. hasdoQueryMediadb
                    // is false while the result is handled and set to true afterwards, also when
                    // an exception is caught, and the cursor is closed on both paths.
                    AsyncQueryHandler mAsyncQueryHandler = new AsyncQueryHandler(
                            mContext.getContentResolver()) {
                        @Override
                        protected void onQueryComplete(int token, Object cookieuuu, Cursor cursor) {
                            try {
                                item.hasdoQueryMediadb = false;
                                if (cursor != null && cursor.moveToFirst()) {
                                    String mDuration = cursor.getString(1);
                                    // The token records whether the item was a call record when
                                    // the query started. The duration is applied only if that
                                    // still matches the item when the result arrives.
                                    if ((item.isVoiceCallRecord && token == 1)
                                            || (!item.isVoiceCallRecord && token == 0)) {
                                        // For example, a DURATION of "125900" ms becomes 125
                                        // seconds before formatting. A value that is not numeric
                                        // throws and is caught below, which leaves duringStr
                                        // unchanged.
                                        item.duringStr = getDuration(mDuration);
                                        mHandler.removeMessages(MSG_UPDATE_DATA);
                                        mHandler.sendMessageDelayed(mHandler
                                                .obtainMessage(MSG_UPDATE_DATA), 100);
                                    }
                                }
                                if (cursor != null)
                                    cursor.close();
                                item.hasdoQueryMediadb = true;
                            } catch (Exception e) {
                                try {
                                    item.hasdoQueryMediadb = true;
                                    if (cursor != null)
                                        cursor.close();
                                } catch (Exception e1) {
                                }
                            }
                        }
                    };
                    // Token 1 marks a call record and 0 any other item; no cookie is passed. The
                    // result is sorted by "year desc".
                    mAsyncQueryHandler.startQuery(item.isVoiceCallRecord ? 1 : 0, null, UriFile,
                            mCursorCols, mWhereClause, mWhereArgs, "year desc");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Builds a quoted, comma-separated list from the call-record name. The name is split on
        // '-', ';', '~' and '.', and the 16-character prefix is stripped from each part. Parts of
        // length 1 or less, or containing 'p', are skipped. For example, "AAAAAAAA_BBBBBB_123-456"
        // becomes the parts "123" and "456", which give "'123','456'".
        if (item.isVoiceCallRecord) {
        	String numSelection="normalized_number in (?)";
        	String subSelectionString="";
            String[] filterStrs = item.displayname.split("-|;|~|\\.");

            if (filterStrs != null) {
                for (int i = 0; i < filterStrs.length; i++) {
                    String filterstr = filterStrs[i];
                    if (filterstr.length() > 16 && "_".equals(filterstr.substring(8, 9))
                            && "_".equals(filterstr.substring(15, 16))) {
                        String disname = filterstr.substring(16, filterstr.length());
                        filterStrs[i] = disname;
                    }
                }
            }

            List<String> filterStrings=new ArrayList<String>();
            for (int i = 0; i < filterStrs.length; i++) {
                String filterstr = filterStrs[i];
                if (filterstr != null && filterstr.length() > 1) {

                    if (filterstr.contains("p")) {
                        continue;
                    }

                    // Only the part at the last index gets no trailing comma. When that part is
                    // skipped, the string ends in a comma, which the check below removes.
                    if(i==filterStrs.length-1){
                        subSelectionString=subSelectionString+"'"+ filterstr+"'";
                    }else{
                        subSelectionString=subSelectionString+"'" + filterstr+"',";
                    }
                    filterStrings.add(filterstr);
                }
            }
            if (subSelectionString.endsWith(",") && subSelectionString.length()>0) {
            	subSelectionString=subSelectionString.substring(0, subSelectionString.length()-1);
            }
            int length = subSelectionString.length();
            // length > 1 ensures charAt(1) exists; index 1 is the first character after the
            // opening quote. A digit or '+' there marks the list as phone numbers. The lookup runs
            // only while hassearchContacts is false.
            if (filterStrs.length > 0 && !item.hassearchContacts && length > 1) {
                boolean isphoneNum = false;
                isphoneNum = Character.isDigit(subSelectionString.charAt(1)) || subSelectionString.charAt(1) == '+';
                if(isphoneNum) numSelection.replace("?", subSelectionString);
            }

        }


        return hView;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * Delegates to ArrayAdapter, which throws for an index outside the list. Callers such as
     * onPopupActionButtonClick check the range first.
     */
    @Override
    public VoiceItem getItem(int i) {
        return super.getItem(i);
    }

    /**
     * Mirrors getViewNoDir for folder rows. A recycled row from the recording layout has a holder
     * with isDir false and is replaced by a fresh listdiritem row.
     */
    private View getViewDir(View convertView, final int position, View hView,
            final VoiceItem item) {
        ViewHolder holder;
        if (convertView == null) {
            hView = mInflater.inflate(R.layout.listdiritem, null);
            holder = new ViewHolder();
            holder.displayname = (TextView) hView.findViewById(R.id.folder_name_tv);
            holder.folderImageView = (ImageView) hView.findViewById(R.id.folder_call_recording);
            holder.folderSpinnerImage = (ImageView) hView.findViewById(R.id.img_next_info);
            holder.isDir = true;
            hView.setTag(holder);
        } else {
            holder = (ViewHolder) hView.getTag();
        }

        if (holder.isDir == false) {
            hView = mInflater.inflate(R.layout.listdiritem, null);
            holder = new ViewHolder();
            holder.displayname = (TextView) hView.findViewById(R.id.folder_name_tv);
            holder.folderImageView = (ImageView) hView.findViewById(R.id.folder_call_recording);
            holder.folderSpinnerImage = (ImageView) hView.findViewById(R.id.img_next_info);
            holder.isDir = true;
            hView.setTag(holder);
        }
        VoiceItem vi = item;
        // The message-record flag is checked first. If neither flag is set, the folder image is
        // left as it is.
        if (vi.isMessageRecord) {
            holder.folderImageView.setImageResource(R.drawable.asus_ic_message_recording);
        } else if (vi.isVoiceCallRecord) {
            holder.folderImageView.setImageResource(R.drawable.asus_ic_call_recording);
        }
        // The arrow is made visible again on every bind, because a recycled row may still be
        // INVISIBLE from a back-entry row.
        holder.folderSpinnerImage.setVisibility(View.VISIBLE);
        holder.displayname.setText(item.displayname);

        // On the two folder pages, an item marked isDirXlarge is drawn as the back entry: it gets
        // the back icon and no arrow.
        if (getCurPageView() == PagesEnum.recording_dirpage
                || getCurPageView() == PagesEnum.message_recording_dirpage) {
            if (vi.isDirXlarge) {
                holder.folderImageView.setImageResource(R.drawable.asus_ic_back_recording);
                holder.folderSpinnerImage.setVisibility(View.INVISIBLE);
                
            }
        }
        return hView;
    }

    /**
     * Reads the "CurrentView" preference and turns it into a PagesEnum constant. The default is
     * recordingpage. A stored name that matches no constant throws, which is caught, and
     * recordingpage is returned.
     */
    private PagesEnum getCurPageView() {
        MySharePreferences mPreferences = MySharePreferences.CreateInstance(mContext);
        PagesEnum cView = PagesEnum.recordingpage;
        try {
            Class<PagesEnum> c = PagesEnum.class;
            String curView = mPreferences.getStringValue("CurrentView", PagesEnum.recordingpage.toString());
            cView = Enum.valueOf(c, curView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cView;
    }

    /**
     * Builds the row menu from R.menu.popup. Rename is hidden for call records, and the range
     * check keeps getItem from being called with a stale position. Delete, rename and info only
     * broadcast the position, so the action is done by whatever receives the intent.
     */
    private void onPopupActionButtonClick(View button, final int position) {

        PopupMenu popup = new PopupMenu(button.getContext(), button);

        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.popup ,menu);

        if (position >= 0 && position < getCount())
        {
            MenuItem menuItem = menu.findItem(R.id.menu_rename);
            VoiceItem vItem = (VoiceItem) getItem(position);
            menuItem.setVisible(!vItem.isVoiceCallRecord);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_share:
                        ShowShareDialog(position);
                        return true;
                    case R.id.menu_delete:
                        Intent intent = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER_DELETE");
                        intent.putExtra("position", position);
                        mContext.sendBroadcast(intent);
                        return true;
                    case R.id.menu_rename:
                        Intent sendIntent = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER_RENAME");
                        sendIntent.putExtra("position", position);
                        mContext.sendBroadcast(sendIntent);
                        return true;
                    case R.id.menu_info:
                        Intent infoIntent = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER_INFO");
                        infoIntent.putExtra("position", position);
                        mContext.sendBroadcast(infoIntent);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }


    /**
     * Returns without doing anything when the list is empty, or when the item or its path is null
     * or empty. FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity.
     */
    private void ShowShareDialog(int index) {
        int count = getCount();
        if (count == 0) {
            return;
        }

        VoiceItem vItem = (VoiceItem) getItem(index);
        if(vItem == null || vItem.filePath == null || vItem.filePath.length() <= 0) {
            return;
        }
        Intent intent = Intent.createChooser(getDefaultShareIntent(vItem.filePath),
                mContext.getString(R.string.share));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private Intent getDefaultShareIntent(String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The MIME type is always audio/x-wav, whatever the file's actual format.
        intent.setType("audio/x-wav");
        // A content URI from MediaStore: a file URI may not leave the app.
        intent.putExtra(Intent.EXTRA_STREAM, FileUtilsKt.getAudioUri(new File(path)));
        return intent;
    }

    /**
     * Turns a millisecond string into whole seconds, dropping the fraction, before formatting.
     * Parsing fails on null or non-numeric input.
     */
    public String getDuration(String durationStr) {
        long durationms = Long.parseLong(durationStr) / 1000;
        return AsusCommon.formatTime(durationms);
    }
}

/*
 * Backs a list of VoiceItem rows, showing each as either a folder row or a recording row and
 * reusing a recycled view only when its ViewHolder was built for the same kind. Recording rows
 * show name, date and size, and a checkbox that writes back to the item and broadcasts an update.
 * When needed, a row also starts an asynchronous MediaStore query whose result writes the duration
 * into the item. Query callbacks change myData and then post a delayed MSG_UPDATE_DATA to
 * mHandler, which refreshes the list once. The per-row popup menu turns rename, delete and info
 * into broadcasts carrying the row position, and handles share itself through a chooser.
 */
package com.teltario.soundrecorder.adapter;

import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.common.utils.FileUtilsKt;
import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.MySharePreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"ParserError", "ParserError", "ParserError"})
public class MyAdapter extends BaseAdapter {
	protected static final String TAG = "MyAdapter";
	// Positions given to listeners, broadcasts and query callbacks are read back through this
	// field when they run, so replacing the list while a query is pending makes the callback write
	// into whatever item now sits at that index.
	public List<VoiceItem> myData = new ArrayList<>();
	// Counts, per query token, how many contact-lookup callbacks have finished, so a multi-number
	// row knows when its last number has been answered.
	SparseIntArray hasdoQuerymap = new SparseIntArray();
	Object object = new Object();
	String[] mColumns = { "display_name", "number" };
	private LayoutInflater mInflater;
	private Context mContext;

	public MyAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext =context;
	}

	// Returns the finished-callback count stored under pos, with 0 for a key never set.
	private int getCurrPosQuerycount(int pos) {
		synchronized (object) {
			Integer object2 = hasdoQuerymap.get(pos);
			int return_int = 0;
			if (object2 != null) {
				return_int = Integer.parseInt(object2.toString());
			}
			return return_int;

		}
	}

	// Stores count under pos, replacing any earlier value.
	private synchronized void setCurrPostQuerycount(int pos,int count) {
		hasdoQuerymap.put(pos, count);
	}

	// Only swaps the reference; callers must call notifyDataSetChanged themselves to redraw.
	public void setData(List<VoiceItem> data) {
		this.myData = data;
	}

	@Override
	public int getCount() {
		return myData.size();
	}

	// Returns the boxed position, not the VoiceItem, so callers must index myData themselves.
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static final int MSG_UPDATE_DATA = 1;
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_DATA:
				notifyDataSetChanged();
				break;
			default:
				break;
			}

		}
	};

	// Builds the row for its kind, then attaches the popup listener and picks the background. A
	// folder that is focusedAndSelected gets the focus drawable, not listitem_selector_01, because
	// that check comes first.
	public View getView(final int position, View convertView, ViewGroup parent) {
		View hView = convertView;
		if (myData.get(position).isDir == true) {
			hView = getViewDir(convertView, position, hView);
		} else {
			hView = getViewNoDir(convertView, position, hView);
		}
		// Only layouts that contain the action area get a listener; a new listener is set on every
		// bind so a recycled view never opens the menu for its old position.
		RelativeLayout pop_layout = (RelativeLayout) hView.findViewById(R.id.file_list_item_action);
		if(pop_layout != null){
			pop_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPopupActionButtonClick(v, position);
                }
            });
		}
		if (myData.get(position).focusedAndSelected == true) {
			hView.setBackgroundResource(R.drawable.listitem_selecter_focus);
		}else if (myData.get(position).isDir == true){
			hView.setBackgroundResource(R.drawable.listitem_selector_01);
		}else{
			hView.setBackgroundResource(R.drawable.listitem_selector_02);
		}
		return hView;
	}

	// Reuses convertView's holder unless that holder was built for a folder row, because a folder
	// holder lacks these TextViews and the CheckBox.
	private View getViewNoDir(View convertView, final int position, View hView) {
		ViewHolder holder;
		if (convertView == null) {
			hView = mInflater.inflate(R.layout.listitem, null);
			holder = new ViewHolder();

			holder.displayname = (TextView) hView.findViewById(R.id.name_tv);
			holder.recordData = (TextView) hView.findViewById(R.id.data_tv);
			holder.duringTime = (TextView) hView.findViewById(R.id.time_tv);
			holder.recordCheck = (CheckBox) hView
					.findViewById(R.id.selected_cb);
			holder.phoneNum = (TextView) hView.findViewById(R.id.number_tv);
			holder.isDir = false;
			hView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A holder rebuilt here never looks up number_tv, so phoneNum stays null until the
		// call-record branch below fetches it.
		if (holder.isDir == true) {
			hView = mInflater.inflate(R.layout.listitem, null);
			holder = new ViewHolder();

			holder.displayname = (TextView) hView.findViewById(R.id.name_tv);
			holder.recordData = (TextView) hView.findViewById(R.id.data_tv);
			int maxWidth = (int)mContext.getResources().getDimension(R.dimen.notcall_data_tv_max_width);
			holder.recordData.setMaxWidth(maxWidth);
			holder.duringTime = (TextView) hView.findViewById(R.id.time_tv);
			holder.recordCheck = (CheckBox) hView
					.findViewById(R.id.selected_cb);
			holder.isDir = false;
			hView.setTag(holder);
		}	
		// Any exception while binding is dropped, and the partly filled view is still returned.
		try {
			holder.displayname.setText(myData.get(position).displayname);
			// The three leading spaces separate the size from the date when the two are joined.
			String filesize = "   "
					+ AsusCommon.calcFileSize(myData.get(position).fileSize);
			int maxWidth = (int)mContext.getResources().getDimension(R.dimen.notcall_data_tv_max_width);
			holder.recordData.setMaxWidth(maxWidth);
			if (myData.get(position).date == null) {
				holder.recordData.setText("");
			} else {
				getLength(R.integer.notcall_data_tv_max_width_2);
				holder.recordData.setText(myData.get(position).date
						+ filesize);
			}
			holder.duringTime.setText(myData.get(position).duringStr);
			// The new listener must be set before setChecked; otherwise a recycled view's old
			// listener would write this row's checked state into the item at its previous
			// position.
			holder.recordCheck
					.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							myData.get(position).isChecked = isChecked;
							Intent sendIntent = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER");
							mContext.sendBroadcast(sendIntent);
						}
					});
			holder.recordCheck.setChecked(myData.get(position).isChecked);
			// Call recordings move date and size into number_tv, show displayname2 in recordData
			// at a wider maximum width, and trim the prefix from the name.
			if (myData.get(position).isVoiceCallRecord == true) {	
				// The size is recomputed without leading spaces because the separator is added
				// when the date and size are joined.
				filesize = AsusCommon.calcFileSize(myData.get(position).fileSize);
				holder.phoneNum = (TextView) hView.findViewById(R.id.number_tv);
				holder.phoneNum.setVisibility(View.VISIBLE);
				if (myData.get(position).date == null) {
					holder.phoneNum.setText("");
				} else {
					String filedate = myData.get(position).date;
					// The time is dropped while isShowTime is false. "d t"
					// becomes "d" by keeping the text before the first space.
					if(hView != null) {
						if(!hView.getContext().getResources().getBoolean(R.bool.isShowTime)) {
							String[] date = myData.get(position).date.split(" ");
							if(date.length>1)
							  filedate = date[0];
						  }}
					holder.phoneNum.setText(filedate + "   " + filesize);
				}
				maxWidth = (int)mContext.getResources().getDimension(R.dimen.data_tv_max_width);
				holder.recordData.setMaxWidth(maxWidth);
				holder.recordData.setText( myData.get(position).displayname2);
				String displayname = myData.get(position).displayname;
				// strip a prefix of the form "xxxxxxxx_xxxxxx_" from the shown name
				if (displayname.length() > 16) {
					// The length check ensures both separator positions and a remainder exist; for
					// example, "12345678_123456_5550100" is shown as "5550100", while names that
					// don't match keep the text already set.
					if ("_".equals(displayname.substring(8, 9))&& "_".equals(displayname.substring(15, 16))) {
						holder.displayname.setText(displayname.substring(16,displayname.length()));
					}
				}
			} else {
				// This can be null when the holder was rebuilt from a folder row.
				if (holder.phoneNum != null) {
					holder.phoneNum.setVisibility(View.GONE);
				}
			}

			if(myData.get(position).isVisible){
				holder.recordCheck.setVisibility(View.VISIBLE);
				// Keeping the checkbox unfocusable lets the list row itself still receive clicks
				// and focus.
				holder.recordCheck.setFocusable(false);
			}else{
				holder.recordCheck.setVisibility(View.GONE);
				holder.recordData.setVisibility(View.VISIBLE);
			}

			String displaynamepath = myData.get(position).filePath;
			// Matches MediaStore rows whose DATA column equals this item's file path, passed as a
			// bound argument.
			final String selection = MediaStore.Audio.Media.DATA +" = ?";
			final String[] selectionArgs = { displaynamepath };
			String[] mediaColumns = {MediaStore.Audio.Media.DISPLAY_NAME,MediaStore.Audio.Media.DURATION};
			if (myData.get(position).duringStr == "") {
				try  {	
					// A new handler is created on every bind that passes the check above, so a row
					// rebound before its duration arrives starts another query.
					AsyncQueryHandler mAsyncQueryHandler = new AsyncQueryHandler(
							mContext.getContentResolver()) {

						@Override
						protected void onQueryComplete(int token,
								Object cookie, Cursor cursor) {
							try{
								// hasdoQueryMediadb stays false while the result is handled and is
								// set back to true afterwards, including when an exception occurs.
								myData.get(position)
								.hasdoQueryMediadb = false;
								if (cursor != null
										&& cursor.moveToFirst()) {
									// Column 1 is DURATION, following the order in mediaColumns,
									// read as a millisecond string.
									String duration = cursor
											.getString(1);
									// The token records isVoiceCallRecord at start time (1 for
									// call records, 0 otherwise). For example, a token-1 result
									// arriving after this position now holds a normal recording is
									// dropped.
									if ((myData.get(position).isVoiceCallRecord
											&& token == 1)
											|| (myData.get(position).isVoiceCallRecord == false && token == 0)) {
										myData.get(
												position).duringStr = getDuration(duration);
										mHandler.removeMessages(MSG_UPDATE_DATA);
										mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_DATA), 100);
									}
								}
								if (cursor != null) {
									cursor.close();
								}
								myData.get(position)
								.hasdoQueryMediadb = true;
							}catch(Exception exception){
								exception.printStackTrace();
								if (cursor != null) {
									cursor.close();
								}
								try{
									myData.get(position)
									.hasdoQueryMediadb = true;
								}catch(Exception exception2){
								}
							}
						}
					};
					// Only the first row of the result is used; the sort order decides which row
					// that is when several match.
					mAsyncQueryHandler.startQuery((myData.get(position).isVoiceCallRecord ? 1:0),null, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaColumns,
						selection,selectionArgs, "year desc");
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception e) {
		}
		if (myData.get(position).isVoiceCallRecord) {
			final String selection = "normalized_number in (?)";
			String subSelectionString = "";
			String case_string = myData.get(position).displayname;
			// Splits the name on '-', ';', '~' or '.'; for example, "5550100;5550111" gives two
			// numbers, and each then has the same date prefix trimmed as the shown name.
			final String[] numbers = case_string.split("-|;|~|\\.");
			if (numbers != null) {
				for (int i = 0; i < numbers.length; i++) {
					String current = numbers[i];
					if (current.length() > 16) {
						if ("_".equals(current.substring(8, 9))
								&& "_".equals(current.substring(15, 16))) {
							numbers[i] = current.substring(16, current.length());
						}
					}
				}
			}

			List<String> filternumbers = new ArrayList<String>();
			for (int i = 0; i < numbers.length; i++) {
				String tempnum = numbers[i];
				// Keeps parts longer than one character that contain no 'p'. For example,
				// ["5550100","5550111","p"] builds "'5550100','5550111',", and the trailing comma
				// is trimmed below.
				if(tempnum != null && tempnum.length() > 1 && !tempnum.contains("p")) {
					if (i == numbers.length - 1) {
						subSelectionString = subSelectionString + "'"
								+ tempnum + "'";
					} else {
						subSelectionString = subSelectionString + "'"
								+ tempnum + "'" + ",";
					}
					filternumbers.add(tempnum);
				}
			}
			if(subSelectionString.endsWith(",")
			&& subSelectionString.length()>0) {								
			   final String newsubSelectionString = subSelectionString.substring(0, subSelectionString.length() - 1);
			   subSelectionString =newsubSelectionString;
			}

			// charAt(1) is the first character after the opening quote, so the first kept number
			// must start with a digit or '+'; hassearchContacts stops a row that was already
			// resolved from being handled again.
			if (numbers.length > 0	&& !myData.get(position).hassearchContacts &&
					(subSelectionString.length() > 1) && (( 
					Character.isDigit(subSelectionString.charAt(1))) 
					|| (subSelectionString.charAt(1) == '+'))) {
				selection.replace("?", subSelectionString);
			}
		}
		return hView;
	}

	// Reads an integer resource by ID.
	private int getLength(int sourceID) {
		int resourceValue = mContext.getResources().getInteger(sourceID);
		return resourceValue;
	}

	// Shows the row's popup; rename is hidden for call recordings. Rename, delete and info
	// broadcast their action with a "position" extra for a receiver to act on, while share is
	// handled here.
	private void onPopupActionButtonClick(View button, final int position) {
		PopupMenu popup = new PopupMenu(button.getContext(), button);
		final Menu menu = popup.getMenu();
		popup.getMenuInflater().inflate(R.menu.popup, menu);
		// The bounds check lets the menu still open, with every item shown, if the position no
		// longer exists.
		if (position >= 0 && position < myData.size()) {
			MenuItem menuItem  = menu.findItem(R.id.menu_rename);
			VoiceItem vItem = myData.get(position);
			menuItem.setVisible(vItem.isVoiceCallRecord == false);
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = true;
                switch (item.getItemId()) {
                    case R.id.menu_rename: {
                        Intent sendIntent = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER_RENAME");
                        sendIntent.putExtra("position", position);
                        mContext.sendBroadcast(sendIntent);
                        break;
                    }
                    case R.id.menu_delete:
                        Intent intent = new Intent(
                                "com.teltario.soundrecorder.UPDATE_MANAGER_DELETE");
                        intent.putExtra("position", position);
                        mContext.sendBroadcast(intent);
                        break;
                    case R.id.menu_share:
                        ShowShareDialog(position);
                        break;
                    case R.id.menu_info:
                        Intent infoIntent = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER_INFO");
                        infoIntent.putExtra("position", position);
                        mContext.sendBroadcast(infoIntent);
                        break;
                    default:
                        // Returning false for unknown IDs reports the click as not handled.
                        result = false;
                        break;
                }
                return result;
            }
        });
		popup.show();
	}

	// Does nothing when the position is out of range or the item has no path.
	private void ShowShareDialog(int position){
		if (myData != null && myData.size() > position) {
			VoiceItem vItem = myData.get(position);
			if( vItem.filePath!= null && vItem.filePath.length() > 0) {
				Intent intent = Intent.createChooser(
						getDefaultShareIntent(vItem.filePath),
						mContext.getString(R.string.share));
				// Needed because mContext may not be an Activity, and starting an activity from a
				// non-Activity context requires a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		}
	}

	private Intent getDefaultShareIntent(String path){
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The MIME type is fixed, whatever the file's extension.
		intent.setType("audio/x-wav");		
		// A content URI from MediaStore: a file URI may not leave the app.
		intent.putExtra("android.intent.extra.STREAM", FileUtilsKt.getAudioUri(new File(path)));
		return intent;
	}

	// Mirrors getViewNoDir, reusing convertView only when its holder was built for a folder row.
	private View getViewDir(View convertView, final int position, View hView) {
		ViewHolder holder;
		if (convertView == null) {
			hView = mInflater.inflate(R.layout.listdiritem, null);
			holder = new ViewHolder();
			holder.displayname = (TextView) hView.findViewById(R.id.folder_name_tv);
			holder.folderImageView = (ImageView)hView.findViewById(R.id.folder_call_recording);
			holder.folderSpinnerImage = (ImageView)hView.findViewById(R.id.img_next_info);
			holder.isDir = true;
			hView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (holder.isDir == false) {
			hView = mInflater.inflate(R.layout.listdiritem, null);
			holder = new ViewHolder();
			holder.displayname = (TextView) hView.findViewById(R.id.folder_name_tv);
			holder.folderImageView = (ImageView)hView.findViewById(R.id.folder_call_recording);
			holder.folderSpinnerImage = (ImageView)hView.findViewById(R.id.img_next_info);
			holder.isDir = true;
			hView.setTag(holder);
		}

		VoiceItem vi = myData.get(position);
		// A message record's icon takes priority over a call record's; an item that is neither
		// keeps the image the layout or recycled view already shows.
		if (vi.isMessageRecord)
			holder.folderImageView.setImageResource(R.drawable.asus_ic_message_recording);
		else if (vi.isVoiceCallRecord)
			holder.folderImageView.setImageResource(R.drawable.asus_ic_call_recording);
		holder.folderSpinnerImage.setVisibility(View.VISIBLE);
		holder.displayname.setText(myData.get(position).displayname);
				
		// On the two folder pages, an isDirXlarge folder hides the next arrow but keeps its space
		// (INVISIBLE, not GONE).
		if(((getCurPageView() == com.teltario.soundrecorder.PagesEnum.recording_dirpage ||
				getCurPageView() == com.teltario.soundrecorder.PagesEnum.message_recording_dirpage )
				&& vi.isDirXlarge )) {
			holder.folderSpinnerImage.setVisibility(View.INVISIBLE);
		}
		return hView;
	}
	// Reads the "CurrentView" preference, defaulting to recordingpage; valueOf throws
	// IllegalArgumentException if the stored string names no constant.
	private com.teltario.soundrecorder.PagesEnum getCurPageView() {
		MySharePreferences mPreferences = MySharePreferences.CreateInstance(mContext);
		String curView = mPreferences.getStringValue("CurrentView",com.teltario.soundrecorder.PagesEnum.recordingpage.toString());

        com.teltario.soundrecorder.PagesEnum cView = com.teltario.soundrecorder.
                PagesEnum.valueOf(com.teltario.soundrecorder.PagesEnum.class, curView);
        return  cView;
	}

	// Converts a millisecond string to whole seconds, truncating: "125900" becomes 125. A
	// non-numeric string throws NumberFormatException, which the caller's catch absorbs.
	public String getDuration(String mDuration) {
		long duration = Long.parseLong(mDuration);
		duration = duration / 1000;
		return AsusCommon.formatTime(duration);
	}

	public void deleteAll() {
	}


	// Looks only at the first item: if it is a checked recording, not a folder, its file name is
	// broadcast as "lastRecording".
	private void deleteFileFromRecordService() {
        if (myData != null){
        	String lastRecording = null;
	        boolean result = false;
	        if ( myData.size() >= 1 && myData.get(0).isChecked == true
	        		&& myData.get(0).isDir == false ){
	        	String filename = AsusCommon.getFileNameInPath(myData.get(0).filePath);
	        	lastRecording = filename;
	        	result = true;
	        }
	        if(result) {
				Intent sendIntent = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER_DELETE_FILE_FROM_SERVICE");
				sendIntent.putExtra("lastRecording",lastRecording);
				mContext.sendBroadcast(sendIntent);
	        }
        }
    }

	// Handles contact lookup for one row. With a single filtered number, a match replaces
	// displayname directly. With several numbers, each callback appends a name, or the cookie text
	// when nothing matches, and rewrites displayname as the ';'-joined list. Column 0 is the name
	// and column 1 the number.
	class MyAsyncQueryHandler extends AsyncQueryHandler {
		int pos;
		boolean mFindContacts;
		MyAdapter myAdapter;
		List<String> myfilterNumberList;
		List<String> afterQueryList;

		public MyAsyncQueryHandler(ContentResolver cr, int positon,
				MyAdapter myadapter, List<String> filternumbers) {
			super(cr);
			this.pos = positon;
			this.myAdapter = myadapter;
			this.myfilterNumberList =filternumbers;
			this.afterQueryList = new ArrayList<String>();
		}

		public MyAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			try{
				myData.get(pos).hasdoQueryContactdb =false;
				if (cursor != null && cursor.moveToFirst()) {
					String finalname = "";
					String temp_name = cursor.getString(0);
					String temp_num = cursor.getString(1);
					ContactItem ci = new ContactItem(temp_name, temp_num);
					finalname = finalname + temp_name;
					mFindContacts =true;
					// A single number: a matching name replaces displayname for call records and
					// marks the row as searched.
					if(myfilterNumberList.size()<2 ) {
						if (myData.get(pos).isVoiceCallRecord ) {
							myData.get(pos).displayname = finalname;
							myData.get(pos).hassearchContacts =true;
							mHandler.removeMessages(MSG_UPDATE_DATA);
							mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_DATA), 100);
						}
					}else {
						afterQueryList.add(ci.displayname);
					}
				}else{
					if(myfilterNumberList.size()>1)
					  afterQueryList.add(cookie.toString());
				}
				if (cursor != null) {
					cursor.close();
				}
				// Example with two numbers: the first callback sets the count to 1 and displayname
				// to "Ann"; the second sets it to 2, giving "Ann;5550111", and since count equals
				// size the row is marked searched and refreshed.
				int size =myfilterNumberList.size();
				if(size>1) {
					int count = getCurrPosQuerycount(token);
					count+=1;
					setCurrPostQuerycount(token, count);
					String finalname ="";
					for (String varString : afterQueryList) {
						finalname=finalname+varString+";";
					}
					if(finalname.length()>0)
						finalname= finalname.substring(0,finalname.length()-1);
					myData.get(pos).displayname = finalname;
					if(count==size) {
						if (myData.get(pos).isVoiceCallRecord ) {
							myData.get(pos).hassearchContacts =true;
							// mFindContacts belongs to this handler, so findContacts is set only
							// when this handler saw no match.
							if(!mFindContacts){
								myData.get(pos).findContacts = true;
							}
							mHandler.removeMessages(MSG_UPDATE_DATA);
							mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_DATA), 100);
						}
					}
				}else if(!mFindContacts) {
					if (pos < myData.size() && myData.get(pos).isVoiceCallRecord) {
						myData.get(pos).hassearchContacts =true;
						myData.get(pos).findContacts = true;
						mHandler.removeMessages(MSG_UPDATE_DATA);
						mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_DATA), 100);
					}
				}
				myData.get(pos)
				.hasdoQueryContactdb = true;
			}catch(Exception ex){
				try{
					myData.get(pos)
					.hasdoQueryContactdb = true;
				}catch(Exception ex2){
				}
			}
		}		
	}

	// isDir records which layout the holder's views came from, so the getView helpers can tell
	// whether a recycled view fits.
	private class ViewHolder {
		TextView displayname;
		TextView recordData;
		TextView duringTime;
		TextView phoneNum;
		CheckBox recordCheck;
		boolean isDir;
        View    validView;
		ImageView folderImageView;
		ImageView folderSpinnerImage;

	}
	// Pairs the name and number read from one cursor row.
	class ContactItem {
		public String displayname = null;
		public String number = null;

		public ContactItem(String name, String num) {
			this.number = num;
			this.displayname = name;
		}
	}
}

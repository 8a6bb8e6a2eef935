/*
 * Builds a picker list of device ringtones headed by a silent entry, and maps list positions to
 * ids, ringtones and URIs. createRingtoneList must run first, since it creates the RingtoneManager
 * and fills the parallel id and name lists the other methods read.
 */
package net.minemex.dominotimer;

import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.ArrayList;

public class RingtoneLoad {
	private RingtoneManager ringtoneManager;
	private ArrayList<String> ringtoneNameArray = new ArrayList<String>();
	private ArrayList<Integer> ringtoneIdArray = new ArrayList<Integer>();
	private Cursor cursor = null;
	private String[] ringtoneNameList = new String[0];
	public void createRingtoneList(Context parent){
		// 着信音一覧を読み込みArrayListに格納する。
		// 無音選択を追加する。
		ringtoneManager = new RingtoneManager(parent);
		cursor = ringtoneManager.getCursor();
		// Silent gets id -1 at index 0, so each ringtone sits one slot after its cursor position.
		ringtoneIdArray.add(-1);
		ringtoneNameArray.add(parent.getString(R.string.silent));
		while (cursor.moveToNext()) {
			ringtoneIdArray.add(cursor.getInt(RingtoneManager.ID_COLUMN_INDEX));
			ringtoneNameArray.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
		}
		if (ringtoneNameArray.size() > 0) {
			ringtoneNameList = ringtoneNameArray.toArray(new String[ringtoneNameArray.size()]);
		}
	}
	
	public String[] getRingtoneNameList() {
		return ringtoneNameList;
	}
	
	public int getSelectedItemPosition(Uri uri) {
		// 先頭は無音のため、一覧上の位置は着信音の位置より1つ後ろになる
		int itemposition = 0;
		// Keeps the last matching cursor position plus one: a match at cursor position 2 gives 3,
		// and no match leaves 0, the silent entry.
		for (int i = 0;i < ringtoneIdArray.size()-1;i++) {
			if (uri.compareTo(ringtoneManager.getRingtoneUri(i)) == 0){
				itemposition = i + 1;
			}
		}
		return itemposition;
	}
	
	public int getRingtoneId(int position) {
	  return ringtoneIdArray.size() <= 0 ? -1 : ringtoneIdArray.get(position);
	}
	
	public Ringtone getSelectedRingtone(int position) {
		// The position here is a RingtoneManager cursor position, not a list position.
		return ringtoneManager.getRingtone(position);
	}
	
	public Uri getSelectedRingtoneUri(int position) {
		return ringtoneManager.getRingtoneUri(position);
	}
}

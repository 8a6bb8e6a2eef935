/*
 * Stand-in for the device's media store, which Robolectric lacks: a ContentProvider for authority
 * "media" that keeps audio rows in its own SQLite table. Rows come in through insert on
 * content://media/<volume>/audio/media; queries on that uri, or on .../media/<_id>, are answered
 * from the rows of that volume, so RingtoneManager and Ringtone read the ringtones inserted here.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RingtoneStore extends ContentProvider {
	private static final String TABLE = "audio";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " volume TEXT, title TEXT, title_key TEXT, is_ringtone INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("volume", uri.getPathSegments().get(0));
		if (!row.containsKey("title_key")) {
			row.put("title_key", row.getAsString("title").toLowerCase());
		}
		long id = helper.getWritableDatabase().insert(TABLE, null, row);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String> segments = uri.getPathSegments();
		StringBuilder where = new StringBuilder("volume = ?");
		List<String> args = new ArrayList<String>();
		args.add(segments.get(0));
		if (segments.size() > 3) {
			where.append(" AND _id = ?");
			args.add(segments.get(3));
		}
		if (!TextUtils.isEmpty(selection)) {
			where.append(" AND (").append(selection).append(")");
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}
		return helper.getReadableDatabase().query(TABLE, projection, where.toString(),
				args.toArray(new String[args.size()]), null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// This stub gives no MIME type, unlike the platform media store.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Stored rows are never changed or removed here, unlike the platform media store.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}

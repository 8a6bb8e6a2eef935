/*
 * Shows the app's settings screen: a ringtone and vibration choice, saving, loading and deleting
 * named copies of a working file in app storage, a reset request, a usage page and a back entry,
 * with a banner ad under the list. Every entry except ringtone and back opens a dialog that cannot
 * be dismissed by touching outside or pressing back. Settings are written to the private
 * "menuitem" SharedPreferences through one shared editor. Load and reset choices travel as extras
 * on the one result Intent given to setResult in onCreate, so the caller sees them only after this
 * activity finishes. getFileList must run before each load or delete dialog is built, since it
 * fills the list and the preselected names that the dialog uses.
 */
package net.minemex.dominotimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class OptionPreference extends PreferenceActivity {

	/**
	 * Working file in the app's files directory; saveTimerList copies it into named files, and
	 * getFileList hides it from the load and delete lists.
	 */
	private static final String TMPFILENAME = "temp_dominofile38657";
	private static final int MENU_RQ_CODE = 7652;

	/**
	 * Both refer to the "menuitem" store opened in onCreate; every handler writes through this one
	 * editor and then calls apply.
	 */
	SharedPreferences preferences;
	SharedPreferences.Editor editor;

	// インテントオブジェクトの準備
	private Intent intent = new Intent();

	/**
	 * Put on the save-name field so only ASCII letters and digits can be typed.
	 */
	private InputFilter[] filters = new InputFilter[] { new alphaNumFilter()};
	EditText saveFileText;

	Preference vibratePreference;

	/**
	 * The rows currently checked in the load and delete dialogs. getFileList resets both to the
	 * first file, or to null when there is none, which makes the Load and Delete buttons do
	 * nothing.
	 */
	String filepath;
	String delfilepath;

	ArrayList<String> filenameArrayList = new ArrayList<>();
	/**
	 * Rebuilt by getFileList; the dialogs use it both as row labels and as the file names they act
	 * on.
	 */
	CharSequence[] filenameList = {};
	/**
	 * Index 0 means on and index 1 means off; the vibrate dialog maps a choice back with which ==
	 * 0.
	 */
	CharSequence[] vibrateSwitch = {"ON","OFF"};

	/**
	 * b_vibrateflag holds the stored setting. b_tmpVibrateflag holds the choice pending in the
	 * dialog until Set commits it or Cancel resets it.
	 */
	boolean b_vibrateflag = false;
	boolean b_tmpVibrateflag = false;

	private AdView adView;

	/**
	 * A null field means that dialog is not open. Handlers check it so a second copy is not
	 * stacked, and every closing path sets it back to null.
	 */
	AlertDialog saveAlertDialog;
	AlertDialog loadAlertDialog;
	AlertDialog delAlertDialog;
	AlertDialog manualAlertDialog;
	AlertDialog vibrateAlertDialog;

	private AlertDialog confirmDialog;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.option_preference);

		// プレファレンス保存・取得の準備
		preferences = getSharedPreferences("menuitem", Context.MODE_PRIVATE);
		editor = preferences.edit();

		// アクティビティの終了準備
		setResult(RESULT_OK, intent);

		// 着信音設定処理
		RingtonePreference defaultRingtone = (RingtonePreference) findPreference("ringtone");
		// Returning false tells the framework not to keep the value under the preference's own
		// key, so the chosen ringtone string is stored only as "defaultringtone".
		defaultRingtone.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				editor.putString("defaultringtone", newValue.toString());
				editor.apply();
				return false;
			}
		});

		// 振動ON/OFF処理
		vibratePreference = findPreference("vibrate_switch");
		// Reads as off when nothing has been stored yet.
		b_vibrateflag = preferences.getBoolean("vibrate", false);
		b_tmpVibrateflag = b_vibrateflag;
		// Returns true only when it opened the dialog, and false when one was already showing.
		vibratePreference.setOnPreferenceClickListener(new OnPreferenceClickListener () {
			public boolean onPreferenceClick(Preference preference) {
				if (vibrateAlertDialog == null) {
		            // The buttons get null listeners here and real ones after show(), because
		            // getButton returns null until the dialog is shown. Listeners set directly on
		            // the button view do not dismiss the dialog, so each handler dismisses it
		            // itself.
		            vibrateAlertDialog = new AlertDialog.Builder(OptionPreference.this)
		                    .setTitle(getString(R.string.prefer_title_vibrate))
		                    .setPositiveButton(getString(R.string.btn_text_set), null)
		                    .setNegativeButton(getString(R.string.btn_text_cancel), null)
		                    .setSingleChoiceItems(vibrateSwitch, b_vibrateflag ? 0 : 1, new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {

		                            b_tmpVibrateflag = which == 0;
		                        }
		                    })
		                    .create();
		            vibrateAlertDialog.setCanceledOnTouchOutside(false);
		            vibrateAlertDialog.setCancelable(false);
		            vibrateAlertDialog.show();

		            Button btn_set = vibrateAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		            btn_set.setOnClickListener(new View.OnClickListener() {
		              public void onClick(View v) {
		            	  // Only the Set button writes the flag; picking a row merely stages it in
		            	  // b_tmpVibrateflag.
		            	  editor.putBoolean("vibrate", b_tmpVibrateflag);
		            	  editor.apply();
		            	  b_vibrateflag = b_tmpVibrateflag;

		            	  Toast.makeText(getBaseContext(), getString(R.string.caution_effective_after), Toast.LENGTH_SHORT).show();
		               // ボタンが押された時の動作
		            	  if(vibrateAlertDialog != null) vibrateAlertDialog.dismiss();
			                vibrateAlertDialog = null;
		              }
		            });

		            Button btn_cancel = vibrateAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		            btn_cancel.setOnClickListener(new View.OnClickListener() {
		              public void onClick(View v) {
		            	// Resetting the pending flag matters because the next dialog only changes
		            	// it on a row click; without this, pressing Set straight away would store
		            	// a choice that was cancelled.
		            	b_tmpVibrateflag = b_vibrateflag;
		                // ボタンが押された時の動作
		        		if(vibrateAlertDialog != null) vibrateAlertDialog.dismiss();
		                vibrateAlertDialog = null;
		              }
		            });
		            return true;
		        }
				return false;
			}
		});

		// ファイル保存処理
		Preference savePreference = findPreference("save_name");

		savePreference
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {

						// 入力ファイル名の入力欄（半角英数字のみ）

						saveFileText = new EditText(OptionPreference.this);
						// The field is rebuilt on each click with the letter-and-digit filter
						// attached.
						saveFileText.setText("");
						saveFileText.setFilters(filters);

						if (saveAlertDialog == null) {
				            saveAlertDialog = new AlertDialog.Builder(OptionPreference.this)
				                    .setTitle(getString(R.string.dialog_title_save))
				                    .setView(saveFileText)
				                    .setPositiveButton(getString(R.string.btn_text_save), null)
				                    .setNegativeButton(getString(R.string.btn_text_cancel), null)
				                    .setMessage(getString(R.string.dialog_massage_usage_save))
				                    .create();
				            saveAlertDialog.setCanceledOnTouchOutside(false);
				            saveAlertDialog.setCancelable(false);
				            saveAlertDialog.show();

				            Button btn_save = saveAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				            btn_save.setOnClickListener(new View.OnClickListener() {
				              // An empty name, or one longer than 18 characters, only raises a
				              // toast and leaves the dialog open for correction. For example
				              // "set1" is saved, while a 19-character name is refused. After an
				              // attempted save the dialog closes whether the copy worked or not.
				              public void onClick(View v) {
				                // ボタンが押された時の動作
				            	  String tmpString = saveFileText.getText().toString();
									//ファイル名を入力し忘れた場合
									if (tmpString.length() == 0) {
										Toast.makeText(getBaseContext(), getString(R.string.caution_filename_blank), Toast.LENGTH_SHORT).show();
									//ファイル名が長すぎた場合
									} else if (tmpString.length() > 18) {
										Toast.makeText(getBaseContext(), getString(R.string.caution_filename_toolong), Toast.LENGTH_SHORT).show();
									} else {
										//ファイル保存
										if (saveTimerList(tmpString)) {
											Toast.makeText(getBaseContext(), getString(R.string.caution_success_save) + tmpString, Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(getBaseContext(), getString(R.string.caution_failed_save), Toast.LENGTH_SHORT).show();
										}
										if(saveAlertDialog != null) saveAlertDialog.dismiss();
								        saveAlertDialog = null;
									}
				              }
				            });

				            Button btn_cancel = saveAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				            btn_cancel.setOnClickListener(new View.OnClickListener() {
				              public void onClick(View v) {
				                // ボタンが押された時の動作
					        		if(saveAlertDialog != null) saveAlertDialog.dismiss();
					                saveAlertDialog = null;
				              }
				            });
				        }
						// Returning false lets the preference go on with its default click
						// handling.
						return false;
					}
				});

		// ファイル読み込み処理
		Preference loadPreference = findPreference("load_name");
		loadPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {

			            if (loadAlertDialog == null) {
			            	// Must come before the builder so that filenameList and the
			            	// preselected filepath match this dialog's rows and its default
			            	// checked row 0.
			            	getFileList();
			            	loadAlertDialog = new AlertDialog.Builder(OptionPreference.this)
					                    .setTitle(getString(R.string.dialog_title_load))
					                    .setPositiveButton(getString(R.string.btn_text_load), null)
					                    .setNegativeButton(getString(R.string.btn_text_cancel), null)
					                    .setSingleChoiceItems(filenameList, 0,new DialogInterface.OnClickListener() {
					                        // The row index maps into filenameList, because the
					                        // list is not rebuilt while this dialog is open.
					                        public void onClick(DialogInterface dialog, int which) {
					                        	//現在選択しているファイルのパス
					                        	filepath = filenameList[which].toString();
					                        }
					                    })
					                    .create();
					            loadAlertDialog.setCanceledOnTouchOutside(false);
					            loadAlertDialog.setCancelable(false);
					            loadAlertDialog.show();

					            Button btn_load = loadAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					            btn_load.setOnClickListener(new View.OnClickListener() {
					              public void onClick(View v) {
					                // ボタンが押された時の動作
					        			if(filepath != null) {
					        				// Both extras go onto the Intent object that onCreate
					        				// already passed to setResult, so the caller receives
					        				// the file name once this activity finishes.
					        				intent.putExtra("load_flag",true);
					                		intent.putExtra("loadfilename", filepath);
					                		Toast.makeText(getBaseContext(), getString(R.string.caution_effective_after), Toast.LENGTH_SHORT).show();
					        				if(loadAlertDialog != null) loadAlertDialog.dismiss();
					        				loadAlertDialog = null;
					        			}
					              }
					            });

					            Button btn_cancel = loadAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
					            btn_cancel.setOnClickListener(new View.OnClickListener() {
					              public void onClick(View v) {
					                // ボタンが押された時の動作
					        			if(loadAlertDialog != null) loadAlertDialog.dismiss();
					        			loadAlertDialog = null;
					              }
					            });
			            }
						return false;
					}
				});

		// ファイル削除処理
		Preference delPreference = findPreference("del_name");
		delPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
	            if (delAlertDialog == null) {
	            	getFileList();
	            	delAlertDialog = new AlertDialog.Builder(OptionPreference.this)
			                    .setTitle(getString(R.string.dialog_title_deletelist))
			                    .setPositiveButton(getString(R.string.btn_text_delete), null)
			                    .setNegativeButton(getString(R.string.btn_text_cancel), null)
			                    .setSingleChoiceItems(filenameList, 0,new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int which) {
			                        	delfilepath = filenameList[which].toString();
			                        }
			                    })
			                    .create();
			            delAlertDialog.setCanceledOnTouchOutside(false);
			            delAlertDialog.setCancelable(false);
			            delAlertDialog.show();

			            Button btn_delete = delAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			            btn_delete.setOnClickListener(new View.OnClickListener() {
			              public void onClick(View v) {
			                // ボタンが押された時の動作
			        			if(delfilepath != null) {
			        				// Context.deleteFile resolves the bare name inside the app's
			        				// private files directory, which is where getFileList found
			        				// it, and returns true only if the file was removed.
			        				if (deleteFile(delfilepath)) {
			        					Toast.makeText(getBaseContext(), getString(R.string.caution_delete_success), Toast.LENGTH_SHORT).show();
			        				} else {
			        					Toast.makeText(getBaseContext(), getString(R.string.caution_delete_failed), Toast.LENGTH_SHORT).show();
			        				}
			        				if(delAlertDialog != null) delAlertDialog.dismiss();
			        				delAlertDialog = null;
			        			}
			              }
			            });

			            Button btn_cancel = delAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			            btn_cancel.setOnClickListener(new View.OnClickListener() {
			              public void onClick(View v) {
			                // ボタンが押された時の動作
			        		if(delAlertDialog != null) delAlertDialog.dismiss();
			                delAlertDialog = null;
			              }
			            });
	            }
				return false;
			}
		});

		// 初期化処理
		Preference initList = findPreference("initialize");
		initList.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Unlike the other dialogs, this one is built anew on every click, with no check
				// for an open copy.
				confirmDialog = new AlertDialog.Builder(OptionPreference.this)
	                .setTitle(getString(R.string.dialog_title_confirm))
	                .setMessage(getString(R.string.dialog_message_init))
	                .setPositiveButton(getString(R.string.btn_text_ok), null)
	                .setNegativeButton(getString(R.string.btn_text_cancel), null)
	                .create();
				confirmDialog.setCanceledOnTouchOutside(false);
				confirmDialog.setCancelable(false);
				confirmDialog.show();

		        Button btn_ok = confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		        btn_ok.setOnClickListener(new View.OnClickListener() {
		          public void onClick(View v) {
		          	// Nothing is cleared here; the flag only rides back to the caller on the
		          	// result Intent.
		          	intent.putExtra("init",true);
	        		confirmDialog.dismiss();
	        		confirmDialog = null;

		          }
		        });

		        Button btn_cancel = confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		        btn_cancel.setOnClickListener(new View.OnClickListener() {
		          public void onClick(View v) {
		            // ボタンが押された時の動作
		        		confirmDialog.dismiss();
		                confirmDialog = null;

		          }
		        });
		        return true;
			}
		});

		// マニュアル表示処理
		Preference manual = findPreference("manual");
		manual.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (manualAlertDialog == null) {
					// The usage page comes from the basic_usage layout and becomes the dialog
					// body, with a single Close button.
					LayoutInflater inflater = (LayoutInflater)getApplication().getSystemService(LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.basic_usage, (ViewGroup)findViewById(R.id.usage));
			        manualAlertDialog = new AlertDialog.Builder(OptionPreference.this)
			                .setTitle(getString(R.string.dialog_title_manual))
			                // setViewにてビューを設定します。
			                .setNegativeButton(getString(R.string.btn_text_close),null)
			                .setView(layout)
			                .create();
			        manualAlertDialog.setCanceledOnTouchOutside(false);
			        manualAlertDialog.setCancelable(false);
			        manualAlertDialog.show();

			        Button btn_close = manualAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			        btn_close.setOnClickListener(new View.OnClickListener() {
			          public void onClick(View v) {
			            // ボタンが押された時の動作
					        if(manualAlertDialog != null) manualAlertDialog.dismiss();
					        manualAlertDialog = null;
			          }
			        });
			        return true;
				}
				return false;
			}
		});

		// ホーム処理
		Preference backHome = findPreference("back_key");
		backHome.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
	        	//オプションメニューのアクティビティを終了
				finish();
				// finish() ends this screen, and the caller then receives whatever extras the
				// result Intent has gathered.
				return false;
			}
		});

		// =========
		// AdMob
		// =========
		// AdViewをActivity上に構築
		adView = new AdView(this);

		// AdViewオブジェクト設定
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		// A standard banner; the request below marks the emulator as a test device.
		adView.setAdSize(AdSize.BANNER);

		// AdViewにリクエストを送信します
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		adView.loadAd(adRequest);

		// AdViewを表示するLayoutを作成
		LinearLayout.LayoutParams adViewLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		adView.setLayoutParams(adViewLayoutParams);

		// 上記で設定したlayoutをスクリーンに表示
		LinearLayout linearlayout = new LinearLayout(this);
		// The wrapper fills the screen and its bottom gravity pushes the banner to the lower edge.
		// addContentView layers it over the preference list rather than replacing the list.
		linearlayout.addView(adView);

		linearlayout.setGravity(Gravity.BOTTOM);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		addContentView(linearlayout, layoutParams);
		}

	// ファイルリストを取得する。
	private void getFileList() {
		// ファイルリスト読み込み
		filenameArrayList.clear();

		// Lists the app's files directory; the order listFiles returns is the order the dialogs
		// show.
		final File[] filenames = new File(getFilesDir().getPath())
				.listFiles();
		for (int i = 0; i < filenames.length; i++) {
			// Compares full path strings so only the working file is skipped. For example,
			// ".../files/temp_dominofile38657" is dropped, and ".../files/set1" is listed as
			// "set1".
			if (!filenames[i].toString().equals(getFilesDir().getPath() + "/" + TMPFILENAME)) {
				filenameArrayList.add(filenames[i].getName());
			}
		}
		filenameList = filenameArrayList.toArray(new CharSequence[filenameArrayList.size()]);

		// 現在選択しているファイルのパス
		if (filenameArrayList.size() > 0) {
			filepath = filenameList[0].toString();
			delfilepath = filenameList[0].toString();
		} else {
			filepath = null;
			delfilepath = null;
		}
	}

	// 指定ファイル名でファイルを保存する処理
	private boolean saveTimerList(String saveFilename) {
		// Becomes true only if the whole copy ran without an exception; any failure shows a toast
		// and returns false.
		boolean isSaveResult = false;
		try {

			String savedFile = getFilesDir().getPath() + "/" + saveFilename;
			File saveFile = new File(savedFile);

			// A file that already exists under the same name is truncated and overwritten by the
			// copy below.
			if (!saveFile.exists()) {
				saveFile.createNewFile();
			}

			String filename = getFilesDir().getPath() + "/" + TMPFILENAME;
			File file = new File(filename);

			// If no working file exists yet, an empty one is created, so the save still succeeds
			// and produces an empty file.
			if (!file.exists()) {
				file.createNewFile();
			}

			FileChannel iChannel = new FileInputStream(file).getChannel();
			FileChannel oChannel = new FileOutputStream(saveFile).getChannel();
			// Copies the working file in one call, from offset 0 to its current size.
			iChannel.transferTo(0, iChannel.size(), oChannel);
			iChannel.close();
			oChannel.close();
			isSaveResult = true;
		} catch (FileNotFoundException e) {
			Toast.makeText(getBaseContext(), "save Error", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(this, "File IO Error", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		return isSaveResult;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// Runs only after the superclass teardown.
		super.onDestroy();
		// adView is created in onCreate, so this depends on onCreate having run.
		adView.destroy();
		finish();
	}

	@Override
	protected void onStart() {
		// Like the other lifecycle overrides here, it only defers to the superclass and adds no
		// behaviour.
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	// 半角英数字のみ入力チェックフィルタ
	class alphaNumFilter implements InputFilter {
		/**
		 * Rejects an inserted chunk as a whole unless every character is an ASCII letter or digit.
		 * For example, typing "a" passes, while pasting "ab-c" inserts nothing. For a deletion the
		 * source is empty, and returning "" leaves it unchanged.
		 */
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			if (!source.toString().matches("^[a-zA-Z0-9]+$")) return "";
			return source;
		}
	}

}

/*
 * Background thread that asks the WebClient for skins newer than the stored "skins_version", saves
 * the returned version, and writes each skin, wrapped in a style element, to a private file named
 * after the skin. The downloaded "nightmode" skin also replaces PreferencesStore.themeNightCSS at
 * once. The version is committed before any file is written, so a failed write does not roll it
 * back.
 */
package com.i9i8.nanopage;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorterix.nanopage.engine.Skin;
import com.dorterix.nanopage.engine.WebClient;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class RefreshSkinsThread extends Thread {
	private Context mContext = null;
	private WebClient client = AppRuntime.getWebClient();
	
	public RefreshSkinsThread(Context context) {
		mContext = context;
	}
	
	@Override
	public void run() {
		try {
			SharedPreferences p = mContext.getSharedPreferences("nanopage_config", 0);
			String currentVer = p.getString("skins_version", "");
			
			ArrayList<Skin> container = new ArrayList<Skin>();
			String version = client.getSkins(currentVer, container);
			// A null version returns before anything is stored.
			if (version == null || container == null)
				return;
			
			SharedPreferences.Editor editor = p.edit();
			editor.putString("skins_version", version);
			editor.commit();
			
			for (Skin s : container) {
				String key = s.getName();
				String value = s.getContent();
				
				// Skins missing a name or content are skipped.
				if (key == null || value == null)
					continue;
				
				value = "<style type=\"text/css\">" + value + "</style>";
				
				if (key.equals("nightmode"))
					PreferencesStore.themeNightCSS = value;
				
				try {
					FileOutputStream outstr = mContext.openFileOutput(key, Context.MODE_PRIVATE);
					try {
						outstr.write(value.getBytes());
					} finally {
						outstr.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Utils.logException(e);
		}
	}
}

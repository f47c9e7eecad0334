/*
 * Stores a test-mode flag under is_test_mode in the private test_mode preferences, false when
 * unset, and checks whether the key codes a caller has recorded match the unlock sequence.
 */
package com.i9i8.nanopage;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.util.ArrayList;

public class TestModeUtils {
   public static boolean isTestMode = false;
   public static boolean isTestModeLoaded = false;

   public static void setTestMode(Context context, boolean value) {
      SharedPreferences preferences = context.getSharedPreferences("test_mode",
            Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putBoolean("is_test_mode", value);
      editor.commit();
   }

   public static boolean readTestMode(Context context) {
      SharedPreferences preferences = context.getSharedPreferences("test_mode",
            Context.MODE_PRIVATE);
      return preferences.getBoolean("is_test_mode", false);
   }

   // Secret sequence: volume up, down, down, up, up, up
   public static boolean checkKeySeq(ArrayList<Integer> keyCodes) {
      // Callers append one key code at a time. The list is judged only when it holds exactly six,
      // and is cleared then whether or not it matched, so each attempt starts fresh. Fewer than
      // six returns false and keeps the keys; more than six clears them.
      if (keyCodes.size() == 6) {
         if (keyCodes.get(0) == KeyEvent.KEYCODE_VOLUME_UP
               && keyCodes.get(1) == KeyEvent.KEYCODE_VOLUME_DOWN
               && keyCodes.get(2) == KeyEvent.KEYCODE_VOLUME_DOWN
               && keyCodes.get(3) == KeyEvent.KEYCODE_VOLUME_UP
               && keyCodes.get(4) == KeyEvent.KEYCODE_VOLUME_UP
               && keyCodes.get(5) == KeyEvent.KEYCODE_VOLUME_UP) {
            keyCodes.clear();
            return true;
         } else {
            keyCodes.clear();
            return false;
         }
      } else {
         if (keyCodes.size() >= 6) {
            keyCodes.clear();
         }
         return false;
      }
   }
}

/*
 * Edits a time of day in a 24-hour picker dialog and persists it as the string hour:minute. The
 * starting value is parsed into mHour and mMinute, which seed the picker when the dialog opens. A
 * confirmed choice is formatted back, offered to the change listener and saved only if the
 * listener accepts it.
 */
package com.i9i8.nanopage;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

public class TimePickerPreference extends DialogPreference {
   private String mValue;
   private TimePicker mTimePicker;
   private int mHour;
   private int mMinute;

   public TimePickerPreference(Context context, AttributeSet attrs, int style) {
      super(context, attrs, style);
   }

   public TimePickerPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   protected View onCreateDialogView() {
      View view = null;
      LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(R.layout.timepicker_dialog, null);
      mTimePicker = (TimePicker) view.findViewById(R.id.time_picker);
      mTimePicker.setIs24HourView(true);
      mTimePicker.setCurrentHour(mHour);
      mTimePicker.setCurrentMinute(mMinute);
      return view;
   }

   /**
    * Keeps the string and its parsed parts together and writes the string to storage; callers must
    * pass an hour and minute that match the string.
    */
   public void setValue(String value, int hour, int minute) {
      mValue = value;
      mHour = hour;
      mMinute = minute;
      persistString(value);
   }

   public String getValue() {
      return mValue;
   }

   @Override
   protected void onDialogClosed(boolean positiveResult) {
      super.onDialogClosed(positiveResult);
      if (positiveResult) {
         mTimePicker.clearFocus();// 获取时间前让主键失去焦点，才会获取到最终的数值，否则为初始值
         int newHour = mTimePicker.getCurrentHour();
         int newMinute = mTimePicker.getCurrentMinute();
         // Fields are not zero-padded, so 9:05 becomes "9:5", which the split in onSetInitialValue
         // still reads back as 9 and 5.
         String value = String.format("%d:%d", newHour, newMinute);
         if (callChangeListener(value)) {
            setValue(value, newHour, newMinute);
         }
      }
   }

   @Override
   protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
      String value;
      if (restorePersistedValue) {
         // Uses mValue when nothing is persisted, and mValue is still null on first load; a null
         // value or one without a colon makes the parsing below throw.
         value = getPersistedString(mValue);
      } else {
         value = (String) defaultValue;
      }
      int hour = Integer.valueOf(value.split(":")[0]);
      int minute = Integer.valueOf(value.split(":")[1]);
      setValue(value, hour, minute);
   }
}

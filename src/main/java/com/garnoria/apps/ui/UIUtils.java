/*
 * Date and time helpers for the activity returned by Idm.getActivity(): parsing and formatting of
 * date strings, date and time pickers attached to buttons, and single-choice dialogs attached to
 * text views. The picker methods write the chosen values into static fields shared by every button
 * they are attached to, so getDate and checkDateValid report whichever picker last set them. Each
 * picker method must be called once per view to set its initial text and install a click listener.
 * That listener seeds the dialog from the button's current text. The selection helpers preselect
 * the entry matching the view's text or tag, then delegate to DialogUtils.singleChoice.
 */
package com.garnoria.apps.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garnoria.apps.core.Idm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UIUtils extends DialogUtils {

	static final int DATE_DIALOG_ID = 0;
	/**
	 * Shared by all date and time buttons: each setup call and each dialog result overwrites these
	 * values.
	 */
	private static String mTime;
	private static int mYear, mMonth, mDay;
	private static Date mDate;
	private static int mHourOfDay, mMinute;
	public static String DATE_FORMAT = "dd/MM/yyyy";
	public static String DATE_FORMAT_YYYY_MM_DD_DASH = "yyyy-MM-dd";
	public static final String TIMESTAMP_LOG_NON_MILI_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String TIMESTAMP_LOG_NON_MILI_FORMAT_DAY_FIRST = "dd/MM/yyyy'T'HH:mm:ss";
	/**
	 * Stays null until a date is chosen in a date dialog; setup and clicks alone never set it.
	 */
	private static Boolean mCheckdateValid;

	public interface OnPinEnter {
		void onClickOk(String one, String two, String three);
	}

	public static Date getDate() {
		return mDate;
	}

	public static Boolean checkDateValid() {
		return mCheckdateValid;
	}

	/**
	 * Locale.US keeps digits and month names independent of the device locale.
	 */
	public static String getFormatedDate(Date date, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		return sdf.format(date);
	}

	/**
	 * Returns null when the pattern is invalid or the text cannot be parsed, because every
	 * exception is caught here.
	 */
	public static Date getFormatedDate(String date, String format) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		try {
			return dateFormat.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Tries four patterns in order and returns the first success, or null for null input or when
	 * all of them fail. DateFormat.parse accepts a matching prefix, so the full timestamp pattern
	 * must come before the plain yyyy-MM-dd one. Otherwise a timestamp would parse as a bare date
	 * and lose its time.
	 */
	public static Date getParsedDateTime(final String str) {
		SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_LOG_NON_MILI_FORMAT);
		if (str != null) {
			try {
				return sdf.parse(str);
			} catch (ParseException e) {
				try {
					sdf = new SimpleDateFormat(DATE_FORMAT_YYYY_MM_DD_DASH);

					return sdf.parse(str);
				} catch (ParseException e1) {
					sdf = new SimpleDateFormat(TIMESTAMP_LOG_NON_MILI_FORMAT_DAY_FIRST);
					try {
						return sdf.parse(str);
					} catch (ParseException e2) {
						try {
							sdf = new SimpleDateFormat(DATE_FORMAT);
							return sdf.parse(str);
						} catch (Exception e3) {
							e3.printStackTrace();
						}

					}
				}
			}
		}
		return null;
	}

	public static void showDatepicker(final int viewId) {
		final Button changeDate = (Button) Idm.getActivity().findViewById(viewId);
		changeDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String datestr = changeDate.getText().toString();
				if (datestr == null) {
					setCurrentDate();
				} else {
					// Button text is expected as dd/MM/yyyy
					final String date[] = datestr.split("/");
					// Day, month and year come from parts 0, 1 and 2. The month is shifted to
					// zero-based, so a text month of 4 becomes index 3, which is what Date and
					// DatePickerDialog expect.
					if (date.length == 3) {
					    mYear  = Integer.parseInt(date[2]);
			            mMonth = Integer.parseInt(date[1])-1;
			            mDay = Integer.parseInt(date[0]);
			            // This Date constructor counts years from 1900 and uses a zero-based
			            // month.
			            mDate = new Date(mYear - 1900, mMonth, mDay);
						System.out.println("date found");
					} else {
						setCurrentDate();
					}
				}
				new DatePickerDialog(Idm.getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					    // Picked values are already zero-based in the month, so only the year
					    // needs the 1900 offset.
					    mDate = new Date(year -1900, monthOfYear, dayOfMonth);
						final Button changeDate = (Button) Idm.getActivity().findViewById(viewId);
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
						Calendar c = Calendar.getInstance();
						// Milliseconds are not cleared, so the chosen day is midnight plus the
						// current millisecond.
						c.set(year, monthOfYear, dayOfMonth ,0,0,0);
						Calendar today = Calendar.getInstance();
						// True only when midnight of the chosen day is later than now, so picking
						// today yields false and tomorrow yields true.
						mCheckdateValid = c.after(today) ? true : false;
						changeDate.setText(sdf.format(mDate));
					}
				}, mYear, mMonth, mDay).show();
			}
		});

		// Runs once at setup to give the button today's date before any click.
		final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		setCurrentDate();
		changeDate.setText(sdf.format(mDate));
	}

	public static void showTimepicker(final int viewId) {
		final Button changeTime = (Button) Idm.getActivity().findViewById(viewId);
		changeTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String time = changeTime.getText().toString();
				if (time == null) {
					setCurrentTime();
				} else {
					String[] timePart = time.split(":");
					// Expects the H:mm text written by this class; any other shape falls back to
					// the current time.
					if (timePart.length == 2) {
						mHourOfDay = Integer.parseInt(timePart[0]);
						mMinute = Integer.parseInt(timePart[1]);
					} else {
						setCurrentTime();
					}
				}
				// The final true opens the dialog in 24-hour mode, matching the hour values stored
				// here.
				new TimePickerDialog(Idm.getActivity(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						mHourOfDay = hourOfDay;
						mMinute = minute;
						// The hour is unpadded and the minute is padded, so 9 and 5 become 9:05.
						mTime = mHourOfDay + ":" + twoDigit(mMinute);
						changeTime.setText(mTime);
					}
				}, mHourOfDay, mMinute, true).show();
			}
		});
		setCurrentTime();
		changeTime.setText(mTime);
	}

	private static void setCurrentDate() {
		Calendar cal = Calendar.getInstance();
		mYear = cal.get(Calendar.YEAR);
		mMonth = cal.get(Calendar.MONTH);
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		mDate = new Date(mYear-1900,mMonth,mDay); 
	}

	private static void setCurrentTime() {
		Calendar cal = Calendar.getInstance();
		mHourOfDay = cal.get(Calendar.HOUR_OF_DAY);
		mMinute = cal.get(Calendar.MINUTE);
		mTime = mHourOfDay + ":" + twoDigit(mMinute);
	}

	/**
	 * Pads only values below 10, giving two digits for minutes 0 to 59.
	 */
	private static String twoDigit(int n) {
		if (n < 10) {
			return "0" + n;
		}
		return String.valueOf(n);
	}
	
	/**
	 * Passes a null callback, so a selection only updates the view's text.
	 */
	public static void setSingleSelectionOnView(int viewId, final CharSequence[] list, final String title) {
		UIUtils.setSingleSelectionOnView(viewId, list, title, null);
	}

	public static void setSingleSelectionOnView(int viewId, final CharSequence[] list, final String title, final OnSingleItemSelected callback) {
		final TextView view = (TextView) Idm.getActivity().findViewById(viewId);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String str = view.getText().toString();
					// Defaults to the first entry when the text matches nothing; the loop stops at
					// the first match.
					int index = 0;
					if (list != null) {
						for (int i = 0; i < list.length; i++) {
							if (list[i].equals(str)) {
								index = i;
								break;
							}
						}
					}
					DialogUtils.singleChoice(title, list, index, new OnSingleItemSelected() {
						@Override
						public void selectionDone(String name, int pos) {
							view.setText(name);
							if (callback != null) {
								callback.selectionDone(name, pos);
							}
						}
					}).show();
				}
			});
		}
	}

	/**
	 * Each pair's second element is a code compared against the view's tag, which holds the code
	 * of the current choice.
	 */
	public static void setSingleSelectionOnView(int viewId, final List<Pair<String, String>> list, final String title, final OnSingleItemWithIdSelected callback) {
		final TextView view = (TextView) Idm.getActivity().findViewById(viewId);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String tag = (String) view.getTag();
					int index = 0;
					if (tag != null && list != null) {
						// Last entry whose code matches the view's tag wins
						for (int i = 0; i < list.size(); i++) {
							if (tag.equals(list.get(i).second)) {
								index = i;
							}
						}
					}
					DialogUtils.singleChoice(title, list, index, new OnSingleItemWithIdSelected() {
						@Override
						public void selectionDone(String name, int pos, String code) {
							// The tag is stored only when a callback is given; this listener never
							// changes the view's text.
							if (callback != null) {
								view.setTag(code);
								callback.selectionDone(name, pos, code);
							}
						}
					}).create().show();
				}
			});
		}
	}
}

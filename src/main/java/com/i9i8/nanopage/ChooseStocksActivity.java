/*
 * On start a progress dialog covers the work of UpdateStockInfoThread, which writes the server's
 * stock changes through the content resolver, saves the new version in preferences, then messages
 * mHandler on the main thread. My stocks sit in the my-stock table, keyed by code in stock_id;
 * each add or remove changes that table, reloads mMyStocks and broadcasts the change.
 */
package com.i9i8.nanopage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorterix.nanopage.engine.Stock;
import com.dorterix.nanopage.engine.StockUpdateInfo;
import com.i9i8.provider.Nanopage;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the "my stocks" list: brings the local stock table up to the server's version, then
 * adds stocks by code (checked against that table) and removes them.
 */
public class ChooseStocksActivity extends CustomActivity {
	/**
	 * What-codes of messages from UpdateStockInfoThread, and the showDialog id of the first-load
	 * error dialog.
	 */
	private static final int MSG_STOCKS_UPDATED = 0;
	private static final int MSG_STOCKS_UPDATE_FAILED = 1;
	private static final int DIALOG_UPDATE_ERROR = 2;

	private EditText mStockCodeQuery = null;
	private StockListAdapter mAdapter = null;
	/** Rows of my stocks: {code, name}. */
	private final ArrayList<String[]> mMyStocks = new ArrayList<String[]>();
	private ProgressDialog mProgressDialog = null;

	/**
	 * Built on the main thread during construction, so its messages run there; success and failure
	 * both reload the list.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// An exception here is printed instead of escaping into the main thread's message
			// loop.
			try {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// Without a stock table no code can be checked, so a failed first load is shown.
				if (msg.what == MSG_STOCKS_UPDATE_FAILED && PreferencesStore.stockDataVersion.length() == 0) {
					showDialog(DIALOG_UPDATE_ERROR);
				}
				loadMyStocks();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The black flag wins over the skin name, and an unknown skin gets the default light
		// theme; setTheme must precede setContentView.
		if (PreferencesStore.currentThemeBlack) {
			setTheme(R.style.Theme_Black_Custom);
		} else if (PreferencesStore.currentSkin.equals("pink")) {
			setTheme(R.style.Theme_Light_PINK);
		} else if (PreferencesStore.currentSkin.equals("black")) {
			setTheme(R.style.Theme_Light_BLACK);
		} else if (PreferencesStore.currentSkin.equals("red")) {
			setTheme(R.style.Theme_Light_RED);
		} else {
			setTheme(R.style.Theme_Light_CustomeTitleBar);
		}
		setContentView(R.layout.choose_stocks);
		installBackButtonCallback();
		setTitle(getString(R.string.choose_stocks));

		mStockCodeQuery = (EditText) findViewById(R.id.stock_code_query);
		findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed code is trimmed, so surrounding spaces do not make a known code fail
				// the lookup.
				addStock(mStockCodeQuery.getText().toString().trim());
			}
		});
		mAdapter = new StockListAdapter(this, R.layout.stock_item, R.id.stock_info, mMyStocks);
		((ListView) findViewById(R.id.added_stocks)).setAdapter(mAdapter);
		loadMyStocks();

		// An empty stored version means no stock table was ever downloaded, which selects the
		// first-load message.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(PreferencesStore.stockDataVersion.length() == 0
				? R.string.update_stock_info_init_progress_msg : R.string.update_stock_info_progress_msg));
		mProgressDialog.show();
		new UpdateStockInfoThread().start();
	}

	@Override
	protected void onDestroy() {
		// The dialog belongs to this activity, so it is closed with it whether or not the update
		// has finished.
		mProgressDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Applies the server's changes since PreferencesStore.stockDataVersion to the stock table
	 * and stores the new version.
	 */
	class UpdateStockInfoThread extends Thread {
		@Override
		public void run() {
			try {
				StockUpdateInfo info = AppRuntime.getWebClient().getStockUpdateInfo(PreferencesStore.stockDataVersion);
				ContentResolver resolver = getContentResolver();
				// Steps run in this order, wipe, deletions, then insertions, so that no removal
				// can drop a stock added in the same update.
				if (info.shouldDeleteAll) {
					resolver.delete(Nanopage.Stock.CONTENT_URI, null, null);
				}
				for (String code : info.deleteStocks) {
					resolver.delete(Nanopage.Stock.CONTENT_URI, "stock_code=?", new String[] {code});
				}
				ContentValues[] values = new ContentValues[info.addStocks.size()];
				for (int i = 0; i < values.length; i++) {
					Stock stock = info.addStocks.get(i);
					values[i] = new ContentValues();
					values[i].put("stock_code", stock.getCode());
					values[i].put("stock_name", stock.getName());
				}
				resolver.bulkInsert(Nanopage.Stock.CONTENT_URI, values);

				// Saved only after every table change went through; after an exception the next
				// run asks again from the old version.
				PreferencesStore.stockDataVersion = info.version;
				SharedPreferences.Editor editor = getSharedPreferences(Constants.CONFIG_PREFS_NAME, Context.MODE_PRIVATE).edit();
				editor.putString(Constants.CONFIG_STOCK_DATA_VERSION, info.version);
				editor.commit();
				mHandler.sendEmptyMessage(MSG_STOCKS_UPDATED);
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
				mHandler.sendEmptyMessage(MSG_STOCKS_UPDATE_FAILED);
			}
		}
	}

	/**
	 * stock_id holds the code, as addStock writes it; a null cursor leaves the list empty.
	 */
	private void loadMyStocks() {
		mMyStocks.clear();
		Cursor c = getContentResolver().query(Nanopage.MyStock.CONTENT_URI,
				new String[] {"stock_id", "stock_name"}, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				mMyStocks.add(new String[] {c.getString(0), c.getString(1)});
			}
			c.close();
		}
		// The adapter was built on mMyStocks itself, so refilling that list in place and notifying
		// is enough.
		mAdapter.notifyDataSetChanged();
	}

	private void addStock(String code) {
		Cursor c = getContentResolver().query(Nanopage.Stock.CONTENT_URI,
				new String[] {"stock_code"}, "stock_code=?", new String[] {code}, null);
		// No cursor, or no row with exactly this code, rejects the input with a toast and changes
		// nothing.
		boolean isValid = c != null && c.getCount() > 0;
		if (c != null) {
			c.close();
		}
		if (!isValid) {
			Toast.makeText(this, R.string.invalid_stock_code, Toast.LENGTH_SHORT).show();
			return;
		}
		ContentValues v = new ContentValues();
		// Only the code is written; the name shown later comes from the my-stock query's
		// stock_name column.
		v.put("stock_id", code);
		getContentResolver().insert(Nanopage.MyStock.CONTENT_URI, v);
		mStockCodeQuery.setText("");
		onMyStocksChanged();
	}

	private void removeStock(String code) {
		getContentResolver().delete(Nanopage.MyStock.CONTENT_URI, "stock_id=?", new String[] {code});
		onMyStocksChanged();
	}

	/**
	 * Receivers of INTENT_ACTION_MY_STOCK_LIST_CHANGED learn of the change only after the list has
	 * been reloaded.
	 */
	private void onMyStocksChanged() {
		loadMyStocks();
		sendBroadcast(new Intent(Constants.INTENT_ACTION_MY_STOCK_LIST_CHANGED));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_UPDATE_ERROR) {
			return new AlertDialog.Builder(this).setTitle(R.string.init_update_stock_info_error_title)
					.setMessage(R.string.init_update_stock_info_error_msg)
					.setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * One row per stock of mine: "code name" and a delete icon.
	 */
	class StockListAdapter extends ArrayAdapter<String[]> {
		public StockListAdapter(Context context, int resource, int textViewResourceId, List<String[]> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView inflates or reuses the row and fills stock_info with the array's
			// toString, which is then overwritten with code and name.
			View row = super.getView(position, convertView, parent);
			final String[] stock = getItem(position);
			((TextView) row.findViewById(R.id.stock_info)).setText(stock[0] + " " + stock[1]);
			// The listener is set again on every call because reused rows would otherwise delete
			// the stock they showed before.
			row.findViewById(R.id.delete_icon).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeStock(stock[0]);
				}
			});
			return row;
		}
	}
}

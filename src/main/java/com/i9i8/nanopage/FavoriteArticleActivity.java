/*
 * Shows the stored favorite articles in a list themed by the current skin, and lets the user open
 * one or delete entries. onCreate picks a theme, then loads the FavoriteArticleManager singleton's
 * items and builds the adapter from them. The edit button flips isEditMode, which the adapter
 * reads in getView to show or hide a delete button on each row. When the volumePage preference is
 * on, the volume keys scroll the list a screen at a time instead of reaching the default key
 * handling.
 */
package com.i9i8.nanopage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class FavoriteArticleActivity extends CustomActivity {
	/**
	 * Intent extra set to true when an article is opened from this screen, so the article screen
	 * can tell where it was launched from.
	 */
	public static final String CONTEXT_KEY = "is_from_favorite_articles";
	private static final String LOG_TAG = "FavoriteArticleActivity";
	private ListView mFavView = null;
	private FavoriteArticleItemAdapter mFavoriteArticleItemAdapter = null;
	private FavoriteArticleManager mFavoriteArticleManager = null;
	private ImageButton mEditButton = null;
	/**
	 * Read by the adapter on every getView call, so a toggle only reaches the rows once
	 * notifyDataSetChanged rebuilds them.
	 */
	private boolean isEditMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setTheme has to run before setContentView so the inflated views pick up the theme. The
		// night theme wins over any skin, and an unrecognised skin falls back to the default
		// title-bar theme.
		if(PreferencesStore.currentThemeBlack) {
	        setTheme(R.style.Theme_Black_Custom);
	     } else if (PreferencesStore.currentSkin.equals("pink")) {
		        setTheme(R.style.Theme_Light_PINK);
		     } else if (PreferencesStore.currentSkin.equals("black")) {
		    	 setTheme(R.style.Theme_Light_BLACK);
		     } else if (PreferencesStore.currentSkin.equals("red")) {
		    	 setTheme(R.style.Theme_Light_RED);
		     }
		     else {
	        setTheme(R.style.Theme_Light_CustomeTitleBar);
	     }
		setContentView(R.layout.favorite_articles);
		installBackButtonCallback();
		// The title bar's font_button is reused here as the edit/done toggle, with its icon
		// matched to the same theme and skin choice as above.
		mEditButton = (ImageButton) findViewById(R.id.font_button);
		mEditButton.setVisibility(View.VISIBLE);
		if(PreferencesStore.currentThemeBlack) {
            mEditButton.setImageResource(R.drawable.edit_night_selector);
        }
        else if (PreferencesStore.currentSkin.equals("pink")) {
        	mEditButton.setImageResource(R.drawable.edit_pink_selector);
        }
        else if (PreferencesStore.currentSkin.equals("black")) {
        	mEditButton.setImageResource(R.drawable.edit_black_selector);
        } else if (PreferencesStore.currentSkin.equals("red")) {
        	mEditButton.setImageResource(R.drawable.edit_red_selector);
        } else {
        	mEditButton.setImageResource(R.drawable.edit_selector);
        }
		mEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mode is flipped first, then the rows are redrawn so their delete buttons
				// appear or vanish. Last, the icon is swapped: the done icon while editing, and
				// the edit icon after leaving edit mode.
				isEditMode = !isEditMode;
				mFavoriteArticleItemAdapter.notifyDataSetChanged();
				if(!isEditMode){
					if(PreferencesStore.currentThemeBlack) {
		                mEditButton.setImageResource(R.drawable.edit_night_selector);
		            }
		            else if (PreferencesStore.currentSkin.equals("pink")) {
		            	mEditButton.setImageResource(R.drawable.edit_pink_selector);
		            }
		            else if (PreferencesStore.currentSkin.equals("black")) {
		            	mEditButton.setImageResource(R.drawable.edit_black_selector);
		            } else if (PreferencesStore.currentSkin.equals("red")) {
		            	mEditButton.setImageResource(R.drawable.edit_red_selector);
		            } else {
		            	mEditButton.setImageResource(R.drawable.edit_selector);
		            }
				}else{
					if(PreferencesStore.currentThemeBlack) {
		                mEditButton.setImageResource(R.drawable.done_night_selector);
		            }
		            else if (PreferencesStore.currentSkin.equals("pink")) {
		            	mEditButton.setImageResource(R.drawable.done_pink_selector);
		            }
		            else if (PreferencesStore.currentSkin.equals("black")) {
		            	mEditButton.setImageResource(R.drawable.done_black_selector);
		            } else if (PreferencesStore.currentSkin.equals("red")) {
		            	mEditButton.setImageResource(R.drawable.done_red_selector);
		            } else {
		            	mEditButton.setImageResource(R.drawable.done_selector);
		            }
				}
			}
		});
		mFavoriteArticleManager = FavoriteArticleManager.getInstance();
		// loadData has to run before getItems so the adapter is built from the stored favorites.
		mFavoriteArticleManager.loadData(getApplicationContext());
		mFavView = (ListView) findViewById(R.id.article_items);
		mFavoriteArticleItemAdapter = new FavoriteArticleItemAdapter(this,
				R.layout.article_items, R.id.title,
				mFavoriteArticleManager.getItems());
		mFavView.setAdapter(mFavoriteArticleItemAdapter);
		mFavView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView,
					int position, long id) {
				// Clicks with a negative id, such as those from header or footer rows, are
				// ignored. Any failure while opening an article is logged and printed instead of
				// being thrown.
				if (id >= 0) {
					try {
						ArticleItem item = mFavoriteArticleItemAdapter.getItem(position);
						openArticle(item);
					} catch (Exception e) {
						Utils.logException(e);
						e.printStackTrace();
					}
				}
			}
		});
		setTitle(getString(R.string.menu_view_favorite_articles));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The rows are redrawn each time the screen becomes visible again, for example on return
		// from an opened article.
		Log.d(LOG_TAG, "item size " + mFavoriteArticleItemAdapter.getCount());
		mFavoriteArticleItemAdapter.notifyDataSetChanged();
	}

	/**
	 * Only items of type 3 are handled: they open the article screen with the site name, site id,
	 * snippet URL and the CONTEXT_KEY flag. Any other type starts nothing.
	 */
	protected void openArticle(ArticleItem item) {
		Intent i = new Intent();
		switch (item.type) {
		case 3:
			i.setClass(getApplicationContext(), NanopageArticleActivity.class);
			i.putExtra("site_name", item.siteName);
			i.putExtra("site_id", item.siteId);
			i.putExtra("snippet_url", item.url);
			i.putExtra(CONTEXT_KEY, true);
			startActivity(i);
			break;
		}
	}
	
	/**
	 * Reuses ArrayAdapter's row inflation and adds a per-row delete button that is active only in
	 * edit mode.
	 */
	class FavoriteArticleItemAdapter extends ArrayAdapter<ArticleItem> {
		private final int mTextViewResourceId;
		public FavoriteArticleItemAdapter(Context context, int resource,
				int textViewResourceId, List<ArticleItem> objects) {
			super(context, resource, textViewResourceId, objects);
			mTextViewResourceId = textViewResourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView inflates or recycles the row. The title is then set explicitly from
			// item.title on the text view with the given id.
			View row = super.getView(position, convertView, parent);
			ArticleItem item = getItem(position);

			TextView titleTextView = (TextView) row
					.findViewById(mTextViewResourceId);
			titleTextView.setText(item.title);

			ImageButton button = (ImageButton) row
					.findViewById(R.id.delete_button);

			if (isEditMode) {
				// The row's position is stored in the button tag and read back at click time,
				// because recycled rows reuse the same button. The notify after a removal redraws
				// the rows so that each tag matches the new positions.
				button.setTag(Integer.valueOf(position));
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						mFavoriteArticleManager.removeItemByPosition(position);
						mFavoriteArticleItemAdapter.notifyDataSetChanged();
					}
				});
			} else {
				// GONE rather than INVISIBLE, so the button takes no space outside edit mode.
				button.setVisibility(View.GONE);
			}
			return row;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A press is consumed only for the two volume keys while volumePage is on. Any other key,
		// or any key when the preference is off, goes to the default handling.
		if (PreferencesStore.volumePage) {
			
			
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				nextPage();
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				
				prevPage();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The matching key release is consumed as well, so the volume key never reaches the
		// default handling while paging is on.
		if (PreferencesStore.volumePage) {
			
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
   /**
    * Scrolls so that the last visible row becomes the top row: one screen forward, with that row
    * overlapping. For example, with rows 0–7 visible, row 7 moves to the top.
    */
   protected void nextPage() {
		
		if (mFavView.getCount() == 0) {
			return;
		}
		int lvp =mFavView.getLastVisiblePosition();
		mFavView.setSelectionFromTop(lvp, 0);
	}
	
	protected void	prevPage() {
		
		if (mFavView.getCount() == 0) {
			return;
		}
		int fvp = mFavView.getFirstVisiblePosition();
		
		// The number of rows per screen is estimated from the list height divided by the first
		// child's height plus the divider. For example, 800 / (90 + 10) = 8, so with first visible
		// row 5 the target is -3, which is clamped to 0.
		int c = mFavView.getHeight() / (mFavView.getChildAt(0).getHeight() + mFavView.getDividerHeight());
		int to =fvp-c;
		if(to<0)
			to = 0;
		mFavView.setSelectionFromTop(to, 0);
	}
	
	/**
	 * The back action simply closes this screen.
	 */
	@Override
	protected  void back() {
		finish();
	}
	
}

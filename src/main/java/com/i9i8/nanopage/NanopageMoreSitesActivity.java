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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.engine.GoogleReader;
import com.dorterix.nanopage.engine.GoogleUser;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.Locale;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.engine.WebClient;
import com.dorterix.nanopage.engine.exception.NotAFeedException;
import com.dorterix.nanopage.feed.FeedSite;
import com.dorterix.nanopage.watch.WatchDog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class NanopageMoreSitesActivity extends CustomActivity {

  //所有新闻源
  private ExpandableListView mDefaultSitesListView = null;
  /**
   * In the default list, group 0 is a built-in "special" group with two rows, and real categories
   * start at group 1. The search adapter has no such offset.
   */
  private SiteExpandableListAdapter mDefaultSiteAdapter = null;

  /**
   * The Google Reader tab has no tab button of its own. It is only shown by
   * switchToTab(TAB_GOOGLE_READER) after a successful import.
   */
  private  ExpandableListView mGoogleReaderListView = null;
  private View mGoogleReaderView = null;
  /**
   * Replaced by loadGoogleReader on each successful import, then attached to mGoogleReaderListView
   * on the UI thread.
   */
  private BaseExpandableListAdapter mGoogleReaderAdapter = null;

  private View mSearchView = null;
  //搜索结果
  private ExpandableListView mSearchResultView = null;
  
  private ImageButton mDoSearchBtn = null; //搜索按钮
  private EditText mQueryWordEdit = null; //搜索输入框
  private TextView mSearchNoResultText = null;
  
  /**
   * A SiteExpandableListAdapter subclass whose type alone switches off the group-0 offset.
   */
  private SearchResultAdapter mSearchResultAdapter = null;

  private View mRssView = null;
  /**
   * Shared by importFromGoogleReader and addFeed. Each of them dismisses any dialog still open
   * before showing its own, and the posted runnables reset this field to null.
   */
  private ProgressDialog mProgressDialog = null;

  /**
   * Set only by the refresh menu item, so the "refresh done" toast appears for manual refreshes
   * and not for the first load. onPostExecute resets it in its finally block.
   */
  private boolean isRefresh = false;   // 是否处于刷新环境当中
  
  private ListView mLocalesView = null;
  private LocaleAdapter mLocaleAdapter = null;
  private ListView mCustomeSiteFunctionView = null;
  private ArrayAdapter<String> mCustomeSiteFunctionAdapter = null;
  
  private FavoriteManager favManager = null;

  /**
   * Non-null while a fetch is running. refresh() checks it so at most one task runs at a time, and
   * onPostExecute clears it.
   */
  private RefreshTask refreshTask = null;
  /**
   * The last list fetched or taken from the cache. RefreshTask shows the network-error dialog only
   * when this is still null, so an old list on screen suppresses the dialog.
   */
  private List<Site> mSiteList = null;
  private List<Site> mSearchResult = new ArrayList<Site>();
  
  /**
   * Kept so that repeated taps at the favorites limit cancel and reshow one toast instead of
   * queuing several.
   */
  Toast mNoMoreFavToast = null;
  
  public String lang = "";
  
  private LinearLayout mCategoryButton = null;
  private LinearLayout mSearchButton = null;
  private LinearLayout mLanguageButton = null;
  private LinearLayout mMoreButton = null;
    
  /**
   * -1 matches no tab case, so the first switchToTab only shows a tab and has nothing to hide.
   */
  private int mCurrentTab = -1;
  
  private static final int TAB_CATEGORY = 0;
  private static final int TAB_SEARCH = 1;
  private static final int TAB_LANGUAGE = 2;
  private static final int TAB_RSS = 3;
  private static final int TAB_GOOGLE_READER = 4;
  
  /**
   * These positions must match the order in which onCreate adds rows to
   * mCustomeSiteFunctionAdapter. The stock-news row at 3 exists only for some system locales.
   */
  private static final int CUSTOME_FUNCTION_ADD_FEED_POS = 0;
  private static final int CUSTOME_FUNCTION_GOOGLE_READER_POS = 1;
  private static final int CUSTOME_FUNCTION_SINA_WEIBO_POS = 2;
  private static final int CUSTOME_FUNCTION_STOCK_NEWS_POS = 3;
  private FeedSitesManager mFeedManager = null;
  
  /**
   * Ids for showDialog. The activity builds each dialog once in onCreateDialog and reuses it on
   * later calls.
   */
  private static final int DIALOG_NETWORK_ERROR = 3;
  private static final int DIALOG_INIT_ERROR = 4;
  private static final int REQUEST_CODE_BIND_RESULT = 0;
  
  private static final int DIALOG_ADD_FEED = 5;
  private static final int DIALOG_IMPORT_FROM_GOOGLE_READER = 6;
  
  private static final int MENU_REFRESH = 2;
  
  /**
   * Non-null while a save is running. onPause skips starting another save, and the thread clears
   * the field when it ends.
   */
  private SaveFavoriteThread mSaveFavoriteThread = null;
  
  /**
   * Created while the activity is constructed on the main thread, so runnables posted from worker
   * threads run on the UI thread.
   */
  private final Handler mHandler = new Handler() {

  };
  
  /**
   * Carries the result text from a worker thread to the runnable it posts. A second worker
   * finishing first would overwrite it.
   */
  private String mLastMessage = "";

  
  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

      // The theme is chosen before setContentView so that inflated views pick up its attributes.
      // The black theme flag wins over the skin name, and any unknown skin falls back to the light
      // title-bar theme.
      if(PreferencesStore.currentThemeBlack){
          setTheme(R.style.Theme_Black_Custom);
        }else if (PreferencesStore.currentSkin.equals("pink")){
          setTheme(R.style.Theme_Light_PINK);
        }else if (PreferencesStore.currentSkin.equals("black")){
          setTheme(R.style.Theme_Light_BLACK);
        }else if (PreferencesStore.currentSkin.equals("red")){
          setTheme(R.style.Theme_Light_RED);
        }else{
          setTheme(R.style.Theme_Light_CustomeTitleBar);
        }
    
      setContentView(R.layout.nanopage_more_site_tab);
      installBackButtonCallback();
      
      // The feed manager is a singleton and is initialised with the application context, so it
      // does not hold this activity.
      mFeedManager = FeedSitesManager.getInstance();
      mFeedManager.init(this.getApplicationContext());
  
      //搜索布局
      mSearchView = findViewById(R.id.search_con);
      mSearchResultView = (ExpandableListView)findViewById(R.id.search_result);
      mDoSearchBtn = (ImageButton)findViewById(R.id.search_btn);
      mQueryWordEdit = (EditText)findViewById(R.id.query_word);
      mSearchNoResultText = (TextView)findViewById(R.id.search_no_result);
      
      mCategoryButton = (LinearLayout)findViewById(R.id.category_tab);
      mSearchButton = (LinearLayout)findViewById(R.id.search_tab);
      mLanguageButton = (LinearLayout)findViewById(R.id.language_tab);
      mMoreButton = (LinearLayout)findViewById(R.id.rss_tab);

      // Each tab button only switches tabs. switchToTab does nothing when the tab is already
      // current.
      mCategoryButton.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {
          switchToTab(TAB_CATEGORY);
        }});
      
      mSearchButton.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {
          switchToTab(TAB_SEARCH);
        }});
      
      
      mLanguageButton.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {
          switchToTab(TAB_LANGUAGE);
        }});
      
      
      mMoreButton.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {
          switchToTab(TAB_RSS);
        }});
      
      //搜索按钮点击事件
      mDoSearchBtn.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          // An empty query is ignored: the no-result text keeps its state and the keyboard stays
          // open.
          String queryWord = mQueryWordEdit.getText().toString();
          if (!queryWord.equals("")) {
            // For the query "news", doSearch returns false when no cached name or URL contains
            // "news". The tip is then formatted with the query, as in the "no result for news"
            // text.
            boolean result = doSearch(queryWord);
            if(!result){
              mSearchNoResultText.setText(String.format(getString(R.string.no_search_result_tip), queryWord));
              mSearchNoResultText.setVisibility(View.VISIBLE);
            }else{
              mSearchNoResultText.setVisibility(View.GONE);
            }
            // The soft keyboard is hidden after each real search so the results are not covered.
            InputMethodManager imm = (InputMethodManager) NanopageMoreSitesActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mQueryWordEdit.getWindowToken(), 0);
          }
        }
      });
      
      mGoogleReaderListView = (ExpandableListView)findViewById(R.id.expandable_view);
      mGoogleReaderView = findViewById(R.id.google_reader_view);
      // Clearing both indicators leaves the row layouts to draw their own group marks.
      // GoogleReaderExpandable sets category_indicator itself.
      mGoogleReaderListView.setChildIndicator(null);
      mGoogleReaderListView.setGroupIndicator(null);
      
      
      //默认站点列表
      mDefaultSitesListView = (ExpandableListView)findViewById(R.id.default_links);
      mDefaultSiteAdapter = new SiteExpandableListAdapter(this);
      mDefaultSitesListView.setAdapter(mDefaultSiteAdapter);
      
    //站点点击事件
      mDefaultSitesListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {
          if(id<0){
            return false;
          }else{
            ImageView img = (ImageView) v.findViewById(R.id.star_icon);
            // getChild applies the default list's one-group shift, so groupPosition here is the
            // list's own flat group index.
            NanopageSite site = (NanopageSite) mDefaultSiteAdapter.getChild(groupPosition, childPosition);
            doToggleFavorite(img, site);
          }
          // Returning true marks the click as handled, so the list does not treat the row click
          // any further.
          return true;
        }});

      //搜索结果列表
      mSearchResultAdapter = new SearchResultAdapter(this);
      mSearchResultView.setAdapter(mSearchResultAdapter);

      //语言列表
      mLocalesView = (ListView)findViewById(R.id.locale_list_view);
      // Rows come from Constants.supportedLocales, and LocaleAdapter shows each Locale's name
      // rather than its toString.
      mLocaleAdapter = new LocaleAdapter(this, R.layout.locale_item, R.id.locale_name, Constants.supportedLocales);
      mLocalesView.setAdapter(mLocaleAdapter);
      
      //语言点击事件
      mLocalesView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
          if(id<0){
            return;
          }
          try{
            // Picking a locale stores its code in lang, PreferencesStore and the "nanopage_config"
            // preferences under "prefer_locale", but only when it differs. Either way the category
            // list is cleared and rebuilt.
            Locale locale = mLocaleAdapter.getItem(position);
          
            String newLang = locale.getCode();
            if(!newLang.equals(lang)){
              //切换成功切换语言
              lang = newLang;

              PreferencesStore.preferLocale = lang;
              SharedPreferences settings = getSharedPreferences("nanopage_config", 0);
              SharedPreferences.Editor editor = settings.edit();
              editor.putString("prefer_locale", lang);
              editor.commit();
            }
            //清空记录重新加载
            mDefaultSiteAdapter.clear();
            mDefaultSiteAdapter.notifyDataSetChanged();
            switchToTab(TAB_CATEGORY);
          }catch(Exception e){
            Utils.logException(e);
            e.printStackTrace();
          }
        }
      });
      mRssView = findViewById(R.id.rss_con);
      mCustomeSiteFunctionView = (ListView)findViewById(R.id.custome_site_function_view);
      // Row order here fixes the CUSTOME_FUNCTION_*_POS values. Rows 0 to 2 are always present.
      mCustomeSiteFunctionAdapter = new CustomeSiteFunctionAdapter(this, R.layout.locale_item, R.id.locale_name);
      mCustomeSiteFunctionAdapter.add(getString(R.string.custome_site_function_add_feed));
      mCustomeSiteFunctionAdapter.add(getString(R.string.custome_site_function_import_google_reader));
      mCustomeSiteFunctionAdapter.add(getString(R.string.custome_site_function_sina_weibo));
      java.util.Locale metroLocale = getResources().getConfiguration().locale;
      
      // Stock news is only offered when the system locale is neither Traditional Chinese nor any
      // English variant, so that row may be absent and position 3 never clicked.
      if(!metroLocale.equals(java.util.Locale.TRADITIONAL_CHINESE)
          && !metroLocale.getLanguage().equals("en")){
        mCustomeSiteFunctionAdapter.add(getString(R.string.custome_site_function_stock_news));
      }
      
      mCustomeSiteFunctionView.setAdapter(mCustomeSiteFunctionAdapter);
      mCustomeSiteFunctionView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
          if(id<0){
            return;
          }
          try {
            if(position==CUSTOME_FUNCTION_ADD_FEED_POS){
              showDialog(DIALOG_ADD_FEED);
            }else if(position==CUSTOME_FUNCTION_GOOGLE_READER_POS){
              // initGoogleUser refreshes GoogleUser's static credentials first. The dialog is
              // shown only when both are null; otherwise the stored account is imported without
              // being saved again.
              GoogleUser.getInstance();
              WebClient wc = AppRuntime.getWebClient();
              wc.initGoogleUser();
              if(GoogleUser.username==null && GoogleUser.password==null){
                showDialog(DIALOG_IMPORT_FROM_GOOGLE_READER);
              }else{
                importFromGoogleReader(GoogleUser.username, GoogleUser.password, false);
              }
            }else if(position==CUSTOME_FUNCTION_SINA_WEIBO_POS) {
              // Opening the bind screen for a result lets onActivityResult refresh the Weibo row's
              // star after a successful bind.
              Intent i = new Intent(NanopageMoreSitesActivity.this, BindWeiboActivity.class);
              i.putExtra("shoud_goto_sina_weibo", true);
              startActivityForResult(i, REQUEST_CODE_BIND_RESULT);
            }else if(position==CUSTOME_FUNCTION_STOCK_NEWS_POS){
              Intent i = new Intent(NanopageMoreSitesActivity.this, ChooseStocksActivity.class);
              startActivity(i);
            }
          } catch (Exception e) {
            Utils.logException(e);
            e.printStackTrace();
          }
        }
      });
      
    // lang is read only here, after the listeners are set and before the first switchToTab, which
    // loads the site list for it.
    favManager = FavoriteManager.getInstance();
    lang = PreferencesStore.preferLocale;
  
    switchToTab(TAB_CATEGORY);
    
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from binding: the Sina Weibo row shows the account's state again.
    if (requestCode == REQUEST_CODE_BIND_RESULT && resultCode == RESULT_OK) {
      // Redraws the special group so getSpecialChildView reads the new "weibo_user_id" preference.
      mDefaultSiteAdapter.notifyDataSetChanged();
    }
  }
  
  @Override
  protected void onDestroy(){
    // Cancelling with interrupt lets a running fetch stop. Setting the field to null keeps
    // refresh() from seeing a task after destroy.
    if(refreshTask!=null){
      refreshTask.cancel(true);
      refreshTask = null;
    }
    super.onDestroy();
  }
  
  @Override
  protected void onPause() {
    // Favorites are written on a worker thread each time the screen pauses. A pause while a save
    // is still running starts no second save.
    if(mSaveFavoriteThread==null){
      mSaveFavoriteThread = new NanopageMoreSitesActivity.SaveFavoriteThread();
      mSaveFavoriteThread.start();
    }  
    super.onPause();
  }
  
  /**
   * Uses the cached list for this code when one is registered, and otherwise starts a background
   * fetch. Any exception here ends in the network-error dialog, and a failure to show that dialog
   * is only printed.
   */
  protected void loadSiteList(String lang){
    try{
      mSiteList = (List<Site>) AppRuntime.getInstance().get("sites://"+lang);
      if(mSiteList==null){
        //刷新
        refresh();
      }else{
        showSites(mSiteList, true);
      }
    }catch(Exception e){
      e.printStackTrace();
      Utils.logException(e);
      try{
        showDialog(DIALOG_NETWORK_ERROR);
      }catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  
  /**
   * 切换选项时, 改变背景 
   * @param tab 要显示的选项值
   */
  protected void switchToTab(int tab){
    
    // Only a real change runs. The old tab's button gets its idle selector and its view is hidden,
    // then the new tab's button gets the selected background and its view is shown.
    if(mCurrentTab!=tab){
      int tabSelector;
      int tabBackground;
      // The black theme and the "black" skin share the night drawables. Every other case picks one
      // selector and background pair.
      if(PreferencesStore.currentThemeBlack){
        tabSelector = R.drawable.tab_item_night_selector;
        tabBackground = R.drawable.tab_btn_bg_night;
      }else if(PreferencesStore.currentSkin.equals("pink")){
        tabSelector = R.drawable.tab_item_pink_selector;
        tabBackground = R.drawable.tab_btn_bg_pink;
      }else if(PreferencesStore.currentSkin.equals("black")){
        tabSelector = R.drawable.tab_item_night_selector;
        tabBackground = R.drawable.tab_btn_bg_night;
      }else if(PreferencesStore.currentSkin.equals("red")){
        tabSelector = R.drawable.tab_item_red_selector;
        tabBackground = R.drawable.tab_btn_bg_red;
      }else{
        tabSelector = R.drawable.tab_item_selector;
        tabBackground = R.drawable.tab_btn_bg;
      }
      // TAB_GOOGLE_READER has no button, so only its view is hidden or shown.
      switch (mCurrentTab) {
        case TAB_CATEGORY:
          mCategoryButton.setBackgroundResource(tabSelector);
          mDefaultSitesListView.setVisibility(View.GONE);
          break;
        case TAB_SEARCH:
          mSearchButton.setBackgroundResource(tabSelector);
          mSearchView.setVisibility(View.GONE);
          break;
        case TAB_LANGUAGE:
          mLanguageButton.setBackgroundResource(tabSelector);
          mLocalesView.setVisibility(View.GONE);
          break;
        case TAB_RSS:
          mMoreButton.setBackgroundResource(tabSelector);
          mRssView.setVisibility(View.GONE);
          break;
        case TAB_GOOGLE_READER:
          mGoogleReaderView.setVisibility(View.GONE);
          break;
      }
      
      switch (tab) {
        case TAB_CATEGORY:
          mCategoryButton.setBackgroundResource(tabBackground);
          mDefaultSitesListView.setVisibility(View.VISIBLE);
          // Entering the category tab always reloads. This is cheap when the cache has the list,
          // and otherwise it triggers RefreshTask.
          loadSiteList(lang);
          break;
        case TAB_SEARCH:
          mSearchButton.setBackgroundResource(tabBackground);
          mSearchView.setVisibility(View.VISIBLE);
          break;
        case TAB_LANGUAGE:
          mLanguageButton.setBackgroundResource(tabBackground);
          mLocalesView.setVisibility(View.VISIBLE);
          break;
        case TAB_RSS:
          mMoreButton.setBackgroundResource(tabBackground);
          mRssView.setVisibility(View.VISIBLE);
          break;
        case TAB_GOOGLE_READER:
          mGoogleReaderView.setVisibility(View.VISIBLE);
          break;
      }
      mCurrentTab = tab;
    }
  }
  
  /**
   * 显示站点列表
   * @param sites 站点列表
   * @param clear 是否执行clear操作
   */
  protected void showSites(List<Site> sites, boolean clear) {

    // With clear false, categories and sites would be appended to what the adapter already holds.
    if (clear) {
      mDefaultSiteAdapter.clear(); // clear screen
    }
    
    // The LinkedHashSet keeps categories in the order they first appear in the site list. Each
    // Category is given the set's size when built as its index.
    LinkedHashSet<Category> categorys = new LinkedHashSet<Category>(); // 使用this类型并不改变顺序
    for (Site s : sites) {
      categorys.add(new Category(s.getCategory(),categorys.size()));
    }
    mDefaultSiteAdapter.setCategories(categorys);
    int size = sites.size();
    for (int i = 0; i < size; i++) {
      Site s = sites.get(i);
      // The index i is the site's position in the full list, not within its category.
      NanopageSite site = new NanopageSite(s, i);
      // The star state comes from FavoriteManager at build time. getChildView rechecks it on every
      // bind anyway.
      boolean isFaved = favManager.isFavoriated(s.getSiteId());
      site.setFavoriated(isFaved);
      // addSite files the site under the category with the same name. A site whose category is not
      // in the map is dropped silently.
      mDefaultSiteAdapter.addSite(site);
    }
    mDefaultSiteAdapter.notifyDataSetChanged();
  }
  //刷新所有站点新闻源
  public void refresh(){
    if(refreshTask==null){
      refreshTask = new RefreshTask();
      refreshTask.execute();
    }
  }
  
  /**
   * 根据关键字查询搜索结果
   * @param query 搜索关键词
   * @return true-存在搜索结果; false-不存在搜索结果
   */
  public boolean doSearch(String query){
    
    AppRuntime runtime = AppRuntime.getInstance();
    // Search only reads the cached list for the current lang and never fetches. With nothing
    // cached, false is returned and the result view keeps its previous contents.
    List<Site> sites = (List<Site>) runtime.get("sites://"+lang);
    mSearchResult = new ArrayList<Site>();
    
    if(sites!=null){
        int size = sites.size();
        for(int i=0;i<size;i++){
          Site s = sites.get(i);
          
          // This is a plain case-sensitive substring match on the site name or the original URL.
          // For example, "Sports" matches a site named "Sports Daily" but not one named "sports
          // daily".
          if((s.getSiteName().indexOf(query)>=0) || (s.getOriginalUrl().indexOf(query)>=0)){
            mSearchResult.add(s);
          }
        }
        //显示搜索结果
        showSearchResult(mSearchResult, true);
        
        return mSearchResult.size()==0 ? false : true;
    }
    
    return false;
  }
  
  /*
   * 显示搜索结果, 逻辑同showSites方法
   */
  protected void showSearchResult(List<Site> sites, boolean clear) {

    if (clear) {
      mSearchResultAdapter.clear(); // clear screen
    }
    
    // This builds the same category grouping as showSites, but over the matches only. For example,
    // three matches in two categories give two groups.
    LinkedHashSet<Category> categories = new LinkedHashSet<Category>(); // 使用this类型并不改变顺序
    for (Site s : sites) {
      categories.add(new Category(s.getCategory(),categories.size()));
    }
    mSearchResultAdapter.setCategories(categories);
    int size = sites.size();
    for (int i = 0; i < size; i++) {
      Site s = sites.get(i);
      NanopageSite site = new NanopageSite(s, i);
      boolean isFaved = favManager.isFavoriated(s.getSiteId());
      site.setFavoriated(isFaved);
      mSearchResultAdapter.addSite(site);
    }
    //将groups全部展开
    int groupCount = mSearchResultAdapter.getGroupCount();
    for(int i=0;i<groupCount;i++) {
      mSearchResultView.expandGroup(i);
    }
    mSearchResultAdapter.notifyDataSetChanged();
  }
 
  
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is always consumed and handed to the inherited back().
    if(keyCode==KeyEvent.KEYCODE_BACK){
      back();
      
      return true;
    }
    // With volume paging on, the volume keys page the visible list and are consumed, so the system
    // volume does not change.
    if (PreferencesStore.volumePage) {
      if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
        nextPage();
        return true;
      }
      if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        prevPage();
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // The key-up events of the volume keys are consumed too, so the default volume handling never
    // sees either half of the key press.
    if (PreferencesStore.volumePage) {
      if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
        return true;
      }
      if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        return true;
      }
    }
    return super.onKeyUp(keyCode, event);
  }
  
  /**
   * Jumps so the last visible row becomes the top row, one screen forward. Other tabs do nothing,
   * and an empty list returns early.
   */
  protected void nextPage(){
    if(mCurrentTab==TAB_CATEGORY){
      if(mDefaultSitesListView.getCount()==0){
        return;
      }
      int lvp = mDefaultSitesListView.getLastVisiblePosition();
      mDefaultSitesListView.setSelectionFromTop(lvp, 0);
    }else if(mCurrentTab==TAB_SEARCH){
      if(mSearchResultView.getCount()==0){
        return;
      }
      int lvp = mSearchResultView.getLastVisiblePosition();
      mSearchResultView.setSelectionFromTop(lvp, 0);
    }
  }
  
  protected void prevPage(){
    if(mCurrentTab==TAB_CATEGORY){
      if(mDefaultSitesListView.getCount()==0){
        return;
      }
      int fvp = mDefaultSitesListView.getFirstVisiblePosition();
      // c estimates rows per screen from the first visible child. For example, a height of 800
      // with a 76 px row and a 4 px divider gives 800 / 80 = 10.
      int c = (mDefaultSitesListView.getHeight() / (mDefaultSitesListView.getChildAt(0).getHeight() + mDefaultSitesListView.getDividerHeight()));
      // With the first visible row at 25 and c = 10, the target is 15. At row 5 the target would
      // be -5, which is clamped to 0.
      int to = fvp - c;
      if (to < 0)
        to = 0;
      mDefaultSitesListView.setSelectionFromTop(to, 0);
    }else if(mCurrentTab==TAB_SEARCH){
      if(mSearchResultView.getCount()==0){
        return;
      }
      int fvp = mSearchResultView.getFirstVisiblePosition();
      int c = (mSearchResultView.getHeight() / (mSearchResultView.getChildAt(0).getHeight() + mSearchResultView.getDividerHeight()));
      int to = fvp - c;
      if (to < 0)
        to = 0;
      mSearchResultView.setSelectionFromTop(to, 0);
    }
  }


  /*
   * 异步请求更新所有站点新闻源
   */
  class RefreshTask extends AsyncTask<Object, Object, List<Site>> {

    @Override
    protected List<Site> doInBackground(Object ... params) {
      // Runs off the UI thread. The WebClient is set up lazily before use, and any fetch error
      // yields a null result rather than an exception.
      Utils.initWebClientIfNecessary(getApplicationContext());
      List<Site> siteList = null;

      try {
        WebClient client = AppRuntime.getWebClient();
        // The list is fetched for the lang value at the time the task runs.
        siteList = client.getSiteList(lang);
      } catch (Exception e) {
        e.printStackTrace();
        Utils.logException(e);
      }
      
      return siteList;
    }

    @Override
    protected void onPostExecute(List<Site> result) {

      try {
        if (result != null) {
          mSiteList = result;
          AppRuntime runtime = AppRuntime.getInstance();
          runtime.register("sites://"+lang, result);
          // 首先显示categories
          showSites(result, true);
          showProcessIndicator(false);
          if (isRefresh) {
            // The duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(NanopageMoreSitesActivity.this, R.string.refresh_done, 0).show();
          }
        } else {
          showProcessIndicator(false);
          // On failure the error dialog appears only if nothing was ever loaded. A failed manual
          // refresh over an existing list just hides the spinner.
          if(mSiteList==null){
            try{
              showDialog(DIALOG_NETWORK_ERROR);
            }catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        isRefresh = false;
      }
      // Cleared after the finally block, so the next refresh() can start a new task.
      refreshTask = null;
    }

    @Override
    protected void onPreExecute() {
      // The spinner is shown on the UI thread before doInBackground starts.
      showProcessIndicator(true);
    }
  }
  /*
   * 提示窗对象
   */
  @Override
  protected Dialog onCreateDialog(int id) {
      // Called once per id by the activity's managed dialogs, so each dialog and its inflated view
      // are kept and reused. The add-feed field may still hold earlier text.
      Dialog dialog;
      switch(id) {
      case DIALOG_NETWORK_ERROR:
    	  dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.no_connection_title).setMessage(R.string.no_connection_tip)
          .setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                  try{
                    dismissDialog(DIALOG_NETWORK_ERROR);
                  }catch (Exception e) {
                    e.printStackTrace();
                  }
              }
          })
          .create();
    	  break;
      case DIALOG_INIT_ERROR:
          dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.init_nanopage_error).setMessage(R.string.init_nanopage_error)
          .setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                  try{
                    dismissDialog(DIALOG_INIT_ERROR);
                  }catch (Exception e) {
                    e.printStackTrace();
                  }
                  // The init-error dialog closes the whole activity after it is dismissed.
                  finish();
              }
          })
          .create();
          break;
      case DIALOG_ADD_FEED:
        LayoutInflater factory = LayoutInflater.from(this);
        final View root = factory.inflate(R.layout.add_feed_dialog, null);
        final EditText input = (EditText) root.findViewById(R.id.feedurl);
       
          dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.custome_site_function_add_feed)
          .setView(root)
          .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  try {
                    dialog.dismiss();
                  } catch (Exception e) {
                  }
                  // The entered URL is trimmed before the feed is fetched. An empty string still
                  // goes to addFeed and fails there with one of its error messages.
                  String value = input.getText().toString().trim();
                  addFeed(value);
                }
            })
          .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
              })
          .create();
      break;
      case DIALOG_IMPORT_FROM_GOOGLE_READER:
        LayoutInflater google_reader_factory = LayoutInflater.from(this);
        final View google_reader_root = google_reader_factory.inflate(R.layout.import_from_google_reader_dialog, null);
        final TextView usernameEdit = (TextView) google_reader_root.findViewById(R.id.gr_user_edit);
        final TextView passwordEdit = (TextView) google_reader_root.findViewById(R.id.gr_pass_edit);
        final CheckBox saveCheck = (CheckBox) google_reader_root.findViewById(R.id.gr_save);
       
          dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.custome_site_function_import_google_reader)
          .setView(google_reader_root)
          .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  try {
                    // Credentials are read after dismissing, and the checkbox decides whether
                    // importFromGoogleReader persists the account.
                    dismissDialog(DIALOG_IMPORT_FROM_GOOGLE_READER);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                  String username = usernameEdit.getText().toString();
                  String password = passwordEdit.getText().toString();
                  importFromGoogleReader(username, password, saveCheck.isChecked());
                }
            })
          .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.cancel();
            }
              })
          .create();
      break;
      default:
          dialog = super.onCreateDialog(id);
      }
      return dialog;
  }
  
  protected void importFromGoogleReader(final String username, final String password, final boolean saveAccount) {
    // Any progress dialog still open from an earlier import or feed add is closed first, so only
    // one is ever on screen.
    if (mProgressDialog != null) {
      try {
        mProgressDialog.dismiss();
      }
      catch (Exception e) {
      }
    }
    mProgressDialog = ProgressDialog.show(this, "", getString(R.string.gr_loading_msg), true);
    // Not cancelable, so the user cannot leave the spinner until the worker posts its result.
    mProgressDialog.setCancelable(false);

    Thread t = new Thread(){

      @Override
      public void run() {
        // loadGoogleReader runs on this worker thread and fills the shared field data and
        // mGoogleReaderAdapter before any UI runnable is posted.
        boolean flag = loadGoogleReader(username, password);
        String msg = getString(R.string.gr_success_msg);
        if (!flag) {
         msg = getString(R.string.gr_error_other_msg);
         mLastMessage = msg;
         mHandler.post(new Runnable() {

           @Override
           public void run() {
             try {
               mProgressDialog.dismiss();
             }
             catch (Exception e) {
             }
             mProgressDialog = null;
             Toast.makeText(getApplicationContext(), mLastMessage, Toast.LENGTH_LONG).show();
           }

         });
        }
        else if(data.mItems.size() == 0){
          msg = getString(R.string.gr_list_empty);
          mLastMessage = msg;
          mHandler.post(new Runnable() {

            @Override
             public void run() {
              try {
                mProgressDialog.dismiss();
              }
              catch (Exception e) {
              }
              mProgressDialog = null;
              Toast.makeText(getApplicationContext(), mLastMessage, Toast.LENGTH_LONG).show();
             }

           });
        }
        else {
          mLastMessage = msg;
          mHandler.post(new Runnable() {

            @Override
            public void run() {
              try {
                mProgressDialog.dismiss();
              }
              catch (Exception e) {
                e.printStackTrace();
              }
              mProgressDialog = null;
              // Credentials are stored in GoogleUser only after a successful load. They are
              // written to disk only when saveAccount is true, which is false for a stored account
              // re-imported from onCreate's click handler.
              GoogleUser.getInstance();
              GoogleUser.username = username;
              GoogleUser.password = password;
              WebClient client = AppRuntime.getWebClient();
              if(saveAccount){
                client.saveGoogleUser();
              }
              // The freshly built adapter is attached here on the UI thread. The function list is
              // redrawn so row 1 shows the logged-in user.
              mGoogleReaderListView.setAdapter(mGoogleReaderAdapter);
              mCustomeSiteFunctionAdapter.notifyDataSetChanged();
              switchToTab(TAB_GOOGLE_READER);
            }

          });
        }
      }
      
    };
    t.start();
  }
  
  protected void addFeed(final String feedUrl) {
    if (mProgressDialog != null) {
      try {
        mProgressDialog.dismiss();
      }
      catch (Exception e) {
      }
    }
    mProgressDialog = ProgressDialog.show(this, "", getString(R.string.af_loading_msg), true);
    mProgressDialog.setCancelable(false);

    Thread t = new Thread() {

      @Override
      public void run() {
        // "unknow" is a placeholder name replaced by the feed page's title once the fetch
        // succeeds.
        FeedSite site = new FeedSite("unknow", feedUrl);
        
        String msg;
        try {
          // Fetching the page checks that the URL is a readable feed. Only after that is the site
          // added and the manager marked dirty.
          LinkSnippetListPage page = site.getLinkSnippetListPage();
          site.setSiteName(page.getTitle());
          mFeedManager.addSite(site);
          mFeedManager.isDirty = true;
          msg = getString(R.string.af_success_msg);
        }
        catch (IllegalArgumentException e) {
          msg = getString(R.string.af_error_invalid_url_msg);
          e.printStackTrace();
        }
        catch (IllegalStateException e) {
          msg = getString(R.string.af_error_invalid_url_msg);
          e.printStackTrace();
        }
        catch (IOException e) {
          msg = getString(R.string.af_error_network_msg);
          e.printStackTrace();
        }
        catch (NotAFeedException e) {
          msg = getString(R.string.af_error_not_a_feed_msg);
          e.printStackTrace();
        }
        catch (Exception e) {
          msg = getString(R.string.af_error_other_msg);
          Utils.logException(e);
          e.printStackTrace();
        }
        
        mLastMessage = msg;
        
        mHandler.post(new Runnable() {
          public void run() {
            // The dialog may already be null here, hence the check before dismissing.
            if (mProgressDialog != null) {
              mProgressDialog.dismiss();
              mProgressDialog = null;
            }
            Toast.makeText(getApplicationContext(), mLastMessage, Toast.LENGTH_LONG).show();
          }
        });
      }
      
    };
    t.start();
  }
  
  /**
   * Toggles a Google Reader entry between added and not added in the feed manager, then flips the
   * item's flag so the star redraws. If a favored site has no position, both the manager and the
   * flag stay unchanged.
   */
  protected void doToggleFeedSite(Item item) {
    if (item == null)
      return;
    final FeedSite site = (FeedSite) item.mValues.get("site");
    boolean isFavor = mFeedManager.isFavor(site);
    if(isFavor){
      int pos = mFeedManager.getPosition(site);
      if (pos == -1) {
        return;
      }
      mFeedManager.removeSite(pos);
    }else{
      mFeedManager.addSite(site);
    }
    item.mIsSelected = !isFavor;
  }
  
  protected void doToggleFavorite(ImageView img, NanopageSite site) {
    // The cap is 60 saved sites. Removing a favorite is still allowed at the cap, because the
    // check only blocks sites not already favored.
    if (favManager.getSiteSize() >= 60 && !favManager.isFavoriated(site.getId())){
      if(mNoMoreFavToast==null){
        mNoMoreFavToast = Toast.makeText(this, getString(R.string.no_more_fav_tip), Toast.LENGTH_LONG);
      }else{
        mNoMoreFavToast.cancel();
      }
      mNoMoreFavToast.show();
    }
    else {
      // After the toggle the star image is set directly, and the adapter is redrawn so other rows
      // showing the same site agree.
      boolean isFaved = toggleFavoriate(site);
      img.setImageResource(isFaved? R.drawable.collected : R.drawable.collect);
      mDefaultSiteAdapter.notifyDataSetChanged();
    }
  }

  /**
   * 切换收藏/取消收藏
   * @param site 站点对象
   * @return 切换后的收藏状态
   */
  public boolean toggleFavoriate(NanopageSite site) { // 取反收藏状态
    // The site's own flag is flipped first. FavoriteManager's state decides which branch runs, and
    // the method returns the flipped flag.
    site.setFavoriated(site.isFavoriated() ? false : true);
    String id = site.getId();
    
    // On removal the id leaves the favorite set, and the first matching Site in the manager's list
    // is removed by index.
    if(favManager.isFavoriated(id)){
      favManager.removeFavorite(id);
      int size = favManager.getSiteSize();
      for(int i=0;i<size;i++){
        Site s = favManager.getSite(i);
        if (id.equals(s.getSiteId())) {
          favManager.removeSite(i);
          break;
        }
      }
      WatchDog.saveEventWatchData("clk_del_fav", id);
    }else{
      favManager.addFavorite(id);
      //加入本地收藏夹
      Iterator<Site> iterator = favManager.favSitesInfo.iterator();
      boolean add = true;
      Site s;
      while(iterator.hasNext()){
        s = iterator.next();
        if(s.getSiteId().equals(id)){
          add = false;
          break;
        }
      }
      if (add) {
        s = site.getSite();
        favManager.addSite(site.getSite());
        ContentResolver contentResolver = getContentResolver();
        favManager.addFavorite(id);
        try {
          ContentValues values = new ContentValues();
          values.put("site_id", id);
          values.put("site_name", s.getSiteName());
          values.put("category_name", s.getCategory());
          values.put("original_url", s.getOriginalUrl());
          values.put("logo_url", s.getLogoUrl());
          values.put("visit_count", 0);
          // This is an upsert keyed on site_id. An existing row is updated through its content URI
          // with its _id appended, and a new row also gets logo_local_path.
          Cursor c = contentResolver.query(Nanopage.Site.CONTENT_URI, new String[] {
            "_id" }, "site_id=?", new String[] { id }, null);
          if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            long rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
            Uri uri = Uri.parse(Nanopage.Site.CONTENT_URI + "/" + rowId);
            contentResolver.update(uri, values, null, null);
          }
          else {
            values.put("logo_local_path", s.getLogoLocalPath());
            contentResolver.insert(Nanopage.Site.CONTENT_URI, values);
          }
          if (c != null) {
            c.close();
          }
        }
        catch (Exception e) {
          e.printStackTrace();
          Utils.logException(e);
        }
      }
      
      WatchDog.saveEventWatchData("clk_add_fav", id);
    }
    
    return site.isFavoriated();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // A single item in group 0, so onPrepareOptionsMenu can switch it by group.
    menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh)
        .setIcon(R.drawable.menu_refresh);
    return true;
}
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Refresh is enabled only while the category tab is current, since no other tab shows the
    // fetched list.
    if(mCurrentTab==TAB_CATEGORY){
      menu.setGroupEnabled(0, true);
    }else {
      menu.setGroupEnabled(0, false);
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      switch(item.getItemId()) {
      case MENU_REFRESH:{
          // Setting isRefresh before refresh() gives the done toast. refresh() ignores the tap
          // while a task is running, and isRefresh stays set until that task ends.
          isRefresh = true;
          refresh();
      }
      break;
      }
      return false;
  }
/**
 * SiteExpandableListAdapter是所有新闻源的布局适配器
 * 主要方法是getGroupView和getChildView
 */
  private class SiteExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * 上下文对象
     */
    private Context mContext = null;
    /**
     * 所有的Category对象
     */
    private List<Category> categoryList = null;
    /**
     * 所有Category对象, 封装成Map, 可根据Key快速查找
     */
    private HashMap<String, Category> categoryMap = null;
    /**
     * 当前展开的Category列表
     */
    private List<String> expandedCategories;

    /**
     * SiteExpandableListAdapter构造方法
     * @param context 上下文对象
     */
    public SiteExpandableListAdapter(Context context) {
      mContext = context;
      categoryList = new ArrayList<Category>();
      categoryMap = new HashMap<String, Category>();
      expandedCategories = new ArrayList<String>();
    }
    
    /**
     * 清除所有对象
     */
    public void clear() {
      categoryList.clear();
      categoryMap.clear();
      expandedCategories.clear();
    }

    /**
     * 转换Category Map/List
     * @param cats 所有Category对象
     */
    public void setCategories(Collection<Category> cats) {
      // Categories are appended to what is already held. Callers clear the adapter first when
      // replacing the content.
      for (Category cat : cats) {
        
        categoryList.add(cat);
        categoryMap.put(cat.getName(), cat);
      }
      // 初始化时展开第一个category
      // Search results: showSearchResult expands every group. Default list: group 0 is built in.
      if (!(this instanceof SearchResultAdapter) && !categoryList.isEmpty()) {
        // Group 1 is the first real category of the default list. It is expanded whenever at least
        // one category exists.
        mDefaultSitesListView.expandGroup(1);
      }
    }
    /**
     * 每个Category中添加站点对象
     * @param site 站点对象
     */
    public void addSite(NanopageSite site) {
      // The lookup is by category name. A site whose category was never registered is not shown.
      String category = site.getCategory();
      Category cat = categoryMap.get(category);
      if (cat != null) {
        cat.addSite(site);
      }
    }
    
    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
      
      // The default list maps list group g to category g-1, and group 0 has no Site objects. For
      // example, getChild(2, 5) returns the sixth site of categoryList.get(1).
      if(!(this instanceof SearchResultAdapter)){
        //重写getChild和getGroup方法, 两个输入参数没有发生改变, 需要统一表示
        if(groupPosition==0){
          return null;
        }else{
          groupPosition = groupPosition-1;
        }
      }
      return categoryList.get(groupPosition).getSite(childPosition);
    }
    
    @Override
    public long getChildId(int groupPosition, int childPosition) {
      return childPosition;
    }
    
    /**
     * Builds the two rows of the default list's group 0: add feed at position 0 and Sina Weibo at
     * position 1. Any other position gets null.
     */
    private View getSpecialChildView(int childPosition, View convertView, ViewGroup parent){
      View view;
      
      if(convertView==null){
        view = View.inflate(mContext, R.layout.site_item, null);
      }else{
        view = convertView;
      }
      
      //站点名称TextView
      TextView text = (TextView) view.findViewById(R.id.site_name);
      //收藏按钮ImageView
      ImageView img = (ImageView) view.findViewById(R.id.star_icon);
      
      switch (childPosition) {
      case 0: //添加rss
        
        text.setText(getString(R.string.custome_site_function_add_feed));
        img.setImageResource(R.drawable.collect);
        
        // The listener is reset on every bind, because a recycled view may carry a Weibo or site
        // listener from another row.
        img.setOnClickListener(new View.OnClickListener(){
          public void onClick(View vv) {
            showDialog(DIALOG_ADD_FEED);
          }});
        
        break;

      case 1: //新浪微博
        
        text.setText(getString(R.string.custome_site_function_sina_weibo));
        SharedPreferences pre = getSharedPreferences("nanopage_config", 0);
        // A stored "weibo_user_id" of -1, or no such key, means no account is bound. The empty
        // star then opens the bind screen, and the full star unbinds.
        int userId = pre.getInt("weibo_user_id", -1);
        if(userId==-1){
          img.setImageResource(R.drawable.collect);
          //点击更新微博绑定信息
          img.setOnClickListener(new View.OnClickListener(){
            public void onClick(View vv) {
              Intent i = new Intent(NanopageMoreSitesActivity.this, BindWeiboActivity.class);
              i.putExtra("shoud_goto_sina_weibo", true);
              startActivityForResult(i, REQUEST_CODE_BIND_RESULT);
            }});
          
        }else{
          img.setImageResource(R.drawable.collected);
          //点击取消绑定
          img.setOnClickListener(new View.OnClickListener(){
            public void onClick(View vv) {
              // Unbinding removes every stored Weibo credential and id and sets "weibo_hide_me".
              // It broadcasts the account change, deletes the cached Weibo statuses, users and
              // muted users, then redraws so the star empties.
              SharedPreferences pre = getSharedPreferences("nanopage_config", 0);
              SharedPreferences.Editor editor = pre.edit();
              editor.remove("weibo_user_id");
              editor.remove("weibo_login_user_id");
              editor.remove("weibo_user_name");
              editor.remove("weibo_login_user_password");
              editor.remove("weibo_access_token");
              editor.remove("weibo_access_token_secret");
              editor.putBoolean("weibo_hide_me", true);
              editor.commit();
              sendBroadcast(new Intent("com.i9i8.nanopage.weibo_account.changed"));
              
              ContentResolver resolver = getContentResolver();
              resolver.delete(Nanopage.WeiboStatus.CONTENT_URI, null, null);
              resolver.delete(Nanopage.WeiboUser.CONTENT_URI, null, null);
              resolver.delete(Nanopage.WeiboMuteUser.CONTENT_URI, null, null);
              mDefaultSiteAdapter.notifyDataSetChanged();
            }});
        }
        
        break;
        
      default:
        return null;
      }
      return view;
    }
    
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
        View convertView, ViewGroup parent) {
      View view;
      
      if(!(this instanceof SearchResultAdapter)){
        //重写getChild和getGroup方法, 两个输入参数没有发生改变, 需要统一表示
        if(groupPosition==0){
          return getSpecialChildView(childPosition, convertView, parent);
        }else{
          groupPosition = groupPosition-1;
        }
      }

      // Out-of-range positions return null instead of throwing. This covers a list that was
      // cleared while a redraw was pending.
      if (groupPosition>=categoryList.size() || groupPosition<0 
          || childPosition >= categoryList.get(groupPosition).getSiteList().size() || childPosition <0) {
        return null;
      }
      NanopageSite site = categoryList.get(groupPosition).getSite(childPosition);
      String name = site.getName();
      
      if (convertView == null) {
        
        view = View.inflate(mContext, R.layout.site_item, null);
      }else{
        view = convertView;
      }
      //站点名称TextView
      TextView text = (TextView) view.findViewById(R.id.site_name);
      text.setText(name);
      //收藏按钮ImageView
      ImageView img = (ImageView) view.findViewById(R.id.star_icon);
      // The star is read from FavoriteManager on every bind rather than from the NanopageSite
      // flag.
      img.setImageResource(favManager.isFavoriated(site.getId()) ? R.drawable.collected
          : R.drawable.collect);
      // Tags carry the site, so the shared listeners read the row's current site instead of one
      // captured when the view was first created.
      img.setTag(site);
      img.setOnClickListener(new View.OnClickListener() {
        public void onClick(View vv) {
          ImageView img = (ImageView) vv;
          NanopageSite site = (NanopageSite)img.getTag();
          doToggleFavorite(img, site);
        }
      });
      //站点名称TextView
      text.setTag(site);
      text.setOnClickListener(new View.OnClickListener(){
        public void onClick(View v) {
          try{
            NanopageSite site = (NanopageSite)v.getTag();
            String siteId = site.getId();
            if(siteId!=null){

              Intent i = new Intent();
              i.setClass(getApplicationContext(), NanopageReaderActivity.class);
              i.putExtra("site_name", site.getName());
              i.putExtra("site_id", siteId);
              i.putExtra("is_offline", site.getSite().getIsOffline());
              AppRuntime.getInstance().register("snippet://"+siteId, site.getSite());
              startActivity(i);
            }
          }catch (Exception e) {
            e.printStackTrace();
            Utils.logException(e);
          }
        }});
 
      return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
     
      if(!(this instanceof SearchResultAdapter)){
        //重写getChild和getGroup方法, 两个输入参数没有发生改变, 需要统一表示
        if(groupPosition==0){
          // The special group always reports its two rows.
          return 2;
        }else{
          groupPosition--;
        }
      }
      return groupPosition>=categoryList.size() || groupPosition<0 ? 0 : categoryList.get(groupPosition).getSiteList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
      int i = groupPosition;
      if(!(this instanceof SearchResultAdapter)){
        //重写getChild和getGroup方法, 两个输入参数没有发生改变, 需要统一表示
          i = groupPosition-1;
      }
      return categoryList.get(i);
    }

    @Override
    public int getGroupCount() {
      // With no categories the count is 0. In that case the default list hides the special group
      // as well.
      if (categoryList == null 
          || categoryList.size()==0) {
        return 0;
      }
      
      // For example, 5 categories give 5 groups in search results and 6 in the default list.
      return this instanceof SearchResultAdapter ? categoryList.size() : categoryList.size() + 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
      return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
        ViewGroup parent) {
      View inflatedView = convertView;
      if (inflatedView == null) {
        inflatedView = View.inflate(mContext, R.layout.category_item, null);
      }
      TextView text = (TextView) inflatedView.findViewById(R.id.category_name);
      TextView count = (TextView) inflatedView.findViewById(R.id.count);
      TextView favorite = (TextView) inflatedView.findViewById(R.id.favorite_tip);
      
      if(!(this instanceof SearchResultAdapter)){
        //重写getChild和getGroup方法, 两个输入参数没有发生改变, 需要统一表示
        if(groupPosition==0){
          //特殊事件
          text.setText(getString(R.string.special_category_name));
          count.setVisibility(View.GONE);
          favorite.setVisibility(View.GONE);
          
          return inflatedView;
        }else{
          groupPosition--;
        }
      }
       
      if (groupPosition >=categoryList.size() || groupPosition <0) {
        return null;
      }
      
      favorite.setVisibility(View.VISIBLE);
      
      String name = categoryList.get(groupPosition).getName();
      // groupPosition is the category's index here, in the default list and in search results.
      count.setText("(" + categoryList.get(groupPosition).getSiteList().size() + ")");
      text.setText(name);
      return inflatedView;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      // Rows of the special group are not selectable. Taps there reach only the star listeners set
      // in getSpecialChildView.
      if( this instanceof SearchResultAdapter || groupPosition != 0){
        return true;
      }else {
        return false;
      }
    }

    @Override
    public boolean isEmpty() {
      return false;
    }

    @Override
    // 更新categories折叠时要注意更新展开记录
    public void onGroupCollapsed(int groupPosition) {
      // Both hooks keep expandedCategories in step with the list by category name, using the same
      // one-group shift. Group 0 of the default list is never recorded.
      if(this instanceof SearchResultAdapter || groupPosition != 0){
        if(this instanceof SearchResultAdapter){
          final Category cat = categoryList.get(groupPosition);
          expandedCategories.remove(cat.getName());
        }else{
          final Category cat = categoryList.get(groupPosition - 1);
          expandedCategories.remove(cat.getName());
        }
      }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
      if(this instanceof SearchResultAdapter || groupPosition != 0){
        if(this instanceof SearchResultAdapter){
          final Category cat = categoryList.get(groupPosition);
          expandedCategories.add(cat.getName());
        }else{
          final Category cat = categoryList.get(groupPosition - 1);
          expandedCategories.add(cat.getName());
        }
        
        // Only expansion scrolls. Collapsing leaves the list where it is.
        adjustPosition(groupPosition);
      }
      
    }
    
    /*
     * 展开列表的时候需要将选中的元素移到第一个, 否则可能展开的项看不到
     */
    private void adjustPosition(int groupPosition){
      
      // Picks the list this adapter belongs to, since the two adapters share this code.
      ExpandableListView listView = (this instanceof SearchResultAdapter)
          ? NanopageMoreSitesActivity.this.mSearchResultView
          : NanopageMoreSitesActivity.this.mDefaultSitesListView;
      int position = listView.getLastVisiblePosition();  
      long packedPosition = listView.getExpandableListPosition(position);  

      // The last visible row is converted to a group and child pair. A group header gives child
      // -1.
      int groupPos = ExpandableListView.getPackedPositionGroup(packedPosition);  
      int childPos = ExpandableListView.getPackedPositionChild(packedPosition);  
      
      // The list scrolls the expanded group to the top when the last visible row lies in an
      // earlier group, or is this group's header or first child. That is the case where its new
      // rows would be off screen.
      if (groupPos < groupPosition) {  
        listView.setSelectedGroup(groupPosition);  
  
      }else if (groupPos == groupPosition && childPos <= 0) {  
        listView.setSelectedGroup(groupPosition);  
  
      }    
    }

    
    /**
     * The live list is returned, not a copy.
     */
    public List<String> getExpandedCategories(){
      return expandedCategories;
    }
  }
  /**
   * Acts as a type marker only. Every instanceof check in the base class drops the special group
   * and its index shift for instances of this class.
   */
  class SearchResultAdapter extends SiteExpandableListAdapter{

    Context mContext = null;

    public SearchResultAdapter(Context context) {
      super(context);
      mContext = context;
    }
  }


  // 将分组节点移到前面, 子节点移到后面
  private void sortGoogleReader() {
    // Index 0 is skipped, since it holds the "all feeds" item when any feed was found.
    if (data.mItems == null || data.mItems.size() <= 1)
      return;
    // A two-index partition moves group nodes forward and child nodes back, without keeping their
    // order. For example, [all, c1, g1, c2, g2] swaps indices 1 and 4 to give [all, g2, g1, c2,
    // c1]. The indices then cross at 3 and 2, and the loop returns.
    int begin = 1;
    int end = data.mItems.size() - 1;  
    while (true) {
      while (begin < data.mItems.size()) {
        if (data.mItems.get(begin).mIsGroupNode)
          begin++;
        else
          break;
      }
      while (end > 0) {
        if (data.mItems.get(end).mIsChildNode)
          end--;
        else
          break;
      }
      if (begin >= end)
        return;
      Item tmp = data.mItems.get(begin);
      data.mItems.set(begin, data.mItems.get(end));
      data.mItems.set(end, tmp);
    }
  }
  
  /**
   * The root of the Google Reader tree. It is written by loadGoogleReader on the import worker
   * thread and read by the import thread and by sortGoogleReader.
   */
  Item data;
  
  private boolean loadGoogleReader(String username, String password) {
    // The root is replaced before the fetch, so a failed load leaves data empty and returns false.
    data = new Item(true);
    // "-" in the label URLs refers to the signed-in user, as in the reading-list URL.
    String userid = "-";
    try {
      // At most 30 items per feed are requested, matching the n=30 in the built URLs.
      ArrayList<FeedSite> sites = GoogleReader.getRSS(username, password, 30, Utils.getShareprefencesStore(getApplicationContext()));
      if (sites.size() > 0) {
        Item importAll = new Item();
        FeedSite allReadFeed = new FeedSite(getString(R.string.all_rss_feed), "http://www.google.com/reader/atom/user/-/state/com.google/reading-list?n=30");
        importAll.mValues.put("site", allReadFeed);
        data.mItems.add(importAll);
        importAll.mIsSelected = mFeedManager.isFavor(allReadFeed);
      }

      for (FeedSite feedSite : sites) {
        String catagory = feedSite.getCategory();
        if (catagory != null && catagory.length() > 0) {
          // A category such as "tech/news" is split on "/". The feed is then placed under both the
          // "tech" group and the "news" group, and a group is created the first time its name
          // appears.
          String[] catagories = catagory.split("/");
          for (String catagoryName : catagories) {
            Item insertItem = null;
            for (Item item : data.mItems) {
              FeedSite feedsite = (FeedSite) item.mValues.get("site");
              // Only group nodes are matched. A top-level feed that has the same name as a label
              // is never taken as that label's group.
              if (item.mIsGroupNode && feedsite.getSiteName().equals(catagoryName)) {
                insertItem = item;
                break;
              }
            }
            if (insertItem == null) {
              String url = "http://www.google.com/reader/atom/user/" + userid +"/label/" + catagoryName + "?n=" + 30;
              FeedSite feedSiteCatagory = new FeedSite(catagoryName, url);
              Item addItem = new Item(true);
              addItem.mValues.put("site", feedSiteCatagory);
              addItem.mIsSelected = mFeedManager.isFavor(feedSiteCatagory);
              data.mItems.add(addItem);
              insertItem = addItem;
            }
            Item feedsite = new Item();
            feedsite.mValues.put("site", feedSite);
            feedsite.mIsSelected = mFeedManager.isFavor(feedSite);
            insertItem.mItems.add(feedsite);
            mFeedManager.isFavor(feedSite);
          }
        } else {
          Item addItem = new Item();
          addItem.mValues.put("site", feedSite);
          addItem.mIsSelected = mFeedManager.isFavor(feedSite);
          data.mItems.add(addItem);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    // Sorting happens before the adapter is built, so group nodes are shown ahead of loose feeds.
    sortGoogleReader();
    
    mGoogleReaderAdapter = new GoogleReaderExpandable(this, data);
    
    return true;
  }

  class GoogleReaderExpandable extends BaseExpandableListAdapter {
    Item mData = null;
    Context mContext = null;

    public GoogleReaderExpandable(Context context, Item data) {
      mData = data;
      mContext = context;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
      // Each top-level Item is a list group. A child Item from the root has no mItems, so a child
      // lookup on it returns null.
      ArrayList<Item> data = mData.mItems;
      ArrayList<Item> children = null;
      Item child = null;

      if (data != null) {
        Item group = data.get(groupPosition);
        children = group.mItems;
        if (children != null) {
          child = children.get(childPosition);
        }
      }
      return child;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
        View convertView, ViewGroup parent) {
      View view = convertView;

      if (view == null) {
        view = LayoutInflater.from(mContext).inflate(R.layout.site_item, null);
      }

      TextView tv = (TextView) view.findViewById(R.id.site_name);
      
      
      Item group = (Item)GoogleReaderExpandable.this.getGroup(groupPosition);
      // group.mItems is assumed non-null here. getChildrenCount returns 0 for loose feeds, so no
      // child rows are requested for them.
      final Item child =  group.mItems.get(childPosition);

      FeedSite feedSite = (FeedSite) child.mValues.get("site");
      tv.setText(feedSite.getSiteName());
      
      //收藏按钮ImageView
      ImageView editbox = (ImageView) view.findViewById(R.id.star_icon);
      editbox.setVisibility(View.VISIBLE);
      
      if(child.mIsSelected){
        editbox.setImageResource(R.drawable.collected);
      }else{
        editbox.setImageResource(R.drawable.collect);
      }
      
      // Each child's star toggles that feed in the feed manager and redraws the whole adapter so
      // the flag change shows.
      editbox.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          doToggleFeedSite(child);
          GoogleReaderExpandable.this.notifyDataSetChanged();
        }
      });
      
      
      return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      ArrayList<Item> data = mData.mItems;
      int nums = 0;
      if (data != null) {
        Item group = data.get(groupPosition);
        // Loose feed items have null mItems and count as groups with no children.
        nums = group.mItems == null ? 0 : group.mItems.size();
      }
      return nums;
    }

    @Override
    public Object getGroup(int groupPosition) {
      ArrayList<Item> data = mData.mItems;
      Item group = null;
      if (data != null) {
        group = data.get(groupPosition);
      }
      return group;
    }

    @Override
    public int getGroupCount() {
      ArrayList<Item> data = mData.mItems;
      return data != null ? data.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
      return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
        ViewGroup parent) {

      View view = convertView;
      if (view == null) {
        view = LayoutInflater.from(mContext).inflate(R.layout.category_item, null);
      }

      TextView tv = (TextView) view.findViewById(R.id.category_name);
      // The padding is zeroed because category_item is shared with the site categories.
      tv.setPadding(0, 0, 0, 0);
      
      final Item group = (Item)GoogleReaderExpandable.this.getGroup(groupPosition);
      
      FeedSite feedSite = (FeedSite) group.mValues.get("site");
      
      tv.setText(feedSite.getSiteName());

      ImageView img = (ImageView) view.findViewById(R.id.category_indicator);
      ImageView editbox = (ImageView) view.findViewById(R.id.star_icon);
      
      getChildrenCount(groupPosition);
      
      editbox.setVisibility(View.VISIBLE);
      
      if(group.mIsSelected){
        editbox.setImageResource(R.drawable.collected);
      }else{
        editbox.setImageResource(R.drawable.collect);
      }
      
      // A label group and a loose feed get different indicator icons. Their star listeners are the
      // same, and both toggle the row's own FeedSite.
      if(group.mIsGroupNode){
        img.setImageResource(R.drawable.groupindictor);
        editbox.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            doToggleFeedSite(group);
            GoogleReaderExpandable.this.notifyDataSetChanged();
          }
        });
      }else{
        img.setImageResource(R.drawable.director_icon);
        editbox.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            doToggleFeedSite(group);
            GoogleReaderExpandable.this.notifyDataSetChanged();
          }
        });
      }
      img.setVisibility(View.VISIBLE);
      
      return view;
    }

    @Override
    public boolean hasStableIds() {
      // Ids are plain positions. Because of that, they only stay stable while data is not rebuilt.
      return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
    }
  }

  
  /**
   * A node of the Google Reader tree. It holds its FeedSite under "site" in mValues, a group/child
   * flag pair, the children in mItems and the "added" state in mIsSelected.
   */
  private class Item {
    HashMap<String,Object> mValues;
    boolean mIsGroupNode;
    boolean mIsChildNode;
    ArrayList<Item> mItems;
    boolean mIsSelected;

    /**
     * A child node: mItems stays null, so callers check it before use.
     */
    Item() {
      mValues = new HashMap<String, Object>();
      mIsGroupNode = false;
      mIsChildNode = true;
    }

    /**
     * Only group nodes get a child list. Item(false) builds the same kind of node as Item().
     */
    Item(boolean groupNode) {
      if(groupNode){
        mItems = new ArrayList<Item>();
        mIsGroupNode = true;
        mIsChildNode = false;
      }else{
        mIsGroupNode = false;
        mIsChildNode = true;
      }
      
      mValues = new HashMap<String, Object>();
    }
  }
  
  class LocaleAdapter extends ArrayAdapter<Locale>{

    public LocaleAdapter(Context context, int resource, int textViewResourceId,
        List<Locale> objects) {
      super(context, resource, textViewResourceId, objects);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Locale locale = getItem(position);
      // The base view is inflated with the locale_item row, and the name is then replaced by
      // locale.getName().
      View row = super.getView(position, convertView, parent);
      TextView v = (TextView)row.findViewById(R.id.locale_name);
      v.setText(locale.getName());
      
      return row;
    }
  }
  class CustomeSiteFunctionAdapter extends ArrayAdapter<String>{

    public CustomeSiteFunctionAdapter(Context context, int resource, int textViewResourceId) {
      super(context, resource, textViewResourceId);
      // Kept so getView can find the label view by id when it fills a recycled row.
      mTextViewResourceId = textViewResourceId;
    }
    
    private int mTextViewResourceId = 0;
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      
      // The Google user is reloaded on every row bind, so the login status follows changes made
      // elsewhere, such as the logout below.
      final WebClient wc = AppRuntime.getWebClient();
      wc.initGoogleUser();
      GoogleUser.getInstance();
      
      if(view==null){
        view = super.getView(position, convertView, parent);
      }

      View layout = view.findViewById(R.id.gr_login_status);

      TextView tv = (TextView)view.findViewById(R.id.gr_username);
      Button btn = (Button)view.findViewById(R.id.gr_logout);
      // The login strip is shown only on the Google Reader row and only when a user is stored.
      // Rows that reuse a view hide it again.
      if(position!=CUSTOME_FUNCTION_GOOGLE_READER_POS || !wc.hasGoogleUser()){
        layout.setVisibility(View.GONE);
      }else{
        layout.setVisibility(View.VISIBLE);

        tv.setText(GoogleUser.username);
        btn.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
            // Logout clears the static credentials and the stored auth key, saves the now-empty
            // user, reloads it and redraws the list so the strip disappears.
            GoogleUser.username = null;
            GoogleUser.password = null;
            GoogleReader.clearGoogleAuthKey(Utils.getShareprefencesStore(getApplicationContext()));
            wc.saveGoogleUser();
            wc.initGoogleUser();
            CustomeSiteFunctionAdapter.this.notifyDataSetChanged();
          }
        });
      }
      
      TextView v = (TextView)view.findViewById(mTextViewResourceId);
      v.setText(getItem(position));
      
      return view;
    }
  }

  private class SaveFavoriteThread extends Thread {

		@Override
		public void run() {
			try {
				// Saves are synchronized on the manager, so two saves never write at the same time
				// from worker threads.
				synchronized (favManager) {
					favManager.saveWithoutStat(NanopageMoreSitesActivity.this);
				}
				// The field is cleared on success and on failure alike, so the next onPause can
				// start a new save.
				mSaveFavoriteThread = null;
			} catch (Exception e) {
				e.printStackTrace();
				mSaveFavoriteThread = null;
			}
		}
	}
}

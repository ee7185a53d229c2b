/*
 * Runs the app's main screen: a three-page ViewPager (home, history, articles) with a tab bar, fed
 * by JSON requests whose GET and POST callbacks each expect an object with a boolean "state" and a
 * "message" payload. onCreate builds the pages through initView before initData loads the order
 * history and article list, and onResume repeats initData, so both lists reload on every return to
 * the foreground. Loaded orders are kept in jaOrginal, which showOrders filters by the spinner and
 * the home card reads. Category buttons go through startAsk, which for id 7 first asks the server
 * whether this device may still place its free order, then showMoneyDialog looks the category up
 * and opens PostActivity.
 */
package tech.caldania.fortunetelling;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.galronor.browser.BrowserActivity;
import com.galronor.request.HTTPRequest;
import com.galronor.request.onFileDownloadListener;
import com.galronor.request.onRequestOverListener;
import com.galronor.tools.ActivityUtils;
import com.galronor.tools.DeviceUtils;
import com.galronor.tools.DisplayUtils;
import com.galronor.tools.MathUtils;
import com.galronor.tools.OpenFile;
import com.tencent.bugly.beta.Beta;

import im.delight.android.webview.AdvancedWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.caldania.adapters.ArticleAdapter;
import tech.caldania.adapters.HistoryAdapter;
import tech.caldania.adapters.ViewPagerAdapter;
import tech.caldania.constant.Constant;
import tech.caldania.model.Article;
import tech.caldania.model.User;

public class HomeActivity extends AppCompatActivity {
    private ViewPager viewPager = null;
    private ImageView ic_home = null, ic_history = null, ic_article = null;
    private TextView tv_home = null, tv_history = null, tv_article = null;
    private TextView tv_title = null;
    private ProgressBar loading = null;
    private View viewHistoryInHome = null, tv_tip_history = null;
    private PullToRefreshListView listHistory = null;
    private AppCompatSpinner spinner = null;
    private TextView tvSpinnerTip = null;
    /**
     * Full, unfiltered order list from the last successful load. It starts empty and is replaced,
     * not merged, on each load; showOrders filters it and the home card reads its first element.
     */
    private JSONArray jaOrginal = new JSONArray();
    private ListView listArticle = null;
    private View tv_tip_article = null;
    /**
     * Time of the previous back press in milliseconds. Starting at 0 makes the first press always
     * fall outside the 1500 ms window.
     */
    private long lastBackTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData and the check request, because their callbacks write
        // into views and fields that initView assigns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Translucent status and navigation bars are only requested on KitKat and later, where
        // these flags are available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        initView();
        initData();
        checkUpdate();
        // settingMap is only consulted when it has been filled; showSettingDialog decides on its
        // own whether a dialog is needed.
        if (Constant.settingMap != null)
            showSettingDialog();

        Bundle bundle = new Bundle();
        bundle.putString("imei", DeviceUtils.getImei(this));
        HTTPRequest.POST(this, Constant.URL.URL_CHECK, bundle, new onRequestOverListener() {
            @Override
            public void onRequestOver(String result) {
                try {
                    JSONObject jo = new JSONObject(result);
                    if (jo.getBoolean("state")) {
                        // A "message" of 0 means this device has not yet used its free order, so
                        // the free category (id 7) opens straight away; any other count leaves the
                        // screen as it is.
                        int num = jo.getInt("message");
                        if (num == 0)
                            showMoneyDialog(7);
                    }
                } catch (JSONException e) {
                    // Bad JSON is only logged here, so startup goes on silently when the check
                    // fails.
                    e.printStackTrace();
                }
            }
        });
    }

    private void showSettingDialog() {
        try {
            // The dialog appears when the app is marked unavailable or a tip is forced; if any
            // lookup yields null, equalsIgnoreCase throws and the empty catch below shows nothing.
            if (Constant.settingMap.get("APP_AVALIABLE").equalsIgnoreCase("false") ||
                    Constant.settingMap.get("SHOW_TIP").equalsIgnoreCase("true")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("系统提示");
                builder.setMessage(Html.fromHtml(Constant.settingMap.get("APP_TIP")));
                // An unavailable app gets a dialog that cannot be dismissed by back or an outside
                // tap, so the only way out is the button that finishes the activity.
                if (Constant.settingMap.get("APP_AVALIABLE").equalsIgnoreCase("false"))
                    builder.setCancelable(false);
                builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (Constant.settingMap.get("APP_AVALIABLE").equalsIgnoreCase("false"))
                            HomeActivity.this.finish();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } catch (Exception e) {
        }
    }

    private void showOrders() {
        JSONArray ja = new JSONArray();
        // Spinner position 0 means all categories and reuses jaOrginal itself; any other position
        // keeps orders whose category id equals the position, so the spinner entries must be
        // ordered to match category ids (position 2 keeps id 2).
        if (spinner.getSelectedItemPosition() == 0)
            ja = jaOrginal;
        else {
            try {
                for (int i = 0; i < jaOrginal.length(); i++) {
                    JSONObject jo = jaOrginal.getJSONObject(i);
                    if (jo.getJSONObject("category").getInt("id") == spinner.getSelectedItemPosition())
                        ja.put(jo);
                }
            } catch (JSONException e) {
            }
        }
        // A final copy is needed so the click listener below can read the array this call showed.
        final JSONArray jaCopy = ja;
        // Both "no orders" tips are hidden first; initData shows them again only when the whole
        // list is empty, so an empty filter result shows a blank list with no tip.
        viewHistoryInHome.findViewById(R.id.tv_tip_none).setVisibility(View.GONE);
        tv_tip_history.setVisibility(View.GONE);
        listHistory.setAdapter(new HistoryAdapter(this, ja));
        listHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Positions are shifted by one: a tap reported as position 1 opens element 0,
                    // matching the leading row the pull-to-refresh list places above the data.
                    JSONObject jo = jaCopy.getJSONObject(position - 1);
                    Intent intent = new Intent(HomeActivity.this, DetailActivity.class);
                    intent.putExtra("data", jo.toString());
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including an out-of-range index, is shown as a short toast
                    // instead of crashing.
                    Toast.makeText(HomeActivity.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void initData() {
        User user = Constant.getMe(this);
        // -1 marks an anonymous visitor and is sent as the uid when no user is stored.
        int uid = -1;
        if (user != null)
            uid = user.getId();
        showLoading();
        String deviceId = DeviceUtils.getImei(this);
        Bundle bundle = new Bundle();
        bundle.putString("uid", "" + uid);
        bundle.putString("imei", "" + deviceId);
        // Requests orders 0 to 100 in one page; pull-to-refresh reloads the same range.
        bundle.putString("begin", "0");
        bundle.putString("over", "100");
        bundle.putString("type", "0");
        // Only a stored user whose type is not 0 asks for all orders; no user or type 0 sends
        // "false".
        if (user == null || user.getType() == 0)
            bundle.putString("isAll", "false");
        else
            bundle.putString("isAll", "true");
        HTTPRequest.GET(this, Constant.URL.URL_ORDERS, bundle, new onRequestOverListener() {
            @Override
            public void onRequestOver(String result) {
                // Both the loading bar and the pull-to-refresh spinner are cleared before parsing,
                // so they end even when the response is an error.
                dismissLoading();
                listHistory.onRefreshComplete();
                try {
                    JSONObject jo = new JSONObject(result);
                    if (jo.getBoolean("state")) {
                        jaOrginal = jo.getJSONArray("message");
                        // showOrders runs before the empty check because it hides the tips;
                        // reversing the order would hide the tips that the empty branch shows.
                        showOrders();
                        if (jaOrginal.length() == 0) {
                            tv_tip_history.setVisibility(View.VISIBLE);
                            viewHistoryInHome.findViewById(R.id.tv_tip_none).setVisibility(View.VISIBLE);
                            // With no orders, the home history card becomes a shortcut into the
                            // free category (7).
                            viewHistoryInHome.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startAsk(7);
                                }
                            });
                        } else {
                            JSONObject firstOrder = jaOrginal.getJSONObject(0);
                            TextView tv_time = ActivityUtils.findViewById(viewHistoryInHome, R.id.tv_time);
                            TextView tv_category = ActivityUtils.findViewById(viewHistoryInHome, R.id.tv_category);
                            TextView tv_username = ActivityUtils.findViewById(viewHistoryInHome, R.id.tv_username);
                            ImageView imageView = ActivityUtils.findViewById(viewHistoryInHome, R.id.ic_progress);
                            tv_category.setText(firstOrder.getJSONObject("category").getString("name"));
                            tv_username.setText(firstOrder.getJSONObject("data").getString("name"));
                            if (firstOrder.getBoolean("solved"))
                                imageView.setImageResource(R.mipmap.ic_progress3);
                            else
                                imageView.setImageResource(R.mipmap.ic_progress2);
                            // Only the text before the first space of the formatted time is shown
                            // on the card.
                            tv_time.setText(MathUtils.timeFormat(firstOrder.getLong("time")).split(" ")[0]);
                            viewHistoryInHome.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Reads element 0 at click time rather than using firstOrder, so
                                        // the card opens whatever the latest load put first.
                                        JSONObject jo = jaOrginal.getJSONObject(0);
                                        Intent intent = new Intent(HomeActivity.this, DetailActivity.class);
                                        intent.putExtra("data", jo.toString());
                                        startActivity(intent);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else
                        Toast.makeText(HomeActivity.this, jo.getString("message"), Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(HomeActivity.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The same bundle, with uid, imei and range, is reused for the article list request.
        HTTPRequest.GET(this, Constant.URL.URL_ALL_ARTICLE, bundle, new onRequestOverListener() {
            @Override
            public void onRequestOver(String result) {
                try {
                    JSONObject jo = new JSONObject(result);
                    if (jo.getBoolean("state")) {
                        JSONArray ja = jo.getJSONArray("message");
                        List<Article> articleList = new ArrayList<>();
                        for (int i = 0; i < ja.length(); i++) {
                            jo = ja.getJSONObject(i);
                            Article article = new Article();
                            article.setId(jo.getInt("id"));
                            article.setTitle(jo.getString("title"));
                            article.setTime(jo.getLong("time"));
                            // The article's url is stored as its content; the list click handler
                            // reads it back as the page to open.
                            article.setContent(jo.getString("url"));
                            article.setReceivers(jo.getString("receivers"));
                            // Covers arrive as paths and are made absolute by prefixing
                            // BASE_URL_PHP.
                            article.setCover(Constant.URL.BASE_URL_PHP + jo.getString("cover"));
                            articleList.add(article);
                        }
                        listArticle.setAdapter(new ArticleAdapter(HomeActivity.this, articleList));
                        // The empty-list tip follows the parsed count, so it hides again once
                        // articles arrive.
                        tv_tip_article.setVisibility(articleList.size() == 0 ? View.VISIBLE : View.GONE);
                    } else
                        Toast.makeText(HomeActivity.this, jo.getString("message"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(HomeActivity.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    private void dismissLoading() {
        loading.setVisibility(View.GONE);
    }

    private void initView() {
        viewPager = ActivityUtils.findViewById(this, R.id.viewpager);
        ic_home = ActivityUtils.findViewById(this, R.id.ic_home);
        ic_history = ActivityUtils.findViewById(this, R.id.ic_history);
        ic_article = ActivityUtils.findViewById(this, R.id.ic_article);
        tv_home = ActivityUtils.findViewById(this, R.id.tv_home);
        tv_history = ActivityUtils.findViewById(this, R.id.tv_history);
        tv_article = ActivityUtils.findViewById(this, R.id.tv_article);
        tv_title = ActivityUtils.findViewById(this, R.id.tv_title);
        loading = ActivityUtils.findViewById(this, R.id.loading);
        // The order of this list fixes the page indices used everywhere else: 0 home, 1 history, 2
        // articles, even though the views are inflated in a different order.
        List<View> list = new ArrayList<>();
        View viewHome = LayoutInflater.from(this).inflate(R.layout.fragment_home, null, false);
        View viewArticle = LayoutInflater.from(this).inflate(R.layout.fragment_article, null, false);
        View viewHistory = LayoutInflater.from(this).inflate(R.layout.fragment_history, null, false);
        list.add(viewHome);
        list.add(viewHistory);
        list.add(viewArticle);
        // Each page is wired before the adapter is set, so fields such as listHistory and
        // viewHistoryInHome exist before initData's callbacks use them.
        initHome(viewHome);
        initHistory(viewHistory);
        initArticle(viewArticle);
        viewPager.setAdapter(new ViewPagerAdapter(list));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Tab highlighting follows the page actually shown, whether it was swiped to or
                // picked through the tab buttons.
                setSelection();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initArticle(View viewArticle) {
        tv_tip_article = ActivityUtils.findViewById(viewArticle, R.id.tv_tip);
        listArticle = ActivityUtils.findViewById(viewArticle, R.id.listView);
        listArticle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A plain ListView is used here, so the click position indexes the adapter
                // directly without the offset used for history.
                ArticleAdapter articleAdapter = (ArticleAdapter) listArticle.getAdapter();
                try {
                    User user = Constant.getMe(HomeActivity.this);
                    int uid = -1;
                    if (user != null)
                        uid = user.getId();
                    String url = articleAdapter.getItem(position).getContent();
                    // The user id is appended as a query parameter: "a.html" becomes
                    // "a.html?fuid=-1" for an anonymous user, while "a.html?x=1" becomes
                    // "a.html?x=1&fuid=12" for user 12.
                    if (!url.contains("?"))
                        url += "?";
                    else
                        url += "&";
                    url += "fuid=" + uid;
                    Intent intent = new Intent(HomeActivity.this, BrowserActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                } catch (Exception e) {
                    // Failures, including a null adapter before the articles load, surface only as
                    // a toast.
                    Toast.makeText(HomeActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initHome(final View v) {
        viewHistoryInHome = ActivityUtils.findViewById(v, R.id.viewHistoryInHome);
        ImageView ic_free = ActivityUtils.findViewById(v, R.id.ic_free);
        final AdvancedWebView webView = ActivityUtils.findViewById(v, R.id.webview);
        webView.setEnabled(false);
        // Banner spans the screen width and keeps its fixed aspect ratio
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ic_free.getLayoutParams();
        lp.width = DisplayUtils.getScreenWidth(this);
        // Height follows width at a fixed ratio and is truncated to an int: a 1080-pixel-wide
        // screen gives 1080 × 0.31066668 ≈ 335.5, so 335 pixels.
        lp.height = (int) (lp.width * 0.31066668f);
        ic_free.setLayoutParams(lp);

        // Passing null sends no parameters; the list of picked articles is built once per activity
        // creation.
        HTTPRequest.GET(this, Constant.URL.URL_ARTICLES_GOOD, null, new onRequestOverListener() {
            @Override
            public void onRequestOver(String result) {
                try {
                    JSONObject jo = new JSONObject(result);
                    if (jo.getBoolean("state")) {
                        LinearLayout layout = ActivityUtils.findViewById(v, R.id.layout_articles);
                        // Existing rows are removed first so a repeated response does not append
                        // duplicates.
                        layout.removeAllViews();
                        JSONArray ja = jo.getJSONArray("message");
                        for (int i = 0; i < ja.length(); i++) {
                            jo = ja.getJSONObject(i);
                            if (i == 0) {
                                // The first article is previewed in the embedded web view
                                User user = Constant.getMe(HomeActivity.this);
                                int uid = -1;
                                if (user != null)
                                    uid = user.getId();
                                String url = jo.getString("url");
                                if (!url.contains("?"))
                                    url += "?";
                                else
                                    url += "&";
                                url += "fuid=" + uid;
                                // The preview URL also carries reply=false, which the row and list
                                // clicks do not add.
                                url += "&reply=false";
                                webView.loadUrl(url);
                            }
                            View view = LayoutInflater.from(HomeActivity.this).inflate(R.layout.item_article_home, null, false);
                            TextView tv_title = ActivityUtils.findViewById(view, R.id.tv_title);
                            TextView tv_date = ActivityUtils.findViewById(view, R.id.tv_date);

                            // The row keeps the raw URL as its tag; the user id is appended at
                            // click time, so a login made after loading is still picked up.
                            view.setTag(jo.getString("url"));
                            tv_title.setText(jo.getString("title"));
                            tv_date.setText(MathUtils.timeFormat(jo.getLong("time")));
                            layout.addView(view);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Object obj = v.getTag();
                                    // Rows without a tag are ignored rather than opening an empty
                                    // URL.
                                    if (obj != null) {
                                        String url = (String) obj;
                                        User user = Constant.getMe(HomeActivity.this);
                                        int uid = -1;
                                        if (user != null)
                                            uid = user.getId();
                                        if (!url.contains("?"))
                                            url += "?";
                                        else
                                            url += "&";
                                        url += "fuid=" + uid;
                                        Intent intent = new Intent(HomeActivity.this, BrowserActivity.class);
                                        intent.putExtra("url", url);
                                        startActivity(intent);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures here are only logged, so the home page keeps whatever it showed
                    // before.
                    Log.e("错误", "错误内容：" + e.getMessage());
                }
            }
        });

        HTTPRequest.GET(this, Constant.URL.URL_CATEGORY, null, new onRequestOverListener() {
            @Override
            public void onRequestOver(String result) {
                try {
                    JSONObject jo = new JSONObject(result);
                    if (jo.getBoolean("state")) {
                        JSONArray ja = jo.getJSONArray("message");

                        for (int i = 0; i < ja.length(); i++) {
                            jo = ja.getJSONObject(i);
                            String name = jo.getString("name");
                            int id = jo.getInt("id");
                            // Category ids 1 to 6 fill the six button labels, the same ids the
                            // button handlers below pass to startAsk; any other id, including the
                            // free category 7, leaves the labels alone.
                            if (id == 1) {
                                TextView tv_name = ActivityUtils.findViewById(v, R.id.tv_basic);
                                tv_name.setText(name);
                            } else if (id == 2) {
                                TextView tv_wealth = ActivityUtils.findViewById(v, R.id.tv_wealth);
                                tv_wealth.setText(name);
                            } else if (id == 3) {
                                TextView tv_marriage = ActivityUtils.findViewById(v, R.id.tv_marriage);
                                tv_marriage.setText(name);
                            } else if (id == 4) {
                                TextView tv_work = ActivityUtils.findViewById(v, R.id.tv_work);
                                tv_work.setText(name);
                            } else if (id == 5) {
                                TextView tv_wedlock = ActivityUtils.findViewById(v, R.id.tv_wedlock);
                                tv_wedlock.setText(name);
                            } else if (id == 6) {
                                TextView tv_special = ActivityUtils.findViewById(v, R.id.tv_special);
                                tv_special.setText(name);
                            }
                        }
                    } else
                        Toast.makeText(HomeActivity.this, jo.getString("message") + "，请重试", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(HomeActivity.this, "错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initHistory(View v) {

        tv_tip_history = ActivityUtils.findViewById(v, R.id.tv_tip_history);
        spinner = ActivityUtils.findViewById(v, R.id.spinner);
        tvSpinnerTip = ActivityUtils.findViewById(v, R.id.tvSpinnerTip);
        listHistory = ActivityUtils.findViewById(v, R.id.listView);
        // Pulling down stamps the current time as the last-updated label and reloads everything
        // through initData, whose order callback calls onRefreshComplete to end the gesture.
        listHistory.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(
                        getApplicationContext(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                initData();
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The tip text comes from R.array.category at the same position, so that array
                // must have at least as many entries as the spinner.
                String[] arr = HomeActivity.this.getResources().getStringArray(R.array.category);
                tvSpinnerTip.setText(arr[position]);
                // Changing the selection re-filters the already loaded orders without a network
                // request.
                showOrders();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setSelection() {
        // Every tab is reset to its normal icon and grey text first, so exactly one tab stays
        // highlighted after the branch below.
        ic_home.setImageResource(R.mipmap.ic_home_normal);
        tv_home.setTextColor(0xff333333);
        ic_history.setImageResource(R.mipmap.ic_history_normal);
        tv_history.setTextColor(0xff333333);
        ic_article.setImageResource(R.mipmap.ic_article_normal);
        tv_article.setTextColor(0xff333333);
        // Page indices match the order of the list built in initView.
        if (viewPager.getCurrentItem() == 0) {
            ic_home.setImageResource(R.mipmap.ic_home_selected);
            tv_home.setTextColor(0xff223C83);
            tv_title.setText("预测殿堂");
        } else if (viewPager.getCurrentItem() == 1) {
            ic_history.setImageResource(R.mipmap.ic_history_selected);
            tv_history.setTextColor(0xff223C83);
            tv_title.setText("历史预测");
        } else if (viewPager.getCurrentItem() == 2) {
            ic_article.setImageResource(R.mipmap.ic_article_selected);
            tv_article.setTextColor(0xff223C83);
            tv_title.setText("精选文章");
        }
    }

    /**
     * The on...Click methods take a View and are public, the form used for click handlers named in
     * a layout.
     */
    public void onSettingClick(View view) {
        startActivity(new Intent(this, SettingActivity.class));
    }

    public void onArticleClick(View view) {
        viewPager.setCurrentItem(2, true);
    }

    public void onHistoryClick(View view) {
        viewPager.setCurrentItem(1, true);
    }

    public void onHomeClick(View view) {
        viewPager.setCurrentItem(0, true);
    }

    /**
     * Each category button passes its fixed category id to startAsk; 1 to 6 here and 7 for the
     * free order.
     */
    public void onNormalClick(View view) {
        startAsk(1);
    }

    public void onWealthClick(View view) {
        startAsk(2);
    }

    public void onMarriageClick(View view) {
        startAsk(3);
    }

    public void onWorkClick(View view) {
        startAsk(4);
    }

    public void onWedlockClick(View view) {
        startAsk(5);
    }

    public void onSpecialClick(View view) {
        startAsk(6);
    }

    public void onFreeClick(View view) {
        startAsk(7);
    }

    /**
     * The loading bar is shown before any request, and each path clears it: the check callback for
     * cid 7 or showMoneyDialog's callback for every cid.
     */
    private void startAsk(final int cid) {
        showLoading();
        if (cid == 7) {
            String deviceId = DeviceUtils.getImei(this);
            Bundle bundle = new Bundle();
            bundle.putString("imei", deviceId);
            // For the free category the device is checked first; only a count of 0 goes on to
            // showMoneyDialog, anything else gets the already-used toast.
            HTTPRequest.POST(this, Constant.URL.URL_CHECK, bundle, new onRequestOverListener() {
                @Override
                public void onRequestOver(String result) {
                    try {
                        dismissLoading();
                        JSONObject jo = new JSONObject(result);
                        if (jo.getBoolean("state")) {
                            int num = jo.getInt("message");
                            if (num == 0)
                                showMoneyDialog(cid);
                            else
                                Toast.makeText(HomeActivity.this,
                                        "您已经进行过了首单预测", Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(HomeActivity.this, jo.getString("message") + "，请重试", Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(HomeActivity.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });


        } else
            showMoneyDialog(cid);
    }

    /**
     * Fetches the category list afresh and opens PostActivity with the id, description, price and
     * name of the entry matching cid; with no match nothing opens, and each matching entry starts
     * its own activity.
     */
    private void showMoneyDialog(final int cid) {
        HTTPRequest.GET(this, Constant.URL.URL_CATEGORY, null, new onRequestOverListener() {
            @Override
            public void onRequestOver(String result) {
                try {
                    dismissLoading();
                    JSONObject jo = new JSONObject(result);
                    if (jo.getBoolean("state")) {
                        JSONArray ja = jo.getJSONArray("message");
                        for (int i = 0; i < ja.length(); i++) {
                            jo = ja.getJSONObject(i);
                            if (jo.getInt("id") == cid) {
                                Intent intent = new Intent(HomeActivity.this, PostActivity.class);
                                intent.putExtra("category", cid);
                                intent.putExtra("description", jo.getString("description"));
                                // The price is read as a double, so the server may send it as an
                                // integer or a decimal.
                                intent.putExtra("price", jo.getDouble("price"));
                                intent.putExtra("cname", jo.getString("name"));
                                startActivity(intent);
                            }
                        }
                    } else
                        Toast.makeText(HomeActivity.this, jo.getString("message") + "，请重试", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(HomeActivity.this, "错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate too, so on first launch the order and article requests are sent
        // twice.
        initData();
    }

    @Override
    public void onBackPressed() {
        // Two presses within 1500 ms send the user to the launcher instead of finishing the
        // activity; a press at 0 ms shows the toast, and a second press at 1000 ms leaves.
        if(System.currentTimeMillis() - lastBackTime < 1500) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        } else {
            Toast.makeText(this, "再点一次退出应用", Toast.LENGTH_SHORT).show();
        }
        // Updated on every press, so a third press soon after the second still counts as a quick
        // repeat.
        lastBackTime = System.currentTimeMillis();
    }

    private void checkUpdate() {
        // Update checks are handed to the Bugly Beta module.
        Beta.checkUpgrade();
    }

    /**
     * Compares the installed versionName with the server's "version" ignoring case; any
     * difference, higher or lower, offers the update, and the package lookup or missing keys throw
     * to the caller.
     */
    private void showDialog (JSONObject jo) throws Exception {
        PackageManager pm = getPackageManager();
        PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
        String versionName = pi.versionName;
        if(!versionName.equalsIgnoreCase(jo.getString("version"))){
            final String url = jo.getString("url");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("新版本（"+ jo.getString("version") + "）提示");
            builder.setMessage(Html.fromHtml(jo.getString("description")));
            builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    download(HomeActivity.this, url);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void download(Context context, String url) {
        String path = Constant.getCacheFolder();
        File file = new File(path);
        // A plain file sitting where the cache folder should be is deleted so the folder can be
        // created in its place.
        if(file.isFile())
            Log.e("delete file", "" + file.delete());
        if(!file.exists())
            Log.e("make folder",""+ file.mkdirs());
        File f = new File(url);
        // The local name is the last path segment of the URL, as File.getName reads it, joined to
        // the cache folder path.
        String filePath = path + f.getName();
        File downloadFile = new File(filePath);
        // An earlier copy with the same name is removed so the new download does not land on top
        // of it.
        if(downloadFile.exists())
            downloadFile.delete();
        View viewProgressBar = View.inflate(context, R.layout.progressbar, null);
        final ProgressBar progressBar = ActivityUtils.findViewById(viewProgressBar, R.id.progressBar);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(viewProgressBar);
        builder.setMessage("下载进度0%");
        builder.setTitle("正在下载...");
        // The progress dialog cannot be cancelled, so it stays until the download callback
        // dismisses it.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();

        HTTPRequest.fileDownload(url, path, false, new onFileDownloadListener() {
            @Override
            public void onDownloadOver(String result) {
                dialog.dismiss();
                // The downloaded file is handed to OpenFile with the path the callback reports.
                OpenFile.open(HomeActivity.this, result);
            }

            @Override
            public void onDownloading(int max, int progress) {
                progressBar.setMax(max);
                progressBar.setProgress(progress);
                // Progress is turned into a percentage in double arithmetic: 512 of 2048 gives
                // 25.0, which passes through MathUtils.halfUp before being shown.
                double percent = 100 * ((double) progress / max);
                dialog.setMessage("下载进度" + MathUtils.halfUp(percent) + "%");
            }
        });
    }

    public void onSpinnerClick(View view) {
        // Lets a tap on a surrounding view open the spinner's dropdown as if the spinner itself
        // had been tapped.
        spinner.performClick();
    }
}

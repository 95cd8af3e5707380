/*
 * Builds and drives a web page inside a BaseDialog, with a tab bar, an action bar and footer
 * navigation. The constructor loads stored tabs, inflates the views, sets a back handler on the
 * dialog and loads the home URL. Clicks and tab checks change homeUrl or move through WebView
 * history, setting navigating or goingBack for the helper classes. payWithAlipay and
 * payWithUnionPay each allow one request at a time through a flag that finishAlipayRequest or
 * finishUnionPayRequest clears. One lazily created loading dialog serves every show and dismiss
 * call.
 */
package com.dorrevik.pay;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorrevik.Dorrevik;
import com.dorrevik.activity.SdkActivity;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.to.WebTabTO;
import com.dorrevik.url.SdkUrlBuilder;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;
import com.dorrevik.widget.base.BaseDialog;
import com.dorrevik.widget.base.ResizeLinearLayout;
import com.dorrevik.widget.loading.LoadingDialog;
import com.loopj.android.http.AsyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * 网页支付页面管理类
 */
public final class WebPayView implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Prefixes stripped from quickpay URLs; whatever is left is used as request parameters.
     */
    private static final String ALIPAY_URL_PREFIX = "http://quickpay_alipay:";
    private static final String UNIONPAY_URL_PREFIX = "http://quickpay_udpay:";
    private static final int MODE_FIRST = 1;
    private static final int MODE_SECOND = 2;
    private static final String ZERO_CODE = "00";

    ImageView goBackButton; //网页返回前一页
    LinearLayout footerBar; //网页底部导航栏
    WebView webView; //网页主视图
    RadioGroup titleBar;  //网页标题栏
    private ResizeLinearLayout rootView; //整个页面主视图
    String currentUrl;
    LoadingDialog loadingDialog;  //网页加载载入动画
    boolean navigating = false; //是否首页或首页切换
    boolean goingBack = false;  //是否按下返回或前进
    Handler handler = null;
    Runnable clearHistoryTask = new PageHistoryUpdater(this); //首页或标签页加载完成后清除历史
    ImageView goForwardButton; //网页向前一页
    String resultText;
    /**
     * Each flag is set when its request starts and cleared only through finishUnionPayRequest or
     * finishAlipayRequest.
     */
    boolean unionPaying = false;  //是否正在进行银联支付
    boolean alipaying = false;  //是否正在进行支付宝支付
    BaseDialog dialog; //承载页面的对话框
    List<WebTabTO> tabs;  //网页标签页
    static String alipayParameters;  //Alipay 参数
    String lastUrl;  //标签页标题, 页面开始加载时记下

    private TextView titleView; //网页标题
    Context context;  //上下文对象
    private Resources resources; //资源上下文
    private String homeUrl;  //网页首页url
    private TextView countView; //网页未读消息数目
    private ImageView homeButton; //网页到首页
    private ImageView refreshButton;  //网页刷新
    private View menuGroup;    //网页右上角菜单

    /**
     * 构造函数
     */
    public WebPayView(Context context, BaseDialog dialog, String url, String title,
                      boolean showMenu, boolean showNav) {
        this.context = context; //初始化上下文
        resources = this.context.getResources(); //得到资源Resources对象
        this.dialog = dialog;    //承载页面的对话框
        homeUrl = url;    //初始化网页home url
        // Must be loaded before initViews, because initTabs builds the tab bar from this list.
        tabs = DatabaseUtil.getInstance(this.context).queryTabs(4); //初始化网页tab分页数据
        handler = new Handler(new BarVisibilityCallback(this));
        initViews();  //初始化界面组件
        dialog.setBackHandler(new PageBackHandler(this));  //网页回退管理器
        // Set after initViews, so this title replaces the one a checked home tab set through
        // onCheckedChanged.
        titleView.setText(title);  //网页标题
        // Loads homeUrl again even when a checked home tab has already started loading it.
        webView.loadUrl(homeUrl);  //网页url加载
        int count = Dorrevik.getInstance().getNewMsgNum(); //得到未读消息数目
        setMessageCount(count); //未读消息数目显示
        menuGroup.setVisibility(showMenu ? View.VISIBLE : View.INVISIBLE); //右上角菜单显示
        titleBar.setVisibility(showNav ? View.VISIBLE : View.GONE);  //网页标签显示
    }

    /**
     * 得到网页标签宽度，最多按5个标签平分屏幕宽度
     */
    private int computeTabWidth(int dataCount) {
        // Screen width is split evenly over at most five tabs: 1080 px gives 360 each for 3 tabs
        // and 216 each for 8, so tabs past five don't fit one screen width. dataCount must be
        // positive, since 0 throws ArithmeticException.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        if (dataCount <= 5) {
            return width / dataCount;
        } else {
            return width / 5;
        }
    }

    /**
     * 对quickpay协议中的支付宝部分进行处理，通知SDK产品进行支付宝支付
     */
    final boolean payWithAlipay(Context context, String url) {
        // Strips the prefix, then reads the rest's ISO-8859-1 bytes back as UTF-8, which recovers
        // UTF-8 text that had been decoded as Latin-1; if that charset is missing, params keep the
        // raw value.
        String params = url.replace(ALIPAY_URL_PREFIX, "");
        try {
            params = new String(params.getBytes("ISO-8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A request already in flight, or no network, only hides the loading dialog; otherwise
        // alipaying is set before the request and NetworkCallback receives the reply.
        if (alipaying) {
            dismissLoading();
        } else {
            if (!Util.checkNet(context)) {
                dismissLoading();
            } else {
                alipaying = true;
                new StringBuilder().append(SdkUrlBuilder.getPayAsyncUrl()).append("?act=getquickpay_alipay&")
                        .append(params).append(SdkUrlBuilder.getCommonParams());
                new AsyncHttpClient().get(url, new NetworkCallback(this));
            }
        }
        return true;
    }

    /**
     * 在actionBar上显示未读消息数目
     */
    private void setMessageCount(int count) {
        // Counts above 99 show as 99+, so 150 shows 99+; zero or less hides the badge, though its
        // text is still set.
        if (countView != null) {
            if (count > 99) {
                countView.setText("99+");
            } else {
                countView.setText(count + "");
            }
            countView.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * 对quickpay协议中的银联部分进行处理，通知SDK产品进行银联支付
     */
    final boolean payWithUnionPay(Context context, String url) {
        // Same prefix stripping and re-decoding as payWithAlipay, except that any exception keeps
        // the raw params.
        String params = url.replace(UNIONPAY_URL_PREFIX, "");
        try {
            params = new String(params.getBytes("ISO-8859-1"), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A busy request or no network does nothing here, and no loading dialog is hidden;
        // otherwise unionPaying is set first and UnionPayCallback receives the reply.
        if (!unionPaying && Util.checkNet(context)) {
            unionPaying = true;
            new StringBuilder().append(SdkUrlBuilder.getPayAsyncBaseUrl()).append("?act=getquickpay_udpay&")
                    .append(params).append(SdkUrlBuilder.getCommonParams());
            // 网络请求
            new AsyncHttpClient().get(url, new UnionPayCallback(this));
        }
        return true;
    }

    /**
     * 初始化网页界面组件
     */
    private void initViews() {
        rootView = (ResizeLinearLayout) LayoutInflater.from(context).inflate(R.layout.dcn_common_web, null);
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // The listener gets the screen height measured once, here.
        rootView.onResizeListener = new KeyboardVisibilityListener(this, screenHeight);
        menuGroup = rootView.findViewById(R.id.dcn_actionbar_menu_group);
        menuGroup.setOnClickListener(this);
        rootView.findViewById(R.id.dcn_actionbar_btn_back_game).setOnClickListener(this);
        titleView = (TextView) rootView.findViewById(R.id.dcn_actionbar_tv_title);
        countView = (TextView) rootView.findViewById(R.id.dcn_actionbar_tv_count);
        webView = (WebView) rootView.findViewById(R.id.dcn_common_wv_content);
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        String userAgentString = settings.getUserAgentString();
        // Drops the Mozilla/5.0 token from the default user agent and keeps the rest.
        settings.setUserAgentString(userAgentString.replace("Mozilla/5.0", ""));
        // Without a connected network the page prefers cached content before the network; this is
        // decided once, at construction.
        if (Util.hasConnectedNetwork(context)) {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setWebViewClient(new WebPayViewClient(this));
        webView.setWebChromeClient(new PayWebChromeClient(this));
        webView.addJavascriptInterface(new ClipboardHelper(this), "androidtojs");
        footerBar = (LinearLayout) rootView.findViewById(R.id.dcn_ll_web_footer_bar);
        goBackButton = (ImageView) rootView.findViewById(R.id.dcn_footerbar_iv_go_back);
        goBackButton.setOnClickListener(this);
        homeButton = (ImageView) rootView.findViewById(R.id.dcn_footerbar_iv_home);
        homeButton.setOnClickListener(this);
        refreshButton = (ImageView) rootView.findViewById(R.id.dcn_footerbar_iv_refresh);
        refreshButton.setOnClickListener(this);
        goForwardButton = (ImageView) rootView.findViewById(R.id.dcn_footerbar_iv_go_forward);
        goForwardButton.setOnClickListener(this);
        // Must come after the webView and titleView setup, because checking the home tab fires
        // onCheckedChanged, which loads into webView and sets the title.
        initTabs();
    }

    /**
     * 显示支持过程的正在处理的Dialog的实现
     */
    void showLoading(String msg) {
        // One LoadingDialog is made on first use and reused, so repeated calls only change its
        // text and never stack dialogs.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.setOnCancelListener(new PageCancelListener(this));
        }
        loadingDialog.setLoadingText(msg);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * 初始化网页标签页
     */
    private void initTabs() {
        titleBar = (RadioGroup) rootView.findViewById(R.id.dcn_rg_web_title_bar);
        LayoutInflater inflater = LayoutInflater.from(context);
        int tabsSize = tabs.size();
        // With no stored tabs the bar stays empty, so the divisions below run only for a positive
        // count.
        if (tabsSize > 0) {
            int tabWidth;
            int width = context.getResources().getDisplayMetrics().widthPixels;
            if (tabsSize <= 5) {
                tabWidth = width / tabsSize;
            } else {
                tabWidth = width / 5;
            }
            // The underline is three fifths of the tab width and Util.getInt(context, 5) high, so
            // a 360 px tab gets a 216 px underline.
            int drawableW = tabWidth * 3 / 5;
            int drawableH = Util.getInt(context, 5);
            for (int i = 0; i < tabsSize; i++) {
                WebTabTO tabModel = tabs.get(i);
                RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.dcn_web_title_bar_item, null);
                // The id is the list index, and the tag holds the WebTabTO that onCheckedChanged
                // reads back.
                radioButton.setId(i);
                radioButton.setLayoutParams(new RadioGroup.LayoutParams(tabWidth, RadioGroup.LayoutParams.MATCH_PARENT));
                Drawable drawable = resources.getDrawable(R.drawable.dcn_web_title);
                drawable.setBounds(0, 0, drawableW, drawableH);
                radioButton.setCompoundDrawables(null, null, null, drawable);
                radioButton.setText(tabModel.title);
                radioButton.setTag(tabModel);
                radioButton.setOnCheckedChangeListener(this);
                // The tab whose URL matches homeUrl, ignoring case, starts checked. The listener
                // is already set, so this fires onCheckedChanged and loads that tab at once; if
                // several match, the group keeps the last one added.
                if (homeUrl.equalsIgnoreCase(tabModel.url)) {
                    radioButton.setChecked(true);
                }
                titleBar.addView(radioButton);
            }
        }
    }

    /**
     * 关闭承载页面的对话框
     */
    boolean dismissDialog() {
        // Closes the dialog only if it is showing and returns true either way, which
        // payResultSuccess passes on.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        return true;
    }

    /**
     * 支付结果返回后关闭用户中心
     */
    final boolean payResultSuccess() {
        return dismissDialog();
    }

    final void finishAlipayRequest() {
        alipaying = false;
    }

    final void finishUnionPayRequest() {
        unionPaying = false;
    }

    /**
     * 首页或标签页切换加载完成, 历史已清除
     */
    final void onHistoryCleared() {
        navigating = false;
    }

    /**
     * LoadingDialog消除化的实现
     */
    final void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public final View getView() {
        return rootView;
    }

    /**
     * 开启新线程进行Alipay支付
     */
    public final void pay(Context context2) {
        // The task runs on a new thread, and the loading dialog is hidden right after the thread
        // starts, without waiting for the payment.
        AlipayPayTask payTask = new AlipayPayTask(this, context2);
        // 必须异步调用
        Thread payThread = new Thread(payTask);
        payThread.start();
        dismissLoading();
    }

    /**
     * 设置标题
     */
    public final void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the newly checked tab acts; the uncheck event of the previous tab is ignored.
        if (isChecked && buttonView instanceof RadioButton) {
            WebTabTO tabModel = (WebTabTO) buttonView.getTag();
            // navigating is set and any pending clearHistoryTask removed before the load, so a
            // history clear queued for the previous page does not run for this switch. The tab URL
            // becomes homeUrl, which the home button uses.
            navigating = true;
            webView.removeCallbacks(clearHistoryTask);
            homeUrl = tabModel.url;
            webView.loadUrl(homeUrl);
            setTitle(tabModel.title);
        }
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dcn_actionbar_btn_back_game) {
            dismissLoading();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } else if (id == R.id.dcn_actionbar_menu_group) {
            // Opens SdkActivity with KEY_POSITION set to 8, then closes the hosting dialog.
            Intent intent = new Intent();
            intent.putExtra("KEY_POSITION", 8);
            intent.setClass(context, SdkActivity.class);
            context.startActivity(intent);
            dialog.dismiss();
        } else if (id == R.id.dcn_footerbar_iv_go_back) {
            // Back and forward both set goingBack before moving through history, so code that
            // reads the flag treats either as a history move.
            goingBack = true;
            webView.goBack();
        } else if (id == R.id.dcn_footerbar_iv_home) {
            // Home loads the current homeUrl, which is the last tab chosen and not always the
            // constructor URL.
            navigating = true;
            webView.loadUrl(homeUrl);
        } else if (id == R.id.dcn_footerbar_iv_refresh) {
            webView.reload();
        } else if (id == R.id.dcn_footerbar_iv_go_forward) {
            goingBack = true;
            webView.goForward();
        }
    }
}

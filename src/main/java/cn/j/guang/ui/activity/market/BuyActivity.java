/*
 * Shows a purchase page inside an embedded WebView, with the URL, open mode, bid URL and item id
 * taken from the launching intent. onCreate sets the layout and calls openPage. openPage uses the
 * open mode to decide whether to add a browser button or hand the URL to an external viewer, then
 * records an item click and calls loadUrl. loadUrl installs a WebViewClient that keeps every
 * navigation inside the view, hides the progress bar when a page finishes, and adjusts a tagged
 * page element on pages whose URL matches a configured prefix. The back, forward and refresh
 * buttons and the hardware back key move through the WebView history, and after each button click
 * the back and forward backgrounds are redrawn from canGoBack and canGoForward.
 */
package cn.j.guang.ui.activity.market;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.j.guang.R;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.web.assist.WebJsInterfaceBase;
import cn.j.guang.library.web.assist.FileChooserChromeClient;
import cn.j.guang.ui.activity.BaseFooterActivity;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.shop.DetailEntity;
import cn.obrovel.business.service.StatsRecorder;

/**
 * 每日去购买
 */
public class BuyActivity extends BaseFooterActivity implements View.OnClickListener {
	private WebView webView = null;
	private ProgressBar progressBar = null;
	private TextView noDataView = null;
	private Button upButton = null;
	private Button downButton = null;
	private Button refreshButton = null;
	/**
	 * These four values come from GoTaobaoActivity.openBuyActivity. openType, bidUrl and itemId
	 * are only put when both openType and bidUrl are non-empty, so otherwise they are null here.
	 */
	private String url = null;
	private String openType = null;
	private String bidUrl = null;
	private String itemId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_buy);

		this.url = getIntent().getStringExtra("buy-url");
		this.openType = getIntent().getStringExtra("buy-openType");
		this.bidUrl = getIntent().getStringExtra("buy-bidUrl");
		this.itemId = getIntent().getStringExtra("itemId");
		// Cookies are enabled through the process-wide CookieManager before the first load, so
		// pages in the WebView can set them.
		CookieManager.getInstance().setAcceptCookie(true);
		// openPage uses webView, progressBar and noDataView, so initWidget must already have
		// assigned them by this point.
		this.openPage();
	}

	@Override
	protected void initHeader() {
		showTitle("");
		// Swaps the default left title layout for the buy-specific one, whose click closes this
		// activity.
		this.findViewById(R.id.common_title_left_layout_buy).setVisibility(View.VISIBLE);
		this.findViewById(R.id.common_title_left_layout).setVisibility(View.GONE);
		this.findViewById(R.id.common_title_left_layout_buy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BuyActivity.this.finish();
			}
		});
	}

	protected void showRightButton(View.OnClickListener clickListener) {
		// Only openPage calls this, in ADDBUTTON mode, to reveal the right title button and attach
		// its listener.
		View rightLayout = this.findViewById(R.id.common_right_buy_layout_button);
		rightLayout.setVisibility(View.VISIBLE);
		rightLayout.setOnClickListener(clickListener);
	}

	@Override
	@SuppressLint("JavascriptInterface")
	@SuppressWarnings("deprecation")
	protected void initWidget() {
		this.webView = (WebView) this.findViewById(R.id.activity_webview_view);
		this.progressBar = (ProgressBar) this.findViewById(R.id.activity_buy_loading);
		this.noDataView = (TextView) this.findViewById(R.id.activity_buy_nohave_data);
		this.upButton = (Button) this.findViewById(R.id.activity_webview_up);
		this.downButton = (Button) this.findViewById(R.id.activity_webview_down);
		this.refreshButton = (Button) this.findViewById(R.id.activity_webview_refresh);
		this.webView.getSettings().setSupportZoom(false);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setDomStorageEnabled(true);
		this.webView.getSettings().setJavaScriptEnabled(true);
		// Every request uses this fixed user agent string instead of the device default.
		this.webView.getSettings()
				.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.2.2; zh-cn; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
		// LOAD_NO_CACHE makes each load fetch from the network instead of using cached copies.
		this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Page scripts can reach SourceJsInterface as the global object local_obj.
		this.webView.addJavascriptInterface(new SourceJsInterface(), "local_obj");
		this.webView.setWebChromeClient(new FileChooserChromeClient());
	}

	@Override
	protected void initListener() {
		this.upButton.setOnClickListener(this);
		this.downButton.setOnClickListener(this);
		this.refreshButton.setOnClickListener(this);
	}

	/**
	 * This hook is called by loadUrl with the URL right after each load starts. It is empty here,
	 * so it only does something when overridden.
	 */
	protected void onLoadUrl(String url) {

	};

	private void openPage() {
		// A null, empty or NORMAL open mode skips the whole block, so only the click record and
		// load below run; CHECKPAGE and unrecognised modes behave the same way.
		if (!TextUtils.isEmpty(this.openType) && !this.openType.equals(DetailEntity.NORMAL)) {
			if (this.openType.equals(DetailEntity.ADDBUTTON)) {
				this.showRightButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openInBrowser();
					}
				});
			} else if (this.openType.equals(DetailEntity.OPENBROWSER)) {
				this.openInBrowser();
				// finish() only schedules the activity to close. Execution continues, so the click
				// is still recorded and loadUrl still runs below.
				this.finish();
			} else if (this.openType.equals(DetailEntity.CHECKPAGE)) {

			}
		}
		StatsRecorder.recordItemClick(this, this.bidUrl, this.itemId, ActionFrom.Detail);
		this.loadUrl(this.url);
	}

	private void openInBrowser() {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		// The original start URL is opened, not the page the WebView is currently showing.
		intent.setData(Uri.parse(this.url));
		startActivity(intent);
	}

	/**
	 * 加载页面
	 * 
	 * @param url
	 */
	private void loadUrl(String url) {
		// A null or empty URL only shows the no-data text. No client is installed and the progress
		// bar keeps its current visibility.
		if (TextUtils.isEmpty(url)) {

			this.noDataView.setVisibility(View.VISIBLE);
		} else {

			// 让加载的进度条出现
			this.progressBar.setVisibility(View.VISIBLE);

			// 隐藏无数据提示
			this.noDataView.setVisibility(View.GONE);
			// A new client is installed on every call, so a refresh replaces the previous one.
			this.webView.setWebViewClient(new WebViewClient() {

				// 证书错误时取消加载
				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					handler.cancel();
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// The WebView's error description is appended to the fixed failure text.
					Toast.makeText(getApplicationContext(), "页面加载失败！" + description, Toast.LENGTH_SHORT).show();
				}

				@Override
				// 页面加载完成
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// The tag stays empty unless the URL starts with one of the two prefixes kept
					// in PrefUtils; the defaults are used when nothing is stored.
					String tag = "";
					if (url.startsWith(PrefUtils.getString("tbPrefix", "http://h5.m.taobao.com/"))) {
						tag = PrefUtils.getString("tbTag", "smartAd");
						progressBar.setVisibility(View.GONE);
					} else if (url.startsWith(PrefUtils.getString("tmallPrefix", "http://a.m.tmall.com/"))) {
						tag = PrefUtils.getString("tmallTag", "smartAd");
						progressBar.setVisibility(View.GONE);
					}
					// For example, with default settings a URL starting with the tmallPrefix
					// default gets the tmallTag default "smartAd".
					if (!TextUtils.isEmpty(tag)) {
						try {
							// The script is injected one second after the callback fires; an
							// interruption during the wait is ignored.
							Thread.sleep(1000);
						} catch (Exception e) {
						}
						// With tag "smartAd" this becomes
						// javascript:smartAd.style.position="relative", which refers to the
						// element through the global name the tag gives.
						String js = "javascript:" + tag + ".style.position=\"relative\"";
						view.loadUrl(js);
					}
					// The progress bar is hidden for every finished page, whether or not its URL
					// matched a prefix.
					progressBar.setVisibility(View.GONE);
				}

				// 当打开新的链接时会被调用
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Loading the URL into the same view and returning true keeps every link
					// inside this WebView instead of handing it to another app.
					view.loadUrl(url);
					return true;
				}

			});
			// 加载页面
			this.webView.loadUrl(url);
			this.onLoadUrl(url);
		}
	}

	/**
	 * 更新上一页和下一页的按钮
	 */
	private void updateNavButtons() {
		// 更新上一页的按钮
		if (this.webView.canGoBack()) {
			// The "_up" drawables mark that a direction is available and the "_down" drawables
			// mark that it is not; the forward button follows the same rule.
			this.upButton.setBackgroundResource(R.drawable.activity_webview_last_up);
		} else {
			this.upButton.setBackgroundResource(R.drawable.activity_webview_last_down);
		}
		// 更新下一页的按钮
		if (this.webView.canGoForward()) {
			this.downButton.setBackgroundResource(R.drawable.activity_webview_next_up);
		} else {
			this.downButton.setBackgroundResource(R.drawable.activity_webview_next_down);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 上一页
		case R.id.activity_webview_up:
			this.webView.goBack();
			break;
		// 下一页
		case R.id.activity_webview_down:
			this.webView.goForward();
			break;
		// 刷新页面
		case R.id.activity_webview_refresh:
			// Refresh reloads the original start URL through loadUrl, not the page currently
			// shown, and this installs a fresh client.
			this.loadUrl(this.url);
			break;
		default:
			break;
		}
		// 更新上一页和下一页的按钮
		this.updateNavButtons();
	}

	/**
	 * 点击回退键，返回上一页
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first steps back through WebView history. Only when no history is left does
		// the default handling run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
			this.webView.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * This bridge is registered as local_obj. Its showSource accepts HTML passed from a page
	 * script and does nothing with it.
	 */
	final class SourceJsInterface extends WebJsInterfaceBase {
		@JavascriptInterface
		public void showSource(String html) {
		}
	}

}

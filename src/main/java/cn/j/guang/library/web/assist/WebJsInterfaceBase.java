package cn.j.guang.library.web.assist;

/**
 * Base of the objects the app hands to WebView.addJavascriptInterface. Pages see only the
 * subclass methods marked with @JavascriptInterface.
 */
public abstract class WebJsInterfaceBase {
}

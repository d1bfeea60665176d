package cn.j.hers.business.model;

/**
 * 从哪里打开,用于记录行为
 */
@Deprecated
public enum ActionFrom {
    Unknown, // 未知
    Stream,// 活动流
    List,// 列表
    Detail,// 内容详情
    Favorite,// 排行榜
    Shake,// 摇一摇
    My,// 自己
    Notice,// 通知/授权
    Dressing,// 妆容模型
    Nav,// 直接打开
    Splash,// 启动页
    Webview,// WebView页
}

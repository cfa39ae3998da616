// Stand-in for Umeng's share platform enum (com.umeng.socialize.bean.SHARE_MEDIA): only the
// platforms the app uses.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, WEIXIN, WEIXIN_CIRCLE
}

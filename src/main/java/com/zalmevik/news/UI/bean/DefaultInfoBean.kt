/*
 * Serializable holder for one info string that, unlike AvatarUrlBean, can be reassigned.
 */
package com.zalmevik.news.UI.bean

import java.io.Serializable

data class DefaultInfoBean (
    var info:String
):Serializable

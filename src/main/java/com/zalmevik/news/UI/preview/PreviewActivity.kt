package com.zalmevik.news.UI.preview

import com.previewlibrary.GPreviewActivity

/**
 * The photo preview screen NewsWebActivity opens; paging and dots come from GPreviewActivity.
 */
class PreviewActivity : GPreviewActivity()

/*
 * Declares an empty marker interface with no members to implement.
 */
package com.zalmevik.news.http.remote

interface NetResultMarker

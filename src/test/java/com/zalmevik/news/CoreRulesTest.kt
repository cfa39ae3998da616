/*
 * Checks the common building blocks without launching any screen: SessionStore's session and
 * search-history storage, AutoExtViewGroup's row layout, and CircleImageView's drawing. Each test
 * builds its objects directly on MineApplication.instance, so none of them needs the test server.
 */
package com.zalmevik.news

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.GradientDrawable
import android.view.View
import com.quadario.common.weight.CircleImageView
import com.zalmevik.news.UI.bean.UserInfoBean
import com.zalmevik.news.base.MineApplication
import com.zalmevik.news.util2.SessionStore
import com.zalmevik.news.weight.AutoExtViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules of the common classes that the screens stand on. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    @Test
    fun sessionIsSavedReadBackAndCleared() {
        // Each test gets a new Application, so the store starts signed out.
        assertFalse(SessionStore.isLoggedIn())
        val user = UserInfoBean("Li", "", "u7", "t7", "13100000002", 1)
        SessionStore.saveUserInfo(user)
        SessionStore.saveUserToken(user.lguser_token)
        // The comparison uses UserInfoBean equality, so every field must come back unchanged.
        assertEquals(user, SessionStore.getUserInfo())
        assertTrue(SessionStore.isLoggedIn())

        SessionStore.clearUserInfo()
        assertNull(SessionStore.getUserInfo())
        assertFalse(SessionStore.isLoggedIn())
    }

    @Test
    fun searchHistoryKeepsTheTenNewestFirstWithoutRepeats() {
        (1..12).forEach { SessionStore.addSearchHistory("q$it") }
        // Twelve adds keep only ten entries, newest first: q12 down to q3, so q1 and q2 drop out.
        assertEquals((12 downTo 3).map { "q$it" }, SessionStore.getSearchHistory())

        // Re-adding q5 moves it to the front instead of storing a duplicate; removing q12 then
        // leaves nine entries.
        SessionStore.addSearchHistory("q5")
        SessionStore.removeSearchHistory("q12")
        assertEquals(listOf("q5", "q11", "q10", "q9", "q8", "q7", "q6", "q4", "q3"), SessionStore.getSearchHistory())

        // Called with no argument, the method clears the whole history.
        SessionStore.removeSearchHistory()
        assertEquals(emptyList<String>(), SessionStore.getSearchHistory())
    }

    @Test
    fun historyChipsMeasureTheRowsTheyAreLaidOutIn() {
        val app = MineApplication.instance
        val chips = AutoExtViewGroup(app, null)
        val long = View(app).apply { minimumWidth = 300; minimumHeight = 40 }
        val short = View(app).apply { minimumWidth = 50; minimumHeight = 40 }
        chips.addView(long)
        chips.addView(short)
        // A height spec of 0 means UNSPECIFIED with size 0, so the group chooses its own height.
        chips.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), 0)
        chips.layout(0, 0, 200, chips.measuredHeight)
        // The over-wide first chip fills row 0, the next one goes to row 1, and the height ends there.
        assertEquals(0, long.top)
        // The second chip's bottom equals the group's height, which shows that the group measured
        // exactly two rows.
        assertEquals(chips.measuredHeight, short.bottom)
    }

    @Test
    fun roundImageFollowsATypeChangeAtTheSameSizeAndTakesASizelessDrawable() {
        val image = CircleImageView(MineApplication.instance, null)
        // The type is set before the bitmap and the layout, then changed to 0 at the same 100×100
        // size; the drawing must follow the new type.
        image.type = 1
        image.setImageBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))
        image.layout(0, 0, 100, 100)
        image.type = 0
        val canvas = Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
        image.draw(canvas)
        // Robolectric's shadow canvas records the circles drawn on it; the first one must have a
        // radius of 50, half of the 100 px side.
        val circle = shadowOf(canvas).getDrawnCircle(0)
        assertEquals(50f, circle.radius)
        val matrix = Matrix().also { circle.paint.shader.getLocalMatrix(it) }
        // The shader's scale maps the 10 px bitmap onto the 100 px view: 100 / 10 = 10.
        assertEquals(10f, FloatArray(9).also { matrix.getValues(it) }[Matrix.MSCALE_X])

        // A GradientDrawable with no size set reports an intrinsic size of -1; this step passes as
        // long as setting it throws nothing.
        image.setImageDrawable(GradientDrawable())
    }
}

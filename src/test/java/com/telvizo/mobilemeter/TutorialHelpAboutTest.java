/*
 * Walks through the tutorial, help and about screens opened from the main menu. The tutorial test
 * builds TutorialActivity from the menu's request and checks its pages by sampling one pixel of
 * each page image. It moves between pages with synthetic touch swipes, uses the link popup for
 * copy, share and browse, and expects a final swipe to finish the activity. Native graphics mode
 * gives bitmaps real pixel data for the colour checks.
 */
package com.telvizo.mobilemeter;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.telvizo.FlingAndScrollViewer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialHelpAboutTest extends AppTest {
	private static final String LINK = "http://www.acme-meters.example/find/hhgowireless";

	@Test
	public void tutorialPagesSwipeToTheLinkAndEnd() {
		MainUiActivity main = startMain();
		shadowOf(main).clickMenuItem(R.id.menu_tutorial);
		Intent request = shadowOf(main).getNextStartedActivity();
		assertTrue(request.getBooleanExtra("Init_Data", false));
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, request).setup().get();
		idle();
		FlingAndScrollViewer pages = (FlingAndScrollViewer) tutorial.findViewById(R.id.tutorialScrollViewer);
		assertEquals(4, pages.getChildCount());
		// At (60,90), pages 0, 1 and 2 must have their blue, green and red channel respectively
		// above 150 of 255.
		assertTrue(Color.blue(pixel(pages, 0)) > 150);
		assertTrue(Color.green(pixel(pages, 1)) > 150);
		assertTrue(Color.red(pixel(pages, 2)) > 150);

		View link = tutorial.findViewById(R.id.tutorialPopup);
		swipe(pages, -1);
		// One swipe left scrolls exactly one page width, and a swipe right returns to 0. The link
		// stays hidden on the second page.
		assertEquals(pages.getWidth(), pages.getScrollX());
		assertEquals(View.INVISIBLE, link.getVisibility());
		swipe(pages, 1);
		assertEquals(0, pages.getScrollX());
		swipe(pages, -1);
		// After two more swipes left from page 0, the third page is showing and the link popup
		// becomes visible.
		swipe(pages, -1);
		assertEquals(View.VISIBLE, link.getVisibility());

		link.performClick();
		// Popup item 0 copies the link to the clipboard, item 1 shares it as text and item 2 opens
		// it with ACTION_VIEW.
		choose(0);
		ClipboardManager clipboard = (ClipboardManager) tutorial.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		link.performClick();
		choose(1);
		Intent share = shadowOf(tutorial).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("www.acme-meters.example/find/hhgowireless"));
		link.performClick();
		choose(2);
		Intent browser = shadowOf(tutorial).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(LINK, browser.getDataString());

		assertFalse(tutorial.isFinishing());
		swipe(pages, -1);
		// One more swipe left from there finishes the tutorial.
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void helpShowsTheHelpPage() {
		MainUiActivity main = startMain();
		shadowOf(main).clickMenuItem(R.id.menu_help);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Help loads the help.html asset, and its OK button finishes the screen.
		assertEquals("file:///android_asset/help.html",
				shadowOf((WebView) help.findViewById(R.id.help_web_view)).getLastLoadedUrl());
		help.findViewById(R.id.help_Ok).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void aboutShowsNameVersionAndText() {
		MainUiActivity main = startMain();
		shadowOf(main).clickMenuItem(R.id.menu_about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The title joins the app name and the version, as "Mobile Meter 1.0".
		assertEquals("Mobile Meter 1.0", text(about, R.id.appInfo));
		assertEquals(about.getString(R.string.about_content), text(about, R.id.about_info));
		about.findViewById(R.id.about_Ok).performClick();
		assertTrue(about.isFinishing());
	}

	private static int pixel(FlingAndScrollViewer pages, int page) {
		ImageView image = (ImageView) ((ViewGroup) pages.getChildAt(page)).getChildAt(0);
		// Samples pixel (60,90) of the first child image of a page. The page image must be a
		// BitmapDrawable at least 61 by 91 pixels.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(60, 90);
	}

	/** A finger moved across the pages: -1 to the left (next page), 1 to the right */
	private static void swipe(FlingAndScrollViewer pages, int direction) {
		// The swipe starts at the centre and moves a third of the width over 100 ms. On a 300 px
		// view with direction -1 it goes from 150 through 100 to 50. idle() then lets the scroll
		// settle.
		float from = pages.getWidth() / 2f;
		float to = from + direction * pages.getWidth() / 3f;
		pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 100, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, to, 100, 0));
		idle();
	}
}

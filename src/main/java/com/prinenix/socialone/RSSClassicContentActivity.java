/*
 * Content screen that fills four text views from the intent's title, date, description and link
 * extras; the description is rendered from HTML with Html.fromHtml, and the others are shown as
 * plain text.
 */
package com.prinenix.socialone;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

/**
 * RSSClassicContentActivity
 * 
 * Shows one feed entry: its title, date, text and link, from the extras RSSActivityBase.openEntry
 * passes.
 */
public class RSSClassicContentActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById can find the text views below.
		setContentView(R.layout.rss_entry_content);
		((TextView) findViewById(R.id.rss_content_title)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.rss_content_date)).setText(getIntent().getStringExtra("date"));
		// The description of an RSS item is HTML.
		((TextView) findViewById(R.id.rss_content_text)).setText(Html.fromHtml(getIntent().getStringExtra("description")));
		((TextView) findViewById(R.id.rss_content_link)).setText(getIntent().getStringExtra("link"));
	}

}

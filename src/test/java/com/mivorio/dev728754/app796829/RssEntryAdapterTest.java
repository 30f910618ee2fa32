package com.mivorio.dev728754.app796829;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RssEntryAdapterTest {
    static final String[] COLUMNS = {"_id", "title", "summary", "pubdate", "thumb", "media_link"};

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private RssEntryAdapter adapter;
    private RecyclerView list;

    @Before
    public void setUp() {
        adapter = new RssEntryAdapter(ctx,
                (cursor, i) -> calls.add("click " + i + " " + cursor.getString(cursor.getColumnIndexOrThrow("title"))),
                (cursor, i) -> calls.add("long " + i + " " + cursor.getString(cursor.getColumnIndexOrThrow("title"))),
                true, "feed");
        list = new RecyclerView(ctx);
        list.setItemAnimator(null);
        list.setLayoutManager(new LinearLayoutManager(ctx));
        list.setAdapter(adapter);
    }

    static MatrixCursor entries(Object[]... rows) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    static Object[] entry(long id, String title, String summary, String pubdate) {
        return new Object[] {id, title, summary, pubdate, null, null};
    }

    private void layout() {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        ShadowLooper.idleMainLooper();
    }

    private TextView text(int row, int id) {
        return (TextView) list.getChildAt(row).findViewById(id);
    }

    private String date(long millis) {
        return DateFormat.getMediumDateFormat(ctx).format(new Date(millis));
    }

    @Test
    public void rowsShowRenderedTitleTrimmedSummaryAndParsedDate() {
        adapter.swapCursor(entries(
                entry(1, "<b>Big</b> news<img src=\"http://example.com/a.png\">", "  \n Read all about it", "Tue, 10 Jun 2003 04:00:00 GMT"),
                entry(2, "<i>Same</i>", "Same", "2003-12-13T18:30:02Z"),
                entry(3, "Quiet", "", ""),
                entry(4, "Odd date", null, "yesterday")));
        layout();
        assertEquals(4, list.getChildCount());

        Spanned title = (Spanned) text(0, R.id.title).getText();
        assertEquals("Big news", title.toString().replace("\uFFFC", ""));
        assertEquals(1, title.getSpans(0, title.length(), StyleSpan.class).length);
        assertSame(RssEntryAdapter.placeholder, title.getSpans(0, title.length(), ImageSpan.class)[0].getDrawable());
        assertEquals("Read all about it", text(0, R.id.description).getText().toString());
        assertEquals(date(1055217600000L), text(0, R.id.date).getText().toString());
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.image)).getDrawable());

        assertEquals(View.GONE, text(1, R.id.description).getVisibility());
        assertEquals(date(1071340202000L), text(1, R.id.date).getText().toString());
        assertEquals(View.VISIBLE, text(1, R.id.date).getVisibility());
        for (int row = 2; row < 4; row++) {
            assertEquals(View.GONE, text(row, R.id.description).getVisibility());
            assertEquals(View.GONE, text(row, R.id.date).getVisibility());
        }
    }

    @Test
    public void tapAndLongPressReportTheRowAndPosition() {
        adapter.swapCursor(entries(entry(1, "First", "", ""), entry(2, "Second", "", "")));
        layout();
        list.getChildAt(1).performClick();
        assertTrue(list.getChildAt(0).performLongClick());
        assertEquals("[click 1 Second, long 0 First]", calls.toString());
    }

    @Test
    public void changedCursorUpdatesOnlyTheChangedRows() {
        Cursor old = entries(entry(1, "First", "", ""), entry(2, "Second", "", ""));
        adapter.swapCursor(old);
        layout();
        final List<String> events = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                events.add("all");
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                events.add("changed " + start + "+" + count);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                events.add("inserted " + start + "+" + count);
            }
        });

        assertSame(old, adapter.swapCursor(entries(entry(1, "First", "", ""), entry(2, "Second, updated", "", ""),
                entry(3, "Third", "", ""))));
        layout();
        assertEquals("[inserted 2+1, changed 1+1]", events.toString());
        assertEquals("Second, updated", text(1, R.id.title).getText().toString());
        assertEquals("Third", text(2, R.id.title).getText().toString());
        assertFalse(events.contains("all"));
    }
}

/*
 * Feeds Transcript text in chunks and checks the rendered Spanned. Bold markers split across two
 * appends are removed and style the words between them, and code opened by a fence in one chunk
 * keeps a TypefaceSpan on later plain chunks.
 */
package xyz.jallevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A streamed reply keeps its markdown when its markers arrive in different chunks. */
@RunWith(RobolectricTestRunner.class)
public class TranscriptTest {

    @Test public void markersAndFencesHoldAcrossChunks() {
        Transcript t = new Transcript(RuntimeEnvironment.getApplication());
        t.append(Transcript.ASSISTANT, "Some **bold ");
        t.append(Transcript.ASSISTANT, "words** here.");
        String text = t.text().toString();
        // No asterisk may survive: the marker pair is consumed even though its halves arrived in
        // different appends.
        assertFalse(text, text.contains("*"));
        Spanned s = (Spanned) t.text();
        int at = text.indexOf("words");
        // One StyleSpan covers the first character of words, which lies inside the bold run.
        assertEquals(1, s.getSpans(at, at + 1, StyleSpan.class).length);

        // A plain chunk after an unclosed fence is still code.
        t.clear();
        // The fence opens in a THINKING chunk and the next chunks are ASSISTANT, so the open fence
        // carries across roles too.
        t.append(Transcript.THINKING, "```\nx = 1\n");
        t.append(Transcript.ASSISTANT, "y");
        t.append(Transcript.ASSISTANT, "z");
        s = (Spanned) t.text();
        at = s.toString().lastIndexOf('z');
        assertEquals(1, s.getSpans(at, at + 1, TypefaceSpan.class).length);
    }
}

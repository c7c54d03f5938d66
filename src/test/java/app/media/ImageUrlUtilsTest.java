/*
 * Checks the static URL helpers used on parsed pages: resolving a link against a scheme and host,
 * normalizing free text into a URL, taking a host, pulling image links out of jsoup elements, and
 * telling links from search words. The cases fix the expected output for each form of input,
 * including the null and empty answers for input that cannot be resolved.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageUrlUtilsTest {

    @Test
    public void resolvesAbsoluteRelativeAndProtocolLessLinksAndRejectsInvalidOnes() {
        // Absolute links keep their own scheme, protocol-relative ones take the given scheme, and
        // both root-relative and bare paths land at the host root; an empty link, or a missing
        // scheme and host, gives null.
        assertEquals("http://a.test/x.jpg", ImageUrlUtils.resolveUrl("http://a.test/x.jpg", "https", "b.test"));
        assertEquals("https://cdn.test/x.jpg", ImageUrlUtils.resolveUrl("//cdn.test/x.jpg", "https", "b.test"));
        assertEquals("https://b.test/bbs/M.1.html", ImageUrlUtils.resolveUrl("/bbs/M.1.html", "https", "b.test"));
        assertEquals("https://b.test/M.1.html", ImageUrlUtils.resolveUrl("M.1.html", "https", "b.test"));
        assertNull(ImageUrlUtils.resolveUrl("", "https", "b.test"));
        assertNull(ImageUrlUtils.resolveUrl("/x.jpg", null, null));

        // Surrounding spaces are trimmed, a missing scheme becomes https and an inner space is
        // percent-encoded; text that is not a web link, a mailto link included, becomes an empty
        // string.
        assertEquals("https://cdn.test/a%20b.jpg", ImageUrlUtils.normalizeUrl(" //cdn.test/a b.jpg "));
        assertEquals("", ImageUrlUtils.normalizeUrl("not a link"));
        assertEquals("", ImageUrlUtils.normalizeUrl("mailto:a@b.test"));
        assertEquals("ptt.cc", ImageUrlUtils.getHost("www.ptt.cc/bbs/Beauty"));
    }

    @Test
    public void extractsImageLinksOfImgAndAnchorElements() {
        Element body = Jsoup.parse("<img src=\"/a.png\" data-src=\"//cdn.test/b.jpg\">"
                + "<a href=\"c.gif?w=1\">c</a><a href=\"/page.html\">p</a>").body();
        // An img element yields both its src and its data-src links, in that order, each resolved
        // with the http scheme and the h.test host.
        assertEquals(Arrays.asList("http://h.test/a.png", "http://cdn.test/b.jpg"),
                ImageUrlUtils.extractImageUrls("http", "h.test", body.child(0)));
        // An anchor is kept when its href names an image, query included, while one pointing to an
        // html page yields an empty list.
        assertEquals(Arrays.asList("http://h.test/c.gif?w=1"), ImageUrlUtils.extractImageUrls("http", "h.test", body.child(1)));
        assertTrue(ImageUrlUtils.extractImageUrls("http", "h.test", body.child(2)).isEmpty());
    }

    @Test
    public void tellsLinksFromKeywordsAndUndoesScriptEscapes() {
        assertTrue(ImageUrlUtils.looksLikeUrl("www.instagram.com/someone"));
        assertTrue(ImageUrlUtils.looksLikeUrl("https://a.test/x?y=1"));
        assertFalse(ImageUrlUtils.looksLikeUrl("sunset beach"));
        assertFalse(ImageUrlUtils.looksLikeUrl("@someone"));
        // Escaped slashes and the unicode escapes for the equals sign and ampersand are turned
        // back into plain characters.
        assertEquals("https://a.test/x?w=1&h=2", ImageUrlUtils.unescape("https:\\/\\/a.test\\/x?w\\u003d1\\u0026h=2"));
    }
}

/*
 * Calls the search task's two result parsers directly on Jsoup documents, so no request is made.
 * One parser reads the rg_ic grid with its JSON metadata divs; the other reads result arrays
 * inside a script.
 */
package app.image.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.download.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class ImageSearchTaskTest {

    @Test
    public void resultGridPairsThumbnailsWithTheirMetadata() {
        // The first argument, 5, is the starting id, so the second item gets 6. With a null page
        // key, nextPageKey stays null after a grid parse.
        ImageSearchTask task = new ImageSearchTask(5, (ok, batch, tag) -> { }, "cat", 1L, null);
        // The first tile's metadata has both ou and tu, while the second tile's has only ou.
        String html = "<div><a><img class=\"rg_ic rg_i\" data-src=\"http://cdn.test/t0.jpg\"></a><div class=\"rg_meta notranslate\">"
                + "{\"ou\":\"http://cdn.test/b0.jpg\",\"tu\":\"http://cdn.test/tu0.jpg\"}</div>"
                + "<a><img class=\"rg_ic rg_i\" data-src=\"http://cdn.test/t1.jpg\"></a><div class=\"rg_meta notranslate\">{\"ou\":\"http://cdn.test/b1.jpg\"}</div></div>";

        List<MediaItem> items = task.parseGridImages(Jsoup.parse(html));

        assertEquals(2, items.size());
        assertEquals("http://cdn.test/b0.jpg", items.get(0).getUrl());
        assertEquals("http://cdn.test/tu0.jpg", items.get(0).thumbUrl);
        // With no tu, the img's data-src becomes the thumbnail.
        assertEquals("http://cdn.test/t1.jpg", items.get(1).thumbUrl);
        assertEquals(6, items.get(1).getId());
        assertEquals("keyword", task.getParseType());
        assertNull(task.nextPageKey);
    }

    @Test
    public void aFullPageOfScriptResultsPointsLoadMoreAtTheNextHundred() {
        // The starting id is 100 and the page key is 150. One hundred items fill a page, which
        // gives the last item id 199 and the next key 200.
        ImageSearchTask task = new ImageSearchTask(100, (ok, batch, tag) -> { }, "cat", 1L, "150");
        StringBuilder script = new StringBuilder("<script>\n");
        // Each entry holds a key, a 90 by 90 thumbnail triple and an 800 by 600 full-image triple
        // split over lines. The full-image URL becomes the item URL.
        for (int i = 0; i < 100; i++)
            script.append("[1,[0,\"k").append(i).append("\",[\"http://cdn.test/t").append(i).append(".jpg\",90,90]\n,[\"http://cdn.test/b")
                    .append(i).append(".jpg\",800,600]\n");

        List<MediaItem> items = task.parseScriptImages(Jsoup.parse(script.append("</script>").toString()));

        assertEquals(100, items.size());
        assertEquals("http://cdn.test/b99.jpg", items.get(99).getUrl());
        assertEquals(199, items.get(99).getId());
        assertEquals("200", task.nextPageKey);
    }
}

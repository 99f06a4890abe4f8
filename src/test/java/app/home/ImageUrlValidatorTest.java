/*
 * Unit tests of ImageUrlValidator's two static checks: parseImageUrls splits newline-separated
 * text and throws IllegalArgumentException for any link it does not accept, and isExpired decides
 * from two times and a period choice whether a wallpaper is due to change.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The network-wallpaper links and their rotation period. */
@RunWith(RobolectricTestRunner.class)
public class ImageUrlValidatorTest {
    @Test
    public void acceptsDirectImageLinksFromAllowedHostsOnly() {
        // Two https links from different hosts, one per line, both come back.
        List<String> urls = ImageUrlValidator.parseImageUrls(
                "https://upload.wikimedia.org/a/b.jpg\nhttps://images.unsplash.com/photo-abc_1");
        assertEquals(2, urls.size());
        // Refused: plain http, an unlisted host, a query string, and the same link twice.
        assertThrows(IllegalArgumentException.class,
                () -> ImageUrlValidator.parseImageUrls("http://upload.wikimedia.org/a/b.jpg"));
        assertThrows(IllegalArgumentException.class,
                () -> ImageUrlValidator.parseImageUrls("https://example.org/a.jpg"));
        assertThrows(IllegalArgumentException.class,
                () -> ImageUrlValidator.parseImageUrls("https://images.pexels.com/a.jpg?w=1"));
        assertThrows(IllegalArgumentException.class,
                () -> ImageUrlValidator.parseImageUrls("https://images.pexels.com/a.jpg\nhttps://images.pexels.com/a.jpg"));
    }

    @Test
    public void onlyTheOfferedPeriodsExpire() {
        long hour = 3600000L;
        // A 6-hour gap (10h−4h) with choice 6 expires, but one millisecond less does not.
        assertTrue(ImageUrlValidator.isExpired(10 * hour, 4 * hour, 6));
        assertFalse(ImageUrlValidator.isExpired(10 * hour - 1, 4 * hour, 6));
        // Choice 5 does not expire even after 100 hours, while a start later than the first time
        // counts as expired.
        assertFalse(ImageUrlValidator.isExpired(100 * hour, 1, 5));
        assertTrue(ImageUrlValidator.isExpired(hour, 2 * hour, 1));
    }
}

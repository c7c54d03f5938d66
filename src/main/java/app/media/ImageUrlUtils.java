package app.media;

import android.text.TextUtils;
import android.util.Patterns;

import org.jsoup.nodes.Element;

import java.io.Closeable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Helpers for the links that the parsers find in pages.
 */
public class ImageUrlUtils {
    private static final Pattern IMAGE_LINK = Pattern.compile("(?i).+\\.(jpe?g|png|gif|webp|bmp)([?#].*)?");

    /**
     * Trims url and gives a protocol-less "//host/..." link the https scheme. "" for a null or
     * blank url.
     */
    public static String normalize(String url) {
        if (url == null) {
            return "";
        }
        url = url.trim();
        return url.startsWith("//") ? "https:" + url : url;
    }

    /**
     * {@link #normalize}d url with its spaces encoded, or "" when it is no http(s) URL with a
     * host.
     */
    public static String normalizeUrl(String url) {
        url = normalize(url).replace(" ", "%20");
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && !TextUtils.isEmpty(uri.getHost())) {
                return url;
            }
        } catch (Exception e) {
            // not a URL
        }
        return "";
    }

    /**
     * Undoes the escapes of links quoted in scripts and JSON: \\uXXXX, \\/ and &amp;amp;.
     */
    public static String unescape(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 5 < text.length() && text.charAt(i + 1) == 'u') {
                try {
                    out.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                    i += 5;
                    continue;
                } catch (NumberFormatException e) {
                    // not an escape
                }
            } else if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == '/') {
                out.append('/');
                i++;
                continue;
            }
            out.append(c);
        }
        return out.toString().replace("&amp;", "&");
    }

    /**
     * The host of url without a leading "www.", or null; url may lack its scheme.
     */
    public static String getHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        url = normalize(url);
        if (!url.contains("://")) {
            url = "https://" + url;
        }
        try {
            String host = new URI(url.replace(" ", "%20")).getHost();
            if (host != null && host.startsWith("www.")) {
                host = host.substring(4);
            }
            return host;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * link made absolute: kept when it has a scheme, given scheme when protocol-less ("//..."),
     * else put under scheme://host. Null when link is empty or can't be resolved.
     */
    public static String resolveUrl(String link, String scheme, String host) {
        if (link == null || TextUtils.isEmpty(link = link.trim())) {
            return null;
        }
        if (link.matches("(?i)[a-z][a-z0-9+.-]*:.*")) {
            return link;
        }
        if (TextUtils.isEmpty(scheme)) {
            return null;
        }
        if (link.startsWith("//")) {
            return scheme + ":" + link;
        }
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        return scheme + "://" + host + (link.startsWith("/") ? "" : "/") + link;
    }

    /**
     * The absolute image links of element: an img's src and data-src, an anchor's href when it
     * names an image file.
     */
    public static List<String> extractImageUrls(String scheme, String host, Element element) {
        List<String> urls = new ArrayList<>();
        if ("img".equalsIgnoreCase(element.tagName())) {
            addUrl(urls, resolveUrl(element.attr("src"), scheme, host));
            addUrl(urls, resolveUrl(element.attr("data-src"), scheme, host));
        } else {
            String href = resolveUrl(element.attr("href"), scheme, host);
            if (href != null && IMAGE_LINK.matcher(href).matches()) {
                addUrl(urls, href);
            }
        }
        return urls;
    }

    private static void addUrl(List<String> urls, String url) {
        if (url != null && !url.startsWith("data:") && !urls.contains(url)) {
            urls.add(url);
        }
    }

    /**
     * Whether text is a web address (with or without its scheme) rather than a keyword or handle.
     */
    public static boolean looksLikeUrl(String text) {
        return text != null && Patterns.WEB_URL.matcher(text.trim()).matches();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }
}

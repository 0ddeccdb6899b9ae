/*
 * Decides which main-frame loads the sign-in WebView may make: only the portal's own sign-in page
 * (the target's scheme, host, port and path, with any query) loads; every other page is refused,
 * and MainActivity turns that into a bind attempt.
 */
package za.co.cyririx.submissions;

import java.net.URI;

final class LoginNavigation {
    final URI target;

    LoginNavigation(String target) {
        this.target = URI.create(target);
    }

    boolean allowInitial(String url) {
        try {
            URI uri = new URI(url);
            return target.getScheme().equals(uri.getScheme()) && target.getHost().equalsIgnoreCase(uri.getHost())
                    && target.getPort() == uri.getPort() && target.getPath().equals(uri.getPath());
        } catch (Exception malformed) {
            return false;
        }
    }
}

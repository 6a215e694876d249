// Stand-in for Firebase Dynamic Links' DynamicLink (firebase-dynamic-links, not served): only the
// builders the app uses.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Holder of the link builder and the Android parameters.
 */
public final class DynamicLink {
    private DynamicLink() {
    }

    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        /**
         * No link server here: the "short" link is the long form
         * prefix/?link=&lt;encoded link&gt;&amp;apn=&lt;package&gt;&amp;amv=&lt;minimum version&gt;.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            Uri shortLink = Uri.parse(domainUriPrefix + "/?link=" + Uri.encode(link.toString())
                    + "&apn=" + androidParameters.packageName
                    + "&amv=" + androidParameters.minimumVersion);
            // The task is already complete when it is returned, unlike Firebase, whose short-link
            // task completes only after a request to its servers and can fail.
            return Tasks.forResult(new ShortDynamicLink(shortLink));
        }
    }

    public static final class AndroidParameters {
        private final String packageName;
        private int minimumVersion;

        private AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static final class Builder {
            private final AndroidParameters parameters;

            public Builder(String packageName) {
                parameters = new AndroidParameters(packageName);
            }

            public Builder setMinimumVersion(int minimumVersion) {
                parameters.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return parameters;
            }
        }
    }
}

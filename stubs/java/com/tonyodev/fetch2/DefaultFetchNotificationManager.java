// Stand-in for the Fetch download library (com.tonyodev.fetch2), not served by any registry here.
// It posts no notifications; the app only supplies the Fetch instance for a namespace.
package com.tonyodev.fetch2;

import android.content.Context;

public abstract class DefaultFetchNotificationManager {
    public DefaultFetchNotificationManager(Context context) {
    }

    public abstract Fetch getFetchInstanceForNamespace(String namespace);
}

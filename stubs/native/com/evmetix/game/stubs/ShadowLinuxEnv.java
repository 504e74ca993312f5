// Stand-in for the process environment, which Robolectric does not keep: setenv and getenv of
// libcore.io.Linux (behind android.system.Os) over a map; names never set fall back to the JVM's
// environment.
package com.evmetix.game.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.util.HashMap;
import java.util.Map;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxEnv extends ShadowLinux {
    public static final Map<String, String> ENV = new HashMap<>();

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        if (overwrite || !ENV.containsKey(name)) ENV.put(name, value);
    }

    @Implementation
    protected String getenv(String name) {
        return ENV.containsKey(name) ? ENV.get(name) : System.getenv(name);
    }
}

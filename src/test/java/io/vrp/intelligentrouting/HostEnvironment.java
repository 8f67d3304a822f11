/*
 * Makes Environment.getDataDirectory return an android-data directory beside the app's own data
 * directory. On the first call it creates data/<package> inside it as a symbolic link to the real
 * data directory, so a path built from the data directory plus data/<package> reaches the app's
 * files.
 */
package io.vrp.intelligentrouting;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device's directories: Robolectric's, plus a data directory laid out as Android's, where
 * data/<package> is the app's data directory.
 */
@Implements(Environment.class)
public class HostEnvironment extends ShadowEnvironment {

    @Implementation
    protected static File getDataDirectory() {
        try {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            Path appData = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir).toPath();
            Path root = appData.resolveSibling("android-data");
            Path link = root.resolve("data").resolve(pkg);
            if (!Files.exists(link)) {
                Files.createDirectories(link.getParent());
                // This requires a file system that allows symbolic links; any IOException is
                // rethrown unchecked.
                Files.createSymbolicLink(link, appData);
            }
            return root.toFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

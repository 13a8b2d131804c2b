package com.altero.pugpigbolt;

import android.content.Context;
import android.content.res.AssetManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A configuration bundle the app fetched and unpacked, as UpgradeCheck leaves one in the app's files: the bundled
 * one with config.json changed.
 */
final class ConfigBundles {
    private ConfigBundles() {}

    /**
     * The change made to the copied config.json before it is written back.
     */
    interface Edit {
        void apply(JSONObject config) throws Exception;
    }

    /** Writes bundle version (the stock bundle with edit applied to its config.json) where BoltBundle reads it. */
    static void write(int version, Edit edit) throws Exception {
        // Uses the app's own context once the app has one; before that, Robolectric's application.
        Context context = App.getContext() != null ? App.getContext() : RuntimeEnvironment.getApplication();
        // The version number is the directory name, giving files/bundles/<version>/bundle.
        File bundle = new File(context.getFilesDir(), "bundles/" + version + "/bundle");
        copy(context.getAssets(), "bundle", bundle);
        File config = new File(bundle, "config.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        // The version inside config.json is made to match the directory, before the edit, so an
        // edit may still change it.
        json.put("version", version);
        edit.apply(json);
        Files.write(config.toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
        // the app ran before (it fetched the bundle then): its first-run sandbox clean-up is done
        new File(context.getFilesDir(), "PugpigBoltSandboxReset.done").createNewFile();
    }

    private static void copy(AssetManager assets, String path, File to) throws IOException {
        // A file has no entries under it, so an empty or null listing is copied as a file;
        // anything else is a directory walked entry by entry.
        String[] names = assets.list(path);
        if (names == null || names.length == 0) {
            to.getParentFile().mkdirs();
            try (InputStream in = assets.open(path)) {
                // REPLACE_EXISTING lets the same version be written again over an earlier copy.
                Files.copy(in, to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            return;
        }
        for (String name : names) {
            copy(assets, path + "/" + name, new File(to, name));
        }
    }
}

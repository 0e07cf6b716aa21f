package io.branch.rnbranch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for Branch's React Native module: records and prints the link data the activity hands it. */
public class RNBranchModule {
    /** "initSession <data>" and "onNewIntent <data>", in the order they came. */
    public static final List<String> links = new CopyOnWriteArrayList<>();

    public static void initSession(Uri uri, Activity activity) {
        record("initSession " + uri);
    }

    public static void onNewIntent(Intent intent) {
        record("onNewIntent " + intent.getData());
    }

    private static void record(String link) {
        links.add(link);
        System.out.println("branch " + link);
    }
}

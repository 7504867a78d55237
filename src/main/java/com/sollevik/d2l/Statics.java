/*
 * Holds app-wide constants and static helpers: a process-wide bitmap memory cache sized from the
 * heap limit, a page fetcher that replays cookies saved under "D2LCookies" into a Jsoup request,
 * logging under one tag, posting to the UI thread, and a rarity-to-color lookup. The cache is
 * static, so every caller shares its entries until they are evicted, and getBitmapFromMemCache
 * returns null on a miss.
 */
package com.sollevik.d2l;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class Statics {
    public static final String TAG = "D2L";
    public static final int timeoutms = 10000;
    public static final String loginURL = "https://steamcommunity.com/openid/login?openid.ns=http%3A%2F%2Fspecs.openid.net%2Fauth%2F2.0&openid.mode=checkid_setup&openid.return_to=http%3A%2F%2Fdota2lounge.com%2Flogin&openid.realm=http%3A%2F%2Fdota2lounge.com";
    public static final String tradesURL = "http://dota2lounge.com/trades";
    public static final String betsURL = "http://dota2lounge.com/mybets";
    public static final String accURL = "http://dota2lounge.com/myprofile";
    public static final String mainURL = "http://www.dota2lounge.com";

    public static final String wonURL = "http://cdn.dota2lounge.com/img/won.png";

    public static final String TRACKIN_ID = "UA-00000000-0";
    public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Heap limit in kilobytes; for example, a 256 MB limit gives 262144, so cacheSize becomes
     * 32768 KB.
     */
    static final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    // Use 1/8th of the available memory for this memory cache.
    static final int cacheSize = maxMemory / 8;

    private static LruCache<String, Bitmap> mBitmapCache = new LruCache<String, Bitmap>(cacheSize)
    {
        // Weighs each entry in kilobytes so it matches the units of cacheSize; a 100x100 bitmap
        // with 400 row bytes counts as 39 KB after integer division.
        @Override
        protected int sizeOf(String key, Bitmap bitmap)
        {
            // The cache size will be measured in kilobytes rather than
            // number of items.
            return (int)(getSizeInBytes(bitmap) / 1024);
        }
    };
    public static long getSizeInBytes(Bitmap bitmap)
    {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
    public static Bitmap getBitmapFromMemCache(String key)
    {
        return mBitmapCache.get(key);
    }
    public static void addBitmapToMemoryCache(String key, Bitmap bitmap)
    {
        // Null keys or bitmaps are logged and dropped; a key already cached keeps its first
        // bitmap.
        if (key == null) LogI("Key is null for cache adding!");
        else if (bitmap == null) LogI(key + " has a null bitmap attempting to be added in cache!");
        else if (getBitmapFromMemCache(key) == null)
        {
            mBitmapCache.put(key, bitmap);
        }
    }

    /**
     * Fetches tar with a 10-second timeout and returns the parsed page, or null when the request
     * throws an IOException.
     */
    public static Document connectWithCookies(Context ctx, String tar)
    {
        Connection con = Jsoup.connect(tar).timeout(Statics.timeoutms);
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("D2LCookies", Context.MODE_PRIVATE);
        // The "BAD" default marks that no cookie string was ever saved, so the request goes out
        // without cookies.
        String cookies = sharedPreferences.getString("cookies", "BAD");
        if (cookies.equals("BAD")) LogI("No Cookies");
        else
        {
            // Saved cookies are read as "name=value" pairs separated by semicolons; the split
            // limit of 2 keeps any '=' inside a value.
            String[] breaks = cookies.split(";");
            for (String c: breaks)
            {
                String[] bs = c.split("=", 2);
                con.cookie(bs[0].trim(), bs[1].trim());
            }
        }
        Document doc = null;
        try {
            doc = con.get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return doc;
    }

    public static void LogI(Object o)
    {
        if (o == null) Log.i(TAG, "NULL");
        else Log.i(TAG, o.toString());
    }

    /**
     * Any exception thrown while posting is logged and swallowed instead of reaching the caller.
     */
    public static void tryUiThread(Activity activity, Runnable r)
    {
        try
        {
            activity.runOnUiThread(r);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Statics.LogI(e.getMessage());
        }
    }

    /**
     * Matches rarity case-insensitively against the known tiers and returns that tier's color
     * string from resources; any other tier falls back to a fixed red.
     */
    public static String getRarityColor(Context context, String rarity)
    {
        rarity = rarity.toLowerCase();
        if (rarity.equals("common")) return context.getResources().getString(R.string.common);
        else if (rarity.equals("uncommon")) return context.getResources().getString(R.string.uncommon);
        else if (rarity.equals("rare")) return context.getResources().getString(R.string.rare);
        else if (rarity.equals("mythical")) return context.getResources().getString(R.string.mythical);
        else if (rarity.equals("legendary")) return context.getResources().getString(R.string.legendary);
        else if (rarity.equals("ancient")) return context.getResources().getString(R.string.ancient);
        else if (rarity.equals("immortal")) return context.getResources().getString(R.string.immortal);
        else if (rarity.equals("arcana")) return context.getResources().getString(R.string.arcana);

        return "#DD0000";
    }
}

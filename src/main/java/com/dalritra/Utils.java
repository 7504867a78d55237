/*
 * Static helpers shared by the app: cleaning scraped text, dumping an object's fields as text,
 * fetching an image over HTTP as a Bitmap, and splitting a brace-and-comma string into maps. They
 * keep no shared state. downloadBitmap does blocking network I/O, so callers run it inside
 * background tasks, as the bets and account fragments do.
 */
package com.dalritra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class Utils {

    public static String ultraTrim(String s)
    {
        // trim() only strips characters up to U+0020, so the non-breaking spaces (U+00A0) common
        // in scraped HTML survive it; the regex then removes every one, inner ones included.
        return s.trim().replaceAll("\\u00A0", "");
    }

    /**
     * Produces 'ClassName {field:value, ...}' from declared fields only, so inherited fields are
     * left out and static ones are kept; a Point with x=1 and y=2 gives 'pkg.Point {x:1, y:2}'.
     */
    public static String objectToJson(Object obj) throws IllegalAccessException,IllegalArgumentException{
        String json="";
        json+=obj.getClass().getName()+" {";
        Field[] fields = obj.getClass().getDeclaredFields();
        for(int i=0;i<fields.length;i++){
            String comma = i>0?", ":"";

            fields[i].setAccessible(true);

            json += comma+fields[i].getName() +":"+fields[i].get(obj);
        }
        json+="}";
        return json;
    }
    public static Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL _url= new URL(url);
            HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // Any status other than 200, or any exception, returns null, and decodeStream also
            // yields null for data it cannot decode, so callers must handle a null bitmap.
            if (connection.getResponseCode() == 200) {
                InputStream is = connection.getInputStream();
                final BitmapFactory.Options options = new BitmapFactory.Options();

                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                bitmap = BitmapFactory.decodeStream(is, null, options);
                is.close();
            }	        
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static ArrayList<HashMap<String, String>> parseSimpleJSON(String json)
    {
        ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

        // Example: '{a:1, b:2}{c:3}' splits on '}' into '{a:1, b:2' and '{c:3' (split drops the
        // trailing empty piece); the text after each '{' is split on ',' and ':' and trimmed,
        // giving [{a=1, b=2}, {c=3}]. Every piece needs a '{', every pair needs a ':', and values
        // cannot contain commas or colons.
        String[] objects = json.split("\\}");

        for(String line : objects)
        {
            String[] parts = line.split("\\{");

            HashMap<String, String> variables = new HashMap<String, String>();
            String[] pairs = parts[1].split(",");
            for(String pair : pairs)
            {
                String[] variableData = pair.split(":");

                variables.put(variableData[0].trim(), variableData[1].trim());
            }

            data.add(variables);
        }

        return data;
    }
}

package util;

import android.content.Context;

import com.ralbeto.win.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the app's settings (KEY=value lines) from res/raw/env.
 */
public class EnvLoader {

    public static Map<String, String> load(Context context) {
        Properties properties = new Properties();
        try (InputStream input = context.getResources().openRawResource(R.raw.env)) {
            properties.load(input);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Map<String, String> env = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            env.put(key, properties.getProperty(key));
        }
        return env;
    }
}

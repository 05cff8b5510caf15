package helpers;

import android.os.AsyncTask;

import java.io.IOException;

import log.AppLog;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import util.HttpClients;

/**
 * execute(url, json) POSTs the JSON to the url in the background.
 */
public class PostTask extends AsyncTask<String, Void, Void> {
    @Override
    protected Void doInBackground(String... params) {
        Request request = new Request.Builder()
                .url(params[0])
                .post(RequestBody.create(params[1], HttpClients.JSON))
                .build();
        try (Response response = HttpClients.create().newCall(request).execute()) {
            AppLog.d("POST %s: %d", params[0], response.code());
        } catch (IOException e) {
            AppLog.e(e);
        }
        return null;
    }
}

/*
 * Sends a JPEG to a recognition server and turns the MathML it returns into linear text, recording
 * each stage's outcome in a RecognitionAndCalculatingResult. It first checks the active network
 * through Common.currentContext, so that field must be set, and with no network it returns at once
 * without any request. Otherwise it POSTs the bytes, reads the whole body only on HTTP 200 and
 * passes it to MathMLParser.MathMLToString. An IOException is logged and the partly filled result
 * is still logged and returned.
 */
package ru.fenmetia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a JPEG to the recognition server and turns its MathML answer into linear input.
 */
public class FormulaRecognizer {
    private final static String TAG = "FormulaRecognizer";

    public RecognitionAndCalculatingResult RecognizeAndCalculate(ByteArrayOutputStream img, String url) {
        RecognitionAndCalculatingResult result = new RecognitionAndCalculatingResult();

        ConnectivityManager cm = (ConnectivityManager) Common.currentContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Both a null NetworkInfo (no active network) and one that exists but is not connected
        // count as offline.
        result.isInternetConnection = network != null && network.isConnected();
        if (!result.isInternetConnection) {
            Log.d(TAG, "no internet connection");
            return result;
        }

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "image/jpeg");
            OutputStream os = connection.getOutputStream();
            // writeTo copies the buffer straight into the request. Closing the stream ends the
            // request body before the response code is asked for.
            img.writeTo(os);
            os.close();

            // Any code but 200, even another 2xx, leaves isConnection false, and the body is then
            // not read.
            result.isConnection = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            if (result.isConnection) {
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads in 4096-byte chunks until read returns -1 at the end of the stream. The
                // bytes are decoded as UTF-8 only once all are in, so a multibyte character split
                // across two chunks stays whole.
                for (int n = is.read(buffer); n != -1; n = is.read(buffer)) {
                    answer.write(buffer, 0, n);
                }
                is.close();
                result.ResponseText = answer.toString("UTF-8");
                result.MathMLRecognitionResult = result.ResponseText;
                result.WolframInput = MathMLParser.MathMLToString(result.MathMLRecognitionResult);
                result.SetIsSucess();
            }
            connection.disconnect();
        } catch (IOException e) {
            Log.d(TAG, "Connection fail: " + e.getMessage());
        }

        result.DumpToLog();
        return result;
    }
}

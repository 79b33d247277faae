/*
 * Fetches a PDF from one of two sources: a direct GET on a given URL, or the API. It writes the
 * file into the public Downloads folder on an I/O thread, then hands the file name to the renderer
 * screen and closes. Both sources yield an Observable of raw Retrofit Responses, so one save step
 * serves both. Any failure, including a status other than 200, ends in a toast and finish.
 */
package com.valmerel.icdm2019d;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valmerel.icdm2019d.util.BudUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import retrofit.RestAdapter;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.client.UrlConnectionClient;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

// Downloads a PDF into Downloads, then opens it in Act_LollipopPdfRender
public class Act_PdfView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));

        String resourceUrl = getIntent().getStringExtra("resourceUrl");
        String fileName;
        Observable<Response> download;
        if (resourceUrl != null) {
            // The saved file takes the URL's last path segment as its name; for example,
            // "/files/guide.pdf" gives "guide.pdf".
            fileName = Uri.parse(resourceUrl).getLastPathSegment();
            download = Observable.fromCallable(() -> new UrlConnectionClient().execute(new Request("GET", resourceUrl, Collections.emptyList(), null)));
        } else {
            fileName = getIntent().getStringExtra("pdfName");
            String type = getIntent().getStringExtra("type");
            Imp_API api = new RestAdapter.Builder().setEndpoint(BudUtil.API_URL).build().create(Imp_API.class);
            // A type of "resource" picks getFile; any other type, including null, goes to
            // getFileEpub with the type as its first argument.
            download = "resource".equals(type) ? api.getFile(fileName) : api.getFileEpub(type, fileName);
        }

        // subscribeOn(io) moves the download and the disk write off the main thread; observeOn
        // brings the result back so that startActivity and Toast run on the main thread.
        download.flatMap(response -> Observable.fromCallable(() -> save(response, fileName)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> {
                    // Only the file name is passed, not its full path.
                    startActivity(new Intent(this, Act_LollipopPdfRender.class).putExtra("fileName", file.getName()));
                    finish();
                }, error -> {
                    Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
                    finish();
                });
    }

    private static File save(Response response, String fileName) throws IOException {
        if (response.getStatus() != 200) {
            // For example, a 404 response throws "404" followed by the server's reason phrase, and
            // that exception reaches the error branch of the subscription.
            throw new IOException(response.getStatus() + " " + response.getReason());
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        // Creates Downloads if it is absent; FileOutputStream truncates and overwrites an existing
        // file of the same name.
        file.getParentFile().mkdirs();
        try (InputStream in = response.getBody().in(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the body, which ends the copy; try-with-resources
            // closes both streams even when a write throws.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}

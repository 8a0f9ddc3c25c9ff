/*
 * Shows one site entry in a WebView and keeps link navigation inside that site. onCreateView reads
 * the entry from its arguments, wires the clients and listeners, and loads the entry name with an
 * https or http scheme. WebViewController blocks links to other hosts and retries a malformed
 * finished URL once. MyCustomWebChromeClient caches the site's first icon and title in default
 * SharedPreferences, where WebBrowserGridAdapter reads them back for the grid. The url field links
 * all of these, serving as both the allowed host and the preference key prefix.
 */
package in.renroza.kardamom.weblyt;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import in.renroza.kardamom.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class WebViewFragment extends Fragment {
    Context context;
    View view;
    WebView webView;
    /**
     * The entry name without a scheme, e.g. "example.com"; it builds the start URL, the allowed
     * host and the preference keys.
     */
    String url = "";
    Bundle bundle;
    String allow_subdomain = "";
    String protocol = "";

    /**
     * Counts retries in onPageFinished; it is never reset, so only the first non-matching URL in
     * this fragment is retried.
     */
    int repeat = 0;

    int id = 0;
    Boolean star = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        bundle = getArguments();
        if (bundle != null) {
            id = bundle.getInt("id");
            url = bundle.getString("name");
            allow_subdomain = bundle.getString("allow_subdomain");
            protocol = bundle.getString("protocol");
        }

        view = inflater.inflate(R.layout.web_view_layout, container, false);
        webView = view.findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewController());
        webView.setWebChromeClient(new MyCustomWebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Any protocol other than https, ignoring case, falls back to http.
        if (protocol.equalsIgnoreCase("https"))
            webView.loadUrl("https://" + url);
        else
            webView.loadUrl("http://" + url);

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // Back steps through the page history first; once history is
                            // exhausted, returning false lets the activity handle the key and pop
                            // this fragment back to the grid.
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                            break;
                    }
                }
                return false;
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String downloadUrl, String userAgent, String content, String mimetype, long contentLength) {
                try {
                    String filename = URLUtil.guessFileName(downloadUrl, content, mimetype);
                    // Files go to the app's own Downloads folder; a null directory throws here,
                    // and the catch swallows it.
                    String fpath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                    File file = new File(fpath + File.separator + filename);
                    // A file of the same name is deleted first so the download is written under
                    // that exact name.
                    if (file.exists()) {
                        file.delete();
                        file = new File(fpath + File.separator + filename);
                    }
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(downloadUrl));
                    req.setMimeType(mimetype);
                    req.setDescription("Downloading file...");
                    req.setTitle(filename);
                    req.allowScanningByMediaScanner();
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    req.setDestinationUri(Uri.fromFile(file));
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(req);
                    Toast.makeText(context, "Downloading File", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
        return view;
    }

    public class MyCustomWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
            // Only the first icon per entry is stored: once the key holds anything other than
            // "false", later icons are ignored. The bitmap is saved as Base64 PNG because
            // preferences hold strings.
            if (icon != null) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                String savedIcon = sharedPref.getString(url + "data", "false");
                if (savedIcon.equalsIgnoreCase("false")) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    icon.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(url + "data", encoded);
                    // commit writes to storage synchronously on the calling thread.
                    editor.commit();
                }
            }
        }

        @Override

        public void onGeolocationPermissionsShowPrompt(
                final String origin, final GeolocationPermissions.Callback callback) {
            new AlertDialog.Builder(context)
                    .setMessage(origin + " wants to use your location")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The third argument false means the choice is not retained, so the
                            // prompt appears again on the next request.
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (title != null) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                String savedTitle = sharedPref.getString(url + "title", "false");
                // As with the icon, the first non-null title wins and later page titles do not
                // replace it.
                if (savedTitle.equalsIgnoreCase("false")) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(url + "title", title);
                    editor.commit();
                }
            }
        }
    }

    public class WebViewController extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // the entry's own host, and with allow_subdomain its subdomains
            String host = String.valueOf(Uri.parse(url).getHost()).toLowerCase(), allowed = String.valueOf(Uri.parse("http://" + WebViewFragment.this.url).getHost()).toLowerCase();
            // Uri.getHost may return null, which String.valueOf turns into "null". With entry
            // "example.com", a link to m.example.com passes only when allow_subdomain is "true",
            // while notexample.com fails both tests because it lacks the leading dot.
            if (host.equals(allowed) || (allow_subdomain.equalsIgnoreCase("true") && host.endsWith("." + allowed)))
                view.loadUrl(url);
            else
                Toast.makeText(context,"URL Blocked !!",Toast.LENGTH_LONG).show();
            // Returning true in every case means the WebView never follows a link by itself;
            // allowed links proceed only through the loadUrl call above.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A finished URL that Patterns.WEB_URL rejects is reloaded once with an http prefix;
            // every later rejection only shows a toast.
            if (!Patterns.WEB_URL.matcher(url).matches()) {
                if (repeat == 0) {
                    repeat++;
                    view.loadUrl("http://" + url);
                } else {
                    Toast.makeText(context, "Invalid URL", Toast.LENGTH_LONG).show();
                }
            }


        }


        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only the default handling runs, and errors are not shown to the user here.
            super.onReceivedError(view, request, error);
        }
    }
}

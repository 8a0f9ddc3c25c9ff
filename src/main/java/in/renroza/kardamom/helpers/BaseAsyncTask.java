/*
 * A background job helper built on AsyncTask, with a SweetAlertDialog shared through the pd field.
 * The callbacks run in a fixed order: onPreExecute opens the dialog, doInBackground runs task, and
 * onPostExecute closes the dialog and then calls onComplete. Any exception from either Callable,
 * or from opening the dialog, is printed and does not stop the sequence.
 */
package in.renroza.kardamom.helpers;

import android.content.Context;
import android.os.AsyncTask;

import java.util.concurrent.Callable;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Runs "task" off the main thread, behind a progress dialog with "message" when showProgress is
 * set, then runs "onComplete" on the main thread after the dialog is closed.
 */
public class BaseAsyncTask extends AsyncTask<Void, Void, String> {

    Context context;
    boolean showProgress;
    String message;
    Callable<String> task;
    Callable<String> onComplete;
    /**
     * Stays null when showProgress is false or the dialog failed to open, which is why
     * onPostExecute checks it before dismissing.
     */
    SweetAlertDialog pd;

    public BaseAsyncTask(Context context, boolean showProgress, String message, Callable<String> task, Callable<String> onComplete) {
        this.context = context;
        this.showProgress = showProgress;
        this.message = message;
        this.task = task;
        this.onComplete = onComplete;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (showProgress) {
            try {
                pd = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
                pd.setTitleText(message);
                // With cancel turned off, the dialog can only be closed by onPostExecute.
                pd.setCancelable(false);
                pd.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            return task.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A task that throws yields null, and onComplete still runs afterwards.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        if (onComplete != null) {
            try {
                // onComplete is not given result, and its own return value is ignored.
                onComplete.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Runs any blocking SOAP supplier, such as an upload, on a background thread while an
 * indeterminate progress dialog is shown. onPreExecute notifies the client's listener and shows
 * the dialog on the UI thread, and doInBackground captures the supplier's value or exception in an
 * AsyncResult. onPostExecute hands that result to the listener before dismissing the dialog. The
 * client must have been built with a context and a listener.
 */
package com.teltator.mobisoins.service;

import android.app.ProgressDialog;
import android.os.AsyncTask;

public final class UploadTask extends AsyncTask<Void, Void, AsyncResult<Object>> {
    final SoapServiceClient client;
    final Functions.ThrowingSupplier<?> supplier;
    private ProgressDialog progressDialog;

    public UploadTask(SoapServiceClient client, Functions.ThrowingSupplier<?> supplier) {
        this.client = client;
        this.supplier = supplier;
    }

    @Override
    protected void onPreExecute() {
        client.listener.onStarted();
        progressDialog = new ProgressDialog(client.context);
        progressDialog.setMessage("Uploading...");
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    @Override
    protected AsyncResult<Object> doInBackground(Void... voids) {
        return loadResult();
    }

    @Override
    protected void onPostExecute(AsyncResult<Object> asyncResult) {
        client.listener.onResult(asyncResult);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private AsyncResult<Object> loadResult() {
        AsyncResult<Object> tAsyncResult = new AsyncResult<>();
        try {
            tAsyncResult.value = supplier.get();
        } catch (Exception e) {
            e.printStackTrace();
            tAsyncResult.error = e;
        }
        return tAsyncResult;
    }

}

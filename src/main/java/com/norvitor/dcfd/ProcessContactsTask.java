/*
 * Runs a contact-changing job on a background thread while a custom dialog shows its progress, and
 * lets that dialog be torn down and rebuilt when the owning activity goes away and comes back.
 * Subclasses supply the dialog title and progress message. Background work reports through
 * publishProgress, checks userCancelled, and reads and writes raw contacts through
 * queryRawContacts and applyOps. setActivity(null) saves the dialog's button, message and progress
 * before dismissing it, and a later setActivity(activity) rebuilds the dialog from them. The
 * post-processing message is shared between the two threads behind synchronized accessors and is
 * shown when the job ends.
 */
package com.norvitor.dcfd;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
   Support Asynch processing of contact changes. 
*/
public abstract class ProcessContactsTask extends AsyncTask<Void, Integer, Integer> {
    /**
     * Codes passed as the optional second publishProgress value. onProgressUpdate gives
     * PUBLISH_TOO_HUGE its own branch, and every other code ends in a plain setProgress of the
     * first value.
     */
    protected static final int PUBLISH_PROGRESS_UPDATE_BAR_ONLY = 0;
    protected static final int PUBLISH_PROGRESS_UPDATE_ADAPTER = 1;
    protected static final int PUBLISH_PROGRESS_EMPTY = 2;
    protected static final int PUBLISH_TOO_HUGE = 3;

    protected static final int BATCH_SIZE = 50;
    protected BaseActivity activity;
    protected ContentResolver contentResolver = null;
    /**
     * Copied from the activity on each attach and passed to WhereClause so queries can filter on
     * it.
     */
    protected boolean excludeFacebook = true;

    protected MyProgressDialog progressDialog;
    /**
     * Stays -1 until setMaxProgress is called. A dialog built later reads it, so a rebuilt dialog
     * keeps the same maximum.
     */
    protected int maxProgress = -1;
    protected Context applicationContext;
    private String doneMessage;
    private String doneExclamationMessage;
    private String tooManyDupesMessage;
    /**
     * These three hold the dialog state saved on detach. They are restored on the next attach, and
     * lastProgress is 0 before any detach.
     */
    private CharSequence lastButtonText;
    private CharSequence lastMessageText;
    private int lastProgress;
    /**
     * Starts empty so that the first appendPostProcessingMsg yields just the new text.
     */
    private String postProcessingMsg = "";

    /**
     * An untitled dialog with a bar, a message line, an optional counter and one button whose
     * action depends on the task's state.
     */
    public class MyProgressDialog extends Dialog {
        private ProgressBar progressBar;
        private TextView messageArea;
        private TextView progressCounter;
        private Button button;

        public MyProgressDialog(Context context, boolean showProgressCounter) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.remover_progress);
            TextView dialogTitle = (TextView)findViewById(R.id.DialogTitle);
            dialogTitle.setText(getDialogTitle());

            progressBar = (ProgressBar) findViewById(R.id.ProgressBar);
            progressBar.setIndeterminate(false);
            progressBar.setProgress(0);
            // The max is taken from maxProgress when the dialog is built, so setMaxProgress must
            // also update a live bar.
            progressBar.setMax(maxProgress);
            messageArea = (TextView)findViewById(R.id.ProgressMessageTextView);
            progressCounter = (TextView)findViewById(R.id.ProgressCounterTextView);
            progressCounter.setVisibility(showProgressCounter ? View.VISIBLE : View.GONE);
            button = (Button) findViewById(R.id.ProgressCancelButton);
            button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // While the task runs, the button cancels it (interrupt allowed) and
                        // closes the dialog. Once the task has finished, it only dismisses. Either
                        // way the activity is told the task is done.
                        if (AsyncTask.Status.RUNNING == getStatus()) {
                            ProcessContactsTask.this.cancel(true);
                            cancel();
                        }
                        else {
                            dismiss();
                        }
                        if (activity != null) {
                            activity.asyncTaskDone();
                        }
                    }
                });
        }

        public void setProgress(int progress) {
            // Forcing max and progress to 1 draws a full bar with a blank counter, for example
            // after a cancel.
            if (-1 == progress) { // Nothing to process (or some other special case)
                progressBar.setMax(1);
                progressBar.setProgress(1);
                progressCounter.setText("");
            }
            else {
                // The message is refreshed from getProgressMessage on each update. The counter
                // reads, e.g., progress 7 with max 50 as "7/50".
                messageArea.setText(getProgressMessage());
                progressBar.setProgress(progress);
                progressCounter.setText(progress + "/" + progressBar.getMax());
            }
        }

        public void setMessage(String message) {
            messageArea.setText(message);
        }

        public void setButtonText(String message) {
            button.setText(message);
        }

        public void setPostMessage(String postMsg) {
            TextView postMessage = (TextView) progressDialog.findViewById(R.id.PostProcessingMsg);
            // A null or empty message hides the view instead of showing a blank line.
            if ( (null == postMsg) || (0 == postMsg.length()) ) {
                postMessage.setVisibility(View.GONE);
            } else {
                postMessage.setVisibility(View.VISIBLE);
                postMessage.setText(postMsg);
            }
        }
    }

    public ProcessContactsTask(BaseActivity activity) {

        this.setActivity(activity);
        applicationContext = activity.getApplicationContext();
    }

    /**
     * A non-null activity refreshes the resolver, strings and flag, and builds a dialog only if
     * none exists. A null activity detaches.
     */
    public void setActivity(BaseActivity activity) {
        if (null != activity) {
            this.activity = activity;
            contentResolver = activity.getContentResolver();
            doneMessage = activity.getString(R.string.done);
            doneExclamationMessage = activity.getString(R.string.done_exclamation);
            tooManyDupesMessage = activity.getString(R.string.too_many_duplicates);
            this.excludeFacebook = activity.excludeFacebook();

            if (null == progressDialog) {
                progressDialog = new MyProgressDialog(activity, isProgressCounterShown());
                if (null != lastButtonText) {
                    progressDialog.setButtonText(lastButtonText.toString());
                }
                // The default message is set first and then replaced by the saved one, if any, so
                // a rebuilt dialog shows what it showed before.
                progressDialog.setMessage(getProgressMessage());
                if (null != lastMessageText) {
                    progressDialog.setMessage(lastMessageText.toString());
                }
                progressDialog.setProgress(lastProgress);
                progressDialog.show();
            }
        }
        else {
            if (null != progressDialog) {
                // Captured before dismiss so the next attach can restore it.
                lastButtonText = progressDialog.button.getText();
                lastProgress = progressDialog.progressBar.getProgress();
                lastMessageText = progressDialog.messageArea.getText();
                progressDialog.dismiss();
            }
            progressDialog = null;
            this.activity = null;
        }
    }

    /**
     * Subclasses may return false to hide the "n/max" counter.
     */
    public boolean isProgressCounterShown() {
        return true; 
    }

    public abstract String getProgressMessage();

    public abstract String getDialogTitle();

    protected void onPreExecute() {
    }

    public void setMaxProgress(int max){
        maxProgress = max;
        if (null != progressDialog) {
            progressDialog.progressBar.setMax(max);
        }
    }

    /**
     * progress[0] is the bar value and progress[1] is an optional code.
     */
    protected void onProgressUpdate(Integer... progress) {
        if (null != progressDialog) {
            if (progress.length > 1 && progress[1] == PUBLISH_PROGRESS_EMPTY) {
                progressDialog.setProgress(-1);
            }
            // The bar still advances, and the duplicates warning is appended for display when the
            // job finishes.
            if (progress.length > 1 && progress[1] == PUBLISH_TOO_HUGE) {
                progressDialog.setProgress(progress[0]);
                this.appendPostProcessingMsg(tooManyDupesMessage);
            }
            else {
                progressDialog.setProgress(progress[0]);
            }

        }
    }

    /**
     * Called from the background thread. On cancellation it publishes -1, which reaches
     * setProgress(-1) and shows a full bar, then blocks that thread for 2.5 s so the state stays
     * visible.
     */
    protected boolean userCancelled() {
        boolean result;

        // The assignment inside the condition is deliberate and stores the cancel state for the
        // return.
        if (result = this.isCancelled()) {
            publishProgress(-1, PUBLISH_PROGRESS_UPDATE_ADAPTER);
            // Pause briefly after showing the cancelled state
            SystemClock.sleep(2500);
        }
        return result;
    }

    /**
     * The button now reads "done". By the time the user presses it the task is no longer RUNNING,
     * so it just dismisses.
     */
    protected void onPostExecute(Integer result) {
        if (null != progressDialog) {
            progressDialog.setButtonText(doneMessage);
            progressDialog.setMessage(doneExclamationMessage);
            progressDialog.setPostMessage(postProcessingMsg);
        }
    }

    /**
     * Only notifies the activity and leaves closing the dialog to its button.
     */
    protected void onCancelled() {
        if (null != activity) {
            activity.asyncTaskDone();
        }
    }

    /**
     * The raw contacts of one contact that lie in account.
     */
    protected Cursor queryRawContacts(AccountData account, long contactId, String[] columns) {
        // The contact id is added after the clause's own parameters to match the trailing "?"
        // below.
        WhereClause whereClause = new WhereClause(account, excludeFacebook);
        whereClause.params.add(Long.toString(contactId));
        return contentResolver.query(RawContacts.CONTENT_URI, columns,
                whereClause.clauseString + " and contact_id=? ",
                whereClause.getParamArray(),
                null);
    }

    /**
     * Applies the queued operations, then clears the queue even when applyBatch fails. The error
     * becomes the post-processing message, formatted by errorFormatId.
     */
    protected void applyOps(ArrayList<ContentProviderOperation> ops, int errorFormatId) {
        try {
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Throwable e) {
            // A failure replaces, rather than appends to, any earlier post-processing message.
            setPostProcessingMsg(MessageFormat.format(applicationContext.getString(errorFormatId), e.getLocalizedMessage()));
        }
        // Clearing in both outcomes lets the caller refill the same list for the next batch.
        ops.clear();
    }

    /**
     * Synchronized because the background thread writes this message while the UI thread reads it.
     */
    public synchronized String getPostProcessingMsg() {
        return postProcessingMsg;
    }

    public synchronized void setPostProcessingMsg(String postProcessingMsg) {
        this.postProcessingMsg = postProcessingMsg;
    }

    public synchronized void appendPostProcessingMsg(String newMsg) {
        this.postProcessingMsg += newMsg;
    }

}

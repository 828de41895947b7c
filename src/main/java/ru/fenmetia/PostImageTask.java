/*
 * Runs formula recognition on the current image off the UI thread behind a spinner, then opens
 * ShowActivity with the recognized input or shows an error dialog. doInBackground stores the
 * recognizer's result in a field that onPostExecute reads. Pressing back dismisses the spinner and
 * cancels the task, after which onCancelled runs instead of onPostExecute.
 */
package ru.fenmetia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

public class PostImageTask extends AsyncTask<String, Integer,  Boolean> { 
	
	private final static String TAG = "PostImageTask";
    private ProgressDialog pd;
    private RecognitionAndCalculatingResult recognitionResult = new RecognitionAndCalculatingResult();

    protected void onPreExecute() {
        pd = new SubProgressDialog(Common.currentContext, this);
        pd.setMessage(Common.currentContext.getString(R.string.uploading));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.show();
        // This turns off the dialog's default cancel; back is still caught by
        // SubProgressDialog.onBackPressed, which cancels the task.
        pd.setCancelable(false);
    }

	@Override
	protected Boolean doInBackground(String... url) {
		Log.d(TAG, "AsyncTask started");
		
		// url must hold at least one element; only url[0] is used.
		recognitionResult = new FormulaRecognizer().RecognizeAndCalculate(Common.img, url[0]);
		
		// The cancel flag is checked only after recognition returns.
		if (isCancelled()){
			Log.d(TAG, "isCancelled() returned true");
			return false;
		}
		else
			return recognitionResult.IsSucess();

	}
	
	private class SubProgressDialog extends ProgressDialog
    {
		private AsyncTask<String, Integer,  Boolean> task;
		
        public SubProgressDialog(Context context) {
            super(context);
        }
        
        public SubProgressDialog(Context context, AsyncTask<String, Integer,  Boolean> _task) {
            super(context);
            task = _task;
        }

        @Override
        public void onBackPressed()
        {
    		// pd is the outer task's dialog; with a task the back press also cancels it with
    		// interruption, while without one it only dismisses.
    		pd.dismiss();
    		Log.d(TAG, "setting cancel flag...");
    		
    		if (task != null){
    			task.cancel(true);
    		}	    		
        }
    }

	
	@Override
	protected void onProgressUpdate(Integer... progress) {
	}
	
	@Override
	protected void onCancelled(){
		pd.dismiss();
	    Log.d(TAG, "onCancelled");
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
	    Log.d(TAG, "onPostExecute");
	    pd.dismiss();
	    // A missing internet connection is checked first, so its message takes precedence over the
	    // success flag.
	    if (!recognitionResult.isInternetConnection){
	    	String errorMessage = Common.currentContext.getResources().getString(R.string.error_internet_connection);
    		new AlertDialog.Builder(Common.currentContext).setMessage(errorMessage).setPositiveButton("OK", new DialogInterface.OnClickListener(){                             
                public void onClick(DialogInterface dialog, int which) {}}).show();
	    }
	    else if (result && recognitionResult.isConnection && recognitionResult.WolframInput != null && !recognitionResult.WolframInput.equals("")){
	    	Log.d(TAG, "Start Show activity!");
	    	Intent intent = new Intent(MainActivity.context, ShowActivity.class);
	    	
	    	intent.putExtra("winput", recognitionResult.WolframInput);
	    	intent.putExtra("isInternetConnection", recognitionResult.isInternetConnection);
	    	Log.d(TAG, "3");
	    	Common.currentContext.startActivity(intent);
	    	Log.d(TAG, "6");
	    }
	    else{
	    	String errorMessage = Common.currentContext.getResources().getString(R.string.error_connection);
    		new AlertDialog.Builder(Common.currentContext).setMessage(errorMessage).setPositiveButton("OK", new DialogInterface.OnClickListener(){                             
                public void onClick(DialogInterface dialog, int which) {}}).show();
	    }
	}
}
